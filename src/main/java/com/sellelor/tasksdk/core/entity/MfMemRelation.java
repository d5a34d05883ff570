package com.sellelor.tasksdk.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.tasksdk.util.JacksonUtil;

/**
 * 清单成员关系
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MfMemRelation {

    /**
     * 清单uid
     */
    @JsonIgnore
    public String mfUid;

    /**
     * 成员ID
     */
    @JsonProperty("member_id")
    public long memberId;

    /**
     * 成员状态
     */
    @JsonProperty("mem_state")
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    public boolean memState;

    /**
     * 清单所在文件夹uid
     */
    @JsonIgnore
    public String folderUid;

    /**
     * 排序号
     */
    @JsonProperty("order_num")
    public long orderNum;

    /**
     * 是否免打扰: 0=否,1=是
     */
    @JsonProperty("is_disturb")
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    public boolean isDisturb;

    /**
     * 是否开启清单新任务显示标识
     */
    @JsonIgnore
    public boolean isNewFlag;

    public MfMemRelation() {
    }

    public MfMemRelation(String mfUid, long memberId) {
        this.mfUid = mfUid;
        this.memberId = memberId;
    }

    @Override
    public String toString() {
        return "MfMemRelation{" +
                "mfUid='" + mfUid + '\'' +
                ", memberId=" + memberId +
                ", memState=" + memState +
                ", folderUid='" + folderUid + '\'' +
                ", orderNum=" + orderNum +
                ", isDisturb=" + isDisturb +
                ", isNewFlag=" + isNewFlag +
                '}';
    }
}
