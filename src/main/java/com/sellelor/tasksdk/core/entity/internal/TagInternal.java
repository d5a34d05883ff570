/*
 * Extends Tag with the server tag id, site id, update time and in-memory sync fields, and exposes
 * them as an Internal record of data type 8. Field auto-detection is off, so only annotated fields
 * reach JSON. Only the implicit default constructor exists.
 */
package com.sellelor.tasksdk.core.entity.internal;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellelor.tasksdk.core.entity.Tag;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TagInternal extends Tag implements Internal {
    @JsonProperty("tag_id")
    public long internalId;
    /** 0-no sync, 1-sync need. for internal */
    @JsonIgnore
    public int syncState;
    @JsonIgnore
    public byte action;
    /** site id */
    @JsonProperty("site_id")
    public int siteId;
    @JsonProperty("update_time")
    public long updateTime;

    @Override
    public long getDataId() {
        return internalId;
    }

    @Override
    public byte getAction() {
        return action;
    }

    @Override
    public byte getDataType() {
        return 8;
    }

    @Override
    public long getJobId() {
        // Returns updateTime when it is above 0, else internalId; with updateTime 0 and internalId
        // 3 the job id is 3.
        return updateTime > 0 ? updateTime : internalId;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    @Override
    public int getNoSendMsg() {
        return 0;
    }

    @Override
    public void convertUTCTimeToLocal() {

    }

    @Override
    public void convertLocalTimeToUTC() {

    }
}
