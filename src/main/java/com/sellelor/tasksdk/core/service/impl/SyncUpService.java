/*
 * Pushes locally stored unsynced records to the server in batches and applies the server's answer
 * to the local database. syncDataToServer loops: queryUnSyncData walks the data types in
 * SYNC_ORDER and collects rows from each type's DAO, requestSyncToServer posts them, and the
 * success and failure lists go to the two handlers. A cursor made of a data type and an update
 * time carries the position from one round to the next. Successful rows are marked synced,
 * sometimes after a local id is swapped for a server id, and rows rejected with certain codes are
 * deleted.
 */
package com.sellelor.tasksdk.core.service.impl;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.config.ServerConfig;
import com.sellelor.tasksdk.core.conn.ConnectionProxy;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.data.ISyncDAO;
import com.sellelor.tasksdk.core.entity.internal.Internal;
import com.sellelor.tasksdk.core.entity.internal.SyncJobResponse;
import com.sellelor.tasksdk.net.UCJSONRequest;
import com.sellelor.tasksdk.net.UCRequest;
import com.sellelor.tasksdk.util.HttpUtil;
import com.sellelor.tasksdk.util.JacksonUtil;
import com.sellelor.tasksdk.util.SyncUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于实现数据同步至服务端
 */
public class SyncUpService {
    private static final String TAG = SyncUpService.class.getSimpleName();

    /**
     * 数据同步顺序
     */
    private static final byte[] SYNC_ORDER = new byte[] {
            1, 2, 3, 4, 5, 6, 9, 14, 16, 18, 19, 20, 21
    };

    /**
     * 给定data type，返回下一个同步顺序的data type
     * @param dataType
     * @return dataType
     */
    private byte getNextDataType(byte dataType) {
        int current_index = getDataTypeIndex(dataType);

        // An unknown type (index -1) and the last entry both return 0; for example, 9 is at index
        // 6, so the result is 14, while 21 gives 0.
        if (current_index >= 0 && current_index < SYNC_ORDER.length - 1) {
            return SYNC_ORDER[current_index + 1];
        } else {
            return 0;
        }
    }

    /**
     * 获得某个data type在SYNC_ORDER中的数组下标
     * @param dataType
     * @return index in SYNC_ORDER
     */
    private int getDataTypeIndex(byte dataType) {
        // Linear search; -1 means the type is not in SYNC_ORDER.
        int index = -1;

        for (int i = 0; i < SYNC_ORDER.length; i++) {
            if (dataType == SYNC_ORDER[i]) {
                index = i;
                break;
            }
        }

        return index;
    }

    private SyncUpService() {
    }

    /**
     * The holder defers creating the singleton until instance() is first called, and class
     * initialisation runs that creation once.
     */
    private static class InstanceHolder {
        private static SyncUpService instance = new SyncUpService();
    }

    protected static SyncUpService instance() {
        return InstanceHolder.instance;
    }

    /**
     * 将所有未同步至服务端的数据发送至服务端
     * @return about operation result.
     */
    protected ReturnData syncDataToServer() {
        LogUtil.i(TAG, "start sync data to server");
        // Each round asks for about 20 rows; a query can return more because it appends whole
        // per-type lists before checking the count.
        int pageSize = 20;
        byte dataType = SYNC_ORDER[0];
        // upTime is the update-time cursor for dataType only; 0 means start from that type's first
        // unsynced row.
        long upTime = 0L;

        // The loop ends on an error or an empty query. Each round starts after the rows already
        // sent, so rows the server refused stay unsynced for the next sync without coming back here.
        while (true) {
            ReturnData<List<Internal>> queryResp = queryUnSyncData(dataType, upTime, pageSize);

            if (!queryResp.isOK()) {
                return queryResp;
            } else {
                int size = queryResp.getData().size();

                if (size <= 0) {
                    return new ReturnData(0).setMessage("no data need to sync");
                } else {
                    // The last row's type decides where the next round begins, because one query
                    // can span several types.
                    byte last_dataType = queryResp.getData().get(size - 1).getDataType();

                    // A positive timestamp means the last type filled a whole page and may hold
                    // more rows, so the next round starts at that type again, after that page.
                    // Otherwise the next round starts at the following type.
                    if (queryResp.getTimestamp() > 0L) {
                        // Example with page size 20: type 1 has 5 rows and type 2 has 30. The
                        // query returns 5 + 20 rows with the timestamp of type 2's 20th row, so
                        // the next round reads type 2 again from that time.
                        dataType = last_dataType;
                    } else {
                        // Example: type 1 has 15 rows and type 2 has 10. The total of 25 reaches
                        // the page size, but type 2 alone did not fill a page, so the timestamp is
                        // 0 and the next round begins at type 3.
                        dataType = getNextDataType(last_dataType);
                    }
                    upTime = queryResp.getTimestamp();
                }
            }

            JSONArray jobList = SyncUtil.toJobList(queryResp.getData());
            ReturnData<List<SyncJobResponse>> syncResp = requestSyncToServer(jobList);

            if (!syncResp.isOK()) {
                return syncResp;
            }

            handleSyncResponse(syncResp.getData(0));
            handleSyncFailureResponse(syncResp.getData(1));

            if (!TxtUtil.isEmpty(syncResp.getData(1))) {
                LogUtil.i(TAG, "failed data size: %d, data: %s", syncResp.getData(1).size(), syncResp.getData(1));
            }

            // dataType becomes 0 only when the last row's type was the final entry in SYNC_ORDER;
            // the check comes after sending, so that final batch is still pushed.
            if (dataType == 0) {
                return new ReturnData(0).setMessage("no data need to sync");
            }
        }
    }

    /**
     * 获取需要同步至服务端的数据
     * @param startDataType: 在SYNC_ORDER中，查询的起始数据类型
     * @param startTime: 起始数据类型的查询起始时间
     * @param pageCount: 一次查询的最大条数，实际可能多于此值
     * @return 需要同步至服务端的数据，用返回值的timestamp存放最后一条查询出的数据的更新时间，可为下次查询使用
     */
    private ReturnData<List<Internal>> queryUnSyncData(byte startDataType, long startTime, int pageCount) {
        long lastTimestamp = 0L;
        int startIndex = getDataTypeIndex(startDataType);

        // A start type that is not in SYNC_ORDER yields code -1 with no rows.
        if (startIndex < 0 || startIndex >= SYNC_ORDER.length) {
            LogUtil.i(TAG, "invalid index[%d] of msgType[%d]", startIndex, startDataType);
            return new ReturnData(-1);
        }

        List<Internal> unSyncList = new ArrayList<>();

        for (int i = startIndex; i < SYNC_ORDER.length; i++) {
            byte msgType = SYNC_ORDER[i];
            ISyncDAO dao = DBManager.instance().getSyncDAO(msgType);

            // A type with no DAO is skipped instead of failing the whole query.
            if (dao == null) {
                LogUtil.w(TAG, "not found syncDAO for msgType:%d", msgType);
                continue;
            }

            // Only the first type visited uses startTime; later types start from 0, because the
            // cursor belongs to the start type.
            ReturnData<List<Internal>> daoResp = dao.getUnSyncedList(i == startIndex ? startTime : 0L, pageCount);

            // A DAO error stops the walk but keeps the rows already collected, and they are still
            // returned with code 0.
            if (!daoResp.isOK()) {
                break;
            }

            List<Internal> unSyncedList = daoResp.getData();
            unSyncList.addAll(unSyncedList);

            // The page check runs after a whole type's list is appended. The timestamp is set only
            // when that one type filled a page by itself and so may hold more rows; otherwise it
            // stays 0 and the caller moves on to the next type.
            if (unSyncList.size() >= pageCount) {
                if (unSyncedList.size() >= pageCount) {
                    Internal lastIntl = unSyncedList.get(unSyncedList.size() - 1);
                    lastTimestamp = lastIntl.getUpdateTime();
                }

                break;
            }
        }

        // Code 0 is returned even for an empty list, which the caller reads as nothing left to
        // sync.
        ReturnData<List<Internal>> ret = new ReturnData(0, unSyncList);
        ret.setTimestamp(lastTimestamp);
        return ret;
    }

    /**
     * 发送至服务端，获得每个同步数据的处理结果
     * @param jobList: 待发送的数据
     * @return 服务端处理结果
     */
    private ReturnData<List<SyncJobResponse>> requestSyncToServer(JSONArray jobList) {
        JSONObject pushData;

        try {
            pushData = new JSONObject();
            pushData.put("data_list", jobList);
        } catch (JSONException e) {
            LogUtil.e(TAG, "sync request json exception: ", e);
            return new ReturnData(11);
        }

        String url = ServerConfig.getTaskUrl("/batch/sync");
        Map<String, String> headers = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(url, pushData, headers);
        JSONObject root = ConnectionProxy.instance().sendCommonRequest(request);
        ReturnData<List<SyncJobResponse>> resp = new ReturnData();

        // Any exception here, including a missing code field or unparsable result lists, turns the
        // response into code 174 carrying the exception's message.
        try {
            resp.setCode(root.getInt("code"));

            if (resp.isOK()) {
                resp.setMessage(root.optString("msg"));
                resp.setRequestId(root.optString("request_id"));
                resp.setTimestamp(root.optLong("timestamp"));
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                JavaType javaType = mapper.getTypeFactory().constructParametricType(List.class, SyncJobResponse.class);
                // optString returns a nested JSON array as its text, which Jackson then parses
                // into a list of SyncJobResponse.
                List<SyncJobResponse> successData = mapper.readValue(root.optString("success_data"), javaType);
                List<SyncJobResponse> failedData = mapper.readValue(root.optString("failed_data"), javaType);
                // Index 0 holds successes and index 1 holds failures; syncDataToServer reads them
                // in that order.
                resp.setMultiData(new List[]{successData, failedData});
                LogUtil.i(TAG, "sync to server result, successSize:%d, failedSize: %d", successData.size(), failedData.size());
            } else {
                LogUtil.w(TAG, "sync to server failed, errCode = %d", resp.getCode());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "response parse exception: ", e);
            resp.setCode(174).setMessage(e.getMessage());
        }

        return resp;
    }

    /**
     * 处理服务端返回的同步处理结果
     * @param responseList: 服务端返回的每个同步数据项的处理结果
     */
    private void handleSyncResponse(List<SyncJobResponse> responseList) {
        if (responseList == null) {
            return;
        }

        for (SyncJobResponse resp : responseList) {
            // Entries not flagged as success are only logged here; the server's failed_data list
            // goes to handleSyncFailureResponse.
            if (!resp.isSuccess()) {
                LogUtil.w(TAG, "failed job: %s", resp);
                continue;
            }

            ISyncDAO dao = DBManager.instance().getSyncDAO(resp.dataType);

            if (dao == null) {
                LogUtil.w(TAG, "Not found syncDAO by msgType: %d", resp.dataType);
                continue;
            }

            // Type 16 carries its id mapping in extraData instead of dataId and oldDataId, so it
            // takes its own path.
            if (resp.dataType == 16) {
                handleAttentionSyncResponse(resp, dao);
                continue;
            }

            if (resp.action == 14) {
                dao.updateSyncState(resp.dataId, resp.getUpdateTimeBeforeSync());
            } else if ((resp.action == 1)
                    || (resp.action == 13)) {
                // dataId为新分配的id，oldDataId为旧的id
                if (resp.oldDataId < 0L && resp.dataId > 0L) {
                    // A negative old id marks a locally created row. The rename runs before
                    // updateSyncState, which is then called with the new id; for example,
                    // oldDataId -5 and dataId 830 rename row -5 to 830 and then mark 830 synced.
                    dao.updateInternalId(resp.oldDataId, resp.dataId);
                }

                dao.updateSyncState(resp.dataId, resp.getUpdateTimeBeforeSync());
            } else {
                dao.updateSyncState(resp.dataId, resp.getUpdateTimeBeforeSync());
            }
        }
    }

    // 用于处理同步响应处理失败数据
    private void handleSyncFailureResponse(List<SyncJobResponse> responseList) {
        if (responseList == null) {
            return;
        }

        for (SyncJobResponse resp : responseList) {
            ISyncDAO dao = DBManager.instance().getSyncDAO(resp.dataType);

            if (dao == null) {
                LogUtil.w(TAG, "Not found syncDAO by msgType: %d", resp.dataType);
                continue;
            }

            // Only the action and code pairs below delete the local row. Every other failure
            // leaves the row untouched, so it is still unsynced for a later sync.
            if (resp.action == 14) {
                switch (resp.code) {
                case 1009:
                case 1010:
                case 1012:
                case 1064:
                    LogUtil.w(TAG, "will delete invalid dataId: %d, msgType: %d", resp.dataId, resp.dataType);
                    dao.deleteInternal(resp.dataId);
                    break;
                default:
                    break;
                }
            } else if (resp.action == 13) {
                if (resp.code == 1020) {
                    LogUtil.w(TAG, "will delete invalid dataId: %d, msgType: %d", resp.dataId, resp.dataType);
                    dao.deleteInternal(resp.dataId);
                }
            } else if ((resp.action == 1)
                    && (resp.code == 1020)
                    && (resp.dataType == 20)) {
                // For action 1, code 1020 deletes only rows of type 20.
                LogUtil.w(TAG, "will delete invalid dataId: %d, msgType: %d", resp.dataId, resp.dataType);
                dao.deleteInternal(resp.dataId);
            }
        }
    }

    // 处理task_attention数据类型的同步返回结果
    private void handleAttentionSyncResponse(SyncJobResponse resp, ISyncDAO dao) {
        if (TxtUtil.isEmpty(resp.extraData)) {
            LogUtil.w(TAG, "unexpected extraData empty for resp: %s", resp);
            return;
        }

        Iterator<String> iterator = resp.extraData.keySet().iterator();

        while (iterator.hasNext()) {
            String k = iterator.next();
            String v = resp.extraData.get(k);
            Long localInternalId = StrUtil.stringToLong(k, 0L);
            Long serverInternalId = StrUtil.stringToLong(v, 0L);

            // Entries whose key does not give a nonzero local id are skipped.
            if (localInternalId == null || localInternalId == 0L) {
                LogUtil.w(TAG, "unexpected localInternalId[%s] from extraData: %s", localInternalId, StrUtil.collectionToString(resp.extraData));
                continue;
            }

            long newInternalId = localInternalId;

            // Only action 23 can replace the id. Example: the entry "-3" to "120" renames row -3
            // to 120 and marks 120 synced. For any other action, or when the server id is not
            // positive, the local id is marked as it is.
            if (resp.action == 23) {
                if (serverInternalId == null || serverInternalId == 0L) {
                    LogUtil.w(TAG, "unexpected serverInternalId[%s] from extraData: %s", serverInternalId, StrUtil.collectionToString(resp.extraData));
                }

                if (localInternalId < 0L && serverInternalId > 0L) {
                    newInternalId = serverInternalId;
                    dao.updateInternalId(localInternalId, serverInternalId);
                }
            }

            dao.updateSyncState(newInternalId, resp.getUpdateTimeBeforeSync());
        }
    }
}
