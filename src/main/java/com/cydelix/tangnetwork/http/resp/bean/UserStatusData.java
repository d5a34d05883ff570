/*
 * Carries a user's status value, two codes and a temporary user id parsed from JSON.
 * parseJsonString creates a default Gson, maps keys onto the same-named fields and calls
 * decodeUnicode before returning the instance.
 */
package com.cydelix.tangnetwork.http.resp.bean;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 用户状态
 */


@NBSInstrumented
public class UserStatusData {

    private int userStatus;
    /**
     * Unlike in UserInfo, the codes are long here, so a JSON value that is not a whole number
     * fitting in a long makes Gson's parse fail. A missing key leaves 0.
     */
    private long pcode1;
    private long pcode2;
    private String tempUserId;


    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    public String getTempUserId() {
        return tempUserId;
    }

    public void setTempUserId(String newTempID) {
        this.tempUserId = newTempID;
    }

    public long getPcode2() {
        return pcode2;
    }

    public void setPcode2(long code2) {
        this.pcode2 = code2;
    }

    public long getPcode1() {
        return pcode1;
    }

    public void setPcode1(long code1) {
        this.pcode1 = code1;
    }


    public static UserStatusData parseJsonString(String jsonString) {
        Gson myGson = new Gson();
        // parsing goes through the NBS agent's Gson instrumentation
        UserStatusData data = (UserStatusData) NBSGsonInstrumentation.fromJson(myGson, jsonString, UserStatusData.class);
        data.decodeUnicode();
        return data;
    }

    public void decodeUnicode() {
    }
}
