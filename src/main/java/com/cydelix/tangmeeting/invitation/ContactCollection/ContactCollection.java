/*
 * Lazily created singleton holding one ordered list of BeanCollection selections. Every lookup,
 * add and remove goes through BeanCollection.isSame, so duplicates by node_id or phone are
 * rejected on add and all matches are removed together. State lasts until clear() is called.
 */
package com.cydelix.tangmeeting.invitation.ContactCollection;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 本次邀请已选的联系人和部门，各邀请界面共用
 */
public class ContactCollection {
    private static ContactCollection instance;
    /**
     * Returned directly by getContacts, so callers that change that list change the shared
     * selection.
     */
    private final List<BeanCollection> contacts = new ArrayList<>();

    public static synchronized ContactCollection getInstance() {
        if (instance == null) {
            instance = new ContactCollection();
        }
        return instance;
    }

    public List<BeanCollection> getContacts() {
        return contacts;
    }

    public boolean haveContact(BeanCollection bean) {
        for (BeanCollection item : contacts) {
            if (item.isSame(bean)) {
                return true;
            }
        }
        return false;
    }

    public void addContact(BeanCollection bean) {
        // Null or already-present beans are ignored, so adding twice keeps one entry in its first
        // position.
        if (bean != null && !haveContact(bean)) {
            contacts.add(bean);
        }
    }

    public void addNode(BeanCollection node) {
        addContact(node);
    }

    public boolean hasNode(String nodeId) {
        for (BeanCollection item : contacts) {
            // isNode() is checked first, which guarantees getNode_id() is non-empty before equals
            // is called on it.
            if (item.isNode() && item.getNode_id().equals(nodeId)) {
                return true;
            }
        }
        return false;
    }

    public void removeContact(BeanCollection bean) {
        // Walks backwards so removing index i does not shift the items still to be checked.
        for (int i = contacts.size() - 1; i >= 0; i--) {
            if (contacts.get(i).isSame(bean)) {
                contacts.remove(i);
            }
        }
    }

    /**
     * 要邀请的电话号码（已选联系人的手机号，去重）
     */
    public Set<String> getInvitationContractSet() {
        // LinkedHashSet keeps selection order and drops repeated phones. Departments and contacts
        // without a phone are skipped.
        Set<String> phones = new LinkedHashSet<>();
        for (BeanCollection item : contacts) {
            if (!item.isNode() && item.getPhone() != null && item.getPhone().length() > 0) {
                phones.add(item.getPhone());
            }
        }
        return phones;
    }

    public void clear() {
        contacts.clear();
    }
}
