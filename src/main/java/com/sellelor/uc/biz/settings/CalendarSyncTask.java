/*
 * Runs one calendar-sync operation off the main thread, chosen by the action string passed as the
 * first execute argument. It uses whichever of context, account id, start time or conference the
 * chosen constructor supplied. Most actions hand off to CalendarUtil or the conference REST
 * client. The create action also checks the server for an event with the same externalId, creates
 * the conference, records the sync mapping, and clears the in-progress mapping on each of its
 * return paths. onPreExecute can show a progress dialog; onPostExecute dismisses it and passes the
 * ReturnMessage to the listener.
 */
package com.sellelor.uc.biz.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.CalendarUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferenceMgrImpl;
import com.sellelor.uc.rest.conf.UCConfClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <ul>
 * <strong>Description</strong>
 * <li>用于在后台执行 会议 同步任务的异步任务</li>
 * </ul>
 * 
 */
public class CalendarSyncTask extends AsyncTask<String, Void, ReturnMessage>
{
    private static final String TAG = "CalendarSyncTask";

    /**
     * Receives on the main thread whatever doInBackground returned, which may be null because only
     * some actions set a result.
     */
    public interface IOnCalendarTask
    {
        void onResult(ReturnMessage result);
    }

    private IOnCalendarTask listener;

    /**
     * Keys compared against params[0]; a key matching none of them does nothing and yields a null
     * result.
     */
    public static String ON_BIND_ACTION = "on_bind_action";
    public static String ON_UNBIND_ACTION = "on_unbind_action";
    public static String CREATE_CONF_BY_SYNC_ACTION = "create_conf_by_sync_action";
    public static String UPDATE_CONF_BY_SYNC_ACTION = "update_conf_by_sync_action";
    public static String CANCEL_CREATE_CONF_BY_SYNC_ACTION = "cancel_create_conf_by_sync_action";
    public static String GET_CONF_SYNC_INFO = "get_conf_sync_info";
    public static String ON_SYNC_STATE_CHANGED = "on_sync_state_changed";
    public static String TRIGGER_GNET_CONF_SYNC = "trigger_gnet_conf_sync";
    public static String CHECK_BIND_STATE = "check_bind_state";

    private Dialog pDialog;
    private Context context;

    /**
     * Only the two Context constructors set this; when it is true, context must be non-null
     * because onPreExecute reads a string from it.
     */
    private boolean needDialog;

    private String action;

    // parms
    private long lastBindAccountId = 0;
    /**
     * Passed to CalendarUtil.syncWithExchange by the TRIGGER_GNET_CONF_SYNC action.
     */
    private long startTime;

    Conference conference;

    public CalendarSyncTask()
    {

    }

    /**
     * For ON_UNBIND_ACTION, which passes this id to CalendarUtil.onCalendarUnBind; the other
     * constructors leave it at 0.
     */
    public CalendarSyncTask(long accountId)
    {
        this.lastBindAccountId = accountId;
    }

    public CalendarSyncTask(long time, boolean isSyncPeriod)
    {
        this.startTime = time;
    }

    public CalendarSyncTask(Context context)
    {
        this.context = context;
        this.needDialog = false;
    }

    public CalendarSyncTask(Context context, boolean needDialog)
    {
        this.context = context;
        this.needDialog = needDialog;
    }

    /**
     * For the conference actions; create, update and cancel read conference without a null check,
     * and only GET_CONF_SYNC_INFO tests it.
     */
    public CalendarSyncTask(Conference conference)
    {
        this.conference = conference;
    }

    /**
     * Same as the conference-only constructor, and also registers the listener that onPostExecute
     * calls.
     */
    public CalendarSyncTask(Conference conference, IOnCalendarTask listener)
    {
        this.conference = conference;
        this.listener = listener;
    }

    /**
     * params must hold at least the action key; calling execute with no arguments makes params[0]
     * throw.
     */
    @Override
    protected ReturnMessage doInBackground(String... params)
    {
        ReturnMessage result = null;

        // 获取当前登录用户信息
        UserInfo user = MyApplication.getInstance().getUserInfo();

        // 获取当前操作
        action = params[0];

        LogUtil.i(TAG, " doInBackground-> action=%s", action);

        if (ON_BIND_ACTION.equals(action))
        {
            CalendarUtil.onCalendarBind();
        }
        else if (ON_UNBIND_ACTION.equals(action))
        {
            CalendarUtil.onCalendarUnBind(lastBindAccountId);
        }
        else if (CREATE_CONF_BY_SYNC_ACTION.equals(action))
        {
            LogUtil.i(TAG, "doInBackground-> conference = " + conference.printSimpleConfInfo());

            // A non-null sync entry for this externalId ends the action after dropping the
            // in-progress marker, with no server call and a null result.
            if (null != CalendarUtil.getCalendarEventSyncInfoMap(conference.externalId))
            {
                // 表示conference 之前已经存过externalIds，立刻清除掉正在新建中的mapping
                CalendarUtil.removeCalendarSyncingMap(conference.externalId);
            }
            else
            {
                JSONArray exisitConfs = null;
                // A conference with an empty externalId skips the server lookup and goes straight
                // to creation.
                if (!conference.isEmptyExternalId())
                {
                    /**
                     * 新建会议前，先查询服务器对应externalId是否存在，防止重复新建会议
                     */
                    result = UCConfClient.getInstance().requestGetEventsByExternalIds(
                            new String[] {conference.externalId});

                    // A failed lookup aborts with a null result instead of creating the
                    // conference.
                    if (result.isSuccessFul())
                        exisitConfs = (JSONArray) result.body;
                    else
                    {
                        // 接口异常，需要立刻清除掉正在新建中的mapping
                        CalendarUtil.removeCalendarSyncingMap(conference.externalId);
                        return null;
                    }
                }

                // Only the first returned event is examined.
                if (exisitConfs != null && exisitConfs.length() > 0)
                {
                    LogUtil.i(TAG, " doInBackground-> already exist in server.getConfDetail");
                    JSONObject json_conf;
                    // 返回数据不为空，并且长度大于0，表示系统已存在数据
                    long eventId = 0l;
                    try
                    {
                        json_conf = (JSONObject) exisitConfs.get(0);
                        if (null != json_conf)
                        {
                            // eventId arrives as a string; a missing key or bad number is caught
                            // below and leaves eventId at 0, which aborts the action.
                            eventId = Long.valueOf(json_conf.getString("eventId"));
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        LogUtil.e(TAG, " doInBackground->jsonException!");

                    }

                    if (eventId <= 0)
                    {
                        CalendarUtil.removeCalendarSyncingMap(conference.externalId);
                        return null;
                    }
                    else
                    {
                        // Loads the existing event. If it loads and its confState is anything but
                        // 5, the action stops. A failed load or state 5 falls through to creating
                        // a new conference. Example: confState 2 stops here, while confState 5
                        // creates anew.
                        result = ConferenceMgrImpl.getInstance().getConf(eventId, 0, null);
                        if (result.isSuccessFul() && result.body != null)
                        {
                            Conference temConf = (Conference) result.body;
                            // 服务器上已存在且状态不为5的会议，不再重复创建
                            if (5 != temConf.confState)
                            {
                                CalendarUtil.removeCalendarSyncingMap(conference.externalId);
                                return null;
                            }
                        }
                    }
                }
                /** 进行会议的创建，结束后清除掉正在新建中的mapping */
                Conference orignalConf = (Conference) conference.clone();
                // The clone taken just before keeps the pre-create externalId, eventSource and
                // eventID that the mapping below is built from.
                result = UCConfClient.getInstance().requestCreateConf(0, conference);
                if (result.isSuccessFul() && result.body != null)
                {
                    Conference newConf = (Conference) result.body;
                    // The hoster fields are set on the submitted conference object, not on the
                    // newConf returned by the request.
                    conference.hosterID = user.userID;
                    conference.hosterName = user.realName;
                    // 保存成功之后，上传同步信息
                    result = UCConfClient.getInstance().requestSetExchangeSyncInfo(newConf.eventID,
                            orignalConf.externalId);
                    // 保存成功，加入到calendarEventSyncInfoMap管理列表中
                    if (result.isSuccessFul())
                    {
                        // Stores the returned eventID as eventId and the original eventID as
                        // localEventId, keyed by externalId; if the sync-info upload fails, no
                        // mapping is added.
                        CalendarEventSyncInfo newCalendarSyncInfo = new CalendarEventSyncInfo(orignalConf.eventSource,
                                System.currentTimeMillis(), orignalConf.externalId, newConf.eventID,
                                orignalConf.eventID);
                        CalendarUtil.addToCalendarEventSyncInfoMap(orignalConf.externalId, newCalendarSyncInfo);
                    }
                    // Copies externalId onto the returned conference whether or not the upload
                    // succeeded. From here on, the task's result is the upload's ReturnMessage
                    // rather than the create's; if the create failed, the result stays the
                    // create's.
                    newConf.externalId = orignalConf.externalId;
                }
                // 会议创建结束后，清除掉正在新建中的mapping
                CalendarUtil.removeCalendarSyncingMap(orignalConf.externalId);
            }
        }
        else if (ON_SYNC_STATE_CHANGED.equals(action))
        {
            CalendarUtil.onSyncStateChange();
        }
        else if (GET_CONF_SYNC_INFO.equals(action))
        {
            // 如未绑定则不需要请求同步信息
            if (CalendarUtil.isBind() && conference != null)
                result = UCConfClient.getInstance().requestGetExchangeSyncInfo(
                        new long[] {conference.eventID});
        }
        else if (CANCEL_CREATE_CONF_BY_SYNC_ACTION.equals(action))
        {
            LogUtil.i(TAG, " doInBackground-> conference = " + conference.printSimpleConfInfo());
            result = UCConfClient.getInstance().cancelConference(0, conference.language, conference.language,
                    conference.startTime, conference.eventID);
            // 取消成功之后，对应在DB和map中删除对应记录
            if (result.isSuccessFul())
            {
                // Local cleanup runs only after the server confirms the cancellation: both the
                // sync mapping for the externalId and the stored conference row are removed.
                CalendarUtil.removeCalendarEventSyncInfoMap(conference.externalId);
                AppFactory.getConferenceDAO().delConference(conference.eventID);
            }
        }
        else if (UPDATE_CONF_BY_SYNC_ACTION.equals(action))
        {
            LogUtil.i(TAG, "doInBackground-> conference = " + conference.printSimpleConfInfo());
            // The update's ReturnMessage is returned as is; no local mapping changes.
            result = UCConfClient.getInstance().requestUpdateConf(0, conference, 0);
        }
        else if (TRIGGER_GNET_CONF_SYNC.equals(action))
        {
            LogUtil.i(TAG, "doInBackground-> time = " + startTime + "And timenow = " + System.currentTimeMillis());
            CalendarUtil.syncWithExchange(startTime);
        }
        else if (CHECK_BIND_STATE.equals(action))
        {
            // The refresh's return value is discarded and the task result stays null.
            AppFactory.getSettingsMgr().getAccountBindInfo();
        }

        // Null for the bind, unbind, state-change, trigger and check actions, for a sync-info
        // request when unbound or without a conference, and for early exits in the create action.
        return result;
    }

    @Override
    protected void onPreExecute()
    {
        // Runs on the main thread before doInBackground.
        if (needDialog)
        {
            this.pDialog = PromptUtil.showProgressMessage(context.getString(R.string.common_waiting_msg), context,
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the dialog only closes it; the background work keeps
                            // running and onPostExecute still runs.
                            if (pDialog != null)
                            {
                                pDialog.dismiss();
                                pDialog = null;
                            }
                        }
                    });
        }

        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ReturnMessage result)
    {
        super.onPostExecute(result);
        if (pDialog != null && pDialog.isShowing())
        {
            pDialog.dismiss();
        }

        // Called on success, failure and null results alike; a task cancelled through
        // AsyncTask.cancel goes to onCancelled instead and never reaches the listener.
        if (listener != null)
        {
            listener.onResult(result);
        }

        // Drops the context and dialog references so the finished task no longer keeps them
        // reachable.
        pDialog = null;
        context = null;
    }

    @Override
    protected void onCancelled()
    {
        // Clears the same references as onPostExecute but never calls the listener.
        LogUtil.i(TAG, "onCancelled->user has cancelled the upgrade task");
        if (pDialog != null && pDialog.isShowing())
        {
            pDialog.dismiss();
        }
        pDialog = null;
        context = null;
        super.onCancelled();
    }
}
