package com.cydelix.tangmeeting.rxbus.event;

/**
 * 关闭申请正式账号提示
 */
public class AccountApplyTipCloseEvent {
}
