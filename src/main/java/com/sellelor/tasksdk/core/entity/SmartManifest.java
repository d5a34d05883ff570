/*
 * SmartManifest is a smart task list. Its filter is stored as JSON text in filterRule and turned
 * into a SmartFilterRule on demand. getSmartRule parses that text lazily and caches the result in
 * smartRule, and setSmartRule writes a rule back into the text, so the two fields move together
 * through these methods. Counts such as totalNum and expireNum are kept only on the client. The
 * object travels as a Parcelable and is identified by its local uid. For the system manifest
 * types, getMfNameI18n swaps the stored name for a localized string.
 */
package com.sellelor.tasksdk.core.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.util.JacksonUtil;

import java.io.IOException;
import java.io.StringWriter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartManifest implements Parcelable, ILocal {
    private static final String TAG = SmartManifest.class.getSimpleName();

    @JsonProperty("version")
    public int version;

    @JsonIgnore
    public String uid;

    @JsonProperty("mf_name")
    public String mfName;

    @JsonProperty("mf_avatar")
    public String mfAvatar;

    @JsonProperty("creator_id")
    public long creatorId;

    @JsonProperty("is_system_default")
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    public boolean isSystemDefault;

    @JsonProperty("mf_type")
    public int mfType;

    /**
     * 是否展示“显示已完成”筛选项
     */
    @JsonProperty("can_show_complete")
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    public boolean canShowComplete;
    /**
     * 是否允许在该清单创建任务
     */
    @JsonProperty("can_create_task")
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    public boolean canCreateTask;

    @JsonProperty("filter_rule")
    public String filterRule;

    /**
     * This is the cache of the parsed filterRule. It is not in the JSON or the parcel, so it is
     * rebuilt from filterRule after unparceling.
     */
    @JsonIgnore
    private SmartFilterRule smartRule;

    @JsonProperty("order_num")
    public long orderNum;

    @JsonProperty("create_time")
    public long createTime;

    /**
     * Excluded from JSON but written to the parcel, as are expireNum and orderByType.
     */
    @JsonIgnore
    public int totalNum; // not serialize

    @JsonIgnore
    public int expireNum; // not serialize

    /**
     * 排序类型
     */
    @JsonIgnore
    public int orderByType; // not serialize

    public SmartManifest() {

    }

    /**
     * Reads in the same order writeToParcel writes. version and smartRule are not carried, so
     * version comes back as 0 and smartRule is parsed again on first use.
     */
    protected SmartManifest(Parcel in) {
        uid = in.readString();
        mfName = in.readString();
        mfAvatar = in.readString();
        creatorId = in.readLong();
        isSystemDefault = in.readByte() != 0;
        mfType = in.readInt();
        canShowComplete = in.readByte() != 0;
        canCreateTask = in.readByte() != 0;
        filterRule = in.readString();
        orderNum = in.readLong();
        createTime = in.readLong();
        totalNum = in.readInt();
        expireNum = in.readInt();
        orderByType = in.readInt();
    }

    /**
     * The text is parsed only while no rule is cached. A parse failure is logged and returns null,
     * and the next call tries again. Once a rule is cached, later direct changes to filterRule do
     * not refresh it.
     */
    public SmartFilterRule getSmartRule() {
        if (smartRule == null && filterRule != null) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                smartRule = objectMapper.readValue(filterRule, SmartFilterRule.class);
            } catch (IOException e) {
                LogUtil.e(TAG, "parse json filter rule to Object failed: %s", filterRule);
            }
        }

        return smartRule;
    }

    /**
     * Stores the rule and serializes it into filterRule, so that parceling and JSON carry the new
     * rule. If serialization throws, smartRule is already updated while filterRule keeps its
     * previous text.
     */
    public void setSmartRule(SmartFilterRule rule) {
        this.smartRule = rule;

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            StringWriter sw = new StringWriter();
            objectMapper.writeValue(sw, rule);
            filterRule = sw.toString();
        } catch (IOException e) {
            LogUtil.e(TAG, "parse json filter rule to Object failed: %s", filterRule);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uid);
        dest.writeString(this.mfName);
        dest.writeString(this.mfAvatar);
        dest.writeLong(this.creatorId);
        dest.writeByte(this.isSystemDefault ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mfType);
        dest.writeByte(this.canShowComplete ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canCreateTask ? (byte) 1 : (byte) 0);
        dest.writeString(this.filterRule);
        dest.writeLong(this.orderNum);
        dest.writeLong(this.createTime);
        dest.writeInt(this.totalNum);
        dest.writeInt(this.expireNum);
        dest.writeInt(this.orderByType);
    }

    public static final Creator<SmartManifest> CREATOR = new Creator<SmartManifest>() {
        @Override
        public SmartManifest createFromParcel(Parcel source) {
            return new SmartManifest(source);
        }

        @Override
        public SmartManifest[] newArray(int size) {
            return new SmartManifest[size];
        }
    };

    @Override
    public String getLocalID() {
        return uid;
    }

    @Override
    public void setLocalID(String localId) {
        this.uid = localId;
    }

    /**
     * Identity is the local uid alone. The other fields, including the filter, are not compared.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (!(o instanceof SmartManifest)) {
            result = false;
        } else {
            SmartManifest manifest = (SmartManifest) o;
            result = uid.equals(manifest.uid);
        }

        return result;
    }

    /**
     * Hashes uid, the same value equals compares.
     */
    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public String toString() {
        return "SmartManifest{" +
                "uid='" + uid + '\'' +
                ", mfName='" + mfName + '\'' +
                ", mfAvatar='" + mfAvatar + '\'' +
                ", creatorId=" + creatorId +
                ", isSystemDefault=" + isSystemDefault +
                ", mfType=" + mfType +
                ", canShowComplete=" + canShowComplete +
                ", canCreateTask=" + canCreateTask +
                ", filterRule='" + filterRule + '\'' +
                ", orderNum=" + orderNum +
                ", smartRule=" + smartRule +
                ", createTime=" + createTime +
                ", totalNum=" + totalNum +
                ", expireNum=" + expireNum +
                ", orderByType=" + orderByType +
                '}';
    }

    // system manifest types get a localized name, others keep their own
    public String getMfNameI18n(Context context) {
        String i18nName;
        // Manifest types 2 to 7 get a localized name from the string resources. Every other type,
        // 0 and 1 included, returns the stored mfName, which may be null.
        switch (mfType) {
            case 2:
                i18nName = context.getString(R.string.ts_mf_assign_me_name);
                break;
            case 3:
                i18nName = context.getString(R.string.ts_mf_star_name);
                break;
            case 4:
                i18nName = context.getString(R.string.ts_mf_today_name);
                break;
            case 5:
                i18nName = context.getString(R.string.ts_mf_week_name);
                break;
            case 6:
                i18nName = context.getString(R.string.ts_smartmf_type_executor_me_name);
                break;
            case 7:
                i18nName = context.getString(R.string.ts_smartmf_type_attention_me_name);
                break;
            default:
                i18nName = mfName;
                break;
        }

        return i18nName;
    }
}
