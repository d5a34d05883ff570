/*
 * Runs task operations in the background on a shared thread pool and reports each result to one
 * TaskEventListener. Each public method packs its arguments into a LoadTask and returns a call ID;
 * the same ID later reaches the listener callback chosen by the action code. The arguments are
 * often a ContentValues of column changes plus a return-value object. In the background, the
 * n-prefixed helpers read and write the local database through DBManager, parse tags from names,
 * add task and manifest members, and keep each manifest's complete_count in step. Completed tasks,
 * and tasks named by an internal ID, are fetched from the server and cached locally.
 */
package com.sellelor.tasksdk.core.service.impl;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.config.ServerConfig;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.conn.ConnectionProxy;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.data.TagDAO;
import com.sellelor.tasksdk.core.entity.BatchReturnValue;
import com.sellelor.tasksdk.core.entity.CopyOperateReturnValue;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.SubTask;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.entity.internal.AttachInternal;
import com.sellelor.tasksdk.core.entity.internal.ManifestInternal;
import com.sellelor.tasksdk.core.entity.internal.SubTaskInternal;
import com.sellelor.tasksdk.core.entity.internal.TagInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskRelevanceInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskSourceInternal;
import com.sellelor.tasksdk.core.event.listener.TaskEventListener;
import com.sellelor.tasksdk.core.service.ITaskService;
import com.sellelor.tasksdk.net.UCJSONRequest;
import com.sellelor.tasksdk.net.UCRequest;
import com.sellelor.tasksdk.util.DBUtil;
import com.sellelor.tasksdk.util.HttpUtil;
import com.sellelor.tasksdk.util.JacksonUtil;
import com.sellelor.tasksdk.util.SyncUtil;
import com.sellelor.tasksdk.util.TagUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskService implements ITaskService {
    private static final String TAG = TaskService.class.getSimpleName();
    /**
     * Static, so every TaskService instance shares it. Each public method passes the current value
     * to its LoadTask, returns that same value, then increments, so the returned ID matches the
     * one the listener later receives. Example: with mCallId at 7, getTaskInfo starts a LoadTask
     * with 7, returns 7 and leaves 8 for the next call.
     */
    private static int mCallId = 1; //调用ID
    /**
     * doInBackground of every LoadTask runs on this executor rather than on the caller's thread.
     */
    private Executor mExecutor = ThreadUtil.COMMON_THREAD_POOL;//线程池
    /**
     * Must be non-null: onPostExecute calls it for every known action, and nothing in this class
     * assigns it after the constructor.
     */
    private TaskEventListener mListener; //共用的一个监听对象

    public TaskService(TaskEventListener listener) {
        this.mListener = listener;
    }

    /**
     * 获取指定任务的详细信息
     *
     * @param taskUid 任务id
     * @return callId
     */
    @Override
    public int getTaskInfo(String taskUid) {
        // The background step picks the source by the form of taskUid. A string that
        // SyncUtil.isInternalId accepts is parsed to a long and fetched from the server; any other
        // string is looked up locally by uid.
        executeTask(mCallId, ACTION_TASK_INFO_QUERY, taskUid);
        return mCallId++;
    }

    /**
     * 新增一个任务
     *
     * @param task 待创建的任务
     * @return callId
     */
    @Override
    public int createTask(Task task) {
        // Saved locally with noSendMsg false. When the caller's Task has an empty mfId, that field
        // is filled with the uid of the manifest the DAO assigns.
        executeTask(mCallId, ACTION_TASK_CREATE, task);
        return mCallId++;
    }

    /**
     * 带来源的创建任务
     *
     * @param task       待创建的任务
     * @param sourceId   任务来源ID
     * @param sourceType 任务来源类型
     * @return callId
     */
    @Override
    public int createTaskWithSource(Task task, long sourceId, long sourceType) {
        // After the task is saved, a task-source row with this sourceId and sourceType is written;
        // the result still goes to onTaskCreate.
        executeTask(mCallId, ACTION_TASK_CREATE_WITH_SOURCE, task, sourceId, sourceType);
        return mCallId++;
    }

    /**
     * The source task's uid is turned into its internal ID in the background and recorded with
     * source type 5. That is the type nQueryTaskInfo checks against manifest membership before
     * showing the source name.
     */
    @Override
    public int createTaskWithSourceTask(Task task, String sourceTaskUid) {
        executeTask(mCallId, ACTION_TASK_CREATE_WITH_SOURCE_TASK, task, sourceTaskUid);
        return mCallId++;
    }

    /**
     * 删除一个任务
     *
     * @param taskId 任务id
     * @return callId
     */
    @Override
    public int deleteTask(String taskId) {
        // A task whose sourceType is non-zero has its task-source row removed first; if that
        // removal fails, the task itself is not deleted.
        executeTask(mCallId, ACTION_TASK_DELETE, taskId);
        return mCallId++;
    }

    /**
     * 查询任务标签列表
     *
     * @param keyword    查询关键词
     * @param page       分页页码
     * @param pageCount  分页数
     * @return callId
     */
    @Override
    public int queryTagList(String keyword, int page, int pageCount) {
        // page and pageCount are autoboxed into the params array and cast back to Integer in
        // doInBackground, so their order must match the casts there. The tag DAO's result goes to
        // onTagQueryResult unchanged.
        executeTask(mCallId, ACTION_TASK_TAG_QUERY, keyword, page, pageCount);
        return mCallId++;
    }

    /**
     * 撤消删除任务操作
     *
     * @param taskId 已删除的任务id
     * @return callId
     */
    @Override
    public int undoDeleteTask(String taskId) {
        // Clears is_deleted and answers with the reloaded task, with its manifest uid and name
        // filled in.
        executeTask(mCallId, ACTION_TASK_DELETE_UNDO, taskId);
        return mCallId++;
    }

    /**
     * 更新指定的名称
     *
     * @param taskId   任务id
     * @param taskName 新的名称
     * @return callId
     */
    @Override
    public int updateTaskName(String taskId, String taskName) {
        // Every single-task update builds the same pair. ContentValues holds the columns to write
        // plus action_type, and UpdateReturnValue carries the same action code, the uid and the
        // new value back to the caller. The two codes must agree because doInBackground and
        // nUpdateTask branch on returnVal.action, not on the ContentValues.
        ContentValues values = new ContentValues();
        values.put("task_name", taskName);
        values.put("action_type", (byte) 3);

        // Action 3 makes nUpdateTask parse tags out of the new name once the write succeeds.
        UpdateReturnValue returnVal = new UpdateReturnValue((byte) 3, taskId, taskName);
        executeTask(mCallId, ACTION_TASK_UPDATE, taskId, values, returnVal);
        return mCallId++;
    }

    /**
     * 以指定的标签对任务进行标记
     *
     * @param uidArray 任务ID数组
     * @param tagName  标签
     * @return callId
     */
    @Override
    public int batchTagTask(String[] uidArray, String tagName) {
        // In the background the tag text is prepended to each task name, and the listener gets the
        // number of tasks skipped for being too long. The array is one of two varargs here, so it
        // needs no Object cast.
        executeTask(mCallId, ACTION_TASK_BATCH_TAG, uidArray, tagName);
        return mCallId++;
    }

    /**
     * 更新执行人
     *
     * @param taskId     任务id
     * @param executorId 执行人id
     * @return callId
     */
    @Override
    public int updateExecutor(String taskId, long executorId) {
        // Once the write succeeds, action 11 makes nUpdateTask add a positive executorId as a
        // member of the task and of its manifest.
        ContentValues values = new ContentValues();
        values.put("executor_id", executorId);
        values.put("action_type", (byte) 11);

        // nUpdateTask reads this value back as a Long for action 11 and ignores null or
        // non-positive IDs.
        UpdateReturnValue returnVal = new UpdateReturnValue((byte) 11, taskId, executorId);
        executeTask(mCallId, ACTION_TASK_UPDATE, taskId, values, returnVal);
        return mCallId++;
    }

    /**
     * 更新截止信息
     *
     * @param taskId       任务id
     * @param deadlineTime 截止时间
     * @return callId
     */
    @Override
    public int updateDeadline(String taskId, long deadlineTime) {
        // Written straight into end_time through nUpdateTask; no follow-up branch exists for
        // action 5.
        ContentValues values = new ContentValues();
        values.put("end_time", deadlineTime);
        values.put("action_type", (byte) 5);

        UpdateReturnValue returnVal = new UpdateReturnValue((byte) 5, taskId, deadlineTime);
        executeTask(mCallId, ACTION_TASK_UPDATE, taskId, values, returnVal);
        return mCallId++;
    }

    /**
     * 更新任务详情
     *
     * @param taskId       所属任务id
     * @param taskDesc     新任务详情
     * @return callId
     */
    @Override
    public int updateTaskDesc(String taskId, String taskDesc) {
        // Action 4 has no follow-up branch in nUpdateTask, so only task_desc and action_type
        // change.
        ContentValues values = new ContentValues();
        values.put("task_desc", taskDesc);
        values.put("action_type", (byte) 4);

        UpdateReturnValue returnVal = new UpdateReturnValue((byte) 4, taskId, taskDesc);
        executeTask(mCallId, ACTION_TASK_UPDATE, taskId, values, returnVal);
        return mCallId++;
    }

    /**
     * 移动任务
     *
     * @param taskId 待移动的务id
     * @param mfUid  目标清单id
     * @return callId
     */
    @Override
    public int moveToMf(String taskId, String mfUid) {
        // mf_id holds the target manifest's uid here. Because the action is 6, doInBackground
        // sends this to nMoveToMf, which swaps the uid for the internal ID and moves complete
        // counts between manifests.
        ContentValues values = new ContentValues();
        values.put("mf_id", mfUid);
        values.put("action_type", (byte) 6);

        UpdateReturnValue returnVal = new UpdateReturnValue((byte) 6, taskId, mfUid);
        executeTask(mCallId, ACTION_TASK_UPDATE, taskId, values, returnVal);
        return mCallId++;
    }

    /**
     * 更新star标记
     *
     * @param taskId 任务id
     * @param isStar star标记
     * @return callId
     */
    @Override
    public int updateStar(String taskId, boolean isStar) {
        // Stored as a boolean in is_star; action 8 triggers nothing beyond the row update.
        ContentValues values = new ContentValues();
        values.put("is_star", isStar);
        values.put("action_type", (byte) 8);

        UpdateReturnValue returnVal = new UpdateReturnValue((byte) 8, taskId, isStar);
        executeTask(mCallId, ACTION_TASK_UPDATE, taskId, values, returnVal);
        return mCallId++;
    }

    /**
     * 完成任务
     *
     * @param taskId 任务id
     * @return callId
     */
    @Override
    public int completeTask(String taskId) {
        // The completer is the cached current user. The time is taken now, on the calling thread,
        // not when the background write runs.
        ContentValues values = new ContentValues();
        values.put("is_complete", true);
        values.put("complete_uid", CacheManager.instance().getUserId());
        values.put("complete_time", DateUtil.getCurrentTimeMillis());
        values.put("action_type", (byte) 9);

        // On success nUpdateTask copies complete_time into the result timestamp and adds one to
        // the manifest's complete_count.
        UpdateReturnValue returnVal = new UpdateReturnValue((byte) 9, taskId, true);
        executeTask(mCallId, ACTION_TASK_UPDATE, taskId, values, returnVal);
        return mCallId++;
    }

    /**
     * 撤消完成任务
     *
     * @param taskId 任务id
     * @return callId
     */
    @Override
    public int undoCompleteTask(String taskId) {
        // Handled outside nUpdateTask. The background step clears is_complete with action 18,
        // reloads the task and lowers its manifest's complete_count by one.
        executeTask(mCallId, ACTION_TASK_UNDO_COMPLETE, taskId);
        return mCallId++;
    }

    /**
     * 更新某个任务优先级
     *
     * @param taskId   任务id
     * @param orderNum 任务优先级
     * @return callId
     */
    @Override
    public int updateOrderNum(String taskId, long orderNum) {
        // No follow-up branch exists for action 12; only order_num and action_type are written.
        ContentValues values = new ContentValues();
        values.put("order_num", orderNum);
        values.put("action_type", (byte) 12);

        UpdateReturnValue returnVal = new UpdateReturnValue((byte) 12, taskId, orderNum);
        executeTask(mCallId, ACTION_TASK_UPDATE, taskId, values, returnVal);
        return mCallId++;
    }

    /**
     * 批量完成任务
     *
     * @param uidArray task id 数组
     * @return callId
     */
    @Override
    public int batchCompleteTask(String[] uidArray) {
        // Same columns as completeTask, applied to every uid in one batchUpdate. Afterwards the
        // complete count of the first found task's manifest is raised by the length of uidArray.
        ContentValues values = new ContentValues();
        values.put("is_complete", true);
        values.put("complete_uid", CacheManager.instance().getUserId());
        values.put("complete_time", DateUtil.getCurrentTimeMillis());
        values.put("action_type", (byte) 9);

        BatchReturnValue returnVal = new BatchReturnValue((byte) 9, uidArray, true);
        // The cast keeps uidArray as a single varargs element. Without it, the String[] would
        // itself be taken as the Object[] of params, and each uid would land in its own slot.
        executeTask(mCallId, ACTION_TASK_BATCH_UPDATE, (Object) uidArray, values, returnVal);
        return mCallId++;
    }

    /**
     * 批量归档任务
     *
     * @param uidArray task id 数组
     * @return callId
     */
    @Override
    public int batchArchiveTask(String[] uidArray) {
        // The value true makes nBatchUpdate turn action 20 into 69, which lowers the complete
        // count by the number of completed tasks among those archived.
        ContentValues values = new ContentValues();
        values.put("is_archived", (byte) 1);
        values.put("action_type", (byte) 20);

        BatchReturnValue<Boolean> returnVal = new BatchReturnValue((byte) 20, uidArray, true);
        executeTask(mCallId, ACTION_TASK_BATCH_UPDATE, (Object) uidArray, values, returnVal);
        return mCallId++;
    }

    /**
     * 批量移动task
     *
     * @param uidArray task id 数组
     * @param mfUid    清单id
     * @return callId
     */
    @Override
    public int batchMoveToMf(String[] uidArray, String mfUid) {
        // Action 6 sends the batch to nMoveToMf instead of nBatchUpdate, the same route a single
        // moveToMf takes.
        ContentValues values = new ContentValues();
        values.put("mf_id", mfUid);
        values.put("action_type", (byte) 6);

        BatchReturnValue<String> returnVal = new BatchReturnValue((byte) 6, uidArray, mfUid);
        executeTask(mCallId, ACTION_TASK_BATCH_UPDATE, (Object) uidArray, values, returnVal);
        return mCallId++;
    }

    /**
     * 批量复制task
     *
     * @param uidArray          task id 数组
     * @param mfUid             清单id
     * @param isIncludeMember   是否是复制成员
     * @param isRelevance       是否是关联
     * @return callId
     */
    @Override
    public int batchCopyToMf(String[] uidArray, String mfUid, boolean isIncludeMember, boolean isRelevance) {
        // Only mf_id is read from these values in the background; the copy builds new tasks rather
        // than updating the old rows.
        ContentValues values = new ContentValues();
        values.put("mf_id", mfUid);
        values.put("action_type", (byte) 1);

        // newMfName stays null until nCopyToMf looks up the target manifest and fills it in.
        CopyOperateReturnValue returnVal = new CopyOperateReturnValue((byte) 1, uidArray, isRelevance, null);
        // The order of these arguments must match the indexes 0 to 4 read by the
        // ACTION_TASK_BATCH_COPY branch.
        executeTask(mCallId, ACTION_TASK_BATCH_COPY, (Object) uidArray, values, isIncludeMember, isRelevance, returnVal);
        return mCallId++;
    }

    /**
     * 批量复制subtask
     *
     * @param uidArray          subtask id 数组
     * @param mfUid             清单id
     * @param isIncludeMember   是否是复制成员
     * @param isRelevance       是否是关联
     * @return callId
     */
    @Override
    public int subtaskCopyToMf(String[] uidArray, String mfUid, boolean isIncludeMember, boolean isRelevance) {
        // An array is accepted, but the background step copies only the subtask at index 0 into a
        // new task.
        ContentValues values = new ContentValues();
        values.put("mf_id", mfUid);
        values.put("action_type", (byte) 1);

        CopyOperateReturnValue returnVal = new CopyOperateReturnValue((byte) 1, uidArray, isRelevance, null);
        // Same parameter layout as batchCopyToMf, read by index in the ACTION_TASK_SUBTASK_COPY
        // branch.
        executeTask(mCallId, ACTION_TASK_SUBTASK_COPY, (Object) uidArray, values, isIncludeMember, isRelevance, returnVal);
        return mCallId++;
    }

    /**
     * 归档任务
     *
     * @param taskId 任务id
     * @return callId
     */
    @Override
    public int archiveTask(String taskId) {
        // Archiving a completed task also lowers its manifest's complete count by one; an
        // incomplete task leaves the count alone.
        executeTask(mCallId, ACTION_TASK_ARCHIVE, taskId);
        return mCallId++;
    }

    /**
     * 撤消归档任务
     *
     * @param taskId 任务id
     * @return callId
     */
    @Override
    public int undoArchiveTask(String taskId) {
        // The reverse of archiveTask. Once is_archived is cleared, a completed task raises the
        // count again, and the listener gets the reloaded task with manifest uid and name.
        executeTask(mCallId, ACTION_TASK_UNARCHIVE, taskId);
        return mCallId++;
    }

    /**
     * 开启异步线程请求
     */
    private void executeTask(int callId, int action, Object... params) {
        // One AsyncTask per call. params travel as the varargs array to doInBackground, where the
        // branch for the action casts each slot by position.
        new LoadTask(callId, action).executeOnExecutor(mExecutor, params);
    }

    /**
     * These codes select both the branch in doInBackground and the listener callback in
     * onPostExecute. The three create codes share onTaskCreate, and both copy codes share
     * onTaskCopyOperate.
     */
    private static final int ACTION_TASK_CREATE = 1;
    private static final int ACTION_TASK_UPDATE = 2;
    private static final int ACTION_TASK_DELETE = 3;
    private static final int ACTION_TASK_DELETE_UNDO = 4;
    private static final int ACTION_TASK_TAG_QUERY = 5;
    private static final int ACTION_TASK_INFO_QUERY = 6;
    private static final int ACTION_TASK_BATCH_UPDATE = 7;
    private static final int ACTION_TASK_BATCH_COPY = 8;
    private static final int ACTION_TASK_SUBTASK_COPY = 9;
    private static final int ACTION_TASK_ARCHIVE = 10;
    private static final int ACTION_TASK_UNARCHIVE = 11;
    private static final int ACTION_TASK_UNDO_COMPLETE = 12;
    private static final int ACTION_TASK_CREATE_WITH_SOURCE = 13;
    private static final int ACTION_TASK_CREATE_WITH_SOURCE_TASK = 15;
    private static final int ACTION_TASK_BATCH_TAG = 16;

    /**
     * Non-static so it can reach mListener and the helper methods of the enclosing service. Each
     * instance serves exactly one call ID and one action, and AsyncTask runs onPostExecute on the
     * main thread once doInBackground returns.
     */
    private class LoadTask extends AsyncTask<Object, Void, ReturnData> {
        private int action;//操作类型
        private int callId;//请求ID

        //构造函数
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
            // An action without a case here, such as one that fell to the default branch of
            // doInBackground, reaches no listener.
            switch (action) {
                case ACTION_TASK_CREATE:
                case ACTION_TASK_CREATE_WITH_SOURCE:
                case ACTION_TASK_CREATE_WITH_SOURCE_TASK:
                    mListener.onTaskCreate(callId, rs);
                    break;
                case ACTION_TASK_UPDATE:
                    mListener.onTaskUpdate(callId, rs);
                    break;
                case ACTION_TASK_DELETE:
                    mListener.onTaskDelete(callId, rs);
                    break;
                case ACTION_TASK_DELETE_UNDO:
                    mListener.onTaskUndoDelete(callId, rs);
                    break;
                case ACTION_TASK_TAG_QUERY:
                    mListener.onTagQueryResult(callId, rs);
                    break;
                case ACTION_TASK_INFO_QUERY:
                    mListener.onTaskInfo(callId, rs);
                    break;
                case ACTION_TASK_BATCH_UPDATE:
                    mListener.onTaskBatchOperate(callId, rs);
                    break;
                case ACTION_TASK_BATCH_COPY:
                    mListener.onTaskCopyOperate(callId, rs);
                    break;
                case ACTION_TASK_SUBTASK_COPY:
                    mListener.onTaskCopyOperate(callId, rs);
                    break;
                case ACTION_TASK_ARCHIVE:
                    mListener.onTaskArchive(callId, rs);
                    break;
                case ACTION_TASK_UNARCHIVE:
                    mListener.onTaskUndoArchive(callId, rs);
                    break;
                case ACTION_TASK_UNDO_COMPLETE:
                    mListener.onTaskUndoComplete(callId, rs);
                    break;
                case ACTION_TASK_BATCH_TAG:
                    mListener.onTaskTag(callId, rs);
                    break;
            }
            super.onPostExecute(rs);
        }

        @Override
        protected ReturnData doInBackground(Object... params) {
            ReturnData rs;
            switch (action) {
                case ACTION_TASK_CREATE:
                    rs = nSaveTask((Task) params[0], false);
                    break;

                // uid, values and returnVal are read in the order the update methods pass them.
                // Action 6 goes to nMoveToMf with the uid wrapped in a one-element array, so
                // single and batch moves share one path.
                case ACTION_TASK_UPDATE:
                    String uid = (String) params[0];
                    ContentValues values = (ContentValues) params[1];
                    UpdateReturnValue returnVal = (UpdateReturnValue) params[2];
                    if (returnVal.action == 6) {
                        rs = nMoveToMf(new String[]{uid}, values, returnVal);
                    } else {
                        rs = nUpdateTask(uid, values, returnVal);
                    }
                    break;

                case ACTION_TASK_DELETE:
                    rs = nDeleteTask((String) params[0]);
                    break;

                case ACTION_TASK_DELETE_UNDO:
                    rs = nUndoDeleteTask((String) params[0]);
                    break;

                case ACTION_TASK_TAG_QUERY:
                    rs = DBManager.instance().getTagDAO().getTagList((String) params[0], (Integer) params[1], (Integer) params[2]);
                    break;

                case ACTION_TASK_INFO_QUERY:
                    String taskUid = (String) params[0];
                    // If the string is taken as an internal ID, it is parsed with a default of 0.
                    // A 0 then fails the taskId check in nQueryTaskInfoFromServer with code 11.
                    if (SyncUtil.isInternalId(taskUid)) {
                        rs = nQueryTaskInfoFromServer(StrUtil.stringToLong(taskUid, 0L));
                    } else {
                        rs = nQueryTaskInfo(taskUid);
                    }
                    break;

                // Same split as single updates: action 6 goes to nMoveToMf, and every other batch
                // action goes to nBatchUpdate, which also adjusts complete counts.
                case ACTION_TASK_BATCH_UPDATE:
                    String[] uidArr = (String[]) params[0];
                    ContentValues batchValues = (ContentValues) params[1];
                    BatchReturnValue batchReturnVal = (BatchReturnValue) params[2];
                    if (batchReturnVal.action == 6) {
                        rs = nMoveToMf(uidArr, batchValues, batchReturnVal);
                    } else {
                        rs = nBatchUpdate(uidArr, batchValues, batchReturnVal);
                    }
                    break;

                case ACTION_TASK_BATCH_COPY:
                    String[] copyUidArr = (String[]) params[0];
                    ContentValues copyBatchValues = (ContentValues) params[1];
                    // These casts unbox the Boolean values that batchCopyToMf autoboxed into
                    // params.
                    boolean isIncludeMember = (boolean) params[2];
                    boolean isRelevance = (boolean) params[3];
                    CopyOperateReturnValue copyOperateReturnValue = (CopyOperateReturnValue) params[4];
                    rs = nCopyToMf(copyUidArr, isIncludeMember, isRelevance, copyBatchValues, copyOperateReturnValue);
                    break;
                case ACTION_TASK_SUBTASK_COPY:
                    String[] subtaskUidArr = (String[]) params[0];
                    ContentValues subtaskBatchValues = (ContentValues) params[1];
                    boolean isSubtaskIncludeMember = (boolean) params[2];
                    boolean isSubtaskRelevance = (boolean) params[3];
                    CopyOperateReturnValue subtaskCopyOperateReturnValue = (CopyOperateReturnValue) params[4];
                    rs = nSubtaskCopyToMf(subtaskUidArr, isSubtaskIncludeMember, isSubtaskRelevance, subtaskBatchValues, subtaskCopyOperateReturnValue);
                    break;

                case ACTION_TASK_ARCHIVE:
                    rs = nArchiveTask((String) params[0]);
                    break;

                case ACTION_TASK_UNARCHIVE:
                    rs = nUnArchiveTask((String) params[0]);
                    break;

                case ACTION_TASK_UNDO_COMPLETE:
                    rs = nUndoCompleteTask((String) params[0]);
                    break;

                case ACTION_TASK_CREATE_WITH_SOURCE:
                    // The long casts unbox the Long values autoboxed in createTaskWithSource.
                    rs = nSaveTaskWithSource((Task) params[0], false, (long) params[1], (long) params[2]);
                    break;

                case ACTION_TASK_CREATE_WITH_SOURCE_TASK:
                    rs = nSaveTaskWithSourceTask((Task) params[0], false, (String) params[1]);
                    break;
                case ACTION_TASK_BATCH_TAG:
                    rs = nTagTask((String[]) params[0], (String) params[1]);
                    break;
                // Every public method passes a code listed above, so this branch is not reached
                // through them. It answers -1, and onPostExecute then calls no listener.
                default:
                    LogUtil.w(TAG, "unknown action: %d", action);
                    rs = new ReturnData(-1);
                    break;
            }
            return rs;
        }
    }

    /**
     * Builds a TaskInternal from the caller's Task, writes it, then parses tags and adds members.
     * The ReturnData actually holds the saved TaskInternal, which callers cast to reach internalId
     * and internalMfId. It answers 11 for a null task, or the DAO's code when the manifest lookup
     * or the save fails.
     */
    private ReturnData<Task> nSaveTask(Task task, boolean noSendMsg) {
        ReturnData<Task> result = new ReturnData();
        if (task == null) {
            LogUtil.w(TAG, "invalid param of task null");
            return result.setCode(11);
        }

        long mfInternalId;
        // With no manifest given, the DAO picks one and returns its internal ID at index 0 and its
        // uid at index 1. The uid is written back into the caller's Task object.
        if (TextUtils.isEmpty(task.mfId)) {
            ReturnData<Object> idConvertResult = DBManager.instance().getMfDAO().queryToAssignMfId();
            if (!idConvertResult.isOK()) {
                LogUtil.w(TAG, "query to assign mfid failed, errCode = %d", idConvertResult.getCode());
                return result.setCode(idConvertResult.getCode());
            }
            mfInternalId = (long) idConvertResult.getData(0);
            task.mfId = (String) idConvertResult.getData(1);
        } else {
            // A given uid must resolve to an internal ID; an unknown uid ends the save with the
            // DAO's code before anything is written.
            ReturnData<Long> idConvertResult = DBManager.instance().getMfDAO().queryInternalIdByUid(task.mfId);
            if (!idConvertResult.isOK()) {
                LogUtil.w(TAG, "query mf internalId failed, errCode = %d", idConvertResult.getCode());
                return result.setCode(idConvertResult.getCode());
            }
            mfInternalId = idConvertResult.getData();
        }
        TaskInternal internal = new TaskInternal(task);
        // Runs before the fields below are set, so the times assigned afterwards are not
        // converted.
        internal.convertLocalTimeToUTC();
        internal.internalMfId = mfInternalId;
        // The pair action 1 and syncState 1 set below is what every new row built in this class
        // gets: tasks, sources, subtasks, relevances and tags.
        internal.internalId = DBUtil.genLocalInternalId();
        internal.siteId = CacheManager.instance().getSiteId();
        internal.creatorId = CacheManager.instance().getUserId();
        internal.isDeleted = false;
        internal.noSendMsg = noSendMsg ? 1 : 0;
        internal.action = 1;
        internal.syncState = 1;

        // One timestamp feeds createTime, updateTime and orderNum. Any createTime, updateTime or
        // orderNum on the incoming Task is overwritten here.
        long now = DateUtil.getCurrentTimeMillis();
        internal.createTime = now;
        internal.updateTime = now;
        internal.orderNum = now; //新建的任务，默认值为createTime(当前时间毫秒数)

        ReturnData<TaskInternal> localResult = DBManager.instance().getTaskDAO().save(internal);
        if (!localResult.isOK()) {
            return result.setCode(localResult.getCode());
        }

        //解析标签
        nParseTag(internal.taskName);

        //自动添加成员关系
        long[] memberIds = new long[]{internal.creatorId};
        // The creator is always included. The executor is added only when its ID is positive, so 0
        // means no executor.
        if (internal.executorId > 0) {
            memberIds = NumberUtil.addElement(memberIds, internal.executorId);
        }
        // Member rows use noSendMsg true whatever the task's own flag is. A member failure is only
        // logged and does not change this method's result.
        nAddMember(internal.uid, memberIds, true);

        return result.setCode(localResult.getCode()).setData(localResult.getData());
    }

    /**
     * Resolves the source task's uid to its internal ID, then saves with that ID as sourceId and
     * type 5. If the uid does not resolve, nothing is saved.
     */
    private ReturnData<Task> nSaveTaskWithSourceTask(Task task, boolean noSendMsg, String sourceTaskUid) {
        ReturnData<Task> result = new ReturnData();
        ReturnData<Long> taskIdResult = DBManager.instance().getTaskDAO().queryInternalIdByUid(sourceTaskUid);
        if (!taskIdResult.isOK()) {
            LogUtil.w(TAG, "get task id failed, uid: " + sourceTaskUid + ", errCode: " + taskIdResult.getCode());
            return result.setCode(taskIdResult.getCode());
        }
        long taskId = taskIdResult.getData();
        return nSaveTaskWithSource(task, noSendMsg, taskId, 5L);
    }

    /**
     * The task is saved first, then a task-source row linking its internal ID and manifest to
     * sourceId and sourceType. If the source row fails, the returned code becomes the DAO's. The
     * data still holds the saved task, which stays in the database.
     */
    private ReturnData<Task> nSaveTaskWithSource(Task task, boolean noSendMsg, long sourceId, long sourceType) {
        ReturnData<Task> result = nSaveTask(task, noSendMsg);
        if (!result.isOK()) {
            LogUtil.w(TAG, "create task failed, result:" + result);
        } else {
            TaskInternal taskInternal = (TaskInternal) result.getData();
            TaskSourceInternal internal = new TaskSourceInternal();
            internal.internalId = DBUtil.genLocalInternalId();
            internal.taskId = taskInternal.internalId;
            internal.mfId = taskInternal.internalMfId;
            internal.sourceId = sourceId;
            internal.sourceType = sourceType;
            internal.isDeleted = false;
            // The source row is always written with noSendMsg 1, whatever was passed for the task.
            internal.noSendMsg = 1;
            internal.updateTime = DateUtil.getCurrentTimeMillis();
            internal.action = 1;
            internal.syncState = 1;

            ReturnData<TaskSourceInternal> taskSourceInternalReturnData = DBManager.instance().getTaskSourceDAO().save(internal);
            if (!taskSourceInternalReturnData.isOK()) {
                LogUtil.w(TAG, "save new task source failed: %s", taskSourceInternalReturnData.toString());
                result = result.setCode(taskSourceInternalReturnData.getCode());
            } else {
                internal = taskSourceInternalReturnData.getData();
            }

        }
        return result;
    }

    /**
     * Reads the task by uid and adds manifest uid and name, relevance and source details to it. It
     * answers 11 for an empty uid and 1016 for a task marked deleted. On success the TaskInternal
     * is returned as multi data.
     */
    private ReturnData nQueryTaskInfo(String taskUid) {
        ReturnData result = new ReturnData();
        if (TextUtils.isEmpty(taskUid)) {
            LogUtil.w(TAG, "invalid param of taskUid null");
            return result.setCode(11);
        }

        ReturnData<TaskInternal> localResult = DBManager.instance().getTaskDAO().querySingle(taskUid);
        if (!localResult.isOK()) {
            return result.setCode(localResult.getCode());
        }

        TaskInternal task = localResult.getData();
        if (task.isDeleted) {
            return result.setCode(1016);
        }

        // A completed task is refetched from the server, which also caches it and its subtasks
        // locally. A server failure fails the whole query instead of falling back to the local
        // copy.
        if (task.isComplete) {
            ReturnData<TaskInternal> serverResult = nQueryTaskInfoFromServer(task.internalId);
            if (!serverResult.isOK()) {
                LogUtil.w(TAG, "query complete task failed, taskId: %d, errCode: %s", task.internalId, serverResult.getCode());
                return result.setCode(serverResult.getCode());
            } else {
                task = serverResult.getData();
            }
        }

        // The manifest is looked up by internal ID so its uid and name can be returned as mfId and
        // mfName; a missing manifest fails the query.
        ReturnData<ManifestInternal> manifestInternalResult = DBManager.instance().getMfDAO().querySingle(task.internalMfId);
        if (!manifestInternalResult.isOK()) {
            return result.setCode(manifestInternalResult.getCode());
        } else {
            task.mfId = manifestInternalResult.getData().uid;
            task.mfName = manifestInternalResult.getData().mfName;
        }

        //是否关联
        ReturnData<Boolean> isTaskRelevanceResult = DBManager.instance().getTaskRelevanceDAO().isTaskRelevance(task.internalId);
        // A failed relevance lookup is ignored, and isRelevance keeps the value already on the
        // task.
        if (isTaskRelevanceResult.isOK()) {
            task.isRelevance = isTaskRelevanceResult.getData();
        }

        // An empty source result means the task has no source, so sourceType is reset to 0. A
        // non-empty but failed result is only logged, leaving the source fields as loaded.
        ReturnData<TaskSourceInternal> taskSourceInternalReturnData = DBManager.instance().getTaskSourceDAO().getTaskSourceByTaskId(task.internalId);
        if (!taskSourceInternalReturnData.isEmpty()) {
            if (!taskSourceInternalReturnData.isOK()) {
                LogUtil.w(TAG, "get task source failed");
            } else {
                task.sourceId = taskSourceInternalReturnData.getData().sourceId;
                task.sourceType = taskSourceInternalReturnData.getData().sourceType;
                // Source type 5 points at another task. Its name is shown only when the current
                // user is a member of that task's manifest and the source task is neither deleted
                // nor archived; otherwise sourceName is null.
                if (task.sourceType == 5L) {
                    //任务来源,会判断是否是清单的成员
                    ReturnData<TaskInternal> sourceTaskInternal = DBManager.instance().getTaskDAO().querySingle(task.sourceId);
                    if (!sourceTaskInternal.isOK()) {
                        LogUtil.w(TAG, "get source task failed: %d", task.sourceId);
                        task.sourceName = null;
                    } else {
                        if (!isUserInMf(sourceTaskInternal.getData().internalMfId, CacheManager.instance().getUserId())) {
                            task.sourceName = null;
                        } else {
                            // The source task is read a second time by the same ID before its
                            // deleted and archived flags are checked.
                            ReturnData<TaskInternal> taskResult = DBManager.instance().getTaskDAO().querySingle(task.sourceId);
                            if (!taskResult.isOK()) {
                                task.sourceName = null;
                            } else {
                                TaskInternal sourceTask = taskResult.getData();
                                if (sourceTask.isDeleted || sourceTask.isArchived) {
                                    task.sourceName = null;
                                } else {
                                    task.sourceName = sourceTask.taskName;
                                }
                            }
                        }

                    }
                } else if (task.sourceType == 1L) {
                    // For source type 1 the result depends on the viewer. The creator sees the
                    // chat name for sourceId. A viewer whose ID equals sourceId sees the creator
                    // instead, and sourceId is rewritten to creatorId. Anyone else gets null.
                    // Example: creator 10, sourceId 20, viewer 20 gives sourceId 10 and the chat
                    // name for 10.
                    if (task.creatorId == CacheManager.instance().getUserId()) {
                        task.sourceName = TaskListenerAPI.instance().getChatName(task.sourceId, task.sourceType);
                    } else if (task.sourceId == CacheManager.instance().getUserId()) {
                        task.sourceId = task.creatorId;
                        task.sourceName = TaskListenerAPI.instance().getChatName(task.creatorId, task.sourceType);
                    } else {
                        task.sourceName = null;
                    }
                } else {
                    // Every other source type takes its name from the chat-name lookup, using the
                    // stored sourceId and type.
                    task.sourceName = TaskListenerAPI.instance().getChatName(task.sourceId, task.sourceType);
                }
            }

        } else {
            task.sourceType = 0;
        }

        return result.setCode(0).setMultiData(task);
    }

    //从服务端获取任务信息
    private ReturnData<TaskInternal> nQueryTaskInfoFromServer(long taskId) {
        ReturnData<TaskInternal> result = new ReturnData();
        // Non-positive IDs, including the 0 that stringToLong gives for an unparsable uid, are
        // rejected with 11 before any network call.
        if (taskId <= 0) {
            LogUtil.w(TAG, "invalid param of taskId: %d", taskId);
            return result.setCode(11);
        }

        // Slot 0 of the server result is the TaskInternal and slot 1 the subtask list, in the
        // order requestTaskInfo sets them.
        ReturnData<Object> serverResult = requestTaskInfo(taskId);
        if (!serverResult.isOK()) {
            LogUtil.w(TAG, "request task info failed: %d", serverResult.getCode());
            return result.setCode(serverResult.getCode());
        }

        TaskInternal task = (TaskInternal) serverResult.getData(0);
        //更新任务记录
        ReturnData<TaskInternal> taskSaveResult = DBManager.instance().getTaskDAO().saveOrUpdate(task);
        // If saving the fetched task fails, the locally stored copy with the same internal ID is
        // used instead. The call fails only when that lookup fails too.
        if (taskSaveResult.isOK()) {
            task = taskSaveResult.getData();
        } else {
            ReturnData<TaskInternal> taskLocalResult = DBManager.instance().getTaskDAO().querySingle(task.internalId);
            if (!taskLocalResult.isOK()) {
                LogUtil.w(TAG, "query data by internal id %s failed, errCode = %d", task.internalId, taskLocalResult.getCode());
                return result.setCode(taskLocalResult.getCode());
            }
            task = taskLocalResult.getData();
        }

        ReturnData<ManifestInternal> manifestInternalResult = DBManager.instance().getMfDAO().querySingle(task.internalMfId);
        if (!manifestInternalResult.isOK()) {
            return result.setCode(manifestInternalResult.getCode());
        } else {
            task.mfId = manifestInternalResult.getData().uid;
            task.mfName = manifestInternalResult.getData().mfName;
        }

        //是否关联
        ReturnData<Boolean> isTaskRelevanceResult = DBManager.instance().getTaskRelevanceDAO().isTaskRelevance(task.internalId);
        // As in nQueryTaskInfo, a failed relevance check is ignored. The subtask list saved next
        // is written without checking its result, so a subtask failure does not change the code.
        if (isTaskRelevanceResult.isOK()) {
            task.isRelevance = isTaskRelevanceResult.getData();
        }

        //更新子任务记录
        DBManager.instance().getSubTaskDAO().saveInternalList((List<SubTaskInternal>) serverResult.getData(1), false);

        return result.setCode(0).setMultiData(task);

    }

    /**
     * Reads the task before the update to learn its manifest, writes values by uid, then runs the
     * follow-up tied to returnVal.action. The result always carries returnVal and ends with the
     * update's code. Follow-up steps report failures only in the log.
     */
    private ReturnData<UpdateReturnValue> nUpdateTask(String taskUid, ContentValues values, UpdateReturnValue returnVal) {
        ReturnData<UpdateReturnValue> result = new ReturnData(0, returnVal);
        ReturnData<TaskInternal> localResult = DBManager.instance().getTaskDAO().querySingle(taskUid);
        if (!localResult.isOK()) {
            return result.setCode(localResult.getCode());
        }

        TaskInternal task = localResult.getData();

        // The lookup above must succeed first: a missing task returns its code without any write.
        ReturnData resultUpdate = DBManager.instance().getTaskDAO().update(taskUid, values);
        if (resultUpdate.isOK()) {
            // Action 3 parses tags from the new name. Action 9 records complete_time as the result
            // timestamp and adds one to the manifest count. Action 11 adds a positive executor as
            // a member. Action 18 removes one from the count. Other actions, including 20 from
            // nUnArchiveTask, do nothing more.
            if (returnVal.action == 3) {
                nParseTag((String) returnVal.value);
            } else if (returnVal.action == 9) {
                //填充当前时间给调用者方便查看
                Long completeTime = values.getAsLong("complete_time");
                // A missing or zero complete_time leaves the timestamp unset, but the count is
                // still raised.
                if (completeTime == null || completeTime == 0L) {
                    LogUtil.w(TAG, "invalid param of completeTime: %s", completeTime);
                } else {
                    result.setTimestamp(completeTime);
                }
                nUpdateCompleteCount(new String[]{taskUid}, true, task.internalMfId);
            } else if (returnVal.action == 11) {
                Long executorId = (Long) returnVal.value;
                //同时执行新增成员关系操作
                if (executorId != null && executorId > 0) {
                    nAddMember(taskUid, new long[]{executorId}, false);
                }
            } else if (returnVal.action == 18) {
                nUpdateCompleteCount(new String[]{taskUid}, false, task.internalMfId);
            }
        }
        return result.setCode(resultUpdate.getCode());
    }

    /**
     * Prepends tagName to each found task's name and writes it with action 3. Names whose
     * Chinese-aware length would exceed 100 are skipped and counted, and that count is the result
     * data. Example: three tasks with one name too long give data 1 and code 0. The first failed
     * write returns its code at once, leaving tasks already renamed as they are.
     */
    private ReturnData<Integer> nTagTask(String[] taskUidArr, String tagName) {
        ReturnData<Integer> result = new ReturnData<>();

        ReturnData<List<TaskInternal>> taskListQueryResult = DBManager.instance().getTaskDAO().queryMulti(taskUidArr);
        if (taskListQueryResult.isOK()) {
            List<TaskInternal> taskList = taskListQueryResult.getData();
            ContentValues values = new ContentValues();
            // One ContentValues is reused. task_name is overwritten for each task, while
            // action_type stays 3.
            values.put("action_type", (byte) 3);
            int faildTaskNum = 0;
            for (TaskInternal task : taskList) {
                String oldName = task.taskName;
                // Plain concatenation with no separator: tag "x " and name "Buy" give "x Buy".
                String newName = tagName + oldName;
                int chineseLength = TxtUtil.getChineseLength(newName);
                if (chineseLength > 100) {
                    LogUtil.w(TAG, "tag task name length too long, new task name: %s, length: %d", newName, chineseLength);
                    faildTaskNum++;
                    continue;
                }

                values.put("task_name", newName);
                ReturnData resultUpdate = DBManager.instance().getTaskDAO().update(task.uid, values);

                if (!resultUpdate.isOK()) {
                    LogUtil.e(TAG, "tag task update failed, task uid: %s, length: %s", task.uid, values);
                    return result.setCode(resultUpdate.getCode());
                }
            }
            // Tags are parsed once, from tagName itself, even when every task was skipped.
            nParseTag(tagName);
            return result.setData(faildTaskNum).setCode(0);
        }
        // Reached only when the task query failed; the DAO's code is returned with no data.
        LogUtil.e(TAG, "query tasklist failed: %d", taskListQueryResult.getCode());
        return result.setCode(taskListQueryResult.getCode());
    }

    /**
     * Adds the IDs first to the task's manifest through DBUtil.addMfMembers, then as attention
     * rows on the task, then notifies the attention listener. Every failure is logged and
     * swallowed, so callers never learn of it.
     */
    private void nAddMember(String taskUid, long[] memberIds, boolean noSendMsg) {
        //只有确实包含成员时才执行新增关系
        if (memberIds != null && memberIds.length > 0) {
            ReturnData<TaskInternal> taskResult = DBManager.instance().getTaskDAO().querySingle(taskUid);
            if (!taskResult.isOK()) {
                LogUtil.w(TAG, "query task by taskUid[%s] failed:%d ", taskUid, taskResult.getCode());
            } else {
                //先确保清单成员关系存在
                TaskInternal task = taskResult.getData();
                // The manifest step comes first; if it fails, no attention rows are saved and no
                // event is sent.
                ReturnData<Integer> addMemberResult = DBUtil.addMfMembers(task.internalMfId, memberIds);
                if (!addMemberResult.isOK()) {
                    LogUtil.w(TAG, "add member failed, mfId: %d, memberIds: %s, code: %d",
                            task.internalMfId, StrUtil.longArrayToStr(memberIds), addMemberResult.getCode());
                } else {
                    ReturnData attenResult = DBManager.instance().getAttenDAO().save(task.internalId, memberIds, false, noSendMsg);
                    if (!attenResult.isOK()) {
                        LogUtil.w(TAG, "add member failed, mfId: %d, memberIds: %s, code: %d",
                                task.internalId, StrUtil.longArrayToStr(memberIds), attenResult.getCode());
                    } else {
                        // The attention listener gets call ID -1, with the task uid and the member
                        // IDs as multi data.
                        ServiceFactory.instance().getAttenListener().onAttenMemUpdateEvent(
                                -1, new ReturnData(0).setMultiData(task.uid, memberIds));
                    }
                }
            }

        }
    }

    /**
     * Shared by single and batch moves. The tasks are read first, then mf_id is changed from the
     * target uid to its internal ID and every uid is updated in one batch. Result data is
     * returnVal; code 11 for an empty array.
     */
    private ReturnData<UpdateReturnValue> nMoveToMf(String[] taskUidArr, ContentValues values, Object returnVal) {
        ReturnData result = new ReturnData(0, returnVal);
        if (TxtUtil.isEmpty(taskUidArr)) {
            return result.setCode(11);
        }

        // Queried before batchUpdate, so each task's internalMfId is still the manifest it is
        // leaving when complete counts are moved.
        ReturnData<List<TaskInternal>> taskQueryResult = DBManager.instance().getTaskDAO().queryMulti(taskUidArr);
        if (!taskQueryResult.isOK()) {
            LogUtil.w(TAG, "query tasklist failed: %d", taskQueryResult.getCode());
            return result.setCode(taskQueryResult.getCode());
        }
        List<TaskInternal> taskList = taskQueryResult.getData();

        String mfUid = values.getAsString("mf_id");
        ReturnData<Long> idConvertResult = DBManager.instance().getMfDAO().queryInternalIdByUid(mfUid);
        if (!idConvertResult.isOK()) {
            LogUtil.w(TAG, "query mf internal id failed, uid = %s, errCode = %d", mfUid, idConvertResult.getCode());
            return result.setCode(idConvertResult.getCode());
        }

        long mfId = idConvertResult.getData();
        // The caller's ContentValues is changed in place: mf_id now holds a long instead of the
        // uid string.
        values.put("mf_id", mfId);

        ReturnData resultUpdate = DBManager.instance().getTaskDAO().batchUpdate(taskUidArr, values);
        if (!resultUpdate.isOK()) {
            return result.setCode(resultUpdate.getCode());
        }

        // Counts move only after a successful write, and nothing done here changes the result.
        nProcessBatchMoveCompleteCount(taskList, mfId);

        return result.setCode(0);
    }

    /**
     * 批量复制
     */
    private ReturnData<CopyOperateReturnValue> nCopyToMf(String[] taskUidArr, boolean isCopyMember, boolean isRelevance, ContentValues values, CopyOperateReturnValue returnVal) {
        // For each source task this saves a new task in the target manifest, copies its subtasks,
        // optionally copies executor and attention members, and records a relevance row from old
        // to new. Any failure returns its code at once, and copies already made stay. Result data
        // is returnVal with newMfName filled in.
        ReturnData<CopyOperateReturnValue> result = new ReturnData();
        if (TxtUtil.isEmpty(taskUidArr)) {
            LogUtil.w(TAG, "taskUidArr empty");
            return result.setCode(11);
        }

        ReturnData<List<TaskInternal>> taskQueryResult = DBManager.instance().getTaskDAO().queryMulti(taskUidArr);
        if (!taskQueryResult.isOK()) {
            LogUtil.w(TAG, "query tasklist failed: %d", taskQueryResult.getCode());
            return result.setCode(taskQueryResult.getCode());
        }
        List<TaskInternal> taskInternalList = taskQueryResult.getData();
        // An array whose uids match no task fails with 11 instead of copying nothing.
        if (taskInternalList.isEmpty()) {
            LogUtil.w(TAG, "query task list failed, uid = %s", StrUtil.stringArrayToStr(taskUidArr));
            return result.setCode(11);
        }

        String newMfUid = values.getAsString("mf_id");//新清单uid
        ReturnData<ManifestInternal> newMfResult = DBManager.instance().getMfDAO().querySingle(newMfUid);
        if (!newMfResult.isOK()) {
            LogUtil.w(TAG, "query mf internal id failed, uid = %s, errCode = %d", newMfUid, newMfResult.getCode());
            return result.setCode(newMfResult.getCode());
        }
        long newMfId = newMfResult.getData().internalId;
        String newMfname = newMfResult.getData().mfName;
        // Set on the caller's returnVal object, which the listener receives.
        returnVal.newMfName = newMfname;

        for (int i = 0; i < taskInternalList.size(); i++) {
            // Only name, star, deadline, the target manifest and, with member copy, the executor
            // carry over; everything else keeps Task's defaults.
            Task newTask = new Task();
            TaskInternal oldTask = taskInternalList.get(i); //老任务

            newTask.taskName = oldTask.taskName;
            newTask.isStar = oldTask.isStar;
            newTask.mfId = newMfUid;
            newTask.createTime = System.currentTimeMillis();
            newTask.orderNum = newTask.createTime; //新建的任务，默认值为createTime(当前时间毫秒数)
            newTask.deadline = oldTask.deadline;
            if (isCopyMember) {
                //complete信息不复制
                newTask.executorId = oldTask.executorId;
            }
            // Saved with noSendMsg true; nSaveTask also adds the current user and any copied
            // executor as members.
            ReturnData<Task> newTaskResult = nSaveTask(newTask, true);
            if (!newTaskResult.isOK()) {
                LogUtil.w(TAG, "save new task failed: %s", newTaskResult.toString());
                return result.setCode(newTaskResult.getCode());
            }
            TaskInternal saveTask = (TaskInternal) newTaskResult.getData(); //保存新的
            // Each old subtask gets a new local internal ID pointing at the new task. Name and
            // deadline carry over, and the executor only with member copy.
            ReturnData<List<SubTask>> oldSubTaskListResult = DBManager.instance().getSubTaskDAO().getSubTaskList(oldTask.internalId);
            if (!oldSubTaskListResult.isOK()) {
                LogUtil.w(TAG, "get old subtask failed: %s", oldSubTaskListResult.toString());
                return result.setCode(oldSubTaskListResult.getCode());
            }

            List<SubTask> oldSubTaskList = oldSubTaskListResult.getData();//老任务下所有子任务
            for (int j = 0; j < oldSubTaskList.size(); j++) {
                SubTask oldSubtask = oldSubTaskList.get(j);//老子任务
                SubTaskInternal newSubtask = new SubTaskInternal();//新子任务

                newSubtask.internalId = DBUtil.genLocalInternalId();
                newSubtask.subtaskName = oldSubtask.subtaskName;
                newSubtask.internalTaskId = saveTask.internalId;
                if (isCopyMember) {
                    newSubtask.executorId = oldSubtask.executorId;
                }
                newSubtask.deadline = oldSubtask.deadline;
                newSubtask.isDeleted = false;
                newSubtask.noSendMsg = 1;
                newSubtask.action = 1;
                newSubtask.syncState = 1;

                newSubtask.createTime = DateUtil.getCurrentTimeMillis();
                newSubtask.updateTime = newSubtask.createTime;
                ReturnData<SubTaskInternal> createResult = DBManager.instance().getSubTaskDAO().save(newSubtask);
                if (!createResult.isOK()) {
                    LogUtil.w(TAG, "create subtask failed: %s", createResult.toString());
                    return result.setCode(createResult.getCode());
                }
            }
            //复制attention_id,（老任务）
            if (isCopyMember) {
                // With member copy, the old task's attention IDs are added to the new task and its
                // manifest as well, on top of the creator and executor that nSaveTask adds.
                ReturnData<long[]> attenResult = DBManager.instance().getAttenDAO().queryTaskAttentionIds(oldTask.internalId);
                if (!attenResult.isOK()) {
                    LogUtil.w(TAG, "query task attention ids failed: %s", attenResult.toString());
                    return result.setCode(attenResult.getCode());
                }
                long[] memberIds = attenResult.getData(); //老任务attentionId

                nAddMember(saveTask.uid, memberIds, true);//新任务

            }

            // fromDataType is 5 for task copies here and 6 for subtask copies in nSubtaskCopyToMf.
            // relationType is 0 when isRelevance is true and 1 otherwise.
            TaskRelevanceInternal taskRelevance = new TaskRelevanceInternal();
            taskRelevance.internalId = DBUtil.genLocalInternalId();
            taskRelevance.fromDataType = 5;
            taskRelevance.fromTaskId = oldTask.internalId;//旧任务id
            taskRelevance.fromMfId = oldTask.internalMfId;//旧清单id
            taskRelevance.toTaskId = saveTask.internalId;//新任务id
            taskRelevance.toMfId = newMfId;//新清单id
            taskRelevance.isDeleted = false;
            taskRelevance.relationType = isRelevance ? 0 : 1;
            taskRelevance.noSendMsg = 1;

            taskRelevance.createTime = DateUtil.getCurrentTimeMillis();
            taskRelevance.updateTime = taskRelevance.createTime;
            taskRelevance.action = 1;
            taskRelevance.syncState = 1;

            ReturnData<TaskRelevanceInternal> taskRelevanceResult = DBManager.instance().getTaskRelevanceDAO().save(taskRelevance);
            if (!taskRelevanceResult.isOK()) {
                LogUtil.w(TAG, "save new task relevance failed: %s", taskRelevanceResult.toString());
                return result.setCode(taskRelevanceResult.getCode());
            }
        }

        return result.setCode(0).setData(returnVal);
    }

    /**
     * Turns one subtask into a new task in the target manifest: the subtask's name, deadline and,
     * optionally, executor become the task's. A relevance row records the subtask and its parent
     * task's manifest as the origin. No subtasks are created and no attention IDs are copied.
     */
    private ReturnData<CopyOperateReturnValue> nSubtaskCopyToMf(String[] subtaskUidArr, boolean isCopyMember, boolean isRelevance, ContentValues values, CopyOperateReturnValue returnVal) {
        ReturnData<CopyOperateReturnValue> result = new ReturnData();
        if (TxtUtil.isEmpty(subtaskUidArr)) {
            LogUtil.w(TAG, "subtaskUidArr empty");
            return result.setCode(11);
        }

        //只处理第一个子任务
        String oldSubtaskUid = subtaskUidArr[0];
        ReturnData<SubTaskInternal> subtaskInternalResult = DBManager.instance().getSubTaskDAO().querySingle(oldSubtaskUid);
        if (!subtaskInternalResult.isOK()) {
            LogUtil.w(TAG, "query subtask failed: %d", subtaskInternalResult.getCode());
            return result.setCode(subtaskInternalResult.getCode());
        }
        SubTaskInternal subTaskInternal = subtaskInternalResult.getData();
        // A successful query with null data is also turned into code 11, as is a missing parent
        // task below.
        if (subTaskInternal == null) {
            LogUtil.w(TAG, "query subtask failed, uid = %s", oldSubtaskUid);
            return result.setCode(11);
        }

        //查询subtask 对应task
        ReturnData<TaskInternal> taskInternalResult = DBManager.instance().getTaskDAO().querySingle(subTaskInternal.internalTaskId);
        if (!taskInternalResult.isOK()) {
            LogUtil.w(TAG, "query task failed: %d", taskInternalResult.getCode());
            return result.setCode(taskInternalResult.getCode());
        }
        TaskInternal taskInternal = taskInternalResult.getData();
        if (taskInternal == null) {
            LogUtil.w(TAG, "query task list failed, uid = %d", subTaskInternal.internalTaskId);
            return result.setCode(11);
        }
        // The parent task is needed only for this manifest ID, which becomes fromMfId.
        long oldMfId = taskInternal.internalMfId;//旧清单id

        String newMfUid = values.getAsString("mf_id");//新清单uid
        ReturnData<ManifestInternal> newMfResult = DBManager.instance().getMfDAO().querySingle(newMfUid);
        if (!newMfResult.isOK()) {
            LogUtil.w(TAG, "query mf internal id failed, uid = %s, errCode = %d", newMfUid, newMfResult.getCode());
            return result.setCode(newMfResult.getCode());
        }
        long newMfId = newMfResult.getData().internalId;//新清单id
        String newMfname = newMfResult.getData().mfName;
        returnVal.newMfName = newMfname;


        Task newTask = new Task();//新任务
        newTask.taskName = subTaskInternal.subtaskName;
        newTask.mfId = newMfUid;
        newTask.createTime = System.currentTimeMillis();
        newTask.orderNum = newTask.createTime;
        newTask.deadline = subTaskInternal.deadline;
        if (isCopyMember) {
            newTask.executorId = subTaskInternal.executorId;
        }
        ReturnData<Task> newTaskResult = nSaveTask(newTask, true);//保存新任务
        if (!newTaskResult.isOK()) {
            LogUtil.w(TAG, "save new task failed: %s", newTaskResult.toString());
            return result.setCode(newTaskResult.getCode());
        }
        TaskInternal saveTask = (TaskInternal) newTaskResult.getData();

        TaskRelevanceInternal taskRelevance = new TaskRelevanceInternal();//新任务关联关系
        taskRelevance.internalId = DBUtil.genLocalInternalId();
        taskRelevance.fromDataType = 6;
        // Here fromTaskId holds the subtask's internal ID, paired with fromDataType 6.
        taskRelevance.fromTaskId = subTaskInternal.internalId;
        taskRelevance.fromMfId = oldMfId;
        taskRelevance.toTaskId = saveTask.internalId;//新任务id
        taskRelevance.toMfId = newMfId;
        taskRelevance.isDeleted = false;
        taskRelevance.relationType = isRelevance ? 0 : 1;
        taskRelevance.noSendMsg = 1;

        taskRelevance.createTime = DateUtil.getCurrentTimeMillis();
        taskRelevance.updateTime = taskRelevance.createTime;
        taskRelevance.action = 1;
        taskRelevance.syncState = 1;

        ReturnData<TaskRelevanceInternal> taskRelevanceResult = DBManager.instance().getTaskRelevanceDAO().save(taskRelevance);
        if (!taskRelevanceResult.isOK()) {
            LogUtil.w(TAG, "save new task relevance failed: %s", taskRelevanceResult.toString());
            return result.setCode(taskRelevanceResult.getCode());
        }

        return result.setCode(0).setData(returnVal);
    }

    /**
     * Checks the uid, loads the task, removes any source row, then deletes through the DAO, whose
     * ReturnData is returned as is. An empty uid gives 11.
     */
    private ReturnData<String> nDeleteTask(String uid) {
        ReturnData result;
        if (TextUtils.isEmpty(uid)) {
            LogUtil.w(TAG, "invalid param of uid null");
            result = new ReturnData(11);
        } else {
            //在删除外面从其他清单建立的任务后 要删除这条关联关系
            ReturnData<TaskInternal> taskInternalReturnData = DBManager.instance().getTaskDAO().querySingle(uid);
            if (!taskInternalReturnData.isOK()) {
                LogUtil.w(TAG, "get task failed, uid: %s", uid);
                result = new ReturnData(taskInternalReturnData.getCode());
            } else {
                TaskInternal taskInternal = taskInternalReturnData.getData();
                // sourceType 0 means there is no source row to remove. Otherwise the row is found
                // by the task's internal ID and deleted by its local ID, and a failure there stops
                // before the task is deleted.
                if (taskInternal.sourceType != 0) {
                    ReturnData<TaskSourceInternal> taskSourceInternalReturnData = DBManager.instance().getTaskSourceDAO().getTaskSourceByTaskId(taskInternal.internalId);
                    if (!taskSourceInternalReturnData.isOK()) {
                        LogUtil.w(TAG, "get task source failed, task id: %d", taskInternal.internalId);
                        result = new ReturnData<>(taskSourceInternalReturnData.getCode());
                        return result;
                    } else {
                        TaskSourceInternal taskSourceInternal = taskSourceInternalReturnData.getData();
                        ReturnData taskSourceDeleteResult = DBManager.instance().getTaskSourceDAO().delete(taskSourceInternal.getLocalID());
                        if (!taskSourceDeleteResult.isOK()) {
                            LogUtil.w(TAG, "delete task source failed, task id: %d", taskInternal.internalId);
                            result = new ReturnData<>(taskSourceDeleteResult.getCode());
                            return result;
                        }
                    }
                }
                result = DBManager.instance().getTaskDAO().delete(uid);
            }
        }
        return result;
    }

    /**
     * Sets is_deleted back to 0 with action 16, then reloads the task so the listener gets the
     * current row, with mfId and mfName filled from its manifest.
     */
    private ReturnData<Task> nUndoDeleteTask(String uid) {
        ReturnData<Task> result = new ReturnData();
        if (TextUtils.isEmpty(uid)) {
            LogUtil.w(TAG, "invalid param of uid null");
            return result.setCode(11);
        }

        ContentValues values = new ContentValues();
        values.put("is_deleted", (byte) 0);
        values.put("action_type", (byte) 16);
        ReturnData undoResult = DBManager.instance().getTaskDAO().update(uid, values);
        if (!undoResult.isOK()) {
            LogUtil.w(TAG, "undo delete failed, uid = %s, errCode = %d", uid, undoResult.getCode());
            return result.setCode(undoResult.getCode());
        }

        ReturnData<TaskInternal> queryResult = DBManager.instance().getTaskDAO().querySingle(uid);
        if (!queryResult.isOK()) {
            LogUtil.w(TAG, "query notify internal failed for uid:%s", uid);
            return result.setCode(queryResult.getCode());
        }
        TaskInternal task = queryResult.getData();
        ReturnData<ManifestInternal> mfResult = DBManager.instance().getMfDAO().querySingle(task.internalMfId);
        if (!mfResult.isOK()) {
            LogUtil.w(TAG, "query manifest failed for internalMfId[%d], errCode = %d", task.internalMfId, mfResult.getCode());
            return result.setCode(mfResult.getCode());
        } else {
            task.mfId = mfResult.getData().uid;
            task.mfName = mfResult.getData().mfName;
        }
        // queryResult's code is the OK code here, since every failure has already returned.
        return result.setCode(queryResult.getCode()).setData(task);
    }

    /**
     * Same steps as nUndoDeleteTask, but it clears is_complete with action 18 and then lowers the
     * manifest's complete count.
     */
    private ReturnData<Task> nUndoCompleteTask(String uid) {
        ReturnData<Task> result = new ReturnData();
        if (TextUtils.isEmpty(uid)) {
            LogUtil.w(TAG, "invalid param of uid null");
            return result.setCode(11);
        }

        ContentValues values = new ContentValues();
        values.put("is_complete", (byte) 0);
        values.put("action_type", (byte) 18);
        ReturnData undoResult = DBManager.instance().getTaskDAO().update(uid, values);
        if (!undoResult.isOK()) {
            LogUtil.w(TAG, "undo delete failed, uid = %s, errCode = %d", uid, undoResult.getCode());
            return result.setCode(undoResult.getCode());
        }

        ReturnData<TaskInternal> queryResult = DBManager.instance().getTaskDAO().querySingle(uid);
        if (!queryResult.isOK()) {
            LogUtil.w(TAG, "query notify internal failed for uid:%s", uid);
            return result.setCode(queryResult.getCode());
        }
        TaskInternal task = queryResult.getData();
        ReturnData<ManifestInternal> mfResult = DBManager.instance().getMfDAO().querySingle(task.internalMfId);
        if (!mfResult.isOK()) {
            LogUtil.w(TAG, "query manifest failed for internalMfId[%d], errCode = %d", task.internalMfId, mfResult.getCode());
            return result.setCode(mfResult.getCode());
        } else {
            task.mfId = mfResult.getData().uid;
            task.mfName = mfResult.getData().mfName;
        }

        // Lowers by one; nUpdateCompleteCount keeps the count from going below 0.
        nUpdateCompleteCount(new String[]{uid}, false, task.internalMfId);

        return result.setCode(queryResult.getCode()).setData(task);
    }

    /**
     * Writes the same values to every uid in one call and, on success, adjusts complete counts.
     * Action 20 is split by returnVal.value: true, as batchArchiveTask passes, becomes 69, which
     * lowers the count; false becomes 70, which raises it. Result data is returnVal, and the code
     * is the batch update's.
     */
    private ReturnData<BatchReturnValue> nBatchUpdate(String[] uidArr, ContentValues values, BatchReturnValue returnVal) {
        ReturnData<BatchReturnValue> result = new ReturnData(0, returnVal);

        ReturnData resultUpdate = DBManager.instance().getTaskDAO().batchUpdate(uidArr, values);

        if (resultUpdate.isOK()) {
            int action = returnVal.action;
            if (action == 20) {
                if (Boolean.TRUE.equals(returnVal.value)) {
                    action = 69;
                } else {
                    action = 70;
                }
            }
            // mf 0 tells nProcessBatchUpdateCompleteCount to use the first found task's manifest.
            nProcessBatchUpdateCompleteCount(uidArr, action, 0);
        }

        return result.setCode(resultUpdate.getCode());
    }

    /**
     * Loads the task first so its completion and manifest are known, then writes is_archived 1
     * with action 20. The count is lowered only when the write succeeds and the task was complete.
     * Result data is the uid.
     */
    private ReturnData<String> nArchiveTask(String uid) {
        ReturnData<String> result = new ReturnData().setData(uid);
        ReturnData<TaskInternal> queryResult = DBManager.instance().getTaskDAO().querySingle(uid);
        if (!queryResult.isOK()) {
            LogUtil.w(TAG, "query single task failed by uid = %s, code = %d", uid, queryResult.getCode());
            return result.setCode(queryResult.getCode());
        }
        TaskInternal task = queryResult.getData();

        ContentValues values = new ContentValues();
        values.put("is_archived", (byte) 1);
        values.put("action_type", (byte) 20);
        ReturnData resultUpdate = DBManager.instance().getTaskDAO().update(uid, values);

        if (resultUpdate.isOK() && task.isComplete) {
            nUpdateCompleteCount(new String[]{uid}, false, task.internalMfId);
        }

        return result.setCode(resultUpdate.getCode());
    }

    /**
     * Clears is_archived through nUpdateTask, where action 20 triggers no follow-up, then reloads
     * the task. If the task is complete, its manifest's count rises by one. The listener gets the
     * task with manifest uid and name.
     */
    private ReturnData<Task> nUnArchiveTask(String uid) {
        ReturnData<Task> result = new ReturnData();
        UpdateReturnValue<Boolean> returnVal = new UpdateReturnValue<>((byte) 20, uid, Boolean.FALSE);
        ContentValues values = new ContentValues();
        values.put("is_archived", (byte) 0);
        values.put("action_type", (byte) 20);
        ReturnData<UpdateReturnValue> updateResult = nUpdateTask(uid, values, returnVal);
        if (!updateResult.isOK()) {
            LogUtil.w(TAG, "undo archive task failed, uid = %s, code: %d", uid, updateResult.getCode());
            return result.setCode(updateResult.getCode());
        }

        ReturnData<TaskInternal> queryResult = DBManager.instance().getTaskDAO().querySingle(uid);
        if (!queryResult.isOK()) {
            LogUtil.e(TAG, "query task failed, uid = %s, code: %d", uid, queryResult.getCode());
            return result.setCode(queryResult.getCode());
        }

        TaskInternal task = queryResult.getData();
        ReturnData<ManifestInternal> mfResult = DBManager.instance().getMfDAO().querySingle(task.internalMfId);
        if (!mfResult.isOK()) {
            LogUtil.w(TAG, "query manifest failed for internalMfId[%d], errCode = %d", task.internalMfId, mfResult.getCode());
            return result.setCode(mfResult.getCode());
        } else {
            ManifestInternal mf = mfResult.getData();
            if (task.isComplete) {
                nUpdateCompleteCount(new String[]{task.uid}, true, mf.internalId);
            }
            task.mfId = mf.uid;
            task.mfName = mf.mfName;
        }

        return result.setCode(0).setData(task);
    }

    /**
     * Saves one new tag row for each tag TagUtil finds in the text, each with frequency 1 and the
     * current time. Save results are ignored, and text with no tags saves nothing.
     */
    private void nParseTag(String taskName) {
        String tagNameArray[] = TagUtil.parseTags(taskName);
        if (tagNameArray != null && tagNameArray.length > 0) {
            TagDAO tagDAO = DBManager.instance().getTagDAO();
            for (String tagName : tagNameArray) {
                TagInternal internal = new TagInternal();
                internal.internalId = DBUtil.genLocalInternalId();
                internal.siteId = CacheManager.instance().getSiteId();
                internal.action = 1; //新标签的action为添加标签
                internal.syncState = 1;
                //新标签的更新时间为当前时间
                internal.updateTime = DateUtil.getCurrentTimeMillis();
                internal.tagName = TagUtil.getTagNameNotContainsPound(tagName);
                internal.frequency = 1L;  //初始的标签使用频率为1
                tagDAO.save(internal);
            }
        }
    }

    //从服务端请求任务详情数据
    private static ReturnData<Object> requestTaskInfo(long taskId) {
        // Sends a JSON body holding task_id to the /task/info path with the common headers, and
        // turns the reply into ReturnData. Code, message, request ID and timestamp are always
        // copied. On success the multi data is the task, its subtasks and its attachments, in that
        // order.
        JSONObject params = new JSONObject();
        try {
            params.put("task_id", taskId);
        } catch (JSONException e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            // Code 11 if the ID cannot be put into the JSON object.
            return new ReturnData(11);
        }

        //创建请求
        String requestUrl = ServerConfig.getTaskUrl("/task/info");
        Map<String, String> headerList = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(requestUrl, params, headerList);
        // The response comes back as the return value, so this blocks the background thread that
        // runs the LoadTask.
        JSONObject response = ConnectionProxy.instance().sendCommonRequest(request); //返回JSONObject对象

        //解析返回结果
        ReturnData result = new ReturnData();
        // Any exception while reading the reply sets code 174 and the exception message. That
        // includes a missing code key, a null response and a Jackson mapping error.
        try {
            result.setCode(response.getInt("code"));
            result.setMessage(response.optString("msg"));
            result.setRequestId(response.optString("request_id"));
            result.setTimestamp(response.optLong("timestamp"));

            if (result.isOK()) {
                JSONObject data = response.getJSONObject("data");
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                TaskInternal task = mapper.readValue(data.toString(), TaskInternal.class);
                
                List<AttachInternal> attachList;
                // A missing attach_list or subtask_list yields an empty list, so these slots are
                // empty rather than null.
                JSONArray attachData = data.optJSONArray("attach_list");
                if (null != attachData) {
                    JavaType memberType = mapper.getTypeFactory().constructParametricType(List.class, AttachInternal.class);
                    attachList = mapper.readValue(attachData.toString(), memberType);
                } else {
                    attachList = new ArrayList(0);
                }
                
                List<SubTaskInternal> subtaskList;
                JSONArray subtaskData = data.optJSONArray("subtask_list");
                if (null != subtaskData) {
                    JavaType memberType = mapper.getTypeFactory().constructParametricType(List.class, SubTaskInternal.class);
                    subtaskList = mapper.readValue(subtaskData.toString(), memberType);
                } else {
                    subtaskList = new ArrayList(0);
                }

                result.setMultiData(task, subtaskList, attachList);
                LogUtil.i(TAG, "get task info success, task: %s", task);
            } else {
                LogUtil.w(TAG, "get task info failed, errCode = %d", result.getCode());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "response parse exception: ", e);
            result.setCode(174).setMessage(e.getMessage());
        }

        return result;
    }

    /**
     * Groups completed tasks by the manifest they came from, lowers each old manifest's count by
     * its group size and raises the target by the total. Example: complete tasks A and B in
     * manifest 1, complete C in 2, incomplete D, all moved to 3: manifest 1 loses 2, manifest 2
     * loses 1 and manifest 3 gains 3. A task already in the target is subtracted and added back.
     */
    private void nProcessBatchMoveCompleteCount(List<TaskInternal> taskList, long mfId) {
        Map<Long, String[]> container = new HashMap<>();
        String[] totalCompleteUids = null;
        for (TaskInternal item : taskList) {
            if (item.isComplete) {
                String taskIdArr[] = container.get(item.internalMfId);
                taskIdArr = TxtUtil.addElement(taskIdArr, item.uid);
                container.put(item.internalMfId, taskIdArr);
                totalCompleteUids = TxtUtil.addElement(totalCompleteUids, item.uid);
            }
        }

        //更新原mf
        for (long itemMfId : container.keySet()) {
            nUpdateCompleteCount(container.get(itemMfId), false, itemMfId);
        }

        //更新新mf
        if (!TxtUtil.isEmpty(totalCompleteUids)) {
            nUpdateCompleteCount(totalCompleteUids, true, mfId);
        }
    }

    /**
     * Reloads the updated tasks and picks which uids count and in which direction. 9 adds and 18
     * subtracts every given uid. 69 subtracts and 70 adds only the tasks now marked complete.
     * Other actions leave the target null and change nothing. All changes go to one manifest: mf,
     * or the first found task's manifest when mf is 0 or less.
     */
    private void nProcessBatchUpdateCompleteCount(String[] taskUidArr, int action, long mf) {
        ReturnData<List<TaskInternal>> queryResult = DBManager.instance().getTaskDAO().queryMulti(taskUidArr);
        if (!queryResult.isOK()) {
            LogUtil.w(TAG, "query multi task failed: %d", queryResult.getCode());
        } else {
            List<TaskInternal> taskList = queryResult.getData();
            // If no tasks are found, no count changes, even for 9 or 18.
            if (TxtUtil.isEmpty(taskList)) {
                LogUtil.w(TAG, "not found any task by taskUidArr: %s", StrUtil.stringArrayToStr(taskUidArr));
            } else {
                boolean completeAdd = false;
                String[] targetTaskUidArr = null;

                switch (action) {
                    case 9:
                        completeAdd = true;
                        targetTaskUidArr = taskUidArr;
                        break;
                    case 18:
                        completeAdd = false;
                        targetTaskUidArr = taskUidArr;
                        break;
                    case 69:
                        for (TaskInternal task : taskList) {
                            if (task.isComplete) {
                                targetTaskUidArr = TxtUtil.addElement(targetTaskUidArr, task.uid);
                            }
                        }
                        completeAdd = false;
                        break;
                    case 70:
                        for (TaskInternal task : taskList) {
                            if (task.isComplete) {
                                targetTaskUidArr = TxtUtil.addElement(targetTaskUidArr, task.uid);
                            }
                        }
                        completeAdd = true;
                        break;
                }

                if (mf <= 0) {
                    mf = taskList.get(0).internalMfId;
                }

                if (!TxtUtil.isEmpty(targetTaskUidArr)) {
                    nUpdateCompleteCount(targetTaskUidArr, completeAdd, mf);
                }
            }
        }
    }

    /**
     * Adjusts a manifest's complete_count by the number of uids, without checking each task, and
     * clamps at 0. The row is written, and the manifest listener notified with call ID -1, only
     * when the value changes. Example: count 1 minus 3 gives 0 and a write; count 0 minus 2 stays
     * 0 and nothing is written.
     */
    private void nUpdateCompleteCount(String[] taskUidArr, boolean completeAdd, long mfId) {
        ReturnData<ManifestInternal> mfResult = DBManager.instance().getMfDAO().querySingle(mfId);
        if (!mfResult.isOK()) {
            LogUtil.e(TAG, "query manifest failed: %d, mfid: %s", mfResult.getCode(), mfId);
        } else {
            ManifestInternal mf = mfResult.getData();
            int oldCompleteCount = mf.completeCount;
            if (completeAdd) {
                mf.completeCount += taskUidArr.length;
            } else {
                mf.completeCount -= taskUidArr.length;
            }

            if (mf.completeCount < 0) {
                mf.completeCount = 0;
            }

            if (oldCompleteCount != mf.completeCount) {
                ContentValues values = new ContentValues();
                values.put("complete_count", mf.completeCount);
                // The manifest is read by internal ID but written back by its uid from the loaded
                // row.
                DBManager.instance().getMfDAO().update(mf.uid, values, false);
                ServiceFactory.instance().getMfListener().onMfUpdate(-1, new ReturnData(0, mf));
            }
        }
    }

    /**
     * True when userId appears among the Member objects in slot 0 or among the plain IDs in slot 1
     * of the member-list result. A failed lookup gives false.
     */
    private boolean isUserInMf(long mfId, long userId) {
        boolean flag = false;
        ReturnData<List> getMemResult = DBManager.instance().getMfMemDAO().getMemberList(mfId);
        if (!getMemResult.isOK()) {
            //返回值为null时，不执行解析
            LogUtil.w(TAG, "get mem failed, error code: " + getMemResult.getCode());
        } else {
            List<Member> localMembers = (List<Member>) getMemResult.getData(0);
            List<Long> notExistIdList = (List<Long>) getMemResult.getData(1);
            for (Member member : localMembers) {
                if (member.userId == userId) {
                    flag = true;
                }
            }
            for (Long id : notExistIdList) {
                if (id == userId) {
                    flag = true;
                }
            }
        }
        return flag;
    }

}
