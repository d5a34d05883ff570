/*
 * Groups several TaskAttentionInternal entries in attenMemList under one record that reuses the
 * parent's fields and data type 16.
 */
package com.sellelor.tasksdk.core.entity.internal;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressLint("ParcelCreator")
public class TaskAttentionBatchInternal extends TaskAttentionInternal {
    @JsonProperty("atten_mem_list")
    public List<TaskAttentionInternal> attenMemList;

    @Override
    public long getDataId() {
        // Uses updateTime as both the data id and the job id with no fallback, so a batch whose
        // updateTime is 0 reports 0 for each.
        return updateTime;
    }

    @Override
    public byte getAction() {
        return action;
    }

    @Override
    public long getJobId() {
        return updateTime;
    }

    @Override
    public byte getDataType() {
        return 16;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }
}
