package com.cydelix.tangnetwork.callbackBean;

/**
 * [搜索联系人]
 */
public class CbGetSearchContacts extends CbHttpBase {
}
