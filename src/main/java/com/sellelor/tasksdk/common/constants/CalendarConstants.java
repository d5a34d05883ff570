package com.sellelor.tasksdk.common.constants;

/**
 * 日程相关常量
 */
public class CalendarConstants {

    /**
     * 周重复规则的星期代码，顺序与R.array.week一致
     */
    public static final String[] WEEK_NO = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /**
     * 英文日期序数后缀，按日期本身取下标（0不用）
     */
    public static final String[] MONTH_NO = {"", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "th", "th",
            "th", "th", "th", "th", "th", "th", "th", "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "st"};
}
