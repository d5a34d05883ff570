/*
 * Converts Gregorian dates to Chinese lunar year, month and day with
 * android.icu.util.ChineseCalendar on API 24 and above, and looks up festival names in two fixed
 * maps keyed by zero-padded MMdd strings. The month and day that calElement returns, zero-padded
 * into MMdd, are the key form that chinaDateSearch expects.
 */
package com.sellelor.uc.base.util;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * 农历换算与节日查询
 */
public class ChinaCalendarUtil {

    // 公历节日，键为MMdd
    private static final Map<String, String> SOLAR_HOLIDAYS = new HashMap<String, String>();
    // 农历节日，键为农历MMdd
    private static final Map<String, String> LUNAR_HOLIDAYS = new HashMap<String, String>();

    static {
        SOLAR_HOLIDAYS.put("0101", "元旦");
        SOLAR_HOLIDAYS.put("0214", "情人节");
        SOLAR_HOLIDAYS.put("0308", "妇女节");
        SOLAR_HOLIDAYS.put("0312", "植树节");
        SOLAR_HOLIDAYS.put("0501", "劳动节");
        SOLAR_HOLIDAYS.put("0504", "青年节");
        SOLAR_HOLIDAYS.put("0601", "儿童节");
        SOLAR_HOLIDAYS.put("0701", "建党节");
        SOLAR_HOLIDAYS.put("0801", "建军节");
        SOLAR_HOLIDAYS.put("0910", "教师节");
        SOLAR_HOLIDAYS.put("1001", "国庆节");
        SOLAR_HOLIDAYS.put("1225", "圣诞节");

        LUNAR_HOLIDAYS.put("0101", "春节");
        LUNAR_HOLIDAYS.put("0115", "元宵节");
        LUNAR_HOLIDAYS.put("0505", "端午节");
        LUNAR_HOLIDAYS.put("0707", "七夕");
        LUNAR_HOLIDAYS.put("0815", "中秋节");
        LUNAR_HOLIDAYS.put("0909", "重阳节");
        LUNAR_HOLIDAYS.put("1208", "腊八节");
    }

    /**
     * 公历节日，没有时返回null
     */
    public static String search(String monthDay) {
        // Matching is an exact string lookup, so the key must be zero-padded: "0501" finds an
        // entry but "501" returns null.
        return SOLAR_HOLIDAYS.get(monthDay);
    }

    /**
     * 农历节日，没有时返回null
     */
    public static String chinaDateSearch(String lunarMonthDay) {
        // Keys use lunar month and day, such as "0815", taken from calElement's result[1] and
        // result[2].
        return LUNAR_HOLIDAYS.get(lunarMonthDay);
    }

    /**
     * 公历日期换算农历，返回{农历年, 农历月, 农历日}，无法换算时月、日为0
     */
    public static long[] calElement(int year, int month, int day) {
        // Starts as {year, 0, 0}, so below API 24 the caller gets the Gregorian year back with
        // month and day 0.
        long[] result = new long[]{year, 0, 0};
        if (Build.VERSION.SDK_INT >= 24) {
            java.util.Calendar solar = java.util.Calendar.getInstance();
            // clear() resets the milliseconds and any other unset fields, and month - 1 converts
            // to Calendar's zero-based months; noon keeps the instant away from both day
            // boundaries.
            solar.clear();
            solar.set(year, month - 1, day, 12, 0, 0);
            android.icu.util.ChineseCalendar lunar = new android.icu.util.ChineseCalendar(solar.getTime());
            // The same Gregorian year's July 1 serves as a reference, and the lunar year is
            // derived as an offset from it: a date whose lunar extended year is one lower than
            // July's yields year - 1, and otherwise it yields year.
            solar.set(year, java.util.Calendar.JULY, 1, 12, 0, 0);
            int refYear = new android.icu.util.ChineseCalendar(solar.getTime())
                    .get(android.icu.util.ChineseCalendar.EXTENDED_YEAR);
            result[0] = year + lunar.get(android.icu.util.ChineseCalendar.EXTENDED_YEAR) - refYear;
            // ChineseCalendar.MONTH is zero-based, so 1 is added to match the MMdd keys.
            result[1] = lunar.get(android.icu.util.ChineseCalendar.MONTH) + 1;
            result[2] = lunar.get(android.icu.util.ChineseCalendar.DAY_OF_MONTH);
        }
        return result;
    }
}
