package com.cydelix.tangnetwork.callbackBean;

/**
 * [预约会议]
 */
public class CbGetStartArrange extends CbHttpBase {
}
