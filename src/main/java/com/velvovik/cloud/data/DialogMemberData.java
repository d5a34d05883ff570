/*
 * Describes one conversation member with an id, join time, name and avatar URL. Instances come
 * from a JSON object, from a MemberData, or from a Parcel. When no avatar was supplied, the avatar
 * getter builds a URL from the member id and keeps it, so image loading always has an address to
 * fetch.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.cloud.YKConfig;
import com.velvovik.library.data.ImageLoadAble;
import com.velvovik.library.data.LetterDefaultLoadAble;

import org.json.JSONObject;

public class DialogMemberData implements LetterDefaultLoadAble, Parcelable {

    private int memberId;
    private long joinDateline;
    private String avatar;
    private String name;

    public DialogMemberData() {

    }

    /**
     * Reads member_id, join_dateline and name. The avatar is not taken from JSON, so getAvatar
     * later derives it from the id. A null json gives an instance with 0 for id and join time and
     * a null name.
     */
    public static DialogMemberData create(JSONObject json) {
        DialogMemberData dialogMemberData = new DialogMemberData();

        if (json != null) {
            dialogMemberData.setMemberId(json.optInt("member_id"));
            dialogMemberData.setJoinDateline(json.optLong("join_dateline"));
            dialogMemberData.setName(json.optString("name"));
        }

        return dialogMemberData;
    }

    /**
     * Copies the MemberData log URL as the avatar; join time stays 0.
     */
    public DialogMemberData(MemberData memberData) {
        memberId = memberData.getMemberId();
        avatar = memberData.getLogUrl();
        name = memberData.getName();
    }

    @Override
    public int getMemberId() {
        return memberId;
    }

    @Override
    public String getOutId() {
        // Members carry no outside id here; this always returns an empty string.
        return "";
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public long getJoinDateline() {
        return joinDateline;
    }

    public void setJoinDateline(long joinDateline) {
        this.joinDateline = joinDateline;
    }

    public String getAvatar() {
        if (TextUtils.isEmpty(avatar)) {
            // Fills the configured pattern with memberId, so member 42 gets the pattern formatted
            // with 42. It stores the result, so later calls and writeToParcel reuse it instead of
            // formatting again.
            avatar = String.format(YKConfig.URL_USER_AVATAR_FORMAT_BY_MEMBERID, memberId);
        }

        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ImageLoadAble.ImageType getAvatarType() {
        return ImageType.MEMBER;
    }

    @Override
    public String getAvatarUrl() {
        return getAvatar();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the reads in DialogMemberData(Parcel).
        dest.writeInt(this.memberId);
        dest.writeLong(this.joinDateline);
        dest.writeString(this.avatar);
        dest.writeString(this.name);
    }

    protected DialogMemberData(Parcel in) {
        this.memberId = in.readInt();
        this.joinDateline = in.readLong();
        this.avatar = in.readString();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<DialogMemberData> CREATOR = new Parcelable.Creator<DialogMemberData>() {
        @Override
        public DialogMemberData createFromParcel(Parcel source) {
            return new DialogMemberData(source);
        }

        @Override
        public DialogMemberData[] newArray(int size) {
            return new DialogMemberData[size];
        }
    };
}
