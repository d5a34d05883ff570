/*
 * Holds an immutable external contact as a type byte plus its content text. Equality and hash use
 * both, and null content is allowed.
 */
package com.sellelor.uc.biz.contact;

import java.io.Serializable;

/**
 * 外部联系人（邮箱或手机）
 */
public class ExternalContact implements Serializable {

    private static final long serialVersionUID = -1964508231247790154L;

    private byte type;
    private String content;

    public ExternalContact(byte type, String content) {
        this.type = type;
        this.content = content;
    }

    public byte getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExternalContact)) {
            return false;
        }
        ExternalContact other = (ExternalContact) o;
        return type == other.type && (content == null ? other.content == null : content.equals(other.content));
    }

    @Override
    public int hashCode() {
        // For example, type 1 with null content hashes to 31.
        return 31 * type + (content == null ? 0 : content.hashCode());
    }
}
