/*
 * Read-only list for one enterprise directory node. Type-1 rows are departments with a hidden
 * selector. Contact rows show a disabled, checked or unchecked icon, looked up in the shared
 * ContactCollection by phone on every draw. The adapter sets no click listeners, so any change in
 * selection comes from code outside it, followed by updateListView or a data-set change.
 */
package com.cydelix.tangmeeting.invitation;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydelix.net.http.resp.bean.ContactData;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.bean.BeanInvitation;
import com.cydelix.tangmeeting.invitation.ContactCollection.BeanCollection;
import com.cydelix.tangmeeting.invitation.ContactCollection.ContactCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * 企业通讯录一个节点的多选列表，勾选状态取自已选集合
 */
public class MulitInvitationAdapter extends BaseAdapter {
    private final Context mContext;
    private List<BeanInvitation> mList;

    public MulitInvitationAdapter(Context context, List<BeanInvitation> list) {
        mContext = context;
        // A null list becomes empty, so getCount never sees null.
        mList = list != null ? list : new ArrayList<BeanInvitation>();
    }

    public void updateListView(List<BeanInvitation> list) {
        mList = list != null ? list : new ArrayList<BeanInvitation>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public BeanInvitation getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gnet_item_multi_invitation, parent, false);
        }
        BeanInvitation bean = mList.get(position);
        ImageView select = (ImageView) convertView.findViewById(R.id.image_select);
        TextView name = (TextView) convertView.findViewById(R.id.gnet_item_invitation_name);
        TextView desc = (TextView) convertView.findViewById(R.id.gnet_item_invitation_desc);
        if (bean.getType() == 1) {
            // INVISIBLE rather than GONE keeps the selector's space, so department and contact
            // rows stay aligned.
            select.setVisibility(View.INVISIBLE);
            name.setText(bean.getmNode().getName());
            desc.setText(mContext.getString(R.string.gnet_node_count, bean.getmNode().getCount()));
        } else {
            ContactData contact = bean.getmContact();
            select.setVisibility(View.VISIBLE);
            name.setText(contact.getName());
            desc.setText(contact.getPhone());
            // Order matters: a contact without a phone shows disabled even if an entry with the
            // same empty phone exists, since isSame never matches empty phones anyway.
            if (TextUtils.isEmpty(contact.getPhone())) {
                select.setImageResource(R.drawable.gnet_check_bg_disable);
            } else if (ContactCollection.getInstance().haveContact(new BeanCollection(contact))) {
                select.setImageResource(R.drawable.gnet_check_bg_checked);
            } else {
                select.setImageResource(R.drawable.gnet_check_bg_uncheck);
            }
        }
        return convertView;
    }
}
