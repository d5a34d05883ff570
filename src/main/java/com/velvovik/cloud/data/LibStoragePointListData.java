/*
 * Parses a storage point list response held in a Bundle into LibStoragePointData items, using the
 * status under "code".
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
public class LibStoragePointListData extends BaseData {
    /**
     * create sets this in every parsed case, so it is null only on objects made directly and not
     * yet filled.
     */
    private ArrayList<LibStoragePointData> list;

    public static final String KEY_LIST = "list";

    /**
     * A response that fails to parse prints its stack trace and returns null. Otherwise the list
     * is never null: parsed items for code 200 and an empty list for any other code, with no error
     * code or message recorded.
     */
    public static LibStoragePointListData create(Bundle bundle) {
        LibStoragePointListData data = new LibStoragePointListData();
        JSONObject json = null;
        try {
            json = NBSJSONObjectInstrumentation.init(bundle.getString("response"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (json == null) {
            data = null;
        } else {
            int code = bundle.getInt("code");
            data.setCode(code);

            if (code == 200) {
                JSONArray jsonArray = json.optJSONArray(KEY_LIST);
                LibStoragePointData item;
                ArrayList<LibStoragePointData> list = new ArrayList<LibStoragePointData>();
                // Stops at once when "list" is absent. Non-object elements get null back from
                // LibStoragePointData.create and are skipped.
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    item = LibStoragePointData.create(jsonArray.optJSONObject(i));
                    if (item != null) {
                        list.add(item);
                    }
                }
                data.setList(list);
            } else {
                data.setList(new ArrayList<LibStoragePointData>());
            }
        }
        return data;
    }

    public ArrayList<LibStoragePointData> getList() {
        return list;
    }

    public void setList(ArrayList<LibStoragePointData> list) {
        this.list = list;
    }

}
