/*
 * Supplies the swipe menu for list rows: each call to create adds a single delete item, 80dp wide,
 * as tall as the row, with a red background and a delete icon.
 */
package com.sellelor.tasksdk.ui.task;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.sellelor.external.swipe.listview.SwipeMenu;
import com.sellelor.external.swipe.listview.SwipeMenuCreator;
import com.sellelor.external.swipe.listview.SwipeMenuItem;
import com.sellelor.tasksdk.R;

public class FileListSwipeMenuCreator implements SwipeMenuCreator {

  private boolean readOnlyMode = false;
  private long curUserId;

  public FileListSwipeMenuCreator(long curUserId) {
    this.curUserId = curUserId;
  }

  public boolean isReadOnlyMode() {
    return readOnlyMode;
  }

  public void setReadOnlyMode(boolean readOnlyMode) {
    this.readOnlyMode = readOnlyMode;
  }

  @Override
  public void create(SwipeMenu menu, Object data) {
    //默认只有删除按钮
    int width = dp2px(menu.getContext(), 80);
    SwipeMenuItem deleteItem = new SwipeMenuItem(menu.getContext());
    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xD8, 0x68, 0x67)));
    deleteItem.setWidth(width);
    // MATCH_PARENT makes the button fill the row's height.
    deleteItem.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    deleteItem.setIcon(R.mipmap.ts_listview_swipe_delete);
    menu.addMenuItem(deleteItem);
  }

  /**
   * Scales dp by the display density and truncates to int; e.g. 80dp at density 2.0 gives 160px.
   */
  private static int dp2px(Context context, int dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }
}
