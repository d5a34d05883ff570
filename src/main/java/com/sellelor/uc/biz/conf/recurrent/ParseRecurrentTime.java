/*
 * Expands a recurring conference into its concrete occurrence times. buildRule turns the
 * conference's RecurrentConfProperty into an iCalendar RRULE string. getCandidates feeds that rule
 * to ical4j Recur within a start/end window and wraps each date in a RecurrentConfTime.
 * getRecurrentConfEffectiveTime picks the current or next occurrence from that list. Outside the
 * ical4j calls, all times are in seconds.
 */
package com.sellelor.uc.biz.conf.recurrent;

import android.text.TextUtils;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.conf.Conference;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.parameter.Value;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 按周期规则展开周期会议的执行时间
 */
public class ParseRecurrentTime {

    private static final String TAG = ParseRecurrentTime.class.getSimpleName();

    // 未指定结束时间时展开的时长（秒）
    private static final long DEFAULT_RANGE = 366L * 24 * 3600;
    // 最多展开的次数
    private static final int MAX_CANDIDATES = 1000;

    private static ParseRecurrentTime instance;

    private ParseRecurrentTime() {
    }

    public static synchronized ParseRecurrentTime getInstance() {
        if (instance == null) {
            instance = new ParseRecurrentTime();
        }
        return instance;
    }

    /**
     * FREQ is the frequency uppercased, but BYDAY and BYMONTHDAY are added only when the frequency
     * is exactly the lowercase "weekly" or "monthly". Example: weekly, interval 2, two week days
     * and repeatCount 5 give FREQ=WEEKLY;INTERVAL=2;BYDAY=<both days comma-joined>;COUNT=5. For
     * monthly rules, month days win over week days, and BYSETPOS is written only together with
     * BYDAY.
     */
    private String buildRule(RecurrentConfProperty prop) {
        StringBuilder rule = new StringBuilder();
        String freq = TextUtils.isEmpty(prop.frequency) ? "daily" : prop.frequency;
        rule.append("FREQ=").append(freq.toUpperCase());
        if (prop.interval > 0) {
            rule.append(";INTERVAL=").append(prop.interval);
        }
        if ("weekly".equals(freq) && prop.weekDayList != null && !prop.weekDayList.isEmpty()) {
            rule.append(";BYDAY=").append(prop.toWeekDayString());
        } else if ("monthly".equals(freq)) {
            if (prop.monthDayList != null && !prop.monthDayList.isEmpty()) {
                rule.append(";BYMONTHDAY=").append(prop.toMonthDayString());
            } else if (prop.weekDayList != null && !prop.weekDayList.isEmpty()) {
                rule.append(";BYDAY=").append(prop.toWeekDayString());
                if (prop.setPos != 0) {
                    rule.append(";BYSETPOS=").append(prop.setPos);
                }
            }
        }
        if (prop.repeatCount > 0) {
            rule.append(";COUNT=").append(prop.repeatCount);
        }
        return rule.toString();
    }

    /**
     * 展开周期会议在endTime（秒）之前的全部执行时间，endTime为0时展开到规则结束时间
     */
    public List<RecurrentConfTime> getCandidates(Conference conference, long endTime) {
        List<RecurrentConfTime> result = new ArrayList<RecurrentConfTime>();
        if (conference == null || conference.recurrentprop == null) {
            return result;
        }
        RecurrentConfProperty prop = conference.recurrentprop;
        // repeatStartTime replaces the conference start only when it is positive. Each occurrence
        // keeps the conference's length, clamped to 0 when the end precedes the start.
        long start = prop.repeatStartTime > 0 ? prop.repeatStartTime : conference.startTime;
        long duration = Math.max(0, conference.endTime - conference.startTime);
        long end = endTime;
        // The window end is the smaller positive value of the caller's endTime and repeatEndTime.
        // With neither set, it is start plus 366 days (31,622,400 s), so start 1,000 gives end
        // 31,623,400.
        if (prop.repeatEndTime > 0 && (end <= 0 || prop.repeatEndTime < end)) {
            end = prop.repeatEndTime;
        }
        if (end <= 0) {
            end = start + DEFAULT_RANGE;
        }
        Set<Long> excludes = new HashSet<Long>();
        if (conference.reConfExcludeList != null) {
            for (RecurrentConfExclude exclude : conference.reConfExcludeList) {
                excludes.add(exclude.excludeDate);
            }
        }
        try {
            Recur recur = new Recur(buildRule(prop));
            DateTime seed = new DateTime(start * 1000);
            DateTime periodStart = new DateTime(start * 1000);
            // The period end is pushed one second past end so an occurrence starting exactly at
            // end is still produced; the check below drops anything later. MAX_CANDIDATES caps how
            // many dates are expanded.
            DateTime periodEnd = new DateTime(end * 1000 + 1000);
            DateList dates = recur.getDates(seed, periodStart, periodEnd, Value.DATE_TIME, MAX_CANDIDATES);
            for (Object obj : dates) {
                long time = ((Date) obj).getTime() / 1000;
                // An exclusion removes an occurrence only when its start equals excludeDate
                // exactly, in seconds.
                if (time > end || excludes.contains(time)) {
                    continue;
                }
                result.add(new RecurrentConfTime(conference.eventID, time, time + duration));
            }
        } catch (Exception e) {
            // On any failure the error is logged and whatever was collected before it is returned,
            // usually an empty list.
            LogUtil.e(TAG, "getCandidates->exception: %s", e.getMessage());
        }
        return result;
    }

    /**
     * 当前正在进行或下一次执行的开始时间（秒），没有时返回会议开始时间
     */
    public long getRecurrentConfEffectiveTime(Conference conference) {
        long now = System.currentTimeMillis() / 1000;
        // Walks the occurrences in the order getDates returns them and takes the first one not yet
        // ended, so a meeting in progress wins over the next one.
        List<RecurrentConfTime> times = getCandidates(conference, 0);
        for (RecurrentConfTime time : times) {
            if (time.endTime >= now) {
                return time.startTime;
            }
        }
        return conference.startTime;
    }
}
