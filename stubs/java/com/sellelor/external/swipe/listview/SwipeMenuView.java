// Stands in for SwipeMenuView of the swipe-menu list library vendored under
// com.sellelor.external: the row of menu buttons; child i is a LinearLayout for item i whose
// child 0 is its icon ImageView.
package com.sellelor.external.swipe.listview;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SwipeMenuView extends LinearLayout {

    private final SwipeMenu menu;
    private final SwipeMenuListView listView;
    private int position;

    public SwipeMenuView(SwipeMenu menu, SwipeMenuListView listView) {
        super(menu.getContext());
        this.menu = menu;
        this.listView = listView;
        setOrientation(HORIZONTAL);
        int index = 0;
        for (SwipeMenuItem item : menu.getMenuItems()) {
            addItem(item, index++);
        }
    }

    private void addItem(SwipeMenuItem item, final int index) {
        int height = item.getHeight() > 0 ? item.getHeight() : ViewGroup.LayoutParams.MATCH_PARENT;
        LinearLayout parent = new LinearLayout(getContext());
        parent.setGravity(Gravity.CENTER);
        parent.setOrientation(VERTICAL);
        if (item.getBackground() != null) {
            parent.setBackgroundDrawable(item.getBackground());
        }
        ImageView iconIV = new ImageView(getContext());
        if (item.getIcon() != null) {
            iconIV.setImageDrawable(item.getIcon());
        }
        parent.addView(iconIV);
        parent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.onMenuItemClick(SwipeMenuView.this, index);
            }
        });
        addView(parent, new LayoutParams(item.getWidth(), height));
    }

    public SwipeMenu getMenu() {
        return menu;
    }

    public int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }
}
