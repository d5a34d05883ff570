/*
 * Parses the attendee list of a temporary conference: the response status is checked through
 * HttpErrorCode, and on success each element of result.attendeeList is parsed into a RespAttendee
 * and appended to attendeeList. The conference id is supplied at construction and only returned,
 * not used in parsing.
 */
package com.cydelix.tangnetwork.callbackBean;

import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.cydelix.tangnetwork.http.HttpErrorCode;
import com.cydelix.tangnetwork.http.resp.RespAttendee;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * [获取临时会议被邀请的人信息]
 */
@NBSInstrumented
public class CbGetConfInviteeInfo extends CbHttpBase {
    public static final String tag = "CbGetConfInviteeInfo";
    private List<RespAttendee> attendeeList = new LinkedList<RespAttendee>();

    private String tmpConfId;

    public CbGetConfInviteeInfo(String tmpConfId) {
        this.tmpConfId = tmpConfId;
    }

    public String getTmpConfId() {
        return tmpConfId;
    }

    public List<RespAttendee> getAttendeeList() {
        return attendeeList;
    }

    @Override
    public void onGetResponseString(String responseString) throws Exception {
        // Cleared first so a repeated parse on the same bean does not keep attendees from an
        // earlier response, and a failed status leaves the list empty.
        attendeeList.clear();
        JSONObject json = NBSJSONObjectInstrumentation.init(responseString);
        int status = json.getInt("status");
        if (!HttpErrorCode.isSuccess(status)) {
            initError(status);
        } else {
            JSONObject jsonResult = json.getJSONObject("result");
            if (null == jsonResult) {
                CLogCatAdapter.e("CbGetConfInviteeInfo", "null==jsonResult");
                initError(1002);
            } else {

                // A missing attendeeList key throws JSONException out of this method rather than
                // recording an error code.
                JSONArray jsArrayAttendeeList = jsonResult.getJSONArray("attendeeList");
                for (int i = 0; i < jsArrayAttendeeList.length(); i++) {
                    RespAttendee attendee = RespAttendee.parseJsonString(jsArrayAttendeeList.getString(i));
                    attendeeList.add(attendee);
                }

            }
        }

    }

}
