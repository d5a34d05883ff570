/*
 * Serializable party to dial out to from a meeting: phone number, role and user id.
 */
package com.sellelor.uc.biz.conf;

import java.io.Serializable;

/**
 * 会议外呼的参会方
 */
public class ConfCallOutPart implements Serializable {

    private static final long serialVersionUID = 8230496421757105963L;

    public String phonenum;
    public String role;
    public int userId;
}
