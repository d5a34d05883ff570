/*
 * Keeps a working list of GroupData plus a shallow copy made in setList, and filters that copy by
 * checking whether the lower-cased query appears in each group's name or letter. The matches are
 * published as the new mList, so every query starts again from the full copy.
 */
package com.velvovik.cloud.adapter;

import android.widget.Filter;
import android.widget.Filterable;

import com.velvovik.cloud.data.GroupData;
import com.velvovik.library.adapter.HighLightWordAdapter;

import java.util.ArrayList;

public abstract class GroupFilterWordAdapter extends HighLightWordAdapter implements Filterable {

    protected ArrayList<GroupData> mList;

    /**
     * Snapshot that every filter pass searches; an empty list when setList was given null.
     */
    private ArrayList<GroupData> mOriginalValues;

    public void setList(ArrayList<GroupData> list) {
        mList = list;
        if (mList == null) {
            mOriginalValues = new ArrayList<GroupData>();
        } else {
            mOriginalValues = (ArrayList<GroupData>) mList.clone();
        }
    }

    public ArrayList<GroupData> getList() {
        return mList;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the visible list with the filter result and redraws.
                mList = (ArrayList<GroupData>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<GroupData> filteredArrList = new ArrayList<GroupData>();
                // Copies mList only when setList has not yet made a snapshot.
                if (mOriginalValues == null) {
                    mOriginalValues = (ArrayList<GroupData>) mList.clone();
                }

                // An empty or null query restores the whole snapshot, shared as the new mList.
                if (constraint == null || constraint.length() == 0) {
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                } else {
                    // Both sides are lower-cased, so "GR" matches a name "Group".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        GroupData data = mOriginalValues.get(i);
                        if (data.getName().toLowerCase().contains(constraint.toString()) || data.getLetter().toLowerCase().contains(constraint.toString())) {
                            filteredArrList.add(data);
                        }
                    }
                    results.count = filteredArrList.size();
                    results.values = filteredArrList;
                }
                return results;
            }
        };
    }

}
