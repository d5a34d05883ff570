/*
 * Shows a flat list of GroupData with highlighted names and a text filter, and implements
 * Filterable over that list. The first filtering copies the current list into mOriginalValues, and
 * later filterings search that copy. An empty query restores the whole copy, and any other query
 * keeps entries whose name or letter contains it, ignoring case. publishResults then replaces
 * mGroupDatas and redraws. The mode picks the second line: the role name looked up by roleId, or
 * the group's permissions as text.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.library.adapter.HighLightWordAdapter;
import com.velvovik.library.util.Util;

import java.util.ArrayList;

public class DepartmentListAdapter extends HighLightWordAdapter implements Filterable {

    public static final int MODE_LIB_GROUP_LIST = 0;
    public static final int MODE_LIB_GROUP_PERMISSION = 1;
    private Context mContext;
    private ArrayList<GroupData> mGroupDatas;
    private LayoutInflater mInflater;
    /**
     * Maps a roleId to display text; it is read only in MODE_LIB_GROUP_LIST.
     */
    private SparseArray<String> mRoleArray;

    private int mMode;

    /**
     * Unfiltered snapshot, taken on the first filtering and shared by later ones. setList
     * clears it so the next filtering takes a new one.
     */
    private ArrayList<GroupData> mOriginalValues;

    public DepartmentListAdapter(Context context, ArrayList<GroupData> groupDatas,
                                 SparseArray<String> roleArray, int mode) {
        super();
        mInflater = LayoutInflater.from(context);
        mGroupDatas = groupDatas;
        mRoleArray = roleArray;
        mMode = mode;
        mContext = context;
    }

    /**
     * Clearing the snapshot makes the next filtering copy the new list rather than searching the
     * old one. The method itself does not redraw.
     */
    public void setList(ArrayList<GroupData> groupDatas, SparseArray<String> roleArray) {
        mGroupDatas = groupDatas;
        mRoleArray = roleArray;
        mOriginalValues = null;
    }

    /**
     * A new Filter is built on every call, but all of them share mOriginalValues, so successive
     * queries always search the same snapshot.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The value is either the snapshot itself or a new list, so after an empty query
                // mGroupDatas and mOriginalValues are the same object.
                mGroupDatas = (ArrayList<GroupData>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<GroupData> FilteredArrList = new ArrayList<GroupData>();

                // clone copies the list but not the GroupData objects, which stay shared with the
                // displayed list.
                if (mOriginalValues == null) {
                    mOriginalValues = (ArrayList<GroupData>) mGroupDatas.clone();
                }

                // A null or empty query returns the whole snapshot.
                if (constraint == null || constraint.length() == 0) {
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                } else {
                    // The query is lowercased once, and each name and letter is lowercased per
                    // entry. The query "Ab" becomes "ab" and keeps a group named "Lab Team" or one
                    // whose letter is "AB".
                    constraint = constraint.toString().toLowerCase();

                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        GroupData data = mOriginalValues.get(i);
                        if (data.getName().toLowerCase().contains(constraint.toString()) ||
                                data.getLetter().toLowerCase().contains(constraint.toString())) {
                            FilteredArrList.add(data);
                        }
                    }

                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }

                return results;

            }
        };
    }

    @Override
    public int getCount() {
        return mGroupDatas == null ? 0 : mGroupDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mGroupDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are recycled through a ViewHolder. The name is highlighted through the base adapter's
     * getHighlightString, given both the name and its letter.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contact_item, null);
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.iv_child_item_icon);
            holder.name = (TextView) convertView.findViewById(R.id.tv_child_item_title);
            holder.desc = (TextView) convertView.findViewById(R.id.tv_child_item_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GroupData data = mGroupDatas.get(position);

        holder.img.setImageResource(R.drawable.department_head_icon);
        holder.name.setText(getHighlightString(mContext,data.getName(),data.getLetter()));
        // Any mode other than the two constants leaves desc with whatever text a recycled row
        // held.
        if (mMode == MODE_LIB_GROUP_LIST) {
            holder.desc.setText(mRoleArray.get(data.getRoleId()));
        } else if (mMode == MODE_LIB_GROUP_PERMISSION) {
            holder.desc.setText(getPermissionString(data.getPermissions()));
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView img;
        TextView name;
        TextView desc;
    }

    /**
     * Turns permission keys into display text through Util.getKeyResMapString and
     * Constants.PERMISSION_MAP.
     */
    private String getPermissionString(ArrayList<String> permissionList) {
        return Util.getKeyResMapString(mContext,permissionList, Constants.PERMISSION_MAP);
    }

}
