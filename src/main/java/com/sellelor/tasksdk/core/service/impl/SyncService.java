/*
 * Runs three kinds of background sync: uploading local changes, downloading from the server, and
 * uploading messages. It also starts them in reaction to local data events. The public sync
 * methods set a busy flag for their kind and queue a SyncTask on a single-thread executor, so
 * syncs run one at a time in the order queued. Each task calls the matching sync service on the
 * worker thread and reports through the SyncEventListener from onPostExecute, where it also clears
 * its flag. Once registerEvent has hooked this object to the factory's listeners, each successful
 * local change with a non-negative call id requests an upload or a message sync.
 */
package com.sellelor.tasksdk.core.service.impl;

import android.os.AsyncTask;

import com.sellelor.base.util.TimerUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Attach;
import com.sellelor.tasksdk.core.entity.BatchReturnValue;
import com.sellelor.tasksdk.core.entity.CopyOperateReturnValue;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.entity.ILocal;
import com.sellelor.tasksdk.core.entity.InboxRule;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.MfMemRelation;
import com.sellelor.tasksdk.core.entity.Notify;
import com.sellelor.tasksdk.core.entity.SubTask;
import com.sellelor.tasksdk.core.entity.Tag;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.TaskRelevance;
import com.sellelor.tasksdk.core.entity.TaskRelevanceInfoEntity;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.entity.UserSetting;
import com.sellelor.tasksdk.core.event.AttachEvent;
import com.sellelor.tasksdk.core.event.AttentionEvent;
import com.sellelor.tasksdk.core.event.FolderEvent;
import com.sellelor.tasksdk.core.event.InboxRuleEvent;
import com.sellelor.tasksdk.core.event.ManifestEvent;
import com.sellelor.tasksdk.core.event.MemberEvent;
import com.sellelor.tasksdk.core.event.NotifyEvent;
import com.sellelor.tasksdk.core.event.SubTaskEvent;
import com.sellelor.tasksdk.core.event.TaskEvent;
import com.sellelor.tasksdk.core.event.TaskRelevanceEvent;
import com.sellelor.tasksdk.core.event.UserEvent;
import com.sellelor.tasksdk.core.event.listener.SyncEventListener;
import com.sellelor.tasksdk.core.service.ISyncService;
import com.sellelor.tasksdk.util.SyncUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 同步相关接口
 */
public class SyncService implements ISyncService, FolderEvent.IFolderEvent, ManifestEvent.IManifestEvent, TaskEvent.ITaskEvent,
        SubTaskEvent.ISubTaskEvent, AttachEvent.IAttachEvent, NotifyEvent.INotifySendEvent, NotifyEvent.INotifyUpdateEvent,
        MemberEvent.IMemTopEvent, AttentionEvent.IAttentionUpdateEvent, TaskRelevanceEvent.ITaskRelevanceEvent, UserEvent.IUpdateSettingEvent,
        InboxRuleEvent.IInboxRuleEvent{
    /**
     * Action codes decide what a SyncTask does in doInBackground and onPostExecute; SYNC_DOWN,
     * SYNC_UP and SYNC_UP_MSG have busy flags, SYNC_DOWN_SPECIAL has none.
     */
    private static final int ACTION_SYNC_DOWN = 1;
    private static final int ACTION_SYNC_UP = 2;
    private static final int ACTION_SYNC_DOWN_SPECIAL = 3;
    private static final int ACTION_SYNC_UP_MSG = 4;

    private static final String TAG = SyncService.class.getSimpleName();
    /**
     * Single thread, so a download queued right after an upload waits for the upload to finish
     * instead of running alongside it.
     */
    private Executor mExecutor;
    private SyncEventListener syncListener;
    /**
     * Busy flags are set in executeTask on the calling thread, before the task starts, and cleared
     * in SyncTask.onPostExecute; the two "again" flags record requests that arrived while the
     * matching sync was busy.
     */
    private boolean isSyncingUp, isSyncingDown, isSyncingMsg, needSyncUpAgain, needSyncMsgAgain;
    /**
     * Static, so call ids count up across every SyncService instance; each started request takes
     * the current value, and the counter then moves up by one.
     */
    private static int mCallId;
    /**
     * Guards registerEvent so that repeated calls register this object with the listeners only
     * once.
     */
    private boolean isRegisted;

    public SyncService(SyncEventListener syncListener){
        mExecutor = Executors.newSingleThreadExecutor();
        this.syncListener = syncListener;
    }

    /**
     * 注册需要监听的事件
     */
    public void registerEvent(){
        if(!isRegisted){
            ServiceFactory.instance().getMfListener().registerEvent(this);
            ServiceFactory.instance().getFolderListener().registerEvent(this);
            ServiceFactory.instance().getTaskListener().registerEvent(this);
            ServiceFactory.instance().getNotifyListener().registerEvent(this);
            ServiceFactory.instance().getSubtaskListener().registerEvent(this);
            ServiceFactory.instance().getAttachListener().registerEvent(this);
            ServiceFactory.instance().getMemberListener().registerEvent(this);
            ServiceFactory.instance().getAttenListener().registerEvent(this);
            ServiceFactory.instance().getInboxRuleListener().registerEvent(this);
            ServiceFactory.instance().getUserListener().registerEvent(this);
            isRegisted = true;
        }
    }

    @Override
    public boolean isSyncDown() {
        // Reflects only full downloads; a running special download leaves this false.
        return isSyncingDown;
    }

    @Override
    public int syncDown(){
        // With no download running, the task takes the current id and the counter advances: with
        // the counter at 7, the task runs as call 7, 7 is returned and the counter becomes 8.
        // While a download runs, nothing is queued, and the counter value (8 here) is returned
        // unchanged, the same value the next started sync will take.
        int curCallId;
        if (!isSyncingDown) {
            executeTask(mCallId, ACTION_SYNC_DOWN);
            curCallId = mCallId++;
        } else {
            curCallId = mCallId;
        }
        return curCallId;
    }

    /**
     * Same id rule as syncDown. A request made while an upload runs is not queued; it sets
     * needSyncUpAgain, and the upload runs again once the running one ends.
     */
    @Override
    public int syncUp() {
        int curCallId;
        if (!isSyncingUp) {
            // Cleared before starting, so a request noted during an earlier run does not cause one
            // more run after this one.
            needSyncUpAgain = false;
            executeTask(mCallId, ACTION_SYNC_UP);
            curCallId = mCallId++;
        } else {
            needSyncUpAgain = true;
            curCallId = mCallId;
        }
        return curCallId;
    }

    @Override
    public int syncMsgUp() {
        // Same id rule as syncDown; a request made while a message sync runs sets needSyncMsgAgain
        // instead of queuing a task.
        int curCallId;
        if (!isSyncingMsg) {
            needSyncMsgAgain = false;
            executeTask(mCallId, ACTION_SYNC_UP_MSG);
            curCallId = mCallId++;
        } else {
            needSyncMsgAgain = true;
            curCallId = mCallId;
        }
        return curCallId;
    }

    @Override
    public int syncUpAndDown() {
        int curCallId;
        // Queues nothing and returns the current id only when all three kinds are busy; otherwise
        // each idle kind is queued, and each busy upload or message kind gets its "again" flag.
        if (isSyncingUp && isSyncingDown && isSyncingMsg) {
            curCallId = mCallId;
        } else {
            // Queued in the order download, upload, message, and the single-thread executor runs
            // them in exactly that order.
            if (!isSyncingDown) {
                executeTask(mCallId, ACTION_SYNC_DOWN);
            }
            if (!isSyncingUp) {
                needSyncUpAgain = false;
                executeTask(mCallId, ACTION_SYNC_UP);
            } else {
                // A busy upload is only flagged, so it runs again once the current upload ends.
                needSyncUpAgain = true;
            }

            if (!isSyncingMsg) {
                needSyncMsgAgain = false;
                executeTask(mCallId, ACTION_SYNC_UP_MSG);
            } else {
                needSyncMsgAgain = true;
            }
            // All tasks queued by one call share a single id, and the counter advances once: with
            // the counter at 3, the download busy and the other two idle, the upload and message
            // tasks both run as call 3, 3 is returned and the counter becomes 4.
            curCallId = mCallId++;
        }
        return curCallId;
    }

    /**
     * Always queues a task, even while other syncs run, and sets no busy flag, so several special
     * downloads can wait on the executor at once; the array reaches doInBackground as params[0].
     */
    @Override
    public int syncDownSpecial(byte[] dataTypeContainer){
        executeTask(mCallId, ACTION_SYNC_DOWN_SPECIAL, (Object)dataTypeContainer);
        return mCallId++;
    }

    /**
     * Setting the flag before queuing means a second request right after this one already sees the
     * sync as busy, even though the task has not started yet.
     */
    private void executeTask(int callId, int action, Object... params) {
        if (action == ACTION_SYNC_UP) {
            isSyncingUp = true;
        }
        if (action == ACTION_SYNC_DOWN) {
            isSyncingDown = true;
        }
        if (action == ACTION_SYNC_UP_MSG) {
            isSyncingMsg = true;
        }

        // executeOnExecutor with mExecutor, not plain execute, keeps every SyncTask on this
        // service's own worker thread, in submission order.
        SyncTask task = new SyncTask(callId, action);
        task.executeOnExecutor(mExecutor, params);
    }

    /**
     * One-shot task carrying the call id and action of one request. doInBackground runs on the
     * executor thread, onPreExecute on the thread that starts the task, and onPostExecute on the
     * main thread, where flags are cleared and results reported.
     */
    private class SyncTask extends AsyncTask<Object, Void, ReturnData> {
        private int callId;
        private int action;
        private Object data;

        public SyncTask(int cId, int action) {
            this.callId = cId;
            this.action = action;
        }

        @Override
        protected ReturnData doInBackground(Object... params) {
            ReturnData rs = null;
            switch (action) {
                case ACTION_SYNC_UP:
                    rs = SyncUpService.instance().syncDataToServer();
                    break;
                case ACTION_SYNC_DOWN:
                    rs = SyncDownService.instance().syncDataFromServer();
                    break;
                case ACTION_SYNC_DOWN_SPECIAL:
                    // Only the special download reads params; every other action ignores them.
                    data = params[0];
                    rs = SyncDownService.instance().doSyncFromServer((byte[])params[0]);
                    break;
                case ACTION_SYNC_UP_MSG:
                    rs = SyncMsgService.instance().syncDataToServer();
                    break;
            }
            return rs;
        }

        @Override
        protected void onPostExecute(ReturnData result) {
            switch (action) {
                case ACTION_SYNC_UP:
                    // The flag is cleared before the listener call and before the re-run check, so
                    // the syncUp below finds the upload idle and queues a fresh task with a new
                    // call id, resetting needSyncUpAgain.
                    isSyncingUp = false;
                    syncListener.onSyncUp(callId, result);
                    if (needSyncUpAgain) {
                        syncUp();
                    }
                    break;
                case ACTION_SYNC_DOWN:
                    isSyncingDown = false;
                    syncListener.onSyncDown(callId, result);
                    // The sync schedule is cleared only after a download reports OK; a failed
                    // download leaves it as it was.
                    if(result.isOK()){
                        SyncUtil.clearSyncSchedule();
                    }
                    break;
                case ACTION_SYNC_DOWN_SPECIAL:
                    // Special downloads report through the same onSyncDown callback as full ones
                    // but touch no busy flag.
                    syncListener.onSyncDown(callId, result);
                    break;
                case ACTION_SYNC_UP_MSG:
                    // Clears the message busy flag before the listener sees the result.
                    isSyncingMsg = false;
                    syncListener.onSyncMsg(callId, result);
                    break;
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // The second argument is true only for a full download; special downloads, uploads and
            // message syncs all pass false.
            syncListener.onSyncStart(callId, action == ACTION_SYNC_DOWN);
            super.onPreExecute();
        }
    }

    /**
     * 事件监听回调
     */
    @Override
    public void onAttachCreate(int callId, ReturnData<Attach> rs) {
        // Each change callback follows this pattern: it acts only for a non-negative call id and
        // an OK result, then asks the sync service held by ServiceFactory for an upload.
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onAttachDelete(int callId, ReturnData<String> rs) {
        // Deletions go through syncUpDelay, so the upload starts only after that delay instead of
        // at once.
        if(callId >= 0 && rs.isOK()){
            syncUpDelay();
        }
    }

    /**
     * Query and load results change no local data, so handlers like this one start no sync.
     */
    @Override
    public void onAttachQuery(int callId, ReturnData<List<Attach>> rs) {
    }

    @Override
    public void onAttachUndoDelete(int callId, ReturnData<Attach> rs) {
    }

    @Override
    public void onAttachUpdate(int callId, ReturnData<Attach> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onNotifyContentUpdate(int callId, ReturnData<Notify> rs) {
        // Notify changes use the message channel, syncMsgUp, not the data upload.
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncMsgUp();
        }
    }

    @Override
    public void onNotifyStateUpdate(int callId, ReturnData<Notify> rs) {
    }

    /**
     * Folder create, delete, rename and reorder each trigger an immediate upload.
     */
    @Override
    public void onFolderCreate(int callId, ReturnData<Object> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onFolderDelete(int callId, ReturnData<String> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onFolderQuery(int callId, ReturnData<List<Folder>> rs) {
    }

    @Override
    public void onFolderNameUpdate(int callId, ReturnData<UpdateReturnValue> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onFolderOrderUpdate(int callId, ReturnData<UpdateReturnValue> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onMFMembersLoad(int callId, ReturnData<List<Member>> result) {

    }

    @Override
    public void onFolderManifestOrderUpdate(int callId, ReturnData<List<Manifest>> rs) {
        if (callId >= 0 && rs.isOK()) {
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onSingleFolderQuery(int callId, ReturnData<Folder> result) {

    }

    /**
     * Completing a subtask uses the delayed upload, while onSubTaskUndoComplete uploads at once.
     */
    @Override
    public void onSubTaskComplete(int callId, ReturnData<UpdateReturnValue> rs) {
        if(callId >= 0 && rs.isOK()){
            syncUpDelay();
        }
    }

    @Override
    public void onSubTaskCreate(int callId, ReturnData<SubTask> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onSubTaskDelete(int callId, ReturnData<String> rs) {
        if(callId >= 0 && rs.isOK()){
            syncUpDelay();
        }
    }

    @Override
    public void onSubTaskQuery(int callId, ReturnData<List<SubTask>> rs) {
    }

    @Override
    public void onSubTaskUndoComplete(int callId, ReturnData<String> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onSubTaskUpdate(int callId, ReturnData<UpdateReturnValue> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onSubTaskUpdatePro(int callId, ReturnData<UpdateReturnValue> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onTagQueryResult(int callId, ReturnData<List<Tag>> rs) {

    }

    /**
     * Batch, tag and copy operations on tasks each trigger an immediate upload after an OK result.
     */
    @Override
    public void onTaskBatchOperate(int callId, ReturnData<BatchReturnValue> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onTaskTag(int callId, ReturnData<Integer> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onTaskCopyOperate(int callId, ReturnData<CopyOperateReturnValue> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onTaskCreate(int callId, ReturnData<Task> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onTaskDelete(int callId, ReturnData<String> rs) {
        if(callId >= 0 && rs.isOK()){
            syncUpDelay();
        }
    }

    /**
     * Archive and undo-archive both use the delayed upload, as task deletion does.
     */
    @Override
    public void onTaskArchive(int callId, ReturnData<String> rs) {
        if(callId >= 0 && rs.isOK()){
            syncUpDelay();
        }
    }

    @Override
    public void onTaskUndoArchive(int callId, ReturnData<Task> rs) {
        if(callId >= 0 && rs.isOK()){
            syncUpDelay();
        }
    }

    @Override
    public void onTaskInfo(int callId, ReturnData<Task> rs) {

    }

    /**
     * Task relevance callbacks start no sync of any kind.
     */
    @Override
    public void onTaskRelevanceCreate(int callId, ReturnData<TaskRelevance> rs) {

    }

    @Override
    public void onTaskRelevanceDelete(int callId, ReturnData<String> rs) {

    }

    @Override
    public void onTaskRelevanceQuery(int callId, ReturnData<List<TaskRelevance>> rs) {

    }

    @Override
    public void onTaskRelevanceInfo(int callId, ReturnData<TaskRelevanceInfoEntity> rs) {

    }

    @Override
    public void onTaskUndoDelete(int callId, ReturnData<Task> rs) {

    }

    @Override
    public void onTaskMoveDelete(int callId, ReturnData<Task> rs) {

    }

    @Override
    public void onTaskUpdate(int callId, ReturnData<UpdateReturnValue> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onTaskUndoComplete(int callId, ReturnData<Task> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onMainListLoad(int callId, ReturnData<List<ILocal>> rs) {

    }

    /**
     * Manifest create and delete, and the member and property updates below, all trigger an
     * immediate upload.
     */
    @Override
    public void onManifestCreate(int callId, ReturnData<Manifest> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onManifestDelete(int callId, ReturnData<String> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onMfListLoad(int callId, ReturnData<List<ILocal>> result) {

    }

    @Override
    public void onManifestLoad(int callId, ReturnData<Manifest> result) {

    }

    @Override
    public void onManifestListManagerLoad(int callId, ReturnData<List<Member>> result) {

    }

    @Override
    public void onMfMemAdd(int callId, ReturnData<UpdateReturnValue<long[]>> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onMfMemDel(int callId, ReturnData<MfMemRelation> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onMfMemQuit(int callId, ReturnData<MfMemRelation> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onMfPropUpdate(int callId, ReturnData<UpdateReturnValue> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onMfUpdateFolder(int callId, ReturnData<UpdateReturnValue> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onMfUpdateOrder(int callId, ReturnData<UpdateReturnValue> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onMfUpdateDisturb(int callId, ReturnData<UpdateReturnValue> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onMfUpdate(int callId, ReturnData<Manifest> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    /**
     * onMemTopAdd and onMemTopDel trigger an upload; onMemTopLoad does not.
     */
    @Override
    public void onMemTopAdd(int callId, ReturnData<Long> result) {
        if(callId >= 0 && result.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onMemTopDel(int callId, ReturnData<Long> result) {
        if(callId >= 0 && result.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onMemTopLoad(int callId, ReturnData<Map<Long, Boolean>> result) {

    }

    /**
     * Takes a raw ReturnData; only isOK is read, so the payload type does not matter here.
     */
    @Override
    public void onAttenMemUpdateEvent(int callId, ReturnData result) {
        if (callId >= 0 && result.isOK()) {
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onNotifyCreate(int callId, ReturnData<Notify> rs) {
        // Besides the usual checks, the created Notify must report needSync; rs.getData() is only
        // read once isOK has passed, since && stops at the first false test.
        if(callId >= 0 && rs.isOK() && rs.getData().needSync()){
            ServiceFactory.instance().getSyncService().syncMsgUp();
        }
    }

    @Override
    public void onNotifySend(int callId, ReturnData<Notify> rs) {
    }

    /**
     * User setting changes upload through the same data channel as task changes.
     */
    @Override
    public void onUpdateSettingReturn(int callId, ReturnData<UserSetting> result) {
        if(callId >= 0 && result.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    /**
     * Inbox rule create, delete and update each trigger an upload; onInboxRuleGet does not.
     */
    @Override
    public void onInboxRuleCreate(int callId, ReturnData<InboxRule> rs) {
        if(callId >= 0 && rs.isOK()){
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onInboxRuleDelete(int callId, ReturnData<String> rs) {
        if (callId >= 0 && rs.isOK()) {
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onInboxRuleUpdate(int callId, ReturnData<InboxRule> rs) {
        if (callId >= 0 && rs.isOK()) {
            ServiceFactory.instance().getSyncService().syncUp();
        }
    }

    @Override
    public void onInboxRuleGet(int callId, ReturnData<List<InboxRule>> rs) {

    }

    @Override
    public void onCanShowConf(int callId, ReturnData<Boolean> result) {

    }

    /**
     * Posts syncUp to the UI thread after a 5000 delay. Each call posts its own run; if an upload
     * is still going when a run fires, that syncUp sets needSyncUpAgain and the upload runs again
     * after it.
     */
    private void syncUpDelay(){
        // The Runnable runs on the UI thread, the same thread as onPostExecute, so this syncUp
        // reads the busy flags on the thread where they are cleared.
        TimerUtil.executeOnUI(new Runnable() {
            @Override
            public void run() {
                ServiceFactory.instance().getSyncService().syncUp();
            }
        }, 5000);
    }
}
