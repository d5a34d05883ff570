package com.cydelix.tangnetwork.callbackBean;

/**
 * [通过邮箱重置密码]
 */
public class CbResetByEmail extends CbHttpBase {
}
