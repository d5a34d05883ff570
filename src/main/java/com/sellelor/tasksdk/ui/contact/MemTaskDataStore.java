/*
 * Keeps one member's tasks grouped by category in two maps, one for completed and one for
 * uncompleted tasks, and flattens them into one list for display. The refresh methods replace a
 * map's contents, and addCompleteData appends to it. addTask, updateTask and removeTask change a
 * single task, finding its category among the keys of both maps by the task's mfId and falling
 * back to TaskUtil.getTaskCategory. getDataList puts the uncompleted groups first, then the
 * completeCategory divider, then the completed groups.
 */
package com.sellelor.tasksdk.ui.contact;

import android.text.TextUtils;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.comparator.ContacterTaskComparator;
import com.sellelor.tasksdk.util.TaskUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 描述：维护成员下的任务的数据存储器，包括完成和未完成的任务
 * 
 */
public class MemTaskDataStore {

    private static final String TAG = MemTaskDataStore.class.getSimpleName();
    // key：当前成员任务所属的清单，value：成员任务列表
    private Map<Category, List<Task>> cmplMap = new HashMap<Category, List<Task>>();
    /**
     * Same layout as cmplMap, for tasks not yet completed.
     */
    private Map<Category, List<Task>> unCmplMap = new HashMap<Category, List<Task>>();

    /**
     * 用于排序清单下已完成和未完成的任务
     */
    private Comparator cmplComparator = new ContacterTaskComparator(true);
    private Comparator unCmplComparator = new ContacterTaskComparator(false);

    // 表示已完成的分类记录
    private Category completeCategory;

    /**
     * getDataList inserts this category as the divider between the two groups on every call.
     */
    public MemTaskDataStore(Category completeCategory) {
        this.completeCategory = completeCategory;
    }

    /**
     * 刷新未完成的数据
     */
    public void refreshUnCompleteData(Map<Category, List<Task>> tempMap) {
        // The map is cleared first, so a null or empty input leaves no stale uncompleted tasks.
        unCmplMap.clear();

        if (tempMap == null || tempMap.isEmpty()) {
            return;
        }

        // putAll stores the caller's list objects, so later addTask or removeTask calls change
        // those same lists.
        unCmplMap.putAll(tempMap);
    }

    /**
     * 不断地往已完成的数据中加入任务数据
     */
    public void addCompleteData(Map<Category, List<Task>> tempMap) {
        if (tempMap != null) {
            for (Category category : tempMap.keySet()) {
                // For a category already present, new tasks are appended after the existing ones
                // without re-sorting.
                if (cmplMap.containsKey(category)) {
                    List<Task> dataList = cmplMap.get(category);
                    dataList.addAll(tempMap.get(category));
                    cmplMap.put(category, dataList);
                } else {
                    cmplMap.put(category, tempMap.get(category));
                }
            }
        }
    }

    /**
     * 刷新已完成的数据
     */
    public void refreshCompleteData(Map<Category, List<Task>> tempMap) {
        cmplMap.clear();

        if (tempMap == null || tempMap.isEmpty()) {
            return;
        }

        cmplMap.putAll(tempMap);
    }

    /**
     * 获取成员数据列表，包括未完成和已完成
     */
    public List<Object> getDataList() {
        // The divider is added whatever the two maps hold.
        List<Object> dataList = TaskUtil.convertMapToDataList(unCmplMap);
        dataList.add(completeCategory); // 即将显示已完成项

        // 将完成转换成列表
        List<Object> cmplDataList = TaskUtil.convertMapToDataList(cmplMap);
        dataList.addAll(cmplDataList);
        return dataList;
    }

    /**
     * 清除完成的数据
     */
    public void clearCompleteData() {
        cmplMap.clear();
        LogUtil.d(TAG, "clear complete data");
    }

    public void clear() {
        cmplMap.clear();
        unCmplMap.clear();
        LogUtil.d(TAG, "clear data");
    }

    /**
     * 添加任务
     */
    public void addTask(Task task, boolean complete) {
        if (task == null) {
            return;
        }

        Map<Category, List<Task>> dataMap;
        Comparator comparator;
        // The flag picks both the map and its comparator, so a task is filed only in the map the
        // caller names.
        if (complete) {
            dataMap = cmplMap;
            comparator = cmplComparator;
        } else {
            dataMap = unCmplMap;
            comparator = unCmplComparator;
        }

        // Looking up by mfId reuses an existing key object, so the task joins a group already
        // present. A new category is built only when no key has that catId.
        Category category = getCategoryByMfUid(task.mfId);
        if (category == null) {
            LogUtil.i(TAG, "not found category by mfId: %s, will generate a category", task.mfId);
            category = TaskUtil.getTaskCategory(task);
        }

        List<Task> taskList = dataMap.get(category);
        if (taskList == null) {
            taskList = new ArrayList<Task>(1);
        }

        taskList.add(task);
        // The whole group is re-sorted after each insert to keep it ordered.
        Collections.sort(taskList, comparator);
        dataMap.put(category, taskList);
    }

    /**
     * 更新任务
     */
    public void updateTask(Task task, boolean complete) {
        if (task == null) {
            return;
        }

        Map<Category, List<Task>> dataMap;
        Comparator comparator;
        if (complete) {
            dataMap = cmplMap;
            comparator = cmplComparator;
        } else {
            dataMap = unCmplMap;
            comparator = unCmplComparator;
        }

        Category category = getCategoryByMfUid(task.mfId);
        if (category == null) {
            LogUtil.i(TAG, "not found category by mfId: %s, will generate a category", task.mfId);
            category = TaskUtil.getTaskCategory(task);
        }

        List<Task> taskList = dataMap.get(category);
        if (taskList == null || taskList.isEmpty()) {
            return;
        }

        // indexOf relies on Task.equals. A task not already in the list is not added, so
        // updateTask never creates entries.
        int index = taskList.indexOf(task);
        if (index >= 0) {
            taskList.set(index, task);
            Collections.sort(taskList, comparator);
            dataMap.put(category, taskList);
        }
    }

    /**
     * 移除任务
     */
    public void removeTask(Task task, boolean complete) {
        Map<Category, List<Task>> dataMap;
        if (complete) {
            dataMap = cmplMap;
        } else {
            dataMap = unCmplMap;
        }

        Category category = getCategoryByMfUid(task.mfId);
        if (category == null) {
            LogUtil.i(TAG, "not found category by mfId: %s, will generate a category", task.mfId);
            category = TaskUtil.getTaskCategory(task);
        } else {
            // When a category is found, an empty mfName on the passed task is filled from its
            // title, changing the caller's object.
            if (TextUtils.isEmpty(task.mfName)) {
                task.mfName = category.catTitle;
            }
        }

        List<Task> taskList = dataMap.get(category);
        if (taskList == null || taskList.isEmpty()) {
            return;
        }

        taskList.remove(task);
        // An emptied list drops its category key, so the map keeps no empty group.
        if (taskList.isEmpty()) {
            dataMap.remove(category);
        }
    }


    /**
     * 通过清单的 mfUid 来获取该清单分类
     */
    public Category getCategoryByMfUid(String mfUid) {
        // 从未完成的数据和已完成的数据中获取具有相同 catId 的清单分类
        Category category = getCategoryByCatId(unCmplMap, mfUid);
        // Uncompleted keys are searched first; if both maps hold that catId, the uncompleted key
        // is returned.
        if (category == null) {
            category = getCategoryByCatId(cmplMap, mfUid);
        }

        return category;
    }

    private Category getCategoryByCatId(Map<Category, List<Task>> dataMap, String catId) {
        // A null or empty id matches nothing, which sends callers to a generated category.
        if (TextUtils.isEmpty(catId)) {
            return null;
        }
        // This linear scan compares catId only, so a match does not depend on Category's equals or
        // hashCode.
        Iterator<Category> iterator = dataMap.keySet().iterator();
        while (iterator.hasNext()) {
            Category category = iterator.next();
            if (catId.equals(category.catId)) {
                return category;
            }
        }
        return null;
    }

}
