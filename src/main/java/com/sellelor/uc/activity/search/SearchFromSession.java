/*
 * Runs a server-only search across discussions, chats, organization, cloud groups, conferences,
 * messages, broadcasts and BBS. searchServer stores the keyword before sending the request, and
 * onItemClick later passes it on when opening chat history. onItemClick picks a screen by the
 * runtime type of the clicked result. handleResult post-processes only single-item scopes and
 * otherwise leaves the multi-type result as it is for the multi-adapter view.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.appcenter.BBSMsgListActivity;
import com.sellelor.uc.activity.appcenter.BBSMyTaskListActivity;
import com.sellelor.uc.activity.chat.ChatHistoryActivity;
import com.sellelor.uc.activity.contact.ContacterCardActivity;
import com.sellelor.uc.activity.contact.OrganizationActivity;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.biz.appcenter.BBSBoardMsg;
import com.sellelor.uc.biz.appcenter.BBSContent;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.thrift.APITextDetailType;

/**
 * here we search sessions
 *
 */
public class SearchFromSession extends SearchFrom
{

    public SearchFromSession()
    {
        // The default scope covers nine scope types at once, which is why the multi-adapter path
        // applies.
        super(1, new SearchScope(SearchScopeType.SEARCH_SCOPE_DISCUSSION, SearchScopeType.SEARCH_SCOPE_MULTICHAT,
                SearchScopeType.SEARCH_SCOPE_ORGANIZATION, SearchScopeType.SEARCH_SCOPE_CLOUDGROUP, SearchScopeType.SEARCH_SCOPE_CONFERENCE,
                SearchScopeType.SEARCH_SCOPE_MESSAGE, SearchScopeType.SEARCH_SCOPE_ORG, SearchScopeType.SEARCH_SCOPE_BROADCAST,
                SearchScopeType.SEARCH_SCOPE_BBS));
    }

    public SearchFromSession(SearchScope scope)
    {
        // Callers can pass a narrower scope, for example a single-item scope, which then makes
        // handleResult use the inherited processing.
        super(1, scope);
    }

    @Override
    public boolean canSearchLocal()
    {
        return false;
    }

    @Override
    public ReturnMessage searchLocal(String key)
    {
        // Returns null rather than an error ReturnMessage.
        return null;
    }

    @Override
    public boolean canSearchServer()
    {
        return true;
    }

    @Override
    public boolean isSupportMultiAdapter()
    {
        return true;
    }

    @Override
    public ReturnMessage searchServer(String key, int begin, int num)
    {
        // The keyword is stored first so that later clicks can highlight it in chat history,
        // including from MutiSearchMsgActivity, which receives this object itself.
        setKeyWord(key);
        ReturnMessage rm = UCClient.getInstance().requestSearch(key, scope, begin, num);
        return handleResult(rm);
    }

    @Override
    public void onItemClick(Activity context, Object val)
    {
        if (val instanceof SessionInfo) {
            SessionInfo sessionInfo = (SessionInfo) val;
            int count = sessionInfo.matchCount;
            // More than one match opens the multi-match list. Exactly one match with a last
            // message opens chat history, with mode 0 for single chat and 1 otherwise. Zero
            // matches, or one match with no message, only logs.
            if (count > 1) {
                Intent intent = new Intent(context, MutiSearchMsgActivity.class);
                intent.putExtra("extra_message", sessionInfo);
                intent.putExtra("extra_search_from", this);
                context.startActivity(intent);
            } else if (count == 1 && sessionInfo.lastMsg != null) {
                ChatHistoryActivity.startSelf(context, sessionInfo, sessionInfo.lastMsg.isSingleChatMsg() ? 0 : 1,
                        getKeyWord());
            } else {
                LogUtil.w("SearchFromSession", "there is no msg");
            }
        } else if (val instanceof Contacter) {
            // Without user info the click does nothing.
            UserInfo userInfo = MyApplication.getInstance().getUserInfo();
            if (userInfo != null) {
                Contacter contacter = (Contacter) val;
                // If chat is not allowed, the contact card opens instead, with SINGLE_TOP so that
                // an existing top instance is reused.
                if (userInfo.config.canChat()) {
                    ChatSessionHelper.startSingleChat(context, contacter.userID, contacter.realName, 0,
                            contacter.siteID, null);
                } else {
                    Intent intent = new Intent(context, ContacterCardActivity.class);
                    intent.putExtra("extra_contacter_id", contacter.userID);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                }
            }
        } else if (val instanceof Discussion) {
            Discussion discussion = (Discussion) val;
            ChatSessionHelper.startGroupChat(context, discussion, null);
        } else if (val instanceof Conference) {
            Conference conf = (Conference) val;
            IntentUtil.showConfMsgUI(context, conf.eventID, conf.startTime, 0, null, null);
        } else if (val instanceof Department) {
            Intent intent = new Intent(context, OrganizationActivity.class);
            Department dept = (Department) val;
            intent.putExtra("extra_organization_id", dept.deptID);
            intent.putExtra("extra_organization_name", dept.deptName);
            context.startActivity(intent);
        } else if (val instanceof BBSBoardMsg) {
            BBSBoardMsg bbsBoardMsg = (BBSBoardMsg) val;
            Intent intent = null;
            // Only the category "task" opens the task list. Any other category, including null,
            // opens the message list.
            if ("task".equals(bbsBoardMsg.category)) {
                intent = new Intent(context, BBSMyTaskListActivity.class);
            } else {
                intent = new Intent(context, BBSMsgListActivity.class);
            }
            intent.putExtra("extra_bbs_board_id", bbsBoardMsg.boardId);
            intent.putExtra("extra_bbs_board_name", bbsBoardMsg.boardName);
            intent.putExtra("extra_bbs_feed_type", bbsBoardMsg.category);
            context.startActivity(intent);
        } else if (val instanceof BBSContent) {
            BBSContent bbsContent = (BBSContent) val;
            // Comments are enabled only when the content allows them and has not been deleted.
            // This is sent as 1 or 0.
            boolean isCommentEnable = bbsContent.commentEnabled && !bbsContent.isDeleted;
            String detailURL = null;
            // With no link, a default page on the cluster host is used. Otherwise the query is
            // appended to the link, giving for id 42, category "notice" and comments enabled
            // "...?id=42&category=notice&comment_enable=1".
            if (TextUtils.isEmpty(bbsContent.link)) {
                detailURL = "http://" + Constants.getClusterHost() + "/bbsapp/bbs/show/bbs.html" + "?id="
                        + bbsContent.bbsId + "&category=" + bbsContent.category + "&comment_enable="
                        + (isCommentEnable ? 1 : 0);
            } else {
                detailURL = bbsContent.link + "?id=" + bbsContent.bbsId + "&category=" + bbsContent.category
                        + "&comment_enable=" + (isCommentEnable ? 1 : 0);
            }
            IntentUtil.showAppMsgDetailUI(context, null, (byte) APITextDetailType.URLType.getValue(), detailURL,
                    (byte) 1, 10488557, null,
                    bbsContent.category, 0);
        }
    }

    @Override
    public ReturnMessage handleResult(ReturnMessage rm)
    {
        // Multi-scope results are returned without processing because the multi-adapter consumes
        // the raw body.
        if (scope.isSearchSingleItem())
            return super.handleResult(rm);
        return rm;
    }
}
