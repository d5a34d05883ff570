/*
 * Gathers static device helpers, many of which read state through the MyApplication singleton or a
 * passed Context: identifiers, package version info, version-string comparison, dp conversion,
 * permission checks, locale strings, intents for dialing, settings and APK install, telephony
 * reads, network classification and foreground checks. Two pieces of state persist. getUUID caches
 * its identifier in PreferenceMgr under UUID_KEY. getVersionRecords and addVersionInfo share a
 * serialized list file in the internal files directory, and addVersionInfo reads the list, appends
 * and rewrites the whole file. checkApn feeds getNetWorkType, which renumbers its result.
 */
package com.sellelor.uc.base.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.login.LoginActivity;
import com.sellelor.uc.activity.login.SplashActivity;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.settings.VersionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 设备相关工具
 */
public class DeviceUtil extends com.sellelor.base.local.DeviceUtil {

    private static final String TAG = DeviceUtil.class.getSimpleName();

    /**
     * Name of the file under getInternalFilesDir() that holds the serialized List of VersionInfo.
     */
    private static final String VERSION_RECORDS_FILE = "version_records";
    /**
     * Preference key under which getUUID stores its identifier, so every later call returns the
     * same value.
     */
    private static final String UUID_KEY = "device_uuid";

    // 网络接入类型
    public static final int APN_WIFI = 1;
    /**
     * These values come from checkApn; getNetWorkType maps them onto a different numbering.
     */
    public static final int APN_MOBILE = 2;
    public static final int APN_2G = 3;
    public static final int APN_NONE = 4;

    /**
     * Reads Settings.Secure.ANDROID_ID; a null value or any exception becomes "", so callers can
     * test the result with isEmpty.
     */
    public static String getClientID() {
        try {
            String id = Settings.Secure.getString(MyApplication.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            LogUtil.w(TAG, "getClientID->failed: %s", e.getMessage());
            return "";
        }
    }

    /**
     * The identifier is derived only when the preference is empty and is then stored. Later calls
     * return the stored value unchanged, even if ANDROID_ID becomes available or changes.
     */
    public static String getUUID(Context context) {
        PreferenceMgr pMgr = PreferenceMgr.getInstance();
        String uuid = pMgr.getStringConfigValue(UUID_KEY);
        if (TextUtils.isEmpty(uuid)) {
            String clientId = getClientID();
            // A non-empty ANDROID_ID gives a name-based UUID from its bytes, so the same ID always
            // reproduces the same UUID if the preference is cleared; without one, a random UUID is
            // used and cannot be reproduced.
            uuid = TextUtils.isEmpty(clientId) ? UUID.randomUUID().toString()
                    : UUID.nameUUIDFromBytes(clientId.getBytes()).toString();
            pMgr.setStringConfigValue(UUID_KEY, uuid);
        }
        return uuid;
    }

    /**
     * Any PackageManager failure yields 0 instead of an exception.
     */
    public static int getClientVersionCode() {
        try {
            Context context = MyApplication.getInstance();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Delegates to the inherited Context overload with the application instance.
     */
    public static String getClientVersionName() {
        return getClientVersionName(MyApplication.getInstance());
    }

    /**
     * 比较版本号，返回正数表示v1较新，0表示相同，负数表示v2较新
     */
    public static int compareVersionStr(String v1, String v2) {
        String[] a = v1 == null ? new String[0] : v1.split("\\.");
        String[] b = v2 == null ? new String[0] : v2.split("\\.");
        int len = Math.max(a.length, b.length);
        for (int i = 0; i < len; i++) {
            // Each stripped segment goes through StringUtil.parseStringToInt with a fallback
            // argument of 0.
            int x = i < a.length ? StringUtil.parseStringToInt(a[i].replaceAll("[^0-9]", ""), 0) : 0;
            int y = i < b.length ? StringUtil.parseStringToInt(b[i].replaceAll("[^0-9]", ""), 0) : 0;
            if (x != y) {
                return x - y;
            }
        }
        return 0;
    }

    /**
     * The result is unrounded: 10 dip at density 2.0 gives 20.0.
     */
    public static float convertDipToPx(float dip) {
        return dip * MyApplication.getInstance().getResources().getDisplayMetrics().density;
    }

    public static float convertDipToPx(int dip) {
        return convertDipToPx((float) dip);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 7 dp at density 1.5 gives 10.5
     * + 0.5 = 11.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Looks up the platform's status_bar_height dimen by name; when the resource is absent, the
     * identifier is 0 and the method returns 0.
     */
    public static int getStatusBarHeight(Activity activity) {
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }

    public static void copyTextToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) MyApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // A null text is copied as "", and the clip has no label.
            cm.setPrimaryClip(ClipData.newPlainText(null, text == null ? "" : text));
        }
    }

    public static String getInternalStorage() {
        // The parent of the files directory is the app's private data directory; a trailing slash
        // is appended so file names can be concatenated directly.
        return MyApplication.getInstance().getFilesDir().getParent() + "/";
    }

    public static String getInternalFilesDir() {
        // Ends with "/"; getVersionRecords and addVersionInfo place the records file here.
        return MyApplication.getInstance().getFilesDir().getAbsolutePath() + "/";
    }

    /**
     * Returns 0 when the inherited hasSDCard() is false; otherwise the size is in bytes for the
     * primary external storage root.
     */
    public static long getTotalExternalMemorySize() {
        if (!hasSDCard()) {
            return 0;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getTotalBytes();
    }

    /**
     * Same guard as the total size, but counts only the bytes available to the app.
     */
    public static long getAvailableExternalMemorySize() {
        if (!hasSDCard()) {
            return 0;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }

    public static boolean checkDeviceCameraPermission() {
        // Checks against the application context, whereas checkAudioPermission uses the Context it
        // is given.
        return MyApplication.getInstance().checkCallingOrSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkAudioPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 悬浮窗权限
     */
    public static boolean invokeFloatOpAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(context);
        }
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = manager.checkOpNoThrow("android:system_alert_window", android.os.Process.myUid(),
                    context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * 系统语言类型：1中文，2英文
     */
    public static int getOsLangugeType() {
        // Any language other than "zh", including ones that are neither Chinese nor English,
        // yields 2.
        return "zh".equals(Locale.getDefault().getLanguage()) ? 1 : 2;
    }

    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // A null locale falls back to "zh".
        return locale == null ? "zh" : locale.getLanguage();
    }

    public static String getLanguageWithCountry(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) {
            return "zh-CN";
        }
        // A locale with an empty country yields only the language, such as "en"; otherwise the
        // form is "zh-CN". A null locale gives "zh-CN".
        return TextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage()
                : locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * Case-insensitive substring match against both MANUFACTURER and BRAND. Null returns false,
     * and an empty string matches every device because contains("") is true.
     */
    public static boolean isSpecialDevice(String brand) {
        return brand != null && (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains(brand.toLowerCase(Locale.ENGLISH))
                || Build.BRAND.toLowerCase(Locale.ENGLISH).contains(brand.toLowerCase(Locale.ENGLISH)));
    }

    /**
     * 日历事件地点需要写入入会地址的机型
     */
    public static boolean isDeviceOfWriteToLocation() {
        // True when either of the two listed brand substrings matches manufacturer or brand.
        return isSpecialDevice("samsung") || isSpecialDevice("huawei");
    }

    public static void dialNumber(Context context, String phoneNum) {
        if (TextUtils.isEmpty(phoneNum)) {
            return;
        }
        // '#' is percent-encoded because a raw '#' in a tel: URI would begin a fragment and cut
        // off the rest of the number.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum.replace("#", Uri.encode("#"))));
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application, start the
        // dialer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startNetworkSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * No-op for an empty path. The install intent always starts from the application context, so
     * it needs FLAG_ACTIVITY_NEW_TASK.
     */
    public static void installUpgrade(String apkPath) {
        if (TextUtils.isEmpty(apkPath)) {
            return;
        }
        Context context = MyApplication.getInstance();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".bee.fileprovider",
                    new File(apkPath));
        } else {
            uri = Uri.fromFile(new File(apkPath));
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm == null ? null : tm.getLine1Number();
            return number == null ? "" : number;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSimSerialNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String serial = tm == null ? null : tm.getSimSerialNumber();
            return serial == null ? "" : serial;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isChinaTelecomNet(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        // True only when the SIM operator string equals one of the three listed codes; a missing
        // TelephonyManager or operator gives false.
        return operator != null && (operator.equals("46003") || operator.equals("46005") || operator.equals("46011"));
    }

    /**
     * 手机被占用（通话中）
     */
    public static boolean isPhoneUse() {
        TelephonyManager tm = (TelephonyManager) MyApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // Any state other than idle, whether ringing or off-hook, counts as in use; without a
        // TelephonyManager the result is false.
        return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * 网络接入类型：1 WiFi，2 移动网络，3 2G，4 无网络
     */
    public static int checkApn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Disconnection is checked first, so a known network type that is not connected still
        // yields APN_NONE.
        if (info == null || !info.isConnected()) {
            return APN_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return APN_WIFI;
        }
        // Every connected type other than Wi-Fi is treated as mobile, and NetworkUtil.is2GNet
        // decides between APN_2G and APN_MOBILE.
        return NetworkUtil.is2GNet(context) ? APN_2G : APN_MOBILE;
    }

    /**
     * 会议使用的网络类型：0无网络，1 WiFi，2 2G，3 3G及以上
     */
    public static int getNetWorkType(Context context) {
        // The constants are remapped rather than passed through: APN_WIFI 1 → 1, APN_2G 3 → 2,
        // APN_MOBILE 2 → 3, and APN_NONE or anything else → 0.
        int apn = checkApn(context);
        switch (apn) {
            case APN_WIFI:
                return 1;
            case APN_2G:
                return 2;
            case APN_MOBILE:
                return 3;
            default:
                return 0;
        }
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // With no PowerManager the screen is assumed on.
        return pm == null || pm.isInteractive();
    }

    public static boolean isTopTask(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        // Only the process whose name equals the package name, the main process, is considered. It
        // counts only at IMPORTANCE_FOREGROUND, and an absent process yields false.
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isOnTopActivity(Context context, String activityName) {
        Context top = MyApplication.getInstance().getTopActivity();
        // Compares the fully qualified class name, as from Class.getName(), with the activity that
        // MyApplication tracks as top.
        return top != null && activityName != null && activityName.equals(top.getClass().getName());
    }

    /**
     * 当前顶层界面可以弹出提示（不是启动页或登录页）
     */
    public static boolean isLoginingActivity(Context context) {
        // True only for an Activity that is not finishing and is neither SplashActivity nor
        // LoginActivity; non-Activity contexts give false.
        return context instanceof Activity && !(context instanceof SplashActivity) && !(context instanceof LoginActivity)
                && !((Activity) context).isFinishing();
    }

    public static byte[] getSignatureInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures != null && signatures.length > 0) {
                // Only the first signature is returned; null comes back when there is none or the
                // lookup throws.
                return signatures[0].toByteArray();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getSignatureInfo->exception: %s", e.getMessage());
        }
        return null;
    }

    public static String collectDeviceInfoStr(Context context) {
        StringBuilder sb = new StringBuilder();
        // Produces newline-terminated key=value lines, such as "screen=1080x1920".
        sb.append("versionName=").append(getClientVersionName(context)).append('\n');
        sb.append("versionCode=").append(getClientVersionCode()).append('\n');
        sb.append("brand=").append(Build.BRAND).append('\n');
        sb.append("model=").append(Build.MODEL).append('\n');
        sb.append("manufacturer=").append(Build.MANUFACTURER).append('\n');
        sb.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
        sb.append("release=").append(Build.VERSION.RELEASE).append('\n');
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        sb.append("screen=").append(dm.widthPixels).append('x').append(dm.heightPixels).append('\n');
        return sb.toString();
    }

    /**
     * 已安装过的版本记录
     */
    @SuppressWarnings("unchecked")
    public static List<VersionInfo> getVersionRecords() {
        // Each call returns a new list. A missing file, or content that does not deserialize to a
        // List, gives an empty ArrayList; the element types are not checked by the cast.
        File file = new File(getInternalFilesDir(), VERSION_RECORDS_FILE);
        if (file.exists()) {
            Object obj = SerializableUtil.deseralize(FileUtil.fileToBytes(file.getAbsolutePath()));
            if (obj instanceof List) {
                return (List<VersionInfo>) obj;
            }
        }
        return new ArrayList<VersionInfo>();
    }

    public static void addVersionInfo(VersionInfo info) {
        if (info == null) {
            return;
        }
        // The new entry is appended after those already on disk, so the file keeps installation
        // order.
        List<VersionInfo> records = getVersionRecords();
        records.add(info);
        // Copying into an ArrayList means the serialized object is always an ArrayList, whatever
        // List type deserialization returned. When serialize returns null, the file is left
        // unchanged.
        byte[] data = SerializableUtil.serialize(new ArrayList<VersionInfo>(records));
        if (data != null) {
            FileUtil.saveFile(data, new File(getInternalFilesDir(), VERSION_RECORDS_FILE).getAbsolutePath());
        }
    }
}
