/*
 * Parses the response Bundle of a member request into two lists: members from "list" and
 * per-member failures from "error_list". On status 200 both lists are set and neither is null.
 * Other statuses leave both null and fill the error code and message instead. An unparsable body,
 * or a bundle that cannot be read, returns null.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.DebugFlag;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class RelativeMemberListData extends BaseData {
    public static final String KEY_ERROR_LIST = "error_list";

    private static final String TAG = "RelativeMemberListData";
    private ArrayList<RelativeMemberData> list;
    private ArrayList<ErrorMemberData> errList;

    public RelativeMemberListData() {
    }

    public static RelativeMemberListData create(Bundle responseBundle) {
        JSONObject jsonObject = null;
        try {
            jsonObject = NBSJSONObjectInstrumentation.init(responseBundle.getString("response"));
        } catch (Exception e) {
        }
        RelativeMemberListData data;
        if (jsonObject == null) {
            data = null;
        } else {
            data = new RelativeMemberListData();

            int code = responseBundle.getInt("code");
            data.setCode(code);

            if (code == 200) {
                JSONArray jsonArray = jsonObject.optJSONArray("list");
                ArrayList<RelativeMemberData> list = new ArrayList();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        RelativeMemberData dialogData = RelativeMemberData.create(jsonArray.optJSONObject(i));
                        // Entries are added without a null check, so a non-object element in
                        // "list" becomes a null item.
                        list.add(dialogData);
                    }
                }
                data.setList(list);

                JSONArray jsonError = null;

                try {
                    // getJSONArray throws when the key is missing or is not an array. The
                    // exception is only logged, and the else branch below then sets an empty error
                    // list.
                    jsonError = jsonObject.getJSONArray(KEY_ERROR_LIST);
                } catch (JSONException e) {
                    DebugFlag.logException(TAG, "json parse exception:" + e.getMessage());
                }

                if (jsonError != null) {
                    ArrayList<ErrorMemberData> errList = new ArrayList<>();

                    for (int i = 0; i < jsonError.length(); i++) {
                        ErrorMemberData errSdtData = ErrorMemberData.create(jsonError.optJSONObject(i));
                        // Unlike the member list, null results from ErrorMemberData.create are
                        // dropped here.
                        if (errSdtData != null) {
                            errList.add(errSdtData);
                        }
                    }

                    data.setErrList(errList);
                } else {
                    data.setErrList(new ArrayList<ErrorMemberData>());
                }
            } else {
                data.setErrorCode(jsonObject.optInt("error_code"));
                data.setErrorMsg(jsonObject.optString("error_msg"));
            }
        }
        return data;
    }

    public ArrayList<RelativeMemberData> getList() {
        return list;
    }

    public void setList(ArrayList<RelativeMemberData> list) {
        this.list = list;
    }

    public ArrayList<ErrorMemberData> getErrList() {
        return errList;
    }

    public void setErrList(ArrayList<ErrorMemberData> errList) {
        this.errList = errList;
    }

}
