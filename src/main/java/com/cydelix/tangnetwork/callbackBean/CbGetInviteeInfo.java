package com.cydelix.tangnetwork.callbackBean;

/**
 * [获取会议被邀请人]
 */
public class CbGetInviteeInfo extends CbHttpBase {
}
