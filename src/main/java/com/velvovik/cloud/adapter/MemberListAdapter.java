/*
 * Shows member rows in one of four modes. The mode picks the description line: role names, email
 * or folder permissions. It also enables email filtering in the two contact modes. The list is
 * sorted in place with MemberComparator in the constructor and in setList. Role names come from
 * mRoleMap, which setUpEntRole or setList fills. getRoleString reads mRoleMap for file-library
 * rows, so the role map must be set up before those rows are bound. Row clicks pass the position
 * tag to MemberListItemListener.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EntRoleListData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.net.ImageLoader;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKUtilOffline;
import com.velvovik.library.util.Util;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.Collections;

@NBSInstrumented
public class MemberListAdapter extends MemberFilterWordAdapter<MemberData> implements View.OnClickListener {

    public static final int MODE_CONTACT_LIST = 2;
    public static final int MODE_CONTACT_LIB_MEMBER_LIST = 1;
    public static final int MODE_FILE_LIB_MEMBER_LIST = 0;

    public static final int MODE_FOLDER_PERMISSION = 3;

    public interface MemberListItemListener {
        void onItemClick(MemberListAdapter adapter, View v, int id);
    }

    private static class ViewHolder {
        private TextView desc;
        private ImageView avatar;
        private TextView name;
        private ImageView check;
        private ImageView enter;
        private View item_rl;
        @SuppressWarnings("unused")
        private View coverView;
    }

    private int mode;
    private LayoutInflater mInflater;
    private MemberListItemListener mListener;
    private Context mContext;
    private SparseArray<String> mRoleMap;

    private int mEntId;

    public MemberListAdapter(Context _context, ArrayList<MemberData> _list, int _mode, MemberListItemListener itemListener) {
        // Email matching in the filter is on only for the contact list and contact-library modes.
        super(_mode == MODE_CONTACT_LIST || _mode == MODE_CONTACT_LIB_MEMBER_LIST);
        mInflater = LayoutInflater.from(_context);
        // Assigned directly, leaving mOriginalValues unset until setList or the first filter run.
        mList = _list;
        mContext = _context;
        mode = _mode;
        mListener = itemListener;

        if (mList != null) {
            // Collections.sort reorders the caller's list in place.
            Collections.sort(mList, new MemberDataManager.MemberComparator());
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (mListener != null) {
            int position = ((Integer) v.getTag());
            mListener.onItemClick(MemberListAdapter.this, v, position);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList == null ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mPositionViewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contact_item, null);
            mPositionViewHolder = new ViewHolder();
            mPositionViewHolder.desc = (TextView) convertView.findViewById(R.id.item_desc_tv);
            mPositionViewHolder.avatar = (ImageView) convertView.findViewById(R.id.item_icon_iv);
            mPositionViewHolder.name = (TextView) convertView.findViewById(R.id.item_title_tv);
            mPositionViewHolder.check = (ImageView) convertView.findViewById(R.id.item_check_iv);
            mPositionViewHolder.enter = (ImageView) convertView.findViewById(R.id.item_enter_iv);
            mPositionViewHolder.item_rl = convertView.findViewById(R.id.item_ll);

            if (mListener != null) {
                // The click handler is attached only when the view is first created, so a listener
                // is needed at construction for rows to respond.
                mPositionViewHolder.item_rl.setOnClickListener(this);
            }

            convertView.setTag(mPositionViewHolder);
        } else {
            mPositionViewHolder = (ViewHolder) convertView.getTag();
        }

        // The position is refreshed on each bind so a recycled row reports its current index.
        mPositionViewHolder.item_rl.setTag(position);
        MemberData memberData = mList.get(position);

        // State 1 gives an inactive row with the navigation arrow. In folder-permission mode, a
        // row with any other state leaves its activation and icon as they were.
        if (memberData.getState() == 1) {
            mPositionViewHolder.item_rl.setActivated(false);
            mPositionViewHolder.enter.setBackgroundResource(R.drawable.ic_right_nav);

        } else if (mode != MODE_FOLDER_PERMISSION) {
            mPositionViewHolder.item_rl.setActivated(true);
            mPositionViewHolder.enter.setBackgroundResource(R.drawable.yk_member_state_ic_disable);

        }

        setDesc(mPositionViewHolder, memberData, mode);

        ImageLoader.getInstance().loadImage(mContext, memberData, mPositionViewHolder.avatar);

        return convertView;
    }

    private void setDesc(ViewHolder mPositionViewHolder, MemberData data, int mode) {
        mPositionViewHolder.name.setText(getHighlightString(mContext, data.getName(), data.getMemberLetter()));
        mPositionViewHolder.desc.setVisibility(View.VISIBLE);

        if (mode == MODE_FILE_LIB_MEMBER_LIST) {
            mPositionViewHolder.desc.setText(getRoleString(data));

        } else if (mode == MODE_CONTACT_LIST || mode == MODE_CONTACT_LIB_MEMBER_LIST) {
            // The empty letter argument means only the email text is passed for highlighting.
            mPositionViewHolder.desc.setText(getHighlightString(mContext, data.getEmail(), ""));

        } else if (mode == MODE_FOLDER_PERMISSION) {
            mPositionViewHolder.desc.setText(getPermissionString(data.getPermissions()));

        }
    }

    private String getPermissionString(ArrayList<String> permissions) {
        return Util.getKeyResMapString(mContext, permissions, Constants.PERMISSION_MAP);
    }

    private String getRoleString(MemberData data) {

        String names = "";
        SparseArray<String> roleMap = mRoleMap;
        // With an enterprise id, each role id is looked up and unmapped ids are skipped. For roles
        // [2,5] with 2→"Admin" and 5→"Editor", the loop builds ",Admin,Editor" and the leading
        // comma is cut to give "Admin,Editor".
        if (mEntId > 0) {
            for (int roleId : data.getRoleArr()) {
                String roleName = roleMap.get(roleId);
                if (!TextUtils.isEmpty(roleName)) {
                    names += ("," + roleName);
                }
            }
            if (!TextUtils.isEmpty(names)) {
                names = names.substring(1);
            }
        } else {
            // Without an enterprise id, the member type is the key. SparseArray.get returns null
            // when the key is absent.
            names = roleMap.get(data.getMemberType());
        }

        return names;
    }

    @Override
    public ArrayList<MemberData> getList() {
        return mList;
    }

    @Override
    public void setList(ArrayList<MemberData> _list) {
        super.setList(_list);
        if (mList != null) {
            Collections.sort(mList, new MemberDataManager.MemberComparator());
        }
        // The enterprise role map is reloaded with each new list, but only in file-library mode
        // with a positive enterprise id.
        if (mode == MODE_FILE_LIB_MEMBER_LIST && mEntId > 0) {
            mRoleMap = MountDataBaseManager.getInstance().getRoleNamesFromEnt(mEntId, mContext);
        }
    }

    /**
     * A positive id reads the role names from the mount database. Otherwise it uses the cached
     * enterprise role list, and falls back to an empty map when there is no cache.
     */
    public void setUpEntRole(int entId) {
        mEntId = entId;
        if (mEntId > 0) {
            mRoleMap = MountDataBaseManager.getInstance().getRoleNamesFromEnt(entId, mContext);
        } else {
            EntRoleListData data = YKUtilOffline.getCacheEntRoleDataList();
            if (data != null && data.getList() != null) {
                mRoleMap = data.generateRoleMapName();
            } else {
                mRoleMap = new SparseArray<String>();
            }
        }
    }
}
