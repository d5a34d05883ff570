package com.cydelix.tangnetwork.callbackBean;

/**
 * [获取会议信息]
 */
public class CbMeetingInfo extends CbHttpBase {
}
