package com.sellelor.tasksdk.core.entity.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result of one message of /msg/send.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncMsgResponse {
    /** 0 success, otherwise the error code */
    @JsonProperty("code")
    public int code;
    /** message id (seq) assigned by the server */
    @JsonProperty("data_id")
    public long dataId;
    /** message id sent by the client */
    @JsonProperty("old_data_id")
    public long oldDataId;
    @JsonProperty("msg_type")
    public byte msgType;
    /** file id assigned by the server, for file messages */
    @JsonProperty("content_id")
    public long contentId;

    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "SyncMsgResponse{" +
                "code=" + code +
                ", dataId=" + dataId +
                ", oldDataId=" + oldDataId +
                ", msgType=" + msgType +
                ", contentId=" + contentId +
                '}';
    }
}
