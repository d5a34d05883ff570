/*
 * Turns an ongoing call into a group call. In the background it builds a member list from the
 * peer, the current user and the added contacts, then creates a discussion named after them. On
 * success it asks UCClient to move the temporary conference to that group. Back on the UI thread,
 * success sends an audio invitation to each added contact and to the peer, then passes a group
 * entity built from the discussion to the listener and to the Tang SDK. Failure shows a toast for
 * two limit codes or hands the code to ErrorHandler.
 */
package com.sellelor.uc.activity.call;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.ChatRoomSession;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.conf.AudioCallConference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.MessageSender;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.thrift.AudioInviteContent;
import com.sellelor.uc.thrift.JID;
import com.tang.gnettangsdkui.TangSDKInstance;
import com.tang.gnettangsdkui.activitys.CallFragment;
import com.tang.gnettangsdkui.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;

public class CallGroupCreateTask extends AsyncTask<Object, Void, ReturnMessage> {

    private static String TAG = "CallGroupCreateTask";
    private List<Contacter> memberList = new ArrayList<Contacter>();
    private String groupName;
    private Contacter peerUser;
    private Discussion newDiscussion;
    private Context context;
    private int groupType;
    private List<Contacter> addUserList;
    private ChatRoomSession chatRoomSession;
    private int confId;
    private ArrayList<UserEntity> groupEntities;
    private CallFragment callFragment;
    private OnTaskFinishListener<Object> listener;

    public CallGroupCreateTask(Context context, ChatRoomSession chatRoomSession, int groupType, OnTaskFinishListener<Object> listener) {
        this.context = context;
        this.groupType = groupType;
        this.chatRoomSession = chatRoomSession;
        this.listener = listener;
    }

    @Override
    protected ReturnMessage doInBackground(Object... args) {
        // execute() must get, in order: the contacts to add, a CallFragment, an ArrayList of
        // UserEntity, the conference id and the peer user id as Integers. Other types throw
        // ClassCastException here.
        addUserList = (List<Contacter>) args[0];
        callFragment = (CallFragment) args[1];
        groupEntities = (ArrayList<UserEntity>) args[2];
        confId = (Integer) args[3];
        int peerUserId = (Integer) args[4];

        peerUser = ContacterMgr.getInstance().getContacter(peerUserId);
        // Members are ordered peer, self, then added contacts; for peer A, self B and added C and
        // D the list is A, B, C, D. The group name is derived from this list.
        memberList.add(peerUser);
        memberList.add(MyApplication.getInstance().getUserInfo());
        for (int i = 0; i < addUserList.size(); i++) {
            memberList.add(addUserList.get(i));
        }
        groupName = ContacterMgr.getContacterNameStr(memberList);
        ReturnMessage rm = DiscussionMgr.getInstance().createDiscussion(memberList, groupName, 0, groupType, null, 0, false);
        if (rm.isSuccessFul()) {
            newDiscussion = (Discussion) rm.body;
            //更改通话类型
            AudioCallConference conf = new AudioCallConference();
            conf.userId = MyApplication.getInstance().getAppUserId();
            conf.sessionId = MyApplication.getInstance().getUserInfo().loginSessionID;
            conf.tempConferenceId = confId;
            conf.groupId = newDiscussion.ID;
            // Only the discussion result is returned, so the reply to this call-type change has no
            // effect on what onPostExecute does.
            UCClient.getInstance().requestChangeCallType(conf);
        }

        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage rm) {
        super.onPostExecute(rm);
        Log.i(TAG, "CallGroupCreateTask onPostExecute: " + rm);
        if (rm.isSuccessFul()) {
            newDiscussion = (Discussion) rm.body;


            LogUtil.d(TAG, "newDiscussion: " + newDiscussion);
            // Adds the peer to the caller's own list so the peer is invited too; the list passed
            // in is changed.
            addUserList.add(peerUser);
            // The discussion address; each loop pass also builds a private address for one member.
            JID to = new JID(newDiscussion.ID, MyApplication.getInstance().getCurSiteId(), 0);

            for (int j = 0; j < addUserList.size(); j++) {
                AudioInviteContent invitation = new AudioInviteContent(confId + "", chatRoomSession.fromJID.userID, "");
                JID toPrivate = new JID(addUserList.get(j).userID, addUserList.get(j).siteID, 0);

                // is_display 2 selects cluster chat and 1 selects group chat; any other value
                // keeps the session's previous type. The result is the same on every pass.
                if (newDiscussion.is_display == 2) {
                    chatRoomSession.conversationType = Constants.SESSION_TYPE_CLUCHAT;
                } else if (newDiscussion.is_display == 1) {
                    chatRoomSession.conversationType = Constants.SESSION_TYPE_GRPCHAT;
                }
                chatRoomSession.conversation = 0;
                // Passes the cluster-chat type directly, whatever conversationType was set above.
                MessageSender.sendAudioInviteMsg(chatRoomSession, invitation, Constants.SESSION_TYPE_CLUCHAT, to, toPrivate);
            }

            if (listener != null) {
                // A fresh group entity is built for the listener and another for switchToGroup,
                // from the same discussion and entities.
                listener.onFinish(newDiscussion.createGroupEntity(null, groupEntities));
            }
            TangSDKInstance.getInstance().switchToGroup(newDiscussion.createGroupEntity(null, groupEntities));

        } else {
            switch (rm.errorCode) {
                // project team count limit reached
                case 10363:
                    PromptUtil.showToastMessage(context.getString(R.string.project_team_count_reach_limit), context, false);
                    break;

                // multi-chat count limit reached
                case 10369:
                    PromptUtil.showToastMessage(context.getString(R.string.multi_chat_count_reach_limit), context, false);
                    break;
                default:
                    ErrorHandler.handleErrorCode(context, rm.errorCode, null);
                    break;
            }
        }

    }

}
