/*
 * Builds a result from a network reply stored in a Bundle, with the JSON text under "response" and
 * the status under "code". A status of 200 fills the mount id, full path, dir, action and, when
 * present, a PropertyData built from the "permission" string array. Any other status keeps only
 * error_code and error_msg from the same JSON. The getters return the parsed values.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 文件或文件夹的位置与当前用户对它的权限
 */
public class RedirectData extends BaseData {

    private int mountId;
    private String fullPath;
    private int dir;
    private int action;
    private PropertyData propertyData;

    public static RedirectData create(Bundle bundle) {
        JSONObject json = null;
        try {
            // A missing or malformed response string leaves json null, so create returns null
            // rather than a half-filled object.
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (json == null) {
            return null;
        }
        RedirectData data = new RedirectData();
        int code = bundle.getInt("code");
        data.setCode(code);
        if (code == 200) {
            data.mountId = json.optInt("mount_id");
            data.fullPath = json.optString("fullpath");
            data.dir = json.optInt("dir");
            data.action = json.optInt("action");
            JSONArray permissions = json.optJSONArray("permission");
            // Without a "permission" array, propertyData stays null, so callers of getPropertyData
            // must handle null.
            if (permissions != null) {
                ArrayList<String> list = new ArrayList<String>();
                for (int i = 0; i < permissions.length(); i++) {
                    list.add(permissions.optString(i));
                }
                data.propertyData = PropertyData.generatePropertyData(list);
            }
        } else {
            data.setErrorCode(json.optInt("error_code"));
            data.setErrorMsg(json.optString("error_msg"));
        }
        return data;
    }

    public int getMountId() {
        return mountId;
    }

    public String getFullPath() {
        return fullPath;
    }

    public int getDir() {
        return dir;
    }

    public int getAction() {
        return action;
    }

    public PropertyData getPropertyData() {
        return propertyData;
    }
}
