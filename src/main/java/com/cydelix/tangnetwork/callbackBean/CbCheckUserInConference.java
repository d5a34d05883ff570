package com.cydelix.tangnetwork.callbackBean;

/**
 * [查询用户是否在会议中]
 */
public class CbCheckUserInConference extends CbHttpBase {
}
