/*
 * Parses the reply of a file create, rename or upload-registration call into hash, full path,
 * server and state, and copies the JSON error code and message into the BaseData error fields. The
 * Bundle factory parses the response text, returns null if it cannot be parsed, and then overrides
 * the derived code with the bundle's HTTP code.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import org.json.JSONObject;

/**
 * 文件新建、改名、上传登记等操作的返回
 */
public class FileOperationData extends BaseData {

    private String hash;
    private String fullPath;
    private String server;
    private int state;
    private String errnoMsg = "";

    public static FileOperationData create(JSONObject json) {
        if (json == null) {
            return null;
        }
        FileOperationData data = new FileOperationData();
        data.hash = json.optString("hash");
        data.fullPath = json.optString("fullpath");
        data.server = json.optString("server");
        data.state = json.optInt("state");
        int errno = json.optInt("error_code");
        data.setErrorCode(errno);
        data.errnoMsg = json.optString("error_msg");
        data.setErrorMsg(data.errnoMsg);
        // The code is 200 when error_code is 0 or absent, otherwise the error code itself;
        // error_code 5 gives code 5.
        data.setCode(errno == 0 ? 200 : errno);
        return data;
    }

    public static FileOperationData create(Bundle bundle) {
        JSONObject json = null;
        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (json == null) {
            return null;
        }
        FileOperationData data = create(json);
        // The HTTP code from the bundle replaces the code that create(json) derived from
        // error_code.
        data.setCode(bundle.getInt("code"));
        return data;
    }

    public String getHash() {
        return hash;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getServer() {
        return server;
    }

    public int getState() {
        return state;
    }

    public String getErrnoMsg() {
        return errnoMsg;
    }
}
