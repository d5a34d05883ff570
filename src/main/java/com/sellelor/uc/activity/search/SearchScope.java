/*
 * Holds a set of search scope codes as an int array built from SearchScopeType values, and answers
 * whether a given type is included. Each isSearch method is a linear membership test over that
 * array through ArrayUtils.contains. isSearchSingleItem tells whether exactly one scope was given.
 * Instances are Serializable and are placed inside the SearchFrom objects that the load-more click
 * puts into an Intent.
 */
package com.sellelor.uc.activity.search;

import java.io.Serializable;

import org.apache.commons.lang.ArrayUtils;

public class SearchScope implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable while the field layout stays the same.
	 */
	private static final long serialVersionUID = -4503029082101831736L;
	/**
	 * These are the integer codes behind each SearchScopeType. They must stay distinct, because
	 * SearchScopeType.equals and fromScope compare only these codes.
	 */
	public static final int SEARCH_ORGANIZATION = 1;
	public static final int SEARCH_DISCUSSION = 2;
	public static final int SEARCH_MESSAGE = 3;
	public static final int SEARCH_CONFERENCE = 4;
	public static final int SEARCH_ORG = 5;
	public static final int SEARCH_PHONEBOOK=8;
	public static final int SEARCH_COUNTRYCODE=9;
    public static final int SEARCH_CLOUD_USER = 14;
    public static final int SEARCH_TASK_USER = 15;
    public static final int SEARCH_MULTICHAT = 22;
	public static final int SEARCH_CLOUDGROUP = 23;
	public static final int SEARCH_CALLRECORD = -1;
	public static final int SEARCH_SPECIAL_MESSAGE = 31;
	public static final int SEARCH_BROADCAST = 82;
	public static final int SEARCH_BBS = 81;
	private int[] values;

	/**
	 * Example: new SearchScope(SEARCH_SCOPE_MESSAGE, SEARCH_SCOPE_ORG) stores {3, 5}, so
	 * isSearchMessage and isSearchOrg are true and isSearchSingleItem is false. With no arguments
	 * the array is empty and every check is false. A null element throws NullPointerException, and
	 * a repeated type is stored twice.
	 */
	public SearchScope(SearchScopeType... scopeTypes) {

		int length = scopeTypes.length;
		values = new int[length];
		for (int i = 0; i < length; i++) {
			values[i] = scopeTypes[i].getScope();
		}
	}

	public boolean isSearchMessage() {

		return ArrayUtils.contains(values, SearchScopeType.SEARCH_SCOPE_MESSAGE.getScope());
	}

	public boolean isSearchDiscussion() {

		return ArrayUtils.contains(values, SearchScopeType.SEARCH_SCOPE_DISCUSSION.getScope());
	}

	public boolean isSearchOrg() {
		return ArrayUtils.contains(values, SearchScopeType.SEARCH_SCOPE_ORG.getScope());
	}

	public boolean isSearchTagPosition() {
		return ArrayUtils.contains(values, SearchScopeType.SEARCH_SCOPE_HIGH_LEVEL_TAG_POSITION.getScope());
	}

	public boolean isSearchTagRegion() {
		return ArrayUtils.contains(values, SearchScopeType.SEARCH_SCOPE_HIGH_LEVEL_TAG_REGION.getScope());
	}

	public boolean isSearchOrganization() {
		return ArrayUtils.contains(values, SearchScopeType.SEARCH_SCOPE_ORGANIZATION.getScope());
	}

	public boolean isSearchConference() {
		return ArrayUtils.contains(values, SearchScopeType.SEARCH_SCOPE_CONFERENCE.getScope());
	}

	public boolean isSearchMultiChat() {
		return ArrayUtils.contains(values, SearchScopeType.SEARCH_SCOPE_MULTICHAT.getScope());
	}

	public boolean isSearchCloudGroup() {
		return ArrayUtils.contains(values, SearchScopeType.SEARCH_SCOPE_CLOUDGROUP.getScope());
	}

	public boolean isSearchCallRecord() {
		return ArrayUtils.contains(values, SearchScopeType.SEARCH_SCOPE_CALLRECORD.getScope());
	}
	
	public boolean isP2PSearchMessage(){
	    return ArrayUtils.contains(values, SearchScopeType.SEARCH_SCOPE_SPECIFIED_MESSAGE.getScope());
	}
   
	public boolean isSearchPhoneBook() {
		return ArrayUtils.contains(values, SearchScopeType.SEARCH_SCOPE_PHONEBOOK.getScope());
	}

	public boolean isSearchCountryCode() {
		return ArrayUtils.contains(values, SearchScopeType.SEARCH_SCOPE_COUNTRYCODE.getScope());
	}

	public boolean isSearchCloudUser() {
		return ArrayUtils.contains(values, SearchScopeType.SEARCH_SCOPE_CLOUD_USER.getScope());
	}

	 public boolean isSearchTaskUser() {
        return ArrayUtils.contains(values, SearchScopeType.SEARCH_SCOPE_TASK_USER.getScope());
    }

	public boolean isSearchBroadcast(){
		return ArrayUtils.contains(values,SearchScopeType.SEARCH_SCOPE_BROADCAST.getScope());
	}

	public boolean isSearchBBS(){
		return ArrayUtils.contains(values,SearchScopeType.SEARCH_SCOPE_BBS.getScope());
	}

	/**
	 * This counts array slots, so passing the same type twice gives false.
	 */
	public boolean isSearchSingleItem(){
		return values.length == 1;
	}

	/**
	 * Returns the backing array itself, not a copy, so any change the caller makes changes this
	 * scope.
	 */
	public int[] getScopeIntArray(){
		return values;
	}
}
