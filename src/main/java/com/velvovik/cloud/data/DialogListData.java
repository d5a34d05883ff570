/*
 * Parses a response Bundle into a list of conversations read from the body's "list" array. An
 * unparseable body yields null. Otherwise the status code is kept. On 200 the list is filled;
 * other codes leave the list null and record error_code and error_msg instead.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@NBSInstrumented
public class DialogListData extends BaseData {

    /**
     * Package-private; stays null unless create saw code 200, where it is at least an empty list.
     */
    ArrayList<DialogData> list;

    public ArrayList<DialogData> getList() {
        return list;
    }

    public void setList(ArrayList<DialogData> list) {
        this.list = list;
    }

    public static DialogListData create(Bundle b) {
        JSONObject json = null;
        DialogListData dialogListData;
        try {
            json = NBSJSONObjectInstrumentation.init(b.getString("response"));
        } catch (Exception e) {
        }
        if (json == null) {
            dialogListData = null;
        } else {
            dialogListData = new DialogListData();
            int code = b.getInt("code");
            dialogListData.setCode(code);
            if (code == 200) {
                JSONArray array = json.optJSONArray("list");
                DialogData dialogData;
                ArrayList<DialogData> list = new ArrayList<>();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // Elements that are not JSON objects still add an empty DialogData,
                        // because create(JSONObject) never returns null, so the list length always
                        // equals the array length.
                        dialogData = DialogData.create(array.optJSONObject(i));
                        list.add(dialogData);
                    }
                }
                dialogListData.setList(list);
            } else {
                dialogListData.setErrorCode(json.optInt("error_code"));
                dialogListData.setErrorMsg(json.optString("error_msg"));
            }
        }
        return dialogListData;
    }
}
