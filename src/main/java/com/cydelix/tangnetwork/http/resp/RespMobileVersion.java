/*
 * Deserializes a mobile version-check reply with Gson into a RespMobileVersion. Unlike
 * RespBoxVersion, the update details sit under the status key as a StatusBean, while result is
 * kept as an untyped Object. Callers run parseJsonString and then read the force flag, version
 * number and package link from getStatus().
 */
package com.cydelix.tangnetwork.http.resp;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import org.json.JSONException;

@NBSInstrumented
public class RespMobileVersion {

    private StatusBean status;
    /**
     * Because this is declared as Object, Gson fills it with a generic form chosen by the JSON
     * value: a map, list, number, string or boolean. Callers must check the type before using it.
     */
    private Object result;
    private String content_type;

    public StatusBean getStatus() {
        return status;
    }

    public void setStatus(StatusBean status) {
        this.status = status;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    /**
     * Field names match the JSON keys one to one; renaming any of them makes Gson leave that field
     * at false or null.
     */
    public static class StatusBean {

        private boolean force_need_update;
        private String version_number;
        private String downloadpackageurl;

        public boolean isForce_need_update() {
            return force_need_update;
        }

        public void setForce_need_update(boolean force_need_update) {
            this.force_need_update = force_need_update;
        }

        public String getVersion_number() {
            return version_number;
        }

        public void setVersion_number(String version_number) {
            this.version_number = version_number;
        }

        public String getDownloadpackageurl() {
            return downloadpackageurl;
        }

        public void setDownloadpackageurl(String downloadpackageurl) {
            this.downloadpackageurl = downloadpackageurl;
        }
    }

    /**
     * Uses the same always-instrumented Gson path as the other parsers. A missing status key
     * leaves getStatus() null, so callers must check it before reading the bean.
     */
    public static RespMobileVersion parseJsonString(String jsonString) throws JSONException {

        RespMobileVersion returnData = null;

        Gson gson = new Gson();
        returnData = !(gson instanceof Gson) ? gson.fromJson(jsonString, RespMobileVersion.class) : NBSGsonInstrumentation.fromJson((Gson) gson, jsonString, RespMobileVersion.class);

        return returnData;
    }
}
