/*
 * Callback for the user-info request; on a success status it parses only the result part of the
 * response into UserInfo.
 */
package com.cydelix.tangnetwork.callbackBean;

import com.cydelix.tangnetwork.http.HttpBaseData;
import com.cydelix.tangnetwork.http.resp.bean.UserInfo;

/**
 * [获取用户信息]
 */
public class CbGetUserInfo extends CbHttpBase {
    private UserInfo userInfo;

    @Override
    public void onGetResponseString(String responseString) throws Exception {
        super.onGetResponseString(responseString);
        HttpBaseData data = HttpBaseData.parseJsonString(responseString);
        // userInfo stays null when the status is an error, when the response cannot be parsed, or
        // when it has no result.
        if (isSuccess() && data != null && data.result != null) {
            userInfo = UserInfo.parseJsonString(data.result);
        }
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
