/*
 * Lays out every adapter item side by side in one horizontal LinearLayout inside a
 * HorizontalScrollView, without view recycling. setAdapter moves the data-set observer to the new
 * adapter and rebuilds the row. Any later change or invalidation that adapter reports rebuilds the
 * whole row again through refresh. Clicks on the generated views are forwarded to the item click
 * listener with their position and item id.
 */
package com.velvovik.library.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 横向排列的列表；数据变化时重新生成各项
 */
public class HorizontalListView extends HorizontalScrollView {

    /**
     * The single direct child a HorizontalScrollView allows; it holds one view per adapter item.
     */
    private final LinearLayout mContainer;
    private ListAdapter mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onInvalidated() {
            refresh();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mContainer);
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistering the old adapter first stops it from rebuilding this row after it has been
        // replaced.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        refresh();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * 滚动到 position 项
     */
    public void setSelection(int position) {
        // Child indexes match adapter positions because refresh adds views in order; an
        // out-of-range position gives null and nothing scrolls.
        View child = mContainer.getChildAt(position);
        if (child != null) {
            smoothScrollTo(child.getLeft(), 0);
        }
    }

    private void refresh() {
        mContainer.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final int position = i;
            // No convertView is passed, so the adapter builds a fresh view for every item on each
            // refresh.
            View view = mAdapter.getView(i, null, mContainer);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after refresh still takes
                    // effect; the AdapterView argument passed on is always null.
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(null, v, position, mAdapter.getItemId(position));
                    }
                }
            });
            mContainer.addView(view);
        }
    }
}
