/*
 * Keeps a local copy of calendar conferences for the app user or for a user who shares a calendar,
 * and fetches from the server through UCConfClient only what is not yet stored. Callers ask for
 * event dates or for 12-item pages; the code checks the time ranges recorded in ConfUpdateTimeDao,
 * tries an incremental sync keyed on the stored 'f' server timestamp, and falls back to full range
 * requests when that sync fails. Fetched conferences are saved through the conference DAO and, for
 * the own account, mirrored to the device calendar by CalendarUtil. The static confUpdateMap marks
 * per user that the incremental sync already ran in this process, and recurrent conferences are
 * expanded into occurrence times before each local query.
 */
package com.sellelor.uc.biz.conf;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.conf.LoadAllRecurrenceConfTask;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.ConfUpdateTimeDao;
import com.sellelor.uc.base.db.ConferenceDAO;
import com.sellelor.uc.base.db.TimestampDAO;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.CalendarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.conf.recurrent.ParseRecurrentTime;
import com.sellelor.uc.biz.conf.recurrent.RecurrentConfExclude;
import com.sellelor.uc.biz.conf.recurrent.RecurrentConfTime;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.rest.conf.UCConfClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton coordinator; all its state lives in static maps and in the DAOs, so every caller
 * shares one view of what has been synced.
 */
public class ConfCalendarMgr {
    /**
     * Created lazily by getInstance on first use.
     */
    private static ConfCalendarMgr instance = null;
    private static String TAG = ConfCalendarMgr.class.getSimpleName();
    /**
     * Keyed by real user id; true once getChangedConfInfoList has saved changed details in this
     * process, which makes later calls skip the network. resetAllTimeStamp sets it back to false.
     */
    private static Map<Integer, Boolean> confUpdateMap = new HashMap<Integer, Boolean>();
    private static Map<Integer, Boolean> RecConfLoadMap = new HashMap<Integer, Boolean>();
    /**
     * Pull type passed to requestConfList; this value makes the server filter run in descending
     * order for history pages.
     */
    private static int PULL_DOWN_HISTORY = 0;
    /**
     * Any pull type other than PULL_DOWN_HISTORY, this one included, keeps the server filter
     * ascending.
     */
    private static int PULL_UP_UPDATE = 1;

    private ConfCalendarMgr() {
    }

    /**
     * The second null check inside the lock keeps a thread that waited on the lock from building a
     * second instance after another thread already built one.
     */
    public static ConfCalendarMgr getInstance() {
        if (instance == null) {
            synchronized (TAG) {
                if (instance == null) {
                    instance = new ConfCalendarMgr();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the dates that hold conferences in the range. If the range is already recorded as
     * loaded, only an incremental sync is attempted and the dates come from the database;
     * otherwise, or if that sync fails, the whole range is fetched by getAllConfInfoList.
     */
    public ReturnMessage loadEventIds(long startTime, long endTime, int shareUserId) {
        int realUserId = getRealUserId(shareUserId);
        LogUtil.i(TAG, " loadEventIds-> startTime=%d,endTime=%d,realUserId=%d", startTime, endTime, realUserId);

        // A recorded range comes back as a non-null body; a successful lookup with a null body
        // skips both branches below and is returned as is.
        ReturnMessage rm = AppFactory.getDBDao(ConfUpdateTimeDao.class).queryUpdateTime(startTime, endTime, getRealUserId(shareUserId));
        if (rm != null && rm.isSuccessFul() && rm.body != null) {
            // last update conf for result
            rm = getChangedConfInfoList(shareUserId, startTime);
            if (rm != null && rm.isSuccessFul()) {
                LogUtil.i(TAG, " loadEventIds-> changed-update success.calculateRecurrentTime");
                LogUtil.i(TAG, " loadEventIds-> changed-update success.queryExistConfDates");
                // getInstance() returns this same singleton, so this is an ordinary call on the
                // current object.
                rm = ConfCalendarMgr.getInstance().queryExistConfDates(realUserId, startTime, endTime);
                return rm;
            }
        }

        // Reached when the range lookup failed or returned nothing, or when the incremental sync
        // failed, for example with -1 because no 'f' baseline exists yet.
        if (rm == null || !rm.isSuccessFul()) {
            LogUtil.i(TAG, " loadEventIds-> changed-update failed.getAllConfInfoList startTime=%d,endTime=%d,realUserId=%d", startTime, endTime, realUserId);
            rm = getAllConfInfoList(shareUserId, startTime, endTime);
        }

        return rm;
    }

    // Get all conference information
    public ReturnMessage getAllConfInfoList(int shareUserId, long startTime, long endTime) {
        // Full load for a range: fetch the brief list, fetch and save details in batches, record
        // the range, seed the sync baseline on first use, then answer with the dates from the
        // database. A failed brief request is returned unchanged.
        LogUtil.i(TAG, " getAllConfInfoList-> startTime=%d,endTime=%d", startTime, endTime);
        // request brief list
        ReturnMessage rm = getConfBriefList(shareUserId, startTime, endTime);
        if (rm != null && rm.isSuccessFul() && rm.body != null) {
            ConfBriefResponse confBriefResponse = (ConfBriefResponse) rm.body;
            // request conference detail by brief
            ReturnMessage detailReturns = getConfDetailByBrief(shareUserId, confBriefResponse.confBriefBeanList, startTime, endTime);
            // Only shareUserId <= 0 is mapped to the app user, so the range and stamps below are
            // stored under the id they belong to.
            int realUserId = getRealUserId(shareUserId);
            // save time info
            if (detailReturns != null && detailReturns.isSuccessFul()) {
                // The range is recorded only when every detail batch succeeded; after a failed
                // batch it stays unrecorded, so the next loadEventIds repeats the full load.
                updateConfUpdateTime(realUserId, startTime, endTime);
            }
            // save actionTime
            long actionTime = AppFactory.getDBDao(TimestampDAO.class).queryMax('f', realUserId);
            // On the first load the server time from the brief response becomes the baseline for
            // later changed-list requests, and every recurrent conference is loaded once.
            if (actionTime == 0) {
                LogUtil.i(TAG, "getAllConfInfoList-> actionTime is 0");
                updateKeyTimeStamp(realUserId, confBriefResponse.curServerTime);

                // recurrent conference
                rm = UCConfClient.getInstance().getAllRecurrenceConf(shareUserId, 0, 0);
                if (rm != null && rm.isSuccessFul() && rm.body != null) {
                    List<Conference> conferenceList = (List<Conference>) rm.body;
                    if (!VerifyUtil.isNullOrEmpty(conferenceList)) {
                        // Saved straight through the DAO rather than through
                        // saveOrUpdateConferenceList, so these recurrent conferences are not
                        // mirrored to the device calendar here.
                        rm = AppFactory.getConferenceDAO().saveOrUpdateConferenceList(conferenceList);
                    }
                    if (rm != null && rm.isSuccessFul()) {
                        // The 'r' stamp takes the device clock in milliseconds;
                        // loadAllRecurrenceConf only checks that it is above zero, so any
                        // successful load blocks later reloads.
                        AppFactory.getTimestampDAO().insertOrUpdate('r', realUserId, System.currentTimeMillis());
                    }
                } else {
                    LogUtil.e(TAG, "getAllConfInfoList-> failed");
                }
            }
            // return result
            rm = ConfCalendarMgr.getInstance().queryExistConfDates(realUserId, startTime, endTime);
            return rm;
        } else {
            return rm;
        }
    }

    /**
     * Stores curServerTime as the user's 'f' stamp, then deletes 'f' rows between 0 and
     * curServerTime - 1. With 5000 the bounds are 0 and 4999, leaving the new row as the maximum
     * that queryMax reads. The returned message is a new default one, not the database result.
     */
    public ReturnMessage updateKeyTimeStamp(int realUserId, long curServerTime) {
        ReturnMessage rm = new ReturnMessage();

        boolean result = AppFactory.getTimestampDAO().insertOrUpdate('f', realUserId, curServerTime);
        if (result == true) {
            AppFactory.getTimestampDAO().delete('f', realUserId, 0, (curServerTime - 1));
        }

        return rm;
    }

    /**
     * Records that the user's conferences between startTime and endTime are stored locally;
     * queryUpdateTime and queryExistUpdateTime read these rows back.
     */
    public ReturnMessage updateConfUpdateTime(int realUserId, long startTime, long endTime) {
        return AppFactory.getDBDao(ConfUpdateTimeDao.class).insertConfUpdateTime(startTime, endTime, realUserId);
    }

    // Remove date duplicate of brief
    public List<String> removeDuplicateConfBrief(ConfBriefResponse confBriefResponse) {
        // Collects one formatted date string per distinct start day, in first-seen order. Briefs
        // with eventId <= 0 are skipped, and brief start times in seconds are multiplied by 1000
        // before conversion. Returns null for a null response or an empty brief list, and an empty
        // list when every brief is skipped.
        List<String> dateStringList = null;
        if (confBriefResponse != null && !VerifyUtil.isNullOrEmpty(confBriefResponse.confBriefBeanList)) {
            Iterator<ConfBriefBean> iterator = confBriefResponse.confBriefBeanList.iterator();
            dateStringList = new ArrayList<String>();
            while (iterator.hasNext()) {
                ConfBriefBean confBriefBean = iterator.next();
                if (confBriefBean.eventId > 0) {

                    String startTime = DateUtil.formatDate(DateUtil.convertTimestampToDate(Long.valueOf(confBriefBean.startTime * 1000L)), 2);
                    // contains scans the whole list, so the cost grows with the number of distinct
                    // dates times the number of briefs.
                    if (!dateStringList.contains(startTime)) {
                        // convert start time to date
                        dateStringList.add(startTime);
                    }
                }
            }
        }

        return dateStringList;
    }

    /**
     * query exist conference list by range
     *
     * @param realUserId
     * @param startTime
     * @param endTime
     * @return
     */
    public ReturnMessage queryExistConfDates(int realUserId, long startTime, long endTime) {
        // query exist cycle conference to calculate
        calculateRecurrentTime(realUserId, startTime, endTime);

        // Queried after calculateRecurrentTime so occurrences generated for recurrent conferences
        // in the range are counted among the dates.
        return AppFactory.getDBDao(ConferenceDAO.class).queyExsistConfDates(realUserId, startTime, endTime);
    }

    /**
     * calculate recurrent time list of recurrent conference
     *
     * @param userID
     * @param startTime
     * @param endTime
     * @return
     */
    public ReturnMessage calculateRecurrentTime(int userID, long startTime, long endTime) {
        // Reads the recurrent conferences the DAO returns for the user and range, has
        // ParseRecurrentTime produce their occurrence times up to endTime, and saves them. The DAO
        // query result is returned, not the result of the saves.
        ReturnMessage rm = AppFactory.getConferenceDAO().queryMaxRecurrentConfTimeList(userID, startTime, endTime, 0);
        if (rm != null && rm.isSuccessFul() && rm.body != null) {

            List<Conference> maxRecurrentConfList = (List<Conference>) rm.body;
            if (!VerifyUtil.isNullOrEmpty(maxRecurrentConfList)) {
                for (Conference maxRecurrentConf : maxRecurrentConfList) {
                    LogUtil.i(TAG, "calculateRecurrentTime-> need calculate.maxRecurrentConf= %s", maxRecurrentConf.toString());
                    // endTime bounds the candidates here; saveOrUpdateConference passes 0 instead
                    // when a new recurrent conference has no times.
                    List<RecurrentConfTime> confTimeList = ParseRecurrentTime.getInstance().getCandidates(maxRecurrentConf, endTime);
                    // save time list
                    if (!VerifyUtil.isNullOrEmpty(confTimeList)) {
                        AppFactory.getConferenceDAO().saveRecurrentConfTime(confTimeList);
                    }
                }
            }

        }
        return rm;
    }

    /**
     * get changed conference detail list from server
     *
     * @param shareUserId
     * @param startTime
     * @return
     */
    public ReturnMessage getChangedConfInfoList(int shareUserId, long startTime) {
        // Incremental sync: asks the server which conferences changed since the stored 'f' stamp,
        // saves their details, then moves the stamp to the server time and sets the per-user flag.
        // It returns errorCode 0 without any request when the flag is already set.
        LogUtil.i(TAG, " getChangedConfInfoList-> start.shareUserId = %d", shareUserId);
        ReturnMessage rm = new ReturnMessage();
        int realUserId = getRealUserId(shareUserId);
        Boolean confUpdateValue = getConfUpdateValue(realUserId);
        // The flag lives in a static map, so it holds only for the running process; a restart
        // syncs once again.
        if (confUpdateValue != null && confUpdateValue == true) {
            LogUtil.i(TAG, " getChangedConfInfoList-> confUpdateValue = true. already updated,return.");
            rm.errorCode = 0;
            return rm;
        } else {
            long actionTime = AppFactory.getDBDao(TimestampDAO.class).queryMax('f', realUserId);
            LogUtil.i(TAG, " getChangedConfInfoList-> TimestampDAO MAX ActionTime = %d", actionTime);
            // With no baseline there is nothing to diff against; -1 tells callers such as
            // loadEventIds to fall back to a full load.
            if (actionTime == 0) {
                rm.errorCode = -1;
                return rm;
            } else {
                // request changed conference brief
                LogUtil.i(TAG, " getChangedConfInfoList-> getChangedConfBriefList begin.");
                rm = getChangedConfBriefList(shareUserId, actionTime);
                if (rm != null && rm.isSuccessFul() && rm.body != null) {
                    ConfBriefResponse confBriefResponse = (ConfBriefResponse) rm.body;
                    // request conference detail by brief for changed
                    LogUtil.i(TAG, " getChangedConfInfoList-> getConfDetailByBrief begin.returnCurServerTime = %d", confBriefResponse.curServerTime);
                    // A startTime of 0 means today at midnight; details are then fetched for the
                    // 180 days after that start.
                    if (startTime == 0)
                        startTime = DateUtil.getToday00Time();

                    rm = getConfDetailByBrief(shareUserId, confBriefResponse.confBriefBeanList, startTime, DateUtil.addDays(startTime, 180));
                    if (rm != null && rm.isSuccessFul()) {
                        LogUtil.i(TAG, " getChangedConfInfoList-> getConfDetailByBrief success.update CurServerTime = %d", confBriefResponse.curServerTime);
                        // The baseline moves forward only after details were saved, so a failed
                        // fetch retries with the same actionTime on the next call.
                        updateKeyTimeStamp(realUserId, confBriefResponse.curServerTime);
                        // conference detail already updated
                        LogUtil.i(TAG, " getChangedConfInfoList-> update ConfUpdateKey = true");
                        putConfUpdateKey(realUserId, true);
                    }
                    // rm here is the detail result, never null, since getConfDetailByBrief always
                    // returns a new message.
                    LogUtil.i(TAG, " getChangedConfInfoList-> end.shareUserId = %d,errorCode=%d", shareUserId, rm.errorCode);
                } else {
                    if (rm != null) {
                        LogUtil.e(TAG, " getChangedConfInfoList-> getChangedConfBriefList failed.errorCode=%d.return", rm.errorCode);
                        // On error code 4055 the local sync stamps are dropped and a recurrent
                        // reload is started in the background; this call still returns the
                        // failure.
                        if (rm.errorCode == 4055) {
                            resetAllTimeStamp(realUserId);
                            // Runs on ThreadPool.COMMON_THREAD_POOL; this method returns without
                            // waiting for the task.
                            new LoadAllRecurrenceConfTask(shareUserId, null).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                        }
                    }

                }
                return rm;
            }
        }
    }

    /**
     * Drops the user's recorded ranges and the 'f' and 'r' stamps and clears the sync flag. Once
     * the 'f' stamp is gone, getChangedConfInfoList returns -1 and the callers fall back to full
     * loads. The returned message is a new default one.
     */
    private ReturnMessage resetAllTimeStamp(int realUserId) {
        LogUtil.i(TAG, " resetAllTimeStamp-> start.realUserId = %d", realUserId);
        ReturnMessage rm = new ReturnMessage();
        // clear actionTime stamp
        AppFactory.getDBDao(ConfUpdateTimeDao.class).clearConfUpdateTimeByUserId(realUserId);
        // clear current server time stamp
        AppFactory.getDBDao(TimestampDAO.class).delete('f', realUserId, 0, 0);
        // clear load recurrent conference time stamp
        AppFactory.getTimestampDAO().delete('r', realUserId, 0, 0);

        // clear conference update flag
        putConfUpdateKey(realUserId, false);

        LogUtil.i(TAG, " resetAllTimeStamp-> end.realUserId = %d", realUserId);

        return rm;
    }

    /***
     * get brief list of changed conference
     *
     * @param shareUserId
     * @param actionTime
     * @return
     */
    public ReturnMessage getChangedConfBriefList(int shareUserId, long actionTime) {
        // Thin logging wrapper; actionTime is the stored 'f' server timestamp the server compares
        // against.
        LogUtil.i(TAG, " getChangedConfBriefList-> start.shareUserId = %d,actionTime = %d", shareUserId, actionTime);
        ReturnMessage rm = UCConfClient.getInstance().getChangedConfBriefList(shareUserId, actionTime);
        LogUtil.i(TAG, " getChangedConfBriefList-> end.");
        return rm;
    }

    /**
     * get conference brief list from server
     *
     * @param shareUserId
     * @param startTime
     * @param endTime
     * @return
     */
    public ReturnMessage getConfBriefList(int shareUserId, long startTime, long endTime) {
        // Thin logging wrapper around the range request; the response body is cast to
        // ConfBriefResponse by the callers.
        LogUtil.i(TAG, " getConfBriefList-> start.shareUserId = %d,startTime = %d,endTime=%d", shareUserId, startTime, endTime);
        ReturnMessage rm = UCConfClient.getInstance().getConfBriefList(shareUserId, startTime, endTime);
        LogUtil.i(TAG, " getConfBriefList-> end");
        return rm;
    }

    /**
     * get conference detail by brief list
     *
     * @param shareUserId
     * @param confBriefBeanList
     * @param startTime
     * @param endTime
     * @return
     */
    public ReturnMessage getConfDetailByBrief(int shareUserId, List<ConfBriefBean> confBriefBeanList, long startTime, long endTime) {

        // Turns a brief list into saved conference details. Event ids above zero are deduplicated
        // and sent in batches of 200; each batch is saved inside requestConferenceInfoByIds. The
        // first failed batch returns -1, and batches saved before it stay in the database. A null
        // or empty list gives success with an empty list.
        ReturnMessage rm = new ReturnMessage();
        if (!VerifyUtil.isNullOrEmpty(confBriefBeanList)) {
            LogUtil.i(TAG, " getConfDetailByBrief-> begin.size=%d", confBriefBeanList.size());
            List<Conference> confList = new ArrayList<Conference>();
            List<Long> eventIdList = new ArrayList<Long>();
            List<Long> queryedEventIdList = new ArrayList<Long>();

            Iterator<ConfBriefBean> iterator = confBriefBeanList.iterator();
            while (iterator.hasNext()) {
                ConfBriefBean confBriefBean = iterator.next();
                if (confBriefBean.eventId > 0) {
                    // queryedEventIdList remembers ids across batches while eventIdList is cleared
                    // after each batch, so an id repeated across batches is still requested only
                    // once.
                    if (!queryedEventIdList.contains(confBriefBean.eventId)) {
                        eventIdList.add(confBriefBean.eventId);
                        queryedEventIdList.add(confBriefBean.eventId);
                    } else {
                        continue;
                    }

                    // With 450 unique ids this sends 200 here, 200 more here, and the remaining 50
                    // after the loop.
                    if (eventIdList.size() >= 200) {
                        // request conference info
                        ReturnMessage byIdsRm = requestConferenceInfoByIds(shareUserId, startTime, endTime, eventIdList);
                        if (byIdsRm == null || !byIdsRm.isSuccessFul()) {
                            rm.errorCode = -1;
                            return rm;
                        }
                        if (byIdsRm.body != null) {
                            List<Conference> tmpConfList = (List<Conference>) byIdsRm.body;
                            confList.addAll(tmpConfList);
                        }
                        eventIdList.clear();
                    }
                }
            }
            // Sends the final partial batch, or nothing if the count was an exact multiple of 200.
            if (eventIdList.size() > 0) {
                // request conference info
                ReturnMessage byIdsRm = requestConferenceInfoByIds(shareUserId, startTime, endTime, eventIdList);
                if (byIdsRm == null || !byIdsRm.isSuccessFul()) {
                    rm.errorCode = -1;
                    return rm;
                }
                if (byIdsRm.body != null) {
                    List<Conference> tmpConfList = (List<Conference>) byIdsRm.body;
                    confList.addAll(tmpConfList);
                }
            }
            // Relies on Conference's natural ordering; the sorted list becomes the body.
            Collections.sort(confList);
            rm.errorCode = 0;
            rm.body = confList;
            return rm;
        } else {
            rm.errorCode = 0;
            rm.body = new ArrayList<Conference>();
            return rm;
        }
    }

    /**
     * Zero or negative ids mean the app user's own calendar, so shareUserId 0 becomes the app user
     * id; positive ids pass through unchanged.
     */
    private int getRealUserId(int shareUserId) {
        int realUserId = shareUserId;
        if (shareUserId <= 0) {
            realUserId = MyApplication.getInstance().getAppUserId();
        }
        return realUserId;
    }

    /**
     * Returns a page of up to 12 conferences before startTime. If startTime lies in a recorded
     * range, local data is read first after an incremental sync; a full page is returned at once,
     * otherwise the server is asked for history ending at the range start or at the first local
     * entry, filtered by its event id. Finally the page is read again from the database.
     */
    public ReturnMessage pullDownHistoryConfList(long startTime, int shareUserId, long eventIdFilter) {
        long changedRequestStartTime = startTime;
        long changedEventIdFilter = 0;
        int realUserId = getRealUserId(shareUserId);

        // query exist conf updated time
        ReturnMessage rm = AppFactory.getDBDao(ConfUpdateTimeDao.class).queryExistUpdateTime(startTime, realUserId);
        if (rm != null && rm.isSuccessFul() && rm.body != null) {
            ConfUpdateTime confUpdateTime = (ConfUpdateTime) rm.body;
            LogUtil.i(TAG, "pullDownHistoryConfList-> Exist conf " + confUpdateTime.toString());

            // startTime also seeds the 180-day detail window of the incremental sync.
            rm = getChangedConfInfoList(shareUserId, startTime);
            if (rm != null && rm.isSuccessFul()) {
                // get exist conference list
                rm = queryConferenceListFromDB(realUserId, confUpdateTime.startTime, startTime, 12,
                        false, eventIdFilter);
                if (rm != null && rm.isSuccessFul() && rm.body != null) {
                    List<Conference> conferenceList = (List<Conference>) rm.body;
                    // Nothing local in the recorded range, so the server request restarts from the
                    // range start with no event id filter.
                    if (VerifyUtil.isNullOrEmpty(conferenceList)) {
                        // reset request start time.
                        changedRequestStartTime = confUpdateTime.startTime;
                        // reset eventId filter
                        changedEventIdFilter = 0;
                    } else if (conferenceList.size() >= 12) {
                        return rm;// already got a full page. return directly.
                    } else {
                        // Takes the first entry of the list read with asc false; its start time
                        // and event id become the cut-off for the server request.
                        Conference conf = (Conference) conferenceList.get(0);
                        changedRequestStartTime = conf.startTime;// update start time for request
                        changedEventIdFilter = conf.eventID;// update eventId filter
                    }
                }
            } else {
                // reset request start time.
                changedRequestStartTime = confUpdateTime.startTime;
                // reset eventId filter
                changedEventIdFilter = 0;
            }
        }

        // exist conference list is not full for limit
        rm = requestConfList(shareUserId, 0, changedRequestStartTime, PULL_DOWN_HISTORY, changedEventIdFilter);
        // When startTime is outside every recorded range, the request ends at startTime itself
        // with no filter.
        if (rm != null && rm.isSuccessFul() && rm.body != null) {
            List<Conference> conferenceList = (List<Conference>) rm.body;
            Conference[] confArray = getMinMaxStartTimeConf(conferenceList);

            if (confArray != null && confArray.length == 2) {
                Conference updateConf = confArray[0];

                // Records the range from the earliest non-recurrent start to the request cut-off.
                // Returned starts of 100, 200 and 300 with a cut-off of 500 record 100 to 500;
                // when every returned conference is recurrent nothing is recorded.
                if (updateConf != null) {// update update time range
                    updateConfUpdateTime(realUserId, updateConf.startTime, changedRequestStartTime);
                }

            }
        }
        // query conference list again .
        rm = queryConferenceListFromDB(realUserId, 0, startTime, 12, false, eventIdFilter);

        return rm;
    }

    /**
     * Forward counterpart of pullDownHistoryConfList: reads ascending from startTime to the end of
     * a recorded range, returns a full page of 12 at once, and otherwise asks the server from the
     * range end or from the last local entry with its event id as filter. The range from the
     * cut-off to the latest non-recurrent start returned is recorded, then the page is read again.
     */
    public ReturnMessage pullUpUpdateConfList(long startTime, int shareUserId, long eventIdFilter) {
        LogUtil.i(TAG, "pullUpUpdateConfList-> enter. startTime=%d,eventIdFilter=%d", startTime, eventIdFilter);
        long changedRequestStartTime = startTime;
        long changedEventIdFilter = 0;

        // Used only to log how long the whole pull took.
        long startMills = System.currentTimeMillis();
        int realUserId = getRealUserId(shareUserId);

        // query exist updated time range
        ReturnMessage rm = AppFactory.getDBDao(ConfUpdateTimeDao.class).queryExistUpdateTime(startTime, realUserId);
        if (rm != null && rm.isSuccessFul() && rm.body != null) {
            ConfUpdateTime confUpdateTime = (ConfUpdateTime) rm.body;
            LogUtil.i(TAG, "pullUpUpdateConfList-> Exist conf " + confUpdateTime.toString());

            rm = getChangedConfInfoList(shareUserId, startTime);
            if (rm != null && rm.isSuccessFul()) {
                // get exist conference list
                rm = queryConferenceListFromDB(realUserId, startTime, confUpdateTime.endTime, 12, true,
                        eventIdFilter);
                if (rm != null && rm.isSuccessFul() && rm.body != null) {
                    List<Conference> conferenceList = (List<Conference>) rm.body;
                    if (VerifyUtil.isNullOrEmpty(conferenceList)) {
                        // reset request start time.
                        changedRequestStartTime = confUpdateTime.endTime;
                        // reset eventId filter
                        changedEventIdFilter = 0;
                    } else if (conferenceList.size() >= 12) {
                        LogUtil.i(TAG, "pullUpUpdateConfList-> getChangedConfInfoList success.existConfSize = %d",
                                conferenceList.size());
                        return rm;// already got a full page. return directly.
                    } else {
                        // The last entry of the ascending page gives the start time and event id
                        // for the next server request.
                        Conference conf = (Conference) conferenceList.get(conferenceList.size() - 1);

                        changedRequestStartTime = conf.startTime;// update start time for request
                        changedEventIdFilter = conf.eventID;// update eventId filter
                    }
                }
            } else {
                LogUtil.i(TAG, " pullUpUpdateConfList-> getChangedConfInfoList failed!");
                // reset request start time.
                changedRequestStartTime = confUpdateTime.endTime;
                // reset eventId filter
                changedEventIdFilter = 0;
            }
        }

        LogUtil.i(TAG, " pullUpUpdateConfList-> requestConfList count=12.startTime = %d,eventIdFilter = %d",
                changedRequestStartTime, eventIdFilter);

        // exist conference list is not full for limit
        rm = requestConfList(shareUserId, changedRequestStartTime, 0, PULL_UP_UPDATE, changedEventIdFilter);
        if (rm != null && rm.isSuccessFul() && rm.body != null) {
            List<Conference> conferenceList = (List<Conference>) rm.body;
            Conference[] confArray = getMinMaxStartTimeConf(conferenceList);
            if (confArray != null && confArray.length == 2) {
                // Index 1 is the latest non-recurrent conference; cut-off 500 with returned starts
                // of 600 and 900 records 500 to 900.
                Conference updateConf = confArray[1];

                if (updateConf != null) {// update update time range
                    LogUtil.i(TAG, " pullUpUpdateConfList-> updateConfUpdateTime startTime = %d,endTime=%d", changedRequestStartTime, updateConf.startTime);
                    updateConfUpdateTime(realUserId, changedRequestStartTime, updateConf.startTime);
                }
            }
        }
        // query conference list again
        LogUtil.i(TAG, " pullUpUpdateConfList-> queryConferenceListFromDB .end");
        // Reads with startTime, end 0, ascending, and the caller's own eventIdFilter.
        rm = queryConferenceListFromDB(realUserId, startTime, 0, 12, true, eventIdFilter);

        long endMills = System.currentTimeMillis();
        LogUtil.d(TAG, " pullUpUpdateConfList-> time diff =  %d (ms)", (endMills - startMills));
        return rm;
    }

    /**
     * Returns null when no flag was ever stored for the user, which getChangedConfInfoList treats
     * like false.
     */
    public Boolean getConfUpdateValue(Integer key) {
        return confUpdateMap.get(key);
    }

    public void putConfUpdateKey(Integer key, Boolean value) {
        // Recreates the map if it is null before writing.
        if (confUpdateMap == null) {
            confUpdateMap = new HashMap<Integer, Boolean>();
        }

        confUpdateMap.put(key, value);
    }

    public void removeConfUpdateKey(Integer key) {
        // Removing a key makes the next getChangedConfInfoList for that user contact the server
        // again.
        if (!VerifyUtil.isNullOrEmpty(confUpdateMap)) {
            confUpdateMap.remove(key);
        }

    }

    public void clearConfUpdateKey() {
        // Clears the flag for every user, so each user's next changed-list call goes to the
        // server.
        confUpdateMap.clear();
    }

    /**
     * request conference list from server
     *
     * @param shareUserId
     * @param startTime
     * @param endTime
     * @param pullType
     * @return
     */
    public ReturnMessage requestConfList(int shareUserId, long startTime, long endTime, int pullType, long eventIdFilter) {
        // Asks the server for at most 12 conferences and saves them through
        // saveOrUpdateConferenceList, which mirrors them to the device calendar for the own
        // account. On save success the body is the server list; on save failure the save result is
        // returned instead.
        int realUserId = getRealUserId(shareUserId);
        int limit = 12;

        LogUtil.i(TAG, " requestConfList->begin refresh " + realUserId + " start Time:" + startTime + " endTime:" + endTime + " limit: " + limit);

        boolean filterAsc = true;
        // Only PULL_DOWN_HISTORY turns the filter order to descending.
        if (pullType == PULL_DOWN_HISTORY) {
            filterAsc = false;
        }

        ReturnMessage rm = UCConfClient.getInstance().requestConfList(shareUserId, startTime, endTime, 0, limit, eventIdFilter, filterAsc);
        if (rm != null && rm.isSuccessFul()) {
            List<Conference> conferenceList = (List<Conference>) rm.body;
            rm = saveOrUpdateConferenceList(shareUserId, conferenceList);

            if (rm != null && rm.isSuccessFul()) {
                rm.body = conferenceList;
            }
        }
        return rm;
    }

    /**
     * Returns the first and last non-recurrent conference after sorting the list in place, so the
     * caller's list order changes. A list of recurrent, A, B, recurrent gives A and B; an
     * all-recurrent list gives two nulls, and a null or empty list gives null.
     */
    private Conference[] getMinMaxStartTimeConf(List<Conference> conferenceList) {
        if (!VerifyUtil.isNullOrEmpty(conferenceList)) {
            Conference minConf = null;
            Collections.sort(conferenceList);
            for (int i = 0; i < conferenceList.size(); i++) {
                Conference tempMinConf = conferenceList.get(i);
                if (!tempMinConf.isRecurrent) {
                    minConf = tempMinConf;
                    break;
                }
            }

            Conference maxConf = null;
            for (int j = conferenceList.size() - 1; j >= 0; j--) {
                Conference tempMaxConf = conferenceList.get(j);
                if (!tempMaxConf.isRecurrent) {
                    maxConf = tempMaxConf;
                    break;
                }
            }
            return new Conference[]{minConf, maxConf};
        } else {
            return null;
        }

    }

    public Conference queryLatestNextConf(int shareUserId) {
        Conference latestConf = null;

        int realUserId = getRealUserId(shareUserId);
        ReturnMessage rm;
        // Time in seconds, used as the lower bound of the local query.
        long now = DateUtil.getCurrentTimeSeconds();
        // Reads upcoming conferences from now; the first entry returned is the result, or null
        // when none are found or the query fails.
        rm = AppFactory.getDBDao(ConferenceDAO.class).queryConferenceList(false, false, realUserId, now, 0, 2);
        if (rm != null && rm.isSuccessFul() && rm.body != null) {
            List<Conference> conferenceList = (List<Conference>) rm.body;
            if (!VerifyUtil.isNullOrEmpty(conferenceList)) {
                latestConf = conferenceList.get(0);
            }
        }

        return latestConf;
    }

    /**
     * request user share list
     *
     * @return
     */
    public ReturnMessage requestShareListFromServer() {
        // Share-list sync state moves to 1 before the request, to 2 after a successful save, and
        // back to 0 on failure.
        ConferenceMgrImpl.getInstance().setFirstSyncShareListState(1);
        ReturnMessage rm = UCConfClient.getInstance().requestShareList();
        if (rm.isSuccessFul()) {
            if (rm.body != null) {
                List<Integer> shareUserIds = (List<Integer>) rm.body;
                if (!VerifyUtil.isNullOrEmpty(shareUserIds)) {
                    // A non-empty server list is saved; an empty or null body clears every stored
                    // share user instead.
                    AppFactory.getConferenceDAO().saveShareList(shareUserIds);
                } else {
                    AppFactory.getConferenceDAO().delAllShareUser();
                }
            } else {
                AppFactory.getConferenceDAO().delAllShareUser();
            }

            ConferenceMgrImpl.getInstance().setFirstSyncShareListState(2);
            // On success the local share list is returned, not the server response.
            rm = ConferenceMgrImpl.getInstance().getShareUserListFromLocal();
        } else {
            ConferenceMgrImpl.getInstance().setFirstSyncShareListState(0);

        }
        return rm;
    }

    /**
     * request conference info by event id
     *
     * @param shareUserId
     * @param startTime
     * @param endTime
     * @param eventId
     * @return
     */
    public ReturnMessage requestConferenceInfoById(int shareUserId, long startTime, long endTime, long eventId) {
        // Wraps the single event id as the id string for the batch request.
        LogUtil.i(TAG, "requestConfDetailByEventId->shareUderId=%d,startTime=%d,endTime=%d,eventId=%d", shareUserId, startTime, endTime, eventId);
        ReturnMessage rm = requestConferenceInfoByIds(shareUserId, startTime, endTime, String.valueOf(eventId));

        LogUtil.i(TAG, "requestConfDetailByEventId->saveConference end");

        return rm;
    }

    /**
     * request conference info by eventIdList
     *
     * @param shareUserId
     * @param startTime
     * @param endTime
     * @param eventIdList
     * @return
     */
    public ReturnMessage requestConferenceInfoByIds(int shareUserId, long startTime, long endTime, List<Long> eventIdList) {
        // Joins the positive ids with ';' and drops the trailing separator, so 12, 0 and 34 become
        // "12;34". A null or empty list sends an empty string.
        StringBuffer eventIds = new StringBuffer();
        String eventIdString = "";

        if (!VerifyUtil.isNullOrEmpty(eventIdList)) {
            for (Long eventId : eventIdList) {
                if (eventId > 0) {
                    eventIds.append(eventId).append(";");
                }
            }
            eventIdString = eventIds.toString();
            if (eventIdString.endsWith(";")) {
                eventIdString = eventIdString.substring(0, eventIdString.length() - 1);
            }
        }
        return requestConferenceInfoByIds(shareUserId, startTime, endTime, eventIdString);
    }

    /**
     * query conference info from server by eventIds
     *
     * @param shareUserId
     * @param startTime
     * @param endTime
     * @param eventIds
     * @return
     */
    public ReturnMessage requestConferenceInfoByIds(int shareUserId, long startTime, long endTime, String eventIds) {
        // Fetches details for the given ids and saves them; on save success the body is replaced
        // by the server list. A failed request or a null body returns the server message
        // unchanged, possibly null.
        LogUtil.d(TAG,
                "requestBatchConfDetail->start request conference detail.shareUserId = %d, eventIds = %s, startTime = %d, endTime = %d, eventId = %s",
                shareUserId, eventIds, startTime, endTime, eventIds);

        // request conference detail
        ReturnMessage rm = UCConfClient.getInstance().requestConferenceDetail(shareUserId, startTime, endTime, eventIds);
        if (rm != null && rm.isSuccessFul() && rm.body != null) {
            List<Conference> conferenceList = (List<Conference>) rm.body;
            rm = saveOrUpdateConferenceList(shareUserId, conferenceList);

            if (rm != null && rm.isSuccessFul()) {
                rm.body = conferenceList;
            }

        } else {
            LogUtil.i(TAG, "requestBatchConfDetail-> no conf return for");

        }

        return rm;
    }

    /**
     * get conference list from local database
     *
     * @param userId
     * @param startTime
     * @param endTime
     * @param count
     * @param asc
     * @return
     */
    public ReturnMessage queryConferenceListFromDB(int userId, long startTime, long endTime, int count, boolean asc, long eventIdFilter) {

        // Expands recurrent conferences over the range before each query, so generated occurrences
        // appear in the page; both steps are timed only for logging.
        long startMills = System.currentTimeMillis();
        // Manually calculate every time
        calculateRecurrentTime(userId, startTime, endTime);
        long endMills = System.currentTimeMillis();
        LogUtil.d(TAG, "queryConferenceListFromDB->calculateRecurrentTime time diff = %d", (endMills - startMills));

        ReturnMessage rm = AppFactory.getConferenceDAO().queryConferenceList(userId, startTime, endTime, count, asc, eventIdFilter);
        long queryEndMills = System.currentTimeMillis();
        LogUtil.d(TAG, "queryConferenceListFromDB->queryConferenceList time diff = %d", (queryEndMills - endMills));

        return rm;
    }

    /**
     * save or update conference
     *
     * @param shareUserId
     * @param conference
     * @param recurrentConfExclude
     * @return
     */
    public synchronized ReturnMessage saveOrUpdateConference(int shareUserId, Conference conference, RecurrentConfExclude recurrentConfExclude) {
        // Synchronized on the singleton, so two saves never interleave. A null conference returns
        // -1. A recurrent conference without times gets its candidates first; when an exclusion is
        // given, its save result replaces the conference save result, and the conference with the
        // exclusion's eventId is read back so it can be mirrored too.
        ReturnMessage rm = null;
        Conference recConf = null;
        if (conference == null) {
            rm = new ReturnMessage(-1);
        } else {
            if (conference.isRecurrent && VerifyUtil.isNullOrEmpty(conference.recurrentTimeList)) {
                conference.recurrentTimeList = ParseRecurrentTime.getInstance().getCandidates(conference, 0);
            }
            rm = AppFactory.getConferenceDAO().saveOrUpdateConference(conference);

            if (recurrentConfExclude != null) {
                rm = AppFactory.getConferenceDAO().saveRecurrentConfExcept(recurrentConfExclude);
                if (rm != null && rm.isSuccessFul()) {
                    ReturnMessage queryrecConfRm = AppFactory.getConferenceDAO().queryConference(recurrentConfExclude.eventId, 0);
                    if (queryrecConfRm != null && queryrecConfRm.isSuccessFul()) {
                        recConf = (Conference) queryrecConfRm.body;
                    }
                }
            }

            // When the recurrence changed, conferences linked to this one by parent event id are
            // cancelled.
            if (conference.isChangedCycleRole()) {
                AppFactory.getConferenceDAO().cancelConfByParentEventId(conference.eventID);
            }

            // Only the app user's own conferences, shareUserId <= 0, are written to the device
            // calendar.
            if (rm != null && rm.isSuccessFul() && shareUserId <= 0) {
                List<Conference> conferenceList = new ArrayList<Conference>();
                conferenceList.add(conference);
                if (recConf != null) {
                    conferenceList.add(recConf);
                }
                CalendarUtil.syncWriteOrDeleteCalendar(conferenceList, false);
            }
        }

        return rm;
    }

    /**
     * An empty or null list succeeds with code 0 without touching the database; otherwise the list
     * is saved and, for the own account, mirrored to the device calendar.
     */
    public ReturnMessage saveOrUpdateConferenceList(int shareUserId, List<Conference> conferenceList) {
        LogUtil.i(TAG, "saveOrUpdateConferenceList enter");
        ReturnMessage saveRm;
        if (VerifyUtil.isNullOrEmpty(conferenceList)) {
            saveRm = new ReturnMessage(0);
        } else {
            saveRm = AppFactory.getConferenceDAO().saveOrUpdateConferenceList(conferenceList);
            if (saveRm != null && saveRm.isSuccessFul() && shareUserId <= 0) {
                CalendarUtil.syncWriteOrDeleteCalendar(conferenceList);
            }
        }
        return saveRm;
    }

    /**
     * load all recurrent conference from server
     *
     * @param shareUserId
     * @return
     */
    public ReturnMessage loadAllRecurrenceConf(int shareUserId) {
        // Loads every recurrent conference of the user at most once, guarded by an 'r' stamp above
        // zero. The stamp is written only after a successful response and save, including an empty
        // list, so a failure retries on the next call.
        LogUtil.i(TAG, " loadAllRecurrenceConf-> shareUserId= %d", shareUserId);

        int realUserId = getRealUserId(shareUserId);
        long actionTime = AppFactory.getTimestampDAO().queryMax('r', realUserId);
        ReturnMessage rm = new ReturnMessage();
        if (actionTime > 0) {
            LogUtil.i(TAG, " loadAllRecurrenceConf-> actionTime= %d.already loaded.return", actionTime);
            rm.errorCode = 0;
        } else {

            rm = UCConfClient.getInstance().getAllRecurrenceConf(shareUserId, 0, 0);
            if (rm != null && rm.isSuccessFul() && rm.body != null) {
                List<Conference> conferenceList = (List<Conference>) rm.body;
                if (!VerifyUtil.isNullOrEmpty(conferenceList)) {
                    // Saved straight through the DAO, so no device calendar sync happens here.
                    rm = AppFactory.getConferenceDAO().saveOrUpdateConferenceList(conferenceList);
                }

                if (rm != null && rm.isSuccessFul()) {
                    AppFactory.getTimestampDAO().insertOrUpdate('r', realUserId, System.currentTimeMillis());
                }
            } else {
                LogUtil.e(TAG, "loadAllRecurrenceConf-> failed");
            }
        }
        return rm;
    }

    /**
     * The conference must be non-null, since its fields are read first. A single occurrence of a
     * recurrent conference, oriStartTime > 0, is only recorded as an exclusion and the calendar is
     * left as is. Otherwise the whole event is cancelled, removed from the device calendar for the
     * own account, and for a series its child conferences are cancelled too.
     */
    public ReturnMessage cancelConf(int shareUserId, Conference conference) {
        ReturnMessage rm = new ReturnMessage();
        if (conference.isRecurrent && conference.oriStartTime > 0) {
            RecurrentConfExclude recurrentConfExclude = new RecurrentConfExclude(conference.eventID, conference.oriStartTime);
            rm = AppFactory.getConferenceDAO().saveRecurrentConfExcept(recurrentConfExclude);
        } else {
            rm = AppFactory.getConferenceDAO().cancelConf(conference.eventID);
            if (rm != null && rm.isSuccessFul() && shareUserId <= 0) {
                CalendarUtil.syncDeleteCalendar(conference);
            }

            if (conference.isRecurrent) {
                AppFactory.getConferenceDAO().cancelConfByParentEventId(conference.eventID);
            }
        }

        return rm;
    }

    /**
     * Runs the per-user load one user after another on the calling thread. The app user's own id
     * is turned into 0 so it is handled as the own account; getRealUserId maps 0 back to the same
     * user, so both share one 'r' stamp.
     */
    public void loadAllRecurrenceConf(List<Contacter> shareUserList) {
        if (!VerifyUtil.isNullOrEmpty(shareUserList)) {
            for (Contacter shareUser : shareUserList) {
                int shareUserId = shareUser.userID;
                if (shareUserId == MyApplication.getInstance().getAppUserId()) {
                    shareUserId = 0;
                }
                getInstance().loadAllRecurrenceConf(shareUserId);
            }
        }
    }
}
