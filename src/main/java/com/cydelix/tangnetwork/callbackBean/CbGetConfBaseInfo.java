package com.cydelix.tangnetwork.callbackBean;

/**
 * [获取会议基本信息]
 */
public class CbGetConfBaseInfo extends CbHttpBase {
}
