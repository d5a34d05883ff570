/*
 * Backs a ListView of task groups, kept as one flat list in which each Category header is followed
 * by its Task rows, drawn with one of three view types. Two lists are held: dataList has every
 * item, and tempData is a filtered copy built by setFilterOnlyMe. While the filter flag is on,
 * counting, getItem, getData and the uid lookups read tempData, and the add and clear methods
 * write to both lists. getView picks a header or task row through getItemViewType and reuses
 * recycled rows through the holders kept in their tags. It also tags each checkbox and add button
 * with its row position, so the shared listeners can report which row changed to the task or
 * category listener.
 */
package com.sellelor.tasksdk.ui.tasklist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.core.entity.Task;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：任务列表基础适配器
 */
public class BaseTaskListAdapter extends BaseAdapter {
    public static final String TAG = BaseTaskListAdapter.class.getSimpleName();
    /**
     * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount() -
     * 1, which is 0 to 2 here.
     */
    public static final int VIEW_TYPE_CATEGORY = 0;
    public static final int VIEW_TYPE_UNCOMPLETE_TASK = 1;
    public static final int VIEW_TYPE_COMPLETE_TASK = 2;

    public Context context;
    public TaskItemListener.OnTaskItemClickListener taskListener;
    public TaskItemListener.OnCategoryItemClickListener categoryListener;
    public int itemResourceId;
    public int groupResourceId;
    public int groupByType;
    /**
     * When true, task rows use the edit checkbox drawable and show selection taken from
     * selectPosition.
     */
    public boolean isEdit;
    private boolean showCategoryLine;
    private boolean showAvatar;
    private boolean showMfName;
    private boolean isReadOnlyMode;
    // 数据集
    private List<Object> dataList;
    /**
     * Only read while isFilter is true. The add methods keep it in step only while the filter is
     * on, so items added with the filter off are absent until setFilterOnlyMe(true) rebuilds it.
     */
    private List<Object> tempData = new ArrayList<Object>(0);
    // 被选中的位置
    public List<Integer> selectPosition = new ArrayList<Integer>(5);
    /**
     * -1 means no row is being dragged, since list positions start at 0.
     */
    private int dragPosition = -1;
    private int itemBgColor;
    // 是否只过滤出与当前用户有关的条目
    private boolean isFilter;

    /**
     * One instance is shared by every task row. The position comes from the tag that getTaskView
     * sets on each bind, so a recycled checkbox reports the row it currently shows.
     */
    private CompoundButton.OnCheckedChangeListener starCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A checkbox whose tag was never set only logs a warning and does not reach the
            // listener.
            Integer position = (Integer) buttonView.getTag(R.id.ts_item_position_tag);
            if (position == null) {
                LogUtil.w(TAG, "onStarCheck->invalid tag of position null");
            } else {
                // 通知监听器星标点击事件
                if (taskListener != null) {
                    taskListener.onStarCheckedChanged(buttonView, isChecked, position);
                }
            }
        }
    };
    private CompoundButton.OnCheckedChangeListener completeCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Integer position = (Integer) buttonView.getTag(R.id.ts_item_position_tag);
            if (position == null) {
                LogUtil.w(TAG, "onCompleteCheck->invalid tag of position null");
            } else {
                // 通知监听器完成点击事件
                if (taskListener != null) {
                    taskListener.onCompleteCheckedChanged(buttonView, isChecked, position);
                }
            }
        }
    };
    /**
     * Shared click handler for category add buttons; getCategoryView sets or clears its position
     * tag.
     */
    private View.OnClickListener smartBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The enter and exit calls bracket the handler for the click instrumentation library;
            // exit runs on both branches.
            NBSActionInstrumentation.onClickEventEnter(v, this);
            Integer position = (Integer) v.getTag(R.id.ts_item_position_tag);
            if (position == null) {
                LogUtil.w(TAG, "onCompleteCheck->invalid tag of position null");
            } else {
                // 通知监听器智能添加按钮点击事件
                if (categoryListener != null) {
                    categoryListener.onSmartAddBtnClick(v, position);
                }
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    };

    /**
     * layoutResourceId_ is inflated for task rows and groupResourceId for header rows; groupByType
     * is passed to both view holders. Avatars default to shown, and the other display flags
     * default to false.
     */
    public BaseTaskListAdapter(Context context, int layoutResourceId_, int groupByType, int groupResourceId) {
        super();
        this.context = context;
        this.itemResourceId = layoutResourceId_;
        this.groupResourceId = groupResourceId;
        this.groupByType = groupByType;
        this.dataList = new ArrayList<Object>();
        this.showAvatar = true;
        this.itemBgColor = context.getResources().getColor(R.color.white);
    }

    public BaseTaskListAdapter(Context context, int layoutResourceId_, int groupByType) {
        // Falls back to the default group header layout.
        this(context, layoutResourceId_, groupByType, R.layout.ts_task_group_item);
    }

    // 新增条目到集合中
    public void add(Object object) {
        // A null object is ignored and triggers no refresh.
        if (object != null) {
            if (isFilter) {
                dataList.add(object);
                tempData.add(object);
            } else {
                dataList.add(object);
            }
            notifyDataSetChanged();
        }
    }

    // 新增条目集合到集合中
    public void addAll(Collection<?> collection) {
        // When TxtUtil.isEmpty reports the collection empty, nothing is added and no refresh is
        // triggered.
        if (!TxtUtil.isEmpty(collection)) {
            if (isFilter) {
                // In filter mode the new items go into tempData as they are, without the only-me
                // check that setFilterOnlyMe applies.
                dataList.addAll(collection);
                tempData.addAll(collection);
            } else {
                dataList.addAll(collection);
            }
            notifyDataSetChanged();
        }
    }

    // 添加集合到集合中
    public void add(Map<Category, List<Task>> child) {
        if (child != null) {
            List<Category> parentKeys = new ArrayList<Category>(child.keySet());
            // 先进行排序
            Collections.sort(parentKeys);
            for (int pos = 0; pos < parentKeys.size(); pos++) {
                Category category = parentKeys.get(pos);
                // tempData gets the same insertion first, using its own header index, so positions
                // may differ from those in dataList.
                if (isFilter) {
                    if (tempData.contains(category)) {
                        int index = tempData.indexOf(category);
                        tempData.addAll(index + 1, child.get(category));
                    } else {
                        tempData.add(category);
                        tempData.addAll(child.get(category));
                    }
                }
                if (dataList.contains(category)) {
                    int index = dataList.indexOf(category);
                    dataList.addAll(index + 1, child.get(category));
                } else {
                    dataList.add(category);
                    dataList.addAll(child.get(category));
                }
            }
            notifyDataSetChanged();
        }
    }

    // 添加集合到集合中
    public void addNoSort(Map<Category, List<Task>> child) {
        if (child != null) {
            // Keys are taken in the map's own iteration order without sorting, so the map type
            // decides the group order.
            List<Category> parentKeys = new ArrayList<Category>(child.keySet());
            for (int pos = 0; pos < parentKeys.size(); pos++) {
                Category category = parentKeys.get(pos);
                if (isFilter) {
                    if (tempData.contains(category)) {
                        int index = tempData.indexOf(category);
                        tempData.addAll(index + 1, child.get(category));
                    } else {
                        tempData.add(category);
                        tempData.addAll(child.get(category));
                    }
                }
                if (dataList.contains(category)) {
                    // Unlike tempData, tasks for a category already in dataList go after that
                    // group's existing tasks, not after the header. Example: [C1, t1, C2] plus
                    // {C1: [t2]} gives [C1, t1, t2, C2].
                    int index = dataList.indexOf(category) + 1;
                    while (index < dataList.size() && !(dataList.get(index) instanceof Category)) {
                        index++;
                    }
                    dataList.addAll(index, child.get(category));
                } else {
                    dataList.add(category);
                    dataList.addAll(child.get(category));
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Adds a single task directly under its header, or appends a new header plus the task when the
     * category is absent.
     */
    public void add(Category category, Task task) {
        if (isFilter) {
            if (tempData.contains(category)) {
                int index = tempData.indexOf(category);
                tempData.add(index + 1, task);
            } else {
                tempData.add(category);
                tempData.add(task);
            }
        }
        if (dataList.contains(category)) {
            int index = dataList.indexOf(category);
            dataList.add(index + 1, task);
        } else {
            dataList.add(category);
            dataList.add(task);
        }
        notifyDataSetChanged();
    }

    // 清空所有数据
    public void clear() {
        // Both lists are emptied in filter mode, but the filter flag stays on.
        if (isFilter) {
            tempData.clear();
            dataList.clear();
        } else {
            dataList.clear();
        }
        notifyDataSetChanged();
        LogUtil.i(TAG, "clear");
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0L;
    }

    @Override
    public int getCount() {
        return isFilter ? tempData.size() : dataList.size();
    }

    /**
     * 获取数据集合
     */
    public List<Object> getData() {
        // Returns the live list field, not a copy, so changes the caller makes show up in the
        // adapter after the next refresh.
        return isFilter ? tempData : dataList;
    }

    /**
     * 设置数据集合
     */
    public void setData(List<Object> data) {
        // Only the list for the current mode is replaced. In filter mode dataList keeps its old
        // contents, so turning the filter off shows the old data. A null argument changes nothing
        // but still refreshes.
        if (data != null) {
            if (isFilter) {
                tempData = data;
            } else {
                this.dataList = data;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * No refresh here; showAvatar reaches TaskViewHolder only when a new row is created, so
     * recycled rows keep the old setting.
     */
    public void setShowAvatar(boolean showAvatar){
        this.showAvatar = showAvatar;
    }

    /**
     * Read on each task bind, but no refresh is triggered, so it shows on the next redraw.
     */
    public void setShowMfName(boolean showMfName){
        this.showMfName = showMfName;
    }

    public void setReadOnlyMode(boolean isReadOnlyMode){
        this.isReadOnlyMode = isReadOnlyMode;
        notifyDataSetChanged();
    }

    // 根据索引返回项
    @Override
    public Object getItem(int position) {
        // An out-of-range position logs a warning and returns null. isEnabled and getItemViewType
        // handle null, while getCategoryView and getTaskView cast and use the result directly.
        Object item = null;
        if (position >= 0 && position < getCount()) {
            item = isFilter ? tempData.get(position) : dataList.get(position);
        } else {
            LogUtil.w(TAG, "getItem->invalid param of position: %d, current size: %d", position, getCount());
        }
        return item;
    }

    /**
     * 通过uid查找对应的分类项
     */
    public Category getCategoryByUid(String uid) {
        // Returns the first header in the shown list whose catId equals uid, or null when uid is
        // null or nothing matches.
        if (uid != null) {
            if (isFilter) {
                for (Object obj : tempData) {
                    if (obj instanceof Category) {
                        Category cat = (Category) obj;
                        if (uid.equals(cat.catId))
                            return cat;
                    }
                }
            } else {
                for (Object obj : dataList) {
                    if (obj instanceof Category) {
                        Category cat = (Category) obj;
                        if (uid.equals(cat.catId))
                            return cat;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 通过uid查找对应的任务项
     */
    public Task getTaskByUid(String uid) {
        // Returns the first task in the shown list whose uid matches, or null; updateUnreadNum
        // relies on this.
        if (uid != null) {
            if (isFilter) {
                for (Object obj : tempData) {
                    if (obj instanceof Task) {
                        Task task = (Task) obj;
                        if (uid.equals(task.uid))
                            return task;
                    }
                }
            } else {
                for (Object obj : dataList) {
                    if (obj instanceof Task) {
                        Task task = (Task) obj;
                        if (uid.equals(task.uid))
                            return task;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 查找uid对应任务的索引
     */
    public int getIndexByUid(String uid) {
        // The index refers to the shown list, so it is valid for getItem and for tempData.set or
        // dataList.set in the current mode; -1 when not found.
        if (uid != null) {
            if (isFilter) {
                for (int i = 0; i < tempData.size(); i++) {
                    if (tempData.get(i) instanceof Task) {
                        Task task = (Task) tempData.get(i);
                        if (uid.equals(task.uid)) {
                            return i;
                        }
                    }
                }
            } else {
                for (int i = 0; i < dataList.size(); i++) {
                    if (dataList.get(i) instanceof Task) {
                        Task task = (Task) dataList.get(i);
                        if (uid.equals(task.uid)) {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 删除uid对应的任务
     * @return 被删除的任务项
     */
    public Task removeTask(String uid) {
        if (uid == null) {
            return null;
        }

        // In filter mode every matching task is removed from dataList, then only the first match
        // in tempData is removed and returned. If the task is in dataList alone, null is returned
        // and no refresh happens. selectPosition is not adjusted after removal.
        if (isFilter) {
            for (Iterator<Object> iterator = dataList.iterator(); iterator.hasNext();) {
                Object obj = iterator.next();
                if (obj instanceof Task && uid.equals(((Task) obj).uid)) {
                    iterator.remove();
                }
            }

            for (Iterator<Object> iterator = tempData.iterator(); iterator.hasNext();) {
                Object obj = iterator.next();
                if (obj instanceof Task && uid.equals(((Task) obj).uid)) {
                    iterator.remove();
                    notifyDataSetChanged();
                    return (Task) obj;
                }
            }
        } else {
            // Without the filter, only the first match is removed, and the loop returns right
            // after the refresh.
            for (Iterator<Object> iterator = dataList.iterator(); iterator.hasNext();) {
                Object obj = iterator.next();
                if (obj instanceof Task && uid.equals(((Task) obj).uid)) {
                    iterator.remove();
                    notifyDataSetChanged();
                    return (Task) obj;
                }
            }
        }
        return null;
    }

    /**
     * 对页面进行渲染，生成界面元素
     * 
     * @param position 位置
     * @param convertView 视图
     * @param parent 父容器
     * @return 返回生成的视图
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // getItemViewType only yields the three constants, so one of these cases always sets the
        // view.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_CATEGORY: {
                view = getCategoryView(position, convertView, parent);
                break;
            }
            case VIEW_TYPE_UNCOMPLETE_TASK:
            case VIEW_TYPE_COMPLETE_TASK: {
                view = getTaskView(position, convertView, parent);
                break;
            }
        }
        return view;
    }

    private View getCategoryView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder item = null;
        // A new holder is made only when no recycled view is given. Recycled views come from the
        // same view type, so the tag cast matches the holder class.
        if (convertView == null) {
            item = new CategoryViewHolder(groupByType);
            convertView = item.createTtemView(context, groupResourceId);
        } else {
            item = (CategoryViewHolder) convertView.getTag();
        }
        final Category category = (Category) getItem(position);
        item.setItemValue(category, isShowCategoryLine());

        // The listener and the tag are set or cleared on each bind, because a recycled header may
        // still carry the previous row's values.
        if(category.isRightBtnVisible) {
            item.smartAddBtn.setOnClickListener(smartBtnClickListener);
            item.smartAddBtn.setTag(R.id.ts_item_position_tag, position);
        } else {
            item.smartAddBtn.setOnClickListener(null);
            item.smartAddBtn.setTag(R.id.ts_item_position_tag, null);
        }

        // The layout params object is changed in place. Each branch clears the opposite rule,
        // because a recycled header may still have it: completed groups get a centered title, the
        // others a left-aligned one.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) item.titleTV
                .getLayoutParams();
        if (category.isCompleteCategory()) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        return convertView;
    }

    private View getTaskView(int position, View convertView, ViewGroup parent) {
        TaskViewHolder item = null;
        if (convertView == null) {
            // groupByType and showAvatar are fixed when the holder is created and are not
            // refreshed for recycled rows.
            item = new TaskViewHolder(context, groupByType, showAvatar);
            convertView = item.createItemView(context, itemResourceId);
        } else {
            item = (TaskViewHolder) convertView.getTag();
        }
        Task obj = (Task)getItem(position);
        // Tags are rewritten on each bind so that the shared listeners report this row's position,
        // not the one the recycled view showed before.
        item.starBox.setOnCheckedChangeListener(starCheckListener);
        item.completeBox.setOnCheckedChangeListener(completeCheckListener);
        item.starBox.setTag(R.id.ts_item_position_tag, position);
        item.completeBox.setTag(R.id.ts_item_position_tag, position);

        // In edit mode the checked state comes from selectPosition rather than from the task's
        // completion.
        if (isEdit) {
            item.completeBox.setButtonDrawable(R.drawable.ts_common_edit_check_box);
            item.setItemValue(obj, isEdit, selectPosition.contains(Integer.valueOf(position)), showMfName);
        } else {
            item.completeBox.setButtonDrawable(R.drawable.ts_complete_check_box);
            item.setItemValue(obj, showMfName);
        }
        // The star is disabled for completed tasks and in read-only mode; the complete box only in
        // read-only mode.
        item.starBox.setEnabled(!isReadOnlyMode && !obj.isComplete);
        item.completeBox.setEnabled(!isReadOnlyMode);
        // The dragged row is made INVISIBLE so it keeps its space in the list; every other row
        // goes through showItem.
        if (isDragPosition(position)) {
            hideItem(convertView);
        } else {
            showItem(convertView);
        }
        return convertView;
    }

    /**
     * 更新任务未读
     * @param unreads key：任务uid，value：未读数
     */
    public void updateUnreadNum(Map<String, Integer> unreads) {
        // unreads must not be null, since its key set is iterated directly. Uids with no matching
        // task in the shown list are skipped, and one refresh follows the whole batch.
        Iterator<String> iterator = unreads.keySet().iterator();
        Task task = null;
        while (iterator.hasNext()) {
            String uid =  iterator.next();
            task = getTaskByUid(uid);
            if (task != null) {
                task.setUnread(unreads.get(uid));
                // set() writes the same task object back at its own index.
                int index = getIndexByUid(uid);
                if (isFilter) {
                    tempData.set(index, task);
                } else {
                    dataList.set(index, task);  // 更新列表
                }
                LogUtil.v(TAG, "index = %d, task = %s", index, task.toString());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 是否只过滤出与自己相关的任务集合
     */
    public void setFilterOnlyMe(boolean isOnlyMe) {
        // Turning the filter off only flips the flag and leaves tempData as it was. Turning it on
        // rebuilds tempData from dataList: headers and completed tasks are always kept, and
        // incomplete tasks only when executorId compares equal to the cached user id. Example:
        // [C1, tA (incomplete, another executor), tB (complete)] becomes [C1, tB]. A header whose
        // tasks were all dropped stays in the list.
        if (!isOnlyMe) {
            isFilter = false;
        } else {
            isFilter = true;
            tempData.clear();
            for (Object object : dataList) {
                if (object instanceof Task) {
                    if (!((Task) object).isComplete) {
                        if (((Task) object).executorId == CacheManager.instance().getUserId()) {
                            tempData.add(object);
                        }
                    } else {
                        tempData.add(object);
                    }
                } else {
                    tempData.add(object);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 告诉列表哪些item可点击
     * 
     * @return 所有的条目是否都可点击
     */
    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each row.
        return false;
    }

    /**
     * 根据位置获取该条目是否可点击
     * 
     * @param position 位置
     * @return 是否可点击
     */
    @Override
    public boolean isEnabled(int position) {
        // Tasks are always enabled and headers follow isClickable; a null item from an
        // out-of-range position gives false.
        boolean result = false;
        Object obj = getItem(position);
        if (obj instanceof Task) {
            result = true;
        } else if (obj instanceof Category) {
            Category cat = (Category) obj;
            result = cat.isClickable;
        }
        return result;
    }

    @Override
    public boolean isEmpty() {
        return isFilter ? tempData.isEmpty() : dataList.isEmpty();
    }

    @Override
    public int getItemViewType(int position) {
        // Null or unknown items fall back to the category type, which getView then renders as a
        // header.
        int viewType = VIEW_TYPE_CATEGORY;
        Object object = getItem(position);
        if(object instanceof Task) {
            Task task = (Task) object;
            if (task.isComplete) {
                viewType = VIEW_TYPE_COMPLETE_TASK;
            } else {
                viewType = VIEW_TYPE_UNCOMPLETE_TASK;
            }
        } else if(object instanceof Category) {
            viewType = VIEW_TYPE_CATEGORY;
        } else {
            LogUtil.w(TAG, "getItemViewType->unknown item: %s", object);
        }
        return viewType;
    }

    /**
     * @return 视图类型数量
     */
    @Override
    public int getViewTypeCount() {
        // Must equal the number of VIEW_TYPE_ constants so that recycled views are pooled
        // correctly.
        return 3;
    }

    public TaskItemListener.OnTaskItemClickListener getTaskListener() {
        return taskListener;
    }

    /**
     * 设置任务条目事件监听器
     * 
     * @param l 任务条目事件监听器
     */
    public void setTaskListener(TaskItemListener.OnTaskItemClickListener l) {
        taskListener = l;
    }

    public void setCategoryListener(TaskItemListener.OnCategoryItemClickListener l) {
        categoryListener = l;
    }

    public TaskItemListener.OnCategoryItemClickListener getCategoryListener() {
        return categoryListener;
    }

    public boolean isShowCategoryLine() {
        return showCategoryLine;
    }

    public void setShowCategoryLine(boolean showCategoryLine) {
        this.showCategoryLine = showCategoryLine;
    }

    public boolean isDragPosition(int position) {
        return (position == dragPosition);
    }

    public int getDragPosition() {
        return dragPosition;
    }

    public void setDragPosition(int mDragPosition) {
        this.dragPosition = mDragPosition;
    }

    public void hideItem(View itemView) {
        // INVISIBLE keeps the row's space, leaving a gap where the dragged item came from.
        itemView.setVisibility(View.INVISIBLE);
        itemView.setDrawingCacheEnabled(true);
    }

    public void showItem(View itemView) {
        // Only a row that is not visible gets its background reset to itemBgColor, which the
        // constructor sets to white; rows already visible keep theirs.
        if (itemView.getVisibility() != View.VISIBLE) {
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundColor(itemBgColor);
        }
    }
}
