/*
 * Receives input box events: the mention character being typed, the last draft being cleared, and
 * each text change.
 */
package com.sellelor.library.im.listener;

/**
 * 输入框文本变化监听
 */
public interface OnInputTextChangeListener {

    /**
     * 输入了@字符
     */
    void onAtCharInput();

    /**
     * 清除上次的草稿
     */
    void onClearLastDraft();

    void onTextChange(CharSequence s);
}
