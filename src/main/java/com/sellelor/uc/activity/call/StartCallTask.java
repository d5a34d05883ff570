/*
 * Gathers who to call for a chat session off the main thread, then starts the call on the main
 * thread. For a single chat it loads the peer's contact card and returns it as a one-element list.
 * For a group chat it loads the discussion, then its members, and returns them with the current
 * user moved to the front. onPostExecute starts a one-to-one audio chat for single chats, or opens
 * the contact picker for group chats. A null result, which covers any failed lookup and any
 * session that is neither single nor group, only shows a failure toast.
 */
package com.sellelor.uc.activity.call;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatRoomSession;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromStartGroupCall;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.mq.msgprocessor.AudioMsgProcessor;
import com.tang.gnettangsdkui.entity.UserType;

import java.util.ArrayList;
import java.util.List;

public class StartCallTask extends AsyncTask<Void, Void, Object> {
    private static String TAG = "StartCallTask";

    /**
     * Used on the main thread for the toast and to launch the picker; the picker intent adds
     * FLAG_ACTIVITY_NEW_TASK, so a non-activity context also works.
     */
    private Context context;
    private ChatRoomSession chatSession;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask runs the two in that order.
     */
    private Discussion discussion;

    public StartCallTask(Context context, ChatRoomSession chatSession) {
        this.chatSession = chatSession;
        this.context = context;
    }

    @Override
    protected Object doInBackground(Void... params) {
        // Stays null unless one branch succeeds, which onPostExecute treats as failure.
        Object data = null;
        LogUtil.i(TAG, "doInBackground->");
        if (chatSession.isSingleChat()) {
            ReturnMessage rm = ContacterMgr.getInstance().getContacterCard(chatSession.getToId());
            // When the card lookup fails, data stays null; rm itself is used without a null check
            // here.
            if (rm.isSuccessFul()) {
                Contacter contacter = (Contacter) rm.body;
                // A one-element list keeps the result type the same as the group branch, and
                // onPostExecute reads index 0 as the peer.
                List<Contacter> contacterList = new ArrayList<Contacter>(1);
                contacterList.add(contacter);
                data = contacterList;
            }
        } else if (chatSession.isGroupChat()) {
            ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionGroup(chatSession.getToId());
            // The discussion must load before its members are fetched; any missing or failed reply
            // ends with a null result.
            if (rm == null || rm.body == null || !rm.isSuccessFul()) {
                LogUtil.e(TAG, "getDiscussionGroup failed, groupId: " + chatSession.getToId());
                data = null;
            } else {
                discussion = (Discussion) rm.body;
                ReturnMessage returnMessage = DiscussionMgr.getInstance().getDiscussionContacterList(
                        chatSession.getToId());
                if (returnMessage == null || returnMessage.body == null || !returnMessage.isSuccessFul()) {
                    LogUtil.e(TAG, "getDiscussionContacterList failed, groupId: " + chatSession.getToId());
                    // Returning null here has the same effect as leaving data null.
                    return null;
                }
                ArrayList<Contacter> contacterList = (ArrayList<Contacter>) returnMessage.body;
                ArrayList<Contacter> sortContacterList = new ArrayList<Contacter>();
                // Null members are skipped; the current user is inserted at index 0 and the others
                // keep their order, e.g. [A, me, B] becomes [me, A, B].
                for (int i = 0; i < contacterList.size(); i++) {
                    Contacter contacter = contacterList.get(i);
                    if (contacter != null) {
                        if (contacter.userID == MyApplication.getInstance().getAppUserId()) {
                            LogUtil.i(TAG, "id: " + contacter.userID + ", my realName: " + contacter.realName);
                            if (!StringUtil.isEmpty(contacter.realNameEn)) {
                                // Only the current user's realPinyin is overwritten, with the
                                // upper-cased first letter of the English name, e.g. "li" gives
                                // "L".
                                contacter.realPinyin = contacter.realNameEn.substring(0, 1).toUpperCase();
                            }
                            sortContacterList.add(0, contacter);
                        } else {
                            sortContacterList.add(contacter);
                        }
                    }
                }
                data = sortContacterList;
            }
        }
        return data;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            LogUtil.e(TAG, "onPostExecute->result is null");
            PromptUtil.showToastMessage(context.getString(R.string.common_operate_failure_msg), context, false);
        } else {
            // The current user's contact supplies the originator entity for the single call.
            Contacter contacter = ContacterMgr.getInstance().getContacter(MyApplication.getInstance().getAppUserId());
            LogUtil.i(TAG, "conversation type: " + chatSession.conversationType);
            if (chatSession.isSingleChat()) {
                // The single-chat result always holds exactly one contact, the peer.
                Contacter peerUser = ((List<Contacter>) result).get(0);
                ChatSessionHelper.startSingleAudioChat(context, contacter.createUserEntity(UserType.Originator),
                       peerUser.createUserEntity(UserType.Recipient), chatSession.chatSessionID, chatSession.conversation, null);

                LogUtil.i(TAG, "StartCallTask write call log");
                // The shared call record from AudioMsgProcessor is filled only after the audio
                // chat has been started, with callType 1 and the peer's id.
                CallRecord cr = AudioMsgProcessor.getInstance().getCallRecord();
                cr.callType = 1;
                cr.userId = peerUser.userID;
            } else {
                // Only group chats can produce a non-null result besides single chats, so this
                // branch receives the sorted member list.
                ArrayList<Contacter> groupContacters = ((ArrayList<Contacter>) result);
                Intent intent = new Intent(context, SelectContacterActivity.class);
                // The member list travels twice: inside the selection source object and as a
                // parcelable list extra.
                intent.putExtra("extra_select_from", new SelectFromStartGroupCall(chatSession, discussion,
                        groupContacters));
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("extra_group_member_list", groupContacters);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            super.onPostExecute(result);
        }
    }

}
