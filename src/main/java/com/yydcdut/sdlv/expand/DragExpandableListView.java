/*
 * An ExpandableListView that acts as its own drag listener and reorders group and child rows while
 * a system drag moves over it. setRawAdapter must be called before any drag, and setDragPosition
 * starts a drag from a {group, child} pair and seeds the three position fields. Each location
 * event maps the pointer to a row. If the pointer rests near that row's centre, a delayed combine
 * or expand check is scheduled; otherwise the adapter is asked to move the dragged row up or down.
 * A self-reposting runnable on a shared Handler scrolls near the edges, and drop or end stops it
 * and reports to the OnDragListener.
 */
package com.yydcdut.sdlv.expand;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.sellelor.base.R;
import com.yydcdut.sdlv.Compat;

public class DragExpandableListView<T> extends ExpandableListView implements View.OnDragListener {
    /**
     * Pixels scrolled per auto-scroll tick; ticks repeat every SCROLL_HANDLER_DELAY_MILLIS.
     */
    private final int DRAG_SCROLL_PX_UNIT = 25;
    private final long SCROLL_HANDLER_DELAY_MILLIS = 5L;
    /**
     * Share of the view height at each edge that triggers auto-scroll; a 1000px view gives bounds
     * 200 and 800.
     */
    private final float BOUND_GAP_RATIO = 0.2f;

    /**
     * Both bounds are computed on ACTION_DRAG_ENTERED, when the view height is known.
     */
    private int mTopScrollBound;
    private int mBottomScrollBound;
    /**
     * Shared by the auto-scroller and the delayed combine and expand checks; obtained lazily by
     * ensureScrollHandler.
     */
    private Handler mScrollHandler;

    private float mTouchSlop;

    private boolean mIsDragScrollerRunning = false;
    private boolean mIsCombineTwoItems;  // check if can enter combine state
    private boolean mIsExpandingItem;  // check if can expand this item

    private boolean mUp = false;
    /**
     * Where the dragged row sits now. A child index of -1 marks a group row, matching
     * getPackedPositionChild for group positions and the check in getFlatPosition.
     */
    private int[] mCurrentPosition = new int[2];   // 0: group, 1: child
    /**
     * The position recorded at the previous move; it sets the drag direction and becomes the move
     * source in changePosUp and changePosDown.
     */
    private int[] mBeforeCurrentPosition = new int[2];   // 0: group, 1: child
    private int[] mBeforeBeforePosition = new int[2];   // 0: group, 1: child
    private int[] mCombineTarget = null;

    private DragExpandableListView.OnDragListener mOnDragListener;
    private boolean canWrapContent;
    /**
     * Latest drag Y, read by the auto-scroller and by the delayed combine and expand checks.
     */
    private int mLastDragY;
    /**
     * Y of the last ACTION_DOWN; auto-scroll starts only after the drag has moved far enough from
     * it.
     */
    private int mTouchDownForDragStartY;
    /**
     * Groups with an index below this count are reported by isUnsortPosition.
     */
    private int headerUnsortItems;
	protected DragExpandableListAdapter mSDAdapter;
	
    public DragExpandableListView(Context context) {
        this(context, null);
    }

    public DragExpandableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Goes to the super setter because this class's override of
        // setOnDragListener(View.OnDragListener) ignores its argument.
        super.setOnDragListener(this);
        mTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Records where the finger went down so onDrag can measure how far the drag has travelled.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchDownForDragStartY = (int) ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        // Returning true for ACTION_DRAG_STARTED is what keeps this view receiving the later
        // events of the drag.
        boolean result = false;
        int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                Log.d("Drag", "drag started");
                result = true;
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                mLastDragY = (int) event.getY();
                // The scroller starts once per drag. With a slop of 16px, it starts when the
                // pointer is 64px from the touch-down Y and keeps running until a drop, end or
                // exit.
                if (mIsDragScrollerRunning == false && Math.abs(mLastDragY - mTouchDownForDragStartY) >= (4.0F * mTouchSlop)) {
                    mIsDragScrollerRunning = true;
                    ensureScrollHandler();
                    mScrollHandler.postDelayed(mDragScroller, SCROLL_HANDLER_DELAY_MILLIS);
                }
                int flatPosition = this.pointToPosition((int) event.getX(), (int) event.getY());
                long packedPosition = this.getExpandableListPosition(flatPosition);
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
                // The pointer is over no row, so nothing changes and the event returns false.
                if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_NULL) {
                    break;
                }
				int[] position = new int[]{groupPosition, childPosition};
                if (mSDAdapter.isSupportDragSort(position) && isValidPosition(position)) {
                    // Direction changes only when the pointer reaches a different row, so hovering
                    // over one row keeps the last direction.
                    if (!isTheSamePosition(mBeforeCurrentPosition, position)) {
                        mUp = isUp(mBeforeCurrentPosition, position);
                    }
                    // getChildAt counts only visible children, so the first visible flat position
                    // is subtracted.
                    View item = this.getChildAt(flatPosition - this.getFirstVisiblePosition());
                    if (!isTheSamePosition(position, mCurrentPosition)) {
                        // Within 50px of the row's centre the pointer counts as hovering over the
                        // row for combine or expand, and no reorder happens.
                        if (isDragYInView(mLastDragY, item)) {
                            // Combine takes priority over expand for the same pair of positions.
                            if (mSDAdapter.isSupportCombine(mCurrentPosition, position)) {
                                combineTwoItems(mCurrentPosition, position);
                                mIsExpandingItem = false;
                            } else if (mSDAdapter.isSupportExpand(mCurrentPosition, position)) {
                                expandItems(mCurrentPosition, position);
                                clearCombineTarget();
                            } else {
                                mIsExpandingItem = false;
                                clearCombineTarget();
                            }
                        } else {
                            // Outside the centre band, a reorder happens once the pointer passes
                            // the target's centre in the direction of travel.
                            clearCombineTarget();
                            mIsExpandingItem = false;
                            if (mUp && isDragYBeforeView(mLastDragY, item)) {
                                changePosUp(position);
                            } else if (mUp && isBeforeBeforePosition(mCurrentPosition, position)
                                    && isDragYBeforeView(mLastDragY, this.getChildAt(flatPosition + 1 - this.getFirstVisiblePosition()))) {
                                changePosUp(plusPosition(position));
                            } else if (!mUp && isDragYAfterView(mLastDragY, item)) {
                                changePosDown(position);
                            } else if (!mUp && isBeforeBeforePosition(position, mCurrentPosition)
                                    && isDragYAfterView(mLastDragY, this.getChildAt(flatPosition - 1 - this.getFirstVisiblePosition()))) {
                                changePosDown(reducePosition(position));
                            }
                        }
                    }
                    // Reported on every accepted location event, even when no move happened.
                    if (mOnDragListener != null) {
                        mOnDragListener.onDragViewMoving(mCurrentPosition, mLastDragY);
                    }
                    Log.d("Drag", "drag location");
                    result = true;
                }
                break;
            case DragEvent.ACTION_DROP:
                mIsDragScrollerRunning = false;
                ensureScrollHandler();
                mScrollHandler.removeCallbacks(mDragScroller);
                if (mOnDragListener != null) {
                    // Combine is reported only if the delayed check confirmed a target; otherwise
                    // the drop counts as a plain placement.
                    if (mIsCombineTwoItems && mCombineTarget != null) {
                        mOnDragListener.onItemsCombine(mCurrentPosition, mCombineTarget);
                    } else {
                        mOnDragListener.onDragViewDown(mCurrentPosition, (int) event.getY());
                    }
                }
                // Rebuilds rows so moved items redraw, then restores the combine target's
                // background.
                mSDAdapter.notifyDataSetChanged();
                clearCombineTarget();
                mIsExpandingItem = false;
                Log.i("Drag", "drag drop");
                result = true;
                break;
            case DragEvent.ACTION_DRAG_ENDED:
            case DragEvent.ACTION_DRAG_EXITED:
                // Exiting the view is treated like the end of the drag, so scrolling stops and
                // onDragViewEnd fires.
                mIsDragScrollerRunning = false;
                ensureScrollHandler();
                mScrollHandler.removeCallbacks(mDragScroller);
                mSDAdapter.notifyDataSetChanged();
                if (mOnDragListener != null) {
                    mOnDragListener.onDragViewEnd(mCurrentPosition, (int) event.getY());
                }
                Log.i("Drag", "drag ended");
                result = true;
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                int boundGap = (int) (getHeight() * BOUND_GAP_RATIO);
                mTopScrollBound = boundGap;
                mBottomScrollBound = getHeight() - boundGap;
                Log.d("Drag", "drag entered");
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Compares against the vertical centre of the row; item Y and drag Y are both in this list's
     * coordinates.
     */
    private boolean isDragYBeforeView(float y, View item) {
        boolean result = false;
        if (item != null) {
            float itemCenterY = item.getY() + item.getMeasuredHeight() / 2;
            if (y < itemCenterY) {
                result = true;
            }
        }
        return result;
    }

    private boolean isDragYInView(float y, View item) {
        boolean result = false;
        if (item != null) {
            float itemCenterY = item.getY() + item.getMeasuredHeight() / 2;
            // A fixed 100px band centred on the row, not scaled for screen density.
            if (y > itemCenterY - 50 && y < itemCenterY + 50) {
                result = true;
            }
        }
        return result;
    }

    private boolean isDragYAfterView(float y, View item) {
        boolean result = false;
        if (item != null) {
            float itemCenterY = item.getY() + item.getMeasuredHeight() / 2;
            if (y > itemCenterY) {
                result = true;
            }
        }
        return result;
    }

    private void combineTwoItems(final int[] from, final int[] to) {
        // Only one combine check is pending at a time. The flag stays set until clearCombineTarget
        // resets it, and the flag is checked again when the runnable fires.
        if (!mIsCombineTwoItems) {
            mIsCombineTwoItems = true;
            ensureScrollHandler();
            CustomRunnable<int[]> customRunnable = new CustomRunnable<int[]>(new int[][]{from, to}) {
                @Override
                public void run(int[]... params) {
                    int[] from = params[0];
                    int[] to = params[1];
                    int targetFlatPosition = getFlatPosition(to);
                    View targetItem = getChildAt(targetFlatPosition - getFirstVisiblePosition());
                    // After one second, the target is confirmed only if the pointer is still over
                    // it and the dragged row has not moved since scheduling.
                    if (mIsCombineTwoItems && targetItem != null && isDragYInView(mLastDragY, targetItem) && isTheSamePosition(from, mCurrentPosition)) {
                        Log.i("Drag", String.format("can combine source position[%d][%d] and to [%d][%d]", from[0], from[1], to[0], to[1]));
                        setCombineTarget(to);
                    } else {
                        Log.d("Drag", "cancel the combine operation");
                        clearCombineTarget();
                    }
                }
            };
            mScrollHandler.postDelayed(customRunnable, 1000);
        }
    }

    private void expandItems(final int[] from, final int[] to) {
        // Follows the same pattern as combine: one pending check, a one-second delay, and the same
        // re-checks before onExpandItem is called.
        if (!mIsExpandingItem) {
            mIsExpandingItem = true;
            ensureScrollHandler();
            CustomRunnable<int[]> customRunnable = new CustomRunnable<int[]>(new int[][]{from, to}) {
                @Override
                public void run(int[]... params) {
                    int[] from = params[0];
                    int[] to = params[1];
                    int targetFlatPosition = getFlatPosition(to);
                    View targetItem = getChildAt(targetFlatPosition - getFirstVisiblePosition());
                    if (mIsExpandingItem && targetItem != null && isDragYInView(mLastDragY, targetItem) && isTheSamePosition(from, mCurrentPosition)) {
                        Log.i("Drag", String.format("can expand group item position [%d][%d]", to[0], to[1]));
                        mOnDragListener.onExpandItem(to);
                    } else {
                        Log.d("Drag", "cancel the expand item");
                        mIsExpandingItem = false;
                    }
                }
            };
            mScrollHandler.postDelayed(customRunnable, 1000);
        }
    }

    private void changePosUp(int[] position) {
        // If the adapter vetoes the move, all three position fields stay unchanged.
        if (mSDAdapter.isSupportDragInto(mCurrentPosition, position)) {
            mBeforeBeforePosition = mBeforeCurrentPosition;
            mBeforeCurrentPosition = position;
            // The move source is the previous current position, since mBeforeCurrentPosition now
            // holds the move target.
            mSDAdapter.move(mBeforeBeforePosition, position);
            mSDAdapter.notifyDataSetChanged();
            mCurrentPosition = position;
        }
    }

    private void changePosDown(int[] position) {
        if (mSDAdapter.isSupportDragInto(mCurrentPosition, position)) {
            mBeforeBeforePosition = mBeforeCurrentPosition;
            mBeforeCurrentPosition = position;
            mSDAdapter.move(mBeforeBeforePosition, position);
            mSDAdapter.notifyDataSetChanged();
            mCurrentPosition = position;
        }
    }

    /**
     * 设置scroll handler
     */
    private void ensureScrollHandler() {
        // Prefers the view's own handler and falls back to a new Handler bound to the calling
        // thread's looper.
        if (mScrollHandler == null) {
            mScrollHandler = getHandler();
        }
        if (mScrollHandler == null) {
            mScrollHandler = new Handler();
        }
    }

    /**
     * 滚动
     */
    private final Runnable mDragScroller = new Runnable() {
        @Override
        public void run() {
            // With bounds 200 and 800, a drag Y of 150 scrolls up by 25px and a Y of 850 scrolls
            // down by 25px; values in between do not scroll.
            if (mLastDragY <= mTopScrollBound) {
                smoothScrollBy(-DRAG_SCROLL_PX_UNIT, 5);
            } else if (mLastDragY >= mBottomScrollBound) {
                smoothScrollBy(DRAG_SCROLL_PX_UNIT, 5);
            }
            // Reposts itself every 5ms until removeCallbacks runs on drop, end or exit.
            mScrollHandler.postDelayed(this, SCROLL_HANDLER_DELAY_MILLIS);
        }
    };

    /**
     * 设置原始Adapter
     */
    public void setRawAdapter(DragExpandableListAdapter adapter) {
        mSDAdapter = adapter;
    }

    /**
     * 设置合并的背景item
     */
    private void setCombineTarget(int[] position) {
        // Keeps the row's current background in a view tag so clearCombineTarget can put it back.
        mCombineTarget = position;
        int flatPosition = getFlatPosition(position);
        View item = getChildAt(flatPosition - getFirstVisiblePosition());
        Log.d("Drag", "combine->position:" + position[0] + ", " + position[1] + ", flatPosition: " + flatPosition
                + ", firstPos:" + getFirstVisiblePosition());
        if (item != null) {
            item.setTag(R.id.tag_origin_background, item.getBackground());
            item.setBackgroundResource(R.drawable.base_drag_item_bg);
        } else {
            Log.d("Drag", "not found item at position:" + position[0] + ", " + position[1]);
        }
    }

    /**
     * 清除背景item
     */
    private void clearCombineTarget() {
        // The flag is reset even when there is no target, which also makes a pending combine check
        // cancel itself.
        mIsCombineTwoItems = false;
        if (mCombineTarget != null) {
            int[] position = mCombineTarget;
            int flatPosition = getFlatPosition(position);
            View item = getChildAt(flatPosition - getFirstVisiblePosition());
            Log.d("Drag", "combine->clear position:" + position[0] + ", " + position[1]);
            if (item != null) {
                Drawable drawable = (Drawable) item.getTag(R.id.tag_origin_background);
                if (drawable != null) {
                    Compat.setBackgroundDrawable(item, drawable);
                } else {
                    // With no saved background, the row gets a fully transparent drawable.
                    Compat.setBackgroundDrawable(item, new ColorDrawable(0x00FFFFFF));
                }
            } else {
                Log.e("Drag", "not found item at position:" + position[0] + ", " + position[1]);
            }
            mCombineTarget = null;
        }
    }

    /**
     * 设置拖拽位置并开始拖拽
     */
    public void setDragPosition(int[] position, boolean isWannaTransparentWhileDragging) {
        // All three fields start at the origin, so the first direction and move are measured from
        // the dragged row.
        mCurrentPosition = position;
        mBeforeCurrentPosition = position;
        mBeforeBeforePosition = position;
        int flatPosition = getFlatPosition(position);
        // The drag starts only when a listener is set.
        if (mOnDragListener != null) {
            View itemView = getChildAt(flatPosition - getFirstVisiblePosition());
            Drawable backgroundDrawable = itemView.getBackground();
            if (isWannaTransparentWhileDragging) {
                // use the drag background color while the shadow is built
                Compat.setBackgroundDrawable(itemView, new ColorDrawable(getContext().getResources().getColor(R.color.base_item_drag_bg_color)));
            }
            // The clip data carries no position; the dragged row is tracked in mCurrentPosition
            // instead.
            ClipData.Item item = new ClipData.Item("1");
            ClipData clipData = new ClipData("1", new String[]{"text/plain"}, item);
            itemView.startDrag(clipData, new View.DragShadowBuilder(itemView), null, 0);
            mOnDragListener.onDragViewStart(position);
            // Restored after startDrag, because the shadow has already been drawn from the row by
            // then.
            if (isWannaTransparentWhileDragging) {
                Compat.setBackgroundDrawable(itemView, backgroundDrawable);
            }
        }
    }

    /**
     * 获得对应的flat position
     */
    public int getFlatPosition(int[] position) {
        long packedPosition;
        // A negative child index means a group row.
        if (position[1] < 0) {
            packedPosition = ExpandableListView.getPackedPositionForGroup(position[0]);
        } else {
            packedPosition = ExpandableListView.getPackedPositionForChild(position[0], position[1]);
        }
        // 0xFFFFFFFFL equals ExpandableListView.PACKED_POSITION_VALUE_NULL, and that case maps to
        // flat position -1.
        return packedPosition == 0xFFFFFFFFL ? -1 : this.getFlatListPosition(packedPosition);
    }

    /**
     * Position是否合法
     */
    private boolean isValidPosition(int[] position) {
        // Only the group index is range-checked against the adapter.
        return position[0] >= 0 && position[0] < mSDAdapter.getGroupCount();
    }

    /**
     * Position是否属于头部不可排序项
     */
    private boolean isUnsortPosition(int[] position) {
        return position[0] < headerUnsortItems;
    }

    /**
     * Position是否相同
     */
    private boolean isTheSamePosition(int[] from, int[] to) {
        return from[0] == to[0] && from[1] == to[1];
    }

    /**
     * Position增加
     */
    private int[] plusPosition(int[] position) {
        // {2,3} becomes {2,4}, and the group row {2,-1} becomes {3,-1}.
        return position[1] >= 0 ? new int[]{position[0], position[1] + 1} : new int[]{position[0] + 1, position[1]};
    }

    private int[] reducePosition(int[] position) {
        // The child index is clamped at 0, so {2,0} stays {2,0}, while the group row {2,-1}
        // becomes {1,-1}.
        return position[1] >= 0 ? new int[]{position[0], position[1] - 1 >= 0 ? position[1] - 1 : 0} : new int[]{position[0] - 1, position[1]};
    }

    /**
     * Tests whether to lies more than one row before from. For example, {3,-1} and {1,-1} give
     * true, {2,0} and {1,5} give true, {2,-1} and {1,5} give false, and {1,4} and {1,2} give true.
     */
    private boolean isBeforeBeforePosition(int[] from, int[] to) {
        boolean result = false;
        if (to[0] + 1 < from[0]) {
            result = true;
        } else if (to[0] + 1 == from[0]) {
            if (from[1] >= 0) {
                result = true;
            }
        } else if (to[0] == from[0]) {
            if (to[1] + 1 < from[1]) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Compares group first, then child. A group row's child index of -1 places it before its own
     * children.
     */
    private boolean isUp(int[] from, int[] to) {
        boolean result = false;
        if (to[0] < from[0]) {
            result = true;
        } else if (to[0] == from[0]) {
            if (to[1] < from[1]) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Left empty so no caller can replace this view as its own drag listener.
     */
    @Deprecated
    @Override
    public void setOnDragListener(View.OnDragListener l) {
    }

    public void setOnDragListener(OnDragListener onDragListener) {
        mOnDragListener = onDragListener;
    }

    public interface OnDragListener {
        void onDragViewStart(int[] position);
        /**
         * 改变position
         */
        void onDragViewMoving(int[] position, int detachedY);

        /**
         * 拖拽结束
         */
        void onDragViewDown(int[] position, int detachedY);

        void onDragViewEnd(int[] position, int detachedY);

        void onItemsCombine(int[] source, int[] target);

        /**
         * 拖拽一个Group item
         */
        void onExpandItem(int[] groupPosition);
    }

    /**
     * Makes the shadow 1.2 times the view's height with the touch point at its centre; a 100x50
     * view gives a 100x60 shadow touched at (50,30).
     */
    private class MyDragShadowBuilder extends View.DragShadowBuilder {

        private Drawable shadow = new ColorDrawable(0x9999CCFF);

        public MyDragShadowBuilder(View v) {
            super(v);
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
            int width = getView().getWidth();
            int height = (int) (getView().getHeight() * 1.2);
            shadowSize.set(width, height);
            shadowTouchPoint.set(width / 2, height / 2);
            shadow.setBounds(0, 0, width, height);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
        }
    }

    public void setCanWrapContent(boolean canWrapContent) {
        this.canWrapContent = canWrapContent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When wrapping content, an AT_MOST spec this large lets the list measure all its rows.
        // Shifting right by 2 keeps the size within the bits a MeasureSpec can hold.
        super.onMeasure(widthMeasureSpec, canWrapContent ? MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST) : heightMeasureSpec);
    }
}
