/*
 * Holds one group's binding to an org and mount, with its role, add time, path, name and count. It
 * can be built from a single JSON object, as RelativeGroupListData does for each list element. It
 * can also be built from a whole response Bundle, where the same fields sit at the top level of
 * the body beside the status handling inherited from BaseData.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONObject;

@NBSInstrumented
public class RelativeGroupData extends BaseData {
    private int orgId;
    private int mountId;
    private int entId;
    private int groupId;
    private int roleId;
    private long addtime;
    private int count;
    private String path;
    private String name;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public long getAddtime() {
        return addtime;
    }

    public void setAddtime(long addtime) {
        this.addtime = addtime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Null input gives null. Missing keys fall back to 0, 0L or an empty string. This variant is
     * the only one that fills name.
     */
    public static RelativeGroupData create(JSONObject jsonObject) {
        RelativeGroupData data;
        if (jsonObject == null) {
            data = null;
        } else {
            data = new RelativeGroupData();
            data.setOrgId(jsonObject.optInt("org_id"));
            data.setMountId(jsonObject.optInt("mount_id"));
            data.setEntId(jsonObject.optInt("ent_id"));
            data.setGroupId(jsonObject.optInt("group_id"));
            data.setRoleId(jsonObject.optInt("role_id"));
            // addtime is read as a long, unlike the int ids, so values beyond the int range are
            // kept.
            data.setAddtime(jsonObject.optLong("addtime"));
            data.setPath(jsonObject.optString("path"));
            data.setName(jsonObject.optString("name"));
            data.setCount(jsonObject.optInt("count"));
        }
        return data;
    }

    /**
     * Parses the "response" string and returns null if it cannot be parsed. On status 200 it reads
     * the same fields as the JSON variant, except name, which stays null. Otherwise only the error
     * code and message are filled, and every group field keeps its default.
     */
    public static RelativeGroupData create(Bundle responseBundle) {
        RelativeGroupData data;
        JSONObject jsonObject = null;
        try {
            jsonObject = NBSJSONObjectInstrumentation.init(responseBundle.getString("response"));
        } catch (Exception e) {
        }
        if (jsonObject == null) {
            data = null;
        } else {
            data = new RelativeGroupData();
            int code = responseBundle.getInt("code");
            data.setCode(code);

            if (code == 200) {
                data.setOrgId(jsonObject.optInt("org_id"));
                data.setMountId(jsonObject.optInt("mount_id"));
                data.setEntId(jsonObject.optInt("ent_id"));
                data.setGroupId(jsonObject.optInt("group_id"));
                data.setRoleId(jsonObject.optInt("role_id"));
                data.setAddtime(jsonObject.optLong("addtime"));
                data.setPath(jsonObject.optString("path"));
                data.setCount(jsonObject.optInt("count"));

            } else {
                data.setErrorCode(jsonObject.optInt("error_code"));
                data.setErrorMsg(jsonObject.optString("error_msg"));
            }


        }

        return data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
