/*
 * Supplies list swipe menus that all get the same delete menu from SwipeMenuUtil, whatever the row
 * data is.
 */
package com.sellelor.uc.base.util;

import android.content.Context;

import com.sellelor.external.swipe.listview.SwipeMenu;
import com.sellelor.external.swipe.listview.SwipeMenuCreator;

/**
 * 列表项的滑动菜单：只有删除按钮（菜单序号0）
 */
public class ListViewSwipeMenuCreate implements SwipeMenuCreator {

    /**
     * Context handed to SwipeMenuUtil to build the menu.
     */
    private final Context context;

    public ListViewSwipeMenuCreate(Context context) {
        this.context = context;
    }

    @Override
    public void create(SwipeMenu menu, Object data) {
        SwipeMenuUtil.createDeleteMenu(context, menu);
    }
}
