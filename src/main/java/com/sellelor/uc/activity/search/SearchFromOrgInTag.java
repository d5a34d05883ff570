/*
 * Server-side search whose default scope combines SEARCH_SCOPE_ORG with the high-level tag
 * position and region types, enriched with matching values from a caller-supplied list of
 * HighLevelTag. searchServer fetches a page from UCClient and hands it to handleResult. That
 * method adds tag values containing the current keyword to the result map and raises its
 * total_count; single-item scopes then also go through the base handling. Tapping a result brings
 * HighLevelActivity forward with the item and finishes the search screen.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;
import android.content.Intent;

import com.sellelor.uc.activity.select.HighLevelActivity;
import com.sellelor.uc.activity.select.SelectFromWhere;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.contact.HighLevelTag;
import com.sellelor.uc.rest.UCClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * search 【高级标签设置库信息】 
 * 
 * 
 */
public class SearchFromOrgInTag extends SearchFrom {
    /**
     * Only stored and returned by its chainable accessors; nothing in this class reads it.
     */
    private SelectFromWhere paramFrom;
    private List<HighLevelTag> tags;
    
    public SearchFromOrgInTag(List<HighLevelTag> tags) {
        super(5, new SearchScope(SearchScopeType.SEARCH_SCOPE_ORG,
                                                                            SearchScopeType.SEARCH_SCOPE_HIGH_LEVEL_TAG_POSITION,
                                                                            SearchScopeType.SEARCH_SCOPE_HIGH_LEVEL_TAG_REGION));
        this.tags = tags;
    }
    /**
     * Lets the caller pick the scope; if tags is null, handleResult adds no tag values.
     */
    public SearchFromOrgInTag(List<HighLevelTag> tags,SearchScope scope) {
        super(5, scope);
        this.tags = tags;
    }
    
    /**
     * 点击列表第条件
     * 
     * @param context
     * @param item
     */
    @Override
    public void onItemClick(Activity context, Object item) {
        Intent intent = new Intent(context, HighLevelActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing HighLevelActivity forward and delivers this
        // intent to it instead of stacking a new instance; finish() then closes the search screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The item is cast to Serializable, so every result tapped here must implement it or a
        // ClassCastException is thrown.
        intent.putExtra("extra_data", (Serializable) item);
        context.startActivity(intent);
        context.finish();
    }

    /**
     * 查找本地数据库
     * 
     * @param keyword
     * @return
     */
    @Override
    public ReturnMessage searchLocal(String keyword) {
        // Returns null; canSearchLocal reports false, so this path is not offered.
        return null;
    }

    /**
     * 查找服务器
     * 
     * @param keyword
     * @return
     */
    @Override
    public ReturnMessage searchServer(String keyword,int pageNum,int pageSize) {
        ReturnMessage rm = UCClient.getInstance().requestSearch(keyword, scope, pageNum, pageSize);
        return handleResult(rm);
    }

    /**
     * 处理返回结果
     * 
     * @param rm
     * @return
     */
    @Override
    public ReturnMessage handleResult(ReturnMessage rm) {
        // 把匹配关键字的标签值加入搜索结果
        if (this.tags != null && rm != null && rm.body instanceof Map
                && ((Map<?, ?>) rm.body).get("total_count") instanceof Integer) {
            // Runs only when tags is set and rm.body is a Map holding an Integer under
            // "total_count".
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) rm.body;

            for (HighLevelTag tag : tags) {
                // A fresh list per tag, so values matched under one tag never mix with another
                // tag's matches.
                List<HighLevelTag.Value> data = new ArrayList<HighLevelTag.Value>(5);
                if (tag.valueList == null) {
                    continue;
                }

                for (HighLevelTag.Value value : tag.valueList) {
                    // Substring match against getKeyWord(), the keyword held by the base class,
                    // not a method parameter; for example, keyword "Bei" matches a value
                    // "Beijing". Each match records its owning tag in parent.
                    if (value.value.contains(getKeyWord())) {
                        value.parent = tag;
                        data.add(value);
                    }
                }

                if (data.isEmpty()) {
                    continue;
                }

                // Only these two code_name values are merged; matches under any other tag are
                // dropped. For example, total_count 10 with 2 position matches becomes 12. A
                // second tag with the same code replaces the list under that key, but total_count
                // still grows by both.
                if ("tag_u_g_position".equals(tag.code_name)) {
                    map.put("msg_search_result_high_level_tag_position", data);
                    int total = (Integer) map.get("total_count");
                    map.put("total_count", total + data.size());
                } else if ("tag_u_g_region".equals(tag.code_name)) {
                    map.put("msg_search_result_high_level_tag_region", data);
                    int total = (Integer) map.get("total_count");
                    map.put("total_count", total + data.size());
                }
            }

            rm.body = map;
        }

        // Base handling runs only for single-item scopes; multi-type results are returned as built
        // here.
        return scope.isSearchSingleItem() ? super.handleResult(rm) : rm;
    }

    /**
     * 是否支持本地搜索
     * 
     * @return
     */
    @Override
    public boolean canSearchLocal() {
        return false;
    }

    /**
     * 是否支持搜索服务器端
     * 
     * @return
     */
    @Override
    public boolean canSearchServer() {
        return true;
    }

    // 支持点击“更多”列出同类别的结果，此方法返回true即可
    @Override
    public boolean isSupportMultiAdapter() {
        return true;
    }

    /**
     * 某类别搜索时，结果显示的最大条数
     * 
     * @param scopeType
     * @return
     */
    @Override
    public int getMultiAdapterMaxCount(SearchScopeType scopeType) {
        // Org, position and region categories each show at most three rows before "more"; every
        // other type is unlimited through Integer.MAX_VALUE.
        switch (scopeType) {
            case SEARCH_SCOPE_ORG:
            case SEARCH_SCOPE_HIGH_LEVEL_TAG_POSITION:
            case SEARCH_SCOPE_HIGH_LEVEL_TAG_REGION:
                return 3;
            default:
                break;
        }
        return Integer.MAX_VALUE;
    }

    public SelectFromWhere getParamFrom() {
        return paramFrom;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public SearchFromOrgInTag setParamFrom(SelectFromWhere paramFrom) {
        this.paramFrom = paramFrom;
        return this;
    }

    public List<HighLevelTag> getTags() {
        return tags;
    }

    public void setTags(List<HighLevelTag> tags) {
        this.tags = tags;
    }
}
