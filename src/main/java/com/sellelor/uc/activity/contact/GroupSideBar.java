/*
 * An index bar for the group list that adds only constructors, so the letters, drawing and touch
 * handling of SideBar apply unchanged.
 */
package com.sellelor.uc.activity.contact;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 讨论组列表的字母索引条
 */
public class GroupSideBar extends SideBar {

    public GroupSideBar(Context context) {
        super(context);
    }

    public GroupSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupSideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
