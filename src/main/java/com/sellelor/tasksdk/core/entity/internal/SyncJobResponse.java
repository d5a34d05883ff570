package com.sellelor.tasksdk.core.entity.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Result of one job of /batch/sync.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncJobResponse {
    /** 0 success, otherwise the error code */
    @JsonProperty("code")
    public int code;
    /** job id sent in the request */
    @JsonProperty("job_id")
    public long jobId;
    @JsonProperty("data_type")
    public byte dataType;
    @JsonProperty("action")
    public byte action;
    /** data id assigned by the server */
    @JsonProperty("data_id")
    public long dataId;
    /** data id sent by the client */
    @JsonProperty("old_data_id")
    public long oldDataId;
    /** extra ids, local id -> server id */
    @JsonProperty("extra_data")
    public Map<String, String> extraData;

    public boolean isSuccess() {
        return code == 0;
    }

    /**
     * The job id is the row's update time when the job was built (see Internal.getJobId), so rows
     * changed after that time stay unsynced.
     */
    public long getUpdateTimeBeforeSync() {
        return jobId;
    }

    @Override
    public String toString() {
        return "SyncJobResponse{" +
                "code=" + code +
                ", jobId=" + jobId +
                ", dataType=" + dataType +
                ", action=" + action +
                ", dataId=" + dataId +
                ", oldDataId=" + oldDataId +
                ", extraData=" + extraData +
                '}';
    }
}
