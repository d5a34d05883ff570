/*
 * Pulls task data from the server one data type at a time and stores it locally.
 * syncDataFromServer optionally resets each type's stored last sync time, then doSyncFromServer
 * walks the types in order and calls doSync for each. doSync pages through requestSyncFromServer
 * in pages of 200, keyed by an update-time cursor. Each page is saved through the type's DAO and
 * raises per-page events. After the last page the server timestamp is stored and a completion
 * event is raised. Responses are turned into entity lists by parseJsonData through Jackson.
 */
package com.sellelor.tasksdk.core.service.impl;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellelor.base.local.PreferenceMgr;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.SystemInit;
import com.sellelor.tasksdk.common.config.ServerConfig;
import com.sellelor.tasksdk.common.constants.Constants;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.conn.ConnectionProxy;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.internal.Internal;
import com.sellelor.tasksdk.core.entity.internal.MfMemInternal;
import com.sellelor.tasksdk.core.entity.internal.MfThirdInternal;
import com.sellelor.tasksdk.net.UCJSONRequest;
import com.sellelor.tasksdk.net.UCRequest;
import com.sellelor.tasksdk.util.HttpUtil;
import com.sellelor.tasksdk.util.JacksonUtil;
import com.sellelor.tasksdk.util.SyncUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@NBSInstrumented
public class SyncDownService {
    private static final String TAG = SyncDownService.class.getSimpleName();
    /**
     * Data types a full pull covers, in the order they are requested; each byte is also the key of
     * that type's stored last sync time.
     */
    private static final byte[] SYNC_ORDER = Constants.SYNC_ORDER;

    private SyncDownService() {
    }

    /**
     * Holder idiom: the single instance is built when the holder class is first loaded, on the
     * first instance() call, and JVM class initialization guarantees it is created once.
     */
    private static class InstanceHolder {
        private static SyncDownService instance = new SyncDownService();
    }

    protected static SyncDownService instance() {
        return InstanceHolder.instance;
    }

    /**
     * 从服务器拉取任务相关的数据
     */
    protected ReturnData<Integer> syncDataFromServer() {
        // A stored time of 0 makes doSync treat every type as a first sync, starting its cursor
        // from 0, so the whole data set is pulled again.
        if (SystemInit.needReInitData()) {        // 需要重新初始化数据时清空各类别的同步时间
            LogUtil.i(TAG, "need reinit data, clear syncTime for all datatype");
            PreferenceMgr userPref = CacheManager.instance().getUserPref();
            for (byte dataType : SYNC_ORDER) {
                SyncUtil.setLastSyncTime(userPref, dataType, 0);
            }
        }

        LogUtil.i(TAG, "start sync data from server");
        return doSyncFromServer(SYNC_ORDER);
    }

    /**
     * 按照指定的顺序拉取服务器数据
     */
    protected ReturnData<Integer> doSyncFromServer(byte[] syncTypes) {
        // An empty or null list returns code 11 without any request.
        if (syncTypes == null || syncTypes.length <= 0) {
            LogUtil.w(TAG, "invalid param of syncTypes empty");
            return new ReturnData<>(11);
        }

        LogUtil.i(TAG, "start sync data from server:%s", StrUtil.bytesToHexString(syncTypes));
        long startTime = DateUtil.getCurrentTimeMillis();
        int totalCount = 0;
        // A failed type is only logged and the loop goes on, so one type's failure does not stop
        // later types; only successful results add their data to the total.
        for (byte dataType : syncTypes) {
            ReturnData<Integer> result = doSync(dataType);
            if (!result.isOK()) {
                LogUtil.w(TAG, "msgType of %d sync failed", dataType);
            } else {
                totalCount += result.getData();
            }
        }
        LogUtil.i(TAG, "sync data from server success, use time: %d ms", (DateUtil.getCurrentTimeMillis() - startTime));

        // The overall code is 0 even when some types failed; per-type failures show only in the
        // log.
        return new ReturnData<>(0, totalCount);
    }

    /**
     * 同步指定类别的数据
     *
     * @param dataType 待拉取的数据类别
     */
    public ReturnData<Integer> doSync(byte dataType) {
        PreferenceMgr pMgr = CacheManager.instance().getUserPref();
        // The stored last sync time is the first cursor; 0 or less marks a first sync, which is
        // passed to the server on every page of this run.
        long startTime = SyncUtil.getLastSyncTime(pMgr, dataType);
        boolean isFirstSync = startTime <= 0;
        int totalCount = 0;
        int page = 0;
        while (true) {
            page++;
            // can_reset_sync_time is set only on page 1, while later pages continue from the
            // cursor taken from the previous page's last item.
            ReturnData<List> result = requestSyncFromServer(dataType, startTime, 200, (page == 1), isFirstSync);
            if (!result.isOK()) {//同步出错，把错误信息透传给调用方
                // On any request or parse error the loop stops without storing a new sync time, so
                // the next run restarts from the old stored time; pages already saved stay in the
                // database.
                return new ReturnData<>(result.getCode(), 0);
            }

            List dataList = result.getData();
            long thisSyncTime = result.getTimestamp();
            int curPageSize = dataList.size();
            if (curPageSize > 0) {
                // Pages are saved before events fire, so listeners see the new rows.
                ReturnData localResult = DBManager.instance().getSyncDAO(dataType).saveInternalList(dataList, true);
                if (!localResult.isOK()) {            // 本地存入同步的数据失败
                    return new ReturnData<>(localResult.getCode(), 0);
                }
		
                //处理同步事件（单个类别可能触发）
                processSyncDownSingleEvent(dataType, dataList);
	
                totalCount += curPageSize;
                // The cursor moves to the update time of the page's last item; items that are not
                // Internal reset it to 0.
                Object lastItem = dataList.get(curPageSize - 1);
                if (lastItem instanceof Internal) {
                    startTime = ((Internal) lastItem).getUpdateTime();
                } else {
                    startTime = 0;
                }
            }

            // A page shorter than 200 ends the loop. For example, 450 new items give pages of 200,
            // 200 and 50, so three requests and totalCount 450. If exactly 200 items exist, a
            // fourth empty page ends it. The server timestamp, not the cursor, becomes the stored
            // sync time, and only when positive.
            if (curPageSize < 200) {
                if (thisSyncTime > 0) {
                    SyncUtil.setLastSyncTime(pMgr, dataType, thisSyncTime);
                }
                break;
            }
        }
	
        //处理同步完成事件
        processSyncDownEvent(dataType, totalCount);
	
        LogUtil.i(TAG, "msgType of %d sync success: %d", dataType, totalCount);
        // The count and data type are returned as multi-data.
        return new ReturnData<Integer>(0).setMultiData(new Integer[]{totalCount,(int)dataType});
    }

    private ReturnData<List> requestSyncFromServer(byte dataType, long lastSyncTime, int pageCount,
                                                       boolean canResetSyncTime, boolean isFirstSync) {
        // The request body carries the cursor, page size, type and the two flags as 1 or 0.
        JSONObject params = new JSONObject();
        try {
            params.put("start_time", lastSyncTime);
            params.put("count", pageCount);
            params.put("data_type", dataType);
            params.put("can_reset_sync_time", canResetSyncTime ? 1 : 0);
            params.put("is_first_sync", isFirstSync ? 1 : 0);
        } catch (Exception e) {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<>(11);
        }

        String requestUrl = ServerConfig.getTaskUrl("/mf/sync");
        Map<String, String> headerList = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(requestUrl, params, headerList);

        JSONObject response = ConnectionProxy.instance().sendCommonRequest(request);
        ReturnData<List> result = new ReturnData<>();
        try {
            // Missing fields or a failed parse throw, and any exception becomes code 174 with the
            // exception message.
            result.setCode(response.getInt("code"));
            result.setMessage(response.optString("msg"));
            result.setRequestId(response.optString("request_id"));
            result.setTimestamp(response.optLong("timestamp"));

            if (result.isOK()) {
                JSONObject dataObject = response.getJSONObject("data");
                // The list is parsed with the data type the server returned, not the one
                // requested.
                int returnDataType = dataObject.getInt("data_type");
                JSONArray dataList = dataObject.getJSONArray("data_list");
                List list = parseJsonData(returnDataType, dataList);
                result.setData(list);
                LogUtil.i(TAG, "sync from server result, size: %d", list.size());
            } else {
                LogUtil.w(TAG, "sync from server failed, errCode = %d", result.getCode());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "response parse exception: ", e);
            result.setCode(174).setMessage(e.getMessage());
        }

        return result;
    }

    private List parseJsonData(int dataType, JSONArray array) throws IOException {
        List list;
        // An empty or null array gives an empty list, which ends doSync's paging.
        if (array == null || array.length() <= 0) {
            LogUtil.i(TAG, "invalid param of array empty");
            list = new ArrayList();
            return list;
        }

        // A type with no mapped class also yields an empty list instead of an error.
        Class clz = SyncUtil.getClassByDataType(dataType);
        if (clz == null) {
            LogUtil.w(TAG, "not found class by msgType:%d", dataType);
            list = new ArrayList();
            return list;
        }

        ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
        JavaType jtype = mapper.getTypeFactory().constructParametricType(List.class, clz);
        // The array is turned back into JSON text and read by Jackson as a list of the mapped
        // class.
        list = mapper.readValue(NBSJSONArrayInstrumentation.toString(array), jtype);

        return list;
    }
    
    /**
     * 同步完成，处理事件，通知回调
     */
    private void processSyncDownEvent(byte dataType, int totalCount) {
        // Completion events fire only when at least one item arrived: type 4 starts a member sync,
        // type 20 tells the listener to refresh.
        if (totalCount > 0) {
	    if (dataType == 4) {
		ServiceFactory.instance().getMemberService().syncMembers();
	    }
	    
	    if (dataType == 20) {
	    	ServiceFactory.instance().getMfThirdListener().onMfThirdRefresh(-1, new ReturnData<>(0));
	    }
	}
    }
    
    /**
     * 单个同步数据类型处理事件
     */
    private void processSyncDownSingleEvent(byte dataType, List list){
	if(list == null || list.isEmpty()) {
		return;
	}
	
	//成员同步
	if(dataType == 4){
		// For type 4 the page items are read as member records.
		for(MfMemInternal mfMemInternal : (List<MfMemInternal>)list){
			// Matching entries are those for the current user or with action 13 or 14. A refresh
			// fires once per matching entry. An entry whose third record lookup is empty or
			// fails is skipped, and later entries are still examined.
			if(mfMemInternal.memberId == CacheManager.instance().getUserId()
					|| mfMemInternal.action == 13 || mfMemInternal.action == 14){
				ReturnData<MfThirdInternal> mfThirdReturnData = DBManager.instance().getMfThirdDAO().getMfThirdByMfId(mfMemInternal.internalMfId);
				if(mfThirdReturnData.isEmpty() || !mfThirdReturnData.isOK()){
					continue;
				}
				ServiceFactory.instance().getMfThirdListener().onMfThirdRefresh(-1, new ReturnData<>(0));
			}
		}
	}
    }
}
