package com.sellelor.library.im.listener;

/**
 * 按键事件监听
 */
public interface IOnKeyDownListener extends com.sellelor.uc.activity.IOnKeyDownListener {
}
