/*
 * Parses a list response bundle into CompareMount entries, passing each element of the "list"
 * array to CompareMount.create(JSONObject).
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
public class CompareMountList extends BaseData {
    public static final String KEY_LIST = "list";

    private ArrayList<CompareMount> list;

    /**
     * Returns null when the "response" string cannot be parsed. Otherwise the list is never null:
     * it is filled for code 200 and empty for any other code, including a missing code, which
     * reads as 0.
     */
    public static CompareMountList create(Bundle o) {
        CompareMountList mountList = new CompareMountList();

        JSONObject jsonObj = null;
        try {
            jsonObj = NBSJSONObjectInstrumentation.init(o.getString("response"));
        } catch (Exception e) {
        }

        if (jsonObj == null) {
            mountList = null;
        } else {
            int code = o.getInt("code");
            mountList.setCode(code);
            if (code == 200) {
                // A missing "list" key gives an empty list. An element that is not an object makes
                // CompareMount.create return null and is skipped, so the result can be shorter
                // than the array.
                JSONArray jsonArray = jsonObj.optJSONArray(KEY_LIST);
                ArrayList<CompareMount> mounts = new ArrayList<CompareMount>();
                if (null != jsonArray) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        CompareMount mount = CompareMount.create(jsonArray.optJSONObject(i));
                        if (mount != null) {
                            mounts.add(mount);
                        }
                    }
                }
                mountList.setList(mounts);
            } else {
                mountList.setList(new ArrayList<CompareMount>());
            }
        }
        return mountList;
    }

    public ArrayList<CompareMount> getList() {
        return list;
    }

    public void setList(final ArrayList<CompareMount> list) {
        this.list = list;
    }
}
