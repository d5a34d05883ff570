/*
 * Holds server addresses as static fields and wraps two SharedPreferences files plus the app's
 * local storage paths. init reads the host, HTTPS and debug flags from the config file, falls back
 * to a string resource when no host is stored, and derives every URL from the resulting scheme and
 * host. It runs from the static initializer when the application instance already exists, and
 * again from setServerHost. Per-user values live in a separate file so that release can wipe them
 * in one step, while status values kept in the config file survive logout. The path helpers build
 * folders under the app's files directory and create them on every call.
 */
package com.velvovik.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.velvovik.library.CustomApplication;
import com.velvovik.library.callback.ParamsCallBack;

import java.io.File;

/**
 * 云库配置：服务器地址（取自设置）、本地路径与用户偏好
 */
public class YKConfig {

    /**
     * The config file holds the server settings and values that outlive logout. The user file is
     * the one that release clears.
     */
    private static final String PREF_CONFIG = "yk_config";
    private static final String PREF_USER = "yk_user_config";

    private static final String KEY_SERVER_HOST = "server_host";
    private static final String KEY_SERVER_HTTPS = "server_https";
    private static final String KEY_DEBUG_MODE = "debug_mode";

    /**
     * These mutable statics are filled by init; until init has run they keep these defaults.
     */
    public static boolean DEBUG_MODE = false;
    public static boolean HTTPS = false;

    public static String CLIENT_ID = "yk_android";
    public static String CLIENT_SECRET = "yk_android_secret";
    public static String AES_PRIVATE_KEY = "yk_embed_aes_key";

    /**
     * Every URL field starts empty and gets its value in init.
     */
    public static String URL_HOST = "";
    public static String SCHEME_PROTOCOL = "http://";
    public static String URL_API = "";
    public static String URL_VELVOVIK_SITE = "";
    public static String URL_USER_AVATAR_FORMAT_BY_MEMBERID = "";
    public static String URL_AGREEMENT = "";
    public static String URL_AGREEMENT_EN = "";
    public static String URL_OTHER_LOGIN = "";
    public static String URL_ENT = "";
    public static String URL_SOCKET_IO_ADDRESS = "";

    /**
     * Computed once, when the class loads, from the external storage root.
     */
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String ROOT_DIR_NAME = "yunku";

    static {
        // The static block runs when the class is first used. If the application object is not
        // available yet, the fields keep their defaults until ConfigHelper.init calls init.
        Context context = CustomApplication.getInstance();
        if (context != null) {
            init(context);
        }
    }

    /**
     * 从设置读取服务器地址；设置中没有时用 yk_server_host 资源（指向本机）
     */
    public static void init(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_CONFIG, Context.MODE_PRIVATE);
        DEBUG_MODE = sp.getBoolean(KEY_DEBUG_MODE, false);
        HTTPS = sp.getBoolean(KEY_SERVER_HTTPS, false);
        // The null default lets one isEmpty check cover both a missing key and a stored empty
        // string.
        String host = sp.getString(KEY_SERVER_HOST, null);
        if (TextUtils.isEmpty(host)) {
            host = context.getString(R.string.yk_server_host);
        }
        URL_HOST = host;
        // The scheme follows the stored HTTPS flag and is shared by every URL built below.
        SCHEME_PROTOCOL = HTTPS ? "https://" : "http://";
        URL_API = SCHEME_PROTOCOL + URL_HOST;
        URL_VELVOVIK_SITE = URL_HOST.contains(":") ? URL_HOST.substring(0, URL_HOST.indexOf(':')) : URL_HOST;
        // The %d placeholder is meant for String.format with a numeric member id.
        URL_USER_AVATAR_FORMAT_BY_MEMBERID = URL_API + "/index/avatar?id=%d";
        URL_AGREEMENT = URL_API + "/agreement";
        URL_AGREEMENT_EN = URL_API + "/agreement?lang=en";
        URL_OTHER_LOGIN = URL_API + "/account/oauth?act=login";
        URL_ENT = URL_API + "/account/sso?act=login";
        // The socket address is reset on every init, and also by release.
        URL_SOCKET_IO_ADDRESS = "";
    }

    public static void setServerHost(Context context, String host, boolean https) {
        context.getSharedPreferences(PREF_CONFIG, Context.MODE_PRIVATE).edit()
                .putString(KEY_SERVER_HOST, host).putBoolean(KEY_SERVER_HTTPS, https).apply();
        init(context);
    }

    public static void setDebugMode(Context context, boolean debugMode) {
        // Updates the static flag directly instead of calling init, so the URLs are not rebuilt.
        DEBUG_MODE = debugMode;
        context.getSharedPreferences(PREF_CONFIG, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_DEBUG_MODE, debugMode).apply();
    }

    /**
     * 内网服务器地址（局域网段或与主站不同域）
     */
    public static boolean isInnerServerSite(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Only the host part is compared, so ports and paths play no part. A URL without a host,
        // such as a relative path, returns false.
        String host = android.net.Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        return host.startsWith("10.") || host.startsWith("192.168.") || host.startsWith("172.")
                || !host.endsWith(URL_VELVOVIK_SITE);
    }

    // ---------------- 偏好 ----------------

    private static SharedPreferences user(Context context) {
        // Each call looks up the preferences by name; the platform caches the instance, so
        // repeated lookups return the same object.
        return context.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE);
    }

    private static SharedPreferences config(Context context) {
        return context.getSharedPreferences(PREF_CONFIG, Context.MODE_PRIVATE);
    }

    /**
     * 退出登录时清除用户数据；isRemoveAccount 为 false 时保留登录 key
     */
    public static void release(Context context, boolean isRemoveAccount) {
        // The key is read before the clear because the clear wipes it. It is then written back
        // unless the account is being removed or the key was empty; the two applies run in order,
        // so the rewrite lands after the clear.
        String key = getKey(context);
        user(context).edit().clear().apply();
        if (!isRemoveAccount && !TextUtils.isEmpty(key)) {
            saveKey(context, key);
        }
        URL_SOCKET_IO_ADDRESS = "";
    }

    public static boolean isAccountBind(Context context) {
        // An id of 0, the default when none is saved, means no account is bound; negative ids
        // count as unbound too.
        return getAccountId(context) > 0;
    }

    public static int getAccountId(Context context) {
        return user(context).getInt("account_id", 0);
    }

    public static void saveAccountId(Context context, int accountId) {
        user(context).edit().putInt("account_id", accountId).apply();
    }

    public static String getToken(Context context) {
        // Missing strings read as an empty string rather than null, so callers can test them with
        // isEmpty.
        return user(context).getString("token", "");
    }

    public static String getRefreshToken(Context context) {
        return user(context).getString("refresh_token", "");
    }

    /**
     * @return token 到期的 unix 时间（秒），0 为不过期
     */
    public static long getTokenExpires(Context context) {
        return user(context).getLong("token_expires", 0);
    }

    public static void saveToken(Context context, String token, String refreshToken, long expires) {
        // Token, refresh token and expiry go through one editor, so they are applied together.
        user(context).edit().putString("token", token).putString("refresh_token", refreshToken)
                .putLong("token_expires", expires).apply();
    }

    public static String getKey(Context context) {
        return user(context).getString("login_key", "");
    }

    public static void saveKey(Context context, String key) {
        user(context).edit().putString("login_key", key).apply();
    }

    public static int getUserInfoStatus(Context context) {
        // Stored in the config file, so release does not clear it; the same holds for the status
        // error string.
        return config(context).getInt("user_info_status", 0);
    }

    public static void saveUserInfoStatus(Context context, int status) {
        config(context).edit().putInt("user_info_status", status).apply();
    }

    public static String getStatusErrorString(Context context) {
        return config(context).getString("status_error_string", "");
    }

    public static void saveStatusErrorString(Context context, String error) {
        config(context).edit().putString("status_error_string", error).apply();
    }

    public static String getUserInfoJsonString(Context context) {
        return user(context).getString("user_info_json", "");
    }

    public static void setUserInfoJsonString(Context context, String json) {
        user(context).edit().putString("user_info_json", json).apply();
    }

    public static int getContactEntId(Context context) {
        return user(context).getInt("contact_ent_id", 0);
    }

    public static void saveContactEntId(Context context, int entId) {
        user(context).edit().putInt("contact_ent_id", entId).apply();
    }

    public static long getLoginDateline(Context context) {
        // Datelines read as 0 when they were never saved.
        return user(context).getLong("login_dateline", 0);
    }

    public static void saveLoginDateline(Context context, long dateline) {
        user(context).edit().putLong("login_dateline", dateline).apply();
    }

    public static long getDialogDateline(Context context) {
        return user(context).getLong("dialog_dateline", 0);
    }

    public static void saveDialogDateline(Context context, long dateline) {
        user(context).edit().putLong("dialog_dateline", dateline).apply();
    }

    public static long getReadMessageDateline(Context context) {
        return user(context).getLong("read_message_dateline", 0);
    }

    public static void saveReadMessageDateline(Context context, long dateline) {
        user(context).edit().putLong("read_message_dateline", dateline).apply();
    }

    public static long getDialogSettingDateline(Context context) {
        return user(context).getLong("dialog_setting_dateline", 0);
    }

    public static void saveDialogSettingDateline(Context context, long dateline) {
        user(context).edit().putLong("dialog_setting_dateline", dateline).apply();
    }

    public static boolean getNeedRefreshWhenWakeUp(Context context) {
        return user(context).getBoolean("need_refresh_when_wake_up", false);
    }

    public static void setNeedRefreshWhenWakeUp(Context context, boolean need) {
        user(context).edit().putBoolean("need_refresh_when_wake_up", need).apply();
    }

    public static int getListSortType(Context context) {
        return user(context).getInt("list_sort_type", 0);
    }

    public static void saveListSortType(Context context, int sortType) {
        user(context).edit().putInt("list_sort_type", sortType).apply();
    }

    public static boolean getSettingeDisplayThumbnailsInWifi(Context context) {
        // Reads false when the value was never saved.
        return user(context).getBoolean("display_thumbnails_in_wifi", false);
    }

    public static boolean getSettingAccessPushMessage(Context context) {
        // Push messages and ringtone default to on when the user never saved a choice.
        return user(context).getBoolean("access_push_message", true);
    }

    public static void saveSettingAcesssPushMessage(Context context, boolean access) {
        user(context).edit().putBoolean("access_push_message", access).apply();
    }

    public static boolean getSettingRingtone(Context context) {
        return user(context).getBoolean("ringtone", true);
    }

    public static void saveSettingRingtone(Context context, boolean ringtone) {
        user(context).edit().putBoolean("ringtone", ringtone).apply();
    }

    public static boolean getNewDeviceState(Context context) {
        return user(context).getBoolean("new_device_state", false);
    }

    public static void saveNewDeviceState(Context context, boolean state) {
        user(context).edit().putBoolean("new_device_state", state).apply();
    }

    public static boolean getOriginalUploadStatus(Context context) {
        return user(context).getBoolean("original_upload", false);
    }

    public static void saveOriginalUploadStatus(Context context, boolean original) {
        user(context).edit().putBoolean("original_upload", original).apply();
    }

    // ---------------- 锁屏 ----------------

    public static boolean getScreenLock(Context context) {
        return user(context).getBoolean("screen_lock", false);
    }

    public static void saveScreenLock(Context context, boolean lock) {
        user(context).edit().putBoolean("screen_lock", lock).apply();
    }

    public static boolean getSettingPassWordLock(Context context) {
        // A password lock counts only when a password is stored and pattern mode is off. For
        // example, a stored password with pattern set to true reports false here.
        return !TextUtils.isEmpty(getSettingPasswordLockPwd(context)) && !getSettingPasswordLockPattern(context);
    }

    public static boolean getSettingPasswordLockPattern(Context context) {
        return user(context).getBoolean("password_lock_pattern", false);
    }

    public static void saveSettingPasswordLockPattern(Context context, boolean pattern) {
        user(context).edit().putBoolean("password_lock_pattern", pattern).apply();
    }

    public static String getSettingPasswordLockPwd(Context context) {
        return user(context).getString("password_lock_pwd", "");
    }

    public static void saveSettingPasswordLockPwd(Context context, String pwd) {
        user(context).edit().putString("password_lock_pwd", pwd).apply();
    }

    public static int getErrorCount(Context context) {
        // Failed unlock attempts live in the user file, so logout resets the count to zero.
        return user(context).getInt("lock_error_count", 0);
    }

    public static void saveErrorCount(Context context, int count) {
        user(context).edit().putInt("lock_error_count", count).apply();
    }

    public static boolean getCurrentLockStatus(Context context) {
        return user(context).getBoolean("current_lock_status", false);
    }

    public static void saveCurrentLockStatus(Context context, boolean locked) {
        user(context).edit().putBoolean("current_lock_status", locked).apply();
    }

    // ---------------- 同步 ----------------

    public static boolean getSyncStatus(Context context) {
        // The sync values are only read in this class; they read as false, 0 or an empty string
        // when nothing was saved.
        return user(context).getBoolean("sync_status", false);
    }

    public static int getSyncMountId(Context context) {
        return user(context).getInt("sync_mount_id", 0);
    }

    public static String getSyncMountDirs(Context context) {
        return user(context).getString("sync_mount_dirs", "");
    }

    public static boolean getSyncMountCheck(Context context, String key) {
        // The caller supplies the whole preference key, and a missing key reads as false.
        return user(context).getBoolean(key, false);
    }

    // ---------------- 外部打开的文件 ----------------

    public static int getCacheMountId(Context context) {
        return user(context).getInt("cache_mount_id", 0);
    }

    public static void setCacheMoundId(Context context, int mountId) {
        user(context).edit().putInt("cache_mount_id", mountId).apply();
    }

    public static String getCacheFullPath(Context context) {
        return user(context).getString("cache_full_path", "");
    }

    public static void setCacheFullPath(Context context, String fullPath) {
        user(context).edit().putString("cache_full_path", fullPath).apply();
    }

    public static void setFileModifyTime(Context context, long time) {
        user(context).edit().putLong("file_modify_time", time).apply();
    }

    public static long getFileModifyTime(Context context) {
        return user(context).getLong("file_modify_time", 0);
    }

    public static void setFileModifyPath(Context context, String path) {
        user(context).edit().putString("file_modify_path", path).apply();
    }

    public static String getFileModifyPath(Context context) {
        return user(context).getString("file_modify_path", "");
    }

    public static void setFileIsOutsideOpend(Context context, boolean opened) {
        user(context).edit().putBoolean("file_is_outside_opened", opened).apply();
    }

    public static boolean getFileIsOutsideOpend(Context context) {
        return user(context).getBoolean("file_is_outside_opened", false);
    }

    // ---------------- 路径 ----------------

    public static String getRootPath() {
        Context context = CustomApplication.getInstance();
        // Prefers the app's external files folder and falls back to internal storage when external
        // storage is unavailable.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        File root = new File(dir, ROOT_DIR_NAME);
        // mkdirs returns false when the folder already exists. The result is not needed, because
        // only the path is returned.
        root.mkdirs();
        return root.getAbsolutePath();
    }

    private static String ensureDir(String path) {
        // Creates the folder and any missing parents, then returns the path unchanged so callers
        // can append a file name.
        new File(path).mkdirs();
        return path;
    }

    public static String getUserPath() {
        // Each account gets its own folder named by its id; with no account saved the id is 0, so
        // files go under root/0/.
        return ensureDir(getRootPath() + "/" + getAccountId(CustomApplication.getInstance()) + "/");
    }

    public static String getMountDBPath(int mountId) {
        // Example: account 12 and mount 3 give root/12/mount/3/.
        return ensureDir(getUserPath() + "mount/" + mountId + "/");
    }

    public static String getSyncPath() {
        return ensureDir(getUserPath() + "sync/");
    }

    public static String getOfflineFilePath() {
        return ensureDir(getRootPath() + "/offline/");
    }

    public static String getLocalFilePath(String filehash) {
        // Only the cache folder is created; the file itself is not.
        return ensureDir(getRootPath() + "/cache/file/") + filehash;
    }

    public static String getPdfFilePath(String filehash) {
        return ensureDir(getRootPath() + "/cache/pdf/") + filehash + ".pdf";
    }

    public static String getTransferTempPath(String filehash) {
        return ensureDir(getRootPath() + "/cache/.transfer/") + filehash;
    }

    public static String getBigThumbPath(String filehash) {
        return ensureDir(getRootPath() + "/cache/.thumb/") + filehash + "_big";
    }

    public static String getOpenTempPath(String filehash, String filename) {
        // Each hash gets its own folder, so the original file name can be kept without clashing
        // with another file of the same name.
        return ensureDir(getRootPath() + "/cache/open_temp_path/" + filehash + "/") + filename;
    }

    public static String getOpenTempPdfPath(String filehash) {
        return ensureDir(getRootPath() + "/cache/open_temp_path/") + filehash + ".pdf";
    }

    /**
     * 计算缓存目录大小，结果（Long）在主线程回调
     */
    public static void getApplicationCache(final ParamsCallBack callBack) {
        // AsyncTask walks the tree off the main thread, and onPostExecute delivers the total in
        // bytes on the main thread as a boxed Long.
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... voids) {
                // Counts only the cache tree; the per-user, mount, sync and offline folders are
                // left out.
                return getDirSize(new File(getRootPath() + "/cache/"));
            }

            @Override
            protected void onPostExecute(Long size) {
                callBack.callBack(size);
            }
        }.execute();
    }

    private static long getDirSize(File file) {
        // A missing path counts as zero, a file counts its length, and a folder sums its children
        // recursively.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        // listFiles returns null when the folder cannot be read, and that case counts as empty.
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }
}
