/*
 * Pushes locally pending notifications to the server and applies the per-message results.
 * syncDataToServer loops until nothing is left, sending batches of up to 10. Uids delivered
 * through the message queue come first. After them come database rows that are not yet synced,
 * paged by update time. syncData places each batch in the in-memory sending queue, posts it, and
 * hands the response to the success and failure handlers. Those handlers find each message again
 * by its old data id, first in that queue and then in the database. Listeners are told of every
 * outcome, and the queue is cleared after each batch.
 */
package com.sellelor.tasksdk.core.service.impl;

import android.content.ContentValues;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.config.ServerConfig;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.conn.ConnectionProxy;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.data.NotifyDAO;
import com.sellelor.tasksdk.core.entity.content.FileContent;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.core.entity.internal.SyncMsgResponse;
import com.sellelor.tasksdk.net.UCJSONRequest;
import com.sellelor.tasksdk.net.UCRequest;
import com.sellelor.tasksdk.util.HttpUtil;
import com.sellelor.tasksdk.util.JacksonUtil;
import com.sellelor.tasksdk.util.SyncUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncMsgService {
    private static final String TAG = SyncMsgService.class.getSimpleName();
    /**
     * Holder idiom: the instance is created once, when instance() first loads this class.
     */
    private static class InstanceHolder {
        private static SyncMsgService instance = new SyncMsgService();
    }

    private SyncMsgService () {}
    
    protected static SyncMsgService instance(){
        return InstanceHolder.instance;
    }
    
    protected ReturnData syncDataToServer(){
        LogUtil.i(TAG, "start sync data to server");
        // Update-time cursor for database paging; 0 starts from the beginning.
        long startTime = 0;
        while (true) {
            // Delivered uids are drained before each database page; while the queue keeps
            // returning rows the loop sends them and checks the queue again.
            ReturnData<List<NotifyInternal>> result = queryDeliverdData();
            if(result.isOK() && !result.getData().isEmpty()) {
                syncData(result.getData());
                continue;
            }

            /* 处理本地待同步的消息 */
            result = queryUnSyncData(startTime, 10);
            if (!result.isOK()) {
                return result;
            }

            int size = result.getData().size();
            if (size <= 0) {
                // An empty page is the normal end of the loop and returns code 0.
                result = new ReturnData(0).setMessage("no data need to sync");
                return result;
            }
            // The next page starts after the last row's update time. The loop moves on whether or
            // not the batch was accepted.
            startTime = result.getTimestamp();
            syncData(result.getData());
        }
    }
    
    /**
     * 与服务端交换数据
     */
    private ReturnData<Integer> syncData(List<NotifyInternal> notifyList){
        ReturnData<Integer> result = new ReturnData<>();

        //add list to the memory queue
        ServiceFactory.instance().getMsgQueue().putSendingQueue(notifyList);

        //send request
        JSONArray array = SyncUtil.toMsgJobList(notifyList);
        ReturnData<List<SyncMsgResponse>> response = requestSyncToServer(array);
        if(!response.isOK()) {
            // A failed request reports every message in the batch as failed with the request's
            // code.
            handleSyncFailedResponse(response.getCode(), notifyList);
            result.setCode(response.getCode());

        } else {
            result = handleSyncResponse(response.getData());
        }
        // clear memory queue
        ServiceFactory.instance().getMsgQueue().clearSendingQueue();

        return result;

    }
    
    private ReturnData<List<NotifyInternal>> queryUnSyncData(long startTime, int pageCount){

	long startTimeForNextPage = 0;
        ReturnData<List<NotifyInternal>> result = DBManager.instance().getNotifyDAO().getUnSyncedList(startTime,pageCount);
        if(result.isOK()){
	    List<NotifyInternal> dataList = result.getData();
            if (!dataList.isEmpty()) {
		// The last row's update time is passed back as the timestamp so the caller can page on; an
		// empty page gives 0.
		startTimeForNextPage = dataList.get(dataList.size()-1).getUpdateTime();
            }
            result.setTimestamp(startTimeForNextPage);
        }
        return result;
    }
    
    private ReturnData<List<NotifyInternal>> queryDeliverdData(){
        // Up to 10 delivered uids are taken from the queue; none gives code 604 with no data.
        List<String> uidList = ServiceFactory.instance().getMsgQueue().pullDeliveredMessage(10);
        if(TxtUtil.isEmpty(uidList)){
            return new ReturnData<>(604);
        }
        return DBManager.instance().getNotifyDAO().queryUnSyncedList(uidList);
    }
    
    private ReturnData<List<SyncMsgResponse>> requestSyncToServer(JSONArray jobList){
        JSONObject params;
        try {
            params = new JSONObject();
            // The batch is sent as the data_list field.
            params.put("data_list", jobList);
        } catch (JSONException e) {
            LogUtil.e(TAG, "sync request json exception: ",e);
            return new ReturnData<>(11);
        }
        
        String requestUrl = ServerConfig.getTaskUrl("/msg/send");
        Map<String, String> headerList = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(requestUrl,params,headerList);
        JSONObject response = ConnectionProxy.instance().sendCommonRequest(request);
        ReturnData<List<SyncMsgResponse>> result = new ReturnData<>();
        try {
            result.setCode(response.getInt("code"));
            // Message, request id, timestamp and data are read only for a successful code; any
            // parse failure becomes code 174.
            if(result.isOK()) {
                result.setMessage(response.optString("msg"));
                result.setRequestId(response.optString("request_id"));
                result.setTimestamp(response.optLong("timestamp"));
                
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                JavaType javaType = mapper.getTypeFactory().constructParametricType(List.class, SyncMsgResponse.class);
                // The data field is read as text and parsed by Jackson into a list of per-message
                // responses.
                List<SyncMsgResponse> responseData =  mapper.readValue(response.optString("data"),javaType);
                result.setData(responseData);

                LogUtil.i(TAG, "sync to server result, response size:%d", responseData.size());

            }else {
                LogUtil.w(TAG, "sync to server failed, errCode = %d", result.getCode());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "response parse exception: ", e);
            result.setCode(174).setMessage(e.getMessage());
        }
	
        return result;
    }
    
    private ReturnData<Integer> handleSyncResponse(List<SyncMsgResponse> responseList) {
        ReturnData<Integer> result = new ReturnData<>();
        // A null list returns code 11.
        if (responseList == null ) {
            return result.setCode(11);
        }

        int successCount = 0;
        int failedCount = 0;
        for (SyncMsgResponse resp : responseList) {
            if (resp.isSuccess()) {
                handleSyncSuccessResponse(resp);
                successCount++;
            } else {
                handleSyncFailureResponse(resp);
                failedCount++;
            }
        }

        // Counts come back as multi-data, success first; for example 10 responses with 7 successes
        // give {7, 3}.
        return result.setCode(0).setMultiData(new Integer[]{successCount, failedCount});
    }

    /* 同步成功的消息：
     * 	1.更新消息的internalId为服务器返回的dataId 2.改变同步消息的状态及同步状态
     *      3.通知消息界面同步的消息发送成功
     * */
    private void handleSyncSuccessResponse(SyncMsgResponse resp) {
        NotifyDAO syncDAO = DBManager.instance().getNotifyDAO();
        NotifyInternal notify = getNotifyByOldDataId(resp.oldDataId);
        if (notify == null) {
            LogUtil.w(TAG, "not found msg by oldDataId = %s", resp);    
            return;
        }

        // For type 5 the server's content id is written into the file content as its file id, and
        // the JSON is stored; a failed store is only logged and the message update still runs.
        if (resp.msgType == 5) {
            FileContent content = (FileContent) notify.getContent();
            content.fileId = resp.contentId;
            String contentJson = content.toJson();
            notify.dataContent = contentJson;

            ContentValues values = new ContentValues();
            values.put("data_content", contentJson);
            ReturnData fileResult = syncDAO.update(notify.uid, values);
            if (!fileResult.isOK()) {
                LogUtil.e(TAG, "update fileMsg.dataContent failed, uid: %s, fileId: %d", notify.uid, resp.contentId);
            }
        }

        // The server's data id replaces the local internal id. Message state 2 is set, sync_state
        // and action_type are reset to 0, and the three are written together.
        notify.internalId = resp.dataId;
        notify.msgState = 2;
        ContentValues values = new ContentValues();
        values.put("msg_state", notify.msgState);
        values.put("internal_id", notify.internalId);
        values.put("sync_state", (byte) 0);
        values.put("action_type", 0);
        ReturnData msgResult = syncDAO.update(notify.uid, values, false);
        if (!msgResult.isOK()) {
            LogUtil.e(TAG, "update msg.id/sync_state/state failed, uid: %s, resp: %s", notify.uid, resp);
        }

        // The listener gets the database update's code, so a failed local write reaches the
        // interface as a send result.
        ServiceFactory.instance().getNotifyListener().onNotifySend(0,
                new ReturnData<>(msgResult.getCode(), notify));
    }
    
    private void handleSyncFailureResponse(SyncMsgResponse resp) {
	int code = resp.code;
        LogUtil.w(TAG, "failed msg send response: %s", resp);
	
        // 通知消息发送失败
        NotifyInternal notify = getNotifyByOldDataId(resp.oldDataId);
        if (notify != null) {
            ServiceFactory.instance().getNotifyListener().onNotifySend(0,
                    new ReturnData<>(resp.code, notify));
        } else {
            LogUtil.w(TAG, "not found msg in sendingQueue for resp: %s", resp);
        }
    }

    private void handleSyncFailedResponse(int code, List<NotifyInternal> notifyList) {
        if(TxtUtil.isEmpty(notifyList)){
            return;
        }

        for (NotifyInternal notify : notifyList){
            ReturnData<String> idConvertResult = DBManager.instance().getTaskDAO().queryUidByInternalId(notify.internalTaskId);
            if (idConvertResult.isOK()) {
                notify.taskUid = idConvertResult.getData();
            } else {
                LogUtil.w(TAG, "not found taskUid by internalId: %d", notify.internalTaskId);
            }

            // Each message gets its task uid resolved first; a failed lookup leaves taskUid as it
            // was and the listener is still called.
            ServiceFactory.instance().getNotifyListener().onNotifySend(-1, new ReturnData<>(code, notify));
        }
    }

    /**
     * @param oldDataId 老的数据ID
     */
    private NotifyInternal getNotifyByOldDataId(long oldDataId){
        NotifyDAO syncDAO = DBManager.instance().getNotifyDAO();
        // The sending queue is tried first. When it has no entry, the message is read from the
        // database, and a failed read returns null, which callers treat as not found.
        NotifyInternal notify = ServiceFactory.instance().getMsgQueue().pullSendingQueue(oldDataId);
        if (notify == null) {   // 从内存中没取到消息实体，从本地数据库查询
            LogUtil.w(TAG, "not found msg in sendingQueue for oldDataId: %d", oldDataId);
            ReturnData<NotifyInternal> localResult = syncDAO.querySingle(oldDataId);
            if (!localResult.isOK()) {
                return null;
            }
            notify = localResult.getData();
        }

        // 获取消息对应的任务uId
        ReturnData<String> idConvertResult = DBManager.instance().getTaskDAO().queryUidByInternalId(notify.internalTaskId);
        if (idConvertResult.isOK()) {
            notify.taskUid = idConvertResult.getData();
        } else {
            LogUtil.w(TAG, "not found taskUid by internalId: %d", notify.internalTaskId);
        }
        return notify;
    }
}
