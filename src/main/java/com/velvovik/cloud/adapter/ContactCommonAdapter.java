/*
 * Shows a flat list of common contacts, each row a member with name, email and avatar, ordered by
 * MemberDataManager.MemberComparator. The constructor and setList sort the list they are given in
 * place, so positions reported to the ItemDataSelectListener index the sorted list that getList
 * returns. A mode number chosen at construction decides whether rows act as check boxes or as
 * navigation entries. getView derives each row's controls from that mode and the member's state.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.net.ImageLoader;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.library.data.ItemDataSelectListener;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.ArrayList;
import java.util.Collections;

public class ContactCommonAdapter extends BaseAdapter {
    private ArrayList<MemberData> mCommonMembers;
    private LayoutInflater mInflater;
    private Context mContext;
    private ItemDataSelectListener mListener;
    /**
     * Fixed by the constructor; both the click listener and getView read it to decide between
     * selecting and opening.
     */
    private boolean isCheckMode = false;

    public ContactCommonAdapter(Context context, ArrayList<MemberData> list, int type,
                                ItemDataSelectListener listener) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mCommonMembers = list;
        mListener = listener;
        // modes 1, 3 and 2 are selection modes
        if (type == 1 || type == 3 || type == 2) {
            isCheckMode = true;
        }
        // Collections.sort reorders the caller's list itself, so the caller sees the sorted order
        // too.
        Collections.sort(mCommonMembers, new MemberDataManager.MemberComparator());
    }

    /**
     * The new list is also sorted in place, and the caller must call notifyDataSetChanged for the
     * view to follow.
     */
    public void setList(ArrayList<MemberData> list) {
        this.mCommonMembers = list;
        Collections.sort(mCommonMembers, new MemberDataManager.MemberComparator());
    }

    public ArrayList<MemberData> getList() {
        return this.mCommonMembers;
    }

    public int getCount() {
        return mCommonMembers.size();
    }

    public Object getItem(int position) {
        return mCommonMembers.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * The row position comes from item_ll's tag, rewritten on every bind. In selection mode the
     * listener receives the opposite of the member's isSelected value and applies the change
     * itself.
     */
    private View.OnClickListener mItemClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            int position = (Integer) view.getTag();
            if (isCheckMode) {
                MemberData member = mCommonMembers.get(position);
                mListener.onCheckOnSelected(!member.isSelected(), position);
            } else {
                mListener.onItemClick(position);
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    };

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.contact_item, null);
            viewHolder = new ViewHolder();
            viewHolder.img = (ImageView) convertView.findViewById(R.id.item_icon_iv);
            viewHolder.name = (TextView) convertView.findViewById(R.id.item_title_tv);
            viewHolder.desc = (TextView) convertView.findViewById(R.id.item_desc_tv);
            // The check view is looked up in both modes because getView explicitly hides it
            // outside selection mode.
            viewHolder.check_iv = (ImageView) convertView.findViewById(R.id.item_check_iv);
            viewHolder.item_ll = (LinearLayout) convertView.findViewById(R.id.item_ll);
            viewHolder.arrow = (ImageView) convertView.findViewById(R.id.item_enter_iv);
            viewHolder.item_ll.setOnClickListener(mItemClick);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MemberData member = mCommonMembers.get(position);
        viewHolder.item_ll.setTag(position);

        if (isCheckMode) {
            // Only state 1 members are selectable; a member already checked shows a gray box with
            // its row disabled, so clicks on it never reach mItemClick.
            if (member.getState() == 1) {
                viewHolder.check_iv.setVisibility(View.VISIBLE);
                viewHolder.arrow.setVisibility(View.GONE);
                if (member.isChecked()) {
                    viewHolder.check_iv.setBackgroundResource(R.drawable.checkbox_gray);
                    viewHolder.item_ll.setEnabled(false);
                } else {
                    viewHolder.check_iv.setBackgroundResource(R.drawable.check_box_selector);
                    viewHolder.item_ll.setEnabled(true);
                    viewHolder.check_iv.setSelected(member.isSelected());
                }
            } else {
                viewHolder.check_iv.setVisibility(View.GONE);
                viewHolder.arrow.setVisibility(View.VISIBLE);
                viewHolder.item_ll.setEnabled(false);
                viewHolder.arrow.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
            }
        } else {
            // Outside selection mode the state still decides the row: state 1 gets the navigation
            // arrow and stays clickable, while any other state shows the disabled icon and is
            // disabled.
            viewHolder.check_iv.setVisibility(View.GONE);
            viewHolder.arrow.setVisibility(View.VISIBLE);
            if (member.getState() == 1) {
                viewHolder.item_ll.setEnabled(true);
                viewHolder.arrow.setBackgroundResource(R.drawable.ic_right_nav);
            } else {
                viewHolder.item_ll.setEnabled(false);
                viewHolder.arrow.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
            }
        }

        // Name and email are set as plain text, with no keyword highlighting.
        viewHolder.name.setText(member.getName());
        viewHolder.desc.setText(member.getEmail());
        ImageLoader.getInstance().loadImage(mContext, member, viewHolder.img);
        return convertView;
    }

    /**
     * Clears selection on the first member with a matching id and redraws; with no match nothing
     * is redrawn.
     */
    public void unSelect(MemberData memberSelected) {
        for (MemberData member : mCommonMembers) {
            if (member.getMemberId() == memberSelected.getMemberId()) {
                member.setSelected(false);
                this.notifyDataSetChanged();
                return;
            }
        }
    }

    public static class ViewHolder {
        TextView name;
        TextView desc;
        ImageView img;
        ImageView check_iv;
        ImageView arrow;
        LinearLayout item_ll;
    }
}
