/*
 * Exposes the base library's HorizontalListView in this package, forwarding its context and
 * context-plus-attributes constructors.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 横向列表，同基础库的HorizontalListView
 */
public class HorizontalListView extends com.sellelor.base.widget.HorizontalListView {

    public HorizontalListView(Context context) {
        super(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
