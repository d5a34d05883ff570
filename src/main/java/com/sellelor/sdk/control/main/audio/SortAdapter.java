/*
 * List adapter for area codes that shows a letter header on the first row of each letter group. A
 * row's section is the char code of its sort letter. getPositionForSection finds the first row
 * with that letter, so a row shows a header only when it is that first row. Rows of one letter
 * must therefore be contiguous, for example after sorting with PinyinComparator. updateListView
 * swaps in the whole list and refreshes.
 */
package com.sellelor.sdk.control.main.audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sellelor.sdk.control.R;

import java.util.List;

/**
 * 国家/地区码列表,每个首字母的第一项显示字母分组
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {
    private List<SortModel> list;
    private Context mContext;

    public SortAdapter(Context context, List<SortModel> list) {
        this.mContext = context;
        this.list = list;
    }

    public void updateListView(List<SortModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled: a new view is inflated and its holder tagged only when no view is
        // passed in.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.gsdk_control_item_area_code, parent, false);
            holder = new ViewHolder();
            holder.catalog = (TextView) view.findViewById(R.id.area_code_catalog);
            holder.name = (TextView) view.findViewById(R.id.area_code_name);
            holder.code = (TextView) view.findViewById(R.id.area_code_code);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        SortModel model = list.get(position);
        int section = getSectionForPosition(position);
        // For example, with rows A, A, B, rows 0 and 2 match their letter's first position and
        // show A and B headers; row 1 hides its header.
        if (position == getPositionForSection(section)) {
            holder.catalog.setVisibility(View.VISIBLE);
            holder.catalog.setText(model.getSortLetters());
        } else {
            holder.catalog.setVisibility(View.GONE);
        }
        holder.name.setText(model.getName());
        holder.code.setText(model.getCode());
        return view;
    }

    @Override
    public Object[] getSections() {
        // No section labels are provided, because sections here are char codes rather than indexes
        // into an array.
        return null;
    }

    /**
     * 该字母首次出现的位置,没有时返回-1
     */
    @Override
    public int getPositionForSection(int section) {
        // Linear scan on every call, so each getView takes time proportional to the list size.
        for (int i = 0; i < getCount(); i++) {
            if (list.get(i).getSortLetters().toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section is the sort letter's first char as an int; for example, 'A' gives 65.
        return list.get(position).getSortLetters().charAt(0);
    }

    static class ViewHolder {
        TextView catalog;
        TextView name;
        TextView code;
    }
}
