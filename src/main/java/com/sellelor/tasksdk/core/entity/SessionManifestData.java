package com.sellelor.tasksdk.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellelor.tasksdk.core.entity.internal.ManifestInternal;

/**
 * 会话对应清单的未读状态
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionManifestData {

    /**
     * 清单ID
     */
    @JsonProperty("data_id")
    public long dataId;

    /**
     * 未读消息数
     */
    @JsonProperty("unread_count")
    public int unreadCount;

    /**
     * 清单信息
     */
    @JsonProperty("manifest")
    public ManifestInternal manifestInternal;

    public SessionManifestData() {
    }

    @Override
    public String toString() {
        return "SessionManifestData{" +
                "dataId=" + dataId +
                ", unreadCount=" + unreadCount +
                ", manifestInternal=" + manifestInternal +
                '}';
    }
}
