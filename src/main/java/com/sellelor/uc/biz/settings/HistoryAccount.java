/*
 * Serializable record of an account that has logged in before, holding its credentials, avatar,
 * site and cluster server addresses, login times, phone number and a confirmation flag.
 */
package com.sellelor.uc.biz.settings;

import java.io.Serializable;

/**
 * 登录过的帐号
 */
public class HistoryAccount implements Serializable {

    private static final long serialVersionUID = 4469171640302412975L;

    public String userAccount;
    public String password;
    public String avatarUrl;
    public long loginTime;
    public String customCode;
    public int siteId;
    public String siteUrl;
    // 帐号所在集群地址
    public String serverUrl;
    public String serverIP;
    public long lastManualLoginTime;
    public String phoneNumber;
    public boolean isConfirmed;
}
