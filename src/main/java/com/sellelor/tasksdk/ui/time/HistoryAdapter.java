/*
 * Shows a list of strings, one per row, in the platform's single-line list item. setDataSet
 * replaces the contents in place and redraws, and getView reuses recycled rows and only sets their
 * text.
 */
package com.sellelor.tasksdk.ui.time;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史记录列表适配器
 */
public class HistoryAdapter extends BaseAdapter {
    private Context context;
    private List<String> dataList;

    public HistoryAdapter(Context context) {
        this.context = context;
        this.dataList = new ArrayList<String>(0);
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list don't
     * show; null just clears.
     */
    public void setDataSet(List<String> dataList) {
        this.dataList.clear();
        if (dataList != null) {
            this.dataList.addAll(dataList);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public String getItem(int position) {
        // Reads the list directly, so position must lie between 0 and getCount() - 1.
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(dataList.get(position));
        return convertView;
    }
}
