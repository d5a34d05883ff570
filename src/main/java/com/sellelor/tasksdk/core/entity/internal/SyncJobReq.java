package com.sellelor.tasksdk.core.entity.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Data sync request (one job of /batch/sync) built from an internal entity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncJobReq {
    /** job id, returned unchanged in the response */
    @JsonProperty("job_id")
    public long jobId;
    @JsonProperty("data_type")
    public byte dataType;
    @JsonProperty("action")
    public byte action;
    @JsonProperty("data_id")
    public long dataId;
    /** 0 send, 1 do not send */
    @JsonProperty("no_send_msg")
    public int noSendMsg;
    /** entity data */
    @JsonProperty("data")
    public Object data;

    public SyncJobReq(Internal data) {
        this.jobId = data.getJobId();
        this.dataType = data.getDataType();
        this.action = data.getAction();
        this.dataId = data.getDataId();
        this.noSendMsg = data.getNoSendMsg();
        this.data = data;
    }
}
