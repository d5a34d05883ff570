/*
 * Orders Task items in a smart list by the grouping in SmartFilterRule. When grouped by date,
 * tasks go by ascending deadline; when grouped by manifest, by ascending deadline and then by uid
 * as a string. For any other grouping, every pair compares equal, so a stable sort keeps the input
 * order.
 */
package com.sellelor.tasksdk.core.entity.comparator;

import com.sellelor.tasksdk.core.entity.SmartFilterRule;
import com.sellelor.tasksdk.core.entity.Task;

import java.util.Comparator;

/**
 * 智能清单任务分组规则
 */
public class MFSmartTaskComparator implements Comparator<Task> {
    private SmartFilterRule rule;

    public MFSmartTaskComparator(SmartFilterRule rule) {
        this.rule = rule;
    }

    @Override
    public int compare(Task lhs, Task rhs) {
        if (rule.isGroupByDate()) {
            return Long.compare(lhs.deadline, rhs.deadline);
        } else if (rule.isGroupByMf()) {
            if (lhs.deadline == rhs.deadline) {
                return lhs.uid.compareTo(rhs.uid);
            } else {
                return Long.compare(lhs.deadline, rhs.deadline);
            }
        }
        return 0;
    }
}
