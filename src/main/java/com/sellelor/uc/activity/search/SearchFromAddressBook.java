/*
 * A server-only search source with id 2 whose default scope covers discussions, multi-chats,
 * organization contacts, cloud groups, org, broadcasts and BBS. searchServer sends the keyword,
 * scope and paging to UCClient, then passes the reply through handleResult, which flattens it only
 * for a single-type scope; for a mixed scope the keyed map stays as the body for the multi-adapter
 * display. onItemClick picks an action by the result's runtime type. Contacts and discussions
 * either open a card or chat, or, in selection mode, finish a selection through the
 * SelectFromWhere.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.sellelor.uc.activity.appcenter.BBSMsgListActivity;
import com.sellelor.uc.activity.appcenter.BBSMyTaskListActivity;
import com.sellelor.uc.activity.contact.OrganizationActivity;
import com.sellelor.uc.activity.select.SelectFromWhere;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.biz.appcenter.BBSBoardMsg;
import com.sellelor.uc.biz.appcenter.BBSContent;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.thrift.APITextDetailType;

import java.util.ArrayList;

public class SearchFromAddressBook extends SearchFrom {
    private static final long serialVersionUID = 324853856566913519L;
    /**
     * When true, clicks on contacts and discussions finish a selection instead of opening a card
     * or chat.
     */
    private boolean isSelectedType;
    /**
     * Receives doneSelect in selection mode; if it is null there, a click on a contact or
     * discussion does nothing.
     */
    private SelectFromWhere paramFrom;

    public SearchFromAddressBook() {
        super(2, new SearchScope(SearchScopeType.SEARCH_SCOPE_DISCUSSION,
                SearchScopeType.SEARCH_SCOPE_MULTICHAT, SearchScopeType.SEARCH_SCOPE_ORGANIZATION,
                SearchScopeType.SEARCH_SCOPE_CLOUDGROUP, SearchScopeType.SEARCH_SCOPE_ORG,
                SearchScopeType.SEARCH_SCOPE_BROADCAST, SearchScopeType.SEARCH_SCOPE_BBS));
    }

    public SearchFromAddressBook(SearchScope scope) {
        super(2, scope);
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
        // Not reached in normal flow because canSearchLocal is false.
        return null;
    }

    @Override
    public ReturnMessage searchServer(String keywords, int pageIndex, int pageSize) {
        ReturnMessage rm = UCClient.getInstance().requestSearch(keywords, scope, pageIndex, pageSize);
        return handleResult(rm);
    }

    @Override
    public void onItemClick(Activity context, Object item) {
        if (item instanceof Contacter) {
            Contacter contacter = (Contacter) item;
            if (!isSelectedType) {
                // 跳转至名片
                IntentUtil.showContacterCard(context, contacter.userID, contacter.cardVersion);
            } else {
                // 完成选择
                if (getParamFrom() != null) {
                    // Contacts go to doneSelect wrapped in a one-element list, while a discussion
                    // is passed on its own.
                    ArrayList<Contacter> data = new ArrayList<Contacter>();
                    data.add(contacter);
                    getParamFrom().doneSelect(context, data);
                }
            }
        } else if (item instanceof Discussion) {
            Discussion discussion = (Discussion) item;
            if (!isSelectedType) {
                //进入聊天会话界面
                ChatSessionHelper.startGroupChat(context, discussion, null);
            } else {
                // 完成选择
                if (getParamFrom() != null) {
                    getParamFrom().doneSelect(context, discussion);
                }
            }

        } else if (item instanceof Department) {
            // Departments open the organization screen whether or not selection mode is on.
            Intent intent = new Intent(context, OrganizationActivity.class);
            Department dept = (Department) item;
            intent.putExtra("extra_organization_id", dept.deptID);
            intent.putExtra("extra_organization_name", dept.deptName);
            context.startActivity(intent);
        } else if (item instanceof BBSBoardMsg) {
            BBSBoardMsg bbsBoardMsg = (BBSBoardMsg) item;
            Intent intent;
            // Calling equals on the literal keeps a null category from throwing; any category
            // other than "task", including null, opens the message list.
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
            // The flag is 1 only when comments are enabled and the post is not deleted. Example:
            // commentEnabled true and isDeleted true gives 0.
            int commentEnabled = (bbsContent.commentEnabled ? 1 : 0);
            if (bbsContent.isDeleted) {
                commentEnabled = 0;
            }
            String detailURL;
            // With an empty or null link, the page is built on the cluster host; otherwise the
            // post's own link is the base. Example: bbsId 7, category "news" and comments on give
            // ".../bbs.html?id=7&category=news&comment_enable=1".
            if (TextUtils.isEmpty(bbsContent.link)) {
                detailURL = "http://" + Constants.getClusterHost() + "/bbsapp/bbs/show/bbs.html"
                        + "?id=" + bbsContent.bbsId
                        + "&category=" + bbsContent.category
                        + "&comment_enable=" + commentEnabled;
            } else {
                detailURL = bbsContent.link + "?id=" + bbsContent.bbsId + "&category=" + bbsContent.category
                        + "&comment_enable=" + commentEnabled;
            }
            IntentUtil.showAppMsgDetailUI(context, null, (byte) APITextDetailType.URLType.getValue(),
                    detailURL,
                    (byte) 1, 10488557, null, bbsContent.category, 0);
        }
    }

    public boolean isSelectedType() {
        return isSelectedType;
    }

    public void setSelectedType(boolean selectedType) {
        isSelectedType = selectedType;
    }

    public SelectFromWhere getParamFrom() {
        return paramFrom;
    }

    public void setParamFrom(SelectFromWhere paramFrom) {
        this.paramFrom = paramFrom;
    }

    /**
     * For a mixed scope the server's keyed map is returned as the body, matching
     * isSupportMultiAdapter returning true.
     */
    @Override
    public ReturnMessage handleResult(ReturnMessage rm) {
        // 搜索单一类型的 才回调其父类
        return scope.isSearchSingleItem() ? super.handleResult(rm) : rm;
    }
}
