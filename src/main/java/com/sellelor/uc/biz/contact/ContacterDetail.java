/*
 * Holds a contact's extended profile and custom tags, with a lookup of one tag by its code.
 */
package com.sellelor.uc.biz.contact;

import java.io.Serializable;
import java.util.List;

/**
 * 联系人详细信息
 */
public class ContacterDetail implements Serializable {

    private static final long serialVersionUID = -6617238420418306529L;

    public String workPhone;
    public String mobile;
    public String email;
    public int superiorID;
    public String superiorName;
    public String superiorAvatarUrl;
    public int fellowNum;
    public long birthday;
    public long employedDate;
    public int sex;
    public String pbxNumber;
    public int pbxStatus;
    public int todoTaskStatus;
    public String namePinyinFull;
    public boolean isLDAP;
    // 是否生态用户
    public int role;
    public List<CustomTag> user_tags;

    /**
     * 按标签代码取自定义标签
     */
    public CustomTag getCustomTag(String tagCode) {
        // Does a linear search and returns the first tag whose tag_code equals tagCode. A missing
        // tag list, a null code or no match gives null.
        if (user_tags == null || tagCode == null) {
            return null;
        }
        for (CustomTag tag : user_tags) {
            if (tagCode.equals(tag.tag_code)) {
                return tag;
            }
        }
        return null;
    }
}
