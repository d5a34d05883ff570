/*
 * Orders enterprise entries by their numeric enterprise id, for sorting the library list.
 */
package com.velvovik.cloud.adapter;

import com.velvovik.cloud.data.EntData;

import java.util.Comparator;

/**
 * 库列表的排序
 */
public class MountListAdapter {

    /**
     * 企业按 id 升序，个人（entId 为 0）在最前
     */
    public static class EntIdComparator implements Comparator<EntData> {
        @Override
        public int compare(EntData lhs, EntData rhs) {
            // Uses explicit comparisons instead of subtracting ids, so ids far apart or of
            // opposite sign cannot overflow the int result; for example, ids 0 and 7 give -1, so 0
            // sorts first.
            return lhs.getEntId() < rhs.getEntId() ? -1 : (lhs.getEntId() == rhs.getEntId() ? 0 : 1);
        }
    }
}
