/*
 * Lets the user pick a discussion by searching local data only, since server search is off.
 * Clicking a Discussion returns it to the caller and finishes the activity.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;
import android.content.Intent;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;

public class SearchFromSelectDiscussion extends SearchFrom
{
    private static final long serialVersionUID = -6895854359896777208L;

    private int groupType = -1;

    public SearchFromSelectDiscussion()
    {
        super(7, new SearchScope(SearchScopeType.SEARCH_SCOPE_DISCUSSION,
                SearchScopeType.SEARCH_SCOPE_MULTICHAT));
    }

    /**
     * This constructor narrows the scope to discussions only, dropping multichat, and stores the
     * given group type in place of -1.
     */
    public SearchFromSelectDiscussion(int groupType)
    {
        super(7, new SearchScope(SearchScopeType.SEARCH_SCOPE_DISCUSSION));
        this.groupType = groupType;
    }

    @Override
    public boolean canSearchLocal()
    {
        return true;
    }

    @Override
    public ReturnMessage searchLocal(String key)
    {
        return DiscussionMgr.getInstance().queryDiscussionListFromLocal(key);
    }

    @Override
    public boolean canSearchServer()
    {
        return false;
    }

    @Override
    public ReturnMessage searchServer(String key, int begin, int num)
    {
        // Returns a -1 error code, consistent with canSearchServer returning false.
        return new ReturnMessage(-1);
    }

    @Override
    public void onItemClick(Activity context, Object val)
    {
        // Any non-Discussion value is ignored, so the activity stays open.
        if (val instanceof Discussion) {
            Discussion discussion = (Discussion) val;
            Intent intent = new Intent();
            intent.putExtra("extra_return_discussion", discussion);
            context.setResult(Activity.RESULT_OK, intent);
            context.finish();
        }
    }

}
