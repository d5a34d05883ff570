package com.sellelor.tasksdk.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 用户设置项
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserSetting {

    @JsonProperty("user_id")
    public long userId;

    @JsonProperty("category")
    public String category;

    @JsonProperty("key_name")
    public String keyName;

    @JsonProperty("key_value")
    public String keyValue;

    public UserSetting() {
    }

    @Override
    public String toString() {
        return "UserSetting{" +
                "userId=" + userId +
                ", category='" + category + '\'' +
                ", keyName='" + keyName + '\'' +
                ", keyValue='" + keyValue + '\'' +
                '}';
    }
}
