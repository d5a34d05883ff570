/*
 * Wraps the task server's JSON endpoints as synchronous calls, one public method per endpoint, all
 * reached through the single object returned by instance(). Each method puts its arguments into a
 * JSONObject, returning a ReturnData with code 11 if that throws. It then builds a UCJSONRequest
 * for a URL from ServerConfig.getTaskUrl with headers from HttpUtil.getHeaderList, sends it
 * through ConnectionProxy.instance().sendCommonRequest, and copies code, msg, request_id and
 * timestamp from the reply into a new ReturnData. Except in requestCleanRecycle, the data field is
 * parsed only when isOK() accepts the code, mostly by feeding the Jackson mapper from JacksonUtil
 * the text produced by getJsonString. Any exception while reading the reply is logged and replaced
 * by code 174 carrying the exception's message.
 */
package com.sellelor.tasksdk.core.conn;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.JSONUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.config.ServerConfig;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.MfThirdCreateResult;
import com.sellelor.tasksdk.core.entity.MfThirdStatus;
import com.sellelor.tasksdk.core.entity.TaskAction;
import com.sellelor.tasksdk.core.entity.UserPermission;
import com.sellelor.tasksdk.core.entity.internal.ManifestInternal;
import com.sellelor.tasksdk.core.entity.internal.MfMemInternal;
import com.sellelor.tasksdk.core.entity.internal.MfThirdInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.sellelor.tasksdk.net.UCJSONRequest;
import com.sellelor.tasksdk.net.UCRequest;
import com.sellelor.tasksdk.util.HttpUtil;
import com.sellelor.tasksdk.util.JacksonUtil;
import com.sellelor.tasksdk.util.SyncUtil;
import com.sellelor.tasksdk.util.TagUtil;
import com.sellelor.tasksdk.util.TaskUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request builds its own JSONObject, UCRequest and ReturnData as locals, and no field is
 * written after construction, so calls share only the singleton and the helpers they invoke.
 */
@NBSInstrumented
public class TaskRestAPI {
    
    /**
     * Log tag used by every LogUtil call in this class; getSimpleName yields "TaskRestAPI".
     */
    private static final String TAG = TaskRestAPI.class.getSimpleName();
    
    /**
     * Private so that the only instance is the one InstanceHolder creates.
     */
    private TaskRestAPI()
    {
        
    }
    
    /**
     * Returns the shared instance; the JVM initializes InstanceHolder, and so constructs
     * TaskRestAPI, once, on the first call here rather than when TaskRestAPI itself is loaded.
     */
    public static  TaskRestAPI instance()
    {
        return InstanceHolder.instance;
    }
    
    /**
     * Requests one page of tasks for manifest mfId between startTime and endTime from
     * /task/listbytime, sending count, completeFlag and lastTaskId unchanged; on success the data
     * is the map of Category to task lists built by TaskUtil.parseMfTaskList.
     */
    public ReturnData<Map<Category, List<TaskInternal>>> requestTaskListByTime(long startTime, long endTime, int count,
                    long mfId, int completeFlag, long lastTaskId)
    {
        ReturnData<Map<Category, List<TaskInternal>>> rsp = null;
        JSONObject reqData = new JSONObject();
        try
        {
            // Every put sits inside the try because JSONObject.put declares JSONException; a
            // failure here returns a ReturnData built with code 11 before any request is sent.
            reqData.put("start_time", startTime);
            reqData.put("end_time", endTime);
            reqData.put("count", count);
            reqData.put("mf_id", mfId);
            reqData.put("is_complete", completeFlag);
            // This endpoint takes the id under last_task_id, whereas the two tag queries below
            // send their lastTaskId under task_id.
            reqData.put("last_task_id", lastTaskId);
        }catch(Exception e)
        {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<Map<Category, List<TaskInternal>>>(11);
        }

        String url = ServerConfig.getTaskUrl("/task/listbytime");
        Map<String, String> headers = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(url, reqData, headers);
        
        // The reply arrives as a parsed JSONObject; if it were null, jsonData.getInt below would
        // throw NullPointerException, which the catch turns into code 174 like any other parse
        // failure.
        JSONObject jsonData = ConnectionProxy.instance().sendCommonRequest(request);

        // The ReturnData is created only after the request returns, so server error codes and
        // local parse failures both reach the caller in this one object.
        rsp = new ReturnData<Map<Category, List<TaskInternal>>>();

        try
        {
            // getInt throws when "code" is absent or not numeric, which drops to the catch; the
            // other three use opt accessors, so a missing msg or request_id becomes an empty
            // string and a missing timestamp becomes 0 without failing.
            rsp.setCode(jsonData.getInt("code"));
            rsp.setMessage(jsonData.optString("msg"));
            rsp.setRequestId(jsonData.optString("request_id"));
            rsp.setTimestamp(jsonData.optLong("timestamp"));
            
            // The payload is read only when isOK() accepts the code; otherwise data stays unset
            // and only a warning is logged.
            if(rsp.isOK())
            {
                // Here "data" must be an array; getJSONArray throws if it is missing or is an
                // object, ending in code 174.
                JSONArray jsonList = jsonData.getJSONArray("data");

                Map<Category, List<TaskInternal>> taskListMap = null;
                // The logged size is the number of map entries, that is categories, not the total
                // number of tasks across all lists.
                taskListMap = TaskUtil.parseMfTaskList(jsonList, true);
                rsp.setData(taskListMap);
                LogUtil.i(TAG, "get task list success, size: %d", taskListMap.size());
            }
            else
            {
                LogUtil.w(TAG, "get task list failed, errCode = %d", rsp.getCode());
            }
        }
        catch(Exception e)
        {
            LogUtil.e(TAG, "response parse exception: ", e);
            // setMessage is chained onto setCode; the server's code is overwritten with 174 and
            // the exception message replaces msg.
            rsp.setCode(174).setMessage(e.getMessage());
        }

        return rsp;
    }
    
    /**
     * Searches /search/list for keyword within scope, sending page, count and isComplete
     * unchanged; on success the result carries a task list, a member list and a total count
     * together through setMultiData rather than a single typed data value.
     */
    public ReturnData<Object> requestSearch(String keyword, int scope, int page, int count, int isComplete)
    {
        ReturnData<Object> rsp = null;
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("keyword", keyword);
            reqData.put("page", page);
            reqData.put("count", count);
            reqData.put("scope", scope);
            reqData.put("is_complete", isComplete);
        }catch(Exception e)
        {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<Object>(11);
        }
        
        String url = ServerConfig.getTaskUrl("/search/list");
        Map<String, String> headers = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(url, reqData, headers);
        
        JSONObject jsonData = ConnectionProxy.instance().sendCommonRequest(request);

        rsp = new ReturnData<Object>();
        
        try
        {
            rsp.setCode(jsonData.getInt("code"));
            rsp.setMessage(jsonData.optString("msg"));
            rsp.setRequestId(jsonData.optString("request_id"));
            rsp.setTimestamp(jsonData.optLong("timestamp"));
            
            if (rsp.isOK())
            {
                // Both task_list and contacter_list must be arrays inside the data object; if
                // either is missing, getJSONArray throws before anything is parsed and neither
                // list is returned. total_count is read with optInt and becomes 0 when absent.
                JSONObject dataJsonObj = jsonData.getJSONObject("data");
                JSONArray taskJsonArray = dataJsonObj.getJSONArray("task_list");
                JSONArray memberJsonArray = dataJsonObj.getJSONArray("contacter_list");
                int totalCount = dataJsonObj.optInt("total_count");

                // Each array is turned back into text and read by Jackson with a List<T> JavaType
                // from the type factory, because reading with plain List.class would lose the
                // element type and yield maps instead of TaskInternal or Member objects.
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                JavaType taskListType =
                                mapper.getTypeFactory().constructParametricType(List.class, TaskInternal.class);
                List<TaskInternal> taskList =
                                mapper.readValue(getJsonString(taskJsonArray), taskListType);
                JavaType memberListType =
                                mapper.getTypeFactory().constructParametricType(List.class, Member.class);
                List<Member> memberList =
                                mapper.readValue(getJsonString(memberJsonArray), memberListType);
                // setMultiData takes the tasks, the members and the total in that order.
                rsp.setMultiData(taskList, memberList, totalCount);
                LogUtil.i(TAG, "search success, keyword = %s, totalCount: %d", keyword,
                                totalCount);
            }
            else
            {
                LogUtil.w(TAG, "search failed, keyword = %s, errCode = %d", keyword, rsp.getCode());
            }
        }
        catch(Exception e)
        {
            LogUtil.e(TAG, "response parse exception: ", e);
            rsp.setCode(174).setMessage(e.getMessage());
        }

        return rsp;
    }
    
    /**
     * Requests one page of tasks for tag between startTime and endTime from /task/listbytag,
     * sending pageCount as count and lastTaskId as task_id; unlike requestTagList it sends the
     * time window and no is_complete field.
     */
    public ReturnData<List<TaskInternal>> requestTagCompleteList(String tag, long startTime, long endTime, int pageCount, long lastTaskId)
    {
    	ReturnData<List<TaskInternal>> rsp = null;
    	JSONObject reqData = new JSONObject();
    	try
    	{
    		// The tag passes through TagUtil.getTagNameNotContainsPound before being sent as
    		// key_word, while the log lines below print the tag as the caller passed it.
    		reqData.put("key_word", TagUtil.getTagNameNotContainsPound(tag));
    		reqData.put("start_time", startTime);
    		reqData.put("end_time", endTime);
    		reqData.put("count", pageCount);
    		reqData.put("task_id", lastTaskId);
    	}catch(Exception e)
    	{
    		LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
    		return new ReturnData<List<TaskInternal>>(11);
    	}

    	String url = ServerConfig.getTaskUrl("/task/listbytag");
    	Map<String, String> headers = HttpUtil.getHeaderList();
    	UCRequest request = new UCJSONRequest(url, reqData, headers);

    	JSONObject jsonData = ConnectionProxy.instance().sendCommonRequest(request);

    	rsp = new ReturnData<List<TaskInternal>>();

    	try
    	{
    		rsp.setCode(jsonData.getInt("code"));
    		rsp.setMessage(jsonData.optString("msg"));
    		rsp.setRequestId(jsonData.optString("request_id"));
    		rsp.setTimestamp(jsonData.optLong("timestamp"));

    		if(rsp.isOK())
    		{
    			// For this endpoint data is the task array itself, read straight into
    			// List<TaskInternal>; an object there makes getJSONArray throw and yields code
    			// 174.
    			JSONArray dataJsonObj = jsonData.getJSONArray("data");
    			ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
    			JavaType javaType =
    					mapper.getTypeFactory().constructParametricType(List.class, TaskInternal.class);
    			List<TaskInternal> taskList =
    					mapper.readValue(getJsonString(dataJsonObj), javaType);
    			rsp.setData(taskList);
    			
    			LogUtil.i(TAG, "get complete list success, tag = %s, size: %d", tag, taskList.size());
    		}
    		else
    		{
    			LogUtil.w(TAG, "get complete list failed, tag = %s, errCode = %d", tag, rsp.getCode());
    		}
    	}
    	catch(Exception e)
    	{
    		LogUtil.e(TAG, "response parse exception: ", e);
    		rsp.setCode(174).setMessage(e.getMessage());
    	}

    	return rsp;
    }
    
    /**
     * Uses the same /task/listbytag endpoint as requestTagCompleteList but without a time window,
     * sending key_word, count, task_id and is_complete from isCompleted; the reply is parsed the
     * same way, as a bare task array.
     */
    public ReturnData<List<TaskInternal>> requestTagList(String tag, int pageCount, long lastTaskId,int isCompleted )
    {
        ReturnData<List<TaskInternal>> rsp = null;
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("key_word", TagUtil.getTagNameNotContainsPound(tag));
            reqData.put("count", pageCount);
            reqData.put("task_id", lastTaskId);
            reqData.put("is_complete", isCompleted);
        }catch(Exception e)
        {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<List<TaskInternal>>(11);
        }

        String url = ServerConfig.getTaskUrl("/task/listbytag");
        Map<String, String> headers = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(url, reqData, headers);

        JSONObject jsonData = ConnectionProxy.instance().sendCommonRequest(request);

        rsp = new ReturnData<List<TaskInternal>>();

        try
        {
            rsp.setCode(jsonData.getInt("code"));
            rsp.setMessage(jsonData.optString("msg"));
            rsp.setRequestId(jsonData.optString("request_id"));
            rsp.setTimestamp(jsonData.optLong("timestamp"));

            if(rsp.isOK())
            {
            	JSONArray dataJsonObj = jsonData.getJSONArray("data");
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                JavaType javaType =
                                mapper.getTypeFactory().constructParametricType(List.class, TaskInternal.class);
                List<TaskInternal> taskList =
                                mapper.readValue(getJsonString(dataJsonObj), javaType);
                rsp.setData(taskList);
                
                LogUtil.i(TAG, "get complete list success, tag = %s, size: %d", tag, taskList.size());
            }
            else
            {
                LogUtil.w(TAG, "get complete list failed, tag = %s, errCode = %d", tag, rsp.getCode());
            }
        }
        catch(Exception e)
        {
            LogUtil.e(TAG, "response parse exception: ", e);
            rsp.setCode(174).setMessage(e.getMessage());
        }

        return rsp;
    }
    
    /**
     * Requests /task/completelist for manifest mfId with a time window and page size; unlike the
     * time and tag queries, the reply's data is an object whose task_list array holds the tasks,
     * and any other fields of that object are ignored.
     */
    public ReturnData<List<TaskInternal>> requestCompleteList(long mfId, long startTime, long endTime, int pageCount)
    {
        ReturnData<List<TaskInternal>> rsp = null;
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("mf_id", mfId);
            reqData.put("start_time", startTime);
            reqData.put("end_time", endTime);
            reqData.put("count", pageCount);
        }catch(Exception e)
        {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<List<TaskInternal>>(11);
        }

        String url = ServerConfig.getTaskUrl("/task/completelist");
        Map<String, String> headers = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(url, reqData, headers);

        JSONObject jsonData = ConnectionProxy.instance().sendCommonRequest(request);

        rsp = new ReturnData<List<TaskInternal>>();

        try
        {
            rsp.setCode(jsonData.getInt("code"));
            rsp.setMessage(jsonData.optString("msg"));
            rsp.setRequestId(jsonData.optString("request_id"));
            rsp.setTimestamp(jsonData.optLong("timestamp"));

            if(rsp.isOK())
            {
                JSONObject dataJsonObj = jsonData.getJSONObject("data");
                JSONArray taskListJsonObj = dataJsonObj.getJSONArray("task_list");
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                JavaType javaType =
                                mapper.getTypeFactory().constructParametricType(List.class, TaskInternal.class);
                List<TaskInternal> taskList =
                                mapper.readValue(getJsonString(taskListJsonObj), javaType);
                rsp.setData(taskList);
                
                LogUtil.i(TAG, "get complete list success, mfId = %d, size: %d", mfId, taskList.size());
            }
            else
            {
                LogUtil.w(TAG, "get complete list failed, mfId = %d, errCode = %d", mfId, rsp.getCode());
            }
        }
        catch(Exception e)
        {
            LogUtil.e(TAG, "response parse exception: ", e);
            rsp.setCode(174).setMessage(e.getMessage());
        }

        return rsp;
    }

    /**
     * Asks /mf/createbytasks to create a manifest named mfName from taskIds with memberIds,
     * sending isCopyMem as is_copy_member 1 or 0. On success it parses the new manifest, schedules
     * a special sync-down for the update types the reply lists, and only then stores the manifest
     * in the result.
     */
    public ReturnData<ManifestInternal> requestCreateMfByTasks(String mfName, long[] memberIds,
					long[] taskIds, boolean isCopyMem)
	{
		ReturnData<ManifestInternal> rsp = null;
		JSONObject reqData = new JSONObject();
		try
		{
			reqData.put("mf_name", mfName);
			reqData.put("member_ids", JSONUtil.longArrayToJSONArray(memberIds));
			reqData.put("task_ids", JSONUtil.longArrayToJSONArray(taskIds));
			reqData.put("is_copy_member", isCopyMem ? 1 : 0);
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
			return new ReturnData<ManifestInternal>(11);
		}

		String url = ServerConfig.getTaskUrl("/mf/createbytasks");
		Map<String, String> headers = HttpUtil.getHeaderList();
		UCRequest request = new UCJSONRequest(url, reqData, headers);

		JSONObject jsonData = ConnectionProxy.instance().sendCommonRequest(request);

		rsp = new ReturnData<ManifestInternal>();

		try
		{
			rsp.setCode(jsonData.getInt("code"));
			rsp.setMessage(jsonData.optString("msg"));
			rsp.setRequestId(jsonData.optString("request_id"));
			rsp.setTimestamp(jsonData.optLong("timestamp"));

			if (rsp.isOK())
			{
				JSONObject jsonObject = jsonData.getJSONObject("data");
				ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
				// The manifest is deserialized before update_types is read, so a malformed
				// manifest throws before any sync is scheduled.
				JSONObject jsonObj = jsonObject.getJSONObject("manifest");
				ManifestInternal manifestInternal = mapper.readValue(getJsonString(jsonObj),
						ManifestInternal.class);
				// update mf and task's info
				JSONArray updateTypeJson = jsonObject.getJSONArray("update_types");
				// Each update_types entry is read with getInt and narrowed to a byte, which keeps
				// only the low 8 bits: 3 stays 3, while 300 would become 44. An empty array gives
				// a zero-length byte array that is still passed to SyncUtil.
				byte[] updateType = new byte[updateTypeJson.length()];
				for (int i = 0; i < updateTypeJson.length(); i++)
				{
					updateType[i] = (byte)updateTypeJson.getInt(i);
				}
				// The sync is scheduled before setData, so if a later line throws, the caller sees
				// code 174 even though the sync has already been scheduled.
				SyncUtil.scheduleSyncDownSpecial(updateType);

				rsp.setData(manifestInternal);
				// The logged size is memberIds.length, the number of member ids sent, not a count
				// taken from the reply.
				LogUtil.i(TAG, "requestCreateMfByTasks success, mfName = %s, size: %d",
						mfName, memberIds.length);
			}
			else
			{
				LogUtil.w(TAG, "requestCreateMfByTasks failed, mfName = %s, errCode = %d",
						mfName, rsp.getCode());
			}
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, "response parse exception: ", e);
			rsp.setCode(174).setMessage(e.getMessage());
		}

		return rsp;
	}
    
    /**
     * Sends the same mf_id, start_time, end_time and count fields as requestCompleteList, to
     * /task/archivelist; the reply's data object carries an action_list array that is parsed into
     * TaskAction records instead of tasks.
     */
    public ReturnData<List<TaskAction>> requestArchiveList(long mfId, long startTime, long endTime, int pageCount)
    {
        ReturnData<List<TaskAction>> rsp = null;
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("mf_id", mfId);
            reqData.put("start_time", startTime);
            reqData.put("end_time", endTime);
            reqData.put("count", pageCount);
        }catch(Exception e)
        {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<List<TaskAction>>(11);
        }

        String url = ServerConfig.getTaskUrl("/task/archivelist");
        Map<String, String> headers = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(url, reqData, headers);

        JSONObject jsonData = ConnectionProxy.instance().sendCommonRequest(request);

        rsp = new ReturnData<List<TaskAction>>();

        try
        {
            rsp.setCode(jsonData.getInt("code"));
            rsp.setMessage(jsonData.optString("msg"));
            rsp.setRequestId(jsonData.optString("request_id"));
            rsp.setTimestamp(jsonData.optLong("timestamp"));

            if(rsp.isOK())
            {
                JSONObject dataJsonObj = jsonData.getJSONObject("data");
                JSONArray taskListJsonObj = dataJsonObj.getJSONArray("action_list");
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                JavaType javaType =
                                mapper.getTypeFactory().constructParametricType(List.class, TaskAction.class);
                List<TaskAction> taskActionList =
                                mapper.readValue(getJsonString(taskListJsonObj), javaType);
                rsp.setData(taskActionList);
                
                LogUtil.i(TAG, "get task action list success, mfId = %d, size: %d", mfId, taskActionList.size());
            }
            else
            {
                LogUtil.w(TAG, "get task action list failed, mfId = %d, errCode = %d", mfId, rsp.getCode());
            }
        }
        catch(Exception e)
        {
            LogUtil.e(TAG, "response parse exception: ", e);
            rsp.setCode(174).setMessage(e.getMessage());
        }

        return rsp;
    }

    /**
     * Sends mf_id to /task/recycle/clear and returns only the header fields; no data is ever set,
     * so callers can judge the outcome only by code and message, and they receive the result as a
     * raw ReturnData.
     */
    public ReturnData requestCleanRecycle(long mfId)
    {
        ReturnData<List<TaskAction>> rsp = null;
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("mf_id", mfId);
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<List<TaskAction>>(11);
        }

        String url = ServerConfig.getTaskUrl("/task/recycle/clear");
        Map<String, String> headers = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(url, reqData, headers);

        JSONObject jsonData = ConnectionProxy.instance().sendCommonRequest(request);

        rsp = new ReturnData<List<TaskAction>>();

        try
        {
            // No isOK check follows: a server error code is passed through unchanged, and only a
            // missing or non-numeric code, or a null reply, turns into 174.
            rsp.setCode(jsonData.getInt("code"));
            rsp.setMessage(jsonData.optString("msg"));
            rsp.setRequestId(jsonData.optString("request_id"));
            rsp.setTimestamp(jsonData.optLong("timestamp"));
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "response parse exception: ", e);
            rsp.setCode(174).setMessage(e.getMessage());
        }

        return rsp;
    }

    /**
     * Looks up UserPermission entries for userIds at /user/permission; the reply's data is a bare
     * array with one element per returned permission, and the log lines print the requested ids
     * through StrUtil.longArrayToStr.
     */
    public ReturnData<List<UserPermission>> requestUserPermission(long[] userIds)
    {
        ReturnData<List<UserPermission>> rsp = null;
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("user_ids", JSONUtil.longArrayToJSONArray(userIds));
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<List<UserPermission>>(11);
        }

        String url = ServerConfig.getTaskUrl("/user/permission");
        Map<String, String> headers = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(url, reqData, headers);

        JSONObject jsonData = ConnectionProxy.instance().sendCommonRequest(request);

        rsp = new ReturnData<List<UserPermission>>();

        try
        {
            rsp.setCode(jsonData.getInt("code"));
            rsp.setMessage(jsonData.optString("msg"));
            rsp.setRequestId(jsonData.optString("request_id"));
            rsp.setTimestamp(jsonData.optLong("timestamp"));

            if (rsp.isOK())
            {
                JSONArray retJsonArray = jsonData.getJSONArray("data");
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                JavaType javaType =
                        mapper.getTypeFactory().constructParametricType(List.class, UserPermission.class);
                List<UserPermission> userPermissions =
                        mapper.readValue(getJsonString(retJsonArray), javaType);
                rsp.setData(userPermissions);
                LogUtil.i(TAG, "get user permission list success, userIds: %s, size: %d", StrUtil.longArrayToStr(userIds), userPermissions.size());
            }
            else
            {
                LogUtil.w(TAG, "get user permission list failed, userIds: %s, errCode: %d", StrUtil.longArrayToStr(userIds), rsp.getCode());
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "response parse exception: ", e);
            rsp.setCode(174).setMessage(e.getMessage());
        }

        return rsp;
    }

    /**
     * Queries /third/query with third_id and third_type, both sent as longs, and maps the reply's
     * data object directly onto one MfThirdStatus.
     */
    public ReturnData<MfThirdStatus> requestMfThirdStatus(long thirdId, long thirdType)
    {
        ReturnData<MfThirdStatus> rsp = null;
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("third_id", thirdId);
            reqData.put("third_type", thirdType);
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<MfThirdStatus>(11);
        }

        String url = ServerConfig.getTaskUrl("/third/query");
        Map<String, String> headers = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(url, reqData, headers);

        JSONObject jsonData = ConnectionProxy.instance().sendCommonRequest(request);

        rsp = new ReturnData<MfThirdStatus>();

        try
        {
            rsp.setCode(jsonData.getInt("code"));
            rsp.setMessage(jsonData.optString("msg"));
            rsp.setRequestId(jsonData.optString("request_id"));
            rsp.setTimestamp(jsonData.optLong("timestamp"));

            if (rsp.isOK())
            {
                JSONObject retJsonObject = jsonData.getJSONObject("data");
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                MfThirdStatus mfThirdStatusInternal =
                        mapper.readValue(getJsonString(retJsonObject), MfThirdStatus.class);
                rsp.setData(mfThirdStatusInternal);
                LogUtil.i(TAG, "get mf third status success, thirdId: %d, thirdType: %d", thirdId, thirdType);
            }
            else
            {
                LogUtil.w(TAG, "get mf third status failed, thirdId: %s, thirdType: %d, errCode: %d", thirdId, thirdType, rsp.getCode());
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "response parse exception: ", e);
            rsp.setCode(174).setMessage(e.getMessage());
        }

        return rsp;
    }

    /**
     * Calls /third/create with the manifest name, mfTaskManager as manager_id, the member ids, and
     * the third id and type. On success the data object must hold manifest, mf_mem_list and
     * mf_third, which are parsed in that order and combined into one MfThirdCreateResult.
     */
    public ReturnData<MfThirdCreateResult> requestMfThirdCreate(String mfName, long mfTaskManager, long[] memberIds, long thirdId, long thirdType)
    {
        ReturnData<MfThirdCreateResult> rsp = null;
        JSONObject reqData = new JSONObject();
        try
        {
            reqData.put("mf_name", mfName);
            reqData.put("manager_id", mfTaskManager);
            reqData.put("member_ids", JSONUtil.longArrayToJSONArray(memberIds));
            reqData.put("third_id", thirdId);
            reqData.put("third_type", thirdType);
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "wrap param to json failed: %s", e.getMessage());
            return new ReturnData<MfThirdCreateResult>(11);
        }

        String url = ServerConfig.getTaskUrl("/third/create");
        Map<String, String> headers = HttpUtil.getHeaderList();
        UCRequest request = new UCJSONRequest(url, reqData, headers);

        JSONObject jsonData = ConnectionProxy.instance().sendCommonRequest(request);

        rsp = new ReturnData<MfThirdCreateResult>();

        try
        {
            rsp.setCode(jsonData.getInt("code"));
            rsp.setMessage(jsonData.optString("msg"));
            rsp.setRequestId(jsonData.optString("request_id"));
            rsp.setTimestamp(jsonData.optLong("timestamp"));

            if (rsp.isOK())
            {
                JSONObject dataJsonObj = jsonData.getJSONObject("data");
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();

                // If any of the three parts is missing or malformed, an exception is thrown before
                // MfThirdCreateResult is built, so the caller gets code 174 and no partial result.
                JSONObject mfJsonObj = dataJsonObj.getJSONObject("manifest");
                ManifestInternal manifestInternal = mapper.readValue(getJsonString(mfJsonObj), ManifestInternal.class);

                JSONArray mfMemberListJsonArray = dataJsonObj.getJSONArray("mf_mem_list");
                JavaType javaType =
                        mapper.getTypeFactory().constructParametricType(List.class, MfMemInternal.class);
                List<MfMemInternal> mfMemberList =
                        mapper.readValue(getJsonString(mfMemberListJsonArray), javaType);

                JSONObject mfThirdJsonObj = dataJsonObj.getJSONObject("mf_third");
                MfThirdInternal mfThirdInternal = mapper.readValue(getJsonString(mfThirdJsonObj), MfThirdInternal.class);

                MfThirdCreateResult mfThirdCreateResult = new MfThirdCreateResult(manifestInternal, mfMemberList, mfThirdInternal);

                rsp.setData(mfThirdCreateResult);
                LogUtil.i(TAG, "create mf third success, thirdId: %d, thirdType: %d", thirdId, thirdType);
            }
            else
            {
                LogUtil.w(TAG, "create mf third failed, thirdId: %s, thirdType: %d, errCode: %d", thirdId, thirdType, rsp.getCode());
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "response parse exception: ", e);
            rsp.setCode(174).setMessage(e.getMessage());
        }

        return rsp;
    }

    /**
     * Serializes an array to text for Jackson. A non-null argument always passes the instanceof
     * test, so the text comes from NBSJSONArrayInstrumentation.toString; callers pass only arrays
     * returned by getJSONArray, which throws instead of returning null.
     */
    private String getJsonString(JSONArray jsonArray)
    {
        return !(jsonArray instanceof JSONArray) ? jsonArray.toString() : NBSJSONArrayInstrumentation.toString(jsonArray);
    }

    /**
     * Object counterpart of the array overload: a non-null argument is always serialized through
     * NBSJSONObjectInstrumentation.toString, and callers pass only results of getJSONObject, which
     * throws instead of returning null.
     */
    private String getJsonString(JSONObject jsonObj)
    {
        return !(jsonObj instanceof JSONObject) ? jsonObj.toString() : NBSJSONObjectInstrumentation.toString(jsonObj);
    }

    /**
     * Holds the singleton in a static field that the JVM initializes when this nested class is
     * first used, which happens only inside instance().
     */
    private static class InstanceHolder
    {
        private static final TaskRestAPI instance = new TaskRestAPI();
    }
}
