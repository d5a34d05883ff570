/*
 * Parses a list-of-groups response carried in a Bundle into GroupData items, or wraps a list the
 * caller already has.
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
public class GroupListData extends BaseData {

    public ArrayList<GroupData> list;

    public ArrayList<GroupData> getList() {
        return list;
    }

    public void setList(ArrayList<GroupData> list) {
        this.list = list;
    }

    /**
     * Returns null when the response string cannot be parsed. With code 200 the list is always
     * set, and it is empty when "list" is missing. Other codes leave the list null and carry
     * error_code and error_msg instead.
     */
    public static GroupListData create(Bundle bundle) {
        GroupListData data = null;
        JSONObject json = null;
        try {
            json = NBSJSONObjectInstrumentation.init(bundle.getString("response"));
        } catch (Exception e) {
        }

        if (!(json == null)) {
            data = new GroupListData();
            int code = bundle.getInt("code");
            data.setCode(code);
            if (code == 200) {
                JSONArray array = json.optJSONArray("list");
                GroupData temp;
                ArrayList<GroupData> list = new ArrayList<GroupData>();
                if (array != null) {
                    for (int i = 0, len = array.length(); i < len; i++) {
                        // An element that is not a JSON object reaches GroupData.create as null
                        // and comes back null. These nulls are still added, so code that iterates
                        // the list may meet null entries.
                        temp = GroupData.create(array.optJSONObject(i));
                        list.add(temp);
                    }
                }
                data.setList(list);
            } else {
                data.setErrorCode(json.optInt("error_code"));
                data.setErrorMsg(json.optString("error_msg"));
            }
        }
        return data;
    }

    /**
     * Stores the given list as it is, with no copy and no code set.
     */
    public static GroupListData createFromGroupList(ArrayList<GroupData> list) {
        GroupListData glData = new GroupListData();
        glData.setList(list);
        return glData;
    }
}
