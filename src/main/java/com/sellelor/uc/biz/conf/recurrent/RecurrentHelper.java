/*
 * Turns a recurring-conference rule (a RecurrentConfProperty with type, interval, month-day and
 * week-day lists, month, set position, start time and either a repeat count or an end time) into
 * display text, and converts its day lists between strings, codes, positions and names.
 * getRecurrentDesc picks a builder by recurrence type; each builder gathers start, until, interval
 * and week-name pieces and fills one string resource with them. Shorter and spannable variants
 * cover labels, where an English flag adds plurals and "a, b and c" joining and the spannable form
 * colors the number and the day list. Week codes are matched against ConferenceConstants.WEEK_NO,
 * and the matched index picks a name from R.array.week, so both arrays must list the days in the
 * same order. All members are static and share no state beyond TAG.
 */
package com.sellelor.uc.biz.conf.recurrent;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ConferenceConstants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.VerifyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * <p>
 * 周期会议逻辑层助手类
 */
public class RecurrentHelper {

    /**
     * Log tag for the warnings written when a recurrence type has no matching case.
     */
    private static final String TAG = "RecurrentHelper";

    /**
     * 获取周期会议描述
     *
     * @param context
     * @param recurrentConfPropertyInfo
     * @return
     */
    public static String getRecurrentDesc(Context context, RecurrentConfProperty recurrentConfPropertyInfo) {
        // Stays empty when the type has no case, so callers get "" rather than null.
        String recurrentDesc = "";
        // 填充描述
        switch (recurrentConfPropertyInfo.recurrentType) {
            case RecurrentConfProperty.TYPE_DAILY:
                recurrentDesc = getRecurrentDailyDesc(context, recurrentConfPropertyInfo);
                break;

            case RecurrentConfProperty.TYPE_WEEKLY:
                recurrentDesc = getRecurrentWeeklyDesc(context, recurrentConfPropertyInfo);
                break;

            case RecurrentConfProperty.TYPE_MONTHLY_BY_DAY:
                recurrentDesc = getRecurrentMonthlyByDateDesc(context, recurrentConfPropertyInfo);
                break;

            case RecurrentConfProperty.TYPE_MONTHLY_BY_WEEK:
                recurrentDesc = getRecurrentMonthlyByWeekDesc(context, recurrentConfPropertyInfo);
                break;

            // Type value 4 is routed to the yearly-by-date builder and 5 to the yearly-by-week
            // builder.
            case 4:
                recurrentDesc = getRecurrentYearlyByDateDesc(context, recurrentConfPropertyInfo);
                break;

            case 5:
                recurrentDesc = getRecurrentYearlyByWeekDesc(context, recurrentConfPropertyInfo);
                break;

            default:
                LogUtil.w(TAG, "getRecurrentDesc->unknown recurrent recurrentType: %d", recurrentConfPropertyInfo.recurrentType);
                break;
        }

        return recurrentDesc;
    }

    /**
     * Builds the short form used inside labels: interval plus the week or month-day list, with no
     * start or end text. Only the daily, weekly and monthly-by-day types produce text; any other
     * type logs a warning and returns "".
     */
    public static String getRecurrentDesc(Context context, int recurrentType, int interval, List<Integer> monthDayList, List<String> weekDayList, int bymonth, int bysetpos, boolean isEn) {
        String recurrentDesc = "";
        // 填充描述
        switch (recurrentType) {
            case RecurrentConfProperty.TYPE_DAILY:
                if (isEn) {
                    if (interval > 1) {
                        recurrentDesc = context.getString(R.string.conf_period_daily_desc_sub, interval);
                        // English plural for a daily interval above one: the formatted text gets
                        // an "s" appended at its very end, so for interval 3 the resource text
                        // filled with 3 gains a trailing "s".
                        recurrentDesc = recurrentDesc + "s";
                    } else {
                        recurrentDesc = context.getString(R.string.conf_period_daily_desc_sub, interval);
                    }
                } else {
                    recurrentDesc = context.getString(R.string.conf_period_daily_desc_sub, interval);
                }
                break;

            case RecurrentConfProperty.TYPE_WEEKLY:
                // Week codes are turned into localized names joined with '、' before being placed
                // in the template.
                recurrentDesc = context.getString(R.string.conf_period_weekly_desc_sub, interval, getWeekNameListString(weekDayList));
                break;

            case RecurrentConfProperty.TYPE_MONTHLY_BY_DAY:
                recurrentDesc = context.getString(R.string.conf_period_monthlybydate_desc_sub, interval, getMonthDayListString(monthDayList, '、'));
                break;

            default:
                LogUtil.w(TAG, "getRecurrentDesc->unknown recurrent recurrentType: %d", recurrentType);
                break;
        }

        return recurrentDesc;
    }

    /**
     * Unpacks the property and passes its month as monthno and its setPos as intervalWeek; the
     * overload it calls reads neither for the daily, weekly or monthly-by-day types.
     */
    public static String getRecurrentFullDesc(Context context,RecurrentConfProperty recurrentConfProperty) {
        return getRecurrentFullDesc(context, recurrentConfProperty.recurrentType, recurrentConfProperty.interval, recurrentConfProperty.monthDayList, recurrentConfProperty.weekDayList, recurrentConfProperty.month, recurrentConfProperty.setPos);
    }

    /**
     * Calls toString on the result, so the caller gets only the plain text and none of the color
     * spans set inside the inner method.
     */
    public static String getRecurrentDescSpannableString(Context context,RecurrentConfProperty recurrentConfProperty, boolean isEn) {
        return getRecurrentDescSpannableString(context, recurrentConfProperty.recurrentType, recurrentConfProperty.interval, recurrentConfProperty.monthDayList, recurrentConfProperty.weekDayList, recurrentConfProperty.month, recurrentConfProperty.setPos, isEn).toString();
    }

    /**
     * Numbers are passed as strings ("" + frequency), so the templates here take string arguments;
     * only the daily, weekly and monthly-by-day types are filled, any other type gives "".
     */
    public static String getRecurrentFullDesc(Context context, int recurrentType, int frequency, List<Integer> daynoList, List<String> weeknoList, int monthno, int intervalWeek) {
        // 描述
        String recurrentDesc = "";
        // 填充描述
        switch (recurrentType) {
            case RecurrentConfProperty.TYPE_DAILY:
                recurrentDesc = context.getString(R.string.conf_period_daily_desc_1, "" + frequency);
                break;

            case RecurrentConfProperty.TYPE_WEEKLY:
                recurrentDesc = context.getString(R.string.conf_period_weekly_desc_1, "" + frequency, getWeekNameListString(weeknoList));
                break;

            case RecurrentConfProperty.TYPE_MONTHLY_BY_DAY:
                recurrentDesc = context.getString(R.string.conf_period_monthlybydate_desc_1, "" + frequency, getMonthDayListString(daynoList, '、'));
                break;

            default:
                LogUtil.w(TAG, "getRecurrentDesc->unknown recurrent recurrentType: %d", recurrentType);
                break;
        }

        return recurrentDesc;
    }

    /**
     * Builds the description as a SpannableString with the frequency number and the day list
     * colored. In English, a frequency above one is written and the unit word is pluralized; a
     * frequency of one is replaced by an empty string so no "1" appears. Unknown types give an
     * empty SpannableString, never null.
     */
    public static SpannableString getRecurrentDescSpannableString(Context context, int recurrentType, int frequency, List<Integer> daynoList, List<String> weeknoList, int monthno, int intervalWeek, boolean isEn) {
        // Description of content
        String recurrentDesc = "";
        SpannableString spanStr = null;

        switch (recurrentType) {
            case RecurrentConfProperty.TYPE_DAILY:
                if (isEn) {
                    if (frequency > 1) {
                        // String.replace swaps every "day" in the filled text, so with frequency 2
                        // the unit becomes "days"; any other "day" in the template is also
                        // changed.
                        recurrentDesc = context.getString(R.string.conf_period_daily_desc_1, "" + frequency).replace("day", "days");
                    } else {
                        // Frequency one is passed as "", so the English text reads as plain "every
                        // day" style wording without a number.
                        recurrentDesc = context.getString(R.string.conf_period_daily_desc_1, "");
                    }
                } else {
                    recurrentDesc = context.getString(R.string.conf_period_daily_desc_1, "" + frequency);
                }
                // 设置字符串
                String tt = "" + frequency;
                // indexOf finds the first place the number text occurs; the span covers that many
                // characters, e.g. frequency 12 colors two characters starting there.
                int s_index = recurrentDesc.indexOf(tt);
                spanStr = new SpannableString(recurrentDesc);
                // English text gets the color only when frequency > 1, because for frequency one
                // the number was never written and there is nothing to mark.
                if (isEn) {
                    if (isEn && frequency > 1) {
                        spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.base_bg_white)), s_index, s_index + tt.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                } else {
                    spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.base_bg_white)), s_index, s_index + tt.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                break;
            case RecurrentConfProperty.TYPE_WEEKLY:
                String weekNames;
                if (isEn) {
                    // English week names are joined as "a, b and c" instead of with '、'.
                    weekNames = getWeekNameListStringEn(weeknoList, ", ");
                    if (frequency > 1) {
                        // Same pluralization as the daily case: every "week" becomes "weeks" when
                        // the frequency is above one.
                        recurrentDesc = context.getString(R.string.conf_period_weekly_desc_1, "" + frequency, weekNames).replace("week", "weeks");
                    } else {
                        recurrentDesc = context.getString(R.string.conf_period_weekly_desc_1, "", weekNames);

                    }
                } else {
                    weekNames = getWeekNameListString(weeknoList);
                    recurrentDesc = context.getString(R.string.conf_period_weekly_desc_1, "" + frequency, weekNames);
                }
                // 设置字符串
                String frequencyWeek = "" + frequency;
                // Both positions are looked up in the final text after any pluralizing, so the
                // spans line up with what is shown.
                int num_index = recurrentDesc.indexOf(frequencyWeek);
                int week_index = recurrentDesc.indexOf(weekNames);
                spanStr = new SpannableString(recurrentDesc);
                if (isEn) {
                    // Inside the English branch this condition reduces to frequency > 1, so the
                    // number is colored only when it was written; the week-name span below is
                    // always set.
                    if (!isEn || (isEn && frequency > 1))
                        spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.base_bg_white)), num_index, num_index + frequencyWeek.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                    spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.base_bg_white)), week_index, week_index + weekNames.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.base_bg_white)), num_index, num_index + frequencyWeek.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                    spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.base_bg_white)), week_index, week_index + weekNames.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                break;

            case RecurrentConfProperty.TYPE_MONTHLY_BY_DAY:
                String dayNames;
                if (isEn) {
                    // English day list uses each number followed by its
                    // ConferenceConstants.MONTH_NO entry, joined as "a, b and c".
                    dayNames = getMonthDayListStringEn(daynoList, ", ");
                    if (frequency > 1) {
                        recurrentDesc = context.getString(R.string.conf_period_monthlybydate_desc_1, "" + frequency, dayNames).replace("month", "months");
                    } else {
                        recurrentDesc = context.getString(R.string.conf_period_monthlybydate_desc_1, "", dayNames);
                    }
                } else {
                    dayNames = getMonthDayListString(daynoList, '、');
                    recurrentDesc = context.getString(R.string.conf_period_monthlybydate_desc_1, "" + frequency, dayNames);
                }
                // 设置字符串
                String frequencyMonth = "" + frequency;
                // Despite its name, week_index1 holds the position of the day list, not of week
                // names.
                int num_index1 = recurrentDesc.indexOf(frequencyMonth);
                int week_index1 = recurrentDesc.indexOf(dayNames);
                spanStr = new SpannableString(recurrentDesc);
                if (isEn) {
                    // As in the weekly case, this reduces to frequency > 1 inside the English
                    // branch; the day-list span is set for any frequency.
                    if (!isEn || (isEn && frequency > 1))
                        spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.base_bg_white)), num_index1, num_index1 + frequencyMonth.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                    spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.base_bg_white)), week_index1, week_index1 + dayNames.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);

                } else {
                    spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.base_bg_white)), num_index1, num_index1 + frequencyMonth.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
                    spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.base_bg_white)), week_index1, week_index1 + dayNames.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);

                }
                break;

            case RecurrentConfProperty.TYPE_MONTHLY_BY_WEEK:
                // Monthly-by-week text has no spans and uses the '、'-joined week names whatever
                // isEn says; intervalWeek fills the position slot.
                spanStr = new SpannableString(context.getString(R.string.conf_period_monthlybyweek_desc_1, "" + frequency, "" + intervalWeek, getWeekNameListString(weeknoList)));
                break;

            default:
                LogUtil.w(TAG, "getRecurrentDesc->unknown recurrent recurrentType: %d", recurrentType);
                // Unknown types still return a SpannableString (empty) so callers can use the
                // result without a null check.
                spanStr = new SpannableString(recurrentDesc);
                break;
        }

        return spanStr;
    }

    /**
     * 获取周期会议描述:每日
     *
     * @param context
     * @param recurrentConfPropertyInfo
     * @return
     */
    public static String getRecurrentDailyDesc(Context context, RecurrentConfProperty recurrentConfPropertyInfo) {
        // Start and until texts are built first and fed into one template together with the
        // interval text.
        String repeatTypeStr = "";
        String repeatStartStr = getRecurrentStartTimeDesc(context, recurrentConfPropertyInfo);
        String repeatEndStr = getRecurrentUntilDesc(context, recurrentConfPropertyInfo);

        // 填充描述 周期会议
        repeatTypeStr = context.getString(R.string.conf_period_daily_desc, getRecurrentInterval(context, recurrentConfPropertyInfo), repeatStartStr, repeatEndStr);

        return repeatTypeStr;
    }

    /**
     * 获取周期会议描述:每周
     *
     * @param context
     * @param recurrentConfPropertyInfo
     * @return
     */
    public static String getRecurrentWeeklyDesc(Context context, RecurrentConfProperty recurrentConfPropertyInfo) {
        // 描述
        String repeatTypeStr = "";

        String repeatStartStr = getRecurrentStartTimeDesc(context, recurrentConfPropertyInfo);
        String repeatEndStr = getRecurrentUntilDesc(context, recurrentConfPropertyInfo);
        // Week names come joined with '、'; an empty or null weekDayList gives "" here.
        String weekMaskStr = getRecurrentWeeklyMaskDesc(context, recurrentConfPropertyInfo);

        // 填充描述 周期会议
        repeatTypeStr = context.getString(R.string.conf_period_weekly_desc, getRecurrentInterval(context, recurrentConfPropertyInfo), weekMaskStr, repeatStartStr, repeatEndStr);

        return repeatTypeStr;
    }

    /**
     * 获取周期会议描述:每月
     *
     * @param context
     * @param recurrentConfPropertyInfo
     * @return
     */
    public static String getRecurrentMonthlyByDateDesc(Context context, RecurrentConfProperty recurrentConfPropertyInfo) {
        // 描述
        String repeatTypeStr = "";
        String repeatStartStr = getRecurrentStartTimeDesc(context, recurrentConfPropertyInfo);
        String repeatEndStr = getRecurrentUntilDesc(context, recurrentConfPropertyInfo);

        // 填充描述 周期会议
        repeatTypeStr = context.getString(R.string.conf_period_monthlybydate_desc, getRecurrentInterval(context, recurrentConfPropertyInfo), recurrentConfPropertyInfo.monthDayList.get(0), repeatStartStr, repeatEndStr);

        return repeatTypeStr;
    }

    /**
     * 获取周期会议描述:每月
     *
     * @param context
     * @param recurrentConfPropertyInfo
     * @return
     */
    public static String getRecurrentMonthlyByWeekDesc(Context context, RecurrentConfProperty recurrentConfPropertyInfo) {
        // 描述
        String repeatTypeStr = "";
        String repeatStartStr = getRecurrentStartTimeDesc(context, recurrentConfPropertyInfo);
        String repeatEndStr = getRecurrentUntilDesc(context, recurrentConfPropertyInfo);
        String weekMaskStr = getRecurrentWeeklyMaskDesc(context, recurrentConfPropertyInfo);

        // 填充描述 周期会议
        repeatTypeStr = context.getString(R.string.conf_period_monthlybyweek_desc, getRecurrentInterval(context, recurrentConfPropertyInfo), recurrentConfPropertyInfo.setPos, weekMaskStr,
                repeatStartStr, repeatEndStr);

        return repeatTypeStr;
    }

    /**
     * 获取周期会议描述:每年
     *
     * @param context
     * @param recurrentConfPropertyInfo
     * @return
     */
    public static String getRecurrentYearlyByDateDesc(Context context, RecurrentConfProperty recurrentConfPropertyInfo) {
        // 描述
        String repeatTypeStr = "";
        String repeatStartStr = getRecurrentStartTimeDesc(context, recurrentConfPropertyInfo);
        String repeatEndStr = getRecurrentUntilDesc(context, recurrentConfPropertyInfo);

        // 填充描述 周期会议
        repeatTypeStr = context.getString(R.string.conf_period_yearlybydate_desc, getRecurrentInterval(context, recurrentConfPropertyInfo), recurrentConfPropertyInfo.month, recurrentConfPropertyInfo.monthDayList.get(0),
                repeatStartStr, repeatEndStr);

        return repeatTypeStr;
    }

    /**
     * 获取周期会议描述:每年
     *
     * @param context
     * @param recurrentConfPropertyInfo
     * @return
     */
    public static String getRecurrentYearlyByWeekDesc(Context context, RecurrentConfProperty recurrentConfPropertyInfo) {
        // 描述
        String repeatTypeStr = "";
        String repeatStartStr = getRecurrentStartTimeDesc(context, recurrentConfPropertyInfo);
        String repeatEndStr = getRecurrentUntilDesc(context, recurrentConfPropertyInfo);
        String weekMaskStr = getRecurrentWeeklyMaskDesc(context, recurrentConfPropertyInfo);

        // 填充描述 周期会议
        repeatTypeStr = context.getString(R.string.conf_period_yearlybyweek_desc, getRecurrentInterval(context, recurrentConfPropertyInfo), recurrentConfPropertyInfo.month, recurrentConfPropertyInfo.setPos,
                weekMaskStr, repeatStartStr, repeatEndStr);

        return repeatTypeStr;
    }

    /**
     * Joins each week code's name with '、' and then cuts the last character, which is the trailing
     * separator. A code missing from WEEK_NO adds an empty name but still a separator, so unknown
     * codes leave extra '、' marks. The context argument is not read.
     */
    public static String getRecurrentWeeklyMaskDesc(Context context, RecurrentConfProperty recurrentConfPropertyInfo) {
        // 定义
        StringBuilder maskStr = new StringBuilder();

        // 初始化
        if (!VerifyUtil.isNullOrEmpty(recurrentConfPropertyInfo.weekDayList)) {
            for (String weekno : recurrentConfPropertyInfo.weekDayList) {
                maskStr.append(getWeekName(weekno)).append('、');
            }
            if (maskStr.length() > 0) {
                maskStr = new StringBuilder(maskStr.substring(0, maskStr.length() - 1));
            }
        }

        return maskStr.toString();
    }

    /**
     * A positive repeatCount wins over repeatEndTime, so a rule with both shows the count. When
     * neither is positive the result is "", and the template gets an empty end part.
     */
    public static String getRecurrentUntilDesc(Context context, RecurrentConfProperty recurrentConfPropertyInfo) {
        // 描述
        String untilDesc = "";
        // 判断
        if (recurrentConfPropertyInfo.repeatCount > 0) {
            untilDesc = context.getString(R.string.conf_period_repeat_times_desc, recurrentConfPropertyInfo.repeatCount);
        } else if (recurrentConfPropertyInfo.repeatEndTime > 0) {
            // The end date is formatted with '/' as separator; the flags differ from the
            // start-time call only in the last one.
            String untilTimeDesc = DateUtil.getYearMonthDayWeekString(context, recurrentConfPropertyInfo.repeatEndTime, false, true, '/', true, false);
            untilDesc = context.getString(R.string.conf_period_until_time_desc, untilTimeDesc);
        }

        return untilDesc;
    }

    /**
     * Same formatter and flags as the end date except the final flag, which is true here.
     */
    public static String getRecurrentStartTimeDesc(Context context, RecurrentConfProperty recurrentConfPropertyInfo) {
        // 描述
        return DateUtil.getYearMonthDayWeekString(context, recurrentConfPropertyInfo.repeatStartTime, false, true, '/', true, true);
    }

    /**
     * Returns "" for interval 1 (or 0 and negatives) and the number as text otherwise, e.g. 3
     * gives "3".
     */
    public static String getRecurrentInterval(Context context, RecurrentConfProperty recurrentConfPropertyInfo) {
        // 描述
        return recurrentConfPropertyInfo.interval <= 1 ? "" : String.valueOf(recurrentConfPropertyInfo.interval);
    }

    /**
     * 通过字符串获取天的列表
     *
     * @param daynoString
     * @return
     */
    public static List<Integer> getByMonthDayListByString(String daynoString) {
        // Comma is the default separator for stored day lists.
        return getByMonthDayListByString(daynoString, ",");
    }

    /**
     * 通过分割符获取天的列表
     *
     * @param daynoString
     * @param separator
     * @return
     */
    public static List<Integer> getByMonthDayListByString(String daynoString, String separator) {
        // 定义
        List<Integer> daynoList = null;
        // When the check reports no string, the result is null, not an empty list.
        if (!VerifyUtil.isNull(daynoString)) {
            // String.split treats the separator as a regular expression and drops trailing empty
            // pieces, so "1,15," gives two days.
            String[] daynoArray = daynoString.split(separator);
            if (!VerifyUtil.isNullOrEmpty(daynoArray)) {
                daynoList = new ArrayList<Integer>();
                for (int i = 0; i < daynoArray.length; ++i) {
                    // Integer.valueOf throws NumberFormatException on any non-numeric piece,
                    // including the empty piece between two adjacent separators in "1,,3".
                    daynoList.add(Integer.valueOf(daynoArray[i]));
                }
            }
        }

        return daynoList;
    }

    /**
     * 通过字符串获取天的列表
     *
     * @param weekDayString
     * @return
     */
    public static List<String> getWeekDayListByString(String weekDayString) {
        // Comma is the default separator for stored week-day codes.
        return getWeekDayListByString(weekDayString, ",");
    }

    /**
     * 通过分割符获取天的列表
     *
     * @param weekDayString
     * @param separator
     * @return
     */
    public static List<String> getWeekDayListByString(String weekDayString, String separator) {
        // 结果
        List<String> weekDayList = null;
        if (!VerifyUtil.isNull(weekDayString)) {
            // Arrays.asList returns a fixed-size list backed by the split array, so add or remove
            // on the result throws UnsupportedOperationException.
            weekDayList = Arrays.asList(weekDayString.split(separator));
        }

        return weekDayList;
    }

    public static String getWeekDayStringByList(List<String> weekDayList) {
        // Inverse of getWeekDayListByString: joins the codes with a comma.
        return getWeekDayStringByList(weekDayList, ',');
    }

    public static String getWeekDayStringByList(List<String> weekDayList, char separator) {
        // 结果
        StringBuffer weekDayListString = new StringBuffer();
        if (!VerifyUtil.isNullOrEmpty(weekDayList)) {
            // 遍历
            for (String weekday : weekDayList) {
                // Codes are written as given, no name lookup; each is followed by the separator,
                // which is a single char.
                weekDayListString.append(weekday).append(separator);
            }

            // 删除最后一个separator
            if (weekDayListString.length() > 0) {
                // Removing one character is enough because the separator is one char; a null or
                // empty list gives "".
                weekDayListString.delete(weekDayListString.length() - 1, weekDayListString.length());
            }
        }

        // 转为字符串
        return weekDayListString.toString();
    }

    /**
     * Joins strings already holding names, without looking them up, unlike getWeekNameListString
     * which takes codes.
     */
    public static String getWeekNameStringByList(List<String> weekNameList, char separator) {
        StringBuffer weekNameListString = new StringBuffer();
        if (!VerifyUtil.isNullOrEmpty(weekNameList)) {
            for (String weekno : weekNameList) {
                weekNameListString.append(weekno).append(separator);
            }
            // 删除最后一个separator
            if (weekNameListString.length() > 0) {
                weekNameListString.delete(weekNameListString.length() - 1, weekNameListString.length());
            }
        }

        // 转为字符串
        return weekNameListString.toString();
    }

    public static String getWeekNameStringByList(List<String> weekNameList) {
        return getWeekNameStringByList(weekNameList, '、');
    }

    /**
     * Maps each week code to its localized name through getWeekName, then joins them with the
     * separator and drops the final one. A null or empty list gives "".
     */
    public static String getWeekNameListString(List<String> weeknoList, char separator) {
        // 结果
        String weekNameListString = "";
        if (!VerifyUtil.isNullOrEmpty(weeknoList)) {
            StringBuffer weekNameListStrBuf = new StringBuffer();
            for (String weekno : weeknoList) {
                weekNameListStrBuf.append(getWeekName(weekno)).append(separator);
            }
            // 删除最后一个separator
            if (weekNameListStrBuf.length() > 0) {
                weekNameListStrBuf.delete(weekNameListStrBuf.length() - 1, weekNameListStrBuf.length());
            }

            // 转为字符串
            weekNameListString = weekNameListStrBuf.toString();
        }

        return weekNameListString;
    }

    /**
     * Joins names in English style: one code gives just its name, two give "A and B", three give
     * "A, B and C". The loop writes all but the last name and skips the separator after the
     * second-to-last, where " and " is put instead.
     */
    public static String getWeekNameListStringEn(List<String> weeknoList, String separator) {
        // 结果
        String weekNameListString = "";
        if (!VerifyUtil.isNullOrEmpty(weeknoList)) {
            StringBuffer weekNameListStrEn = new StringBuffer();
            if (weeknoList.size() == 1) {
                weekNameListStrEn.append(getWeekName(weeknoList.get(0)));
            } else {
                // Loop stops before the last element; that element is added after " and " below.
                for (int i = 0; i < weeknoList.size() - 1; i++) {
                    weekNameListStrEn.append(getWeekName(weeknoList.get(i)));
                    if (i != weeknoList.size() - 2) {
                        weekNameListStrEn.append(separator);
                    }
                }
                weekNameListStrEn.append(" and ").append(getWeekName(weeknoList.get(weeknoList.size() - 1)));
            }

            // 转为字符串
            weekNameListString = weekNameListStrEn.toString();
        }
        return weekNameListString;
    }

    public static String getWeekNameListString(List<String> weeknoList) {
        return getWeekNameListString(weeknoList, '、');
    }

    /**
     * Returns a new list of names, or null (not an empty list) for null or empty input.
     */
    public static List<String> getWeekNameListByWeekno(List<String> weeknoList) {
        // 结果
        List<String> weekNameList = null;
        if (!VerifyUtil.isNullOrEmpty(weeknoList)) {
            weekNameList = new ArrayList<String>();
            for (String weekno : weeknoList) {
                weekNameList.add(getWeekName(weekno));
            }
        }

        return weekNameList;
    }

    /**
     * Linear search of ConferenceConstants.WEEK_NO for an equal code; no match leaves index at -1,
     * which the int overload turns into "". A null weekno simply never matches.
     */
    public static String getWeekName(String weekno) {
        // 定义
        int index = -1;
        // 遍历
        for (int i = 0; i < ConferenceConstants.WEEK_NO.length; ++i) {
            String tempWeekno = ConferenceConstants.WEEK_NO[i];
            if (tempWeekno.equals(weekno)) {
                index = i;
                break;
            }
        }

        return getWeekName(index);
    }

    public static String getWeekName(int position) {
        // 定义
        String weekName = "";
        if (position >= 0) {
            Resources res = MyApplication.getInstance().getResources();
            // Reads the week-name array through the application's resources rather than a passed
            // context; a position past the end of R.array.week throws
            // ArrayIndexOutOfBoundsException.
            weekName = res.getStringArray(R.array.week)[position];
        }

        return weekName;
    }

    /**
     * Each position is turned into a name with getWeekName(int); null or empty input returns null.
     */
    public static List<String> getWeekNameListByPosition(List<Integer> weekPositionList) {
        // 定义
        List<String> weekNameList = null;
        if (VerifyUtil.isNullOrEmpty(weekPositionList)) {
            return weekNameList;
        }

        weekNameList = new ArrayList<String>();
        for (Integer weekPosition : weekPositionList) {
            weekNameList.add(getWeekName(weekPosition.intValue()));
        }

        return weekNameList;
    }

    /**
     * Converts 1-based month days to 0-based positions, e.g. day 15 becomes 14;
     * getByMonthDayListByPosition is the inverse.
     */
    public static List<Integer> getPositionListByMonthDay(List<Integer> monthDayList) {
        // 定义
        List<Integer> monthDayPositionList = null;

        if (VerifyUtil.isNullOrEmpty(monthDayList)) {
            return monthDayPositionList;
        }

        monthDayPositionList = new ArrayList<Integer>();
        for (Integer dayno : monthDayList) {
            // Auto-unboxing throws NullPointerException on a null element.
            monthDayPositionList.add(dayno - 1);
        }

        return monthDayPositionList;
    }

    /**
     * Converts 0-based positions back to 1-based days, e.g. 14 becomes 15.
     */
    public static List<Integer> getByMonthDayListByPosition(List<Integer> dayPositionList) {
        // 定义
        List<Integer> monthDayList = null;

        if (VerifyUtil.isNullOrEmpty(dayPositionList)) {
            return monthDayList;
        }

        monthDayList = new ArrayList<Integer>();
        for (Integer dayPosition : dayPositionList) {
            monthDayList.add(dayPosition + 1);
        }

        return monthDayList;
    }

    /**
     * Maps positions straight to WEEK_NO codes; a position outside the array throws
     * ArrayIndexOutOfBoundsException instead of being skipped.
     */
    public static List<String> getWeekDayListByPosition(List<Integer> weekPositionList) {
        // 定义
        List<String> weekDayList = null;

        if (VerifyUtil.isNullOrEmpty(weekPositionList)) {
            return weekDayList;
        }

        weekDayList = new ArrayList<String>();
        for (Integer weekPosition : weekPositionList) {
            weekDayList.add(ConferenceConstants.WEEK_NO[weekPosition]);
        }

        return weekDayList;
    }

    /**
     * Inverse of getWeekDayListByPosition: each code becomes its index in WEEK_NO. Codes not found
     * are left out, so the result can be shorter than the input; null or empty input returns null.
     */
    public static List<Integer> getWeekPositionListByWeekDay(List<String> weekDayList) {
        // 定义
        List<Integer> weekPositionList = null;
        if (VerifyUtil.isNullOrEmpty(weekDayList)) {
            return weekPositionList;
        }

        weekPositionList = new ArrayList<Integer>();
        for (String weekno : weekDayList) {
            int index = -1;
            for (int i = 0; i < ConferenceConstants.WEEK_NO.length; ++i) {
                // The list element's equals is called, so a null code in the list throws
                // NullPointerException.
                if (weekno.equals(ConferenceConstants.WEEK_NO[i])) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                weekPositionList.add(index);
            }
        }

        return weekPositionList;
    }

    /**
     * Joins day numbers with the separator and removes the trailing one; a null or empty list
     * gives "".
     */
    public static String getMonthDayListString(List<Integer> daynoList, char separator) {
        StringBuffer daynoListString = new StringBuffer();
        if (!VerifyUtil.isNullOrEmpty(daynoList)) {
            // 遍历
            for (Integer dayno : daynoList) {
                daynoListString.append(dayno).append(separator);
            }

            // 删除最后一个separator
            if (daynoListString.length() > 0) {
                daynoListString.delete(daynoListString.length() - 1, daynoListString.length());
            }
        }

        // 转为字符串
        return daynoListString.toString();
    }

    /**
     * Each day is followed by the MONTH_NO entry at the index equal to the day number, so that
     * array needs an entry for every day value used. Joining follows getWeekNameListStringEn: "A",
     * "A and B", or "A, B and C".
     */
    public static String getMonthDayListStringEn(List<Integer> daynoList, String separator) {
        StringBuffer daynoListString = new StringBuffer();
        if (!VerifyUtil.isNullOrEmpty(daynoList)) {
            if (daynoList.size() == 1) {
                daynoListString.append(daynoList.get(0)).append(ConferenceConstants.MONTH_NO[daynoList.get(0)]);
            } else {
                for (int i = 0; i < daynoList.size() - 1; i++) {
                    daynoListString.append(daynoList.get(i)).append(ConferenceConstants.MONTH_NO[daynoList.get(i)]);
                    if (i != daynoList.size() - 2) {
                        daynoListString.append(separator);
                    }
                }
                daynoListString.append(" and ").append(daynoList.get(daynoList.size() - 1)).append(ConferenceConstants.MONTH_NO[daynoList.get(daynoList.size() - 1)]);
            }

        }
        // 转为字符串
        return daynoListString.toString();
    }

    public static String getMonthDayListString(List<Integer> daynoList) {
        // Default separator here is ',', while the description builders pass '、'.
        return getMonthDayListString(daynoList, ',');
    }

    /**
     * Chooses the label for a recurrence rule. Null gives the default-label resource; otherwise
     * the checks run in order daily, weekly, monthly, and the first match wins, with anything else
     * getting the custom template. The weekly and monthly checks depend on the start calendar, so
     * the same rule can get a different label for a different start date.
     */
    public static String getCycleRoleLabelDesc(Context context, RecurrentConfProperty recurrentConfProperty, Calendar repeatStartCalendar, boolean isEn) {
        // 标签
        String label = "";
        if (recurrentConfProperty == null) {
            label = context.getString(R.string.add_conference_default_peroid_property);
        } else {
            // Zero is passed for bymonth and bysetpos; the short form is built before the checks
            // even though the daily label does not use it.
            String subDesc = getRecurrentDesc(context, recurrentConfProperty.recurrentType, recurrentConfProperty.interval, recurrentConfProperty.monthDayList, recurrentConfProperty.weekDayList, 0, 0, isEn);
            // 设置标签
            if (recurrentConfProperty.isDefaultDaily()) {
                label = context.getString(R.string.add_conference_peroid_property_daily);
            } else if (recurrentConfProperty.isDefaultWeekly(repeatStartCalendar)) {
                label = context.getString(R.string.conf_period_per_weekly_desc, subDesc);
            } else if (recurrentConfProperty.isDefaultMonthly(repeatStartCalendar)) {
                label = context.getString(R.string.conf_period_per_monthly_desc, subDesc);
            } else {
                label = context.getString(R.string.conf_period_customer_desc, subDesc);
            }
        }

        return label;
    }

}
