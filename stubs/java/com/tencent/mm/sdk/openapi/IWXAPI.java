// Stands in for the old WeChat SDK's API handle (com.tencent.mm.sdk.openapi).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);
}
