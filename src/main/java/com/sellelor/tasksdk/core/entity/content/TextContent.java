/*
 * Holds a text message body with its type code, an optional style string and the mentioned user
 * ids. Jackson serializes it under the text_* and at_user_ids keys, and it is parcelable for
 * Android. Both factories set type 1 and leave textStyle null. The URL and thumbnail methods of
 * the shared content interface do not apply to text, so they only log a warning, and getContentUrl
 * returns null.
 */
package com.sellelor.tasksdk.core.entity.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellelor.base.log.LogUtil;
import com.sellelor.library.im.data.TextData;
import com.sellelor.tasksdk.util.JacksonUtil;

import java.util.Arrays;

/**
 * Description: 文本消息内容
 * <p>
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class TextContent implements Parcelable, IContent {
    @JsonProperty("text_type")
    public byte type;

    @JsonProperty("text")
    public String text;

    @JsonProperty("text_style")
    public String textStyle;

    @JsonProperty("at_user_ids")
    public long[] atUserIds;

    public TextContent() {

    }

    @Override
    public String toString() {
        return "TextContent{" +
                "type=" + type +
                ", text='" + text + '\'' +
                ", textStyle='" + textStyle + '\'' +
                ", atUserIds=" + Arrays.toString(atUserIds) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.type);
        dest.writeString(this.text);
        dest.writeString(this.textStyle);
        // writeLongArray records the length first, and createLongArray in the constructor rebuilds
        // the array from it, so a null atUserIds comes back as null.
        dest.writeLongArray(this.atUserIds);
    }

    protected TextContent(Parcel in) {
        this.type = in.readByte();
        this.text = in.readString();
        this.textStyle = in.readString();
        this.atUserIds = in.createLongArray();
    }

    public static final Creator<TextContent> CREATOR = new Creator<TextContent>() {
        public TextContent createFromParcel(Parcel source) {
            return new TextContent(source);
        }

        public TextContent[] newArray(int size) {
            return new TextContent[size];
        }
    };

    @Override
    public String toJson() {
        return JacksonUtil.serialize(this);
    }

    /**
     * The array is kept by reference, so any later change the caller makes to atUserIds shows up
     * in this content.
     */
    public static TextContent fromText(String textStr, long[] atUserIds) {
        TextContent textContent = new TextContent();
        textContent.text = textStr;
        textContent.type = 1;
        textContent.atUserIds = atUserIds;
        return textContent;
    }

    public static TextContent fromData(TextData textData) {
        TextContent textContent = new TextContent();
        // String.valueOf turns msgContent into text, and atUsers is shared by reference as in
        // fromText.
        textContent.text = String.valueOf(textData.msgContent);
        textContent.type = 1;
        textContent.atUserIds = textData.atUsers;
        return textContent;
    }

    @Override
    public void updateContentUrl(byte contentType, String contentUr) {
        LogUtil.w(TAG, "unexpected call not support method: fileType: %d, contentUrl: %s", contentType, contentUr);
    }

    /**
     * Returns null with a warning, so any caller that treats every content type alike must check
     * for null before using the URL.
     */
    @Override
    public String getContentUrl() {
        LogUtil.w(TAG, "unexpected call not support method");
        return null;
    }

    @Override
    public void updateThumb(byte thumbType, String thumb) {
        LogUtil.w(TAG, "unexpected call not support method: thumbType: %d, thumb: %s", thumbType, thumb);
    }
}
