/*
 * Single-method callback through which a bridge handler, or the page's reply, hands back its
 * result as a string.
 */
package com.sellelor.uc.jsbridge;

/**
 * 回传给网页的回调
 */
public interface CallBackFunction {

    void onCallBack(String data);
}
