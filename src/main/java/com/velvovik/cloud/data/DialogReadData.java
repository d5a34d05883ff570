/*
 * The read position of a dialog: the dialog id and a dateline, parsed from JSON.
 */
package com.velvovik.cloud.data;

import org.json.JSONObject;

/**
 * 对话的已读位置
 */
public class DialogReadData {

    private String dialogId;
    private long dateline;

    /**
     * A null object yields null; missing keys give "" and 0.
     */
    public static DialogReadData create(JSONObject json) {
        if (json == null) {
            return null;
        }
        DialogReadData data = new DialogReadData();
        data.dialogId = json.optString("dialog_id");
        data.dateline = json.optLong("dateline");
        return data;
    }

    public String getDialogId() {
        return dialogId;
    }

    public long getDateline() {
        return dateline;
    }
}
