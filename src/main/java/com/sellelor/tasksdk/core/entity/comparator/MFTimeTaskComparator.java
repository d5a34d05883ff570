/*
 * Orders Task items by ascending deadline, then by ascending createTime. Null items go last, and a
 * pair containing a non-Task item returns 1.
 */
package com.sellelor.tasksdk.core.entity.comparator;

import com.sellelor.tasksdk.core.entity.Task;

import java.util.Comparator;

/**
 * 时间清单任务分组规则：按照截止时间排序
 */
public class MFTimeTaskComparator implements Comparator<Object> {
    @Override
    public int compare(Object o1, Object o2) {
        int result = 1;
        if (o1 == null) {
            result = 1;
        } else if (o2 == null) {
            result = -1;
        } else if (o1 instanceof Task && o2 instanceof Task) {
            Task lhs = (Task) o1;
            Task rhs = (Task) o2;
            // 优先比较deadline字段，若deadline相同时，比较createTime字段
            if (lhs.deadline != rhs.deadline) {
                // Uses only the sign of the long difference; a deadline of 0 sorts before positive
                // deadlines, for example 0 against 400 gives -1.
                result = (lhs.deadline - rhs.deadline > 0) ? 1 : -1;
            } else {
                result = (lhs.createTime == rhs.createTime) ? 0 : ((lhs.createTime - rhs.createTime > 0) ? 1 : -1);
            }
        }
        return result;
    }

}
