/*
 * Logs the results of entering and joining a meeting at info level; the two constants are the
 * result codes for success and cancel.
 */
package com.cydelix.tangmeeting.util;

import android.util.Log;

/**
 * 入会过程的统计，写入日志
 */
public class StatUtil {
    private static final String TAG = "StatUtil";

    public static final int RS_JOINCONF_SUCCESS = 0;
    public static final int RS_JOINCONF_CANCEL = 1;

    public static void trackEnterMeetingEventEnd(int result) {
        Log.i(TAG, "enter meeting end, result = " + result);
    }

    public static void trackJoinMeetingEventEnd(int result, String reason) {
        Log.i(TAG, "join meeting end, result = " + result + ", reason = " + reason);
    }
}
