/*
 * Serializable record of one broadcast-station message: its feed, station and board identifiers,
 * element and custom data strings, and a detail link with an integer auth value.
 */
package com.sellelor.uc.biz.appcenter;

import java.io.Serializable;

/**
 * 广播站消息
 */
public class BBSInfo implements Serializable {

    private static final long serialVersionUID = -392741106587230715L;

    public int id;
    public int feed_id;
    public String feed_type;
    public int bbs_id;
    public int board_id;
    public String elements;
    public String customizedData;
    public String detailURL;
    public int detailAuth;
}
