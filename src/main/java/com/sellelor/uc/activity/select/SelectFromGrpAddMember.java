/*
 * Adds the chosen contacts to an existing group. doneSelect first fetches the group's current info
 * with GetDiscussionInfoTask and decides in its callback. If the group is in a call, it enforces a
 * 9-person cap, asks for confirmation, runs GroupAddMemberTask, then sends each new member an
 * audio invitation and returns RESULT_OK. Otherwise, if SelectedDataStore holds tag JSON and the
 * app user is ownerId, it runs GroupTagUpdateTask; if not, it runs GroupAddMemberTask. Both of
 * these paths open the group chat when done. grpId, existIds and ownerId must be set before
 * doneSelect runs; the no-argument constructor leaves existIds null.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.ChatRoomSession;
import com.sellelor.uc.activity.chat.GetDiscussionInfoTask;
import com.sellelor.uc.activity.msgmgr.GroupAddMemberTask;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.MessageSender;
import com.sellelor.uc.thrift.AudioInviteContent;
import com.sellelor.uc.thrift.JID;

import java.util.ArrayList;

public class SelectFromGrpAddMember extends SelectFromWhere {
    private final static String TAG = "SelectFromGrpAddMember";
    private static final long serialVersionUID = -7547834717485329717L;
    /**
     * 已存在的群成员
     */
    private int[] existIds;
    /**
     * 群Id
     */
    private int grpId;

    /**
     * Set true when the in-call branch shows its dialog, so the immediate add paths below are
     * skipped.
     */
    private boolean bNeedInvite = false;

    /**
     * The selection is stored here because the dialog's task callback and sendInvitationToMember
     * read it after doneSelect has returned.
     */
    private ArrayList<Contacter> contacterArrayList;

    /**
     * 群主id
     */
    public int ownerId;

    public SelectFromGrpAddMember() {
        super(4, new SelectScope(false, true, true, true, false, true));
    }

    public SelectFromGrpAddMember(int grpId, int[] existIds) {
        super(4, new SelectScope(false, true, true, true, false, true));
        this.grpId = grpId;
        this.existIds = existIds;
    }

    @Override
    public boolean isShowGroup() {
        return false;
    }

    @Override
    public <T> void doneSelect(final Context context, final ArrayList<T> selectedList) {
        // A null selection returns silently. An empty one goes on, because tag JSON alone can
        // still drive an update.
        if (selectedList == null) return;
        new GetDiscussionInfoTask(new OnAsyncTaskFinishListener<Discussion>() {
            @Override
            public void onFinish(Discussion discussion, Object result) {

                contacterArrayList = (ArrayList<Contacter>) selectedList;
                // With no contacts and no tag JSON there is nothing to add, so only a toast is
                // shown.
                if (VerifyUtil.isNullOrEmpty(selectedList) && TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam())) {
                    PromptUtil.showToastMessage(MyApplication.getInstance().getString(R.string.choose_dept_staff_already_exist), true);
                    return;
                }
                bNeedInvite = false;
                if (discussion.isInCall()) {
                    // Example: 9 existing members is already the cap. 7 existing plus 3 selected
                    // is 10, which is over 9 and shows the add-member error; 7 plus 2 is allowed.
                    if (existIds.length >= 9) {
                        PromptUtil.showAlertMessage(context.getString(R.string.call_prompt_title_text), context.getString(R.string.call_group_setting_max_limited), context);
                        return;
                    }
                    if (existIds.length + selectedList.size() > 9) {
                        PromptUtil.showAlertMessage(context.getString(R.string.call_prompt_title_text), context.getString(R.string.call_group_call_person_add_member_error), context);
                        return;
                    }
                    bNeedInvite = true;
                    // The first listener is null, so only the second listener, given with the
                    // add-member label, runs the add; the other button does nothing further.
                    PromptUtil.showCustomAlertMessage(context.getString(R.string.call_prompt_title_text), context.getString(R.string.call_group_setting_add_member_call), context.getString(R.string.common_cancel_btn_title), context.getString(R.string.call_group_setting_add_member), context, null, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new GroupAddMemberTask(context, grpId, contacterArrayList, new OnTaskFinishListener<Object>() {
                                @Override
                                public void onFinish(Object result) {
                                        // Invitations are sent only after the add task finishes,
                                        // using the discussion fetched before the dialog.
                                        sendInvitationToMember(context, discussion);
                                    if (context instanceof Activity) {
                                        ((Activity) context).setResult(Activity.RESULT_OK, new Intent());
                                        ((Activity) context).finish();
                                    }
                                }
                            }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                        }
                    }, true);
                }
                // The dialog is asynchronous, so without this return the non-call add below would
                // run at once alongside it.
                if (bNeedInvite) {
                    LogUtil.i(TAG, "group is in call, can't add member");
                    return;
                }
                if (!TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam()) && MyApplication.getInstance().getAppUserId() == ownerId) {
                    new GroupTagUpdateTask(context, grpId, SelectedDataStore.getIntance().getTagJsonParam(), contacterArrayList, new OnTaskFinishListener<Discussion>() {
                        @Override
                        public void onFinish(Discussion discussion) {
                            ChatSessionHelper.startGroupChat(context, discussion, null);
                        }
                    }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                } else {
                    new GroupAddMemberTask(context, grpId, contacterArrayList, new OnTaskFinishListener<Object>() {
                        @Override
                        public void onFinish(Object result) {
                            // In this path the task result is taken to be the updated Discussion,
                            // and it is passed straight to startGroupChat.
                            Discussion discussion = (Discussion) result;
                            ChatSessionHelper.startGroupChat(context, discussion, null);
                        }
                    }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                }
            }
        }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, grpId, 0);
    }

    /**
     * Sends one audio invitation per member in contacterArrayList, using the tempConferenceId from
     * the group's statusInfo. Each message is addressed to the group JID, with the member's JID as
     * the private target. is_display 2 selects the cluster session type and 1 the group type; any
     * other value leaves the session's default type.
     */
    private void sendInvitationToMember(Context context, Discussion discussion) {
        String conferenceId = Discussion.getValueFromStatusInfo(discussion.statusInfo, "tempConferenceId");
        int len = contacterArrayList.size();
        for (int i = 0; i < len; i++) {
            AudioInviteContent invitation = new AudioInviteContent(conferenceId + "", MyApplication.getInstance().getAppUserId(), "");
            // A new session is built for every member from an empty Intent, with its sender JID
            // set just below.
            ChatRoomSession chatRoomSession = new ChatRoomSession(context, new Intent());
            JID from = new JID(MyApplication.getInstance().getAppUserId(), MyApplication.getInstance().getCurSiteId(), 0);
            chatRoomSession.fromJID = from;
            if (discussion.is_display == 2) {
                chatRoomSession.conversationType = Constants.SESSION_TYPE_CLUCHAT;
            } else if (discussion.is_display == 1) {
                chatRoomSession.conversationType = Constants.SESSION_TYPE_GRPCHAT;
            }
            JID to = new JID(grpId, MyApplication.getInstance().getCurSiteId(), 0);
            // Each private target uses the member's own userID and siteID, while the group JID
            // uses the current site.
            JID toPrivate = new JID(contacterArrayList.get(i).userID, contacterArrayList.get(i).siteID, 0);
            MessageSender.sendAudioInviteMsg(chatRoomSession, invitation, chatRoomSession.conversationType, to, toPrivate);
        }
    }
}
