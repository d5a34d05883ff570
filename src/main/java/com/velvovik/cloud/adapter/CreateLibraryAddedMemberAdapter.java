/*
 * Shows the members chosen for a new library, one text row each with a person icon, the name and
 * an optional role. The adapter works on the list it was given rather than a copy, and a null list
 * becomes a new empty one, so getList returns that same list. removeIndex removes an entry and
 * refreshes, while addAll only appends and leaves notifyDataSetChanged to the caller.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.MemberAndOutIdData;
import com.velvovik.library.util.Util;

import java.util.ArrayList;

/**
 * 新建库时已添加的成员
 */
public class CreateLibraryAddedMemberAdapter extends BaseAdapter {

    private final Context mContext;
    private ArrayList<MemberAndOutIdData> mList;
    public ArrayList<MemberAndOutIdData> getList() {
        return mList;
    }

    /**
     * Does not refresh; call notifyDataSetChanged after adding.
     */
    public void addAll(ArrayList<MemberAndOutIdData> list) {
        mList.addAll(list);
    }

    public void removeIndex(MemberAndOutIdData data) {
        // Removes the first element equal to data, matching by equals rather than by position.
        mList.remove(data);
        notifyDataSetChanged();
    }

    public CreateLibraryAddedMemberAdapter(Context context, ArrayList<MemberAndOutIdData> list) {
        mContext = context;
        mList = list == null ? new ArrayList<MemberAndOutIdData>() : list;
    }

    @Override
    public int getCount() {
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
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(mContext);
            int padding = Util.dip2px(mContext, 12);
            row.setPadding(padding, padding, padding, padding);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setCompoundDrawablePadding(padding);
            // Styling is set only when a row is created; recycled rows keep it, and only the text
            // and icon are reset.
            row.setTextColor(mContext.getResources().getColor(R.color.color_2));
        }
        MemberAndOutIdData data = mList.get(position);
        // For example, name N with role R shows "N  R" with two spaces, and a null role shows the
        // name alone.
        row.setText(data.getRole() == null ? data.getName() : data.getName() + "  " + data.getRole());
        row.setCompoundDrawablesWithIntrinsicBounds(R.drawable.person, 0, 0, 0);
        return row;
    }
}
