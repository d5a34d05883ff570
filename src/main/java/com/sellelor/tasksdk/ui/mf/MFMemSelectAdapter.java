/*
 * Backs a list of members for choosing one or several people, with an optional placeholder row for
 * "no assignee", a text filter and rows that cannot be changed. data holds the full sorted list;
 * while a filter is active, getCount and getItem read tempData, which setFilter rebuilds from
 * data. Single-select keeps selectedItem and shows a marker image on its row. Multi-select keeps
 * selectedData, a list of userIds, and draws check boxes. Box changes are passed with the row
 * position to checkListener, and selectedData is left unchanged; callers update it through the add
 * and delete methods. Settings are read in getView, so they take effect on the next
 * notifyDataSetChanged.
 */
package com.sellelor.tasksdk.ui.mf;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 清单成员选择列表适配器
 */
@NBSInstrumented
public class MFMemSelectAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private static final String TAG = MFMemSelectAdapter.class.getSimpleName();
    private Context context;
    private int itemResourceId;
    /**
     * Alpha for the text and avatar of rows whose userId is in unchangeIds; 1.0 leaves them fully
     * opaque.
     */
    private float unChangedBgAlpha = 1.0f;
    private int backgroundColor;
    private long[] unchangeIds; // 禁选择的userId
    private String unchangeName;// 禁选择的名称
    private boolean isMultiSelect;
    private boolean isFilter;
    private boolean showNoAssignItem; // 列表中添加未分配项
    private boolean readOnlyMode;   // 禁选时项变成只读
    /**
     * Placeholder row built once in the constructor. Rows are recognised as the placeholder by
     * userId 0 alone.
     */
    private Member noAssignMember;
    /**
     * Single-select choice. Null means no real member is chosen, and the marker is then drawn on
     * the placeholder row.
     */
    private Member selectedItem;
    private OnCkbCheckedChangedListener checkListener;
    /**
     * data is the full list; tempData is the filtered subset used while isFilter is true.
     */
    private List<Member> data, tempData;
    /**
     * Chosen userIds in multi-select mode; a value is added at most once through the add methods.
     */
    private List<Long> selectedData = new ArrayList<Long>(0);
    private Manifest mf;
    /**
     * Used to sort data in setDataSet and addAll. It is built with a null manifest, so its manager
     * rule does not apply.
     */
    private MFMemComparator comparator;

    /**
     * Receives the check box, its new state and the row position read from the box's tag.
     */
    public interface OnCkbCheckedChangedListener {
        void onCheckedChange(CompoundButton buttonView, boolean isChecked, int position);
    }

    /**
     * Caches the row's child views; it is stored as the row view's tag so recycled rows skip
     * findViewById.
     */
    public static class MemberViewHolder {
        LinearLayout rootLL;
        ImageView avatarIV;
        TextView titleTV;
        TextView deptNameTV;
        TextView positionTV;
        TextView executorTV;
        View subtitleArea;
        ImageView singleSelectIV;
        CheckBox selectBox;
    }

    public MFMemSelectAdapter(Context context, int itemResId) {
        this.context = context;
        this.itemResourceId = itemResId;
        noAssignMember = createNoAssignMember(context);
        data = new ArrayList<Member>();
        tempData = new ArrayList<Member>();
        comparator = new MFMemComparator(null);
    }

    public void setShowNoAssignItem(boolean showNoAssignItem) {
        this.showNoAssignItem = showNoAssignItem;
    }

    public void setMultiSelect(boolean multiSelect) {
        isMultiSelect = multiSelect;
    }

    public boolean isMultiSelect() {
        return isMultiSelect;
    }

    public void setUnchangeIds(long[] unchangeIds) {
        this.unchangeIds = unchangeIds;
    }

    public void setUnchangeName(String unchangeName) {
        this.unchangeName = unchangeName;
    }

    public void setUnchangeBgAlpha(float unChangedBgAlpha) {
        this.unChangedBgAlpha = unChangedBgAlpha;
    }

    public void setReadOnlyMode(boolean readOnlyMode) {
        this.readOnlyMode = readOnlyMode;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public void setCheckListener(OnCkbCheckedChangedListener listener) {
        this.checkListener = listener;
    }

    public void setManifest(Manifest mf) {
        this.mf = mf;
    }

    @Override
    public int getCount() {
        // While filtering, the count is the matches in tempData, not the full list.
        return isFilter ? tempData.size() : data.size();
    }

    @Override
    public Member getItem(int position) {
        // Returns null for positions outside 0 to getCount() - 1. Example: position 5 with 5 rows
        // gives null.
        return position < 0 || position >= getCount() ? null : isFilter ? tempData.get(position) : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is used as the id, not the member's userId.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;
        // Background color and the initial box visibility are applied only when a row is first
        // inflated, so recycled rows keep the values they were created with.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(itemResourceId, null, false);
            holder = new MemberViewHolder();
            holder.rootLL = (LinearLayout) convertView.findViewById(R.id.ts_mf_mem_select_item_view);
            holder.rootLL.setBackgroundColor(backgroundColor);
            holder.avatarIV = (ImageView) convertView.findViewById(R.id.ts_common_item_avatar_iv);
            holder.titleTV = (TextView) convertView.findViewById(R.id.ts_common_item_title_tv);
            holder.singleSelectIV = (ImageView) convertView.findViewById(R.id.ts_common_item_select_iv);
            holder.selectBox = (CheckBox) convertView.findViewById(R.id.ts_common_item_select_box);
            holder.executorTV = (TextView) convertView.findViewById(R.id.ts_member_item_executor);
            holder.deptNameTV = (TextView) convertView.findViewById(R.id.ts_member_item_dept_tv);
            holder.positionTV = (TextView) convertView.findViewById(R.id.ts_member_item_position_tv);
            holder.subtitleArea = convertView.findViewById(R.id.ts_common_item_sub_area);
            holder.selectBox.setVisibility(isMultiSelect ? View.VISIBLE : View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }
        Member item = getItem(position);
        // The current user's name is wrapped with the ts_search_member_me format string; other
        // members show userName as is.
        String name = CacheManager.instance().getUserId() == item.userId
                ? context.getString(R.string.ts_search_member_me, item.userName)
                : item.userName;
        holder.titleTV.setText(name);
        holder.deptNameTV.setText(item.deptName);
        holder.positionTV.setText(item.position);
        // 禁选模式下字体透明度
        float textAlpha = isInUnchangeIds(item.userId) ? unChangedBgAlpha : 1.0f;
        holder.titleTV.setAlpha(textAlpha);
        holder.deptNameTV.setAlpha(textAlpha);
        holder.positionTV.setAlpha(textAlpha);
        // 部门、职位均为空则不显示
        holder.subtitleArea.setVisibility(TxtUtil.isEmpty(item.deptName) && TxtUtil.isEmpty(item.position) ? View.GONE : View.VISIBLE);
        // 未分配项使用默认头像
        if (isNoAssignMember(item)) {
            holder.avatarIV.setImageResource(R.mipmap.ts_task_item_executor_default);
        } else {
            AvatarUtil.setAvatar(holder.avatarIV, item.avatarUrl, R.mipmap.ts_bitmap_default_avatar);
        }
        // 禁选模式下图片透明度
        holder.avatarIV.setAlpha(isInUnchangeIds(item.userId) ? unChangedBgAlpha : 1.0f);
        // When unchangeName is null, executorTV keeps whatever text the layout or an earlier bind
        // gave it. It is shown only on rows that cannot be changed.
        if (unchangeName != null) {
            holder.executorTV.setText(unchangeName);
        }
        holder.executorTV.setVisibility(isInUnchangeIds(item.userId) ? View.VISIBLE : View.GONE);

        if (isMultiSelect) {
            holder.singleSelectIV.setVisibility(View.GONE);
            holder.selectBox.setVisibility(readOnlyMode ? View.GONE : View.VISIBLE);
            boolean isChecked = isInMultiSelectedData(item.userId);
            // Parsed as unchange || (readOnlyMode && checked). Example: in readOnlyMode, an
            // unchecked member not in unchangeIds stays enabled, while a checked one is disabled.
            boolean readOnly = isInUnchangeIds(item.userId) || readOnlyMode && isChecked ? true : false;
            // The position tag is written before setChecked, so a change callback raised on a
            // recycled box reports this row's position.
            holder.selectBox.setTag(R.id.ts_item_position_tag, position);
            holder.selectBox.setEnabled(!readOnly);
            holder.selectBox.setChecked(isChecked);
            holder.selectBox.setOnCheckedChangeListener(this);
            // Row clicks only show a warning for rows that cannot be changed.
            holder.rootLL.setTag(R.id.ts_item_position_tag, position);
            holder.rootLL.setOnClickListener(this);
        } else {
            // The marker shows on the row whose userId matches selectedItem. With no selection, it
            // shows on the placeholder row.
            int visibility = View.GONE;
            if (selectedItem != null) {
                visibility = selectedItem.userId == item.userId ? View.VISIBLE : View.GONE;
            } else if (isNoAssignMember(item)) {
                visibility = View.VISIBLE;
            }
            holder.singleSelectIV.setVisibility(visibility);
            holder.selectBox.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void remove(Member item) {
        if (item == null) {
            return;
        }
        // Removal matches by equals on Member. While filtering, the member is also removed from
        // tempData so the visible list updates at once.
        if (data.contains(item)) {
            data.remove(item);
        }
        if (isFilter && tempData.contains(item)) {
            tempData.remove(item);
        }
        notifyDataSetChanged();
    }

    public List<Member> getData() {
        // Returns the backing list itself, so changes made by the caller affect the adapter.
        return data;
    }

    /**
     * 设置关联成员
     *
     * @param dataSet
     */
    public void setDataSet(List<Member> dataSet) {
        // Null or empty input is ignored and the current rows are kept.
        if (TxtUtil.isEmpty(dataSet)) {
            return;
        }
        data.clear();
        data.addAll(dataSet);
        if (showNoAssignItem) {
            // The placeholder is inserted and then sorted with the rest; its userId 0 puts it
            // first under MFMemComparator.
            data.add(0, noAssignMember);
        }
        Collections.sort(data, comparator);
        notifyDataSetChanged();
    }

    /**
     * 添加清单成员
     *
     * @param memberList
     */
    public void addAll(List<Member> memberList) {
        if (TxtUtil.isEmpty(memberList)) {
            return;
        }

        for (Member mf : memberList) {
            // Members already present by equals are skipped. tempData is not rebuilt, so an active
            // filter does not show new members until setFilter runs again.
            if (!data.contains(mf)) {
                data.add(mf);
            }
        }

        Collections.sort(data, comparator);
        notifyDataSetChanged();
    }

    public void setFilter(CharSequence s) {
        // An empty query turns filtering off and shows data again; tempData keeps its old contents
        // but is not read.
        if (TextUtils.isEmpty(s)) {
            isFilter = false;
        } else {
            isFilter = true;
            tempData.clear();
            for (Member member : data) {
                if (!TextUtils.isEmpty(member.userName)) {
                    // userName is matched case-sensitively and namePinyin case-insensitively.
                    // Example: "zh" matches pinyin "ZhangSan", and "aa" matches the placeholder's
                    // "AAA". Members with an empty userName never match.
                    if (member.userName.contains(s) || member.namePinyin != null
                            && member.namePinyin.toUpperCase().contains(s.toString().toUpperCase())) {
                        tempData.add(member);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The position comes from the tag set in getView; a box without that tag is ignored.
        Integer position = (Integer) buttonView.getTag(R.id.ts_item_position_tag);
        if (position != null && checkListener != null) {
            checkListener.onCheckedChange(buttonView, isChecked, position);
        }
    }

    @Override
    public void onClick(View v) {
        // Each return path calls onClickEventExit after onClickEventEnter, so the instrumentation
        // events stay paired.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        Integer position = (Integer) v.getTag(R.id.ts_item_position_tag);
        if (position == null) {
            NBSActionInstrumentation.onClickEventExit();
            return;
        }
        Member item = getItem(position);
        boolean readOnly = isInUnchangeIds(item.userId);
        if (readOnly) {
            ToastUtil.showResultToast(context, context.getString(R.string.ts_mem_select_executor_not_change), false);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    public Member getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Member item) {
        // Passing null or the placeholder clears the selection, which moves the marker back to the
        // placeholder row.
        this.selectedItem = item == null || item.userId == noAssignMember.userId ? null : item;
        notifyDataSetChanged();
    }

    /**
     * 设置默认选中成员
     *
     * @param defaultSelectData
     */
    public void setMultiSelectedData(long[] defaultSelectData) {
        // Null is logged and ignored. Otherwise the selection is replaced, keeping any duplicate
        // ids in the array.
        if (defaultSelectData == null) {
            LogUtil.w(TAG, "invalid param of defaultSelectData null");
            return;
        }

        selectedData.clear();
        for (long defSelect : defaultSelectData) {
            selectedData.add(defSelect);
        }

        notifyDataSetChanged();
    }

    public void addMultiSelectItem(long memId) {
        // Adds the id only if it is absent and refreshes only then.
        if (!selectedData.contains(memId)) {
            selectedData.add(memId);
            notifyDataSetChanged();
        }
    }

    public void addMultiSelectItems(long[] memIds) {
        // Refreshes once, and only if at least one new id was added.
        if (NumberUtil.isEmpty(memIds)) {
            return;
        }
        int addCount = 0;
        for (long memId : memIds) {
            if (!selectedData.contains(memId)) {
                selectedData.add(memId);
                addCount++;
            }
        }
        if (addCount > 0) {
            notifyDataSetChanged();
        }
    }

    public void delMultiSelectItem(long memId) {
        if (selectedData.contains(memId)) {
            // Removes the boxed id, one entry equal to memId.
            selectedData.remove((Long) memId);
            notifyDataSetChanged();
        }
    }

    public boolean isInMultiSelectedData(long memId) {
        return selectedData.contains(memId);
    }

    public boolean isInUnchangeIds(long userId) {
        // A null unchangeIds means every row can be changed.
        return unchangeIds == null ? false : NumberUtil.contains(unchangeIds, userId);
    }

    public List<Member> getMultiSelectedData() {
        // Members are returned in data order, ignoring the filter. Selected ids with no member in
        // data are skipped.
        List<Member> list = new ArrayList<Member>(selectedData.size());
        if (TxtUtil.isEmpty(selectedData)) {
            return list;
        }
        for (Member user : data) {
            if (selectedData.contains(user.userId)) {
                list.add(user);
            }
        }
        return list;
    }

    public Member getItemById(long memberId) {
        // Searches the full list, not the filtered one, and returns the first member with that
        // userId.
        if (TxtUtil.isEmpty(data)) {
            return null;
        }
        for (Member item : data) {
            if (item.userId == memberId) {
                return item;
            }
        }
        return null;
    }

    private boolean isNoAssignMember(Member member) {
        return member.userId == noAssignMember.userId;
    }

    private static Member createNoAssignMember(Context ctx) {
        Member member = new Member();
        member.userId = 0;
        member.userName = ctx.getString(R.string.ts_task_executor_empty_title);
        // userId 0 puts the placeholder first in sorting; the pinyin "AAA" lets a filter query
        // match it.
        member.namePinyin = "AAA";
        member.userAccount = "";
        return member;
    }
}
