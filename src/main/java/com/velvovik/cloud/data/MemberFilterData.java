/*
 * Base for member items that can be filtered by name, first letters or email; subclasses supply
 * the email and the checked state. The name getters return "" in place of null, so filtering code
 * can call string methods on them directly.
 */
package com.velvovik.cloud.data;

import com.velvovik.library.data.BaseData;
import com.velvovik.library.data.ImageLoadAble;
import com.velvovik.library.data.Selectable;

/**
 * 可按名称、首字母、邮箱筛选的成员数据
 */
public abstract class MemberFilterData extends BaseData implements Selectable, ImageLoadAble {

    protected String name = "";
    protected String memberLetter = "";

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMemberLetter() {
        return memberLetter == null ? "" : memberLetter;
    }

    public void setMemberLetter(String memberLetter) {
        this.memberLetter = memberLetter;
    }

    public abstract String getEmail();

    public abstract void setChecked(boolean checked);

    public abstract boolean isChecked();
}
