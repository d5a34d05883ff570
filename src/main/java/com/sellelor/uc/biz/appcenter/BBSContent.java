/*
 * Carries the summary of one board post between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor must stay in the same field order, because Parcel data has no field
 * names and is read back purely by position. Booleans travel as single bytes, and CREATOR is the
 * entry point the platform uses to rebuild instances.
 */
package com.sellelor.uc.biz.appcenter;

import android.os.Parcel;
import android.os.Parcelable;

public class BBSContent implements Parcelable {
	public int userId;//用户ID
	public int bbsId;//公告ID
	public String title;//公告标题
	public String boardName;//收件板名称
	public int boardId;//板块ID
    public int siteId;//站点ID
	public String category;//公告类型
	public String avatar;//收件板头像
	public long created;//发布时间
    public boolean isDeleted;//是否被删除
	public boolean commentEnabled;//是否能回复
    /**
     * Only the no-argument constructor keeps this default of true, because unparcelling overwrites
     * it with the sent value.
     */
    public boolean isAuth = true;
    public boolean isBrowser;  // 是否需要浏览器打开
    public String link; // 外链打开浏览器链接

    public BBSContent() {
    }

    /**
     * Each read must line up one-for-one with writeToParcel, and adding a field means inserting it
     * at the same position in both methods. Otherwise later fields read shifted data.
     */
    protected BBSContent(Parcel in) {
        userId = in.readInt();
        bbsId = in.readInt();
        title = in.readString();
        boardName = in.readString();
        boardId = in.readInt();
        siteId = in.readInt();
        category = in.readString();
        avatar = in.readString();
        created = in.readLong();
        // Each boolean comes back from one byte, where any non-zero value means true.
        isDeleted = in.readByte() != 0;
        commentEnabled = in.readByte() != 0;
        isAuth = in.readByte() != 0;
        isBrowser = in.readByte() != 0;
        link = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this public static field named CREATOR to rebuild objects and arrays.
     */
    public static final Creator<BBSContent> CREATOR = new Creator<BBSContent>() {
        @Override
        public BBSContent createFromParcel(Parcel source) {
            return new BBSContent(source);
        }

        @Override
        public BBSContent[] newArray(int size) {
            return new BBSContent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeInt(bbsId);
        dest.writeString(title);
        dest.writeString(boardName);
        dest.writeInt(boardId);
        dest.writeInt(siteId);
        dest.writeString(category);
        dest.writeString(avatar);
        dest.writeLong(created);
        dest.writeByte((byte) (isDeleted ? 1 : 0));
        dest.writeByte((byte) (commentEnabled ? 1 : 0));
        dest.writeByte((byte) (isAuth ? 1 : 0));
        dest.writeByte((byte) (isBrowser ? 1 : 0));
        dest.writeString(link);
    }

    @Override
	public String toString() {
		return "BBSContent{" +
				"userId=" + userId +
				", bbsId=" + bbsId +
				", title='" + title + '\'' +
				", boardName='" + boardName + '\'' +
				", boardId=" + boardId +
                ", siteId=" + siteId +
                ", category='" + category + '\'' +
				", avatar='" + avatar + '\'' +
				", created=" + created +
				", isDeleted=" + isDeleted +
                ", commentEnabled=" + commentEnabled +
                ", isAuth=" + isAuth +
                ", isBrowser=" + isBrowser +
                ", link='" + link + '\'' +
                '}';
	}
}
