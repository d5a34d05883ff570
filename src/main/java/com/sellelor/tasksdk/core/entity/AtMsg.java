package com.sellelor.tasksdk.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * @我的消息
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AtMsg {

    /**
     * 消息序列号
     */
    @JsonProperty("seq")
    public long seq;

    /**
     * 发送者ID
     */
    @JsonProperty("from_id")
    public long fromId;

    /**
     * 会话ID
     */
    @JsonProperty("to_id")
    public String toId;

    /**
     * 发送者信息
     */
    @JsonIgnore
    public Member fromUser;

    public AtMsg() {
    }

    @Override
    public String toString() {
        return "AtMsg{" +
                "seq=" + seq +
                ", fromId=" + fromId +
                ", toId='" + toId + '\'' +
                ", fromUser=" + fromUser +
                '}';
    }
}
