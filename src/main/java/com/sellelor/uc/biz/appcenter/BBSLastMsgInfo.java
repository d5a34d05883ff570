/*
 * Serializable summary of a broadcast station's newest message (station, board, title and creation
 * time), plus the total unread count.
 */
package com.sellelor.uc.biz.appcenter;

import java.io.Serializable;

/**
 * 广播站最新一条消息及未读总数
 */
public class BBSLastMsgInfo implements Serializable {

    private static final long serialVersionUID = 4880293412701845531L;

    public int bbsId;
    public int boardId;
    public String board_name;
    public String bbsTitle;
    public long bbsCreateTime;
    public int totalUnreadCount;
}
