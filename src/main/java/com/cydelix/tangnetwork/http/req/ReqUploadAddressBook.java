/*
 * Carries a user id and the contacts to upload; the list is stored as given, not copied, so later
 * edits to it change this request.
 */
package com.cydelix.tangnetwork.http.req;

import java.util.List;

/**
 * 上传通讯录请求
 */
public class ReqUploadAddressBook extends ReqBase {
    private String userId;
    private List<Contact> contacts;

    public ReqUploadAddressBook(String userId, List<Contact> contacts) {
        this.userId = userId;
        this.contacts = contacts;
    }

    /**
     * One name and mobile pair, fixed at construction and readable through its getters.
     */
    public static class Contact {
        private String name;
        private String mobile;

        public Contact(String name, String mobile) {
            this.name = name;
            this.mobile = mobile;
        }

        public String getName() {
            return name;
        }

        public String getMobile() {
            return mobile;
        }
    }
}
