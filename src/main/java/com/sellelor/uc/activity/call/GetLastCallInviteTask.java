/*
 * An AsyncTask that fetches the last call invite for a group through UCClient in the background.
 * On success it passes the response body, cast to CallAudioInfo, to the finish listener on the
 * main thread. A JSON failure or an unsuccessful response is only logged, and the listener is not
 * called.
 */
package com.sellelor.uc.activity.call;

import android.os.AsyncTask;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.rest.UCClient;

import org.json.JSONException;

public class GetLastCallInviteTask extends AsyncTask<Object, Integer, ReturnMessage> {
    private final static String TAG = "GetLastCallInviteTask";
    private OnTaskFinishListener listener;

    public GetLastCallInviteTask(OnTaskFinishListener listener) {
        this.listener = listener;
    }

    @Override
    protected ReturnMessage doInBackground(Object... params) {
        ReturnMessage rm = null;
        // The first parameter must be a boxed Integer group id, or the cast fails.
        int groupId = (Integer) params[0];
        try {
            rm = UCClient.getInstance().requestGetLastCallInvite(groupId);
        } catch (JSONException e) {
            // A JSON error leaves rm null, so onPostExecute logs the failure.
            e.printStackTrace();
        }
        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage returnMessage) {
        super.onPostExecute(returnMessage);
        // Success needs a non-null message, a successful flag and a body. The body is assumed to
        // be CallAudioInfo.
        if (returnMessage != null && returnMessage.isSuccessFul() && returnMessage.body != null) {
            CallAudioInfo callAudioInfo = (CallAudioInfo) returnMessage.body;
            if (listener != null) {
                listener.onFinish(callAudioInfo);
            }
        } else {
            LogUtil.d(TAG, "GetLastCallInviteTask error");
        }
    }
}
