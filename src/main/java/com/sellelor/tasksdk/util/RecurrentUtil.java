/*
 * Turns a RecurrentRule into readable, localized repetition text. parseRecurrentTypeFromProp maps
 * the rule's frequency string and day lists to a numeric type: 0 daily, 1 weekly, 2 monthly by
 * date, 3 monthly by weekday. Entry points that take a rule write that type back into the rule. A
 * per-type method then fills a string resource with the interval, day names or dates, the start
 * date and the end condition. Helper builders turn weekday codes into names through
 * CalendarConstants.WEEK_NO and the week string array, and turn day numbers into delimited text.
 * The English variants join the last item with " and ", and getRecurrentDescSpannableString also
 * colors the interval and the day list.
 */
package com.sellelor.tasksdk.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.sellelor.base.local.ContextHolder;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.constants.CalendarConstants;
import com.sellelor.tasksdk.core.entity.RecurrentRule;

/**
 * 重复信息描述相关工具类
 */

public class RecurrentUtil {

    private final static String TAG = "RecurrentUtil";


    /**
     * Overwrites prop.recurrentType with the value parsed from its frequency and lists before
     * dispatching, so any type stored in the rule earlier is replaced. Branches 4 and 5 also
     * insert prop.month. Unknown types are logged and give an empty string.
     */
    public static String getRecurrentDesc(Context context, RecurrentRule prop) {
        String recurrentDesc = "";
        prop.recurrentType = parseRecurrentTypeFromProp(prop);
        switch (prop.recurrentType) {
            case 0:
                recurrentDesc = getRecurrentDailyDesc(context, prop);
                break;
            case 1:
                recurrentDesc = getRecurrentWeeklyDesc(context, prop);
                break;
            case 2:
                recurrentDesc = getRecurrentMonthlyByDateDesc(context, prop);
                break;
            case 3:
                recurrentDesc = getRecurrentMonthlyByWeekDesc(context, prop);
                break;
            case 4:
                recurrentDesc = getRecurrentYearlyByDateDesc(context, prop);
                break;
            case 5:
                recurrentDesc = getRecurrentYearlyByWeekDesc(context, prop);
                break;
            default:
                LogUtil.w(TAG, "getRecurrentDesc->unknown recurrent type: %s", prop);
                break;
        }

        return recurrentDesc;
    }

    /**
     *
     * @param context
     * @param recurrentType     重复类型（天、周、月）
     * @param frequency         频率
     * @param daynoList         按月重复的话，需要重复的日期列表
     * @param weeknoList        按周重复的话，需要重复的星期几列表
     * @param monthno           按年重复的话，需要重复的月份
     * @param intervalWeek      按星期几重复的时候，需要勾选的周数
     * @param isEn              是否是英文
     * @return
     */
    public static String getRecurrentDesc(Context context, int recurrentType, int frequency, int[] daynoList, String[] weeknoList, int monthno, int intervalWeek, boolean isEn) {
        // Short form without start date or end condition. Only types 0 to 2 produce text; any
        // other type logs a warning and returns an empty string.
        String recurrentDesc = "";
        switch (recurrentType) {
            case 0:
                if(isEn) {
                    if (frequency > 1) {
                        recurrentDesc = context.getString(R.string.conf_period_daily_desc_sub, frequency);
                        // English daily text is made plural by appending "s" to the whole
                        // formatted string, which works only when the formatted text ends with the
                        // unit word; frequency 2 gives the template text plus "s".
                        recurrentDesc = recurrentDesc + "s";
                    } else {
                        recurrentDesc = context.getString(R.string.conf_period_daily_desc_sub, frequency);
                    }
                } else {
                    recurrentDesc = context.getString(R.string.conf_period_daily_desc_sub, frequency);
                }
                break;
            case 1:
                // Weekday names are joined with '、' here in every language, with no final " and ".
                recurrentDesc = context.getString(R.string.conf_period_weekly_desc_sub, frequency, getWeekNameListString(weeknoList, '、'));
                break;
            case 2:
                recurrentDesc = context.getString(R.string.conf_period_monthlybydate_desc_sub, frequency, getMonthDayListString(daynoList, '、'));
                break;
            default:
                LogUtil.w(TAG, "getRecurrentDesc->unknown recurrent recurrentType: %d", recurrentType);
                break;
        }

        return recurrentDesc;
    }

    /**
     * Parses and stores the type on the rule, then passes interval, monthDayList, weekDayList,
     * month and setPos by position, so setPos arrives as intervalWeek.
     */
    public static String getRecurrentFullDesc(Context context, RecurrentRule prop) {
        prop.recurrentType = parseRecurrentTypeFromProp(prop);

        return getRecurrentFullDesc(context, prop.recurrentType, prop.interval, prop.monthDayList, prop.weekDayList, prop.month, prop.setPos);
    }

    public static String getRecurrentDescSpannableString(Context context, RecurrentRule prop, boolean isEn) {
        prop.recurrentType = parseRecurrentTypeFromProp(prop);

        // Goes through the colored builder, but toString drops the color spans, so callers receive
        // plain text only.
        return getRecurrentDescSpannableString(context, prop.recurrentType, prop.interval, prop.monthDayList, prop.weekDayList, prop.month, prop.setPos, isEn).toString();
    }

    /**
     *
     * @param context
     * @param recurrentType     重复类型（天、周、月）
     * @param frequency         频率
     * @param daynoList         按月重复的话，需要重复的日期列表
     * @param weeknoList        按周重复的话，需要重复的星期几列表
     * @param monthno           按年重复的话，需要重复的月份
     * @param intervalWeek      按星期几重复的时候，需要勾选的周数
     * @return
     */
    public static String getRecurrentFullDesc(Context context, int recurrentType, int frequency, int[] daynoList, String[] weeknoList, int monthno, int intervalWeek) {
        // Long form without coloring. The weekly branch uses the English joiner with "、" as
        // separator, so three days read "A、B and C".
        String fullDesc = "";
        switch (recurrentType) {

            case 0:
                fullDesc = context.getString(R.string.conf_period_daily_desc_1, frequency + "");
                break;
            case 1:
                fullDesc = context.getString(R.string.conf_period_weekly_desc_1, frequency + "", getWeekNameListStringEn(weeknoList, "、"));
                break;
            case 2:
                fullDesc = context.getString(R.string.conf_period_monthlybydate_desc_1, frequency + "", getMonthDayListString(daynoList, '、'));
                break;
            default:
                LogUtil.w(TAG, "getRecurrentDesc->unknown recurrent recurrentType: %d", recurrentType);
                break;
        }
        return fullDesc;
    }

    /**
     *
     * @param context
     * @param recurrentType     重复类型（天、周、月）
     * @param frequency         频率
     * @param daynoList         按月重复的话，需要重复的日期列表
     * @param weeknoList        按周重复的话，需要重复的星期几列表
     * @param monthno           按年重复的话，需要重复的月份
     * @param intervalWeek      按星期几重复的时候，需要勾选的周数
     * @return
     */
    public static SpannableString getRecurrentDescSpannableString(Context context, int recurrentType, int frequency, int[] daynoList, String[] weeknoList, int monthno, int intervalWeek, boolean isEn) {
        // Builds the description and colors the frequency number and the day list. The
        // monthly-by-weekday text (type 3) is left unstyled, and unknown types fall through to an
        // empty, unstyled string.
        String fullStr = "";
        switch (recurrentType) {

            case 0:
                if(isEn) {
                    if(frequency > 1) {
                        // String.replace pluralizes every occurrence of "day" in the formatted
                        // text, so frequency 3 yields the plural wording. For frequency 1 or less
                        // an empty string replaces the number, and the English sentence carries no
                        // digit.
                        fullStr = context.getString(R.string.conf_period_daily_desc_1, frequency + "").replace("day", "days");
                    } else {
                        fullStr = context.getString(R.string.conf_period_daily_desc_1, "");
                    }
                } else {
                    fullStr = context.getString(R.string.conf_period_daily_desc_1, frequency + "");
                }

                String secondFrequency = frequency + "";
                // indexOf finds the first occurrence of the number's digits in the text, and that
                // range is the one colored.
                int fristFrequenceIndex = fullStr.indexOf(secondFrequency);
                SpannableString dailySpan = new SpannableString(fullStr);
                // The number is colored only when it was written into the text; the English
                // singular form leaves it out, so no search result is used then.
                if((!isEn) || (isEn && frequency > 1)) {
                    // SPAN_INCLUSIVE_EXCLUSIVE gives the color to text later inserted at the
                    // span's start but not to text appended at its end.
                    dailySpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.base_bg_white)), fristFrequenceIndex, fristFrequenceIndex + secondFrequency.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                return dailySpan;
            case 1:
                String tempDay;
                if(isEn) {
                    // English weekly text joins names with ", " and a final " and ", so three days
                    // give "A, B and C". Other languages use '、' with no conjunction.
                    tempDay = getWeekNameListStringEn(weeknoList, ", ");
                    if(frequency > 1) {
                        fullStr = context.getString(R.string.conf_period_weekly_desc_1, frequency + "", tempDay).replace("week", "weeks");
                    } else {
                        fullStr = context.getString(R.string.conf_period_weekly_desc_1, "", tempDay);
                    }
                } else {
                    tempDay = getWeekNameListString(weeknoList, '、');
                    fullStr = context.getString(R.string.conf_period_weekly_desc_1, frequency + "", tempDay);
                }
                String tempfrequency = frequency + "";
                int frequencyIndex = fullStr.indexOf(tempfrequency);
                // The day list is found by searching for the exact string built above, so the same
                // string must be the one passed to getString.
                int weekIndex = fullStr.indexOf(tempDay);
                SpannableString weekSpan = new SpannableString(fullStr);
                if((!isEn) || (isEn && frequency > 1)) {
                    weekSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.base_bg_white)), frequencyIndex, frequencyIndex + tempfrequency.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                // The weekday list is colored whatever the language or frequency.
                weekSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.base_bg_white)), weekIndex, weekIndex + tempDay.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                return weekSpan;
            case 2:
                String dateStr;
                if(isEn) {
                    // English dates come from getMonthDayListStringEn, which follows each day
                    // number with its MONTH_NO entry.
                    dateStr = getMonthDayListStringEn(daynoList, ", ");
                    if(frequency > 1) {
                        fullStr = context.getString(R.string.conf_period_monthlybydate_desc_1, frequency + "", dateStr).replace("month", "months");
                    } else {
                        fullStr = context.getString(R.string.conf_period_monthlybydate_desc_1, "", dateStr);
                    }
                } else {
                    dateStr = getMonthDayListString(daynoList, '、');
                    fullStr = context.getString(R.string.conf_period_monthlybydate_desc_1, frequency + "", dateStr);
                }

                String frequencyStr = frequency + "";
                int tempFristFrequenceIndex = fullStr.indexOf(frequencyStr);
                int tempMonthIndex = fullStr.indexOf(dateStr);
                SpannableString monthSpan = new SpannableString(fullStr);
                if((!isEn) || (isEn && frequency > 1)) {
                    monthSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.base_bg_white)), tempFristFrequenceIndex, tempFristFrequenceIndex + frequencyStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                monthSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.base_bg_white)), tempMonthIndex, tempMonthIndex + dateStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                return monthSpan;
            case 3:
                // intervalWeek (the rule's setPos) goes between the interval and the weekday names
                // in the template arguments.
                fullStr = context.getString(R.string.conf_period_monthlybyweek_desc_1, frequency + "", intervalWeek + "", getWeekNameListString(weeknoList, '、'));
                break;
            default:
                LogUtil.w(TAG, "getRecurrentDesc->unknown recurrent recurrentType: %d", recurrentType);
                break;
        }
        return new SpannableString(fullStr);
    }


    /**
     * Daily text is built from the interval (empty when 1 or less), the start date and the end
     * condition, in that argument order.
     */
    public static String getRecurrentDailyDesc(Context context, RecurrentRule prop) {
        String repeatStartTimeDesc = getRecurrentStartTimeDesc(context, prop);
        String repeatEndTimeDesc = getRecurrentUntilDesc(context, prop);
        return context.getString(R.string.conf_period_daily_desc, getRecurrentInterval(context, prop),  repeatStartTimeDesc, repeatEndTimeDesc);
    }

    public static String getRecurrentWeeklyDesc(Context context, RecurrentRule prop) {
        String repeatStartTimeDesc = getRecurrentStartTimeDesc(context, prop);
        String repeatEndTimeDesc = getRecurrentUntilDesc(context, prop);
        String maskDesc = getRecurrentWeeklyMaskDesc(context, prop);
        return context.getString(R.string.conf_period_weekly_desc, getRecurrentInterval(context, prop), maskDesc, repeatStartTimeDesc, repeatEndTimeDesc);
    }

    public static String getRecurrentMonthlyByDateDesc(Context context, RecurrentRule prop) {
        String repeatStartTimeDesc = getRecurrentStartTimeDesc(context, prop);
        String repeatEndTimeDesc = getRecurrentUntilDesc(context, prop);
        // Only the first entry of monthDayList is shown, so the array needs at least one element.
        return context.getString(R.string.conf_period_monthlybydate_desc, getRecurrentInterval(context, prop), prop.monthDayList[0], repeatStartTimeDesc, repeatEndTimeDesc);
    }

    public static String getRecurrentMonthlyByWeekDesc(Context context, RecurrentRule prop) {
        String repeatStartTimeDesc = getRecurrentStartTimeDesc(context, prop);
        String repeatEndTimeDesc = getRecurrentUntilDesc(context, prop);
        String maskDesc = getRecurrentWeeklyMaskDesc(context, prop);
        // setPos is inserted between the interval and the weekday names, followed by the start and
        // end parts.
        return context.getString(R.string.conf_period_monthlybyweek_desc, getRecurrentInterval(context, prop), prop.setPos, maskDesc, repeatStartTimeDesc, repeatEndTimeDesc);
    }

    public static String getRecurrentYearlyByDateDesc(Context context, RecurrentRule prop) {
        String repeatStartTimeDesc = getRecurrentStartTimeDesc(context, prop);
        String repeatEndTimeDesc = getRecurrentUntilDesc(context, prop);
        // Uses prop.month and only the first month day; monthDayList must be non-empty.
        return context.getString(R.string.conf_period_yearlybydate_desc, getRecurrentInterval(context, prop), prop.month, prop.monthDayList[0], repeatStartTimeDesc, repeatEndTimeDesc);
    }

    public static String getRecurrentYearlyByWeekDesc(Context context, RecurrentRule prop) {
        String repeatStartTimeDesc = getRecurrentStartTimeDesc(context, prop);
        String repeatEndTimeDesc = getRecurrentUntilDesc(context, prop);
        String maskDesc = getRecurrentWeeklyMaskDesc(context, prop);
        return context.getString(R.string.conf_period_yearlybyweek_desc, getRecurrentInterval(context, prop), prop.month, prop.setPos, maskDesc, repeatStartTimeDesc, repeatEndTimeDesc);
    }

    public static String getRecurrentWeeklyMaskDesc(Context context, RecurrentRule prop) {
        String weeklyMaskDesc = "";
        StringBuilder maskStr = new StringBuilder();

        // A weekday list that TxtUtil.isEmpty reports as empty gives an empty description.
        if(TxtUtil.isEmpty(prop.weekDayList)) {
            weeklyMaskDesc = "";
        } else {
            for(String weekno : prop.weekDayList) {
                maskStr.append(getWeekName(weekno)).append('、');
            }
            if(maskStr.length() > 0) {
                // Each name was followed by '、', so cutting the last character drops the trailing
                // separator: two days give "A、B".
                weeklyMaskDesc = maskStr.substring(0, maskStr.length() - 1);
            } else {
                weeklyMaskDesc = maskStr.toString();
            }

        }

        return weeklyMaskDesc;
    }

    public static String getRecurrentUntilDesc(Context context,RecurrentRule prop) {
        String untilDesc = "";
        // A positive repeat count takes precedence over an end time. When neither is positive, the
        // end part stays empty.
        if(prop.repeatCount > 0) {
            untilDesc = context.getString(R.string.conf_period_repeat_times_desc, prop.repeatCount);
        } else if(prop.repeatEndTime > 0) {
            // The date is formatted with the same options as the start date except for the last
            // flag.
            String untilTimeDesc = DateUtil.getYearMonthDayWeekString(context, prop.repeatEndTime, false, true, '/',true, false);
            untilDesc = context.getString(R.string.conf_period_until_time_desc, untilTimeDesc);
        }

        return untilDesc;
    }

    public static String getRecurrentStartTimeDesc(Context context, RecurrentRule prop) {
        return DateUtil.getYearMonthDayWeekString(context, prop.repeatStartTime, false, true, '/',true, true);
    }

    public static String getRecurrentInterval(Context context,RecurrentRule prop) {
        // An interval of 1 or less gives an empty string, so templates read without a number; an
        // interval of 3 gives "3".
        return (prop.interval <= 1 ? "" : String.valueOf(prop.interval));
    }


    /**
     * One item is returned alone and two give "A and B". With three or more, the separator is
     * skipped at i == length-2 so that slot takes " and " instead: "A, B and C".
     */
    public static String getWeekNameListStringEn(String[] weeknoList, String splitStr) {
        String weekNameListString = "";
        if(TxtUtil.isEmpty(weeknoList)) {
            weekNameListString =  "";
        } else {
            StringBuffer weekNameStr = new StringBuffer();
            if(weeknoList.length == 1) {
                weekNameStr.append(getWeekName(weeknoList[0]));
            } else {
                for(int i = 0; i < weeknoList.length - 1; i++) {
                    weekNameStr.append(getWeekName(weeknoList[i]));
                    if(i != weeknoList.length - 2) {
                        weekNameStr.append(splitStr);
                    }
                }

                weekNameStr.append(" and ").append(getWeekName(weeknoList[weeknoList.length-1]));
            }

            weekNameListString = weekNameStr.toString();
        }
        return weekNameListString;
    }

    /**
     * Appends delim after each name, then removes the last character, which is exactly that
     * single-character delimiter.
     */
    public static String getWeekNameListString(String[] weeknoList, char delim) {
        String weekNameListString = "";
        if(TxtUtil.isEmpty(weeknoList)) {
            weekNameListString =  "";
        } else {
            StringBuffer weekNameStr = new StringBuffer();
            for(String weekno : weeknoList) {
                weekNameStr.append(getWeekName(weekno)).append(delim);
            }
            if(weekNameStr.length() > 0) {
                weekNameListString = weekNameStr.substring(0, weekNameStr.length() - 1);
            } else {
                weekNameListString = weekNameStr.toString();
            }


        }
        return weekNameListString;
    }

    /**
     * Joins like the String[] overload, but the ints are used directly as indexes into the week
     * string array.
     */
    public static String getWeekNameListStringEn(int[] weeknoList, String splitStr) {
        String weekNameListString = "";
        if(NumberUtil.isEmpty(weeknoList)) {
            weekNameListString =  "";
        } else {
            StringBuffer weekNameStr = new StringBuffer();
            if(weeknoList.length == 1) {
                weekNameStr.append(getWeekName(weeknoList[0]));
            } else {
                for(int i = 0; i < weeknoList.length - 1; i++) {
                    weekNameStr.append(getWeekName(weeknoList[i]));
                    if(i != weeknoList.length - 2) {
                        weekNameStr.append(splitStr);
                    }
                }

                weekNameStr.append(" and ").append(getWeekName(weeknoList[weeknoList.length-1]));
            }

            weekNameListString = weekNameStr.toString();
        }
        return weekNameListString;
    }

    /**
     * Linear search with equals, so codes must match WEEK_NO exactly, case included. An unmatched
     * or null code leaves idx at -1, which yields an empty name.
     */
    public static String getWeekName(String weekno) {
        int idx = -1;

        for(int i=0; i < CalendarConstants.WEEK_NO.length; i++) {
            String tempWeekno = CalendarConstants.WEEK_NO[i];
            if(tempWeekno.equals(weekno)) {
                idx = i;
                break;
            }
        }

        return getWeekName(idx);
    }

    /**
     * The array is read through ContextHolder's context on every call. The position found in
     * WEEK_NO must point to the same day's entry in R.array.week and stay within that array.
     */
    public static String getWeekName(int idx) {
        return (idx >= 0
                ? ContextHolder.getContext().getResources().getStringArray(R.array.week)[idx]
                : "");
    }


    /**
     * Day numbers are written as plain integers: {1, 15} with '、' gives "1、15". The trailing
     * delimiter is cut as in getWeekNameListString.
     */
    public static String getMonthDayListString(int[] daynoList, char delim) {
        String monthDayListString = "";
        if(NumberUtil.isEmpty(daynoList)) {
            monthDayListString =  "";
        } else {
            StringBuffer daynoStr = new StringBuffer();
            for(Integer dayno : daynoList) {
                daynoStr.append(dayno).append(delim);
            }

            if(daynoStr.length() > 0) {
                monthDayListString = daynoStr.substring(0, daynoStr.length() - 1);
            } else {
                monthDayListString = daynoStr.toString();
            }
        }
        return monthDayListString;
    }

    /**
     * Each day value doubles as an index into CalendarConstants.MONTH_NO, so it must lie within
     * that array. Joining follows getWeekNameListStringEn, with " and " before the last day.
     */
    public static String getMonthDayListStringEn(int[] daynoList, String splitStr) {
        String monthDayListString = "";
        if(NumberUtil.isEmpty(daynoList)) {
            monthDayListString =  "";
        } else {
            StringBuffer daynoStr = new StringBuffer();
            if(daynoList.length == 1) {
                daynoStr.append(daynoList[0]).append(CalendarConstants.MONTH_NO[daynoList[0]]);
            } else {
                for(int i = 0; i < daynoList.length - 1; i++) {
                    daynoStr.append(daynoList[i]).append(CalendarConstants.MONTH_NO[daynoList[i]]);
                    if(i != daynoList.length - 2) {
                        daynoStr.append(splitStr);
                    }
                }
                daynoStr.append(" and ").append(daynoList[daynoList.length-1]).append(CalendarConstants.MONTH_NO[daynoList[daynoList.length-1]]);
            }
            monthDayListString = daynoStr.toString();

        }
        return monthDayListString;
    }


    /**
     * Only 0 to 3 can result. Frequency is compared case-insensitively. A monthly rule with month
     * days gets 2 even when weekdays are also set, and one with only weekdays gets 3. A monthly
     * rule with neither falls back to 0, as does a null frequency or any other value.
     */
    public static int parseRecurrentTypeFromProp(RecurrentRule rRule) {
        int recurrentType = 0;

        if("daily".equalsIgnoreCase(rRule.frequency)) {
            recurrentType = 0;
        } else if("weekly".equalsIgnoreCase(rRule.frequency)) {
            recurrentType = 1;
        } else if("monthly".equalsIgnoreCase(rRule.frequency)) {
            if(!NumberUtil.isEmpty(rRule.monthDayList)) {
                recurrentType = 2;
            } else if(!TxtUtil.isEmpty(rRule.weekDayList)) {
                recurrentType = 3;
            }
        }

        return recurrentType;
    }
}
