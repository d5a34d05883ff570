package com.cydelix.tangnetwork.callbackBean;

/**
 * [修改手机号]
 */
public class CbModifyByPhone extends CbHttpBase {
}
