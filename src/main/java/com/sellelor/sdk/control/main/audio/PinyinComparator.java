/*
 * Orders area entries by sort letter, with # always last. Entries with the same letter, including
 * two # entries, are ordered by the pinyin of their names.
 */
package com.sellelor.sdk.control.main.audio;

import java.util.Comparator;

/**
 * 按首字母排序,"#"排在最后
 */
public class PinyinComparator implements Comparator<SortModel> {

    @Override
    public int compare(SortModel o1, SortModel o2) {
        if (o1.getSortLetters().equals(o2.getSortLetters())) {
            return CharacterParser.getInstance().getSelling(o1.getName())
                    .compareTo(CharacterParser.getInstance().getSelling(o2.getName()));
        } else if ("#".equals(o1.getSortLetters())) {
            return 1;
        } else if ("#".equals(o2.getSortLetters())) {
            return -1;
        }
        return o1.getSortLetters().compareTo(o2.getSortLetters());
    }
}
