/*
 * Shows found discussions as plain TextView rows, each with its name and the same fixed icon. The
 * rows are reused by the list view, and only the text changes between positions.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.library.util.Util;

import java.util.ArrayList;

/**
 * 搜索到的讨论
 */
public class SearchDialogAdapter extends BaseAdapter {

    private final Context mContext;
    private ArrayList<DialogData> mList;

    public SearchDialogAdapter(Context context, ArrayList<DialogData> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no row is requested.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Styling is applied only to a newly built TextView; a recycled row keeps it.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(mContext);
            int padding = Util.dip2px(mContext, 12);
            row.setPadding(padding, padding, padding, padding);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setCompoundDrawablePadding(padding);
            row.setTextColor(mContext.getResources().getColor(R.color.color_2));
        }
        DialogData data = mList.get(position);
        row.setText(data.getName());
        // The icon is the same for every row, yet it is set on each call along with the text.
        row.setCompoundDrawablesWithIntrinsicBounds(R.drawable.yk_dialog_ic_global, 0, 0, 0);
        return row;
    }
}
