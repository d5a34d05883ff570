/*
 * Orders Manifest folders in one of three modes fixed at construction: by descending orderNum, by
 * managerId, or by newest createTime first. Null elements go last. equals returns false for every
 * object, including the comparator itself.
 */
package com.sellelor.tasksdk.core.entity.comparator;

import com.sellelor.tasksdk.core.entity.Manifest;

import java.util.Comparator;

/**
 * 文件夹列表中文件夹的排序规则
 */
public class FolderMfComparator implements Comparator<Manifest> {
    public static final int ORDER_BY_DEFAULT = 0;
    public static final int ORDER_BY_MANAGER = 1;
    public static final int ORDER_BY_CREATE_TIME = 2;

    private int orderBy = ORDER_BY_DEFAULT;

    public FolderMfComparator() {

    }

    public FolderMfComparator(int orderBy) {
        this.orderBy = orderBy;
    }

    @Override
    public int compare(Manifest lhs, Manifest rhs) {
        // Starts at -1 and keeps it when rhs is null, so a non-null lhs goes ahead of a null rhs.
        int result = -1;
        if (lhs == null) {
            result = 1;
        } else if (rhs != null) {
            switch (orderBy) {
                // Any orderBy value not listed falls back to the orderNum order, where a higher
                // orderNum comes first.
                default:
                case ORDER_BY_DEFAULT:
                    if (lhs.orderNum > rhs.orderNum) {
                        result = -1;
                    } else {
                        result = lhs.orderNum < rhs.orderNum ? 1 : 0;
                    }
                    break;
                case ORDER_BY_MANAGER:
                    // 负责人相同时按创建时间排序
                    if (lhs.managerId == rhs.managerId) {
                        result = compareCreateTime(lhs, rhs);
                    } else if (lhs.managerId > 0 && rhs.managerId > 0) {
                        // Both folders have a manager, so they go in ascending id order.
                        result = lhs.managerId < rhs.managerId ? -1 : 1;
                    } else {
                        // Only one folder has a manager id above 0, and that folder goes first;
                        // for example, 5 against 0 gives -1.
                        result = lhs.managerId > 0 ? -1 : 1;
                    }
                    break;
                case ORDER_BY_CREATE_TIME:
                    result = compareCreateTime(lhs, rhs);
                    break;
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object object) {
        return false;
    }

    public int compareCreateTime(Manifest lhs, Manifest rhs) {
        int result;
        // The newer createTime comes first. Equal times give 1 rather than 0, so the result for
        // tied folders depends on which one is passed first.
        if (lhs.createTime > rhs.createTime) {
            result = -1;
        } else {
            result = 1;
        }
        return result;
    }
}
