package com.sellelor.tasksdk.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 日程参与人
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attendee {

    @JsonProperty("user_id")
    public long userId;

    public Attendee() {
    }

    @Override
    public String toString() {
        return "Attendee{" +
                "userId=" + userId +
                '}';
    }
}
