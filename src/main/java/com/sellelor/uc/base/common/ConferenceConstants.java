package com.sellelor.uc.base.common;

/**
 * 会议相关常量
 */
public class ConferenceConstants {

    /**
     * 周重复规则的星期代码，顺序与R.array.week一致
     */
    public static final String[] WEEK_NO = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /**
     * 英文日期序数后缀，按日期本身取下标（0不用）
     */
    public static final String[] MONTH_NO = {"", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "th", "th",
            "th", "th", "th", "th", "th", "th", "th", "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "st"};

    /**
     * 会议时长选项（分钟）
     */
    public static final int[] durationTime = {30, 60, 90, 120, 150, 180, 240, 300, 360, 480};

    /**
     * 会议客户端下载地址
     */
    public static String getTangClientDownloadURL() {
        return Constants.getNginxServerUrl("/client/download/tangclient.apk", true);
    }
}
