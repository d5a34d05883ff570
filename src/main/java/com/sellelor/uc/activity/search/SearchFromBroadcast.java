/*
 * A server-only search source with id 82 whose default scope covers broadcasts and BBS.
 * searchServer records the keyword, asks UCClient for the page, and flattens the reply only when
 * the scope holds one type; otherwise the keyed map stays for the multi-adapter list. onItemClick
 * opens a board list for a BBS board, or a detail page for a BBS post; other item types are
 * ignored.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.sellelor.uc.activity.appcenter.BBSMsgListActivity;
import com.sellelor.uc.activity.appcenter.BBSMyTaskListActivity;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.biz.appcenter.BBSBoardMsg;
import com.sellelor.uc.biz.appcenter.BBSContent;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.thrift.APITextDetailType;

public class SearchFromBroadcast extends SearchFrom {
    public SearchFromBroadcast() {
        super(82, new SearchScope(SearchScopeType.SEARCH_SCOPE_BROADCAST,
                SearchScopeType.SEARCH_SCOPE_BBS));
    }

    public SearchFromBroadcast(SearchScope scope) {
        super(82, scope);
    }

    @Override
    public boolean canSearchLocal() {
        return false;
    }

    @Override
    public boolean canSearchServer() {
        return true;
    }

    @Override
    public boolean isSupportMultiAdapter() {
        return true;
    }

    @Override
    public ReturnMessage searchLocal(String keywords) {
        return null;
    }

    @Override
    public ReturnMessage searchServer(String keywords, int pageIndex, int pageSize) {
        // The keyword is stored before the request, so getKeyWord reflects the last server search
        // even if that request fails.
        setKeyWord(keywords);
        ReturnMessage rm = UCClient.getInstance().requestSearch(keywords, scope, pageIndex, pageSize);
        return handleResult(rm);
    }

    @Override
    public void onItemClick(Activity context, Object item) {
        if (item instanceof BBSBoardMsg) {
            BBSBoardMsg bbsBoardMsg = (BBSBoardMsg) item;
            Intent intent;
            // "task" opens the task list; any other category, including null, opens the message
            // list.
            if ("task".equals(bbsBoardMsg.category)) {
                intent = new Intent(context, BBSMyTaskListActivity.class);
            } else {
                intent = new Intent(context, BBSMsgListActivity.class);
            }
            intent.putExtra("extra_bbs_board_id", bbsBoardMsg.boardId);
            intent.putExtra("extra_bbs_board_name", bbsBoardMsg.boardName);
            intent.putExtra("extra_bbs_feed_type", bbsBoardMsg.category);
            context.startActivity(intent);
        } else if (item instanceof BBSContent) {
            BBSContent bbsContent = (BBSContent) item;
            // Comments count as enabled only when the post allows them and is not deleted; a
            // deleted post always gets 0.
            int commentEnabled = (bbsContent.commentEnabled ? 1 : 0);
            if (bbsContent.isDeleted) {
                commentEnabled = 0;
            }
            String detailURL;
            // An empty or null link falls back to a page on the cluster host; both branches append
            // the same id, category and comment_enable query.
            if (TextUtils.isEmpty(bbsContent.link)) {
                detailURL = "http://" + Constants.getClusterHost() + "/bbsapp/bbs/show/bbs.html"
                        + "?id=" + bbsContent.bbsId
                        + "&category=" + bbsContent.category
                        + "&comment_enable=" + commentEnabled;
            } else {
                detailURL = bbsContent.link + "?id=" + bbsContent.bbsId + "&category=" + bbsContent.category
                        + "&comment_enable=" + commentEnabled;
            }
            // The URL-type constant is narrowed to a byte before being passed with the built URL.
            IntentUtil.showAppMsgDetailUI(context, null, (byte) APITextDetailType.URLType.getValue(),
                    detailURL,
                    (byte) 1,
                    10488557, null,
                    bbsContent.category, 0);
        }
    }

    /**
     * For a mixed scope the server's keyed map stays as the body.
     */
    @Override
    public ReturnMessage handleResult(ReturnMessage rm) {
        // 搜索单一类型的 才回调其父类
        return scope.isSearchSingleItem() ? super.handleResult(rm) : rm;
    }
}
