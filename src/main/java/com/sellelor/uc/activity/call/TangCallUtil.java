package com.sellelor.uc.activity.call;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.PopupWindow;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.QueryUserStatusTask;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.mq.msgprocessor.AudioMsgProcessor;
import com.sellelor.uc.thrift.PresenceType;
import com.tang.gnettangsdkui.TangSDKInstance;
import com.tang.gnettangsdkui.entity.CallState;
import com.tang.gnettangsdkui.entity.UserType;

import java.util.List;

/**
 * Gates and starts a one-to-one call through the Tang SDK. startSingleCall rejects a null contact
 * or one without detail. startTangSingleCall refuses while the device is already in a call or a
 * conference exists, and asks for confirmation when the user's cached status is Meeting or Call.
 * handlePeerStatus then shows a progress popup and queries the peer's status on a thread pool.
 * Depending on that status it warns, asks to continue, or goes straight to startCallActivity.
 * startCallActivity fills the shared call record and launches CallActivity.
 */
public class TangCallUtil {
    private static final String TAG = "TangCallUtil";

    public static void startTangSingleCall(final Activity context, final Contacter contacter) {
        CallState mCallState = TangSDKInstance.getInstance().getCallState();
        // Any SDK state other than Idle or Ended counts as a local call in progress, so only an
        // alert is shown.
        if (mCallState != CallState.CallState_Idle && mCallState != CallState.CallState_Ended) { // 本地在呼叫
            LogUtil.e(TAG, "current device in call!");
            PromptUtil.showAlertMessage(context.getString(R.string.call_prompt_title_text),
                    context.getString(R.string.call_owner_incall_error), context, null, null, true);
        } else {
            // Cleared when the confirmation dialog is shown, so the peer check then runs only from
            // that dialog's confirm button and not a second time here.
            boolean isDefault = true;
            // Uses the cached status, so no network query is made for the user's own state.
            PresenceType myStatus = UserStatusManager.getInstance().getCachedStatus(
                    MyApplication.getInstance().getAppUserId());
            // An existing conference blocks the call, whatever the user's status.
            if (TangSDKInstance.getInstance().isConferenceCreated()) {
                PromptUtil.showAlertMessage(null,
                        context.getString(R.string.call_in_meeting_instance_cannot_call), context);
            } else {
                if (myStatus == PresenceType.Meeting || myStatus == PresenceType.Call) { // 自己忙

                    // 弹出默认确认框
                    PromptUtil.showCustomAlertMessage(
                            context.getString(R.string.call_prompt_title_text),
                            context.getString(R.string.call_owner_busy_tips),
                            context.getString(R.string.common_cancel_btn_title),
                            context.getString(R.string.common_confirm_btn_title),
                            context, null, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming proceeds to the peer check; the cancel button has
                                    // no listener, so cancelling ends the attempt.
                                    handlePeerStatus(context, contacter);
                                }
                            }, true);
                    isDefault = false;
                }
                if (isDefault) {
                    handlePeerStatus(context, contacter);
                }
            }
        }
    }

    private static void handlePeerStatus(final Activity context, final Contacter contacter) {
        // The progress popup stays up until the status query reports back.
        final PopupWindow pop = PromptUtil.showProgressMsg(context, context.getString(R.string.call_peer_starting_progress));
        //异步查询对方状态
        QueryUserStatusTask task = new QueryUserStatusTask(new int[]{contacter.userID},
                new OnTaskFinishListener<List<UserStatusManager.UserStatus>>() {
            @Override
            public void onFinish(List<UserStatusManager.UserStatus> data) {
                // If dismissing the popup throws, the result is dropped and nothing more is shown.
                try {
                    pop.dismiss();
                } catch (Exception ex) {
                    LogUtil.e(TAG, "dismiss exception: " + ex);
                    return;
                }

                // A null or empty reply gives a failure toast and no call.
                if (data != null && !data.isEmpty()) {
                    UserStatusManager.UserStatus us = data.get(0);
                    // Only the first status is used, and only when it belongs to this contact;
                    // otherwise nothing follows the dismissed popup.
                    if (us.userID == contacter.userID) {
                        PresenceType pt = us.status;
                        if (pt != null) {
                            LogUtil.i(TAG, "peerStatus: " + pt);
                        }
                        // Any of the three meeting states asks before calling; only the continue
                        // button starts the call.
                        if (pt == PresenceType.Meeting || pt == PresenceType.Meeting_Phone || pt == PresenceType.Meeting_Ctrl) { // 对方在会议中
                            // 弹窗
                            PromptUtil.showCustomAlertMessage(
                                    context.getString(R.string.call_prompt_title_text),
                                    context.getString(R.string.call_peer_inconf_tips),
                                    context.getString(R.string.common_cancel_btn_title),
                                    context.getString(R.string.common_continue_btn_title),
                                    context, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            startCallActivity(context, contacter);
                                        }
                                    }, true);
                        } else if (pt == PresenceType.Call) {
                            // A peer already in a call gets an information dialog only, with no
                            // way to call on.
                            PromptUtil.showCustomAlertMessage(
                                    context.getString(R.string.call_prompt_title_text),
                                    context.getString(R.string.call_peer_incall_error),
                                    context.getString(R.string.call_iknow_text),
                                    null, context, null, null, true);
                        } else if (pt == PresenceType.Busy) {
                            // Busy is treated as do-not-disturb: information only, no call.
                            PromptUtil.showCustomAlertMessage(
                                    context.getString(R.string.call_prompt_title_text),
                                    context.getString(R.string.call_peer_nodisturb_error),
                                    context.getString(R.string.call_iknow_text),
                                    null, context, null, null, true);
                        } else { // 其他状态
                            // Every other status, including a null one, starts the call directly.
                            LogUtil.i(TAG, "can normal start call");
                            startCallActivity(context, contacter);
                        }
                    }
                } else {
                    PromptUtil.showToastMessage(context.getString(R.string.call_failed_prompt), true);
                }
            }
        });

        // Runs on the shared common pool; onFinish is expected on the main thread, since it
        // dismisses a popup and shows dialogs.
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[0]);
    }

    private static void startCallActivity(Context context, Contacter contacter) {
        LogUtil.i(TAG, "startCallActitity from TangCallUtil");
        Intent intent = new Intent(context, CallActivity.class);
        // The caller's entity comes from the app's own user info, marked as originator; the peer
        // is marked as recipient.
        intent.putExtra("extra_myself_entity",
                MyApplication.getInstance().getUserInfo().createUserEntity(UserType.Originator));
        intent.putExtra("extra_peer_entity", contacter.createUserEntity(UserType.Recipient));
        intent.putExtra("extra_audio_chat_type", Constants.SESSION_TYPE_SINGLECHAT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        LogUtil.i(TAG, "startCallActivity action write log");
        // The shared call record is written before the activity starts: callType 1, contactType 1
        // and the peer's id.
        CallRecord cr = AudioMsgProcessor.getInstance().getCallRecord();
        cr.callType = 1;
        cr.contactType = 1;
        cr.userId = contacter.userID;

        context.startActivity(intent);
    }

    /**
     * 开始单人音视频通话
     */
    public static void startSingleCall(final Activity context, final Contacter contacter) {
        // 判断contacter是否有效
        if (contacter != null) {
            // A contact without detail is rejected with the same toast as a null contact.
            if (contacter.detail != null) {
                startTangSingleCall(context, contacter);
            } else {
                LogUtil.w(TAG, "onClickMediaCall->invalid contacter: %s", contacter);
                PromptUtil.showToastMessage(context.getString(R.string.phone_call_menu_user_null), false);
            }
        } else {
            LogUtil.w(TAG, "onClickMediaCall->invalid contacter: %s", contacter);
            PromptUtil.showToastMessage(context.getString(R.string.phone_call_menu_user_null), false);
        }
    }
}
