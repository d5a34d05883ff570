/*
 * Orders permission names by their rank in Constants.PERMISSION_ORDER_MAP, with names missing from
 * the map placed after known ones.
 */
package com.velvovik.cloud.data;

import com.velvovik.cloud.Constants;

import java.util.Comparator;

/**
 * 按 Constants.PERMISSION_ORDER_MAP 的顺序排列权限名，未知权限排在最后
 */
public class PermissionComparator implements Comparator<String> {

    @Override
    public int compare(String lhs, String rhs) {
        return rank(lhs) - rank(rhs);
    }

    private int rank(String permission) {
        Integer rank = Constants.PERMISSION_ORDER_MAP.get(permission);
        // Half of MAX_VALUE keeps the subtraction in compare within int range for small known
        // ranks; two unknown names compare equal.
        return rank == null ? Integer.MAX_VALUE / 2 : rank;
    }
}
