/*
 * Builds a list of file remarks from a Bundle reply, checking the status before any parsing. A
 * non-200 code returns an object carrying only that code, with list null and no error message. On
 * 200 it never returns null: unparseable JSON gives count 0 and an empty list. Each JSON element
 * goes through FileRemarkData.create, and its null results are skipped.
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
public class FileRemarkListData extends BaseData {

    private int count;
    private ArrayList<FileRemarkData> list;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<FileRemarkData> getList() {
        return list;
    }

    public void setList(ArrayList<FileRemarkData> list) {
        this.list = list;
    }

    public static FileRemarkListData create(Bundle bundle) {
        int code = bundle.getInt("code");
        if (code == 200) {
            JSONObject jsonObject = null;
            try {
                jsonObject = NBSJSONObjectInstrumentation.init(bundle.getString("response"));
            } catch (Exception e) {
            }
            JSONArray jsonArray = null;
            FileRemarkListData data = new FileRemarkListData();
            if (jsonObject != null) {
                data.setCount(jsonObject.optInt("count"));
                jsonArray = jsonObject.optJSONArray("list");
            }
            if (jsonArray != null) {
                ArrayList<FileRemarkData> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    FileRemarkData remark = FileRemarkData.create(jsonArray.optJSONObject(i));
                    if (remark != null) list.add(remark);
                }
                data.setList(list);
            } else {
                data.setList(new ArrayList<FileRemarkData>());
            }
            // The code is set after the list is built. A 200 result therefore reports 200 even
            // when the response text could not be parsed.
            data.setCode(code);
            return data;
        } else {
            FileRemarkListData data = new FileRemarkListData();
            data.setCode(code);
            return data;
        }
    }
}
