package com.sellelor.uc.biz.call;

import android.content.Intent;

import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.CallRecordDAO;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.biz.contact.PhoneContacter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * 系统电话通话记录管理类
 */
public class CallManager {
    private static final String TAG = "CallManager";

    private CallManager() {

    }

    /**
     * The holder class is loaded on the first getInstance call, so exactly one CallManager is
     * created, lazily and without explicit locking.
     */
    private static class InstanceHolder {
        private static CallManager instance = new CallManager();
    }

    public static CallManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 保存通话记录，成功后发送新通话记录广播
     *
     * @param record
     *            需要保存的CallRecord对象
     * @return 如果成功，body会是CallRecord
     */
    public ReturnMessage saveRecord(CallRecord record) {
        // The broadcast carries rm.body, the record returned by the DAO, not the argument. On
        // failure only a warning is logged, and the message is returned in both cases.
        ReturnMessage rm = AppFactory.getDBDao(CallRecordDAO.class).saveCallRecord(record);
        if(rm.isSuccessFul()){
            // notify new call record
            Intent intent = new Intent("com.sellelor.uc.action.newCallRecord");
            intent.putExtra("extra_data", (CallRecord)rm.body);
            BroadcastUtil.sendBroadcast(intent);
        }else {
            LogUtil.w(TAG, "onNewCallLog->save record failure, errorCode: %d",
                    rm.errorCode);
        }
        
        return rm;
    }

    /**
     * 获取本地通话记录
     * 
     * @param startTime
     *            起始时间
     * @param endTime
     *            结束时间
     * @param page
     *            页码
     * @param count
     *            返回的条数
     * @return 返回值 ReturnMessage, body为List<CallRecord>
     */
    public ReturnMessage getCallRecords(long startTime, long endTime, int page, int count) {
        return AppFactory.getCallRecordDAO().queryAllRecords(startTime, endTime, page, count, true);
    }

    /**
     * 根据userId 和contactType 查询通话记录
     * 
     * @param userId
     *            当前userId
     * @param callTime
     *            当前数据时间
     * @param contactType
     *            contactType
     * @param count
     *            返回的条数
     * @return 返回值 ReturnMessage, body为List<CallRecord>
     */
    public ReturnMessage getCallRecordsByUserName(int userId, int contactType, long callTime, int count) {
        // The page is fixed at 1, so each call returns at most count records relative to callTime,
        // not a later page.
        return AppFactory.getCallRecordDAO().queryAllRecords(userId, contactType, 0, callTime, 1, count, false);
    }

    /**
     * 根据关键字搜索本地通话记录
     *
     * @param key
     *            搜索关键字
     * @param callTime
     *            当前记录时间
     * @param count
     *            返回的条数
     * @return 通话记录信息
     */
    public ReturnMessage searchRecords(String key, long callTime, int count) {
        return AppFactory.getCallRecordDAO().searchRecords(key, callTime, count);
    }

    /*
     * search call records from DB with key
     * @param key - the key to search call records
     * @param callTime - time of the oldest call record
     * @param count - the maximum number of items to be returned
     * @param isSearchUserName - true if search according to user name
     */
    public ReturnMessage searchRecords(String key, long callTime, int count, boolean isSearchUserName) {
        return AppFactory.getCallRecordDAO().searchRecords(key, callTime, count, isSearchUserName);
    }

    /**
     * 更新相同电话号码的通话记录，目前仅在本地通话记录场景使用
     * @param phoneNumber 电话号码
     * @param phoneContacter 系统联系人
     * @return 有记录被更新时发送通话记录更新广播
     */
    public ReturnMessage updateCallRecordByPhoneContacter(String phoneNumber, PhoneContacter phoneContacter){
        ReturnMessage rm = AppFactory.getCallRecordDAO().updateRecordByPhoneContacter(phoneNumber, phoneContacter);
        // The broadcast is sent only when the body is an Integer above zero. A success that
        // updates no rows, or that has a non-Integer body, sends nothing.
        if (rm.isSuccessFul() && rm.body instanceof Integer && ((Integer) rm.body) > 0){
            BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.updateCallRecord"));
        }
        return rm;
    }

    /**
     * 根据关键字从本地较近通话记录中搜索值，用于搜索通话记录和拨打电话场景
     * @param key 搜索关键字
     * @param phoneContacterMaxSize 未使用
     * @param isSearchUserName 是否按userName搜索通话记录
     * @param filterDuplicate 是否收集本地通讯录记录的userId
     * @return ReturnMessage:body为Map<String,object>类型的集合，其中
     * 包含如下内容（可能会没有，添加时的key值如下）：
     * 1、搜索通话记录成功时添加key为"return_call_record"的List<CallRecord>数组；
     * 2、添加key为"cur_page_count"的Integer数据，值为list大小
     */
    public ReturnMessage searchRecordsAndPhoneAddrForMap(String key, int phoneContacterMaxSize, boolean isSearchUserName,
                                                      boolean filterDuplicate){
        // Capacity 2 matches the two keys this method can put.
        Map<String, Object> resultMap = new HashMap<>(2);

        // 查询通话记录
        ReturnMessage recordRm = AppFactory.getCallRecordDAO().searchRecords(key, 0, 3, isSearchUserName);
        int totalCount = 0;
        if (recordRm.isSuccessFul()) {
            List<CallRecord> resultList = (List<CallRecord>)recordRm.body;
            if (filterDuplicate){
                getLocalContacterIds(resultList);
            }
            resultMap.put("return_call_record", resultList);
            totalCount += resultList.size();
        }

        // The returned message carries the search's error code. A failed search still gets a body
        // map, with cur_page_count 0 and no record list.
        ReturnMessage rm = new ReturnMessage(recordRm.errorCode);
        // cur_page_count is always put, while return_call_record is put only on success. This lets
        // callers unbox it without a null check.
        resultMap.put("cur_page_count", totalCount);
        rm.body = resultMap;
        return rm;
    }

    /**
     * 根据关键字从通话记录中搜索值，用于搜索通话记录中搜索用户场景
     * @param key 搜索关键字
     * @param isSearchUserName 是否按userName搜索通话记录
     * @return ReturnMessage:body为List<Object>类型的集合，包含的内容为通话记录和联系人
     */
    public ReturnMessage searchRecordsAndPhoneAddrForList(String key, boolean isSearchUserName) {
        ReturnMessage rm = searchRecordsAndPhoneAddrForMap(key, Integer.MAX_VALUE, isSearchUserName, true);
        if (rm.isSuccessFul()) {
            Map<String, Object> resultMap = (Map<String, Object>) rm.body;
            int count = (int) resultMap.get("cur_page_count");
            List<Object> resultList = new ArrayList<Object>(count);
            if (resultMap.containsKey("return_call_record")) {
                // 添加记录到结果数组
                resultList.addAll((List<CallRecord>)resultMap.get("return_call_record"));
            }
            if (resultMap.containsKey("return_phonebook")) {
                // 添加联系人到结果数组
                resultList.addAll((List<PhoneContacter>)resultMap.get("return_phonebook"));
            }

            // Only on success is the body swapped from the map to a flat list. On failure the
            // caller still receives the map.
            rm.body = resultList;
        }
        return rm;
    }

    /**
     * 从CallRecord中获取本地通讯录记录的userId集合
     * @param recordList 通话记录
     * @return 没有本地通讯录记录时为null
     */
    private static int[] getLocalContacterIds(List<CallRecord> recordList) {
        int[] contacterIds = null;
        if (recordList != null){
            // Sized to the whole list as an upper bound, then trimmed to the i filled slots by
            // subarray.
            int[] localIds = new int[recordList.size()];
            int i = 0;
            for (CallRecord record : recordList){
                if (record.isLocalAddrRecord()){
                    localIds[i++] = record.userId;
                }
            }

            if (i > 0){
                contacterIds = ArrayUtils.subarray(localIds, 0, i);
            }
        }

        return contacterIds;
    }
}
