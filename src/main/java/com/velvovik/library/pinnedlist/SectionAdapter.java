/*
 * Flattens sections of rows, each optionally led by a header, into a single ListView position
 * range. Every position-based call goes through getSectionAndRow, which rescans the sections from
 * the start each time. Subclasses therefore supply only counts, items and views per section.
 * Headers are a separate view type, cannot be clicked and have no item.
 */
package com.velvovik.library.pinnedlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * 分段列表的适配器：每段可有一个段头，列表位置与（段，行）互相换算
 */
public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * These values must stay within 0..getViewTypeCount()-1 for ListView view recycling.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    public abstract int numberOfSections();

    public abstract int numberOfRows(int section);

    public abstract Object getRowItem(int section, int row);

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    public boolean hasSectionHeaderView(int section) {
        return false;
    }

    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return null;
    }

    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
    }

    /**
     * @return {段, 行}，行为 -1 表示段头
     */
    public int[] getSectionAndRow(int position) {
        int index = 0;
        // Walks the sections in order, counting a header slot before its rows. For example, take
        // section 0 with a header and 2 rows and section 1 with no header and 3 rows: position 0
        // gives {0,-1}, 2 gives {0,1} and 3 gives {1,0}.
        for (int section = 0; section < numberOfSections(); section++) {
            if (hasSectionHeaderView(section)) {
                if (index == position) {
                    return new int[]{section, -1};
                }
                index++;
            }
            int rows = numberOfRows(section);
            if (position < index + rows) {
                return new int[]{section, position - index};
            }
            index += rows;
        }
        // Positions past the end, such as 6 in that example, give {-1, -1}.
        return new int[]{-1, -1};
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < numberOfSections(); section++) {
            // Counts with the same layout as getSectionAndRow; the example above gives 3 + 3 = 6.
            count += numberOfRows(section) + (hasSectionHeaderView(section) ? 1 : 0);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] sr = getSectionAndRow(position);
        // Headers have no data item.
        return sr[1] < 0 ? null : getRowItem(sr[0], sr[1]);
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the id, so ids shift when sections change.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getSectionAndRow(position)[1] < 0 ? TYPE_HEADER : TYPE_ROW;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be selected or clicked.
        return getSectionAndRow(position)[1] >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] sr = getSectionAndRow(position);
        if (sr[1] < 0) {
            return getSectionHeaderView(sr[0], convertView, parent);
        }
        return getRowView(sr[0], sr[1], convertView, parent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int[] sr = getSectionAndRow(position);
        // Header clicks are ignored; row clicks are passed on with section-relative indices.
        if (sr[1] >= 0) {
            onRowItemClick(parent, view, sr[0], sr[1], id);
        }
    }
}
