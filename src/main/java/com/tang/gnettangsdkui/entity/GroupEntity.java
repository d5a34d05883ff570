/*
 * Holds a group's id, name, avatar and member list as a serializable value. The avatar bitmap is
 * transient, so it is not written when the object is serialized and comes back null afterwards.
 */
package com.tang.gnettangsdkui.entity;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String groupId;             // 群组Id
    private String groupName = "";      // 群组名称
    private transient Bitmap groupAvatar; // 群组头像
    /**
     * Starts as an empty list, so getParticipants returns a list rather than null even before any
     * setter runs.
     */
    private ArrayList<UserEntity> participants = new ArrayList<>(); // 群组成员

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Bitmap getGroupAvatar() {
        return groupAvatar;
    }

    public void setGroupAvatar(Bitmap groupAvatar) {
        this.groupAvatar = groupAvatar;
    }

    /**
     * Returns the stored list itself, so callers that add or remove members change this entity's
     * member list directly.
     */
    public ArrayList<UserEntity> getParticipants() {
        return participants;
    }

    /**
     * null时保留空列表
     */
    public void setParticipants(ArrayList<UserEntity> participants) {
        this.participants = participants != null ? participants : new ArrayList<UserEntity>();
    }
}
