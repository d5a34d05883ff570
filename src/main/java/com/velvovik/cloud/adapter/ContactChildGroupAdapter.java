/*
 * Shows one level of a contact tree, mixing sub-department rows (GroupData) with member rows
 * (MemberData) in one list held by the superclass, with names highlighted by the superclass's
 * getHighlightString. The type passed at construction fixes whether the adapter runs in selection
 * mode. getView then picks each row's check box, arrow and enabled state from that mode and the
 * member's state. Row clicks go through one shared listener that reads the position from the tag
 * getView writes and forwards it to the ItemDataSelectListener; unSelect clears one member's
 * selection and redraws.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.net.ImageLoader;
import com.velvovik.library.data.ItemDataSelectListener;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ContactChildGroupAdapter extends GroupAndMemberFilterWordAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ItemDataSelectListener mListener;
    /**
     * Set once in the constructor and never changed, so getView can rely on check_iv having been
     * looked up whenever it is true.
     */
    private boolean isCheckMode = false;

    public ContactChildGroupAdapter(Context context, ArrayList<Object> child, int type,
                                    ItemDataSelectListener listener) {
        super(true);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // The caller's list reference is kept as is, so later changes to that list show after
        // notifyDataSetChanged.
        this.mList = child;
        mListener = listener;
        // modes 1, 3 and 2 are selection modes
        if (type == 1 || type == 3 || type == 2) {
            isCheckMode = true;
        }
    }

    /**
     * Shared by every row; the position comes from item_ll's tag, which getView rewrites on each
     * bind so a recycled row reports its current position, and rows whose item_ll is disabled
     * deliver no clicks here.
     */
    private View.OnClickListener mItemClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            int position = (Integer) view.getTag();
            Object data = getItem(position);
            // A group row always opens the group. A member row in selection mode passes the
            // opposite of its current isSelected value, leaving the actual change to the listener;
            // outside selection mode it opens the member.
            if (data instanceof GroupData) {
                mListener.onItemClick(position);
            } else {
                MemberData member = ((MemberData) data);
                if (isCheckMode) {
                    mListener.onCheckOnSelected(!member.isSelected(), position);
                } else {
                    mListener.onItemClick(position);
                }
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    };

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewItemHolder viewHolder;
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.contact_item, null);
            viewHolder = new ViewItemHolder();
            viewHolder.img = (ImageView) convertView.findViewById(R.id.item_icon_iv);
            viewHolder.name = (TextView) convertView.findViewById(R.id.item_title_tv);
            viewHolder.desc = (TextView) convertView.findViewById(R.id.item_desc_tv);
            viewHolder.arrow = (ImageView) convertView.findViewById(R.id.item_enter_iv);
            viewHolder.item_ll = (LinearLayout) convertView.findViewById(R.id.item_ll);
            viewHolder.item_ll.setOnClickListener(mItemClick);
            // The check view is only looked up in selection mode; outside it check_iv stays null
            // and the non-selection branch of getView never touches it.
            if (isCheckMode) {
                viewHolder.check_iv = (ImageView) convertView.findViewById(R.id.item_check_iv);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewItemHolder) convertView.getTag();
        }

        Object data = mList.get(position);
        viewHolder.item_ll.setTag(position);
        if (isCheckMode) {
            // Group rows are never selectable: the check box is hidden and the arrow restored,
            // since a recycled row may have shown a member's check box or disabled icon.
            if (data instanceof GroupData) {
                viewHolder.check_iv.setVisibility(View.GONE);
                viewHolder.arrow.setVisibility(View.VISIBLE);
                GroupData group = (GroupData) data;
                viewHolder.name.setText(getHighlightString(mContext, group.getName(), group.getLetter()));
                viewHolder.desc.setText(String.format(mContext.getResources().getString(R.string
                        .library_child_member_count), group.getCount()));
                Picasso.with(mContext).load(R.drawable.department_head_icon).into(viewHolder.img);
                viewHolder.item_ll.setEnabled(true);
                viewHolder.arrow.setBackgroundResource(R.drawable.ic_right_nav);
            } else {
                MemberData member = (MemberData) data;
                viewHolder.name.setText(getHighlightString(mContext, member.getName(), member.getMemberLetter()));
                viewHolder.desc.setText(getHighlightString(mContext, member.getEmail(), ""));
                ImageLoader.getInstance().loadImage(mContext, member, viewHolder.img);
                // State 1 is the only selectable state. A member already marked checked shows a
                // gray box and its row is disabled, so it can't be toggled again. Others show the
                // selector drawable, whose selected state mirrors isSelected.
                if (member.getState() == 1) {
                    viewHolder.arrow.setVisibility(View.GONE);
                    viewHolder.check_iv.setVisibility(View.VISIBLE);
                    if (member.isChecked()) {
                        viewHolder.check_iv.setBackgroundResource(R.drawable.checkbox_gray);
                        viewHolder.item_ll.setEnabled(false);
                    } else {
                        viewHolder.check_iv.setBackgroundResource(R.drawable.check_box_selector);
                        viewHolder.item_ll.setEnabled(true);
                        viewHolder.check_iv.setSelected(member.isSelected());
                    }
                } else {
                    // Members in any other state get the disabled-state icon in place of the
                    // arrow, no check box, and a disabled row.
                    viewHolder.arrow.setVisibility(View.VISIBLE);
                    viewHolder.check_iv.setVisibility(View.GONE);
                    viewHolder.item_ll.setEnabled(false);
                    viewHolder.arrow.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
                }
            }
        } else {
            // Arrow visibility, enabled state and icon are reset before branching because a
            // recycled row may still carry the disabled look of a member bound earlier.
            viewHolder.arrow.setVisibility(View.VISIBLE);
            viewHolder.item_ll.setEnabled(true);
            viewHolder.arrow.setBackgroundResource(R.drawable.ic_right_nav);
            if (data instanceof GroupData) {
                GroupData group = (GroupData) data;
                Picasso.with(mContext).load(R.drawable.department_head_icon).into(viewHolder.img);
                viewHolder.name.setText(getHighlightString(mContext, group.getName(), group.getLetter()));
                viewHolder.desc.setText(String.format(mContext.getResources().getString(R.string
                        .library_child_member_count), group.getCount()));
            } else {
                MemberData member = (MemberData) data;
                viewHolder.name.setText(getHighlightString(mContext, member.getName(), member.getMemberLetter()));
                viewHolder.desc.setText(getHighlightString(mContext, member.getEmail(), ""));
                ImageLoader.getInstance().loadImage(mContext, member, viewHolder.img);
                if (member.getState() != 1) {
                    viewHolder.item_ll.setEnabled(false);
                    viewHolder.arrow.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
                }
            }
        }
        return convertView;
    }

    /**
     * Matches by member id and clears selection on the first match only, then redraws; group rows
     * are skipped, and when no member matches nothing is redrawn.
     */
    public void unSelect(MemberData memberSelected) {
        for (Object data : mList) {
            if (!(data instanceof MemberData)) {
                continue;
            }
            MemberData temp = (MemberData) data;
            if (temp.getMemberId() == memberSelected.getMemberId()) {
                temp.setSelected(false);
                this.notifyDataSetChanged();
                return;
            }
        }
    }

    public static class ViewItemHolder {
        TextView name;
        TextView desc;
        ImageView img;
        ImageView arrow;
        LinearLayout item_ll;
        ImageView check_iv;
    }
}
