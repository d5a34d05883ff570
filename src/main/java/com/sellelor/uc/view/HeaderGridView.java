/*
 * Shows a grid whose first rows hold full-width header views, scrolling with the adapter's items.
 * addHeaderView wraps each header in a RowLayout and stores it in headers. When headers exist,
 * setAdapter wraps the caller's adapter in HeaderAdapter. HeaderAdapter gives each header one
 * whole row of cells and shifts every later position to the inner adapter. Whether to wrap is
 * decided only inside setAdapter, but HeaderAdapter reads headers live.
 */
package com.sellelor.uc.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 可以添加头部视图的网格：头部占满一整行，显示在网格内容之前，和内容一起滚动
 */
public class HeaderGridView extends GridView {

    private final List<HeaderInfo> headers = new ArrayList<HeaderInfo>();

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 添加头部视图，需在setAdapter之前调用
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        HeaderInfo info = new HeaderInfo();
        // The grid shows the RowLayout wrapper, not the view itself, so the header cell is
        // measured to the full grid width.
        FrameLayout container = new RowLayout(getContext());
        container.addView(v);
        info.view = v;
        info.container = container;
        info.data = data;
        info.isSelectable = isSelectable;
        headers.add(info);
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // With no headers yet, or a null adapter, the grid gets the caller's adapter directly and
        // has no header rows.
        if (headers.isEmpty() || adapter == null) {
            super.setAdapter(adapter);
        } else {
            super.setAdapter(new HeaderAdapter(adapter));
        }
    }

    private int getColumns() {
        // Falls back to 1 when the grid reports no positive column count, such as before it is
        // laid out. This keeps header rows one cell wide and keeps the divisions by this value
        // away from zero.
        int n = getNumColumns();
        return n > 0 ? n : 1;
    }

    private static class HeaderInfo {
        View view;
        ViewGroup container;
        Object data;
        boolean isSelectable;
    }

    /**
     * 头部所在的格子：宽度撑满整个网格
     */
    private class RowLayout extends FrameLayout {
        RowLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Forces an exact width equal to the grid's inner width, so the header spans all
            // columns instead of one column's width; the height spec is passed through unchanged.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        private int headerCells() {
            // Each header takes a whole row: with 2 headers and 3 columns, positions 0 to 5 are
            // header cells and position 6 is the inner adapter's item 0.
            return headers.size() * getColumns();
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            int cells = headerCells();
            if (position < cells) {
                // Only the first cell of a header row carries data; with 3 columns, position 3 is
                // header 1 and positions 4 and 5 are fillers that return null.
                return position % getColumns() == 0 ? headers.get(position / getColumns()).data : null;
            }
            return adapter.getItem(position - cells);
        }

        @Override
        public long getItemId(int position) {
            int cells = headerCells();
            return position < cells ? -1 : adapter.getItemId(position - cells);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int cells = headerCells();
            if (position < cells) {
                // Filler cells are never enabled, and a header cell is enabled only when it was
                // added as selectable, hence areAllItemsEnabled is false.
                return position % getColumns() == 0 && headers.get(position / getColumns()).isSelectable;
            }
            return adapter.isEnabled(position - cells);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int cells = headerCells();
            if (position < cells) {
                // The header container is marked ignored so the grid does not recycle it for other
                // positions. Fillers get their own extra type, so a convertView reaching the
                // filler branch is a filler.
                return position % getColumns() == 0 ? AdapterView.ITEM_VIEW_TYPE_IGNORE : adapter.getViewTypeCount() + 1;
            }
            return adapter.getItemViewType(position - cells);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int cells = headerCells();
            if (position < cells) {
                HeaderInfo info = headers.get(position / getColumns());
                if (position % getColumns() == 0) {
                    return info.container;
                }
                // 同一行其余的格子：与头部同高的空白
                View space = convertView != null ? convertView : new View(getContext());
                space.setVisibility(View.INVISIBLE);
                space.setMinimumHeight(info.container.getHeight());
                space.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        info.container.getHeight()));
                return space;
            }
            return adapter.getView(position - cells, convertView, parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            // Registering on the inner adapter too lets its data-change notifications reach the
            // grid through this wrapper.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
