/*
 * Callback with no arguments and no return value.
 */
package com.velvovik.library.callback;

public interface CallBack {
    void call();
}
