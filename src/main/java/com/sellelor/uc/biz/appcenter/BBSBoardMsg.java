package com.sellelor.uc.biz.appcenter;

import com.sellelor.uc.base.log.LogUtil;

import java.io.Serializable;

public class BBSBoardMsg implements Serializable, Comparable<BBSBoardMsg> {
    private static final String TAG = "BBSBoardMsg";

    public int boardId;
    public String boardName;
    public String firstPinyin;
    public String avatar;

    public long bbsId;
    public String bbsTitle;
    public long bbsCreateTime;

    public int unreadCount;

    public String category;

    @Override
    public int compareTo(BBSBoardMsg another) {
        // Newest post first: a later bbsCreateTime sorts earlier, and a null argument sorts after
        // this one.
        if (another == null || bbsCreateTime > another.bbsCreateTime) {
            return -1;
        }
        return 1;
    }

    @Override
    public boolean equals(Object obj) {
        // Boards are identified by boardId alone, matching hashCode, so two entries for one board
        // are equal whatever their post fields hold.
        if (this == obj) {
            return true;
        } else if (obj instanceof BBSBoardMsg) {
            BBSBoardMsg that = (BBSBoardMsg) obj;
            return boardId == that.boardId;
        } else {
            return false;
        }
    }

    /**
     * Copies the latest post onto this board entry; a null input only logs and leaves the entry
     * unchanged.
     */
    public void updateByMsg(BBSBoardMsg newMsgItem, boolean isNewMsg) {
        if (newMsgItem == null) {
            LogUtil.e(TAG, "updateFromMsg->invalid param of newMsgItem null");
        } else {
            this.bbsId = newMsgItem.bbsId;
            this.bbsTitle = newMsgItem.bbsTitle;
            this.bbsCreateTime = newMsgItem.bbsCreateTime;
            if (isNewMsg) {
                // 如果是新的消息，未读数加1
                this.unreadCount = this.unreadCount + 1;
            } else {
                // Otherwise the count carried by newMsgItem replaces the local one, including a
                // reset to 0.
                this.unreadCount = newMsgItem.unreadCount;
            }
        }
    }

    @Override
    public int hashCode() {
        return boardId;
    }

    @Override
    public String toString() {
        return "BBSBoardMsg{" +
                "boardId=" + boardId +
                ", boardName='" + boardName + '\'' +
                ", firstPinyin='" + firstPinyin + '\'' +
                ", avatar='" + avatar + '\'' +
                ", bbsId=" + bbsId +
                ", bbsTitle='" + bbsTitle + '\'' +
                ", bbsCreateTime=" + bbsCreateTime +
                ", unreadCount=" + unreadCount +
                ", category=" + category +
                '}';
    }
}
