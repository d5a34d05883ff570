/*
 * Singleton that runs the signed-in user's session. It handles login through a cluster-site lookup
 * followed by the main login request, logout, automatic re-login after a session timeout, and
 * token authorization for cloud files and Tudou. Profile edits call the server first and, on
 * success, mirror the change into the contacter DAO and the in-memory UserInfo held by
 * MyApplication. State is shared through static Constants fields (USER_LOGIN_STATE, cluster server
 * URL, vInfo) and MyApplication's global params, whose login timestamp gates a 30-second window
 * for repeated logins. login, both logout overloads, processSessionTimeout and initAuthorizeToken
 * are synchronized on the instance, so they never interleave.
 */
package com.sellelor.uc.biz.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.SessionListActivity;
import com.sellelor.uc.activity.msgmgr.SessionListFragment;
import com.sellelor.uc.activity.msgmgr.SessionListView;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.ContacterDAO;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.AppShortCutUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DESEncryptUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterDetail;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.CustomTag;
import com.sellelor.uc.biz.emojis.DynamicEmojiManager;
import com.sellelor.uc.biz.yunku.CloudFileManager;
import com.sellelor.uc.mq.UCACClient;
import com.sellelor.uc.mq.msgsender.MessageDeliver;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.rest.contacter.UCContacterClient;
import com.sellelor.uc.service.NotifyService;
import com.sellelor.uc.thrift.PresenceType;

import java.util.Collection;
import java.util.Map;

public class UserMgr {
    /**
     * Besides logging, TAG is the lock object in getInstance and the wake lock tag in loginProxy.
     */
    private static final String TAG = UserMgr.class.getSimpleName();

    private static UserMgr instance;

    private UserMgr() {
    }

    /**
     * The outer null test skips locking once the instance exists; the inner test stops a second
     * thread that waited on the lock from building another instance.
     */
    public static UserMgr getInstance() {
        if (instance == null) {
            synchronized (TAG) {
                if (instance == null) {
                    instance = new UserMgr();
                }
            }
        }
        return instance;
    }

    /**
     * 基准站点方式登陆
     * 
     * @param userAccount 用户账号
     * @param pwd 登录密码
     * @return
     */
    public ReturnMessage lookup(String userAccount, String pwd) {
        // On success the returned body is a HistoryAccount with the cluster server URL, IP and
        // site URL; login casts it as such.
        String siteUrl = PreferenceMgr.getInstance().getStringConfigValue("advanced_domain_name");
        return UCClient.getInstance().requestLookupClusterUrl(userAccount, pwd, siteUrl);
    }

    /**
     * <p>
     * 登录逻辑，采用基准站点方式
     * 1. 查询集群站点信息
     * 2. 登录成功后清除上一个用户缓存，本地存储用户信息
     * 3. 保存用户的历史登录账号
     * </p>
     * 
     * @param userAccount 用户账号
     * @param pwd 登录密码
     * @return
     */
    public synchronized ReturnMessage login(String userAccount, String pwd, int notify, String deviceName, boolean isSessionTimeoutAutoLogin) {
        ReturnMessage tempRm = null;
        // Empty account or password returns 101 before any global state is touched.
        if (TextUtils.isEmpty(userAccount) || TextUtils.isEmpty(pwd)) {
            return new ReturnMessage(101);
        }
        //距上一次登录不足30s时不再处理
        if (isJustAlreadyLogin()) {
            // The window is measured from the timestamp stored by initUserParamCache, so a second
            // call within 30 s returns success (0) without contacting the server.
            LogUtil.i(TAG, "login->interval from lastlogin less than 30s");
            return new ReturnMessage(0);
        }
        long beginTime = System.currentTimeMillis();

        // USER_LOGIN_STATE is 1 while login is in progress; every failure path below resets it to
        // 0, and only the full success path sets it to 2.
        Constants.USER_LOGIN_STATE = 1;
        Constants.clearCache();

        HistoryAccount account = null;
        tempRm = lookup(userAccount, pwd);//基准站点登陆

        if (tempRm.isSuccessFul()) {
            // A successful lookup points all later requests at the user's cluster by setting the
            // server URL and IP.
            account = (HistoryAccount) tempRm.body;
            // 根据userAccount查询拿到的集群站点信息设置当前的serverUrl和serverIp
            Constants.setClusterServerUrl(account.serverUrl);
            Constants.UC_CURRENT_SERVER_IP = account.serverIP;
        } else if (tempRm.errorCode != 178) {//查询失败时仅错误码为178才继续登陆，其它情况直接返回
            Constants.USER_LOGIN_STATE = 0;
            return tempRm;
        }

        // 正常进行登录操作
        ReturnMessage rm = UCClient.getInstance().loginUC(userAccount, pwd, notify, deviceName, (account != null ? account.siteUrl : ""));
        LogUtil.i(TAG, "login->rm.result = %b", rm.isSuccessFul());
        if (rm.isSuccessFul()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnMap = (Map<String, Object>) rm.body;
            if (returnMap != null) {
                // The previous user's caches are cleared only after the server accepted the login
                // and returned a body.
                clearLastUserCache();
                UserStatusManager.getInstance().clearCache();//清除用户个性状态缓存

                long loginTime = System.currentTimeMillis();//记录登录的时间戳
                UserInfo user = (UserInfo) returnMap.get("profile");
                // The plain password is kept on the user so later steps can use it, such as the
                // history record and the "password" grant in initAuthorizeToken.
                user.password = pwd;

                DynamicEmojiManager.getInstance().setBaseUrl(user.emojiAddress);
                Constants.setUrlInfo(user.urlInfo);
                Constants.USER_LOGIN_STATE = 2;
                MyApplication.getInstance().setUser(user);
                // This stores the login timestamp that isJustAlreadyLogin compares, and the DB and
                // preference names needed before the database is opened below.
                initUserParamCache(user.getUserDBName(), user.getUserPrefName(), loginTime);//先保存缓存再初始化数据库

                //打开本地用户数据库
                SystemInit.initDB(user.getUserDBName(), 59, R.raw.uc);

                //保存或更新当前用户
                ReturnMessage localRm = AppFactory.getContacterDAO().saveOrUpdateContacter(user);
                LogUtil.i(TAG, "login->save userinfo result : %d", localRm.errorCode);
                ContacterMgr.getInstance().initMemoryCache();//初始化联系人缓存

                //存储用户登陆历史记录
                saveOrUpdateHistoryAccount(account, user, loginTime);

                String push = (String) returnMap.get("push");
                PreferenceMgr.getInstance().setStringConfigValue("push", push);

                // 启动UCACService
                if (NetworkUtil.isNetworkAvailable(MyApplication.getInstance())) {
                    NotifyService.startUCAC(MyApplication.getInstance());
                }

                // 发送登录成功的消息
                sendLoginedBroadcast(isSessionTimeoutAutoLogin);
                // The success result is replaced by a plain 0, so callers do not get the server's
                // body map.
                rm = new ReturnMessage(0);
            } else {
                Constants.USER_LOGIN_STATE = 0;
                LogUtil.e(TAG, "login->return success but body(returnMap) is null!");
                // The server reported success but sent no body, so the call is turned into a
                // failure with code 173.
                rm.errorCode = 173;//返回错误
            }
        } else {
            Constants.USER_LOGIN_STATE = 0;
        }
        LogUtil.i(TAG, "login->use time %d ms", (System.currentTimeMillis() - beginTime));

        return rm;
    }

    /**
     * 持有WakeLock进行登录，并处理需要升级客户端的情况<br/>
     *
     * @param userAccount
     * @param pwd
     * @param isSessionTimeoutAutoLogin
     * @return
     */
    public synchronized ReturnMessage loginProxy(String userAccount, String pwd, int notify, boolean isSessionTimeoutAutoLogin) {
        // 启用WakeLock
        PowerManager pm = (PowerManager) MyApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running during the network login while the screen is
        // off; it is released after the error handling below.
        PowerManager.WakeLock wlock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wlock.acquire();

        // Build.MODEL is passed as the device name.
        ReturnMessage rm = login(userAccount, pwd, notify, Build.MODEL, isSessionTimeoutAutoLogin);

        switch (rm.errorCode) {
            case 10152: //客户端版本太低需要升级
            {
                if (rm.body instanceof CustomURLInfo) {
                    // For code 10152 the body may carry URL settings, which are applied before the
                    // version info is fetched.
                    Constants.setUrlInfo((CustomURLInfo) rm.body);
                }
                //设置vInfo
                Constants.vInfo = SystemInit.getVersionInfoFromServer();
                // The version info is marked as a forced upgrade; handleLoginErrorCode later sets
                // canAutoPrompt on this same object for code 10152.
                if (Constants.vInfo != null) {
                    Constants.vInfo.isForceUpgrade = true;
                }
            }
                break;
        }

        wlock.release();
        return rm;
    }

    /**
     * 清除上一个用户缓存<br/>
     *
     */
    private void clearLastUserCache() {
        MyApplication.getInstance().clearUserCache();
    }

    /**
     * 保存或更新历史登陆账号<br/>
     *
     * @param account 历史账号
     * @param user 用户登陆信息
     * @param loginTime 登陆时间戳
     */
    private void saveOrUpdateHistoryAccount(HistoryAccount account, UserInfo user, long loginTime) {
        // An existing row is reused so fields not overwritten below (such as siteUrl) are kept; a
        // new row gets an empty siteUrl.
        ReturnMessage rm = AppFactory.getDeviceDBHelper().queryHistoryAccount(user.userAccount);
        HistoryAccount h = null;
        if (rm.isSuccessFul()) {//有历史记录
            h = (HistoryAccount) rm.body;
        } else {
            h = new HistoryAccount();
            h.siteUrl = "";
        }
        //更新h信息
        h.customCode = user.customCode;
        h.siteId = user.siteID;
        // The server URL comes from Constants, which login set from the lookup result.
        h.serverUrl = Constants.getClusterServerUrl();
        h.userAccount = user.userAccount;
        h.password = user.password;
        h.avatarUrl = user.avatarUrl;
        h.loginTime = loginTime;
        // Both times get the same value, so every login through this path counts as a manual one.
        h.lastManualLoginTime = loginTime;

        int result = AppFactory.getDeviceDBHelper().saveHistoryAccount(h);
        // A nonzero result means the save failed; it is retried once, and the second result is not
        // checked.
        if (result != 0) {//保存失败则再次保存
            AppFactory.getDeviceDBHelper().saveHistoryAccount(h);
        }
    }

    /**
     * 发送登陆成功后相关的一些初始化操作的广播消息
     *
     */
    private void sendLoginedBroadcast(final boolean isSessionTimeoutAutoLogin) {
        final Intent intent = new Intent("com.sellelor.uc.action.login");
        intent.putExtra("extra_session_timeout_autologin", isSessionTimeoutAutoLogin);
        // The intent carries the action and the timeout flag; LoginInitTask runs it on the common
        // pool, so the caller's thread is not blocked.
        new LoginInitTask(intent).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    public synchronized ReturnMessage logout() {
        // The default overload also sends the logout request to the server.
        return logout(true);
    }

    public synchronized ReturnMessage logout(boolean requestLogout) {
        ReturnMessage rm;
        // The state is reset first, then heartbeats are stopped before the UCAC connection is
        // released in cleanExternalLoginInfo.
        Constants.USER_LOGIN_STATE = 0;
        UserInfo user = MyApplication.getInstance().getCurLoginUser();
        // 结束心跳任务
        TimerUtil.endHeatbeatTask(MyApplication.getInstance());

        //注销UCAC连接，反初始化文件云，清空相关内存缓存
        cleanExternalLoginInfo();
        PreferenceMgr.getInstance().setBooleanConfigValue("auto_login_app", false);
        // The server call is made only when a user is present and requestLogout is true; otherwise
        // 176 is returned, but all local cleanup still runs.
        if (user != null && requestLogout) {
            rm = UCClient.getInstance().loginout(user.userID, user.userAccount);
            LogUtil.d(TAG, "logout->result = %b", rm.isSuccessFul());
            // The user is marked offline in memory whatever the server replied.
            user.contacterStatus.status = Constants.CONTACTER_STATE_OFFLINE;
        } else {
            rm = new ReturnMessage(176);
        }
        FileTransportManager.clear();

        //清空缓存数据
        MyApplication.getInstance().clearCache();

        //清空用户cache
        MyApplication.getInstance().clearUserCache();
        //清空所有置顶会话
        SessionListActivity.clearTopSessions();
        SessionListFragment.clearTopSessions();
        SessionListView.clearTopSessions();
        //更新未读数角标为0
        AppShortCutUtil.updateNumShortCut(MyApplication.getInstance().getApplicationContext(), 0);

        LogUtil.i(TAG, "logout->user login out");
        return rm;
    }

    /**
     * 忘记密码，填写密码与确认密码重置密码<br/>
     * 
     * @param pwd 密码
     * @param pwdAgain 验证密码
     * @return
     */
    public ReturnMessage forgetPwdModify(String userAccount, String pwd, String pwdAgain, String captcha) {
        ReturnMessage rm;
        // The captcha is not checked for emptiness here; it is passed to the server as given.
        if (TextUtils.isEmpty(userAccount) || TextUtils.isEmpty(pwd) || TextUtils.isEmpty(pwdAgain)) {
            rm = new ReturnMessage(101);
            return rm;
        }

        rm = UCClient.getInstance().requestForgetPwdModify(userAccount, pwd, pwdAgain, captcha);
        if (rm.isSuccessFul()) {
            UserInfo user = MyApplication.getInstance().getUserInfo();
            if (user != null) {
                user.password = pwd;
            }
            // On success the new password is stored DES-encrypted under last_login_user_pwd, and
            // the in-memory user is updated if one exists.
            PreferenceMgr.getInstance().setStringConfigValue("last_login_user_pwd", DESEncryptUtil.encrypt(MyApplication.getInstance(), pwd));
        }
        return rm;
    }

    /**
     * 更新用户信息，成功后保存到本地<br/>
     * 
     * @param type
     * @param numMail 手机号
     * @return
     */
    public ReturnMessage updateUserInfo(String type, String numMail) {
        ReturnMessage rm;
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(numMail)) {
            rm = new ReturnMessage(101);
            return rm;
        }

        // The value is always written to detail.mobile, whatever type says.
        rm = UCClient.getInstance().updateUserInfo(type, numMail);

        if (rm.isSuccessFul()) {
            UserInfo user = MyApplication.getInstance().getUserInfo();
            if (user != null) {
                if (user.detail == null) {
                    user.detail = new ContacterDetail();
                }
                user.detail.mobile = numMail;
                // The DAO result replaces the server result, so a local save failure is reported
                // even though the server accepted the change.
                rm = AppFactory.getContacterDAO().saveOrUpdateContacter(user);
            }
        }
        return rm;
    }

    /**
     * 修改用户密码<br/>
     * 
     * @param oldPwd 原始密码
     * @param newPwd 新密码
     * @param reNewPwd 重复新密码
     * @return
     */
    public ReturnMessage modifyPwd(String oldPwd, String newPwd, String reNewPwd) {
        ReturnMessage rm;
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(reNewPwd)) {
            rm = new ReturnMessage(101);
            return rm;
        }

        rm = UCClient.getInstance().modifyPassword(oldPwd, newPwd, reNewPwd);
        if (rm.isSuccessFul()) {
            UserInfo user = MyApplication.getInstance().getUserInfo();
            // Unlike forgetPwdModify, there is no null check on the current user here.
            user.password = newPwd;
            PreferenceMgr.getInstance().setStringConfigValue("last_login_user_pwd", DESEncryptUtil.encrypt(MyApplication.getInstance(), newPwd));
        }
        return rm;
    }

    /**
     * 发送验证码接口方法<br/>
     * 
     * @param numMail 邮箱或手机号
     * @param type 发送验证码到手机号还是邮箱
     * @return
     */
    public ReturnMessage forgotPwd(String numMail, int type) {
        ReturnMessage rm;
        if (TextUtils.isEmpty(numMail)) {
            rm = new ReturnMessage(101);
        } else {
            // The type value is passed through unchanged to choose phone or mail delivery.
            rm = UCClient.getInstance().forgotPassword(numMail, type);
        }
        return rm;
    }

    /**
     * 校验验证码<br/>
     * 
     * @param numMail 手机号或邮箱
     * @param verifyCode 验证码
     * @param isConfirmed 是否点击了确定按钮
     * @param type 发送验证码到手机号还是邮箱
     * @return
     */
    public ReturnMessage verifyCaptcha(String numMail, String verifyCode, boolean isConfirmed, int type) {
        ReturnMessage rm;
        if (TextUtils.isEmpty(numMail)) {
            rm = new ReturnMessage(101);
        } else {
            // Only numMail is checked; verifyCode may be empty.
            rm = UCClient.getInstance().verifyCaptcha(numMail, verifyCode, isConfirmed, type);
        }
        return rm;
    }

    /**
     * 完善用户资料<br/>
     * 
     * @param data 资料标签
     * @param isSettingUpd
     * @return
     */
    public ReturnMessage completeUserInfo(Collection<CustomTag> data, boolean isSettingUpd) {
        ReturnMessage rm;
        // A null or empty tag collection returns 101 without a request.
        if (data == null || data.size() <= 0) {
            rm = new ReturnMessage(101);
            return rm;
        }

        rm = UCClient.getInstance().completeUserInfo(data);

        //该接口二合一个人设置和注册完善资料
        UserInfo user = MyApplication.getInstance().getUserInfo();
        // Only an empty detail object is created when it is missing; the submitted tags are not
        // stored locally here.
        if (rm.isSuccessFul() && user != null && user.detail == null) {
            user.detail = new ContacterDetail();
        }
        return rm;
    }

    /**
    *
    * 修改用户头像<br/>
    *
    * @param url 头像地址
    * @return
    */
    public ReturnMessage updateHeadPortrait(String url) {
        ReturnMessage rm = UCClient.getInstance().updateHeadPortrait(url);
        if (rm.isSuccessFul()) {
            UserInfo user = MyApplication.getInstance().getUserInfo();
            // The local DAO result becomes the return value after the server succeeds.
            rm = AppFactory.getContacterDAO().updateHeadPortrait(user.userID, url);
        }
        return rm;
    }

    public void updateLoginState(int state) {
        // Values unknown to PresenceType map to null and are ignored; otherwise memory is updated
        // before the status message is sent.
        PresenceType presence = PresenceType.findByValue(state);
        if (presence != null) {
            UserInfo user = MyApplication.getInstance().getUserInfo();
            user.contacterStatus.status = state;
            MessageDeliver.sendStatusMessage(PresenceType.findByValue(state), null);
        }
    }

    /**
     * 修改本地保存的手机号<br/>
     * 
     * @param mobileNumber 手机号
     * @return
     */
    public ReturnMessage modifyMobileNumber(String mobileNumber) {
        ReturnMessage rm;
        if (!TextUtils.isEmpty(mobileNumber)) {
            UserInfo user = MyApplication.getInstance().getUserInfo();
            ContacterDAO dao = AppFactory.getContacterDAO();
            rm = dao.updateMobileNumber(user.userID, mobileNumber);//修改本地数据库
            if (!rm.isSuccessFul()) {
                // The local update is retried once if it fails.
                rm = dao.updateMobileNumber(user.userID, mobileNumber);//有可能失败，再次重试
            }
            // A null DAO result becomes -1; memory is updated only after a successful database
            // write.
            if (rm == null) {
                rm = new ReturnMessage(-1);
            } else if (rm.isSuccessFul()) {//更新内存
                if (user.detail == null) {
                    user.detail = new ContacterDetail();
                }
                user.detail.mobile = mobileNumber;
            }
        } else {
            rm = new ReturnMessage(101);
        }
        return rm;
    }

    /**
     *
     * 验证手机号<br/>
     *
     * @return
     */
    public ReturnMessage confirmPhoneNumber(String prefix, String numMail) {
        ReturnMessage rm;
        if (TextUtils.isEmpty(numMail) || TextUtils.isEmpty(prefix)) {
            rm = new ReturnMessage(101);
            return rm;
        }
        rm = UCClient.getInstance().confirmPhoneNumber(prefix, numMail);
        if (rm.isSuccessFul()) {
            UserInfo user = MyApplication.getInstance().getUserInfo();
            // Unlike modifyMobileNumber, memory is updated whatever the database result; only a
            // null result is turned into -1.
            rm = AppFactory.getContacterDAO().updateMobileNumber(user.userID, numMail);
            if (user.detail == null) {
                user.detail = new ContacterDetail();
            }
            user.detail.mobile = numMail;
            if (rm == null) {
                rm = new ReturnMessage(-1);
            }
        }
        return rm;
    }

    public Contacter getUserInfo(int userID) {
        Contacter user = null;
        // The local database is read first; the server is used only if either local query fails or
        // the detail looks incomplete.
        ReturnMessage rm = AppFactory.getContacterDAO().queryContacter(userID);
        LogUtil.d(TAG, "getUserInfo->rm.result = %b", rm.isSuccessFul());
        boolean getFromServer = false;
        if (rm.isSuccessFul()) {
            user = (Contacter) rm.body;
            rm = AppFactory.getContacterDAO().queryContacterDetail(userID);
            if (rm.isSuccessFul()) {
                user.detail = (ContacterDetail) rm.body;
                // Detail with no fellows, no superior ID and no superior name is taken as lacking
                // organization data, so it is refreshed from the server.
                if (user.detail.fellowNum == 0 && user.detail.superiorID == 0 && TextUtils.isEmpty(user.detail.superiorName)) {
                    getFromServer = true;//按组织结构的字段来判断是否需要从服务器更新
                }
            }
        }
        if (!rm.isSuccessFul() || getFromServer) {
            // If the contacter was found locally but its detail query failed, rm is a failure
            // here, so the server is asked as well.
            rm = UCContacterClient.getInstance().requestUserInfo(new int[] { userID });
            if (rm.isSuccessFul() && rm.body != null) {
                user = (Contacter) rm.body;

                //下载用户头像
                String avatarLocalPath = AvatarUtil.downloadAvatar(user.avatarUrl, user.userAccount);
                user.avatarLocalPath = avatarLocalPath;
            }
            // When the server request fails, user still holds the local copy (or null if that
            // lookup failed too), and that value is saved and returned.
            AppFactory.getContacterDAO().saveOrUpdateContacter(user);
        }
        return user;
    }

    public Contacter getUserInfo(String userAccount) {
        // This lookup is local only: it returns null if either the contacter or its detail is
        // missing, with no server fallback.
        ReturnMessage rm = AppFactory.getContacterDAO().queryContacterByAccount(userAccount);
        LogUtil.d(TAG, "getUserInfo->rm.result = %b", rm.isSuccessFul());
        if (rm.isSuccessFul()) {
            Contacter user = (Contacter) rm.body;
            rm = AppFactory.getContacterDAO().queryContacterDetail(user.userID);
            if (rm.isSuccessFul()) {
                user.detail = (ContacterDetail) rm.body;
                return user;
            }
            LogUtil.w(TAG, "getUserInfo->query contacter detail failure: %d", rm.errorCode);
        } else {
            LogUtil.w(TAG, "getUserInfo->query contacter failure: %d", rm.errorCode);
        }
        return null;
    }

    /**
     * 会话超时后尝试自动登录，距上一次登录不足30s时不处理并返回true
     */
    public synchronized boolean processSessionTimeout() {
        // Within the 30-second window the method does nothing and reports true.
        boolean result = true;
        LogUtil.i(TAG, "processSessionTimeOut");
        if (isJustAlreadyLogin()) {
            LogUtil.i(TAG, "processSessionTimeout->interval from lastlogin less than 30s");
        } else {
            Constants.USER_LOGIN_STATE = 0;
            if (SystemInit.canAutoLogin()) {
                cleanExternalLoginInfo();
                // The channel state is set to 1 while the auto-login is attempted and back to 0 if
                // it fails.
                UCACClient.updateChannelState(1);
                LogUtil.i(TAG, "processSessionTimeout->canAutoLogin, try auto logining...");
                ReturnMessage rm = SystemInit.attemptAutoLogin(true);
                if (rm.isSuccessFul()) {
                    result = true;
                    // On success the message list is asked to refresh through a broadcast.
                    BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.refreshMsgList"));
                    LogUtil.i(TAG, "processSessionTimeOut->autologin success");
                } else {
                    result = false;
                    handleLoginErrorCode(rm.errorCode);//处理错误码
                    UCACClient.updateChannelState(0);
                    LogUtil.i(TAG, "processSessionTimeOut->autologin failure");
                }
            } else {
                result = false;
                LogUtil.i(TAG, "processSessionTimeOut->can't AutoLogin");
                //已注销时（注销前发出的请求迟到），没有要结束的登录，不关闭界面
                if (MyApplication.getInstance().getCurLoginUser() != null) {
                    // Code 10134 makes handleLoginErrorCode call loginOut without showing a toast.
                    handleLoginErrorCode(10134);
                }
            }
        }
        return result;
    }

    private void handleLoginErrorCode(int errorCode) {
        //处理错误码
        String errorMsg = null;
        Context context = MyApplication.getInstance();
        // 1001 and 1002 do nothing. 10128 and 10134 log out silently. 10152 shows a toast only
        // when no version info exists (otherwise it enables the auto prompt) and logs out. 10437
        // shows a toast and logs out. Any other code shows a network-error toast but keeps the
        // session.
        switch (errorCode) {
            case 1001:
            case 1002:
                break;
            case 10128:
                MyApplication.getInstance().loginOut();
                break;
            case 10134:
                MyApplication.getInstance().loginOut();
                break;
            case 10152:
                //请升级客户端
                if (Constants.vInfo == null) {
                    errorMsg = context.getString(R.string.client_old_version_need_update);
                } else {
                    Constants.vInfo.canAutoPrompt = true;
                }
                MyApplication.getInstance().loginOut();
                break;
            case 10437:
                //站点地址未定义
                errorMsg = context.getString(R.string.login_siteurl_undefined_msg);
                MyApplication.getInstance().loginOut();
                break;
            default:
                LogUtil.i(TAG, "handleLoginErrorCode->unknown errorCode = %d", errorCode);
                //请检查网络是否正常！
                errorMsg = context.getString(R.string.common_login_neterror_msg);
                break;
        }
        if (errorMsg != null) {
            final String promptMsg = errorMsg;
            // The toast is posted after 500 ms on TimerUtil instead of on the calling thread.
            TimerUtil.execute(new Runnable() {
                @Override
                public void run() {
                    PromptUtil.showToastMessage(promptMsg, MyApplication.getInstance(), true);
                }
            }, 500);
        }
    }

    private void InvalidSession() {

    }

    /**
     *
     * 修改签名<br/>
     *
     * @return
     */
    public ReturnMessage updatePersonSign(String pSign) {
        ReturnMessage rm = UCClient.getInstance().updatePersonSign(pSign);
        if (rm.isSuccessFul()) {
            UserInfo user = MyApplication.getInstance().getUserInfo();
            rm = AppFactory.getContacterDAO().updatePersonSign(user.userID, pSign);
        }
        return rm;
    }

    /**
     * 初始化用户参数全局缓存<br/>
     * 
     * @param userDbName 用户数据库名称
     * @param userPrefName 用户偏好特性名称
     * @param loginTime 登陆时间戳
     */
    public void initUserParamCache(String userDbName, String userPrefName, long loginTime) {
        // These values live in MyApplication's shared global params; the login time is the one
        // isJustAlreadyLogin reads.
        ContentValues paramCache = MyApplication.getInstance().getGlobalParams();
        paramCache.put("global_user_dbname", userDbName);
        paramCache.put("global_user_prefname", userPrefName);
        paramCache.put("global_user_logintime", loginTime);
    }

    /**
     *
     * 发送心跳<br/>
     *
     * @return
     */
    public ReturnMessage sendHeartbeat() {
        return UCClient.getInstance().sendHeartbeat();
    }

    public void processNetworkChange(Context context, boolean isConnected, int oldNetworkType, int newNetworkType) {

        if (isConnected) {//重新连接进行autoLogin
            UserInfo user = MyApplication.getInstance().getUserInfo();
            // A missing user counts as not logged in.
            boolean needLogin = user == null ? true : !user.isLogined();
            if (needLogin) {//只有未登录的状态下才会进行autoLogin
                // The re-login goes through processSessionTimeout, so the 30-second window and the
                // auto-login rules apply.
                getInstance().executeLoginTask();
            }
        }
    }

    /**
    *
    * 初始化全局缓存中用户信息的授权信息<br/>
    *
    */
    public synchronized void initAuthorizeToken() {
        // 获取授权令牌后进行云盘、土豆等授权
        UserInfo user = MyApplication.getInstance().getCurLoginUser();
        // With no current user, a session-timeout recovery is attempted instead of requesting a
        // token.
        if (null == user) {
            LogUtil.e(TAG, "initAuthorizeToken->Invalid userInfo null, Maybe current user not login!");
            processSessionTimeout();
            return;
        }

        ReturnMessage rm;
        // A missing or expired token is requested again: with account and password under the
        // "password" grant when there is no sdkToken, otherwise with userID and sdkToken under the
        // "token" grant. A valid token is reused while canReuse allows; otherwise the method
        // returns and leaves the token to be refreshed elsewhere.
        if (user.authToken == null) {
            if (TextUtils.isEmpty(user.sdkToken)) {
                rm = UCClient.getInstance().requestGetToken(user.userAccount, user.password, "password", user.siteID);
            } else {
                rm = UCClient.getInstance().requestGetToken(user.userID + "", user.sdkToken, "token", user.siteID);
            }
        } else {
            if (user.authToken.isTokenExpired()) {
                if (TextUtils.isEmpty(user.sdkToken)) {
                    rm = UCClient.getInstance().requestGetToken(user.userAccount, user.password, "password", user.siteID);
                } else {
                    rm = UCClient.getInstance().requestGetToken(user.userID + "", user.sdkToken, "token", user.siteID);
                }
            } else if (user.authToken.canReuse()) {
                LogUtil.i(TAG, "initAuthorizeToken->reuse avaliable token");
                rm = new ReturnMessage(0, null, user.authToken);
                user.authToken.increaseReuseCount();
            } else {
                LogUtil.i(TAG, "can't reuse token, waiting for refresh token");
                return;
            }
        }

        //如果authToken有效
        if (rm.isSuccessFul()) {
            // On the reuse path the body is the same token object, so this assignment changes
            // nothing.
            user.authToken = (AuthTokenInfo) rm.body;
            if (user.getConfig().canUseCloud()) {
                CloudFileManager.getInstance().authorize(user.authToken);
            } else {
                // If cloud use is not allowed by the user's config, the cloud manager is marked
                // unauthorized with code 401141.
                CloudFileManager.getInstance().setIsAuthrized(false, 401141);
            }
            if (!user.getConfig().canUsePBX()) {
                LogUtil.i(TAG, "initAuthorizeToken->can't use pbx, config = %s", user.getConfig());
            }

            if (user.getConfig().canUseTudou()) {
                TudouManager.getInstance().setTodoServiceId(user.getMsgAppId("gnet_uc_todo_task"));
                TudouManager.getInstance().authorize(user.authToken, user.tudouServerUrl);
            }
        } else {
            LogUtil.e(TAG, "initAuthorizeToken->get token failed, errorCode: %d", rm.errorCode);
        }
    }

    /**
     * 尝试进行自动登录<br/>
     *
     */
    public void executeLoginTask() {
        // The session-timeout handling runs on a pool thread, so callers such as
        // processNetworkChange do not block on network I/O.
        ThreadPool.executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                LogUtil.w(TAG, "executeLoginTask");
                AppFactory.getUserMgr().processSessionTimeout();
            }
        });
    }

    /**
     * @function 距上一次登录是否不足30s
     */
    private boolean isJustAlreadyLogin() {
        ContentValues globalParams = MyApplication.getInstance().getGlobalParams();
        // A missing timestamp counts as 0, so the check is false. Example: a last login at
        // 1,000,000 ms and now 1,020,000 ms gives 20,000 ≤ 30,000, so it is true. Math.abs makes a
        // clock moved back within 30 s count as well.
        Long lastLoginTime = globalParams.getAsLong("global_user_logintime");
        return Math.abs(System.currentTimeMillis() - (lastLoginTime != null ? lastLoginTime : 0L)) <= 30000L;
    }

    /**
     * 注销UCAC连接，反初始化文件云，清空相关内存缓存
     */
    private void cleanExternalLoginInfo() {
        UCACClient.releaseUCAC();
        // Cloud logout is called only when the manager reports itself available, while the Tudou
        // logout always runs.
        if (CloudFileManager.getInstance().isAvailable()) {
            CloudFileManager.getInstance().logout(MyApplication.getInstance());//退出登陆，销毁授权
        }
        TudouManager.getInstance().logout();
    }

}
