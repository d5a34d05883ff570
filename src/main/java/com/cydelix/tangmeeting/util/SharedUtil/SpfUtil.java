/*
 * Stores the current meeting's MeetingInfoResp as JSON under a single key in a private preferences
 * file, through one lazily created instance. The getter parses the JSON back with Gson and falls
 * back to a new empty MeetingInfoResp, so callers never receive null.
 */
package com.cydelix.tangmeeting.util.SharedUtil;

import android.content.Context;
import android.content.SharedPreferences;

import com.cydelix.net.http.resp.bean.MeetingInfoResp;
import com.google.gson.Gson;

/**
 * 保存当前会议信息
 */
public class SpfUtil {
    private static final String FILE_NAME = "gnet_meeting_info";
    private static final String KEY_MEETING_INFO = "meeting_info";
    private static SpfUtil instance;
    private final SharedPreferences sp;

    private SpfUtil(Context context) {
        // The application context is used, so the shared instance does not keep alive the activity
        // that first requested it.
        sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SpfUtil getInstance(Context context) {
        if (instance == null) {
            instance = new SpfUtil(context);
        }
        return instance;
    }

    public void setMeetingInfoData(MeetingInfoResp data) {
        // Passing null stores a null string, which removes the key; apply writes to disk in the
        // background.
        sp.edit().putString(KEY_MEETING_INFO, data != null ? new Gson().toJson(data) : null).apply();
    }

    /**
     * 没有保存时返回空的会议信息
     */
    public MeetingInfoResp getMeetingInfoData() {
        String json = sp.getString(KEY_MEETING_INFO, null);
        MeetingInfoResp data = null;
        if (json != null) {
            data = new Gson().fromJson(json, MeetingInfoResp.class);
        }
        // A missing key or JSON that parses to null both yield a fresh empty object.
        return data != null ? data : new MeetingInfoResp();
    }
}
