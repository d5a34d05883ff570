/*
 * Checks on a background thread whether a phone number, passed as the first execute argument,
 * belongs to a phonebook contact. On a match with a positive raw id it returns code 0 with the
 * contact as body, and it also updates the stored call records for that number. Otherwise it
 * returns a distinct non-zero code. The result goes to the listener once, on the UI thread.
 */
package com.sellelor.uc.biz.call;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.contact.PhoneBookMgr;
import com.sellelor.uc.biz.contact.PhoneContacter;

/**
 * 判断电话号码是否在本地通讯录中
 */
public class LocalAddrCheckTask extends AsyncTask<Object, Void, ReturnMessage> {
    private static final String TAG = "LocalAddrCheckTask";

    private OnTaskFinishListener listener;

    public LocalAddrCheckTask(OnTaskFinishListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ReturnMessage rm) {
        if (this.listener != null) {
            this.listener.onFinish(rm);
        }
        // Dropping the listener after delivery stops the finished task from holding on to it.
        this.listener = null;
        super.onPostExecute(rm);
    }

    @Override
    protected ReturnMessage doInBackground(Object... params) {
        ReturnMessage message;
        // check param
        if (params == null || !(params.length > 0 && (params[0] instanceof String))) {
            LogUtil.i(TAG, "doInBackground->invalid params empty: %s", params);
            message = new ReturnMessage(101);
            return message;
        }

        String phoneNumber = (String) params[0];
        if (TextUtils.isEmpty(phoneNumber)){
            message = new ReturnMessage(102);
            return message;
        }

        PhoneContacter phoneContacter = PhoneBookMgr.getInstance().getDataByPhoneNum(phoneNumber);
        // A contact with a raw id of 0 or less counts as not found.
        if (phoneContacter != null && phoneContacter.getPhoneRawIdInt() > 0){
            message = new ReturnMessage(0, null, phoneContacter);
            CallManager.getInstance().updateCallRecordByPhoneContacter(phoneNumber, phoneContacter);
        }else {
            message =  new ReturnMessage(158);
        }

        return message;
    }
}
