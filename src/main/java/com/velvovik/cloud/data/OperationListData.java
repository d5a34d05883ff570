/*
 * Turns a response Bundle into a list of FileOperationData; the Bundle holds a "code" status and a
 * "response" JSON body. On status 200 the list comes from the "results" array. Any other status
 * fills the error code and message instead, and the list stays null.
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
public class OperationListData extends BaseData {
    private ArrayList<FileOperationData> list;

    /**
     * Returns null when the bundle or its "response" text cannot be read or parsed. The exception
     * is printed and then swallowed.
     */
    public static OperationListData create(Bundle responseBundle) {
        OperationListData data = new OperationListData();
        JSONObject jsonObject = null;

        try {
            jsonObject = NBSJSONObjectInstrumentation.init(responseBundle.getString("response"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonObject == null) {
            data = null;
        } else {
            int code = responseBundle.getInt("code");
            data.setCode(code);

            if (code == 200) {
                // A missing "results" array still yields an empty list. Elements that
                // FileOperationData.create turns into null are skipped.
                JSONArray jsonArray = jsonObject.optJSONArray("results");
                ArrayList<FileOperationData> list = new ArrayList();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        FileOperationData sdtData = FileOperationData.create(jsonArray.optJSONObject(i));
                        if (sdtData != null) {
                            list.add(sdtData);
                        }
                    }
                }

                data.setList(list);

            } else {
                data.setErrorCode(jsonObject.optInt("error_code"));
                data.setErrorMsg(jsonObject.optString("error_msg"));
                return data;
            }
        }

        return data;
    }

    public ArrayList<FileOperationData> getList() {
        return list;
    }

    public void setList(ArrayList<FileOperationData> list) {
        this.list = list;
    }
}
