/*
 * Fetches app info for a fixed set of app ids in the background, using the signed-in user's id and
 * login session. It then tells a listener on the main thread whether AppInfoMgr reports that the
 * fetched list needs a status update.
 */
package com.sellelor.uc.activity.appcenter;

import android.os.AsyncTask;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.settings.AppInfo;
import com.sellelor.uc.biz.settings.AppInfoMgr;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.UCClient;

import java.util.List;

public class AppInfoTask extends AsyncTask<Object, Integer, List<AppInfo>> {

    private static final String TAG = "AppInfoTask";

    /**
     * Holds the app ids for the request, given at construction and sent as they are.
     */
    private int[] appIds;
    private OnTaskFinishListener<Boolean> listener;

    public AppInfoTask(int[] appIds, OnTaskFinishListener<Boolean> listener) {
        this.appIds = appIds;
        this.listener = listener;
    }

    @Override
    protected List<AppInfo> doInBackground(Object... params) {
        UserInfo user = MyApplication.getInstance().getUserInfo();
        // With no signed-in user, no request is made and the null result means the listener is
        // never called.
        if (user == null) {
            return null;
        }
        ReturnMessage rm = UCClient.getInstance().requestAppsInfo(user.userID, user.loginSessionID, appIds);
        if (rm.isSuccessFul() && rm.body != null) {
            // The body is cast unchecked to List<AppInfo>, so a successful response must carry
            // that type.
            return (List<AppInfo>) rm.body;
        }

        return null;
    }

    @Override
    protected void onPostExecute(List<AppInfo> result) {
        LogUtil.d(TAG, "onPostExecute");
        // A null result (no user, failed request or empty body) skips everything, so the listener
        // hears only about successful fetches.
        if (result != null) {
            boolean isChange = AppInfoMgr.getInstance().needUpdataStatus(result);
            if (listener != null) {
                listener.onFinish(isChange);
            }
            // The listener is dropped after its one call so the task does not keep it.
            listener = null;
            super.onPostExecute(null);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
