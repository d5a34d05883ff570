/*
 * Holds one contact's enterprise membership record as public fields and can be passed between
 * components either by Java serialization or as an Android Parcel. The Parcel form carries only
 * userID, realName, avatarUrl, position, deptName, personal_sign, member_status and joinState, so
 * every other field comes back as 0 or null after unparcelling. Equality and hashing depend on
 * userID alone, so two records with the same id count as the same member in sets and maps.
 */
package com.sellelor.uc.biz.contact;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 联系人企业详情定义
 *
 */
public class MemberInfo implements Serializable, Parcelable {
    private static final long serialVersionUID = -5922799353925884921L;

    /**
     * Reads in exactly the order writeToParcel writes: one int, five strings, two ints. Changing
     * the order on one side shifts every later field, for example putting the avatar URL into
     * realName.
     */
    public static final Creator<MemberInfo> CREATOR = new Creator<MemberInfo>() {
        @Override
        public MemberInfo createFromParcel(Parcel source) {
            MemberInfo obj = new MemberInfo();
            obj.userID = source.readInt();
            obj.realName = source.readString();
            obj.avatarUrl = source.readString();
            obj.position = source.readString();
            obj.deptName = source.readString();
            obj.personal_sign = source.readString();
            obj.member_status = source.readInt();
            obj.joinState = source.readInt();

            return obj;
        }

        @Override
        public MemberInfo[] newArray(int size) {
            return new MemberInfo[size];
        }
    };

    public int userID;// 联系人用户id
    public String realName;// 姓名
    public String realNameEn; // 名字全拼
    public String personal_sign; // 个人签名
    public String avatarUrl;// 头像路径
    public String avatarLocalPath;
    public String position;// 职位
    public String deptName;// 部门
    public int joinTime;
    public int joinState;
    public int isTop;// 是否置顶
    public int isDisturb;// 是否免打扰
    public int display_scope;// 可见范围
    public int rule;
    public int member_status;// 成员账号状态
    public int isRemind;
    public int remindtime;
    public int role;

    @Override
    public int hashCode() {
        final int prime = 31;
        // Only userID feeds the hash, which keeps it consistent with equals. For example, userID 5
        // hashes to 36.
        return prime + userID;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact runtime classes, so an instance of a subclass never equals a MemberInfo,
        // even when the userID matches.
        if (getClass() != obj.getClass())
            return false;
        MemberInfo other = (MemberInfo) obj;
        if (userID != other.userID)
            return false;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must stay in step with createFromParcel. A field added here needs a
        // matching read there.
        dest.writeInt(this.userID);
        dest.writeString(this.realName);
        dest.writeString(this.avatarUrl);
        dest.writeString(this.position);
        dest.writeString(this.deptName);
        dest.writeString(this.personal_sign);
        dest.writeInt(this.member_status);
        dest.writeInt(this.joinState);
    }
}
