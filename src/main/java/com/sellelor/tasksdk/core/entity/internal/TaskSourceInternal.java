/*
 * Local copy and JSON form of a link from a task to an outside source, extending TaskSource with
 * the Internal sync contract. Only JsonProperty fields travel as JSON. action, noSendMsg and
 * syncState stay local because auto-detection is off. An MfThird can seed a new instance, giving
 * it its uid, third id and third type.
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
import com.sellelor.tasksdk.core.entity.TaskSource;
import com.sellelor.tasksdk.util.JacksonUtil;

@SuppressLint("ParcelCreator")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class TaskSourceInternal extends TaskSource implements Internal {

    @JsonProperty("ts_id")
    public long internalId;
    @JsonProperty("task_id")
    public long taskId;
    @JsonProperty("mf_id")
    public long mfId;
    @JsonProperty("source_id")
    public long sourceId;
    @JsonProperty("source_type")
    public long sourceType;
    @JsonProperty("update_time")
    public long updateTime;
    /**
     * Sent and read as a number through the JacksonUtil serializers, not as a JSON boolean.
     */
    @JsonProperty("is_deleted")
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    public boolean isDeleted;

    @JsonIgnore
    public byte action;
    @JsonIgnore
    public int noSendMsg;
    @JsonIgnore
    public int syncState = 0; //同步状态 0：未发送服务器 1：已发送服务器未收到响应 2：发送服务器成功 3：发送服务器失败  4:有操作(新增、修改、删除)数据未发送服务器 5:有操作(新增、修改、删除)数据已发送服务器未收到响应

    public TaskSourceInternal(){

    }

    /**
     * Sets only uid, sourceId and sourceType; taskId, mfId, internalId and updateTime stay 0 until
     * the caller assigns them.
     */
    public TaskSourceInternal(MfThird mfThird) {
        this.uid = mfThird.uid;
        this.sourceId = mfThird.thirdId;
        this.sourceType = mfThird.thirdType;
    }

    @Override
    public long getDataId() {
        return internalId;
    }

    /**
     * Empty, so updateTime is the only time field and is never shifted.
     */
    @Override
    public void convertLocalTimeToUTC() {

    }

    @Override
    public void convertUTCTimeToLocal() {

    }

    @Override
    public byte getAction() {
        return action;
    }

    /**
     * Positive updateTime wins, otherwise internalId; updateTime 0 with internalId 7 yields 7.
     */
    @Override
    public long getJobId() {
        return updateTime > 0 ? updateTime : internalId;
    }

    /**
     * Fixed code 21 marks this entity apart from the relation (18) and setting (9) types.
     */
    @Override
    public byte getDataType() {
        return 21;
    }

    @Override
    public int getNoSendMsg() {
        return noSendMsg;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }
}
