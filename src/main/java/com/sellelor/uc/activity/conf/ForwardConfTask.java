/*
 * Forwards a conference to selected recipients off the UI thread, with a progress dialog shown
 * while the request runs. onPreExecute shows the dialog, and doInBackground checks the recipient
 * list and calls ConferenceMgrImpl.forwardConf with the current app user id. onPostExecute
 * dismisses the dialog, shows a success or error prompt chosen by the result's errorCode, and then
 * passes the result to the listener. On success outside third-party mode, dismissing the success
 * prompt opens ConferenceMsgActivity and finishes the calling activity.
 */
package com.sellelor.uc.activity.conf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferenceMgrImpl;

import java.util.ArrayList;

/**
  * 转发会议
 */
public class ForwardConfTask extends AsyncTask<Void, Void, ReturnMessage> {
    private static final String TAG = "ForwardConfTask";
    /**
      * Activity上下文。
     */
    private Context instance;
    /**
      * Conference对象。
     */
    private Conference conference;
    /**
      * 共享用户id
     */
    private int shareUserId;
    /**
      * 转发列表。
     */
    private ArrayList<Object> selectedList;
    /**
      * 对话框对象。
     */
    private Dialog dialog;
    /**
      * 是否提供给第三方调用。
     */
    private boolean isThirdShare = false;
    /**
      * 转发类型。
     */
    private int forwardType = 0;
    /**
      * 任务返回监听，返回值为{@link ReturnMessage}。
     */
    private OnTaskFinishListener listener;


    /**
     * 构造方法。
     * @param context activity上下文
     * @param conference 会议对象
     * @param shareUserId 共享用户id
     * @param list 需要转发的联系人列表
     * @param isThirdShare 是否给第三方调用
     * @param listener
     */
    public ForwardConfTask(Context context, int forwardType, Conference conference, int shareUserId,
            ArrayList<Object> list, boolean isThirdShare, OnTaskFinishListener listener) {
        this.instance = context;
        this.conference = conference;
        this.shareUserId = shareUserId;
        this.selectedList = list;
        this.forwardType = forwardType;
        this.isThirdShare = isThirdShare;
        this.listener = listener;
    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
        int userId = MyApplication.getInstance().getAppUserId();
        ReturnMessage rm;
        // Third-party calls go straight to forwardConf with whatever list they hold, null or empty
        // included.
        if (isThirdShare) {//给第三方调用不校验转发列表
            rm = ConferenceMgrImpl.getInstance().forwardConf(userId, shareUserId, selectedList, conference, forwardType, isThirdShare);
        } else {
            // 至少选择一种方式进行转发
            if (selectedList == null || selectedList.size() == 0) {
                // A null or empty list never reaches the server. The task returns a local result
                // with errorCode -7028, which onPostExecute shows as its own prompt; the listener
                // still receives it.
                rm = new ReturnMessage();
                rm.errorCode = -7028;
                return rm;
            }
            rm = ConferenceMgrImpl.getInstance().forwardConf(userId, shareUserId, selectedList, conference, forwardType, isThirdShare);
        }
        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage result) {
        if (dialog != null) {
            // Any exception from dismiss is logged and swallowed, so the prompts and the listener
            // callback below still run.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(TAG, "dialog dismiss exception");
            }
        }
        if (result.isSuccessFul()) {
            if (!this.isThirdShare) {
                forwardConfSuccess();
            } else {
                ReturnMessage rm = new ReturnMessage();
                rm.errorCode = 0;
                rm.body = conference;
            }
        } else {
            // Each known code shows its own string. 4051 is handled exactly like success and
            // navigates away, and any code not listed falls to the generic forward error message.
            switch (result.errorCode) {
                case -7028:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.conference_groupmem_all_patlist), -1, null);
                    break;
                case 1010:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.chat_forward_paramempty_msg),
                            1010, null);
                    break;
                case 4051:
                    forwardConfSuccess();
                    break;
                case 6040:
                    PromptUtil.showProgressResult(instance,
                            instance.getString(R.string.conf_forward_outcontacter_limit), -1, null);
                    break;
                case 50502:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.common_forward_startime_msg),
                            -1, null);
                    break;
                default:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.conf_forward_error),
                            -1, null);
                    break;
            }

        }
        // The listener runs after the prompt is shown, for success and failure alike, including
        // the local -7028 result.
        if (listener != null) {//返回执行结果
            listener.onFinish(result);
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Stored in the field so that onPostExecute can dismiss it when the request returns.
        dialog = PromptUtil.showProgressMessage(instance.getString(R.string.conf_forward_prompt), instance, null);
    }

    /**
     * Navigation waits until the success prompt is dismissed. instance is then cast to Activity
     * and finished, so this path needs an Activity context, not just any Context.
     */
    private void forwardConfSuccess() {
        PromptUtil.showProgressResult(instance, instance.getString(R.string.conf_forward_success),
                0, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // 页面跳转
                Intent intent = new Intent(instance, ConferenceMsgActivity.class);
                // CLEAR_TOP removes activities above an existing ConferenceMsgActivity in the
                // task. The extras identify the conference by event id and original start time,
                // plus the share user and the forward type.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("extra_event_id", conference.eventID);
                intent.putExtra("extra_ori_start_time", conference.oriStartTime);
                intent.putExtra("extra_share_id", shareUserId);
                intent.putExtra("extra_send_forward_type", forwardType);
                instance.startActivity(intent);
                ((Activity) instance).finish();
            }
        });
    }
}
