package com.cydelix.tangnetwork.callbackBean;

/**
 * [取消预约会议]
 */
public class CbCancelReservConf extends CbHttpBase {
}
