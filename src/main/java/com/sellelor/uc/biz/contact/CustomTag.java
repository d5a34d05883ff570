/*
 * Describes one user-defined profile tag: its name, value, input rules and display order. Two tags
 * are equal when they share tagId, and they sort by tag_order ascending.
 */
package com.sellelor.uc.biz.contact;

import com.sellelor.uc.thrift.InputType;

import java.io.Serializable;

/**
 * 用户自定义标签
 */
public class CustomTag implements Serializable, Comparable<CustomTag> {

    private static final long serialVersionUID = 5206735420195537427L;

    public int tagId;
    public String tagName;
    public String tagValue;
    public String tag_code;
    public int userId;
    public int value_length;
    public int tagScope;
    public int tagType;
    public int tagFlag;
    public int is_edit;
    public int tag_order;
    public int state;
    public boolean dialout_able;
    public InputType inputType;

    public boolean isEditAble() {
        // Editable only when is_edit is exactly 1; any other value means read-only.
        return is_edit == 1;
    }

    /**
     * 必填项
     */
    public boolean notNull() {
        return state == 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CustomTag)) {
            return false;
        }
        return tagId == ((CustomTag) o).tagId;
    }

    @Override
    public int hashCode() {
        return tagId;
    }

    @Override
    public int compareTo(CustomTag another) {
        // Ordering looks only at tag_order, so tags with the same order compare as 0 even when
        // their ids differ.
        return tag_order < another.tag_order ? -1 : (tag_order == another.tag_order ? 0 : 1);
    }
}
