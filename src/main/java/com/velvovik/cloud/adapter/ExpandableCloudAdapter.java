/*
 * Feeds an IphoneTreeView with a two-level list: groups are EntData entries, and children are the
 * CompareMount lists stored in a SparseArray under each entry's id. When the shortcut list is
 * non-empty, an extra group at position 0 shows those shortcuts under a fixed title, and every
 * other group position shifts down by one into the EntData list. Each count, lookup, view and
 * header method repeats this same offset check. Entries with no mount list, or an empty one, are
 * removed from the passed EntData list in the constructor and in setList, so the remaining group
 * positions map to non-empty lists. It also serves the tree view's pinned header with a state, a
 * title and count, and a remembered click status for each group.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.EntData;
import com.velvovik.cloud.net.ImageLoader;
import com.velvovik.cloud.views.IphoneTreeView;
import com.velvovik.library.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ExpandableCloudAdapter extends BaseExpandableListAdapter implements IphoneTreeView.IphoneTreeHeaderAdapter {
    private static final String TAG = ExpandableCloudAdapter.class.getSimpleName();
    private Context mContext;
    private IphoneTreeView mExpandableListView;
    private ArrayList<EntData> mEntDataList;
    /**
     * Children for each group, keyed by EntData.getEntId(); a missing key and an empty list both
     * mean no children.
     */
    private SparseArray<ArrayList<CompareMount>> mChildGroupedMounts;
    private ArrayList<String> mFavourteNames;
    /**
     * Items of the extra first group; its size alone decides whether that group exists.
     * getChildView reads each element as either a CompareMount or an Integer type number.
     */
    private ArrayList<CompareMount> mCutsDatasMap;
    /**
     * Single-element list holding the shortcut group's title, always read at index 0.
     */
    private ArrayList<String> mTopName;
    /**
     * Header click status per group position as reported through onHeadViewClick; positions never
     * reported read back as 0.
     */
    private HashMap<Integer, Integer> groupStatusMap;

    /**
     * Six icons indexed by an Integer shortcut type minus one, so types 1 to 6 use indexes 0 to 5;
     * the same index picks the name from mFavourteNames.
     */
    final int[] icons = new int[]{R.drawable.circle_orange, R.drawable.circle_yellow, R.drawable.circle_red, R.drawable.circle_green, R.drawable.circle_blue, R.drawable.circle_purple};

    public ExpandableCloudAdapter(Context context, IphoneTreeView expandableListView, SparseArray<ArrayList<CompareMount>> mounts,
                                  ArrayList<EntData> entDataList, ArrayList<CompareMount> shortCutsDatas, ArrayList<String> favourteNames) {
        mContext = context;
        this.mExpandableListView = expandableListView;
        mChildGroupedMounts = mounts;
        this.mEntDataList = entDataList;
        mCutsDatasMap = shortCutsDatas;
        mFavourteNames = favourteNames;
        groupStatusMap = new HashMap<Integer, Integer>();
        mTopName = new ArrayList<>();
        mTopName.add(context.getResources().getString(R.string.lib_setting_to_top));
        // Runs last because it reads both mEntDataList and mChildGroupedMounts, which must already
        // be assigned.
        removeErrorList();
    }

    /**
     * Prunes mEntDataList in place through the iterator, which avoids the
     * ConcurrentModificationException that a for-each removal would raise. Example: entries with
     * ids 3 and 7, with mounts stored only under 3, leave just the entry for 3.
     */
    private void removeErrorList() {
        Iterator<EntData> iteratorEntData = mEntDataList.iterator();
        while (iteratorEntData.hasNext()) {
            EntData entData = iteratorEntData.next();
            if (mChildGroupedMounts.get(entData.getEntId()) == null || mChildGroupedMounts.get(entData.getEntId()).size() == 0) {
                iteratorEntData.remove();
            }
        }
    }

    /**
     * Replaces all four data sources and prunes the new EntData list as the constructor does;
     * nothing here calls notifyDataSetChanged, so the list is not redrawn by this call.
     */
    public void setList(SparseArray<ArrayList<CompareMount>> mounts, ArrayList<EntData> entDataList, ArrayList<CompareMount> shortCutsMap, ArrayList<String> favourteNames) {
        this.mChildGroupedMounts = mounts;
        this.mEntDataList = entDataList;
        this.mCutsDatasMap = shortCutsMap;
        this.mFavourteNames = favourteNames;
        removeErrorList();
    }

    @Override
    public int getGroupCount() {
        // One group per remaining EntData, plus one for the shortcut group when it has items; for
        // example, 3 entries and 2 shortcuts give 4 groups.
        int count = mEntDataList.size();
        if (mCutsDatasMap.size() > 0) {
            count += 1;
        }
        return count;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Without shortcuts, group positions index mEntDataList directly.
        if (mCutsDatasMap.size() == 0) {
            // getEntData returns null for an out-of-range position, and that case reports 0
            // children.
            EntData entData = getEntData(groupPosition);
            if (entData != null) {
                int entId = entData.getEntId();
                ArrayList<CompareMount> list = getMountsFromEntId(entId);
                if (list == null) {
                    return 0;
                }
                return mChildGroupedMounts.get(entId).size();
            } else {
                return 0;
            }
        } else {
            // With shortcuts, position 0 is the shortcut group and position n maps to EntData n -
            // 1; for example, group 2 reads entry 1.
            if (groupPosition == 0) {
                return mCutsDatasMap.size();
            } else {
                EntData entData = getEntData(groupPosition - 1);
                if (entData != null) {
                    int entId = entData.getEntId();
                    ArrayList<CompareMount> list = getMountsFromEntId(entId);
                    if (list == null) {
                        return 0;
                    }
                    return mChildGroupedMounts.get(entId).size();
                } else {
                    return 0;
                }
            }
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the title String for the shortcut group and an EntData for every other group, so
        // callers must check the type.
        return mCutsDatasMap.size() == 0 ? mEntDataList.get(groupPosition) : groupPosition == 0 ? mTopName.get(groupPosition) : mEntDataList.get(groupPosition - 1);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (mCutsDatasMap.size() == 0) {
            EntData entData = getEntData(groupPosition);
            if (entData != null) {
                int entId = entData.getEntId();
                ArrayList<CompareMount> list = getMountsFromEntId(entId);
                if (list == null) {
                    return null;
                }
                return list.get(childPosition);
            } else {
                return null;
            }
        } else {
            if (groupPosition == 0) {
                return mCutsDatasMap.get(childPosition);
            } else {
                EntData entData = getEntData(groupPosition - 1);
                if (entData != null) {
                    int entId = entData.getEntId();
                    if (getMountsFromEntId(entId) == null) return null;
                    return getMountsFromEntId(entId).get(childPosition);
                } else {
                    return null;
                }
            }
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only the child position is used, so children at the same index in different groups share
        // an id.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View groupConvertView, ViewGroup parent) {
        GroupHolder groupHolder;
        // Inflates the row and caches its three views in a GroupHolder set as the tag, so a
        // recycled row skips findViewById.
        if (groupConvertView == null) {
            groupConvertView = LayoutInflater.from(mContext).inflate(R.layout.cloud_fragment_group, null);
            groupHolder = new GroupHolder();
            groupHolder.mCloudTitle = (TextView) groupConvertView.findViewById(R.id.group_name);
            groupHolder.mCloudCount = (TextView) groupConvertView.findViewById(R.id.group_count);
            groupHolder.mIconView = (ImageView) groupConvertView.findViewById(R.id.group_indicator);
            groupConvertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) groupConvertView.getTag();
        }

        if (mCutsDatasMap.size() == 0) {
            groupHolder.mCloudTitle.setText(mEntDataList.get(groupPosition).getEntName());
            // The count shown is the group's child count in parentheses, for example "(5)".
            groupHolder.mCloudCount.setText("(" + getChildrenCount(groupPosition) + ")");
            // Arrow points down while expanded and right while collapsed; the same rule is
            // repeated in each branch below.
            if (isExpanded) {
                groupHolder.mIconView.setImageResource(R.drawable.item_down);
            } else {
                groupHolder.mIconView.setImageResource(R.drawable.item_right);
            }
        } else {
            if (groupPosition == 0) {
                groupHolder.mCloudTitle.setText(mTopName.get(groupPosition));
                groupHolder.mCloudCount.setText("(" + getChildrenCount(groupPosition) + ")");
                if (isExpanded) {
                    groupHolder.mIconView.setImageResource(R.drawable.item_down);
                } else {
                    groupHolder.mIconView.setImageResource(R.drawable.item_right);
                }
            } else {
                groupHolder.mCloudTitle.setText(mEntDataList.get(groupPosition - 1).getEntName());
                groupHolder.mCloudCount.setText("(" + getChildrenCount(groupPosition) + ")");
                if (isExpanded) {
                    groupHolder.mIconView.setImageResource(R.drawable.item_down);
                } else {
                    groupHolder.mIconView.setImageResource(R.drawable.item_right);
                }
            }
        }
        return groupConvertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View childConvertView, ViewGroup parent) {
        ChildHolder viewholder;
        if (childConvertView == null) {
            childConvertView = LayoutInflater.from(mContext).inflate(R.layout.cloud_fragment_child, null);
            viewholder = new ChildHolder();
            viewholder.mChildIcon = (ImageView) childConvertView.findViewById(R.id.iv_child_item_icon);
            viewholder.mChildTitle = (TextView) childConvertView.findViewById(R.id.tv_child_item_title);
            viewholder.mChildCapacity = (TextView) childConvertView.findViewById(R.id.tv_child_item_capacity);
            viewholder.mChildCount = (TextView) childConvertView.findViewById(R.id.tv_child_item_count);
            childConvertView.setTag(viewholder);
        } else {
            viewholder = (ChildHolder) childConvertView.getTag();
        }

        // Without shortcuts, every group is an EntData, and its child is the mount at
        // childPosition in that entry's list.
        if (mCutsDatasMap.size() == 0) {
            int entId = mEntDataList.get(groupPosition).getEntId();
            // Visibility is reset on every bind because a recycled row may come from a shortcut
            // row that hid these two fields.
            viewholder.mChildCapacity.setVisibility(View.VISIBLE);
            viewholder.mChildCount.setVisibility(View.VISIBLE);
            CompareMount mount = mChildGroupedMounts.get(entId).get(childPosition);

            viewholder.mChildTitle.setText(mount.getOrgName());
            viewholder.mChildCapacity.setText(Util.formatFileSize(mContext, mount.getOrgUse()));
            // Member count is formatted into the library_child_member_count string pattern.
            viewholder.mChildCount.setText(String.format(mContext.getResources().getString(R.string.library_child_member_count), mount.getMemberCount()));
            // The mount's icon is loaded into the row through the shared ImageLoader instance.
            ImageLoader.getInstance().loadImage(mContext, mount, viewholder.mChildIcon);
        } else {
            viewholder.mChildCapacity.setVisibility(View.VISIBLE);
            viewholder.mChildCount.setVisibility(View.VISIBLE);

            if (groupPosition == 0) {
                Object object = mCutsDatasMap.get(childPosition);
                if (object instanceof CompareMount) {
                    CompareMount mount = (CompareMount) mCutsDatasMap.get(childPosition);
                    viewholder.mChildTitle.setText(mount.getOrgName());
                    viewholder.mChildCapacity.setText(Util.formatFileSize(mContext, mount.getOrgUse()));
                    viewholder.mChildCount.setText(String.format(mContext.getResources().getString(R.string.library_child_member_count), mount.getMemberCount()));
                    ImageLoader.getInstance().loadImage(mContext, mount, viewholder.mChildIcon);
                } else {
                    // Non-CompareMount shortcut items are Integer type numbers starting at 1; for
                    // example, type 2 shows mFavourteNames.get(1) and icons[1] and hides capacity
                    // and member count.
                    int type = (Integer) object;
                    viewholder.mChildTitle.setText(mFavourteNames.get(type - 1));
                    viewholder.mChildIcon.setImageResource(icons[(type - 1)]);
                    viewholder.mChildCapacity.setVisibility(View.GONE);
                    viewholder.mChildCount.setVisibility(View.GONE);
                }
            } else {
                // Shifted by one because group 0 is the shortcut group.
                int entId = mEntDataList.get(groupPosition - 1).getEntId();
                CompareMount mount = mChildGroupedMounts.get(entId).get(childPosition);

                viewholder.mChildTitle.setText(mount.getOrgName());
                viewholder.mChildCapacity.setText(Util.formatFileSize(mContext, mount.getOrgUse()));
                viewholder.mChildCount.setText(String.format(mContext.getResources().getString(R.string.library_child_member_count), mount.getMemberCount()));
                ImageLoader.getInstance().loadImage(mContext, mount, viewholder.mChildIcon);
            }
        }
        return childConvertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // 该方法决定每个组选项的状态
    @Override
    public int getTreeHeaderState(int groupPosition, int childPosition) {
        // Returns 2 when childPosition is the group's last child, 0 when childPosition is -1 and
        // the group is collapsed, and 1 otherwise. For a group with 4 children, child 3 gives 2
        // and child 1 gives 1.
        final int childCount = getChildrenCount(groupPosition);
        if (childPosition == childCount - 1) {
            return 2;
        } else if (childPosition == -1 && !mExpandableListView.isGroupExpanded(groupPosition)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void configureTreeHeader(View header, int groupPosition, int childPosition, int alpha) {
        // Fills the pinned header with the same title and count as getGroupView, using the same
        // offset rule.
        if (mCutsDatasMap.size() == 0) {
            ((TextView) header.findViewById(R.id.head_group_name)).setText(mEntDataList.get(groupPosition).getEntName());
            ((TextView) header.findViewById(R.id.head_group_count)).setText("(" + getChildrenCount(groupPosition) + ")");
        } else {
            if (groupPosition == 0) {
                ((TextView) header.findViewById(R.id.head_group_name)).setText(mTopName.get(groupPosition));
                ((TextView) header.findViewById(R.id.head_group_count)).setText("(" + getChildrenCount(groupPosition) + ")");
            } else {
                ((TextView) header.findViewById(R.id.head_group_name)).setText(mEntDataList.get(groupPosition - 1).getEntName());
                ((TextView) header.findViewById(R.id.head_group_count)).setText("(" + getChildrenCount(groupPosition) + ")");
            }
        }
    }

    @Override
    public void onHeadViewClick(int groupPosition, int status) {
        // Overwrites any earlier status for this position; getHeadViewClickStatus returns the
        // latest one.
        groupStatusMap.put(groupPosition, status);
    }

    @Override
    public int getHeadViewClickStatus(int groupPosition) {
        if (groupStatusMap.containsKey(groupPosition)) {
            return groupStatusMap.get(groupPosition);
        } else {
            return 0;
        }
    }

    /**
     * Catches the bounds exception and returns null, for example for position 3 of a 3-element
     * list; callers turn that null into 0 children or a null child.
     */
    private EntData getEntData(int groupPosition) {
        EntData entData = null;
        try {
            entData = mEntDataList.get(groupPosition);
        } catch (IndexOutOfBoundsException e) {
            // 位置越界时返回 null
        }
        return entData;
    }

    /**
     * Null when no list is stored under entId.
     */
    private ArrayList<CompareMount> getMountsFromEntId(int entId) {
        return mChildGroupedMounts.get(entId);
    }

    /**
     * Views of one group row, kept as that row's tag.
     */
    public static class GroupHolder {
        /** 组名称 */
        TextView mCloudTitle;
        /** 该团队下库的数量 */
        TextView mCloudCount;
        /** 小圆圈 展开收起 */
        ImageView mIconView;
    }

    /**
     * Views of one child row, kept as that row's tag and reused across mount and shortcut rows.
     */
    public static class ChildHolder {
        /** 子视图的图标 */
        ImageView mChildIcon;
        /** 子视图的名字 */
        TextView mChildTitle;
        /** 子视图的容量 */
        TextView mChildCapacity;
        /** 子视图的成员个数 */
        TextView mChildCount;
    }
}
