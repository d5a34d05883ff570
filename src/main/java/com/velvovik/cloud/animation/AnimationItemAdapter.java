/*
 * A base list adapter for rows that hold a pull-down action bar, with at most one bar open at a
 * time. It tracks the open row's adapter position in mOpenPosition. Subclasses build each row, tag
 * the bar with its position and register this adapter as its listener, then call super.getView so
 * the bar matches mOpenPosition. toggle collapses the other open bar, and onExpandChanged then
 * records the new open position.
 */
package com.velvovik.cloud.animation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.library.adapter.HighLightWordAdapter;

/**
 * 带下拉操作栏的列表适配器：同一时间只展开一行的操作栏
 */
public abstract class AnimationItemAdapter extends HighLightWordAdapter implements AnimationFrameLayout.ExpandListener {

    protected ListView mListView;
    /**
     * Adapter position of the row whose bar is open; -1 means none is open.
     */
    private int mOpenPosition = -1;

    public AnimationItemAdapter(ListView listView) {
        mListView = listView;
    }

    /**
     * 展开或收起 position 行的操作栏，并收起其他行
     */
    public void toggle(AnimationFrameLayout layout, int position) {
        // When the same row is tapped again, nothing is collapsed here; the layout's own toggle
        // below closes it.
        if (mOpenPosition != position) {
            int first = mListView.getFirstVisiblePosition();
            // Turns the adapter position into a child index of the visible rows; for example, open
            // position 5, first visible 3 and one header give child 3. When no bar is open or the
            // row is off screen, no child is found.
            View openRow = mListView.getChildAt(mOpenPosition - first + mListView.getHeaderViewsCount());
            if (openRow != null) {
                AnimationFrameLayout openLayout = (AnimationFrameLayout) openRow.findViewById(R.id.animation_frame_layout);
                if (openLayout != null) {
                    openLayout.setExpanded(false);
                }
            }
        }
        // Flips the tapped bar; its listener call then updates mOpenPosition through
        // onExpandChanged.
        layout.toggle();
    }

    /**
     * @return 是否有展开着的操作栏
     */
    public boolean hasShowed() {
        return mOpenPosition >= 0;
    }

    /**
     * 收起展开着的操作栏；isUpdate 时刷新列表
     */
    public void hidePreShowView(boolean isUpdate) {
        // Clears the position first, so rows drawn later stay collapsed even when isUpdate is
        // false.
        mOpenPosition = -1;
        int count = mListView.getChildCount();
        for (int i = 0; i < count; i++) {
            // Visits every visible child, because the open row is not located by position here;
            // children without the bar id are skipped.
            AnimationFrameLayout layout = (AnimationFrameLayout) mListView.getChildAt(i)
                    .findViewById(R.id.animation_frame_layout);
            if (layout != null) {
                layout.setExpanded(false);
            }
        }
        if (isUpdate) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onExpandChanged(AnimationFrameLayout layout, boolean expanded) {
        Object tag = layout.getTag();
        // The position comes from the layout's tag, which subclasses must set to an Integer; any
        // other tag gives -1.
        int position = tag instanceof Integer ? (Integer) tag : -1;
        if (expanded) {
            mOpenPosition = position;
        } else if (mOpenPosition == position) {
            mOpenPosition = -1;
        }
    }

    /**
     * 子类生成行后调用，按当前展开的位置设置操作栏
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows may have shown another position's open bar, so the bar is reset to match
        // mOpenPosition on every call.
        if (convertView != null) {
            AnimationFrameLayout layout = (AnimationFrameLayout) convertView.findViewById(R.id.animation_frame_layout);
            if (layout != null) {
                layout.setExpanded(position == mOpenPosition);
            }
        }
        return convertView;
    }
}
