package com.cydelix.tangnetwork.callbackBean;

/**
 * [重置密码]
 */
public class CbResetPassword extends CbHttpBase {
}
