/*
 * Represents a contact that can travel both as Serializable and as Parcelable. Identity is the
 * userID alone: equals and hashCode use only that field, while compareTo sorts by English name and
 * then by userID. The online state sits in a nested ContacterStatus that defaults to offline, and
 * extended profile data is held in ContacterDetail.
 */
package com.sellelor.uc.biz.contact;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellelor.uc.base.common.Constants;
import com.tang.gnettangsdkui.entity.UserEntity;
import com.tang.gnettangsdkui.entity.UserStatus;
import com.tang.gnettangsdkui.entity.UserType;

import java.io.Serializable;

/**
 * 联系人
 */
public class Contacter implements Serializable, Parcelable, Comparable<Contacter> {

    private static final long serialVersionUID = 2136482712693618341L;

    public int userID;
    public String userAccount;
    public String realName;
    public String realNameEn;
    public String realPinyin;
    public int deptID;
    public String deptName;
    public String[] department_path;
    public String position;
    public long cardVersion;
    public String description;
    public String personal_sign;
    public boolean isMyContacter;
    public String avatarLocalPath;
    public String avatarUrl;
    public int siteID;
    public int isAdmin;
    public boolean isOrgMember;
    public long addTime;
    public int isDelete;
    // 只需要用户ID
    public boolean onlyId;

    public ContacterDetail detail;
    /**
     * A fresh contact starts with an offline status instead of null.
     */
    public ContacterStatus contacterStatus = new ContacterStatus();

    public Contacter() {
    }

    /**
     * 联系人在线状态
     */
    public static class ContacterStatus implements Serializable {
        private static final long serialVersionUID = -4185627930157231873L;
        public int status = Constants.CONTACTER_STATE_OFFLINE;
        public int device;
    }

    public boolean isOffline() {
        // A missing status is treated as offline.
        return contacterStatus == null || contacterStatus.status == Constants.CONTACTER_STATE_OFFLINE;
    }

    public UserEntity createUserEntity(UserType userType) {
        return new UserEntity(String.valueOf(userID), userType, realName, null, UserStatus.UserStatus_NotJoined);
    }

    @Override
    public int compareTo(Contacter another) {
        // Names are compared in lowercase with null treated as "", so contacts without an English
        // name sort first. Ties fall back to ascending userID, so two "Li" contacts with ids 7 and
        // 3 come out as 3, then 7.
        String lhs = realNameEn == null ? "" : realNameEn.toLowerCase();
        String rhs = another.realNameEn == null ? "" : another.realNameEn.toLowerCase();
        int result = lhs.compareTo(rhs);
        if (result == 0) {
            result = userID < another.userID ? -1 : (userID == another.userID ? 0 : 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Contacter)) {
            return false;
        }
        // Only userID decides equality, so two objects with different names but the same id count
        // as one contact in sets and maps.
        return userID == ((Contacter) o).userID;
    }

    @Override
    public int hashCode() {
        return userID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the Parcel constructor exactly. A parcel has no field
        // names, so adding or moving a field on one side only shifts every later value.
        dest.writeInt(userID);
        dest.writeString(userAccount);
        dest.writeString(realName);
        dest.writeString(realNameEn);
        dest.writeString(realPinyin);
        dest.writeInt(deptID);
        dest.writeString(deptName);
        dest.writeStringArray(department_path);
        dest.writeString(position);
        dest.writeLong(cardVersion);
        dest.writeString(description);
        dest.writeString(personal_sign);
        // Booleans are written as 1 or 0 and read back as "equals 1".
        dest.writeInt(isMyContacter ? 1 : 0);
        dest.writeString(avatarLocalPath);
        dest.writeString(avatarUrl);
        dest.writeInt(siteID);
        dest.writeInt(isAdmin);
        dest.writeInt(isOrgMember ? 1 : 0);
        dest.writeLong(addTime);
        dest.writeInt(isDelete);
        dest.writeInt(onlyId ? 1 : 0);
        // detail and contacterStatus go through Java serialization inside the parcel, so their
        // classes must stay Serializable.
        dest.writeSerializable(detail);
        dest.writeSerializable(contacterStatus);
    }

    protected Contacter(Parcel in) {
        userID = in.readInt();
        userAccount = in.readString();
        realName = in.readString();
        realNameEn = in.readString();
        realPinyin = in.readString();
        deptID = in.readInt();
        deptName = in.readString();
        department_path = in.createStringArray();
        position = in.readString();
        cardVersion = in.readLong();
        description = in.readString();
        personal_sign = in.readString();
        isMyContacter = in.readInt() == 1;
        avatarLocalPath = in.readString();
        avatarUrl = in.readString();
        siteID = in.readInt();
        isAdmin = in.readInt();
        isOrgMember = in.readInt() == 1;
        addTime = in.readLong();
        isDelete = in.readInt();
        onlyId = in.readInt() == 1;
        detail = (ContacterDetail) in.readSerializable();
        ContacterStatus status = (ContacterStatus) in.readSerializable();
        // A null status read from the parcel is replaced by a fresh offline one.
        contacterStatus = status != null ? status : new ContacterStatus();
    }

    public static final Creator<Contacter> CREATOR = new Creator<Contacter>() {
        @Override
        public Contacter createFromParcel(Parcel in) {
            return new Contacter(in);
        }

        @Override
        public Contacter[] newArray(int size) {
            return new Contacter[size];
        }
    };

    @Override
    public String toString() {
        return "Contacter{userID=" + userID + ", userAccount='" + userAccount + "', realName='" + realName + "'}";
    }
}
