/*
 * Parses the account-info reply, which arrives in a Bundle as a JSON string plus an integer status
 * code. create fills the profile fields on status 200 and only the error code and message
 * otherwise; the other members are plain accessors.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;

public class AccountInfoData {

    private static final String KEY_ERRORCODE = "error_code";
    private static final String KEY_ERRORMSG = "error_msg";
    private static final String KEY_MEMBER_ID = "member_id";
    private static final String KEY_EMAIL = "member_email";
    private static final String KEY_MEMBER_NAME = "member_name";
    private static final String KEY_PHOTOURL = "avatar";
    private static final String KEY_MEMBER_PHONE = "member_phone";
    private static final String KEY_FAVOURITE_NAME = "favorite_names";
    private static final String KEY_YUNKU_COUNT = "yunku_count";
    private static final String KEY_PRODUCT_ID = "product_id";
    private static final String KEY_PRODUCT_NAME = "product_name";
    private static final String KEY_PROPERTY = "property";
    private static final String KEY_EDIT_PASSWORD = "edit_password";

    private int code;

    private int error_code;
    private String error_msg;
    /**
     * -1 survives only on the error path, because on success optInt returns 0 for a missing
     * member_id.
     */
    private int memberId = -1;
    private String email;
    private String memberName;
    private String photourl;
    private String memberPhone;
    private ArrayList<String> favourList;
    private int yunkuCount;
    private int productId;
    private String productName;
    private boolean isEditPassword = false;

    /**
     * Returns null when "response" is absent or not a JSON object, since the exception is
     * swallowed and jsonRoot stays null; otherwise code is the Bundle's "code", or 0 if that key
     * is absent.
     */
    public static AccountInfoData create(Bundle b) {
        JSONObject jsonRoot = null;
        try {
            jsonRoot = new JSONObject(b.getString("response"));
        } catch (Exception e) {
        }

        if (jsonRoot == null) {
            return null;
        }

        AccountInfoData data = new AccountInfoData();
        int code = b.getInt("code");
        data.setCode(code);
        if (code == 200) {
            data.setMemberId(jsonRoot.optInt(KEY_MEMBER_ID));
            data.setEmail(jsonRoot.optString(KEY_EMAIL));
            data.setMemberName(jsonRoot.optString(KEY_MEMBER_NAME));
            data.setMemberId(jsonRoot.optInt(KEY_MEMBER_ID));
            data.setPhotourl(jsonRoot.optString(KEY_PHOTOURL));
            data.setMemberPhone(jsonRoot.optString(KEY_MEMBER_PHONE));
            data.setYunkuCount(jsonRoot.optInt(KEY_YUNKU_COUNT));
            data.setProductId(jsonRoot.optInt(KEY_PRODUCT_ID));
            data.setProductName(jsonRoot.optString(KEY_PRODUCT_NAME));
            // favorite_names is an object keyed "1", "2", and so on. The loop reads keys 1 through
            // its key count, so {"1":"A","2":"B"} gives [A, B], while {"1":"A","3":"C"} gives [A,
            // ""]: "2" is missing and "3" is never read.
            JSONObject favour = jsonRoot.optJSONObject(KEY_FAVOURITE_NAME);
            ArrayList<String> lists = new ArrayList<>();
            if (favour != null) {
                for(int i = 0; i < favour.length();i++){
                    lists.add(favour.optString(""+(i+1)));
                }
            }
            // On success the list is non-null but possibly empty; on failure favourList stays
            // null.
            data.setFavourList(lists);
            JSONObject property = jsonRoot.optJSONObject(KEY_PROPERTY);
            if (property != null) {
                // Only an edit_password of exactly 1 sets the flag; a missing property object or
                // any other value leaves it false.
                data.setEditPassword(property.optInt(KEY_EDIT_PASSWORD) == 1 ? true : false);
            }
        } else {
            // On failure only the error fields are filled, so getMemberId returns -1 and the
            // string fields stay null.
            data.setErrnoCode(jsonRoot.optInt(KEY_ERRORCODE));
            data.setErrnoMsg(jsonRoot.optString(KEY_ERRORMSG));
        }
        return data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getErrnoCode() {
        return error_code;
    }

    public void setErrnoCode(int errno_code) {
        this.error_code = errno_code;
    }

    public String getErrorMsg() {
        return error_msg;
    }

    public void setErrnoMsg(String errno_msg) {
        this.error_msg = errno_msg;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getPhotourl() {
        return photourl;
    }

    public void setPhotourl(String photourl) {
        this.photourl = photourl;
    }

    public String getMemberPhone() {
        return memberPhone;
    }

    public void setMemberPhone(String memberPhone) {
        this.memberPhone = memberPhone;
    }

    public ArrayList<String> getFavourList() {
        return favourList;
    }

    public void setFavourList(ArrayList<String> favourList) {
        this.favourList = favourList;
    }

    public int getYunkuCount() {
        return yunkuCount;
    }

    public void setYunkuCount(int yunkuCount) {
        this.yunkuCount = yunkuCount;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public boolean isEditPassword() {
        return isEditPassword;
    }

    public void setEditPassword(boolean editPassword) {
        isEditPassword = editPassword;
    }
}
