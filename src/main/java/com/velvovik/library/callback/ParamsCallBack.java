/*
 * Callback that passes one untyped Object to the implementer.
 */
package com.velvovik.library.callback;

public interface ParamsCallBack {
    void callBack(Object obj);
}
