/*
 * Holds a HybirdText chat message whose content is a JSONArray, parsed from a string on input and
 * turned back into a string for parcelling. It adds menu code 2 to the base long-press rule and
 * picks a send or receive layout by isFromMe.
 */
package com.sellelor.library.im.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellelor.base.log.LogUtil;
import com.sellelor.library.im.R;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;

@NBSInstrumented
@SuppressWarnings({"WeakerAccess", "unused"})
public class HybirdTextData extends BaseData {
    public JSONArray msgContent;

    @Override
    public int getContentLayoutResId() {
        return isFromMe() ? R.layout.im_chat_hybird_text_send_item : R.layout.im_chat_hybird_text_receive_item;
    }

    // Parses the string through the instrumentation wrapper's init; malformed JSON reaches the
    // caller as an exception, and msgContent keeps its previous value because the assignment never
    // runs.
    public void setMsgContent(String msgContent) throws Exception {
        this.msgContent = NBSJSONArrayInstrumentation.init(msgContent);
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
        super.writeToParcel(dest, flags);
        // A JSONArray is serialized through the instrumentation wrapper; any other value, null
        // included, goes through String.valueOf.
        dest.writeString(this.msgContent instanceof JSONArray ? NBSJSONArrayInstrumentation.toString
            ((JSONArray) this.msgContent) : String.valueOf(this.msgContent));
    }

    public HybirdTextData() {
    }

    protected HybirdTextData(Parcel in) {
        super(in);
        // If the parcelled string does not parse as a JSON array, the error is logged and
        // msgContent stays null instead of failing the whole parcel read.
        try {
            this.msgContent = new JSONArray(in.readString());
        } catch (JSONException e) {
            LogUtil.e(TAG, "HybirdTextData->read from string failed: %s", e.getMessage());
        }
    }

    public static final Parcelable.Creator<HybirdTextData> CREATOR = new Parcelable.Creator<HybirdTextData>() {
        public HybirdTextData createFromParcel(Parcel source) {
            return new HybirdTextData(source);
        }

        public HybirdTextData[] newArray(int size) {
            return new HybirdTextData[size];
        }
    };

    @Override
    public String toString() {
        return super.toString() + ", HybirdTextData{" +
                "msgContent=" + msgContent +
                '}';
    }
}
