/*
 * A parsed page of dialog messages. create reads the server's reply from a Bundle with "code" and
 * "response" keys, and fills either the message list or the error fields, depending on the code.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 对话消息列表
 */
public class DialogMessageListData extends BaseData {

    private ArrayList<DialogMessageData> list;

    /**
     * @param dialogId 列表所属的对话；为空时取各条消息自带的 dialog_id
     */
    public static DialogMessageListData create(Bundle bundle, String dialogId) {
        JSONObject json = null;
        try {
            // A missing or malformed response text fails here, and the method then returns null.
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (json == null) {
            return null;
        }
        DialogMessageListData data = new DialogMessageListData();
        int code = bundle.getInt("code");
        data.setCode(code);
        // Only code 200 fills the list; for any other code, list stays null and the error fields
        // are set.
        if (code == 200) {
            ArrayList<DialogMessageData> list = new ArrayList<DialogMessageData>();
            // A 200 reply without a "list" array still gives an empty list, not null.
            JSONArray array = json.optJSONArray("list");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    DialogMessageData message = DialogMessageData.create(array.optJSONObject(i));
                    // A non-empty dialogId overrides each message's own dialog_id; for example,
                    // passing "" keeps the ids that came from the server.
                    if (dialogId != null && !dialogId.isEmpty()) {
                        message.setDialogId(dialogId);
                    }
                    list.add(message);
                }
            }
            data.list = list;
        } else {
            // Missing error keys give 0 and "".
            data.setErrorCode(json.optInt("error_code"));
            data.setErrorMsg(json.optString("error_msg"));
        }
        return data;
    }

    public ArrayList<DialogMessageData> getList() {
        return list;
    }

    public void setList(ArrayList<DialogMessageData> list) {
        this.list = list;
    }
}
