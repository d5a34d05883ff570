/*
 * Holds one menu row's title and an icon resolved from a drawable resource id at construction; an
 * unknown id makes getDrawable throw.
 */
package com.velvovik.library.mypopwindow;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 弹出菜单的一项：文字与图标
 */
public class TopActionItem {

    public final CharSequence mTitle;
    public final Drawable mDrawable;

    public TopActionItem(Context context, CharSequence title, int drawableId) {
        mTitle = title;
        mDrawable = context.getResources().getDrawable(drawableId);
    }
}
