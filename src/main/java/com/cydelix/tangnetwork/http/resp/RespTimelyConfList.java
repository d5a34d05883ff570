/*
 * Builds a conference list from a JSON reply using org.json. The integer status is copied into the
 * public status field, and when it is 0 each non-empty element of the result array goes through
 * ConfInfo.parseJsonString into confList. A JSONException is caught, so an object is still
 * returned.
 */
package com.cydelix.tangnetwork.http.resp;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.cydelix.tangnetwork.http.resp.bean.ConfInfo;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class RespTimelyConfList {

    public static RespTimelyConfList parseJsonString(String jsonString) {
        RespTimelyConfList data = new RespTimelyConfList();

        try {
            JSONObject obj = NBSJSONObjectInstrumentation.init(jsonString);

            data.status = obj.getInt("status");
            data.confList = new LinkedList<ConfInfo>();

            if (data.status == 0) {
                JSONArray jsonAr = obj.getJSONArray("result");
                // An empty array or a non-zero status leaves confList as an empty list. Empty
                // element strings are skipped, so a result of [a, "", b] yields two entries.
                if (jsonAr != null && jsonAr.length() > 0) {
                    for (int i = 0; i < jsonAr.length(); i++) {
                        String str = jsonAr.getString(i);
                        if (str != null && str.length() > 0) {
                            data.confList.add(ConfInfo.parseJsonString(str));
                        }
                    }
                }
            }

        } catch (JSONException e1) {
            // If the failure came from reading the text or the status key, confList was never
            // created and stays null.
            e1.printStackTrace();
            // marks a response that could not be parsed
            data.status = -2;
        }

        return data;
    }

    public int status = 0;
    public List<ConfInfo> confList;
}
