/*
 * A local-only search for group chats with id 5. The no-arg constructor covers discussions and
 * multi-chats, while the int constructor limits the scope to discussions and stores groupType.
 * searchLocal asks DiscussionMgr for local matches, and a click on a Discussion opens its group
 * chat.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;

public class SearchFromDiscussion extends SearchFrom {
    /**
     * -1 when built by the no-arg constructor; nothing in this class reads it.
     */
    private int groupType = -1;

    public SearchFromDiscussion() {
        super(5, new SearchScope(SearchScopeType.SEARCH_SCOPE_DISCUSSION,
                SearchScopeType.SEARCH_SCOPE_MULTICHAT));
    }

    public SearchFromDiscussion(int groupType) {
        super(5, new SearchScope(SearchScopeType.SEARCH_SCOPE_DISCUSSION));
        this.groupType = groupType;
    }

    private static final long serialVersionUID = 2675027951993955139L;

    @Override
    public boolean canSearchLocal() {
        return true;
    }

    @Override
    public boolean canSearchServer() {
        return false;
    }

    @Override
    public ReturnMessage searchLocal(String keywords) {
        return DiscussionMgr.getInstance().queryDiscussionListFromLocal(keywords);
    }

    @Override
    public ReturnMessage searchServer(String keywords, int pageIndex, int pageSize) {
        // The server mode is off for this source, so this always returns ReturnMessage(-1).
        return new ReturnMessage(-1);
    }

    @Override
    public void onItemClick(Activity context, Object item) {
        // Items of any other type are ignored.
        if (item instanceof Discussion) {
            Discussion discussion = (Discussion) item;
            //进入聊天会话界面
            ChatSessionHelper.startGroupChat(context, discussion, null);
        }
    }
}
