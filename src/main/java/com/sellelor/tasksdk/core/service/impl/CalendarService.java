/*
 * Fetches a task's calendar events in the background and reports the result to a
 * CalendarEventListener under a call id. queryEventList passes its nine arguments to executeTask,
 * which starts a LoadTask on the shared thread pool. doInBackground unpacks those arguments into
 * nQueryTaskEvents, which resolves the task uid to an internal id and asks CalendarRestAPI for the
 * event list. onPostExecute passes the ReturnData to onCalendarQueryEvent.
 */
package com.sellelor.tasksdk.core.service.impl;

import android.os.AsyncTask;

import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.conn.CalendarRestAPI;
import com.sellelor.tasksdk.core.entity.EventBean;
import com.sellelor.tasksdk.core.event.listener.CalendarEventListener;
import com.sellelor.tasksdk.core.service.ICalendarService;
import com.sellelor.tasksdk.util.DBUtil;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * 任务事件日历-日程
 */
public class CalendarService implements ICalendarService {
    private static final String TAG = CalendarService.class.getSimpleName();
    private Executor mExecutor;
    /**
     * Static counter, so call ids are shared across all instances. Each request uses the current
     * value and then advances it.
     */
    private static int mCallId = 0;
    private static final int ACTION_QUERY_TASK_EVENTS = 1; // 查询任务项的日程

    private CalendarEventListener mListener;

    /**
     * Calendar事件监听
     */
    public CalendarService(CalendarEventListener listener) {
        mListener = listener;
        // LoadTask instances are started on this shared pool through executeOnExecutor.
        mExecutor = ThreadUtil.COMMON_THREAD_POOL;
    }

    @Override
    public int queryEventList(String taskUid, long startTime, long endTime, int count, long nextEventId, boolean orderByEventId,
                              boolean assignFilter, long linkId, boolean queryTotalCount)
    {
        executeTask(mCallId, ACTION_QUERY_TASK_EVENTS, taskUid, startTime, endTime, count, nextEventId, orderByEventId,
                assignFilter, linkId, queryTotalCount);
        // The returned id equals the callId later passed to onCalendarQueryEvent, because the
        // post-increment yields the old value.
        return mCallId++;
    }

    /**
     * execute async task
     *
     * @param action Int, 任务类型
     * @param args   Object, 任务参数，列表类型
     */
    private void executeTask(int callId, int action, Object... args) {
        new LoadTask(callId, action).executeOnExecutor(mExecutor, args);
    }

    private ReturnData<List<EventBean>> nQueryTaskEvents(String taskUid, long startTime, long endTime,
                                                         int count, long nextEventId, boolean orderByEventId,
                                                         boolean assignFilter, long linkId, boolean queryTotalCount)
    {
        ReturnData<List<EventBean>> rs = new ReturnData<>();

        // 转换内部ID
        long internalId = DBUtil.getInternalId(taskUid, (byte) 5);
        if (internalId <= 0) {
            rs.setCode(607);
        } else {
            // The REST result replaces rs entirely, including its code and its event list.
            rs = CalendarRestAPI.instance().requestEventList(internalId, startTime, endTime, count, nextEventId, orderByEventId,
                    assignFilter, linkId, queryTotalCount);
        }
        return rs;
    }


    private class LoadTask extends AsyncTask<Object, Void, ReturnData> {
        private int callId;
        private int action;

        // 参数 通过构造方法传入
        public LoadTask(int callId, int action) {
            this.callId = callId;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ReturnData rs) {
            switch (action) {
                case ACTION_QUERY_TASK_EVENTS:
                    // This callback runs on the main thread under AsyncTask.
                    mListener.onCalendarQueryEvent(callId, rs);
                    break;
                default:
                    break;
            }

            super.onPostExecute(rs);
        }

        @Override
        protected ReturnData doInBackground(Object... params) {
            ReturnData rs;
            switch (action) {
                case ACTION_QUERY_TASK_EVENTS:
                    // The casts must follow the argument order of queryEventList, where the
                    // primitives were autoboxed. For example, params[3] is an Integer that is
                    // unboxed by the int cast.
                    rs = nQueryTaskEvents((String) params[0], (Long) params[1], (Long) params[2],
                            (int) params[3], (Long) params[4], (boolean) params[5], (boolean) params[6],
                            (Long) params[7], (boolean) params[8]);
                    break;
                default:
                    LogUtil.w(TAG, "unknown action: %d", action);
                    // 若操作任务不属于事件监听处理的操作
                    rs = new ReturnData(-1); // 默认：0xFFFFFFFF
                    break;
            }

            return rs;
        }
    }
}
