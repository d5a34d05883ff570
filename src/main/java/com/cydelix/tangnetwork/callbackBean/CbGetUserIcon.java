package com.cydelix.tangnetwork.callbackBean;

/**
 * [获取用户头像]
 */
public class CbGetUserIcon extends CbHttpBase {
}
