/*
 * Holds a recurring conference's rule in fields that map onto iCalendar RRULE parts. create
 * derives a default rule from a start time, and the isDefault checks tell whether a rule still
 * matches that default. The to*String helpers serialize the day lists for rule building, and the
 * to*List helpers read day lists back from ical4j objects. equals compares only rule parts, not
 * eventID or the repeat start and end times.
 */
package com.sellelor.uc.biz.conf.recurrent;

import android.text.TextUtils;

import com.sellelor.uc.base.common.ConferenceConstants;

import net.fortuna.ical4j.model.NumberList;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.WeekDayList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 周期会议规则
 * recurrentType：0每天，1每周，2每月（按日期），3每月（按第几个星期几）
 */
public class RecurrentConfProperty implements Serializable {

    private static final long serialVersionUID = -1047276920186254231L;

    public static final int TYPE_DAILY = 0;
    public static final int TYPE_WEEKLY = 1;
    public static final int TYPE_MONTHLY_BY_DAY = 2;
    public static final int TYPE_MONTHLY_BY_WEEK = 3;

    public long eventID;
    public int recurrentType;
    public String frequency = "daily";
    public int interval = 1;
    public int setPos;
    public List<String> weekDayList;
    public List<Integer> monthDayList;
    public int month;
    public int repeatCount;
    // 秒
    public long repeatStartTime;
    public long repeatEndTime;

    /**
     * 按开始时间生成默认规则
     */
    public static RecurrentConfProperty create(int type, long startTime) {
        // startTime is in seconds and is read in the device's default time zone, so the chosen day
        // is a local day. Week day codes come from WEEK_NO indexed by DAY_OF_WEEK minus 1, which
        // makes Sunday index 0.
        RecurrentConfProperty prop = new RecurrentConfProperty();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime * 1000);
        prop.recurrentType = type;
        prop.interval = 1;
        prop.repeatStartTime = startTime;
        switch (type) {
            case TYPE_WEEKLY:
                prop.frequency = "weekly";
                prop.weekDayList = new ArrayList<String>();
                prop.weekDayList.add(ConferenceConstants.WEEK_NO[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
                break;
            case TYPE_MONTHLY_BY_DAY:
                prop.frequency = "monthly";
                prop.monthDayList = new ArrayList<Integer>();
                prop.monthDayList.add(calendar.get(Calendar.DAY_OF_MONTH));
                break;
            case TYPE_MONTHLY_BY_WEEK:
                prop.frequency = "monthly";
                // setPos is the n-th time that week day occurs in the month. For example, the 15th
                // falling on the third Tuesday gives setPos 3, with that Tuesday as the only week
                // day.
                prop.setPos = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                prop.weekDayList = new ArrayList<String>();
                prop.weekDayList.add(ConferenceConstants.WEEK_NO[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
                break;
            default:
                // Any unrecognised type is stored as daily.
                prop.recurrentType = TYPE_DAILY;
                prop.frequency = "daily";
                break;
        }
        return prop;
    }

    public boolean isDaily() {
        return recurrentType == TYPE_DAILY;
    }

    public boolean isWeekly() {
        return recurrentType == TYPE_WEEKLY;
    }

    public boolean isByMonthly() {
        return recurrentType == TYPE_MONTHLY_BY_DAY;
    }

    public boolean isDefaultDaily() {
        // Interval 0 also counts as default, since buildRule then writes no INTERVAL at all.
        return isDaily() && interval <= 1;
    }

    public boolean isDefaultWeekly(Calendar startTime) {
        // True only for a weekly rule repeating every week on exactly one day equal to startTime's
        // week day. A null startTime gives false.
        if (!isWeekly() || interval > 1 || weekDayList == null || weekDayList.size() != 1 || startTime == null) {
            return false;
        }
        return ConferenceConstants.WEEK_NO[startTime.get(Calendar.DAY_OF_WEEK) - 1].equals(weekDayList.get(0));
    }

    public boolean isDefaultMonthly(Calendar startTime) {
        // Monthly-by-week rules (type 3) never count as default here, because isByMonthly matches
        // only type 2.
        if (!isByMonthly() || interval > 1 || monthDayList == null || monthDayList.size() != 1 || startTime == null) {
            return false;
        }
        Integer day = monthDayList.get(0);
        return day != null && day == startTime.get(Calendar.DAY_OF_MONTH);
    }

    public String toWeekDayString() {
        return weekDayList == null ? "" : TextUtils.join(",", weekDayList);
    }

    public String toMonthDayString() {
        return monthDayList == null ? "" : TextUtils.join(",", monthDayList);
    }

    public List<String> toWeekDayList(WeekDayList dayList) {
        List<String> result = new ArrayList<String>();
        if (dayList != null) {
            // Reads ical4j week days back as their day codes via getDay and skips anything that is
            // not a WeekDay. A null list gives an empty result.
            for (Object obj : dayList) {
                if (obj instanceof WeekDay) {
                    result.add(((WeekDay) obj).getDay());
                }
            }
        }
        return result;
    }

    public List<Integer> toMonthDayList(NumberList numberList) {
        List<Integer> result = new ArrayList<Integer>();
        if (numberList != null) {
            for (Object obj : numberList) {
                if (obj instanceof Number) {
                    result.add(((Number) obj).intValue());
                }
            }
        }
        return result;
    }

    private static boolean listEquals(List<?> l1, List<?> l2) {
        // A null list and an empty list count as equal. Otherwise elements are compared in order,
        // so the same days in a different order are unequal.
        boolean empty1 = l1 == null || l1.isEmpty();
        boolean empty2 = l2 == null || l2.isEmpty();
        if (empty1 || empty2) {
            return empty1 == empty2;
        }
        return l1.equals(l2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RecurrentConfProperty)) {
            return false;
        }
        RecurrentConfProperty other = (RecurrentConfProperty) o;
        return recurrentType == other.recurrentType && interval == other.interval && setPos == other.setPos
                && month == other.month && repeatCount == other.repeatCount
                && TextUtils.equals(frequency, other.frequency) && listEquals(weekDayList, other.weekDayList)
                && listEquals(monthDayList, other.monthDayList);
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal rules always get equal hashes.
        return recurrentType * 31 + interval;
    }
}
