/*
 * One selectable row of an invitation list. It holds either a department node or a contact,
 * depending on which constructor built it, plus a checked flag the list can toggle.
 */
package com.cydelix.tangmeeting.bean;

import com.cydelix.net.http.resp.bean.ContactData;
import com.cydelix.net.http.resp.bean.EnterpriseContactsData;

/**
 * 邀请列表的一行：type为1时是部门节点，为2时是联系人
 */
public class BeanInvitation {
    /**
     * Fixed by the constructor and never changed afterwards.
     */
    private int type;
    /**
     * Only the field that matches type is set; the other stays null.
     */
    private EnterpriseContactsData.NodeBean mNode;
    private ContactData mContact;
    /**
     * Starts false for both kinds of row.
     */
    private boolean checked;

    public BeanInvitation(EnterpriseContactsData.NodeBean node) {
        this.type = 1;
        this.mNode = node;
    }

    public BeanInvitation(ContactData contact) {
        this.type = 2;
        this.mContact = contact;
    }

    public int getType() {
        return type;
    }

    public EnterpriseContactsData.NodeBean getmNode() {
        return mNode;
    }

    public ContactData getmContact() {
        return mContact;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
