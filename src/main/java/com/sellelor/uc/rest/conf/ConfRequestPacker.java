/*
 * Builds the JSON request bodies for the conference REST calls: creating, updating, cancelling,
 * forwarding and answering invitations, listing and fetching details, joining and dialling out,
 * and binding, sync and meeting-room queries. Each public method starts from an empty JSONObject
 * and puts only the keys its guards allow, so a key is absent rather than set to a zero or empty
 * value. Create and update read a Conference and share packRecurrentProperty for the repeat rule.
 * The methods keep no state between calls apart from the log tag. JSONException from any put or
 * parse is passed to the caller.
 */
package com.sellelor.uc.rest.conf;

import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.conf.ConfCallOutPart;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferencePart;
import com.sellelor.uc.biz.conf.recurrent.RecurrentConfProperty;
import com.sellelor.uc.biz.conf.recurrent.RecurrentHelper;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class ConfRequestPacker {

	/**
	 * Log tag taken from the simple class name, shared by every log call below.
	 */
	private String TAG = ConfRequestPacker.class.getSimpleName();

	/**
	 * Reads the session and user id from the application instance, so these must be set before the
	 * call. The keys are put in one pass, and their order has no effect on the output.
	 */
	public JSONObject packCreateConfParams(int shareUserId, Conference conf) throws JSONException {
		JSONObject param = new JSONObject();
		param.put("appId", 2);
		param.put("sessionId",
		        MyApplication.getInstance().getLoginSessionID());
		param.put("userId", MyApplication.getInstance().getAppUserId());
		// Zero or a negative id leaves shareUserId out, so the request is made as the user named
		// in userId.
		if (shareUserId > 0) {
			param.put("shareUserId", shareUserId);
		}
		param.put("categories", conf.categories);

		param.put("joinUrlType", 1);
		param.put("participantsLists", conf.getConferencePartString());

		// The phone attendee list is left out when null or empty. Participants always go in as the
		// string from getConferencePartString.
		JSONArray phoneAttendees = conf.getPhoneAttendeeArrayList();
		if (phoneAttendees != null && phoneAttendees.length() > 0) {
			param.put("phoneAttendList", phoneAttendees);
		}

		// Title, location, summary and extrasInfo are URL-encoded before being put. Participant
		// and phone data are not.
		String title = StringUtil.urlEncode(conf.confName);
		param.put("title", title);
		param.put("location", StringUtil.urlEncode(conf.confAddress));
		param.put("isGnet", conf.isGnetConf ? 1 : 0);
		// The three allow flags are sent only for a Gnet conference. Otherwise they are left out,
		// not sent as 0.
		if (conf.isGnetConf) {
			param.put("allowHardVideo", conf.isAllowHardware ? 1 : 0);
			param.put("allowBox", conf.isAllowBox ? 1 : 0);
			param.put("allowLync", conf.isAllowLync ? 1 : 0);
		}
		param.put("wholeType", conf.isWholeDayConf ? 1 : 0);
		param.put("importance", conf.importance ? 1 : 0);

		param.put("summary", StringUtil.urlEncode(conf.confDesc));

		// length is the difference divided by 60 with integer division. For example, start 1000
		// and end 4600 give 3600 / 60 = 60, and a leftover part of a unit is dropped.
		param.put("startTime", conf.startTime);
		//开始时间+时长（分钟）的形式
		param.put("length", (conf.endTime - conf.startTime) / 60);

		param.put("thirdAppId", conf.thirdAppId);
		param.put("thirdSubType", conf.thirdSubType);
		param.put("thirdSubId", conf.thirdSubId);

		param.put("language", conf.language);
		param.put("email_language", conf.language);
		param.put("eventSource", conf.eventSource);
		if (!conf.isEmptyExternalId()) {
			param.put("externalId", conf.externalId);
		}

		// extrasInfo is sent only when the address info entity is set. Its JSON is turned into a
		// string by the instrumentation helper and then URL-encoded.
		if (conf.addressInfoEntity != null) {
			JSONObject extrasInfoJson = conf.getExtrasInfoJson();
			param.put("extrasInfo",
					StringUtil.urlEncode(!(extrasInfoJson instanceof JSONObject) ? extrasInfoJson.toString()
					: NBSJSONObjectInstrumentation.toString((JSONObject) extrasInfoJson)));
		}

		//会议室预定
		if (!StringUtil.isEmpty(conf.resInfos)) {
			// resInfos must hold JSON array text. Text that does not parse throws JSONException,
			// and no request body is returned.
			JSONArray roomArray = NBSJSONArrayInstrumentation.init(conf.resInfos);
			param.put("composeRoomList", roomArray);
		}
		param.put("meetingRoom", 1);
		// Recurrence keys depend only on recurrentprop being non-null. If packRecurrentProperty
		// returns null, timezone and the repeat end date or count are still sent, but cycleRole is
		// not.
		if (conf.recurrentprop != null) {
			param.put("timezone", conf.timezone);
			JSONObject recurrentpropJSON = packRecurrentProperty(conf.recurrentprop);
			if (recurrentpropJSON != null) {
				param.put("cycleRole", recurrentpropJSON);
			}
			//end date or repeat times
			if (conf.recurrentprop.repeatEndTime > 0) {
				param.put("repeatEndDate", conf.recurrentprop.repeatEndTime);
			}
			if (conf.recurrentprop.repeatCount > 0) {
				param.put("repeatCount", conf.recurrentprop.repeatCount);
			}
		}
		//日志中不输出sessionId
		JSONObject logParam = new JSONObject(param.toString());
		logParam.remove("sessionId");
		LogUtil.i(TAG, "CreateConfParams -> %s", logParam.toString());

		return param;
	}

	/**
	 * 打包重复会议属性
	 * @param recurrentConfProperty
	 * @return
	 * @throws JSONException
	 */
	private JSONObject packRecurrentProperty(RecurrentConfProperty recurrentConfProperty) throws JSONException {
		// Returns null both for a null property and for any rule that fails validation, and
		// callers treat null as "no cycleRole".
		JSONObject recurrentpropJSON = null;

		if (recurrentConfProperty == null) {
			return recurrentpropJSON;
		}
		recurrentpropJSON = new JSONObject();
		// interval and frequency are put before frequency is checked. On the null-return paths
		// this partly filled object is thrown away.
		recurrentpropJSON.put("interval", recurrentConfProperty.interval);
		recurrentpropJSON.put("frequency", recurrentConfProperty.frequency);
		// Only "daily", "weekly" and "monthly" are accepted. For example, "yearly" reaches the
		// final else and returns null.
		String frequency = recurrentConfProperty.frequency;
		//判断重复正确性，如果不正确，直接返回null
		if (VerifyUtil.isNull(frequency)){
			return  null;
		}else if (frequency.equals("daily")) {
			//天
			//不需要设置额外的信息
		}else if (frequency.equals("weekly")) {
			//周
			recurrentpropJSON.put("byday",
					RecurrentHelper.getWeekDayStringByList(recurrentConfProperty.weekDayList));
		} else if (frequency.equals("monthly")) {
			// A monthly rule with no month days is rejected. A weekly rule is not checked this way
			// and sends whatever string the helper builds from weekDayList.
			if (VerifyUtil.isNullOrEmpty(recurrentConfProperty.monthDayList)){
				return  null;
			}else{
				//月
				recurrentpropJSON.put("bymonthday",
						RecurrentHelper.getMonthDayListString(recurrentConfProperty.monthDayList));
			}

		} else {
			return null;
		}
		return recurrentpropJSON;
	}

	/**
	 * Unlike create, this always sends shareUserId, even when it is 0. It sends no session or user
	 * id, and it adds isCycle and eventId.
	 */
	public JSONObject packUpdateConfParams(int shareUserId, Conference conf, int editType) throws JSONException {
		JSONObject params = new JSONObject();
		params.put("appId", 2);
		params.put("shareUserId", shareUserId);
		params.put("categories", conf.categories);
		params.put("participantsLists", conf.getConferencePartString());

		JSONArray phoneAttendees = conf.getPhoneAttendeeArrayList();
		if (phoneAttendees != null && phoneAttendees.length() > 0) {
			params.put("phoneAttendList", phoneAttendees);
		}

		params.put("title", StringUtil.urlEncode(conf.confName));
		params.put("location", StringUtil.urlEncode(conf.confAddress));
		params.put("isGnet", conf.isGnetConf ? 1 : 0);
		if (conf.isGnetConf) {
			params.put("allowHardVideo", conf.isAllowHardware ? 1 : 0);
			params.put("allowBox", conf.isAllowBox ? 1 : 0);
			params.put("allowLync", conf.isAllowLync ? 1 : 0);
		}
		params.put("wholeType", conf.isWholeDayConf ? 1 : 0);
		params.put("importance", conf.importance ? 1 : 0);

		params.put("summary", StringUtil.urlEncode(conf.confDesc));
		params.put("startTime", conf.startTime);
		//开始时间+时长（分钟）的形式
		params.put("length", (conf.endTime - conf.startTime) / 60);
		params.put("language", conf.language);
		params.put("email_language", conf.language);
		params.put("isCycle", conf.isRecurrent);
		params.put("eventId", conf.eventID);

		// editType 0 resends the whole recurrence rule. Any other value sends only ori_start,
		// which identifies the occurrence being edited.
		if (editType == 0) {
			// When isRecurrent is true, recurrentprop is read directly, so it must be non-null
			// here or the repeat-field lookups throw.
			if (conf.isRecurrent) {
				params.put("timezone", conf.timezone);
				JSONObject recurrentpropJSON = packRecurrentProperty(conf.recurrentprop);
				if (recurrentpropJSON != null) {
					params.put("cycleRole", recurrentpropJSON);
				}
				//end date or repeat times
				if (conf.recurrentprop.repeatEndTime > 0) {
					params.put("repeatEndDate", conf.recurrentprop.repeatEndTime);
				}
				if (conf.recurrentprop.repeatCount > 0) {
					params.put("repeatCount", conf.recurrentprop.repeatCount);
				}
			}
		} else {
			//在编辑重复会议时，需要提供该字段
			params.put("ori_start", conf.oriStartTime);
		}//end of if - else (editType == 0)

		if (conf.addressInfoEntity != null) {
			JSONObject extrasInfoJson = conf.getExtrasInfoJson();
			params.put("extrasInfo",
					StringUtil.urlEncode(!(extrasInfoJson instanceof JSONObject) ? extrasInfoJson.toString()
					: NBSJSONObjectInstrumentation.toString((JSONObject) extrasInfoJson)));
		}

		//支持会议室编辑，添加 composeRoomList 字段
		if (!TextUtils.isEmpty(conf.resInfos)) {
			JSONArray roomArray = NBSJSONArrayInstrumentation.init(conf.resInfos);
			params.put("composeRoomList", roomArray);
		}
		params.put("meetingRoom", 1);

		// The whole body, with no sessionId key in it, is written to the info log through the
		// instrumentation helper's toString.
		LogUtil.i(TAG, "updateConfParams -> %s",
				!(params instanceof JSONObject) ? params.toString()
				: NBSJSONObjectInstrumentation.toString((JSONObject) params));
		return params;
	}

	/**
	 * 取消会议
	 * @param shareId
	 * @param language 语言类型
	 * @param oriStart >0时作为原始开始时间传入
	 * @return
	 * @throws JSONException
	 */
	public JSONObject packCancelConf(int shareId, int language, int emailLanguage, long oriStart, long eventId)
			throws JSONException {
		// Builds the cancel body. language and email_language come from separate arguments here,
		// while create and update send the same value for both.
		JSONObject params = new JSONObject();
		params.put("appId", 2);
		if (shareId > 0) {
			params.put("shareUserId", shareId);
		}
		params.put("eventId", eventId);
		params.put("language", language);
		params.put("email_language", emailLanguage);
		// oriStart is sent only when positive. A zero or negative value leaves ori_start out.
		if (oriStart > 0) {
			params.put("ori_start", oriStart);
		}
		LogUtil.i(TAG, "packCancelConf->%s",
				!(params instanceof JSONObject) ? params.toString()
				: NBSJSONObjectInstrumentation.toString((JSONObject) params));
		return params;
	}

	/**
	 * 事件转发
	 * @param appId      APP ID
	 * @param shareUserId 共享会议的目标用户
	 * @param partList  参会人列表
	 * @param language 语言
	 * @param oriStartTime 原始开始时间
	 * @param isRecurrent 是否重复会议
	 * @param isThirdShare 是否第三方分享
	 * @return
	 * @throws JSONException
	 */
	public JSONObject packForwardConf(int appId, int shareUserId, List<ConferencePart> partList, int language, long oriStartTime ,
	                                  long eventId, boolean isRecurrent, boolean isThirdShare) throws JSONException {
		// appId comes from the caller here rather than being fixed at 2 as in create, update and
		// cancel.
		JSONObject params = new JSONObject();
		params.put("appId", appId);
		params.put("shareUserId", shareUserId);
		params.put("language", language);
		params.put("eventId", eventId);
		params.put("isCycle", isRecurrent);
		// ori_start is sent only for a recurring event with a non-zero start time.
		if(isRecurrent && oriStartTime != 0L)
			params.put("ori_start", oriStartTime);
		// A third-party share returns after the header fields, with no participant lists and no
		// meetingRoom.
		if (!isThirdShare) {

			int len = 0;
			if (partList != null) {
				len = partList.size();
			}
			// A null or empty list also returns the header-only body early and logs a warning, so
			// participantsLists, phoneAttendList and meetingRoom are left out.
			if (len <= 0) {
				LogUtil.w(TAG, "packForwardConf->parts.len less than 0, parts = %s", partList);
				return params;
			}
			JSONArray parts = new JSONArray();
			JSONArray phoneParts = new JSONArray();
			for (ConferencePart part : partList) {
				JSONObject item = new JSONObject();
				item.put("type", part.partType);
				// Type 1 sends the user id as a decimal string plus the real name. Type 2 uses the
				// email as both user and name. Type 3 goes to the phone list. Parts of any other
				// type are dropped.
				if (part.partType == 1) {
					item.put("user", String.valueOf(part.userID));
					item.put("name", part.realName);
					parts.put(item);
				} else if (part.partType == 2) {
					item.put("user", part.email);
					item.put("name", part.email);
					parts.put(item);
				} else if (part.partType == 3) {
					//电话参会人
					JSONObject obj = new JSONObject();
					try {
						if (part.phoneContacter != null) {
							obj.put("phone", part.phoneContacter.getFirstNumber());
							obj.put("name", part.phoneContacter.getDisplayName());
							obj.put("email", part.phoneContacter.getEmail());
							phoneParts.put(obj);
						}
					} catch (JSONException e) {
						LogUtil.e(TAG, "getPhoneAttendeeArrayList json exception: " + e);
					}
				}
			}
			params.put("participantsLists", parts);
			params.put("phoneAttendList", phoneParts);
			params.put("meetingRoom",1);
		}
		return params;
	}

	/**
	 * ori_start marks the occurrence being answered. It is sent only for a recurring event with a
	 * non-zero startTime.
	 */
	public JSONObject packProcessConfInviteParams(int shareId, int hostId, int status, long eventId, boolean isRecurrent, long startTime) throws JSONException {
		JSONObject params = new JSONObject();
		params.put("shareUserId", shareId);
		params.put("hostId", hostId);
		params.put("status", status);
		params.put("eventId", eventId);
		params.put("isCycle", isRecurrent);
		if (isRecurrent && startTime != 0L) {
			params.put("ori_start", startTime);
		}
		return params;
	}

	public JSONObject packChangedBriefList(int shareUserId, long startTime) throws JSONException {
		JSONObject params = new JSONObject();
		// The check is >= 0, so a share id of 0 is still sent. Only a negative id leaves the key
		// out.
		if (shareUserId >= 0) {
			params.put("shareUserId", shareUserId);
		}
		params.put("startTime", startTime);

		return params;
	}

	public JSONObject packBriefList(int shareUserId, long startTime, long endTime) throws JSONException {
		JSONObject params = new JSONObject();
		if (shareUserId >= 0)
			params.put("shareUserId", shareUserId);
		params.put("startTime", startTime);
		params.put("endTime", endTime);
		return params;
	}

	/**
	 * 组装请求会议列表的参数
	 * @param shareUserId
	 * @param startTime
	 * @param endTime
	 * @param page
	 * @param limit  需要拉取数据的数量
	 * @param eventIdFilter
	 * @param filterAsc
	 * @return
	 * @throws JSONException
	 */
	public JSONObject packRequestConfListParam(int shareUserId, long startTime, long endTime, int page, int limit, long eventIdFilter, boolean filterAsc) throws JSONException {
		// Each filter is put only inside its own range. For example, page 0 is sent but limit 0
		// and eventIdFilter 0 are not, and a negative shareUserId is dropped. filterAsc and
		// clientType 3 are always sent.
		JSONObject params = new JSONObject();
		if (shareUserId >= 0)
			params.put("shareUserId", shareUserId);
		if (startTime > 0)
			params.put("startTime", startTime);
		if (endTime > 0)
			params.put("endTime", endTime);
		if (page >= 0) {
			params.put("page", page);
		}
		if (limit > 0) {
			params.put("limit", limit);
		}
		if (eventIdFilter > 0) {
			params.put("eventIdFilter", eventIdFilter);
		}
		params.put("filterAsc", filterAsc);
		params.put("clientType",3);


		return params;
	}

	/**
	 * 组装请求会议详情的参数
	 * @param shareUserId
	 * @param startTime
	 * @param endTime
	 * @param confID
	 * @param eventIds
	 * @return
	 * @throws JSONException
	 */
	public JSONObject packRequestConfDetailParam(int shareUserId, long startTime, long endTime, int confID, String eventIds) throws JSONException {
		JSONObject params = new JSONObject();
		if (confID > 0) {
			params.put("conferenceId", confID);
		}
		if (!TextUtils.isEmpty(eventIds)) {
			params.put("eventIds", eventIds);
		}

		if (shareUserId >= 0) {
			params.put("shareUserId", shareUserId);
		}

		if (startTime > 0) {
			params.put("startTime", startTime);
		}
		//未指定结束时间时，结束时间取起始时间后1天
		if (endTime == 0) {
			if (startTime > 0)
				params.put("endTime", startTime + 86400000L);
		} else {
			if (endTime > 0) {
				params.put("endTime", endTime);
			}
		}

		return params;
	}

	public JSONObject packGetAccessNumParams(String phoneNum, String acFlag, String strategy) throws JSONException {
		JSONObject param = new JSONObject();
		param.put("phone", phoneNum);
		param.put("acFlag", acFlag);
		param.put("strategy", strategy);

		return param;
	}

	/**
	 * This overload sends tempConfId and conferenceId. The ten-argument overload below sends
	 * userName, password and domain instead. Both leave out new_name and url when they are empty.
	 */
	public JSONObject packJoinConfParams(int appId, String userId, String confPwd, String userAccount, String passWord, String newName, String from, String url, String tempUserId, String domain, String tempConfId, int confId) throws JSONException {
		JSONObject param = new JSONObject();
		param.put("appId", appId);
		param.put("name", userId);
		param.put("pwd", confPwd);
		if (!TextUtils.isEmpty(newName)) {
			param.put("new_name", newName);
		}
		param.put("from", from);
		if (!TextUtils.isEmpty(url)) {
			param.put("url", url);
		}
		param.put("tempUserId", tempUserId);
		//来自外部呼入的临时会议ID字符串
		param.put("tempConfId", tempConfId);
		param.put("conferenceId", confId);

		return param;
	}

	public JSONObject packCallOutJoinConf(String billingCode, List<ConfCallOutPart> partyList, String bridgeName) throws JSONException {
		JSONObject param = new JSONObject();
		param.put("billingCode", billingCode);
		param.put("bridgeName", bridgeName);
		JSONArray jsonArray = new JSONArray();

		JSONObject paramsub = new JSONObject();
		// Only the first callee in the list is sent. A null or empty list still produces a
		// partyList holding one empty object.
		if(partyList != null && partyList.size() > 0){
			ConfCallOutPart cpart = partyList.get(0);
			paramsub.put("phone",cpart.phonenum);
			paramsub.put("role",cpart.role);
			paramsub.put("userId",cpart.userId);
		}
		jsonArray.put(paramsub);
		param.put("partyList", jsonArray);
		return param;
	}

	public JSONObject packHangUpJoinConf(String billingCode , String[] partyIds) throws JSONException{
		JSONObject param = new JSONObject();
		param.put("billingCode", billingCode);
		JSONArray jsonArray = new JSONArray();
		// partyIds must be non-null with at least one element, or this line throws. Only the first
		// id goes into partyList.
		jsonArray.put(partyIds[0]);
		param.put("partyList", jsonArray);
		return param;
	}

	public JSONObject packJoinConfParams(int appId, String userId, String confPwd, String userAccount, String passWord, String newName, String from, String url, String tempUserId, String domain) throws JSONException {
		JSONObject param = new JSONObject();
		param.put("appId", appId);
		param.put("name", userId);
		param.put("pwd", confPwd);
		if (!TextUtils.isEmpty(newName)) {
			param.put("new_name", newName);
		}
		param.put("from", from);
		if (!TextUtils.isEmpty(url)) {
			param.put("url", url);
		}
		param.put("userName", userAccount);
		param.put("password", passWord);
		if (!TextUtils.isEmpty(domain)) {
			param.put("domain", domain);
		}
		param.put("tempUserId", tempUserId);

		return param;
	}

	/**
	 * The share-list request takes no arguments and has no fields, so it always returns an empty
	 * object.
	 */
	public JSONObject packGetShareListParams() throws JSONException {
		JSONObject param = new JSONObject();

		return param;
	}

	/**
	 * 拼接会议summary列表请求参数
	 *
	 * @param eventId
	 * @param confStartTime
	 * @return
	 * @throws JSONException
	 */
	public JSONObject packRequestSummerayListParams(long eventId, long confStartTime) throws JSONException {
		// Packs the request for a conference's summary list: the event id and the conference start
		// time, with no checks on either value.
		JSONObject parms = new JSONObject();
		parms.put("startTime", confStartTime);
		parms.put("eventId", eventId);
		return parms;
	}

	/**
	 * 拼接会议summary详情请求参数
	 *
	 * @param confSummaryId
	 * @return
	 * @throws JSONException
	 */
	public JSONObject packRequestSummerayInfoParams(long confSummaryId) throws JSONException {
		JSONObject parms = new JSONObject();
		parms.put("summaryId", confSummaryId);
		return parms;
	}

	public JSONObject packRequestSetBindInfo(boolean bind, int uid, String sessionId, String bindIdentify,
	                                         String deviceId) throws JSONException {
		JSONObject parms = new JSONObject();
		// Binding maps to status 1 and unbinding to 2. The device id goes out as resId and the
		// bind identifier as bindingData.
		int status = bind ? 1 : 2;
		parms.put("userId", uid);
		parms.put("sessionId", sessionId);
		parms.put("resId", deviceId);
		parms.put("bindingData", bindIdentify);
		parms.put("status", status);
		return parms;
	}

	public JSONObject packRequestGetBindInfo(int uid, String sessionId) throws JSONException {
		JSONObject parms = new JSONObject();
		parms.put("userId", uid);
		parms.put("sessionId", sessionId);
		return parms;
	}

	public JSONObject packRequestSetSyncInfo(long eventId, String externalId) throws JSONException {
		JSONObject parms = new JSONObject();
		JSONObject obj = new JSONObject();
		// The event id becomes a decimal string key mapped to the external id. For example, 42 and
		// "abc" give externalSyncInfo {"42":"abc"}.
		obj.put(eventId + "", externalId);
		parms.put("externalSyncInfo", obj);
		return parms;
	}

	public JSONObject packRequestGetSyncInfo(long eventIds[]) throws JSONException {
		JSONObject parms = new JSONObject();
		JSONArray array = new JSONArray();
		// A null array still sends eventIds as an empty JSON array rather than leaving the key
		// out.
		if (eventIds != null) {
			for (long id : eventIds) {
				array.put(id);
			}
		}
		parms.put("eventIds", array);
		return parms;
	}

	public JSONObject packRequestGetEventsByExternalIds(String externalIds[]) throws JSONException {
		JSONObject parms = new JSONObject();
		JSONArray array = new JSONArray();
		// As with event ids, a null array sends externalIds as an empty array.
		if (externalIds != null) {
			for (String id : externalIds) {
				array.put(id);
			}
		}
		parms.put("externalIds", array);
		return parms;
	}

	public JSONObject packRequestListDeviceByIds(int shareUserId, List<Long> roomIds, List<Long> equipIds) throws
			JSONException {
		JSONObject parms = new JSONObject();
		JSONArray roomArray = new JSONArray();
		JSONArray equipArray = new JSONArray();
		// Here the share id needs to be strictly positive, unlike the list and detail requests,
		// which accept 0.
		if(shareUserId > 0){
			parms.put("shareUserId",shareUserId);
		}
		// Null room or equipment lists become empty arrays, so roomList and equipList are always
		// present.
		if (roomIds != null) {
			for (Long id : roomIds) {
				roomArray.put(id);
			}
		}
		if (equipIds != null) {
			for (Long id : equipIds) {
				equipArray.put(id);
			}
		}
		parms.put("roomList", roomArray);
		parms.put("equipList", equipArray);
		return parms;
	}

	public JSONObject packRequestRoomsByEventId(int shareUserId, long eventId, int[] roomIds) throws JSONException {
		JSONObject params =  new JSONObject();
		JSONArray array = new JSONArray();
		if(shareUserId > 0){
			params.put("shareUserId",shareUserId);
		}
		params.put("eventId", eventId);
		// roomIdList is left out entirely when the array is null or empty, and eventId is always
		// sent.
		if(roomIds != null && roomIds.length > 0){
			for(int i = 0;i < roomIds.length;i++){
				array.put(roomIds[i]);
			}
			params.put("roomIdList",array);
		}
		return params;
	}

	/**
	 * 请求修改会议室信息
	 * @param shareUserId
	 * @param hostId
	 * @param eventId
	 * @param newRoomInfo
	 * @return
	 * @throws JSONException
	 */
	public JSONObject packRequestUpdateRoomInfo(int shareUserId,int hostId,long eventId,String newRoomInfo) throws JSONException {
		JSONObject params = new JSONObject();
		if (shareUserId > 0){
			params.put("shareUserId",shareUserId);
		}
		params.put("hostId",hostId);
		params.put("eventId",eventId);
		// newRoomInfo must be JSON array text. A parse failure throws JSONException to the caller,
		// and empty text leaves composeRoomList out.
		if(!StringUtil.isEmpty(newRoomInfo)) {
			JSONArray roomArray = NBSJSONArrayInstrumentation.init(newRoomInfo);
			params.put("composeRoomList", roomArray);
		}
		return params;
	}


}
