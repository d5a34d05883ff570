/*
 * Serializable holder for one area-code entry. Setters fill the fields, and SortAdapter reads
 * name, code and sortLetters, grouping rows by the first character of sortLetters.
 */
package com.cydelix.tangmeeting.invitation.areacode;

import java.io.Serializable;

/**
 * 国家或地区的电话区号
 */
public class SortModel implements Serializable {
    /**
     * A fixed serial version keeps serialized instances compatible as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    private String name;        // 名称
    private String code;        // 区号
    private String pinyin;      // 名称拼音
    private String sortLetters; // 拼音首字母（大写）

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

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
