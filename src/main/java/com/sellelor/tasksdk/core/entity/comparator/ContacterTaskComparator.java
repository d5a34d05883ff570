/*
 * Orders Task items for contact task lists: in completed mode by ascending completeTime, otherwise
 * by ascending deadline and then ascending createTime. Null elements go last.
 */
package com.sellelor.tasksdk.core.entity.comparator;

import com.sellelor.tasksdk.core.entity.Task;

import java.util.Comparator;

/**
 * 联系人任务排序规则
 */
public class ContacterTaskComparator implements Comparator<Task> {
    private boolean forComplete = false;

    public ContacterTaskComparator(boolean forComplete) {
        this.forComplete = forComplete;
    }

    @Override
    public int compare(Task lhs, Task rhs) {
        int result;
        if (lhs == null) {
            result = 1;
        } else if (rhs == null) {
            result = -1;
        } else {
            // The mode is fixed by the constructor, so each list needs its own instance.
            result = forComplete ? compareCompleteTask(lhs, rhs) : compareTask(lhs, rhs);
        }
        return result;
    }

    private int compareCompleteTask(Task lhs, Task rhs) {
        long diff = (lhs.completeTime - rhs.completeTime);
        // Uses only the sign of the long difference, so large time gaps are never cut down to an
        // int.
        return (diff > 0) ? 1 : (diff < 0) ? -1 : 0;
    }

    private int compareTask(Task lhs, Task rhs) {
        int result;
        if (lhs.deadline != rhs.deadline) {
            // Ascending by deadline, so a deadline of 0 sorts before any positive one; for
            // example, 100 against 200 gives -1.
            result = (lhs.deadline - rhs.deadline < 0) ? -1 : 1;
        } else {
            result = (lhs.createTime == rhs.createTime) ? 0 : (lhs.createTime - rhs.createTime < 0) ? -1 : 1;
        }
        return result;
    }

}
