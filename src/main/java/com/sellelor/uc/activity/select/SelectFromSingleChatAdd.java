/*
 * Turns a selection made from a one-to-one chat into either that same single chat or a new group
 * chat. doneSelect builds the member list from the selected contacts, puts the current user first
 * and appends the chat partner, using contains to skip duplicates. When no Contacter was supplied,
 * a partner is built from userId with an empty name. A final list of exactly two members reopens
 * the single chat; a longer list runs NewGroupChatTask on the common thread pool.
 */
package com.sellelor.uc.activity.select;

import android.content.Context;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.msgmgr.NewGroupChatTask;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.settings.UserInfo;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 聊天界面单聊点击人头像添加人或点击更多，单聊更多
 */
public class SelectFromSingleChatAdd extends SelectFromWhere {

    private static final long serialVersionUID = -3023444161885231783L;
    //单聊会话的联系人
    private Contacter singleContacter;
    //点击更多时，传递过来的聊天对象ID
    private int userId;

    /**
     * With this constructor singleContacter stays null and userId stays 0, so doneSelect builds a
     * partner with userID 0.
     */
    public SelectFromSingleChatAdd() {
        super(3, new SelectScope(false, true, true, true, false, true));
    }

    public SelectFromSingleChatAdd(int contacterID, Contacter contacter) {
        super(3, new SelectScope(false, true, true, true, false, true));
        this.singleContacter = contacter;
        this.userId = contacterID;
    }

    @Override
    public boolean isShowGroup() {
        return false;
    }

    @Override
    public <T> void doneSelect(Context context, ArrayList<T> selectedItems) {
        if (selectedItems != null && selectedItems.size() > 0) {
            //添加选中联系人
            ArrayList<Contacter> groupMemberlist = new ArrayList<Contacter>();
            // Unchecked cast; the selected items are expected to be Contacter instances.
            groupMemberlist.addAll((Collection<? extends Contacter>)selectedItems);
            // 添加自己
            UserInfo user = MyApplication.getInstance().getUserInfo();
            // Whether the current user is already present depends on Contacter equality as used by
            // contains.
            if (!groupMemberlist.contains(user)) {
                groupMemberlist.add(0, user);
            }
            // 添加对方
            if (singleContacter == null) {
                singleContacter = new Contacter();
                singleContacter.userID = userId;
                singleContacter.realName = "";
            }
            if (!groupMemberlist.contains(singleContacter)) {
                groupMemberlist.add(singleContacter);
            }
            // 创建群聊
            if (groupMemberlist.size() == 2) {
                // A partner built from userId carries whatever siteID a new Contacter has by
                // default.
                ChatSessionHelper.startSingleChat(context, singleContacter.userID, singleContacter.realName, 0, singleContacter.siteID, null);
            } else {
                NewGroupChatTask task = new NewGroupChatTask(context,
                        0,
                        2,false);
                task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, groupMemberlist);
            }
        }
    }
}
