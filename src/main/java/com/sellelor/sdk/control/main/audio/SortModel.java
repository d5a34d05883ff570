/*
 * Row data for the area-code list: display name, code, and the sort letter that PinyinComparator
 * and SortAdapter group by. All fields stay null until set.
 */
package com.sellelor.sdk.control.main.audio;

/**
 * 国家/地区码列表项
 */
public class SortModel {
    private String name;
    private String code;
    private String sortLetters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
