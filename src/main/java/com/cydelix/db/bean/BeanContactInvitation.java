/*
 * Holds an invited contact's name, phone, email and avatar. Each field starts null and is filled
 * through its setter, which does not check the value.
 */
package com.cydelix.db.bean;

/**
 * 邀请记录中的一个联系人
 */
public class BeanContactInvitation {
    private String name;
    private String phone;
    private String email;
    private String avatar;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
