/*
 * Shows the role names of a list as single-choice rows, each a plain TextView with a checkbox icon
 * on its left. The caller picks the checked row with setSelection, and getView draws the checked
 * or unchecked icon by comparing each row's position with that stored index.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.library.util.Util;

import java.util.ArrayList;

/**
 * 库成员角色的单选列表
 */
public class RoleSelectAdapter extends BaseAdapter {

    private final Context mContext;
    private ArrayList<EntRoleData> mList;
    /**
     * Index of the checked row; -1 matches no position, so every row starts unchecked.
     */
    private int mSelection = -1;

    /**
     * Only stores the index, so rows change only when the list next calls getView; the caller must
     * call notifyDataSetChanged to see the change at once.
     */
    public void setSelection(int position) {
        mSelection = position;
    }

    public RoleSelectAdapter(Context context, ArrayList<EntRoleData> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        // A null list is reported as empty, so the list view never asks for a row.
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
        // Recycled rows are reused as they are; padding, gravity and color are set only when a new
        // TextView is built, because they never change between rows.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(mContext);
            int padding = Util.dip2px(mContext, 12);
            row.setPadding(padding, padding, padding, padding);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setCompoundDrawablePadding(padding);
            row.setTextColor(mContext.getResources().getColor(R.color.color_2));
        }
        EntRoleData data = mList.get(position);
        row.setText(data.getName());
        // Text and icon are set on every call, because a recycled row still carries the previous
        // row's name and check state.
        row.setCompoundDrawablesWithIntrinsicBounds(position == mSelection ? R.drawable.checkbox_checked : R.drawable.checkbox_normal, 0, 0, 0);
        return row;
    }
}
