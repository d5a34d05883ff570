/*
 * Orders Task items inside a list, and accepts Object so that lists of mixed rows can be sorted.
 * Unfinished tasks go before completed ones, and completed tasks go newest completeTime first.
 * Unfinished tasks follow the orderBy mode fixed at construction: by orderNum, by deadline, by
 * executor, by star, or one of two tag orders, most of which fall back to deadline and createTime
 * helpers. Null items go last. equals returns false for every object.
 */
package com.sellelor.tasksdk.core.entity.comparator;

import com.sellelor.tasksdk.core.entity.Task;

import java.util.Comparator;

/**
 * 清单中任务分组规则
 */
public class MFTaskComparator implements Comparator<Object> {
    public static final int ORDER_BY_DEFAULT = 0;
    public static final int ORDER_BY_DEADLINE = 1;
    public static final int ORDER_BY_EXECUTOR = 2;
    public static final int ORDER_BY_TAG = 3;
    public static final int ORDER_BY_STAR = 4;
    public static final int ORDER_BY_TAG_DEADLINE = 5;

    private int orderBy = ORDER_BY_DEFAULT;

    public MFTaskComparator() {

    }

    public MFTaskComparator(int orderBy) {
        this.orderBy = orderBy;
    }

    @Override
    public boolean equals(Object object) {
        return false;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Starts at 1, so a pair where either item is not a Task returns 1, and so does a
        // completed lhs against an unfinished rhs.
        int result = 1;
        if (o1 == null) {
            result = 1;
        } else if (o2 == null) {
            result = -1;
        } else if (o1 instanceof Task && o2 instanceof Task) {
            Task lhs = (Task) o1;
            Task rhs = (Task) o2;
            if (lhs.isComplete) {   // 表示已完成的任务
                if (rhs.isComplete) {
                    // Between two completed tasks, the later completeTime comes first; for
                    // example, 900 against 800 gives -1.
                    result = (lhs.completeTime > rhs.completeTime) ? -1 : (lhs.completeTime < rhs.completeTime ? 1 : 0);
                }
            } else if (rhs.isComplete) {
                // An unfinished lhs goes ahead of a completed rhs.
                result = -1;
            } else {
                // lhs未完成, rhs未完成
                switch (orderBy) {
                    default:
                    case ORDER_BY_DEFAULT: {
                        // orderNum越大 当前的任务越靠前
                        result = (lhs.orderNum > rhs.orderNum) ? -1 : (lhs.orderNum < rhs.orderNum ? 1 : 0);
                        break;
                    }
                    case ORDER_BY_DEADLINE: {
                        result = compareDeadlineThenCreateTime(lhs, rhs);
                        break;
                    }
                    case ORDER_BY_EXECUTOR: {
                        // 执行人相同时比较截止时间和创建时间
                        if (lhs.executorId == rhs.executorId) {
                            result = compareDeadlineThenCreateTime(lhs, rhs);
                        } else if (lhs.executorId > 0 && rhs.executorId > 0) {
                            // Both tasks have an executor, so they go in ascending executorId
                            // order.
                            result = lhs.executorId < rhs.executorId ? -1 : 1;
                        } else {
                            // Only one task has an executor id above 0, and that task goes first;
                            // for example, 7 against 0 gives -1.
                            result = lhs.executorId > 0 ? -1 : 1;
                        }
                        break;
                    }
                    case ORDER_BY_STAR: {
                        if (lhs.isStar == rhs.isStar) {
                            result = compareDeadlineThenCreateTime(lhs, rhs);
                        } else {
                            // A starred task goes ahead of an unstarred one, and ties fall back to
                            // deadline and then createTime.
                            result = lhs.isStar ? -1 : 1;
                        }
                        break;
                    }
                    case ORDER_BY_TAG: {
                        if (lhs.deadline == rhs.deadline) {
                            // With equal deadlines, the higher orderNum goes first; equal orderNum
                            // gives 1, not 0.
                            result = ((lhs.orderNum - rhs.orderNum) > 0) ? -1 : 1;
                        } else {
                            // Ascending by deadline with plain subtraction, so a deadline of 0
                            // sorts before positive ones; for example, 100 against 300 gives -1.
                            result = (lhs.deadline - rhs.deadline > 0) ? 1 : -1;
                        }
                        break;
                    }
                    case ORDER_BY_TAG_DEADLINE: {
                        result = compareDeadlineThenCreateTimeVersa(lhs, rhs);
                        break;
                    }
                }
            }
        }
        return result;
    }

    // 先比较deadline字段，若deadline相同时，比较createTime字段
    public int compareDeadlineThenCreateTime(Task lhs, Task rhs) {
        int cmpRet;
        // A tie on deadline falls back to the newer createTime first. A deadline of 0 or less
        // counts as none and goes after any positive deadline; for example, 500 against 0 gives
        // -1, and 200 against 500 also gives -1.
        if (lhs.deadline == rhs.deadline) {
            cmpRet = (lhs.createTime > rhs.createTime) ? -1 : (lhs.createTime < rhs.createTime ? 1 : 0);
        } else {
            if (lhs.deadline > 0 && rhs.deadline > 0) {
                cmpRet = lhs.deadline > rhs.deadline ? 1 : -1;
            } else {
                cmpRet = lhs.deadline > 0 ? -1 : 1;
            }
        }
        return cmpRet;
    }

    // 同compareDeadlineThenCreateTime, 但无截止时间的任务排在前面
    public int compareDeadlineThenCreateTimeVersa(Task lhs, Task rhs) {
        int cmpRet;
        // The only difference is the no-deadline branch: 500 against 0 gives 1 here, so tasks
        // without a deadline lead.
        if (lhs.deadline == rhs.deadline) {
            cmpRet = (lhs.createTime > rhs.createTime) ? -1 : (lhs.createTime < rhs.createTime ? 1 : 0);
        } else {
            if (lhs.deadline > 0 && rhs.deadline > 0) {
                cmpRet = lhs.deadline > rhs.deadline ? 1 : -1;
            } else {
                cmpRet = lhs.deadline > 0 ? 1 : -1;
            }
        }
        return cmpRet;
    }

}
