/*
 * Runs the post-login synchronization sequence on an AsyncTask background thread, one blocking
 * call after another. It first syncs contacts, the authorize token, the server settings, login
 * misc data, P2P and static settings, the app list and the external calendar binding. After a
 * fixed five-second pause it syncs discussion groups and conferences, then the subscribed-user
 * list. That list is handed straight to ConfCalendarMgr to load recurring conferences, and is null
 * when its request fails. An upgrade check runs last, and the boolean read from the launching
 * Intent only decides whether that check runs.
 */
package com.sellelor.uc.biz.settings;

import android.content.Intent;
import android.os.AsyncTask;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.biz.conf.ConfCalendarMgr;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.rest.UCClient;

import java.util.List;

public class LoginInitTask extends AsyncTask<Void, Void, Void> {
    private final String TAG = "LoginInitTask";
    /**
     * Set once in the constructor and read only at the end of doInBackground, where true skips the
     * upgrade check.
     */
    private boolean isSessionTimeoutAutoLogin;

    public LoginInitTask(Intent intent) {
        // A missing extra reads as false, so the upgrade check runs unless the launcher explicitly
        // marks this start as a session-timeout auto-login.
        isSessionTimeoutAutoLogin = intent.getBooleanExtra("extra_session_timeout_autologin", false);
        LogUtil.i(TAG, "LoginInitTask->isSessionTimeoutAutoLogin: %b", isSessionTimeoutAutoLogin);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // 同步联系人名单
        long contacterSyncTime = PreferenceMgr.getUserInstance().getLongConfigValue(
                "last_contactersync_time");
        // The full contact pull runs only when no positive last-sync time is stored; once a time
        // above 0 is saved, later logins skip this step.
        if (contacterSyncTime <= 0) {
            syncContacterList();
        }

        // 初始化云库
        initYunku();

        // 获取用户配置信息
        AppFactory.getSettingsMgr().syncSettingInfo();

        //获取pc在线状态
        syncPCStatus();

        // 初始化配置信息
        initSettings();

        // 获取应用列表
        syncAppList();

        // 获取外部绑定状态
        syncAccountBind();

        // 等待5秒后再继续同步
        try {
            // Blocks only this background thread; an interrupt is swallowed and the remaining
            // steps start at once.
            Thread.sleep(5 * 1000);
        } catch (InterruptedException e) {
            //ingore
        }

        // 获取讨论组资料
        syncDiscussionList();

        // 拉取会议信息
        syncConferenceList();

        // 初始化订阅人员列表
        List<Contacter> shareUserList = syncShareUserList();

        // 拉取订阅人员的循环会议信息
        ConfCalendarMgr.getInstance().loadAllRecurrenceConf(shareUserList);

        // 检查是否有新版本
        // 会话过期自动登录时不检查是否有新版本
        if (!isSessionTimeoutAutoLogin) {
            SystemInit.checkUpgrade();
        }

        return null;
    }

    private void syncPCStatus() {
        UCClient.getInstance().getLoginMiscData();
    }


    /**
     * 同步通讯录联系人
     */
    private void syncContacterList() {
        // 通讯录联系人同步状态：0-未同步，1-同步中，2-同步完成
        if (ContacterMgr.getInstance().getContacterFirstSyncState() == 0) {
            // The state moves to 1 before the blocking server call, so a second call of this
            // method during the request fails the == 0 check and does not start a duplicate pull.
            ContacterMgr.getInstance().setContacterFirstSyncState(1);
            ReturnMessage rm = ContacterMgr.getInstance().getContactersFromServer();
            if (rm.isSuccessFul()) {
                ContacterMgr.getInstance().setContacterFirstSyncState(2);
            } else {//同步失败，需要重新拉取数据
                LogUtil.w(TAG, "sync contacters errer, errorcode: %d", rm.errorCode);
                // Resetting to 0 instead of leaving 1 lets the next run retry; a state stuck at 1
                // would block every later attempt through this method.
                ContacterMgr.getInstance().setContacterFirstSyncState(0);
            }
        }
    }

    /**
     * 同步讨论组资料
     */
    private void syncDiscussionList() {
        //讨论组同步状态 0 代表未同步，1代表同步中，2代表同步完成
        if (DiscussionMgr.getInstance().getDiscussionFirstSyncState() == 0) {
            // Marked in progress before the request for the same reason as the contact sync:
            // another call during the request skips the pull.
            DiscussionMgr.getInstance().setDiscussionFirstSyncState(1);
            ReturnMessage rm = DiscussionMgr.getInstance().syncDiscussionList();
            if (rm.isSuccessFul()) {
                LogUtil.i(TAG, "sync discussion success");
                DiscussionMgr.getInstance().setDiscussionFirstSyncState(2);
                //通知讨论组同步成功
                Intent intent = new Intent("com.sellelor.uc.action.groupSync");
                // Broadcast only after the state reaches 2, so receivers are notified only for a
                // completed sync.
                BroadcastUtil.sendBroadcast(intent);
            } else {
                LogUtil.e(TAG, "sync discussion errer, errorcode: %d", rm.errorCode);
                DiscussionMgr.getInstance().setDiscussionFirstSyncState(0);
            }
        }
    }

    /**
     * 同步会议列表
     */
    private void syncConferenceList() {
        ConfCalendarMgr.getInstance().getChangedConfInfoList(0, 0);
    }

    /**
     * 同步订阅人员列表
     */
    private List<Contacter> syncShareUserList() {
        // Returns null when the response is null, failed or has no body. Otherwise the body is
        // cast unchecked to a list of Contacter, and a different body type would fail only where
        // the elements are used.
        ReturnMessage rm = ConfCalendarMgr.getInstance().requestShareListFromServer();
        if (rm != null && rm.isSuccessFul() && rm.body != null) {
            return (List<Contacter>) rm.body;
        }

        return null;
    }

    /**
     * 同步应用列表
     */
    private void syncAppList() {
        AppFactory.getSettingsMgr().getAppListFromServer();
    }

    /**
     * 同步外部绑定信息
     */
    private void syncAccountBind() {
        AppFactory.getSettingsMgr().getAccountBindInfo();
    }

    /**
     * 初始化配置信息
     */
    private void initSettings() {
        // 初始化p2p
        try {
            // A P2P init exception is logged and swallowed, so the static settings below and every
            // later login step still run.
            SystemInit.initP2PFT();
        } catch (Exception e) {
            LogUtil.e("UserLoginReceiver", "login->exception", e);
        }

        // 初始化静态配置信息
        Constants.initStaticSettingsInfo(MyApplication.getInstance());
    }

    /**
     * 初始化云库
     */
    private void initYunku() {
        LogUtil.i(TAG, "initYunku->start init yunku");
        // The whole step is this one token initialization between two log lines.
        AppFactory.getUserMgr().initAuthorizeToken();
        LogUtil.i(TAG, "initYunku->end init yunku");
    }
}
