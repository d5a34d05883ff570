/*
 * Runs task-list queries, searches, counts and archive operations off the calling thread and hands
 * each result back through a TaskListEventListener. Every public query method queues a new
 * LoadTask on a shared thread pool with an action code and positional arguments, then returns the
 * call id that task carries; the mCallId counter is the state these methods share. In the
 * background, doInBackground picks the private n-method for the action, which reads the local
 * database through DBManager, asks the server through TaskRestAPI or a JSON request, or both,
 * saving server rows locally where it fetches them. onPostExecute then calls the listener method
 * for the same action with the call id and the ReturnData, so a caller matches results to requests
 * by id. The order in which each public method packs its arguments must match the casts in
 * doInBackground.
 */
package com.sellelor.tasksdk.core.service.impl;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.config.ServerConfig;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.conn.ConnectionProxy;
import com.sellelor.tasksdk.core.conn.TaskRestAPI;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.data.TaskDAO;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.SmartFilterRule;
import com.sellelor.tasksdk.core.entity.SmartManifest;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.TaskAction;
import com.sellelor.tasksdk.core.entity.internal.ManifestInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.sellelor.tasksdk.core.event.listener.TaskListEventListener;
import com.sellelor.tasksdk.core.service.ITaskListService;
import com.sellelor.tasksdk.net.UCJSONRequest;
import com.sellelor.tasksdk.net.UCRequest;
import com.sellelor.tasksdk.util.DBUtil;
import com.sellelor.tasksdk.util.HttpUtil;
import com.sellelor.tasksdk.util.SyncUtil;
import com.sellelor.tasksdk.util.TaskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * 任务列表数据处理
 */
public class TaskListService implements ITaskListService {
	/**
	 * Log tag, the simple class name; the static nQueryArchiveList also uses it.
	 */
	private static final String TAG = TaskListService.class.getSimpleName();
	
	/**
	 * Action codes select both the worker method in doInBackground and the listener callback in
	 * onPostExecute, so each value must appear in both switches; a code that doInBackground does
	 * not handle falls back to a ReturnData with code -1.
	 */
	private static final int ACTION_QUERY_MF_TASK_LIST = 1; // 任务文件夹下任务列表
	private static final int ACTION_QUERY_SMART_MF_TASK_LIST = 2; // Smart文件夹下任务列表
	private static final int ACTION_QUERY_MF_COMPLETE_TASK_LIST = 3; // 查询完成任务列表
	private static final int ACTION_QUERY_CONTACT_TASK_LIST = 4; // 联系人任务列表
	private static final int ACTION_STAT_TASK_NUM = 5; // 任务数量统计
	/**
	 * Undone tasks carrying a tag, read only from the local database across the current user's
	 * folders.
	 */
	private static final int ACTION_QUERY_UNDONE_TASK_LIST_BY_TAG = 6;
	/**
	 * All tasks carrying a tag, paged from the server by tag name, page size and last task.
	 */
	private static final int ACTION_QUERY_ALL_TASK_LIST_BY_TAG = 7;
	private static final int ACTION_QUERY_CONTACT_COMPLETE_LIST = 8; // 联系人完成任务列表
	private static final int ACTION_STAT_CONTACT_TASK_NUM = 9; // 联系人任务数量统计
	/**
	 * Task search on the server; results are saved locally before being returned.
	 */
	private static final int ACTION_SEARCH_TASK = 10;
	/**
	 * Member search on the server; nothing is saved locally.
	 */
	private static final int ACTION_SEARCH_CONTACTER = 11;
	private static final int ACTION_QUERY_TASK_LIST_BY_TIME = 12; // 查询某时间段的任务
	/**
	 * Archived task actions of one folder, fetched from the server and filtered against local
	 * rows.
	 */
	private static final int ACTION_QUERY_ARCHIVE_LIST = 13;
	/**
	 * Asks the server to clean the archive of one folder and reports only its code.
	 */
	private static final int ACTION_CLEAN_ARCHIVE_LIST = 14;
	
	/**
	 * Receives every result in onPostExecute and is called there without a null check, so it must
	 * not be null.
	 */
	private TaskListEventListener mListener;
	/**
	 * Tasks go to this pool instead of AsyncTask's default serial executor; when the pool runs
	 * them concurrently, results can arrive in a different order from the calls, and the call id
	 * lets the listener match them.
	 */
	private Executor mExecutor;
	/**
	 * Next call id, starting at 0. Each public method passes the current value to the task and
	 * then returns it with a post-increment, e.g. the first call queues call 0, returns 0 and
	 * leaves the field at 1.
	 */
	private int mCallId;
		
	/**
	 * Stores the listener and sets the executor; no work starts until a query method is called.
	 */
	public TaskListService(TaskListEventListener listener) {
		mListener = listener;
		mExecutor = ThreadUtil.COMMON_THREAD_POOL;
	}

	/**
	 * Queues a local-only read of one folder's tasks. startTime, endTime and count are boxed to
	 * Long, Long and Integer in the params array and unpacked in that order from positions 1 to 3.
	 */
	@Override
	public int queryTaskListByMfId(String mfId, long startTime, long endTime, int count) {
		executeTask(mCallId, ACTION_QUERY_MF_TASK_LIST, mfId, startTime, endTime, count);
		return mCallId ++;
	}

	/**
	 * The worker first pulls completed tasks from the server, then reads the local database with
	 * the same time range and count.
	 */
	@Override
	public int queryCompleteTaskList(String mfId, long startTime, long endTime, int count) {
		executeTask(mCallId, ACTION_QUERY_MF_COMPLETE_TASK_LIST, mfId, startTime, endTime, count);
		return mCallId ++;
	}

	/**
	 * Results come back as a category-to-tasks map through onSmartMFTaskListLoad; the rule travels
	 * at position 0 and pageCount at position 3.
	 */
	@Override
	public int queryTaskListBySmartMf(SmartFilterRule filterRule, long startOrder,
			long endOrder, int pageCount) {
		executeTask(mCallId, ACTION_QUERY_SMART_MF_TASK_LIST, filterRule, startOrder, endOrder, pageCount);
		return mCallId ++;
	}
	
	/**
	 * Only the tag name is passed; the worker limits the search to the folders of the current user
	 * from CacheManager.
	 */
	@Override
	public int queryUndoneTaskListByTag(String tagName) {
		executeTask(mCallId, ACTION_QUERY_UNDONE_TASK_LIST_BY_TAG, tagName);
		return mCallId ++;
	}
	
	/**
	 * lastTaskUid may be null to start from the first page; otherwise it must map to a local
	 * internal id, or the call ends with that lookup's code before any server request.
	 */
	@Override
	public int queryAllTaskListByTag(String tagName, int count, String lastTaskUid) {
		executeTask(mCallId, ACTION_QUERY_ALL_TASK_LIST_BY_TAG, tagName, count, lastTaskUid);
		return mCallId ++;
	}

	/**
	 * isComplete reaches nSearchTask as undoneFirst: true makes the server search use complete -1,
	 * false uses 0. page is passed on as the last id.
	 */
	@Override
	public int searchTask(String keyword, int page, int count, boolean isComplete) {
		executeTask(mCallId, ACTION_SEARCH_TASK, keyword, page, count, isComplete);
		return mCallId ++;
	}

	/**
	 * page is passed to the server search as the last user id.
	 */
	@Override
	public int searchMember(String keyword, int page, int count) {
		executeTask(mCallId, ACTION_SEARCH_CONTACTER, keyword, page, count);
		return mCallId ++;
	}
	
	/**
	 * mfId is a long and completeFlag an int here, so they travel as Long and Integer at positions
	 * 3 and 4; a null or empty lastTaskUid starts from last task id 0.
	 */
	@Override
	public int queryTaskListByTime(long startTime, long endTime, int count, long mfId, int completeFlag, String lastTaskUid) {
		executeTask(mCallId, ACTION_QUERY_TASK_LIST_BY_TIME, startTime, endTime, count, mfId, completeFlag, lastTaskUid);
		return mCallId ++;
	}

	/**
	 * Counts come back as two String-keyed maps, totals first and expired counts second, with
	 * smart folders added under their local id.
	 */
	@Override
	public int queryNumStat() {
		executeTask(mCallId, ACTION_STAT_TASK_NUM);
		return mCallId ++;
	}
	
	/**
	 * Reads only the local database; contacterId must be above 0 or code 11 comes back.
	 */
	@Override
	public int queryContacterTaskList(long contacterId, long startTime, long endTime, int count, long lastTaskId) {
		executeTask(mCallId, ACTION_QUERY_CONTACT_TASK_LIST, contacterId, startTime, endTime, count, lastTaskId);
		return mCallId ++;
	}
	
	/**
	 * Here lastTaskId is a String uid, unlike queryContacterTaskList where it is a long; a uid for
	 * which TaskUtil.getInternalTaskId gives a negative value ends the call with code 607.
	 */
	@Override
	public int queryContacterCompleteList(long contacterId, long startTime, long endTime, int count, String lastTaskId) {
		executeTask(mCallId, ACTION_QUERY_CONTACT_COMPLETE_LIST, contacterId, startTime, endTime, count, lastTaskId);
		return mCallId ++;
	}
	
	/**
	 * Same two-map shape as queryNumStat, but keyed by Long and without smart folder entries.
	 */
	@Override
	public int queryContactNumStat() {
		executeTask(mCallId, ACTION_STAT_CONTACT_TASK_NUM);
		return mCallId ++;
	}
	
	/**
	 * The worker resolves the folder uid itself and returns a flat list of task actions, minus
	 * those the local rows override.
	 */
	@Override
	public int queryArchiveTaskList(String mfId, long startTime, long endTime, int count) {
		executeTask(mCallId, ACTION_QUERY_ARCHIVE_LIST, mfId, startTime, endTime, count);
		return mCallId ++;
	}
	
	/**
	 * The result always carries mfId as its data, whatever the code, so the listener can tell
	 * which folder the outcome belongs to.
	 */
	@Override
	public int cleanArchiveTaskList(String mfId) {
		executeTask(mCallId, ACTION_CLEAN_ARCHIVE_LIST, mfId);
		return mCallId ++;
	}
	
	/**
	 * A new LoadTask is built per call because an AsyncTask instance can be executed only once;
	 * executeOnExecutor hands params to doInBackground on mExecutor.
	 */
	private void executeTask(int callId, int action, Object ... params) {
		LoadTask lt = new LoadTask(callId, action);
		lt.executeOnExecutor(mExecutor, params);
	}
	
	/**
	 * Carries one call's id and action from the queuing thread to the background step and on to
	 * the listener; both are fixed at construction, so the callback always matches the worker that
	 * ran.
	 */
	private class LoadTask extends AsyncTask<Object, Void, ReturnData<?>> {
		private int callId;
		private int action;
		
		public LoadTask(int callId, int action) {
			this.callId = callId;
			this.action = action;
		}
		
		@Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    }

	    /**
	     * Runs on the main thread after doInBackground and routes the result, with the call id, to
	     * the single listener method for this action. Worker failures that return a code arrive
	     * here as a ReturnData whose code is not OK, so the listener sees them through the same
	     * callback as successes.
	     */
	    @Override
	    @SuppressWarnings("rawtypes")
	    protected void onPostExecute(ReturnData rs) {
	    	switch(action) {
	    	case ACTION_QUERY_MF_TASK_LIST:
	    		mListener.onMFTaskListLoad(callId, rs);
	    		break;
	    		
	    	case ACTION_QUERY_SMART_MF_TASK_LIST:
	    		mListener.onSmartMFTaskListLoad(callId, rs);
	    		break;
	    		
	    	case ACTION_QUERY_MF_COMPLETE_TASK_LIST:
	    		mListener.onMFCompleteListLoad(callId, rs);
	    		break;
	    		
	    	case ACTION_STAT_TASK_NUM:
	    		mListener.onNumStatLoad(callId, rs);
	    		break;
	    		
	    	case ACTION_QUERY_CONTACT_TASK_LIST:
	    		mListener.onContactTaskListLoad(callId, rs);
	    		break;
	    		
    		case ACTION_QUERY_UNDONE_TASK_LIST_BY_TAG:
    			mListener.onTagUndoneTaskListLoad(callId, rs);
    			break;
    			
    		case ACTION_QUERY_ALL_TASK_LIST_BY_TAG:
    			mListener.onTagAllTaskListLoad(callId, rs);
    			break;
    			
    		case ACTION_QUERY_CONTACT_COMPLETE_LIST:
    			mListener.onContactCompleteTaskListLoad(callId, rs);
    			break;
    			
    		case ACTION_STAT_CONTACT_TASK_NUM:
    			mListener.onContactNumStatLoad(callId, rs);
    			break;
    			
    		case ACTION_SEARCH_TASK:
    			mListener.onSearchTaskLoad(callId, rs);
    			break;
    			
    		case ACTION_SEARCH_CONTACTER:
    			mListener.onSearchMemberLoad(callId, rs);
    			break;
    			
    		case ACTION_QUERY_TASK_LIST_BY_TIME:
    			mListener.onTimeTaskListLoad(callId, rs);
    			break;
    			
    		case ACTION_QUERY_ARCHIVE_LIST:
    			mListener.onArchiveListLoad(callId, rs);
    			break;
    			
    		case ACTION_CLEAN_ARCHIVE_LIST:
    			mListener.onArchiveListClean(callId, rs);
    			break;
	    	}
	        super.onPostExecute(rs);
	    }

	    @SuppressWarnings("rawtypes")
		@Override
	    protected ReturnData<?> doInBackground(Object... params) {
	    	// Code -1 is what the listener receives if no case below matches the action.
	    	ReturnData rs = new ReturnData<>(-1);
	    	switch(action) {
	    	case ACTION_QUERY_MF_TASK_LIST:
	    		// params[1] and params[2] are the start and end times the public method received;
	    		// the worker names them lastOrder and orderCount.
	    		rs = nQueryTaskListByMfId((String) params[0], 
	    				(Long) params[1], (Long) params[2], (Integer) params[3]);
	    		break;
	    		
	    	case ACTION_QUERY_SMART_MF_TASK_LIST:
	    		// The filter rule and the page count are unpacked here. The start and end orders are not used.
	    		rs = nQueryTaskListByFilter((SmartFilterRule) params[0], (Integer) params[3]);
	    		break;
	    		
	    	case ACTION_QUERY_MF_COMPLETE_TASK_LIST:
	    		rs = nQueryCompleteTaskListByMfId((String) params[0], 
	    				(Long) params[1], (Long) params[2], (Integer) params[3]);
	    		break;
	    		
	    	case ACTION_QUERY_CONTACT_TASK_LIST:
	    		// params[4] is the Long last task id; positions 1 to 3 are the range and page
	    		// count passed on to the local query.
	    		rs = nQueryContactTaskList((Long) params[0], (Long) params[1], (Long) params[2], (Integer) params[3], (Long) params[4]);
	    		break;
	    		
	    	case ACTION_STAT_TASK_NUM:
	    		rs = nStatTaskNum();
	    		break;
	    		
    		case ACTION_QUERY_UNDONE_TASK_LIST_BY_TAG:
    			rs = nQueryUndoneTaskListByTag((String) params[0]);
    			break;
    			
    		case ACTION_QUERY_ALL_TASK_LIST_BY_TAG:
    			rs = nQueryAllTaskListByTag((String) params[0], (Integer) params[1], (String) params[2]);
    			break;
    			
    		case ACTION_QUERY_CONTACT_COMPLETE_LIST:
    			// params[4] is a String uid here, not a Long as in the contact task list case
    			// above.
    			rs = nQueryContactCompleteList((Long) params[0], (Long) params[1], (Long) params[2], (Integer) params[3], (String) params[4]);
    			break;
    			
    		case ACTION_STAT_CONTACT_TASK_NUM:
    			rs = nStatContactTaskNum();
    			break;
    			
    		case ACTION_SEARCH_TASK:
    			rs = nSearchTask((String) params[0], (Integer) params[1], (Integer) params[2], (Boolean) params[3]);
    			break;
    			
    		case ACTION_SEARCH_CONTACTER:
    			rs = nSearchContacter((String) params[0], (Integer) params[1], (Integer) params[2]);
    			break;
    			
    		case ACTION_QUERY_TASK_LIST_BY_TIME:
    			// Six arguments in the same order as queryTaskListByTime passed them; a different
    			// boxed type at any position would throw ClassCastException on the pool thread.
    			rs = nQueryTaskListByTime((Long) params[0], (Long) params[1], (Integer) params[2], (Long) params[3], (Integer) params[4], (String) params[5]);
    			break;
    			
    		case ACTION_QUERY_ARCHIVE_LIST:
    			rs = nQueryArchiveList((String) params[0], (Long) params[1], (Long) params[2], (Integer) params[3]);
    			break;
    			
    		case ACTION_CLEAN_ARCHIVE_LIST:
    			rs = nCleanArchiveList((String) params[0]);
    			break;
	    	}
	    	return rs;
	    } 
	}
	
	/**
	 * 根据文件夹id查询任务列表 <br/>
	 * 该方法处理逻辑为： <br/>
	 * 	1. 查询本地数据 <br/>
	 * 	2. 补充任务关联信息并返回 <br/>
	 */
	private ReturnData<List<Task>> nQueryTaskListByMfId(String mfId, long lastOrder, long orderCount, int pageCount) {
        // A null mfId returns code 11 with a message and touches no database.
        if(mfId == null) {
            return new ReturnData<List<Task>>(11).setMessage("invalid param of mfId null");
        }
        long internalMfId;
        // mfId may already be an internal id in string form; then it is parsed with 0L as
        // stringToLong's fallback, otherwise the folder table maps the uid to its internal id.
        if (SyncUtil.isInternalId(mfId)) {
            internalMfId = StrUtil.stringToLong(mfId, 0L);
        } else {
            // 查询本地文件夹内部id
            ReturnData<Long> idConvertResult = DBManager.instance().getMfDAO().queryInternalIdByUid(mfId);
            // A failed uid lookup passes its code on with no data.
            if (!idConvertResult.isOK()) {
                return new ReturnData<List<Task>>(idConvertResult.getCode());
            }
            internalMfId = idConvertResult.getData();
        }
		// Only the local database is read for this action; no server request is made.
		ReturnData<List<Task>> data = DBManager.instance().getTaskDAO().queryTaskList(internalMfId);
		if (data.isOK()) {
			List<Task> taskList = data.getData();
			for (Task task : taskList) {
                // Each task gets back the mfId string the caller used, whether that was a uid or
                // an internal id string. isRelevance is written only when its lookup succeeds,
                // otherwise the value from the DAO stays.
                task.mfId = mfId;
                ReturnData<Boolean> isTaskRelevanceResult = DBManager.instance().getTaskRelevanceDAO().isTaskRelevance(((TaskInternal) task).internalId);
                if (isTaskRelevanceResult.isOK()) {
                    task.isRelevance = isTaskRelevanceResult.getData();
                }
			}
		}
		return data;
	}
	
	/**
	 * 根据文件夹id查询完成任务列表 <br/>
	 * 该方法处理逻辑为： <br/>
	 * 	1. 拉取服务器上的数据并保存入本地 <br/>
	 * 	2. 查询本地数据 <br/>
	 * 	3. 返回查询的数据 <br/>
	 */
	private ReturnData<List<Task>> nQueryCompleteTaskListByMfId(String mfId, long startTime, long endTime, int pageCount) {
		ReturnData<List<Task>> result = new ReturnData<List<Task>>();
		if(mfId == null) {
			LogUtil.w(TAG, "invalid param of mfId empty");
			return result.setCode(11);
		}
		// 将mfId转换为内部id
		ReturnData<Long> idConvertResult = DBManager.instance().getMfDAO().queryInternalIdByUid(mfId);
		if (!idConvertResult.isOK()) {
			// 转换失败
			LogUtil.w(TAG, "convert mfid[%s] to internal id failed, errCode: %d", mfId, idConvertResult.getCode());
			return result.setCode(idConvertResult.getCode());
		}
		long internalMfId = idConvertResult.getData();
		LogUtil.i(TAG, "mfId = %s convert to internalId %d", mfId, internalMfId);
		// step 1: 拉取服务器数据
		ReturnData<List<TaskInternal>> serverResult = TaskRestAPI.instance().requestCompleteList(internalMfId, startTime, endTime, pageCount);
		// A server failure is only logged and the method goes on to the local query, so rows saved
		// earlier are still returned; only a failed local save stops the request.
		if (serverResult.isOK()) {
			// 服务器拉取成功, 数据保存入本地
			if (TxtUtil.isEmpty(serverResult.getData())) {
				LogUtil.i(TAG, "no data get from server by mf_id: %d", internalMfId);
			} else {
				ReturnData<?> localSaveResult = DBManager.instance().getTaskDAO().saveInternalList(serverResult.getData(), false);
				if (!localSaveResult.isOK()) {
					// 本地数据插入失败, 终止请求
					LogUtil.i(TAG, "local data save failed, errCode = %d", localSaveResult.getCode());
					return result.setCode(localSaveResult.getCode());
				}
			}
		} else if (!serverResult.isOK()) {
			// 服务器请求失败
			LogUtil.w(TAG, "request list from server failed: %d", serverResult.getCode());
		}
		// step 2: 查询本地数据库
		result = DBManager.instance().getTaskDAO().queryCompleteTaskList(internalMfId, startTime, endTime, pageCount);
		// A failed local read is returned as the DAO produced it.
		if (!result.isOK()) {
			LogUtil.i(TAG, "query complete task list from local failed, errCode: %d", result.getCode());
			return result;
		}
        List<Task> taskList = result.getData();
        // Same post-processing as the folder list: restore the caller's mfId on each task and fill
        // isRelevance when its lookup succeeds.
        for (Task task : taskList) {
            task.mfId = mfId;
            ReturnData<Boolean> isTaskRelevanceResult = DBManager.instance().getTaskRelevanceDAO().isTaskRelevance(((TaskInternal) task).internalId);
            if (isTaskRelevanceResult.isOK()) {
                task.isRelevance = isTaskRelevanceResult.getData();
            }
        }
		// step 3: 返回查询出的数据
		return result;
	}
	
	/**
	 * Reads the smart folder's tasks from the local database, grouped by category for the current
	 * user, and fills two flags on each task. A failed relevance lookup is skipped, but a failed
	 * folder lookup for any single task aborts the whole result with that code. isOnlyMe is true
	 * exactly when the task's folder has mfType 2.
	 */
	private ReturnData<Map<Category, List<Task>>> nQueryTaskListByFilter(SmartFilterRule filterRule, int pageCount) {
		ReturnData<Map<Category, List<Task>>> result = new ReturnData<Map<Category,List<Task>>>();
		if(filterRule == null) {
			LogUtil.w(TAG, "invalid param of mfId empty");
			return result.setCode(11);
		}
		// 本地查询
		ReturnData<Map<Category, List<Task>>> queryResult = DBManager.instance().getTaskDAO().queryTaskListByFilter(filterRule, CacheManager.instance().getUserId(), null, pageCount);
		if (!queryResult.isOK()) {
			LogUtil.w(TAG, "query task list by filter rule failed: %d", queryResult.getCode());
			return result.setCode(queryResult.getCode());
		}
        Map<Category, List<Task>> handleTotalMap = queryResult.getData();
        // The lists are changed in place, so setValue puts back the same list, and queryResult
        // rather than result carries the updated map to the caller.
        for (Map.Entry<Category, List<Task>> entry : handleTotalMap.entrySet()) {
            List<Task> handleTaskList = entry.getValue();
            for (Task task : handleTaskList) {
                ReturnData<Boolean> isTaskRelevanceResult = DBManager.instance().getTaskRelevanceDAO().isTaskRelevance(((TaskInternal) task).internalId);
                if (isTaskRelevanceResult.isOK()) {
                    task.isRelevance = isTaskRelevanceResult.getData();
                }
                ReturnData<ManifestInternal> manifestInternalResult = DBManager.instance().getMfDAO().querySingle(((TaskInternal) task).mfId);
                if (!manifestInternalResult.isOK()) {
                    return result.setCode(manifestInternalResult.getCode());
                }
                if (manifestInternalResult.getData().mfType == 2) {
                    task.isOnlyMe = true;
                } else {
                    task.isOnlyMe = false;
                }
            }
            entry.setValue(handleTaskList);
        }
		return queryResult;
	}
    /**
     * 任务数量统计
     */
    private ReturnData<Map<String, Integer>> nStatTaskNum() {
        // Builds two maps from the local database, task totals from queryMfNum(false) and expired
        // counts from queryMfNum(true), then adds an entry to each for every smart folder.
        ReturnData<Map<String, Integer>> result = new ReturnData<Map<String,Integer>>();
        ReturnData<Map<String, Integer>> mfTotalNumResult = DBManager.instance().getTaskDAO().queryMfNum(false);
        // A failure in either base count returns that DAO result directly, so the listener
        // receives its code.
        if (!mfTotalNumResult.isOK()) {
            LogUtil.e(TAG, "query mf total task num failed: %d", mfTotalNumResult.getCode());
            return mfTotalNumResult;
        }
        ReturnData<Map<String, Integer>> mfExpireNumResult = DBManager.instance().getTaskDAO().queryMfNum(true);
        if (!mfExpireNumResult.isOK()) {
            LogUtil.e(TAG, "query mf expire task num failed: %d", mfExpireNumResult.getCode());
            return mfExpireNumResult;
        }
        Map<String, Integer> totalNumMap = mfTotalNumResult.getData();
        Map<String, Integer> expireNumMap = mfExpireNumResult.getData();

        // 统计smart文件夹的任务数量
        ReturnData<List<SmartManifest>> smartMfQueryResult = DBManager.instance().getSmartMfDAO().getSmartManifestList();
        // Smart folder counts need the smart folder list; if it cannot be read, no partial maps
        // are returned.
        if (!smartMfQueryResult.isOK()) {
            LogUtil.e(TAG, "query smartMf list failed: %d", smartMfQueryResult.getCode());
            return result.setCode(smartMfQueryResult.getCode());
        }

        // The user's folder ids limit the smart filter counts; if they cannot be read, the method
        // returns code 600 rather than the DAO's own code.
        ReturnData<long[]> mfIdQueryResult = DBManager.instance().getMfDAO().queryUserMfIdArray(CacheManager.instance().getUserId());
        if (!mfIdQueryResult.isOK()) {
            LogUtil.w(TAG, "query mfid list failed: %d", mfIdQueryResult.getCode());
            return result.setCode(600);
        }

        List<SmartManifest> smartMfList = smartMfQueryResult.getData();
        long[] mfIds = mfIdQueryResult.getData();
        // Each smart folder is counted twice with its rule over the user's folders, once for all
        // tasks and once for expired ones, and stored under its local id in the maps read above. A
        // failed count leaves that key out, with no error code. For example, a smart folder with
        // local id "s1" whose rule matches 7 tasks, 2 of them expired, adds "s1"=7 to the totals
        // and "s1"=2 to the expired map.
        for (SmartManifest mf : smartMfList) {
            // 任务总数量
            ReturnData<Integer> filterTotalNumResult = DBManager.instance().getTaskDAO().queryNumByFilter(mf.getSmartRule(), mfIds, false);
            if (filterTotalNumResult.isOK()) {
                totalNumMap.put(mf.getLocalID(), filterTotalNumResult.getData());
            }
            // 过期任务数量
            filterTotalNumResult = DBManager.instance().getTaskDAO().queryNumByFilter(mf.getSmartRule(), mfIds, true);
            if (filterTotalNumResult.isOK()) {
                expireNumMap.put(mf.getLocalID(), filterTotalNumResult.getData());
            }
        }
        // setMultiData receives the totals first and the expired counts second.
        return result.setCode(0).setMultiData(totalNumMap, expireNumMap);
    }

	
	/**
	 * 标签未完成任务列表查询
	 * @param tagName
	 */
	private ReturnData<Map<Category, List<Task>>> nQueryUndoneTaskListByTag(String tagName) {
		ReturnData<Map<Category, List<Task>>> result = new ReturnData<Map<Category, List<Task>>>();
		// Only null is rejected; an empty tag name goes on to the query.
		if(tagName == null) {
			LogUtil.w(TAG, "invalid param of mfId empty");
			return result.setCode(11);
		}
		// 本地查询
		Map<Category, List<Task>> container = new HashMap<Category, List<Task>>();
		// The tag query is restricted to the current user's folders; if they cannot be read, code
		// 600 is returned.
		ReturnData<long[]> mfIdQueryResult = DBManager.instance().getMfDAO().queryUserMfIdArray(CacheManager.instance().getUserId());
		if (!mfIdQueryResult.isOK()) {
			LogUtil.w(TAG, "query mfid list failed: %d", mfIdQueryResult.getCode());
			return result.setCode(600);
		}
		// This query runs only against the local database, with 0L, 0L, 0 and false passed as they
		// stand.
		ReturnData<List<TaskInternal>> queryResult = DBManager.instance().getTaskDAO().queryTaskListByTag(tagName, mfIdQueryResult.getData(), 0L, 0L, 0, false);
		if (!queryResult.isOK()) {
			LogUtil.w(TAG, "query task list by filter rule failed: %d", queryResult.getCode());
			return result.setCode(queryResult.getCode());
		}
		// isOnlyMe is written only when the task's folder lookup succeeds; on failure the flag
		// stays as it was and the task is still grouped. TaskDAO.addContainer files each task into
		// the container, with null as its third argument.
		for (TaskInternal task : queryResult.getData()) {
            ReturnData<ManifestInternal> manifestInternalResult = DBManager.instance().getMfDAO().querySingle(task.mfId);
            if (manifestInternalResult.isOK()) {
                if (manifestInternalResult.getData().mfType == 2) {
                    task.isOnlyMe = true;
                } else {
                    task.isOnlyMe = false;
                }
            }
			TaskDAO.addContainer(container, task, null);
		}
		return result.setCode(0).setData(container);
	}
	
	private ReturnData<Map<Category, List<Task>>> nQueryAllTaskListByTag(String tagName, int pageCount, String lastTaskUid) {
        ReturnData<Map<Category, List<Task>>> result = new ReturnData<Map<Category, List<Task>>>();
        if (tagName == null) {
            LogUtil.w(TAG, "invalid param of tagName empty");
            return result.setCode(11);
        }
        
        // A null lastTaskUid means the first page with last id 0; a uid is mapped to its local
        // internal id, and a failed lookup ends the request with its code before any server call.
        long lastTaskId;
        if (lastTaskUid != null) {
            ReturnData<Long> lastTaskIdResult = DBManager.instance().getTaskDAO().queryInternalIdByUid(lastTaskUid);
            if (!lastTaskIdResult.isOK()) {
                // 本地数据查询失败, 终止请求
                LogUtil.i(TAG, "local data query failed, errCode = %d", lastTaskIdResult.getCode());
                return result.setCode(lastTaskIdResult.getCode());
            }
            lastTaskId = lastTaskIdResult.getData();
        } else {
            lastTaskId = 0;
        }
        // The server is the only source of these tasks; the last argument -1 is passed as is.
        ReturnData<List<TaskInternal>> serverResult = TaskRestAPI.instance().requestTagList(tagName, pageCount, lastTaskId, -1);

        // A server failure returns its code and an empty page returns code 604, both without
        // touching the database; there is no fallback to local rows.
        if (!serverResult.isOK()) {
            // 服务器请求失败
            LogUtil.w(TAG, "request list from server failed: %d", serverResult.getCode());
            return result.setCode(serverResult.getCode());
        }  else if (TxtUtil.isEmpty(serverResult.getData())) {
            LogUtil.i(TAG, "no data get from server by tag: %s", tagName);
            return result.setCode(604);
        }
        // The tasks to return are taken with getData(0), while the save below uses getData(); both
        // read the same server result.
        List<TaskInternal> iTaskList = serverResult.getData(0);
        ReturnData<?> localSaveResult = DBManager.instance().getTaskDAO().saveInternalList(serverResult.getData(), false);
        if (!localSaveResult.isOK()) {
            // 本地数据插入失败, 终止请求
            LogUtil.i(TAG, "local data save failed, errCode = %d", localSaveResult.getCode());
            return result.setCode(localSaveResult.getCode());
        } 

        // A LinkedHashMap keeps categories in the order their first task is added.
        Map<Category, List<Task>> container = new LinkedHashMap<Category, List<Task>>();
        long[] internalTaskIdArr = TaskUtil.getInternalIdArray(iTaskList);
        // If the uid lookup fails, an empty map is used and every task falls back to its internal
        // id as uid, e.g. internal id 42 becomes uid "42".
        ReturnData<Map<Long, String>> idConvertResult = DBManager.instance().getTaskDAO().queryUidByInternalIdArray(internalTaskIdArr);
        Map<Long, String> idMap;
        if (idConvertResult.isOK()) {
            idMap = idConvertResult.getData();
        } else {
            idMap = new LinkedHashMap<Long, String>(0);
        }

        List<Task> dataList = new ArrayList<Task>(iTaskList.size());
        // Each task gets its uid, its internal folder id as a decimal string in mfId, and isOnlyMe
        // when its folder lookup succeeds, before being filed into the category container.
        for (TaskInternal internal : iTaskList) {
            String taskUid = idMap.get(internal.internalId);
            if (TextUtils.isEmpty(taskUid)) {
                taskUid = String.valueOf(internal.internalId);
            }
            internal.uid = taskUid;
            internal.mfId = String.valueOf(internal.internalMfId); 
            ReturnData<ManifestInternal> manifestInternalResult = DBManager.instance().getMfDAO().querySingle(internal.internalMfId);
            if (manifestInternalResult.isOK()) {
                if (manifestInternalResult.getData().mfType == 2) {
                    internal.isOnlyMe = true;
                } else {
                    internal.isOnlyMe = false;
                }
            }
            TaskDAO.addContainer(container, internal, null);
            dataList.add(internal);
        }
        return result.setCode(0).setData(container);
	}
	
	/**
	 * 查询联系人当前任务列表
	 * @param contacterId
	 * @param lastOrder
	 * @param orderCount
	 * @param pageCount
	 * @param lastTaskId
	 */
	private ReturnData<Map<Category, List<Task>>> nQueryContactTaskList(long contacterId, long lastOrder, long orderCount,
	        int pageCount, long lastTaskId) {
		ReturnData<Map<Category, List<Task>>> result = new ReturnData<Map<Category, List<Task>>>();
		// contacterId must be positive; 0 or less returns code 11 without a query.
		if(contacterId<=0) {
			LogUtil.w(TAG, "invalid param of contacterId %d", contacterId);
			return result.setCode(11);
		}
		// 本地查询
        ReturnData<Map<Category, List<Task>>> queryResult = DBManager.instance().getTaskDAO().queryContactTaskList(contacterId, lastOrder, orderCount, pageCount, false);
        if (!queryResult.isOK()) {
            LogUtil.w(TAG, "query contacter task list failed: %d", queryResult.getCode());
            return result.setCode(queryResult.getCode());
        }
		return queryResult;
	}
	
	private ReturnData<Map<Category, List<Task>>> nQueryContactCompleteList(long contacterId, long lastOrder, long orderCount, 
	        int pageCount, String lastTaskUid) {
	    ReturnData<Map<Category, List<Task>>> result = new ReturnData<Map<Category, List<Task>>>();
        if (contacterId <= 0) {
            LogUtil.w(TAG, "invalid param of contacterId: %d", contacterId);
            return result.setCode(11);
        }
        // A null or empty lastTaskUid leaves lastTaskId at 0.
        long lastTaskId = 0;
        if (!TextUtils.isEmpty(lastTaskUid)) {
            long taskIdResult = TaskUtil.getInternalTaskId(lastTaskUid);
            // 查询无效id，构建参数失败请求终止
            if (taskIdResult < 0) {
                LogUtil.w(TAG, "invalid taskIdResult[%d] from lastTaskUid: %s", taskIdResult, lastTaskUid);
                return result.setCode(607);
            }
            lastTaskId = taskIdResult;
        }
        // 发送请求获取服务器数据
        ReturnData<Map<Category, List<TaskInternal>>> serverResult = requestContactCompleteList(contacterId, lastOrder, orderCount, pageCount, lastTaskId);
        if (!serverResult.isOK()) {
            LogUtil.w(TAG, "request list from server failed: %d", serverResult.getCode());
            return result.setCode(serverResult.getCode());
        }
        // 将原始数据转换为UI数据
        Map<Category, List<TaskInternal>> serverData = serverResult.getData();        
        // 若数据为空，直接返回空的结果
        if (serverData.isEmpty()) {
            LogUtil.d(TAG, "no data found from server");
            return result.setCode(0).setData(new HashMap<Category, List<Task>>(0));
        }
        // 保存服务器返回的任务列表
        List<TaskInternal> taskList = TaskUtil.getTaskList(serverData);
        ReturnData<?> saveResult = DBManager.instance().getTaskDAO().saveInternalList(taskList, false);
        if (!saveResult.isOK()) {
            return result.setCode(saveResult.getCode());
        }
        
        // 转换需要的id
        long[] mfIds = TaskUtil.getMfIdArray(serverData);
        long[] taskIds = TaskUtil.getInternalIdArray(taskList);
        // 转换数据库内部id为外部id
        ReturnData<Map<Long, String>> mfIdConvertResult = DBManager.instance().getMfDAO().queryUidByInternalIdArray(mfIds);
        ReturnData<Map<Long, String>> taskIdConvertResult = DBManager.instance().getTaskDAO().queryUidByInternalIdArray(taskIds);
        if (!mfIdConvertResult.isOK() || !taskIdConvertResult.isOK()) {
            LogUtil.e(TAG, "invalid convert mfId result: %d or convert taskId result: %d",mfIdConvertResult.getCode(), taskIdConvertResult.getCode());
            return result.setCode(607);
        }
        Map<Long, String> mfIdMap = mfIdConvertResult.getData();
        Map<Long, String> taskIdMap = taskIdConvertResult.getData();
        // convertToUIResult builds the category map handed to the listener from the server
        // grouping and both uid maps.
        Map<Category, List<Task>> dataList = TaskUtil.convertToUIResult(serverData, mfIdMap, taskIdMap);
        return result.setCode(0).setData(dataList);
    }
	
	/**
	 * Posts a JSON body to the completelistbycontacter task endpoint with HttpUtil's header list
	 * and reads the reply into a ReturnData grouped by category. The lastOrder and orderCount
	 * arguments are sent as start_time and end_time.
	 */
	private ReturnData<Map<Category, List<TaskInternal>>> requestContactCompleteList(long contacterId, long lastOrder, long orderCount, int pageCount, long lastTaskId) {
        JSONObject params = new JSONObject();
        try {
            params.put("contacter_id", contacterId);
            params.put("start_time", lastOrder);
            params.put("end_time", orderCount);
            params.put("count", pageCount);
            params.put("last_task_id", lastTaskId);
        } catch(Exception e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<Map<Category, List<TaskInternal>>>(11);
        }
        String requestUrl = ServerConfig.getTaskUrl("/task/completelistbycontacter");
        Map<String, String> headerList = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(requestUrl, params, headerList);
        JSONObject response = ConnectionProxy.instance().sendCommonRequest(request);
        
        ReturnData<Map<Category, List<TaskInternal>>> result = new ReturnData<Map<Category,List<TaskInternal>>>();
        try {
        	// The reply's code decides success; msg, request_id and timestamp are read with
        	// optString and optLong, so absent fields become an empty string or 0.
        	result.setCode(response.getInt("code"));
            result.setMessage(response.optString("msg"));
            result.setRequestId(response.optString("request_id"));
            result.setTimestamp(response.optLong("timestamp"));
            // Only an OK code leads to parsing the data array, with false as parseMfTaskList's
            // second argument.
            if (result.isOK()) {
            	Map<Category, List<TaskInternal>> list = TaskUtil.parseMfTaskList(response.getJSONArray("data"), false);
            	result.setData(list);
            	LogUtil.i(TAG, "get contacter complete list success, contacterId = %d, size: %d", contacterId, list.size());
            } else {
            	LogUtil.w(TAG, "get contacter complete list failed, contacterId = %d, errCode = %d", contacterId, result.getCode());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "response parse exception: ", e);
            result.setCode(174).setMessage(e.getMessage());
        }
        return result;
    }
	
	/**
	 * 联系人任务列表数量统计
	 */
	private ReturnData<Map<Long, Integer>> nStatContactTaskNum() {
		// Same shape as nStatTaskNum but with Long keys and no smart folder entries: totals from
		// queryContactTaskNum(false), expired counts from queryContactTaskNum(true), each failure
		// returned as the DAO result, and success passed to setMultiData in that order.
		ReturnData<Map<Long, Integer>> result = new ReturnData<Map<Long, Integer>>();
		ReturnData<Map<Long, Integer>> mfTotalNumResult = DBManager.instance().getTaskDAO().queryContactTaskNum(false);
		if (!mfTotalNumResult.isOK()) {
			LogUtil.e(TAG, "query mf total task num failed: %d", mfTotalNumResult.getCode());
			return mfTotalNumResult;
		}
		ReturnData<Map<Long, Integer>> mfExpireNumResult = DBManager.instance().getTaskDAO().queryContactTaskNum(true);
		if (!mfExpireNumResult.isOK()) {
			LogUtil.e(TAG, "query mf expire task num failed: %d", mfExpireNumResult.getCode());
			return mfExpireNumResult;
		}
		Map<Long, Integer> totalNumMap = mfTotalNumResult.getData();
		Map<Long, Integer> expireNumMap = mfExpireNumResult.getData();
		return result.setCode(0).setMultiData(totalNumMap, expireNumMap);
	}
	
	/**
	 * Searches members on the server only, with search type 91, the caller's page as last user id
	 * and -1 as the last argument. The member list sits at index 1 of the multi-data result; its
	 * absence is not an error and gives an empty list with code 0. The unchecked cast relies on
	 * the server layer putting a List<Member> at that index.
	 */
	@SuppressWarnings("unchecked")
	private ReturnData<List<Member>> nSearchContacter(String keyword, int lastUserId, int pageCount) {
		ReturnData<List<Member>> result = new ReturnData<List<Member>>();

		// 服务器联系人查询
		ReturnData<Object> serverResult = TaskRestAPI.instance().requestSearch(keyword, 91, lastUserId, pageCount, -1);

		if (!serverResult.isOK()) {
			return result.setCode(serverResult.getCode());
		}
		
		List<Member> memberList = (List<Member>) serverResult.getData(1);
		if (memberList == null) {
			LogUtil.i(TAG, "invalid param of memberList at index 1 null");
			return result.setCode(0).setData(new ArrayList<Member>(0));
		}
		return result.setCode(0).setData(memberList);
	}
	
	/**
	 * Searches tasks on the server with search type 9, takes the task list from index 0, saves it
	 * locally and returns it flat in server order. undoneFirst true sends complete -1, false sends
	 * 0.
	 */
	@SuppressWarnings("unchecked")
	private ReturnData<List<Task>> nSearchTask(String keyword, int lastId, int pageCount, boolean undoneFirst) {
		ReturnData<List<Task>> result = new ReturnData<List<Task>>();

		// 服务器任务查询
		int searchType = 9;
        int complete;
        if (undoneFirst) {
            complete = -1;
        } else {
            complete = 0;
        }

        ReturnData<Object> serverResult = TaskRestAPI.instance().requestSearch(keyword, searchType, lastId, pageCount, complete);
		if (!serverResult.isOK()) {
			return result.setCode(serverResult.getCode());
		}
		List<TaskInternal> iTaskList = (List<TaskInternal>) serverResult.getData(0);

		// A null list gives an empty list with code 0; an empty list gives an empty list with the
		// server's code, which is OK at this point.
		if (iTaskList == null) {
            LogUtil.i(TAG, "invalid param of memberList at index 1 null");
            return result.setCode(0).setData(new ArrayList<Task>(0));
        } else if (TxtUtil.isEmpty(iTaskList)) {
			return result.setCode(serverResult.getCode()).setData(new ArrayList<Task>(0));
		}

        // A failed save is only logged and the tasks are still returned; any task whose uid lookup
        // below finds nothing falls back to its internal id.
        ReturnData<?> saveResult = DBManager.instance().getTaskDAO().saveInternalList(iTaskList, false);
        if (!saveResult.isOK()) {
            LogUtil.w(TAG, "save search task list result failed: %d", saveResult.getCode());
        }

        long[] internalTaskIdArr = TaskUtil.getInternalIdArray(iTaskList);
        ReturnData<Map<Long, String>> idConvertResult = DBManager.instance().getTaskDAO().queryUidByInternalIdArray(internalTaskIdArr);
        Map<Long, String> idMap;
        if (idConvertResult.isOK()) {
            idMap = idConvertResult.getData();
        } else {
            idMap = new HashMap<Long, String>(0); 
        }

        List<Task> dataList = new ArrayList<Task>(iTaskList.size());
        // Same per-task filling as the all-tag list: uid or internal id as decimal string,
        // internal folder id as mfId, and isOnlyMe when the folder lookup succeeds.
        for (TaskInternal internal : iTaskList) {
            String taskUid = idMap.get(internal.internalId);
            if (TextUtils.isEmpty(taskUid)) {
                taskUid = String.valueOf(internal.internalId);
            }
            internal.uid = taskUid;
            internal.mfId = String.valueOf(internal.internalMfId); 
            ReturnData<ManifestInternal> manifestInternalResult = DBManager.instance().getMfDAO().querySingle(internal.internalMfId);
            if (manifestInternalResult.isOK()) {
                if (manifestInternalResult.getData().mfType == 2) {
                    internal.isOnlyMe = true;
                } else {
                    internal.isOnlyMe = false;
                }
            }
            dataList.add(internal);
        }
        return result.setCode(0).setData(dataList);
	}
	
	private ReturnData<Map<Category, List<Task>>> nQueryTaskListByTime(long startTime, long endTime, int count, long mfId, int complete, String lastTaskUid) {
        ReturnData<Map<Category, List<Task>>> result = new ReturnData<Map<Category, List<Task>>>();
        // lastTaskUid handling matches nQueryContactCompleteList: null or empty keeps 0, a
        // negative id from TaskUtil returns 607.
        long lastTaskId = 0;
        if (!TextUtils.isEmpty(lastTaskUid)) {
            long taskIdResult = TaskUtil.getInternalTaskId(lastTaskUid);
            // 查询无效id，构建参数失败请求终止
            if (taskIdResult < 0) {
                LogUtil.w(TAG, "invalid taskIdResult[%d] from lastTaskUid: %s", taskIdResult, lastTaskUid);
                return result.setCode(607);
            }
            lastTaskId = taskIdResult;
        }
        // 发送请求获取服务器数据
        ReturnData<Map<Category, List<TaskInternal>>> serverResult = TaskRestAPI.instance().requestTaskListByTime(startTime, endTime, count, mfId, complete, lastTaskId);
        if (!serverResult.isOK()) {
            return result.setCode(serverResult.getCode());
        }
        // 将原始数据转换为UI数据
        Map<Category, List<TaskInternal>> serverData = serverResult.getData();        
        // 若数据为空，直接返回空的结果
        if (serverData.isEmpty()) {
            LogUtil.d(TAG, "no data found from server");
            return result.setCode(0).setData(new HashMap<Category, List<Task>>(0));
        }
        // 保存服务器返回的任务列表
        List<TaskInternal> taskList = TaskUtil.getTaskList(serverData);
        // The grouped server data is flattened and saved; a failed save ends the request with its
        // code.
        ReturnData<?> saveResult = DBManager.instance().getTaskDAO().saveInternalList(taskList, false);
        if (!saveResult.isOK()) {
            return result.setCode(saveResult.getCode());
        }
        // 转换需要的id
        long[] mfIds = TaskUtil.getMfIdArray(serverData);
        long[] taskIds = TaskUtil.getInternalIdArray(taskList);
        // 转换数据库内部id为外部id
        ReturnData<Map<Long, String>> mfIdConvertResult = DBManager.instance().getMfDAO().queryUidByInternalIdArray(mfIds);
        ReturnData<Map<Long, String>> taskIdConvertResult = DBManager.instance().getTaskDAO().queryUidByInternalIdArray(taskIds);
        // If either uid lookup fails, 607 is returned although the rows were already saved.
        if (!mfIdConvertResult.isOK() || !taskIdConvertResult.isOK()) {
            LogUtil.e(TAG, "invalid convert mfId result: %d or convert taskId result: %d",mfIdConvertResult.getCode(), taskIdConvertResult.getCode());
            return result.setCode(607);
        }
        Map<Long, String> mfIdMap = mfIdConvertResult.getData();
        Map<Long, String> taskIdMap = taskIdConvertResult.getData();
        Map<Category, List<Task>> dataList = TaskUtil.convertToUIResult(serverData, mfIdMap, taskIdMap);
        // These clear calls run after convertToUIResult has built dataList, so they must stay
        // after it, and dataList must not share the map or list objects being cleared or it would
        // be returned empty.
        taskIdMap.clear();
        mfIdMap.clear();
        taskList.clear();
        serverData.clear();
        return result.setCode(0).setData(dataList);
    }
	
	/**
	 * Public and static, unlike the other workers, so it runs without a service instance while
	 * still using the DBManager and TaskRestAPI singletons. mfUid is turned into an internal id by
	 * DBUtil with the byte argument 3; a result of 0 or less returns 607.
	 */
	public static ReturnData<List<TaskAction>> nQueryArchiveList(String mfUid, long startTime, long endTime, int count) {
        ReturnData<List<TaskAction>> result = new ReturnData<List<TaskAction>>();
        long internalMfId = DBUtil.getInternalId(mfUid, (byte) 3);
        if (internalMfId <= 0) {
            LogUtil.w(TAG, "query internalId for uid[%s] failed", mfUid);
            return result.setCode(607);
        }
        // A server failure returns its code with no local fallback.
        ReturnData<List<TaskAction>> serverResult = TaskRestAPI.instance().requestArchiveList(internalMfId, startTime, endTime, count);
        if (!serverResult.isOK()) {
            return result.setCode(serverResult.getCode());
        }
        List<TaskAction> taskActionList = serverResult.getData();
        // An empty list returns the server's code, OK at this point, with an empty list.
        if (TxtUtil.isEmpty(taskActionList)) {
            return result.setCode(serverResult.getCode()).setData(new ArrayList<TaskAction>(0));
        }
        // The tasks inside the actions are saved before local rows are read back; a failed save is
        // only logged and the filtering below still runs on whatever local rows exist.
        ReturnData<?> saveResult = DBManager.instance().getTaskDAO().saveInternalList(TaskUtil.getTaskList(taskActionList), false);
        if (!saveResult.isOK()) {
            LogUtil.w(TAG, "save taskaction list result failed: %d", saveResult.getCode());
        }
        
        long[] internalTaskIdArr = TaskUtil.getInternalIdArray(taskActionList);
        // Local rows are fetched by the actions' internal ids and indexed by internal id; on
        // failure an empty map makes every action skip the filter and take its internal id as uid.
        ReturnData<List<TaskInternal>> idConvertResult = DBManager.instance().getTaskDAO().queryTaskList(internalTaskIdArr);
        Map<Long, TaskInternal> idMap;
        if (idConvertResult.isOK()) {
            idMap = TaskUtil.convertTaskListToMap(idConvertResult.getData());
        } else {
            idMap = new HashMap<>(0); 
        }

        // Removal goes through the iterator so that dropping an action while looping over the same
        // list does not throw ConcurrentModificationException; the returned list is this server
        // list after filtering.
        Iterator<TaskAction> iterator = taskActionList.iterator();
        while(iterator.hasNext()) {
            TaskAction internal = iterator.next();
            internal.mfId = String.valueOf(mfUid);
            TaskInternal localItem = idMap.get(internal.internalId);
            if (localItem != null) {
                // An action is dropped when its local row is deleted or not archived, has
                // syncState 1, and was updated less than 300000 ms ago. E.g. a row deleted locally
                // and updated 120000 ms ago is dropped, while the same row updated 360000 ms ago
                // is kept and only lends its uid.
                if ((localItem.isDeleted || !localItem.isArchived) && localItem.syncState == 1
                        && System.currentTimeMillis() - localItem.updateTime < 300000) { // 本地已删除或未归档、已同步且5分钟内修改过的数据，移除
                    iterator.remove();
                    continue;
                }
                internal.uid = localItem.uid;
            } else {
                internal.uid = String.valueOf(internal.internalId);
            }
        }
        return result.setCode(0).setData(taskActionList);
    }
	
	private ReturnData<String> nCleanArchiveList(String mfUid) {
        // The data is set before any check, so every return, failures included, carries the folder
        // uid.
        ReturnData<String> result = new ReturnData<String>().setData(mfUid);
        // The uid is converted the same way as in nQueryArchiveList, and 607 is returned if that
        // fails; otherwise the server's clean request decides the code, and the local database is
        // not changed here.
        long internalMfId = DBUtil.getInternalId(mfUid, (byte) 3);
        if (internalMfId <= 0) {
            LogUtil.w(TAG, "query internalId for uid[%s] failed", mfUid);
            return result.setCode(607);
        } 
        ReturnData<?> serverResult = TaskRestAPI.instance().requestCleanRecycle(internalMfId);            
        return result.setCode(serverResult.getCode());
    }
}
