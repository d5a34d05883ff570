/*
 * Formatting helpers that build a meeting time range from Unix seconds and pick a default avatar
 * drawable from a name, the same one for the same name.
 */
package com.cydelix.tangmeeting.util;

import android.content.Context;

import com.cydelix.tangmeeting.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {
    private static final int[] AVATARS = {
            R.drawable.gnet_avatar_blue, R.drawable.gnet_avatar_green,
            R.drawable.gnet_avatar_orange, R.drawable.gnet_avatar_purple
    };

    /**
     * 会议时间，如 "2017-06-01 14:00-15:00"；跨天时结束时间也带日期。参数为秒
     */
    public static String getMeetingTimeString(Context context, long startTimeUnix, long endTimeUnix) {
        // Seconds are multiplied by 1000 for Date, and both formats use the device's default time
        // zone.
        Date start = new Date(startTimeUnix * 1000);
        Date end = new Date(endTimeUnix * 1000);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // If the end falls on the same date only its time is appended, as in "14:00-15:00"; if it
        // ends on a later date, the end date is shown too, as in "14:00-2017-06-02 09:00".
        String endStr = day.format(start).equals(day.format(end)) ? time.format(end) : day.format(end) + " " + time.format(end);
        return day.format(start) + " " + time.format(start) + "-" + endStr;
    }

    /**
     * 按名字选一个默认头像，同一名字总是同一个
     */
    public static int getRandomAvatarRef(String name) {
        int hash = name != null ? name.hashCode() : 0;
        // Masking the sign bit keeps the index non-negative for negative hash codes; a null name
        // uses hash 0 and so always gets the first avatar.
        return AVATARS[(hash & 0x7fffffff) % AVATARS.length];
    }
}
