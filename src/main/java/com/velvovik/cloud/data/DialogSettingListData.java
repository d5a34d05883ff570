/*
 * Turns a network result bundle into a list of per-dialog settings. It follows the same steps as
 * the read list: parse the response text, branch on code, then build either the list or the error
 * fields.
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
public class DialogSettingListData extends BaseData {
    ArrayList<DialogSettingData> list;

    public ArrayList<DialogSettingData> getList() {
        return list;
    }

    public void setList(ArrayList<DialogSettingData> list) {
        this.list = list;
    }

    /**
     * Returns null for response text that cannot be parsed. A code missing from the bundle reads
     * as 0 and takes the error branch, leaving list null.
     */
    public static DialogSettingListData create(Bundle b){
        JSONObject jsonObject = null;
        try {
            jsonObject = NBSJSONObjectInstrumentation.init(b.getString("response"));
        } catch (Exception ignored) {

        }

        if (jsonObject == null) {
            return null;
        }

        DialogSettingListData data = new DialogSettingListData();
        int code = b.getInt("code");
        data.setCode(code);

        if(code == 200)
        {
            JSONArray json = jsonObject.optJSONArray("list");
            ArrayList<DialogSettingData> list = new ArrayList<>();

            if (json != null) {
                for (int i=0; i<json.length(); i++)
                {
                    // optJSONObject gives null for an element that is not an object, and
                    // DialogSettingData.create turns that into a default instance, so the list
                    // always has the array's length.
                    DialogSettingData dialogData = DialogSettingData.create(json.optJSONObject(i));
                    list.add(dialogData);
                }
            }

            data.setList(list);

        }else{
            data.setErrorCode(jsonObject.optInt("error_code"));
            data.setErrorMsg(jsonObject.optString("error_msg"));
        }

        return data;
    }
}
