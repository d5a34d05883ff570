/*
 * Holds one failed entry from a batch member-add response. create returns null for a null object,
 * and any missing key becomes 0 or an empty string through optInt and optString, so a zero member
 * id can mean the key was absent.
 */
package com.velvovik.cloud.data;

import org.json.JSONObject;

/**
 * 批量添加成员时失败的一项
 */
public class ErrorMemberData {

    private int memberId;
    private String outId;
    private int errorCode;
    private String errorMsg;

    public static ErrorMemberData create(JSONObject json) {
        if (json == null) {
            return null;
        }
        ErrorMemberData data = new ErrorMemberData();
        data.memberId = json.optInt("member_id");
        data.outId = json.optString("out_id");
        data.errorCode = json.optInt("error_code");
        data.errorMsg = json.optString("error_msg");
        return data;
    }

    public int getMemberId() {
        return memberId;
    }

    public String getOutId() {
        return outId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
