/*
 * Receives the cloud SDK's token-exchange result, records it in the CloudFileManager singleton,
 * and reacts to it. On success it starts the SDK services and registers the manager's notify and
 * avatar handlers. On the expiry code it may mark the stored token expired and starts
 * authentication again. Every result ends in an app broadcast, sent after the manager's flag is
 * updated so receivers see the new state.
 */
package com.sellelor.uc.biz.yunku;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.biz.settings.UserInfo;
import com.velvovik.yunku.embed.authenticator.Authenticator;
import com.velvovik.yunku.embed.manager.NotifyListenerManager;
import com.velvovik.yunku.embed.manager.ServiceManager;

public class CloudAuthenticatorListener implements Authenticator.AuthenticatorListener {
    private static final String TAG = "CloudAuthenticatorListener";

    @Override
    public void onAuthenticate(int code, String msg) {
        LogUtil.i(TAG, "onAuthenticate->code = %d, msg = %s", code, msg);
        if (code == CloudConstants.AUTH_SUCCESS) {
            /**授权成功**/
            CloudFileManager.getInstance().setIsAuthrized(true, code);
            //授权成功后启动网盘服务并注册监听
            processAuthSuccess();
            LogUtil.i(TAG, "onAuthenticate->token authorize success");
        } else {
            CloudFileManager.getInstance().setIsAuthrized(false, code);
            //授权失败后做相应处理
            processAuthError(code);
            LogUtil.i(TAG, "onAuthenticate->token authorize failure");
        }

        BroadcastUtil.sendCloudAuthBroadcast();
    }

    private void processAuthSuccess() {
        // Services start before the listeners are registered; the listeners are the manager's
        // single field instances, so a repeated success registers the same objects again.
        ServiceManager.getInstance().startAllService(MyApplication.getInstance());
        NotifyListenerManager.getInstance().setNotifyListener(CloudFileManager.getInstance().getNotifyListener());
        NotifyListenerManager.getInstance().setImageFetcher(CloudFileManager.getInstance().getAvatarListener());
    }

    private void processAuthError(int code) {
        switch (code) {
            // These three codes need no action here; they differ only in the message
            // CloudConstants.getErrorMessage gives them.
            case CloudConstants.AUTH_ERRORCODE_401141:
            case CloudConstants.AUTH_ERRORCODE_401142:
            case CloudConstants.AUTH_ERRORCODE_401143:
                break;
            case CloudConstants.AUTH_ERRORCODE_401144: // 授权过期
                UserInfo user = MyApplication.getInstance().getUserInfo();
                // A token refreshed just before this failure is left unmarked, while an older
                // token is flagged expired; in both cases initAuthentication re-runs the token
                // setup on a background thread.
                if (user != null && user.authToken != null) {
                    // 记录未过期但授权失败的情况
                    if (!user.authToken.isJustRefreshed()) {
                        user.authToken.setAlreadyExpired(true);
                    }
                }
                CloudFileManager.getInstance().initAuthentication();
                break;
            default:
                break;
        }
    }


}
