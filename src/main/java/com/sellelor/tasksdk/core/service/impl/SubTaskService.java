/*
 * Runs subtask operations (query, create, field updates, complete, undo, delete) off the calling
 * thread and reports each result to a SubTaskEventListener. Each public method packs its
 * arguments, starts a SubTaskTask on the common thread pool and returns a call id. In the
 * background, doInBackground picks the matching n-prefixed database routine by action code, and
 * onPostExecute hands the resulting ReturnData to the listener callback for that same action.
 * Writes that reach a subtask row then recompute the parent task's complete percent, and writes
 * that carry a positive executor id also add that executor as a member of the parent task, raising
 * task and attention events through ServiceFactory listeners.
 */
package com.sellelor.tasksdk.core.service.impl;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.SubTask;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.entity.internal.SubTaskInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.sellelor.tasksdk.core.event.listener.SubTaskEventListener;
import com.sellelor.tasksdk.core.service.ISubTaskService;
import com.sellelor.tasksdk.util.DBUtil;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Public methods return at once; the outcome arrives later through the listener with the same call
 * id the method returned.
 */
public class SubTaskService implements ISubTaskService{
	private static final String TAG = SubTaskService.class.getSimpleName();
	/**
	 * Receives every result; each action code maps to exactly one of its callbacks in
	 * onPostExecute.
	 */
	private SubTaskEventListener mListener;
	/**
	 * Static, so ids are shared by all instances of this service and keep rising across them. Each
	 * public method passes the current value to the task and then returns it before incrementing,
	 * so the returned id equals the one the callback reports.
	 */
	private static int mCallId = 0;
	/**
	 * Action codes select both the background routine and the listener callback; a new operation
	 * needs a case in both switches.
	 */
	private static final int ACTION_QUERY_SUBTASKS = 1;
	private static final int ACTION_SUBTASK_CREATE = 2;
	private static final int ACTION_SUBTASK_UPDATE = 3;
    private static final int ACTION_SUBTASK_UPDATE_PRO = 4;
    private static final int ACTION_SUBTASK_COMPLETE = 5;
	private static final int ACTION_SUBTASK_UNDO_COMPLETE = 6;
	private static final int ACTION_SUBTASK_DELETE = 7;
	
	/**
	 * Every SubTaskTask runs on this shared pool instead of the default AsyncTask executor.
	 */
	private Executor mExecutor = ThreadUtil.COMMON_THREAD_POOL;
	
	public SubTaskService(SubTaskEventListener listener){
		this.mListener = listener;
	}
	
	@Override
	public int querySubTaskList(String taskUid) {
		// Example: if mCallId is 4, the task is tagged 4, the caller gets 4 and mCallId becomes 5.
		executeTask(mCallId, ACTION_QUERY_SUBTASKS, taskUid);
		return mCallId++;
	}

	@Override
	public int createSubTask(SubTask subTask) {
		executeTask(mCallId, ACTION_SUBTASK_CREATE, subTask);
		return mCallId++;
	}

    @Override
	public int deleteSubTask(String subtaskUid) {
		executeTask(mCallId,ACTION_SUBTASK_DELETE,subtaskUid);
		return mCallId++;
	}

	@Override
	public int updateSubTask(SubTask subTask) {
		// Sets name, executor and deadline together; the UpdateReturnValue carries the whole
		// SubTask, which lets nUpdateSubTask add its executor as a member using subTask.taskUid.
		ContentValues values = new ContentValues();
		values.put("subtask_name", subTask.subtaskName);
		values.put("executor_id", subTask.executorId);
		values.put("end_time", subTask.deadline);
		values.put("action_type", (byte) 2);
		UpdateReturnValue<SubTask> returnVal = new UpdateReturnValue<SubTask>((byte) 2, subTask.uid, subTask);
		executeTask(mCallId, ACTION_SUBTASK_UPDATE, subTask.uid, values, returnVal);
		return mCallId++;
	}

	@Override
	public int updateSubTaskName(String uid, String name) {
		// The update_pro path returns the single changed value inside an UpdateReturnValue whose
		// action byte matches the action_type stored in the row.
		ContentValues values = new ContentValues();
		values.put("subtask_name", name);
		values.put("action_type", (byte) 3);
		UpdateReturnValue<String> returnVal = new UpdateReturnValue<String>((byte) 3, uid, name);
		executeTask(mCallId, ACTION_SUBTASK_UPDATE_PRO, uid, values, returnVal);
		return mCallId++;
	}

	@Override
	public int updateSubTaskExecutor(String uid, long executorId) {
		// Action 11 is the only update_pro action for which nUpdateSubTaskPro adds the new
		// executor as a task member.
		ContentValues values = new ContentValues();
		values.put("executor_id", executorId);
		values.put("action_type", (byte) 11);
		UpdateReturnValue<Long> returnVal = new UpdateReturnValue<Long>((byte) 11, uid, executorId);
		executeTask(mCallId, ACTION_SUBTASK_UPDATE_PRO, uid, values, returnVal);
		return mCallId++;
	}

	@Override
	public int updateSubTaskDeadline(String uid, long deadline) {
		ContentValues values = new ContentValues();
		values.put("end_time", deadline);
		values.put("action_type", (byte) 5);
		UpdateReturnValue<Long> returnVal = new UpdateReturnValue<Long>((byte) 5, uid, deadline);
		executeTask(mCallId, ACTION_SUBTASK_UPDATE_PRO, uid, values, returnVal);
		return mCallId++;
	}

	@Override
	public int completeSubTask(String uid) {
		ContentValues values = new ContentValues();
		// The completion time is taken once and used both in the row and in the value handed back,
		// so the caller sees exactly the stored time.
		values.put("is_complete", true);
		long completeTime = DateUtil.getCurrentTimeMillis();
		values.put("complete_time", completeTime);
		values.put("action_type", (byte) 9);
		UpdateReturnValue<Long> returnVal = new UpdateReturnValue<Long>((byte) 9, uid, completeTime);
		executeTask(mCallId, ACTION_SUBTASK_COMPLETE, uid, values, returnVal);
		return mCallId++;
	}

	@Override
	public int undoCompleteSubTask(String uid) {
		// No UpdateReturnValue is passed, so the two-argument nUpdateSubTask is used and the
		// callback's data is just the uid.
		ContentValues values = new ContentValues();
		values.put("is_complete", false);
		values.put("action_type", (byte) 18);
		executeTask(mCallId, ACTION_SUBTASK_UNDO_COMPLETE, uid, values);
		return mCallId++;
	}
	
	private void executeTask(int callId, int action, Object... args)
    {
		// Varargs become doInBackground's params; their order must match the casts for the chosen
		// action in that switch.
		new SubTaskTask(callId, action).executeOnExecutor(mExecutor, args);
    }
	
	/**
	 * doInBackground does the database work on the pool thread; onPostExecute runs on the main
	 * thread, so listener callbacks arrive there.
	 */
	private class SubTaskTask extends AsyncTask<Object, Void, ReturnData> {

		private int callId;

        private int action;

        public SubTaskTask(int callId, int action)
        {
            this.callId = callId;
            this.action = action;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ReturnData rs)
        {
            // Dispatches on the same action code that chose the background routine; an unknown
            // code notifies no one.
            switch (action)
            {
            case ACTION_QUERY_SUBTASKS:
                mListener.onSubTaskQuery(callId, rs);
                break;
            case ACTION_SUBTASK_CREATE:
                mListener.onSubTaskCreate(callId, rs);
                break;
            case ACTION_SUBTASK_UPDATE:
            	mListener.onSubTaskUpdate(callId, rs);
            	break;
            case ACTION_SUBTASK_UPDATE_PRO:
            	mListener.onSubTaskUpdatePro(callId, rs);
            	break;
            case ACTION_SUBTASK_COMPLETE:
                mListener.onSubTaskComplete(callId, rs);
                break;
            case ACTION_SUBTASK_DELETE:
                mListener.onSubTaskDelete(callId, rs);
                break;
            case ACTION_SUBTASK_UNDO_COMPLETE:
            	mListener.onSubTaskUndoComplete(callId, rs);
            	break;
            default:
                break;
            }
            super.onPostExecute(rs);
        }

        @Override
        protected ReturnData doInBackground(Object... params)
        {
            // Starts as code -1, which is what an unknown action yields, since no case replaces
            // it.
            ReturnData rs = new ReturnData(-1);
            switch (action)
            {
            case ACTION_QUERY_SUBTASKS:
                rs = nQuerySubTaskList((String)params[0]);
                break;
            case ACTION_SUBTASK_CREATE:
                rs = nSaveSubTask((SubTask)params[0]);
                break;
            case ACTION_SUBTASK_UPDATE:
            	rs = nUpdateSubTask((String)params[0], (ContentValues)params[1], (UpdateReturnValue)params[2]);
            	break;
            case ACTION_SUBTASK_UPDATE_PRO:
            	rs = nUpdateSubTaskPro((String)params[0], (ContentValues)params[1], (UpdateReturnValue)params[2]);
            	break;
            case ACTION_SUBTASK_COMPLETE:
            	// Completion goes through the three-argument nUpdateSubTask; its value is a Long,
            	// so the executor-member branch there never fires.
            	rs = nUpdateSubTask((String)params[0], (ContentValues)params[1], (UpdateReturnValue)params[2]);
            	break;
            case ACTION_SUBTASK_UNDO_COMPLETE:
            	rs = nUpdateSubTask((String)params[0], (ContentValues)params[1]);
            	break;
            case ACTION_SUBTASK_DELETE:
                rs = nDeleteSubTask((String)params[0]);
                break;     
            default:
                break;
            }
            return rs;
        }
	}
	
	private ReturnData<List<SubTask>> nQuerySubTaskList(String taskUid){
		ReturnData<List<SubTask>> result = new ReturnData<List<SubTask>>();
		// An empty or null task uid fails with code 11, the invalid-parameter code used throughout
		// this class.
		if (TextUtils.isEmpty(taskUid))
        {
            LogUtil.w(TAG, "invalid param of taskUid null");
            return result.setCode(11);
        }
		
		// Subtasks are stored against the task's internal id, so the public uid is converted first
		// and its failure code is passed through.
		ReturnData<Long> idConvertResult = DBManager.instance().getTaskDAO()
                .queryInternalIdByUid(taskUid);
        if (!idConvertResult.isOK())
        {
            LogUtil.w(TAG, "query internal taskid for uid[%s] failed", taskUid);
            return result.setCode(idConvertResult.getCode());
        }
        long internalTaskId = idConvertResult.getData();
        
        ReturnData<List<SubTask>> queryResult = DBManager.instance().getSubTaskDAO()
                .getSubTaskList(internalTaskId);
        if (!queryResult.isOK())
        {
            return result.setCode(queryResult.getCode());
        }
        // An empty list still yields code 0 with that empty list.
        List<SubTask> subTaskList = queryResult.getData();
        for (SubTask subTask: subTaskList)
        {
        	// Rows do not carry the parent uid, so it is filled in from the argument.
        	subTask.taskUid = taskUid;
            ReturnData<Boolean> isTaskRelevanceResult = DBManager.instance().getTaskRelevanceDAO()
                    .isTaskRelevance(((SubTaskInternal) subTask).internalId);
            if (isTaskRelevanceResult.isOK())
            {
                subTask.isRelevance = isTaskRelevanceResult.getData();
            }
        }
        
        return result.setCode(0).setData(subTaskList);
	}
	
	private ReturnData<SubTask> nSaveSubTask(SubTask subTask){
		ReturnData<SubTask> result = new ReturnData<SubTask>();
		if (subTask == null)
        {
            LogUtil.w(TAG, "invalid param of subTask null");
            return result.setCode(11);
        }
		// The parent uid is required because it both finds the parent's internal id and is the
		// task that gets the executor as a member.
		if(TextUtils.isEmpty(subTask.taskUid))
		{
			LogUtil.w(TAG, "invalid param of subTask.taskUid empty");
			return result.setCode(11);
		}
		ReturnData<Long> idConvertResult = DBManager.instance().getTaskDAO()
                .queryInternalIdByUid(subTask.taskUid);
		if (!idConvertResult.isOK())
        {
            LogUtil.w(TAG, "query task.internalId failed for taskUid[%s], errCode = %d", subTask.taskUid, idConvertResult.getCode());
            return result.setCode(idConvertResult.getCode());
        }
		
		long taskInternalId = idConvertResult.getData();
		
		// A fresh local internal id and matching create and update times are set here; the
		// caller's SubTask values are copied into this internal object before saving.
		SubTaskInternal internal = new SubTaskInternal(subTask);
        internal.internalTaskId = taskInternalId;
        internal.internalId = DBUtil.genLocalInternalId();
        internal.isDeleted = false;
        internal.action = 1;
        internal.syncState = 1;
        internal.createTime = DateUtil.getCurrentTimeMillis();
        internal.updateTime = internal.createTime;
        
        ReturnData<SubTaskInternal> createResult = DBManager.instance().getSubTaskDAO().save(internal);
        if(!createResult.isOK())
        {
            return result.setCode(createResult.getCode());
        }
        
        // Runs only after a successful save, so the new subtask is counted in the parent's
        // percent.
        nUpdateCompletePercent(taskInternalId);
        
        // Member addition failures are only logged inside nAddMember; the returned code stays the
        // save result.
        if(internal.executorId > 0)
        {
        	long[] memberIds = new long[1];
        	memberIds[0] = internal.executorId;
        	nAddMember(internal.taskUid, memberIds);
        }
        return result.setCode(createResult.getCode()).setData(createResult.getData());
        
	}
	
	private ReturnData nDeleteSubTask(String uid){
		// Data is the uid even on failure, so the delete callback can tell which subtask it was
		// about.
		ReturnData<String> result = new ReturnData<String>().setData(uid);
		if(TextUtils.isEmpty(uid))
		{
			LogUtil.w(TAG, "invalid param of uid null");
            return result.setCode(11);
		}
		
		ReturnData delResult = DBManager.instance().getSubTaskDAO().delete(uid);
		if(!delResult.isOK())
		{
			return result.setCode(delResult.getCode());
		}
		
		// Looks the subtask up after the delete to find its parent; if that lookup fails, the
		// percent is left as it was but the delete's code is still returned.
		ReturnData<SubTaskInternal> queryResult = DBManager.instance().getSubTaskDAO().querySingle(uid);
        if (!queryResult.isOK())
        {
            LogUtil.w(TAG, "query subtask to update complete percent by uid = %s failed, code = %d", uid, queryResult.getCode());
            return result.setCode(delResult.getCode());
        }
        nUpdateCompletePercent(queryResult.getData().internalTaskId);
        return result.setCode(delResult.getCode());
	}
	
	private ReturnData nUpdateSubTask(String uid, ContentValues values, UpdateReturnValue returnVal){
		// Carries the caller's UpdateReturnValue back on every path, including validation
		// failures.
		ReturnData<UpdateReturnValue> result = new ReturnData<UpdateReturnValue>().setData(returnVal);
		if (TextUtils.isEmpty(uid))
        {
            LogUtil.w(TAG, "invalid param of uid null");
            return result.setCode(11);
        }
		
        // Null or empty ContentValues fail with code 11 before any database call.
        if (values == null || (values != null && values.size() <= 0))
        {
            LogUtil.w(TAG, "invalid param of values empty");
            return result.setCode(11);
        }
        
        ReturnData updateResult = DBManager.instance().getSubTaskDAO().update(uid, values);
        if(!updateResult.isOK())
        {
        	return result.setCode(updateResult.getCode());
        }
        
        // The parent task id is not in the arguments, so the updated row is read back to find it;
        // failure here only skips the follow-up steps.
        ReturnData<SubTaskInternal> queryResult = DBManager.instance().getSubTaskDAO().querySingle(uid);
        if (!queryResult.isOK())
        {
            LogUtil.w(TAG, "query subtask to update complete percent by uid = %s failed, code = %d", uid, queryResult.getCode());
            return result.setCode(updateResult.getCode());
        }
        
        nUpdateCompletePercent(queryResult.getData().internalTaskId);
        
        // Only the full update from updateSubTask carries a SubTask value, so only that path adds
        // an executor here, and only when its id is positive.
        if(returnVal.value instanceof SubTask && ((SubTask)returnVal.value).executorId>0)
        {
        	SubTask subTask = (SubTask) returnVal.value;
			long[] memberIds = new long[1];
        	memberIds[0] = subTask.executorId;
        	nAddMember(subTask.taskUid, memberIds);
        }
        return result.setCode(updateResult.getCode());
	}
	
	private ReturnData nUpdateSubTask(String uid, ContentValues values){
		// Same sequence as the three-argument form without the executor step; the result data is
		// the uid.
		ReturnData<String> result = new ReturnData<String>().setData(uid);
		if (TextUtils.isEmpty(uid))
        {
            LogUtil.w(TAG, "invalid param of uid null");
            return result.setCode(11);
        }
		
        if (values == null || (values != null && values.size() <= 0))
        {
            LogUtil.w(TAG, "invalid param of values empty");
            return result.setCode(11);
        }
        
        ReturnData updateResult = DBManager.instance().getSubTaskDAO().update(uid, values);
        if(!updateResult.isOK())
        {
        	return result.setCode(updateResult.getCode());
        }
        
        ReturnData<SubTaskInternal> queryResult = DBManager.instance().getSubTaskDAO().querySingle(uid);
        if (!queryResult.isOK())
        {
            LogUtil.w(TAG, "query subtask to update complete percent by uid = %s failed, code = %d", uid, queryResult.getCode());
            return result.setCode(updateResult.getCode());
        }
        
        nUpdateCompletePercent(queryResult.getData().internalTaskId);

        return result.setCode(updateResult.getCode());
	}
	
	private ReturnData nUpdateSubTaskPro(String uid, ContentValues values, UpdateReturnValue returnVal){
		ReturnData<UpdateReturnValue> result = new ReturnData<UpdateReturnValue>().setData(returnVal);
		if (TextUtils.isEmpty(uid))
        {
            LogUtil.w(TAG, "invalid param of uid null");
            return result.setCode(11);
        }
		
        if (values == null || (values != null && values.size() <= 0))
        {
            LogUtil.w(TAG, "invalid param of values empty");
            return result.setCode(11);
        }
        
        // Same validation and percent steps as nUpdateSubTask; only the executor handling differs.
        ReturnData updateResult = DBManager.instance().getSubTaskDAO().update(uid, values);
        if(!updateResult.isOK())
        {
        	return result.setCode(updateResult.getCode());
        }
        
        ReturnData<SubTaskInternal> queryResult = DBManager.instance().getSubTaskDAO().querySingle(uid);
        if (!queryResult.isOK())
        {
            LogUtil.w(TAG, "query subtask to update complete percent by uid = %s failed, code = %d", uid, queryResult.getCode());
            return result.setCode(updateResult.getCode());
        }
        
        nUpdateCompletePercent(queryResult.getData().internalTaskId);
        
        // executor changed: add the new executor as a task member
        if(returnVal.action == 11 && (Long)returnVal.value>0)
        {
        	// Reached only when action is 11, so value holds the Long from updateSubTaskExecutor;
        	// for action 3 the value is a String and the action test short-circuits before the
        	// cast.
        	long executorId = (Long) returnVal.value;
        	long[] memberIds = new long[1];
        	memberIds[0] = executorId;
        	// Only the internal task id is known here, so it is turned back into the uid that
        	// nAddMember expects; on failure that code replaces the update's success code.
        	ReturnData<String> taskUidResult = DBManager.instance().getTaskDAO().queryUidByInternalId(queryResult.getData().internalTaskId);
        	if(!taskUidResult.isOK())
        	{
        		LogUtil.w(TAG, "query task by id = %s failed, code = %d", queryResult.getData().internalTaskId, taskUidResult.getCode());
        		return result.setCode(taskUidResult.getCode());
        	}
        	nAddMember(taskUidResult.getData(), memberIds);
        }
        return result.setCode(updateResult.getCode());
	}
	
	/**
     * Recalculates the task's complete percent from its subtasks and notifies the task listener when it changed.
     * @param taskId internal id of the parent task
     */
    public void nUpdateCompletePercent(long taskId)
    {
    	// Any lookup failure just logs and returns, leaving the stored percent unchanged.
    	ReturnData<TaskInternal> taskResult = DBManager.instance().getTaskDAO().querySingle(taskId);
    	if(!taskResult.isOK())
    	{
    		LogUtil.w(TAG, "query task failed by taskId: %d, errCode: %d", taskId, taskResult.getCode());
            return;
    	}
    	TaskInternal task = taskResult.getData();
        ReturnData<Integer> percentResult = DBManager.instance().getSubTaskDAO().getCompletePercent(
                taskId);
        if (!percentResult.isOK())
        {
            LogUtil.w(TAG, "calculate complete percent for taskId[%d] failed: %d", taskId, percentResult.getCode());
            return;
        }
        int completePercent = percentResult.getData();
        // Writes and notifies only on change. Example: stored 50 and computed 75 stores 75 and
        // sends one event, while a computed 50 does nothing.
        if (task.completePercent != completePercent)
        {
            ContentValues values = new ContentValues();
            values.put("complete_pct", completePercent);
            DBManager.instance().getTaskDAO().update(task.uid, values, false);
 
            UpdateReturnValue returnVal = new UpdateReturnValue<Integer>(
                    (byte) 67, task.uid, completePercent);
            // Call id -1 marks an event that no caller requested; the value carries action 67, the
            // task uid and the new percent.
            ServiceFactory.instance().getTaskListener().onTaskUpdate(-1, new ReturnData<>(0, returnVal));
        }
    }
    
    private void nAddMember(String taskUid, long[] memberIds){
    	// A null or empty id array is a no-op.
    	if(memberIds==null || memberIds.length <=0)
    	{
    		return;
    	}
 
    	ReturnData<TaskInternal> taskResult = DBManager.instance().getTaskDAO().querySingle(taskUid);
    	if(!taskResult.isOK())
    	{
    		LogUtil.w(TAG, "query task by taskUid[%s] failed:%d ", taskUid, taskResult.getCode());
    	    return;
    	}
    	TaskInternal task = taskResult.getData();
    	// Members go first into the task's internalMfId group and then into attention records
    	// under task.internalId; any failure stops the chain, so later steps and the event are
    	// skipped.
    	ReturnData<Integer> addMemberResult = DBUtil.addMfMembers(task.internalMfId, memberIds);
        if (!addMemberResult.isOK())
        {
            LogUtil.w(TAG, "add member failed, mfId: %d, memberIds: %s, code: %d",
            		task.internalMfId, StrUtil.longArrayToStr(memberIds), addMemberResult.getCode());
            return;
        }
        
		ReturnData attenResult = DBManager.instance().getAttenDAO().save(task.internalId, memberIds, false, false);
        if(!attenResult.isOK())
        {
        	LogUtil.w(TAG, "add member failed, mfId: %d, memberIds: %s, code: %d",
        			task.internalId, StrUtil.longArrayToStr(memberIds), attenResult.getCode());
            return;
        }
        // Sent with call id -1 and only after both writes succeed, carrying the task uid and the
        // added ids.
        ServiceFactory.instance().getAttenListener().onAttenMemUpdateEvent(-1, new ReturnData<>(0).setMultiData(task.uid, memberIds));

    }
}
