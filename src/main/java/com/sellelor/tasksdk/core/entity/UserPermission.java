package com.sellelor.tasksdk.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.tasksdk.util.JacksonUtil;

/**
 * 用户使用权限
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserPermission {

    @JsonProperty("user_id")
    public long userId;

    /**
     * 是否有权限：0=无,1=有
     */
    @JsonProperty("permission")
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    public boolean isAllow;

    public UserPermission() {
    }

    @Override
    public String toString() {
        return "UserPermission{" +
                "userId=" + userId +
                ", isAllow=" + isAllow +
                '}';
    }
}
