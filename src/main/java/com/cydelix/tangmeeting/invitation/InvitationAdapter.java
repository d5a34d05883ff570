/*
 * Backs the list for one level of the enterprise directory. Type-1 rows are departments, and any
 * other row is a contact. Department check boxes only report the click to
 * IChooseAllDepartmentListener. Contact rows toggle membership in the shared ContactCollection
 * directly, redraw, and post an InvitationCountEvent on the default EventBus. When the whole
 * parent node is already selected, every row is shown selected and cannot be changed.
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
import com.cydelix.tangmeeting.invitation.Util.ThemeUtil;
import com.cydelix.tangmeeting.rxbus.event.InvitationCountEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 企业通讯录一个节点的列表：部门可整体勾选，联系人点击勾选（没有手机号的不能选）
 */
public class InvitationAdapter extends BaseAdapter {

    /**
     * Called with the row position and the department's node id. The adapter does not change any
     * selection itself for departments.
     */
    public interface IChooseAllDepartmentListener {
        void chooseDepart(int position, int nodeId);
    }

    /**
     * Called only when a contact is added, not removed, with the row's avatar view.
     */
    public interface IChoosePersonalListener {
        void choosePersonal(TextView animTv, int position);
    }

    private final Context mContext;
    private List<BeanInvitation> mList;
    /**
     * True when the parent department is selected as a whole. Contacts then show as checked and
     * department boxes are disabled.
     */
    private final boolean mParentChecked;
    private IChooseAllDepartmentListener mChooseListener;
    private IChoosePersonalListener mChoosePersonalListener;

    public InvitationAdapter(Context context, List<BeanInvitation> list, boolean isChecked) {
        mContext = context;
        // A null list becomes an empty one, so getCount never sees null.
        mList = list != null ? list : new ArrayList<BeanInvitation>();
        mParentChecked = isChecked;
    }

    public void setChooseListener(IChooseAllDepartmentListener listener) {
        mChooseListener = listener;
    }

    public void setChoosePersonalListener(IChoosePersonalListener listener) {
        mChoosePersonalListener = listener;
    }

    public void updateListView(List<BeanInvitation> list) {
        mList = list != null ? list : new ArrayList<BeanInvitation>();
        notifyDataSetChanged();
    }

    public List<BeanInvitation> getList() {
        return mList;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are recycled, which is why each branch below resets listeners and states the
            // other branch may have left.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gnet_item_invitation, parent, false);
        }
        final BeanInvitation bean = mList.get(position);
        ImageView check = (ImageView) convertView.findViewById(R.id.gnet_item_invitation_check);
        final TextView avatar = (TextView) convertView.findViewById(R.id.gnet_item_invitation_avatar);
        TextView name = (TextView) convertView.findViewById(R.id.gnet_item_invitation_name);
        TextView desc = (TextView) convertView.findViewById(R.id.gnet_item_invitation_desc);

        // Type 1 marks a department row; every other type is read as a contact.
        if (bean.getType() == 1) {
            avatar.setVisibility(View.GONE);
            name.setText(bean.getmNode().getName());
            desc.setText(mContext.getString(R.string.gnet_node_count, bean.getmNode().getCount()));
            check.setImageResource(bean.isChecked() ? R.drawable.gnet_check_bg_checked : R.drawable.gnet_check_bg_uncheck);
            // Disabled when the parent is selected, because picking a sub-department inside an
            // already chosen department has no effect.
            check.setEnabled(!mParentChecked);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mChooseListener != null) {
                        mChooseListener.chooseDepart(position, bean.getmNode().getNode_id());
                    }
                }
            });
            // Clears any contact click handler left on a recycled row so tapping a department row
            // does nothing.
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        } else {
            final ContactData contact = bean.getmContact();
            avatar.setVisibility(View.VISIBLE);
            // The avatar text is the name's first character; an empty name leaves it blank.
            avatar.setText(TextUtils.isEmpty(contact.getName()) ? "" : contact.getName().substring(0, 1));
            ThemeUtil.setHeadImage(contact.getAvatar(), avatar);
            name.setText(contact.getName());
            desc.setText(contact.getPhone());
            final BeanCollection collection = new BeanCollection(contact);
            boolean hasPhone = !TextUtils.isEmpty(contact.getPhone());
            // A contact shows as selected if the parent is selected or if a BeanCollection with
            // the same phone is already in the shared collection.
            boolean selected = mParentChecked || ContactCollection.getInstance().haveContact(collection);
            // A missing phone wins over selection, so phoneless contacts always show the disabled
            // icon.
            check.setImageResource(!hasPhone ? R.drawable.gnet_check_bg_disable
                    : selected ? R.drawable.gnet_check_bg_checked : R.drawable.gnet_check_bg_uncheck);
            // For contact rows the check icon is not clickable and the whole row takes the tap.
            check.setOnClickListener(null);
            check.setClickable(false);
            convertView.setEnabled(hasPhone && !mParentChecked);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at click time because setEnabled alone may not block the
                    // listener.
                    if (TextUtils.isEmpty(contact.getPhone()) || mParentChecked) {
                        return;
                    }
                    // Toggle: an existing match by phone is removed; otherwise the contact is
                    // added and the animation listener is told.
                    if (ContactCollection.getInstance().haveContact(collection)) {
                        ContactCollection.getInstance().removeContact(collection);
                    } else {
                        ContactCollection.getInstance().addContact(collection);
                        if (mChoosePersonalListener != null) {
                            mChoosePersonalListener.choosePersonal(avatar, position);
                        }
                    }
                    // Redraws this list and posts an event, so other views counting the selection
                    // can refresh.
                    notifyDataSetChanged();
                    EventBus.getDefault().post(new InvitationCountEvent());
                }
            });
        }
        return convertView;
    }
}
