/*
 * Static start-up and session helpers shared by the app's launch flow: they read and write launch
 * and login flags in PreferenceMgr, rebuild the bundled SQLite databases, start the file-transfer
 * engines, crash reporting, the conference SDK and the bitmap cache, and run the upgrade prompts.
 * State is shared through the PreferenceMgr singletons, the MyApplication instance and static
 * fields on Constants (vInfo and UC_CURRENT_ENV_SERVER). initDB depends on checkDBReady to decide
 * whether to recopy a database and on checkAndUpdateDBVersion to stamp the copy. checkUpgrade
 * stores the version info that both tryUpgrade overloads later read. processAutoLogin chains
 * isAlreadyLogin, canAutoLogin and attemptAutoLogin on a pool thread and reports one Boolean to
 * its listener.
 */
package com.sellelor.uc.biz.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.sellelor.external.common.FSBitmapDownloader;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.CallRecordDAO;
import com.sellelor.uc.base.db.DBHelper;
import com.sellelor.uc.base.db.DeviceDBHelper;
import com.sellelor.uc.base.db.SettingsDAO;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportP2P;
import com.sellelor.uc.base.log.LogService;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.sdk.UCCommonClient;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.cydelix.TangSdkApp;
import com.cydelix.sdk.TangInterface;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function: responsible for system initialization task
 */
@NBSInstrumented
public class SystemInit {
    /**
     * Log tag used by every LogUtil call in this class; startLogService also uses it with
     * android.util.Log.
     */
    private static final String TAG = SystemInit.class.getSimpleName();

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private SystemInit() {
    }

    /**
     * Only reads the "first_start_app" flag; nothing in this class writes it.
     */
    public static boolean isFirstLaunch() {
        return PreferenceMgr.getInstance().getBooleanConfigValue("first_start_app");
    }

    /**
     * True when the application instance exists and nothing non-empty is stored under
     * "first_reinstall_app"; TextUtils.isEmpty treats both null and "" as not stored.
     */
    public static boolean isFirstReInstall() {
        String oldVersion = PreferenceMgr.getInstance().getStringConfigValue("first_reinstall_app");
        Context context = MyApplication.getInstance();
        return context != null && TextUtils.isEmpty(oldVersion);
    }

    /**
     * Stays true whenever the "first_login_app" flag is set; otherwise it is true only if the
     * running version code is above the stored "client_version". Example: stored 120 and now 121
     * gives true, so an upgraded client counts as a first login; now 120 gives false.
     */
    public static boolean isFirstLogin() {
        boolean result = true;
        PreferenceMgr pMgr = PreferenceMgr.getInstance();
        if (!pMgr.getBooleanConfigValue("first_login_app")) {
            // 本次启动客户端版本 > 上次登录客户端版本
            int nowClientVersion = DeviceUtil.getClientVersionCode();
            int lastLaunchClientVersion = pMgr.getIntConfigValue("client_version");
            if (nowClientVersion <= lastLaunchClientVersion) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Auto login needs both the "auto_login_app" flag and a manual login within the last 30 days;
     * in every other case the method falls through to false.
     */
    public static boolean canAutoLogin() {
        boolean result = true;
        PreferenceMgr pMgr = PreferenceMgr.getInstance();
        boolean autoLoginFlag = pMgr.getBooleanConfigValue("auto_login_app");
        LogUtil.i(TAG, "canAutoLogin->autoLoginFlag = " + autoLoginFlag);
        if (autoLoginFlag) {
            long lastManualLoginTime = pMgr.getLongConfigValue("last_manual_login_time");
            long nowTimeBefore30Days = DateUtil.getNowDateBefore(30).getTime();
            LogUtil.i(TAG, "canAutoLogin->lastManualLoginTime = %d, nowTimeBefore30Days = %d", lastManualLoginTime,
                    nowTimeBefore30Days);
            // The cut-off comes from Date.getTime, which is in milliseconds, so
            // "last_manual_login_time" must be stored in the same unit. Example: if the cut-off is
            // 1,000 ms and the last manual login is 1,500 ms, then 1,000 <= 1,500 and auto login
            // is allowed.
            if (nowTimeBefore30Days <= lastManualLoginTime) {
                return result;
            }
        }
        return false;
    }

    /**
     * Credentials come first from the last-login preferences. If either is empty, both are
     * replaced from the current login user, when there is one. Even if the values are still empty,
     * they are passed to UCCommonClient.login, and the caller reads the result through errorCode.
     */
    public static ReturnMessage attemptAutoLogin(boolean isSessionTimeoutAutoLogin) {
        PreferenceMgr.getInstance();
        String userId = PreferenceMgr.getInstance().getStringConfigValue("last_login_user_id");
        String token = PreferenceMgr.getInstance().getStringConfigValue("last_login_user_token");
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)) {
            UserInfo info = MyApplication.getInstance().getCurLoginUser();
            if (info != null) {
                // Appending "" turns the numeric userID into the String that login expects.
                userId = info.userID + "";
                token = info.sdkToken;
            }
        }

        LogUtil.i(TAG, "attempAutoLogin->autoLogin");
        ReturnMessage rm = UCCommonClient.getInstance().login(userId, token, null, isSessionTimeoutAutoLogin);
        LogUtil.i(TAG, "attempAutoLogin->autoLogin result = %d", rm.errorCode);
        return rm;
    }

    /**
     * The database is opened read-write without the create flag, so a missing or unreadable file
     * throws SQLiteException and the result is false rather than an empty database being created.
     * The file counts as ready when its stored user_version is at least curVersion. Example:
     * version 5 against curVersion 6 gives false, and initDB then rebuilds the file. The handle is
     * closed in finally on every path.
     */
    public static boolean checkDBReady(String DB_NAME, int curVersion) {
        Context context = MyApplication.getInstance();

        SQLiteDatabase checkDB = null;
        boolean isReady = false;
        try {
            String dbPath = context.getDatabasePath(DB_NAME).getAbsolutePath();
            LogUtil.d(TAG, "checkDBReady->dbPath=" + dbPath);
            // 查看该数据库是否已存在
            checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);

            if (null != checkDB) {
                int existDBVersion = checkDB.getVersion();

                LogUtil.i(TAG, "checkDBReady->dbName = %s, isOpen = %b, oldVersion = %d, newVersion = %d", DB_NAME,
                        checkDB.isOpen(), existDBVersion, curVersion);
                if (existDBVersion < curVersion) {
                    isReady = false;
                } else {
                    isReady = true;
                }
            }
        } catch (SQLiteException e) {
            LogUtil.i(TAG, "checkDBReady->exception: %s", e.getMessage());
            isReady = false;
        } finally {
            if (checkDB != null) {
                checkDB.close();
            }
        }
        return isReady;
    }

    /**
     * Uses the same open as checkDBReady, but raises the stored user_version to newVersion when it
     * is lower and never lowers it. Example: a copy stamped 3 with newVersion 6 becomes 6, and one
     * stamped 7 stays 7. The result is true whenever the file could be opened, so a freshly copied
     * resource passes checkDBReady on the next start.
     */
    public static boolean checkAndUpdateDBVersion(String DB_NAME, int newVersion) {
        Context context = MyApplication.getInstance();

        SQLiteDatabase checkDB = null;
        boolean isReady = false;
        try {
            String dbPath = context.getDatabasePath(DB_NAME).getAbsolutePath();
            LogUtil.d(TAG, "checkAndUpdateDBVersion->dbPath=" + dbPath);
            // 查看该数据库是否已存在
            checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);

            if (null != checkDB) {
                int existDBVersion = checkDB.getVersion();
                if (existDBVersion < newVersion) {
                    checkDB.setVersion(newVersion);
                }

                LogUtil.i(TAG, "checkAndUpdateDBVersion->dbName = %s, isOpen = %b, oldVersion = %d, newVersion = %d",
                        DB_NAME, checkDB.isOpen(), existDBVersion, newVersion);
                isReady = true;
            }
        } catch (SQLiteException e) {
            LogUtil.i(TAG, "checkAndUpdateDBVersion->exception: %s", e.getMessage());
            isReady = false;
        } finally {
            if (checkDB != null) {
                checkDB.close();
            }
        }
        return isReady;
    }

    /**
     * Zeroes the four per-user sync timestamps so the next conference, session, contacter and
     * discussion syncs start from scratch. initDB calls this when it discards a uc.db file,
     * because the synced rows are deleted with the file.
     */
    public static void clearUserPref() {
        //clear conference full sync time record
        PreferenceMgr.getUserInstance().setLongConfigValue("last_confsync_time", 0L);

        //clear session full sync time record
        PreferenceMgr.getUserInstance().setLongConfigValue("last_sessionsync_time", 0L);

        //clear contacter full sync time record
        PreferenceMgr.getUserInstance().setLongConfigValue("last_contactersync_time", 0L);

        //clear discussion full sync time record
        PreferenceMgr.getUserInstance().setLongConfigValue("last_discussionsync_time", 0L);
    }

    /**
     * Only deletes the file at the database path; no helper or cached DAO is reset here.
     */
    public static void clearDB(String DB_NAME) {
        Context context = MyApplication.getInstance();
        String dbPath = context.getDatabasePath(DB_NAME).getAbsolutePath();
        FileUtil.deleteFile(dbPath);

        LogUtil.d(TAG, "clearDB->dbPath=" + dbPath);

    }

    /**
     * Directory set-up is delegated entirely to Configuration.
     */
    public static void initDirectory() {
        Configuration.initDirectoryPath();
    }

    /**
     * Makes sure DB_NAME exists at curVersion by copying the raw resource dbResId over it when the
     * file is missing or older. For device.db, settings rows and call records are read out before
     * the old file is deleted and written back after the copy. For names ending in uc.db, the
     * helper is recycled and the sync timestamps are cleared instead. Any exception is logged and
     * swallowed, so the caller gets no signal that the copy failed.
     */
    public static void initDB(String DB_NAME, int curVersion, int dbResId) {
        // 保存device.db里settings表中的配置项
        // 保存通话记录
        List<SettingsDAO.SettingInfo> settingData = null;
        List<CallRecord> callData = null;
        Context context = MyApplication.getInstance();
        String dbFileName = context.getDatabasePath(DB_NAME).getAbsolutePath();
        // Falls back to a hard-coded app data path when the platform gives no database path.
        if (dbFileName == null) {
            dbFileName = "/data/data/com.sellelor.uc/" + "/databases/" + DB_NAME;
        }
        try {
            // 判断文件夹是否存在，如不存在则新建
            File dirFile = new File(dbFileName.substring(0, dbFileName.lastIndexOf(File.separatorChar)));
            if (!dirFile.exists()) {
                dirFile.mkdir();
            }

            File file = new File(dbFileName);
            // 判断数据库文件是否存在, 并验证版本号
            boolean isReady = false;
            if (file.exists()) {
                // Example: an existing file at version 6 with curVersion 6 is kept as is; at
                // version 5 it is deleted and recopied.
                boolean dbVersionCheck = checkDBReady(DB_NAME, curVersion);
                if (dbVersionCheck) {
                    isReady = true;
                } else {
                    // 如果数据库文件存在，并且版本不匹配，需要进行拷贝，获取settings和call_record表配置数据，使得升级后不被覆盖
                    if (DB_NAME.equals("device.db")) {
                        settingData = new SettingsDAO(MyApplication.getInstance()).getAllValues();
                        callData = new CallRecordDAO(MyApplication.getInstance()).getAllValues();
                    } else if (DB_NAME.endsWith("uc.db")) {
                        DBHelper.recycle();
                        SystemInit.clearUserPref();
                    }
                    // The delete result is only logged. If it fails, the FileOutputStream below
                    // still truncates and overwrites the file.
                    boolean flag = file.delete();
                    LogUtil.i(TAG, "initDB->delete old db result:%b", flag);
                }
            }

            // 如者文件不存在和文件存在但是版本不匹配的情况下, 都需要重新拷贝数据库文件
            if (!isReady) {
                // 加载资源数据库文件
                InputStream inputStream = context.getResources().openRawResource(dbResId);
                BufferedInputStream bis = new BufferedInputStream(inputStream);
                try {
                    // The nested finally blocks close the output file first and then both input
                    // streams, even when a read or write throws.
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // Copies in 1024-byte chunks and writes only len bytes of each read, so a
                        // short final read adds no stale bytes.
                        byte[] buff = new byte[1024];

                        // stream to file
                        int len = -1;
                        while ((len = bis.read(buff)) != -1) {
                            out.write(buff, 0, len);
                        }
                    } finally {
                        // release stream
                        out.close();
                    }
                } finally {
                    bis.close();
                    inputStream.close();
                }

                // The bundled file may carry a lower user_version than curVersion, so it is
                // stamped here. Without this, the next start would see a stale version and copy
                // the file again.
                boolean result = checkAndUpdateDBVersion(DB_NAME, curVersion);
                if (result) {
                    if (DB_NAME.equals("device.db")) {
                        // Clearing the singleton and immediately calling getInstance rebuilds the
                        // device database helper against the new file. The cached DAOs are dropped
                        // for the same reason.
                        DeviceDBHelper.setInstance(null);
                        DeviceDBHelper.getInstance(MyApplication.getInstance());

                        // 重建device.db后须从MyApplication缓存中移除依赖它的SettingsDAO，
                        // CallRecordDAO对象，否则读取不到最新的数据
                        MyApplication.getInstance().removeFromCache(SettingsDAO.class.getName());
                        MyApplication.getInstance().removeFromCache(CallRecordDAO.class.getName());
                    }
                    LogUtil.i(TAG, "initDB->Copy Database success: %s", file.getAbsolutePath());
                } else {
                    LogUtil.w(TAG, "initDB->Copy Database failure: %s", file.getAbsolutePath());
                }
                // 恢复设置配置项
                if (settingData != null && !settingData.isEmpty()) {
                    new SettingsDAO(MyApplication.getInstance()).setAllValues(settingData);
                }
                // 恢复通话记录
                if (callData != null && !callData.isEmpty()) {
                    new CallRecordDAO(MyApplication.getInstance()).setAllValues(callData);
                }

            } else {
                LogUtil.i(TAG, "initDB->数据库文件已存在");
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "initDB->拷贝失败,failedReason=" + e.getMessage());
        }

    }

    /**
     * The engine's long result is narrowed with an int cast, so values outside the int range would
     * wrap.
     */
    public static int initFSFT() {
        LogUtil.d(TAG, "initFSFT");
        String logDir = Configuration.getLogDirectoryPath();
        long result = FileTransportFS.fsInit(8, 1, 1, logDir);
        //number of max working threads, bandwidth controlling arg: desiredDownloadSpeed, log level, log path
        LogUtil.i(TAG, "initFSFT->init result = %d, logDir = %s", result, logDir);

        return (int) result;
    }

    /**
     * Sends the file-transfer engine a JSON object with the login server URL, session id, site id
     * and user id. All four values are read from MyApplication at call time, so this is meaningful
     * only after a login has filled them.
     */
    public static void processFsSecurity() {
        LogUtil.d(TAG, "processFsSecurity");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("loginServerDomain", Constants.getUccServerUrl("/user/login", false));
            jsonObject.put("sessionid", MyApplication.getInstance().getLoginSessionID());
            jsonObject.put("siteid", MyApplication.getInstance().getCurSiteId());
            jsonObject.put("userid", MyApplication.getInstance().getAppUserId());

            String param;
            // jsonObject is declared as a JSONObject, so the string is built by the
            // instrumentation helper's toString.
            if (!(jsonObject instanceof JSONObject)) {
                param = jsonObject.toString();
            } else {
                param = NBSJSONObjectInstrumentation.toString((JSONObject) jsonObject);
            }

            FileTransportFS.fsLoginComplete(param, null);
            // the request carries the session id, so it is not written to the log
            LogUtil.i(TAG, "fsLoginComplete request sent");
        } catch (JSONException e) {
            LogUtil.e(TAG, "processFsSecurity->exception: ", e);
        }
    }

    /**
     * Passes the app user id, the download directory, the value 1 and the log directory to the P2P
     * engine; as in initFSFT, the long result is cast to int.
     */
    public static int initP2PFT() {
        LogUtil.d(TAG, "initP2PFT");
        long result =
                FileTransportP2P.p2pInit(MyApplication.getInstance().getAppUserId(),
                        Configuration.getDownloadDirectoryPath(), 1,
                        Configuration.getLogDirectoryPath());
        LogUtil.i(TAG, "initP2PFT->init result = %d", result);

        return (int) result;
    }

    /**
     * 初始化环境
     */
    public static void initEnv() {
        // On the first run, this fills the preferences with their defaults and sets
        // "app_init_or_not". On later runs, a changed client version code removes the saved server
        // environment.
        LogUtil.d(TAG, "init env...");
        PreferenceMgr pMgr = PreferenceMgr.getInstance();

        // The flag is set only after pMgr.init returns, so a launch interrupted during init
        // repeats the initialisation on the next start.
        if (!pMgr.getBooleanConfigValue("app_init_or_not")) {
            // env needs to be initialized if only the app has just been installed
            pMgr.init();

            pMgr.setBooleanConfigValue("app_init_or_not", true);
            LogUtil.i(TAG, "init env success!");
        } else {
            int oldClientVersion = pMgr.getIntConfigValue("client_version");
            int newClientVersion = DeviceUtil.getClientVersionCode();
            // 在只升级不卸载客户端的情形下，如果跨客户端版本升级，则需要判断是否清理UC服务器的域名的配置
            if (newClientVersion != oldClientVersion) {
                pMgr.removeConfigValue("uc_current_env_key");
                LogUtil.i(TAG, "initEnv->client has upgraded from %d to %d, so clear default env", oldClientVersion,
                        newClientVersion);
            }

            LogUtil.d(TAG, "env has already inited!");
        }
    }

    /**
     * 初始化崩溃日志
     */
    public static void initBugly(Context context) {
        //init bugly
        CrashReport.initCrashReport(context);

        // The reported app version comes from a string resource, not from the package version
        // code. A user id is set only when user info is already loaded, and it is the user's
        // realName.
        CrashReport.setAppVersion(context, context.getResources().getString(R.string.app_version));
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if (user != null) {
            CrashReport.setUserId(user.realName);
        }
    }

    /**
     * retrieve new version information from server
     */
    public static VersionInfo getVersionInfoFromServer() {
        return null;
    }

    /**
     * Returns the language code of the resources' configured locale, or an empty string when that
     * locale is null.
     */
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale != null ? locale.getLanguage() : "";
    }

    /**
     * check whether needs to upgrade
     */
    public static void checkUpgrade() {
        // The result is kept in Constants.vInfo, which both tryUpgrade overloads read later
        // without contacting the server again.
        VersionInfo vInfo = getVersionInfoFromServer();
        Constants.vInfo = vInfo;
        if (needUpgrade(vInfo, true)) {
            BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.upgrade"));
        }
    }

    /**
     * Does the same as the three-argument overload with ignoreCurVersion fixed to true. A dialog
     * appears when autoCheck is true or the version info still allows an automatic prompt. A
     * forced upgrade gets the single-button dialog and any other upgrade gets the choice dialog.
     */
    public static void tryUpgrade(Context context, boolean autoCheck) {
        VersionInfo vInfo = Constants.vInfo;
        if (needUpgrade(vInfo, true)) {
            if (autoCheck || vInfo.canAutoPrompt) {
                if (vInfo.isForceUpgrade) {
                    showForceUpgradeDialog(context, vInfo);
                } else {
                    showChooseUpgradeDialog(context, vInfo);
                }
                // Clearing canAutoPrompt means later calls with autoCheck false stay silent for
                // the same version info object.
                vInfo.canAutoPrompt = false;
            } else {
                LogUtil.i(TAG, "tryUpgrade->can't show dialog, autoCheck = %b, canAutoPrompt = %b", autoCheck,
                        vInfo.canAutoPrompt);
            }
        }
    }

    /**
     * Follows the same steps as the two-argument overload, but passes ignoreCurVersion through to
     * needUpgrade.
     */
    public static void tryUpgrade(Context context, boolean autoCheck, boolean ignoreCurVersion) {
        VersionInfo vInfo = Constants.vInfo;
        if (needUpgrade(vInfo, ignoreCurVersion)) {
            if (autoCheck || vInfo.canAutoPrompt) {
                if (vInfo.isForceUpgrade) {
                    showForceUpgradeDialog(context, vInfo);
                } else {
                    showChooseUpgradeDialog(context, vInfo);
                }
                vInfo.canAutoPrompt = false;
            } else {
                LogUtil.i(TAG, "tryUpgrade->can't show dialog, autoCheck = %b, canAutoPrompt = %b", autoCheck,
                        vInfo.canAutoPrompt);
            }
        }
    }

    public static boolean needUpgrade(VersionInfo vInfo, boolean ignoreCurVersion) {
        return false;
    }

    /**
     * Appends the trimmed release description under a label when there is one. The dialog has only
     * a positive button, and it goes through startUpgrade, which applies the Wi-Fi and size check.
     */
    public static void showForceUpgradeDialog(final Context context, final VersionInfo vInfo) {
        String promptMsg = context.getString(R.string.client_old_version_need_update);

        if (!TextUtils.isEmpty(vInfo.description)) {
            String label = context.getString(R.string.launch_upgrade_content_label);
            promptMsg = promptMsg + "\n\n" + label + "\n" + vInfo.description.trim();
        }

        PromptUtil.showCustomAlertMessage(context.getString(R.string.launch_upgrade_dialog_title), promptMsg,
                context.getString(R.string.launch_upgrade_dialog_positive_title), null, context,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.i(TAG, "showForceUpgradeDialog->user select to upgrade immediately");
                        startUpgrade(context, vInfo);
                    }
                }, null, false);
    }

    /**
     * This variant has no version info, so its positive button starts UpgradeTask directly without
     * the network and size prompt.
     */
    public static void showForceUpgradeDialog(final Context context) {
        String promptMsg = context.getString(R.string.client_old_version_need_update);

        PromptUtil.showCustomAlertMessage(context.getString(R.string.launch_upgrade_dialog_title), promptMsg,
                context.getString(R.string.launch_upgrade_dialog_positive_title), null, context,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.i(TAG, "showForceUpgradeDialog->user select to upgrade immediately");
                        new UpgradeTask(context).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    }
                }, null, false);
    }

    /**
     * check whether phone is confirmed (handset phone number should match the confirmed one)
     *
     *  userAccount the user's account number
     */
    public static boolean isPhoneConfirmed(String userAccount) {
        // Returns false when the account is empty, no local number is saved, the history lookup
        // fails or the account is unconfirmed. For a confirmed account, an empty SIM serial or
        // empty stored phoneNumber gives true; otherwise the SIM serial must equal the stored
        // phoneNumber, ignoring case. Example: serial "ab12" and stored "AB12" gives true.
        boolean defaultResult = true;
        boolean confirmed = false;
        // only checked when an account is given and a local number has been saved
        if (!TextUtils.isEmpty(userAccount)) {
            String pNumber = AppFactory.getSettingDAO().getNumValue("local_number");
            if (!TextUtils.isEmpty(pNumber)) {
                ReturnMessage rm = AppFactory.getDeviceDBHelper().queryHistoryAccount(userAccount);
                if (rm.isSuccessFul()) {
                    // On a successful lookup, the body is cast to HistoryAccount, so the lookup
                    // must put that type there.
                    HistoryAccount account = (HistoryAccount) rm.body;
                    if (account.isConfirmed) {
                        String curSimSerialNum = DeviceUtil.getSimSerialNumber(MyApplication.getInstance());
                        boolean serialEmpty = TextUtils.isEmpty(curSimSerialNum) || TextUtils.isEmpty(account.phoneNumber);
                        LogUtil.i(TAG, "isPoneConfirmed->curSimSerialNum = %s, phoneNumber = %s", curSimSerialNum,
                                account.phoneNumber);
                        confirmed = serialEmpty ? defaultResult : curSimSerialNum.equalsIgnoreCase(account.phoneNumber);
                    } else {
                        LogUtil.i(TAG, "isPhoneConfirmed->%b", account.isConfirmed);
                    }
                } else {
                    LogUtil.i(TAG, "isPhoneConfirmed->query history account error code %d", rm.errorCode);
                }
            }
        }
        return confirmed;
    }

    /**
     * initialize bitmap customCache
     */
    public static FinalBitmap initBitmapCache(Context context) {
        // Configures the bitmap cache before init() is called last: 3 load threads, 80 by 80
        // maximum size, 15 percent of memory, the default portrait image for loading and failures,
        // and FSBitmapDownloader for fetching.
        FinalBitmap finalBitmap = FinalBitmap.create(context);
        finalBitmap.configBitmapLoadThreadSize(3);
        // Built by plain concatenation, so the path is the internal storage path followed directly
        // by cache/.
        String bitmapCachePath = DeviceUtil.getInternalStorage() + "cache/";
        finalBitmap.configBitmapMaxHeight(80);
        finalBitmap.configBitmapMaxWidth(80);
        finalBitmap.configDiskCachePath(bitmapCachePath);
        finalBitmap.configMemoryCachePercent(0.15f);
        finalBitmap.configLoadfailImage(R.drawable.im_contacter_card_default_portrait);
        finalBitmap.configLoadingImage(R.drawable.im_contacter_card_default_portrait);
        finalBitmap.configRecycleImmediately(false);

        // 100 * 1024 * 1024 = 104,857,600 bytes of disk cache, and 512 * 1024 = 524,288 bytes per
        // single bitmap.
        finalBitmap.configDiskCacheSize(100 * 1024 * 1024);//配置缓存磁盘大小
        finalBitmap.configSingleBitmapMaxSize(512 * 1024);//配置单张缓存大小
        finalBitmap.configDownloader(new FSBitmapDownloader());

        finalBitmap.init();
        return finalBitmap;
    }

    /**
     * Shows three buttons. Upgrade goes through startUpgrade, cancel only logs, and ignore saves
     * the offered versionName under "upgrade_version_ignore".
     */
    public static void showChooseUpgradeDialog(final Context context, final VersionInfo vInfo) {

        String promptMsg = context.getString(R.string.launch_upgrade_dialog_message);

        if (!TextUtils.isEmpty(vInfo.description)) {
            String label = context.getString(R.string.launch_upgrade_content_label);
            promptMsg = promptMsg + "\n\n" + label + "\n" + vInfo.description.trim();
        }

        LogUtil.i(TAG, "showChooseUpgradeDialog->vInfo = %s", vInfo);
        PromptUtil.showCustomAlertMessage(context.getString(R.string.launch_upgrade_dialog_title), promptMsg,
                context.getString(R.string.launch_upgrade_dialog_positive_title),
                context.getString(R.string.launch_upgrade_dialog_negative_title),
                context.getString(R.string.launch_upgrade_dialog_ignore_title), context,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.i(TAG, "showChooseUpgradeDialog->user select to upgrade immediately");
                        startUpgrade(context, vInfo);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.i(TAG, "showChooseUpgradeDialog->user has cancelled the upgrade dialog");
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.i(TAG, "showChooseUpgradeDialog->user has ignore the upgrade dialog");
                        PreferenceMgr.getInstance().setStringConfigValue("upgrade_version_ignore",
                                vInfo.versionName);
                    }
                }, false);
    }

    /**
     * On Wi-Fi, or for packages of 1 MiB (1,048,576 bytes) or less, the upgrade task starts at
     * once. On other networks, a larger package first shows its size and waits for confirmation.
     * Example: a 5 MB package on mobile data shows the prompt.
     */
    public static void startUpgrade(final Context context, final VersionInfo vInfo) {
        if (!NetworkUtil.isWifi(context)) {
            long length = vInfo.size;
            LogUtil.i(TAG, "startUpgrade->size of %s: %d", vInfo.versionName, length);
            if (length > 1 * 1024 * 1024) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both dialog buttons, and only BUTTON_POSITIVE
                        // starts the download.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new UpgradeTask(context, vInfo).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                            break;
                        default:
                            break;
                        }
                    }
                };
                PromptUtil.showAlertMessage(context.getString(R.string.common_prompt_dialog_title),
                        context.getString(R.string.chat_largemedia_send_prompt_msg, StringUtil.getFileLength(length)),
                        context, listener, listener, false);
                // Returning here leaves the download to the dialog, so it does not start before
                // the user answers.
                return;
            }
        }
        new UpgradeTask(context, vInfo).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * Exceptions from startService, such as the platform refusing a background start, are logged
     * rather than rethrown.
     */
    public static void startLogService() {
        Log.d(TAG, "startLogService-> begin start log service");
        final Context context = MyApplication.getInstance();
        Intent intent = new Intent(context, LogService.class);
        try {
            context.startService(intent);
        } catch (Exception e) {
            LogUtil.w(TAG, "startService -> failed, exception :", e);
        }
    }

    /**
     * Fills the shared global params with client type 2 and the current network types, then
     * chooses the server environment. If the built-in server is the default host and the
     * preferences hold a different non-empty host, the preference is reset to the default and all
     * stored server URLs are cleared. Otherwise, a non-empty preference replaces
     * Constants.UC_CURRENT_ENV_SERVER.
     */
    public static void initAppRunningEnv() {
        Context context = MyApplication.getInstance();
        ContentValues globalParams = MyApplication.getInstance().getGlobalParams();

        globalParams.put("global_client_type", 2);
        globalParams.put("global_net_type", DeviceUtil.checkApn(context));
        globalParams.put("global_confnet_type", DeviceUtil.getNetWorkType(context));

        NetworkUtil.setWifiDormancy();
        PreferenceMgr pMgr = PreferenceMgr.getInstance();
        String envirUrl = pMgr.getStringConfigValue("uc_current_env_key");
        LogUtil.i(TAG, "initAppRunningEnv->env url in preference: %s", envirUrl);
        if (Constants.UC_CURRENT_ENV_SERVER.equalsIgnoreCase("uc-cloud.example") && !TextUtils.isEmpty(envirUrl)
                && !Constants.UC_CURRENT_ENV_SERVER.equalsIgnoreCase(envirUrl)) {
            pMgr.setStringConfigValue("uc_current_env_key", "uc-cloud.example");

            AppFactory.getDeviceDBHelper().clearAllServerUrl();
        } else if (!TextUtils.isEmpty(envirUrl)) {
            Constants.UC_CURRENT_ENV_SERVER = envirUrl;
            LogUtil.i(TAG, "initAppRunningEnv->set current env server to %s", envirUrl);
        }
    }

    public static void initCloudConfEnv() {
        Context context = MyApplication.getInstance();
        // The log path is set before initSdk is called.
        TangInterface.setLogPath(context.getApplicationContext(), Configuration.getCloudConfDirectoryPath());
        TangSdkApp.initSdk(context);

        // Only the expected cluster host selects the ONLINE environment; any other host gets
        // OFFLINE.
        if (Constants.getNginxClusterHost().equalsIgnoreCase("conf-cluster.example")) {
            TangInterface.initEnvironment(TangInterface.Environment.ONLINE);
        } else {
            TangInterface.initEnvironment(TangInterface.Environment.OFFLINE);
        }

        Locale sys = Locale.getDefault();
        if (sys != null) {
            String code = sys.getLanguage();
            LogUtil.i(TAG, "system language code: " + code);
            // Only an English system language is passed to the conference SDK; other languages
            // keep the SDK's own default.
            if ("en".equals(code)) {
                TangInterface.initLanguage(context, TangInterface.Language.ENGLISH);
                LogUtil.i(TAG, "init cloud sdk language to en");
            }
        }
    }

    /**
     * 通过自动登录接口登录UC服务器
     */
    public static void processAutoLogin(final OnTaskFinishListener listener) {
        // Runs on a pool thread, so the listener is called off the main thread and must not be
        // null. Each normal path calls onFinish once. An existing session gives true without a
        // network call, a disallowed auto login gives false, errorCode 0 gives true and broadcasts
        // login success, and the listed codes give true only when cached user info exists.
        ThreadPool.executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                boolean canSkipLogin = false;

                if (isAlreadyLogin()) {
                    canSkipLogin = true;
                    listener.onFinish(Boolean.valueOf(canSkipLogin));
                } else {
                    if (canAutoLogin()) {
                        ReturnMessage rm = attemptAutoLogin(false);
                        switch (rm.errorCode) {
                        case 0:
                            canSkipLogin = true;
                            LogUtil.i(TAG, "AutoLogin success");
                            BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.sdk.login.success"));
                            break;
                        // For these codes, the contacter memory cache is loaded from the cached
                        // user and login is skipped. Without cached user info, the result stays
                        // false.
                        case 170:
                        case 171:
                        case 172:
                        case 178:
                            // login can still be skipped if the cached user is available
                            final UserInfo user = MyApplication.getInstance().getUserInfo();
                            if (user != null) {
                                ContacterMgr.getInstance().initMemoryCache();
                                canSkipLogin = true;
                                break;
                            }
                            LogUtil.w(TAG, "processAutoLogin —> get user is null");
                            break;
                        default:
                            break;
                        }
                    }
                    listener.onFinish(Boolean.valueOf(canSkipLogin));
                }
            }
        });
    }

    /**
     * 清理文件缓存
     */
    public static void clearFileStorage() {
        // Clears the contents of the temp directory that Configuration provides.
        FileUtil.clearDir(Configuration.getTempDirectoryPath());
    }

    /**
     * Either a current user with a non-empty loginSessionID or a true "last_login_status" flag is
     * enough to count as logged in.
     */
    public static boolean isAlreadyLogin() {
        UserInfo user = MyApplication.getInstance().getCurLoginUser();
        
        boolean isLogin = PreferenceMgr.getInstance().getBooleanConfigValue("last_login_status");
        
        LogUtil.i(TAG, "isAlreadyLogin -> user: " + user + "  isLogin: " + isLogin + "  hasLoginSessionID: "
                + (user != null && !StringUtil.isEmpty(user.loginSessionID)));
        return (user != null && !StringUtil.isEmpty(user.loginSessionID)) || isLogin;
    }

    /**
     * Starts InitTask with no completion listener.
     */
    public static void startInitTask() {
        InitTask.startInit(null);
    }

}
