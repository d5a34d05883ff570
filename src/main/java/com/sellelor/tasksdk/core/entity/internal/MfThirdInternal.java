/*
 * Extends the manifest's third-party link with a local id, sync status, action and no-send flag.
 * From the server it adds the owning manifest id, the third-party id and type, a deletion flag and
 * the update time. Field auto-detection is off, so only annotated fields map to JSON, and unknown
 * keys are ignored. Like the inbox rule, it returns its stored noSendMsg from getNoSendMsg instead
 * of a constant.
 */
package com.sellelor.tasksdk.core.entity.internal;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.tasksdk.core.entity.MfThird;
import com.sellelor.tasksdk.util.JacksonUtil;

/**
 * <p>清单关联第三方关系</p>
 * <p>NAME : com.sellelor.tasksdk.core.entity.internal.MfThirdInternal </p>
 */
@SuppressLint("ParcelCreator")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class MfThirdInternal extends MfThird implements Internal {

    // 本地增加字段
    /**
     * 清单与第三人关系ID
     */
    @JsonProperty("mt_id")
    public long internalId;
    @JsonIgnore
    public int syncState;
    @JsonIgnore
    public byte action;
    /**
     * 是否不需要往哪个分中心发送创建任务或修改任务
     * 其中: 0代表默认，将往任务的分中心，创建任务或修改任务
     */
    @JsonIgnore
    public int noSendMsg;

    // 服务器返回字段
    /**
     * 该关系所属的清单id
     */
    @JsonProperty("mf_id")
    public long mfId;
    /**
     * 关联第三人ID
     */
    @JsonProperty("third_id")
    public long thirdId;
    /**
     * 关联第三方类型id
     */
    @JsonProperty("third_type")
    public long thirdType;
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

    public MfThirdInternal() {
    }

    /**
     * Copies uid, third-party id and type. mfId, internalId and noSendMsg remain 0, so data id,
     * job id and the no-send flag all read 0 until they are set.
     */
    public MfThirdInternal(MfThird mfThird) {
        // server value
        uid = mfThird.uid;
        thirdId = mfThird.thirdId;
        thirdType = mfThird.thirdType;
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
        // With updateTime 0 and internalId 3, the job id is 3.
        return updateTime > 0 ? updateTime : internalId;
    }

    @Override
    public byte getDataType() {
        // Fixed type code, distinct from the other entities here.
        return 20;
    }

    @Override
    public int getNoSendMsg() {
        // (0 send, 1 donot send)
        return noSendMsg;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    @Override
    public void convertUTCTimeToLocal() {
    }

    @Override
    public void convertLocalTimeToUTC() {
    }
}
