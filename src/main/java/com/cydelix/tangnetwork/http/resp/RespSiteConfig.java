/*
 * Reads a single siteId from a JSON reply. parseJsonString deserializes the text with Gson into a
 * RespSiteConfig, and getSiteId returns the value, or null when the reply has no siteId key.
 */
package com.cydelix.tangnetwork.http.resp;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import org.json.JSONException;

@NBSInstrumented
public class RespSiteConfig {
    private String siteId;

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    /**
     * Gson ignores every other key in the reply.
     */
    public static RespSiteConfig parseJsonString(String jsonString) throws JSONException {
        RespSiteConfig returnData = null;
        Gson gson = new Gson();
        returnData = !(gson instanceof Gson) ? gson.fromJson(jsonString, RespSiteConfig.class) : NBSGsonInstrumentation.fromJson((Gson) gson, jsonString, RespSiteConfig.class);
        return returnData;
    }
}
