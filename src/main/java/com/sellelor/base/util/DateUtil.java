/*
 * Converts between timestamps, Date and Calendar values and display strings for an Android app,
 * mostly in the device's default time zone via fresh Calendar.getInstance() objects. Every method
 * is static and builds its own Calendar or SimpleDateFormat, so the class keeps no mutable state
 * between calls. Many display formatters follow one pattern: split the target instant and the
 * current instant into year, month and day, then choose today, yesterday, tomorrow, same-year or
 * full-year text, with localized labels read from the Context's string resources. Units differ by
 * method: some take milliseconds and others seconds, so check each one before passing a value.
 */
package com.sellelor.base.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sellelor.base.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
	
	private static final String TAG = DateUtil.class.getSimpleName();

	/**
	 * 格式化日期时间 
	 */
	public static String formatDate(Date date, String datePattern) {
		String s = "";
		// Returns an empty string when the date is null or the pattern is empty. A new
		// SimpleDateFormat in the default locale is built on every call, and a malformed pattern
		// is logged and also yields an empty string.
		if(date != null && !TextUtils.isEmpty(datePattern)) {
			try {
				SimpleDateFormat formatter = new SimpleDateFormat(datePattern);
				s = formatter.format(date);
			} catch (Exception e) {
				Log.e(TAG, "formatDate->exception: " + e.getMessage());
			}
		} else {
			Log.e(TAG, "formatDate->invalid param null");
		}
		return s;
	}
	
	public static String formatDate(long timeMillis, String datePattern) {
		// The long is autoboxed to Long for convertTimestampToDate and read as milliseconds.
		return formatDate(convertTimestampToDate(timeMillis), datePattern);
	}

	/**
	 * 时间戳(毫秒)转换为Date
	 */
	public static Date convertTimestampToDate(Long millSeconds) {
		Calendar cd = Calendar.getInstance();
		cd.setTimeInMillis(millSeconds);
		return cd.getTime();

	}

	public static int getDayOfMonth(long millSeconds) {
		Calendar cd = Calendar.getInstance();
		cd.setTimeInMillis(millSeconds);
		return cd.get(Calendar.DAY_OF_MONTH);

	}

	/**
	 * 获取月天
	 */
	public static String getDayOfMonthString(long milliSeconds) {
		int index = getDayOfMonth(milliSeconds);

		// Pads single-digit days to two characters, e.g. day 5 gives "05" while day 12 gives "12".
		if (index < 10) {
			return "0" + index;
		}
		return String.valueOf(index);
	}

	/**
	 * Gets the Monday-based index of the day of week
	 */
	public static int advanceIndex(Calendar cd) {
		int dayoffweek = cd.get(Calendar.DAY_OF_WEEK);
		// Calendar numbers Sunday as 1 through Saturday as 7, so subtracting 2 makes Monday 0.
		// Sunday gives -1 and wraps to 6, giving the range 0 to 6.
		int index = dayoffweek - 2;
		if (index < 0) {
			index += 7;// sunday
		}
		return index;
	}

	/**
	 * Gets User Dates Selection
	 */
	public static long[] getCalendarDates(Calendar mCal, int index) {
		// 42 cells make six full weeks, which is enough to show any month laid out on a
		// Monday-first grid.
		long[] calendarDates = new long[42];
		// Moves the caller's calendar back by index days to the grid's first cell, then the loop
		// advances it one day per cell. The passed Calendar is therefore left 42 days past that
		// first cell.
		mCal.add(Calendar.DAY_OF_MONTH, -index);
		for (int i = 0; i < calendarDates.length; i++) {
			calendarDates[i] = mCal.getTimeInMillis();
			mCal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return calendarDates;
	}

	/**
	 * Gets Calendars Start and End Time
	 */
	public static long[] getCalendarStartEndDates(int year, int month) {
		long[] startEndDates = new long[2];
		// The month is zero-based, as in GregorianCalendar, so 0 is January.
		Calendar mCal = new GregorianCalendar(year, month, 1);
		int index = advanceIndex(mCal);
		// Steps back to the Monday on or before the 1st; e.g. if the 1st is a Thursday,
		// advanceIndex gives 3 and the start moves back three days.
		mCal.add(Calendar.DAY_OF_MONTH, -index);
		startEndDates[0] = mCal.getTimeInMillis();
		// 41 more days reaches the last of the 42 cells filled by getCalendarDates, so both
		// methods describe the same grid.
		mCal.add(Calendar.DAY_OF_MONTH, 41);
		startEndDates[1] = mCal.getTimeInMillis();
		return startEndDates;
	}

	/**
	 * Gets Current Date
	 */
	public static Date getNowDate() {
		Date nowtime = new Date();
		Calendar currentcal = Calendar.getInstance();
		currentcal.setTime(nowtime);
		// Clears both hour fields and AM_PM as well as minutes, seconds and milliseconds, so the
		// result is local midnight at the start of today.
		currentcal.set(Calendar.HOUR_OF_DAY, 0);
		currentcal.set(Calendar.HOUR, 0);
		currentcal.set(Calendar.AM_PM, 0);
		currentcal.set(Calendar.MINUTE, 0);
		currentcal.set(Calendar.SECOND, 0);
		currentcal.set(Calendar.MILLISECOND, 0);
		return currentcal.getTime();
	}

	/**
	 * 获取当月日
	 */
	public static Date getNowMonth() {
		Date nowtime = new Date();
		Calendar currentcal = Calendar.getInstance();
		currentcal.setTime(nowtime);
		// Moves to the 1st of the current month before clearing the time fields, giving midnight
		// at the start of the month.
		currentcal.set(Calendar.DAY_OF_MONTH, 1);
		currentcal.set(Calendar.HOUR, 0);
		currentcal.set(Calendar.HOUR_OF_DAY, 0);
		currentcal.set(Calendar.AM_PM, 0);
		currentcal.set(Calendar.MINUTE, 0);
		currentcal.set(Calendar.SECOND, 0);
		currentcal.set(Calendar.MILLISECOND, 0);
		Log.d(TAG, currentcal.toString());
		return currentcal.getTime();
	}
	public static Date getNowMonthLastDate() {
		Date nowtime = new Date();
		Calendar currentcal = Calendar.getInstance();
		currentcal.setTime(nowtime);
		// getActualMaximum gives this month's length, such as 28, 29, 30 or 31, so the day lands
		// on the month's last day.
		currentcal.set(Calendar.DAY_OF_MONTH, currentcal.getActualMaximum(Calendar.DAY_OF_MONTH));
		currentcal.set(Calendar.HOUR, 23);
		currentcal.set(Calendar.HOUR_OF_DAY, 23);
		currentcal.set(Calendar.AM_PM, 0);
		currentcal.set(Calendar.MINUTE, 59);
		currentcal.set(Calendar.SECOND, 59);
		currentcal.set(Calendar.MILLISECOND, 999);
		Log.d(TAG, currentcal.toString());
		return currentcal.getTime();
	}

	/**
	 * Gets Before Current Date
	 */
	public static Date getNowDateBefore(int before) {
		Date nowtime = new Date();
		Calendar currentcal = Calendar.getInstance();
		currentcal.setTime(nowtime);
		// Keeps the current time of day. The lenient Calendar rolls a day below 1 into the
		// previous month, e.g. the 3rd minus 5 days becomes a day near the end of last month, and
		// a negative count moves forward.
		currentcal.set(Calendar.DATE, currentcal.get(Calendar.DATE) - before);
		return currentcal.getTime();
	}

    public static String parseWeek(long time, Context context) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        int year = day.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based; adding 1 here matches the overload below, which subtracts
        // 1 again.
        int month = day.get(Calendar.MONTH) + 1;
        int date = day.get(Calendar.DAY_OF_MONTH);
        return parseWeek(year, month, date, context);
    }
	/**
	 * Parse Week
     *
	 * @param year
	 * @param month
     * @param date
	 */
	public static String parseWeek(int year, int month, int date, Context context) {
        String[] weekStr = {context.getString(R.string.sunday), context.getString(R.string.monday),
                context.getString(R.string.tuesday), context.getString(R.string.wednesday), context.getString(R.string.thursday),
                context.getString(R.string.friday), context.getString(R.string.saturday)};
        // Only year, month and day are set, so the time of day stays at now; this does not change
        // which weekday is found.
        Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DATE, date);		
		int week_index = cal.get(Calendar.DAY_OF_WEEK);		
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so minus 1 indexes weekStr, which
		// starts with Sunday.
		return weekStr[week_index - 1];
	}

	/**
	 * Add seconds on the specified Time
     *
	 * @param start_time
	 * @param second
	 * @return Date adter add second
	 */
	public static Date addSeconds(Date start_time, int second) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(start_time);
		// Calendar.add carries overflow into minutes, hours and days, and a negative count moves
		// back in time.
		calendar.add(Calendar.SECOND, second);
		return calendar.getTime();
	}
	
	/**
	 * Add mintues on the specified Time
     *
	 * @param start_time
	 * @param mintues
	 * @return Date after add mintues
	 */
	public static Date addMintues(Date start_time, int mintues) {
		// Minutes, hours and days all reduce to addSeconds, e.g. addDays(d, 2) becomes 2 * 24 * 60
		// * 60 = 172800 seconds.
		return addSeconds(start_time, 60 * mintues);
	}

	/**
	 * Add hours on the specified Time
     *
	 * @param start_time
	 * @param hour
	 * @return Date after add hours
	 */
	public static Date addHours(Date start_time, int hour) {
		return addMintues(start_time, 60 * hour);
	}
	
	/**
	 * Add days on the specified Time
     *
	 * @param start_time
	 * @param days
	 * @return Date after add days
	 */
	public static Date addDays(Date start_time, int days) {
		return addHours(start_time, 24 * days);
	}
	
	/**
     * Add days on the specified Time
     * 
     * @param time
     * @param days
     * @return time after add days
     */
    public static long addDays(long time, int days) {
        // Adds 86400 per day with no conversion to milliseconds, e.g. 2 days adds 172800, which is
        // two days only when time counts seconds.
        return time + days * 24 * 60 * 60;
    }

	/**
	 * 转化不同时区的时间
     *
	 * @param time_str
	 * @param fromZone
	 * @param toZone
	 * @return
	 */
	public static String parseTimeZone(String time_str, String fromZone, String toZone) {
		// TimeZone.getTimeZone falls back to GMT for an ID it does not recognize, so an unknown
		// zone name gives no error.
		TimeZone fromzone = TimeZone.getTimeZone(fromZone);
		TimeZone tozone = TimeZone.getTimeZone(toZone);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The text is read as wall-clock time in fromZone and written back as wall-clock time in
		// toZone, e.g. 10:00 in a UTC+8 zone becomes 02:00 in UTC, which can fall on the previous
		// date.
		sdf.setTimeZone(fromzone);
		Date date = null;
		try {
			date = sdf.parse(time_str);
		} catch (ParseException e) {
			Log.e(TAG, "parse exception: ", e);
			// Text that does not match yyyy-MM-dd HH:mm gives an empty string.
			return "";
		}
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		sdf.setTimeZone(tozone);
		return sdf.format(date);
	}

	public static String parseLongTimeToString(Context context, long liveTime) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(liveTime);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(System.currentTimeMillis());
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		int year2 = cal2.get(Calendar.YEAR);
		int month2 = cal2.get(Calendar.MONTH);
		int day2 = cal2.get(Calendar.DAY_OF_MONTH);

		// On the same local day the result is HH:mm, padding hour and minute below 10, e.g. 9:05
		// gives "09:05".
		if (year == year2 && month == month2 && day == day2) {
			// 显示24小时的 时间戳
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);

			return (hour > 9 ? hour : "0" + hour) + ":" + (minute > 9 ? minute : "0" + minute);
		}
		if (isPreviousDay(liveTime, System.currentTimeMillis())) {
			return context.getResources().getString(R.string.yestoday);
		} else {
			// Other days show month-day with no padding, e.g. "3-5"; MONTH is zero-based, hence
			// the added 1.
			return month + 1 + "-" + day;
		}
	}

	/**
	 * 格式化消息 时间
	 */
	public static String formatMsgTime(Context context, long time) {
		long currentTime = System.currentTimeMillis(); // 当前时间
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(currentTime);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
	    int day = cal.get(Calendar.DAY_OF_MONTH);
	    int hour = cal.get(Calendar.HOUR_OF_DAY);
	    int min = cal.get(Calendar.MINUTE);

	    int year2 = cal2.get(Calendar.YEAR);
	    int month2 = cal2.get(Calendar.MONTH)+1;
	    int day2 = cal2.get(Calendar.DAY_OF_MONTH);

	    // The HH:mm part is built once and appended in every branch, unlike parseLongTimeToString.
	    String hourMinVal = (hour > 9 ? hour : "0" + hour) + ":" + (min > 9 ? min : "0" + min);
	    // Branches run from newest to oldest: same day shows only the time, yesterday shows the
	    // label and time, same year shows MM/dd and time, and anything else adds a two-digit year
	    // through substring(2) of the four-digit year.
	    if (year == year2 && month == month2 && day == day2) { // 显示24小时的 时间戳
        return hourMinVal;
	    } else if (isPreviousDay(time, currentTime)) {
        	// 显示 昨天
            return context.getResources().getString(R.string.yestoday) + " " + hourMinVal;
        } else if (year == year2) {
        	// 显示 月/日 时间
            return (month > 9 ? month : "0" + month) + "/" + (day > 9 ? day : "0" + day) + " " + hourMinVal;
        } else {
      	    // 显示 年/月/日 时间
      	    return String.valueOf(year).substring(2) + "/" + (month > 9 ? month : "0" + month) + "/" + (day > 9 ? day : "0" + day) + " " + hourMinVal;
        }
	}

	public static String formatRelativeMsgTime(Context context, long time) {
		long currentTime = System.currentTimeMillis(); // 当前时间
		// A time in the future is shown as one minute ago.
		if (time > currentTime) {
			return String.format(context.getString(R.string.msg_time_minute), 1);
		}

		long diff = currentTime - time;
		if (diff <= 60 * 1000L) { // 相差一分内
			// Within a minute, up to 30 seconds shows seconds, with 0 raised to 1; e.g. 45 seconds
			// is shown as one minute.
			int integerValue = (int) ((currentTime - time) / 1000); // 显示 seconds ago
			if (integerValue <= 30) {
				if (integerValue == 0) {
					integerValue = 1;
				}
				return String.format(context.getString(R.string.msg_time_second), integerValue);
			} else {
				return String.format(context.getString(R.string.msg_time_minute), 1);
			}
		} else if (diff <= 30 * 60 * 1000L) { // 相差30分内
			// Minutes are truncated, e.g. a 119-second gap shows 1 minute; gaps over 30 minutes
			// fall through to formatMsgTime.
			int integerValue = (int) ((currentTime - time) / (60 * 1000)); // 显示 miniutes ago
			return String.format(context.getString(R.string.msg_time_minute), integerValue);
		} else {
			return formatMsgTime(context, time);
		}
	}

    public static String formatDeadline(Context context, long time) {
        String[] weekStr = {context.getString(R.string.sunday), context.getString(R.string.monday),
                context.getString(R.string.tuesday), context.getString(R.string.wednesday), context.getString(R.string.thursday),
                context.getString(R.string.friday), context.getString(R.string.saturday)};
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(System.currentTimeMillis());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        int year2 = cal2.get(Calendar.YEAR);
        int month2 = cal2.get(Calendar.MONTH) + 1;
        int day2 = cal2.get(Calendar.DAY_OF_MONTH);

        String dateStr;
        // Same-year dates show MM/dd and others yy/MM/dd, and the weekday name is then appended
        // after two spaces.
        if (year == year2) {
            dateStr = (month > 9 ? month : "0" + month) + "/"
                    + (day > 9 ? day : "0" + day);
        } else {
            // 显示 年/月/日 时间
            dateStr = String.valueOf(year).substring(2) + "/"
                    + (month > 9 ? month : "0" + month) + "/"
                    + (day > 9 ? day : "0" + day);
        }

        int week_index = cal.get(Calendar.DAY_OF_WEEK);
        dateStr = dateStr + "  " + weekStr[week_index - 1];

        // Yesterday and tomorrow labels are only chosen inside the same month, since they compare
        // day numbers alone; e.g. the 31st seen on the next month's 1st gets no label.
        if (year == year2 && month == month2) {
            if (day == day2) {
                dateStr = context.getString(R.string.today) + "  " + dateStr;
            } else if (day + 1 == day2) {
                // 显示 昨天
                dateStr = context.getResources().getString(R.string.yestoday) + "  " + dateStr;
            } else if (day - 1 == day2) {
                //显示 明天
                dateStr = context.getResources().getString(R.string.tomorrow) + "  " + dateStr;
            }
        }

        return dateStr;
    }

    /**
     * 格式化mm-dd
     */
    public static String formatMonthDay(Context context, long time) {
        String monthAndDay = "";
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(System.currentTimeMillis());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        int year2 = cal2.get(Calendar.YEAR);
        int month2 = cal2.get(Calendar.MONTH) + 1;
        int day2 = cal2.get(Calendar.DAY_OF_MONTH);

        // Yesterday and tomorrow give only the label followed by two spaces, because monthAndDay
        // is still empty when it is appended.
        if (year == year2) {
            if (month == month2) {
                if (day == day2) {
                    monthAndDay = context.getString(R.string.today);
                } else if (day + 1 == day2) {
                    // 显示 昨天
                    monthAndDay = context.getResources().getString(R.string.yestoday) + "  " + monthAndDay;
                } else if (day - 1 == day2) {
                    //显示 明天
                    monthAndDay = context.getResources().getString(R.string.tomorrow) + "  " + monthAndDay;
                } else {
                    monthAndDay = (month > 9 ? month : "0" + month) + "/"
                            + (day > 9 ? day : "0" + day);
                }
            } else {
                monthAndDay = (month > 9 ? month : "0" + month) + "/"
                        + (day > 9 ? day : "0" + day);
            }
        }  else {
            // 显示 年/月/日 时间
            monthAndDay = String.valueOf(year).substring(2) + "/"
                    + (month > 9 ? month : "0" + month) + "/"
                    + (day > 9 ? day : "0" + day);
        }
        return monthAndDay;
    }

    /**
     * 格式化月日，不是今年时带上年份
     */
    public static String formatSimpleMonthDay(Context context, long time) {
        // The patterns come from string resources, so their layout depends on the app's locale
        // resources.
        String pattern = isSameYear(time) ? context.getString(R.string.base_format_month_day)
                : context.getString(R.string.base_format_year_month_day);
        return formatDate(time, pattern);
    }

    /**
     * 格式化会议时间
     */
    public static String formatConfDate(Context context, long time) {
        Calendar cal = Calendar.getInstance();
        // time is taken in seconds here and multiplied by 1000 before it reaches the Calendar.
        cal.setTimeInMillis(time * 1000);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(System.currentTimeMillis());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        int year2 = cal2.get(Calendar.YEAR);
        int month2 = cal2.get(Calendar.MONTH) + 1;
        int day2 = cal2.get(Calendar.DAY_OF_MONTH);

        String dateStr;
        // Same branch order as formatMonthDay, but yesterday and tomorrow give the bare label, and
        // other dates use the resource date patterns through formatDate.
        if (year == year2) {
            if (month == month2) {
                if (day == day2) {
                    dateStr = context.getString(R.string.today);
                } else if (day + 1 == day2) {
                    // 显示 昨天
                    dateStr = context.getString(R.string.yestoday);
                } else if (day - 1 == day2) {
                    //显示 明天
                    dateStr = context.getString(R.string.tomorrow);
                } else {
                    dateStr = formatDate(cal.getTime(), context.getString(R.string.base_format_month_day));
                }
            } else {
                dateStr = formatDate(cal.getTime(), context.getString(R.string.base_format_month_day));
            }
        } else {
            // 显示 年/月/日 时间
            dateStr = formatDate(cal.getTime(), context.getString(R.string.base_format_year_month_day));
        }

        return dateStr;
    }

	public static String getDurationTime(int duration, boolean bNeedHour) {
		// duration is in seconds. Minute keeps its full count, so without hours 3725 seconds gives
		// "62:05".
		int minute = duration/60;
		int second = duration%60;
		String durationText = "";
		if(bNeedHour) {
			int hour = duration/60/60;
			// 有小时位时分钟只取小时内的部分
			durationText = String.format(Locale.CHINESE, "%02d:%02d:%02d", hour, minute % 60, second);
		} else {
			durationText = String.format(Locale.CHINESE, "%02d:%02d", minute, second);
		}
		return durationText;
	}

	public static String formatDuration(int duration) {
		// Exactly 60 seconds stays in the seconds form as 60"; e.g. 125 gives 2'5" with no
		// padding, and zero or negative gives 0".
		if (duration > 60) {
			return (duration / 60) + "'" + (duration % 60) + "\"";
		} else if (duration > 0) {
			return duration + "\"";
		}

		return "0\"";
	}

	/** 传入时间单位为毫秒 */
	public static String formatSecondDuration(long duration) {
		String durationText = "";
		// Milliseconds are truncated to whole seconds, e.g. 125999 ms gives 125 s and then "2:05";
		// minutes are not padded.
		long second = duration / 1000;
		if (second >= 60) {
			long secondTemp = second % 60;
			if (secondTemp >= 10) {
				durationText = (second / 60) + ":" + secondTemp;
			} else {
				durationText = (second / 60) + ":0" + secondTemp;
			}
		} else {
			if (second >= 10) {
				durationText = "0:" + second;
			} else {
				durationText = "0:0" + second;
			}
		}

		return durationText;
	}

	public static int getCurrentTimeSeconds() {
		return (int) (System.currentTimeMillis() / 1000);
	}

    /**
     * 返回当前日期凌晨整点时间戳(时区一致)
     *
     * @return 凌晨整点时间戳
     */
    public static long getToday00Time() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Today's local midnight, returned in seconds rather than milliseconds.
        return cal.getTimeInMillis() / 1000;
    }
    /**
     * 返回当前日期毫秒,凌晨整点时间戳(时区一致)
     *
     * @return 凌晨整点时间戳
     */
    public static long getToday00TimeMillis() {
    	Calendar cal = Calendar.getInstance();
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	
    	return cal.getTimeInMillis();
    }
    /**
     * 返回当前日期凌晨整点时间戳(转换为UTC)
     *
     * @return 凌晨整点时间戳
     */
    public static long getToday00UTCTimeMillis() {
    	Calendar cal = Calendar.getInstance();
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	
    	// Local midnight shifted by the zone and DST offset via convertLocalTimeToUTCTime.
    	return convertLocalTimeToUTCTime(cal.getTimeInMillis());
    }
    /**
     * 返回某一个时间戳的当天凌晨整点时间戳(时区一致)
     *
     * @param diffTime 某一天时间戳
     * @return 某一天凌晨整点时间戳
     */
    public static long getSomeDay00Time(long diffTime) {
    	// diffTime arrives in seconds and is scaled up only to look up the zone offset at that
    	// instant; the offset is then scaled back to seconds.
    	diffTime = diffTime * 1000;
    	int currenTimeZone = (TimeZone.getDefault().getOffset(diffTime)/1000);
    	
    	// Removes the seconds elapsed since local midnight; e.g. at offset 28800 with t = 100000,
    	// (100000 + 28800) % 86400 = 42400, giving 57600, which is local midnight since 57600 +
    	// 28800 = 86400.
    	return diffTime/1000 - (diffTime/1000 + currenTimeZone)%86400;
    }
    /**
     * 返回某一个时间戳的当天凌晨整点时间戳(时区一致)
     *
     * @param diffTime 某一天时间戳
     * @return 某一天凌晨整点时间戳
     */
    public static long getSomeDay00TimeMillis(long diffTime) {
    	long currenTimeZone = TimeZone.getDefault().getOffset(diffTime);
    	
    	// The same calculation in milliseconds, with a day of 86400000 ms.
    	return (diffTime - (diffTime + currenTimeZone)%86400000);
    }
    
    public static boolean isSameDay(long t1, long t2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(t1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(t2);

        // All three fields are read in the default zone, so two instants match only if they share
        // a local calendar day.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                   && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                   && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    private static boolean isPreviousDay(long dayMillis, long refMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(refMillis);
        // Subtracting one calendar day rather than a fixed 24 hours keeps the check right across
        // month and year ends.
        cal.add(Calendar.DATE, -1);
        return isSameDay(dayMillis, cal.getTimeInMillis());
    }

	/**
	 * 返回当前日期当天23:59时间戳
	 * 
	 * @return 当天23:59时
	 */
	public static long getToday2359Time() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.MILLISECOND, 0);

		// 23:59:00 in seconds; isToday adds 59 to reach the day's last second.
		return cal.getTimeInMillis() / 1000;
	}
	
    /**
     * isSameYear    是不是同一年
     *
     * @param startTime    开始时间
     * @return 是 true 不是 false
     */
    public static boolean isSameYear(long startTime) {
        Calendar c = Calendar.getInstance();
        // startTime is in milliseconds, and its year is compared with the current year.
        c.setTimeInMillis(startTime);
        int year = c.get(Calendar.YEAR);
        Calendar c1 = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        int year1 = c1.get(Calendar.YEAR);

        return year == year1;
    }

    /**
     * isSameYearMonthOfMillis    是不是同年同月
     * @param ms1 开始时间
     * @param ms2 结束时间
     * @return
     */
    public static boolean isSameYearMonthOfMillis(long ms1, long ms2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(ms1);
		int y1 = c1.get(Calendar.YEAR);
		int m1 = c1.get(Calendar.MONTH);

		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(ms2);
		int y2 = c2.get(Calendar.YEAR);
		int m2 = c2.get(Calendar.MONTH);
		// Both month and year must match, so the same month number in different years is false.
		return (y1 == y2) && (m1 == m2);
    }

    /**
     * isToday    是不是当天
     *
     * @param startTime    开始时间
     * @return 是 true 不是 false
     */
    public static boolean isToday(long startTime) {
        long time00 = getToday00Time();
        long time2359 = getToday2359Time() + 59;
        // Both bounds are in seconds, so startTime must be in seconds. The upper bound is
        // 23:59:59, the last second of the day.
        return (time00 <= startTime && startTime <= time2359);
    }

    public static boolean isTomorrow(long startTime) {
        // getNowDate is local midnight, and one calendar day later is tomorrow's start; startTime is in
        // milliseconds.
        Calendar tomorrowCal = Calendar.getInstance();
        tomorrowCal.setTime(getNowDate());
        tomorrowCal.add(Calendar.DAY_OF_MONTH, 1);
        return isSameDay(tomorrowCal.getTimeInMillis(), startTime);
    }

    /**
     * 返回当前时间推进到下一个整5分钟时的时间戳(毫秒)
     */
    public static long getNextWholePointTime() {
        // 得到分钟
        Calendar cd = Calendar.getInstance();
        // Rounds up to the next minute ending in 0 or 5, always moving forward. E.g. minute 37
        // gives 7, so 3 minutes are added for 40; minute 35 gives 5, so 5 minutes are added for
        // 40.
        int suplusTime = cd.get(Calendar.MINUTE) % 10;
        int temp = suplusTime - 5;

        int addTime;
        if (temp >= 0) {
            addTime = 10 - suplusTime;
        } else {
            addTime = 5 - suplusTime;
        }

        // Seconds and milliseconds are kept, so the result is a whole minute mark only if now is.
        return System.currentTimeMillis() + addTime * 60 * 1000;
    }

    public static String getTimeString(long timeLong, boolean ismilliseconds, Context context) {
        StringBuilder timeStr_temp = new StringBuilder();

        Calendar cd = Calendar.getInstance();
        // The flag picks the unit of timeLong; seconds are scaled to milliseconds before the HH:mm
        // output.
        if (ismilliseconds) {
            cd.setTimeInMillis(timeLong);
        } else {
            cd.setTimeInMillis(timeLong * 1000);
        }

        timeStr_temp.append(String.format("%02d", cd.get(Calendar.HOUR_OF_DAY)));
        timeStr_temp.append(":");
        timeStr_temp.append(String.format("%02d", cd.get(Calendar.MINUTE)));

        return timeStr_temp.toString();
    }

    public static int parseNextAlertTime(int alertTime, int rule) {
        Calendar c = Calendar.getInstance();
        // alertTime is in seconds; only its hour and minute are kept, and the day is worked out
        // from rule.
        c.setTimeInMillis(alertTime*1000L);
        return parseNextAlertTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), rule);
    }

    /**
     * 根据时间和重复设置计算alert时间
     * @return 返回秒数
     */
    public static int parseNextAlertTime(int hour, int minute, int rule) {
        Calendar nowDate = Calendar.getInstance();

        int nowWeek = nowDate.get(Calendar.DAY_OF_WEEK);
        int addDay = 0;
        // Both now and the target are seconds since local midnight, so the comparison below
        // ignores the date.
        int now = (nowDate.get(Calendar.HOUR_OF_DAY)*60+nowDate.get(Calendar.MINUTE))*60;
        int time = (minute + hour*60)*60;
        nowDate.set(Calendar.HOUR_OF_DAY, hour);
        nowDate.set(Calendar.MINUTE, minute);
        nowDate.set(Calendar.SECOND, 0);
        nowDate.set(Calendar.MILLISECOND, 0);
        if(rule == 0){
            // Rule 0 means a single alert: today if the time is still ahead, otherwise tomorrow.
            addDay=time>now?0:1;
        }else{
            // For a single-bit rule this is the bit position plus 2, so bit 0 (rule 1) maps to 2,
            // Calendar.MONDAY, and bit 5 (rule 32) maps to 7, SATURDAY.
            int weeknum=(int)(Math.log(rule<<2)/Math.log(2));
            // Bit 6 (rule 64) gives 8, which is wrapped to Calendar.SUNDAY, 1.
            weeknum=weeknum==8?1:weeknum;
            if (weeknum == nowWeek){
                addDay = time>now?0:7;
            } else {
                // Days forward to the target weekday; e.g. on Wednesday (4) a Monday target (2)
                // gives 2 + 7 - 4 = 5 days.
                addDay = weeknum>nowWeek?(weeknum-nowWeek):(weeknum+7-nowWeek);
            }
        }
        nowDate.add(Calendar.DAY_OF_MONTH, addDay);
        long timeMillis = nowDate.getTimeInMillis();
        // The result is seconds since the epoch, cast to int.
        return (int)(timeMillis/1000);
    }

    /**
     *获取当前时间戳，具体到毫秒
     * @return   时间戳，具体到毫秒
     */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     *获取当前UTC时间戳，具体到毫秒
     * @return   时间戳，具体到毫秒(UTC)
     */
    public static long getCurrentTimeMillisUTC() {
    	return convertLocalTimeToUTCTime(System.currentTimeMillis());
    }
    /**
     * local时间戳转换成UTC时间戳
     * @param currentTimeMillis   时间戳，具体到毫秒local
     * @return   时间戳，具体到毫秒UTC
     */
    public static long convertLocalTimeToUTCTime(long currentTimeMillis) {
    	// Zero and negative inputs return 0 rather than a shifted value.
    	if(currentTimeMillis <= 0) return 0;
    	Calendar cd = Calendar.getInstance();
    	cd.setTimeInMillis(currentTimeMillis);
    	final int ZONE = cd.get(Calendar.ZONE_OFFSET);
    	final int DST = cd.get(Calendar.DST_OFFSET);
    	// Subtracts the zone and DST offset in force at that instant; e.g. in a UTC+8 zone without
    	// DST this removes 28800000 ms.
    	cd.add(Calendar.MILLISECOND, -(ZONE + DST));
    	return cd.getTimeInMillis();
    }
    /**
     * UTC时间戳转换成本地时间戳
     * @param currentTimeMillis   时间戳，具体到毫秒UTC
     * @return   时间戳，具体到毫秒local
     */
    public static long convertUTCTimeToLocalTime(long currentTimeMillis) {
    	if(currentTimeMillis <= 0) return 0;
    	Calendar UTCcd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	UTCcd.setTimeInMillis(currentTimeMillis);
    	// The offsets come from the current moment, not from the given instant, so across a DST
    	// change they may differ from those at currentTimeMillis.
    	final Calendar cd = Calendar.getInstance();
		final int ZONE = cd.get(Calendar.ZONE_OFFSET);
		final int DST = cd.get(Calendar.DST_OFFSET);
		UTCcd.add(Calendar.MILLISECOND, ZONE+DST);
		return UTCcd.getTimeInMillis();
    }

    /**
     *获取当前时间戳，具体到毫秒
     * @return   时间戳，具体到毫秒
     */
    public static long getNowTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * 可返回的格式如下：
     * 中文格式：***年**月**日(周*)
     * 英文格式：**-**-***（周*）
     * @param time   时间戳，具体到秒
     * @param iSameYear 是否是同一年
     * @return String
     */
    public static String getYearMonthDayWeekString(Context context, long time, boolean iSameYear, boolean chinaFormat) {
        // Defaults to '-' as the separator, no brackets around the weekday and no time part.
        return getYearMonthDayWeekString(context, time, iSameYear, chinaFormat, '-', false, false);
    }

    /**
     * @param time   时间戳，具体到秒
     * @param iSameYear 是否是同一年
     * @param chinaFormat 中文格式带‘年月日’等字样
     * @param splitChar 用来分隔年月日或月日的连接符
     * @return String
     */
    public static String getYearMonthDayWeekString(Context context, long time, boolean iSameYear, boolean chinaFormat, char splitChar, boolean weekBrackets, boolean includeTimeString) {
        StringBuilder timeStr_temp = new StringBuilder();
        Calendar cd = Calendar.getInstance();

        // time is in seconds, and 0 leaves the Calendar at the current moment instead of the
        // epoch.
        if (time != 0) {
            cd.setTimeInMillis(time * 1000L);
        }

        // The year appears only when iSameYear is false; the weekday, added further down, appears
        // only when it is true.
        if (!iSameYear) {
            timeStr_temp.append(cd.get(Calendar.YEAR));
            if (chinaFormat) {
                timeStr_temp.append(context.getString(R.string.year));
            } else {
                timeStr_temp.append(splitChar);
            }
        }
        timeStr_temp.append(cd.get(Calendar.MONTH) + 1);
        if (chinaFormat) {
            timeStr_temp.append(context.getText(R.string.mouth));
        } else {
            timeStr_temp.append(splitChar);
        }
        timeStr_temp.append(cd.get(Calendar.DAY_OF_MONTH));
        if (chinaFormat) {
            timeStr_temp.append(context.getString(R.string.day));
        }

        int week = cd.get(Calendar.DAY_OF_WEEK);
        String week_chinese = formatWeekNameByWeekno(context, week);
        // E.g. the 5th of March in the same year, with brackets and no Chinese format, gives
        // "3-5(" plus the weekday name plus ")".
        if (iSameYear) {
            if (weekBrackets) {
                timeStr_temp.append("(").append(week_chinese).append(')');
            } else {
                timeStr_temp.append(week_chinese);
            }
        }

        if (includeTimeString) {
            // The hour has no padding or separator before it, while the minute is padded to two
            // digits.
            timeStr_temp.append(cd.get(Calendar.HOUR_OF_DAY));
            timeStr_temp.append(":");
            timeStr_temp.append(String.format("%02d", cd.get(Calendar.MINUTE)));
        }

        return timeStr_temp.toString();
    }

    public static String getYearMonthDayWeekString(Context context, long time, char splitChar) {

        Calendar cd = Calendar.getInstance();

        if (time != 0) {
            cd.setTimeInMillis(time * 1000L);
        }
        // The locale's short weekday name is added here because the call below passes iSameYear
        // false, which leaves out the resource weekday.
        String week = cd.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        String weekDay = getYearMonthDayWeekString(context, time, false, false, splitChar, false, false);
        weekDay = weekDay + " " + week;
        return weekDay;
    }
    /**
     * 根据星期天序数，获取星期的显示字符串
     */
    public static String formatWeekNameByWeekno(Context context, int weekno) {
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
    	default:
    		break;
    	}
    	// A weekno outside Calendar.SUNDAY to SATURDAY leaves the id at 0, which is no string
    	// resource, so getString throws.
    	return context.getString(weekStringValue);
    }

	/**
	 * 格式化预约会议开始 时间
	 */
	public static String formatConfStartTime(Context context, long time) {
		long currentTime = System.currentTimeMillis(); // 当前时间
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(currentTime);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);

		int year2 = cal2.get(Calendar.YEAR);
		int month2 = cal2.get(Calendar.MONTH) + 1;
		int day2 = cal2.get(Calendar.DAY_OF_MONTH);

		String hourMinVal = (hour > 9 ? hour : "0" + hour) + ":" + (min > 9 ? min : "0" + min);
		// Only a start on the same local day shows just HH:mm.
		if (year == year2 && month == month2 && day == day2) {
			// 显示24小时的 时间戳
			return hourMinVal;
		}
		// Other dates show MM/dd without the year.
		if (isPreviousDay(currentTime, time)) {
			// 显示 明天
			return context.getResources().getString(R.string.tmr);
		} else {
			// Every other date, past or future, shows MM/dd padded to two digits each, without the
			// time.
			return (month > 9 ? month : "0" + month) + "/" + (day > 9 ? day : "0" + day);
		}
	}
}
