/*
 * Pairs each kind of search result with an integer code shared with SearchScope, and with a string
 * key under which that kind's results are stored in the map SearchMsgAdapter reads. fromScope
 * turns a code back into its type, and equals compares two types by code alone.
 */
package com.sellelor.uc.activity.search;

public enum SearchScopeType {
	SEARCH_SCOPE_MESSAGE(SearchScope.SEARCH_MESSAGE, "return_msg"),
	SEARCH_SCOPE_ORGANIZATION(SearchScope.SEARCH_ORGANIZATION, "return_contact"),
	SEARCH_SCOPE_DISCUSSION(SearchScope.SEARCH_DISCUSSION, "return_group"),
	SEARCH_SCOPE_MULTICHAT(SearchScope.SEARCH_MULTICHAT, "return_multichat"),
	SEARCH_SCOPE_ORG(SearchScope.SEARCH_ORG, "return_org"),
	SEARCH_SCOPE_CONFERENCE(SearchScope.SEARCH_CONFERENCE, "return_conf"),
	SEARCH_SCOPE_CLOUDGROUP(SearchScope.SEARCH_CLOUDGROUP, "return_cloud_group"),
	SEARCH_SCOPE_CALLRECORD(SearchScope.SEARCH_CALLRECORD, "return_call_record"),
	SEARCH_SCOPE_PHONEBOOK(SearchScope.SEARCH_PHONEBOOK, "return_phonebook"),
	SEARCH_SCOPE_SPECIFIED_MESSAGE(SearchScope.SEARCH_SPECIAL_MESSAGE, "return_p2p_group_msg"),
	SEARCH_SCOPE_COUNTRYCODE(SearchScope.SEARCH_COUNTRYCODE, "return_countrycode"),
	SEARCH_SCOPE_CLOUD_USER(SearchScope.SEARCH_CLOUD_USER, "return_cloud_user"),
	SEARCH_SCOPE_TASK_USER(SearchScope.SEARCH_TASK_USER, "return_task_user"),
	/**
	 * These two codes are literals with no SearchScope constant, yet they are still distinct from
	 * every other code.
	 */
	SEARCH_SCOPE_HIGH_LEVEL_TAG_POSITION(-2, "msg_search_result_high_level_tag_position"),
	SEARCH_SCOPE_HIGH_LEVEL_TAG_REGION(-3, "msg_search_result_high_level_tag_region"),
	SEARCH_SCOPE_BROADCAST(SearchScope.SEARCH_BROADCAST, "return_broadcast"),
	SEARCH_SCOPE_BBS(SearchScope.SEARCH_BBS, "return_bbs");

	private int scope;
	private String dataKey;

	SearchScopeType(int scope, String dataKey) {
		this.scope = scope;
		this.dataKey = dataKey;
	}

	public int getScope() {
		return scope;
	}

	public String getDataKey() {
		return dataKey;
	}

	/**
	 * Example: 23 yields SEARCH_SCOPE_CLOUDGROUP. Codes 14, 15, -2 and -3 are not tested, so like
	 * any unknown code they yield null, and callers must handle a null result.
	 */
	public static SearchScopeType fromScope(int scope) {
		return scope == SEARCH_SCOPE_MESSAGE.getScope() ? SEARCH_SCOPE_MESSAGE
				: scope == SEARCH_SCOPE_ORGANIZATION.getScope() ? SEARCH_SCOPE_ORGANIZATION
                : scope == SEARCH_SCOPE_DISCUSSION.getScope() ? SEARCH_SCOPE_DISCUSSION
                : scope == SEARCH_SCOPE_MULTICHAT.getScope() ? SEARCH_SCOPE_MULTICHAT
				: scope == SEARCH_SCOPE_ORG.getScope() ? SEARCH_SCOPE_ORG
				: scope == SEARCH_SCOPE_CONFERENCE.getScope() ? SEARCH_SCOPE_CONFERENCE
				: scope == SEARCH_SCOPE_CLOUDGROUP.getScope() ? SEARCH_SCOPE_CLOUDGROUP
                : scope == SEARCH_SCOPE_CALLRECORD.getScope() ? SEARCH_SCOPE_CALLRECORD
				: scope == SEARCH_SCOPE_PHONEBOOK.getScope() ? SEARCH_SCOPE_PHONEBOOK
				: scope == SEARCH_SCOPE_SPECIFIED_MESSAGE.getScope() ? SEARCH_SCOPE_SPECIFIED_MESSAGE
				: scope == SEARCH_SCOPE_COUNTRYCODE.getScope() ? SEARCH_SCOPE_COUNTRYCODE
				: scope == SEARCH_SCOPE_BROADCAST.getScope() ? SEARCH_SCOPE_BROADCAST
				: scope == SEARCH_SCOPE_BBS.getScope() ? SEARCH_SCOPE_BBS : null;
	}

	/**
	 * This overloads rather than overrides Object.equals, so it is chosen only when the argument's
	 * static type is SearchScopeType, as in SearchMsgHolder. Because every code is distinct, it
	 * matches only when both sides are the same constant, and null gives false.
	 */
	public boolean equals(SearchScopeType t) {

		if (t == null) {
			return false;
		}
		return this.getScope() == t.getScope();
	}
}
