/*
 * A chat item holding one CharSequence shown through the notice layout, made Parcelable on top of
 * BaseData's own parceling.
 */
package com.sellelor.library.im.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sellelor.library.im.R;

/**
 * 通知消息，居中显示的提示文本
 */
public class NoticeData extends BaseData implements Parcelable {
    public CharSequence msgContent;

    @Override
    public int getContentLayoutResId() {
        return R.layout.im_chat_notice_item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields are written first; the Parcel constructor reads them back in the same
        // order before msgContent.
        super.writeToParcel(dest, flags);
        // TextUtils parceling keeps the CharSequence's parcelable spans, not just its characters.
        TextUtils.writeToParcel(this.msgContent, dest, flags);
    }

    public NoticeData() {
    }

    protected NoticeData(Parcel in) {
        super(in);
        this.msgContent = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
    }

    /**
     * Recreates instances from a Parcel by calling the Parcel constructor.
     */
    public static final Parcelable.Creator<NoticeData> CREATOR = new Parcelable.Creator<NoticeData>() {
        public NoticeData createFromParcel(Parcel source) {
            return new NoticeData(source);
        }

        public NoticeData[] newArray(int size) {
            return new NoticeData[size];
        }
    };

    @Override
    public String toString() {
        return "NoticeData{" +
                "msgContent=" + msgContent +
                "} " + super.toString();
    }
}
