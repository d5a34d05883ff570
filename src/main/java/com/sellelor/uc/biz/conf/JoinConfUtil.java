/*
 * Joins a conference either through an external meeting app or through the embedded Tang SDK.
 * joinTangConference picks the user id, account and passwords. JoinConfOnlineTask then asks the
 * server for the client type in the background. Back on the main thread, it routes type 2 to
 * joinConfFromInnerLib and any other type to joinConfFromTangClient, or to the install screen when
 * isTangClientInstalled fails. The static userAccount and avatarUrl are shared across these calls
 * and rewritten on each join. Results reach the optional listener as ReturnMessage 0 for a success
 * or hand-off and -1 for a failure, and most outcomes are also recorded with UmengUtil.
 */
package com.sellelor.uc.biz.conf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UmengUtil;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.biz.contact.CustomTag;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.sellelor.uc.thrift.PresenceType;
import com.cydelix.sdk.BaseResp;
import com.cydelix.sdk.ConferenceReq;
import com.cydelix.sdk.TangCallback;
import com.cydelix.sdk.TangInterface;
import com.tang.gnettangsdkui.TangSDKInstance;

public class JoinConfUtil {
    private static final String TAG = "JoinConfUtil";
    /**
     * Shared static state: joinTangConference sets userAccount to the user id as text, or to the
     * last saved login account. The integration path in JoinConfOnlineTask then overwrites it with
     * the real name; avatarUrl is written only on that path.
     */
    private static String userAccount, avatarUrl;
    /**
     * Client type codes from getGNetClientType. Only INTEGRATION_CLIENT_TYPE is compared, so 2
     * selects the embedded SDK, and every other value, including 1, falls through to the external
     * Tang client.
     */
    private static final int TANG_CLIENT_TYPE = 1;
    private static final int INTEGRATION_CLIENT_TYPE = 2;

    public static boolean isCloudClientInstalled(){
        UserInfo user = MyApplication.getInstance().getUserInfo();
        // A GNet account is checked against the integration package; a null user or any other
        // account is checked against the Tang client package.
        return (user != null && user.isGNetAccount()) ? isIntegrationInstalled() : isTangClientInstalled();
    }
    /**
     * True only if "com.cydelix.tangphone" is installed with a non-empty version at or above
     * "1.0.97", as compared by DeviceUtil.compareVersionStr. A missing package is caught and
     * returns false rather than throwing.
     */
    public static boolean isTangClientInstalled()
    {
        // Every branch below assigns this, so the initial true is never returned as is.
        boolean isInstalled = true;
        try
        {
            PackageInfo info = MyApplication.getInstance().getPackageManager().getPackageInfo("com.cydelix.tangphone", PackageManager.GET_ACTIVITIES);
            if(info != null && !TextUtils.isEmpty(info.versionName)){
                int result = DeviceUtil.compareVersionStr(info.versionName.trim(), "1.0.97".trim());
                //当前已安装的客户端版本号大于等于支持使用的版本号，在支持的版本范围内
                if (result >= 0)
                {
                    isInstalled = true;
                    LogUtil.i(TAG, "isTangClientInstalled->tangclient version can be used: %s", info.versionName);
                }
                else
                {
                    isInstalled = false;
                    LogUtil.i(TAG, "isTangClientInstalled->tangclient version is too old: %s", info.versionName);
                }

            }else{
                LogUtil.i(TAG, "isTangClientInstalled->invalid info or versionName is null: %s", info);
                isInstalled = false;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            LogUtil.e(TAG, "isTangClientInstalled nameNotFound: " + e.getMessage());
            isInstalled = false;
        }

        return isInstalled;
    }
    /**
     * Same rules as isTangClientInstalled, but for "com.sellelor.onemeeting" with a minimum version of
     * "3.3.127".
     */
    private static boolean isIntegrationInstalled(){
        boolean isInstalled = true;
        try
        {
            PackageInfo info = MyApplication.getInstance().getPackageManager().getPackageInfo("com.sellelor.onemeeting", PackageManager.GET_ACTIVITIES);
            if(info != null && !TextUtils.isEmpty(info.versionName)){
                int result = DeviceUtil.compareVersionStr(info.versionName.trim(), "3.3.127".trim());
                //当前已安装的客户端版本号大于等于支持使用的版本号，在支持的版本范围内
                if (result >= 0)
                {
                    isInstalled = true;
                    LogUtil.i(TAG, "isIntegrationInstalled->tangclient version can be used: %s", info.versionName);
                }
                else
                {
                    isInstalled = false;
                    LogUtil.i(TAG, "isIntegrationInstalled->tangclient version is too old: %s", info.versionName);
                }

            }else{
                LogUtil.i(TAG, "isIntegrationInstalled->invalid info or versionName is null: %s", info);
                isInstalled = false;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            LogUtil.e(TAG, "isIntegrationInstalled nameNotFound: " + e.getMessage());
            isInstalled = false;
        }

        return isInstalled;
    }

    /**
     * Launches the given activity of another package directly by component with ACTION_MAIN. Its
     * extras carry the conference id as a string, the user and conference passwords and the
     * cluster host. FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. Any
     * exception, such as the activity not being found, is caught: a failure toast is shown and
     * Umeng records false instead of true.
     */
    public static void joinConfFromTangClient(Context context, String pkgName, String entryClass, int confId, int userId, String userName, String password, String confPwd)
    {
        try
        {
            Intent mIntent = new Intent();
            mIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName(pkgName, entryClass);
            mIntent.setComponent(comp);
            mIntent.putExtra("pcode", confPwd);
            mIntent.putExtra("userId", userId);
            mIntent.putExtra("username", userName);
            mIntent.putExtra("password", password);
            mIntent.putExtra("conferenceId", String.valueOf(confId));
            mIntent.putExtra("from", "uc");
            mIntent.putExtra("ucDomain", Constants.getClusterHost());
            UserInfo user = MyApplication.getInstance().getUserInfo();
            mIntent.putExtra("icon_url", user != null ? user.avatarUrl : null);
            mIntent.setAction(Intent.ACTION_MAIN);
            context.startActivity(mIntent);
            UmengUtil.record(context, "joinmeeting", "errorcode", "true");
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "joinConfFromTangClient-> join fail :" + e);
            PromptUtil.showToastMessage(context.getString(R.string.conf_detail_quick_join_meet_fail), false);
            UmengUtil.record(context, "joinmeeting", "errorcode", "false");
        }
    }
    /**
     * Gathers the credentials for a join. With a logged-in user, the account is the user id and
     * the password is the string from getADMeetingUniqueStr. Without one, it uses the last saved
     * login account and password, and userId stays 0. The conference password is the host password
     * when isOwenConf reports the user as owner, else the attendee password. The join itself is
     * decided asynchronously in JoinConfOnlineTask, so this returns first.
     */
    public static void joinTangConference(Context context, final Conference mConference, final OnTaskFinishListener<ReturnMessage> callBack)
    {
        UserInfo user = MyApplication.getInstance().getUserInfo();
        String userPassWord = null;
        int confId = mConference.confID;
        int userId = 0;
        if (user != null)
        {
            userAccount = String.valueOf(user.userID);
            userPassWord = getADMeetingUniqueStr();
            userId = user.userID;
        }
        else
        {
            userAccount = PreferenceMgr.getUserInstance().getStringConfigValue("last_login_user_account");
            userPassWord = PreferenceMgr.getUserInstance().getStringConfigValue("last_login_user_pwd");
        }

        String confPwd;
        if (mConference.isOwenConf(userId))
        {
            confPwd = mConference.hosterPwd;
        }
        else
        {
            confPwd = mConference.confPwd;
        }
        LogUtil.i(TAG, "joinTangConference->confName = %s, userAccount = %s, confId = %d, eventId = %d", mConference.confName, userAccount, mConference.confID, mConference.eventID);

        JoinConfOnlineTask(context, confId, userId, userPassWord, confPwd, mConference, callBack);

    }
    /**
     * Fetches the client type off the main thread on ThreadPool.COMMON_THREAD_POOL; onPostExecute
     * then runs on the main thread, where the toasts, listener calls and activity launches happen.
     */
    private static void JoinConfOnlineTask(final Context context,final int confId, final int userId, final String userPassWord, final String confPwd, final Conference mConference, final OnTaskFinishListener<ReturnMessage> callBack){
        new AsyncTask<Void, Void,  ReturnMessage>()
        {
            @Override
            protected ReturnMessage doInBackground(Void... params){
                return UCConfClient.getInstance().getGNetClientType();
            }
            @Override
            protected void onPostExecute(ReturnMessage rm){
                // A null or invalid response ends the join: the listener gets -1 and a failure
                // toast is shown.
                if(rm == null || !rm.isValid()){
                    LogUtil.e(TAG, "getClientType invalid request");
                    if (callBack != null)
                    {
                        callBack.onFinish(new ReturnMessage(-1));
                    }
                    PromptUtil.showToastMessage(context.getString(R.string.conf_detail_quick_join_meet_fail), true);
                }else{
                    Integer clientType = (Integer) rm.body;
                    LogUtil.i(TAG, "clientType: " + clientType);
                    UserInfo user = MyApplication.getInstance().getUserInfo();
                    // For the integration type, the SDK join uses the user's real name, the avatar
                    // and the value of the tag_u_email custom tag. The email stays empty if there
                    // is no user, no detail or no tag.
                    if(clientType == INTEGRATION_CLIENT_TYPE){
                        String cEmail = "";
                        if (user != null){
                            userAccount = user.realName;
                            avatarUrl = user.avatarUrl;
                            CustomTag tag_email=null;
                            if(user.detail != null){
                                tag_email = user.detail.getCustomTag("tag_u_email");
                            }
                            if(tag_email != null){
                                cEmail = tag_email.tagValue;
                            }
                        }
                        joinConfFromInnerLib(context,confId,userId,
                                userAccount,
                                mConference.hosterID,
                                confPwd,
                                avatarUrl,
                                false,
                                cEmail, callBack);
                    }else{
                        // The listener gets 0 before the install check, so it is told 0 even when
                        // the install screen is shown instead of a launch.
                        if (callBack != null)
                        {
                            callBack.onFinish(new ReturnMessage(0));
                        }
                        if (isTangClientInstalled())
                        {
                            // The application context is passed here rather than the caller's
                            // context, which the NEW_TASK flag set in joinConfFromTangClient
                            // allows.
                            joinConfFromTangClient(MyApplication.getInstance(),"com.cydelix.tangphone","com.cydelix.tangphone.MainActivity",confId,userId,userAccount,userPassWord,confPwd);
                        }

                        else{
                            IntentUtil.showTangClientInstallUI(context, mConference);
                        }
                    }
                }
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[0]);
    }

    /**
     * Joins through the embedded Tang SDK. The request carries the user id and conference id as
     * strings, the cluster host, the from value "uc", invite shown and the given email, and
     * isShowInputName is passed through. The SDK reports back through TangCallback, and each reply
     * path tells the listener at most once.
     */
    public static void joinConfFromInnerLib(final Context context, final int confId, int userId, String userName, int hostId, final String confPwd, String iconUrl, boolean isShowInputName, String email, final OnTaskFinishListener<ReturnMessage> callBack){
        // When a conference already exists, the join is stopped and the listener told -1 only if
        // the cached presence is Call.
        if (TangSDKInstance.getInstance().isConferenceCreated()) {
            PresenceType myStatus = UserStatusManager.getInstance().getCachedStatus(MyApplication.getInstance().getAppUserId());
            if (myStatus == PresenceType.Call) {
                if (callBack != null){
                    callBack.onFinish(new ReturnMessage(-1));
                }
                PromptUtil.showAlertMessage(null, context.getString(R.string.call_in_call_instance_cannot_start_conf), context);
                return;
            }
        }

        TangInterface.showMinimzeFucBtn(TangInterface.MeetingMinimze.YES);
        ConferenceReq req = new ConferenceReq(String.valueOf(userId), userName, confPwd, iconUrl);
        req.setConferenceId(String.valueOf(confId));
        req.setUcDomain(Constants.getClusterHost());
        req.setShowInputName(isShowInputName);
        req.setFrom("uc");
        req.setEmail(email);
        req.setShowInvite(true);
        // Only an exception thrown by joinConference itself lands in the catch; it is logged and
        // the listener is not told.
        try {
            TangInterface.joinConference(context, req, new TangCallback<String>() {

                @Override
                public void onCallback(BaseResp<String> baseResp) {
                    // A null response counts as failure: the listener gets -1 and Umeng records
                    // false, with no toast.
                    if (baseResp == null) {
                        if (callBack != null)
                        {
                            callBack.onFinish(new ReturnMessage(-1));
                        }
                        UmengUtil.record(context, "joinmeeting", "errorcode", "false");
                    } else {
                        LogUtil.i(TAG, "joinConfFromInnerLib result: " + baseResp.getResult() + ", errCode: " + baseResp.getErrorCode() + ", errMsg: " + baseResp.getErrorMessage());
                        if (!baseResp.getResult()) {
                            if (callBack != null)
                            {
                                callBack.onFinish(new ReturnMessage(-1));
                            }
                            // After the listener gets -1, code 50710 starts a background update
                            // setting this conference's stored GNet state to 1, whose result is
                            // only logged. It then falls through to the SDK message toast without
                            // an Umeng record. Code 50711 shows its own toast and returns,
                            // skipping both the Umeng record and the SDK message. Any other code
                            // records false, then shows the SDK message if it is not empty.
                            int errorCode = baseResp.getErrorCode();
                            if (errorCode == 50710) {
                                new AsyncTask<Void, Void, ReturnMessage>() {
                                    @Override
                                    protected ReturnMessage doInBackground(Void... rm) {
                                        return AppFactory.getConferenceDAO().updateGNetConfState(confId, 1);
                                    }

                                    @Override
                                    protected void onPostExecute(ReturnMessage rm) {
                                        if (rm == null || !rm.isSuccessFul()) {
                                            LogUtil.e(TAG, "update gnet state failed");
                                        } else {
                                            LogUtil.i(TAG, "update gnet state succ");
                                        }
                                    }
                                }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[0]);

                            } else if (errorCode == 50711) {
                                PromptUtil.showToastMessage(context.getString(R.string.conf_join_before_45_fail), true);
                                return;
                            } else {
                                UmengUtil.record(context, "joinmeeting", "errorcode", "false");
                            }
                            if (!StringUtil.isEmpty(baseResp.getErrorMessage())) {
                                PromptUtil.showToastMessage(baseResp.getErrorMessage(), true);
                            }
                        } else {
                            if(callBack != null){
                                callBack.onFinish(new ReturnMessage(0));
                            }
                            UmengUtil.record(context, "joinmeeting", "errorcode", "true");
                        }
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.e(TAG, "Join conference from lib failed: " + e);
        }
    }

    /**
     * Builds the password sent for a logged-in user: the MD5 from UniqueKeyUtil of a fixed key, or
     * a fixed fallback string when that result is empty.
     */
    private static String getADMeetingUniqueStr()
    {
        String adKey = "YOUR_AD_MEETING_KEY";
        String result = UniqueKeyUtil.generateMD5(adKey);

        if (TextUtils.isEmpty(result))
        {
            result = "YOUR_AD_MEETING_KEY_MD5";
        }
        return result;
    }
}
