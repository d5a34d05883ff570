// Stands in for PullToRefreshListView of the pull-to-refresh library vendored under
// com.sellelor.external: pull-to-refresh around a list whose rows can also be swiped open
// (a SwipeMenuListView that pins the current section header when its adapter has sections).
package com.sellelor.external.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.sellelor.external.common.PinnedSectionSwipListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new PinnedSectionSwipListView(context, attrs);
        listView.setId(android.R.id.list);
        return listView;
    }
}
