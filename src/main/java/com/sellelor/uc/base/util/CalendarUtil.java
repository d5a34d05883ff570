/*
 * Bridges the app's Conference objects and the Android calendar provider, and turns iCalendar text
 * into Conference lists. In the write direction, modifyConferenceFromCalendar looks up the
 * provider row by external sync id or by eventID, then updates it, deletes and reinserts it, or
 * inserts it; these writes read the provider URIs, ContentResolver and calendar id that
 * initCalendar stores in static fields. In the read direction, parseICalendar walks each VEVENT
 * with ical4j and maps standard and X-WR- properties, recurrence rules and attendees onto
 * Conference and ConferencePart. checkLocalAfterSyncFromExchange compares the bound account's
 * calendar rows in a time window with database conferences by external id, and queues
 * CalendarSyncTask jobs to link, cancel, create or update them. The static synchronized methods
 * share the class lock, while the two ConcurrentHashMaps are also used by unsynchronized helpers.
 */
package com.sellelor.uc.base.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.ConferenceDAO;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferencePart;
import com.sellelor.uc.biz.conf.SyncCalendarTask;
import com.sellelor.uc.biz.conf.recurrent.ParseRecurrentTime;
import com.sellelor.uc.biz.conf.recurrent.RecurrentConfExclude;
import com.sellelor.uc.biz.conf.recurrent.RecurrentConfProperty;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.sellelor.uc.biz.settings.CalendarBindInfo;
import com.sellelor.uc.biz.settings.CalendarEventSyncInfo;
import com.sellelor.uc.biz.settings.CalendarSyncTask;
import com.sellelor.uc.biz.settings.UserInfo;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.NumberList;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.WeekDayList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.XProperty;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android日历处理类
 */
@NBSInstrumented
public class CalendarUtil {

    /**
     * Account type strings that accountExist accepts for a bound calendar account; HTC_MAIL_TYPE
     * also selects the iCalGUID sync column and makes account scans skip a tasks calendar.
     */
    public static final String COMMON_EXCHANGE_TYPE = "com.android.exchange";

    public static final String GOOGLE_EXCHANGE_TYPE = "com.google.android.gm.exchange";

    public static final String HTC_MAIL_TYPE = "com.htc.android.mail.eas";

    public static final String SAMSUNG_EXCHANGE_TYPE = "com.samsung.android.exchange";

    private static String TAG = CalendarUtil.class.getSimpleName();

    /**
     * Calendars-table URI; null until initCalendar gets past its permission check, and several
     * methods test it for null to decide whether to call initCalendar first.
     */
    private static String calanderURL = null;

    /**
     * Events-table URI, set with calanderURL by initCalendar; inserts, updates, deletes and
     * isConferenceExist parse it directly.
     */
    private static String calanderEventURL = null;

    /**
     * Reminder and attendee URIs start empty rather than null and are only usable after
     * initCalendar fills them; addCalendarReminderEvent, _delConferenceByIdFromCalendar and
     * getAttendeesByEventId parse them without checking.
     */
    private static String calanderRemiderURL = "";
    private static String calanderAttendeesURL = "";

    /**
     * 日历Account ID
     */
    private static String calId = null;

    /**
     * 解析ics文件的路径
     */
    private static String filePath = null;

    /**
     * 解析ics文件的模式
     */
    private static CalendarBuilder calendarBuild = null;

    /**
     * 获取系统内容解析者
     */
    private static ContentResolver contentResolver = null;

    /**
     * Wall-clock milliseconds of this class's latest write to the events table, stamped just
     * before each insert, update or delete; volatile so readers on other threads see the newest
     * value.
     */
    public static volatile long updateCalendarTime = 0;

    /**
     * Wall-clock milliseconds stamped right after each reminder insert in
     * addCalendarReminderEvent.
     */
    public static volatile long updateRemindCalendarTime = 0;

    /**
     * Key under which initCalendarEventSyncInfoMap reads the JSON array of sync records from the
     * per-user, per-account SharedPreferences file.
     */
    private static final String Calendar_Event_SyncInfo_Key = "Calendar_Event_SyncInfo_Key";

    /**
     * Cache of CalendarEventSyncInfo keyed by external id. It is loaded from preferences whenever
     * it is empty at an add or get, so after resetCalendarEventSyncInfoMap the next access reloads
     * the stored records. Concurrent because its helper methods are not synchronized.
     */
    private static Map<String, CalendarEventSyncInfo> calendarEventSyncInfoMap = new ConcurrentHashMap<String, CalendarEventSyncInfo>();

    /**
     * Conferences for which a create task has been queued, keyed by external id; syncConference
     * and createConfForLocalConf skip any id still present, so one calendar row does not start two
     * creates. Held in memory only.
     */
    private static Map<String, Conference> calendarSyncingMap = new ConcurrentHashMap<String, Conference>();


    /**
     * [同步删除指定的日历会议] <BR>
     *
     * @param conf
     */
    public static synchronized void syncDeleteCalendar(Conference conf) {
        // Delegates with no completion listener.
        syncDeleteCalendar(conf, null);
    }

    /**
     * A null conference is ignored; otherwise it is wrapped in a one-element list and queued with
     * EVENT_TYPE_DELETE and without fetching external info.
     */
    public static synchronized void syncDeleteCalendar(Conference conf, OnTaskFinishListener<ReturnMessage> listener) {
        if (conf != null) {
            List<Conference> conferenceList = new ArrayList<Conference>();
            conferenceList.add(conf);
            syncCalendar(conferenceList, false, SyncCalendarTask.EVENT_TYPE_DELETE, listener);
        }
    }

    /**
     * 日历会议插入、更新或删除<br>
     */
    public static synchronized void syncWriteOrDeleteCalendar(List<Conference> confList) {
        syncWriteOrDeleteCalendar(confList, false, null);
    }

    public static synchronized void syncWriteOrDeleteCalendar(List<Conference> confList, boolean needGetExchangeInfo) {
        syncWriteOrDeleteCalendar(confList, needGetExchangeInfo, null);
    }

    /**
     * Queues the list with EVENT_TYPE_DEFAULT, as opposed to the explicit delete type used by
     * syncDeleteCalendar.
     */
    public static synchronized void syncWriteOrDeleteCalendar(List<Conference> conferenceList,
                                                              boolean needGetExchangeInfo, OnTaskFinishListener<ReturnMessage> listener) {
        syncCalendar(conferenceList, needGetExchangeInfo, SyncCalendarTask.EVENT_TYPE_DEFAULT, listener);
    }

    private static synchronized void syncCalendar(List<Conference> confList, boolean needGetExchangeInfo, int eventType,
                                                  OnTaskFinishListener<ReturnMessage> listener) {
        // Copies the caller's list so later changes to it do not reach the background task; the
        // class lock covers only building and queuing the task.
        List<Conference> lst = new ArrayList<Conference>();

        for (Conference conference : confList) {
            lst.add(conference);
        }

        // Runs on ThreadPool.COMMON_THREAD_POOL, apart from the EXCHANGE_SYNC_THREAD_POOL used by
        // the calendar-to-database path.
        new SyncCalendarTask(lst, needGetExchangeInfo, eventType, listener).executeOnExecutor(
                ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * 日程修改之后同步会议到日历<br>
     *
     * @param context
     * @param conference
     * @return
     */
    public static synchronized int modifyConferenceFromCalendar(Context context, Conference conference) {

        // Returns -2 without calendar permission, -1 when start equals end, and 0 in every other
        // branch, including ones that only log or drop the change.
        int result = 0;

        if (!UCPermission.checkCalendar()) {
            LogUtil.w(TAG, "modifyConferenceFromCalendar -> failed, no permission");
            result = -2;
        }
        // 错误信息
        else if (conference.startTime == conference.endTime) {
            LogUtil.e(TAG, "modifyConferenceFromCalendar->the information of conference is error,"
                          + "startTime is equals the endtime,eventID = %d,startTime&endTime = %d", conference.eventID,
                    conference.startTime);
            result = -1;
        }
        // 已取消或已拒绝的会议从日历删除
        else if (conference.isCanceled(MyApplication.getInstance().getAppUserId())
                 || conference.getPartInviteState(MyApplication.getInstance().getAppUserId()) == 2) {
            // Cancelled conferences, and ones the current user declined (invite state 2, the value
            // getConfPartState gives for DECLINED), are removed from the calendar instead of
            // written.
            delConferenceByIdFromCalendar(context, conference.eventID);
        } else {
            // Calendar id 1 is the fallback when nothing is bound; a bound account's id comes from
            // CalendarBindInfo.calId, which initCalendar and initCalendarId keep current.
            int calendarId = 1;
            if (isBind()) {
                calendarId = (int) getBindCalId();
            }
            LogUtil.i(TAG, "modifyConferenceFromCalendar-> calendarId=%d", calendarId);
            OriginalEventsData event = null;
            // With an external id the lookup matches the provider's sync column first and may
            // delete a duplicate row; without one it matches the row whose _id equals eventID,
            // which holds because inserts set _id to eventID.
            if (!conference.isEmptyExternalId()) {
                // 判断该会议是否存在
                event = isExistConference(context, conference.eventID, conference.externalId);
            } else {
                event = isExistConference(context, conference.eventID);
            }

            if (event != null) {
                // Rows with eventSource 1 are never rewritten from here; the branch only logs.
                if (conference.eventSource == 1) {
                    LogUtil.i(TAG, "modifyConferenceFromCalendar->Exchange\u4e2d\u7684\u4f1a\u8bae\u53ea\u80fd\u5728Exchange\u4e2d\u4fee\u6539\uff0c"
                                  + "\u4e0d\u63a5\u53d7\u871c\u8702\u4e2d\u7684\u4fee\u6539 conf=" + conference.printSimpleConfInfo());
                }
                // 会议关联的日历Id不相等，更新会议到该记录所在的账户下
                else if (event.calendarId != calendarId) {
                    LogUtil.i(TAG, "modifyConferenceFromCalendar->\u8be5\u6761\u8bb0\u5f55\u975e\u672c\u5ba2\u6237\u7aef\u63d2\u5165\uff0c\u66f4\u65b0\u4f1a\u8bae\u5230\u8be5\u8d26\u6237\u4e0b\uff1a"
                                  + " event.calendarId =%d,bindCalendarId=%d,conf=%s", event.calendarId, calendarId,
                            conference.printSimpleConfInfo());
                    // The row sits in a calendar other than the target one; it is updated in place
                    // by its own row id rather than moved.
                    updateConferenceToCalendarByAPI(context, conference, event.eventId);
                }
                // 关联到相同的日历id
                else {
                    // 当传入的lastUpdateTime不大于日历中数据的更新时间戳时，不处理传入的会议
                    if (conference.lastUpdateTime != 0 && event.lastUpdateTime != 0
                        && event.lastUpdateTime >= conference.lastUpdateTime) {
                        // Stale-write guard, used only when both stamps are non-zero: with 500
                        // stored in the calendar, an incoming 500 is dropped and 501 proceeds. The
                        // stored stamp is the value createCalendarContentValues put in
                        // ORIGINAL_INSTANCE_TIME.
                        LogUtil.w(TAG, "modifyConferenceFromCalendar -> this conf.lastUpdateTime <= " +
                                       "the lastUpdateTime from Calendar, so drop it, eventID = %d", conference.eventID);
                    }
                    else {
                        // 判断周期性会议
                        if (conference.isRecurrent) {
                            // 原有日历记录是周期性的则直接更新，否则先删除该事件，再重新写入
                            if (!TextUtils.isEmpty(event.rRule) && !TextUtils.isEmpty(event.duration)
                                && event.endtime <= 0) {
                                // A row counts as recurring when it has RRULE and DURATION and no
                                // positive DTEND, the shape createCalendarContentValues writes for
                                // recurrences, so it can take a recurring update in place.
                                updateConferenceToCalendarByAPI(context, conference, event.eventId);
                            } else {
                                // Any other row shape is deleted and inserted afresh; deleting
                                // first frees the _id equal to eventID, which the insert sets on
                                // the new row.
                                delConferenceByIdFromCalendar(context, conference.eventID);
                                addConferenceToCalendarByAPI(context, conference);
                            }
                        }
                        // 单场日程，判断原有日历记录是否是周期性
                        else {
                            // 单场可以直接更新
                            if (TextUtils.isEmpty(event.rRule) && TextUtils.isEmpty(event.duration)) {
                                LogUtil.i(TAG, "modifyConferenceFromCalendar->\u5355\u573a\u53ef\u4ee5\u76f4\u63a5\u66f4\u65b0 id " + event.eventId + "conf="
                                              + conference.printSimpleConfInfo());
                                // Both the conference and the row are single events, so a plain
                                // column update is enough.
                                updateConferenceToCalendarByAPI(context, conference, event.eventId);
                            }
                            // 原有日历记录是周期性，不能直接更新，先删除，再重新写入
                            else {
                                LogUtil.i(TAG, "modifyConferenceFromCalendar->\u539f\u6709\u7eaa\u5f55\u662f\u5468\u671f\uff0c\u4e0d\u80fd\u76f4\u63a5\u66f4\u65b0\uff0c\u5148\u5220\u9664\uff0c\u518d\u5199\u5165 conf="
                                              + conference.printSimpleConfInfo());
                                // Delete before add matters here too, because the new single-event
                                // row reuses _id eventID.
                                delConferenceByIdFromCalendar(context, conference.eventID);
                                addConferenceToCalendarByAPI(context, conference);
                            }
                        }
                    }
                }
            } else {
                // 不存在，则插入
                LogUtil.i(TAG, "modifyConferenceFromCalendar->\u4e0d\u5b58\u5728\uff0c\u5219\u63d2\u5165. conf=" + conference.printSimpleConfInfo());
                // No matching row: a fresh insert, which also adds a reminder when the provider
                // accepts it.
                addConferenceToCalendarByAPI(context, conference);
            }
        }

        return result;
    }

    /***
     * 根据id删除日历会议<br>
     * @param context
     * @param eventId
     */
    public static synchronized boolean delConferenceByIdFromCalendar(Context context, long eventId) {
        // Returns true when the row is absent (nothing to delete) or was deleted, and false only
        // when initCalendar fails. The existence check can run first because queryByEventId builds
        // its own URI and resolver.
        boolean result = true;
        LogUtil.i(TAG, " delConferenceByIdFromCalendar-> eventId=%d", eventId);
        if (isExistConference(context, eventId) == null) {
            LogUtil.e(TAG, " delConferenceByIdFromCalendar-> " + "Conference not Exist. eventId:" + eventId);
        } else if (!initCalendar(context)) {
            LogUtil.e(TAG, " delConferenceByIdFromCalendar-> " + "initCalendar failed.");
            result = false;
        } else {
            result = _delConferenceByIdFromCalendar(context, eventId);
        }

        return result;
    }

    /***
     * @param eventId
     * @param context
     */
    private static synchronized boolean _delConferenceByIdFromCalendar(Context context, long eventId) {
        // Uses the shared contentResolver and URIs, which initCalendar must have set; returns true
        // whenever permission is granted, whatever number of rows the deletes removed.
        boolean result = false;
        LogUtil.e(TAG, " _delConferenceByIdFromCalendar-> eventId=%d", eventId);
        if (!UCPermission.checkCalendar()) {
            LogUtil.w(TAG, "_delConferenceByIdFromCalendar -> failed, no permission");
        } else {
            // Deletes the event row whose _id is eventId, stamping updateCalendarTime before the
            // write.
            Uri uri = ContentUris.withAppendedId(Uri.parse(calanderEventURL), Long.parseLong(eventId + ""));
            updateCalendarTime = System.currentTimeMillis();
            contentResolver.delete(uri, null, null);

            // Issues a second delete on the reminders URI with the same id appended.
            uri = ContentUris.withAppendedId(Uri.parse(calanderRemiderURL), Long.parseLong(eventId + ""));
            updateCalendarTime = System.currentTimeMillis();
            contentResolver.delete(uri, null, null);

            result = true;
        }
        return result;
    }

    /**
     * [app是不是绑定了日历账户] <BR>
     *
     * @return
     */
    public static synchronized boolean isBind() {
        // Answers true only when CalendarBindInfo exists and isLocalBind holds. A missing
        // CalendarBindInfo triggers a fetch through the settings manager, but this call still
        // answers false.
        boolean result = false;
        if (!UCPermission.checkCalendar()) {
            LogUtil.w(TAG, "isBind -> failed, no permission");
        } else {
            boolean isBind = false;
            CalendarBindInfo calendarBindInfo = null;

            calendarBindInfo = MyApplication.getInstance().getBindInfo();

            if (calendarBindInfo == null) {
                LogUtil.i(TAG, "isBind-> calendarBindInfo is null.getAccountBindInfo");
                AppFactory.getSettingsMgr().getAccountBindInfo();
            }

            // The local variable is not refreshed after the fetch above, so the answer uses the
            // bind info read before it.
            if (calendarBindInfo != null && calendarBindInfo.isLocalBind()) {
                isBind = true;
            }

            if (isBind) {
                LogUtil.i(TAG, "isBind-> return true");
                result = true;
            } else {
                LogUtil.i(TAG, "isBind->return false");
            }
        }

        return result;
    }

    /**
     * [app绑定的日历账户id] <BR>
     *
     * @return
     */
    public static synchronized long getBindCalId() {

        // Returns the calendar id cached on CalendarBindInfo, or -1 when nothing is locally bound;
        // checkLocalAfterSyncFromExchange treats -1 as a cue to re-check the binding with the
        // server.
        CalendarBindInfo calendarBindInfo = null;

        calendarBindInfo = MyApplication.getInstance().getBindInfo();

        if (calendarBindInfo != null && calendarBindInfo.isLocalBind()) {
            return calendarBindInfo.calId;
        } else {
            LogUtil.i(TAG,
                    calendarBindInfo == null ? "calendarBindInfo is null" : "isLocalBind = "
                                                                            + calendarBindInfo.isLocalBind()
                                                                            + " calendarBindInfo deviceId: "
                                                                            + calendarBindInfo.deviceId
                                                                            + " clientId: "
                                                                            + DeviceUtil.getClientID());

        }
        return -1;
    }

    /**
     * [功能简述]<br>
     * 方法详细描述: 获取绑定的日历账户名
     */
    public static synchronized String getBindName() {

        // Returns the bound title that initCalendar, triggleSystemAccountSync and accountExist
        // compare with account names, or null when not locally bound.
        CalendarBindInfo calendarBindInfo = null;
        calendarBindInfo = MyApplication.getInstance().getBindInfo();
        if (calendarBindInfo != null && calendarBindInfo.isLocalBind()) {
            return calendarBindInfo.getBindTitle();
        }
        return null;
    }

    /**
     * [功能简述]<br>
     * 方法详细描述: 初始化日历URI及日历账户id
     */
    public static synchronized boolean initCalendar(Context context) {
        // Fills the static state that the provider methods here read: URIs, the ContentResolver
        // and calId. Returns false only for missing permission or when the calendars query yields
        // no rows.
        if (!UCPermission.checkCalendar()) {
            LogUtil.w(TAG, "initCalendar -> failed, no permission");
            return false;
        }

        // Build.VERSION.SDK is the API level as a string; from level 8 the authority is
        // com.android.calendar, below it the older calendar authority.
        if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
            calanderURL = "content://com.android.calendar/calendars";
            calanderEventURL = "content://com.android.calendar/events";
            calanderRemiderURL = "content://com.android.calendar/reminders";
            calanderAttendeesURL = "content://com.android.calendar/attendees";
        } else {
            calanderURL = "content://calendar/calendars";
            calanderEventURL = "content://calendar/events";
            calanderRemiderURL = "content://calendar/reminders";
            calanderAttendeesURL = "content://calendar/attendees";
        }
        contentResolver = context.getContentResolver();
        // calId is cleared so an id from an earlier run does not survive; it is set again below
        // only when calendar rows exist.
        calId = null;

        CalendarBindInfo calendarBindInfo = null;
        calendarBindInfo = MyApplication.getInstance().getBindInfo();

        // Queries every calendar on the device with all columns; the returned row order decides
        // which calendar counts as first.
        Cursor userCursor = contentResolver.query(Uri.parse(calanderURL), null, null, null, null);
        if (userCursor != null && userCursor.getCount() > 0) {

            // With a local binding the first calendar whose ACCOUNT_NAME equals the bound title
            // wins; without one the device's first calendar is used.
            if (calendarBindInfo != null && calendarBindInfo.isLocalBind()) {
                String firstCalId = null;
                String type = calendarBindInfo.getBindSrcId();
                userCursor.moveToFirst();
                while (!userCursor.isAfterLast()) {

                    String accountName = userCursor.getString(userCursor.getColumnIndex("ACCOUNT_NAME"));
                    String disPlayName = userCursor.getString(userCursor.getColumnIndex("calendar_displayName"));
                    // Remembered as the fallback when no row matches the bound account.
                    if (firstCalId == null) {
                        firstCalId = userCursor.getString(userCursor.getColumnIndex("_id"));
                    }

                    if (calendarBindInfo.getBindTitle() != null && calendarBindInfo.getBindTitle().equals(accountName)) {
                        // HTC的Exchange任务日历不作为绑定日历
                        if (HTC_MAIL_TYPE.equals(type) && "Exchange tasks".equalsIgnoreCase(disPlayName)) {
                            // For HTC_MAIL_TYPE bindings a row with the tasks display name is
                            // passed over, so the same account's next calendar can match instead.
                            userCursor.moveToNext();
                            continue;
                        }
                        calId = userCursor.getString(userCursor.getColumnIndex("_id"));
                        break;
                    }

                    userCursor.moveToNext();
                }

                // No row matched the bound account, so the device's first calendar is used; calId
                // is therefore non-null whenever the cursor had rows.
                if (calId == null) {
                    calId = firstCalId;
                }

                // Writes the chosen id back into CalendarBindInfo so getBindCalId and
                // modifyConferenceFromCalendar see it; a non-numeric id leaves the previous value.
                try {
                    calendarBindInfo.calId = Long.valueOf(calId);
                }
                catch (NumberFormatException e) {
                }
            }
            else {
                // Unbound: the first calendar row supplies calId.
                userCursor.moveToFirst();
                calId = userCursor.getString(userCursor.getColumnIndex("_id"));
            }
            LogUtil.i(TAG, "calId ==> %s", calId);
            filePath = Environment.getExternalStorageDirectory().getPath() + "/temp.ics";
            LogUtil.d(TAG, "Calendar Id = " + calId);

            // The cursor is closed on both the success and the failure path before returning.
            if (!userCursor.isClosed()) {
                userCursor.close();
            }
            return true;

        } else {
            LogUtil.e(TAG, "Not found Calendar from current device!");
            if (userCursor != null && !userCursor.isClosed()) {
                userCursor.close();
            }
            return false;
        }
    }

    /**
     * 解析周期会议属性
     *
     * @param conference
     * @return
     */
    private static synchronized String parseRecurrentProperty(Conference conference) {
        // Builds an iCalendar RRULE line with a semicolon after every part;
        // createCalendarContentValues strips its first six characters. Example: daily, interval 2,
        // repeatCount 5 gives RRULE:FREQ=DAILY;INTERVAL=2;COUNT=5; so the provider receives
        // FREQ=DAILY;INTERVAL=2;COUNT=5; with the trailing semicolon kept.
        StringBuffer recurrentStr = new StringBuffer();
        recurrentStr.append("RRULE:FREQ=");
        RecurrentConfProperty recurrentProperty = conference.recurrentprop;
        recurrentStr.append(recurrentProperty.frequency.toUpperCase()).append(";");
        // INTERVAL is written only when positive, so 0 leaves the rule at its default interval of
        // 1.
        if (recurrentProperty.interval > 0) {
            recurrentStr.append("INTERVAL=").append(recurrentProperty.interval).append(";");
        }
        // Cases match the lowercase words getRecurrentConfPropertyByRRule stores; daily adds no BY
        // parts and an unknown word adds none either.
        switch (recurrentProperty.frequency) {
            case "daily":
                break;
            case "weekly":
                // weekday
                recurrentStr.append("BYDAY=").append(recurrentProperty.toWeekDayString()).append(";");
                break;
            case "monthly":
                // Monthly rules prefer explicit month days; otherwise, for a positive month, they
                // write BYSETPOS followed by BYMONTH.
                if (!VerifyUtil.isNullOrEmpty(recurrentProperty.monthDayList)) {
                    // month day
                    recurrentStr.append("BYMONTHDAY=").append(recurrentProperty.toMonthDayString()).append(";");
                } else if (recurrentProperty.month > 0) {
                    recurrentStr.append("BYSETPOS=").append(recurrentProperty.setPos).append(";BYMONTH=")
                            .append(recurrentProperty.month).append(";");
                }
                break;
            case "yearly":
                // Yearly rules always carry BYMONTH, then either BYMONTHDAY or, for a positive
                // setPos, BYSETPOS with BYDAY, as in the nth given weekday of that month.
                recurrentStr.append("BYMONTH=").append(recurrentProperty.month).append(";");
                if (!VerifyUtil.isNullOrEmpty(recurrentProperty.monthDayList)) {
                    // month day
                    recurrentStr.append("BYMONTHDAY=").append(recurrentProperty.toMonthDayString()).append(";");
                } else if (recurrentProperty.setPos > 0) {
                    recurrentStr.append("BYSETPOS=").append(recurrentProperty.setPos).append(";");
                    // 年
                    recurrentStr.append("BYDAY=").append(recurrentProperty.toWeekDayString()).append(";");
                }
                break;
            default:
                break;
        }
        // COUNT wins over UNTIL; repeatEndTime is in seconds, so it is multiplied by 1000 before
        // DateUtil formats it. With neither set the rule has no end.
        if (recurrentProperty.repeatCount > 0) {
            recurrentStr.append("COUNT=").append(recurrentProperty.repeatCount + ";");
        } else if (recurrentProperty.repeatEndTime > 0) {
            recurrentStr.append("UNTIL="
                                + DateUtil.convertTimeStringForCalendar(recurrentProperty.repeatEndTime * 1000) + ";");
        }
        LogUtil.i(TAG, "parseRecurrentProperty->recurrentStr=%s", recurrentStr);
        return recurrentStr.toString();
    }

    /**
     * [功能简述]<br>
     * 方法详细描述: 解析排除时间
     */
    private static String parseExcludeDateStr(Conference conference) {
        // Returns a comma-separated EXDATE value formatted by DateUtil from each exclusion's
        // seconds times 1000; entries DateUtil cannot format are skipped and the final comma is
        // cut, so excludes A and B give A,B.
        String expertStr = "";
        if (!VerifyUtil.isNullOrEmpty(conference.reConfExcludeList)) {
            List<RecurrentConfExclude> recurrentConfExcludeList = conference.reConfExcludeList;
            for (RecurrentConfExclude recurrentConfExclude : recurrentConfExcludeList) {
                long startTime = recurrentConfExclude.excludeDate;
                String tempTime = DateUtil.convertTimeStringForCalendar(startTime * 1000);
                if (VerifyUtil.isNotNull(tempTime)) {
                    expertStr += tempTime + ",";
                }
            }
            expertStr = VerifyUtil.isNull(expertStr) ? expertStr : expertStr.substring(0, expertStr.length() - 1);
        }
        return expertStr;
    }


    /**
     * [功能简述]<br>
     * 方法详细描述: 从会议到插入系统日历
     */
    public static synchronized void addConferenceToCalendarByAPI(Context context, Conference conference) {
        // Insert flow: build the values (which also runs initCalendar), skip when
        // isConferenceExist finds a row with the same start, end and title in calId, insert, then
        // add a reminder; a null insert result falls back to an update of _id eventID.
        if (!UCPermission.checkCalendar()) {
            LogUtil.w(TAG, "addConferenceToCalendarByAPI -> failed, no permission");
            return;
        }
        try {
            // changeEventId true puts conference.eventID into _id, which later lookups by eventID,
            // the reminder insert and the delete path all rely on.
            ContentValues event = createCalendarContentValues(context, conference, true);
            if (event != null && event.size() != 0) {

                // 判断日历事件是否存在
                if (isConferenceExist(conference.startTime, conference.endTime, conference.confName,
                        StringUtil.parseStringToLong(calId, 0L))) {
                    LogUtil.w(TAG, " addConferenceToCalendarByAPI->  Calendar Has  Existed!");
                } else {
                    // 插入日历事件
                    updateCalendarTime = System.currentTimeMillis();

                    // updateCalendarTime is stamped before this write, as it is before every event
                    // write in this class.
                    Uri newEvent = contentResolver.insert(Uri.parse(calanderEventURL), event);

                    if (newEvent != null) {
                        LogUtil.i(TAG,
                                "addConferenceToCalendarToAPI -> insert success.addCalendarReminderEvent.");
                        // The reminder targets eventID directly, valid because the inserted row's
                        // _id was set to it.
                        addCalendarReminderEvent(conference.eventID);
                    } else {
                        LogUtil.i(TAG,
                                "addConferenceToCalendarToAPI -> insert failure so try to update!(this.eventId = %d)",
                                conference.eventID);
                        // Fallback for a null insert result: the same values, _id included, are
                        // applied as an update to the row whose _id is eventID; zero updated rows
                        // is only logged.
                        String selection = String.format("_id = %s", conference.eventID);
                        updateCalendarTime = System.currentTimeMillis();
                        int rowUpdated = contentResolver.update(Uri.parse(calanderEventURL), event, selection, null);
                        if (rowUpdated == 0) {
                            LogUtil.e(TAG, "addConferenceToCalendarToAPI->insert & update event data failure , event = %s",
                                    event.toString());
                        }
                    }
                }
            } else {
                LogUtil.w(TAG, " addConferenceToCalendarByAPI-> create Calendar Content failed!");
            }
        } catch (Exception e) {
            // Exceptions from building or writing are logged and swallowed, so callers get no
            // failure signal.
            LogUtil.e(TAG, "addConferenceToCalendarToAPI exception ->error:%s", e.getMessage());
        }
    }

    /**
     * 创建 日历插入的内容
     */
    private static ContentValues createCalendarContentValues(Context context, Conference conference,
                                                             boolean changeEventId) {

        // Runs initCalendar on every call, refreshing calId and the shared URIs before they go
        // into the values; a null return tells callers the calendar is unavailable.
        if (!initCalendar(context)) {
            LogUtil.w(TAG, " createCalendarContentValues-> init Calendar failed");
            return null;
        }

        UserInfo my = MyApplication.getInstance().getUserInfo();
        // The join link stays empty when no UserInfo is loaded; otherwise it joins meetingBootUrl
        // with the event id and site id.
        String url = "";
        if (my != null) {
            url = my.meetingBootUrl + "/conference?eid=" + conference.eventID + "&sid=" + my.siteID;
        }
        String title;
        String description;
        String location;
        // Three layouts place the join link differently: devices matched by
        // DeviceUtil.isSpecialDevice get it in the title, those flagged by
        // isDeviceOfWriteToLocation in the location, all others in the description. A null
        // description or address becomes empty text wherever the link is appended to it.
        if (DeviceUtil.isSpecialDevice("meizu")) {
            title = String.format("%s \n%s:\n%s", conference.confName,
                    context.getString(R.string.conf_calendar_join_conference), url);
            description = conference.confDesc;
            location = conference.confAddress;
        } else if (DeviceUtil.isDeviceOfWriteToLocation()) {
            title = conference.confName;
            if (conference.confDesc == null) {
                description = "";
            } else {
                description = conference.confDesc;
            }
            location = String.format("%s. %s: %s",
                    conference.confAddress == null ? "" : conference.confAddress,
                    context.getString(R.string.conf_calendar_click), url);
        } else {
            title = conference.confName;
            description = String.format("%s. %s: %s",
                    conference.confDesc == null ? "" : conference.confDesc,
                    context.getString(R.string.conf_calendar_click), url);
            location = conference.confAddress;
        }

        ContentValues event = new ContentValues();
        // calId is whatever initCalendar selected just above.
        event.put(CalendarContract.Events.CALENDAR_ID, calId);
        if (changeEventId) {
            event.put(CalendarContract.Events._ID, conference.eventID);
        }
        // 记录会议的更新时间，用于判断日历中的数据是否已是最新
        event.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, conference.lastUpdateTime);
        event.put(CalendarContract.Events.TITLE, title);// 标题
        event.put(CalendarContract.Events.DESCRIPTION, description);// 描述
        event.put(CalendarContract.Events.EVENT_LOCATION, location);// 地点
        event.put(CalendarContract.Events.ALL_DAY, conference.isWholeDayConf ? 1 : 0); // 是否全天：0 非，1 是

        // 判断是不是周期性会议
        if (conference.isRecurrent && conference.recurrentprop != null) {
            // Recurring events get DTSTART, RRULE, DURATION and EXDATE but no DTEND, the shape
            // modifyConferenceFromCalendar checks for when choosing update over delete-and-insert.
            // Conference times are seconds and become milliseconds here.
            event.put(CalendarContract.Events.DTSTART, conference.startTime * 1000);// 开始时间
            // substring(6) drops the RRULE: prefix, leaving only the rule body for the provider
            // column.
            String recurrentStr = parseRecurrentProperty(conference).substring(6);
            event.put(CalendarContract.Events.RRULE, recurrentStr);
            // Duration in seconds as a period: start 3600 s and end 7200 s give (7200000 -
            // 3600000) / 1000 = 3600, written as P3600S.
            long duration = (conference.endTime * 1000 - conference.startTime * 1000) / 1000;
            event.put(CalendarContract.Events.DURATION, "P" + duration + "S");
            String excludeDateString = parseExcludeDateStr(conference);
            event.put(CalendarContract.Events.EXDATE, excludeDateString);
        } else {
            // Single events carry explicit DTSTART and DTEND in milliseconds.
            event.put(CalendarContract.Events.DTEND, conference.endTime * 1000);// 结束时间
            event.put(CalendarContract.Events.DTSTART, conference.startTime * 1000);// 开始时间
        }

        String eventTimeZone = conference.timezone;
        // Without a conference time zone the device default zone id is used, so EVENT_TIMEZONE is
        // always filled.
        if (VerifyUtil.isNull(eventTimeZone)) {
            eventTimeZone = "" + TimeZone.getDefault().getID();
        }
        event.put(CalendarContract.Events.EVENT_TIMEZONE, eventTimeZone);
        return event;
    }


    /**
     * 创建一个新的日历事件提醒
     *
     * @param eventID
     */
    private static void addCalendarReminderEvent(long eventID) {
        // 添加日历事件的提醒时间
        if (!UCPermission.checkCalendar()) {
            LogUtil.w(TAG, "addCalendarReminderEvent -> failed, no permission");
            return;
        }
        // Relies on contentResolver and the reminders URI set by initCalendar;
        // addConferenceToCalendarByAPI reaches here only after createCalendarContentValues ran it.
        // The reminder lead time comes from the user's config.
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, eventID); // 要提醒的日程的ID
        // 提前提醒的分钟数
        values.put(CalendarContract.Reminders.MINUTES, MyApplication.getInstance().getUserInfo().config.getCalendarAlarmMinutes());
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT); // 提醒的方式
        contentResolver.insert(Uri.parse(calanderRemiderURL), values);
        // Stamped after the insert, unlike updateCalendarTime, which is stamped before each event
        // write.
        updateRemindCalendarTime = System.currentTimeMillis();
    }

    /**
     * [功能简述]<br>
     * 方法详细描述: 更新日历中已有的会议
     */
    public static synchronized void updateConferenceToCalendarByAPI(Context context, Conference conference, long eventId) {
        if (!UCPermission.checkCalendar()) {
            LogUtil.w(TAG, "updateConferenceToCalendarByAPI -> failed, no permission");
            return;
        }

        try {
            // changeEventId false leaves _id out, because the target row eventId may differ from
            // conference.eventID, as for a row found by external id or in another calendar.
            ContentValues event = createCalendarContentValues(context, conference, false);
            if (event != null && event.size() != 0) {
                String selection = String.format("_id = %s", eventId);
                updateCalendarTime = System.currentTimeMillis();

                // Matches by _id only; zero updated rows is logged, not retried.
                int rowUpdated = contentResolver.update(Uri.parse(calanderEventURL), event, selection, null);
                if (rowUpdated == 0) {
                    LogUtil.e(TAG, "updateConferenceToCalendarByAPI->insert event data failure , event = %s",
                            event.toString());
                }
            } else {
                LogUtil.w(TAG, " updateConferenceToCalendarByAPI-> create Calendar Content failed!");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "updateConferenceToCalendarByAPI.exception!%s", e.toString());
        }
    }

    /**
     * 判断日历里该事件是否存在<br>
     *
     * @param eventId
     * @return
     */
    private static synchronized OriginalEventsData isExistConference(Context context, long eventId) {
        // Returns null when no row has _id eventId, and an empty OriginalEventsData without
        // permission, so missing permission looks like an existing row.
        return queryByEventId(context, eventId);
    }

    /**
     * Prefers a match on the external sync id, cross-checks by eventID to remove a duplicate row,
     * and otherwise falls back to the eventID lookup; without permission it returns an empty
     * OriginalEventsData.
     */
    private static synchronized OriginalEventsData isExistConference(Context context, long eventId, String externalId) {
        OriginalEventsData event = null;
        if (!UCPermission.checkCalendar()) {
            event = new OriginalEventsData();
        } else {
            // The literal text null counts as no external id, the same convention parseICalendar
            // applies when reading X-WR-EXCHANGE-EXTERNAL-ID.
            if (!VerifyUtil.isNull(externalId) && !"null".equalsIgnoreCase(externalId)) {
                LogUtil.i(TAG, " isExistConference-> query by externalId." +
                               "eventId=%d,externalId=%s", eventId, externalId);
                event = queryByExternalId(context, externalId);

                if (event != null) {
                    LogUtil.i(TAG, " isExistConference-> event by externalId is not null." +
                                   "query by eventId.eventId=%d", eventId);
                    // Second lookup by eventID to detect another row for the same conference.
                    OriginalEventsData tempEvent = queryByEventId(context, eventId);

                    // When both lookups hit different rows, the eventID row is kept only if its
                    // sync id is the literal null or already equals externalId; otherwise,
                    // including a missing sync id, it is deleted. Both paths return the row found
                    // by external id.
                    if (tempEvent != null && event.eventId != tempEvent.eventId) {
                        if (tempEvent.extenalId != null && ("null".equalsIgnoreCase(tempEvent.extenalId)
                            || tempEvent.extenalId.equals(externalId))) {
                            // 相同的externalId没有必要处理
                            return event;
                        }
                        // 相同的externalId，但不同的eventId处理
                        LogUtil.i(TAG, " isExistConference-> eventId is different." +
                                       "delete calendar.event. eventId=%s,event.externalId=%s," +
                                       "tempEvent.eventId=%d,tempEvent.extenalId=%s",
                                event.eventId, event.extenalId, tempEvent.eventId
                                , tempEvent.extenalId);
                        _delConferenceByIdFromCalendar(context, tempEvent.eventId);
                    } else {
                        LogUtil.i(TAG, " isExistConference-> query by eventId is null." +
                                       "not exist double conf-data");
                        // 不做处理
                    }
                    return event;
                }
            }
            LogUtil.i(TAG, " isExistConference-> event by externalId is null." +
                           " query by event.eventId=%d", eventId);
            // No external match: fall back to the row whose _id is eventID.
            event = queryByEventId(context, eventId);
        }
        return event;
    }

    /**
     * [判断日历里该事件是否存在] <BR>
     *
     * @param eventId
     * @return
     */
    private static synchronized OriginalEventsData queryByEventId(Context context, long eventId) {
        // Looks up one row by _id; times come back in milliseconds and the sync id from the column
        // named by getSyncIdName.
        LogUtil.i(TAG, " queryByEventId-> .eventId=%d", eventId);
        OriginalEventsData event = null;
        if (!UCPermission.checkCalendar()) {
            LogUtil.w(TAG, "queryByEventId -> failed, no permission");
            event = new OriginalEventsData();
        } else {
            // The index comments mark the positions read back below; inserting a column anywhere
            // but the end shifts every getter index.
            final String[] EVENT_PROJECTION = new String[] {
                    CalendarContract.Events._ID, // 0
                    CalendarContract.Events.CALENDAR_ID, // 1
                    CalendarContract.Events.ORIGINAL_INSTANCE_TIME,//2
                    CalendarContract.Events.DTSTART, // 3
                    CalendarContract.Events.DTEND, // 4
                    CalendarContract.Events.DURATION, //5
                    CalendarContract.Events.RRULE, // 6
                    getSyncIdName() // 7
            };
            String EVENT_SELECTION = "_id=" + eventId;
            String calanderEventURL;
            // Builds its own URI and resolver from the context instead of the shared fields, so it
            // works before initCalendar has run.
            if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
                calanderEventURL = "content://com.android.calendar/events";
            } else {
                calanderEventURL = "content://calendar/events";
            }
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(Uri.parse(calanderEventURL),
                    EVENT_PROJECTION, EVENT_SELECTION,
                    null, null);
            // moveToFirst fails for an empty result, which leaves event null as the not-found
            // answer.
            if (cursor != null && cursor.moveToFirst()) {
                event = new OriginalEventsData();
                event.eventId = cursor.getLong(0);
                event.calendarId = cursor.getInt(1);
                event.lastUpdateTime = cursor.getLong(2);
                event.starttime = cursor.getLong(3);
                event.endtime = cursor.getLong(4);
                event.duration = cursor.getString(5);
                event.rRule = cursor.getString(6);
                event.extenalId = cursor.getString(7);
                LogUtil.i(TAG, " queryByEventId-> success..eventId=%d." +
                               "event.externalId=%s", event.eventId, event.extenalId);
            } else {
                LogUtil.i(TAG, " queryByEventId-> failed..eventId=%d", eventId);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
        return event;
    }

    /**
     * Returns null for a blank external id or no match, an empty OriginalEventsData without
     * permission, and otherwise the first row whose sync column equals externalId; with a null
     * selection the match is found by scanning the returned rows.
     */
    private static synchronized OriginalEventsData queryByExternalId(Context context, String externalId) {
        OriginalEventsData event = null;
        if (VerifyUtil.isNull(externalId)) {
            return null;
        }
        if (!UCPermission.checkCalendar()) {
            event = new OriginalEventsData();
        } else {
            final String[] EVENT_PROJECTION = new String[] {
                    CalendarContract.Events._ID, // 0
                    CalendarContract.Events.CALENDAR_ID, // 1
                    CalendarContract.Events.ORIGINAL_INSTANCE_TIME,//2
                    CalendarContract.Events.DTSTART, // 3
                    CalendarContract.Events.DTEND, // 4
                    CalendarContract.Events.DURATION, //5
                    CalendarContract.Events.RRULE, // 6
                    getSyncIdName() // 7
            };
            String EVENT_SELECTION = null;
            String calanderEventURL;
            if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
                calanderEventURL = "content://com.android.calendar/events";
            } else {
                calanderEventURL = "content://calendar/events";
            }
            ContentResolver contentResolver = context.getContentResolver();
            Cursor userCursor = contentResolver.query(Uri.parse(calanderEventURL),
                    EVENT_PROJECTION, EVENT_SELECTION,
                    null, "calendar_id=" + getBindCalId());
            if (userCursor != null) {
                LogUtil.i(TAG, "queryByExternalId-> userCursor is not null");
                userCursor.moveToFirst();
                while (!userCursor.isAfterLast()) {
                    // The column name comes from getSyncIdName: iCalGUID for HTC_MAIL_TYPE
                    // bindings, sync_data2 otherwise.
                    String ssid2 = userCursor.getString(userCursor.getColumnIndex(getSyncIdName()));
                    if (ssid2 != null && ssid2.equals(externalId)) {
                        event = new OriginalEventsData();
                        event.eventId = userCursor.getLong(0);
                        event.calendarId = userCursor.getInt(1);
                        event.lastUpdateTime = userCursor.getLong(2);
                        event.starttime = userCursor.getLong(3);
                        event.endtime = userCursor.getLong(4);
                        event.duration = userCursor.getString(5);
                        event.rRule = userCursor.getString(6);
                        event.extenalId = ssid2;
                        LogUtil.i(TAG, "queryByExternalId-> find the same externalId Event ." +
                                       "event.eventId=%d,event.calendarId=%d,event.extenalId=%s", event.eventId
                                , event.calendarId, event.extenalId);
                        break;
                    }
                    userCursor.moveToNext();
                }
            }
            if (userCursor != null && !userCursor.isClosed()) {
                userCursor.close();
                userCursor = null;
            }
        }
        return event;
    }

    //-------------解析ics文件start-------------//

    /**
     * 将ICALENDAR字符串解析成Conference对象<br>
     *
     * @param icalendar
     * @return
     */
    public static Conference parseIcalendar(String icalendar) {
        // Returns only the first parsed conference; blank input, a parse with no usable events, or
        // any exception yields null.
        if (!TextUtils.isEmpty(icalendar)) {
            // just parse first conf
            try {
                List<Conference> confList = CalendarUtil.parseICalendar(icalendar);
                LogUtil.v(TAG, "[1]parseIcalendar...");
                // Logs the raw input when no conference comes out, so the rejected text can be
                // inspected.
                if(confList == null || confList.size() <= 0){
                	LogUtil.w(TAG, "parseIcalendar->can't parse any conf from icalendar: %s", (icalendar));
                	return null;
                }
                return confList.get(0);
            } catch (Exception e) {
                LogUtil.e(TAG, "parseIcalendar->exception: %s", e.getMessage());
            }
        }

        return null;
    }

    /**
     *
     * 功能描述: 解析ics字符串为会议列表<br>
     * @param ical
     * @return
     * @throws IOException
     * @throws ParserException
     */
    public static List<Conference> parseICalendar(String ical) throws IOException, ParserException {
        return parseICalendar(ical, true);
    }

    /**
     *
     * 功能描述: 解析ics字符串为会议列表<br>
     * @param ical
     * @return
     * @throws IOException
     * @throws ParserException
     */
    public static List<Conference> parseICalendar(String ical, boolean containsRecConf) throws IOException, ParserException {
        // Input for which VerifyUtil.isNull holds returns an empty list without parsing; otherwise
        // ical4j builds a Calendar and its errors propagate as IOException or ParserException.
        List<Conference> list = null;
        if (VerifyUtil.isNull(ical)) {
            list = new ArrayList<Conference>(1);
        } else {
            StringReader reader = new StringReader(ical);
            // The reader is closed once the builder has consumed it.
            Calendar calendar = new CalendarBuilder().build(reader);
            if (reader != null) {
                reader.close();
                reader = null;
            }
            list = parseICalendar(calendar, containsRecConf);
        }

        return list;
    }

    /**
     * 解析ics日历
     * 方法详细描述: 将日历中的VEVENT解析为会议列表
     */
    public static synchronized List<Conference> parseICalendar(Calendar calendar, boolean containsRecConf) {
        // 获取 VEVENT
        ComponentList components = calendar.getComponents("VEVENT");
        // Only VEVENT components are read; each is mapped inside its own try block, so an
        // exception drops that event alone and the loop continues.
        Iterator<?> iterator = components.iterator();
        List<Conference> confList = new ArrayList<Conference>(components.size());
        Map<Integer, RecurrentConfProperty> recurrentPropMap = new HashMap<>();

        LogUtil.d(TAG, "parseICalendar->begin iterate list...");

        Conference conf;
        Property prop;
        while (iterator.hasNext()) {
            VEvent event = (VEvent) iterator.next();
            try {
                // RRULE is fetched first but applied near the end, once startTime and the time
                // zone are known.
                RRule rRule = (RRule) event.getProperty("RRULE");
                conf = new Conference();

                prop = event.getProperty("X-WR-EVENTID");
                if (prop != null) {
                    conf.eventID = StringUtil.parseStringToLong(prop.getValue(), 0);
                }

                // Events without X-WR-EVENTID, or whose value parses to 0, are skipped entirely.
                if (conf.eventID == 0) {
                    continue;
                }
                // 主题
                if (event.getSummary() != null) {
                    // Summary, description and location pass through StringUtil.urlDecode before
                    // being stored.
                    conf.confName = StringUtil.urlDecode(event.getSummary().getValue());
                }
                // 描述
                if (event.getDescription() != null) {
                    conf.confDesc = StringUtil.urlDecode(event.getDescription().getValue());
                }
                // 开始时间
                if (event.getStartDate() != null) {
                    // The zone comes from DTSTART's TZID, falling back to the device default id;
                    // end times and EXDATE values are later read in this same zone.
                    TimeZone timeZone = event.getStartDate().getTimeZone();
                    if (timeZone != null) {
                        conf.timezone = timeZone.getID();
                        LogUtil.d(TAG, "parseICalendar->timeZone = %s,isUTC = %s", conf.timezone, event
                                .getStartDate().isUtc());
                    } else {
                        LogUtil.d(TAG, "parseICalendar->timeZone is null,isUTC = %s",
                                event.getStartDate().isUtc());
                        conf.timezone = java.util.TimeZone.getDefault().getID();
                    }

                    // UTC times are taken as the instant directly; other values are converted from
                    // their text by DateUtil in conf.timezone. Both end up as seconds since the
                    // epoch.
                    if (event.getStartDate().isUtc()) {
                        conf.startTime = event.getStartDate().getDate().getTime() / 1000;
                    } else {
                        conf.startTime = DateUtil.getTimeStampForCalendar(event.getStartDate().getValue(),
                                conf.timezone) / 1000;
                    }
                    LogUtil.d(TAG, "parseICalendar->conf.startTime = %d", conf.startTime);
                    conf.createConfDate();
                }
                // 结束时间
                if (event.getEndDate() != null) {
                    // The end time is read in the start's zone, not in a TZID of its own.
                    if (event.getEndDate().isUtc()) {
                        conf.endTime = event.getEndDate().getDate().getTime() / 1000;
                    } else {
                        conf.endTime = DateUtil.getTimeStampForCalendar(event.getEndDate().getValue(),
                                conf.timezone) / 1000;
                    }
                }
                // 地址
                if (event.getLocation() != null) {
                    conf.confAddress = StringUtil.urlDecode(event.getLocation().getValue());
                }

                // 上一次更新时间
                if (event.getLastModified() != null) {
                    // LAST-MODIFIED becomes lastUpdateTime in seconds, the stamp
                    // modifyConferenceFromCalendar compares with the calendar copy.
                    conf.lastUpdateTime = event.getLastModified().getDate().getTime() / 1000;
                }
                // 状态
                if (Status.VEVENT_CONFIRMED.equals(event.getStatus())) {
                    // CONFIRMED and TENTATIVE both map to state 1 and CANCELLED to 5; any other or
                    // missing STATUS leaves the default.
                    conf.confState = 1;
                } else if (Status.VEVENT_TENTATIVE.equals(event.getStatus())) {
                    conf.confState = 1;
                } else if (Status.VEVENT_CANCELLED.equals(event.getStatus())) {
                    conf.confState = 5;
                }

                // customized property
                LogUtil.d(TAG, "parseICalendar->parse customized property ...");

                // Custom properties follow: numeric ones fall back to 0 when absent or unparsable,
                // and flags count as true only for a positive integer.
                prop = event.getProperty("X-WR-CONFERENCEID");
                if (prop != null) {
                    conf.confID = StringUtil.parseStringToInt(prop.getValue(), 0);
                } else {
                    conf.confID = 0;
                }

                prop = event.getProperty("X-WR-HOSTID");
                if (prop != null) {
                    conf.hosterID = StringUtil.parseStringToInt(prop.getValue(), 0);
                }

                prop = event.getProperty("X-WR-BILLINGCODE");
                if (prop != null) {
                    conf.billingCode = StringUtil.parseStringToInt(prop.getValue(), 0);
                }
                // is gnet visitor conf
                prop = event.getProperty("X-WR-ISGNET");
                // Example: X-WR-ISGNET:1 sets isGnetConf, while 0, a non-number or no property
                // leaves it false.
                if (prop != null && StringUtil.parseStringToInt(prop.getValue(), 0) > 0) {
                    conf.isGnetConf = true;
                } else {
                    conf.isGnetConf = false;
                }

                // is allow hardware conf
                prop = event.getProperty("X-WR-ALLOWHARDVIDEO");
                if (prop != null && StringUtil.parseStringToInt(prop.getValue(), 0) > 0) {
                    conf.isAllowHardware = true;
                } else {
                    conf.isAllowHardware = false;
                }

                // is allow box conf
                prop = event.getProperty("X-WR-ALLOWBOX");
                if (prop != null && StringUtil.parseStringToInt(prop.getValue(), 0) > 0) {
                    conf.isAllowBox = true;
                } else {
                    conf.isAllowBox = false;
                }

                // is allow lync conf
                prop = event.getProperty("X-WR-ALLOWLYNC");
                if (prop != null && StringUtil.parseStringToInt(prop.getValue(), 0) > 0) {
                    conf.isAllowLync = true;
                } else {
                    conf.isAllowLync = false;
                }

                prop = event.getProperty("X-WR-ALLOW-EXTERNAL-ATTEND");
                if (prop != null && StringUtil.parseStringToInt(prop.getValue(), 0) > 0) {
                    conf.allow_ext_attend = true;
                } else {
                    conf.allow_ext_attend = false;
                }
                // 会议室
                prop = event.getProperty("X-WR-MEETINGROOM");
                if (prop != null) {
                    conf.rooms = prop.getValue();
                } else {
                    conf.rooms = "";
                }
                // 重要性
                prop = event.getProperty("X-WR-IMPORTANCE");
                if (prop != null && StringUtil.parseStringToInt(prop.getValue(), 0) > 0) {
                    conf.importance = true;
                } else {
                    conf.importance = false;
                }

                // 主持人密码
                prop = event.getProperty("X-WR-PCODE1");
                if (prop != null) {
                    conf.hosterPwd = prop.getValue();
                } else {
                    conf.hosterPwd = "";
                }

                // 主持人姓名
                prop = event.getProperty("X-WR-HOSTNAME");
                if (prop != null) {
                    conf.hosterName = prop.getValue();
                }

                // 与会人群组密码
                prop = event.getProperty("X-WR-PCODE2");
                if (prop != null) {
                    conf.confPwd = prop.getValue();
                } else {
                    conf.confPwd = "";
                }

                prop = event.getProperty("X-WR-UPD-FLAG");
                if (prop != null) {
                    conf.updFlag = StringUtil.parseStringToInt(prop.getValue());
                } else {
                    conf.updFlag = 0;
                }


                // 外部EventId
                prop = event.getProperty("X-WR-EXCHANGE-EXTERNAL-ID");
                if (prop != null) {
                    conf.externalId = prop.getValue();
                    // The literal text null is turned into a real null so isEmptyExternalId and
                    // the sync code see no external id.
                    if (conf.externalId != null && "null".equalsIgnoreCase(conf.externalId)) {
                        conf.externalId = null;
                    }
                } else {
                    conf.externalId = null;
                }

                prop = event.getProperty("X-WR-EXTRASINFO");
                if (prop != null) {
                    conf.extrasInfo = prop.getValue();
                    // addressInfoEntity is derived from extrasInfo, so it is set right after it
                    // and cleared together with it.
                    conf.addressInfoEntity = conf.getConfAddrFromExtraInfo();
                }
                else {
                    conf.extrasInfo = null;
                    conf.addressInfoEntity = null;
                }
                // 事件来源
                prop = event.getProperty("X-WR-EVENTSOURCE");
                if (prop != null) {
                    conf.eventSource = StringUtil.parseStringToInt(prop.getValue());
                }

                // 事件最后同步时间
                prop = event.getProperty("X-WR-EXCHANGE-LAST-SYNC-DATE");
                if (prop != null) {
                    conf.lastSyncDate = StringUtil.parseStringToLong(prop.getValue(), 0);
                }

                // 会议室Id
                prop = event.getProperty("X-WR-ROOMID");
                if (prop != null) {
                    conf.roomId = prop.getValue();
                } else {
                    conf.roomId = "";
                }

                // 重要性
                prop = event.getProperty("X-WR-IMPORTANCE");
                if (prop != null && StringUtil.parseStringToInt(prop.getValue(), 0) > 0) {
                    conf.importance = true;
                } else {
                    conf.importance = false;
                }
                // 分类
                prop = event.getProperty("CATEGORIES");
                if (prop != null) {

                    // CATEGORIES falls back to 1 when its value is not an integer.
                    conf.categories = StringUtil.parseStringToInt(prop.getValue(), 1);
                }

                // 关联讨论组Id
                prop = event.getProperty("X-WR-GROUP-ID");
                if (prop != null) {
                    conf.relateDiscussionID = StringUtil.parseStringToInt(prop.getValue(), 0);
                }

                // 父会议Id
                prop = event.getProperty("X-WR-PARENTID");
                if (prop != null) {
                    conf.parentEventId = StringUtil.parseStringToInt(prop.getValue(), 0);
                }

                // 周期会议原始时间
                prop = event.getProperty("X-WR-ORI-START-TIME");
                if (prop != null) {
                    conf.oriStartTime = StringUtil.parseStringToLong(prop.getValue(), 0);
                }

                // 全天会议
                prop = event.getProperty("X-WR-WHOLETYPE");
                if (prop != null && StringUtil.parseStringToInt(prop.getValue(), 0) > 0) {
                    conf.isWholeDayConf = true;
                } else {
                    conf.isWholeDayConf = false;
                }
                // 周期会议排除时间解析
                ExDate exDate = (ExDate) event.getProperty("EXDATE");
                if (exDate != null) {
                    // Exclusion dates are read with the start's UTC flag and zone, so they share
                    // the conversion applied to DTSTART.
                    conf.reConfExcludeList = parseRecurrentConfExclude(exDate, conf.eventID, conf.timezone, event.getStartDate().isUtc());
                }

                // property parse
                LogUtil.d(TAG, "parseICalendar->parse recurrent property ...");

                // RRULE
                if (rRule != null) {
                    // Order matters: repeatStartTime, isRecurrent and the reset oriStartTime are
                    // all in place before getCandidates builds recurrentTimeList from the
                    // conference.
                    conf.recurrentprop = getRecurrentConfPropertyByRRule(rRule);
                    conf.recurrentprop.repeatStartTime = conf.startTime;
                    conf.isRecurrent = true;
                    conf.oriStartTime = 0L;// 原始开始时间
                    conf.recurrentTimeList = ParseRecurrentTime.getInstance().getCandidates(conf, 0);
                } else {
                    conf.isRecurrent = false;
                }
                // partlist
                PropertyList attendeeList = event.getProperties(Property.ATTENDEE);
                // ATTENDEE entries become users or contacts by address; phone attendees are
                // appended after them.
                conf.partList = getPartList(attendeeList);

                // 解析会议的语音电话与会人
                PropertyList phoneAttendList = event.getProperties("X-PHONE-ATTENDEE");
                // X-PHONE-ATTENDEE entries add phone participants to the same partList.
                conf.partList.addAll(getPhonePartList(phoneAttendList));
                LogUtil.i(TAG, "parseICalendar->partList: " + conf.partList.size());

                confList.add(conf);
                LogUtil.i(TAG, "parseICalendar->" + conf.toString());

            } catch (Exception e) {
                LogUtil.e(TAG, "parseICalendar->execption:", e);
            }
        }

        LogUtil.d(TAG, "parseICalendar->end iterate list...");

        return confList;
    }

    /**
     *
     * 功能描述: 周期会议排除时间<br>
     * @param exDate 排除日期属性
     * @param eventId 会议id
     * @param timeZone 时区
     * @param isUtc 是否为UTC时间
     */
    private static List<RecurrentConfExclude> parseRecurrentConfExclude(ExDate exDate, long eventId, String timeZone, boolean isUtc) {
        // Returns an empty list without calendar permission, null when EXDATE holds no dates, and
        // otherwise one RecurrentConfExclude per non-null date, in seconds and tagged with
        // eventId.
        List<RecurrentConfExclude> excludeDateList = null;
        if (!UCPermission.checkCalendar()) {
            excludeDateList = new ArrayList<RecurrentConfExclude>();
        } else {
            if (exDate != null) {
                DateList dateList = exDate.getDates();
                if (!VerifyUtil.isNullOrEmpty(dateList)) {
                    excludeDateList = new ArrayList<RecurrentConfExclude>();
                    for (int i = 0; i < dateList.size(); i++) {
                        Date date = (Date) dateList.get(i);
                        if (date != null) {
                            RecurrentConfExclude recurrentConfExclude = new RecurrentConfExclude();
                            // UTC instants are used directly; other values are re-read from their
                            // toString text in the event's zone.
                            if (isUtc) {
                                //UTC时间 直接使用
                                recurrentConfExclude.excludeDate = date.getTime() / 1000;
                            } else {
                                //非UTC时间 需要转换
                                recurrentConfExclude.excludeDate = DateUtil.getTimeStampForCalendar(date.toString(), timeZone) / 1000;
                            }
                            recurrentConfExclude.eventId = eventId;
                            excludeDateList.add(recurrentConfExclude);
                        }
                    }
                }
            }
        }
        return excludeDateList;
    }

    /**
     * 获取参会人列表
     *
     * @param attendeeList
     * @return
     */
    private static synchronized List<ConferencePart> getPartList(PropertyList attendeeList) {
        // One ConferencePart per ATTENDEE: a CN holding a positive integer becomes userID with
        // partType 1; anything else, for example CN abc, which parses to 0, is kept as email with
        // partType 2.
        int size = attendeeList.size();
        List<ConferencePart> partList = new ArrayList<ConferencePart>(size);
        ConferencePart part = null;
        Attendee attendee = null;
        ParameterList paramList = null;
        String cn = null;
        for (int i = 0; i < size; i++) {
            attendee = (Attendee) attendeeList.get(i);

            part = new ConferencePart();

            paramList = attendee.getParameters();
            LogUtil.d(TAG, " getPartList->paramList=%s", paramList.toString());

            // 状态
            part.inviteState = getConfPartState((PartStat) paramList.getParameter(Parameter.PARTSTAT));

            // userId/externalId
            cn = paramList.getParameter(Parameter.CN).getValue();
            part.userID = StringUtil.parseStringToInt(cn, 0);
            if (part.userID <= 0) {
                part.email = cn;
                part.partType = 2;
            } else {
                part.partType = 1;
            }

            // 参会人角色
            if (Role.REQ_PARTICIPANT.equals(paramList.getParameter(Parameter.ROLE))) {
                // REQ-PARTICIPANT maps to role 0 and CHAIR to 2; other roles keep the
                // ConferencePart default.
                part.role = 0;
            } else if (Role.CHAIR.equals(paramList.getParameter(Parameter.ROLE))) {
                part.role = 2;
            }

            partList.add(part);
        }

        return partList;
    }

    /**
     * Phone attendees are XProperty entries; one without a parameter list is skipped, and each
     * kept entry gets partType 3 and a PhoneContacter filled from CN (the number), X-NAME and
     * X-EMAIL when present.
     */
    private static synchronized List<ConferencePart> getPhonePartList(PropertyList attendeeList) {
        int size = attendeeList.size();
        List<ConferencePart> partList = new ArrayList<ConferencePart>(size);
        ConferencePart part = null;
        XProperty attendee = null;
        ParameterList paramList = null;
        Parameter p = null;
        for (int i = 0; i < size; i++) {
            attendee = (XProperty) attendeeList.get(i);
            part = new ConferencePart();

            paramList = attendee.getParameters();
            if (paramList != null) {
                LogUtil.i(TAG, " getPhonePartList->paramList=%s", paramList.toString());

                // 参会人角色
                if (Role.REQ_PARTICIPANT.equals(paramList.getParameter(Parameter.ROLE))) {
                    part.role = 0;
                } else if (Role.CHAIR.equals(paramList.getParameter(Parameter.ROLE))) {
                    part.role = 2;
                }

                // 状态
                part.inviteState = getConfPartState((PartStat) paramList.getParameter(Parameter.PARTSTAT));

                // 电话号码
                p = paramList.getParameter(Parameter.CN);
                part.phoneContacter = new PhoneContacter();
                if (p != null) {
                    part.phoneContacter.setMeetingPhoneNum(p.getValue());
                }
                p = paramList.getParameter("X-NAME");

                if (p != null) {
                    part.phoneContacter.setDisplayName(p.getValue());
                }
                p = paramList.getParameter("X-EMAIL");
                if (p != null) {
                    part.phoneContacter.setEmail(p.getValue());
                }

                // partType 3 marks phone participants, beside 1 for users and 2 for address-only
                // attendees.
                part.partType = 3;

                partList.add(part);
            }
        }

        return partList;
    }

    /**
     * 与会人状态转换
     *
     * @param partStat
     * @return
     */
    private static synchronized int getConfPartState(PartStat partStat) {
        // ACCEPTED maps to 1 and DECLINED to 2; anything else, including a null or unknown status,
        // maps to 0.
        if (PartStat.ACCEPTED.equals(partStat)) {
            return 1;
        } else if (PartStat.DECLINED.equals(partStat)) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * [解析RDate] <BR>
     *
     * @param rDate
     * @return
     */
    private static synchronized RecurrentConfProperty getRecurrentConfPropertyByRDate(RDate rDate) {
        PeriodList periodList = rDate.getPeriods();
        if (periodList != null) {
            int size = periodList.size();
            Iterator<?> iterator = periodList.iterator();
            Period period = null;
            while (iterator.hasNext()) {
                period = (Period) iterator.next();
            }
        }

        return null;
    }

    /**
     * [解析RRule] <BR>
     *
     * @param rRule
     * @return
     */
    private static synchronized RecurrentConfProperty getRecurrentConfPropertyByRRule(RRule rRule) {
        // Maps an RRULE onto RecurrentConfProperty; only DAILY, WEEKLY and MONTHLY set frequency
        // and recurrentType, any other frequency leaves those fields at their defaults.
        RecurrentConfProperty prop = new RecurrentConfProperty();

        Recur recur = rRule.getRecur();
        prop.interval = recur.getInterval();
        prop.repeatCount = recur.getCount();
        String freq = recur.getFrequency();

        // A non-positive interval becomes 1, matching the rule's default spacing.
        if (prop.interval <= 0) {
            prop.interval = 1;
        }

        // UNTIL becomes repeatEndTime in seconds, the unit parseRecurrentProperty expects when
        // writing it back.
        if (recur.getUntil() != null) {
            prop.repeatEndTime = recur.getUntil().getTime() / 1000;
        }

        if ("DAILY".equals(freq)) {
            prop.recurrentType = 0;
            prop.frequency = "daily";
        } else if ("WEEKLY".equals(freq)) {
            prop.recurrentType = 1;
            prop.frequency = "weekly";

            if (!recur.getDayList().isEmpty()) {
                prop.weekDayList = prop.toWeekDayList((recur.getDayList()));
            }
        } else if ("MONTHLY".equals(freq)) {
            prop.frequency = "monthly";

            // Monthly rules with BYMONTHDAY become type 2; otherwise a BYDAY list makes type 3
            // with a set position from getSetPos, as in the second Tuesday of each month.
            if (!recur.getMonthDayList().isEmpty()) {
                prop.recurrentType = 2;

                prop.monthDayList = prop.toMonthDayList(recur.getMonthDayList());
            } else {
                if (!recur.getDayList().isEmpty()) {
                    prop.recurrentType = 3;

                    prop.setPos = getSetPos(recur);
                    prop.weekDayList = prop.toWeekDayList(recur.getDayList());
                }
            }
        }

        return prop;
    }

    /**
     * [获取星期几的位掩码] <BR>
     *
     * @param wDayList
     * @return
     */
    private static synchronized int getDayOfWeekMask(WeekDayList wDayList) {
        WeekDay wDay = null;
        int len = wDayList.size();
        int dayOfWeekMask = 0;
        int wOffset = -1;
        for (int i = 0; i < len; i++) {
            wDay = (WeekDay) wDayList.get(i);
            wOffset = WeekDay.getCalendarDay(wDay);
            if (wOffset > 0) {
                dayOfWeekMask |= (1 << (wOffset - 1));
            } else {
                LogUtil.w(TAG, "getDayOfWeekMask->invalid wOffset: %d", (wOffset));
            }
        }

        return dayOfWeekMask;
    }

    /**
     * [获取第几周标识] <BR>
     *
     * @param recur
     * @return
     */
    private static synchronized int getSetPos(Recur recur) {
        // WEEK_IN_MONTH 第几个X

        NumberList posList = recur.getSetPosList();
        // Returns the first BYSETPOS value when it is a positive Integer, else 1: BYSETPOS=3 gives
        // 3, while -1 or an empty list gives 1.
        int value = 1;
        if (posList != null && posList.size() > 0) {
            Object item = posList.get(0);
            if (item instanceof Integer) {
                value = (Integer) item;
                if (value <= 0) {
                    value = 1;
                }
            }
        }

        return value;
    }

    private static synchronized List<ConferencePart> parseRepeatConfPart(String jsonPartArrayStr) {
        List<ConferencePart> partList = null;

        try {
            JSONArray array = NBSJSONArrayInstrumentation.init(jsonPartArrayStr);
            int len = array.length();
            partList = new ArrayList<ConferencePart>(len);
            JSONObject item = null;
            ConferencePart part = null;

            String cn = null;
            for (int i = 0; i < len; i++) {
                item = array.getJSONObject(i);
                part = new ConferencePart();
                // 状态
                part.inviteState = getConfPartState(new PartStat(item.optString(Parameter.PARTSTAT)));
                // userId
                cn = item.getString(Parameter.CN);
                part.userID = StringUtil.parseStringToInt(cn, 0);
                if (part.userID <= 0) {
                    // email
                    part.email = cn;
                    part.partType = 2;
                } else {
                    part.partType = 1;
                }
                partList.add(part);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "parseRepeatConfPart->json exception", e);
            partList = null;
        }

        return partList;
    }

    //-------------解析ics文件end-------------//


    //------------------对外接口----------------//

    /**
     * 功能描述: 请求系统同步绑定账户的日历<br>
     */
    public static synchronized void triggleSystemAccountSync() {
        // Requests an immediate calendar sync for the device account whose name equals the bound
        // title; without permission or a local binding nothing is requested.
        if(!UCPermission.checkCalendar()){
            return;
        }

        CalendarBindInfo calendarBindInfo = null;
        calendarBindInfo = MyApplication.getInstance().getBindInfo();
        if (calendarBindInfo != null && calendarBindInfo.isLocalBind()) {
            AccountManager accountManager = AccountManager.get(MyApplication.getInstance().getApplicationContext());
            Account[] accounts = accountManager.getAccounts();
            // Only the first account with a matching name is synced; the loop stops there.
            for (Account account : accounts) {
                if (calendarBindInfo.getBindTitle() != null && calendarBindInfo.getBindTitle().equals(account.name)) {
                    Bundle b = new Bundle();
                    b.putBoolean("ignore_settings", true);
                    b.putBoolean("force", true);
                    b.putBoolean("ignore_backoff", true);
                    b.putInt("sync_priority", 0);
                    // The first three extras are ContentResolver's keys for ignoring sync
                    // settings, forcing a manual sync and ignoring backoff.
                    ContentResolver.requestSync(account, CalendarContract.AUTHORITY, b);
                    break;
                }
            }
        }
    }


    /**
     * [功能简述]<br>
     * 方法详细描述: 从服务器检查日历绑定状态
     */

    public static synchronized void checkBindStateFromServer() {
        // Queues a CHECK_BIND_STATE CalendarSyncTask on the sync pool only when calendar
        // permission is granted.
        if (UCPermission.checkCalendar()) {
            new CalendarSyncTask().executeOnExecutor(ThreadPool.EXCHANGE_SYNC_THREAD_POOL, CalendarSyncTask.CHECK_BIND_STATE);
        }
    }

    /**
     * 获取本地第一个日历账户的id
     */
    public static synchronized long getLocatAccountId() {
        // Returns 0 when initialization fails, -1 when the device has no calendars, and otherwise
        // the _id of the first calendar row, whatever the binding.
        if (calanderURL == null) {
            if (!initCalendar(MyApplication.getInstance().getApplicationContext())) {
                return 0;
            }
        }
        long calId = -1;
        Cursor userCursor = contentResolver.query(Uri.parse(calanderURL), null, null, null, null);
        if (userCursor != null && userCursor.getCount() > 0) {
            userCursor.moveToFirst();
            calId = userCursor.getLong(userCursor.getColumnIndex("_id"));
        }
        if (userCursor != null && !userCursor.isClosed()) {
            userCursor.close();
            userCursor = null;
        }
        return calId;
    }

    /**
     * [功能简述]<br>
     * 方法详细描述: 绑定日历状态回调
     */
    public static synchronized void onCalendarBind() {
        // 主动触发一次日历同步
        triggleSystemAccountSync();
    }

    /**
     * [功能简述]<br>
     * 方法详细描述: 日历解绑回调
     */
    public static synchronized void onCalendarUnBind(long oldBindId) {
    }

    /**
     * [功能简述]<br>
     * 方法详细描述: 请求同步回调
     */
    public static synchronized void onSyncStateChange() {
        // Window from two hours ago to seven days after that, in milliseconds: with now at N it
        // spans N - 7,200,000 to N - 7,200,000 + 604,800,000.
        long currTime = System.currentTimeMillis() - (long) 2 * 60 * 60 * 1000;// 提前2小时
        long _endTime = currTime + (long) 7 * 24 * 60 * 60 * 1000;
        LogUtil.i(TAG, " by sync state changed, exchange sync start between " + currTime + " to " + _endTime);
        checkLocalAfterSyncFromExchange(currTime, _endTime);
    }


    public static synchronized void syncWithExchange(long startTimeSec) {
        // The window starts one day before the given start (seconds) and lasts six days, clamped
        // so it never starts before two hours ago. A start three days ahead gives two to eight
        // days ahead; a start ten days back ends five days ago and is skipped.
        long currTime = System.currentTimeMillis() - (long) 2 * 60 * 60 * 1000;
        long _startTime = startTimeSec * 1000 - 24 * 60 * 60 * 1000;
        long _endTime = _startTime + (long) 6 * 24 * 60 * 60 * 1000;
        if (_endTime >= currTime) {
            if (_startTime < currTime) {
                _startTime = currTime;
            }

            LogUtil.i(TAG, " syncWithExchange->by user trigger, exchange sync"
                    + " start between " + _startTime + " to " + _endTime);
            checkLocalAfterSyncFromExchange(_startTime, _endTime);
        }
    }

    private static void initCalendarEventSyncInfoMap() {

        // Records load only for a local binding; the preferences file name joins the
        // CalendarEventSyncInfo class name, the app user id and the bound title, so each user and
        // account keeps its own store.
        CalendarBindInfo calendarBindInfo = MyApplication.getInstance().getBindInfo();

        if (calendarBindInfo != null && calendarBindInfo.isLocalBind()) {

            Context context = MyApplication.getInstance().getBaseContext();
            String syncInfoListStr = context.getSharedPreferences(CalendarEventSyncInfo.class.getSimpleName()
                    + MyApplication.getInstance().getAppUserId() + calendarBindInfo.getBindTitle(), Context.MODE_PRIVATE).getString(Calendar_Event_SyncInfo_Key, "");
            if (syncInfoListStr.length() > 0) {
                try {
                    JSONArray array = NBSJSONArrayInstrumentation.init(syncInfoListStr);
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);
                            // Records without externalId are dropped because the map is keyed by
                            // it; a JSON error stops loading and keeps what was read so far.
                            CalendarEventSyncInfo info = new CalendarEventSyncInfo(object);
                            if (info.externalId != null) {
                                calendarEventSyncInfoMap.put(info.externalId, info);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void resetCalendarEventSyncInfoMap() {
        // Clears only the in-memory cache; the preferences copy stays, and the next add or get on
        // the empty map loads it again.
        CalendarUtil.calendarEventSyncInfoMap.clear();
    }

    public static void addToCalendarEventSyncInfoMap(String key, CalendarEventSyncInfo info) {
        // An empty map is loaded from preferences before the new entry goes in, so stored records
        // are not hidden behind it. Null keys or infos are ignored.
        if (CalendarUtil.calendarEventSyncInfoMap.size() == 0) {
            initCalendarEventSyncInfoMap();
        }

        if (key != null && info != null) {
            CalendarUtil.calendarEventSyncInfoMap.put(key, info);
        }
    }

    public static void removeCalendarEventSyncInfoMap(String key) {
        if (key != null) {
            CalendarUtil.calendarEventSyncInfoMap.remove(key);
        }
    }

    /**
     * Null keys or values are ignored, since ConcurrentHashMap rejects nulls.
     */
    public static void addToCalendarSyncingMap(String key, Conference info) {

        if (key != null && info != null) {
            CalendarUtil.calendarSyncingMap.put(key, info);
        }
    }

    public static void removeCalendarSyncingMap(String key) {
        if (key != null) {
            CalendarUtil.calendarSyncingMap.remove(key);
        }
    }

    public static CalendarEventSyncInfo getCalendarEventSyncInfoMap(String key) {
        if (CalendarUtil.calendarEventSyncInfoMap.size() == 0) {
            initCalendarEventSyncInfoMap();
        }

        // A null key answers null instead of reaching ConcurrentHashMap, which rejects null keys.
        return key == null ? null : CalendarUtil.calendarEventSyncInfoMap.get(key);
    }

    public static Conference getCalendarSyncingMap(String key) {
        return key == null ? null : CalendarUtil.calendarSyncingMap.get(key);
    }


    /**
     * [功能简述]<br>
     * 方法详细描述: 获取指定日历账户在时间段内的日程
     */

    public static synchronized ReturnMessage getCalendarByAccountId(long startTime, long endTime, long accountId) {
        // errorCode is -1 when initialization fails or no account is locally bound, and 0 on
        // success, where body holds the list unless the query returned null. Without permission
        // the ReturnMessage comes back as constructed.
        ReturnMessage rm = new ReturnMessage();
        if (!UCPermission.checkCalendar()) {
            LogUtil.w(TAG, "getCalendarByAccountId -> failed, no permission");
        }
        else if (calanderURL == null && !initCalendar(MyApplication.getInstance().getApplicationContext())) {
            rm.errorCode = -1;
        } else {
            Uri eventUri = CalendarContract.Events.CONTENT_URI;// 设定URI
            if (eventUri == null) {
                rm.errorCode = -1;
            }
            else {
                // Selects rows of the given calendar whose dtstart, in milliseconds, lies in
                // [startTime, endTime] inclusive, ordered by _id.
                Cursor userCursor = contentResolver.query(eventUri, null, "calendar_id = " + accountId + " AND dtstart BETWEEN " + startTime + " AND " + endTime, null, "_id ASC");
                if (userCursor == null) {
                    rm.errorCode = 0;
                } else {
                    List<Conference> localList = new ArrayList<Conference>();
                    String syncIdName = "sync_data2";
                    CalendarBindInfo calendarBindInfo = null;
                    calendarBindInfo = MyApplication.getInstance().getBindInfo();
                    // Without a local binding the cursor's rows are not read and errorCode is -1.
                    if (calendarBindInfo == null || !calendarBindInfo.isLocalBind()) {
                        rm.errorCode = -1;
                    } else {
                        String type = calendarBindInfo.getBindSrcId();
                        // The external id is read from iCalGUID for HTC_MAIL_TYPE bindings and
                        // sync_data2 otherwise, the same choice as getSyncIdName.
                        if (HTC_MAIL_TYPE.equals(type)) {
                            syncIdName = "iCalGUID";
                        }
                        int len = 0;
                        String confStr = "";
                        rm.errorCode = 0;
                        userCursor.moveToFirst();
                        while (!userCursor.isAfterLast()) {
                            long cid = userCursor.getLong(userCursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID));
                            Conference conference = new Conference();
                            conference.eventID = userCursor.getLong(userCursor.getColumnIndex(CalendarContract.Events._ID));
                            conference.externalId = userCursor.getString(userCursor.getColumnIndex(syncIdName));
                            conference.confName = userCursor.getString(userCursor.getColumnIndex(CalendarContract.Events.TITLE));
                            conference.timezone = userCursor.getString(userCursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE));
                            conference.confAddress = userCursor.getString(userCursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
                            long isDelete = userCursor.getLong(userCursor.getColumnIndex(CalendarContract.Events.DELETED));
                            long isDirty = userCursor.getLong(userCursor.getColumnIndex(CalendarContract.Events.DIRTY));
                            if (conference.confAddress == null) {
                                conference.confAddress = "";
                            }
                            conference.confDesc = userCursor.getString(userCursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
                            if (conference.confDesc == null) {
                                conference.confDesc = "";
                            }
                            // 开始时间
                            conference.startTime = userCursor.getLong(userCursor.getColumnIndex(CalendarContract.Events.DTSTART)) / 1000;
                            // 结束时间
                            conference.endTime = userCursor.getLong(userCursor.getColumnIndex(CalendarContract.Events.DTEND)) / 1000;
                            // Provider milliseconds were divided by 1000 above, so these
                            // Conference times are seconds like the rest of the class.
                            localList.add(conference);
                            len++;
                            confStr += "index = " + len + "," + conference.printSimpleConfInfo();
                            userCursor.moveToNext();
                        }
                        if (userCursor != null && !userCursor.isClosed()) {
                            userCursor.close();
                        }
                        LogUtil.i(TAG, "getCalendarByAccountId-> startTime= " + startTime + " ,endTime= " + endTime + ", accountId = " + accountId + ",\nlocal-confInfo= " + confStr);
                        rm.body = localList;
                    }
                }
            }
        }
        return rm;
    }


    /**
     * True when an events row in accountId has exactly these dtstart and dtend values and this
     * title; returns false when initialization fails.
     */
    public static synchronized boolean isConferenceExist(long startTime, long endTime, String title, long accountId) {
        boolean result = false;
        if (calanderURL == null) {
            if (!initCalendar(MyApplication.getInstance().getApplicationContext())) {
                return false;
            }
        }

        String selection =
                "calendar_id = " + accountId + " AND dtstart = " + startTime + " AND dtend = " + endTime + " AND " +
                        "title = ?";
        // The title goes in as a bound argument; the numeric values are inlined into the
        // selection.
        String[] selectionArgs = {title};
        Cursor userCursor = contentResolver.query(Uri.parse(calanderEventURL), null, selection, selectionArgs, null);
        if ((userCursor != null && userCursor.moveToFirst()) == true) {
            result = true;
        }
        if (userCursor != null && !userCursor.isClosed()) {
            userCursor.close();
        }
        return result;
    }

    /**
     * [功能简述]<br>
     * 方法详细描述: 检索绑定账户对应的日历id并更新本地缓存
     */
    public static synchronized void initCalendarId() {
        // Re-resolves calId from the bound account the way initCalendar does, using the cached
        // resolver; when the URIs are not set yet it runs initCalendar instead.
        if (!UCPermission.checkCalendar()) {
            LogUtil.w(TAG, "initCalendarId -> failed, no permission");
            return;
        }

        if (calanderURL == null) {
            initCalendar(MyApplication.getInstance().getApplicationContext());
        } else {
            CalendarBindInfo calendarBindInfo = null;
            calendarBindInfo = MyApplication.getInstance().getBindInfo();

            Cursor userCursor;
            // Queries CalendarContract's calendars URI rather than calanderURL.
            Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
            if (calendarUri == null) {
                return;
            }
            userCursor = contentResolver.query(calendarUri, null, null, null, null);
            if (userCursor != null && userCursor.getCount() > 0) {
                if (calendarBindInfo != null && calendarBindInfo.isLocalBind()) {

                    String firstCalId = null;
                    String type = calendarBindInfo.getBindSrcId();
                    userCursor.moveToFirst();
                    while (!userCursor.isAfterLast()) {

                        String accountName = userCursor.getString(userCursor.getColumnIndex("ACCOUNT_NAME"));
                        String disPlayName = userCursor.getString(userCursor.getColumnIndex("calendar_displayName"));
                        if (firstCalId == null) {
                            firstCalId = userCursor.getString(userCursor.getColumnIndex("_id"));
                        }

                        if (calendarBindInfo.getBindTitle().equals(accountName)) {
                            // HTC的Exchange任务日历不作为绑定日历
                            if (HTC_MAIL_TYPE.equals(type) && "Exchange tasks".equalsIgnoreCase(disPlayName)) {
                                userCursor.moveToNext();
                                continue;
                            }
                            calId = userCursor.getString(userCursor.getColumnIndex("_id"));
                            break;
                        }

                        userCursor.moveToNext();
                    }

                    if (calId == null) {
                        calId = firstCalId;
                    }

                    try {
                        // Writes the resolved id back into CalendarBindInfo; a non-numeric id
                        // leaves the previous value.
                        calendarBindInfo.calId = Long.valueOf(calId);
                    }
                    catch (NumberFormatException e) {
                    }
                } else {
                    userCursor.moveToFirst();
                    calId = userCursor.getString(userCursor.getColumnIndex("_id"));
                }
            }

            if (userCursor != null && !userCursor.isClosed()) {
                userCursor.close();
                userCursor = null;
            }
        }
    }


    /**
     * 取消db中已不在手机日历里的exchange会议
     */
    private static void delInvalidConferences(List<Conference> localList, List<Conference> dbConfList) {
        LogUtil.i(TAG, "delInvalidConferences-> start");
        // Cancels database conferences with eventSource 1 that lost their calendar row: with an
        // empty local list every such conference, otherwise those whose external id no local row
        // shares. Cancelled entries leave dbConfList so later steps skip them.
        if (VerifyUtil.isNullOrEmpty(dbConfList)) {
            LogUtil.i(TAG, "delInvalidConferences-> dbConfList is null.return");
            return;
        }
        if (!UCPermission.checkCalendar()) {
            return;
        }
        // 本地日历无会议
        if (VerifyUtil.isNullOrEmpty(localList)) {
            LogUtil.i(TAG, "delInvalidConferences-> localList is null," +
                           "delete all-confs which eventsource=1 in db.");
            String dbConfStr = "";
            int i = 1;
            Conference conf = null;
            Iterator<Conference> dbIterator = dbConfList.iterator();
            // 遍历db会议列表
            while (dbIterator.hasNext()) {
                conf = dbIterator.next();
                dbConfStr += ("index=" + (i++) + ",dbConf=" + conf.printSimpleConfInfo());
                // 仅处理exchange会议
                if (conf.eventSource == 1) {
                    //取消db中会议
                    conf.isRecurrent = false;
                    LogUtil.i(TAG, "delInvalidConferences-> localList is null." +
                                   "Cancel-conf .dbConf=%s", conf.printSimpleConfInfo());
                    // Each cancellation is a separate CANCEL_CREATE_CONF_BY_SYNC_ACTION task,
                    // queued with isRecurrent cleared; removal through the iterator keeps the
                    // caller's list in step.
                    new CalendarSyncTask(conf).executeOnExecutor(ThreadPool.EXCHANGE_SYNC_THREAD_POOL, CalendarSyncTask.CANCEL_CREATE_CONF_BY_SYNC_ACTION);
                    dbIterator.remove();
                }
            }
            LogUtil.i(TAG, "delInvalidConferences-> dbConf=%s", (dbConfStr));
        } else {
            LogUtil.i(TAG, "delInvalidConferences-> localList is not null."
                           + "dbConfList is not null");
            Conference dbConf = null;
            Conference localConf = null;
            Iterator<Conference> dbIterator = dbConfList.iterator();
            Iterator<Conference> localIterator = null;
            // 遍历db会议列表
            while (dbIterator.hasNext()) {
                dbConf = dbIterator.next();
                // 仅仅考虑exchange-会议
                if (dbConf.eventSource == 1 && !dbConf.isEmptyExternalId()) {
                    boolean isInLocal = false;
                    localIterator = localList.iterator();
                    // 判断db会议是否在本地日程中存在
                    while (localIterator.hasNext()) {
                        localConf = localIterator.next();
                        // Matching is by external id only; a local row without one never matches.
                        if (dbConf.externalId.equals(localConf.externalId)) {
                            isInLocal = true;
                            break;
                        }
                    }
                    // db-exchange会议在本地找不到
                    if (!isInLocal) {
                        LogUtil.i(TAG, "delInvalidConferences->a db-conf is not be found from local." +
                                       "Cancel-conf,dbConf=%s", dbConf.printSimpleConfInfo());
                        dbConf.isRecurrent = false;
                        new CalendarSyncTask(dbConf).executeOnExecutor(ThreadPool.EXCHANGE_SYNC_THREAD_POOL, CalendarSyncTask.CANCEL_CREATE_CONF_BY_SYNC_ACTION);
                        dbIterator.remove();
                    }
                }
            }
            LogUtil.i(TAG, "delInvalidConferences end");
        }
    }

    /**
     * 本地日程与db库日程建立关联. <br>
     */
    private static void setGnetConferencesSyncRelation(List<Conference> localList, List<Conference> dbConfList) {
        // First sync step: pairs app-created database conferences (eventSource 0, no external id)
        // with the calendar row whose _id equals their eventID, the id this class inserts under. A
        // pair copies the row's external id and leaves both lists; a non-empty id is reported to
        // the server and, on success, cached. eventSource 1 conferences without an external id ask
        // the server for their sync info instead.
        LogUtil.i(TAG, "setGnetConferencesSyncRelation-> start");
        if (dbConfList == null || dbConfList.size() <= 0) {
            LogUtil.i(TAG, "setGnetConferencesSyncRelation->  dbConfList is null.return");
            return;
        }
        if (localList == null || localList.size() <= 0) {
            LogUtil.i(TAG, "setGnetConferencesSyncRelation->  localList is null.return");
            return;
        }
        if (!UCPermission.checkCalendar()) {
            return;
        }
        // db本地会议循环
        Conference dbConf = null;
        Conference localConf = null;
        Iterator<Conference> dbIterator = dbConfList.iterator();
        Iterator<Conference> localIterator = null;
        while (dbIterator.hasNext()) {
            dbConf = dbIterator.next();
            if (dbConf.eventSource == 0) {
                localConf = null;
                if (dbConf.isEmptyExternalId()) {
                    // 找到对应的本地日程后从两个列表中移除
                    localIterator = localList.iterator();
                    while (localIterator.hasNext()) {
                        Conference conf = localIterator.next();
                        if (dbConf.eventID == conf.eventID) {
                            localConf = conf;
                            dbConf.externalId = localConf.externalId;
                            // Dropping the local row here keeps syncConference from queuing it as
                            // a new conference to create.
                            dbIterator.remove();
                            localIterator.remove();
                            LogUtil.i(TAG, " setGnetConferencesSyncRelation-> fond conf in db,break!dbConfStr=%s,localConfStr=%s", dbConf.printSimpleConfInfo(), localConf.printSimpleConfInfo());
                            break;
                        }
                    }
                    // db会议在本地存在
                    if (localConf != null && !localConf.isEmptyExternalId()) {
                        if (dbConf.eventSource == 0) {
                            LogUtil.i(TAG, " setGnetConferencesSyncRelation-> fond conf in db,requestSetExchangeSyncInfo");
                            // Sends eventID, the row's external id and lastSyncDate; the link is
                            // cached only when the server reports success.
                            ReturnMessage rm = AppFactory.getSettingsMgr().requestSetExchangeSyncInfo(dbConf.eventID,
                                    localConf.externalId,
                                    dbConf.lastSyncDate);
                            if (rm != null && rm.isSuccessFul()) {
                                CalendarEventSyncInfo syncInfo = new CalendarEventSyncInfo(dbConf.eventSource,
                                        System.currentTimeMillis(),
                                        localConf.externalId,
                                        dbConf.eventID,
                                        localConf.eventID);
                                addToCalendarEventSyncInfoMap(localConf.externalId, syncInfo);

                            }
                        }
                    }
                }
            }
            // exchange会议缺少外部ID，查询同步信息
            else if (dbConf.eventSource == 1 && dbConf.isEmptyExternalId()) {
                LogUtil.i(TAG, " setGnetConferencesSyncRelation->  dbConf.eventSource=1," +
                               "externalId is null.dbConf=%s", dbConf.printSimpleConfInfo());
                // Lets the settings manager fetch the missing sync info for this conference from
                // the server.
                AppFactory.getSettingsMgr().requestGetExchangeSyncInfo(dbConf);
            }
        }
        LogUtil.i(TAG, "setGnetConferencesSyncRelation end");
    }


    /**
     * 获取日历中参会人列表
     */

    private static List<ConferencePart> getAttendeesByEventId(long eventId) {
        // Returns the calendar attendees of one event as partType 2 participants with name and
        // email, or an empty list without permission; uses the shared resolver and URI set by
        // initCalendar.
        if (!UCPermission.checkCalendar()) {
            return new ArrayList<>();
        }

        ConferencePart part = null;
        List<ConferencePart> partList = new ArrayList<ConferencePart>();
        Cursor userCursor = contentResolver.query(Uri.parse(calanderAttendeesURL), null, "event_id = " + eventId,
                null, null);
        if (userCursor != null) {
            userCursor.moveToFirst();
            while (!userCursor.isAfterLast()) {
                part = new ConferencePart();
                part.partType = 2;
                part.realName = userCursor.getString(userCursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME));
                part.email = userCursor.getString(userCursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL));
                partList.add(part);
                userCursor.moveToNext();
            }
        }
        if (userCursor != null && !userCursor.isClosed()) {
            userCursor.close();
            userCursor = null;
        }
        return partList;
    }

    /**
     * True only when a device account of one of the four listed types has exactly this name; a
     * null name never matches.
     */
    public static boolean accountExist(String name) {
        boolean result = false;
        AccountManager accountManager = null;
        Account[] accounts = null;

        LogUtil.i(TAG, "input name: " + name);
        accountManager = AccountManager.get(MyApplication.getInstance().getApplicationContext());
        accounts = accountManager.getAccounts();
        for (Account account : accounts) {
            if (account == null) {
                LogUtil.e(TAG, "account is null");
                continue;
            }

            LogUtil.i(TAG, "account type: " + account.type + ", name: " + account.name);

            if ((COMMON_EXCHANGE_TYPE.equals(account.type) || GOOGLE_EXCHANGE_TYPE
                    .equals(account.type) || SAMSUNG_EXCHANGE_TYPE.equals(account.type) || HTC_MAIL_TYPE.equals(account.type))) {
                if (account.name.equals(name)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Column holding the external sync id: iCalGUID when the locally bound account is
     * HTC_MAIL_TYPE, sync_data2 otherwise or when nothing is bound.
     */
    private static String getSyncIdName() {
        String syncIdName = "sync_data2";
        CalendarBindInfo calendarBindInfo = null;
        calendarBindInfo = MyApplication.getInstance().getBindInfo();
        if (calendarBindInfo != null && calendarBindInfo.isLocalBind()) {
            String type = calendarBindInfo.getBindSrcId();
            if (HTC_MAIL_TYPE.equals(type)) {
                syncIdName = "iCalGUID";
            }
        }
        return syncIdName;

    }

    /**
     * <br>
     * 功能简述: 将绑定日历中指定时间段内的日程与db中的会议进行比对同步
     */
    public static synchronized void checkLocalAfterSyncFromExchange(long startTime, long endTime) {
        // Each step below mutates the local and database lists in turn, so reordering them changes
        // which conferences get linked, cancelled, created or updated.
        if (calanderURL == null) {
            if (!initCalendar(MyApplication.getInstance().getApplicationContext())) {
                return;
            }
        }

        // Refreshes calId and CalendarBindInfo.calId so getBindCalId reflects the current calendar
        // list.
        initCalendarId();
        long bindCid = getBindCalId();


        // -1 means no local binding: a CHECK_BIND_STATE task is queued and this run stops.
        if (bindCid == -1) {
            LogUtil.i(TAG, "syncLocalAndDbConf-> return bindCid =  " + bindCid + ",need CHECK_BIND_STATE.return");
            new CalendarSyncTask().executeOnExecutor(ThreadPool.EXCHANGE_SYNC_THREAD_POOL, CalendarSyncTask.CHECK_BIND_STATE);
            return;
        }

        // 绑定的日历账户已不存在，直接清空同步信息
        if (!accountExist(getBindName())) {
            // The bound account is gone from the device, so cached sync links are dropped and
            // nothing is compared.
            resetCalendarEventSyncInfoMap();
            LogUtil.i(TAG, "syncLocalAndDbConf-> return accountExist  not exsit  ");
            return;
        }


        ReturnMessage rm = null;
        List<Conference> localList = null;
        List<Conference> dbConfList = null;

        // startTime and endTime are milliseconds here; a failed read ends the run.
        rm = getCalendarByAccountId(startTime, endTime, bindCid);

        if (rm == null || !rm.isSuccessFul()) {
            LogUtil.i(TAG, "syncLocalAndDbConf-> getCalendarByAccountId failed.  ");
            return;
        }
        if (rm.body != null) {
            localList = (List<Conference>) rm.body;
        }
        // The database is queried for the current user with the same window converted to seconds.
        rm = AppFactory.getDBDao(ConferenceDAO.class).queryConferenceList(false, true, true, MyApplication.getInstance().getAppUserId(), startTime / 1000, endTime / 1000, 1000, false, 0L);
        if (rm != null && rm.isSuccessFul()) {
            dbConfList = (List<Conference>) rm.body;
            LogUtil.i(TAG, "syncLocalAndDbConf-> get conf from db.size=%d", dbConfList.size());
        }

        // 去除重复的本地会议
        localList = removeDuplicateLocalConfList(localList);

        // 1. db与本地日程关联
        setGnetConferencesSyncRelation(localList, dbConfList);
        // 2. 本地日程已在db找不到,视为取消会议
        delInvalidConferences(localList, dbConfList);

        // 3. 再次处理本地日程与db会议列表
        if (VerifyUtil.isNullOrEmpty(localList)) {
            // Once linking and cancelling are done, an empty local list leaves nothing to create
            // or update.
            LogUtil.i(TAG, "syncLocalAndDbConf-> localList is null.return");
            return;
        }
        if (VerifyUtil.isNullOrEmpty(dbConfList)) {
            LogUtil.i(TAG, "syncLocalAndDbConf->dbConfList is null.all localList need request create-conf");
            // No database conferences remain, so every local row with an external id is queued for
            // creation.
            createConfForLocalConf(localList);
        } else {
            // Otherwise local rows are matched to database conferences by external id for update
            // or create.
            syncConference(localList, dbConfList);
        }
    }

    /**
     * Keeps one local row per external id, a later row replacing an earlier one, keeps every row
     * without an external id, and sorts by Conference's natural order. Rows A and B sharing id X
     * plus C without one give C and B before sorting.
     */
    private synchronized static List<Conference> removeDuplicateLocalConfList(List<Conference> localList) {
        if (!VerifyUtil.isNullOrEmpty(localList)) {
            Conference conference = null;
            HashMap<String, Conference> map = new HashMap<String, Conference>();
            List<Conference> list = new ArrayList<Conference>();
            Iterator<Conference> localIterator = localList.iterator();

            while (localIterator.hasNext()) {
                conference = (Conference) localIterator.next();

                if (!conference.isEmptyExternalId()) {
                    map.put(conference.externalId, conference);
                } else {
                    list.add(conference);
                }
            }
            localList = list;
            localList.addAll(map.values());
            Collections.sort(localList);
        }

        return localList;
    }

    /**
     * For each local row with an external id: a database conference with the same id is cached as
     * a sync link and passed to modifyConf; without a match a create task is queued unless
     * calendarSyncingMap already holds that id.
     */
    private synchronized static void syncConference(List<Conference> localList, List<Conference> dbConfList) {
        LogUtil.i(TAG, "syncConference-> start. ");
        if (!UCPermission.checkCalendar()) {
            return;
        }
        Conference localConf = null;
        Iterator<Conference> localIterator = localList.iterator();
        Iterator<Conference> dbIterator = null;
        Conference dbConf = null;
        Conference foundByExternalId = null;

        while (localIterator.hasNext()) {
            localConf = localIterator.next();
            // Rows without an external id were not created by the synced account and are left
            // alone.
            if (localConf.isEmptyExternalId()) {
                LogUtil.w(TAG, "syncConference-> unSync-Conf.conference.externalId is null.continue. ");
                continue;//无需处理非exchange会议
            }
            foundByExternalId = null;
            dbIterator = dbConfList.iterator();
            while (dbIterator.hasNext()) {
                dbConf = dbIterator.next();
                if (dbConf.isEmptyExternalId()) {
                    continue;
                }
                if (localConf.externalId.equals(dbConf.externalId)) {
                    foundByExternalId = dbConf;
                    LogUtil.i(TAG, "syncConference-> unSync-Conf-in-local find in dbList.localConf = %s,dbConf=%s",
                            localConf.printSimpleConfInfo(), dbConf.printSimpleConfInfo());
                    // Removing the matched database conference lets it pair with only one local
                    // row.
                    dbIterator.remove();
                    break;
                }
            }

            // localConf has same externalId in db-List. need modify to repair.
            if (foundByExternalId != null) {
                addToCalendarEventSyncInfoMap(localConf.externalId, new CalendarEventSyncInfo(
                        foundByExternalId.eventSource,
                        System.currentTimeMillis(),
                        localConf.externalId,
                        foundByExternalId.eventID,
                        localConf.eventID));
                LogUtil.i(TAG, "syncConference-> localConf find in dbList. may modify conf.");
                modifyConf(localConf, foundByExternalId);
            }

            // localConf not found same externalId in db-List. 正在同步中的会议不重复创建
            else {
                LogUtil.i(TAG, "syncConference-> localConf not find in dbList.may create-conf.localConf = %s", localConf
                        .printSimpleConfInfo());
                // An id already in calendarSyncingMap has a create in flight, so no second one is
                // queued.
                if (getCalendarSyncingMap(localConf.externalId) == null) {
                    // The new conference is marked eventSource 1 and given the row's calendar
                    // attendees before it is recorded in calendarSyncingMap and queued.
                    localConf.eventSource = 1;
                    // add partList and creat conference.
                    localConf.partList = getAttendeesByEventId(localConf.eventID);
                    addToCalendarSyncingMap(localConf.externalId, localConf);
                    new CalendarSyncTask(localConf).executeOnExecutor(ThreadPool.EXCHANGE_SYNC_THREAD_POOL,
                            CalendarSyncTask.CREATE_CONF_BY_SYNC_ACTION);
                } else {
                    LogUtil.i(TAG, "syncConference-> not need create-conf.calendarSyncingMap contains ExtenalId=%s",
                            localConf.externalId);
                }
            }
        }
        LogUtil.i(TAG, "syncConference-> end. ");
    }

    /**
     * Only eventSource 1 database conferences that differ from the calendar row by equalsByContent
     * are updated: name, description, address, times, zone and attendees are copied from the row
     * and an UPDATE_CONF_BY_SYNC_ACTION task is queued.
     */
    private synchronized static void modifyConf(Conference localConf, Conference dbConf) {
        LogUtil.i(TAG, "modifyConf-> localConf=%s.dbConf=%s", localConf.printSimpleConfInfo(), dbConf
                .printSimpleConfInfo());
        if (!UCPermission.checkCalendar()) {
            return;
        }
        // Attendees are loaded before the comparison so equalsByContent sees them too.
        localConf.partList = getAttendeesByEventId(localConf.eventID);

        if (dbConf.eventSource == 1 && !dbConf.equalsByContent(localConf)) {
            LogUtil.i(TAG, "modifyConf->   localConf is not equals dbConf,need modify." +
                           "localConf=%s,dbConf=%s", localConf.printSimpleConfInfo(),
                    dbConf.printSimpleConfInfo());

            dbConf.confAddress = localConf.confAddress;
            dbConf.confDesc = localConf.confDesc;
            dbConf.confName = localConf.confName;
            dbConf.endTime = localConf.endTime;
            dbConf.startTime = localConf.startTime;
            dbConf.timezone = localConf.timezone;
            dbConf.eventSource = 1;// update eventSource
            dbConf.partList = getAttendeesByEventId(localConf.eventID);

            new CalendarSyncTask(dbConf).executeOnExecutor(ThreadPool.EXCHANGE_SYNC_THREAD_POOL, CalendarSyncTask
                    .UPDATE_CONF_BY_SYNC_ACTION);
        }
    }


    /**
     * 为本地日历日程创建会议
     *
     * @param localList
     */
    private synchronized static void createConfForLocalConf(List<Conference> localList) {
        // Each local row with a non-null external id is queued for creation unless it is already
        // syncing; rows with a null external id stay in the list.
        if (VerifyUtil.isNullOrEmpty(localList)) {
            return;
        }
        if (!UCPermission.checkCalendar()) {
            return;
        }
        Conference conference = null;
        Iterator<Conference> localIterator = localList.iterator();
        while (localIterator.hasNext()) {
            conference = (Conference) localIterator.next();
            if (conference.externalId != null) {
                LogUtil.i(TAG, "createConf-> create-conf.localConf=%s", conference.printSimpleConfInfo());
                if (getCalendarSyncingMap(conference.externalId) == null) {
                    conference.eventSource = 1;
                    // add partList and creat conference.
                    conference.partList = getAttendeesByEventId(conference.eventID);
                    addToCalendarSyncingMap(conference.externalId, conference);
                    new CalendarSyncTask(conference).executeOnExecutor(ThreadPool.EXCHANGE_SYNC_THREAD_POOL,
                            CalendarSyncTask.CREATE_CONF_BY_SYNC_ACTION);
                } else {
                    LogUtil.i(TAG, "createConf-> calendarSyncingMap contains ExtenalId=%s", conference.externalId);
                }
                // The row leaves localList whether a task was queued or it was already syncing.
                localIterator.remove();
            }
        }
    }

    /**
     * Snapshot of one provider events row: eventId is the row _id, lastUpdateTime comes from
     * ORIGINAL_INSTANCE_TIME, starttime and endtime are milliseconds with endtime unset on
     * recurring rows, duration and rRule hold the recurring columns, and extenalId is the sync
     * column value.
     */
    public static class OriginalEventsData {
        public long eventId;
        public int calendarId;
        public long lastUpdateTime;//日历中记录的会议更新时间戳
        public String rRule;
        public long starttime;
        public long endtime;
        public String duration;
        public String extenalId;
    }

}
