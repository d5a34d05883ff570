/*
 * Backs a picker list of discussion groups, either single-select or multi-select with a checkbox
 * on each row. setData appends groups, sorts them and rebuilds checkedList, a state list kept
 * parallel to the rows. getView reads checkedList to draw each checkbox, and CheckItem and
 * unCheckItem overwrite it at the row's position. getView also puts a first-letter header above a
 * row only when that letter differs from the row above, and getPositionForSection maps an index
 * letter to the first matching row. Because states are stored by position, checkedList must be
 * rebuilt whenever rows are added or reordered, which setData does.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.select.SelectedDataStore;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.DiscussionDAO;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Discussion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 带首字母检索的讨论组选择适配器
 */
public class SelectDiscussionAdapter extends ArrayAdapter<Discussion> implements SectionIndexer {
    /**
     * Null until the first setData and again after clear; getCount, getItem and getPosition treat
     * null as an empty list.
     */
    private List<Discussion> discussions;
    private Context mContext;
    private DiscussionDAO discussionDAO;
    private Discussion selectedDiscussion;
    /**
     * Set once in the constructor; it decides which row layout is inflated and whether checkbox
     * states are drawn.
     */
    private boolean isMultiSelectMode;
    /**
     * One state per row, by position: 0 unchecked, 1 checked by the user, 2 checked by default
     * from selDefaultGroupIDs.
     */
    private List<Integer> checkedList = new ArrayList<Integer>();
    /**
     * Group IDs to show as checked by default; may be null, which means none.
     */
    private int[] selDefaultGroupIDs;

    /**
     * 讨论组选择界面控件持有者
     */
    public static class DiscussionHolder {
        public TextView catalogTV;              // 快速检索的首字母
        public RelativeLayout catalogArea;      // 字母所在的父控件
        public ImageView projectAvatarIV;       // 项目小组头像
        public ImageView ownerAvatarIV;         // 多人会话的群主头像
        public ImageView firstMemAvatarIV;      // 多人会话的第一个成员头像
        public TextView groupNameTV;            // 讨论组名称
        public TextView groupCountTV;           // 讨论组人数
        public CheckBox checkBox;               // 多人选择界面的checkbox
        public View multiAvatarArea;            // 多人头像对应的父控件
        public View projectAvatarArea;          // 项目小组头像对应的父控件
    }

    /**
     * 构造方法
     * @param context     上下文
     * @param isMultiSelectMode 是否为多人选择模式
     */
    public SelectDiscussionAdapter(Context context, int textViewResourceID, boolean isMultiSelectMode, int[] selDefaultGroupIDs) {
        // The resource ID only reaches ArrayAdapter; getView inflates its own layouts and does not
        // use it.
        super(context, textViewResourceID);
        mContext = context;
        discussionDAO = AppFactory.getDiscussionDAO();
        this.isMultiSelectMode = isMultiSelectMode;
        this.selDefaultGroupIDs = selDefaultGroupIDs;
    }

    /**
     * 获取讨论组集合数据
     * @return
     */
    public List<Discussion> getData() {
        return discussions;
    }

    public Discussion getSelectedDiscussion() {
        return selectedDiscussion;
    }

    /**
     * 获取checkbox选择的集合情况
     * @return
     */
    public List<Integer> getCheckedArray() {
        return checkedList;
    }

    public void setSelectedDiscussion(Discussion selectedDiscussion) {
        this.selectedDiscussion = selectedDiscussion;
    }

    /**
     * 数据源给当前快速检索适配器，并初始化checkbox集合
     *
     * @param list
     */
    public void setData(List<Discussion> list) {
        if (discussions == null) {
            discussions = new ArrayList<>();
        }
        // Appends rather than replaces: rows from earlier calls stay, and a null list adds
        // nothing.
        discussions.addAll(list == null ? new ArrayList<Discussion>(0) : list);
        if (mContext == null) {
            mContext = getContext();
        }

        // Sorting follows Discussion's own ordering and must run before initCheckedArray, since
        // states are stored by position.
        Collections.sort(discussions);
        // Rebuilding sets every user check (1) back to 0 or 2.
        initCheckedArray(); // 初始化checkbox集合

        notifyDataSetChanged();
    }

    /**
     * 初始化checkbox集合
     */
    public void initCheckedArray() {
        // With no rows, the old checkedList is kept as it is.
        if (this.discussions != null) {
            int size = discussions.size();
            checkedList = new ArrayList<Integer>(size);
            for (int i = 0; i < size; ++i) {
                // Example: with selDefaultGroupIDs {7} and rows whose IDs are 3, 7 and 9, the list
                // becomes [0, 2, 0].
                if (isDefaultChecked(discussions.get(i).ID))
                    checkedList.add(i, 2);
                else
                    checkedList.add(i, 0);
            }
        }
    }

    /**
     * 是否为默认选中讨论组
     *
     * @param grpId 讨论组
     * @return true:默认讨论组选中; false:未默认选中讨论组
     */
    public boolean isDefaultChecked(int grpId) {
        boolean defaultChecked = false;
        int defaultSelectLen = 0;

        // A null array leaves the length at 0, so the loop is skipped and the result is false.
        if (this.selDefaultGroupIDs != null)
            defaultSelectLen = this.selDefaultGroupIDs.length;

        for (int i = 0; i < defaultSelectLen; ++i) {
            if (grpId == this.selDefaultGroupIDs[i]) {
                defaultChecked = true;
                break;
            }
        }

        return defaultChecked;
    }

    @Override
    public void clear() {
        // Drops the rows, the checkbox states and the context. A later setData creates a new list,
        // rebuilds the states and restores the context.
        if (discussions != null) {
            discussions.clear();
            discussions = null;
        }

        checkedList = null;
        mContext = null;
        notifyDataSetChanged();
        System.gc();
    }

    public void unCheckItem(Discussion discussion) {
        // Finds the row through getPosition, which uses equals on the list; a group not in the
        // list gives -1 and nothing changes. A default-checked row (2) also becomes 0.
        int index = this.getPosition(discussion);

        if (index >= 0) {
            checkedList.set(index, 0);
        }
    }

    public void CheckItem(Discussion discussion) {
        // Sets the row to 1, which also replaces a default state of 2; a group not in the list is
        // ignored.
        int index = this.getPosition(discussion);

        if (index >= 0) {
            checkedList.set(index, 1);
        }
    }

    @Override
    public int getCount() {
        return discussions != null ? discussions.size() : 0;
    }

    /**
     * 获取讨论组成员人数数量
     *
     * @param grpid
     * @return
     */
    public int getMemberCount(int grpid) {
        // The count comes from the DAO's query, not from Discussion.count; a failed query gives 0.
        ReturnMessage rm = discussionDAO.queryDiscussionMembers(grpid);
        int length = 0;
        if (rm.isSuccessFul()) {
            // On success the body is read as an int array, and its length is the count.
            int[] arr = (int[]) rm.body;
            length = arr.length;
        }
        return length;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Tells ListView that not every row is enabled, so it asks isEnabled for each row; this
        // class keeps the inherited isEnabled.
        return false;
    }

    @Override
    public Discussion getItem(int position) {
        // An out-of-range position, or no data, gives null instead of an exception; getView then
        // skips binding.
        return (position >= 0 && position < getCount()) ? discussions.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Discussion discussion = getItem(position);
        DiscussionHolder viewHolder;

        // A new row is built for the current mode: only the multi-select layout supplies the
        // checkbox, so checkBox stays null in single-select mode and is only touched when
        // isMultiSelectMode is true.
        if (convertView == null) {
            viewHolder = new DiscussionHolder();
            if (isMultiSelectMode) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.project_team_multi_select_items, null);

                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check_ck);
            } else {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.addressbook_discussion_items, null);
            }

            viewHolder.catalogTV = (TextView) convertView.findViewById(R.id.swipe_item_head_tv);
            viewHolder.catalogArea = (RelativeLayout) convertView.findViewById(R.id.swipe_item_head);

            //项目小组头像
            viewHolder.projectAvatarArea = convertView.findViewById(R.id.common_avatar_area);
            viewHolder.projectAvatarIV = (ImageView) convertView.findViewById(R.id.common_portrait_iv);

            //多人头像
            viewHolder.multiAvatarArea = convertView.findViewById(R.id.common_group_avatar);
            viewHolder.ownerAvatarIV = (ImageView) convertView.findViewById(R.id.group_owner_avatar);
            viewHolder.firstMemAvatarIV = (ImageView) convertView.findViewById(R.id.group_first_member_avatar);

            viewHolder.groupNameTV = (TextView) convertView.findViewById(R.id.contact_group_item_tv);
            viewHolder.groupCountTV = (TextView) convertView.findViewById(R.id.contact_group_item_count_tv);

            // The holder is stored under the tag_group key, and recycled rows read it back from
            // that key.
            convertView.setTag(R.id.tag_group, viewHolder);
        } else {
            viewHolder = (DiscussionHolder) convertView.getTag(R.id.tag_group);
            // A recycled row first clears the name and resets the name view's width to
            // WRAP_CONTENT; setLayoutParams makes the view lay out again with that width.
            viewHolder.groupNameTV.setText("");

            ViewGroup.LayoutParams lp = viewHolder.groupNameTV.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            viewHolder.groupNameTV.setLayoutParams(viewHolder.groupNameTV.getLayoutParams());
        }

        // The header is the first pinyin letter in upper case. The project_team_need_follow string
        // is used whole as its own header, and a missing pinyin gives an empty header.
        String catalog = "";
        if (discussion != null) {

            if (discussion.realPinyin != null && discussion.realPinyin.length() > 0) {
                catalog = discussion.realPinyin.substring(0, 1).toUpperCase();
            }
            if (mContext.getString(R.string.project_team_need_follow).equals(discussion.realPinyin)) {
                catalog = discussion.realPinyin;
            }

            // The first row always shows its header; any other row shows it only when it differs
            // from the row above. For example, pinyin anna, alex, bob put header A on row 0 and
            // header B on row 2.
            if (position == 0) {
                viewHolder.catalogArea.setVisibility(View.VISIBLE);
                viewHolder.catalogTV.setVisibility(View.VISIBLE);
                viewHolder.catalogTV.setText(catalog);
            } else {
                // position - 1 is always in range here, and the previous header is built with the
                // same rule so the two compare equal within a letter.
                Discussion preItem = getItem(position - 1);

                String lastCatalog = "";
                if (preItem.realPinyin != null && preItem.realPinyin.length() > 0) {
                    lastCatalog = preItem.realPinyin.substring(0, 1).toUpperCase();
                }
                if (mContext.getString(R.string.project_team_need_follow).equals(preItem.realPinyin)) {
                    lastCatalog = preItem.realPinyin;
                }
                if (catalog.equals(lastCatalog)) {
                    viewHolder.catalogArea.setVisibility(View.GONE);
                    viewHolder.catalogTV.setVisibility(View.GONE);
                } else {
                    viewHolder.catalogArea.setVisibility(View.VISIBLE);
                    viewHolder.catalogTV.setVisibility(View.VISIBLE);
                    viewHolder.catalogTV.setText(catalog);
                }
            }

            // Project groups use the single avatar area. Other groups show the two-avatar area
            // when avatarUrl holds several comma-separated entries or is null, and the single area
            // when it holds one entry.
            if (discussion.isProjectGroup()) { //项目小组
                viewHolder.projectAvatarArea.setVisibility(View.VISIBLE);
                viewHolder.multiAvatarArea.setVisibility(View.GONE);

                AvatarUtil.setProjectAvatar(viewHolder.projectAvatarIV, discussion.avatarUrl);
            } else { //多人会话

                if (discussion.avatarUrl != null) { //有头像串
                    if (discussion.avatarUrl.contains(",")) { //头像串包含多个头像
                        viewHolder.projectAvatarArea.setVisibility(View.GONE);
                        viewHolder.multiAvatarArea.setVisibility(View.VISIBLE);
                    } else { //头像串只有一个头像
                        viewHolder.projectAvatarArea.setVisibility(View.VISIBLE);
                        viewHolder.multiAvatarArea.setVisibility(View.GONE);
                    }
                } else { //没有头像串，则显示多人头像区域
                    viewHolder.projectAvatarArea.setVisibility(View.GONE);
                    viewHolder.multiAvatarArea.setVisibility(View.VISIBLE);
                }

                // All three image views go to AvatarUtil together with the group ID, whichever
                // area is visible.
                AvatarUtil.setMultiChatAvatar(viewHolder.ownerAvatarIV, viewHolder.firstMemAvatarIV,
                        viewHolder.projectAvatarIV, discussion.avatarUrl, discussion.ID);
            }

            viewHolder.groupNameTV.setText(discussion.name);
            // The count shown is the row's own count field, e.g. 5 is shown as (5).
            viewHolder.groupCountTV.setText("(" + discussion.count + ")");

            if (isMultiSelectMode) {
                // States 1 and 2 both check the box and differ only in the background drawable.
                switch (checkedList.get(position)) {
                    case 0: // 未选中
                        viewHolder.checkBox.setBackgroundResource(R.drawable.app_radio_not_checked);
                        viewHolder.checkBox.setChecked(false);
                        break;
                    case 1: // 选中
                        viewHolder.checkBox.setBackgroundResource(R.drawable.app_radio_checked);
                        viewHolder.checkBox.setChecked(true);
                        break;
                    case 2: // 默认选中
                        viewHolder.checkBox.setBackgroundResource(R.drawable.app_radio_default_checked);
                        viewHolder.checkBox.setChecked(true);
                        break;
                    default:
                        break;
                }
            }
        }

        return convertView;
    }

    @Override
    public int getPosition(Discussion item) {
        // Uses List.indexOf, so matching follows Discussion.equals; a null item or no data gives
        // -1.
        return (item != null && discussions != null) ? discussions.indexOf(item) : -1;
    }

    /**
     * 是否已存在选择列表
     *
     * @param grpID
     * @return
     */
    public boolean isAlreadyChecked(int grpID) {
        boolean result = false;
        // Checks the shared SelectedDataStore selection, not checkedList, matching by group ID and
        // skipping entries that are not Discussion objects.
        List<Object> choosedList = SelectedDataStore.getIntance().getCheckedUIData();

        if (!VerifyUtil.isNullOrEmpty(choosedList)) {

            for (Object object : choosedList) {

                if (object instanceof Discussion) {
                    Discussion discussion = (Discussion) object;

                    if (discussion.ID == grpID)
                        return true;
                }
            }
        }

        return result;
    }

    /**
     * 快速检索首字母标记，重写index
     */
    @Override
    public int getPositionForSection(int section) {
        // Returns the first row whose index letter equals the section character, or -1 if none
        // does. The letter is built differently from getView's header: the follow-up string maps
        // to ↑, and null or empty pinyin maps to #. Example: section 'Z' (90) matches a row with
        // pinyin zhang.
        int len = discussions != null ? discussions.size() : 0;

        for (int i = 0; i < len; ++i) {
            String name = discussions.get(i).realPinyin;
            String catalog;

            if (MyApplication.getInstance().getString(R.string.project_team_need_follow).equals(name)) // 若为需要跟进的项目小组,使用向上箭头表示
                catalog = "↑";
            else if (name == null || "".equals(name))
                catalog = "#";
            else
                catalog = name.substring(0, 1);

            // Upper-casing lets a lower-case pinyin match an upper-case section character.
            catalog = catalog.toUpperCase();

            char firstChar = catalog.charAt(0);
            if (firstChar == section)
                return i;
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }
}
