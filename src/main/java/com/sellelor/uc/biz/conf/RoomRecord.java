/*
 * Carries one meeting-room management record: who initiated it, the room and event, the operation,
 * its status and approval state, and a timestamp; all fields are public and set directly.
 */
package com.sellelor.uc.biz.conf;

import java.io.Serializable;

/**
 * 会议室管理记录
 */
public class RoomRecord implements Serializable {

    private static final long serialVersionUID = -8720113405562839112L;

    public long recordId;
    public String initiateName;
    public int initiateUserId;
    public int userId;
    public int siteId;
    public int type;
    public int opType;
    public int status;
    public int eventId;
    public int roomId;
    public String roomName;
    public int approvalStatus;
    public long timestamp;
}
