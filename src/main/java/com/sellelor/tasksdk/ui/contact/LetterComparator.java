package com.sellelor.tasksdk.ui.contact;

import java.util.Comparator;

/**
 * 描述：用于排列索引字母，置顶标识“↑”排在最前，#排在最后
 */
public class LetterComparator implements Comparator<String> {

    private static final String TOP = "\u2191";

    @Override
    public int compare(String o1, String o2) {
        if (o1.equals(o2)) {
            return 0;
        } else if (o1.equals(TOP) || o2.equals("#")) {
            return -1;
        } else if (o2.equals(TOP) || o1.equals("#")) {
            return 1;
        } else {
            return o1.compareTo(o2);
        }
    }
}
