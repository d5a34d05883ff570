/*
 * Callback for the instant meeting list request; after the base status check it parses the full
 * response into RespTimelyConfList.
 */
package com.cydelix.tangnetwork.callbackBean;

import com.cydelix.tangnetwork.http.resp.RespTimelyConfList;

/**
 * [获取即时会议列表]
 */
public class CbGetConfList extends CbHttpBase {
    private RespTimelyConfList mTimelyConfList;

    @Override
    public void onGetResponseString(String responseString) throws Exception {
        super.onGetResponseString(responseString);
        // This parse also runs when the status reports failure; the error state is kept in the
        // base class.
        mTimelyConfList = RespTimelyConfList.parseJsonString(responseString);
    }

    public RespTimelyConfList getTimelyConfList() {
        return mTimelyConfList;
    }
}
