/*
 * Tints every icon in a menu with one color resource. Items without an icon are skipped.
 */
package com.velvovik.library.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

/**
 * 给菜单图标着色
 */
public class MenuColorizer {

    public static void colorMenu(Context context, Menu menu, int colorRes) {
        int color = context.getResources().getColor(colorRes);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                // mutate() gives this icon its own state, so the color filter does not spread to
                // other drawables loaded from the same resource.
                icon = icon.mutate();
                icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                item.setIcon(icon);
            }
        }
    }
}
