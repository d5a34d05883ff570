/*
 * Maps a version-check JSON reply onto plain fields with Gson. parseJsonString builds a fresh Gson
 * and fills a RespBoxVersion whose int status and nested ResultBean mirror the reply's status and
 * result keys. Gson matches keys to field names, so the snake_case names must stay as they are.
 */
package com.cydelix.tangnetwork.http.resp;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import org.json.JSONException;

@NBSInstrumented
public class RespBoxVersion {

    private ResultBean result;
    private int status;
    private String content_type;

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The instanceof test is always true for a newly built Gson, so parsing always goes through
     * the instrumented fromJson wrapper rather than calling Gson directly.
     */
    public static RespBoxVersion parseJsonString(String jsonString) throws JSONException {
        RespBoxVersion returnData = null;
        Gson gson = new Gson();
        returnData = !(gson instanceof Gson) ? gson.fromJson(jsonString, RespBoxVersion.class) : NBSGsonInstrumentation.fromJson((Gson) gson, jsonString, RespBoxVersion.class);
        return returnData;
    }

    /**
     * Holds the update decision. When the result object omits these keys, force_need_update stays
     * false and the two strings stay null.
     */
    public static class ResultBean {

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
}
