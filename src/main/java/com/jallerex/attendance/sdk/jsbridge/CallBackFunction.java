/*
 * Carries one JsonResult from a native handler back to the waiting page callback.
 */
package com.jallerex.attendance.sdk.jsbridge;

/**
 * 把结果回传给H5的回调
 */
public interface CallBackFunction<T> {
    void onCallBack(JsonResult<T> result);
}
