/*
 * Runs task-relevance operations off the calling thread and reports each result back through a
 * listener, tagged with a call id. Each public method takes the current id from a counter shared
 * by every instance and starts a new TaskRelevanceTask with an action code and its argument. The
 * task then returns that same id to the caller. In the background, doInBackground picks the worker
 * for the action: create and query work only on the local database, and the two info lookups first
 * read a local task or subtask and then call the server. onPostExecute then hands the ReturnData
 * and the call id to the matching listener callback.
 */
package com.sellelor.tasksdk.core.service.impl;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.config.ServerConfig;
import com.sellelor.tasksdk.core.conn.ConnectionProxy;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.TaskRelevance;
import com.sellelor.tasksdk.core.entity.TaskRelevanceInfoEntity;
import com.sellelor.tasksdk.core.entity.internal.ManifestInternal;
import com.sellelor.tasksdk.core.entity.internal.SubTaskInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskRelevanceInternal;
import com.sellelor.tasksdk.core.event.listener.TaskRelevanceEventListener;
import com.sellelor.tasksdk.core.service.ITaskRelevanceService;
import com.sellelor.tasksdk.net.UCJSONRequest;
import com.sellelor.tasksdk.net.UCRequest;
import com.sellelor.tasksdk.util.DBUtil;
import com.sellelor.tasksdk.util.HttpUtil;
import com.sellelor.tasksdk.util.JacksonUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Class Name: TaskRelevanceService.
 * Description: 任务关联中内部关系逻辑.
 *
 */
@NBSInstrumented
public class TaskRelevanceService implements ITaskRelevanceService {
	private static final String TAG = TaskRelevanceService.class.getSimpleName();

	/**
	 * Called from onPostExecute without a null check, so the constructor must receive a non-null
	 * listener.
	 */
	private TaskRelevanceEventListener mListener;

	/**
	 * Each action code selects both the worker in doInBackground and the callback in
	 * onPostExecute, so a new action needs a case in both switches.
	 */
	private static final int ACTION_TASKRELEVANCE_CREATE = 1;
	private static final int ACTION_TASKRELEVANCE_DELETE = 2;
	private static final int ACTION_TASKRELEVANCE_QUERY = 3;
	private static final int ACTION_TASKRELEVANCE_TASK_INFO_QUERY = 4;
	private static final int ACTION_TASKRELEVANCE_SUBTASK_INFO_QUERY = 5;

	/**
	 * Static, so call ids are unique across all service instances in the process, not per
	 * instance.
	 */
	private static int mCallId = 1;

	/**
	 * Every TaskRelevanceTask runs on this executor; callers should pair results with requests by
	 * the returned call id rather than by arrival order.
	 */
	private Executor mExecutor = ThreadUtil.COMMON_THREAD_POOL;

	public TaskRelevanceService(TaskRelevanceEventListener listener) {
		this.mListener = listener;
	}

	@Override
	public int createTaskRelevance(TaskRelevance taskRelevance) {
		// The task is started with the current id and the post-increment returns that same id. For
		// example, with the counter at 1 the task gets 1, the caller gets 1, and the counter
		// becomes 2.
		executeTask(mCallId, ACTION_TASKRELEVANCE_CREATE, taskRelevance);
		return mCallId++;
	}

	@Override
	public int deleteTaskRelevance(String taskUid) {
		executeTask(mCallId, ACTION_TASKRELEVANCE_DELETE, taskUid);
		return mCallId++;
	}

	@Override
	public int queryTaskRelevance(String taskUid) {
		executeTask(mCallId, ACTION_TASKRELEVANCE_QUERY, taskUid);
		return mCallId++;
	}

	@Override
	public int getTaskRelevanceInfo(String taskUid) {
		executeTask(mCallId, ACTION_TASKRELEVANCE_TASK_INFO_QUERY, taskUid);
		return mCallId++;
	}

	@Override
	public int getSubtaskRelevanceInfo(String subtaskUid) {
		executeTask(mCallId, ACTION_TASKRELEVANCE_SUBTASK_INFO_QUERY, subtaskUid);
		return mCallId++;
	}

	/**
	 * A new AsyncTask is built per call because an AsyncTask instance can run only once; the
	 * varargs reach doInBackground, where each action reads only params[0].
	 */
	private void executeTask(int callId, int action, Object... params) {
		TaskRelevanceTask task = new TaskRelevanceTask(callId, action);
		task.executeOnExecutor(mExecutor, params);
	}

	/**
	 * Resolves the four external ids (from manifest, from task, to manifest, to task) to local
	 * internal ids in that order and stops at the first failed lookup, returning that lookup's
	 * code. If fromTaskId is unknown, for example, the to-side lookups never run and no record is
	 * saved.
	 */
	private ReturnData<TaskRelevance> nCreateTaskRelevance(TaskRelevance taskRelevance) {
		ReturnData<TaskRelevance> rs = new ReturnData<TaskRelevance>();

		if (null == taskRelevance) {
			LogUtil.w(TAG, "invalid param of taskRelevance null");
			// Code 11 is the invalid-argument result this class also uses for empty uids,
			// non-positive internal ids and JSON wrapping errors.
			return rs.setCode(11);
		}

		// 查询依赖任务的内部ID
		ReturnData<Long> qtFromMfIdRs = DBManager.instance().getMfDAO()
				.queryInternalIdByUid(taskRelevance.fromMfId);
		if (!qtFromMfIdRs.isOK()) {
			LogUtil.w(TAG, "query from mf id failed for [%s], errCode = %d",
					taskRelevance.fromMfId, qtFromMfIdRs.getCode());
			return rs.setCode(qtFromMfIdRs.getCode());
		}

		// 查询依赖任务的内部ID
		ReturnData<Long> qtFromTaskIdRs = DBManager.instance().getTaskDAO()
				.queryInternalIdByUid(taskRelevance.fromTaskId);
		if (!qtFromTaskIdRs.isOK()) {
			LogUtil.w(TAG, "query from task id failed for [%s], errCode = %d",
					taskRelevance.fromTaskId, qtFromTaskIdRs.getCode());
			return rs.setCode(qtFromTaskIdRs.getCode());
		}

		// 查询被依赖任务的内部ID
		ReturnData<Long> qtToMfIdRs = DBManager.instance().getMfDAO()
				.queryInternalIdByUid(taskRelevance.toMfId);
		if (!qtToMfIdRs.isOK()) {
			LogUtil.w(TAG, "query to mf id failed for [%s], errCode = %d",
					taskRelevance.toMfId, qtToMfIdRs.getCode());
			return rs.setCode(qtToMfIdRs.getCode());
		}

		// 查询被依赖任务的内部ID
		ReturnData<Long> qtToTaskIdRs = DBManager.instance().getTaskDAO()
				.queryInternalIdByUid(taskRelevance.toTaskId);
		if (!qtToTaskIdRs.isOK()) {
			LogUtil.w(TAG, "query to task id failed for [%s], errCode = %d",
					taskRelevance.toTaskId, qtToTaskIdRs.getCode());
			return rs.setCode(qtToTaskIdRs.getCode());
		}

		// 构造本地实体
		TaskRelevanceInternal nTaskRelevance = new TaskRelevanceInternal(taskRelevance);
		// A fresh local internal id is assigned here, and the four uid fields are overwritten with
		// the resolved internal ids, so the saved row refers to other rows only by internal id.
		nTaskRelevance.internalId = DBUtil.genLocalInternalId();
		nTaskRelevance.fromMfId = qtFromMfIdRs.getData(); // 内部ID
		nTaskRelevance.fromTaskId = qtFromTaskIdRs.getData(); // 内部ID
		nTaskRelevance.toMfId = qtToMfIdRs.getData(); // 内部ID
		nTaskRelevance.toTaskId = qtToTaskIdRs.getData(); // 内部ID

		nTaskRelevance.isDeleted = false;
		nTaskRelevance.isDeleted = false;
		nTaskRelevance.action = 1;
		nTaskRelevance.syncState = 1;
		nTaskRelevance.createTime = DateUtil.getCurrentTimeMillis();
		// A new record starts with its update time equal to its creation time.
		nTaskRelevance.updateTime = nTaskRelevance.createTime;

		ReturnData<TaskRelevanceInternal> saveRs = DBManager.instance()
				.getTaskRelevanceDAO().save(nTaskRelevance);
		// Data is attached only on success; a failed save returns just the DAO's code.
		if (!saveRs.isOK()) {
			return rs.setCode(saveRs.getCode());
		}
		return rs.setCode(saveRs.getCode()).setData(saveRs.getData());
	}

	private ReturnData nDeleteTaskRelevance(String taskUid) {
		ReturnData rs = new ReturnData();

		if (TextUtils.isEmpty(taskUid)) {
			LogUtil.w(TAG, "invalid param of taskUid null");
			return rs.setCode(11);
		}
		return rs.setCode(11);
	}

	/**
	 * Stored relevance is keyed by the task's internal id, so the uid is first resolved through
	 * the task DAO and the second lookup uses that result. Either failure returns its own code
	 * with no data.
	 */
	private ReturnData<TaskRelevance> nQueryTaskRelevance(String taskUid) {
		ReturnData<TaskRelevance> rs = new ReturnData<TaskRelevance>();

		if (TextUtils.isEmpty(taskUid)) {
			LogUtil.w(TAG, "invalid param of taskUid null");
			return rs.setCode(11);
		}
		ReturnData<Long> queryTaskIdRs = DBManager.instance().getTaskDAO()
				.queryInternalIdByUid(taskUid);
		if (!queryTaskIdRs.isOK()) {
			LogUtil.w(TAG, "query task id failed for [%s], errCode = %d", taskUid,
					queryTaskIdRs.getCode());
			return rs.setCode(queryTaskIdRs.getCode());
		}
		ReturnData<TaskRelevance> getTaskRelevanceRs = DBManager.instance()
				.getTaskRelevanceDAO().getTaskRelevance(queryTaskIdRs.getData());
		if (!getTaskRelevanceRs.isOK()) {
			LogUtil.w(TAG, "query TaskRelevance for id[%s] failed", queryTaskIdRs.getData());
			return rs.setCode(getTaskRelevanceRs.getCode());
		}
		TaskRelevance taskRelevance = getTaskRelevanceRs.getData();

		return rs.setCode(0).setData(taskRelevance);
	}

	/**
	 * Loads the local task by uid, checks its internal id, then asks the server about it with data
	 * type 5. A failed local read or request returns its code, and a success passes the server's
	 * data through with code 0.
	 */
	private ReturnData<Object> nQueryTaskRelevanceInfoFromServer(String taskUid) {
		ReturnData<Object> rs = new ReturnData<Object>();

		// 查询任务
		ReturnData<TaskInternal> qtTaskRs = DBManager.instance().getTaskDAO()
				.querySingle(taskUid);
		if (!qtTaskRs.isOK()) {
			return rs.setCode(qtTaskRs.getCode());
		}

		TaskInternal localTask = qtTaskRs.getData();

		// check param
		if (0 >= localTask.internalId) {
			LogUtil.w(TAG, "invalid param of taskId: %d", localTask.internalId);
			return rs.setCode(11);
		}

		// request, data type 5 = task
		ReturnData<Object> requestRs = requestTaskRelevanceInfo(localTask.internalId,
				(byte) 5);

		if (!requestRs.isOK()) {
			LogUtil.w(TAG, "request task relevance info failed: %d", requestRs.getCode());
			return rs.setCode(requestRs.getCode());
		}

		return rs.setCode(0).setMultiData(requestRs.getMultiData());
	}

	/**
	 * Works like the task version but reads the subtask DAO and sends data type 6, so the server
	 * is asked about a subtask.
	 */
	private ReturnData<Object> nQuerySubtaskRelevanceInfoFromServer(String taskUid) {
		ReturnData<Object> rs = new ReturnData<Object>();

		// 查询子任务
		ReturnData<SubTaskInternal> qtTaskRs = DBManager.instance()
				.getSubTaskDAO().querySingle(taskUid);
		if (!qtTaskRs.isOK()) {
			return rs.setCode(qtTaskRs.getCode());
		}

		SubTaskInternal localTask = qtTaskRs.getData();

		// check param
		if (0 >= localTask.internalId) {
			LogUtil.w(TAG, "invalid param of taskId: %d", localTask.internalId);
			return rs.setCode(11);
		}

		// request, data type 6 = subtask
		ReturnData<Object> requestRs = requestTaskRelevanceInfo(localTask.internalId,
				(byte) 6);

		if (!requestRs.isOK()) {
			LogUtil.w(TAG, "request subtask relevance info failed: %d", requestRs.getCode());
			return rs.setCode(requestRs.getCode());
		}

		return rs.setCode(0).setMultiData(requestRs.getMultiData());
	}

	/**
	 * Makes a blocking request to the relevance-info endpoint; it is only called from
	 * doInBackground, off the main thread. The server's code, message, request id and timestamp
	 * are copied into the result. On an OK code, the task, manifest, optional subtask and two
	 * flags are read and combined into a TaskRelevanceInfoEntity.
	 */
	private static ReturnData<Object> requestTaskRelevanceInfo(long dataId, byte dataType) {
		// wrap param
		JSONObject objParam = new JSONObject();
		try {
			objParam.put("data_id", dataId);
			objParam.put("data_type", dataType);
		} catch (JSONException e) {
			LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
			// If the body cannot be built, code 11 is returned and nothing is sent.
			return new ReturnData<Object>(11);
		}

		String url = ServerConfig.getTaskUrl("/task/releinfo");
		Map<String, String> mapHead = HttpUtil.getHeaderList();
		UCRequest request = new UCJSONRequest(url, objParam, mapHead);
		// If this returns null, the getInt call below throws and the catch turns it into code 174.
		JSONObject jRs = ConnectionProxy.instance().sendCommonRequest(request);

		ReturnData<Object> rs = new ReturnData<Object>();
		try {
			// Only "code" is required here. A missing msg or request_id gives an empty string, and
			// a missing timestamp gives 0.
			rs.setCode(jRs.getInt("code"));
			rs.setMessage(jRs.optString("msg"));
			rs.setRequestId(jRs.optString("request_id"));
			rs.setTimestamp(jRs.optLong("timestamp"));
			if (rs.isOK()) {
				JSONObject rsData = jRs.getJSONObject("data");
				ObjectMapper objectMapper = JacksonUtil.getJsonDeserializeMapper();

				JSONObject rsJsonTask = rsData.getJSONObject("task");
				// getJSONObject returns a non-null JSONObject, so the instanceof test is true and
				// the NBSJSONObjectInstrumentation branch produces the JSON text Jackson reads; a
				// missing "task" or "manifest" throws and ends in code 174.
				TaskInternal rsTask = objectMapper.readValue(!(rsJsonTask instanceof JSONObject)?rsJsonTask.toString():NBSJSONObjectInstrumentation.toString( rsJsonTask ), TaskInternal.class);

				JSONObject rsJsonManifest = rsData.getJSONObject("manifest");
				ManifestInternal rsManifest = objectMapper.readValue(!(rsJsonManifest instanceof JSONObject)?rsJsonManifest.toString():NBSJSONObjectInstrumentation.toString( rsJsonManifest ), ManifestInternal.class);

				SubTaskInternal subTaskInternal = null;
				// optJSONObject yields null when "subtask" is absent or not an object, and
				// subTaskInternal then stays null in the entity.
				JSONObject rsJsonSubTask = rsData.optJSONObject("subtask");
				if(null != rsJsonSubTask){
					subTaskInternal = objectMapper.readValue(!(rsJsonSubTask instanceof JSONObject)?rsJsonSubTask.toString():NBSJSONObjectInstrumentation.toString( rsJsonSubTask ), SubTaskInternal.class);
				}

				// Any non-zero permission means allowed. Only rele_data_type 5, the task type used
				// in requests, marks task relevance; 6 or any other value gives false.
				boolean isAllow = rsData.getInt("permission") != 0;
				boolean isTaskRelevance = rsData.getInt("rele_data_type") == 5;

				// 查询任务UID
				ReturnData<String> qtTaskUidRs = DBManager.instance().getTaskDAO().queryUidByInternalId(rsTask.internalId);
				if(!qtTaskUidRs.isOK()){
					LogUtil.w(TAG, "get task uid failed, errCode = %d", qtTaskUidRs.getCode());
				}

				rsTask.uid = qtTaskUidRs.getData();

                TaskRelevanceInfoEntity taskRelevanceInfoEntity = new TaskRelevanceInfoEntity(rsTask, rsManifest, subTaskInternal, isAllow, isTaskRelevance);
				rs.setData(taskRelevanceInfoEntity);
				LogUtil.i(TAG, "get task info success, task: %s", taskRelevanceInfoEntity);
			}else {
				LogUtil.w(TAG, "get task info failed, errCode = %d", rs.getCode());
			}
		} catch (Exception e) {
			// Any JSON, Jackson or null-pointer failure replaces the server's code with 174 and
			// keeps the exception message, so a partly parsed success is never reported.
			LogUtil.e(TAG, "response parse exception: ", e);
			rs.setCode(174).setMessage(e.getMessage());
		}

		return rs;
	}

	/**
	 * A non-static inner class, so it can call the outer worker methods and the listener. Each
	 * instance carries the call id and action it was started with.
	 */
	private class TaskRelevanceTask extends AsyncTask<Object, Void, ReturnData> {
		private int callId;
		private int action;

		public TaskRelevanceTask(int callId, int action) {
			this.callId = callId;
			this.action = action;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ReturnData doInBackground(Object... params) {
			// If the action matches no case, -1 is returned.
			ReturnData rs = new ReturnData(-1);
			switch (this.action) {
			case ACTION_TASKRELEVANCE_CREATE: {
				// The argument's runtime type must match the action (TaskRelevance for create,
				// String for the others), or the cast throws on the background thread.
				rs = nCreateTaskRelevance((TaskRelevance) params[0]);
			}
				break;

			case ACTION_TASKRELEVANCE_DELETE: {
				rs = nDeleteTaskRelevance((String) params[0]);
			}
				break;

			case ACTION_TASKRELEVANCE_QUERY: {
				rs = nQueryTaskRelevance((String) params[0]);
			}
				break;

			case ACTION_TASKRELEVANCE_TASK_INFO_QUERY: {
				String taskUid = (String) params[0];
				rs = nQueryTaskRelevanceInfoFromServer(taskUid);
			}
				break;
				
			case ACTION_TASKRELEVANCE_SUBTASK_INFO_QUERY: {
				String subtaskUid = (String) params[0];
				rs = nQuerySubtaskRelevanceInfoFromServer(subtaskUid);
			}
				break;

			default:
				break;
			}
			return rs;
		}

		@Override
		protected void onPostExecute(ReturnData rs) {
			// Runs on the main thread. Both info actions go to onTaskRelevanceInfo, so listeners
			// tell task results from subtask results only by call id.
			switch (this.action) {
			case ACTION_TASKRELEVANCE_CREATE: {
				mListener.onTaskRelevanceCreate(this.callId, rs);
			}
				break;

			case ACTION_TASKRELEVANCE_DELETE: {
				mListener.onTaskRelevanceDelete(this.callId, rs);
			}
				break;

			case ACTION_TASKRELEVANCE_QUERY: {
				mListener.onTaskRelevanceQuery(this.callId, rs);
			}
				break;

			case ACTION_TASKRELEVANCE_TASK_INFO_QUERY: {
				mListener.onTaskRelevanceInfo(this.callId, rs);
			}
				break;
				
			case ACTION_TASKRELEVANCE_SUBTASK_INFO_QUERY: {
				mListener.onTaskRelevanceInfo(this.callId, rs);
			}
				break;

			default:
				break;
			}
			super.onPostExecute(rs);
		}
	}

}
