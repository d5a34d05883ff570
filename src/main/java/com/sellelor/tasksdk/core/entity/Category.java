/*
 * Holds one task category entry: an id, a title, a type from the four CATEGORY_TYPE constants, UI
 * flags and a sort number. Two categories are equal when their type and id match, and they sort
 * ascending by orderNum.
 */
package com.sellelor.tasksdk.core.entity;

import com.sellelor.base.util.StrUtil;

public class Category implements Comparable<Category> {
    // 任务分类类型：0-默认分类；1-清单；2-完成时间；3-全部已完成
    public static final byte CATEGORY_TYPE_DEFAULT = 0;
    public static final byte CATEGORY_TYPE_MANIFEST = 1;
    public static final byte CATEGORY_TYPE_DATE = 2;
    public static final byte CATEGORY_TYPE_COMPLETE_LIST = 3;

    public String catId;
    public String catTitle;
    public byte catType;
    public boolean isClickable;

    public boolean isRightBtnVisible;
    public long orderNum;

    /**
     * Each constructor sets only its own fields: the first leaves orderNum at 0 and
     * isRightBtnVisible false, the second leaves isClickable false.
     */
    public Category() {
    }

    public Category(String catId, String catTitle, byte catType, boolean isClickable) {
        this.catId = catId;
        this.catTitle = catTitle;
        this.catType = catType;
        this.isClickable = isClickable;
    }

    public Category(String catId, String catTitle, byte catType, long orderNum, boolean isRightBtnVisible) {
        this.catId = catId;
        this.catTitle = catTitle;
        this.catType = catType;
        this.orderNum = orderNum;
        this.isRightBtnVisible = isRightBtnVisible;
    }

    public long getCatTimeMillis() {
        // Reads catTitle as a long through StrUtil.stringToLong, passing 0L as the default
        // argument.
        return StrUtil.stringToLong(this.catTitle, 0L);
    }

    @Override
    public boolean equals(Object o) {
        // Requires a non-null catId on this object. The same catId with different catType values
        // gives unequal categories.
        if (this == o) return true;
        if (!(o instanceof Category)) return false;

        Category category = (Category) o;

        if (catType != category.catType) return false;
        return catId.equals(category.catId);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal categories hash alike. For example, catId
        // "a" (hash 97) and catType 2 give 31 * 97 + 2 = 3009.
        int result = catId.hashCode();
        result = 31 * result + (int) catType;
        return result;
    }

    /**
     * Ascending by orderNum; equal values compare as 0.
     */
    @Override
    public int compareTo(Category o) {
        // o must not be null, or reading o.orderNum throws NullPointerException.
        return Long.compare(orderNum, o.orderNum);
    }

    @Override
    public String toString() {
        return "Category{" +
                "catId='" + catId + '\'' +
                ", catTitle='" + catTitle + '\'' +
                ", catType=" + catType +
                ", isClickable=" + isClickable +
                ", isRightBtnVisible=" + isRightBtnVisible +
                ", orderNum=" + orderNum +
                '}';
    }

    public boolean isCompleteCategory() {
        // True only for CATEGORY_TYPE_COMPLETE_LIST (3).
        return catType == CATEGORY_TYPE_COMPLETE_LIST;
    }

}
