/*
 * Receives a list position on click, and on selection together with its new state.
 */
package com.velvovik.library.data;

/**
 * 列表项点击与勾选
 */
public interface ItemDataSelectListener {

    void onItemClick(int position);

    void onCheckOnSelected(boolean selected, int position);
}
