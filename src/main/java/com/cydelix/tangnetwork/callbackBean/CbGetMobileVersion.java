/*
 * Callback for the mobile client version request; after the base status check it parses the full
 * response into RespMobileVersion.
 */
package com.cydelix.tangnetwork.callbackBean;

import com.cydelix.tangnetwork.http.resp.RespMobileVersion;

/**
 * [获取手机客户端版本]
 */
public class CbGetMobileVersion extends CbHttpBase {
    private RespMobileVersion mMobileVersion;

    @Override
    public void onGetResponseString(String responseString) throws Exception {
        super.onGetResponseString(responseString);
        // This parse also runs when the status reports failure; check isSuccess before relying on
        // the result.
        mMobileVersion = RespMobileVersion.parseJsonString(responseString);
    }

    public RespMobileVersion getMobileVersion() {
        return mMobileVersion;
    }
}
