package com.sellelor.tasksdk.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 成员置顶
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MemberTop {

    @JsonProperty("user_id")
    public long userId;

    @JsonProperty("member_id")
    public long memberId;

    public MemberTop() {
    }

    @Override
    public String toString() {
        return "MemberTop{" +
                "userId=" + userId +
                ", memberId=" + memberId +
                '}';
    }
}
