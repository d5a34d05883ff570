/*
 * ListView whose SectionAdapter overload also installs the adapter as the item click listener.
 */
package com.velvovik.library.pinnedlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 显示 SectionAdapter 的列表
 */
public class HeaderListView extends ListView {

    public HeaderListView(Context context) {
        super(context);
    }

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(SectionAdapter adapter) {
        super.setAdapter(adapter);
        // Routes clicks to onRowItemClick; passing a plain ListAdapter picks ListView's overload,
        // which sets no listener.
        setOnItemClickListener(adapter);
    }
}
