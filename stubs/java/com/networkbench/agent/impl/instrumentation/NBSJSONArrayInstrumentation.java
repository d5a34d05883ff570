// Stands in for the APM agent's (com.networkbench) JSONArray hooks; plain JSONArray calls.
package com.networkbench.agent.impl.instrumentation;

import org.json.JSONArray;
import org.json.JSONException;

public class NBSJSONArrayInstrumentation {

    public static JSONArray init(String json) throws JSONException {
        return new JSONArray(json);
    }

    public static String toString(JSONArray array) {
        return array.toString();
    }
}
