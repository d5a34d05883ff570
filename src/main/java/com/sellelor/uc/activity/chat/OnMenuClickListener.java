/*
 * Single callback that receives the dialog and the identifier of the chosen item.
 */
package com.sellelor.uc.activity.chat;

import android.app.Dialog;

/**
 * 菜单对话框的菜单项点击监听，menuId为菜单项的字符串资源id
 */
public interface OnMenuClickListener {
    void onClick(Dialog dialog, int menuId);
}
