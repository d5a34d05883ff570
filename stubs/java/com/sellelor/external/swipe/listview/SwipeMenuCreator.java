// Stands in for SwipeMenuCreator of the swipe-menu list library vendored under
// com.sellelor.external: builds the menu of one row.
package com.sellelor.external.swipe.listview;

public interface SwipeMenuCreator {

    /**
     * @param menu the menu to fill; menu.getViewType() is the row's adapter view type
     * @param data the row's adapter item
     */
    void create(SwipeMenu menu, Object data);
}
