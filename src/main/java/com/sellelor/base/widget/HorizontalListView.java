/*
 * Lays out adapter views side by side in a LinearLayout inside a horizontal scroll view. Every
 * child is rebuilt whenever the adapter is set or reports a change. The DataSetObserver stays
 * registered only on the current adapter, old children are reused by position as convertViews, and
 * item clicks go to an AdapterView.OnItemClickListener. By default the view scrolls to the right
 * end after each rebuild.
 */
package com.sellelor.base.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 横向排列的列表，按适配器的数据生成条目
 */
public class HorizontalListView extends HorizontalScrollView {

    private final LinearLayout container;
    private ListAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * True by default, so each rebuild jumps to the last item unless this is turned off.
     */
    private boolean autoScrollToRight = true;

    /**
     * Both change and invalidation rebuild every item; there is no partial update.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshItems();
        }

        @Override
        public void onInvalidated() {
            refreshItems();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregisters from the old adapter so its later changes no longer rebuild this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        refreshItems();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    /**
     * 数据变化后是否自动滚动到最右端
     */
    public void setAutoScrollToRight(boolean autoScrollToRight) {
        this.autoScrollToRight = autoScrollToRight;
    }

    private void refreshItems() {
        int oldCount = container.getChildCount();
        // Old children are collected before removeAllViews so they can be handed back to the
        // adapter as convertViews.
        View[] oldViews = new View[oldCount];
        for (int i = 0; i < oldCount; i++) {
            oldViews[i] = container.getChildAt(i);
        }
        container.removeAllViews();
        if (adapter == null) {
            // A null adapter leaves the list empty.
            return;
        }
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Reuse is by index only, with no view-type check: position i gets whatever view sat
            // at i before.
            View convertView = i < oldCount ? oldViews[i] : null;
            final View child = adapter.getView(i, convertView, container);
            final int position = i;
            // This replaces any click listener the adapter set on the child view.
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // The parent argument is null because this is not an AdapterView; the item
                        // id is read from the adapter when the click happens.
                        onItemClickListener.onItemClick(null, child, position, adapter.getItemId(position));
                    }
                }
            });
            container.addView(child);
        }
        if (autoScrollToRight) {
            // Posted so the scroll runs after the new children have been laid out.
            post(new Runnable() {
                @Override
                public void run() {
                    fullScroll(FOCUS_RIGHT);
                }
            });
        }
    }
}
