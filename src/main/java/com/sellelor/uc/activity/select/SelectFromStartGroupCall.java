/*
 * Picks the participants for a group call that starts from an existing discussion's member list.
 * After the size check and closing the selection screen, doneSelect compares the selection with
 * the original members. When they match, it starts the call in the existing discussion and chat
 * session. When they differ, CreateGroupTask creates a new discussion in the background, then
 * starts the call there and shows a toast. The recipient UserEntity list is built once and used by
 * both paths; the current user is sent separately as the originator.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatRoomSession;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.tang.gnettangsdkui.entity.UserEntity;
import com.tang.gnettangsdkui.entity.UserType;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择人发起群组通话
 */
public class SelectFromStartGroupCall extends SelectFromWhere {

    private static final long serialVersionUID = 6363836086376509994L;
    private static String TAG = "SelectFromStartGroupCall";

    private ChatRoomSession chatSession;
    private Discussion primaryGroup; //原有群聊
    private ArrayList<Contacter> memberList;

    public SelectFromStartGroupCall(ChatRoomSession toCallSession, Discussion group, ArrayList<Contacter> memberList) {

        super(0,new SelectScope(false, false,false, false, false,false));
        this.chatSession = toCallSession;
        this.primaryGroup = group;
        this.memberList = memberList;
    }

    @Override
    public boolean isShowGroup() {
        return false;
    }

    @Override
    public <T> void doneSelect(Context context, final ArrayList<T> selectedItems) {
        // More than nine selected items shows a toast and returns with the screen still open.
        if (selectedItems.size() > 9) {
            PromptUtil.showToastMessage(context.getString(R.string.call_group_call_limit_person_tip), false);
            return;
        }

        // The screen is closed before either call path runs, so later failures have no selection
        // screen to return to.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }

        // When the original member list is null or empty, nothing happens beyond closing the
        // screen.
        if (!VerifyUtil.isNullOrEmpty(memberList)) {
            boolean isAllSelect = true;
            // First pass: every original member except the current user must be selected. A null
            // entry also counts as a member that must be selected.
            for (Contacter primary : memberList) {
                if ((primary == null || primary.userID != MyApplication.getInstance().getAppUserId())
                        && !selectedItems.contains(primary)) {
                    isAllSelect = false;
                    break;
                }
            }
            // Second pass: every selected item must be an original member. Together the two passes
            // mean the selection equals the group minus yourself. For example, for group {me, A,
            // B}, selecting {A, B} matches, {A} fails the first pass and {A, B, C} fails the
            // second.
            for (T selected : selectedItems) {
                if (!memberList.contains(selected)) {
                    isAllSelect = false;
                    break;
                }
            }

            // groupEntities holds only the selected recipients. The local memberList hides the
            // field, adds the current user, and is used only when a new group is created.
            ArrayList<UserEntity> groupEntities = new ArrayList<UserEntity>();
            List<Contacter> memberList = new ArrayList<Contacter>();
            for (int i = 0; i < selectedItems.size(); i++) {
                Contacter groupUser = (Contacter) selectedItems.get(i);
                memberList.add(groupUser);
                UserEntity userEntity = groupUser.createUserEntity(UserType.Recipient);
                groupEntities.add(userEntity);
            }

            Contacter mySelf = MyApplication.getInstance().getUserInfo();
            memberList.add(mySelf);

            // The existing-session path passes chatSession's ID, and flags for inviteStatus being
            // 1 and for whether the current user owns the group.
            if (isAllSelect) {
                Contacter contacter = ContacterMgr.getInstance().getContacter(MyApplication.getInstance().getUserInfo().userID);
                ChatSessionHelper.startGroupMediaCallChat(
                        context,
                        contacter.createUserEntity(UserType.Originator),
                        primaryGroup.createGroupEntity(null, groupEntities),
                        chatSession.chatSessionID,
                        null,
                        primaryGroup.inviteStatus == 1,
                        primaryGroup.ownerId == contacter.userID);

            } else {
                // Parameter order matters, because doInBackground reads the members from index 0
                // and the entities from index 1.
                new CreateGroupTask(context).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, memberList,groupEntities);
            }
        }
    }

    /**
     * Creates the new discussion off the main thread, then starts the media call in it from
     * onPostExecute.
     */
    class CreateGroupTask extends AsyncTask<Object, Void, ReturnMessage> {
        private Context context;
        private ArrayList<Contacter> memberList;
        private ArrayList<UserEntity> groupEntities;

        private CreateGroupTask(Context context) {
            this.context = context;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected ReturnMessage doInBackground(Object... params) {
            memberList = (ArrayList<Contacter>) params[0];
            groupEntities = (ArrayList<UserEntity>) params[1];
            LogUtil.d(TAG, "memberList: " + memberList.toString());
            // The new group's name is derived from the member names.
            String groupName = ContacterMgr.getContacterNameStr(memberList);
            return DiscussionMgr.getInstance().createDiscussion(memberList, groupName, 0, 2,null, 0,false);
        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            super.onPostExecute(rm);
            // On failure the task only logs, since the selection screen has already been finished.
            if (!rm.isSuccessFul()) {
                LogUtil.e(TAG, "CreateGroupTask FAILED");
                return;
            }

            // On success the ReturnMessage body holds the created Discussion.
            Discussion Discussion = (Discussion) rm.body;

            Contacter contacter = ContacterMgr.getInstance().getContacter(MyApplication.getInstance().getUserInfo().userID);
            // 跳转到视频界面
            ChatSessionHelper.startGroupMediaCallChat(context, contacter.createUserEntity(UserType.Originator), Discussion.createGroupEntity(null, groupEntities),Message.getChatSessionID(
                    Constants.SESSION_TYPE_CLUCHAT, Discussion.ID), null,Discussion.inviteStatus == 1,
                Discussion.ownerId == contacter.userID);

            // The toast appears after the call screen is launched.
            String callGroupFeedbackTip = context.getString(R.string.call_create_newgroup_call_tip);
            PromptUtil.showToastMessage(callGroupFeedbackTip, context, false);
        }
    }
}
