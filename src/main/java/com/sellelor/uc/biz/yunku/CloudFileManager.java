/*
 * Serves as the app's single entry point to the embedded cloud-drive SDK. It starts token
 * authorization, keeps whether it succeeded along with the last error code, and wraps the SDK's
 * browse, preview, upload, download and query calls. The authorization state is written through
 * setIsAuthrized, by CloudAuthenticatorListener after a token exchange and by logout, and is read
 * by the entry methods. Most of those, when not yet authorized, start initAuthentication on a
 * background thread and then call the SDK at once without waiting for the result.
 * onFilelinkClicked turns a shared link into a preview.
 */
package com.sellelor.uc.biz.yunku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.settings.AuthTokenInfo;
import com.sellelor.uc.biz.settings.UserInfo;
import com.velvovik.library.ILog;
import com.velvovik.library.INotify;
import com.velvovik.library.callback.CallBack;
import com.velvovik.library.imageutils.IImage;
import com.velvovik.yunku.embed.activitys.LibraryListActivity;
import com.velvovik.yunku.embed.activitys.SettingActivity;
import com.velvovik.yunku.embed.authenticator.Authenticator;
import com.velvovik.yunku.embed.manager.ConfigHelper;
import com.velvovik.yunku.embed.manager.FileDataManager;
import com.velvovik.yunku.embed.manager.FileOperationManger;
import com.velvovik.yunku.embed.manager.LibraryManager;
import com.velvovik.yunku.embed.manager.NotifyListenerManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class CloudFileManager {
    private static final String TAG = "CloudFileManager";

    public static final String cloudFileUrl = "http://cloudfile.example";
    /**授权相关变量**/
    // 是否已经通过授权
    private boolean isAuthrized;
    /**
     * Holds the last code passed to setIsAuthrized: the SDK result code after an exchange, or 0
     * after logout. hasPermission reads it when not authorized.
     */
    private int authErrorCode;

    /**
     * One instance of each SDK callback lives as long as the manager. CloudAuthenticatorListener
     * registers the notify and avatar ones with the SDK after a successful exchange, and authorize
     * registers the log one.
     */
    private Authenticator.AuthenticatorListener authListener = new CloudAuthenticatorListener();
    private INotify notifyListener = new CloudNotifyListener();
    private ILog logListener = new CloudLogListener();
    private IImage avatarListener = new CloudAvatarListener();


    /**
     * Holder idiom: the manager is built when getInstance first touches InstanceHolder, and JVM
     * class initialization makes that creation happen once even across threads.
     */
    private static class InstanceHolder {
        private static CloudFileManager instance = new CloudFileManager();
    }

    public static CloudFileManager getInstance() {
        return InstanceHolder.instance;
    }

    /**authorize by token**/
    public void authorize(AuthTokenInfo authToken) {
        if (authToken == null) {
            LogUtil.w(TAG, "authorize->Invalid param null");
            return;
        }
        boolean debugMode = Constants.isTestEnv();
        ConfigHelper.setDebugMode(debugMode);
        NotifyListenerManager.getInstance().setLogListener(getInstance().getLogListener());
        String token = CloudFileUtil.getYunkuToken(authToken);
        Authenticator.getInstance().exchangeToken(token, authListener);
        LogUtil.i(TAG, "authorize->exchangeToken, debugMode: %b", debugMode);
    }

    /**
     * 帐号密码授权
     */
    public void authorizeWithAccount() {
        LogUtil.i(TAG, "authorizeWithAccount->demo");
    }

    /**
     * Starting authentication does not block, so the activity opens immediately, possibly before
     * authorization completes.
     */
    public void viewLibrary(Context context) {
        if (!isAuthrized()) {
            LogUtil.i(TAG, "previewFile->cloud library not authrized, try authrize first");
            initAuthentication();
        }
        Intent intent = new Intent(context, LibraryListActivity.class);
        context.startActivity(intent);
        LogUtil.i(TAG, "viewLibrary->show yunku root directory");
    }

    public void viewSettings(Context context) {
        if (!isAuthrized()) {
            LogUtil.i(TAG, "previewFile->cloud library not authrized, try authrize first");
            initAuthentication();
        }
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
        LogUtil.i(TAG, "viewSettings->show yunku settings");
    }

    public void selectFile(Activity activity) {
        if (!isAuthrized()) {
            LogUtil.i(TAG, "previewFile->cloud library not authrized, try authrize first");
            initAuthentication();
        }
        FileOperationManger.getInstance().selectFile(activity);
        LogUtil.i(TAG, "selectFile->select file from yunku");
    }

    /**查看网盘的文件列表**/
    public void viewLibrary(Context context, int mountId) {
        if (!isAuthrized()) {
            LogUtil.i(TAG, "previewFile->cloud library not authrized, try authrize first");
            initAuthentication();
        }
        LibraryManager.getInstance().viewLibrary(context, mountId, null);
        LogUtil.i(TAG, "viewLibrary->show library: %d", mountId);
    }

    public void viewLibrary(Context context, int mountId, String hash) {
        if (!isAuthrized()) {
            LogUtil.i(TAG, "previewFile->cloud library not authrized, try authrize first");
            initAuthentication();
        }
        LibraryManager.getInstance().viewLibrary(context, mountId, hash);
        LogUtil.i(TAG, "viewLibrary->show library, [mountId = %d, hash = %s]", mountId, hash);
    }

    /**单个文件操作**/
    public void previewFile(Context context, String fileJson) {
        if (!checkUserPermission(context)) {
            return;
        }
        if (!isAuthrized()) {
            LogUtil.i(TAG, "previewFile->cloud library not authrized, try authrize first");
            initAuthentication();
        }
        FileOperationManger.getInstance().previewFile(context, fileJson);
        LogUtil.i(TAG, "previewFile->fileJson: %s", fileJson);
    }


    /**
     * The authorization check runs before the null check, so a null Uri can still start
     * authentication. The single Uri is wrapped in a one-item list and handled by
     * saveFilesFromLocal.
     */
    public void saveFileFromLocal(Context context, Uri file) {
        if (!isAuthrized()) {
            LogUtil.i(TAG, "saveFileFromLocal->cloud library not authrized, try authrize first");
            initAuthentication();
        }
        if (file == null) {
            LogUtil.e(TAG, "saveFileFromLocal->Invalid param null");
            return;
        }
        ArrayList<Uri> fileList = new ArrayList<>(1);
        fileList.add(file);
        saveFilesFromLocal(context, fileList);
        LogUtil.i(TAG, "saveFileFromLocal->file: %s", file);
    }

    /**
     * Has no authorization check of its own. saveFileToYunku receives one Bundle, and the three
     * callers differ only in its keys: "upload_uris" here, "link" with "filename" in
     * saveFileByLink, and "filehash", "filesize" and "filename" in saveFileFromYunku.
     */
    public void saveFilesFromLocal(Context context, ArrayList<Uri> fileList) {
        if (fileList == null || fileList.size() <= 0) {
            LogUtil.e(TAG, "saveFilesFromLocal->Invalid param null or empty");
            return;
        }
        Bundle args = new Bundle();
        args.putParcelableArrayList("upload_uris", fileList);
        FileOperationManger.getInstance().saveFileToYunku(context, args);
        LogUtil.i(TAG, "saveFileFromLocal->save file count: %d", fileList.size());
    }

    public void saveFileByLink(Context context, String fileUrl, String fileName) {
        if (!isAuthrized()) {
            LogUtil.i(TAG, "saveFileFromLocal->cloud library not authrized, try authrize first");
            initAuthentication();
        }
        Bundle args = new Bundle();
        args.putString("link", fileUrl);
        args.putString("filename", fileName);
        FileOperationManger.getInstance().saveFileToYunku(context, args);
        LogUtil.i(TAG, "saveFileByLink->fileUrl: %s, fileName: %s", fileUrl, fileName);
    }

    public void saveFileFromYunku(Context context, String fileHash, long fileSize, String fileName) {
        if (!isAuthrized()) {
            LogUtil.i(TAG, "saveFileFromLocal->cloud library not authrized, try authrize first");
            initAuthentication();
        }
        Bundle args = new Bundle();
        args.putString("filehash", fileHash);
        args.putLong("filesize", fileSize);
        args.putString("filename", fileName);
        FileOperationManger.getInstance().saveFileToYunku(context, args);
        LogUtil.i(TAG, "saveFileFromYunku->hash: %s, fileSize: %d, fileName: %s", fileHash, fileSize, fileName);
    }

    /**获取网盘返回信息**/
    public String getFileInfo(String fileHash, int mountId) {
        if (!isAuthrized()) {
            LogUtil.i(TAG, "saveFileFromLocal->cloud library not authrized, try authrize first");
            initAuthentication();
        }
        LogUtil.i(TAG, "getFileInfo->hash: %s, mountId: %d", fileHash, mountId);
        String result = FileDataManager.getInstance().getFileInfo(fileHash, mountId);
        LogUtil.i(TAG, "getFileInfo->result: %s", result);
        return result;
    }

    public String getMountInfo(int mountId) {
        if (!isAuthrized()) {
            LogUtil.i(TAG, "saveFileFromLocal->cloud library not authrized, try authrize first");
            initAuthentication();
        }
        LogUtil.i(TAG, "getMountInfo->mountId = %d", mountId);
        String result = LibraryManager.getInstance().getMountDataByMountId(mountId);
        LogUtil.i(TAG, "getMountInfo->result: %s", result);
        return result;
    }

    /**
     * Returns the SDK's answer for the given file JSON as a string, unparsed.
     */
    public String checkPermission(String fileJson) {
        if (!isAuthrized()) {
            LogUtil.i(TAG, "saveFileFromLocal->cloud library not authrized, try authrize first");
            initAuthentication();
        }
        LogUtil.i(TAG, "checkPermission->start, fileJson:%s", fileJson);
        String result = FileDataManager.getInstance().checkFilePermission(fileJson);
        LogUtil.i(TAG, "checkPermission->end result:%s", result);
        return result;
    }

    /**
     * A null activity returns before any authorization attempt.
     */
    public void createLibrary(Activity activity) {
        if (activity == null) {
            LogUtil.w(TAG, "createLibrary->invalid param of activity null");
            return;
        }
        if (!isAuthrized()) {
            LogUtil.i(TAG, "saveFileFromLocal->cloud library not authrized, try authrize first");
            initAuthentication();
        }
        LibraryManager.getInstance().createLibrary(activity); // 跳转创建库界面
        LogUtil.i(TAG, "createLibrary->end");
    }

    /**
     * The SDK callback only logs. The local flag is cleared right away, not when logout completes,
     * and the error code is reset to 0, which is AUTH_SUCCESS.
     */
    public void logout(Context context) {
        Authenticator.getInstance().logOut(context, new CallBack() {
            @Override
            public void call() {
                LogUtil.i(TAG, "logout->yunku logout success");
            }
        });
        setIsAuthrized(false, 0);
    }

    public Authenticator.AuthenticatorListener getAuthListener() {
        return authListener;
    }

    public INotify getNotifyListener() {
        return notifyListener;
    }

    public ILog getLogListener() {
        return logListener;
    }

    public IImage getAvatarListener() {
        return avatarListener;
    }

    public boolean isAuthrized() {
        return isAuthrized;
    }

    /**
     * Called by CloudAuthenticatorListener with the exchange result and by logout; both values are
     * replaced together.
     */
    public void setIsAuthrized(boolean isAuthrized, int authErrorCode) {
        LogUtil.i(TAG, "setIsAuthrized->%b, authErrorCode = %d", isAuthrized, authErrorCode);
        this.isAuthrized = isAuthrized;
        this.authErrorCode = authErrorCode;
    }

    public int getAuthErrorCode() {
        return this.authErrorCode;
    }

    /**
     * Broader than isAuthrized. When not authorized it still returns true for code 0 (the initial
     * value and the logout value) and for 401144, which CloudAuthenticatorListener answers with a
     * new authentication. Codes 401141 to 401143 and any other code give false; for example, a
     * failure with 401142 returns false.
     */
    public boolean hasPermission() {
        boolean permission;
        if (isAuthrized()) {
            permission = true;
        } else {
            switch (authErrorCode) {
                case CloudConstants.AUTH_SUCCESS:
                case CloudConstants.AUTH_ERRORCODE_401144:
                    permission = true;
                    break;

                case CloudConstants.AUTH_ERRORCODE_401141:
                case CloudConstants.AUTH_ERRORCODE_401142:
                case CloudConstants.AUTH_ERRORCODE_401143:
                default:
                    permission = false;
                    break;
            }
        }
        return permission;
    }

    /**
     * True only when the signed-in user exists, its config allows the cloud, and authorization
     * succeeded; canShowCloudEntry drops the last condition.
     */
    public boolean isAvailable() {
        boolean isAvailable = false;
        // 判断当前用户是否有使用产品包，决定是否设置云库的UI变化
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if (user != null && user.config != null && user.config.canUseCloud()) {
            // 是否已授权，决定是否做初始化鉴权工作
            isAvailable = isAuthrized();
        }
        return isAvailable;
    }

    public boolean canShowCloudEntry() {
        boolean canShowCloudEntry = false;
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if (user != null && user.config != null) {
            canShowCloudEntry = user.config.canUseCloud();
        }
        return canShowCloudEntry;
    }

    /**
     * Runs initAuthorizeToken on the app's thread pool and returns at once, so callers continue
     * before any token is ready and get no completion signal.
     */
    public void initAuthentication() {
        ThreadPool.executeAsyncTask(new Runnable(){
            @Override
            public void run() {
                AppFactory.getUserMgr().initAuthorizeToken();
            }
        });
    }

    /**
     * Makes no authorization or permission check and passes the listener straight to the SDK.
     */
    public void downloadFile(Activity context, String fileJson, final FileOperationManger.CompleteListener listener) {
        LogUtil.i(TAG, "downloadFile->fileJson: %s", fileJson);
        FileOperationManger.getInstance().downloadFile(context, fileJson, listener);
    }


    /**判断用户是否有云库的使用权限**/
    public boolean checkUserPermission(Context context) {
        return isAvailable();
    }

    /*网盘链接预览*/
    public boolean onFilelinkClicked(Context context, String url) {
        int index = url.indexOf("?");
        if(index == -1 || index >= url.length() - 1) {
            return false;
        }
        String paraStr = url.substring(index + 1);
        String act = null;
        String data = null;
        String[] arrayStr = paraStr.split("&");
        if(arrayStr == null || arrayStr.length <= 0) {
            return false;
        }
        // A later act or data parameter overwrites an earlier one, and parameters with empty
        // values such as "act=" are skipped.
        for(String para:arrayStr) {
            if(para.startsWith("act=") && para.length() > 4) {
                act = para.substring(4);
            }else if(para.startsWith("data=") && para.length() > 5) {
                data = para.substring(5);
                byte[] bytes;
                // Invalid Base64, or a malformed percent-escape below, stops parsing and returns
                // false.
                try {
                    bytes = Base64.decode(data, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return false;
                }
                if(bytes != null) {
                    try {
                        data = new String(bytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    data = URLDecoder.decode(data, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        // act is compared case-insensitively. true is returned once previewFile is called, even if
        // previewFile then returns early for lack of permission.
        if(act == null || !act.equalsIgnoreCase("cloudFileDownload") || data == null) {
            return false;
        }
        previewFile(context, data);
        return true;
    }
}
