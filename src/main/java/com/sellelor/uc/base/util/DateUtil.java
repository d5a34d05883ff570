/*
 * Converts between epoch timestamps, Date objects and display strings, and does the calendar
 * arithmetic behind chat lists, conference lists, alarms and month grids. No mutable state is
 * shared: every method builds its own SimpleDateFormat or Calendar, so results follow the device's
 * default time zone and locale unless a zone is set explicitly. Units differ by method, some
 * taking epoch milliseconds and others epoch seconds, so callers must match each method's unit.
 * Higher-level formatters reuse lower ones: formatSummaryUpdateTime round-trips through formatDate
 * and parseDate, and getChinaDateString combines isToday, isTomorrow, getSimpleChinaDateString and
 * parseWeek.
 */
package com.sellelor.uc.base.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ConferenceConstants;
import com.sellelor.uc.base.log.LogUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil {

  private static final String TAG = DateUtil.class.getSimpleName();

  /**
   * Selectors for formatDate and parseDate, each picking one pattern string below. parseDate has
   * no case for DATE_PATTERN_1_FLAG or HOUR_MINUTE_TIME_PATTERN_FLAG, so with those two it returns
   * null.
   */
  public static final int GMT_ENGLISH_PATTERN_FLAG = 0;
  public static final int DATE_TIME_PATTERN_FLAG = 1;
  public static final int DATE_PATTERN_FLAG = 2;
  public static final int MINUTE_PATTERN_FLAG = 3;
  public static final int TIME_PATTERN_FLAG = 4;
  public static final int MONTH_DATE_TIME_PATTERN_FLAG = 5;
  public static final int CALENDAR_DATE_PATTERN_FLAG = 6;// yyyyMMdd
  public static final int DATE_PATTERN_1_FLAG = 7;
  public static final int HOUR_MINUTE_TIME_PATTERN_FLAG = 8;

  /**
   * Only this pattern is paired with an explicit English locale and a zero-offset GMT zone; every
   * other pattern uses the default locale and zone.
   */
  private static final String WDY_DATE_TIME_ZONE_PATTERN = "EEE, dd-MMM-yyyy HH:mm:ss z";
  /**
   * Compact form that parseTZDate and getTimeStampForCalendar read once the T and Z markers have
   * been stripped.
   */
  private static final String CALENDAR_DATE_TIME_PATTERN = "yyyyMMddHHmmss";
  private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
  private static final String CALENDAR_DATE_PATTERN = "yyyyMMdd";
  private static final String DATE_PATTERN = "yyyy-MM-dd";
  public static final String MINUTE_PATTERN = "yyyy-MM-dd HH:mm";
  private static final String TIME_PATTERN = "HH:mm:ss SSS";
  private static final String MONTH_DATE_TIME_PATTERN = "MM/dd HH:mm";
  private static final String DATE_PATTERN_1 = "yyyy-MM";
  private static final String HOUR_MINUTE_TIME_PATTERN = "HH:mm";
  public static final String BBS_TASK_DATE_TIME_PATTERN = "yyyy年MM月dd日 HH:mm";
  /**
   * Evaluated in int arithmetic; 86,400,000 stays below Integer.MAX_VALUE, so nothing wraps before
   * the value is widened to long.
   */
  public static final long MILLIS_IN_DAY = 1000 * 60 * 60 * 24;
  private static final boolean UTC_WORK = false;

  public static final int SECONDS_IN_DAY = 24 * 60 * 60;

  /**
   * Builds a fresh formatter on each call, so no formatter instance is shared between threads. A
   * null date or an unknown flag yields the empty string; an unknown flag is also printed to
   * standard output. Apart from the GMT flag, output is in the device's default zone.
   */
  public static String formatDate(Date date, int patternFlag) {
    SimpleDateFormat dateFormat = null;

    String dateString = "";
    if (date != null) {
      switch (patternFlag) {
        case GMT_ENGLISH_PATTERN_FLAG:
          dateFormat = new SimpleDateFormat(WDY_DATE_TIME_ZONE_PATTERN, Locale.ENGLISH);
          // A zero offset makes the trailing z print GMT whatever the device zone is.
          dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
          break;
        case DATE_TIME_PATTERN_FLAG:
          dateFormat = new SimpleDateFormat(DATE_TIME_PATTERN);
          break;
        case DATE_PATTERN_FLAG:
          dateFormat = new SimpleDateFormat(DATE_PATTERN);
          break;
        case MINUTE_PATTERN_FLAG:
          dateFormat = new SimpleDateFormat(MINUTE_PATTERN);
          break;
        case TIME_PATTERN_FLAG:
          dateFormat = new SimpleDateFormat(TIME_PATTERN);
          break;
        case MONTH_DATE_TIME_PATTERN_FLAG:
          dateFormat = new SimpleDateFormat(MONTH_DATE_TIME_PATTERN);
          break;
        case CALENDAR_DATE_PATTERN_FLAG:
          dateFormat = new SimpleDateFormat(CALENDAR_DATE_PATTERN);
          break;
        case DATE_PATTERN_1_FLAG:
          dateFormat = new SimpleDateFormat(DATE_PATTERN_1);
          break;
        case HOUR_MINUTE_TIME_PATTERN_FLAG:
          dateFormat = new SimpleDateFormat(HOUR_MINUTE_TIME_PATTERN);
          break;
        default:
          System.out.println("Unknown patternFlag:" + patternFlag);
          break;
      }

      // Null only when the flag matched no case.
      if (dateFormat != null) {
        dateString = dateFormat.format(date);
      }
    }

    return dateString;
  }

  /**
   * 将UTC时间转成本地时间，并按patternFlag对应的格式输出
   * 
   * @param millSends
   * @param patternFlag
   * @return
   */
  public static String formatDate(long millSends, int patternFlag) {
    // millSends is epoch milliseconds; it is boxed, turned into a Date for the same instant, and
    // then formatted in local time.
    return formatDate(convertTimestampToDate(millSends), patternFlag);
  }

  /**
   * Returns null for null or blank input, for a flag without a case here, and for text the pattern
   * cannot read; the ParseException is logged, not rethrown. Surrounding whitespace is trimmed
   * first. Except for the GMT flag, text is read as device-local time.
   */
  public static Date parseDate(String dateString, int patternFlag) {
    SimpleDateFormat dateFormat = null;
    Date date = null;

    if (dateString != null) {
      if (!"".equals(dateString.trim())) {
        dateString = dateString.trim();
        try {
          switch (patternFlag) {
            case GMT_ENGLISH_PATTERN_FLAG:
              dateFormat = new SimpleDateFormat(WDY_DATE_TIME_ZONE_PATTERN, Locale.ENGLISH);
              dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
              date = dateFormat.parse(dateString);
              break;
            case DATE_TIME_PATTERN_FLAG:
              dateFormat = new SimpleDateFormat(DATE_TIME_PATTERN);
              date = dateFormat.parse(dateString);
              break;
            case DATE_PATTERN_FLAG:
              dateFormat = new SimpleDateFormat(DATE_PATTERN);
              date = dateFormat.parse(dateString);
              break;
            case MINUTE_PATTERN_FLAG:
              dateFormat = new SimpleDateFormat(MINUTE_PATTERN);
              date = dateFormat.parse(dateString);
              break;
            case TIME_PATTERN_FLAG:
              dateFormat = new SimpleDateFormat(TIME_PATTERN);
              date = dateFormat.parse(dateString);
              break;
            case MONTH_DATE_TIME_PATTERN_FLAG:
              dateFormat = new SimpleDateFormat(MONTH_DATE_TIME_PATTERN);
              date = dateFormat.parse(dateString);
              break;
            case CALENDAR_DATE_PATTERN_FLAG:
              dateFormat = new SimpleDateFormat(CALENDAR_DATE_PATTERN);
              date = dateFormat.parse(dateString);
              break;
            default:
              LogUtil.w(TAG, "Unknown patternFlag:" + patternFlag);
              break;
          }
        } catch (ParseException ParseException) {
          LogUtil.w(TAG, "[parseDate]", ParseException);
        }
      }
    }

    return date;
  }

  /**
   * 解析UTC格式的时间，如：20151013T051635Z
   * 
   * @param dateString
   * @return
   */
  public static long parseTZDate(String dateString) {

    // Stays 0 when VerifyUtil.isNull reports the input or when parsing throws, so 0 doubles as the
    // failure value.
    long time = 0;
    if (!VerifyUtil.isNull(dateString)) {
      // Removes every T and Z, not only the separators, so 20151013T051635Z becomes 20151013051635
      // and matches CALENDAR_DATE_TIME_PATTERN.
      dateString = dateString.replace("T", "").replace("Z", "");
      try {
        SimpleDateFormat dateFormat = new SimpleDateFormat(CALENDAR_DATE_TIME_PATTERN);
        // 将GMT时间转成本地时间
        dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        Date date = dateFormat.parse(dateString);
        time = date.getTime();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return time;
  }

  /**
   * 获取当前时间前n天
   * 
   * @return
   */
  public static Date getNowDateBefore(int n) {
    Date nowTime = new Date();

    Calendar now = Calendar.getInstance();
    now.setTime(nowTime);

    // Relies on Calendar's default lenient mode: a day-of-month below 1 rolls back into the
    // previous month. Day 3 with n = 5 gives day -2, which normalizes to three days before the
    // 1st. The time of day is kept, and a negative n moves forward.
    now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) - n);
    return now.getTime();
  }

  /**
   * 获取当天时间
   * 
   * @return
   */
  public static Date getNowDate() {
    Date nowTime = new Date();

    Calendar now = Calendar.getInstance();
    now.setTime(nowTime);
    // Zeroes both HOUR_OF_DAY and the HOUR/AM_PM pair, so whichever set of fields Calendar
    // resolves from, the result is local midnight of today.
    now.set(Calendar.HOUR_OF_DAY, 0);
    now.set(Calendar.HOUR, 0);
    now.set(Calendar.AM_PM, 0);
    now.set(Calendar.MINUTE, 0);
    now.set(Calendar.SECOND, 0);
    now.set(Calendar.MILLISECOND, 0);
    return now.getTime();
  }


  /**
   * 获取当月时间
   * 
   * @return
   */
  public static Date getNowMonth() {
    Date nowTime = new Date();

    Calendar now = Calendar.getInstance();
    now.setTime(nowTime);
    // Day 1 plus zeroed time fields gives local midnight at the start of the current month.
    now.set(Calendar.DAY_OF_MONTH, 1);
    now.set(Calendar.HOUR, 0);
    now.set(Calendar.HOUR_OF_DAY, 0);
    now.set(Calendar.AM_PM, 0);
    now.set(Calendar.MINUTE, 0);
    now.set(Calendar.SECOND, 0);
    now.set(Calendar.MILLISECOND, 0);
    LogUtil.d(TAG, now.toString());
    return now.getTime();
  }


  /**
   * second is unboxed, so a null argument throws NullPointerException. Each part is zero-padded to
   * two digits, and the hour part is dropped when it is zero: 3725 gives 01:02:05, while 125 gives
   * 02:05. Hours are not capped at 24, so 90000 gives 25:00:00.
   */
  public static String parseTime(Integer second) {
    int hourInt = second / 3600;
    int minuteInt = (second % 3600) / 60;
    int secondRemainderInt = (second % 3600) % 60;
    String hour = null;
    String minute = null;
    String secondRemainder = null;
    if (hourInt < 10) {
      hour = "0" + hourInt;
    } else {
      hour = Integer.valueOf(hourInt).toString();
    }
    if (minuteInt < 10) {
      minute = "0" + minuteInt;
    } else {
      minute = Integer.valueOf(minuteInt).toString();
    }
    if (secondRemainderInt < 10) {
      secondRemainder = "0" + secondRemainderInt;
    } else {
      secondRemainder = Integer.valueOf(secondRemainderInt).toString();
    }
    String time = null;
    if (hourInt == 0) {
      time = minute + ":" + secondRemainder;
    } else {
      time = hour + ":" + minute + ":" + secondRemainder;
    }
    return time;
  }



  /**
   * Builds a duration from localized unit strings, taking the plural resource when a count exceeds
   * 1. The hour part appears only when at least one full hour exists. The seconds part appears
   * only when bAccurateSec is set and the remainder is nonzero. Parts are joined without
   * separators, and the seconds count is joined to its unit without a space.
   */
  public static String parseConferenceTime(long second, boolean bAccurateSec) {
    String time = "";
    long hourInt = second / 3600;
    String resultTime = "";
    // 时
    if (hourInt > 0) {
      if (hourInt > 1) {
        resultTime =
            MyApplication.getInstance().getResources().getString(R.string.uc_date_time_hours);
      } else {
        resultTime =
            MyApplication.getInstance().getResources().getString(R.string.uc_date_time_hour);
      }
      time += hourInt + " " + resultTime;
    }
    resultTime = "";
    // 分
    long minuteInt = (second % 3600) / 60;
    // For a non-negative second this test holds, so 3600 yields the hour part followed by 0 and
    // the singular minute unit.
    if (minuteInt >= 0) {
      if (minuteInt > 1) {
        resultTime =
            MyApplication.getInstance().getResources().getString(R.string.uc_date_time_mins);
      } else {
        resultTime =
            MyApplication.getInstance().getResources().getString(R.string.uc_date_time_min);
      }
      time += minuteInt + " " + resultTime;
    }

    // 秒
    if (bAccurateSec) {
      // Seconds within the current minute, so 3665 gives 5.
      long secondInt = ((second % 3600) % 60) % 60;
      if (secondInt > 0) {
        resultTime =
            (secondInt > 1) ? MyApplication.getInstance().getResources()
                .getString(R.string.uc_date_time_seconds) : MyApplication.getInstance()
                .getResources().getString(R.string.uc_date_time_second);
        time += secondInt + resultTime;
      }
    }

    return time;
  }

  /**
   * time is epoch milliseconds; it is split into local year, 1-based month and day and passed to
   * the overload below.
   */
  public static String parseWeek(long time, Context context) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH) + 1;
    int day = calendar.get(Calendar.DAY_OF_MONTH);

    return parseWeek(year, month, day, context);
  }

  public static String parseWeek(int year, int month, int day, Context context) {
    // Ordered to match Calendar.DAY_OF_WEEK, where SUNDAY is 1, which is why the lookup uses index
    // dayOfWeek - 1.
    String[] weeks = {context.getString(R.string.sunday), context.getString(R.string.monday),
        context.getString(R.string.tuesday), context.getString(R.string.wednesday),
        context.getString(R.string.thursday), context.getString(R.string.friday),
        context.getString(R.string.saturday)};
    // The instance starts at the current moment; its clock fields remain but do not change the
    // weekday. month arrives 1-based and is shifted to Calendar's 0-based MONTH.
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month - 1);
    calendar.set(Calendar.DAY_OF_MONTH, day);
    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
    return weeks[dayOfWeek - 1];
  }

  /**
   * 给某个时间加上minutes分钟
   * 
   * @param startTime
   * @param minutes
   */
  public static String addTime(Context context, String startTime, int minutes) {
    // The pattern is the device's date format from getSystemDateFormate, then a space and HH:mm.
    // startTime must be written in that same form, and the result uses it too. Returns null when
    // startTime cannot be parsed. Calendar.add carries the minutes across midnight, month and year
    // ends.
    String formate = getSystemDateFormate(context);
    String endTime = null;
    DateFormat format = new SimpleDateFormat(formate + " " + HOUR_MINUTE_TIME_PATTERN);
    Calendar calendar = Calendar.getInstance();
    try {
      Date startDate = format.parse(startTime);
      calendar.setTime(startDate);
      calendar.add(Calendar.MINUTE, minutes);
      Date endTimeDate = calendar.getTime();
      endTime = format.format(endTimeDate);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return endTime;
  }

  /**
   * 给某个时间加上seconds秒
   * 
   * @param startTime
   * @param seconds
   * @return
   */
  public static Date addSeconds(Date startTime, int seconds) {
    // Calendar.add here adds elapsed seconds. The addMintues, addHours and addDays wrappers funnel
    // into this method, so they move by exact multiples of 60 s, not by calendar days. Across a
    // daylight-saving change, one added day can shift the local clock time by an hour.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(startTime);
    calendar.add(Calendar.SECOND, seconds);
    return calendar.getTime();
  }

  /**
   * 给某个时间加上minutes分
   * 
   * @param startTime
   * @param minutes
   * @return
   */
  public static Date addMintues(Date startTime, int minutes) {
    // minutes * 60 is int arithmetic, which wraps above about 35.7 million minutes.
    return addSeconds(startTime, minutes * 60);
  }

  /**
   * 给某个时间加上hours小时
   * 
   * @param startTime
   * @param hours
   * @return
   */
  public static Date addHours(Date startTime, int hours) {
    return addMintues(startTime, hours * 60);
  }

  /**
   * 给某个时间加上days天
   * 
   * @param startTime
   * @param days
   * @return
   */
  public static Date addDays(Date startTime, int days) {
    // Multiplied by 24 here and by 3600 further down the chain; the product stays within int range
    // up to 24,855 days.
    return addHours(startTime, days * 24);
  }

  /**
   * 给某个时间(秒)加上days天
   * 
   * @param startTime
   * @param days
   * @return
   */
  public static long addDays(long startTime, int days) {
    // startTime is epoch seconds here. days * 24 * 60 * 60 is evaluated in int before widening to
    // long, so the product wraps beyond 24,855 days.
    return startTime + days * 24 * 60 * 60;
  }

  /**
   * 时间转换时区
   * 
   * @param time
   * @param fromZone
   * @param toZone
   * @return
   */
  public static String parseTimeZone(String time, String fromZone, String toZone) {
    // For an unknown zone ID, TimeZone.getTimeZone returns GMT rather than failing. The same
    // wall-clock text is read in fromZone and written in toZone, so 10:00 read in GMT+8 and
    // written in GMT becomes 02:00 on the same day.
    TimeZone fromzone = TimeZone.getTimeZone(fromZone);
    TimeZone tozone = TimeZone.getTimeZone(toZone);
    SimpleDateFormat inputFormat = new SimpleDateFormat(MINUTE_PATTERN);

    inputFormat.setTimeZone(fromzone);
    Date date = null;
    try {
      date = inputFormat.parse(time);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    SimpleDateFormat outputFormat = new SimpleDateFormat(MINUTE_PATTERN);
    outputFormat.setTimeZone(tozone);
    return outputFormat.format(date);
  }

  /**
   * time is epoch milliseconds. The UTC yyyy-MM-dd HH:mm:ss text is reshaped by dropping dashes
   * and colons, turning the space into T and appending Z. This gives the yyyyMMddTHHmmssZ form
   * that parseTZDate and getTimeStampForCalendar read back.
   */
  public static String convertTimeStringForCalendar(long time) {
    Calendar calendar = Calendar.getInstance(new SimpleTimeZone(0, "UTC"));
    calendar.setTimeInMillis(time);

    String dateString = "";
    SimpleDateFormat dateFormat;
    dateFormat = new SimpleDateFormat(DATE_TIME_PATTERN);
    dateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));

    if (dateFormat != null) {
      dateString = dateFormat.format(calendar.getTime());
    }

    dateString =
        dateString.replaceAll("-", "").replace(' ', 'T').replace(":", "").concat("Z");

    return dateString;

  }

  /**
   * Reads the yyyyMMddTHHmmssZ form and returns epoch milliseconds. The digits are taken as
   * wall-clock time in timeZone, not forced to UTC. Null input throws inside the try. Unreadable
   * text makes parse with a ParsePosition return null, and the following getTime throws. Either
   * way the catch logs the error and the method returns 0.
   */
  public static long getTimeStampForCalendar(String tzDateTimeString, String timeZone) {

    try {
      String dateString = tzDateTimeString.replaceAll("T", "").replace("Z", "").replace("Z", "");
      SimpleDateFormat dateFormat;
      dateFormat = new SimpleDateFormat(CALENDAR_DATE_TIME_PATTERN);
      dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));

      if (dateFormat != null) {
        ParsePosition pos = new ParsePosition(0);
        Date date = dateFormat.parse(dateString, pos);
        return date.getTime();
      }
    } catch (Exception e) {
      e.printStackTrace();
      LogUtil.w(TAG, " getTimeStampForCalendar-> Exception.%s. tzDateTimeString = %s. timeZone=%s",
          e.toString(), tzDateTimeString, timeZone);
    }

    return 0;

  }

  /**
   * The TIME_PATTERN parameter shadows the class constant of the same name, so the caller's
   * pattern is the one applied. timemillis is epoch milliseconds rendered in the default zone.
   */
  public static String pareConferenceTime2String(String TIME_PATTERN, long timemillis) {
    SimpleDateFormat outputFormat = new SimpleDateFormat(TIME_PATTERN);
    Date date = new Date(timemillis);
    return outputFormat.format(date);
  }


  /**
   * 
   * Method: string2DateByFromateType Description:根据给定的格式，解析字符串到date
   * 
   * @param str
   * @param Fromate
   * @return Date
   */
  public static Date string2DateByFromateType(String str, String Fromate) {
    // Returns null when the text does not match. Only ParseException is caught, so a null or
    // malformed pattern throws from the SimpleDateFormat constructor.
    Date date = null;
    try {
      date = new SimpleDateFormat(Fromate).parse(str);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return date;
  }


  /**
   * @Method: string2LongDate
   * @Description: 按yy-MM-dd HH:mm解析
   */
  public static Date string2LongDate(String str) {
    // With the two-digit yy pattern, SimpleDateFormat places the year within 80 years before and
    // 20 years after the moment the formatter was created. Text is read in the default zone, and
    // the method returns null when parsing fails.
    Date date = null;
    try {
      date = new SimpleDateFormat("yy-MM-dd HH:mm").parse(str);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return date;
  }


  /**
   * @Method: date2Long
   * @Description: 按yy/MM/dd HH:mm解析
   */
  public static Date date2Long(String str) {
    // Same two-digit-year handling as string2LongDate but with slashes; returns null when parsing
    // fails.
    Date date = null;
    try {
      date = new SimpleDateFormat("yy/MM/dd HH:mm").parse(str);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return date;
  }


  public static Date string2LongDate(String str, String timeZoneId) {

    Date date = null;
    // A missing zone ID falls back to the device's default zone, so the method then behaves like
    // the single-argument string2LongDate.
    if (VerifyUtil.isNull(timeZoneId)) {
      timeZoneId = TimeZone.getDefault().getID();
    }
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm");
      sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));
      date = sdf.parse(str);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return date;
  }


  /**
   * Truncates the difference to whole minutes and matches it against
   * ConferenceConstants.durationTime. If several entries match, the last index wins. When none
   * matches the result is 0, the same as a match at index 0. Both dates must be non-null.
   */
  public static int getDurationTimePosition(Date startDate, Date endDate) {
    int posistion = 0;
    long time1 = startDate.getTime();
    long time2 = endDate.getTime();
    long duration = time2 - time1;
    int minutes = (int) (duration / 1000 / 60);
    for (int i = 0; i < ConferenceConstants.durationTime.length; i++) {
      if (minutes == ConferenceConstants.durationTime[i]) {
        posistion = i;
      }
    }

    return posistion;
  }


  /**
   * Shows zero-padded HH:mm when time falls on today's local date; otherwise shows month-day
   * without padding.
   */
  public static String parseLongTimeToString(Context context, long time) {
    String resultString = "";
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    Calendar calendar2 = Calendar.getInstance();
    calendar2.setTimeInMillis(System.currentTimeMillis());
    int year1 = calendar.get(Calendar.YEAR);
    int month1 = calendar.get(Calendar.MONTH);
    int day1 = calendar.get(Calendar.DAY_OF_MONTH);
    int year2 = calendar2.get(Calendar.YEAR);
    int month2 = calendar2.get(Calendar.MONTH);
    int day2 = calendar2.get(Calendar.DAY_OF_MONTH);

    if (year1 == year2 && month1 == month2 && day1 == day2) {
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = calendar.get(Calendar.MINUTE);
      resultString = hour > 9 ? hour + "" : "0" + hour;
      resultString += ":";
      resultString += minute > 9 ? minute + "" : "0" + minute;
    } else {
      // Left to right, month1 + 1 is integer addition before any concatenation, which converts
      // Calendar's 0-based month: a stored 2 prints as 3.
      resultString = month1 + 1 + "-" + day1;
    }

    return resultString;
  }


  /**
   * convert timestamp to date string
   * 
   * @param milliSecond
   * @return
   */
  public static String convertTimestampToDateString(long milliSecond, String timeZoneStr) {
    // The result is yyyy-MM-dd HH:mm in the resolved zone. The Calendar only carries the instant;
    // the formatter's own zone decides the fields printed.
    TimeZone timeZone = TimeZone.getTimeZone(timeZoneStr);
    if (null == timeZone) {
      timeZone = TimeZone.getDefault();
    }
    Calendar calendar = Calendar.getInstance(timeZone);
    calendar.setTimeInMillis(milliSecond);

    SimpleDateFormat outputFormat = new SimpleDateFormat(MINUTE_PATTERN);
    outputFormat.setTimeZone(timeZone);
    return outputFormat.format(calendar.getTime());
  }


  /**
   * type 1 converts a yyyy-MM-dd HH:mm string from the device zone to GMT+8, and type 2 does the
   * reverse. Any other type returns the empty string.
   */
  public static String changeTimeZone(String time, int type) {
    String currentZone = "";
    currentZone += TimeZone.getDefault().getID();

    String result = "";
    if (type == 1) {
      result = DateUtil.parseTimeZone(time, currentZone, "GMT+8");
    } else if (type == 2) {
      result = DateUtil.parseTimeZone(time, "GMT+8", currentZone);
    }
    return result;
  }


  /**
   * Reads the date_format system setting and falls back to yyyy-MM-dd when VerifyUtil.isNull
   * reports it. addTime uses the result as a SimpleDateFormat pattern.
   */
  public static String getSystemDateFormate(Context context) {
    String formate =
        Settings.System.getString(context.getContentResolver(),
            "date_format");
    if (VerifyUtil.isNull(formate)) {
      formate = "yyyy-MM-dd";
    }

    // On devices whose manufacturer is htc, a format starting or ending with EE has four
    // characters cut from that end.
    if (Build.MANUFACTURER.equalsIgnoreCase("htc")) {
      // 去除格式开头或结尾的星期部分
      if (VerifyUtil.isNotNull(formate)) {
        if (formate.startsWith("EE")) {
          formate = formate.substring(4);
        } else if (formate.endsWith("EE")) {
          formate = formate.substring(0, formate.length() - 4);
        }
      }
    }

    return formate;
  }

  /**
   * Picks a shorter form the closer time is to now by comparing local year, month and day. The
   * same day gives HH:mm, the same year gives MM/dd HH:mm, and anything else gives yyyy MM/dd
   * HH:mm.
   */
  public static String formatCommonMsgTime(Context mContext, long time) {
    String reStr = "";
    long currentTime = System.currentTimeMillis();
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    Calendar calendar2 = Calendar.getInstance();
    calendar2.setTimeInMillis(currentTime);
    int year1 = calendar.get(Calendar.YEAR);
    int month1 = calendar.get(Calendar.MONTH) + 1;
    int day1 = calendar.get(Calendar.DAY_OF_MONTH);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);
    int year2 = calendar2.get(Calendar.YEAR);
    int month2 = calendar2.get(Calendar.MONTH) + 1;
    int day2 = calendar2.get(Calendar.DAY_OF_MONTH);

    if (year1 == year2 && month1 == month2 && day1 == day2) {
      // Each ternary mixes an int with a String, so it yields an Object that concatenates as
      // either the number or its padded text: hour 7 becomes 07, and 14 stays 14.
      reStr = (hour > 9 ? hour : "0" + hour) + ":" + (minute > 9 ? minute : "0" + minute);
    } else if (year1 == year2) {
      reStr =
          (month1 > 9 ? month1 : "0" + month1) + "/" + (day1 > 9 ? day1 : "0" + day1) + " "
              + (hour > 9 ? hour : "0" + hour) + ":" + (minute > 9 ? minute : "0" + minute);
    } else {
      reStr =
          year1 + " " + (month1 > 9 ? month1 : "0" + month1) + "/"
              + (day1 > 9 ? day1 : "0" + day1) + " " + (hour > 9 ? hour : "0" + hour) + ":"
              + (minute > 9 ? minute : "0" + minute);
    }
    return reStr;
  }


  public static String formatSummaryUpdateTime(Context mContext, long time) {
    String reStr = "";
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    // Formatting time as yyyy-MM-dd and parsing it back drops the clock part, leaving local
    // midnight of that day. That value can then be compared directly with getNowDate.
    Date date1 = DateUtil.parseDate(DateUtil.formatDate(convertTimestampToDate(time), 2), 2);
    Date date2 = DateUtil.getNowDate();
    Calendar calendar2 = Calendar.getInstance();
    calendar2.setTimeInMillis(date2.getTime());
    int year1 = calendar.get(Calendar.YEAR);
    int month1 = calendar.get(Calendar.MONTH) + 1;
    int day1 = calendar.get(Calendar.DAY_OF_MONTH);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);
    int year2 = calendar2.get(Calendar.YEAR);

    // Today and yesterday get the localized word plus HH:mm; yesterday is today's midnight minus
    // 24 hours via addDays. Other days in the current year show MM/dd HH:mm, and older ones show
    // yyyy MM/dd HH:mm.
    if (date1.getTime() == date2.getTime()) {
      reStr =
          mContext.getResources().getString(R.string.today) + " "
              + (hour > 9 ? hour : "0" + hour) + ":"
              + (minute > 9 ? minute : "0" + minute);
    } else if (date1.getTime() == DateUtil.addDays(date2, -1).getTime()) {
      reStr =
          mContext.getResources().getString(R.string.yestoday) + " "
              + (hour > 9 ? hour : "0" + hour) + ":"
              + (minute > 9 ? minute : "0" + minute);
    } else if (year1 == year2) {
      reStr =
          (month1 > 9 ? month1 : "0" + month1) + "/" + (day1 > 9 ? day1 : "0" + day1)
              + " " + (hour > 9 ? hour : "0" + hour) + ":"
              + (minute > 9 ? minute : "0" + minute);
    } else {
      reStr =
          year1 + " " + (month1 > 9 ? month1 : "0" + month1) + "/"
              + (day1 > 9 ? day1 : "0" + day1) + " " + (hour > 9 ? hour : "0" + hour)
              + ":" + (minute > 9 ? minute : "0" + minute);
    }
    return reStr;
  }


  /**
   * Gives a day-level label with no clock time. Today and yesterday get the localized word;
   * yesterday means isPreviousDay finds time on the local date before now. Other days show MM/dd
   * in the current year and yyyy MM/dd otherwise.
   */
  public static String formatChatMsgTime(Context mContext, long time) {
    String reStr = "";
    long currentTime = System.currentTimeMillis();
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    Calendar calendar2 = Calendar.getInstance();
    calendar2.setTimeInMillis(currentTime);
    int year1 = calendar.get(Calendar.YEAR);
    int month1 = calendar.get(Calendar.MONTH) + 1;
    int day1 = calendar.get(Calendar.DAY_OF_MONTH);
    int year2 = calendar2.get(Calendar.YEAR);
    int month2 = calendar2.get(Calendar.MONTH) + 1;
    int day2 = calendar2.get(Calendar.DAY_OF_MONTH);

    if (year1 == year2 && month1 == month2 && day1 == day2) {
      reStr = mContext.getResources().getString(R.string.today);
    } else if (isPreviousDay(time, currentTime)) {
      reStr = mContext.getResources().getString(R.string.yestoday);
    } else if (year1 == year2) {
      reStr =
          (month1 > 9 ? month1 : "0" + month1) + "/" + (day1 > 9 ? day1 : "0" + day1);
    } else {
      reStr =
          year1 + " " + (month1 > 9 ? month1 : "0" + month1) + "/"
              + (day1 > 9 ? day1 : "0" + day1);
    }
    return reStr;
  }

  /**
   * Takes microseconds from System.nanoTime and cuts them to the low 31 bits with the mask, so the
   * result is never negative. Division binds tighter than &, so the mask applies to the quotient.
   * Values wrap after 2^31 microseconds, about 36 minutes, and nanoTime has no fixed origin.
   */
  public static int generateMsgId() {
    return (int) (System.nanoTime() / 1000 & 0x7FFFFFFF);
  }

  /**
   * Same day test as formatCommonMsgTime, but the clock part appears only for today: HH:mm today,
   * MM/dd this year, yyyy MM/dd otherwise.
   */
  public static String formatMsgTime(Context mContext, long time) {
    String reStr = "";
    long currentTime = System.currentTimeMillis();
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    Calendar calendar2 = Calendar.getInstance();
    calendar2.setTimeInMillis(currentTime);
    int year1 = calendar.get(Calendar.YEAR);
    int month1 = calendar.get(Calendar.MONTH) + 1;
    int day1 = calendar.get(Calendar.DAY_OF_MONTH);
    int year2 = calendar2.get(Calendar.YEAR);
    int month2 = calendar2.get(Calendar.MONTH) + 1;
    int day2 = calendar2.get(Calendar.DAY_OF_MONTH);

    if (year1 == year2 && month1 == month2 && day1 == day2) {
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = calendar.get(Calendar.MINUTE);
      reStr = (hour > 9 ? hour : "0" + hour) + ":" + (minute > 9 ? minute : "0" + minute);
    } else if (year1 == year2) {
      reStr =
          (month1 > 9 ? month1 : "0" + month1) + "/" + (day1 > 9 ? day1 : "0" + day1);
    } else {
      reStr =
          year1 + " " + (month1 > 9 ? month1 : "0" + month1) + "/"
              + (day1 > 9 ? day1 : "0" + day1);
    }
    return reStr;
  }


  /**
   * <p>
   * 聊天列表消息时间格式<br/>
   * 60秒内（包括60秒）：30秒内显示x秒，否则显示1分钟；30分钟内（包括30分钟）显示x分钟<br/>
   * 其余：当天显示HH:mm，当年显示MM/dd，否则显示yy/MM/dd
   * <p>
   * 
   * @param mContext
   * @param time
   * @return
   */

  public static String formatChatListMsgTime(Context mContext, long time) {
    String reStr = "";
    long currentTime = System.currentTimeMillis();
    // A timestamp ahead of the device clock is shown as one minute instead of a negative age.
    if (time > currentTime) {
      reStr = String.format(mContext.getString(R.string.msg_time_minute), 1);
    } else if (currentTime - time <= 1000 * 60) {
      // Integer division truncates, and 0 seconds is raised to 1 so a fresh message never reads as
      // zero. Anything from 31 to 60 seconds reads as one minute.
      int second = (int) ((currentTime - time) / 1000);
      if (second <= 30) {
        second = second == 0 ? 1 : second;
        reStr = String.format(mContext.getString(R.string.msg_time_second), second);
      } else {
        reStr = String.format(mContext.getString(R.string.msg_time_minute), 1);
      }
    } else if (currentTime - time <= 1000 * 60 * 30) {
      // Whole minutes, truncated: 90 s gives 1 and 1799 s gives 29. Exactly 1800 s is still inside
      // the bound and gives 30.
      int minute = (int) ((currentTime - time) / (1000 * 60));
      reStr = String.format(mContext.getString(R.string.msg_time_minute), minute);
    } else {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);
      Calendar calendar2 = Calendar.getInstance();
      calendar2.setTimeInMillis(currentTime);
      int year1 = calendar.get(Calendar.YEAR);
      int month1 = calendar.get(Calendar.MONTH) + 1;
      int day1 = calendar.get(Calendar.DAY_OF_MONTH);
      int year2 = calendar2.get(Calendar.YEAR);
      int month2 = calendar2.get(Calendar.MONTH) + 1;
      int day2 = calendar2.get(Calendar.DAY_OF_MONTH);

      if (year1 == year2 && month1 == month2 && day1 == day2) {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        reStr =
            (hour > 9 ? hour : "0" + hour) + ":" + (minute > 9 ? minute : "0" + minute);
      } else if (year1 == year2) {
        reStr =
            (month1 > 9 ? month1 : "0" + month1) + "/" + (day1 > 9 ? day1 : "0" + day1);
      } else {
        // substring(2) keeps the last two digits of a four-digit year for the yy/MM/dd form.
        reStr =
            String.valueOf(year1).substring(2) + "/"
                + (month1 > 9 ? month1 : "0" + month1) + "/" + (day1 > 9 ? day1 : "0" + day1);
      }
    }
    return reStr;
  }

  /**
   * 
   * @Method: formatConfMsgTime
   * @Description: 会议信息列表时间展示
   * @Parameters 时间显示 <br/>
   *             1.当天会议, 时间显示hh:mm<br/>
   *             2.当天时间->明天,显示“明天”<br/>
   *             3.其余会议,显示MM/dd<br/>
   * @return String
   */
  public static String formatConfMsgTime(Context context, long time) {
    String reStr = "";
    long currentTime = System.currentTimeMillis();
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    Calendar calendar2 = Calendar.getInstance();
    calendar2.setTimeInMillis(currentTime);
    int year1 = calendar.get(Calendar.YEAR);
    int month1 = calendar.get(Calendar.MONTH) + 1;
    int day1 = calendar.get(Calendar.DAY_OF_MONTH);
    int year2 = calendar2.get(Calendar.YEAR);
    int month2 = calendar2.get(Calendar.MONTH) + 1;
    int day2 = calendar2.get(Calendar.DAY_OF_MONTH);

    if (year1 == year2 && month1 == month2 && day1 == day2) { // 当天会议
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = calendar.get(Calendar.MINUTE);
      reStr = (hour > 9 ? hour : "0" + hour) + ":" + (minute > 9 ? minute : "0" + minute);
    } else if (isPreviousDay(currentTime, time)) { // 表示系统时间会议开始时间差一天
      // The argument order is reversed from formatChatMsgTime. isPreviousDay(currentTime, time)
      // asks whether now falls on the day before time, that is, whether time is tomorrow.
      reStr = context.getResources().getString(R.string.tmr);
    } else { // 其余
      // Past days and days beyond tomorrow both land here as MM/dd.
      reStr =
          (month1 > 9 ? month1 : "0" + month1) + "/" + (day1 > 9 ? day1 : "0" + day1);
    }

    return reStr;
  }


  /**
   * 
   * Method: getDurationTime Description:获取时间段
   * 
   * @param second
   * @param bNeedHour
   * @return String
   */
  public static String getDurationTime(int second, boolean bNeedHour) {
    // Without bNeedHour the minutes are not capped at 59, so 3725 gives 62:05; with it, the same
    // input gives 01:02:05. Locale.CHINESE keeps the digits ASCII whatever the device locale.
    String time = null;
    int hour = 0;
    int minute = second / 60;
    int sec = second % 60;
    if (bNeedHour) {

      hour = second / 60 / 60;
      minute = (second - hour * 60 * 60) / 60;
      time = String.format(Locale.CHINESE, "%02d:%02d:%02d", hour, minute, sec);
    } else {
      time = String.format(Locale.CHINESE, "%02d:%02d", minute, sec);
    }
    return time;
  }

  /**
   * Renders seconds with ' after the minutes and " after the seconds, without zero padding. 125
   * gives 2'5". 60 stays 60" because the minute form needs more than 60. Zero or negative input
   * gives 0".
   */
  public static String formatDuration(int duration) {
    String dur;
    if (duration > 60) {
      dur = duration / 60 + "'" + duration % 60 + "\"";
    } else if (duration > 0) {
      dur = duration + "\"";
    } else {
      dur = "0\"";
    }
    return dur;
  }

  /**
   * Input is milliseconds, truncated to whole seconds first. minuteTemp holds the seconds
   * remainder, padded to two digits; minutes are unpadded and uncapped. 65000 gives 1:05, 5000
   * gives 0:05, and 3600000 gives 60:00.
   */
  public static String formatSecondDuration(long duration) {
    String result;
    duration = duration / 1000;
    if (duration >= 60) {
      long minuteTemp = duration % 60;
      if (minuteTemp >= 10) {
        result = duration / 60 + ":" + minuteTemp;
      } else {
        result = duration / 60 + ":0" + minuteTemp;
      }
    } else if (duration >= 10) {
      result = "0:" + duration;
    } else {
      result = "0:0" + duration;
    }
    return result;
  }


  /**
   * 获取当前时间戳(秒)
   * 
   * @return
   */
  public static int getCurrentTimeSeconds() {
    // The int cast holds epoch seconds only up to 2^31 - 1.
    long time = System.currentTimeMillis();
    return (int) (time / 1000);
  }

  /**
   * 返回当前时间戳（毫秒）
   */
  public static long getNowTimestamp() {
    return System.currentTimeMillis();
  }

  /**
   * 获取当天00:00的时间戳(秒)
   */
  public static long getToday00Time() {
    // Local midnight of today as epoch seconds. Its counterpart getToday2359Time returns 23:59:00,
    // not 23:59:59.
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis() / 1000;
  }

  /**
   * 返回指定时间戳在当地时区所在日期00:00的时间戳(秒)
   * 
   * @param someDaySeconds utc时间秒
   * @return
   */
  public static long getSomeDay00Time(long someDaySeconds) {
    LogUtil.d(TAG, "timezone: " + TimeZone.getDefault());
    // Zone offset at that instant, including daylight saving. Adding it gives local wall time, %
    // SECONDS_IN_DAY gives the seconds since local midnight, and subtracting leaves midnight's
    // epoch seconds. With offset 28800 and input 1000, (1000 + 28800) % 86400 = 29800, and 1000 -
    // 29800 = -28800, which is that local midnight.
    int offsetSeconds = TimeZone.getDefault().getOffset(someDaySeconds * 1000) / 1000;
    LogUtil.d(TAG, "someDaySeconds: " + someDaySeconds + ", offsetSeconds: " + offsetSeconds);
    return (someDaySeconds - ((someDaySeconds + offsetSeconds) % SECONDS_IN_DAY));
  }

  /**
   * 返回两个时间戳是否是在当地时区的同一天内
   * 
   * @param ms1 utc时间毫秒
   * @param ms2 utc时间毫秒
   * @return
   */
  public static boolean isSameDayOfMillis(final long ms1, final long ms2) {
    // Both checks must hold: the instants are under 24 hours apart, and getSomeDay00Time maps both
    // to the same local midnight. Millisecond inputs are truncated to seconds first.
    long interval = ms1 - ms2;
    long ms100Time = getSomeDay00Time(ms1 / 1000);
    long ms200Time = getSomeDay00Time(ms2 / 1000);
    return Math.abs(interval) < MILLIS_IN_DAY && ms100Time == ms200Time;
  }

  /**
   * 返回两个时间戳是否是在当地时间时区的同一天内
   * 
   * @param t1 utc时间毫秒
   * @param t2 utc时间毫秒
   * @return
   */
  public static boolean isSameDay(long t1, long t2) {
    // Compares local year, month and day fields, with no distance limit, unlike isSameDayOfMillis.
    Calendar cal1 = Calendar.getInstance();
    cal1.setTimeInMillis(t1);
    Calendar cal2 = Calendar.getInstance();
    cal2.setTimeInMillis(t2);

    return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
        && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
        && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
  }

  /**
   * True when dayMillis lies on the local date one calendar day before refMillis's date.
   * Calendar.add on DATE keeps the clock time and steps across month and year ends.
   */
  private static boolean isPreviousDay(long dayMillis, long refMillis) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(refMillis);
    cal.add(Calendar.DATE, -1);
    return isSameDay(dayMillis, cal.getTimeInMillis());
  }

  /**
   * 获取当天23:59的时间戳(秒)
   */
  public static long getToday2359Time() {
    // Seconds are set to 0, giving 23:59:00; isToday adds 59 to reach the last second of the day.
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, 23);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MINUTE, 59);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis() / 1000;
  }

  /**
   * 当地时间，判断是否同一年
   * 
   * @param startTime utc毫秒
   * @return
   */
  public static boolean isSameYear(long startTime) {
    // startTime is milliseconds; its local year is compared with that of a freshly created
    // Calendar, which holds the current time.
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(startTime);
    int year = calendar.get(Calendar.YEAR);

    Calendar calendarNow = Calendar.getInstance();
    calendar.setTimeInMillis(getNowTimestamp());
    int yearNow = calendarNow.get(Calendar.YEAR);
    return year == yearNow;
  }

  /**
   * 时间戳(当地时间)是否在同一年同一月
   * 
   * @param ms1
   * @param ms2
   * @return
   */
  public static boolean isSameYearMonthOfMillis(final long ms1, final long ms2) {
    // Uses local calendar fields, so the same month number in different years does not count as a
    // match.
    Calendar calendar1 = Calendar.getInstance();
    calendar1.setTimeInMillis(ms1);
    int year1 = calendar1.get(Calendar.YEAR);
    int month1 = calendar1.get(Calendar.MONTH);

    Calendar calendar2 = Calendar.getInstance();
    calendar2.setTimeInMillis(ms2);
    int year2 = calendar2.get(Calendar.YEAR);
    int month2 = calendar2.get(Calendar.MONTH);
    return (year1 == year2 && month1 == month2);
  }

  /**
   * 判斷是否今天
   * 
   * @return
   */
  public static boolean isToday(long startTime) {
    // startTime is in seconds and is compared with today's 00:00 and 23:59:59, also in seconds.
    long time00 = getToday00Time() ;
    long time2359 = getToday2359Time() + 59;
    return time00 <= startTime && startTime <= time2359;
  }

  /**
   * 判斷是否明天
   * 
   * @return
   */
  public static boolean isTomorrow(long startTime) {
    // startTime is milliseconds, unlike isToday, which takes seconds. Tomorrow's local midnight is
    // built from getNowDate and compared through isSameDayOfMillis. Any instant of tomorrow is
    // under 24 hours from that midnight, so the distance rule is met.
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.setTime(getNowDate());
    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    return isSameDayOfMillis(tomorrow.getTimeInMillis(), startTime);
  }

  /**
   * Moves now forward to the next minute that is a multiple of 5, based only on the minute field.
   * Seconds and milliseconds are kept, so the result lands inside that minute, not exactly on it.
   * Minute 23 adds 2, minute 27 adds 3, and minute 25 adds a full 5 to reach 30. Returns epoch
   * milliseconds.
   */
  public static long getNextWholePointTime() {
    int currentMinute = Calendar.getInstance().get(Calendar.MINUTE);
    currentMinute = currentMinute % 10;

    int addMinute = 0;
    if (currentMinute - 5 >= 0) {
      addMinute = 10 - currentMinute;
    } else {
      addMinute = 5 - currentMinute;
    }
    return (System.currentTimeMillis() + addMinute * 60 * 1000);
  }

  public static String getNextWholePointTimeString(Context context) {
    // The value is in milliseconds, hence the true flag below.
    long time = getNextWholePointTime();
    return getTimeString(time, true, context);
  }

  /**
   * Treats its input as epoch seconds.
   */
  public static String getTimeString(long seconds) {
    return getTimeString(seconds, false, null);
  }

  /**
   * @param time : 单位由ismilliseconds决定(毫秒或秒)。
   * @param context
   * @return
   */
  public static String getTimeString(long time, boolean ismilliseconds, Context context) {
    // Local HH:mm with both fields zero-padded; the date part is dropped.
    StringBuilder timeStringBuilder = new StringBuilder();
    Calendar calendar = Calendar.getInstance();
    if (ismilliseconds) {
      calendar.setTimeInMillis(time);
    } else {
      calendar.setTimeInMillis(time * 1000);
    }
    timeStringBuilder.append(String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)));
    timeStringBuilder.append(":");
    timeStringBuilder.append(String.format("%02d", calendar.get(Calendar.MINUTE)));
    return timeStringBuilder.toString();
  }

  /**
   * 
   * Method: getYearMonthDayWeekString Description:根据时间戳返回yyyy/mm/dd(周几):13:09
   * 
   * @param context
   * @param time 世间戳(秒)
   * @return
   */
  public static String getYearMonthDayWeekString(Context context, long time, boolean iSameYear,
      boolean chinaFormat) {
    // Uses a '-' separator, no brackets round the weekday, and no clock time.
    return getYearMonthDayWeekString(context, time, iSameYear, chinaFormat, '-', false, false);
  }

  /**
   * 
   * Method: getYearMonthDayWeekString Description:根据时间戳返回yyyy/mm/dd(周几):13:09
   * 
   * @param context
   * @param time 世间戳(秒)
   * @return
   */
  @SuppressWarnings("deprecation")
  public static String getYearMonthDayWeekString(Context context, long time,
      boolean iSameYear, boolean chinaFormat, char splitChar, boolean weekBracket,
      boolean includeTime) {
    // time is epoch seconds, and 0 means the current moment. The year is written only when
    // iSameYear is false, and the weekday only when it is true. With chinaFormat, localized year,
    // month and day resources follow each number; otherwise splitChar separates them and nothing
    // follows the day. Month and day are not zero-padded.
    StringBuilder timeString = new StringBuilder();
    Calendar calendar = Calendar.getInstance();
    if (time != 0) {
      calendar.setTimeInMillis(time * 1000);
    }
    if (!iSameYear) {
      timeString.append(calendar.get(Calendar.YEAR));

      if (chinaFormat) {
        timeString.append(context.getString(R.string.year));
      } else {
        timeString.append(splitChar);
      }
    }
    timeString.append(calendar.get(Calendar.MONTH) + 1);
    if (chinaFormat) {
      timeString.append(context.getText(R.string.month_));
    } else {
      timeString.append(splitChar);
    }
    timeString.append(calendar.get(Calendar.DAY_OF_MONTH));
    if (chinaFormat) {
      timeString.append(context.getString(R.string.day));
    }
    int week = calendar.get(Calendar.DAY_OF_WEEK);
    String weekStr = DateUtil.formatWeekNameByWeekno(context, week);
    if (iSameYear) {
      if (weekBracket) {
        timeString.append("(").append(weekStr).append(')');
      } else {
        timeString.append(weekStr);
      }
    }

    // Appended straight after the weekday with no separator: the hour unpadded from the deprecated
    // Date getter, then the minute padded to two digits.
    if (includeTime == true) {
      timeString.append(calendar.getTime().getHours());
      timeString.append(":");
      timeString.append(String.format("%02d", calendar.getTime().getMinutes()));
    }
    return timeString.toString();
  }

  /**
   * 根据时间戳获取当地时间
   * 
   * @param context
   * @param time
   * @param splitChar
   * @return
   */
  public static String getYearMonthDayWeekString(Context context, long time, char splitChar) {
    // Always passes iSameYear false, so the base string is year, month and day joined by splitChar
    // with no weekday. The short weekday name in the default locale is then appended after a
    // space.
    Calendar calendar = Calendar.getInstance();
    if (time != 0) {
      calendar.setTimeInMillis(time * 1000);
    }
    String week = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());

    return getYearMonthDayWeekString(context, time, false, false, splitChar, false, false) + " "
        + week;
  }

  public static String getDurationString(Context context, long hour, long minute) {
    String durationString = null;
    // Both values are zero-padded to at least two digits.
    durationString = String.format("%02d:%02d", hour, minute);
    return durationString;
  }

  public static String getDurationString(Context context, long second) {
    String durationString = null;
    long hour = 0;
    long minute = 0;
    // Zero seconds is logged and replaced by 00:15.
    if (second == 0) {
      LogUtil.e(TAG, "getDurationString seconds = 0");
      durationString = DateUtil.getDurationString(context, 0, 15);
    } else {

      long temp = second % (60 * 60);
      if (temp <= second) {
        // Computes whole hours and the minutes left over, so 5400 gives hour 1 and minute 30,
        // hence 01:30; leftover seconds are dropped.
        hour = second / (60 * 60);
        if (temp % 60 <= temp) {
          minute = temp / 60;
        }
      } else {
        temp = second % 60;
        if (temp <= second) {
          long totalMinutes = second / 60;
        }

      }
      durationString = DateUtil.getDurationString(context, hour, minute);

    }
    return durationString;
  }

  /**
   * Reads up to two digit runs, as hours then minutes. Input shorter than four characters is taken
   * to lack hours and gets 0H in front, so 30M becomes 0H30M and yields {0, 30}. Null or empty
   * input is logged and yields {0, 0}. A single digit run leaves the second slot at 0, and a run
   * too long for int makes parseInt throw.
   */
  public static int[] getDuration(String durationString) {
    int[] duration = new int[2];
    if (durationString != null && durationString.length() > 0) {
      if (durationString.length() < 4) {
        // 无小时数
        durationString = "0H" + durationString;
      }
      String regEx = "\\d+";
      Pattern p = Pattern.compile(regEx);
      Matcher m = p.matcher(durationString);
      int i = 0;
      while (m.find() && i < duration.length) {
        // 每个匹配到的串就是一个时长
        duration[i] = Integer.parseInt(m.group());
        i++;
      }
    } else {
      LogUtil.e(TAG, "getDuration -> param error");
    }
    return duration;
  }

  /**
   * time is epoch seconds. The yyyy-MM-dd text is split and parsed to ints, which drops leading
   * zeros. The result is M/D for the current year and Y/M/D otherwise.
   */
  public static String getSimpleChinaDateString(long time) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time * 1000);
    @SuppressWarnings("deprecation")
    Date date = calendar.getTime();
    String temp = formatDate(date, 2);
    String tempStrings[] = temp.split("-");
    int year = Integer.parseInt(tempStrings[0]);
    int mouth = Integer.parseInt(tempStrings[1]);
    int day = Integer.parseInt(tempStrings[2]);

    return isSameYear(time * 1000) ? (mouth + "/" + day) : (year + "/" + mouth + "/" + day);

  }

  /**
   * Seconds input. The pattern comes from string resources, one for the current year and one for
   * other years, and is applied in the default locale and zone.
   */
  public static String getDateString(Context context, long time) {
    SimpleDateFormat formatter;
    if (isSameYear(time * 1000)) {
      formatter = new SimpleDateFormat(context.getString(R.string.same_year_date_format),
          Locale.getDefault());
    } else {
      formatter = new SimpleDateFormat(context.getString(R.string.distinct_date_format),
          Locale.getDefault());
    }
    return formatter.format(new Date(time * 1000));
  }

  /**
   * time is epoch seconds. Builds four fields joined by #: a today or tomorrow label, the short
   * date from getSimpleChinaDateString, a bracketed result from ChinaCalendarUtil, and the weekday
   * name. A missing label or lookup result is written as the literal text null.
   */
  public static String getChinaDateString(long time) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time * 1000);
    StringBuilder builder = new StringBuilder();
    String[] tempStrings = null;
    int mouth = 0;
    int day = 0;

    if (isToday(time)) {
      builder.append(MyApplication.getInstance().getString(R.string.today));
    } else if (isTomorrow(time * 1000)) {
      builder.append(MyApplication.getInstance().getString(R.string.tomorrow));
    } else {
      builder.append("null");

    }
    builder.append("#");
    @SuppressWarnings("deprecation")
    Date date = calendar.getTime();
    String temp = formatDate(date, 2);
    tempStrings = temp.split("-");
    mouth = Integer.parseInt(tempStrings[1]);
    day = Integer.parseInt(tempStrings[2]);

    builder.append(getSimpleChinaDateString(time));
    builder.append("#");
    // The MMdd key is zero-padded, so month 3, day 5 gives 0305.
    String searchString = String.format("%02d%02d", mouth, day);
    String search = ChinaCalendarUtil.search(searchString);
    // 根据农历进行判断
    if (TextUtils.isEmpty(search)) {

      // Reached only when the first lookup is empty; indices 1 and 2 of the calElement result are
      // formatted into a second MMdd key for chinaDateSearch.
      long[] tempInts = ChinaCalendarUtil.calElement(Integer.parseInt(tempStrings[0]),
          Integer.parseInt(tempStrings[1]), Integer.parseInt(tempStrings[2]));

      long chinaMouth = tempInts[1];
      long chinaDay = tempInts[2];

      search = ChinaCalendarUtil.chinaDateSearch(String.format("%02d%02d", chinaMouth, chinaDay));
    }

    /**
     * 是否有节日信息
     */
    if (search != null) {
      builder.append("(").append(search).append(")");
    } else {
      builder.append("null");
    }
    builder.append("#");

    // The application instance serves as the Context, so callers supply none.
    String week =
        parseWeek(Integer.parseInt(tempStrings[0]), Integer.parseInt(tempStrings[1]),
            Integer.parseInt(tempStrings[2]), MyApplication.getInstance());
    if (week != null) {
      builder.append(week);
    }

    return builder.toString();
  }

  /**
   * Renders milliseconds input as yyyy/MM/dd HH:mm by reusing MINUTE_PATTERN and swapping every
   * dash for a slash.
   */
  public static String getDocUpdateDateString(long milseconds) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(milseconds);
    @SuppressWarnings("deprecation")
    Date date = calendar.getTime();
    String temp = "";
    temp += formatDate(date, 3);
    return temp.replace('-', '/');
  }

  /**
   * timeStamp is epoch seconds; only its local hour and minute are kept, so the next alert depends
   * on clock time alone.
   */
  public static int parseNextAlertTime(int timeStamp, int pRule) {
    Calendar calendarOld = Calendar.getInstance();
    calendarOld.setTimeInMillis(((long) timeStamp) * 1000L);

    return parseNextAlertTime(calendarOld.get(Calendar.HOUR_OF_DAY),
        calendarOld.get(Calendar.MINUTE), pRule);
  }

  /**
   * Returns the next local occurrence of hourOfDay:minute as epoch seconds. Times are compared in
   * whole minutes, and an alert at the current minute counts as already past. With pRule 0 the
   * alert is today if still ahead and tomorrow otherwise.
   */
  public static int parseNextAlertTime(int hourOfDay, int minute, int pRule) {
    Calendar calendarNew = Calendar.getInstance();

    int diffDays = 0;
    int alertWeekDay = 0;
    int nowWeekDay = calendarNew.get(Calendar.DAY_OF_WEEK);
    int nowHourTime = (calendarNew.get(Calendar.HOUR_OF_DAY) * 60 + calendarNew.get(Calendar.MINUTE)) * 60;
    int alertHourTime = (hourOfDay * 60 + minute) * 60;

    calendarNew.set(Calendar.HOUR_OF_DAY, hourOfDay);
    calendarNew.set(Calendar.MINUTE, minute);
    calendarNew.set(Calendar.SECOND, 0);
    calendarNew.set(Calendar.MILLISECOND, 0);

    if (pRule == 0) { // 根据pRule计算下一个(当时后面的)日期
      diffDays = alertHourTime > nowHourTime ? 0 : 1;

    } else {
      // For a single-bit pRule, the integer part of log2(pRule * 4) is the bit position plus 2,
      // matching Calendar's weekday numbers. 1 gives 2 (MONDAY). 64 gives 8, which is folded to 1
      // (SUNDAY) below.
      alertWeekDay = (int) (Math.log((long) (pRule << 2)) / Math.log(2d));

      if (alertWeekDay == 8) {
        alertWeekDay = 1;
      }

      // On the same weekday the alert is today if its minute is still ahead, else a week later.
      // Otherwise it moves forward to that weekday, wrapping past Saturday: now Wednesday (4) and
      // alert Monday (2) gives 2 + 7 - 4 = 5 days.
      if (alertWeekDay == nowWeekDay) {
        diffDays = alertHourTime > nowHourTime ? 0 : 7;

      } else {
        diffDays = (alertWeekDay > nowWeekDay) ? (alertWeekDay - nowWeekDay) : (alertWeekDay
            + 7 - nowWeekDay);
      }
    }

    // Added as calendar days, so the local clock time stays put across a daylight-saving change.
    calendarNew.add(Calendar.DATE, diffDays);

    return (int) (calendarNew.getTimeInMillis() / 1000);
  }

  /**
   * If any of the low seven bits is set, the result is one week in milliseconds, 604,800,000,
   * which fits in int; otherwise 0.
   */
  public static int parseAlertInterval(int pRule) {
    int interval = 0;

    if ((pRule & 0x0000007f) != 0) {
      interval = 7 * 24 * 3600 * 1000;
    }

    return interval;
  }

  /**
   * 
   * @Method: getPullUpdateTimeStr
   * @Description: 获取刷新时间描述（日期和时间）
   * @return String
   */
  public static String getPullUpdateTimeStr() {
    return DateUtils.formatDateTime(MyApplication.getInstance(), System.currentTimeMillis(),
        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME);
  }

  /**
   * starttime is epoch seconds, and zero or negative means now. The result is zero-padded MM.dd.
   */
  public static String getConfMsgDateStr(long starttime) {

    Calendar c = Calendar.getInstance();
    if (starttime > 0l) {
      c.setTimeInMillis(starttime * 1000);
    } else {
      c.setTimeInMillis(System.currentTimeMillis());
    }
    int month = c.get(Calendar.MONTH) + 1;
    int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
    return String.format("%02d.%02d", month, dayOfMonth);
  }

  /**
   * convert timestamp(utc) to date(现地时区) 由UTC时间转成现地时区时间
   * 
   * @param millSends
   * @return
   */
  public static Date convertTimestampToDate(Long millSends) {
    // The Long parameter is unboxed, so null throws NullPointerException. The Date holds the same
    // instant; the local zone matters only once it is formatted.
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millSends);
    return calendar.getTime();
  }

  /**
   * Same branches and output as formatChatMsgTime.
   */
  public static String formatToDate(Context mContext, long time) {
    String reStr = "";
    long currentTime = System.currentTimeMillis();
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    Calendar calendar2 = Calendar.getInstance();
    calendar2.setTimeInMillis(currentTime);
    int year1 = calendar.get(Calendar.YEAR);
    int month1 = calendar.get(Calendar.MONTH) + 1;
    int day1 = calendar.get(Calendar.DAY_OF_MONTH);

    int year2 = calendar2.get(Calendar.YEAR);
    int month2 = calendar2.get(Calendar.MONTH) + 1;
    int day2 = calendar2.get(Calendar.DAY_OF_MONTH);

    if (year1 == year2 && month1 == month2 && day1 == day2) {
      reStr = mContext.getResources().getString(R.string.today);
    } else if (isPreviousDay(time, currentTime)) {
      reStr = mContext.getResources().getString(R.string.yestoday);
    } else if (year1 == year2) {
      reStr =
          (month1 > 9 ? month1 : "0" + month1) + "/" + (day1 > 9 ? day1 : "0" + day1);
    } else {
      reStr =
          year1 + " " + (month1 > 9 ? month1 : "0" + month1) + "/"
              + (day1 > 9 ? day1 : "0" + day1);
    }
    return reStr;
  }

  /**
   * Returns how many days lie between the start of the week (Monday) and the
   * given calendar's day
   * 
   * @param cal
   * @return
   */
  public static int advanceIndex(Calendar cal) {
    // Maps Monday to 0 and Sunday to 6, the number of cells before the given day in a Monday-first
    // week row.
    int startIdx = 0;
    int dow = cal.get(Calendar.DAY_OF_WEEK);

    // we start from monday

    switch (dow) {
      case Calendar.SUNDAY:
        startIdx = 6;
        break;
      case Calendar.MONDAY:
        startIdx = 0;
        break;
      case Calendar.TUESDAY:
        startIdx = 1;
        break;
      case Calendar.WEDNESDAY:
        startIdx = 2;
        break;
      case Calendar.THURSDAY:
        startIdx = 3;
        break;
      case Calendar.FRIDAY:
        startIdx = 4;
        break;
      case Calendar.SATURDAY:
        startIdx = 5;
        break;
    }

    return startIdx;
  }

  /**
   * Returns the timestamps of 42 consecutive days, starting startIndex days
   * before the given calendar's date. The calendar is moved along.
   * 
   * @param cal a calendar object representing a date
   * @param startIndex
   * @return
   */
  public static long[] getCalendarDates(Calendar cal, int startIndex) {
    // 42 cells cover six rows of seven days. The passed Calendar is mutated and ends 42 -
    // startIndex days after where it began. Each entry keeps the calendar's original clock time.
    long[] days = new long[42];

    cal.add(Calendar.DATE, -startIndex);

    for (int i = 0; i < days.length; i++) {
      days[i] = cal.getTimeInMillis();
      cal.add(Calendar.DATE, 1);
    }
    return days;
  }

  public static long[] getCalendarDates(int year, int month) {
    long[] days = new long[42];

    // month is 0-based as in Calendar.MONTH. The calendar starts at local midnight of the 1st, and
    // stepping by DATE keeps midnight, so every entry is a local midnight. If the 1st is a Sunday,
    // startIndex is 6 and the grid opens on the Monday before.
    Calendar cal = new GregorianCalendar(year, month, 1);
    int startIndex = advanceIndex(cal);

    // move calendar back to it's starting point
    cal.add(Calendar.DATE, -startIndex);

    for (int i = 0; i < days.length; i++) {
      days[i] = cal.getTimeInMillis();
      cal.add(Calendar.DATE, 1);
    }
    return days;
  }

  public static long[] getCalendarStartEndDates(int year, int month) {
    Calendar cal = new GregorianCalendar(year, month, 1);
    int startIndex = advanceIndex(cal);

    // move calendar back to it's starting point
    cal.add(Calendar.DATE, -startIndex);
    long start = cal.getTimeInMillis();
    // 41 more days reach the last of the 42 grid cells, the same instant as days[41] from
    // getCalendarDates(year, month).
    cal.add(Calendar.DATE, 41);
    long end = cal.getTimeInMillis();
    return new long[] {start, end};
  }

  public static int getYear(long timeStamp) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeStamp);
    return calendar.get(Calendar.YEAR);
  }

  public static int getMonth(long timeStamp) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeStamp);
    // 0-based, as in Calendar.MONTH.
    return calendar.get(Calendar.MONTH);
  }

  /***
   * 根据时间戳获得一个月的某一天
   * 
   * @param millSecond
   * @return
   */
  public static int getDayOfMonth(long millSecond) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millSecond);
    return calendar.get(Calendar.DAY_OF_MONTH);
  }

  public static String getDayOfMonthString(long millSecond) {
    int day = getDayOfMonth(millSecond);
    String dayString = String.valueOf(day);
    // Pads single-digit days to two characters, so 5 becomes 05.
    if (day < 10) {
      dayString = "0" + dayString;
    }
    return dayString;
  }

  /**
   * Both are epoch milliseconds, converted to local dates first.
   */
  public static int diffMonths(long milliSecond1, long milliSecond2) {
    return diffMonths(convertTimestampToDate(milliSecond1),
        convertTimestampToDate(milliSecond2));
  }

  public static int diffMonths(Date date1, Date date2) {
    Calendar calendar1 = Calendar.getInstance();
    calendar1.setTime(date1);
    Calendar calendar2 = Calendar.getInstance();
    calendar2.setTime(date2);
    int year1 = calendar1.get(Calendar.YEAR);
    int year2 = calendar2.get(Calendar.YEAR);
    int month1 = calendar1.get(Calendar.MONTH);
    int month2 = calendar2.get(Calendar.MONTH);
    return diffMonths(year1, month1, year2, month2);
  }

  /**
   * Counts month boundaries only and ignores days. November of one year to February of the next
   * gives 12 * 1 + (1 - 10) = 3 with 0-based months. The result is negative when the second date
   * is earlier.
   */
  public static int diffMonths(int year1, int month1, int year2, int month2) {
    int diffMonth = 0;
    diffMonth += 12 * (year2 - year1);
    diffMonth += (month2 - month1);
    return diffMonth;
  }

  /**
   * 根据星期数返回星期名
   * 
   * @param context
   * @param weekno
   * @return
   */
  public static String formatWeekNameByWeekno(Context context, int weekno) {
    // weekno follows Calendar.DAY_OF_WEEK, SUNDAY 1 to SATURDAY 7. Any other value leaves the id
    // at 0, which getString cannot resolve, so Resources.NotFoundException is thrown.
    int weekStringValue = 0;
    switch (weekno) {
      case Calendar.SUNDAY:

        weekStringValue = R.string.sunday;
        break;
      case Calendar.MONDAY:
        weekStringValue = R.string.monday;

        break;
      case Calendar.TUESDAY:


        weekStringValue = R.string.tuesday;
        break;
      case Calendar.WEDNESDAY:

        weekStringValue = R.string.wednesday;
        break;
      case Calendar.THURSDAY:

        weekStringValue = R.string.thursday;
        break;
      case Calendar.FRIDAY:

        weekStringValue = R.string.friday;
        break;

      case Calendar.SATURDAY:

        weekStringValue = R.string.saturday;
        break;

    }
    return context.getString(weekStringValue);
  }


  /**
   * The Date constructor takes timestamp as epoch milliseconds. pattern is any SimpleDateFormat
   * pattern, applied in the default zone and locale.
   */
  public static String formatTimeByUnix(String pattern, long timestamp) {
    SimpleDateFormat dfs = new SimpleDateFormat(pattern);
    Date date = new Date(timestamp);
    return dfs.format(date);
  }
}
