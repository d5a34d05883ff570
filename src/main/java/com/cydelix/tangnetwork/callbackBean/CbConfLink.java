package com.cydelix.tangnetwork.callbackBean;

/**
 * [获取会议链接]
 */
public class CbConfLink extends CbHttpBase {
}
