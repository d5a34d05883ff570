/*
 * Holds one device record parsed from a server JSON object by create, with plain accessors over
 * each parsed value. Its three boolean flags come from integer fields that are set only when equal
 * to 1.
 */
package com.velvovik.cloud.data;

import com.velvovik.library.data.BaseData;

import org.json.JSONObject;

public class DeviceData extends BaseData {

    private int deviceId;
    /**
     * isCurrentDevice, allowEdit and allowDelete are true only when their JSON integer is exactly
     * 1.
     */
    private boolean isCurrentDevice;
    private String osName;
    private String osVersion;
    private boolean allowEdit;
    private String lastActivity;
    /**
     * The raw integer from the "state" key, stored unchanged.
     */
    private int state;
    private boolean allowDelete;

    /**
     * deviceName and device come from two separate keys, "device_name" and "device", and are
     * stored independently.
     */
    private String deviceName;
    private String device;

    /**
     * Returns null for null input. Missing keys fall back to optInt and optString defaults: 0 for
     * ids and state, empty string for text, and false for every flag.
     */
    public static DeviceData create(JSONObject jsonObj) {
        DeviceData data = null;
        if (jsonObj == null) {
            data = null;
        } else {
            data = new DeviceData();

            data.setDeviceId(jsonObj.optInt("device_id"));
            // Any value other than 1, such as 2 or a missing key read as 0, gives false.
            data.setIsCurrentDevice(jsonObj.optInt("is_current_device") == 1);
            data.setOsName(jsonObj.optString("os_name"));
            data.setOsVersion(jsonObj.optString("os_version"));
            data.setLastActivity(jsonObj.optString("last_activity"));
            data.setAllowEdit(jsonObj.optInt("allow_edit") == 1);
            data.setAllowDelete(jsonObj.optInt("allow_delete") == 1);
            data.setState(jsonObj.optInt("state"));
            data.setDeviceName(jsonObj.optString("device_name"));
            data.setDevice(jsonObj.optString("device"));
        }
        return data;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isCurrentDevice() {
        return isCurrentDevice;
    }

    public void setIsCurrentDevice(boolean isCurrentDevice) {
        this.isCurrentDevice = isCurrentDevice;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public boolean isAllowEdit() {
        return allowEdit;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    public String getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(String lastActivity) {
        this.lastActivity = lastActivity;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isAllowDelete() {
        return allowDelete;
    }

    public void setAllowDelete(boolean allowDelete) {
        this.allowDelete = allowDelete;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    public String getDevice(){
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }
}
