/*
 * Runs manifest (list) operations off the main thread and reports each result to a
 * ManifestEventListener. Each public method packs its arguments into a ManifestTask, returns the
 * call id it used and advances the shared counter. Property updates also pack a ContentValues row
 * and an UpdateReturnValue. In the task, doInBackground picks the n-method for the action code;
 * these read and write the local database through DBManager and, for some actions, call the REST
 * APIs. onPostExecute then passes the ReturnData to the listener method for that action under the
 * same call id, while callbacks raised inside background work carry call id -1.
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
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.conn.MemberRestAPI;
import com.sellelor.tasksdk.core.conn.TaskRestAPI;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.entity.ILocal;
import com.sellelor.tasksdk.core.entity.InboxRule;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.MfMemRelation;
import com.sellelor.tasksdk.core.entity.MfThirdCreateResult;
import com.sellelor.tasksdk.core.entity.SmartManifest;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.entity.UserSetting;
import com.sellelor.tasksdk.core.entity.comparator.FolderMfComparator;
import com.sellelor.tasksdk.core.entity.internal.FolderInternal;
import com.sellelor.tasksdk.core.entity.internal.ManifestInternal;
import com.sellelor.tasksdk.core.entity.internal.MfMemInternal;
import com.sellelor.tasksdk.core.entity.internal.MfThirdInternal;
import com.sellelor.tasksdk.core.event.listener.ManifestEventListener;
import com.sellelor.tasksdk.core.service.IManifestService;
import com.sellelor.tasksdk.util.DBUtil;
import com.sellelor.tasksdk.util.ManifestUtil;
import com.sellelor.tasksdk.util.SyncUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class ManifestService implements IManifestService{

	private static final String TAG = ManifestService.class.getSimpleName();
	
	/**
	 * Each action code selects both the routine in doInBackground and the listener method in
	 * onPostExecute. A new action needs a case in both switches; otherwise the task returns the
	 * default code -1 and no callback fires.
	 */
	private static final int ACTION_LOAD_MAIN_LIST = 1;
	private static final int ACTION_MF_CREATE = 2;
	private static final int ACTION_MF_UPDATE_NAME = 3;
	private static final int ACTION_MF_DELETE = 4;
	private static final int ACTION_QUERY_MF_LIST = 5;
	private static final int ACTION_MFMEM_ADD = 6;
	private static final int ACTION_MFMEM_DEL = 7;
	private static final int ACTION_MFMEM_QUIT = 8;
	private static final int ACTION_QUERY_MF_MEMBERS = 9;
	private static final int ACTION_MF_UPDATE_FOLDER = 10;
	private static final int ACTION_MF_UPDATE_ORDER = 11;
	private static final int ACTION_MF_UPDATE_DISTURB = 12;
	private static final int ACTION_MF_QUERY = 13;
	private static final int ACTION_MF_UPDATE_ARCHIVED = 14;
	private static final int ACTION_MF_TRANSFER_MANAGEMENT = 15;
	private static final int ACTION_LOAD_MF_LIST_MANAGER = 16;
	private static final int ACTION_MF_UPDATE_NEW_FLAG = 17;
	private static final int ACTION_MF_CREATE_IN_FOLDER = 18;
	private static final int ACTION_MF_UP_TASK_ORDERBY = 19;// 更新任务的排序属性
	private static final int ACTION_MF_CREATE_BY_THIRD = 20;
	private static final int ACTION_MF_CREATE_BY_TASKS = 21;
	private static final int ACTION_FOLDER_MF_UPDATE_ORDER = 22;
	private static final int ACTION_CAN_SHOW_CONF = 23;

	/**
	 * Receives every result from onPostExecute, and the extra onMfUpdate calls made by
	 * notifyMfUpdate.
	 */
	private ManifestEventListener mListener;
	/**
	 * Static, so every ManifestService instance shares one counter. Each public method passes the
	 * current value to its task and then post-increments it, so the id returned to the caller
	 * equals the id the listener later receives.
	 */
	private static int mCallId;
	/**
	 * Tasks are submitted to ThreadUtil.COMMON_THREAD_POOL through executeOnExecutor instead of
	 * AsyncTask's default executor.
	 */
	private Executor mExecutor;
	
	public ManifestService(ManifestEventListener listener) {
		mExecutor = ThreadUtil.COMMON_THREAD_POOL;
		mListener = listener;
	}

	@Override
	public int loadMainList() {
		// The task is queued before the id is returned, so the listener may be called only after
		// the caller has stored that id; it must not be called before.
		executeTask(mCallId, ACTION_LOAD_MAIN_LIST);
		return mCallId++;
	}
	
	@Override
	public int createMf(Manifest mf, long[] memberIds) {
		executeTask(mCallId, ACTION_MF_CREATE, mf, memberIds);
		return mCallId++;
	}
	
	@Override
	public int createMfByThird(Manifest mf, long[] memberIds, long thirdId, long thirdType) {
		// thirdId and thirdType are autoboxed to Long in the varargs array, which is why
		// doInBackground unboxes them with (Long) casts.
		executeTask(mCallId, ACTION_MF_CREATE_BY_THIRD, mf, memberIds, thirdId, thirdType);
		return mCallId++;
	}
	
	@Override
	public int createMfByTasks(String mfName, long[] memberIds, String[] taskUids, Boolean isCopyMem) {
		// isCopyMem must not be null: doInBackground unboxes it into the primitive boolean
		// parameter of nCreateMfByTasks.
		executeTask(mCallId, ACTION_MF_CREATE_BY_TASKS, mfName, memberIds, taskUids, isCopyMem);
		return mCallId++;
	}
	
	@Override
	public int createMfInFolder(Manifest mf, long[] memberIds, Folder folder) {
		// The folder is only read for its uid, after nCreateMf has saved the manifest.
		executeTask(mCallId, ACTION_MF_CREATE_IN_FOLDER, mf, memberIds, folder);
		return mCallId++;
	}

	@Override
	public int deleteMf(String mfId) {
		// Deletion is local: nDeleteMf removes the manifest row and the current user's membership.
		executeTask(mCallId, ACTION_MF_DELETE, mfId);
		return mCallId++;
	}

	@Override
	public int queryMfList() {
		executeTask(mCallId, ACTION_QUERY_MF_LIST);
		return mCallId++;
	}

	@Override
	public int updateMfName(String mfId, String mfName) {
		// actionType goes both into the row written to the database and into the UpdateReturnValue
		// handed back to the listener, so the two must carry the same number.
		byte actionType = 3;
		ContentValues values = new ContentValues();
		values.put("mf_name", mfName);
		values.put("action_type", actionType);
		
		UpdateReturnValue<String> returnVal = new UpdateReturnValue<String>(actionType, mfId, mfName);
		executeTask(mCallId, ACTION_MF_UPDATE_NAME, mfId, values, returnVal);
		return mCallId++;
	}
	
	@Override
	public int updateMfFolder(String mfId, String folderId) {
		// The folder uid put here is only provisional: nUpdateMfPersonProperty sees action 6 in
		// returnVal and overwrites folder_id with the folder's internal id before writing.
		byte actionType = 6;
		ContentValues values = new ContentValues();
		values.put("folder_id", folderId);
		values.put("action_type", actionType);

		UpdateReturnValue<String> returnVal = new UpdateReturnValue<String>(actionType, mfId, folderId);
		executeTask(mCallId, ACTION_MF_UPDATE_FOLDER, mfId, values, returnVal);
		return mCallId++;
	}

	@Override
	public int updateMfDisturb(String mfId, boolean isNotDisturb) {
		byte actionType = 7;
		ContentValues values = new ContentValues();
		// The flag is stored unchanged under is_disturb, and nQueryMf reads it back into
		// isNotDisturb, so both names hold the same value.
		values.put("is_disturb", isNotDisturb);
		values.put("action_type", actionType);

		UpdateReturnValue<Boolean> returnVal = new UpdateReturnValue<Boolean>(actionType, mfId, isNotDisturb);
		executeTask(mCallId, ACTION_MF_UPDATE_DISTURB, mfId, values, returnVal);
		return mCallId++;
	}

	@Override
	public int updateMfOrderNum(String mfId, long orderNum) {
		// The order number is a per-member property. It goes through nUpdateMfPersonProperty into
		// the current user's member relation, not into the manifest row.
		byte actionType = 12;
		ContentValues values = new ContentValues();
		values.put("order_num", orderNum);
		values.put("action_type", actionType);
		
		UpdateReturnValue<Long> returnVal = new UpdateReturnValue<Long>(actionType, mfId, orderNum);
		executeTask(mCallId, ACTION_MF_UPDATE_ORDER, mfId, values, returnVal);
		return mCallId++;
	}
	
	@Override
	public int updateFolderMfOrderNum(String folderUid, int sortType) {
		// Reorders every manifest in the folder for the current user. sortType is boxed to Integer
		// and selects the FolderMfComparator order used in nUpdateFolderMfOrder.
		executeTask(mCallId, ACTION_FOLDER_MF_UPDATE_ORDER, folderUid, sortType);
		return mCallId++;
	}
	
	@Override
	public int updateMfNewFlag(String mfId, boolean isNew) {
		// Handled as a personal property like folder or order, but its result is reported through
		// onMfPropUpdate rather than a dedicated callback.
		byte actionType = 2;

		ContentValues values = new ContentValues();
		values.put("new_flag", isNew);
		values.put("action_type", actionType);
		
		UpdateReturnValue<Boolean> returnVal = new UpdateReturnValue<Boolean>(actionType, mfId, isNew);
		executeTask(mCallId, ACTION_MF_UPDATE_NEW_FLAG, mfId, values, returnVal);
		return mCallId++;
	}

	@Override
	public int addMfMember(String mfId, long[] memberIds) {
		// The ids are checked only in the background task; an empty or null array comes back as
		// code 11 through onMfMemAdd.
		executeTask(mCallId, ACTION_MFMEM_ADD, mfId, memberIds);

		return mCallId++;
	}

	@Override
	public int delMfMember(String mfId, long memberId) {
		// memberId is boxed to Long here and unboxed again in doInBackground; removal runs with
		// action type 14.
		executeTask(mCallId, ACTION_MFMEM_DEL, mfId, memberId);
		return mCallId++;
	}
	
	@Override
	public int mfMemberQuit(String mfId) {
		// Quitting removes the current user, read from CacheManager when this method is called,
		// not when the task runs. It uses action type 17 instead of 14 and reports through
		// onMfMemQuit.
		executeTask(mCallId, ACTION_MFMEM_QUIT, mfId, CacheManager.instance().getUserId());
		return mCallId++;	
	}
	
	@Override
	public int queryMfMembers(String mfId) {
		// Members missing from the local cache are fetched from the server and cached by
		// nQueryMfMembers.
		executeTask(mCallId, ACTION_QUERY_MF_MEMBERS, mfId);
		return mCallId++;	
	}
	
	@Override
	public int queryManifest(String mfId) {
		// The manifest comes back merged with the current user's personal fields (folder, order,
		// disturb, new flag).
		executeTask(mCallId, ACTION_MF_QUERY, mfId);
		return mCallId++;	
	}

	@Override
	public int archiveMf(String mfId) {
		// Archiving and undoing share action type 20 and the same action code; only the boolean
		// written to is_archived differs.
		byte actionType = 20;
		ContentValues values = new ContentValues();
		values.put("is_archived", true);
		values.put("action_type", actionType);
		
		UpdateReturnValue<Boolean> returnVal = new UpdateReturnValue<Boolean>(actionType, mfId, true);
		executeTask(mCallId, ACTION_MF_UPDATE_ARCHIVED, mfId, values, returnVal);
		return mCallId++;
	}
	
	@Override
	public int undoMfArchive(String mfId) {
		byte actionType = 20;
		ContentValues values = new ContentValues();
		values.put("is_archived", false);
		values.put("action_type", actionType);
		
		UpdateReturnValue<Boolean> returnVal = new UpdateReturnValue<Boolean>(actionType, mfId, false);
		executeTask(mCallId, ACTION_MF_UPDATE_ARCHIVED, mfId, values, returnVal);
		return mCallId++;
	}
	
	@Override
	public int transferMfManagement(String mfId, long targetMemberId) {
		// Action type 22 makes nUpdateMfProp also add the target member to the manifest after
		// manager_id is written.
		byte actionType = 22;
		ContentValues values = new ContentValues();
		values.put("manager_id", targetMemberId);
		values.put("action_type", actionType);
		
		UpdateReturnValue<Long> returnVal = new UpdateReturnValue<Long>(actionType, mfId, targetMemberId);
		executeTask(mCallId, ACTION_MF_TRANSFER_MANAGEMENT, mfId, values, returnVal);
		return mCallId++;
	}
	
	/**
	 * 更新制定MF中任务的orderby值
	 */
	@Override
	public int updateMfOrderBy(String mfId, int orderBy) {
		// Written to the manifest row under task_order_by through nUpdateMfProp, so it applies to
		// the manifest as a whole, not per member.
		byte actionType = 28;
		ContentValues values = new ContentValues();
		values.put("task_order_by", orderBy);
		values.put("action_type", actionType);
		
		UpdateReturnValue<Integer> returnVal = new UpdateReturnValue<Integer>(actionType, mfId, orderBy);
		executeTask(mCallId, ACTION_MF_UP_TASK_ORDERBY, mfId, values, returnVal);
		return mCallId++;
	}
	
	
	@Override
	public int loadMfListManager() {
		// The result is the server's member records for the managers of the current user's
		// unarchived manifests.
		executeTask(mCallId, ACTION_LOAD_MF_LIST_MANAGER);
		return mCallId++;
	}
	
	@Override
	public int canShowConf(long thirdId) {
		// Answered from the conference member ids given by TaskListenerAPI; the result code is
		// always 0.
		executeTask(mCallId, ACTION_CAN_SHOW_CONF, thirdId);
		return mCallId++;
	}

	
	/**
	 * A fresh ManifestTask is built on every call, because an AsyncTask instance can be executed
	 * only once. params reach doInBackground in the order the public method listed them.
	 */
	private void executeTask(int callId, int action, Object... params) {
		new ManifestTask(callId, action).executeOnExecutor(mExecutor, params);
	}
	
	/**
	 * Builds the main list from local storage: smart manifests first, then folders with their
	 * child manifests attached, then the unarchived manifests, plus archived manifests in a second
	 * list. A failure before the archived step returns only its error code; a failed archived load
	 * is only logged and leaves the second list empty.
	 */
	private ReturnData<List<ILocal>> nLoadMainList() {
		ReturnData<List<ILocal>> result = new ReturnData<List<ILocal>>();

		List<ILocal> resultList = new ArrayList<ILocal>();
		/**
		 * smart manifest load from local cache
		 */
		ReturnData<List<SmartManifest>> smartMFResult = DBManager.instance().getSmartMfDAO().getSmartManifestList();
		if (!smartMFResult.isOK()) {
			LogUtil.w(TAG, "smart mf load failed, errCode =%d", smartMFResult.getCode());
			return result.setCode(smartMFResult.getCode());
		}

		List<SmartManifest> smartManifestList = smartMFResult.getData();
		long userId = CacheManager.instance().getUserId();
		// Smart manifest sort settings are read for the current user under smart_mf_task_order_by.
		// Each setting's keyName is matched against a smart manifest mfType, and its keyValue
		// becomes that type's order.
		ReturnData<List<UserSetting>> userSettingListResult = DBManager.instance().getuSetDAO().getUserSettingList(userId, "smart_mf_task_order_by");
		if (!userSettingListResult.isOK()) {
			LogUtil.w(TAG, "smart mf setting load failed, errCode =%d", userSettingListResult.getCode());
			return result.setCode(userSettingListResult.getCode());
		}
			
		List<UserSetting> userSettingList = userSettingListResult.getData();
		// Types with no stored setting keep order 0. Example: one setting keyName "6", keyValue
		// "2" gives smart manifests of mfType 6 orderByType 2, while mfType 7 stays 0.
		int executorMeValue = 0;
		int attentionMeValue = 0;
		if (userSettingList != null) {
			for (UserSetting setting : userSettingList) {
				// keyName and keyValue must be numeric strings. Integer.valueOf throws
				// NumberFormatException on anything else, and nothing in this method catches it.
				int keyName = Integer.valueOf(setting.keyName);
				int keyValue = Integer.valueOf(setting.keyValue);
				switch (keyName) {
					case 6:
						executorMeValue = keyValue;
						break;
					case 7:
						attentionMeValue = keyValue;
						break;
				}
			}
		}
		
		// Only mfType 6 and 7 receive a value; smart manifests of any other type keep the
		// orderByType they were loaded with.
		for (SmartManifest smartManifest : smartManifestList) {
			switch (smartManifest.mfType) {
				case 6:
					smartManifest.orderByType = executorMeValue;
					break;
				case 7:
					smartManifest.orderByType = attentionMeValue;
					break;
			}
		}
		resultList.addAll(smartMFResult.getData());

		/**
		 * task manifest load from local cache
		 */
		ReturnData<List<Manifest>> mfResult = DBManager.instance().getMfDAO().getManifestList(CacheManager.instance().getUserId(), false);
		if (!mfResult.isOK()) {
			LogUtil.w(TAG, "mf load failed, errCode =%d", mfResult.getCode());
			return result.setCode(mfResult.getCode());
		}
		List<Manifest> mfList = mfResult.getData();

		for (Manifest mf : mfList) {
			/**
			 * is single manifest
			 */
			ReturnData<long[]> queryMfMemberIdsResult = DBManager.instance().getMfMemDAO().queryMfMemberIds(((ManifestInternal) mf).internalId);
			if (!queryMfMemberIdsResult.isOK()) {
				LogUtil.w(TAG, "queryMfMemberIdsResult failed, errCode =%d", queryMfMemberIdsResult.getCode());
				return result.setCode(queryMfMemberIdsResult.getCode());
			}

			// isSingle is set from the member count. For example, member ids [42] give length 1,
			// so isSingle is true; no ids or two ids give false.
			long mfId = 0;
			mfId = queryMfMemberIdsResult.getData().length;
			mf.isSingle = mfId == 1;

			// For mfType 3 the third-party id is copied from the mf-third relation. An empty
			// lookup leaves thirdId as loaded, and a failed one skips to the next manifest without
			// failing the whole load.
			if (mf.mfType == 3) {
				ReturnData<MfThirdInternal> mfThirdResult = DBManager.instance().getMfThirdDAO().getMfThirdByMfId(((ManifestInternal) mf).internalId);
				if (!mfThirdResult.isEmpty()) {
					if (!mfThirdResult.isOK()) {
						LogUtil.w(TAG, "mfThirdResult get failed, errCode =%d", mfThirdResult.getCode());
						continue;
					}
					MfThirdInternal mfThird = mfThirdResult.getData();
					mf.thirdId = mfThird.thirdId;
				}
			}
		}

		ReturnData<List<Folder>> folderResult = DBManager.instance().getFolderDAO().getFolderList();
		if (!folderResult.isOK()) {
			LogUtil.e(TAG, "folder load failed, errCode = %d", folderResult.getCode());
			return result.setCode(folderResult.getCode());
		}
		List<Folder> folderList = folderResult.getData();
		ReturnData<List<InboxRule>> inboxRuleListResult = ServiceFactory.instance().getInboxRuleService().getInboxRuleListSync();
		if (!inboxRuleListResult.isOK()) {
			LogUtil.e(TAG, "inboxRuleListResult load failed, errCode = %d", inboxRuleListResult.getCode());
			return result.setCode(inboxRuleListResult.getCode());
		}

		for (Folder folder : folderList) {
			// A folder gets the inbox rule whose target folder uid equals its own; if several
			// rules match, the last one in the list wins.
			for (InboxRule inboxRule : inboxRuleListResult.getData()) {
				if (inboxRule.targetFolder.uid.equals(folder.uid)) {
					folder.inboxRule = inboxRule;
				}
			}
			// Folders of type 1 and type 2 both get the same fixed orderNum in memory, replacing
			// whatever was stored.
			if (folder.folderType == 1L) {
				folder.orderNum = 32503651199000L;
			}
			if (folder.folderType == 2L) {
				folder.orderNum = 32503651199000L;
			}
		}

		Iterator<Folder> fIterator = folderList.iterator();
		while (fIterator.hasNext()) {
			Folder folder = fIterator.next();
			// ManifestUtil.getChildList picks the folder's manifests out of mfList; an empty
			// result leaves the folder's child list unset.
			List<Manifest> childList = ManifestUtil.getChildList(folder, mfList);
			if (!TxtUtil.isEmpty(childList)) {
				folder.setChildList(childList);
			}
		}

		// Folders are added before the manifests, after the smart manifests already in resultList.
		resultList.addAll(folderList);
		resultList.addAll(mfList);

		/**
		 * archived manifest load from local cache
		 */
		List<ILocal> archivedList = new ArrayList<ILocal>();
		ReturnData<List<Manifest>> archiveResult = DBManager.instance().getMfDAO().getManifestList(CacheManager.instance().getUserId(), true);
		if (!archiveResult.isOK()) {
			LogUtil.w(TAG, "mf archived list load failed, errCode =%d", archiveResult.getCode());
		} else {
			archivedList.addAll(archiveResult.getData());
		}

		// Both lists go to the listener through setMultiData: the main list first and the archived
		// list second.
		return result.setCode(0).setMultiData(new List[] {resultList, archivedList});
	}
	
	/**
	 * Builds the list used when choosing a manifest. It is like nLoadMainList but has no smart or
	 * archived manifests and drops to-assign manifests, and it returns one list through setData
	 * rather than two.
	 */
	private ReturnData<List<ILocal>> nQueryMfList() {
		ReturnData<List<ILocal>> result = new ReturnData<List<ILocal>>();

		List<ILocal> resultList = new ArrayList<ILocal>();

		/**
		 * task manifest load from local cache
		 */
		ReturnData<List<Manifest>> mfResult = DBManager.instance().getMfDAO().getManifestList(CacheManager.instance().getUserId(), false);
		if (!mfResult.isOK()) {
			LogUtil.w(TAG, "mf load failed, errCode =%d", mfResult.getCode());
			return result.setCode(mfResult.getCode());
		}
		List<Manifest> mfList = mfResult.getData();

		// Removal goes through the iterator so items can be dropped during the walk without a
		// ConcurrentModificationException.
		Iterator<Manifest> iterator = mfList.iterator();
		while (iterator.hasNext()) {
			Manifest manifest = iterator.next();
			if (manifest.isToAssignMf()) { // 选人去掉待分派清单
				iterator.remove();
			}
		}

		for (Manifest mf : mfList) {
			/**
			 * is single manifest
			 */
			ReturnData<long[]> queryMfMemberIdsResult = DBManager.instance().getMfMemDAO().queryMfMemberIds(((ManifestInternal) mf).internalId);
			if (!queryMfMemberIdsResult.isOK()) {
				LogUtil.w(TAG, "queryMfMemberIdsResult failed, errCode =%d", queryMfMemberIdsResult.getCode());
				return result.setCode(queryMfMemberIdsResult.getCode());
			}

			long mfId = 0;
			mfId = queryMfMemberIdsResult.getData().length;
			mf.isSingle = mfId == 1;

			// Only the in-memory copy is changed; the stored new flag stays as it is.
			mf.isNewFlag = false; // 选人模式下在本地去未读标记

			// Unlike nLoadMainList there is no isEmpty check here: any failed mf-third lookup just
			// skips to the next manifest, leaving its thirdId as loaded.
			if (mf.mfType == 3) {
				ReturnData<MfThirdInternal> mfThirdResult = DBManager.instance().getMfThirdDAO().getMfThirdByMfId(((ManifestInternal) mf).internalId);
				if (!mfThirdResult.isOK()) {
					LogUtil.w(TAG, "mfThirdResult get failed, errCode =%d", mfThirdResult.getCode());
					continue;
				}
				MfThirdInternal mfThird = mfThirdResult.getData();
				mf.thirdId = mfThird.thirdId;
			}
		}

		ReturnData<List<Folder>> folderResult = DBManager.instance().getFolderDAO().getFolderList();
		if (!folderResult.isOK()) {
			LogUtil.e(TAG, "folder load failed, errCode = %d", folderResult.getCode());
			return result.setCode(folderResult.getCode());
		}
		List<Folder> folderList = folderResult.getData();

		Iterator<Folder> fIterator = folderList.iterator();
		while (fIterator.hasNext()) {
			Folder folder = fIterator.next();
		}

		ReturnData<List<InboxRule>> inboxRuleListResult = ServiceFactory.instance().getInboxRuleService().getInboxRuleListSync();
		if (!inboxRuleListResult.isOK()) {
			LogUtil.e(TAG, "inboxRuleListResult load failed, errCode = %d", inboxRuleListResult.getCode());
			return result.setCode(inboxRuleListResult.getCode());
		}

		for (Folder folder : folderList) {
			for (InboxRule inboxRule : inboxRuleListResult.getData()) {
				if (inboxRule.targetFolder.uid.equals(folder.uid)) {
					folder.inboxRule = inboxRule;
				}
			}
			// Here only type 1 folders are given order 0; type 2 folders keep their stored
			// orderNum.
			if (folder.folderType == 1L) {
				folder.orderNum = 0L;
			}
		}

		Iterator<Folder> fIterator2 = folderList.iterator();
		while (fIterator2.hasNext()) {
			Folder folder = fIterator2.next();
			List<Manifest> childList = ManifestUtil.getChildList(folder, mfList);
			if (!TxtUtil.isEmpty(childList)) {
				folder.setChildList(childList);
			}
		}

		resultList.addAll(folderList);
		resultList.addAll(mfList);

		// A single list in the order folders then manifests, with code 0 on success.
		return result.setCode(0).setData(resultList);
	}
	
	/**
	 * Collects the managerId of every unarchived manifest, duplicates included, and asks the
	 * server for those members. The server's list is returned as is and nothing is saved locally;
	 * with no manifests an empty id array is sent.
	 */
	private ReturnData<List<Member>> nLoadMfListManager() {
		ReturnData<List<Member>> result = new ReturnData<List<Member>>();

		ReturnData<List<Manifest>> getMfListResult = DBManager.instance().getMfDAO().getManifestList(CacheManager.instance().getUserId(), false);
		if (!getMfListResult.isOK()) {
			LogUtil.w(TAG, "getMfListResult failed, errCode =%d", getMfListResult.getCode());
			return result.setCode(getMfListResult.getCode());
		}

		List<Long> managerIds = new ArrayList<Long>();
		for (Manifest mf : getMfListResult.getData()) {
			managerIds.add(mf.getManagerId());
		}

		long[] managerIdsArray = StrUtil.collectionsToLongArray(managerIds);

		ReturnData<List<Member>> serverResult = MemberRestAPI.instance().requestMemberList(managerIdsArray);
		if (!serverResult.isOK()) {
			LogUtil.w(TAG, "requestMemberList failed, errCode =%d", serverResult.getCode());
			return result.setCode(serverResult.getCode());
		}

		return result.setCode(0).setData(serverResult.getData());
	}

	/**
	 * create mf
	 */
	private ReturnData<Manifest> nCreateMf(Manifest mf, long[] memberIds) {
		ReturnData<Manifest> result = new ReturnData<Manifest>();

		/**
		 * transform mf to mfInternal
		 */
		ManifestInternal mfInternal = new ManifestInternal(mf);
		mfInternal.internalId = DBUtil.genLocalInternalId();
		mfInternal.siteId = CacheManager.instance().getSiteId();
		mfInternal.creatorId = CacheManager.instance().getUserId();
		mfInternal.managerId = mfInternal.creatorId;
		mfInternal.isDeleted = false;
		mfInternal.isSystemDefault = false;
		mfInternal.isArchived = false;
		// isShared follows whether any memberIds were passed at all. For example, [creatorId]
		// alone still marks the manifest shared.
		mfInternal.isShared = !NumberUtil.isEmpty(memberIds);
		mfInternal.mfType = 1;
		mfInternal.action = 1;
		mfInternal.syncState = 1;
		mfInternal.createTime = DateUtil.getCurrentTimeMillis();
		mfInternal.updateTime = mfInternal.createTime;
		mfInternal.orderNum = mfInternal.createTime; // 新建清单时，排序号应该是当前时间
		mfInternal.completeCount = 0;

		ReturnData<ManifestInternal> mfResult = DBManager.instance().getMfDAO().save(mfInternal);
		if (!mfResult.isOK()) {
			return result.setCode(mfResult.getCode());
		}

		/**
		 * check memberIds
		 */
		if (memberIds == null || memberIds.length <= 0) {
			memberIds = new long[] {mfInternal.getManagerId()};
		}

		/**
		 * save mfMem
		 */
		ReturnData mfMemResult = DBManager.instance().getMfMemDAO().addMember(mfInternal.internalId, memberIds);
		// A failed member save is only logged. The manifest row stays saved, and the call still
		// reports the manifest save's code and data.
		if (!mfMemResult.isOK()) {
			LogUtil.w(TAG, "save mf member relation failed: %d", mfMemResult.getCode());
		}

		return result.setCode(mfResult.getCode()).setData(mfResult.getData());
	}

	/**
	 * create mf by third on server
	 */
	private ReturnData<Manifest> nCreateMfByThird(Manifest mf, long[] memberIds, long thirdId, long thirdType) {
		ReturnData<Manifest> result = new ReturnData<Manifest>();

		/**
		 * mf, mfThird, mfMem create on server
		 */
		ReturnData<MfThirdCreateResult> serverResult = TaskRestAPI.instance().requestMfThirdCreate(mf.mfName, mf.creatorId, memberIds, thirdId, thirdType);
		if (!serverResult.isOK()) {
			LogUtil.w(TAG, "create mf failed: %d", serverResult.getCode());
			return result.setCode(serverResult.getCode());
		}

		MfThirdCreateResult mfThirdCreateResult = serverResult.getData();

		/**
		 * save mf
		 */
		ReturnData<ManifestInternal> saveMfResult = DBManager.instance().getMfDAO().save(mfThirdCreateResult.manifestInternal);
		if (!saveMfResult.isOK()) {
			LogUtil.w(TAG, "save mf failed: %d", saveMfResult.getCode());
			return result.setCode(saveMfResult.getCode());
		}
		ManifestInternal manifestInternal = saveMfResult.getData();

		/**
		 * save mf member relation list
		 */
		ReturnData<MfMemInternal> saveMfMemListResult = DBManager.instance().getMfMemDAO().saveInternalList(mfThirdCreateResult.mfMemInternalList, false);
		if (!saveMfMemListResult.isOK()) {
			LogUtil.w(TAG, "save mf mem list failed: %d", saveMfMemListResult.getCode());
			return result.setCode(saveMfMemListResult.getCode());
		}

		/**
		 * save mf third relation
		 */
		ReturnData<MfThirdInternal> saveMfThirdResult = DBManager.instance().getMfThirdDAO().save(mfThirdCreateResult.mfThirdInternal);
		if (!saveMfThirdResult.isOK()) {
			LogUtil.w(TAG, "save mf third failed: %d", saveMfThirdResult.getCode());
			return result.setCode(saveMfThirdResult.getCode());
		}
		MfThirdInternal mfThirdInternal = saveMfThirdResult.getData();
		// 设置正确的thirdId
		manifestInternal.thirdId = mfThirdInternal.thirdId;

		// Only the data is set here; the code is whatever a new ReturnData starts with.
		return result.setData(manifestInternal);
	}

	/**
	 * create mf by third locally
	 */
	private ReturnData<Manifest> nCreateMfByThirdLocal(Manifest mf, long[] memberIds, long thirdId, long thirdType) {
		ReturnData<Manifest> result = new ReturnData<Manifest>();

		/**
		 * save mf
		 */
		ManifestInternal mfInternal = new ManifestInternal(mf);
		mfInternal.internalId = DBUtil.genLocalInternalId();
		mfInternal.siteId = CacheManager.instance().getSiteId();
		// Unlike nCreateMf, creatorId is kept from the passed manifest, and the manager is copied
		// from it rather than from the current user.
		mfInternal.managerId = mfInternal.creatorId;
		mfInternal.isDeleted = false;
		mfInternal.isSystemDefault = false;
		mfInternal.isArchived = false;
		mfInternal.isShared = !NumberUtil.isEmpty(memberIds);
		mfInternal.mfType = 3;
		mfInternal.thirdId = thirdId;
		mfInternal.relationType = 1;
		mfInternal.action = 1;
		mfInternal.syncState = 1;
		mfInternal.createTime = DateUtil.getCurrentTimeMillis();
		mfInternal.updateTime = mfInternal.createTime;
		mfInternal.orderNum = mfInternal.createTime; // 新建清单时，排序号应该是当前时间
		mfInternal.completeCount = 0;

		ReturnData<ManifestInternal> mfResult = DBManager.instance().getMfDAO().save(mfInternal);
		if (!mfResult.isOK()) {
			LogUtil.w(TAG, "save mf failed, errCode: %d", mfResult.getCode());
			return result.setCode(mfResult.getCode());
		}
		ManifestInternal manifestInternal = mfResult.getData();
		/**
		 * save member relation
		 */
		if (memberIds == null || memberIds.length <= 0) {
			memberIds = new long[] {manifestInternal.getManagerId()};
		}

		// The current user is appended when missing. For example, memberIds [5, 9] with user 7
		// becomes [5, 9, 7]; with user 9 the original array is used and memIdArray is left
		// unfilled.
		boolean isInMember = false;
		for (int i = 0; i < memberIds.length; i++) {
			if (CacheManager.instance().getUserId() == memberIds[i]) {
				isInMember = true;
				break;
			}
		}

		long[] memIdArray = new long[memberIds.length + 1];
		if (!isInMember) {
			for (int i = 0; i < memberIds.length; i++) {
				memIdArray[i] = memberIds[i];
			}
			memIdArray[memberIds.length] = CacheManager.instance().getUserId();
		}
		ReturnData mfMemResult = DBManager.instance().getMfMemDAO().addMember(mfInternal.internalId, isInMember ? memberIds : memIdArray);
		if (!mfMemResult.isOK()) {
			LogUtil.w(TAG, "save mf member relation failed, errCode: %d", mfMemResult.getCode());
			return result.setCode(mfMemResult.getCode());
		}

		/**
		 * update mf to conference manifest
		 */
		ReturnData<List<Folder>> folderListResult = DBManager.instance().getFolderDAO().getFolderList();
		if (!folderListResult.isOK()) {
			LogUtil.w(TAG, "query folder list failed: %d", folderListResult.getCode());
			return result.setCode(folderListResult.getCode());
		}

		String confFolderUid = null;
		for (Folder folder : folderListResult.getData()) {
			if (folder.folderType == 2L) {
				confFolderUid = folder.uid;
			}
		}

		if (confFolderUid == null) {
			LogUtil.w(TAG, "query folder conf failed");
			return result.setCode(-1);
		}

		ReturnData<FolderInternal> folderInternalResult = DBManager.instance().getFolderDAO().querySingle(confFolderUid);
		if (!folderInternalResult.isOK()) {
			LogUtil.w(TAG, "query folder failed: %d", folderInternalResult.getCode());
			return result.setCode(folderInternalResult.getCode());
		}
		ReturnData updateMfFolderSync = ServiceFactory.instance().getFolderService().updateMfFolderSync(mfInternal.uid, folderInternalResult.getData().internalId);
		if (!updateMfFolderSync.isOK()) {
			LogUtil.w(TAG, "update mf folder failed: %d", updateMfFolderSync.getCode());
			return result.setCode(updateMfFolderSync.getCode());
		}

		/**
		 * save new mf third
		 */
		MfThirdInternal internal = new MfThirdInternal();
		internal.internalId = DBUtil.genLocalInternalId();
		internal.mfId = manifestInternal.internalId;
		internal.thirdId = thirdId;
		internal.thirdType = thirdType;
		internal.isDeleted = false;
		internal.noSendMsg = 1;
		internal.updateTime = DateUtil.getCurrentTimeMillis();
		internal.action = 1;
		internal.syncState = 1;

		ReturnData<MfThirdInternal> mfThirdInternalResult = DBManager.instance().getMfThirdDAO().save(internal);
		if (!mfThirdInternalResult.isOK()) {
			LogUtil.w(TAG, "save new mf third failed: %s", mfThirdInternalResult.toString());
			return result.setCode(mfThirdInternalResult.getCode());
		}

		MfThirdInternal data = mfThirdInternalResult.getData();

		return result.setData(manifestInternal).setCode(0);
	}

	/**
	 * create mf by task uids on server
	 *
	 * @param mfName clear name
	 */
	private ReturnData<Manifest> nCreateMfByTasks(String mfName, long[] memberIds, String[] taskUids, boolean isCopyMem) {
		ReturnData<Manifest> result = new ReturnData<Manifest>();

		ReturnData<Map<String, Long>> idConvertResult = DBManager.instance().getTaskDAO().queryInternalIdByUid(taskUids);
		Map<String, Long> idsMap = null;
		if (idConvertResult.isOK()) {
			idsMap = idConvertResult.getData();
		} else {
			idsMap = new HashMap<String, Long>(0);
		}

		long[] ids = new long[idsMap.size()];
		int i = 0;
		for(String key : idsMap.keySet()){
			ids[i++] = idsMap.get(key);
		}

		ReturnData<ManifestInternal> serverResult = TaskRestAPI.instance().requestCreateMfByTasks(mfName, memberIds, ids, isCopyMem);
		if (!serverResult.isOK()) {
			LogUtil.w(TAG, "create mf failed: %d", serverResult.getCode());
			return result.setCode(serverResult.getCode());
		}

		// Only the manifest returned by the server is saved here; no member or task rows are
		// written by this method.
		ReturnData<ManifestInternal> saveMfResult = DBManager.instance().getMfDAO().save(serverResult.getData());
		if (!saveMfResult.isOK()) {
			LogUtil.w(TAG, "save mf failed: %d", saveMfResult.getCode());
			return result.setCode(saveMfResult.getCode());
		}

		return result.setData(saveMfResult.getData());
	}

	/**
	 * create mf in folder
	 */
	private ReturnData<Manifest> nCreateMfInFolder(Manifest mf, long[] memberIds, Folder folder) {
		ReturnData<Manifest> result = nCreateMf(mf, memberIds);
		if (!result.isOK()) {
			LogUtil.w(TAG, "create mf failed: %d", result.getCode());
		} else {
			ReturnData<FolderInternal> folderInternalResult = DBManager.instance().getFolderDAO().querySingle(folder.uid);
			if (!folderInternalResult.isOK()) {
				LogUtil.w(TAG, "query folder failed: %d", folderInternalResult.getCode());
				result = result.setCode(folderInternalResult.getCode());
			} else {
				ReturnData updateMfFolderSync = ServiceFactory.instance().getFolderService().updateMfFolderSync(result.getData().uid, folderInternalResult.getData().internalId);
				if (!updateMfFolderSync.isOK()) {
					LogUtil.w(TAG, "update mf folder failed: %d", updateMfFolderSync.getCode());
					result = result.setCode(updateMfFolderSync.getCode());
				}
			}
		}

		return result;
	}

	/**
	 * An empty uid returns code 11 with the uid as data. For mfType 3 a failed mf-third lookup
	 * stops before anything is deleted. The delete's own code is not checked; if removing the
	 * current user's membership (action type 14) fails, that code replaces it.
	 */
	private ReturnData nDeleteMf(String uid) {
		ReturnData result = new ReturnData();

		if (TextUtils.isEmpty(uid)) {
			LogUtil.w(TAG, "invalid param of uid null");
			return new ReturnData<>(11).setData(uid);
		}

		/**
		 * check mf third
		 */
		ReturnData<ManifestInternal> mfResult = DBManager.instance().getMfDAO().querySingle(uid);
		if (!mfResult.isOK()) {
			LogUtil.w(TAG, "query mf failed, mfUid:%s, errCode:%d", uid, mfResult.getCode());
			return result.setCode(mfResult.getCode());
		}
		ManifestInternal mfInternal = mfResult.getData();
		if (mfInternal.mfType == 3) {
			ReturnData<MfThirdInternal> mfThirdResult = DBManager.instance().getMfThirdDAO().getMfThirdByMfId(mfInternal.internalId);
			if (!mfThirdResult.isOK()) {
				LogUtil.w(TAG, "query mf third failed, mfId:%d, errCode:%d", mfInternal.internalId, mfThirdResult.getCode());
				return result.setCode(mfThirdResult.getCode());
			}
		}

		/**
		 * delete mf
		 */
		result = DBManager.instance().getMfDAO().delete(uid);

		/**
		 * delete current user from mf members
		 */
		ReturnData saveResult = DBManager.instance().getMfMemDAO().delMember(mfInternal.internalId, CacheManager.instance().getUserId(), 14);
		if (!saveResult.isOK()) {
			return result.setCode(saveResult.getCode());
		}

		return result;
	}

	/**
	 * can update property:
	 * 		name, isArchived, manager, task order by
	 */
	private ReturnData nUpdateMfProp(String mfUid, ContentValues values, UpdateReturnValue returnVal) {
		ReturnData<UpdateReturnValue> result = new ReturnData<UpdateReturnValue>();
		result.setData(returnVal);

		// An empty uid gives code 11, the code used in this class for invalid parameters.
		if (TextUtils.isEmpty(mfUid)) {
			LogUtil.w(TAG, "invalid param of uid[%s]", mfUid);
			result.setCode(11);
		} else {
			ReturnData updateResult = DBManager.instance().getMfDAO().update(mfUid, values);
			if (updateResult.isOK() && returnVal.action == 22) {
				// The cast holds because only transferMfManagement builds action 22, and it stores
				// a Long. A value of 0 or less skips the member step.
				Long executorId = (Long) returnVal.value;
				if (executorId != null && executorId > 0) {
					ReturnData<Long> idConvertResult = DBManager.instance().getMfDAO().queryInternalIdByUid(mfUid);
					if (!idConvertResult.isOK()) {
						LogUtil.w(TAG, "query mf internal id failed, uid = %s, errCode = %d", mfUid, idConvertResult.getCode());
						return result.setCode(idConvertResult.getCode());
					}
					long mfInternalId = idConvertResult.getData();

					ReturnData<Integer> addMemberResult = DBUtil.addMfMembers(mfInternalId, new long[] {executorId});
					if (!addMemberResult.isOK()) {
						LogUtil.w(TAG, "add member failed, mfId: %d, memberIds: %s, code: %d", mfInternalId, executorId, addMemberResult.getCode());
						return result.setCode(addMemberResult.getCode());
					}

					if (addMemberResult.getData() > 0) {
						UpdateReturnValue<long[]> addManagerUpdate = new UpdateReturnValue<long[]>((byte) 13, mfUid, new long[] {executorId});
						ReturnData<UpdateReturnValue<long[]>> addManagerUpdateResult = new ReturnData<UpdateReturnValue<long[]>>().setData(addManagerUpdate);
						ServiceFactory.instance().getMfListener().onMfMemAdd(-1, addManagerUpdateResult);
					}
				}
			}
			// On the non-transfer path, and on a successful transfer, the code is the manifest
			// update's, even when that update failed.
			result.setCode(updateResult.getCode());
		}

		return result;
	}

	/**
	 * Adds members locally and makes sure the manifest is marked shared. The UpdateReturnValue
	 * with action 13 and the given ids is attached before any check, so even a failed call tells
	 * the listener which ids were meant.
	 */
	private ReturnData<UpdateReturnValue<long[]>> nAddMember(String mfUid, long[] memberIds) {
		byte action = 13;
		UpdateReturnValue<long[]> returnVal = new UpdateReturnValue<long[]>(action, mfUid, memberIds);
		ReturnData<UpdateReturnValue<long[]>> result = new ReturnData<UpdateReturnValue<long[]>>().setData(returnVal);

		/**
		 * check param
		 */
		if (TextUtils.isEmpty(mfUid) || memberIds == null || memberIds.length <= 0) {
			LogUtil.w(TAG, "invalid param of mfId = %s, memberIds = %s", mfUid, StrUtil.longArrayToStr(memberIds));
			return result.setCode(11);
		}

		ReturnData<Long> idConvertResult = DBManager.instance().getMfDAO().queryInternalIdByUid(mfUid);
		if (!idConvertResult.isOK()) {
			LogUtil.w(TAG, "query mf internal id failed, uid = %s, errCode = %d", mfUid, idConvertResult.getCode());
			return result.setCode(idConvertResult.getCode());
		}
		long mfInternalId = idConvertResult.getData();

		/**
		 * save mf member relation
		 */
		ReturnData saveResult = DBManager.instance().getMfMemDAO().addMember(mfInternalId, memberIds);
		if (!saveResult.isOK()) {
			return result.setCode(saveResult.getCode());
		}

		/**
		 * check & update mf.shared property
		 */

		ReturnData<ManifestInternal> mfQueryResult = DBManager.instance().getMfDAO().querySingle(mfUid);
		if (mfQueryResult.isOK()) {
			ManifestInternal mf = mfQueryResult.getData();
			// When the flag changes, notifyMfUpdate reloads the manifest and calls onMfUpdate with
			// call id -1.
			if (!mf.isShared) {
				ContentValues values = new ContentValues();
				values.put("is_shared", true);

				ReturnData updateMfResult = DBManager.instance().getMfDAO().update(mfUid, values, false);
				if (updateMfResult.isOK()) {
					// notify listener of mf update
					notifyMfUpdate(mfUid);
				} else {
					LogUtil.w(TAG, "update mf.isShared property failed: %d", updateMfResult.getCode());
				}
			}
		} else {
			LogUtil.w(TAG, "query mf failed, can't check mf.isShared property: %d", mfQueryResult.getCode());
		}

		// is_shared is written true once more, this time without a listener notification; a
		// failure is only logged.
		ContentValues values = new ContentValues();
		values.put("is_shared", true);

		ReturnData updateResult = DBManager.instance().getMfDAO().update(mfUid, values, false);
		if (!updateResult.isOK()) {
			LogUtil.w(TAG, "update shared prop of mf failed: %d", updateResult.getCode());
		}

		return result.setCode(0);
	}

	/**
	 * Removes one member with actionType 14 for removal or 17 for quitting, then clears the shared
	 * flag if fewer than two members remain. Finally it cleans the removed member's task and
	 * attention relations in the manifest. Those two cleanup calls are not checked.
	 */
	private ReturnData<MfMemRelation> nDelMember(String mfUid, long memberId, int actionType) {
		ReturnData<MfMemRelation> result = new ReturnData<MfMemRelation>();

		/**
		 * check param
		 */
		if (TextUtils.isEmpty(mfUid) || memberId <= 0) {
			LogUtil.w(TAG, "invalid param of mfId = %s, memberId = %d", mfUid, memberId);
			return result.setCode(11);
		}

		ReturnData<Long> idConvertResult = DBManager.instance().getMfDAO().queryInternalIdByUid(mfUid);
		if (!idConvertResult.isOK()) {
			LogUtil.w(TAG, "query mf internal id failed, uid = %s, errCode = %d", mfUid, idConvertResult.getCode());
			return result.setCode(idConvertResult.getCode());
		}
		long mfInternalId = idConvertResult.getData();

		ReturnData saveResult = DBManager.instance().getMfMemDAO().delMember(mfInternalId, memberId, actionType);
		if (!saveResult.isOK()) {
			return result.setCode(saveResult.getCode());
		}

		ReturnData<long[]> memberQueryResult = DBManager.instance().getMfMemDAO().queryMfMemberIds(mfInternalId);
		if (memberQueryResult.isOK()) {
			long[] memberIds = memberQueryResult.getData();
			// Example: members [3, 8] and removing 8 leaves [3]. Length 1 is below 2, so is_shared
			// becomes false and the listener is told.
			if (memberIds == null || memberIds.length < 2) {
				ContentValues values = new ContentValues();
				values.put("is_shared", false);

				ReturnData updateMfResult = DBManager.instance().getMfDAO().update(mfUid, values, false);
				if (updateMfResult.isOK()) {
					// notify listener of mf update
					notifyMfUpdate(mfUid);
				} else {
					LogUtil.w(TAG, "update mf.isShared property failed: %d", updateMfResult.getCode());
				}
			}
		} else {
			LogUtil.w(TAG, "query mf memberIds failed, can't check mf.isShared property: %d", memberQueryResult.getCode());
		}

		/**
		 * clean task & attention relations of the removed member
		 */
		DBManager.instance().getTaskDAO().onMemberQuitMf(mfInternalId, memberId);
		DBManager.instance().getAttenDAO().onMemberQuitMf(mfInternalId, memberId);
		// The relation returned tells the listener which manifest uid and member id were removed.
		MfMemRelation mfMem = new MfMemRelation(mfUid, memberId);

		return result.setCode(saveResult.getCode()).setData(mfMem);
	}

	/**
	 * Reloads through nQueryMf so the listener gets the manifest merged with the current user's
	 * personal fields. Its callers run inside doInBackground, so onMfUpdate is called on the
	 * worker thread, unlike the onPostExecute callbacks.
	 */
	private void notifyMfUpdate(String mfUid) {
		ReturnData<Manifest> queryResult = nQueryMf(mfUid);
		if (!queryResult.isOK()) {
			LogUtil.i(TAG, "query mf by uid[%s] failed: %d", mfUid, queryResult.getCode());
		} else {
			mListener.onMfUpdate(-1, new ReturnData<Manifest>(0, queryResult.getData()));
		}
	}

	/**
	 * getMemberList returns two data slots: index 0 holds members found locally and index 1 the
	 * ids with no local user record. Example: ids [1, 2, 3] with 3 uncached gives members 1 and 2
	 * plus [3]. Member 3 is then requested from the server, saved through UserDAO and appended.
	 */
	private ReturnData<List<Member>> nQueryMfMembers(String mfUid) {
		ReturnData<List<Member>> result = new ReturnData<List<Member>>();

		/**
		 * check param
		 */
		if (TextUtils.isEmpty(mfUid)) {
			LogUtil.w(TAG, "invalid param of mfId = %s", mfUid);
			return result.setCode(11);
		}

		ReturnData<Long> idConvertResult = DBManager .instance().getMfDAO().queryInternalIdByUid(mfUid);
		if (!idConvertResult.isOK()) {
			LogUtil.w(TAG, "query mf internal id failed, uid = %s, errCode = %d", mfUid, idConvertResult.getCode());
			return result.setCode(idConvertResult.getCode());
		}
		long mfInternalId = idConvertResult.getData();
		LogUtil.i(TAG, "query mfInternalId = %d by mfUid = %s", mfInternalId, mfUid);

		ReturnData<List> localResult = DBManager.instance().getMfMemDAO().getMemberList(mfInternalId);
		if (!localResult.isOK()) {
			return result.setCode(localResult.getCode());
		}
		List<Member> localMembers = localResult.getData(0);

		List<Long> notExistIdList = localResult.getData(1);

		// member info full from local cache, return here.
		if (notExistIdList.isEmpty()) {
			return result.setCode(0).setData(localMembers);
		}

		// not exist in local cache, deserve to pull from server.
		long[] notExistIdArray = StrUtil.collectionsToLongArray(notExistIdList);

		ReturnData<List<Member>> serverResult = MemberRestAPI.instance().requestMemberList(notExistIdArray);
		// A failed or empty server reply still returns code 0 with only the local members, so the
		// list can be shorter than the member ids.
		if (!serverResult.isOK()) {
			LogUtil.w(TAG, "get member from server failed: %d", serverResult.getCode());
			return result.setCode(0).setData(localMembers);
		}

		List<Member> serverMembers = serverResult.getData();
		if (serverMembers.isEmpty()) {
			LogUtil.w(TAG, "not found member for memberIds: %s", StrUtil.longArrayToStr(notExistIdArray));
			return result.setCode(0).setData(localMembers);
		}

		// save to local cache
		DBManager.instance().getUserDAO().saveMemberList(serverMembers);

		// combine two kinds of Member
		localMembers.addAll(serverMembers);

		return result.setCode(0).setData(localMembers);
	}

	/**
	 * can update mine property:
	 * 		folder, isDisturb, orderNum, newFlag
	 */
	private ReturnData<UpdateReturnValue> nUpdateMfPersonProperty(String mfUid, ContentValues values, UpdateReturnValue returnVal) {
		ReturnData<UpdateReturnValue> result = new ReturnData<UpdateReturnValue>();

		/**
		 * check param
		 */
		result.setData(returnVal);
		if (TextUtils.isEmpty(mfUid)) {
			LogUtil.w(TAG, "invalid param of mfId = %s", mfUid);
			return result.setCode(11);
		}

		ReturnData<Long> idConvertResult = DBManager.instance().getMfDAO().queryInternalIdByUid(mfUid);
		if (!idConvertResult.isOK()) {
			LogUtil.w(TAG, "query mf internal id failed, uid = %s, errCode = %d", mfUid, idConvertResult.getCode());
			return result.setCode(idConvertResult.getCode());
		}
		long mfInternalId = idConvertResult.getData();

		long memberId = CacheManager.instance().getUserId();

		// deal the folderUid to folderInternalId
		if (returnVal.action == 6) {
			String folderUid = (String) returnVal.value;
			long folderInternalId = 0;
			if (!TextUtils.isEmpty(folderUid)) {
				ReturnData<Long> folderIdResult = DBManager.instance().getFolderDAO().queryInternalIdByUid(folderUid);
				if (!folderIdResult.isOK()) {
					LogUtil.w(TAG, "query folder internal id failed, uid = %s, errCode = %d", folderUid, folderIdResult.getCode());
					return result.setCode(folderIdResult.getCode());
				}
				folderInternalId = folderIdResult.getData();
			}
			values.put("folder_id", folderInternalId);
		}

		/**
		 * update property by mf id and member id
		 */
		ReturnData updateResult = DBManager.instance().getMfMemDAO().updateMfPersonalProperty(mfInternalId, memberId, values);

		return result.setCode(updateResult.getCode());
	}

	/**
	 * Reorders a folder's manifests for the current user while keeping the same set of order
	 * numbers. It reads them in the default order, sorts by sortType and gives out the numbers
	 * again by position, so no new numbers are created.
	 */
	private ReturnData<List<Manifest>> nUpdateFolderMfOrder(String folderUid, int sortType) {
		ReturnData<List<Manifest>> result = new ReturnData<List<Manifest>>();

		/**
		 * check param
		 */
		if (TextUtils.isEmpty(folderUid)) {
			LogUtil.w(TAG, "invalid param of folderUid");
			return result.setCode(11);
		}

		ReturnData<Long> folderIdResult = DBManager.instance().getFolderDAO().queryInternalIdByUid(folderUid);
		if (!folderIdResult.isOK()) {
			LogUtil.w(TAG, "query folder id failed, uid = %s, errCode = %d", folderUid, folderIdResult.getCode());
			return result.setCode(folderIdResult.getCode());
		}
		long folderId = folderIdResult.getData();

		/**
		 * load folder mf
		 */
		ReturnData<List<Manifest>> mfListResult = DBManager.instance().getMfDAO().getManifestListByFolder(CacheManager.instance().getUserId(), folderId);
		if (!mfListResult.isOK()) {
			LogUtil.w(TAG, "query folder mf internal failed, id = %d, errCode = %d", folderId, mfListResult.getCode());
			return result.setCode(mfListResult.getCode());
		}
		List<Manifest> mfList = mfListResult.getData();

		/**
		 * get orderNum list from cache, sort mf by sort type, adapter to order num list
		 */
		Collections.sort(mfList, new FolderMfComparator(FolderMfComparator.ORDER_BY_DEFAULT)); // 先按固定排序取得原有的orderNum列表
		// Example: if the default order is A, B, C with orderNum 30, 20, 10 and sortType orders
		// them C, A, B, then C gets 30, A 20 and B 10.
		long[] orderNumArray = new long[mfList.size()];
		int i = 0;
		for (Manifest mfInternal : mfList) {
			orderNumArray[i++] = mfInternal.orderNum;
		}
		Collections.sort(mfList, new FolderMfComparator(sortType));
		i = 0;
		for (Manifest mf : mfList) {
			mf.orderNum = orderNumArray[i++];
			ContentValues values = new ContentValues();
			values.put("order_num", mf.orderNum);
			// Uses action type 12, the same as updateMfOrderNum. The first failed write stops the
			// loop; earlier rows stay written and the list is left partly renumbered.
			values.put("action_type", (byte) 12);

			ReturnData updateResult = DBManager.instance().getMfMemDAO().updateMfPersonalProperty(((ManifestInternal) mf).internalId, CacheManager.instance().getUserId(), values);
			if (!updateResult.isOK()) {
				LogUtil.w(TAG, "update mf order failed, id = %d, errCode = %d", ((ManifestInternal) mf).internalId, updateResult.getCode());
				return result.setCode(updateResult.getCode());
			}
		}

		return result.setData(mfList).setCode(0);
	}

	/**
	 * Loads one manifest by internal id given as a string or by uid, filled with the current
	 * user's folder, order, disturb and new-flag values. If the current user's member relation
	 * cannot be read, the whole query fails; a failed mf-third lookup is only logged.
	 */
	private ReturnData<Manifest> nQueryMf(String mfUid) {
		ReturnData<Manifest> result = new ReturnData<Manifest>();

		/**
		 * check param
		 */
		if (TextUtils.isEmpty(mfUid)) {
			LogUtil.w(TAG, "invalid param of mfId = %s", mfUid);
			return result.setCode(11);
		}

		/**
		 * mf query
		 */
		ReturnData<ManifestInternal> queryResult;
		// SyncUtil.isInternalId decides whether the string is a numeric internal id; stringToLong
		// falls back to 0 if it cannot be parsed.
		if (SyncUtil.isInternalId(mfUid)) {
			queryResult = DBManager.instance().getMfDAO().querySingle(StrUtil.stringToLong(mfUid, 0L));
		} else {
			queryResult = DBManager.instance().getMfDAO().querySingle(mfUid);
		}
		if (!queryResult.isOK()) {
			LogUtil.w(TAG, "query manifest internal failed: %d, mfId: %s", queryResult.getCode(), mfUid);
			return result.setCode(queryResult.getCode());
		}
		ManifestInternal mf = queryResult.getData();

		if (mf.mfType == 3) {
			ReturnData<MfThirdInternal> mfThirdResult = DBManager.instance().getMfThirdDAO().getMfThirdByMfId(mf.internalId);
			if (!mfThirdResult.isOK()) {
				LogUtil.w(TAG, "mfThirdResult get failed, errCode =%d", mfThirdResult.getCode());
			} else {
				MfThirdInternal mfThirdInternal = mfThirdResult.getData();
				mf.thirdId = mfThirdInternal.thirdId;
			}
		}

		/**
		 * mf mem query
		 */
		ReturnData<MfMemInternal> mfMemResult = DBManager.instance().getMfMemDAO().querySingle(mf.internalId, CacheManager.instance().getUserId());
		if (!mfMemResult.isOK()) {
			LogUtil.w(TAG, "query mfMem internal failed: %d", mfMemResult.getCode());
			return result.setCode(mfMemResult.getCode());
		}
		MfMemInternal mfMem = mfMemResult.getData();
		mf.folderUid = mfMem.folderUid;
		mf.orderNum = mfMem.orderNum;
		mf.isNotDisturb = mfMem.isDisturb;
		mf.isNewFlag = mfMem.isNewFlag;

		return result.setCode(0).setData(mf);
	}

	private ReturnData<Boolean> nCanShowConf(long thirdId) {
		// The code is always 0; false covers both "not a member" and "no member list available".
		return new ReturnData<>(0, checkUserInConf(thirdId));
	}

	// whether the current user is a member of the conference
	private boolean checkUserInConf(long thirdId) {
		// A null array from TaskListenerAPI gives false; otherwise the ids are scanned for the
		// current user's id.
		long[] userIds;
		userIds = TaskListenerAPI.instance().getConfMem(thirdId);
		if (userIds != null) {
			for (int i = 0; i < userIds.length; i++) {
				if(userIds[i] == CacheManager.instance().getUserId()){
					return true;
				}
			}

			return false;
		}
		return false;
	}
	
	/**
	 * One-shot worker for a single call. callId and action are fixed at construction;
	 * doInBackground runs on the executor thread and onPostExecute on the main thread, so every
	 * callback it makes reaches the listener on the main thread.
	 */
	private class ManifestTask extends AsyncTask<Object, Void, ReturnData> {

		private int callId;
		private int action;

		public ManifestTask(int callId, int action) {
			this.callId = callId;
			this.action = action;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected ReturnData doInBackground(Object... params) {
			// Any action with no case keeps this -1 result.
			ReturnData rs = new ReturnData(-1);
			switch (action) {
				case ACTION_MFMEM_ADD:
					rs = nAddMember((String)params[0], (long[])params[1]);
					break;
				case ACTION_LOAD_MAIN_LIST:
					rs = nLoadMainList();
					break;
				case ACTION_MF_QUERY:
					rs = nQueryMf((String)params[0]);
					break;
				case ACTION_MF_CREATE:
					rs = nCreateMf((Manifest)params[0], (long[])params[1]);
					break;
				case ACTION_MF_CREATE_BY_THIRD:
					// Each cast must match the order and boxed types the public method packed. A
					// mismatch throws ClassCastException in the background, and the listener is
					// not called.
					rs = nCreateMfByThird((Manifest)params[0], (long[])params[1], (Long)params[2], (Long)params[3]);
					break;
				case ACTION_MF_CREATE_BY_TASKS:
					rs = nCreateMfByTasks((String)params[0], (long[])params[1], (String[])params[2], (Boolean)params[3]);
					break;
				case ACTION_MF_CREATE_IN_FOLDER:
					rs = nCreateMfInFolder((Manifest)params[0], (long[])params[1], (Folder)params[2]);
					break;
				case ACTION_MF_DELETE:
					rs = nDeleteMf((String)params[0]);
					break;
				case ACTION_QUERY_MF_LIST:
					rs = nQueryMfList();
					break;
				case ACTION_LOAD_MF_LIST_MANAGER:
					rs = nLoadMfListManager();
					break;
				case ACTION_MF_UPDATE_NAME:
				case ACTION_MF_UPDATE_ARCHIVED:
				case ACTION_MF_TRANSFER_MANAGEMENT:
				case ACTION_MF_UP_TASK_ORDERBY:
					rs = nUpdateMfProp((String)params[0], (ContentValues)params[1], (UpdateReturnValue)params[2]);
					break;
				case ACTION_MF_UPDATE_FOLDER:
				case ACTION_MF_UPDATE_DISTURB:
				case ACTION_MF_UPDATE_ORDER:
				case ACTION_MF_UPDATE_NEW_FLAG:
					rs = nUpdateMfPersonProperty((String)params[0], (ContentValues)params[1], (UpdateReturnValue)params[2]);
					break;
				case ACTION_MFMEM_DEL:
					// Both member actions share nDelMember. The action type passed on, 14 for
					// removal and 17 for quitting, is what the member DAO records.
					rs = nDelMember((String)params[0], (Long)params[1], 14);
					break;
				case ACTION_MFMEM_QUIT:
					rs = nDelMember((String)params[0], (Long)params[1], 17);
					break;
				case ACTION_QUERY_MF_MEMBERS:
					rs = nQueryMfMembers((String)params[0]);
					break;
				case ACTION_FOLDER_MF_UPDATE_ORDER:
					// sortType arrives as Integer and is unboxed here.
					rs = nUpdateFolderMfOrder((String)params[0], (Integer)params[1]);
					break;
				case ACTION_CAN_SHOW_CONF:
					rs = nCanShowConf((Long) params[0]);
					break;
			}
			return rs;
		}
		
		@Override
		protected void onPostExecute(ReturnData rs) {
			// The listener is chosen by the same action code as the background work, and the rs
			// passed on is whatever doInBackground returned, including error codes.
			switch (action) {
				case ACTION_MFMEM_ADD:
					mListener.onMfMemAdd(callId, rs);
					break;
				case ACTION_LOAD_MAIN_LIST:
					mListener.onMainListLoad(callId, rs);
					break;
				case ACTION_MF_QUERY:
					mListener.onManifestLoad(callId, rs);
					break;
				case ACTION_MF_CREATE:
				case ACTION_MF_CREATE_BY_THIRD:
				case ACTION_MF_CREATE_BY_TASKS:
				case ACTION_MF_CREATE_IN_FOLDER:
					mListener.onManifestCreate(callId, rs);
					break;
				case ACTION_MF_DELETE:
					mListener.onManifestDelete(callId, rs);
					break;
				case ACTION_QUERY_MF_LIST:
					mListener.onMfListLoad(callId, rs);
					break;
				case ACTION_LOAD_MF_LIST_MANAGER:
					mListener.onManifestListManagerLoad(callId, rs);
					break;
				case ACTION_MF_UPDATE_NAME:
				case ACTION_MF_UPDATE_ARCHIVED:
				case ACTION_MF_TRANSFER_MANAGEMENT:
				case ACTION_MF_UP_TASK_ORDERBY:
					mListener.onMfPropUpdate(callId, rs);
					break;
				case ACTION_MF_UPDATE_FOLDER:
					mListener.onMfUpdateFolder(callId, rs);
					break;
				case ACTION_MF_UPDATE_ORDER:
					mListener.onMfUpdateOrder(callId, rs);
					break;
				case ACTION_MF_UPDATE_NEW_FLAG:
					// The new flag shares onMfPropUpdate with the manifest-wide property updates.
					mListener.onMfPropUpdate(callId, rs);
					break;
				case ACTION_MF_UPDATE_DISTURB:
					mListener.onMfUpdateDisturb(callId, rs);
					break;
				case ACTION_MFMEM_DEL:
					mListener.onMfMemDel(callId, rs);
					break;
				case ACTION_MFMEM_QUIT:
					mListener.onMfMemQuit(callId, rs);
					break;
				case ACTION_QUERY_MF_MEMBERS:
					mListener.onMFMembersLoad(callId, rs);
					break;
				case ACTION_FOLDER_MF_UPDATE_ORDER:
					mListener.onFolderManifestOrderUpdate(callId, rs);
					break;
				case ACTION_CAN_SHOW_CONF:
					mListener.onCanShowConf(callId, rs);
					break;
			}
			super.onPostExecute(rs);
		}
	}
}
