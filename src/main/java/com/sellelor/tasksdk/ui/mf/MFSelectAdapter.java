/*
 * Supplies the rows of the manifest picker from one list of ILocal items, sorted on each load.
 * Each item is a group, and a group's children come from its IParent methods, so groups that are
 * not IParent have no children. A single selected Manifest is matched by uid while rows are bound.
 * setDataSet and setSelectedItem both call notifyDataSetChanged to redraw the list. Invalid
 * positions give null or 0 instead of throwing.
 */
package com.sellelor.tasksdk.ui.mf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.sellelor.base.log.CrashHandler;
import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.entity.ILocal;
import com.sellelor.tasksdk.core.entity.IParent;
import com.sellelor.tasksdk.core.entity.Manifest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Description: 任务清单选择界面适配器
 */
public class MFSelectAdapter extends BaseExpandableListAdapter {

    /**
     * Only GROUP_TYPE_MANIFEST is used, as the single child view type.
     */
    private static final int GROUP_TYPE_MANIFEST = 0;
    private static final int GROUP_TYPE_FOLDER = 1;

    private Context context;
    /**
     * Owned by the adapter; setDataSet copies elements in and keeps no reference to the caller's
     * collection.
     */
    private List<ILocal> dataList;
    private MFListComparator comparator;
    /**
     * Compared by uid in getGroupView and getChildView; null means no row is highlighted.
     */
    private Manifest selectedItem;

    public MFSelectAdapter(Context context) {
        this.context = context;
        this.comparator = new MFListComparator();
        // Starts empty, so every count is 0 until the first load.
        this.dataList = new ArrayList<ILocal>(0);
    }

    /**
     * Ids are plain positions, and hasStableIds is false because each load replaces and re-sorts
     * the list.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return GROUP_TYPE_MANIFEST;
    }

    @Override
    public int getChildTypeCount() {
        return 1;
    }

    @Override
    public int getGroupCount() {
        return dataList.size();
    }

    /**
     * Binds a child row. A Manifest child gets the selected or unselected form; any other item
     * uses the (item, 0, 0) overload. A null child is logged and the view is returned without
     * binding.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        MFViewHolder viewHolder = null;
        if(convertView == null) {
            viewHolder = new MFChildHolder();
            convertView = viewHolder.createItemView(context);
        } else {
            viewHolder = (MFViewHolder)convertView.getTag();
        }
        Object item = getChild(groupPosition, childPosition);
        if(item == null) {
            LogUtil.e(CrashHandler.TAG, "getChildView->invalid item null at gPos = %d, childPos = %d", groupPosition, childPosition);
        } else {
            if(selectedItem != null) {
                if(item instanceof Manifest) {
                    // This match needs a non-null uid on the selected manifest; for example, equal
                    // uids bind the row as selected.
                    if(selectedItem.uid.equals(((Manifest)item).uid)) {
                        viewHolder.setItemValue(item, true);
                    } else {
                        viewHolder.setItemValue(item, false);
                    }
                } else {
                    viewHolder.setItemValue(item, 0, 0);
                }
            } else {
                viewHolder.setItemValue(item, 0, 0);
            }
            // Child rows always use the expanded background, which sets them apart from group
            // rows.
            convertView.setBackgroundColor(context.getResources().getColor(R.color.ts_mf_item_expand_bg));
        }
        return convertView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children exist only under IParent groups; a manifest group or an invalid position gives
        // null.
        Object item = getGroup(groupPosition);
        if (item instanceof IParent) {
            return ((IParent) item).getChild(childPosition);
        } else {
            LogUtil.w(CrashHandler.TAG, "get child failed, unexpected group item:%s", item);
            return null;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // With five groups, positions 0 to 4 are valid, while -1 or 5 log a warning and return
        // null.
        if (groupPosition >= 0 && groupPosition < getGroupCount()) {
            return dataList.get(groupPosition);
        } else {
            LogUtil.w(CrashHandler.TAG, "get group failed, invalid position:%d", groupPosition);
            return null;
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A non-parent group reports 0 children, so the list has nothing to expand under a
        // manifest.
        final Object item = getGroup(groupPosition);
        if (item instanceof IParent) {
            return ((IParent) item).getChildCount();
        }
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        MFViewHolder viewHolder = null;
        if(convertView == null) {
            viewHolder = new MFViewHolder();
            convertView = viewHolder.createItemView(context);
        } else {
            viewHolder = (MFViewHolder)convertView.getTag();
        }
        // May be null for an invalid position; that falls into the (item, 0, 0) binding.
        Object item = getGroup(groupPosition);
        if(selectedItem != null) {
            if(item instanceof Manifest) {
                if(selectedItem.uid.equals(((Manifest)item).uid)) {
                    viewHolder.setItemValue(item, true);
                } else {
                    viewHolder.setItemValue(item, false);
                }
            } else {
                viewHolder.setItemValue(item, 0, 0);
            }
        } else {
            viewHolder.setItemValue(item, 0, 0);
        }
        // Only an expanded IParent row gets the split color and hide icon; its menu button shows
        // unless it is a Folder. All other rows show the expand icon, no menu and the common
        // background.
        if(isExpanded && item instanceof IParent) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.ts_common_split_color));
            viewHolder.showBtn.setImageResource(R.mipmap.ts_common_hide_btn);
            if (item instanceof Folder) {
                viewHolder.menuBtn.setVisibility(View.GONE);
            } else {
                viewHolder.menuBtn.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.showBtn.setImageResource(R.mipmap.ts_common_show_btn);
            viewHolder.menuBtn.setVisibility(View.GONE);
            convertView.setBackgroundColor(context.getResources().getColor(R.color.ts_common_bg_color));
        }
        return convertView;
    }

    /**
     * A null collection leaves the current list untouched, while an empty one clears it. Otherwise
     * the contents are replaced, sorted with the comparator and redrawn.
     */
    public void setDataSet(Collection<? extends ILocal> dataSet) {
        if(dataSet == null) {
            LogUtil.e(CrashHandler.TAG, "setDataSet->Invalid dataSet null");
            return;
        } else {
            this.dataList.clear();
            this.dataList.addAll(dataSet);
            Collections.sort(this.dataList, comparator);
            LogUtil.i(CrashHandler.TAG, "setDataSet->size: %d", dataSet.size());
            notifyDataSetChanged();
        }
    }

    public Manifest getSelectedItem() {
        return selectedItem;
    }

    /**
     * Passing null removes the highlight from every row.
     */
    public void setSelectedItem(Manifest selectedItem) {
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }
    
}
