/*
 * Orders members by sortLetter: equal letters tie, "#" sorts after every other letter, and other
 * letters compare as strings, so "A" precedes "Z".
 */
package com.sellelor.tasksdk.ui.contact;

import com.sellelor.tasksdk.core.entity.Member;

import java.util.Comparator;

/**
 * 描述：用于按A-Z排列成员列表，#排在最后
 * 
 */
public class PinyinComparator implements Comparator<Member> {

    @Override
    public int compare(Member o1, Member o2) {
        if (o1.sortLetter.equals(o2.sortLetter)) {
            return 0;
        } else if (o2.sortLetter.equals("#")) {
            return -1;
        } else if (o1.sortLetter.equals("#")) {
            return 1;
        } else {
            return o1.sortLetter.compareTo(o2.sortLetter);
        }
    }
}
