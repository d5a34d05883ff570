/*
 * Opens the pinned-section demo screen and checks the rows its list adapter builds. The test
 * reaches the real ListView inside the pull-to-refresh wrapper and expects 49 rows once header and
 * footer views are excluded. Position 7 should be a pinned section header reading "B" on a dark
 * green background. Position 8 should be an ordinary row reading "1".
 */
package com.sellelor.external.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.external.common.PinnedSectionSwipListView;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinnedSectionSwipListViewDemoActivityTest {

    @Test
    public void listsTheSectionsWithColouredPinnedHeadersAndPlainRows() {
        PinnedSectionSwipListViewDemoActivity activity =
                Robolectric.buildActivity(PinnedSectionSwipListViewDemoActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
        ListAdapter adapter = ((PinnedSectionSwipListView) list).getAdapter();

        // Header and footer views added by the pull-to-refresh widget are subtracted so that only
        // the adapter's own 49 rows are counted.
        assertEquals(49, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        PinnedSectionSwipListView.PinnedSectionListAdapter sections = findSections(adapter);
        TextView header = (TextView) sections.getView(7, null, list);
        assertEquals("B", header.getText().toString());
        assertEquals(activity.getResources().getColor(android.R.color.holo_green_dark),
                ((ColorDrawable) header.getBackground()).getColor());
        // Pinning is decided from the view type, so the header's type must be reported as pinned
        // and the row's type below must not.
        assertTrue(sections.isItemViewTypePinned(sections.getItemViewType(7)));
        TextView row = (TextView) sections.getView(8, null, list);
        assertEquals("1", row.getText().toString());
        assertTrue(!sections.isItemViewTypePinned(sections.getItemViewType(8)));
    }

    /**
     * ListView wraps its adapter once header or footer views are present, so wrapper layers are
     * peeled off until the inner sections adapter is reached; the cast fails if that inner adapter
     * is of another kind.
     */
    private static PinnedSectionSwipListView.PinnedSectionListAdapter findSections(ListAdapter adapter) {
        while (adapter instanceof android.widget.WrapperListAdapter) {
            adapter = ((android.widget.WrapperListAdapter) adapter).getWrappedAdapter();
        }
        return (PinnedSectionSwipListView.PinnedSectionListAdapter) adapter;
    }
}
