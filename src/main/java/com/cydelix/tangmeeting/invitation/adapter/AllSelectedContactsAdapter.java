/*
 * Lists every current selection with a checked icon. Departments show only their name; contacts
 * show an initial, a colored avatar and the phone. Tapping a row removes it from the shared
 * ContactCollection and from this adapter's list. It then redraws and posts both an
 * InvitationCountEvent and a DelInvitationEvent.
 */
package com.cydelix.tangmeeting.invitation.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.invitation.ContactCollection.BeanCollection;
import com.cydelix.tangmeeting.invitation.ContactCollection.ContactCollection;
import com.cydelix.tangmeeting.invitation.Util.ThemeUtil;
import com.cydelix.tangmeeting.rxbus.event.DelInvitationEvent;
import com.cydelix.tangmeeting.rxbus.event.InvitationCountEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * 已选的联系人和部门，点击一项取消选择
 */
public class AllSelectedContactsAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<BeanCollection> mList;

    public AllSelectedContactsAdapter(Context context, List<BeanCollection> list) {
        mContext = context;
        // The list is kept by reference, so the removals in the click handler change the caller's
        // list.
        mList = list;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty for counting, but getItem and getView still need a
        // non-null list.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public BeanCollection getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gnet_item_selected_contact, parent, false);
        }
        final BeanCollection bean = mList.get(position);
        ImageView check = (ImageView) convertView.findViewById(R.id.gnet_item_invitation_check);
        TextView avatar = (TextView) convertView.findViewById(R.id.gnet_item_invitation_avatar);
        TextView name = (TextView) convertView.findViewById(R.id.gnet_item_invitation_name);
        TextView desc = (TextView) convertView.findViewById(R.id.gnet_item_invitation_desc);
        // Every row here is selected by definition, so the icon is always the checked one.
        check.setImageResource(R.drawable.gnet_check_bg_checked);
        name.setText(bean.getName());
        if (bean.isNode()) {
            avatar.setVisibility(View.GONE);
            desc.setText("");
        } else {
            avatar.setVisibility(View.VISIBLE);
            avatar.setText(TextUtils.isEmpty(bean.getName()) ? "" : bean.getName().substring(0, 1));
            ThemeUtil.setHeadImage(bean.getAvatar(), avatar);
            desc.setText(bean.getPhone());
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by isSame from the shared collection (node_id or phone), then by equals
                // from this list. BeanCollection does not override equals, so the second removal
                // matches only this exact object.
                ContactCollection.getInstance().removeContact(bean);
                mList.remove(bean);
                notifyDataSetChanged();
                // Two events: one so selection counts refresh, one so other screens learn that an
                // item was deselected.
                EventBus.getDefault().post(new InvitationCountEvent());
                EventBus.getDefault().post(new DelInvitationEvent());
            }
        });
        return convertView;
    }
}
