/*
 * Wraps the result of a quit request in three parts: the status code from the Bundle, the orgId
 * the caller passes in, and, on a non-200 status, the server's error code and message.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONObject;

@NBSInstrumented
public class QuitLibData extends BaseData {
    private int orgId;
    private int type;

    public QuitLibData() {
    }

    /**
     * orgId is stored exactly as given, never read from the JSON. An unparsable response makes the
     * method return null, and the exception is dropped without logging.
     */
    public static QuitLibData create(Bundle responseBundle, int orgId) {
        QuitLibData data = new QuitLibData();
        JSONObject jsonObject = null;

        try {
            jsonObject = NBSJSONObjectInstrumentation.init(responseBundle.getString("response"));
        } catch (Exception e) {
        }

        if (jsonObject == null) {
            data = null;
        } else {
            int code = responseBundle.getInt("code");
            data.setCode(code);
            data.setOrgId(orgId);
            if (code != 200) {
                data.setErrorCode(jsonObject.optInt("error_code"));
                data.setErrorMsg(jsonObject.optString("error_msg"));
            }
        }

        return data;
    }

    public int getOrgId() {
        return this.orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }
}
