/*
 * Result of searchContacts. Each match keeps the server's snake_case keys such as user_id, and
 * avatar is the only field with a setter, so it can be replaced after parsing.
 */
package com.cydelix.net.http.resp.bean;

import java.util.List;

public class SearchContactsData {
    /**
     * Null rather than an empty list when the reply has no contacts key.
     */
    private List<ContactsBean> contacts;

    public List<ContactsBean> getContacts() {
        return contacts;
    }

    public static class ContactsBean {
        /**
         * These field names must match the JSON keys, because the converter fills the fields by
         * name.
         */
        private String user_id;
        private String name;
        private String mobile;
        private String email;
        private String avatar;
        private String position;
        private String organization;

        public String getUser_id() {
            return user_id;
        }

        public String getName() {
            return name;
        }

        public String getMobile() {
            return mobile;
        }

        public String getEmail() {
            return email;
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

        public String getOrganization() {
            return organization;
        }
    }
}
