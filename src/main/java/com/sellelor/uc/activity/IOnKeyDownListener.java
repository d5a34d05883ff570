/*
 * Callback for key presses that receives the key code and the KeyEvent and returns a boolean.
 */
package com.sellelor.uc.activity;

import android.view.KeyEvent;

/**
 * 按键事件监听
 */
public interface IOnKeyDownListener {
    boolean onKeyDown(int keyCode, KeyEvent event);
}
