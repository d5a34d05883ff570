/*
 * Serializable record of one selected invitee. It is either a contact built from ContactData or
 * explicit strings, or a department when node_id is set. Identity goes by node_id for departments
 * and by phone for contacts, and ContactCollection relies on isSame for deduplication and removal.
 */
package com.cydelix.tangmeeting.invitation.ContactCollection;

import android.text.TextUtils;

import com.cydelix.net.http.resp.bean.ContactData;

import java.io.Serializable;

/**
 * 已选的邀请对象：联系人（以手机号区分）或部门节点（node_id非空）
 */
public class BeanCollection implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Fields default to empty strings, so the no-arg form is a contact with no phone until setters
     * fill it.
     */
    private String id = "";
    private String name = "";
    private String phone = "";
    private String email = "";
    private String avatar = "";
    private String node_id = "";
    /**
     * Plain int with no meaning assigned here, stored and returned as given.
     */
    private int from;

    public BeanCollection() {
    }

    public BeanCollection(ContactData contact) {
        // Dereferences contact directly, so a null ContactData throws before any field is set.
        this(contact.getId(), contact.getName(), contact.getPhone(), contact.getEmail(), contact.getAvatar());
    }

    public BeanCollection(String id, String name, String phone, String email, String avatar) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.avatar = avatar;
    }

    public boolean isNode() {
        return !TextUtils.isEmpty(node_id);
    }

    /**
     * 节点按node_id、联系人按手机号判断是否为同一个
     */
    public boolean isSame(BeanCollection other) {
        if (other == null) {
            return false;
        }
        if (isNode() || other.isNode()) {
            // If either side is a department, only node_ids count. A department with "12" against
            // a contact with node_id "" gives false.
            return TextUtils.equals(node_id, other.node_id);
        }
        // An empty or null phone never matches, so two contacts without phones are always treated
        // as distinct.
        return !TextUtils.isEmpty(phone) && TextUtils.equals(phone, other.phone);
    }

    public String getId() {
        return id;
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

    public String getEmail() {
        return email;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNode_id() {
        return node_id;
    }

    public void setNode_id(String node_id) {
        this.node_id = node_id;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }
}
