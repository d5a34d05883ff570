package com.cydelix.tangnetwork.callbackBean;

/**
 * [获取企业通讯录节点]
 */
public class CbGetEnterpriseContacts extends CbHttpBase {
}
