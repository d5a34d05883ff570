// Stands in for the APM agent's (com.networkbench) JSONObject hooks; plain JSONObject calls.
package com.networkbench.agent.impl.instrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class NBSJSONObjectInstrumentation {

    public static JSONObject init(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static String toString(JSONObject object) {
        return object.toString();
    }
}
