package com.cydelix.tangnetwork.callbackBean;

/**
 * [注销]
 */
public class CbLogout extends CbHttpBase {
}
