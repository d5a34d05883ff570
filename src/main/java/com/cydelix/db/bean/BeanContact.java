/*
 * Pairs a contact's name and phone number; only the constructor sets them.
 */
package com.cydelix.db.bean;

/**
 * 手机通讯录中的联系人
 */
public class BeanContact {
    private String name;
    private String phone;

    public BeanContact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
