/*
 * Fetches an app's info from the server on a background thread and caches it in AppInfoMgr. It
 * then reports the info to the listener and, when an ImageView was given, shows the app's logo in
 * it. onPreExecute puts a placeholder icon in the view, doInBackground makes the request, and
 * onPostExecute runs the callback and the image update on the UI thread.
 */
package com.sellelor.uc.activity.contact;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.biz.appcenter.BBSUtil;
import com.sellelor.uc.biz.settings.AppInfo;
import com.sellelor.uc.biz.settings.AppInfoMgr;
import com.sellelor.uc.rest.UCClient;

public class AppLogoTask extends AsyncTask<Object, Integer, AppInfo> {
    private static final String TAG = "AppLogoTask";
    private int appId;
    private ImageView avatarIV;
    private OnTaskFinishListener<AppInfo> listener;

    /**
     * Variant with no ImageView, so only the listener is notified.
     */
    public AppLogoTask(int appId, OnTaskFinishListener<AppInfo> listener) {
        this.appId = appId;
        this.listener = listener;
    }

    /**
     * Create a app logo load task
     *
     * @param avatarIV ImageView of app logo
     * @param appId    app id
     * @param listener on task finish listener
     */
    public AppLogoTask(ImageView avatarIV, int appId, OnTaskFinishListener<AppInfo> listener) {
        this.avatarIV = avatarIV;
        this.appId = appId;
        this.listener = listener;

        // bind the tag of ImageView
        if (this.avatarIV != null) {
            // The tag records which app this view is waiting for. If the view is reused for
            // another app before the request ends, the tag check in onPostExecute keeps the stale
            // logo out.
            this.avatarIV.setTag(appId);
        }
    }

    @Override
    protected AppInfo doInBackground(Object... params) {
        AppInfo appInfo = null;

        LogUtil.w(TAG, "doInBackground->get app info from local failed, appId = %s", appId);
        ReturnMessage rm = UCClient.getInstance().requestAppInfo(appId);
        if (rm.isSuccessFul() && rm.body != null) {
            appInfo = (AppInfo) rm.body;
            // Apps recognized as the BBS app get a localized name in place of the server's.
            if (BBSUtil.isBBSAPPID(appId)) {
                appInfo.name = MyApplication.getInstance().getString(R.string.uc_session_bbs_title);
            }

            // 获取之后，将app信息写入缓存中
            AppInfoMgr.getInstance().putAppInfo(appInfo.appId, appInfo);
        }

        return appInfo;
    }

    @Override
    protected void onPostExecute(AppInfo appInfo) {
        // Callback the listener of picture url
        if (appInfo != null && appInfo.logoUrl != null) {
            // The listener is called only when a logo URL is present, though that URL may be
            // empty.
            if (listener != null) {
                listener.onFinish(appInfo);
            }

            // 为避免重复加载，需要进行判断
            if (avatarIV != null && !TextUtils.isEmpty(appInfo.logoUrl) && Integer.valueOf(appInfo.appId).equals(avatarIV.getTag())) {
                // BBS apps keep the bbs_icon set in onPreExecute instead of loading a remote logo.
                if (!BBSUtil.isBBSAPPID(appId)) {
                    AvatarUtil.setAppAvatar(avatarIV, appInfo.logoUrl);
                }

            }
        } else {
            // Load failed, do nothing
            LogUtil.w(TAG, "doInBackground->not found app logo url from local and server");
        }
    }

    @Override
    protected void onPreExecute() {
        if (avatarIV != null) {
            avatarIV.setVisibility(View.VISIBLE);
            if (BBSUtil.isBBSAPPID(appId)) {
                avatarIV.setImageResource(R.drawable.bbs_icon);
            } else {
                avatarIV.setImageResource(R.drawable.msg_apply);
            }

        }
    }

}
