// Stands in for SlideAndDragListView of the SlideAndDragListView library (com.yydcdut.sdlv): a
// DragListView whose rows slide sideways to show the buttons of the Menu of their view type.
package com.yydcdut.sdlv;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

public class SlideAndDragListView<T> extends DragListView<T> {

    public interface OnMenuItemClickListener {
        /**
         * @return Menu.ITEM_NOTHING, Menu.ITEM_SCROLL_BACK or Menu.ITEM_DELETE_FROM_BOTTOM_TO_TOP
         */
        int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction);
    }

    public interface OnSlideListener {
        void onSlideOpen(View view, View parentView, int position, int direction);

        void onSlideClose(View view, View parentView, int position, int direction);

        boolean canSlide(View view, View parentView, int position, int direction);
    }

    public interface OnListItemClickListener {
        void onListItemClick(View v, int position);
    }

    public interface OnListItemLongClickListener {
        void onListItemLongClick(View view, int position);
    }

    public interface OnListScrollListener {
        void onScrollStateChanged(AbsListView view, int scrollState);

        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private final SparseArray<Menu> menus = new SparseArray<Menu>();
    private final int touchSlop;
    private OnMenuItemClickListener onMenuItemClickListener;
    private OnSlideListener onSlideListener;
    private OnListItemClickListener onListItemClickListener;
    private OnListItemLongClickListener onListItemLongClickListener;
    private boolean canWrapContent;

    private ItemLayout touchItem;
    private ItemLayout openedItem;
    private float downX;
    private float downY;
    private float lastX;
    private boolean sliding;

    public SlideAndDragListView(Context context) {
        this(context, null);
    }

    public SlideAndDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (openedItem != null) {
                    closeSlidedItem();
                    return;
                }
                if (onListItemClickListener != null) {
                    onListItemClickListener.onListItemClick(view, position);
                }
            }
        });
        super.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (openedItem != null) {
                    return false;
                }
                if (onListItemLongClickListener != null) {
                    onListItemLongClickListener.onListItemLongClick(view, position);
                }
                startDrag(position);
                return true;
            }
        });
    }

    public void setMenu(Menu... menus) {
        this.menus.clear();
        for (Menu menu : menus) {
            this.menus.put(menu.getViewType(), menu);
        }
    }

    public void setMenu(List<Menu> menus) {
        setMenu(menus.toArray(new Menu[menus.size()]));
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void setOnSlideListener(OnSlideListener listener) {
        this.onSlideListener = listener;
    }

    public void setOnListItemClickListener(OnListItemClickListener listener) {
        this.onListItemClickListener = listener;
    }

    public void setOnListItemLongClickListener(OnListItemLongClickListener listener) {
        this.onListItemLongClickListener = listener;
    }

    public void setOnListScrollListener(final OnListScrollListener listener) {
        setOnScrollListener(listener == null ? null : new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    /**
     * Lets the list measure to the full height of its rows, for a list inside a scroll view.
     */
    public void setCanWrapContent(boolean canWrapContent) {
        this.canWrapContent = canWrapContent;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (canWrapContent && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new SlideAdapter(adapter));
    }

    /**
     * Slides the open row back closed.
     */
    public void closeSlidedItem() {
        if (openedItem != null) {
            openedItem.close(true);
            openedItem = null;
        }
    }

    private int positionOf(View itemView) {
        return getPositionForView(itemView);
    }

    private void onButtonClick(ItemLayout item, View button, int buttonPosition, int direction) {
        int result = Menu.ITEM_SCROLL_BACK;
        if (onMenuItemClickListener != null) {
            result = onMenuItemClickListener.onMenuItemClick(button, positionOf(item), buttonPosition, direction);
        }
        // Any result except ITEM_NOTHING only slides the row closed. For
        // ITEM_DELETE_FROM_BOTTOM_TO_TOP the library plays a delete animation on the row, which
        // this stub does not.
        if (result != Menu.ITEM_NOTHING) {
            closeSlidedItem();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = lastX = ev.getX();
                downY = ev.getY();
                sliding = false;
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                View child = getChildAt(position - getFirstVisiblePosition());
                touchItem = child instanceof ItemLayout ? (ItemLayout) child : null;
                if (openedItem != null && openedItem != touchItem) {
                    closeSlidedItem();
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (shouldStartSlide(ev)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean shouldStartSlide(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = Math.abs(ev.getY() - downY);
        if (sliding || touchItem == null || Math.abs(dx) <= touchSlop || Math.abs(dx) <= dy) {
            return sliding;
        }
        int direction = dx < 0 ? MenuItem.DIRECTION_RIGHT : MenuItem.DIRECTION_LEFT;
        if (touchItem.getOffset() == 0 && !touchItem.hasButtons(direction)) {
            return false;
        }
        if (touchItem.getOffset() == 0 && onSlideListener != null
                && !onSlideListener.canSlide(touchItem.content, touchItem, positionOf(touchItem), direction)) {
            return false;
        }
        sliding = true;
        lastX = ev.getX();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (shouldStartSlide(ev)) {
                    touchItem.slideBy(ev.getX() - lastX);
                    lastX = ev.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (sliding) {
                    sliding = false;
                    if (touchItem.settle()) {
                        openedItem = touchItem;
                        if (onSlideListener != null) {
                            onSlideListener.onSlideOpen(touchItem.content, touchItem, positionOf(touchItem), touchItem.getDirection());
                        }
                    } else {
                        if (openedItem == touchItem) {
                            openedItem = null;
                        }
                        if (onSlideListener != null) {
                            onSlideListener.onSlideClose(touchItem.content, touchItem, positionOf(touchItem), touchItem.getDirection());
                        }
                    }
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * One row: the adapter's view over the left and right buttons of its menu.
     */
    private static class ItemLayout extends FrameLayout {

        private final SlideAndDragListView<?> list;

        private View content;
        private final LinearLayout leftButtons;
        private final LinearLayout rightButtons;
        private ValueAnimator animator;

        ItemLayout(Context context, SlideAndDragListView<?> list) {
            super(context);
            this.list = list;
            leftButtons = new LinearLayout(context);
            rightButtons = new LinearLayout(context);
            addView(leftButtons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
            addView(rightButtons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        }

        void bind(View newContent, Menu menu) {
            if (content != newContent) {
                if (content != null) {
                    removeView(content);
                }
                ViewGroup oldParent = (ViewGroup) newContent.getParent();
                if (oldParent != null) {
                    oldParent.removeView(newContent);
                }
                content = newContent;
                ViewGroup.LayoutParams lp = newContent.getLayoutParams();
                int height = lp != null && lp.height > 0 ? lp.height : LayoutParams.WRAP_CONTENT;
                addView(newContent, new LayoutParams(LayoutParams.MATCH_PARENT, height));
            }
            fillButtons(leftButtons, menu, MenuItem.DIRECTION_LEFT);
            fillButtons(rightButtons, menu, MenuItem.DIRECTION_RIGHT);
            cancelAnimation();
            setOffset(0);
        }

        private void fillButtons(LinearLayout parent, Menu menu, final int direction) {
            parent.removeAllViews();
            if (menu == null) {
                return;
            }
            List<MenuItem> items = menu.getItems(direction);
            for (int i = 0; i < items.size(); i++) {
                MenuItem item = items.get(i);
                LinearLayout button = new LinearLayout(getContext());
                button.setOrientation(LinearLayout.VERTICAL);
                button.setGravity(Gravity.CENTER);
                Drawable background = item.background;
                if (background != null) {
                    button.setBackground(background);
                }
                if (item.icon != null) {
                    ImageView iconIV = new ImageView(getContext());
                    iconIV.setImageDrawable(item.icon);
                    button.addView(iconIV);
                }
                if (item.text != null) {
                    TextView textTV = new TextView(getContext());
                    textTV.setText(item.text);
                    textTV.setTextColor(item.textColor);
                    textTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize);
                    button.addView(textTV);
                }
                final int buttonPosition = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        list.onButtonClick(ItemLayout.this, v, buttonPosition, direction);
                    }
                });
                parent.addView(button, new LinearLayout.LayoutParams(item.width, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }

        boolean hasButtons(int direction) {
            return buttonsWidth(direction) > 0;
        }

        private int buttonsWidth(int direction) {
            LinearLayout parent = direction == MenuItem.DIRECTION_LEFT ? leftButtons : rightButtons;
            int width = 0;
            for (int i = 0; i < parent.getChildCount(); i++) {
                width += parent.getChildAt(i).getLayoutParams().width;
            }
            return width;
        }

        float getOffset() {
            return content == null ? 0 : content.getTranslationX();
        }

        int getDirection() {
            return getOffset() > 0 ? MenuItem.DIRECTION_LEFT : MenuItem.DIRECTION_RIGHT;
        }

        private void setOffset(float offset) {
            if (content != null) {
                content.setTranslationX(offset);
            }
            leftButtons.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
            rightButtons.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
        }

        void slideBy(float dx) {
            float offset = getOffset() + dx;
            // The offset is held within the button widths whatever the row's Menu returns from
            // isWannaOver. The library lets a wannaOver menu's row slide past its buttons.
            offset = Math.max(-buttonsWidth(MenuItem.DIRECTION_RIGHT), Math.min(buttonsWidth(MenuItem.DIRECTION_LEFT), offset));
            setOffset(offset);
        }

        /**
         * Opens the row when more than half of its buttons show, else closes it.
         *
         * @return whether the row is open
         */
        boolean settle() {
            float offset = getOffset();
            if (offset < 0 && -offset > buttonsWidth(MenuItem.DIRECTION_RIGHT) / 2f) {
                animateTo(-buttonsWidth(MenuItem.DIRECTION_RIGHT));
                return true;
            } else if (offset > 0 && offset > buttonsWidth(MenuItem.DIRECTION_LEFT) / 2f) {
                animateTo(buttonsWidth(MenuItem.DIRECTION_LEFT));
                return true;
            }
            animateTo(0);
            return false;
        }

        void close(boolean notify) {
            int direction = getDirection();
            animateTo(0);
            if (notify && list.onSlideListener != null) {
                list.onSlideListener.onSlideClose(content, this, list.positionOf(this), direction);
            }
        }

        private void cancelAnimation() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        private void animateTo(float offset) {
            cancelAnimation();
            animator = ValueAnimator.ofFloat(getOffset(), offset);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setOffset((Float) animation.getAnimatedValue());
                }
            });
            animator.start();
        }
    }

    /**
     * Wraps every row of the adapter in an ItemLayout with the menu of its view type.
     */
    private class SlideAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        SlideAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemLayout item = convertView instanceof ItemLayout ? (ItemLayout) convertView : new ItemLayout(getContext(), SlideAndDragListView.this);
            View content = adapter.getView(position, item.content, item);
            // Only the menu's buttons are used here; its isWannaTransparentWhileDragging flag is
            // never read. The library clears the row's background during a drag when that flag is
            // set.
            item.bind(content, menus.get(adapter.getItemViewType(position)));
            return item;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
