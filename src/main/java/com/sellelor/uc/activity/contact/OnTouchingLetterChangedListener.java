/*
 * Callback that SideBar invokes with the touched letter, or with an empty string when the top
 * entry is touched.
 */
package com.sellelor.uc.activity.contact;

/**
 * 字母索引条的触摸字母变化监听，空字符串表示回到顶部
 */
public interface OnTouchingLetterChangedListener {
    void onTouchingLetterChanged(String s);
}
