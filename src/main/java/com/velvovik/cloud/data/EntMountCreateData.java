/*
 * A storage point where the member may create libraries, with how many and its name; the id comes
 * from the caller, not from the JSON.
 */
package com.velvovik.cloud.data;

import org.json.JSONObject;

/**
 * 企业中成员可创建的库：存储点 id 与可创建数量
 */
public class EntMountCreateData {

    private int id;
    private int count;
    private String name;

    /**
     * A null object yields null; a missing count reads as 0.
     */
    public static EntMountCreateData create(JSONObject json, int id) {
        if (json == null) {
            return null;
        }
        EntMountCreateData data = new EntMountCreateData();
        data.id = id;
        data.count = json.optInt("count");
        data.name = json.optString("name");
        return data;
    }

    public int getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }
}
