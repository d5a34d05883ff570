/*
 * Backs a sectioned, pinned-header list of mounts: an optional first section holds the cut mounts,
 * and one section follows for each enterprise that has grouped mounts, in the order set by
 * MountListAdapter.EntIdComparator. The constructor and setMountList both prune the given lists in
 * place and then sort them, so the caller's own lists are changed. Every section lookup uses the
 * same offset: when the cut list is non-empty, section 0 is the cut list and section n maps to
 * enterprise n-1. Row clicks run the base handling first and are then passed to the listener.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.EntData;
import com.velvovik.cloud.net.ImageLoader;
import com.velvovik.library.pinnedlist.SectionAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ShareMountListAdapter extends SectionAdapter {

    private Context mContext;
    /**
     * Mount lists keyed by enterprise id; an enterprise whose key is missing or maps to an empty
     * list is removed from mEntDataList.
     */
    private SparseArray<ArrayList<CompareMount>> mGroupedMounts;
    private ArrayList<EntData> mEntDataList;

    /**
     * When non-empty, this list fills section 0 and shifts every enterprise section index up by
     * one.
     */
    private ArrayList<CompareMount> mCutsDatasMap;
    private LayoutInflater mInflater;
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int section, int row, long id);
    }

    public ShareMountListAdapter(Context context, SparseArray<ArrayList<CompareMount>> groupedMounts, ArrayList<EntData> list, ArrayList<CompareMount> cutMounts, OnItemClickListener listener) {
        mGroupedMounts = groupedMounts;
        mEntDataList = list;
        mCutsDatasMap = cutMounts;
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mListener = listener;

        // Pruning runs before sorting and before any count is asked for, so every enterprise
        // section has at least one row and getRowItem and getRowView can index the grouped list
        // without a null check.
        removeNoUseList();
        sortList();
    }

    /**
     * Removal goes through the iterators, so deleting while traversing does not throw
     * ConcurrentModificationException; the removals change the lists the caller passed in.
     */
    private void removeNoUseList() {
        EntData entData;
        CompareMount compareMount;
        Iterator<EntData> itE = mEntDataList.iterator();
        while (itE.hasNext()) {
            entData = itE.next();
            if (mGroupedMounts.get(entData.getEntId()) == null || mGroupedMounts.get(entData.getEntId()).size() == 0) {
                itE.remove();
            }
        }

        Iterator<CompareMount> ite = mCutsDatasMap.iterator();
        while (ite.hasNext()) {
            compareMount = ite.next();
            // Cut mounts with enterprise id 0 are dropped and never shown.
            if (compareMount.getEntId() == 0) {
                ite.remove();
            }
        }
    }

    private void sortList() {
        MountListAdapter.EntIdComparator comparator = new MountListAdapter.EntIdComparator();
        Collections.sort(mEntDataList, comparator);
    }

    @Override
    public int numberOfSections() {
        // Example: 3 kept enterprises and 2 cut mounts give 4 sections.
        int count = mEntDataList.size();
        // The cut section is counted only when it has at least one mount, so an empty cut list
        // adds no header.
        if (mCutsDatasMap.size() > 0) {
            count += 1;
        }

        return count;
    }

    @Override
    public int numberOfRows(int section) {
        // A negative section is treated as the first one, so -1 reads the same rows as 0.
        if (section < 0) {
            section = 0;
        }
        if (mCutsDatasMap.size() > 0) {
            if (section == 0) {
                return mCutsDatasMap.size();
            }

            // With cut mounts present, section 2 reads enterprise index 1.
            section = section - 1;
        }
        int entId = mEntDataList.get(section).getEntId();
        ArrayList<CompareMount> compareMounts = getMountsFromEntId(entId);
        // A missing group gives 0 rows instead of throwing.
        int count = compareMounts != null ? compareMounts.size() : 0;

        return count;
    }

    private ArrayList<CompareMount> getMountsFromEntId(int entId) {
        ArrayList<CompareMount> compareMounts = mGroupedMounts.get(entId);

        return compareMounts;
    }

    @Override
    public Object getRowItem(int section, int row) {
        if (mCutsDatasMap.size() > 0) {
            if (section == 0) {
                return mCutsDatasMap.get(row);
            }
            section -= 1;
        }
        int entId = mEntDataList.get(section).getEntId();
        // This relies on the pruning: an enterprise with no group here would throw a
        // NullPointerException.
        return mGroupedMounts.get(entId).get(row);
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        // Every section has a header, including the cut section.
        return true;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {
        ViewHolder holder;
        CompareMount mount = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.share_mount_item, null);

            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.team_item_name);
            holder.img = (ImageView) convertView.findViewById(R.id.team_item_pic_iv);

            // The holder is stored in the tag so that recycled rows skip findViewById.
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();


        // The same section mapping as getRowItem, written out inline.
        if (mCutsDatasMap.size() > 0) {
            if (section == 0) {
                mount = mCutsDatasMap.get(row);
            } else {
                int entId = mEntDataList.get(section - 1).getEntId();
                mount = mGroupedMounts.get(entId).get(row);
            }
        } else {
            int entId = mEntDataList.get(section).getEntId();
            mount = mGroupedMounts.get(entId).get(row);
        }

        holder.name.setText(mount.getOrgName());
        ImageLoader.getInstance().loadImage(mContext, mount, holder.img);
        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        ViewHeaderHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.share_mount_header, null);

            holder = new ViewHeaderHolder();

            holder.name = (TextView) convertView.findViewById(R.id.share_mount_ent_item_name);
            convertView.setTag(holder);
        }else {
            holder = (ViewHeaderHolder) convertView.getTag();
        }

        if (mCutsDatasMap.size() > 0) {
            if (section == 0) {
                // The cut section's header shows a fixed string resource instead of an enterprise
                // name.
                holder.name.setText(R.string.lib_setting_to_top);
            } else {
                holder.name.setText(mEntDataList.get(section - 1).getEntName());
            }
        } else {
            holder.name.setText(mEntDataList.get(section).getEntName());
        }
        return convertView;
    }

    @Override
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
        // The listener is called without a null check, so a null listener fails on the first row
        // click.
        super.onRowItemClick(parent, view, section, row, id);

        mListener.onItemClick(parent, view, section, row, id);
    }

    static class ViewHeaderHolder {
        TextView name;
    }

    static class ViewHolder {
        ImageView img;
        TextView name;
    }

    /**
     * Replaces all three data sources and repeats the constructor's prune and sort on the new
     * lists.
     */
    public void setMountList(SparseArray<ArrayList<CompareMount>> groupedMounts, ArrayList<EntData> list, ArrayList<CompareMount> cutMounts) {
        mGroupedMounts = groupedMounts;
        mEntDataList = list;
        mCutsDatasMap = cutMounts;
        removeNoUseList();
        sortList();
        // The notification is sent after pruning and sorting, so the redraw sees consistent
        // section and row counts.
        notifyDataSetChanged();
    }
}
