/*
 * Wraps a SmartManifest with the server id, delete flag, site id, update time and local sync
 * fields that the sync layer reads through the Internal accessors. Field auto-detection is off, so
 * only annotated members map to JSON, and unknown keys are ignored. The copy constructor lifts a
 * public SmartManifest into this form and leaves the internal fields at their defaults.
 */
package com.sellelor.tasksdk.core.entity.internal;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.tasksdk.core.entity.SmartManifest;
import com.sellelor.tasksdk.util.JacksonUtil;

import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressLint("ParcelCreator")
public class SmartManifestInternal extends SmartManifest implements Internal, Serializable {
    @JsonProperty("mf_id")
    public long internalId;
    /** 0-no sync, 1-sync need. for internal */
    @JsonIgnore
    public int syncState;
    @JsonIgnore
    public byte action;
    @JsonProperty("is_deleted")
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    public boolean isDeleted;
    /** site id */
    @JsonProperty("site_id")
    public int siteId;
    @JsonProperty("update_time")
    public long updateTime;

    public SmartManifestInternal() {
    }

    /**
     * Assigns the shared fields one by one; internalId, syncState, action, isDeleted, siteId and
     * updateTime stay 0 or false.
     */
    public SmartManifestInternal(SmartManifest mf) {
        uid = mf.uid;
        mfName = mf.mfName;
        mfAvatar = mf.mfAvatar;
        mfType = mf.mfType;
        orderNum = mf.orderNum;
        createTime = mf.createTime;
        creatorId = mf.creatorId;
        filterRule = mf.filterRule;
        isSystemDefault = mf.isSystemDefault;
        canCreateTask = mf.canCreateTask;
        canShowComplete = mf.canShowComplete;
    }

    @Override
    public long getDataId() {
        return internalId;
    }

    @Override
    public byte getAction() {
        return action;
    }

    @Override
    public long getJobId() {
        // The job id is updateTime when it is positive, else internalId; updateTime 0 with
        // internalId 7 yields 7.
        return updateTime > 0 ? updateTime : internalId;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    @Override
    public byte getDataType() {
        // A fixed type code, different from the codes returned by the other Internal classes here.
        return 1;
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
