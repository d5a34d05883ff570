/*
 * Lists found libraries by their organisation name, with the search keyword highlighted through
 * the base HighLightWordAdapter. The keyword is given once at construction, and setList swaps the
 * data that getView reads from.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.library.adapter.HighLightWordAdapter;
import com.velvovik.library.util.Util;

import java.util.ArrayList;

/**
 * 搜索到的库，库名中的关键字高亮
 */
public class SearchMountAdapter extends HighLightWordAdapter {

    private final Context mContext;
    private ArrayList<CompareMount> mList;

    public SearchMountAdapter(ArrayList<CompareMount> list, Context context, String keyWord) {
        mList = list;
        mContext = context;
        // Stores the keyword in the base adapter, where getHighlightString reads it when building
        // each row.
        setKeyWord(keyWord);
    }

    /**
     * Only replaces the list; the caller must call notifyDataSetChanged for the rows to update.
     */
    public void setList(ArrayList<CompareMount> list) {
        mList = list;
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
            // The cloud icon is the same for every row, so it is set only when the row is first
            // built.
            row.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cloud_default, 0, 0, 0);
        }
        // Builds the displayed text from the organisation name, with the matching keyword
        // highlighted by the base adapter.
        row.setText(getHighlightString(mContext, mList.get(position).getOrgName(), ""));
        return row;
    }
}
