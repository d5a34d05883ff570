// Part of the stand-in for the swipe-menu list library vendored under com.sellelor.external:
// wraps the list's adapter and puts every row into a SwipeMenuLayout with the menu the creator
// builds for it.
package com.sellelor.external.swipe.listview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

class SwipeMenuAdapter implements WrapperListAdapter {

    private final ListAdapter adapter;
    private final SwipeMenuListView listView;

    SwipeMenuAdapter(ListAdapter adapter, SwipeMenuListView listView) {
        this.adapter = adapter;
        this.listView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout layout = convertView instanceof SwipeMenuLayout
                ? (SwipeMenuLayout) convertView : new SwipeMenuLayout(parent.getContext());
        View content = adapter.getView(position, layout.getContentView(), layout);
        SwipeMenuView menuView = null;
        SwipeMenuCreator creator = listView.getMenuCreator();
        if (creator != null) {
            SwipeMenu menu = new SwipeMenu(parent.getContext());
            menu.setViewType(adapter.getItemViewType(position));
            creator.create(menu, adapter.getItem(position));
            menuView = new SwipeMenuView(menu, listView);
            menuView.setPosition(position);
            SwipeMenuListView.UpdateMenu updateMenu = listView.getUpdateMenu();
            if (updateMenu != null) {
                updateMenu.updateMenu(menuView, position);
            }
        }
        layout.setViews(content, menuView);
        return layout;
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
