/*
 * Lists gold grant records in the platform's two-line list item: the grant reason on the first
 * line, the grant day and gold count on the second. setDataSet swaps the contents in place and
 * redraws, and getView binds one record into a recycled or newly inflated row.
 */
package com.sellelor.tasksdk.ui.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellelor.tasksdk.core.entity.GoldRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 金币发放记录列表适配器：发放原因，发放时间及金币数
 */
public class GoldRecordAdapter extends BaseAdapter {
    private Context context;
    private List<GoldRecord> dataList;
    /**
     * Uses the default locale at construction and the device time zone, and shows only the day,
     * not the time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public GoldRecordAdapter(Context context) {
        this.context = context;
        this.dataList = new ArrayList<GoldRecord>(0);
    }

    /**
     * Null clears the list; otherwise the elements are copied, so the caller's list can change
     * freely.
     */
    public void setDataSet(List<GoldRecord> dataList) {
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
    public GoldRecord getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // grantTime is read as epoch milliseconds; with goldCount 5 the second line looks like
        // "yyyy-MM-dd  +5", with two spaces before the plus.
        GoldRecord record = dataList.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(record.grantReason);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(
                dateFormat.format(new Date(record.grantTime)) + "  +" + record.goldCount);
        return convertView;
    }
}
