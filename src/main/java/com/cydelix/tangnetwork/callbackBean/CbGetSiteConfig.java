/*
 * Callback for the site configuration request; after the base status check it parses the full
 * response into RespSiteConfig, which the getter returns.
 */
package com.cydelix.tangnetwork.callbackBean;

import com.cydelix.tangnetwork.http.resp.RespSiteConfig;

/**
 * [获取站点配置]
 */
public class CbGetSiteConfig extends CbHttpBase {
    private RespSiteConfig mSiteConfig;

    @Override
    public void onGetResponseString(String responseString) throws Exception {
        super.onGetResponseString(responseString);
        mSiteConfig = RespSiteConfig.parseJsonString(responseString);
    }

    public RespSiteConfig getSiteConfig() {
        return mSiteConfig;
    }
}
