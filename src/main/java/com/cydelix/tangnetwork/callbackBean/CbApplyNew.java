package com.cydelix.tangnetwork.callbackBean;

/**
 * [申请试用账号]
 */
public class CbApplyNew extends CbHttpBase {
}
