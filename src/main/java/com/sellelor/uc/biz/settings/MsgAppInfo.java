/*
 * Serializable holder for a message application's id, name and site id.
 */
package com.sellelor.uc.biz.settings;

import java.io.Serializable;

/**
 * 消息应用
 */
public class MsgAppInfo implements Serializable {

    private static final long serialVersionUID = 2957823706981946342L;

    public long appId;
    public String appName;
    public int siteId;
}
