/*
 * Login callback; after the base status check it parses RespLogin and, on success, stores the user
 * id and user name in CacheData.
 */
package com.cydelix.tangnetwork.callbackBean;

import com.cydelix.tangnetwork.http.CacheData;
import com.cydelix.tangnetwork.http.resp.RespLogin;

/**
 * [登录] 成功时缓存登录用户
 */
public class CbLogin extends CbHttpBase {
    private RespLogin respLogin;

    @Override
    public void onGetResponseString(String responseString) throws Exception {
        super.onGetResponseString(responseString);
        respLogin = RespLogin.parseJsonString(responseString);
        // A failed login leaves the cached user id and name unchanged.
        if (isSuccess() && respLogin != null) {
            CacheData.setLoginUserId(respLogin.getContents().getUserId());
            CacheData.setMyUserName(respLogin.getContents().getUserName());
        }
    }

    public RespLogin getRespLogin() {
        return respLogin;
    }
}
