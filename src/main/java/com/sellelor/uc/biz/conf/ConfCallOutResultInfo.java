/*
 * Serializable result of dialing one meeting party: the role, number and user called, party and
 * call sequence ids, and two status codes.
 */
package com.sellelor.uc.biz.conf;

import java.io.Serializable;

/**
 * 会议外呼结果
 */
public class ConfCallOutResultInfo implements Serializable {

    private static final long serialVersionUID = -4983542740178203551L;

    public String role;
    public String phonenum;
    public int statusReslut;
    public String partyId;
    public int userId;
    public int status;
    public String callSeq;
}
