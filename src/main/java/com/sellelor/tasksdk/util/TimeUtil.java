/*
 * Writes deadline, completion and archive times into TextViews and colors them to show whether the
 * date has passed. The Task and SubTask overloads share setDeadlineInternal, which judges lateness
 * by calendar day. setDeadlineTime(long) and setDeadlineCategory compare the raw time against
 * today's midnight. Completion and archive text names the acting user, using the localized "me"
 * string when that user is the current one held by CacheManager.
 */
package com.sellelor.tasksdk.util;

import android.content.Context;
import android.widget.TextView;

import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.SubTask;
import com.sellelor.tasksdk.core.entity.Task;

public class TimeUtil {
    private static final String TAG = TimeUtil.class.getSimpleName();

    public static void setDeadlineTime(Context context, TextView timeTV, long timeMillis) {
        // A time of 0 means no deadline: the text is cleared and the existing color is left as it
        // is.
        if (timeMillis == 0) {
            timeTV.setText("");
        } else {
            timeTV.setText(DateUtil.formatDeadline(context, timeMillis));
            // Lateness here compares the raw time with today's midnight, so any time earlier today
            // still shows in the normal color.
            if (timeMillis < DateUtil.getToday00TimeMillis()) {
                timeTV.setTextColor(context.getResources().getColor(R.color.ts_item_expire_time_color));
            } else {
                timeTV.setTextColor(context.getResources().getColor(R.color.ts_item_subtitle_color));
            }
        }
    }

    public static void setDeadlineTime(Context context, TextView timeTV, Task task) {
        // A null task leaves the view unchanged.
        if (task != null) {
            setDeadlineInternal(context, timeTV, task.isComplete, task.deadline, task.completeTime);
        }
    }

    public static void setDeadlineTime(Context context, TextView timeTV, SubTask subTask) {
        if (subTask != null) {
            setDeadlineInternal(context, timeTV, subTask.isComplete, subTask.deadline, subTask.completeTime);
        }
    }

    private static void setDeadlineInternal(Context context, TextView timeTV, boolean isComplete,
                                            long deadline, long completeTime) {
        if (deadline == 0) {
            timeTV.setText("");
        } else {
            timeTV.setText(DateUtil.formatDeadline(context, deadline));

            // Both times are truncated to midnight, so lateness is judged by day rather than by
            // hour.
            long deadlineZero = DateUtil.getSomeDay00TimeMillis(deadline);
            long completeZero = DateUtil.getSomeDay00TimeMillis(completeTime);
            if (isComplete) {
                // A completed task shows red only when it was finished on a later day than its
                // deadline. Due on the 10th and finished on the 11th is red; finished at 23:00 on
                // the 10th stays grey.
                if (deadlineZero < completeZero) {
                    timeTV.setTextColor(context.getResources().getColor(R.color.ts_item_expire_time_color));
                } else {
                    timeTV.setTextColor(context.getResources().getColor(R.color.ts_item_subtitle_color));
                }
            } else {
                // An open task turns red once its deadline day is before today.
                if (deadlineZero < DateUtil.getToday00TimeMillis()) {
                    timeTV.setTextColor(context.getResources().getColor(R.color.ts_item_expire_time_color));
                } else {
                    timeTV.setTextColor(context.getResources().getColor(R.color.ts_item_subtitle_color));
                }
            }
        }
    }

    public static void setDeadlineCategory(Context context, TextView timeTV, long timeMillis) {
        if (timeMillis == 0) {
            timeTV.setText("");
        } else {
            timeTV.setText(DateUtil.formatDeadline(context, timeMillis));
            // Category headers show lateness through the background drawable instead of the text
            // color.
            if (timeMillis < DateUtil.getToday00TimeMillis()) {
                timeTV.setBackgroundResource(R.drawable.ts_task_category_red_title_bg);
            } else {
                timeTV.setBackgroundResource(R.drawable.ts_task_category_title_bg);
            }
        }
    }

    public static void setCompleteTime(Context context, TextView cmplTimeTV, long completeTime, long completeUserId) {
        String cmplDateStr = DateUtil.formatMonthDay(context, completeTime);
        String userName;
        // The current user appears as the uncapitalized "me" string; other users are looked up in
        // the member cache.
        if (completeUserId == CacheManager.instance().getUserId()) {
            userName = StrUtil.uncapitalize(context.getString(R.string.ts_common_me));
        } else {
            userName = CacheManager.instance().getMemberName(completeUserId);
        }

        // The format resource takes the month-day date first and the user name second.
        String completeStr = context.getString(R.string.ts_task_complete_date_desc, cmplDateStr, userName);

        cmplTimeTV.setTextColor(context.getResources().getColor(R.color.ts_task_item_complete_subtitle_color));
        cmplTimeTV.setText(completeStr);
    }

    public static void setArchiveTime(Context context, TextView timeTV, long operateTime, long operateUserId) {
        String cmplDateStr = DateUtil.formatMonthDay(context, operateTime);
        String userName;
        // Same user naming as setCompleteTime, but with the archive format and the warm grey
        // color.
        if (operateUserId == CacheManager.instance().getUserId()) {
            userName = StrUtil.uncapitalize(context.getString(R.string.ts_common_me));
        } else {
            userName = CacheManager.instance().getMemberName(operateUserId);
        }

        String completeStr = context.getString(R.string.ts_task_archive_date_desc, cmplDateStr, userName);
        timeTV.setTextColor(context.getResources().getColor(R.color.ts_common_warm_grey));
        timeTV.setText(completeStr);
    }
}
