/*
 * Parses a response held in a Bundle into a list of LibLogoData items, with the status taken from
 * the bundle's "code".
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
public class LibLogoListData extends BaseData {
    private ArrayList<LibLogoData> list;

    public static final String KEY_LIST = "list";

    /**
     * Returns null only when the response does not parse, after printing the stack trace. Every
     * other case sets a non-null list: parsed items for code 200 and an empty list for any other
     * code. Unlike the group and history parsers, it records no error code or message.
     */
    public static LibLogoListData create(Bundle bundle) {
        LibLogoListData data = new LibLogoListData();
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
                LibLogoData item;
                ArrayList<LibLogoData> list = new ArrayList<LibLogoData>();
                // A missing "list" array ends the loop at once, and null items from non-object
                // elements are skipped.
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    item = LibLogoData.create(jsonArray.optJSONObject(i));
                    if (item != null) {
                        list.add(item);
                    }
                }
                data.setList(list);
            } else {
                data.setList(new ArrayList<LibLogoData>());
            }
        }
        return data;
    }

    public ArrayList<LibLogoData> getList() {
        return list;
    }

    public void setList(ArrayList<LibLogoData> list) {
        this.list = list;
    }

}
