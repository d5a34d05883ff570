/*
 * Wraps one search hit from either of two sources and answers name and phone from whichever source
 * its type selects.
 */
package com.cydelix.tangmeeting.invitation.Search;

import com.cydelix.db.bean.BeanContact;
import com.cydelix.net.http.resp.bean.ContactData;

/**
 * 搜索结果的一项：type为1时是手机通讯录联系人，为2时是企业通讯录联系人
 */
public class BeanSearchItem {
    private int type;
    private BeanContact localContact;
    private ContactData contactData;

    public BeanSearchItem(int type, BeanContact localContact, ContactData contactData) {
        this.type = type;
        this.localContact = localContact;
        this.contactData = contactData;
    }

    public int getType() {
        return type;
    }

    public BeanContact getLocalContact() {
        return localContact;
    }

    public ContactData getContactData() {
        return contactData;
    }

    public String getName() {
        // Any type other than 1 reads contactData, so type 1 needs localContact non-null and every
        // other type needs contactData non-null.
        return type == 1 ? localContact.getName() : contactData.getName();
    }

    public String getPhone() {
        return type == 1 ? localContact.getPhone() : contactData.getPhone();
    }
}
