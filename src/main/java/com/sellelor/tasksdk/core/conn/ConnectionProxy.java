/*
 * Sends requests through UCConnection and looks at the reply code. On 14444 it relogs in through
 * UserService. When the relogin succeeds, it rebuilds the request headers and sends the same
 * request once more. Logout and authorize URLs skip this step, and whatever the retry returns is
 * passed back without another check.
 */
package com.sellelor.tasksdk.core.conn;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.service.impl.UserService;
import com.sellelor.tasksdk.net.UCConnection;
import com.sellelor.tasksdk.net.UCRequest;
import com.sellelor.tasksdk.util.HttpUtil;

import org.json.JSONObject;

/**
 * Task云的统一请求入口，便于登录会话超时的统一处理
 */
public class ConnectionProxy {

    private static final String TAG = ConnectionProxy.class.getSimpleName();

    private ConnectionProxy() {

    }

    public static ConnectionProxy instance() {
        return InstanceHolder.instance;
    }

    public JSONObject sendCommonRequest(UCRequest request) {
        JSONObject response = UCConnection.getInstance().sendCommonRequest(request);
        // optInt gives 0 when "code" is missing, so such replies pass through untouched.
        int resultCode = response.optInt("code");
        switch (resultCode) {
            case 14444:
                // 会话超时，重新登录后再次请求
                response = processSessionTimeout(request, response);
                break;
            default:
                // nothing to do
                break;
        }
        return response;
    }

    private JSONObject processSessionTimeout(UCRequest lastRequest, JSONObject lastResponse) {

        // A timed-out logout or authorize request gets its first reply back unchanged, with no
        // relogin.
        if (lastRequest.getUrl().contains("/user/logout") ||
                lastRequest.getUrl().contains("/user/authorize")) {
            // 登出或授权请求，不经过重登录处理
            return lastResponse;
        }

        // The cast requires the factory's user service to be this UserService implementation; any
        // other type fails with ClassCastException.
        UserService userService = (UserService) ServiceFactory.instance().getUserService();
        boolean reloginResult = userService.nReLogin();
        if (!reloginResult) {
            LogUtil.w(TAG, "relogin failed, return before response");
        } else {
            LogUtil.i(TAG, "relogin success , resend request: %s", lastRequest.getUrl());
            // 重新登录成功后，更新请求的头信息中的sessionid
            lastRequest.setHeaderList(HttpUtil.getHeaderList());
            // 重新再发送一次请求
            lastResponse = UCConnection.getInstance().sendCommonRequest(lastRequest);
        }

        return lastResponse;
    }

    private static class InstanceHolder {
        private static final ConnectionProxy instance = new ConnectionProxy();
    }
}
