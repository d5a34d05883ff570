/*
 * Serializable contact record with seven string fields. The constructor sets all of them, and each
 * can be replaced through its setter. EnterpriseContactsData uses it for a node's contacts. Its id
 * and phone names differ from SearchContactsData.ContactsBean's user_id and mobile, so converting
 * between the two means mapping those fields by hand.
 */
package com.cydelix.net.http.resp.bean;

import java.io.Serializable;

public class ContactData implements Serializable {
    private String id;
    private String name;
    private String phone;
    private String email;
    private String avatar;
    private String position;
    private String organization;

    /**
     * All seven parameters are strings, in the order id, name, phone, email, avatar, position,
     * organization. Swapped arguments still compile, so callers must follow this order.
     */
    public ContactData(String id, String name, String phone, String email, String avatar, String position, String organization) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.avatar = avatar;
        this.position = position;
        this.organization = organization;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }
}
