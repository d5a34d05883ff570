/*
 * Feeds a pinned-header sectioned list in which each section is one EntData from mEntDataList and
 * its rows are the GroupData and MemberData objects stored in mEntGroups under that entry's entId.
 * The mode passed at construction fixes whether member rows show a check box or only an arrow.
 * getItemView writes the section and position into tags on each row, and the shared mItemClick
 * reads them back to find the item. A click then reaches the ContactCompanyListItemListener as
 * onItemClick, or, for a member in check mode, as onCheckOnSelected with the toggled selection.
 * setList and unSelect change the data in place, and only unSelect refreshes the list.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EntData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.net.ImageLoader;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class ContactCompanyAdapter extends SectionedBaseAdapter {

    private static final int TAG_POSITION = 0;
    private static final int TAG_SECTION = 1;

    private Context mContext;

    private ArrayList<EntData> mEntDataList;
    /**
     * Keyed by entId, and each value mixes GroupData and MemberData; anything that is not a
     * GroupData is cast to MemberData in getItemView and in the click handler.
     */
    private SparseArray<ArrayList<Object>> mEntGroups;
    private LayoutInflater mInflater;

    /**
     * Set only in the constructor, so every view this adapter inflates agrees on whether check_iv
     * was looked up.
     */
    private boolean isCheckMode = false;

    private ContactCompanyListItemListener mListener;

    /**
     * Outside check mode, a value above zero drives the row's enabled state and zero or below
     * drives its activated state instead.
     */
    private int mMode;

    public ContactCompanyAdapter(Context context, ArrayList<EntData> entDataList,
                                 SparseArray<ArrayList<Object>> groups, int mode,
                                 ContactCompanyListItemListener listener) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mEntDataList = entDataList;
        mEntGroups = groups;
        mListener = listener;
        mMode = mode;
        // modes 1, 2 and 3 show check boxes for members
        if (mMode == 1
                || mMode == 3 || mMode ==
                2) {
            isCheckMode = true;
        }
    }

    /**
     * Swaps both structures but does not call notifyDataSetChanged, so the list redraws only when
     * something else notifies it.
     */
    public void setList(ArrayList<EntData> entDataList, SparseArray<ArrayList<Object>> groups) {
        mEntDataList = entDataList;
        mEntGroups = groups;
    }

    /**
     * Returns the row list of the first section only, looked up by that entry's entId. For entries
     * [ent 7, ent 9] it returns mEntGroups.get(7). It returns null when either structure is null
     * or the first entry is null.
     */
    public ArrayList<Object> getCheckList() {
        if (mEntDataList != null && mEntGroups != null && mEntDataList.get(0) != null) {
            int entId = mEntDataList.get(0).getEntId();
            return mEntGroups.get(entId);
        } else {
            return null;
        }

    }

    /**
     * A section out of range gives null through getEntData, and so does an entId with no list;
     * position itself is not range-checked here.
     */
    @Override
    public Object getItem(int section, int position) {
        Object object = null;
        EntData entData = getEntData(section);
        if (entData != null) {
            int entId = entData.getEntId();
            ArrayList<Object> groups = getGroupsFromEntId(entId);
            if (groups != null) {
                object = groups.get(position);
            }
        }
        return object;
    }

    /**
     * The id is the position within its section, so ids repeat across sections.
     */
    @Override
    public long getItemId(int section, int position) {
        return position;
    }

    @Override
    public int getSectionCount() {
        return mEntDataList == null ? 0 : mEntDataList.size();
    }

    /**
     * Falls back to 0 rows when the section is out of range or its entId maps to no list.
     */
    @Override
    public int getCountForSection(int section) {
        int count = 0;
        EntData entData = getEntData(section);
        if (entData != null) {
            int entId = entData.getEntId();
            ArrayList<Object> groups = getGroupsFromEntId(entId);
            if (groups != null) {
                count = groups.size();
            }
        }
        return count;
    }

    /**
     * Reuses the convert view through its ViewItemHolder, so findViewById and the click listener
     * are set up only when a row is first inflated.
     */
    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        ViewItemHolder itemHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contact_item, null);
            itemHolder = new ViewItemHolder();
            itemHolder.img = (ImageView) convertView.findViewById(R.id.item_icon_iv);
            itemHolder.name = (TextView) convertView.findViewById(R.id.item_title_tv);
            itemHolder.count = (TextView) convertView.findViewById(R.id.item_desc_tv);
            itemHolder.arrow = (ImageView) convertView.findViewById(R.id.item_enter_iv);
            itemHolder.item_ll = (LinearLayout) convertView.findViewById(R.id.item_ll);
            // Attached once per inflated row; since the tags are rewritten on every bind, a
            // recycled row reports its current item.
            itemHolder.item_ll.setOnClickListener(mItemClick);
            if (isCheckMode) {
                itemHolder.check_iv = (ImageView) convertView.findViewById(R.id.item_check_iv);
            }
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ViewItemHolder) convertView.getTag();
        }

        // Indexes both structures directly, unlike getItem, so the section must exist and its
        // entId must map to a list that holds the position.
        int entId = mEntDataList.get(section).getEntId();
        Object object = mEntGroups.get(entId).get(position);
        // Keyed by resource ids so the two values don't collide; mItemClick reads them back to
        // call getItem.
        itemHolder.item_ll.setTag(R.id.tag_position, position);
        itemHolder.item_ll.setTag(R.id.tag_section, section);
        if (isCheckMode) {
            // In check mode a group row never gets a check box; it shows the arrow and stays
            // enabled so the listener can open it.
            if (object instanceof GroupData) {
                itemHolder.check_iv.setVisibility(View.GONE);
                itemHolder.arrow.setVisibility(View.VISIBLE);
                GroupData groupData = (GroupData) object;
                itemHolder.name.setText(groupData.getName());
                itemHolder.count.setText(String.format(mContext.getResources().getString(R.string
                        .library_child_member_count), groupData.getCount()));
                Picasso.with(mContext).load(R.drawable.department_head_icon).into(itemHolder.img);
                itemHolder.item_ll.setEnabled(true);
                itemHolder.arrow.setBackgroundResource(R.drawable.ic_right_nav);
            } else {
                MemberData memberData = (MemberData) object;
                itemHolder.name.setText(memberData.getName());
                itemHolder.count.setText(memberData.getEmail());
                ImageLoader.getInstance().loadImage(mContext, memberData, itemHolder.img);
                // Only state 1 members get a check box; any other state shows the disabled icon in
                // the arrow slot and disables the row.
                if (memberData.getState() == 1) {
                    itemHolder.arrow.setVisibility(View.GONE);
                    itemHolder.check_iv.setVisibility(View.VISIBLE);
                    // An already-checked member shows a gray box and its row is disabled so it
                    // can't be toggled; otherwise the selector box follows isSelected.
                    if (memberData.isChecked()) {
                        itemHolder.check_iv.setBackgroundResource(R.drawable.checkbox_gray);
                        itemHolder.item_ll.setEnabled(false);
                    } else {
                        itemHolder.check_iv.setBackgroundResource(R.drawable.check_box_selector);
                        itemHolder.item_ll.setEnabled(true);
                        itemHolder.check_iv.setSelected(memberData.isSelected());
                    }
                } else {
                    itemHolder.arrow.setVisibility(View.VISIBLE);
                    itemHolder.check_iv.setVisibility(View.GONE);
                    itemHolder.item_ll.setEnabled(false);
                    itemHolder.arrow.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
                }
            }
        } else {
            // Arrow visibility and row state are reset first because a recycled row may carry the
            // settings of a disabled member.
            itemHolder.arrow.setVisibility(View.VISIBLE);
            if (mMode > 0) {
                itemHolder.item_ll.setEnabled(true);
            } else {
                itemHolder.item_ll.setActivated(false);
            }
            itemHolder.arrow.setBackgroundResource(R.drawable.ic_right_nav);
            if (object instanceof GroupData) {
                GroupData groupData = (GroupData) object;
                itemHolder.name.setText(groupData.getName());
                itemHolder.count.setText(String.format(mContext.getResources().getString(R.string
                        .library_child_member_count), groupData.getCount()));
                Picasso.with(mContext).load(R.drawable.department_head_icon).into(itemHolder.img);
            } else {
                MemberData memberData = (MemberData) object;
                itemHolder.name.setText(memberData.getName());
                itemHolder.count.setText(memberData.getEmail());
                ImageLoader.getInstance().loadImage(mContext, memberData, itemHolder.img);
                // A member whose state is not 1 is disabled when mode is above 0, or marked
                // activated otherwise, and its arrow becomes the disabled icon.
                if (memberData.getState() != 1) {
                    if (mMode > 0) {
                        itemHolder.item_ll.setEnabled(false);
                    } else {
                        itemHolder.item_ll.setActivated(true);
                    }
                    itemHolder.arrow.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
                }
            }
        }


        return convertView;
    }

    /**
     * Shows the enterprise name and its memberCount in brackets, so 12 becomes "(12)". When
     * mEntDataList is null, a recycled header keeps its earlier text.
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

        if (mEntDataList != null) {
            EntData entData = mEntDataList.get(section);
            if (entData != null) {
                viewHolder.entName.setText(entData.getEntName());
                viewHolder.mountCount.setText("(" + entData.getMemberCount() + ")");
            }
        }
        return convertView;
    }

    /**
     * Only an out-of-range index is turned into null, which lets getItem and getCountForSection
     * treat missing sections as empty.
     */
    private EntData getEntData(int section) {
        EntData entData = null;
        try {
            entData = mEntDataList.get(section);
        } catch (IndexOutOfBoundsException e) {
        }
        return entData;
    }

    private ArrayList<Object> getGroupsFromEntId(int entId) {
        return mEntGroups.get(entId);
    }

    public static class ViewHeaderHolder {
        TextView entName;
        TextView mountCount;
    }

    public static class ViewItemHolder {
        ImageView img;
        TextView name;
        TextView count;
        ImageView arrow;
        LinearLayout item_ll;
        ImageView check_iv;
    }

    /**
     * onItemClick gets group rows, and member rows outside check mode; onCheckOnSelected gets the
     * wanted new state and the position, but no section.
     */
    public interface ContactCompanyListItemListener {
        void onItemClick(ContactCompanyAdapter contactAdapter, View v, int position, int section);

        void onCheckOnSelected(boolean checked, int position);
    }

    /**
     * Group rows always go to onItemClick. A member in check mode goes to onCheckOnSelected with
     * the negated isSelected, so a selected member sends false. The adapter itself does not change
     * isSelected here.
     */
    private View.OnClickListener mItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The instrumentation enter and exit calls bracket every path through the handler.
            NBSActionInstrumentation.onClickEventEnter(v, this);
            int position = (Integer) v.getTag(R.id.tag_position);
            int section = (Integer) v.getTag(R.id.tag_section);
            Object object = getItem(section, position);
            if (object instanceof GroupData) {
                mListener.onItemClick(ContactCompanyAdapter.this, v, position, section);
            } else {
                MemberData memberData = (MemberData) object;
                if (isCheckMode) {
                    mListener.onCheckOnSelected(!memberData.isSelected(), position);
                } else {
                    mListener.onItemClick(ContactCompanyAdapter.this, v, position, section);
                }
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    };

    /**
     * Searches the first section's list only and matches by memberId. On the first match it clears
     * selected, redraws and stops; with no match nothing changes and nothing redraws.
     */
    public void unSelect(MemberData memberData) {
        int entId = mEntDataList.get(0).getEntId();
        ArrayList<Object> items = mEntGroups.get(entId);
        for (Object object : items) {
            if (object instanceof MemberData) {
                MemberData data = (MemberData) object;
                if (data.getMemberId() == memberData.getMemberId()) {
                    data.setSelected(false);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

    }

}
