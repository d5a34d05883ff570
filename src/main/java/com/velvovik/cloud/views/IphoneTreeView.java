/*
 * An expandable list that draws an extra header view pinned over its top row. Each scroll callback
 * and each layout calls configureHeaderView, which maps the first visible row to its group and
 * child and asks the adapter for a header state. The adapter is used only if it implements
 * IphoneTreeHeaderAdapter. The header is never added as a child, so this view measures and lays it
 * out by hand, and dispatchDraw paints it after the rows while mHeaderVisible is true. Tapping the
 * header collapses that group.
 */
package com.velvovik.cloud.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * 组标题悬停在顶部的可展开列表；点击悬停的标题收起该组
 */
public class IphoneTreeView extends ExpandableListView implements AbsListView.OnScrollListener {

    /**
     * 悬停标题的状态：0 不显示，1 显示在顶部，2 被下一组推上去
     */
    public interface IphoneTreeHeaderAdapter {
        int TREE_HEADER_GONE = 0;
        int TREE_HEADER_VISIBLE = 1;
        int TREE_HEADER_PUSHED_UP = 2;

        int getTreeHeaderState(int groupPosition, int childPosition);

        /**
         * This view always passes 255 as alpha.
         */
        void configureTreeHeader(View header, int groupPosition, int childPosition, int alpha);

        /**
         * Called with status 0 right after the tapped header's group is collapsed.
         */
        void onHeadViewClick(int groupPosition, int status);

        int getHeadViewClickStatus(int groupPosition);
    }

    /**
     * Null when the list adapter does not implement the header interface, and the header then
     * stays hidden.
     */
    private IphoneTreeHeaderAdapter mAdapter;
    private View mHeaderView;
    /**
     * Written only by configureHeaderView and read by dispatchDraw and onTouchEvent, so drawing
     * and tap handling follow the last computed state.
     */
    private boolean mHeaderVisible;
    private int mHeaderWidth;
    private int mHeaderHeight;

    public IphoneTreeView(Context context) {
        super(context);
        // The view listens to its own scrolls, so a later setOnScrollListener call would replace
        // this listener and stop header updates.
        setOnScrollListener(this);
    }

    public IphoneTreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setHeaderView(View view) {
        mHeaderView = view;
        if (mHeaderView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        mAdapter = adapter instanceof IphoneTreeHeaderAdapter ? (IphoneTreeHeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            // The header is not a child, so it is measured here with the list's own specs to get
            // its width and height.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderWidth = mHeaderView.getMeasuredWidth();
            mHeaderHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            // The header is laid out at the top first, and configureHeaderView may then shift it
            // upward.
            mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    private void configureHeaderView(int firstVisiblePosition) {
        if (mHeaderView == null || mAdapter == null || getExpandableListAdapter() == null
                || getExpandableListAdapter().getGroupCount() == 0) {
            mHeaderVisible = false;
            return;
        }
        long packed = getExpandableListPosition(firstVisiblePosition);
        int groupPosition = ExpandableListView.getPackedPositionGroup(packed);
        int childPosition = ExpandableListView.getPackedPositionChild(packed);
        // A negative group means the first visible row belongs to neither a group nor a child, so
        // no header is shown.
        if (groupPosition < 0) {
            mHeaderVisible = false;
            return;
        }
        int state = mAdapter.getTreeHeaderState(groupPosition, childPosition);
        if (state == IphoneTreeHeaderAdapter.TREE_HEADER_GONE) {
            mHeaderVisible = false;
            return;
        }
        mAdapter.configureTreeHeader(mHeaderView, groupPosition, childPosition, 255);
        int y = 0;
        if (state == IphoneTreeHeaderAdapter.TREE_HEADER_PUSHED_UP) {
            View firstView = getChildAt(0);
            // Pushes the header up by the part of the first row that lies above its height. For
            // example, header height 60 and first row bottom 40 give y = -20, so 20 px of the
            // header slide off the top.
            if (firstView != null && firstView.getBottom() < mHeaderHeight) {
                y = firstView.getBottom() - mHeaderHeight;
            }
        }
        // The header is laid out again only when its offset changes.
        if (mHeaderView.getTop() != y) {
            mHeaderView.layout(0, y, mHeaderWidth, mHeaderHeight + y);
        }
        mHeaderVisible = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderVisible) {
            // Drawn after the rows so it covers the first one.
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the ACTION_UP event inside the header's bottom and width is handled here; DOWN and
        // MOVE still reach the list.
        if (mHeaderVisible && ev.getAction() == MotionEvent.ACTION_UP && ev.getY() <= mHeaderView.getBottom()
                && ev.getX() <= mHeaderWidth) {
            long packed = getExpandableListPosition(getFirstVisiblePosition());
            int groupPosition = ExpandableListView.getPackedPositionGroup(packed);
            if (groupPosition >= 0) {
                collapseGroup(groupPosition);
                mAdapter.onHeadViewClick(groupPosition, 0);
                // After collapsing, the list is scrolled so the group's own row becomes the
                // selection.
                setSelectedGroup(groupPosition);
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Every scroll recomputes the header and forces a redraw so the pushed-up offset follows
        // the rows.
        configureHeaderView(firstVisibleItem);
        invalidate();
    }
}
