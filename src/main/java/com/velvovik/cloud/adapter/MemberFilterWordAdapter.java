/*
 * Base for filterable member adapters that keeps two lists: mList, which is shown, and
 * mOriginalValues, the full set the filter searches. setList replaces both; the originals are a
 * shallow clone, so both lists share the same member objects. The filter matches case-insensitive
 * substrings of the name and member letter, plus the email when filterEmail is set. publishResults
 * swaps the result in as mList and sorts it when it holds MemberData.
 */
package com.velvovik.cloud.adapter;

import android.widget.Filter;
import android.widget.Filterable;

import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberFilterData;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.library.adapter.HighLightWordAdapter;

import java.util.ArrayList;
import java.util.Collections;

public abstract class MemberFilterWordAdapter<T extends MemberFilterData> extends HighLightWordAdapter implements Filterable {

    protected ArrayList<T> mList;
    protected ArrayList<T> mOriginalValues;
    /**
     * Chosen by the subclass constructor. When false, an email match alone never keeps an item.
     */
    protected boolean filterEmail;

    public MemberFilterWordAdapter(boolean filterEmail){
        this.filterEmail = filterEmail;
    }

    public void setList(ArrayList<T> _list) {
        mList = _list;
        if (mList == null) {
            // A null list gives an empty original set, while mList itself stays null.
            mOriginalValues = new ArrayList<T>();
        } else {
            // ArrayList.clone is shallow, so flags changed on an element show in both lists.
            mOriginalValues = (ArrayList<T>) mList.clone();
        }
    }

    public ArrayList<T> getList() {
        return mList;
    }

    public int getOriginalListCount() {
        return mOriginalValues.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With an empty constraint this is a copy of mOriginalValues, so the sort below
                // leaves the originals untouched.
                mList = (ArrayList<T>) results.values;
                // The first element decides whether to sort. An empty result skips sorting but
                // still notifies.
                if (mList.size() > 0 && mList.get(0) instanceof MemberData) {
                    Collections.sort(mList, new MemberDataManager.MemberComparator());
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<T> filteredArrList = new ArrayList<>();
                if (mOriginalValues == null) {
                    // Subclasses that assign mList directly leave the originals unset, so the
                    // first filter run clones the current list.
                    mOriginalValues = (ArrayList<T>) mList.clone();
                }

                if (constraint == null || constraint.length() == 0) {
                    results.count = mOriginalValues.size();
                    results.values = new ArrayList<T>(mOriginalValues);
                } else {
                    // Lower-casing both sides makes matching case-insensitive. For example, "Jo"
                    // keeps a member named "John".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        T data = mOriginalValues.get(i);
                        if (data.getName().toLowerCase().contains(constraint.toString()) || data.getMemberLetter().toLowerCase()
                                .contains(constraint.toString()) || (data.getEmail().toLowerCase()
                                .contains(constraint.toString()) && filterEmail)) {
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
