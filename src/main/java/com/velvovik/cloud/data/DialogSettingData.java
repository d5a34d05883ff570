/*
 * Holds one dialog's setting text and read time taken from a JSON object; the public fields are
 * also exposed through getters and setters.
 */
package com.velvovik.cloud.data;

import org.json.JSONObject;

public class DialogSettingData {
    public String dialogId;
    /**
     * Read time copied from the read_dateline key; 0 when absent.
     */
    public long dateline;
    public String setting;

    /**
     * A null object still yields an instance, with null strings and a dateline of 0. Missing keys
     * give empty strings instead.
     */
    public static DialogSettingData create(JSONObject jsonObject) {
        DialogSettingData data = new DialogSettingData();
        if (jsonObject != null) {
            data.setDialogId(jsonObject.optString("dialog_id"));
            data.setDateline(jsonObject.optLong("read_dateline"));
            data.setSetting(jsonObject.optString("setting"));
        }

        return data;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }
}
