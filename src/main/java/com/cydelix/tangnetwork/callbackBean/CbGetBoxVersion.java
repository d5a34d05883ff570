/*
 * Callback for the box-version request; after the base status check it parses the whole response
 * into RespBoxVersion, which the getter returns.
 */
package com.cydelix.tangnetwork.callbackBean;

import com.cydelix.tangnetwork.http.resp.RespBoxVersion;

/**
 * [获取盒子版本]
 */
public class CbGetBoxVersion extends CbHttpBase {
    private RespBoxVersion mBoxVersion;

    @Override
    public void onGetResponseString(String responseString) throws Exception {
        super.onGetResponseString(responseString);
        mBoxVersion = RespBoxVersion.parseJsonString(responseString);
    }

    public RespBoxVersion getBoxVersion() {
        return mBoxVersion;
    }
}
