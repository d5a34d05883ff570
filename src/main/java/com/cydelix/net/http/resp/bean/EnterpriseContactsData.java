/*
 * Result type of getNodeInfoById. The converter matches JSON keys to these field names, and both
 * lists stay null rather than empty when the reply omits them.
 */
package com.cydelix.net.http.resp.bean;

import java.util.List;

/**
 * 企业通讯录的一个节点：子部门和本部门的联系人
 */
public class EnterpriseContactsData {
    private List<NodeBean> nodes;
    private List<ContactData> contacts;

    public List<NodeBean> getNodes() {
        return nodes;
    }

    public List<ContactData> getContacts() {
        return contacts;
    }

    public static class NodeBean {
        /**
         * node_id keeps the server's snake_case key; renaming the field would stop it from being
         * filled.
         */
        private int node_id;
        private String name;
        private int count;

        public int getNode_id() {
            return node_id;
        }

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }
    }
}
