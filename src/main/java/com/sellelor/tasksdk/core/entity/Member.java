/*
 * Member is one user record as the server sends it in JSON, with two extra client-side fields
 * (sortLetter and isTop) that Jackson skips. It can be passed between Android components as a
 * Parcelable, written and read in one fixed field order. Two members are equal when they have the
 * same userId, whatever their other fields hold. Sorting goes by pinyin name, so a list of members
 * can be ordered alphabetically.
 */
package com.sellelor.tasksdk.core.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Keys in the JSON that have no matching field are dropped, so new server fields do not make
 * parsing fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Member implements Comparable<Member>, Parcelable {

    @JsonProperty("user_id")
    public long userId;

    @JsonProperty("user_avatar")
    public String avatarUrl;

    @JsonProperty("user_account")
    public String userAccount;

    @JsonProperty("display_name")
    public String userName;

    @JsonProperty("name_pinyin")
    public String namePinyin;

    /**
     * Not read from or written to JSON; it is filled on the client and is still carried through
     * the parcel.
     */
    @JsonIgnore
    public String sortLetter;

    @JsonProperty("email")
    public String email;

    /**
     * 对外手机号
     */
    @JsonProperty("mobile")
    public String mobile;

    @JsonProperty("site_id")
    public int siteId;

    @JsonProperty("custom_code")
    public String customCode;

    @JsonProperty("dept_name")
    public String deptName;
    @JsonProperty("position")
    public String position;
    /**
     * 是否置顶
     */
    @JsonIgnore
    public boolean isTop;

    public Member() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the reads in Member(Parcel) step for step, because a Parcel
     * has no field names. Moving or adding one field on only one side shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.userId);
        dest.writeString(this.avatarUrl);
        dest.writeString(this.userAccount);
        dest.writeString(this.userName);
        dest.writeString(this.namePinyin);
        dest.writeString(this.sortLetter);
        dest.writeString(this.email);
        dest.writeString(this.mobile);
        dest.writeInt(this.siteId);
        dest.writeString(this.customCode);
        dest.writeString(this.deptName);
        dest.writeString(this.position);
        dest.writeByte(this.isTop ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them, and rebuilds isTop from
     * a byte where any non-zero value means true.
     */
    protected Member(Parcel in) {
        this.userId = in.readLong();
        this.avatarUrl = in.readString();
        this.userAccount = in.readString();
        this.userName = in.readString();
        this.namePinyin = in.readString();
        this.sortLetter = in.readString();
        this.email = in.readString();
        this.mobile = in.readString();
        this.siteId = in.readInt();
        this.customCode = in.readString();
        this.deptName = in.readString();
        this.position = in.readString();
        this.isTop = in.readByte() != 0;
    }

    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel source) {
            return new Member(source);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    /**
     * Uses userId alone, so it agrees with equals. For example, userId 5 gives 31 + 5 = 36. The
     * cast to int keeps only the low 32 bits of the sum.
     */
    @Override
    public int hashCode() {
        return (int) (31 + userId);
    }

    /**
     * Identity rests on userId only. Two members with the same id and different names or avatars
     * compare equal and collide in hash sets.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (o != this) {
            if (o == null) {
                result = false;
            } else if (o instanceof Member) {
                Member member = (Member) o;
                if (member.userId != userId) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Orders by namePinyin, ignoring case. A null argument yields -1. An empty pinyin on this
     * member yields 1 (0 when both are empty), so it sorts after named members. If only the other member's pinyin is
     * empty, the result stays -1.
     */
    @Override
    public int compareTo(Member another) {
        int result = -1;
        if (another != null) {
            if (TextUtils.isEmpty(namePinyin)) {
                result = TextUtils.isEmpty(another.namePinyin) ? 0 : 1;
            } else if (!TextUtils.isEmpty(another.namePinyin)) {
                // The comparison ignores case, so "li" comes before "Wang" and the result is
                // negative.
                result = namePinyin.compareToIgnoreCase(another.namePinyin);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "Member{" +
                "userId=" + userId +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", userAccount='" + userAccount + '\'' +
                ", userName='" + userName + '\'' +
                ", namePinyin='" + namePinyin + '\'' +
                ", sortLetter='" + sortLetter + '\'' +
                ", email='" + email + '\'' +
                ", mobile='" + mobile + '\'' +
                ", siteId=" + siteId +
                ", customCode='" + customCode + '\'' +
                ", deptName='" + deptName + '\'' +
                ", position='" + position + '\'' +
                ", isTop=" + isTop +
                '}';
    }
}
