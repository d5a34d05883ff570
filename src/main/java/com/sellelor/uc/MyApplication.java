/*
 * Application subclass that holds process-wide state and runs startup. In the main process only,
 * onCreate sets up file transport, logging, the call and notify services and several SDKs. It also
 * keeps a stack of open activities, a soft-reference memory cache, a serialized disk copy of the
 * logged-in user and an offset between server time and the monotonic clock. Login state goes
 * through setUser, which writes to memory, disk and preferences, and getUserInfo, which falls back
 * to disk; clearUserCache wipes it from memory. exit runs logout, log save, service stops,
 * activity finish and cache clearing in that order, then ends the process.
 */
package com.sellelor.uc;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.baidu.mapapi.SDKInitializer;
import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.call.CallService;
import com.sellelor.uc.activity.conf.ConferenceRoomInfo;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.db.DBHelper;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.log.CrashHandler;
import com.sellelor.uc.base.log.LogService;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.SerializableUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UCPermission;
import com.sellelor.uc.biz.conf.ConfCalendarMgr;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.emojis.DynamicEmojiManager;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.biz.settings.CalendarBindInfo;
import com.sellelor.uc.biz.settings.LogoutTask;
import com.sellelor.uc.biz.settings.SystemInit;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.mq.UCACClient;
import com.sellelor.uc.sdk.UCConfig;
import com.sellelor.uc.sdk.UCSessionsCallback;
import com.sellelor.uc.sdk.UCShareListener;
import com.sellelor.uc.sdk.UCUserStatusListener;
import com.sellelor.uc.service.NotifyService;
import com.velvovik.yunku.embed.GkEmbedApplication;
import com.cydelix.sdk.TangInterface;
import com.tang.gnettangsdk.GNetTangSDKWrapper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MyApplication extends GkEmbedApplication {
    /**
     * 应用全局变量
     */
    private static MyApplication instance;

    private static final String TAG = MyApplication.class.getSimpleName();

    /**
     * 已打开的Activity列表
     */
    private List<Activity> activityList = new ArrayList<Activity>();

    /**
     * cache
     */
    private HashMap<String, SoftReference<Object>> cache = new HashMap<String, SoftReference<Object>>(5);

    /**
     * Set only by initSdk, so it is null until the host calls that method.
     */
    private UCConfig config;
    /**
     * Global key/value parameters; clearUserCache removes only the four global_user_* keys and
     * leaves the rest.
     */
    private ContentValues paramCache = new ContentValues();

    /**
     * A no-argument Handler binds to the looper of the thread that builds the application object,
     * which is the main thread, so runnables posted through getHandler run on the UI thread.
     */
    private Handler handler = new Handler();

    private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

    // need to protect in multi-thread env.!
    private long serverTimeStamp = 0;
    /**
     * Value of elapsedRealtime at the moment serverTimeStamp was last set; the two together give
     * the offset that getServerTimeStamp applies.
     */
    private long systemTimeStamp = 0;

    private Intent mCallIntent;

    private UserInfo user;
    private HashMap<Integer, Integer> extPartRights;

    /**
     * Only stored and returned in this class; other code reads and writes it through the
     * accessors.
     */
    private long lastSessionInvalidCallTime;

    /**
     * Filled in onCreate from DeviceUtil.getLanguageWithCountry.
     */
    public String lang;

    /**
     * Pairs the server time with a monotonic clock reading, so later estimates are not moved by
     * changes to the device's wall clock.
     */
    public void setServerTimeStamp(long tm) {
        serverTimeStamp = tm;
        systemTimeStamp = SystemClock.elapsedRealtime();
    }

    /**
     * Adds the monotonic time elapsed since setServerTimeStamp. Example: server time 1,000,000 set
     * at elapsedRealtime 5,000; at elapsedRealtime 8,000 this returns 8,000 + 1,000,000 − 5,000 =
     * 1,003,000. It returns -1 when the time was never set or when no time has passed since,
     * because the comparison is strict.
     */
    public long getServerTimeStamp() {
        long currSystemTimeStamp = SystemClock.elapsedRealtime();
        if (serverTimeStamp > 0 && systemTimeStamp > 0
                && currSystemTimeStamp > systemTimeStamp) {
            return currSystemTimeStamp + serverTimeStamp - systemTimeStamp;
        } else {
            return -1;
        }
    }

    /**
     * Falls back to the device wall clock whenever the server-based estimate is -1 or otherwise
     * not positive.
     */
    public long getCurrentTime() {
        long time = getServerTimeStamp();
        if (time <= 0) {
            time = System.currentTimeMillis();
        }

        return time;
    }
    /** 全屏分发 **/
    private FullScreenDispatcher m_dispatcher = null;

    // 日历授权信息
    private CalendarBindInfo bindInfo = null;

    /**
     * 获取指定pid对应的进程名，找不到时返回null
     */
    private String getAppName(int pID) {
        String processName = null;
        try {
            // Scans the running processes for a matching pid. Any exception, including one from a
            // null process list, is printed, and the method then returns null.
            ActivityManager am = (ActivityManager) this
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> l = am
                    .getRunningAppProcesses();
            Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
            while (i.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = i.next();

                if (info.pid == pID) {
                    return info.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return processName;
    }

    /**
     * 设置语言环境.
     */
    public void setLanguage() {

        final String defLangCode = "en";

        Locale sys = Locale.getDefault();

        if(null == sys) return;

        String code = sys.getLanguage();
        // Any default language other than "en" switches the default locale to "zh". For example
        // "fr" becomes "zh", while "en" stays unchanged.
        if (!defLangCode.equals(code)) {
            Locale locale = new Locale("zh");
            Locale.setDefault(locale);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Setting instance here makes the static getters return this object before onCreate runs.
        instance = this;
    }

    public void onCreate() {
        super.onCreate();

        setLanguage();

        // Runs before the process check below, so this SDK is initialized in every process of the
        // app, service processes included.
        SDKInitializer.initialize(this);

        int pid = android.os.Process.myPid();
        String processAppName = getAppName(pid);
        // 非主进程不做初始化
        if (processAppName != null && !processAppName.equalsIgnoreCase(getPackageName())) {
            LogUtil.i(this, TAG, "enter the service process!");
            return;
        }

        instance = this;

        // initFT catches its own exceptions, so a file-transport failure does not stop the rest of
        // startup.
        initFT();

        /**
         * init the basic env of framework.
         */
        SystemInit.initEnv();
        SystemInit.initDirectory();
        /**
         * start log service
         */
        SystemInit.startLogService();

        /** 云会议环境初始化 */
        SystemInit.initCloudConfEnv();

        LogUtil.i(TAG, "gnetmeeting_sdk[" + TangInterface.getSdkVersion()
                + "] gnettang_sdk[" + TangInterface.getGnetTangVersion() + "]");
        /** 音视频呼叫模块初始化 */
        mCallIntent = new Intent(this, CallService.class);

        // The outer try also covers the version lookup, so if that call throws, the call service
        // is never started. The inner try only guards startService itself.
        try {
            LogUtil.i(TAG,
                    "Call SDK version: "
                            + GNetTangSDKWrapper.getGNetTangService()
                            .getGNetTangVersion());
            try {
                startService(mCallIntent);
            }catch (Exception e) {
                LogUtil.w(TAG, "startService -> failed, exception :", e);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "");
        }

        // The private no-argument overload, which starts NotifyService.
        startService();

        TaskAPI.getInstance().initApplication(getApplicationContext());

        LogUtil.i(TAG, "onCreate");

        SystemInit.startInitTask();

        // 初始化动态表情
        DynamicEmojiManager.getInstance().init(getApplicationContext());

        lang = DeviceUtil.getLanguageWithCountry(this);

        CrashHandler crashHandler = CrashHandler.getInstance();
        // Installed after all other setup in the main process.
        crashHandler.init(getApplicationContext());

    }

    /**
     * 初始化SDK
     * @param config
     */
    public void initSdk(UCConfig config) {
        this.config = config;

        // An explicit server domain takes precedence and skips the environment init call.
        // Otherwise the debug flag chooses the environment: false gives ONLINE, true gives
        // OFFLINE, each with its own server host.
        if(!TextUtils.isEmpty(config.getServerDomain())) {
            Constants.UC_CURRENT_ENV_SERVER = config.getServerDomain();
        }
        else if(!config.isDebugMode()) {
            TangInterface.initEnvironment(TangInterface.Environment.ONLINE);
            Constants.UC_CURRENT_ENV_SERVER = "bee.example";
        }
        else {
            TangInterface.initEnvironment(TangInterface.Environment.OFFLINE);
            Constants.UC_CURRENT_ENV_SERVER = "testcloud.example";
        }

        String path = config.getLogPath();
        // An empty path falls back to IM_SDK/log under external storage; setLogPath also persists
        // the choice to preferences.
        if(TextUtils.isEmpty(path)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/IM_SDK/log";
        }
        setLogPath(path);

        final String defLangCode = "en";
        Locale sys = Locale.getDefault();
        if(sys != null) {
            String code = sys.getLanguage();
            // Only an English default locale calls initLanguage; other languages leave the SDK's
            // own default.
            if(defLangCode.equals(code)) {
                TangInterface.initLanguage(getInstance(), TangInterface.Language.ENGLISH);
            }
        }
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return wmParams;
    }

    /**
     * 获取应用全局变量
     *
     * @return MyApplication对象
     */
    @Deprecated
    public static MyApplication getInstance() {
        // Double-checked lazy lookup; attachBaseContext normally sets instance before any caller
        // gets here.
        if (instance == null) {
            synchronized (MyApplication.class) {
                if(instance == null) {
                    instance = new MyApplication();
                }
            }
        }
        return instance;
    }

    public static MyApplication getInstance(Context context) {
        if (instance == null) {
            // Casts the application context, so this relies on the app's Application class being
            // MyApplication.
            instance = (MyApplication) context.getApplicationContext();
        }
        return instance;
    }

    /**
     * 添加Activtiy 到容器中
     *
     * @param activity
     */
    public void addActivity(Activity activity) {
        // Activities are kept in the order they were added; getTopActivity treats the last entry
        // as the top.
        activityList.add(activity);
    }

    /**
     * 移除容器中的Activity
     *
     * @param activity
     */
    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    public Activity getActivity(Class clz) {
        for (Activity activity : activityList) {
            // Compares class names exactly, so a subclass of clz does not match; the oldest
            // matching entry is returned.
            if (activity.getClass().getName().equals(clz.getName())) {
                LogUtil.i(TAG, "getActivity->activity found, className: %s, activity: %s", clz.getName(), activity);
                return activity;
            }
        }
        return null;
    }

    public Context getTopActivity() {
        if (activityList != null && activityList.size() > 0) {
            return activityList.get(activityList.size() - 1);
        }
        return null;
    }

    /**
     * 遍历所有Activity 并finish
     */
    public void finishActivitys(boolean onlyOnline) {
        if (activityList != null) {
            for (Iterator<Activity> iterator = activityList.iterator(); iterator.hasNext(); ) {
                Activity activity = iterator.next();
                // Each entry is removed from the list before finish is called, so the list is
                // empty when the loop ends.
                iterator.remove();
                activity.finish();
            }
        }
    }

    public List<Activity> getActivityList() {
        return activityList;
    }

    /**
     * 遍历所有Activity 如果存在该类实例，finish
     */
    public void finishActivity(Class cla) {

        if (activityList != null) {
            // Searches from the newest entry and finishes only the topmost instance of exactly
            // that class, then returns.
            for (int i = activityList.size() - 1; i >= 0; i--) {
                if (activityList.get(i).getClass() == cla) {
                    Activity activity = activityList.get(i);
                    activityList.remove(i);
                    activity.finish();
                    return;
                }
            }

        }

    }

    public void finishOrgActivity(Context context) {
        List<Activity> activities = getActivityList();
        int len = activities.size();
        String name2 = context.getClass().getName();
        // Walks down from the top and finishes activities while their class name equals the
        // context's class, stopping at the first one that differs. Example: with [A, B, B] and a
        // context of class B, both B entries are finished and A is kept. Entries stay in
        // activityList here.
        for (int i = len - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            String name1 = activity.getClass().getName();
            if(!name1.equals(name2)) {
                break;
            }
            activity.finish();
        }
    }
    /**
     * 从栈顶开始移除Activity，直到遇到该类实例为止
     */
    public void removeOrgActivity(Class cla) {
        if (activityList != null) {
            int i = activityList.size() - 1;
            // Removes entries from the top until an instance of cla is on top or the list is
            // empty; removed activities are not finished. Example: [A, B, C] with cla A leaves
            // [A]; if cla is absent, the list is emptied.
            while ( i < activityList.size() && i >= 0 && activityList.get(i).getClass() != cla) {
                activityList.remove(i);
                i = activityList.size() - 1;
            }
        }
    }

    public void pushToCache(String key, Object obj) {
        // Null and empty keys are ignored. A previous reference under the same key is cleared
        // before it is replaced.
        if (key == null || "".equals(key)) {
            return;
        }
        SoftReference<Object> objRf = cache.get(key);

        if (objRf != null) {
            objRf.clear();
        }

        objRf = new SoftReference<Object>(obj);
        cache.put(key, objRf);

    }

    public Object pullFromCache(String key) {
        if (key == null || "".equals(key)) {
            return null;
        }
        // Soft references can be collected under memory pressure. A collected entry is removed and
        // null is returned, the same as for an absent key.
        SoftReference<Object> objRf = cache.get(key);
        if (objRf != null) {
            Object obj = objRf.get();
            if (obj == null) {
                objRf.clear();
                cache.remove(key);
            }
            return obj;
        }
        return null;
    }

    public void removeFromCache(String key) {

        // Clearing the removed reference drops it at once rather than waiting for collection.
        if (key == null || "".equals(key)) {
            return;
        }

        SoftReference<Object> objRf = cache.remove(key);
        if (objRf != null) {
            objRf.clear();
        }
    }

    public void loginOut() {
        // Logout runs asynchronously with a no-op listener and only when a user is logged in.
        // Finishing the activities is posted to the main thread in either case.
        UserInfo user = MyApplication.getInstance().getCurLoginUser();
        if (user != null) {
            new LogoutTask(MyApplication.getInstance(), new OnTaskFinishListener<Integer>() {
                @Override
                public void onFinish(Integer result) {

                }
            }, false)
                    .executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                MyApplication.getInstance().finishActivitys(true);
            }
        });
    }

    public void exit() {
        final String methodName = "exit";

        // The logout is waited for, since the user is cleared and the process ended below.
        try {
            // get() blocks until logout ends. Any failure or interruption is only logged, and
            // shutdown continues.
            new LogoutTask(instance, null, false)
                    .executeOnExecutor(ThreadPool.COMMON_THREAD_POOL).get();
        } catch (Exception e) {
            LogUtil.w(TAG, methodName + "->logout exception", e);
        }

        // Logs are saved before LogService is stopped, and the user cache is cleared after the
        // activities finish and before the process exits.
        LogService.save();

        stopService(new Intent(this, LogService.class));

        stopService(mCallIntent);

        finishActivitys(false);

        clearUserCache();
        AppFactory.getFinalBitmap().onDestroy();

        System.exit(0);
        Log.i(TAG, methodName + "->end");
    }

    public void setUser(UserInfo user) {
        // A non-null user is serialized to "sdk_user.cache", and its session id and user id are
        // copied to preferences. Passing null only clears the field and leaves the disk copy,
        // which clearUser removes.
        this.user = user;
        if (user != null) {
            saveCacheToDisk("sdk_user.cache", user);
            PreferenceMgr.getInstance().setStringConfigValue(
                    "session_id", user.loginSessionID);
            PreferenceMgr.getInstance().setIntConfigValue(
                    "user_id", user.userID);
        }
    }

    public boolean isLogin() {
        // Checks only the in-memory user, not the disk copy that getUserInfo can restore.
        return (getCurLoginUser() != null)?true:false;
    }

    public synchronized UserInfo getUserInfo() {
        // Falls back to the deserialized disk copy and marks it offline. The copy is not stored
        // back into the field, so the disk is read again on each call while the field is null.
        UserInfo user = this.user;
        if (user == null) {
            user = (UserInfo) getCacheFromDisk("sdk_user.cache");
            if (user != null) {
                user.contacterStatus = new Contacter.ContacterStatus();
                user.contacterStatus.status = Constants.CONTACTER_STATE_OFFLINE;

                LogUtil.i(TAG, "getUser -> user from cache");
            }
        }
        return user;
    }

    private void startService() {
        try{
            // A failure to start the service is logged and not rethrown, so onCreate continues.
            startService(new Intent(this, NotifyService.class));
        } catch (Exception e) {
            LogUtil.w(TAG, "startService -> failed, exception :", e);
        }
    }

    public void clearUser() {
        removeCacheFromDisk("sdk_user.cache");
    }

    public void setExtPartRights(HashMap<Integer, Integer> rights) {
        this.extPartRights = rights;
    }

    public boolean getUserExtPartRights(Integer uid) {
        // Returns false only when the map holds the uid with value 0. A null or empty map, a
        // missing uid or any nonzero value all return true. Example: {5: 0} gives false for 5 and
        // true for 6.
        if (extPartRights != null && !extPartRights.isEmpty()) {
            Integer right = extPartRights.get(uid);
            if( right != null &&
                    right == 0){
                return false;
            }else{
                return true;
            }
        }
        return true;
    }

    public UserInfo getCurLoginUser() {
        return user;
    }

    public String getLoginSessionID() {
        // Returns an empty string, not null, when no user is logged in.
        return user!=null? user.loginSessionID: "";
    }

    public int getAppUserId() {
        int userId;
        // Resolves to 0 when no user is logged in.
        if (user == null) {
            UserInfo user = getCurLoginUser();
            userId = (user != null ? user.userID : 0);
        } else {
            userId = user.userID;
        }
        return userId;
    }

    public int getCurSiteId() {
        // Returns 0 when no user is logged in.
        return (getCurLoginUser() != null ? user.siteID : 0);
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * 把对象序列化到应用内部目录，无加密
     *
     * @param obj
     */
    public void saveCacheToDisk(String key, Object obj) {
        String methodName = "saveCacheToDisk";

        // Without storage permission nothing is written. A null object is logged and skipped
        // before serialization.
        if(!UCPermission.checkStorage()) {
            LogUtil.w(TAG, "saveCacheToDisk -> failed, no permission");
            return;
        }

        LogUtil.d(TAG, methodName + "->key = %s", key);
        if (obj == null) {
            LogUtil.w(TAG, methodName + "->obj is null, key = %s", key);
            return;
        }

        byte[] buffer = SerializableUtil.serialize(obj);
        if (buffer != null) {
            // The key is appended directly to the cache directory path, so it acts as the file
            // name.
            String fileName = Configuration.getCacheDirectoryPath().concat(key);
            FileUtil.saveFile(buffer, fileName);
            LogUtil.i(TAG, methodName + "->cache: %s", fileName);
        } else {
            LogUtil.w(TAG, methodName + "->serialize failure, key = %s", key);
        }
    }

    public Object getCacheFromDisk(String key) {
        final String methodName = "getCacheFromDisk";
        LogUtil.d(TAG, methodName + "->key = %s", key);
        Object o = null;

        // No permission check on read. A missing file or a failed deserialization leaves the
        // result null.
        String filePath = Configuration.getCacheDirectoryPath().concat(key);
        byte[] buffer = FileUtil.fileToBytes(filePath);
        if (buffer != null) {
            o = SerializableUtil.deseralize(buffer);
        } else {
            LogUtil.w(TAG, methodName + "->not found %s in cache", key);
        }
        return o;
    }

    public void removeCacheFromDisk(String key) {

        // The key resolves to the same path that saveCacheToDisk writes.
        String filePath = Configuration.getCacheDirectoryPath().concat(key);
        if (!TextUtils.isEmpty(filePath)) {
            FileUtil.deleteDir(filePath);
        }

    }

    public ContentValues getGlobalParams() {
        // paramCache is set when the field is declared, so this branch runs only if the field has
        // been set to null.
        if (paramCache == null) {
            synchronized (instance) {
                if (paramCache == null) {
                    LogUtil.w(TAG, "getGlobalParams->param cache is null, will create a new one");
                    paramCache = new ContentValues();
                }
            }
        }
        return paramCache;
    }

    /**
     * 清缓存
     */
    public void clearCache() {
        final String methodName = "clearCache";

        Log.i(TAG, methodName + "->");

        // Clears the in-memory bitmap cache and the conference device list, then asks the VM to
        // collect garbage; no user data is touched.
        AppFactory.getFinalBitmap().clearMemoryCache();
        ConferenceRoomInfo.clearAllDevice();

        System.gc();
    }

    public void clearDataCache() {
        // Clears the session, contact and discussion manager caches; the true argument is passed
        // through to SessionMgr.
        SessionMgr.getInstance().clearSessionCache(true);
        ContacterMgr.getInstance().clearCache();
        DiscussionMgr.getInstance().clearCache();
    }

    public void clearUserCache() {
        final String methodName = "clearUserCache";
        LogUtil.i(TAG, methodName);

        long startTime = System.currentTimeMillis();
        /**
         * call all Mgr class clearCache interface
         */
        clearDataCache();
        ThreadPool.recycle();

        cache.clear();
        DBHelper.recycle();
        UCACClient.reset();

        PreferenceMgr.clearUserInstance();
        ConfCalendarMgr.getInstance().clearConfUpdateKey();

        if (paramCache != null) {
            paramCache.remove("global_user_dbname");
            paramCache.remove("global_user_key");
            paramCache.remove("global_user_prefname");
            paramCache.remove("global_user_logintime");
        }
        // clear all cache data in memory, especially for re-login case.
        Constants.vInfo = null;
        user = null;

        LogUtil.i(TAG, "clearUserCache->use time: %dms", System.currentTimeMillis() - startTime);
    }

    /**
     * 当应用程序终止的时候调用.
     * 当终止应用程序对象时调用，不保证一定被调用, 当后台程序已经终止资源还匮乏时会直接kill掉进程，也不会执行任何的
     * 代码<br />
     */
    @Override
    protected void finalize() throws Throwable {
        final String methodName = "finalize";
        LogUtil.i(TAG, methodName);
        // Undoes onCreate's setup on teardown: restores Wi-Fi dormancy, clears user data and
        // uninitializes the file transport set up by initFT.
        NetworkUtil.restoreWifiDormancy();
        clearUserCache();

        unInitFT();

        super.finalize();
    }

    private void initFT() {
        final String methodName = "initFT";

        try {
            SystemInit.initFSFT();
        } catch (Exception e) {
            LogUtil.e(TAG, methodName +"->exception", e);
        }
    }

    private void unInitFT() {
        // Counterpart of initFT.
        FileTransportFS.fsUnInit();
    }

    /**
     * 设置分发器
     *
     * @param r
     */
    public void setFunScreenDispatch(FullScreenDispatcher r) {
        // Holds one dispatcher; each call replaces the previous one, and null removes it.
        this.m_dispatcher = r;
    }

    /**
     * 获取分发器
     */
    public FullScreenDispatcher getFunScreenDispatch() {
        return m_dispatcher;
    }

    public void setBindInfo(CalendarBindInfo bindInfo) {
        this.bindInfo = bindInfo;
    }

    public CalendarBindInfo getBindInfo() {
        return bindInfo;
    }

    /**
     * 全屏回调接口
     *
     */
    public interface FullScreenDispatcher {
        /**
         * Called with the requested full-screen state.
         */
        void fullSreen(boolean FullScreen);
    }

    /**
     * Cached log path; getLogPath fills it lazily.
     */
    private String logPath;

    public void setLogPath(String logPath) {
        this.logPath = logPath;
        PreferenceMgr.getInstance().setStringConfigValue(
                "log_path", logPath);
    }

    public String getLogPath() {
        // Resolution order is the field, then the "log_path" preference, then the external-storage
        // default. The default is cached in the field but not written to preferences.
        if(TextUtils.isEmpty(logPath)) {
            logPath = PreferenceMgr.getInstance().getStringConfigValue(
                    "log_path");
        }
        if(TextUtils.isEmpty(logPath)) {
            logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/IM_SDK/log";
        }

        return logPath;
    }

    private UCUserStatusListener userStatusListener;

    public UCUserStatusListener getUserStatusListener() {
        return userStatusListener;
    }

    public void setUserStatusListener(UCUserStatusListener userStatusListener) {
        // Single slot: each setter replaces the previous listener, and the getter returns null
        // until one is set.
        this.userStatusListener = userStatusListener;
    }

    private UCSessionsCallback sessionsCallback;

    public UCSessionsCallback getSessionsCallback() {
        return sessionsCallback;
    }

    public void setSessionsCallback(UCSessionsCallback sessionsCallback) {
        // Single slot, replaced on each call.
        this.sessionsCallback = sessionsCallback;
    }

    private UCShareListener shareListener;

    public UCShareListener getShareListener() {
        return shareListener;
    }

    public void setShareListener(UCShareListener shareListener) {
        // Single slot, replaced on each call.
        this.shareListener = shareListener;
    }

    public long getLastSessionInvalidCallTime() {
        return lastSessionInvalidCallTime;
    }

    public void setLastSessionInvalidCallTime(long lastSessionInvalidCallTime) {
        // Stored as given; no ordering or range is enforced here.
        this.lastSessionInvalidCallTime = lastSessionInvalidCallTime;
    }

    public UCConfig getConfig() {
        // Null until initSdk has been called.
        return config;
    }
}
