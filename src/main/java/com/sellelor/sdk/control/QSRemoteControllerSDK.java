/*
 * Public entry point of the remote-control SDK. An init call runs only while the SDK is not
 * started, and it keeps the application context in a static field. It sets up logging, crash
 * handling, HTTP, the model layer, analytics, the server list and the default EventBus. unInitSdk
 * resets the start flag and the context and clears the stored join state, so init can run again.
 * Each join method saves the source and UC address set by the caller, clears LoginInfoData,
 * restores them, stores the join parameters and starts an activity in a new task. The box-id join
 * first checks and normalizes the id.
 */
package com.sellelor.sdk.control;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.FenteFen.QSShareDefinition.ShareAnalytics.CUmengAnalyticsModel;
import com.FenteFen.RemoteControllerModel.CModelCreator;
import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.ZalneTia.LogUploader.QsLogUploaderManager;
import com.sellelor.sdk.control.common.CrashHandler;
import com.sellelor.sdk.control.freeEntry.FreeEntryActivity;
import com.sellelor.sdk.control.scan.CaptureActivity;
import com.sellelor.sdk.control.scan.InputBoxIDConnectActivity;
import com.sellelor.sdk.control.sdk.JoinConferenceInfoImpl;
import com.sellelor.sdk.control.service.GetServerList;
import com.sellelor.sdk.control.service.UploadLocalLog;
import com.sellelor.sdk.control.util.LocaleUtils;
import com.sellelor.sdk.control.util.StringUtils;
import com.cydelix.tangnetwork.http.MainHttp;
import com.cydelix.tangnetwork.httpwrapper.MainHttpBusiness;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QSRemoteControllerSDK {
    private static final String TAG = QSRemoteControllerSDK.class.getSimpleName();
    private static Context mContext = null;
    /**
     * Created when the class is first initialized, so it is bound to the Looper of that thread.
     */
    private static Handler handler = new Handler();
    static boolean mIsStart = false;
    private static boolean mIsDoneAllMute = false;

    /**
     * Runs its body only once per start and only with a non-null application. It returns true even
     * when the body was skipped. The environment defaults to "e".
     */
    public boolean initSdk(Application application, String subFolderName, String sdkVersion) {
        if (!mIsStart && null != application && null == mContext) {
            mIsStart = true;
            mContext = application;

            // 初始化App日志
            initLogCat(application, subFolderName);
            // The log setup runs first so that the device info printed by init is logged. init
            // comes before initEnvironment, which requests the server list that init prepared.
            init(sdkVersion);
            initEnvironment("e");
        }

        return true;
    }

    public boolean initSdkEx(Application application, String fullPath, String sdkVersion) {
        if (!mIsStart && null != application && null == mContext) {
            mIsStart = true;
            mContext = application;

            // 初始化App日志
            initLogCat(fullPath);
            init(sdkVersion);
            initEnvironment("e");
        }

        return true;
    }

    public boolean initSdk(Application application, String subFolderName, String environment, String sdkVersion) {
        if (!mIsStart && null != application && null == mContext) {
            mIsStart = true;
            mContext = application;
            // 初始化App日志
            initLogCat(application, subFolderName);
            init(sdkVersion);

            // With a null environment, no HTTP environment is set and no server list is requested.
            if (environment != null)
                initEnvironment(environment);
        }

        return true;
    }

    public boolean initSdkEx(Application application, String fullPath, String environment, String sdkVersion) {
        if (!mIsStart && null != application && null == mContext) {
            mIsStart = true;
            mContext = application;
            // 初始化App日志
            initLogCat(fullPath);
            init(sdkVersion);

            if (environment != null)
                initEnvironment(environment);
        }

        return true;
    }

    /**
     * Does not reset the mute flag or the handler. A second init installs no new default EventBus,
     * because one already exists.
     */
    public boolean unInitSdk() {
        if (mIsStart) {
            mIsStart = false;
            mContext = null;
            LoginInfoData.getInstance().clearCache();
            CModelCreator.unInit();
        }

        return true;
    }

    public void setLanguage(Context context, Locale language) {
        if (language != null) {
            LocaleUtils.saveUserLocale(context, language);
        }
    }

    public void setUserId(long userUMSID) {
        LoginInfoData.getInstance().setUserId(userUMSID);
    }

    /**
     * Joins with the given parameters through the scan screen. The user id is kept across the
     * clear; setUserId ignores 0, so an absent id stays 0.
     */
    public void joinConference(Context context, JoinConferenceInfoImpl joinConferenceInfo) {
        //初始化
        String from = LoginInfoData.getFrom();
        String ucDomain = LoginInfoData.getUcDomain();
        long userId = LoginInfoData.getInstance().getUserId();
        LoginInfoData.getInstance().clearCache();
        // The clearCache above also empties from, ucDomain and the user id given before the join,
        // so they are put back.
        LoginInfoData.setFrom(from);
        LoginInfoData.setUcDomain(ucDomain);
        LoginInfoData.getInstance().setUserId(userId);
        LoginInfoData.getInstance().setFreeLogin(false);

        LoginInfoData.getInstance().setJoinConferenceInfo(joinConferenceInfo);

        Intent intent = new Intent(context, CaptureActivity.class);
        // Needed because the context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Free join: unlike the other joins, the user id is not restored. It stays 0, so
     * isFreeJoinConference reports true.
     */
    public void joinConference(Context context) {
        //初始化
        String from = LoginInfoData.getFrom();
        String ucDomain = LoginInfoData.getUcDomain();
        LoginInfoData.getInstance().clearCache();
        LoginInfoData.setFrom(from);
        LoginInfoData.setUcDomain(ucDomain);
        LoginInfoData.getInstance().setFreeLogin(true);

        Intent intent = new Intent(context, FreeEntryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void setJoinConferenceParam(String from, String ucDomain) {
        LoginInfoData.setFrom(from);
        LoginInfoData.setUcDomain(ucDomain);
    }

    public void joinConferenceWithBoxId(Context context, JoinConferenceInfoImpl joinConferenceInfo) {
        //初始化
        String from = LoginInfoData.getFrom();
        String ucDomain = LoginInfoData.getUcDomain();
        long userId = LoginInfoData.getInstance().getUserId();
        // The clear happens before validation, so even a rejected call leaves the earlier join
        // state emptied.
        LoginInfoData.getInstance().clearCache();
        LoginInfoData.setFrom(from);
        LoginInfoData.setUcDomain(ucDomain);
        LoginInfoData.getInstance().setUserId(userId);

        if (joinConferenceInfo == null) {
            LoginInfoData.getInstance().joinConferenceWithBoxIdFailed(getContext().getString(R.string.gsdk_control_please_enter_box_id));
            return;
        }

        if (StringUtils.isEmpty(joinConferenceInfo.getBoxId())) {
            LoginInfoData.getInstance().joinConferenceWithBoxIdFailed(getContext().getString(R.string.gsdk_control_please_enter_box_id));
            return;
        }

        if (StringUtils.isEmpty(joinConferenceInfo.getPcode())) {
            LoginInfoData.getInstance().joinConferenceWithBoxIdFailed(getContext().getString(R.string.gsdk_control_please_enter_pcode));
            return;
        }

        //检测通途ID是否符合规范
        if (joinConferenceInfo.getBoxId().length() != 16 && joinConferenceInfo.getBoxId().length() != 7 && joinConferenceInfo.getBoxId().length() != 9) {
            LoginInfoData.getInstance().joinConferenceWithBoxIdFailed(getContext().getString(R.string.gsdk_control_please_enter_correct_box_id));
            return;
        }

        String boxId = joinConferenceInfo.getBoxId().toUpperCase();
        // Ids of length 7 and 9 get a prefix that brings them to 16 characters. For example,
        // "ab12cd3" becomes "GN3288BOX" + "AB12CD3" = "GN3288BOXAB12CD3". A 16-character id is
        // only checked against the two prefixes; its uppercased form is not written back.
        switch (boxId.length()) {
            case 16:
                if (!boxId.startsWith("GN3288V") && !boxId.startsWith("GN3288BOX")) {
                    LoginInfoData.getInstance().joinConferenceWithBoxIdFailed(getContext().getString(R.string.gsdk_control_please_enter_correct_box_id));
                    return;
                }
                break;
            case 7:
                boxId = "GN3288BOX" + boxId;
                joinConferenceInfo.setBoxId(boxId);
                break;
            case 9:
                boxId = "GN3288V" + boxId;
                joinConferenceInfo.setBoxId(boxId);
                break;
            default:
                LoginInfoData.getInstance().joinConferenceWithBoxIdFailed(getContext().getString(R.string.gsdk_control_please_enter_correct_box_id));
                return;
        }

        LoginInfoData.setIsJoinConferenceWithBoxId(true);

        LoginInfoData.getInstance().setFreeLogin(false);

        // Runs after setBoxId, so the stored copy holds the prefixed id passed in the extras
        // below.
        LoginInfoData.getInstance().setJoinConferenceInfo(joinConferenceInfo);

        Intent intent = new Intent(context, InputBoxIDConnectActivity.class);
        intent.putExtra("joinConferenceWithBoxId", "joinConferenceWithBoxId");
        intent.putExtra("joinConference_BoxId", joinConferenceInfo.getBoxId());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(intent);
    }

    public static Context getContext() {
        return mContext;
    }

    public static boolean isDoneAllMute() {
        return mIsDoneAllMute;
    }

    public static void setDoneAllMute(boolean isDoneAllMute) {
        // Writes the flag only when it changes, which leaves the same value as a plain assignment.
        if (mIsDoneAllMute != isDoneAllMute)
            mIsDoneAllMute = isDoneAllMute;
    }

    public static Handler getHandler() {
        return handler;
    }

    public int uploadLocalLog() {

        // Returns the int result of UploadLocalLog unchanged.
        return UploadLocalLog.getInstance().uploadLocalLog(true);
    }

    private void initEnvironment(String environment) {
        // The HTTP layer gets the environment before the server list is requested, and the request
        // below uses that environment.
        MainHttp.setENV(environment);

        LoginInfoData.getInstance().setEnvironment(environment);

        // 拉取/更新服务器地址
        GetServerList.getInstance().requestRemoteServerList();
    }

    /**
     * 打印设备系统信息
     */
    private static void printDeviceSystemInfo(String sdkVersion) {
        Date date = new Date(System.currentTimeMillis());
        // Formats the start time in the device's default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String time = dateFormat.format(date);
        StringBuffer buf = new StringBuffer();
        buf.append("ACME SDK Start ***************************");
        buf.append(time);
        buf.append(" ***************************\n");
        // The version line is written only for a non-empty version.
        if (!TextUtils.isEmpty(sdkVersion)) {
            buf.append("SDK VERSION CODE->");
            buf.append(sdkVersion);
            buf.append("\n");
        }
        buf.append("MANUFACTURER->");
        buf.append(Build.MANUFACTURER);
        buf.append("\n");
        buf.append("MODEL->");
        buf.append(Build.MODEL);
        buf.append("\n");
        buf.append("android OS VERSION->");
        buf.append(Build.VERSION.RELEASE);
        buf.append("\n");

        CLogCatAdapter.i(TAG, buf.toString());
    }

    private static void enableStrictMode() {
    }

    private static void init(String sdkVersion) {
        CrashHandler crashHandler = CrashHandler.getInstance();
        //注册crashHandler
        crashHandler.init();

        MainHttpBusiness.getInstance().init(mContext);

        printDeviceSystemInfo(sdkVersion);

        CModelCreator.init(mContext);
        //加载umeng statistics code
        CUmengAnalyticsModel.isAnalyticsSupport(true);
        CUmengAnalyticsModel.initStatService(mContext, false, false);
        GetServerList.getInstance().init();

        enableStrictMode();

        EventBus.TAG = "TvBoxControlSDK-EVENT";
        try {
            // installDefaultEventBus throws if a default bus already exists, for example on an
            // init after unInitSdk. The exception is only logged, and the flags above then do not
            // apply to the bus in use.
            EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).throwSubscriberException(true).installDefaultEventBus();
        } catch (EventBusException e) {
            CLogCatAdapter.i(TAG, "default EventBus already exists");
        }
    }

    private static void initLogCat(Application application, String subFolderName) {
        QsLogUploaderManager.getInstance().start(application);
        String defaultSubFolderName = "Control";
        // A null or empty subfolder name falls back to "Control".
        if (!TextUtils.isEmpty(subFolderName)) {
            defaultSubFolderName = subFolderName;
        }
        CLogCatAdapter.init(CLogCatAdapter._LOGCAT_MODE_.NON_SERVICE_MODE, application, defaultSubFolderName);
    }

    private static void initLogCat(String fullPath) {
        QsLogUploaderManager.getInstance().start(mContext);
        String defaultSubFolderName;
        // A null or empty path falls back to the external storage directory.
        if (!TextUtils.isEmpty(fullPath)) {
            defaultSubFolderName = fullPath;
        } else {
            defaultSubFolderName = Environment.getExternalStorageDirectory().getPath();
        }
        CLogCatAdapter.i(TAG, "defaultSubFolderName=" + defaultSubFolderName);

        // The cast holds because mContext is the Application passed to init.
        CLogCatAdapter.initEx(CLogCatAdapter._LOGCAT_MODE_.NON_SERVICE_MODE, (ContextWrapper) mContext, defaultSubFolderName);
    }
}
