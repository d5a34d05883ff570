// Stands in for Menu of the SlideAndDragListView library (com.yydcdut.sdlv): the slide menu of
// the rows of one adapter view type.
package com.yydcdut.sdlv;

import java.util.ArrayList;
import java.util.List;

public class Menu {

    /** onMenuItemClick result: leave the row open */
    public static final int ITEM_NOTHING = 0;
    /** onMenuItemClick result: slide the row back closed */
    public static final int ITEM_SCROLL_BACK = 1;
    /** onMenuItemClick result: the row was deleted; close it */
    public static final int ITEM_DELETE_FROM_BOTTOM_TO_TOP = 2;

    private final boolean wannaOver;
    private final boolean wannaTransparentWhileDragging;
    private final int viewType;
    private final List<MenuItem> leftItems = new ArrayList<MenuItem>();
    private final List<MenuItem> rightItems = new ArrayList<MenuItem>();

    /**
     * @param wannaOver                     whether the row may be slid further than its buttons
     * @param wannaTransparentWhileDragging whether the row's background is cleared while dragged
     * @param viewType                      the adapter view type of the rows using this menu
     */
    public Menu(boolean wannaOver, boolean wannaTransparentWhileDragging, int viewType) {
        this.wannaOver = wannaOver;
        this.wannaTransparentWhileDragging = wannaTransparentWhileDragging;
        this.viewType = viewType;
    }

    public void addItem(MenuItem item) {
        if (item.direction == MenuItem.DIRECTION_LEFT) {
            leftItems.add(item);
        } else {
            rightItems.add(item);
        }
    }

    public boolean isWannaOver() {
        return wannaOver;
    }

    public boolean isWannaTransparentWhileDragging() {
        return wannaTransparentWhileDragging;
    }

    public int getViewType() {
        return viewType;
    }

    List<MenuItem> getItems(int direction) {
        return direction == MenuItem.DIRECTION_LEFT ? leftItems : rightItems;
    }
}
