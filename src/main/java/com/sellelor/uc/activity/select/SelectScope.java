/*
 * Holds six flags that say which sources a contact picker may offer; all six are set once in the
 * constructor and no setter changes them. It implements Serializable, so an instance can be stored
 * or passed as a single object.
 */
package com.sellelor.uc.activity.select;

import java.io.Serializable;

/**
 * 选择联系人界面的可选范围
 */
public class SelectScope implements Serializable {

    /**
     * A fixed serialVersionUID keeps instances that were already serialized readable while the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -3181617526343563285L;

    private boolean selectDepartment; // 可选部门
    private boolean selectDiscussion; // 可选讨论组
    private boolean selectOrganization; // 可从组织架构选人
    private boolean selectTag; // 可按标签选人
    private boolean selectExternalContacts; // 可选外部联系人
    private boolean selectGroup; // 可从群组选人

    /**
     * All six arguments are booleans, so swapping two still compiles; the order is department,
     * discussion, organization, tag, external contacts, group.
     */
    public SelectScope(boolean selectDepartment, boolean selectDiscussion, boolean selectOrganization,
                       boolean selectTag, boolean selectExternalContacts, boolean selectGroup) {
        this.selectDepartment = selectDepartment;
        this.selectDiscussion = selectDiscussion;
        this.selectOrganization = selectOrganization;
        this.selectTag = selectTag;
        this.selectExternalContacts = selectExternalContacts;
        this.selectGroup = selectGroup;
    }

    public boolean canSelectDepartment() {
        return selectDepartment;
    }

    public boolean canSelectExternalContacts() {
        return selectExternalContacts;
    }
}
