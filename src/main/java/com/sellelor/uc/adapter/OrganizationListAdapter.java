/*
 * Feeds a list with a mixed set of departments, contacts and video rooms, and picks one of three
 * row layouts for each item from its runtime type. setData copies the caller's list into orgList
 * and refreshes; getView then inflates a row or reuses a recycled one, and fills it from the
 * matching holder. In select mode, a row's checkbox look comes first from isAllCheckDefault, then
 * from the shared SelectedDataStore selection, then from default ids. Department checkbox and info
 * clicks are forwarded to the onItemViewClickListener, which must be set before such a row is
 * clicked. Contact presence icons are read from the userStatus map, which callers fill through
 * getUserStatus.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.select.SelectFromWhere;
import com.sellelor.uc.activity.select.SelectedDataStore;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.conf.VideoRoom;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.thrift.PresenceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrganizationListAdapter extends ArrayAdapter<Object> {

    /**
     * Must equal the number of TAG values (0, 1, 2), because the list framework expects every
     * getItemViewType result to be below getViewTypeCount.
     */
    private static final int MAX_TYPE_COUNT = 3;
    private static final int TAG_DEPT = 0;
    private static final int TAG_STAFF = 1;
    private final String TAG = "OrganizationListAdapter";
    private final static int TAG_VIDEO_ROOM = 2;
    private List<Object> orgList;
    private Context mContext;
    private boolean isSelectMode;

    private boolean isSingleSelectMode;

    /**
     * Contact ids that isDefaultChecked reports as checked by default; null means there are none.
     */
    public int[] selectDefault;

    private onItemViewClickListener listener;
    private LayoutInflater inflater;

    /**
     * When true, every department and contact checkbox is drawn with the default-checked
     * background, whatever the store holds.
     */
    private boolean isAllCheckDefault;// 是否为没有选中状态下初始过程中的全选状态

    /**
     * A value above 0 turns off the rule that the current user is checked by default in
     * isDefaultChecked.
     */
    private int shareUserId;

    public SelectFromWhere selectFromWhere;

    private boolean canShowConcern = true;

    /**
     * Presence keyed by Contacter.userID; a missing key hides the status icon.
     */
    private Map<Integer, PresenceType> userStatus = new HashMap<Integer, PresenceType>();

    /**
     * @param context
     * @param enableAll
     *            是否可以进行多选
     * @param selected
     *            选中的数据
     * @param shareUserId
     *            日历共享中联系人的内建ID
     */
    public OrganizationListAdapter(Context context, int resource, boolean enableAll, int[] selected, int shareUserId,
            boolean defaultAll, SelectFromWhere selectFromWhere) {
        // The resource id only reaches the ArrayAdapter superclass; getView inflates its own
        // layouts. selectFromWhere must be non-null when enableAll is true, since getView reads
        // its scope for department rows.
        super(context, resource);
        mContext = context;
        this.mContext = context;
        inflater = LayoutInflater.from(mContext);
        this.isSelectMode = enableAll;
        selectDefault = selected;
        this.shareUserId = shareUserId;
        isAllCheckDefault = defaultAll;
        this.selectFromWhere = selectFromWhere;

        // canShowConcern stays true when the user info or its config is missing; only an explicit
        // canUseAppMoments false clears it.
        UserInfo appUserInfo = MyApplication.getInstance().getUserInfo();
        if (appUserInfo != null) {
            if (appUserInfo.config != null) {
                if (!appUserInfo.config.canUseAppMoments()) {
                    canShowConcern = false;
                }
            }
        }

    }

    @Override
    public int getCount() {
        // Reports zero before the first setData, when orgList is still null.
        return orgList != null ? orgList.size() : 0;
    }

    public void setSingleSelectMode(boolean single) {
        isSingleSelectMode = single;
    }

    /**
     * Copies the entries rather than keeping the caller's list, so later changes to that list show
     * only after another setData; a null argument empties the adapter.
     */
    public void setData(List<Object> list) {
        if (orgList == null) {
            orgList = new ArrayList<Object>();
        }

        orgList.clear();
        orgList.addAll(null == list ? new ArrayList<Object>(0) : list);
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list; changes made through it need notifyDataSetChanged before the
     * rows update.
     */
    public List<Object> getData() {
        if (orgList == null) {
            orgList = new ArrayList<Object>();
        }
        return orgList;
    }

    @Override
    public int getItemViewType(int position) {
        // Any object that is not a Department, Contacter or VideoRoom falls back to TAG_DEPT, so
        // getView handles it as a department.
        int tag = TAG_DEPT;
        Object obj = orgList.get(position);
        if (obj instanceof Department) {
            tag = TAG_DEPT;
        } else if (obj instanceof Contacter) {
            tag = TAG_STAFF;
        } else if (obj instanceof VideoRoom) {
            tag = TAG_VIDEO_ROOM;
        }

        return tag;
    }

    @Override
    public int getPosition(Object item) {
        // indexOf matches with equals; a null item, or no data yet, gives -1.
        return (item == null || orgList == null) ? -1 : orgList.indexOf(item);
    }

    @Override
    public int getViewTypeCount() {
        return MAX_TYPE_COUNT;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list consult isEnabled for each position instead of treating
        // every row as enabled.
        return false;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an out-of-range position instead of throwing.
        return (position >= 0 && position < getCount()) ? orgList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable when setData reorders the list.
        return position;
    }

    public void setItemViewClickListener(onItemViewClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final int index = position;
        int type = getItemViewType(position);
        if (type == TAG_DEPT) {
            DeptViewHolder holder;
            // The holder is stored under a type-specific tag key, so a recycled contact or video
            // row, which lacks tag_org_dept, is never mistaken for a department row and gets a
            // fresh inflation.
            if (view == null || view.getTag(R.id.tag_org_dept) == null) {
                DeptViewHolder deptHolder = null;
                // The checkbox layout is used only when select mode is on and the scope allows
                // departments. In the plain layout, checkboxArea, deptInfoArea and checkBox stay
                // null, so the binding code below repeats this same test before touching them.
                if (isSelectMode && selectFromWhere.scope.canSelectDepartment()) {
                    view = inflater.inflate(R.layout.org_dept_select_item, null);
                    deptHolder = new DeptViewHolder();

                    deptHolder.checkboxArea = (RelativeLayout) view.findViewById(R.id.dept_checkbox_area);
                    deptHolder.deptInfoArea = (RelativeLayout) view.findViewById(R.id.dept_info_area);

                    deptHolder.deptDivider = view.findViewById(R.id.dept_item_devider_view);
                    deptHolder.checkBox = (CheckBox) view.findViewById(R.id.check_ck);
                    deptHolder.nameTV = (TextView) view.findViewById(R.id.addressbook_org_dept_item_name_tv);
                    deptHolder.staffnoTV = (TextView) view.findViewById(R.id.addressbook_org_dept_item_staffno_tv);

                    deptHolder.checkBox.setBackgroundResource(R.drawable.app_radio_not_checked);// 先设置为未选中状态
                    deptHolder.checkBox.setChecked(false);

                } else {
                    view = LayoutInflater.from(mContext).inflate(R.layout.addressbook_organization_dept_item, null);
                    deptHolder = new DeptViewHolder();
                    deptHolder.deptDivider = view.findViewById(R.id.dept_item_devider_view);
                    deptHolder.nameTV = (TextView) view.findViewById(R.id.addressbook_org_dept_item_name_tv);
                    deptHolder.staffnoTV = (TextView) view.findViewById(R.id.addressbook_org_dept_item_staffno_tv);
                }
                view.setTag(R.id.tag_org_dept, deptHolder);
                holder = deptHolder;
            } else {
                holder = (DeptViewHolder) view.getTag(R.id.tag_org_dept);
            }

            Department dept = (Department) orgList.get(index);
            if (dept != null) {
                // 部门的第一个不显示分割线
                holder.deptDivider.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
                // The isBoss department shows the fixed "my department" string instead of its own
                // name.
                if (dept.isBoss) {
                    holder.nameTV.setText(R.string.contact_organization_mydept);
                } else {
                    holder.nameTV.setText(dept.deptName);
                }
                if (isSelectMode && selectFromWhere.scope.canSelectDepartment()) {
                    // The check state is decided in order: global default-all, then the store. For
                    // example, with isAllCheckDefault false and department 12 in the store's
                    // checked data, the row gets app_radio_checked.
                    if (isAllCheckDefault) {
                        holder.checkBox.setBackgroundResource(R.drawable.app_radio_default_checked);
                        holder.checkBox.setChecked(true);
                    } else {
                        if (isCheckedOfKind(dept.deptID, true)) {
                            // 选中状态
                            holder.checkBox.setBackgroundResource(R.drawable.app_radio_checked);
                            holder.checkBox.setChecked(true);
                        } else {
                            // 未选中状态
                            holder.checkBox.setBackgroundResource(R.drawable.app_radio_not_checked);
                            holder.checkBox.setChecked(false);
                        }
                    }

                    // The inflated row view is captured, so onCheckboxClick receives the whole row
                    // and not just the tapped area.
                    final View finalView = view;
                    // checkbox选框点击事件
                    holder.checkboxArea.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Passes the adapter position, which the caller resolves with getItem.
                            listener.onCheckboxClick(position, finalView);
                        }

                    });

                    // 部门信息项点击事件
                    holder.deptInfoArea.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            listener.onInfoClick(position);
                        }

                    });
                }
            } else {
                // A null entry leaves the recycled or new row as it was and only logs the index
                // against the count.
                LogUtil.i(TAG, "data is null " + index + "/" + getCount());
            }
        } else if (type == TAG_STAFF) {
            StaffViewHolder staffHolder = null;
            // As with departments, only a view tagged with tag_org_staff is reused, so a
            // department or video row is never rebound as a contact.
            if (view == null || view.getTag(R.id.tag_org_staff) == null) {
                if (isSelectMode) {
                    view = inflater.inflate(R.layout.addressbook_contacter_select_item, null);
                    staffHolder = new StaffViewHolder();
                    staffHolder.portraitIV = (ImageView) view.findViewById(R.id.common_portrait_iv);
                    staffHolder.statusIV = (ImageView) view.findViewById(R.id.common_userstate_iv);
                    staffHolder.nameTV = (TextView) view.findViewById(R.id.contact_add_item_name_tv);
                    staffHolder.depTV = (TextView) view.findViewById(R.id.contact_add_item_dep_tv);
                    staffHolder.postTV = (TextView) view.findViewById(R.id.contact_add_item_post_tv);

                    staffHolder.box = (CheckBox) view.findViewById(R.id.contact_add_item_check_ck);
                    staffHolder.box.setBackgroundResource(R.drawable.app_radio_not_checked);// 先设置为未选中状态
                    staffHolder.box.setChecked(false);

                    RelativeLayout catalogArea = (RelativeLayout) view.findViewById(R.id.swipe_item_head);
                    TextView catalogTV = (TextView) view.findViewById(R.id.contact_add_item_catalog_tv);
                    // The alphabet header and its letter are hidden when the row is created, and
                    // nothing later in this adapter shows them again.
                    catalogArea.setVisibility(View.GONE);
                    catalogTV.setVisibility(View.GONE);
                } else {
                    view = LayoutInflater.from(mContext).inflate(R.layout.addressbook_org_item, null);
                    staffHolder = new StaffViewHolder();
                    staffHolder.portraitIV = (ImageView) view.findViewById(R.id.common_portrait_iv);
                    staffHolder.statusIV = (ImageView) view.findViewById(R.id.common_userstate_iv);
                    staffHolder.nameTV = (TextView) view.findViewById(R.id.contact_add_item_name_tv);
                    staffHolder.depTV = (TextView) view.findViewById(R.id.contact_add_item_dep_tv);
                    staffHolder.postTV = (TextView) view.findViewById(R.id.contact_add_item_post_tv);
                }

                view.setTag(R.id.tag_org_staff, staffHolder);
            } else {
                staffHolder = (StaffViewHolder) view.getTag(R.id.tag_org_staff);
            }
            Contacter user = (Contacter) orgList.get(index);
            AvatarUtil.setContacterAvatar(staffHolder.portraitIV, null, user.avatarUrl);
            // The icon is shown only outside select mode and only when userStatus holds an entry
            // for this userID.
            PresenceType presence = userStatus.get(user.userID);
            if (presence != null && !isSelectMode) {
                staffHolder.statusIV.setVisibility(View.VISIBLE);
                staffHolder.statusIV.setImageResource(UserStatusManager.getResourceId(presence));
            } else {
                staffHolder.statusIV.setVisibility(View.GONE);
            }
            staffHolder.nameTV.setText(user.realName);
            staffHolder.postTV.setText(user.position);
            staffHolder.postTV.setVisibility(View.VISIBLE);

            // Priority is: isAllCheckDefault, then the store selection (app_radio_checked), then
            // isDefaultChecked (default-checked look), then unchecked. For example, the app user
            // with shareUserId 0 and not in the store gets app_radio_default_checked.
            if (isSelectMode) {
                if (isAllCheckDefault) {
                    staffHolder.box.setBackgroundResource(R.drawable.app_radio_default_checked);
                    staffHolder.box.setChecked(true);
                } else {
                    if (isCheckedOfKind(user.userID, false)) {
                        // 选中状态
                        staffHolder.box.setBackgroundResource(R.drawable.app_radio_checked);
                        staffHolder.box.setChecked(true);
                    } else {
                        if (isDefaultChecked(user.userID)) { // 默认被选中
                            staffHolder.box.setBackgroundResource(R.drawable.app_radio_default_checked);
                            staffHolder.box.setChecked(true);
                        } else { // 其他好友
                            // 未选中状态
                            staffHolder.box.setBackgroundResource(R.drawable.app_radio_not_checked);
                            staffHolder.box.setChecked(false);
                        }
                    }
                }

                // Single-select mode hides the checkbox, but its checked state is still set above.
                staffHolder.box.setVisibility(isSingleSelectMode ? View.GONE : View.VISIBLE);
            }

        } else if (type == TAG_VIDEO_ROOM) {
            // Video room rows reuse the DeptViewHolder type, with only nameTV filled, stored under
            // the view's plain tag.
            DeptViewHolder deptHolder = null;
            if (view == null) {
                deptHolder = new DeptViewHolder();
                view = inflater.inflate(R.layout.org_video_room_item, null);
                deptHolder.nameTV = (TextView) view.findViewById(R.id.title);
                view.setTag(deptHolder);
            } else {
                deptHolder = (DeptViewHolder) view.getTag();
            }
            VideoRoom room = (VideoRoom) orgList.get(index);
            // The room title is parsed as HTML, so markup in it is shown as styled text rather
            // than as literal tags.
            Spanned textSpan = Html.fromHtml(room.roomTitle);
            deptHolder.nameTV.setText(textSpan);
        }
        return view;
    }

    /**
     * onCheckboxClick gets the position and the whole row view; onInfoClick gets only the
     * position. Both are called only from department rows in select mode.
     */
    public static interface onItemViewClickListener {
        void onCheckboxClick(int position, View view);

        void onInfoClick(int position);
    }

    /**
     * In the plain department layout only deptDivider, nameTV and staffnoTV are set; the other
     * fields stay null.
     */
    public class DeptViewHolder {
        public RelativeLayout checkboxArea;
        public RelativeLayout deptInfoArea;
        public View deptDivider;
        public TextView nameTV;
        public TextView staffnoTV;
        public CheckBox checkBox;
    }

    /**
     * box is set only in the select layout and stays null otherwise.
     */
    public class StaffViewHolder {
        public ImageView portraitIV;
        public ImageView statusIV;
        public TextView nameTV;
        public TextView depTV;
        public TextView postTV;
        public CheckBox box;
    }

    /**
     * Matches the id against contacts and departments alike. A department with deptID 5 in the
     * store therefore makes isAlreadyChecked(5) true for a contact whose userID is 5 as well.
     */
    public boolean isAlreadyChecked(int id) {
        boolean isChecked = false;
        List<Object> choosedList = SelectedDataStore.getIntance().getCheckedUIData();
        if (!VerifyUtil.isNullOrEmpty(choosedList)) {
            for (Object object : choosedList) {
                if (object instanceof Contacter) {
                    Contacter c = (Contacter) object;
                    if (c.userID == id) {
                        isChecked = true;
                        break;
                    }
                } else if (object instanceof Department) {
                    Department d = (Department) object;
                    if (d.deptID == id) {
                        isChecked = true;
                        break;
                    }
                }
            }
        }
        return isChecked;
    }

    /**
     * Like isAlreadyChecked, but matches only departments when isDept is true and only contacts
     * otherwise.
     */
    public boolean isCheckedOfKind(int id, boolean isDept) {
        // Scans the store's checked list on every call, which means once per bound row, and
        // returns at the first match.
        List<Object> choosedList = SelectedDataStore.getIntance().getCheckedUIData();
        if (!VerifyUtil.isNullOrEmpty(choosedList)) {
            for (Object object : choosedList) {
                if (isDept && object instanceof Department && ((Department) object).deptID == id) {
                    return true;
                }
                if (!isDept && object instanceof Contacter && ((Contacter) object).userID == id) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDefaultChecked(int contacterId) {
        // 当前用户本人（非日历共享场景）默认选中
        if (contacterId == MyApplication.getInstance().getAppUserId() && shareUserId <= 0) {
            return true;
        }

        // A linear scan of the caller-supplied ids. For example, selectDefault {7, 9} makes
        // contact 9 default-checked.
        if (selectDefault != null) {
            int len = selectDefault.length;
            for (int i = 0; i < len; i++) {
                if (selectDefault[i] == contacterId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the live map; callers put presence values in it and then call notifyDataSetChanged
     * so that visible rows pick up the icons.
     */
    public Map<Integer, PresenceType> getUserStatus() {
        return userStatus;
    }
}
