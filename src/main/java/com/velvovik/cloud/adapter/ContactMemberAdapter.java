/*
 * Lists CompareMount items grouped per enterprise in a pinned-header sectioned list: sections come
 * from mEntDataList and each section's rows from mGroupedMounts under its entId. The constructor
 * prunes every entry whose list is missing or empty, so each section that remains has at least one
 * row. The pruning works on the list object the caller passed in, so that list shrinks too. The
 * mode decides whether a row shows its member count.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.EntData;
import com.velvovik.cloud.net.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class ContactMemberAdapter extends SectionedBaseAdapter {

    /**
     * With this mode the description line is hidden; with MODE_CONTACT_MEMBER_LIBRARY_LIST it
     * shows the formatted member count.
     */
    public static final int MODE_FILE_LIBRARY_LIST = 0;
    public static final int MODE_CONTACT_MEMBER_LIBRARY_LIST = 1;

    private Context mContext;

    private SparseArray<ArrayList<CompareMount>> mGroupedMounts;
    private ArrayList<EntData> mEntDataList;
    private LayoutInflater mInflater;

    private int mMode;

    public ContactMemberAdapter(Context context, SparseArray<ArrayList<CompareMount>>
            groupedMounts, ArrayList<EntData> entDataList, int mode) {
        super();
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mGroupedMounts = groupedMounts;
        mEntDataList = entDataList;
        mMode = mode;

        // Must run before any view is bound, because getItemView and getSectionHeaderView index
        // mGroupedMounts without null checks.
        removeErrorList();
    }

    /**
     * With entries 3 and 5 and mounts {3: [a, b], 5: []}, entry 5 is removed and one section
     * remains. The removal goes through the iterator, so the loop does not fail while it shrinks
     * the list.
     */
    private void removeErrorList() {
        Iterator<EntData> iterator = mEntDataList.iterator();
        while (iterator.hasNext()) {
            EntData entData = iterator.next();
            if (mGroupedMounts.get(entData.getEntId()) == null ||
                    mGroupedMounts.get(entData.getEntId()).size() == 0) {
                iterator.remove();
            }
        }
    }

    /**
     * A section out of range or an entId with no list gives null; position is not range-checked.
     */
    @Override
    public Object getItem(int section, int position) {
        Object object = null;
        EntData entData = getEntData(section);
        if (entData != null) {
            int entId = entData.getEntId();
            ArrayList<CompareMount> mounts = getMountsFromEntId(entId);
            if (mounts != null) {
                object = mounts.get(position);
            }
        }
        return object;
    }

    @Override
    public long getItemId(int section, int position) {
        return position;
    }

    /**
     * This is the size after pruning, so every section it counts has rows.
     */
    @Override
    public int getSectionCount() {
        return mEntDataList.size();
    }

    /**
     * 0 only when the section is out of range or the entId has no list; after pruning, sections in
     * range have at least one row.
     */
    @Override
    public int getCountForSection(int section) {
        int count = 0;
        EntData entData = getEntData(section);
        if (entData != null) {
            int entId = entData.getEntId();
            ArrayList<CompareMount> mounts = getMountsFromEntId(entId);
            if (mounts != null) {
                count = mGroupedMounts.get(entId).size();
            }
        }
        return count;
    }

    /**
     * Reuses the convert view through its holder; unlike getItem, the lookups below have no null
     * or range guards.
     */
    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        ViewItemHolder itemHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.yk_contact_member_item, null);
            itemHolder = new ViewItemHolder();
            itemHolder.img = (ImageView) convertView.findViewById(R.id.item_icon_iv);
            itemHolder.name = (TextView) convertView.findViewById(R.id.item_title_tv);
            itemHolder.memberCount = (TextView) convertView.findViewById(R.id.item_desc_tv);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ViewItemHolder) convertView.getTag();
        }

        int entId = mEntDataList.get(section).getEntId();
        CompareMount data = mGroupedMounts.get(entId).get(position);
        itemHolder.name.setText(data.getOrgName());

        // Visibility is set on every bind in both known modes, since a recycled row may carry the
        // other setting.
        if (mMode == MODE_FILE_LIBRARY_LIST) {
            itemHolder.memberCount.setVisibility(View.GONE);
        } else if (mMode == MODE_CONTACT_MEMBER_LIBRARY_LIST) {
            itemHolder.memberCount.setVisibility(View.VISIBLE);
            itemHolder.memberCount.setText(String.format(mContext.getResources().getString(R
                    .string.library_child_member_count), data.getMemberCount()));

        }
        // The image is loaded from the CompareMount itself through the shared ImageLoader
        // instance.
        ImageLoader.getInstance().loadImage(mContext, data, itemHolder.img);

        return convertView;
    }

    /**
     * The bracketed count is the number of CompareMount rows in the section, not a count stored on
     * EntData, so 2 mounts show "(2)".
     */
    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        ViewHeaderHolder viewHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contact_header_item, null);
            viewHolder = new ViewHeaderHolder();
            viewHolder.entName = (TextView) convertView.findViewById(R.id.contact_header_name);
            viewHolder.mountCount = (TextView) convertView.findViewById(R.id.contact_header_count);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHeaderHolder) convertView.getTag();
        }

        int entId = mEntDataList.get(section).getEntId();
        int mountCount = mGroupedMounts.get(entId).size();

        viewHolder.entName.setText(mEntDataList.get(section).getEntName());
        viewHolder.mountCount.setText("(" + mountCount + ")");
        return convertView;
    }

    /**
     * Only an out-of-range index becomes null, which lets getItem and getCountForSection return
     * empty results.
     */
    private EntData getEntData(int section) {
        EntData entData = null;
        try {
            entData = mEntDataList.get(section);
        } catch (IndexOutOfBoundsException e) {
        }
        return entData;
    }

    private ArrayList<CompareMount> getMountsFromEntId(int entId) {
        return mGroupedMounts.get(entId);
    }

    public static class ViewHeaderHolder {
        TextView entName;
        TextView mountCount;
    }

    public static class ViewItemHolder {
        ImageView img;
        TextView name;
        TextView memberCount;
    }

}
