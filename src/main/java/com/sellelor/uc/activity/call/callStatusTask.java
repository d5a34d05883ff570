/*
 * Before a call, asks the server whether the caller and peer are already in a call, then either
 * warns or lets the call proceed. doInBackground takes the int[] of user ids as its first execute
 * parameter and sends it with the signed-in user's id. onPostExecute reads the reply as a map from
 * user id to status, where 1 marks a user as busy. A busy caller or peer gets an alert and the
 * flow stops; when no entry is busy, the listener's onFinish is called with null.
 */
package com.sellelor.uc.activity.call;

import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.conf.AudioCallConference;
import com.sellelor.uc.rest.UCClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class callStatusTask extends AsyncTask<Object, Void, ReturnMessage> {
    private Context context;
    private int fromId;
    private int toId;
    private OnTaskFinishListener listener;
    private static String TAG = callStatusTask.class.getSimpleName();
    private int userList[];

    public callStatusTask(Context context, OnTaskFinishListener listener, int fromID, int toID) {
        this.context = context;
        this.listener = listener;
        this.fromId = fromID;
        this.toId = toID;

    }

    @Override
    protected ReturnMessage doInBackground(Object... params) {
        userList = (int[]) params[0];
        LogUtil.i(TAG, "start callStatusTask...");
        AudioCallConference audioConf = new AudioCallConference();
        int myId = MyApplication.getInstance().getAppUserId();
        audioConf.userId = myId;
        LogUtil.d(TAG,"userList: "+ userList);
        return UCClient.getInstance().requestUserCallStatus(audioConf, userList);
    }

    @Override
    protected void onPostExecute(ReturnMessage returnMessage) {
        super.onPostExecute(returnMessage);

        // Error code 170 produces a network-error toast. Any other failure is only logged, and in
        // neither case is the listener called.
        if (returnMessage.errorCode == 170) {
            PromptUtil.showToastMessage(context.getString(R.string.common_network_error_msg), context, false);
        } else if (returnMessage.isSuccessFul()) {
            Map<Integer, Integer> userStatusMap = new HashMap<Integer, Integer>();
            userStatusMap = (Map<Integer, Integer>) returnMessage.body;
            Iterator<Map.Entry<Integer, Integer>> iter = userStatusMap.entrySet().iterator();
            while (iter.hasNext()){
                Map.Entry<Integer, Integer> entry = iter.next();
                int userId = entry.getKey();
                // Any entry with status 1 returns after showing the alert for whichever of fromId
                // or toId it matches. onFinish therefore runs only when no listed user has status
                // 1.
                if (entry.getValue() == 1) {
                    try{
                        if (userId == fromId){
                            PromptUtil.showAlertMessage(context.getString(R.string.call_prompt_title_text), context.getString(R.string.call_owner_incall_error), context, null,null,true);
                        }if (userId == toId){
                            PromptUtil.showCustomAlertMessage(context.getString(R.string.call_prompt_title_text), context.getString(R.string.call_peer_incall_error),context.getString(R.string.call_iknow_text), null,context,null,null,true);
                        }
                        return;
                    }
                    catch(Exception e){
                        LogUtil.e(TAG,"catch activity is missing");
                        return;
                    }
                }
            }
            // 没有找到忙线的人
            if (listener != null)
                listener.onFinish(null);

        } else {
            LogUtil.i(TAG, "requestUserCallStatus failed");

        }

    }
}
