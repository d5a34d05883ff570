/*
 * Fills a SwipeMenu with fixed-style buttons for the session list: a grey top button, a red delete
 * button, or both. Each builder appends to the given menu, so on a menu that already has items the
 * new buttons come after them.
 */
package com.sellelor.uc.base.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.sellelor.external.swipe.listview.SwipeMenu;
import com.sellelor.external.swipe.listview.SwipeMenuItem;
import com.sellelor.uc.R;

/**
 * 会话列表滑动菜单绘制处理工具
 */
public class SwipeMenuUtil {
	/**
	 * Converted from 80 dp once, when the class first loads, and shared by every button, so all
	 * buttons have the same pixel width.
	 */
	private static int width = DimenUtil.dp2px(80);

	/**
	 * 创建会话列表普通滑动菜单（置顶、删除）
	 */
	public static void createCommonMenu(Context context, SwipeMenu menu) {
		// top button
		SwipeMenuItem topMenu = new SwipeMenuItem(context);
		topMenu.setBackground(new ColorDrawable(Color.rgb(0xC3, 0xC3, 0xC3)));
		topMenu.setWidth(width);
		topMenu.setHeight(-1);
		topMenu.setIcon(R.drawable.session_swipe_top);
		// Added before the delete item, so in the two-button menu the top button comes first.
		menu.addMenuItem(topMenu);

		// delete button
		SwipeMenuItem deleteItem = new SwipeMenuItem(context);
		deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x68, 0x68)));
		deleteItem.setWidth(width);
		deleteItem.setHeight(-1);
		deleteItem.setIcon(R.drawable.listview_swipe_delete);
		menu.addMenuItem(deleteItem);
	}

	/**
	 * 创建会话列表仅包含置顶按钮的滑动菜单
	 */
	public static void createOnlyTopMenu(Context context, SwipeMenu menu) {
		// top button
		SwipeMenuItem topMenu = new SwipeMenuItem(context);
		// Same colour, size and icon as the top button in createCommonMenu; change both together
		// to keep the menus alike.
		topMenu.setBackground(new ColorDrawable(Color.rgb(0xC3, 0xC3, 0xC3)));
		topMenu.setWidth(width);
		topMenu.setHeight(-1);
		topMenu.setIcon(R.drawable.session_swipe_top);
		menu.addMenuItem(topMenu);
	}

	/**
	 * 创建会话列表仅包含删除按钮的滑动菜单
	 */
	public static void createDeleteMenu(Context context, SwipeMenu menu) {
		// delete button
		SwipeMenuItem deleteItem = new SwipeMenuItem(context);
		// Same styling as the delete button in createCommonMenu.
		deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x68, 0x68)));
		deleteItem.setWidth(width);
		deleteItem.setHeight(-1);
		deleteItem.setIcon(R.drawable.listview_swipe_delete);
		menu.addMenuItem(deleteItem);
	}
}
