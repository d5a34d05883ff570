/*
 * Requests a conference access number in the background and, when one comes back, enters the given
 * conference with it. doInBackground takes the caller's phone number from the settings, or failing
 * that from the current user's stored contact record, and sends it to
 * ConferenceMgrImpl.requstAccessNum. onPostExecute closes the optional progress dialog and turns
 * an empty successful result into a failure. It then either calls
 * EnterConferenceUtil.enterConference or shows an error chosen by errorCode, and finally calls the
 * listener.
 */
package com.sellelor.uc.activity.conf;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferenceMgrImpl;
import com.sellelor.uc.biz.conf.EnterConferenceUtil;
import com.sellelor.uc.biz.contact.Contacter;

/**
  * 申请接入码任务.
 */
public class JoinMeetingConfTask extends AsyncTask<Void, Void, ReturnMessage> {
    /**
      * Activity上下文。
     */
    private Context context;
    /**
      * 对话框对象。
     */
    private Dialog mDialog;
    /**
      * Conference对象。
     */
    private Conference mConference;
    /**
      * 任务返回监听，返回值为{@link ReturnMessage}，其中ReturnMessage body内容为String。
     */
    private OnTaskFinishListener<ReturnMessage> listener;
    /**
      * 是否显示对话框。
     */
    private boolean showDialog;

    /**
     * 构造方法。
     * @param context activity上下文
     * @param conf 会议对象
     * @param showDialog 是否显示对话框
     * @param listener 任务结束监听
     */
    public JoinMeetingConfTask(Context context, Conference conf, boolean showDialog, OnTaskFinishListener<ReturnMessage> listener) {

        super();
        this.context = context;
        this.mConference = conf;
        this.listener = listener;
        this.showDialog = showDialog;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog appears only when requested; otherwise mDialog stays null and onPostExecute
        // skips dismissing it.
        if (this.showDialog) {
            mDialog = PromptUtil.showProgressMessage(context.getString(R.string.conf_join_meeting), context, null);
        }
    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
        ReturnMessage rm;
        int userId = MyApplication.getInstance().getAppUserId();
        String phoneNum = AppFactory.getSettingsMgr().getLocalNumber(false);
        // Falls back to the mobile number in the user's contact detail. If the lookup fails or
        // detail is null, phoneNum stays null or empty and is sent as is.
        if (phoneNum == null || "".equals(phoneNum)) {
            ReturnMessage dbRm = AppFactory.getContacterDAO().queryUserInfo(userId);
            if (dbRm.isSuccessFul()) {
                Contacter contacter = (Contacter) dbRm.body;
                if (contacter.detail != null) {
                    phoneNum = contacter.detail.mobile;
                }
            }

        }
        String acFlag = "0";
        String strategy = "1";
        // acFlag and strategy are fixed values, passed on as strings with every request.
        rm = ConferenceMgrImpl.getInstance().requstAccessNum(phoneNum,acFlag,strategy);
        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage result) {
        // mDialog is cleared after dismissal so a later check does not find a stale dialog.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }

        // A successful result with no access number gets errorCode -2. No case below matches -2,
        // so that case shows the default request-failure message.
        if (result.isSuccessFul() && (result.body == null || result.body.equals(""))) {// 接入码为空
            result.errorCode = -2;
        }
        // 获取接入码成功,加入会议
        if(context != null){
            if (result.isSuccessFul()) {
                // The access number in result.body is cast to String, and the calling context's
                // class name is passed along with it.
                EnterConferenceUtil.enterConference(context, mConference, context.getClass().getName(),
                        (String) result.body);
            } else {
                String errorMsg;
                switch (result.errorCode) {
                    case -1:
                        errorMsg = context.getString(R.string.error_conf_param_illegall);
                        break;
                    case 1201:
                        errorMsg = context.getString(R.string.error_conf_no_support_product);
                        break;
                    case 1202:
                        errorMsg = context.getString(R.string.error_conf_do_error);
                        break;
                    case 1203:
                        errorMsg = context.getString(R.string.error_conf_no_ownership);
                        break;
                    case 1206:
                        errorMsg = context.getString(R.string.error_conf_part_password_error);
                        break;
                    case -1104:
                        errorMsg = context.getString(R.string.error_conf_is_not_gnet);
                        break;
                    case 4001:
                        errorMsg = context.getString(R.string.error_get_acess_num_fail);
                        break;
                    default:
                        errorMsg = context.getString(R.string.error_request_fail);
                        break;
                }
                // -1104 is shown as a toast. Every other failure, -2 included, goes to the
                // progress-result prompt with code 170.
                if (result.errorCode == -1104) {
                    PromptUtil.showToastMessage(errorMsg, context, true);
                } else {
                    PromptUtil.showProgressResult(context, errorMsg,
                            170, null);
                }
            }
            // The listener receives the result after the entry or the error prompt, with errorCode
            // already set to -2 when the number was empty.
            if (listener != null) {
                listener.onFinish(result);// 执行Listener
            }
            super.onPostExecute(result);
        }
    }
}
