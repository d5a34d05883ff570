/*
 * Sync form of a user setting, extending UserSetting with an update time, value type, site id and
 * the Internal contract. Unlike the sibling entities it keeps Jackson's default field detection.
 * Visible unannotated fields are therefore serialized too, while internalId, action and syncState
 * are JsonIgnore and stay local.
 */
package com.sellelor.tasksdk.core.entity.internal;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellelor.tasksdk.core.entity.UserSetting;

@SuppressLint("ParcelCreator")
@JsonIgnoreProperties(ignoreUnknown = true)
public class USetInternal extends UserSetting implements Internal {

    @JsonIgnore
    public long internalId;

    @JsonProperty("update_time")
    public long updateTime;
    @JsonProperty("value_type")
    public byte valueType;  //1 int 2 int[] 3 String

    @JsonProperty("site_id")
    public int siteId;

    @JsonIgnore
    public byte action; //data操作 1：create 2：update 3：delete

    @JsonIgnore
    public int syncState = 0; //同步状态 0：未发送服务器 1：已发送服务器未收到响应 2：发送服务器成功 3：发送服务器失败  4:有操作(新增、修改、删除)数据未发送服务器 5:有操作(新增、修改、删除)数据已发送服务器未收到响应

    public USetInternal() {
    }


    /**
     * Copies userId, category, keyName and keyValue; valueType, siteId, updateTime and internalId
     * stay 0 and must be set separately.
     */
    public USetInternal(UserSetting userSetting) {
        this.userId = userSetting.userId;
        this.category = userSetting.category;
        this.keyName = userSetting.keyName;
        this.keyValue = userSetting.keyValue;
    }


    @Override
    public long getDataId() {
        return internalId;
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

    @Override
    public byte getAction() {
        return action;
    }

    /**
     * Returns updateTime when above 0, else internalId; updateTime 0 with internalId 3 returns 3.
     */
    @Override
    public long getJobId() {
        return updateTime > 0 ? updateTime : internalId;
    }

    /**
     * Fixed code 9, distinct from the 18 and 21 used by the relation and source entities.
     */
    @Override
    public byte getDataType() {
        return 9;
    }

    /**
     * Always 0; there is no noSendMsg field here, so a setting never carries the no-notify flag
     * that other entities can set to 1.
     */
    @Override
    public int getNoSendMsg() {
        return 0;
    }
}
