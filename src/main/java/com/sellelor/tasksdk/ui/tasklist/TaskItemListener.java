/*
 * Groups the two callback interfaces a task list adapter uses to report row events: completed and
 * starred checkbox changes on task rows, and the smart-add button on category rows, each with the
 * row position.
 */
package com.sellelor.tasksdk.ui.tasklist;

import android.view.View;
import android.widget.CompoundButton;

/**
 * 任务列表项的点击监听
 */
public class TaskItemListener {

    /**
     * 任务项：完成、星标勾选变化
     */
    public interface OnTaskItemClickListener {
        void onCompleteCheckedChanged(CompoundButton buttonView, boolean isChecked, int position);

        void onStarCheckedChanged(CompoundButton buttonView, boolean isChecked, int position);
    }

    /**
     * 分类项：智能添加按钮点击
     */
    public interface OnCategoryItemClickListener {
        void onSmartAddBtnClick(View v, int position);
    }
}
