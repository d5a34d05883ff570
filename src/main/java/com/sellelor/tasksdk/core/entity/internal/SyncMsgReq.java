/*
 * Builds the JSON body of a message sync request from a NotifyInternal. The notify's dataContent
 * is parsed into a typed object chosen by its msgType, and its ids and send scope are copied
 * alongside.
 */
package com.sellelor.tasksdk.core.entity.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellelor.tasksdk.util.JacksonUtil;
import com.sellelor.tasksdk.util.NotifyUtil;

/**
 * Message sync request built from a notify.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncMsgReq {
    @JsonProperty("data_id")
    public long dataId;
    /** msg data */
    @JsonProperty("data")
    public Object data;
    /** target id */
    @JsonProperty("target_id")
    public long targetId;
    @JsonProperty("send_scope")
    public byte sendScope;
    @JsonProperty("msg_type")
    public byte msgType;

    /**
     * Throws IllegalArgumentException when NotifyUtil has no content class for msgType or when
     * dataContent fails to deserialize, so any request that gets constructed has non-null data.
     * targetId comes from the notify's data_id value.
     */
    public SyncMsgReq(NotifyInternal data) throws IllegalArgumentException {
        Class clz = NotifyUtil.getContentClass(data.msgType);
        if (clz == null) {
            throw new IllegalArgumentException("not found content class by data: " + data);
        }
        this.data = JacksonUtil.deserialize(data.dataContent, clz);
        if (this.data == null) {
            throw new IllegalArgumentException("deserialize data failed, dataContent: " + data.dataContent + ", clz: " + clz);
        }
        targetId = data.internalTaskId;
        dataId = data.internalId;
        sendScope = NotifyUtil.getSendScopeByDataType(data.dataType);
        msgType = data.msgType;
    }
}
