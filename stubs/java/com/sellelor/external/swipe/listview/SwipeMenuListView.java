// Stands in for SwipeMenuListView of the swipe-menu list library vendored under
// com.sellelor.external: a ListView whose rows slide left to show a menu of buttons built by a
// SwipeMenuCreator.
package com.sellelor.external.swipe.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

    /**
     * Called when a menu button is clicked; returning false closes the menu.
     */
    public interface OnMenuItemClickListener1 {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Called when a row's menu is bound, to show or hide its buttons for that row.
     */
    public interface UpdateMenu {
        void updateMenu(SwipeMenuView view, int position);
    }

    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_X = 1;
    private static final int TOUCH_STATE_Y = 2;

    private final int touchSlop;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener1 onMenuItemClickListener;
    private UpdateMenu updateMenu;
    private boolean defaultAllSwipeAble;
    private boolean readOnlyMode;

    private SwipeMenuLayout touchView;
    private SwipeMenuLayout openedView;
    private float downX;
    private float downY;
    private float lastX;
    private int touchState = TOUCH_STATE_NONE;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(adapter, this));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    SwipeMenuCreator getMenuCreator() {
        return menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener1 listener) {
        this.onMenuItemClickListener = listener;
    }

    public void setUpdateMenu(UpdateMenu updateMenu) {
        this.updateMenu = updateMenu;
    }

    UpdateMenu getUpdateMenu() {
        return updateMenu;
    }

    /**
     * Lets every row swipe, even one whose menu shows no button.
     */
    public void setDefaultAllSwipeAble(boolean defaultAllSwipeAble) {
        this.defaultAllSwipeAble = defaultAllSwipeAble;
    }

    /**
     * In read-only mode no row can be swiped open.
     */
    public void setReadOnlyMode(boolean readOnlyMode) {
        this.readOnlyMode = readOnlyMode;
        if (readOnlyMode) {
            smoothCloseMenu();
        }
    }

    void onMenuItemClick(SwipeMenuView menuView, int index) {
        boolean keepOpen = false;
        if (onMenuItemClickListener != null) {
            keepOpen = onMenuItemClickListener.onMenuItemClick(menuView.getPosition(), menuView.getMenu(), index);
        }
        if (!keepOpen) {
            smoothCloseMenu();
        }
    }

    /**
     * Opens the menu of the row at this list position (headers included).
     */
    public void smoothOpenMenu(int position) {
        View child = getChildAt(position - getFirstVisiblePosition());
        if (child instanceof SwipeMenuLayout) {
            if (openedView != null && openedView != child) {
                openedView.smoothClose();
            }
            openedView = (SwipeMenuLayout) child;
            openedView.smoothOpen();
        }
    }

    /**
     * Closes the menu of the row at this list position (headers included).
     */
    public void smoothCloseMenu(int position) {
        View child = getChildAt(position - getFirstVisiblePosition());
        if (child instanceof SwipeMenuLayout) {
            ((SwipeMenuLayout) child).smoothClose();
            if (openedView == child) {
                openedView = null;
            }
        }
    }

    public void smoothCloseMenu() {
        if (openedView != null) {
            openedView.smoothClose();
            openedView = null;
        }
    }

    private boolean canSwipe(SwipeMenuLayout layout) {
        if (readOnlyMode || layout == null || layout.getMenuView() == null) {
            return false;
        }
        if (defaultAllSwipeAble) {
            return true;
        }
        SwipeMenuView menuView = layout.getMenuView();
        for (int i = 0; i < menuView.getChildCount(); i++) {
            if (menuView.getChildAt(i).getVisibility() == VISIBLE) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                touchState = TOUCH_STATE_NONE;
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                View child = getChildAt(position - getFirstVisiblePosition());
                touchView = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
                if (openedView != null && openedView != touchView) {
                    smoothCloseMenu();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                if (touchState == TOUCH_STATE_NONE && dx > touchSlop && dx > dy && canSwipe(touchView)) {
                    touchState = TOUCH_STATE_X;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_STATE_NONE) {
                    float dx = Math.abs(ev.getX() - downX);
                    float dy = Math.abs(ev.getY() - downY);
                    if (dx > touchSlop && dx > dy && canSwipe(touchView)) {
                        touchState = TOUCH_STATE_X;
                    } else if (dy > touchSlop) {
                        touchState = TOUCH_STATE_Y;
                    }
                }
                if (touchState == TOUCH_STATE_X) {
                    touchView.swipeBy((int) (ev.getX() - lastX));
                    lastX = ev.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchState == TOUCH_STATE_X) {
                    touchState = TOUCH_STATE_NONE;
                    touchView.settle();
                    openedView = touchView.getScrollX() > touchView.getMenuWidth() / 2 ? touchView : null;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                touchState = TOUCH_STATE_NONE;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
