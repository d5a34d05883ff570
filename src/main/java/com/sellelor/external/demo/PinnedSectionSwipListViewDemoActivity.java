/*
 * Shows a sample list of lettered section headers, each followed by numeric rows, in a
 * pull-to-refresh list view. The flat data list holds Strings and Integers, and the adapter gives
 * each position a view type from the element's runtime type. Through PinnedSectionListAdapter it
 * marks the String type as the pinnable one. The activity sets up the layout and fills the data
 * once in onCreate.
 */
package com.sellelor.external.demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellelor.external.common.PinnedSectionSwipListView;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.R;

import java.util.ArrayList;
import java.util.List;

public class PinnedSectionSwipListViewDemoActivity extends Activity {

    private PullToRefreshListView listview;
    private List<Object> data = new ArrayList<Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pinned_section_swip_demo);
        init();
    }

    private void init() {
        listview = (PullToRefreshListView)findViewById(R.id.listview);

        // Each String starts a section, and the Integers that follow it are that section's rows.
        // Repeated numbers are fine, because only the element type matters.
        Object[] o = new Object[]{
            "A",
            1,2,4,5,8,9,
            "B",
            1,2,3,4,5,7,8,9,
            "C",
            1,2,3,4,5,6,7,8,6,5,9,1,
            "D",
            1,9,
            "E",
            1,2,3,4,5,6,7,8,9,5,5,6,5,4,45,4
        };

        // The adapter reads this list directly, so it must be filled before setAdapter runs.
        for(Object t:o){
            data.add(t);
        }

        listview.setAdapter(new MyAdapter());

    }

    class MyAdapter extends BaseAdapter implements PinnedSectionSwipListView.PinnedSectionListAdapter {

        public static final int TYPE_SECTION = 0;
        public static final int TYPE_ITEM = 1;

        /**
         * The colour index uses the list position, not a section count. For example, "B" sits at
         * position 7 (after "A" and six numbers), so 7 % 4 = 3 picks holo_green_dark.
         */
        public final int[] COLORS = new int[] {
            android.R.color.holo_red_dark,
            android.R.color.holo_blue_bright,
            android.R.color.holo_orange_dark,
            android.R.color.holo_green_dark
        };

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public int getViewTypeCount() {
            // ListView requires every value from getItemViewType to fall in 0 to count-1, which
            // the two constants 0 and 1 satisfy.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Object o = getItem(position);
            // Any element that isn't an Integer, not only a String, falls through to TYPE_SECTION.
            return (o instanceof Integer) ? TYPE_ITEM : TYPE_SECTION;
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both types use an identical plain TextView, so a new view needs only its layout
            // params and padding. Binding below sets the text on every call.
            if (convertView == null) {
                convertView = new TextView(PinnedSectionSwipListViewDemoActivity.this);
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                convertView.setPadding(20, 40, 0, 40);
            }

            TextView view = (TextView)convertView;
            if (getItemViewType(position) == TYPE_SECTION) {
                // Only section rows get a background colour. ListView recycles views per view
                // type, so item rows never receive a section's colour.
                view.setBackgroundColor(getResources().getColor(COLORS[position % 4]));
                view.setText((String)getItem(position));
            } else {
                view.setText(((Integer)getItem(position)).toString());
            }
            return convertView;
        }

        /**
         * Pinning is decided per view type, so every header row can pin and no numeric row can.
         */
        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == TYPE_SECTION;
        }
    }
}
