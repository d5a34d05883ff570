package com.velvovik.cloud.data;

import com.velvovik.library.data.BaseData;

/**
 * 可按名称、首字母、邮箱筛选的成员数据
 */
public abstract class MemberFilterData extends BaseData {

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
}
