package com.cydelix.tangnetwork.callbackBean;

/**
 * [上传通讯录]
 */
public class CbGetUploadAddressBook extends CbHttpBase {
}
