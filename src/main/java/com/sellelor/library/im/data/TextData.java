/*
 * Holds a plain text chat message whose CharSequence content is flattened to a String when
 * parcelled, so styled spans do not survive a round trip. It adds menu codes 1, 2 and 9 to the
 * base long-press rule and picks a send or receive layout by isFromMe.
 */
package com.sellelor.library.im.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellelor.library.im.R;

@SuppressWarnings("unused")
public class TextData extends BaseData implements Parcelable {
    public CharSequence msgContent;

    @Override
    public int getContentLayoutResId() {
        return isFromMe() ? R.layout.im_chat_text_send_item : R.layout.im_chat_text_receive_item;
    }

    @Override
    public boolean isSupportLongClickMenu(int menuCode) {
        switch (menuCode) {
            case 1:
                return true;
            case 2:
                return true;
            case 9:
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
        super.writeToParcel(dest, flags);
        // String.valueOf turns the CharSequence into plain text; the constructor reads it back as
        // a String, which still fits the CharSequence field.
        dest.writeString(String.valueOf(this.msgContent));
    }

    public TextData() {
    }

    protected TextData(Parcel in) {
        super(in);
        this.msgContent = in.readString();
    }

    public static final Parcelable.Creator<TextData> CREATOR = new Parcelable.Creator<TextData>() {
        public TextData createFromParcel(Parcel source) {
            return new TextData(source);
        }

        public TextData[] newArray(int size) {
            return new TextData[size];
        }
    };

    @Override
    public String toString() {
        return "TextData{" +
                "msgContent=" + msgContent +
                "} " + super.toString();
    }
}
