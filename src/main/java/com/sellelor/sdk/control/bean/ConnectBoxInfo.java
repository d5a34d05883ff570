/*
 * Pair of box id and nickname whose identity is the box id alone, as used in lists and sets of
 * connected boxes.
 */
package com.sellelor.sdk.control.bean;

/**
 * 连接过的盒子,按盒子ID区分
 */
public class ConnectBoxInfo {
    private String boxID;
    private String nickName;

    public ConnectBoxInfo(String boxID, String nickName) {
        this.boxID = boxID;
        this.nickName = nickName;
    }

    public String getBoxID() {
        return boxID;
    }

    public String getNickName() {
        return nickName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConnectBoxInfo)) {
            return false;
        }
        // The nickname is ignored, so two entries with the same id but different names are equal.
        // Two null ids also count as equal, and hashCode follows the same rule.
        return boxID != null ? boxID.equals(((ConnectBoxInfo) o).boxID) : ((ConnectBoxInfo) o).boxID == null;
    }

    @Override
    public int hashCode() {
        return boxID != null ? boxID.hashCode() : 0;
    }
}
