/*
 * Represents a DyEmoji chat message holding a type, a path with its pathType, a packageId and an
 * emIndex, shown in a send or receive layout chosen by isFromMe. It keeps the base content-url
 * defaults, adds menu code 2 to the base long-press rule, and parcels its five fields after the
 * base ones.
 */
package com.sellelor.library.im.data;

import android.os.Parcel;

import com.sellelor.library.im.R;

public class DyEmojiData extends BaseData {

    public int type;
    public String path;
    public int pathType;


    public String packageId;
    public String emIndex;


    @Override
    public int getContentLayoutResId() {
        return this.isFromMe() ? R.layout.im_chat_dyemoji_send_item : R.layout.im_chat_dyemoji_receive_item;
    }

    @Override
    public boolean isSupportLongClickMenu(int menuCode) {
        switch (menuCode) {
            case 2:
                return true;
            default:
                return super.isSupportLongClickMenu(menuCode);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order type, path, pathType, packageId, emIndex must match the Parcel constructor,
        // which reads the same sequence after super(in).
        super.writeToParcel(dest, flags);
        dest.writeInt(this.type);
        dest.writeString(this.path);
        dest.writeInt(this.pathType);
        dest.writeString(this.packageId);
        dest.writeString(this.emIndex);
    }

    public DyEmojiData() {
    }

    protected DyEmojiData(Parcel in) {
        super(in);
        this.type = in.readInt();
        this.path = in.readString();
        this.pathType = in.readInt();
        this.packageId = in.readString();
        this.emIndex = in.readString();
    }

    public static final Creator<DyEmojiData> CREATOR = new Creator<DyEmojiData>() {
        public DyEmojiData createFromParcel(Parcel source) {
            return new DyEmojiData(source);
        }

        public DyEmojiData[] newArray(int size) {
            return new DyEmojiData[size];
        }
    };
}
