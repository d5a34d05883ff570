/*
 * Local copy and JSON form of a link between two tasks, built on TaskRelevance and exposing the
 * Internal contract used for sync. Field auto-detection is off and unknown keys are ignored, so
 * Jackson reads and writes only the fields marked JsonProperty. syncState, action and noSendMsg
 * are JsonIgnore and stay on the device. The copy constructor takes the shared values from a plain
 * TaskRelevance and leaves every id at 0 for the caller to fill. getJobId, getDataType and the
 * other overrides let sync code handle this entity through the Internal interface alone.
 */
package com.sellelor.tasksdk.core.entity.internal;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.tasksdk.core.entity.TaskRelevance;
import com.sellelor.tasksdk.util.JacksonUtil;

@SuppressLint("ParcelCreator")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class TaskRelevanceInternal extends TaskRelevance implements Internal {

    @JsonProperty("tr_id")
    public long internalId;     //本地id

    @JsonProperty("from_mf_id")
    public long fromMfId;       //来源项目id

    @JsonProperty("from_tid")
    public long fromTaskId;     //来源任务id

    @JsonProperty("to_mf_id")
    public long toMfId;         //目标项目id

    @JsonProperty("to_tid")
    public long toTaskId;       //目标任务id

    /**
     * Holds only a JsonIgnoreProperties list, so it has no effect unless Jackson is given it as a
     * mix-in; the keys listed here would then be dropped from the output.
     */
    @JsonIgnoreProperties({"create_time", "subtask_id", "siteId", "is_deleted", "update_time"})
    public static class SubTaskSerializeFilter {
    }

    @JsonProperty("from_data_type")
    public int fromDataType;    //类型 1：周目标，2：月目标

    /**
     * JsonIgnore keeps this out of JSON in both directions, so server data never sets it. Every
     * new object starts at 0, including one Jackson builds from a response.
     */
    @JsonIgnore
    public int syncState = 0; //同步状态 0：未发送服务器 1：已发送服务器未收到响应 2：发送服务器成功 3：发送服务器失败  4:有操作(新增、修改、删除)数据未发送服务器 5:有操作(新增、修改、删除)数据已发送服务器未收到响应

    /**
     * The JacksonUtil serializer pair writes and reads this flag as a number, not a JSON true or
     * false.
     */
    @JsonProperty("is_deleted")
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    public boolean isDeleted;   //是否已删除 0：否 1：是

    @JsonIgnore
    public byte action; //data操作 1：create 2：update 3：delete

    @JsonIgnore
    public int noSendMsg;   //操作完后是否发通知到其他客户端的标识 1不发

    @JsonProperty("relation_type")
    public int relationType; //关联关系 1:目标跟周目标关联 2：目标跟月目标关联

    @JsonProperty("create_time")
    public long createTime;   //创建时间

    @JsonProperty("update_time")
    public long updateTime; //最近更新时间

    public TaskRelevanceInternal() {
    }

    /**
     * Copies only uid and four relation values; internalId, the project and task ids, updateTime,
     * action and syncState keep their defaults of 0 or false.
     */
    public TaskRelevanceInternal(TaskRelevance taskRelevance) {
        this.uid = taskRelevance.uid;
        // fromDataType, isDeleted, relationType and createTime are declared again in this class,
        // so these assignments copy from the base-class fields into the fields that hide them.
        this.fromDataType = taskRelevance.fromDataType;
        this.isDeleted = taskRelevance.isDeleted;
        this.relationType = taskRelevance.relationType;
        this.createTime = taskRelevance.createTime;
    }


    @Override
    public long getDataId() {
        return internalId;
    }

    @Override
    public byte getAction() {
        return action;
    }

    /**
     * Both time conversions are empty, so createTime and updateTime pass through unchanged either
     * way.
     */
    @Override
    public void convertUTCTimeToLocal() {

    }

    @Override
    public void convertLocalTimeToUTC() {

    }

    /**
     * Uses updateTime when it is positive and falls back to internalId otherwise. With updateTime
     * 0 and internalId 42 the result is 42; with updateTime 1700 it is 1700, whatever the id.
     */
    @Override
    public long getJobId() {
        return updateTime > 0 ? updateTime : internalId;
    }

    /**
     * Fixed code 18, distinct from the 21 and 9 returned by the source and setting entities.
     */
    @Override
    public byte getDataType() {
        return 18;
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
