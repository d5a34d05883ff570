/*
 * Turns a response Bundle into a list of devices, where the Bundle holds an HTTP status under
 * "code" and a JSON body under "response". create parses the body and records the code. On 200 it
 * fills the list from the "devices" array; on any other code the list is empty. If the body cannot
 * be parsed, the result is null instead of an object.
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
public class DeviceListData extends BaseData {

    public static final String KEY_DEVICES = "devices";

    private ArrayList<DeviceData> list;

    /**
     * Callers must null-check the result. Whenever an object is returned, its list is set,
     * possibly empty, and a missing "devices" key also leaves it empty.
     */
    public static DeviceListData create(Bundle b) {
        DeviceListData data = new DeviceListData();
        JSONObject json = null;
        String response = b.getString("response");
        try {
            json = NBSJSONObjectInstrumentation.init(response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (json == null) {
            data = null;
        } else {
            int code = b.getInt("code");
            data.setCode(code);
            if (code == 200) {
                JSONArray jsonArray = json.optJSONArray(KEY_DEVICES);
                DeviceData deviceData;
                ArrayList<DeviceData> list = new ArrayList<>();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        deviceData = DeviceData.create(jsonArray.optJSONObject(i));
                        // Entries that DeviceData.create rejects are dropped, so the list can be
                        // shorter than the JSON array.
                        if (deviceData != null) {
                            list.add(deviceData);
                        }
                    }
                }

                data.setList(list);
            } else {
                data.setList(new ArrayList<DeviceData>());
            }
        }
        return data;
    }

    public ArrayList<DeviceData> getList() {
        return list;
    }

    public void setList(ArrayList<DeviceData> list) {
        this.list = list;
    }
}
