/*
 * Base adapter that keeps a working list, mList, plus a snapshot of the original items, and
 * filters a mix of GroupData and MemberData by a lower-cased substring. setList stores the list
 * and clones it as the snapshot. The filter always searches the snapshot and publishes its result
 * as the new mList, so each query starts from the full set rather than from the previous result.
 * Groups match on name or letter, and members match on name or member letter, plus email when
 * filterEmail is true.
 */
package com.velvovik.cloud.adapter;

import android.widget.Filter;
import android.widget.Filterable;

import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.library.adapter.HighLightWordAdapter;

import java.util.ArrayList;

public abstract class GroupAndMemberFilterWordAdapter extends HighLightWordAdapter implements Filterable {

    protected ArrayList<Object> mList;

    /**
     * Shallow copy made in setList; an empty list when setList was given null.
     */
    private ArrayList<Object> mOriginalValues;

    protected boolean filterEmail = false;

    public GroupAndMemberFilterWordAdapter(boolean filterEmail) {
        this.filterEmail = filterEmail;
    }

    public void setList(ArrayList<Object> child) {
        mList = child;
        if (mList == null) {
            mOriginalValues = new ArrayList<Object>();
        } else {
            mOriginalValues = (ArrayList<Object>) mList.clone();
        }
    }

    public ArrayList<Object> getList() {
        return mList;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps in the filtered list and redraws; the Filter delivers this on the UI
                // thread.
                mList = (ArrayList<Object>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<Object> filteredArrList = new ArrayList<Object>();
                // Copies mList when no snapshot exists yet, which happens only if setList was
                // never called.
                if (mOriginalValues == null) {
                    mOriginalValues = (ArrayList<Object>) mList.clone();
                }

                // An empty or null query returns the snapshot object itself, so mList then shares
                // it.
                if (constraint == null || constraint.length() == 0) {
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                } else {
                    // Lower-casing the query once makes each contains test case-insensitive; for
                    // example, "Ab" matches a name "Lab".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        Object object = mOriginalValues.get(i);
                        if (object instanceof GroupData) {
                            GroupData data = (GroupData) object;

                            if (data.getName().toLowerCase().contains(constraint.toString()) || data.getLetter().toLowerCase().contains(constraint.toString())) {
                                filteredArrList.add(data);
                            }
                        } else {
                            // Every element that is not GroupData is cast to MemberData.
                            MemberData data = (MemberData) object;
                            if (data.getName().toLowerCase().contains(constraint.toString()) || data.getMemberLetter().toLowerCase().contains(constraint.toString()) ||
                                    (data.getEmail().toLowerCase().contains(constraint.toString()) && filterEmail)) {
                                filteredArrList.add(data);
                            }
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
