package com.cydelix.tangnetwork.callbackBean;

/**
 * [查询盒子账号状态]
 */
public class CbBoxAccountStatus extends CbHttpBase {
}
