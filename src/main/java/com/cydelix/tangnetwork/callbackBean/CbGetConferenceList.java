package com.cydelix.tangnetwork.callbackBean;

/**
 * [获取会议列表]
 */
public class CbGetConferenceList extends CbHttpBase {
}
