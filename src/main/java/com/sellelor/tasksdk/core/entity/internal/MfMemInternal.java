/*
 * Extends the manifest-member relation with its own id, the folder and manifest ids, sync status
 * and action, plus new-task flag, deletion flag and update time from the server. The Internal
 * getters read mfMemId as the data id and fall back to it for the job id. Here folder_id and mf_id
 * are both mapped from JSON.
 */
package com.sellelor.tasksdk.core.entity.internal;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.tasksdk.core.entity.MfMemRelation;
import com.sellelor.tasksdk.util.JacksonUtil;

/**
 * <p>清单成员关系表</p>
 * <p>NAME : com.sellelor.tasksdk.core.entity.internal.MfMemInternal </p>
 */
@SuppressLint("ParcelCreator")
@JsonIgnoreProperties(ignoreUnknown = true)
public class MfMemInternal extends MfMemRelation implements Internal {

    // 本地需求字段
    /**
     * 清单成员关系ID
     */
    @JsonProperty("mm_id")
    public long mfMemId;

    /**
     * 该清单所在的文件夹
     */
    @JsonProperty("folder_id")
    public long internalFolderId;

    /**
     * 清单ID
     */
    @JsonProperty("mf_id")
    public long internalMfId;
    /**
     * TaskSyncState
     */
    @JsonIgnore
    public int syncState;

    /**
     * Like syncState, it is neither read from nor written to JSON.
     */
    @JsonIgnore
    public byte action;

    // 服务器返回字段
    /**
     * 是否开启清单新任务显示标识: 0=关闭,1=开启
     */
    @JsonProperty("new_flag")
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    public boolean isNewFlag;
    /**
     * 布尔类型：0=存在有效,1=已删除
     */
    @JsonProperty("is_deleted")
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    public boolean isDeleted;

    /**
     * 更新时间
     */
    @JsonProperty("update_time")
    public long updateTime;

    public MfMemInternal() {

    }

    /**
     * Copies the manifest and folder uids, member, order, disturb and new flags. mfMemId,
     * internalFolderId and internalMfId stay 0, so getDataId and getJobId return 0 until they or
     * updateTime are filled.
     */
    public MfMemInternal(MfMemRelation mfMem) {
        // server value
        mfUid = mfMem.mfUid;
        memberId = mfMem.memberId;
        folderUid = mfMem.folderUid;
        orderNum = mfMem.orderNum;
        isDisturb = mfMem.isDisturb;
        isNewFlag = mfMem.isNewFlag;
    }

    @Override
    public long getDataId() {
        return mfMemId;
    }

    @Override
    public byte getAction() {
        return action;
    }

    @Override
    public long getJobId() {
        // With updateTime 0 and mfMemId 15, the job id is 15.
        return updateTime > 0 ? updateTime : mfMemId;
    }

    @Override
    public byte getDataType() {
        // Fixed type code for this relation, distinct from the other entities' constants.
        return 4;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    @Override
    public int getNoSendMsg() {
        // (0 send, 1 donot send)
        return 0;
    }

    @Override
    public void convertUTCTimeToLocal() {
    }

    @Override
    public void convertLocalTimeToUTC() {
    }
}
