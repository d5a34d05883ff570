/*
 * Abstract base for a search source. Each subclass fixes a numeric source id and a SearchScope,
 * says whether it searches locally, on the server or both, runs the search into a ReturnMessage,
 * and reacts to a click on a result. handleResult turns a server map keyed by result kind into one
 * flat list, keeping only the kinds the scope allows. The base also keeps per-search state for
 * callers: the keyword, a cancel flag, a show-person flag and a header flag.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;
import android.widget.ListView;

import com.sellelor.uc.base.common.ReturnMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class SearchFrom implements Serializable {

    /**
     * <br>Comments:搜索来源类型
     */
    protected int from;

    /**
     * <br>Comments:各种搜索来源可以搜索的范围
     */
    protected SearchScope scope;

    /**
     * Returned by getMultiAdapterMaxCount for every scope type unless a subclass overrides it.
     */
    static final int DEFAULT_MULTIADAPTER_MAX_COUNT = 3;
    /**
     * False here, so canShowHeaderView returns false unless a subclass sets this field or
     * overrides the method.
     */
    protected boolean canShowHeaderView = false;
    private boolean showPerson;
    protected String keyWord;
    /**
     * Only stored and returned through isCancled and setCancled; nothing in this class reads it,
     * so honoring it is up to callers.
     */
    private boolean isCancled; // 搜索线程是否已被忽略


    protected SearchFrom(int from, SearchScope scope) {
        this.from = from;
        this.scope = scope;
    }

    public int getFrom() {
        return from;
    }

    public SearchScope getScope() {
        return scope;
    }

    /**
     * Overloads rather than overrides Object.equals, so only calls whose argument is typed
     * SearchFrom reach it. Two sources match when their from ids match, whatever their scopes.
     */
    public boolean equals(SearchFrom other) {
        return other != null && this.getFrom() == other.getFrom();
    }

    /**
     * Expects rm.body to be a Map from result-kind key to a collection. For each kind the scope
     * enables whose key is present, it appends that collection in this fixed order. Example: scope
     * has discussion and multichat, and the map holds return_group [a,b], return_multichat [c] and
     * return_contact [d]; the body becomes [a,b,c], with d dropped because organization is not in
     * scope. A null body returns rm untouched.
     */
    protected ReturnMessage handleResult(ReturnMessage rm) {
        @SuppressWarnings("unchecked")
        Map<String, Object> resultMap = (Map<String, Object>) rm.body;
        List<Object> result = new ArrayList<Object>();
        if (resultMap != null) {
            if (scope.isSearchMessage() && resultMap.containsKey("return_msg")) {
                result.addAll((Collection< ? >) resultMap.get("return_msg"));
            }
            if (scope.isSearchOrganization() && resultMap.containsKey("return_contact")) {
                result.addAll((Collection< ? >) resultMap.get("return_contact"));
            }
            if (scope.isSearchDiscussion() && resultMap.containsKey("return_group")) {
                result.addAll((Collection< ? >) resultMap.get("return_group"));
            }
            if (scope.isSearchMultiChat() && resultMap.containsKey("return_multichat")) {
                result.addAll((Collection< ? >) resultMap.get("return_multichat"));
            }
            if (scope.isSearchConference() && resultMap.containsKey("return_conf")) {
                result.addAll((Collection< ? >) resultMap.get("return_conf"));
            }
            if (scope.isSearchCloudGroup() && resultMap.containsKey("return_cloud_group")) {
                result.addAll((Collection< ? >) resultMap.get("return_cloud_group"));
            }
            if (scope.isSearchCallRecord() && resultMap.containsKey("return_call_record")) {
                result.addAll((Collection< ? >) resultMap.get("return_call_record"));
            }
            if (scope.isSearchPhoneBook() && resultMap.containsKey("return_phonebook")) {
                result.addAll((Collection< ? >) resultMap.get("return_phonebook"));
            }
            if (scope.isSearchCountryCode() && resultMap.containsKey("return_countrycode")) {
                result.addAll((Collection< ? >) resultMap.get("return_countrycode"));
            }
            if (scope.isSearchOrg() && resultMap.containsKey("return_org")) {
                result.addAll((Collection< ? >) resultMap.get("return_org"));
            }
            if (scope.isSearchTagPosition() && resultMap.containsKey("msg_search_result_high_level_tag_position")) {
                result.addAll((Collection< ? >) resultMap.get("msg_search_result_high_level_tag_position"));
            }
            if (scope.isSearchTagRegion() && resultMap.containsKey("msg_search_result_high_level_tag_region")) {
                result.addAll((Collection< ? >) resultMap.get("msg_search_result_high_level_tag_region"));
            }
            if (scope.isSearchCloudUser() && resultMap.containsKey("return_cloud_user")) {
                result.addAll((Collection< ? >) resultMap.get("return_cloud_user"));
            }
            if (scope.isSearchTaskUser() && resultMap.containsKey("return_task_user")) {
                result.addAll((Collection< ? >) resultMap.get("return_task_user"));
            }
            if (scope.isSearchBroadcast() && resultMap.containsKey("return_broadcast")) {
                result.addAll((Collection< ? >) resultMap.get("return_broadcast"));
            }
            if (scope.isSearchBBS() && resultMap.containsKey("return_bbs")) {
                result.addAll((Collection< ? >) resultMap.get("return_bbs"));
            }
            // The body is swapped for the list before the map is cleared, so the result keeps its
            // elements after the clear.
            rm.body = result;
            resultMap.clear();
        }
        return rm;
    }

    public abstract boolean canSearchLocal();

    public abstract boolean canSearchServer();

    public abstract void onItemClick(Activity context, Object item);

    /**
     * Sources that do not support one of the two modes return null or a ReturnMessage(-1) from
     * that method.
     */
    public abstract ReturnMessage searchLocal(String keywords);

    public abstract ReturnMessage searchServer(String keywords, int pageIndex, int pageSize);

    public boolean canShowHeaderView() {
        return canShowHeaderView;
    }

    /**
     * Empty hook; subclasses override it to add a header to the list.
     */
    public void onHeaderBarCreate(ListView lv) {

    }

    /**
     * Subclasses that override this keep keyWord current only if they call super.
     */
    public void onKeywordChange(ListView lv, String keywords) {
        this.keyWord = keywords;
    }

    public boolean isSupportMultiAdapter() {
        return false;
    }

    public int getMultiAdapterMaxCount(SearchScopeType type) {
        return DEFAULT_MULTIADAPTER_MAX_COUNT;
    }

    public int getPageSize() {
        // Twelve results per page by default; the country-code source overrides it.
        return 12;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public boolean isShowPerson() {
        return showPerson;
    }

    public void setShowPerson(boolean showPerson) {
        this.showPerson = showPerson;
    }

    public boolean isCancled() {
        return isCancled;
    }

    public void setCancled(boolean isCancled) {
        this.isCancled = isCancled;
    }

}
