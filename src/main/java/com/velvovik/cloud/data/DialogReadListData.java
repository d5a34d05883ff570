/*
 * Turns a network result bundle into a list of read records. The response text is parsed as a JSON
 * object, and the integer code decides the branch. With code 200, each element of the list array
 * is handed to DialogReadData.create in order. Any other code fills the error code and message
 * from the same object.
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
public class DialogReadListData extends BaseData {
    ArrayList<DialogReadData> list;

    public ArrayList<DialogReadData> getList() {
        return list;
    }

    public void setList(ArrayList<DialogReadData> list) {
        this.list = list;
    }

    /**
     * Returns null when the response text cannot be parsed, before code is read. On success list
     * is never null, and is empty when the list key is missing; on any other code list stays null.
     */
    public static DialogReadListData create(Bundle b){
        JSONObject jsonObject = null;
        try {
            jsonObject = NBSJSONObjectInstrumentation.init(b.getString("response"));
        } catch (Exception ignored) {

        }

        if (jsonObject == null) {
            return null;
        }

        DialogReadListData data = new DialogReadListData();
        // Bundle.getInt gives 0 for a missing code, which takes the error branch.
        int code = b.getInt("code");
        data.setCode(code);

        if(code == 200)
        {
            JSONArray json = jsonObject.optJSONArray("list");
            ArrayList<DialogReadData> list = new ArrayList<>();

            if (json != null) {
                for (int i=0; i<json.length(); i++)
                {
                    DialogReadData dialogData = DialogReadData.create(json.optJSONObject(i));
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
