/*
 * Shows invitation-record rows with an initial, a colored avatar, the name and the phone. The
 * check icon reflects whether the shared ContactCollection already holds that phone. The adapter
 * sets no click listener and does not change the selection.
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

import com.cydelix.db.bean.BeanContactInvitation;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.invitation.ContactCollection.BeanCollection;
import com.cydelix.tangmeeting.invitation.ContactCollection.ContactCollection;
import com.cydelix.tangmeeting.invitation.Util.ThemeUtil;

import java.util.List;

/**
 * 邀请记录，勾选状态取自已选集合（按手机号）
 */
public class InvitationRecordSelectedAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<BeanContactInvitation> mList;

    public InvitationRecordSelectedAdapter(Context context, List<BeanContactInvitation> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem and getView still assume it is non-null.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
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
        BeanContactInvitation bean = mList.get(position);
        ImageView check = (ImageView) convertView.findViewById(R.id.gnet_item_invitation_check);
        TextView avatar = (TextView) convertView.findViewById(R.id.gnet_item_invitation_avatar);
        TextView name = (TextView) convertView.findViewById(R.id.gnet_item_invitation_name);
        TextView desc = (TextView) convertView.findViewById(R.id.gnet_item_invitation_desc);
        // The temporary bean has an empty node_id, so isSame compares phones only. A record with
        // an empty phone therefore never shows as selected.
        boolean selected = ContactCollection.getInstance().haveContact(new BeanCollection("", bean.getName(), bean.getPhone(), "", ""));
        check.setImageResource(selected ? R.drawable.gnet_check_bg_checked : R.drawable.gnet_check_bg_uncheck);
        // Blank initial when the name is empty; otherwise its first character.
        avatar.setText(TextUtils.isEmpty(bean.getName()) ? "" : bean.getName().substring(0, 1));
        ThemeUtil.setHeadImage(bean.getAvatar(), avatar);
        name.setText(bean.getName());
        desc.setText(bean.getPhone());
        return convertView;
    }
}
