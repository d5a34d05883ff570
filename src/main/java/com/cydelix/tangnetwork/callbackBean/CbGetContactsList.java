package com.cydelix.tangnetwork.callbackBean;

/**
 * [获取联系人列表]
 */
public class CbGetContactsList extends CbHttpBase {
}
