/*
 * Static helpers for account and token handling, logout teardown, opening, sharing and copying
 * cached files, download bookkeeping, WeChat web sharing, watermark text and permission checks.
 * Cached file content sits at a path keyed by file hash and may be encrypted, so
 * copyToOpenTempPath and copyToAlbumPath decrypt or copy it to a readable place before
 * openLocalFile, openFile or send hand a URI to another app. logOut holds a shared lock and acts
 * only while YKConfig reports a bound account; it then calls logOutWithAction, which tears down
 * sessions, services, config and system accounts in a fixed order. handleLocalFile and
 * handleOpenCacheFile do their work on a new thread and report through FileOpenListener, so those
 * callbacks arrive off the caller's thread.
 */
package com.velvovik.cloud.tansinterface;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.cache.CacheEncryptHelper;
import com.velvovik.cloud.data.EntData;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.VersionData;
import com.velvovik.cloud.net.CompareManager;
import com.velvovik.cloud.net.DownloadRunnable;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.net.NetManager;
import com.velvovik.cloud.notification.NotifyManager;
import com.velvovik.cloud.websocket.YKSocketIOManager;
import com.velvovik.library.CustomApplication;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.callback.CallBack;
import com.velvovik.library.exception.FileOperationException;
import com.velvovik.library.transinterface.IMethodManager;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.velvovik.library.util.UtilFile;
import com.google.gson.Gson;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class YKUtil extends Util {
    /**
     * Lock held by logOut so only one thread at a time runs the bound-account check and the
     * teardown that follows it.
     */
    private static final Object mLock = new Object();
    private static final String TAG = "YKUtil";

    /**
     * Removes every system account of the app's account type; removeAccount gets no callback or
     * handler, so removal runs asynchronously and its outcome is not checked.
     */
    public static void clearAccount() {
        AccountManager mAccountManager = AccountManager.get(CustomApplication.getInstance());
        if (mAccountManager != null) {
            Account[] accounts = mAccountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
            for (Account a : accounts) {
                if (a.type.intern().equals(Constants.ACCOUNT_TYPE)) {
                    mAccountManager.removeAccount(a, null, null);
                }
            }
        }
    }

    /**
     * Returns true only when YKHttpEngine.getOauthToken returns a non-empty response, tried with
     * the first system account's name and password, or else with the key from YKConfig.
     * getOauthToken hands its response back directly, so the caller waits for it. With no account
     * of this type it returns false at once; a failed token request also returns false, and
     * neither case logs out.
     */
    public static boolean checkToken(final Context context) {
        DebugFlag.logInfo("token_auth", "checkToken");
        AccountManager am = AccountManager.get(context);
        String account = "";
        String psw = "";
        if (am != null) {
            Account[] accounts = am.getAccountsByType(Constants.ACCOUNT_TYPE);
            // No matching account: report not logged in without logging out or posting any event.
            if (accounts.length <= 0) {
                return false;
            }
            account = accounts[0].name;
            psw = am.getPassword(accounts[0]);
        }

        String key = YKConfig.getKey(context);
        // account and psw stay empty if AccountManager is null, so control falls through to the
        // key branch.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(psw)) {
            String authResponse = YKHttpEngine.getInstance().getOauthToken(account, psw);
            if (!TextUtils.isEmpty(authResponse)) {// 网络不通或者密码过期,authResponse为空
                return true;
            }
        } else if (!TextUtils.isEmpty(key)) {
            String auth = YKHttpEngine.getInstance().getOauthToken(key);
            // An empty result with the key falls through to return false; unlike the
            // missing-credentials case below, no logout happens.
            if (auth == null || auth.length() <= 0) {// 网络不通或者token过期,auth为空
            } else {
                return true;
            }
        } else {
            // Reached only when there are no credentials and no key: logs out while keeping the
            // chat database, then posts the JSON {"act":2} through IMethodManager.
            logOut(context, false);
            HashMap<String, Object> postEvent = new HashMap<>();
            postEvent.put("act", 2);
            IMethodManager.getInstance().notify(new Gson().toJson(postEvent), GKApplication.getInstance());
        }

        /**
         * 未登录的逻辑
         */
        return false;
    }

    /**
     * Reads one string from the app's own manifest meta-data. It returns null when context or key
     * is null, the package lookup fails, there is no meta-data, or the key is absent;
     * Bundle.getString also yields null when the stored value is not a String.
     */
    public static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String apiKey = null;
        if (context == null || metaKey == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                apiKey = metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return apiKey;
    }

    /**
     * True as soon as one system account of the app's type exists; no password or token is
     * checked.
     */
    public static boolean isAccountBinded(Context context) {
        AccountManager am = AccountManager.get(context);
        if (am != null) {
            Account[] accounts = am.getAccountsByType(Constants.ACCOUNT_TYPE);

            if (accounts.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the APK under SDCARD_PATH using only the last name segment of the version's filename,
     * so "a/b/app.apk" becomes SDCARD_PATH + "/app.apk". A null filename becomes the name "null"
     * through String.valueOf. On success the installer is started with request code 100, and
     * context must be an Activity because it is cast for that call.
     */
    public static void downloadApk(final Context context, final VersionData versionData) {
        final String apkPath = YKConfig.SDCARD_PATH + "/" + new File(String.valueOf(versionData.getFilename())).getName();

        YKHttpEngine.getInstance().downloadFileAsync(versionData.getUrl(), apkPath, new HttpEngine.DownloadListener() {

            // Last progress value shown; the notification is updated only when the value changes,
            // so repeated reports of the same percent do not redraw it.
            private int progress = 0;

            @Override
            public void onFileDownload(boolean sucess, int mErrorCode) {

                NotifyManager.clearNewAppDownloadNotification();
                // The progress notification is cleared for every outcome; error code 1 shows the
                // no-network dialog and takes precedence over the sucess flag.
                if (mErrorCode == 1) {
                    YKUtilDialog.showNetDisconnectDialog();
                } else if (sucess) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri apkUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        apkUri = FileProvider.getUriForFile(context, context.getResources().getString(
                                com.velvovik.library.R.string.file_provider_authorities), new File(apkPath));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        apkUri = Uri.fromFile(new File(apkPath));
                    }
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    ((Activity) context).startActivityForResult(intent, 100);
                } else {
                    NotifyManager.getInstance().setDownloadFailedNotification();
                }
            }

            @Override
            public void onProgress(int pro) {
                if (this.progress != pro) {
                    this.progress = pro;
                    NotifyManager.getInstance().setNewAppDownloadNotification(versionData.getFilename(),
                            pro);
                }
            }

        }, versionData.getFilesize());
    }

    /**
     * Teardown order: reset the cache encryption key, release the socket, HTTP engine and compare
     * manager, delete offline user info, stop services, release config (isRemoveAccount is passed
     * on), remove system accounts, then run callBack on the calling thread. callBack must not be
     * null. Calling this directly skips logOut's lock and bound-account check.
     */
    public static void logOutWithAction(Context context, CallBack callBack, boolean isRemoveAccount) {
        DebugFlag.logInfo(YKUtil.class.getSimpleName(), "logOutWithAction");
        CacheEncryptHelper.getInstance().resetKey();
        YKSocketIOManager.release();
        YKHttpEngine.releaseEngine();
        YKUtilOffline.delUserInfo();
        CompareManager.release();
        GKApplication.stopChatService();
        GKApplication.killUnuseService();
        YKConfig.release(context, isRemoveAccount);
        clearAccount();
        callBack.call();
    }

    /**
     * Does nothing unless YKConfig reports a bound account. It clears the password-lock and
     * screen-lock settings, deletes the chat database only when isRemoveAccount is true, and
     * finishes with a callback that does nothing.
     */
    public static void logOut(final Context context, boolean isRemoveAccount) {
        synchronized (mLock) {
            if (YKConfig.isAccountBind(context)) {
                DebugFlag.logInfo(YKUtil.class.getSimpleName(), "logOut inner");
                YKConfig.saveSettingPasswordLockPattern(context, false);
                YKConfig.saveScreenLock(context, false);
                if (isRemoveAccount) {
                    YKUtilOffline.clearUserChatDb();
                }
                logOutWithAction(context, new CallBack() {
                    @Override
                    public void call() {
                    }
                }, isRemoveAccount);
            }
        }
    }

    /**
     * onError receives a user-facing message and onHandle receives the handleType that was run;
     * when a worker thread is involved, both are called on that thread.
     */
    public interface FileOpenListener {
        void onError(String errorMsg);

        void onHandle(int type);
    }

    /**
     * Empty filehash calls onError on the caller's thread and returns null without starting a
     * thread. Otherwise the worker copies the file to its open-temp path, then type 0 opens it, 2
     * sends it through a share chooser, and 5 copies it to the camera album; any other value only
     * copies. onHandle runs after the try block, so a listener gets onHandle even after onError.
     */
    public static Thread handleLocalFile(final Context context, final FileOpenListener onOpenListener,
                                         final int handleType, final FileData data) {
        if (TextUtils.isEmpty(data.getFilehash())) {
            onOpenListener.onError(context.getString(R.string.tip_open_file_with_excepiton));
            return null;
        }
        final String openPath = YKConfig.getOpenTempPath(data.getFilehash(), data.getFilename());
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Runs for every type, including 5, which then copies from the hash-keyed
                    // local path rather than from openPath.
                    copyToOpenTempPath(openPath, data.getFilehash(), data.getFilesize());

                    if (handleType == 0) {
                        // Stores the file's up-fullpath and mount id in YKConfig before the file
                        // is handed to another app.
                        YKConfig.setCacheFullPath(context, data.getUpFullpath());
                        YKConfig.setCacheMoundId(context, data.getMountId());
                        openLocalFile(context, openPath, data.getFilesize());
                    } else if (handleType == 2) {
                        YKConfig.setCacheFullPath(context, data.getUpFullpath());
                        YKConfig.setCacheMoundId(context, data.getMountId());
                        send(context, openPath);
                    } else if (handleType == 5) {
                        String lcoalPath = YKConfig.getLocalFilePath(data.getFilehash());
                        copyToAlbumPath(lcoalPath, data.getFilename());
                    }
                } catch (FileOperationException e) {
                    onOpenListener.onError(e.getErrorDescription());
                }

                onOpenListener.onHandle(handleType);
            }
        };
        thread.start();
        return thread;
    }

    /**
     * Works on an existing URI without any copying: type 0 views it with a MIME type derived from
     * its path, type 2 sends uri.getPath(), and other values only call onHandle. onError is never
     * called here.
     */
    public static Thread handleOpenCacheFile(final Context context, final FileOpenListener onOpenListener,
                                             final int handleType, final Uri uri) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String path = uri.getPath();
                if (handleType == 0) {
                    String mimeType = CustomApplication.getInstance().getFileMimeType(path);
                    viewFile(context, uri, mimeType);
                } else if (handleType == 2) {
                    send(context, path);
                }

                onOpenListener.onHandle(handleType);
            }
        };

        thread.start();
        return thread;
    }

    /**
     * Target is <external storage>/DCIM/Camera/<filename>. Encrypted sources are decrypted and
     * others copied; on success a media-scanner broadcast is sent so the gallery sees the file.
     * Failure, or a missing source, throws FileOperationException with the generic open-file error
     * text.
     */
    public static void copyToAlbumPath(String fromPath, String filename) throws FileOperationException {
        File from = new File(fromPath);
        String openPath = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera/" + filename;
        File to = new File(openPath);
        if (from.exists()) {
            boolean result = false;
            if (CacheEncryptHelper.getInstance().isEncryptedFile(fromPath)) {
                result = CacheEncryptHelper.getInstance().decrypt(from, to);
            } else {
                result = UtilFile.copyFile(from, to);
            }

            if (result) {
                CustomApplication.getInstance().sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(openPath))));
            }
            if (!result) {
                throw new FileOperationException(GKApplication.getInstance().getString(
                        R.string.tip_open_file_with_excepiton));
            }
        } else {
            // For a missing source, the source's parent directory is created before the throw.
            if (!from.getParentFile().isDirectory()) {
                from.getParentFile().mkdirs();
            }

            throw new FileOperationException(GKApplication.getInstance().getString(
                    R.string.tip_open_file_with_excepiton));
        }
    }

    /**
     * Files that UtilFile.isPreviewFile accepts are cached at the hash's PDF path; all others at
     * the hash's local path.
     */
    public static String getFileCachePath(String filehash, String filename) {
        return UtilFile.isPreviewFile(filename) ? YKConfig.getPdfFilePath(filehash) : YKConfig
                .getLocalFilePath(filehash);
    }

    /**
     * The length must equal size or size + 32; with size 1000, lengths 1000 and 1032 pass and 1016
     * fails. An empty hash gives false.
     */
    public static boolean isLocalFileExist(String filehash, long size) {
        if (!TextUtils.isEmpty(filehash)) {
            String path = YKConfig.getLocalFilePath(filehash);
            File f = new File(path);
            return f.exists() && (f.length() == size || f.length() == size + 32);
        }
        return false;
    }

    /**
     * Same length rule as isLocalFileExist, but preview files pass at any length because their
     * path is the PDF cache, whose length is not compared.
     */
    public static boolean isCacheFileExist(String filehash, long size, String filename) {
        if (!TextUtils.isEmpty(filehash)) {
            String path = getFileCachePath(filehash, filename);
            File f = new File(path);
            return f.exists()
                    && (f.length() == size || f.length() == size + 32 || UtilFile.isPreviewFile(filename));
        }
        return false;
    }

    /**
     * Resumes paused downloads first, then looks up the download row for fullPath, reading column
     * 0 as id, 2 as original path, 5 as status and 10 as operation. Status 4 re-adds the task only
     * when the file at that path is missing or its length differs from size; status 5 always
     * deletes and re-adds it; any other status keeps the row and only lifts an operation of 0 to
     * the given value. Returns true only when an existing row was replaced; a brand-new task
     * returns false.
     */
    public static boolean dealDownloadFile(Context context, int mountId, String fullPath, String filehash, long size,
                                           int operation, String orgFileFullPath, int isSorg,
                                           DownloadRunnable.DownloadProgressListener downloadProgressListener) {
        if (GKApplication.getInstance().getDownloadStatus()) {// 恢复已暂停的下载任务
            GKApplication.getInstance().resumeDownloadTask();
            UtilDialog.showNormalToast(R.string.tip_downloading_is_resume);
        }
        Cursor cursor = NetManager.getInstance().getSpecialItem(context, fullPath, 0);
        if (cursor != null && cursor.moveToFirst()) {
            long localId = cursor.getLong(0);
            int dlStatus = cursor.getInt(5);
            String orgPath = cursor.getString(2);
            int localOperation = cursor.getInt(10);
            // Closed right after reading, before the NetManager calls below.
            cursor.close();

            if (dlStatus == 4) {
                File file = new File(orgPath);
                if (!file.exists() || file.length() != size) {
                    NetManager.getInstance().deleteSpecialItem(context, fullPath, isSorg);
                    NetManager.getInstance().addDownloadInfo(context, mountId, fullPath, filehash, size, operation,
                            isSorg, orgFileFullPath, downloadProgressListener);
                    return true;
                }
            } else if (dlStatus == 5) {
                NetManager.getInstance().deleteSpecialItem(context, fullPath, isSorg);
                NetManager.getInstance().addDownloadInfo(context, mountId, fullPath, filehash, size, operation,
                        isSorg, orgFileFullPath, downloadProgressListener);
                return true;
            } else {
                if (localOperation == 0) {// 如果是本地文件，本地文件的operation是0，传过来非0，设置成非0
                    NetManager.getInstance().updateOperation(context, localId, operation);
                }
            }
        } else {
            NetManager.getInstance().addDownloadInfo(context, mountId, fullPath, filehash, size, operation,
                    isSorg, orgFileFullPath, downloadProgressListener);

            // A cursor can be non-null yet empty; it is closed here, after the task is added.
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    // 将文件数据目录中现存的文件复制到打开缓存目录中
    public static void copyToOpenTempPath(String dstPath, String filehash,
                                          long size) throws FileOperationException {
        // Empty hash throws error code 1 and a missing hash-keyed source throws 101. The decrypt
        // or copy always runs, even when a correct open copy already exists.
        if (TextUtils.isEmpty(filehash)) {
            throw new FileOperationException(1);
        }

        File openFile = new File(dstPath);
        // 检测打开目录缓存
        if (openFile.exists()) {
            // Only a non-empty copy of the wrong length is deleted: with size 500, an existing
            // length of 480 is deleted, while 500 or 0 is left in place for the copy to write
            // over.
            if (openFile.length() > 0 && openFile.length() != size) {
                deleteFile(dstPath);
            }
        }

        String localPath = YKConfig.getLocalFilePath(filehash);
        File localFile = new File(localPath);
        if (!localFile.exists()) {
            throw new FileOperationException(101);
        }

        if (CacheEncryptHelper.getInstance().isEncryptedFile(localPath)) {
            CacheEncryptHelper.getInstance().decrypt(localFile, openFile);
        } else {
            UtilFile.copyFile(localFile, openFile);
        }
    }

    /**
     * Returns true when the hash's transfer temp file already exists (the stream is closed and
     * nothing is copied) or when the copy succeeds. It returns false for a null URI or for a
     * stream that cannot be opened, since open errors are swallowed.
     */
    public static boolean copyFileToTransferCache(Context context, Uri uri, String hash) {
        boolean result = false;
        if (uri != null) {
            InputStream in = null;
            if (URLUtil.isFileUrl(uri.toString())) {
                File file = new File(URLDecoder.decode(uri.getEncodedPath()));
                if (file.exists()) {
                    try {
                        in = new FileInputStream(file);
                    } catch (Exception e) {
                        in = null;
                    }
                }
            } else {
                try {
                    in = context.getContentResolver().openInputStream(uri);
                } catch (Exception e) {
                }
            }
            if (in != null) {
                String tempPath = YKConfig.getTransferTempPath(hash);
                File tempFile = new File(tempPath);
                if (tempFile.exists()) {
                    result = true;
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                } else {
                    result = UtilFile.copyFile(in, tempFile);
                }
            }
        }
        return result;
    }

    // localFile is either a plain path (no scheme) or a uri string
    public static boolean openLocalFile(Context context, String localFile, long size) {
        // A string with no scheme is treated as a path: missing files fail, and so do empty files
        // when size > 0 (an empty file with size 0 opens). Such paths become FileProvider or file
        // URIs by platform version. A string with a scheme is passed on unchecked. The result is
        // true whenever openFile is reached, whether or not an app handles it.
        Uri uri = Uri.parse(localFile);
        if (uri.getScheme() == null) {
            File file = new File(localFile);
            if (!file.exists() || (file.length() == 0 && size > 0)) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getResources().getString(
                        com.velvovik.library.R.string.file_provider_authorities), file);
            } else {
                uri = Uri.fromFile(file);
            }
        }

        String type = CustomApplication.getInstance().getFileMimeType(localFile);
        openFile(context, uri, type);

        return true;
    }

    /**
     * Dispatches on a substring of the MIME type; a null type becomes "" and goes to viewFile with
     * an empty type.
     */
    public static void openFile(Context context, Uri uri, String type) {
        if (uri != null) {

            if (type == null) {
                type = "";
            }

            if (type.contains("image/")) {
                viewImage(context, uri);
            } else if (type.contains("audio/")) {
                viewAudio(context, uri);
            } else if (type.contains("video/")) {
                viewVideo(context, uri);
            } else {
                viewFile(context, uri, type);
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the chooser; when no app can handle
     * the intent, a toast is shown instead of throwing.
     */
    private static void viewImage(Context context, Uri uri) {
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "image/*");

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(Intent.createChooser(intent, context.getText(R.string.title_open_image)));
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(context, R.string.no_way_to_open_image, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void viewAudio(Context context, Uri uri) {
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "audio/*");

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(Intent.createChooser(intent, context.getText(R.string.title_open_audio)));
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(context, R.string.no_way_to_open_audio, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void viewVideo(Context context, Uri uri) {
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "video/*");

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(Intent.createChooser(intent, context.getText(R.string.title_open_video)));
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(context, R.string.no_way_to_open_video, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Before launching, stores the file's last-modified time, its path and an outside-opened flag
     * in YKConfig, and grants both read and write permission on the URI.
     */
    private static void viewFile(Context context, Uri uri, String type) {
        DebugFlag.logInfo(TAG, "viewFile:" + uri.toString());
        if (uri != null) {
            String path = uri.getPath();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On N and later, every occurrence of "yk_file" is removed from the URI path
                // before it is used as a File path.
                path = path.replace("yk_file", "");
            }
            File file = new File(path);
            YKConfig.setFileModifyTime(context, file.lastModified());
            YKConfig.setFileModifyPath(context, path);
            YKConfig.setFileIsOutsideOpend(context, true);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            try {
                context.startActivity(Intent.createChooser(intent, context.getText(R.string.title_open_file)));
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(context, R.string.no_way_to_open_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shares a web page with title, description and a PNG thumbnail of bmp; bmp is recycled and
     * must not be used afterwards. isCircle picks the timeline scene, otherwise a chat session.
     * The return value of sendReq is not checked.
     */
    public static void shareToWeiXinWithSDK(Context context, String title, String msg, Bitmap bmp, String url,
                                            boolean isCircle) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msgObj = new WXMediaMessage(webpage);
        msgObj.title = title;
        msgObj.description = msg;
        msgObj.thumbData = bmpToByteArray(bmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msgObj;
        req.scene = isCircle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * Transaction id is the type followed by the current epoch milliseconds, for example "webpage"
     * plus the millis; a null type gives just the millis.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    /**
     * Key layout: device id bytes (platform default charset), then the account id bytes, then
     * actionIvByte, with the rest zero-filled. With 16 device bytes, 4 account bytes, 8 IV bytes
     * and keyLength 32, bytes 0-15, 16-19 and 20-27 are filled and 28-31 stay zero. keyLength must
     * cover the sum, or System.arraycopy throws.
     */
    public static byte[] generateCachePwd(byte[] actionIvByte, int keyLength) {
        byte[] keyBytes = new byte[keyLength];
        byte[] deviceBytes = Util.deviceUniqueId().getBytes();
        byte[] accountIdBytes = Util.intToByteArray(YKConfig.getAccountId(GKApplication.getInstance()));
        System.arraycopy(deviceBytes, 0, keyBytes, 0, deviceBytes.length);
        System.arraycopy(accountIdBytes, 0, keyBytes, deviceBytes.length, accountIdBytes.length);
        System.arraycopy(actionIvByte, 0, keyBytes, deviceBytes.length + accountIdBytes.length, actionIvByte.length);
        return keyBytes;
    }


    /**
     * Resolves the mount's enterprise id and builds the watermark for it.
     */
    public static String generateWaterMarkStringByMountId(int mountId) {
        int entId = MountDataBaseManager.getInstance().getEntIdFromMountId(mountId);
        return generateWaterMarkStringByEntId(entId);
    }


    /**
     * Builds lines of enterprise name (if non-empty), member name and the current formatted time,
     * each ending in a newline, so name "A" and member "B" give "A\nB\n<time>\n". For entId 0 the
     * member name comes from YKHttpEngine instead of entData. entData must not be null.
     */
    public static String generateWaterMarkStringByEntId(int entId) {
        EntData entData = MountDataBaseManager.getInstance().getEntDataFromEntId(entId);
        String entName = "";
        if (!TextUtils.isEmpty(entData.getEntName())) {
            entName = entData.getEntName() + "\n";
        }

        String memberName = "";
        if (!TextUtils.isEmpty(entData.getMemberName())) {
            memberName = entData.getMemberName() + "\n";
        }
        String cDate = Util.formateTime(Util.getUnixDateline()) + "\n";
        return entName + (entId == 0 ? YKHttpEngine.getInstance().getMemberName() + "\n" : memberName) + cDate;
    }

    /**
     * Formats the current time with the pattern from resources (default locale and time zone) and
     * appends ".jpg"; two calls within the same formatted unit return the same name.
     */
    public static String generateImageName() {
        long dateTaken = System.currentTimeMillis();
        Date date = new Date(dateTaken);
        SimpleDateFormat formatter = new SimpleDateFormat(CustomApplication.getInstance().getString(R.string.image_file_name_format));
        String title = formatter.format(date);
        return title + ".jpg";
    }

    /**
     * Delegates unchanged to Util.checkPermission.
     */
    public static boolean checkPermission(Activity activity, String[] permissions, int requestCode) {
        return Util.checkPermission(activity, permissions, requestCode);
    }

    /**
     * 缺少权限时由 fragment 申请，结果回到 fragment 的 onRequestPermissionsResult
     */
    public static boolean checkPermissionInFragment(android.support.v4.app.Fragment fragment, String[] permissions,
                                                    int requestCode) {
        // Only ungranted permissions are collected; if none are missing (including an empty array)
        // it returns true without any request, otherwise it requests just the missing ones and
        // returns false.
        java.util.ArrayList<String> need = new java.util.ArrayList<String>();
        for (String permission : permissions) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(fragment.getActivity(), permission)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                need.add(permission);
            }
        }
        if (need.isEmpty()) {
            return true;
        }
        fragment.requestPermissions(need.toArray(new String[need.size()]), requestCode);
        return false;
    }

    /**
     * 用其他应用发送本地文件
     */
    public static void send(Context context, String path) {
        // Builds an ACTION_SEND chooser with the file URI from UtilFile.getUri and a MIME type
        // from the path; FLAG_ACTIVITY_NEW_TASK lets it start from the worker threads above.
        File file = new File(path);
        Uri uri = UtilFile.getUri(file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(CustomApplication.getInstance().getFileMimeType(path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    /**
     * Compresses to PNG (lossless, so the quality value is ignored) and recycles only after
     * compressing, so the returned bytes are complete.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
