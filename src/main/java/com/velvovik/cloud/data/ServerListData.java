/*
 * Builds a list of ServerData from a response whose body is a top-level JSON array rather than an
 * object.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;

import java.util.ArrayList;

import org.json.JSONArray;

@NBSInstrumented
public class ServerListData extends BaseData {
    private ArrayList<ServerData> serverList;

    public static ServerListData create(Bundle responseBundle) {
        ServerListData data = new ServerListData();
        // The status is read before any parsing and outside the try, so a null bundle throws here
        // instead of yielding null. A non-200 status returns an object with only the code set: no
        // list, and no error code or message.
        int code = responseBundle.getInt("code");
        data.setCode(code);

        if (data.getCode() == 200) {
            JSONArray jsonArray = null;

            try {
                jsonArray = NBSJSONArrayInstrumentation.init(responseBundle.getString("response"));
            } catch (Exception e) {
            }

            if (jsonArray == null) {
                // On status 200, a body that cannot be parsed as an array makes the method return
                // null, even though the code was already recorded.
                data = null;
            } else if (jsonArray != null) {
                ArrayList<ServerData> list = new ArrayList();
                for (int i = 0; i < jsonArray.length(); i++) {
                    ServerData serverData = ServerData.create(jsonArray.optJSONObject(i));
                    // Null results from ServerData.create are skipped, so the list holds only
                    // parsed servers.
                    if (serverData != null) {
                        list.add(serverData);
                    }
                }

                data.setServerList(list);
            } else {
                data.setServerList(new ArrayList<ServerData>());
            }
        }
        return data;
    }


    public ArrayList<ServerData> getServerList() {
        return serverList;
    }

    public void setServerList(ArrayList<ServerData> serverList) {
        this.serverList = serverList;
    }
}
