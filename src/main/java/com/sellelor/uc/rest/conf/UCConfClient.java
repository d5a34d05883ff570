/*
 * Wraps the server's conference, summary, binding, room, device, recording and reminder endpoints
 * behind one lazily created shared client. Each public method builds a JSON body through
 * ConfRequestPacker, RequestPacker.packJsonParam or direct JSONObject puts. It posts that body
 * with UCJSONRequest through the shared UCConnection and reads errorCode from the reply's "code"
 * field. On success the body is filled by ConfResponseParser or by inline field reads, or the
 * whole ReturnMessage is replaced by one the parser returns. Null replies and caught exceptions
 * become fixed error codes instead of being rethrown, and create, update and recurring forward
 * write server-assigned identifiers back into the caller's Conference.
 */
package com.sellelor.uc.rest.conf;

import android.text.TextUtils;

import com.sellelor.uc.activity.conf.ConferenceRoomInfo;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.conf.ConfCallOutPart;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferencePart;
import com.sellelor.uc.biz.conf.RoomRecord;
import com.sellelor.uc.biz.conf.TripRemindInfo;
import com.sellelor.uc.rest.RequestPacker;
import com.sellelor.uc.rest.UCConnection;
import com.sellelor.uc.rest.UCJSONRequest;
import com.sellelor.uc.rest.UCRequest;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.data.ParserException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method returns only after sendCommonRequest hands back its reply, so a caller gets
 * the finished ReturnMessage from a single call. Besides the singleton reference, the class holds
 * only the connection, the request packer and the response parser, and every method reuses those
 * three objects.
 */
@NBSInstrumented
public class UCConfClient {
   private static final String TAG = UCConfClient.class.getSimpleName();

   // 获取Conference列表的地址
   public static final String URL_CONF_LIST_ACTION = "/conference/getConferenceList";

   // 获取Conference详细信息
   public static final String URL_CONF_DETAIL_ACTION = "/conference/getConferenceInfoByIds";

   // 获取Conference共享列表
   public static final String URL_CONF_SHARELIST_ACTION = "/conference/getShareList";

   // 处理会议邀请
   public static final String URL_CONF_HANDLE_INVITATION_ACTION = "/conference/processConferenceInvitation";

   // 转发会议

   public static final String URL_CONF_FORWARD_ACTION = "/conference/forwardConference_new";
   // 创建Conference的地址
   public static final String URL_CONF_CREATE_ACTION = "/conferencepc3/CreateReservConference_new";

   // 组会议获取接入号码
   public static final String URL_GET_ACCESS_NUM_ACTION = "/conferencepc3/getPhoneAccessNum";
   // 组会议
   public static final String URL_CALL_OUT_JOIN_CONF = "/conferencepc3/ice2pg";

   // 组会议的挂断操作
   public static final String URL_HANG_UP_JOIN_CONF = "/conferencepc3/hangupParty";

   // 更新Conference的地址
   public static final String URL_CONF_UPDATE_ACTION = "/conferencepc3/updateReservConference_new";

   // 获取Conference摘要列表的地址
   public static final String URL_CONF_SUMMARY_ACTION = "/confsummary/getSummaryListByEventId";

   // 获取Conference摘要信息的地址
   public static final String URL_CONF_CONF_SUMMARY_INFO = "/confsummary/viewConfSummary";

   // 上传附件的地址
   public static final String URL_CONF_UPLOAD_FILE = "/confsummary/uploadFile";

   //删除附件信息
   public static final String URL_CONF_DELETE_FILE = "/confsummary/deleteFile";

   // 取消指定的会议地址
   public static final String URL_CONF_CANCEL_ACTION = "/conferencepc3/cancelReservConference_new";

   // 删除指定会议录制记录
   public static final String URL_CONF_DELETE_RECORD_ACTION = "/conference/delRecordVideo";

   // 设置Exchange绑定信息地址
   public static final String URL_CONF_SET_BIND = "/setExchangeBindingInfo";

   // 获取Exchange绑定信息地址
   public static final String URL_CONF_GET_BIND = "/getExchangeBindingInfo";

   // 设置Exchange返回事件同步信息地址
   public static final String URL_CONF_SET_EXCHANGE_SYNC_INFO = "/setExchangeSyncInfo";

   // 获取Exchange返回事件同步信息地址
   public static final String URL_CONF_GET_EXCHANGE_SYNC_INFO = "/getExchangeSyncInfo";

   // 根据外部ID获取事件ID
   public static final String URL_CONF_GET_EVENTS_BY_EXTERNALID = "/getEventIdsByExternalIds";

   // 根据组织ID获取房间列表
   public static final String URL_UNIFORM_ROOM_LIST_ACTION = "/listByOrgId";

   // 查询房间信息
   public static final String URL_UNIFORM_ROOM_CHECK_ACTION = "/check";

   // 查询房间密码
   public static final String URL_UNIFORM_ROOM_CHECKPASSWORD_ACTION = "/checkPassword";

   // 获取全部周期会议
   public static final String URL_CONF_RECURRENCE_ALL = "/conference/recurrence/all";
   /**
    * 设备
    */
   // 查询设备的忙闲状态
   public static final String URL_CONF_ROOM_INFO_BY_EVENT_ID = "/conference/device/listbyeventid";

   // 查询部分设备信息
   public static final String URL_CONF_DEVICE_LIST_BY_ID = "/conference/device/listbyid";

   // 查询全部设备信息
   public static final String URL_CONF_DEVICE_ALL = "/conference/device/all";

   // 更改房间信息
   public static final String URL_CONF_UPDATE_ROOM_INFO = "/conferencepc3/updateRoom";

   //获取最近有会议存在的忙闲信息
   public static final String URL_CONF_BUSY_FREE_LIST = "/conference/busyfree/list";

   //根据会议号或者日期查询会议信息
   public static final String URL_CONF_BRIEF_LIST = "/conference/briefList";

   //根据时间获取改变的会议号，这个方法主要获取改变但是还未同步到本地的会议信息
   public static final String URL_CONF_CHANGED_BRIEF_LIST = "/conference/changedBriefList";

   //录制列表
   public static final String URL_ROOM_MANAGER_RECORD_LIST = "/record/list";

   //录制已读
   public static final String URL_ROOM_MANAGER_RECORD_ACKREAD = "/record/ackread";

   //获取录制未读数
   public static final String URL_ROOM_MANAGER_RECORD_UNREAD = "/record/unread";

   //校验录制角色
   public static final String URL_ROOM_MANAGER_CHECKROLE = "/checkrole";

   //会前通知
   public static final String URL_CONF_CREATE_TRIP_REMIND = "/conference/remind/create";

   //取消会议会前提醒 /conference/remind/remove
   public static final String URL_CONF_REMOVE_TRIP_REMIND = "/conference/remind/remove";

   //获取会前提醒信息 /conference/remind/detail
   public static final String URL_CONF_GET_TRIP_REMIND = "/conference/remind/detail";

   //获取GNet客户端类型
   public static final String URL_CONF_GNET_CLIENT_TYPE = "/conference/gnet/client/type";

   //获取会议加入URL链接
   public static final String URL_CONF_SHARE_JOIN_LINK = "/conference/getjoinurl";

   /**
    * Marked volatile so that the double-checked locking in getInstance publishes a fully
    * constructed client. Without it, another thread could see a non-null reference before the
    * constructor's field writes are visible.
    */
   private static volatile UCConfClient instance;

   /**
    * The connection, packer and parser are set once in the private constructor and never
    * reassigned. Because getInstance is the only way to obtain the client, all callers share one
    * of each.
    */
   private UCConnection httpMgr;
   private ConfRequestPacker reqPacker;
   private ConfResponseParser respParser;

   /**
    * Private so that instances come only from getInstance; the connection is the shared
    * UCConnection singleton, not a new one.
    */
   private UCConfClient() {
      this.httpMgr = UCConnection.getInstance();
      this.reqPacker = new ConfRequestPacker();
      this.respParser = new ConfResponseParser();
   }

   /**
    * The first null check avoids taking the lock once the client exists. The second check, inside
    * the lock, stops two threads that both saw null from each constructing a client.
    */
   public static UCConfClient getInstance() {
      if (instance == null) {
         synchronized (UCConfClient.class) {
            if (instance == null) {
               instance = new UCConfClient();
            }
         }
      }
      return instance;
   }

   /**
    * <p>Title: requestConfList</p>
    * <p>Description: 向服务器请求Conference列表</p>
    *
    * @param shareUserId 共享用户ID
    * @param startTime   conference列表开始时间
    * @param endTime     conference列表结束时间
    * @param page        分页
    * @param limit       分页限制个数
    * @return ReturnMessage 消息返回对象
    */
   public ReturnMessage requestConfList(int shareUserId, long startTime, long endTime, int page, int limit, long eventIdFilter, boolean filterAsc) {
      // Starts with a default ReturnMessage; on success it is replaced entirely by the parser's
      // result, so anything set on it beforehand is discarded.
      ReturnMessage rm = new ReturnMessage();

      String url = Constants.getUniformUrl(URL_CONF_LIST_ACTION, true);

      UCRequest uckRequest;
      try {
         // Packing happens inside the try, so a JSONException thrown while building the body is
         // reported as 174, the same as a malformed reply.
         uckRequest = new UCJSONRequest(url, reqPacker.packRequestConfListParam(shareUserId, startTime, endTime, page, limit, eventIdFilter, filterAsc), "POST");
         JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            // getInt throws when "code" is missing or not numeric, which sends control to the 174
            // branch rather than treating the reply as a success.
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
               // The parser builds and returns its own ReturnMessage from the reply; an iCalendar
               // parse failure inside it surfaces as ParserException and becomes 179.
               rm = respParser.parseConfListResponse(jsonObj);
            } else {
               // Failing server codes are remapped by ErrorHandler.mergeNetError before the caller
               // sees them; the success path skips this call.
               rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
            }
         } else {
            LogUtil.e(TAG, "requestConfList->" + "response of jsonObj is null!");
            // 173 is the code this class assigns whenever sendCommonRequest returns null.
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "requestConfList->json exception", jsone);
      } catch (ParserException ep) {
         rm.errorCode = 179;
         LogUtil.e(TAG, "requestConfList->icalendar parse exception", ep);
      }

      return rm;
   }

   //发起会议
   public ReturnMessage requestCreateConf(int shareUserId, Conference conf) {
      // On success the body is the caller's own Conference, updated in place. On failure it may
      // hold a ConferenceRoomInfo describing the rooms and equipment named in the reply.
      ReturnMessage rm = new ReturnMessage();
      JSONObject jsonObj = null;
      String url = Constants.getUniformUrl(URL_CONF_CREATE_ACTION, true);
      UCRequest uckRequest = null;
      try {
         // The packer builds the create body from shareUserId and the whole Conference; any
         // JSONException it throws lands in the 174 catch.
         JSONObject params = reqPacker.packCreateConfParams(shareUserId, conf);
         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);

         if (jsonObj != null) {
            // optInt yields 0 rather than throwing when "code" is absent, so a reply without a
            // code is judged by isSuccessFul on 0 instead of becoming 174.
            rm.errorCode = jsonObj.optInt("code");
            if (rm.isSuccessFul()) {
               // getJSONObject throws if a success reply lacks "data", which turns an otherwise
               // successful create into error 174 with conf left unchanged.
               JSONObject data = jsonObj.getJSONObject("data");
               // Each server value falls back to 0 or an empty string when absent. The fields are
               // written one by one into the caller's object, so the caller sees the new ids even
               // without reading rm.body.
               conf.confID = data.optInt("conferenceid", 0);
               conf.hosterPwd = data.optString("pcode1", "");
               conf.confPwd = data.optString("pcode2", "");
               conf.eventID = data.optLong("eventid", 0);
               conf.billingCode = data.optInt("billingcode", 0);
               conf.relateDiscussionID = data.optInt("groupId");
               rm.body = conf;
            } else {
               // optJSONObject returns null for an absent or non-object "data", in which case body
               // stays unset and only the failing code is returned.
               JSONObject data = jsonObj.optJSONObject("data");
               if (data != null) {
                  // Converts the room and equipment status lists in the failure payload into a
                  // ConferenceRoomInfo for the caller to show what could not be booked.
                  rm.body = parseInvalidMeetingRes(data);
               }
               LogUtil.e(TAG, "requestCreateConf error data:-->" + jsonObj);
            }
         } else {
            LogUtil.e(TAG, "requestCreateConf->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "requestCreateConf->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "requestCreateConf->exception", e);
      }

      return rm;
   }

   /**
    * 解析部分容错返回
    *
    * @return
    */
   private ConferenceRoomInfo parseInvalidMeetingRes(JSONObject body) throws JSONException {

      // Reads a failure payload. The first entry of "room" sets roomId and roomStatus, and every
      // entry of "equip" becomes one DeviceInfoBean with its id and status. Absent ids and
      // statuses read as 0 through optInt.
      ConferenceRoomInfo roomInfo = new ConferenceRoomInfo();
      JSONArray equi;
      try {
         JSONArray room = body.optJSONArray("room");
         if (room != null) {
            // Only index 0 is read. For example, room [{"id":5,"status":2},{"id":7,"status":1}]
            // yields roomId 5 and roomStatus 2, and the second room is ignored.
            if (room.length() > 0) {
               JSONObject item = (JSONObject) room.get(0);
               roomInfo.roomId = item.optInt("id");
               roomInfo.roomStatus = item.optInt("status");
            }
         }
         equi = body.optJSONArray("equip");
         // Devices go into a local list and are appended in one addAll after the loop. When
         // "equip" is absent, mDeviceInfoList is left as ConferenceRoomInfo created it.
         List<ConferenceRoomInfo.DeviceInfoBean> deviceList = new ArrayList<>();
         if (equi != null) {
            for (int i = 0; i < equi.length(); i++) {
               // DeviceInfoBean is an inner class, so each instance must be created through the
               // enclosing roomInfo.
               ConferenceRoomInfo.DeviceInfoBean device = roomInfo.new DeviceInfoBean();
               JSONObject item = (JSONObject) equi.get(i);
               device.equipId = item.optInt("id");
               device.equipStatus = item.optInt("status");
               deviceList.add(device);
            }
            roomInfo.mDeviceInfoList.addAll(deviceList);
         }
      } catch (JSONException e) {
         // A JSONException here is logged and swallowed, and the partly filled roomInfo is still
         // returned to the caller.
         LogUtil.e(TAG, "parseInvalidMeetingRes exception: " + e);
      }

      return roomInfo;
   }

   /**
    * 组会议：获取接入号码
    *
    * @param phoneNum
    * @param acFlag
    * @param strategy
    * @return
    */
   public ReturnMessage requstAccessNum(String phoneNum, String acFlag, String strategy) {
      // Unlike requestConfList, a failing server code is returned as is, without mergeNetError,
      // and body is set only on success.
      ReturnMessage rm = new ReturnMessage();
      JSONObject jsonObj = null;
      String url = Constants.getUniformUrl(URL_GET_ACCESS_NUM_ACTION, true);
      UCRequest uckRequest = null;
      try {
         JSONObject params = reqPacker.packGetAccessNumParams(phoneNum, acFlag, strategy);
         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            // getInt makes a reply without a numeric "code" end in 174.
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
               // The parsed access-number result becomes the body; its type is whatever
               // parseGetAccessNumResponse returns.
               rm.body = respParser.parseGetAccessNumResponse(jsonObj);
            }
         } else {
            LogUtil.e(TAG, "requstAccessNum->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "requstAccessNum->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "requstAccessNum->exception", e);
      }

      return rm;
   }

   public ReturnMessage requstCallOut(String billingCode, List<ConfCallOutPart> partyList, String bridgeName) {
      // The packer builds the body from the billing code, the party list and the bridge name. The
      // parsed call-out result is the body on success, and a failing code is returned unmerged.
      ReturnMessage rm = new ReturnMessage();
      JSONObject jsonObj = null;
      String url = Constants.getUniformUrl(URL_CALL_OUT_JOIN_CONF, true);
      UCRequest uckRequest = null;
      try {
         JSONObject params = reqPacker.packCallOutJoinConf(billingCode, partyList, bridgeName);
         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
               rm.body = respParser.parseCallOutResponse(jsonObj);
            }
         } else {
            LogUtil.e(TAG, "requstCallOut->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "requstCallOut->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "requstCallOut->exception", e);
      }

      return rm;
   }

   /**
    * Hang-up reports only the server's code; body is never set, so callers learn only whether the
    * listed parties were accepted.
    */
   public ReturnMessage requstHangUp(String billingCode, String[] partyIds) {
      ReturnMessage rm = new ReturnMessage();
      JSONObject jsonObj = null;
      String url = Constants.getUniformUrl(URL_HANG_UP_JOIN_CONF, true);
      UCRequest uckRequest = null;
      try {
         JSONObject params = reqPacker.packHangUpJoinConf(billingCode, partyIds);
         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.getInt("code");
         } else {
            LogUtil.e(TAG, "requstHangUp->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "requstHangUp->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "requstHangUp->exception", e);
      }

      return rm;
   }

   /**
    * <p>Title: requestUpdateConf</p>
    * <p>Description: 向服务器请求更新conference</p>
    *
    * @param shareUserId 共享用户ID
    * @param conf        conference信息
    * @param editType    编辑类型
    * @return ReturnMessage 消息返回对象
    */
   public ReturnMessage requestUpdateConf(int shareUserId, Conference conf, int editType) {
      // Mirrors requestCreateConf but also records the server's update flag. Its success and
      // failure branches fill the same Conference fields and conflict info.
      ReturnMessage rm = new ReturnMessage();

      JSONObject jsonObj = null;

      String url = Constants.getUniformUrl(URL_CONF_UPDATE_ACTION, true);
      UCRequest uckRequest = null;
      try {
         // editType is passed through to the packer, which decides how the update body differs
         // from a create body.
         JSONObject params = reqPacker.packUpdateConfParams(shareUserId, conf, editType);
         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);

         // optInt gives 0 for a missing "code", as in requestCreateConf.
         rm.errorCode = jsonObj.optInt("code");
         if (rm.isSuccessFul()) {
            JSONObject data = jsonObj.getJSONObject("data");
            conf.confID = data.optInt("conferenceid", 0);
            conf.hosterPwd = data.optString("pcode1", "");
            conf.confPwd = data.optString("pcode2", "");
            conf.eventID = data.optLong("eventid", 0);
            conf.billingCode = data.optInt("billingcode", 0);
            conf.relateDiscussionID = data.optInt("groupId");
            // updFlag defaults to 0 when the reply omits "updateflag"; it is logged together with
            // isChangedCycleRole, which reads from the same Conference.
            conf.updFlag = data.optInt("updateflag", 0);
            LogUtil.d(TAG, " requestUpdateConf-> updFlag = " + conf.updFlag + "," + conf.isChangedCycleRole());
            rm.body = conf;
         } else {
            // A failing update can still return a ConferenceRoomInfo describing conflicting rooms
            // and equipment, parsed the same way as for create.
            JSONObject data = jsonObj.optJSONObject("data");
            if (data != null) {
               rm.body = parseInvalidMeetingRes(data);
            }
            LogUtil.e(TAG, "requestCreateConf error data:-->" + jsonObj);
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "requestCreateConf->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "requestCreateConf->exception", e);
      }

      return rm;
   }

   /**
    * <p>Title: cancelConference</p>
    * <p>Description: 取消会议接口</p>
    *
    * @param shareId       共享用户ID
    * @param language      语言
    * @param emailLanguage 邮件语言
    * @return ReturnMessage 消息返回对象
    */
   public ReturnMessage cancelConference(int shareId, int language, int emailLanguage, long oriStart, long eventId) {
      // Only the server's code is returned; the original start time and event id let the packer
      // target one occurrence or the whole event, as the server defines.
      ReturnMessage rm = new ReturnMessage();

      JSONObject jsonObj = null;

      String url = Constants.getUniformUrl(URL_CONF_CANCEL_ACTION, true);
      UCRequest uckRequest = null;
      try {
         JSONObject params = reqPacker.packCancelConf(shareId, language, emailLanguage, oriStart, eventId);
         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            // getInt throws on a missing code, which ends in 174; there is no body on any path.
            rm.errorCode = jsonObj.getInt("code");
         } else {
            LogUtil.e(TAG, "joinConference->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "joinConference->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "joinConference->exception", e);
      }

      return rm;
   }

   public ReturnMessage requestForwardConference(int appId, int shareUserId, List<ConferencePart> parts, int language, long oriStartTime, long eventId, boolean isRecurrent, Conference conf, boolean isThirdShare) {
      // conf is written only in one case; in every other case the method reports just the server
      // code and leaves conf untouched.
      ReturnMessage rm = new ReturnMessage();
      JSONObject jsonObj = null;

      String url = Constants.getUniformUrl(URL_CONF_FORWARD_ACTION, true);
      UCRequest uckRequest = null;
      try {
         // conf itself is not sent; the forwarded parties and the identifiers around it are what
         // the packer puts into the request.
         JSONObject params = reqPacker.packForwardConf(appId, shareUserId, parts, language, oriStartTime, eventId, isRecurrent, isThirdShare);
         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.getInt("code");
            // Conference fields are refreshed only when the call succeeded, the event is recurrent
            // and oriStartTime is non-zero. For example, forwarding a one-off meeting returns only
            // errorCode with body unset, even on success.
            if (rm.isSuccessFul() && isRecurrent && oriStartTime != 0) {
               JSONObject data = jsonObj.getJSONObject("data");
               conf.confID = data.optInt("conferenceid", 0);
               conf.hosterPwd = data.optString("pcode1", "");
               conf.confPwd = data.optString("pcode2", "");
               conf.eventID = data.optLong("eventid", 0);
               conf.billingCode = data.optInt("billingcode", 0);
               conf.relateDiscussionID = data.optInt("groupId");
               // startTime is overwritten with the occurrence's original start, so the returned
               // Conference describes that single forwarded occurrence.
               conf.startTime = oriStartTime;
               rm.body = conf;
            }
         } else {
            LogUtil.e(TAG, "joinConference->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "joinConference->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "joinConference->exception", e);
      }

      return rm;
   }

   /**
    * 删除会议录制
    *
    * @param confId        会议id
    * @param confStartTime 会议的开始时间戳
    * @return
    */
   public ReturnMessage deleteMeetingRecord(String confId, long eventId, long confStartTime) {
      // Builds its body inline instead of using the packer: the event id, the conference id as a
      // string and the start timestamp.
      ReturnMessage rm = new ReturnMessage();

      try {
         JSONObject jsonObj = null;

         String url = Constants.getUniformUrl(URL_CONF_DELETE_RECORD_ACTION, true);
         UCRequest uckRequest = null;
         JSONObject parms = new JSONObject();
         parms.put("eventId", eventId);
         parms.put("conferenceId", confId);
         parms.put("confStartTime", confStartTime);

         uckRequest = new UCJSONRequest(url, parms, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            // optInt gives 0 for a missing "code"; any non-success reply is logged in full and
            // returned without mergeNetError.
            rm.errorCode = jsonObj.optInt("code");
            if (!rm.isSuccessFul()) {
               LogUtil.e(TAG, "deleteMeetingRecord valus-->" + jsonObj);
            }
         } else {
            LogUtil.e(TAG, "deleteMeetingRecord->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "queryConfSummaryByConfId->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "queryConfSummaryByConfId->exception", e);
      }

      return rm;
   }

   /**
    * <p>Title: requestConferenceDetail</p>
    * <p>Description: 请求conference详细信息</p>
    *
    * @param shareUserId 共享用户ID
    * @param eventIds    会议事件id列表
    * @return ReturnMessage 消息返回对象
    */
   public ReturnMessage requestConferenceDetail(int shareUserId, long startTime, long endTime, String eventIds) {
      // The error code can come either from the top-level "code" or from a per-event entry in the
      // reply's "failed" field. Only JSONException and ParserException are caught here.
      ReturnMessage rm = new ReturnMessage();

      String url = Constants.getUniformUrl(URL_CONF_DETAIL_ACTION, true);
      UCRequest uckRequest;
      try {
         JSONObject jsonObj;
         // The fourth packer argument is fixed at 0 for this call; the event ids go in as one
         // string.
         JSONObject object = reqPacker.packRequestConfDetailParam(shareUserId, startTime, endTime, 0, eventIds);
         uckRequest = new UCJSONRequest(url, object, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            // optString yields an empty string when "failed" is absent. A JSON null comes back as
            // the text "null", which the next check also treats as no failures.
            String failedEventIds = jsonObj.optString("failed");
            String curEventId = null;
            if (TextUtils.isEmpty(failedEventIds) || "null".equalsIgnoreCase(failedEventIds)) {
               // Only when no failures are listed is the top-level "code" read; getInt throws on a
               // missing code, giving 174.
               int code = jsonObj.getInt("code");
               rm.errorCode = code;
            } else {
               // The "failed" text is parsed as a JSON object keyed by event id; malformed text
               // throws JSONException and becomes 174.
               JSONObject failedObj = NBSJSONObjectInstrumentation.init(failedEventIds);
               Iterator<String> iterator = failedObj.keys();
               // Stops at the first non-empty key, so with several failed events only one of their
               // codes is reported. For example, failed = {"1001":5,"1002":6} in iteration order
               // 1001 first gives errorCode 5.
               while (iterator.hasNext()) {
                  curEventId = iterator.next();
                  if (!TextUtils.isEmpty(curEventId)) {
                     break;
                  }
               }
               // If every key was empty, errorCode keeps the value from the new ReturnMessage and
               // "code" is never read.
               if (!TextUtils.isEmpty(curEventId)) {
                  // optInt gives 0 if the failed entry is not numeric.
                  int code = failedObj.optInt(curEventId);
                  rm.errorCode = code;
               }
            }

            //表示拉去当前会议详情
            if (rm.isSuccessFul()) {
               // A shareUserId of 0 tells the parser the details are for the current user's own
               // events rather than a shared calendar.
               boolean isCurrenEvent = shareUserId == 0;
               rm.body = respParser.parseConfDetailResponse(jsonObj, isCurrenEvent);
            }
         } else {
            LogUtil.e(TAG, "requestConferenceDetail->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "requestConferenceDetail->json exception", jsone);
      } catch (ParserException ep) {
         rm.errorCode = 179;
         LogUtil.e(TAG, "requestConferenceDetail->icalendar parse exception", ep);
      }

      return rm;
   }

   /**
    * <p>Title: requestShareList</p>
    * <p>Description: 请求共享Conference列表</p>
    *
    * @return ReturnMessage消息返回对象
    */
   public ReturnMessage requestShareList() {
      // Two catch levels both give 174. The inner one covers reading "code" and parsing, and the
      // outer one covers packing the parameters, with different log text.
      ReturnMessage rm = new ReturnMessage();

      String url = Constants.getUniformUrl(URL_CONF_SHARELIST_ACTION, true);
      UCRequest uckRequest;
      try {
         uckRequest = new UCJSONRequest(url, reqPacker.packGetShareListParams(), "POST");
         JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            try {
               rm.errorCode = jsonObj.getInt("code");
               if (rm.isSuccessFul()) {
                  // The share list body is set only on success; failing codes are returned without
                  // mergeNetError.
                  rm.body = respParser.parseShareListResponse(jsonObj);
               }
            } catch (JSONException jsone) {
               rm.errorCode = 174;
               LogUtil.e(TAG, "requestShareList->json exception", jsone);
            }
         } else {
            LogUtil.e(TAG, "requestShareList->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone2) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "requestShareList -> pack params error");
      }

      return rm;
   }

   /**
    * <p>Title: processConferenceInvitation</p>
    * <p>Description: 处理会议邀请</p>
    *
    * @return ReturnMessage消息返回对象
    */
   public ReturnMessage processConferenceInvitation(int shareId, int hostId, int status, long eventId, boolean isRecurrent, long startTime) {
      // Accepts or declines an invitation, with the status value handed to the packer, and reports
      // only the server code with no body.
      ReturnMessage rm = new ReturnMessage();

      String url = Constants.getUniformUrl(URL_CONF_HANDLE_INVITATION_ACTION, true);
      UCRequest uckRequest;
      try {
         JSONObject jsonObj;
         uckRequest = new UCJSONRequest(url, reqPacker.packProcessConfInviteParams(shareId, hostId, status, eventId, isRecurrent, startTime), "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.getInt("code");
         } else {
            LogUtil.e(TAG, "joinConference->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "joinConference->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "joinConference->exception", e);
      }

      return rm;
   }

   /**
    * Requests brief conference entries for a time range. On failure the code is merged through
    * ErrorHandler.mergeNetError.
    */
   public ReturnMessage getConfBriefList(int shareUserId, long startTime, long endTime) {
      ReturnMessage rm = new ReturnMessage();
      String url = Constants.getUniformUrl(URL_CONF_BRIEF_LIST, true);
      UCRequest uckRequest;
      try {
         JSONObject request = reqPacker.packBriefList(shareUserId, startTime, endTime);
         uckRequest = new UCJSONRequest(url, request, "POST");

         JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);
         // getInt throws when "code" is missing or not numeric, giving 174.
         rm.errorCode = jsonObj.getInt("code");
         if (rm.isSuccessFul()) {
            rm.body = respParser.parseBriefList(jsonObj);
         } else {
            LogUtil.e(TAG, "getConfBriefList->error status code = %d", rm.errorCode);
            rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "getConfBriefList->json exception", jsone);
      } catch (Exception ep) {
         rm.errorCode = 179;
         LogUtil.e(TAG, "getConfBriefList->icalendar parse exception", ep);
      }
      return rm;
   }

   /**
    * Asks for conferences changed since actionTime and uses the same success, merge and 179
    * handling as getConfBriefList.
    */
   public ReturnMessage getChangedConfBriefList(int shareUserId, long actionTime) {
      ReturnMessage rm = new ReturnMessage();

      String url = Constants.getUniformUrl(URL_CONF_CHANGED_BRIEF_LIST, true);
      UCRequest uckRequest;
      try {
         uckRequest = new UCJSONRequest(url, reqPacker.packChangedBriefList(shareUserId, actionTime), "POST");
         JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);
         rm.errorCode = jsonObj.getInt("code");
         if (rm.isSuccessFul()) {
            rm.body = respParser.parseChangedBriefList(jsonObj);
         } else {
            LogUtil.e(TAG, "getChangedConfBriefList->error status code = %d", rm.errorCode);
            rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "getChangedConfBriefList->json exception", jsone);
      } catch (Exception ep) {
         rm.errorCode = 179;
         LogUtil.e(TAG, "getChangedConfBriefList->icalendar parse exception", ep);
      }
      return rm;
   }

   /**
    * Returns the parsed summary list for one event occurrence; a failing code is logged with the
    * whole reply and returned unmerged.
    */
   public ReturnMessage requestSummaryListByEventId(long eventId, long confStartTime) {
      ReturnMessage rm = new ReturnMessage();
      JSONObject jsonObj = null;

      String url = Constants.getUniformUrl(URL_CONF_SUMMARY_ACTION, true);
      UCRequest uckRequest;
      try {
         JSONObject params = reqPacker.packRequestSummerayListParams(eventId, confStartTime);
         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.optInt("code");
            if (rm.isSuccessFul()) {
               rm.body = respParser.parseConfSummaryListResponse(jsonObj);
            } else {
               LogUtil.e(TAG, "queryConfSummaryByConfId back valus-->" + jsonObj);
            }
         } else {
            LogUtil.e(TAG, "queryConfSummaryByConfId->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "queryConfSummaryByConfId->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "queryConfSummaryByConfId->exception", e);
      }

      return rm;
   }

   /**
    * 上传附件
    *
    * @param eventId
    * @param data
    * @param documentType
    * @return
    */
   public ReturnMessage uploadFile(long eventId, JSONObject data, int documentType) {
      // Sends the attachment description as a nested JSON object together with the event id and
      // document type. The reply is parsed with the same summary-list parser as
      // requestSummaryListByEventId.
      ReturnMessage rm = new ReturnMessage();
      JSONObject jsonObj = null;

      String url = Constants.getUniformUrl(URL_CONF_UPLOAD_FILE, true);
      UCRequest uckRequest = null;

      try {
         JSONObject parms = new JSONObject();
         parms.put("eventId", eventId);
         // The operation value is fixed at 1 for every upload; callers cannot choose another.
         int operation = 1;
         parms.put("operation", operation);
         parms.put("data", data);
         parms.put("documentType", documentType);

         uckRequest = new UCJSONRequest(url, parms, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.optInt("code");
            if (rm.isSuccessFul()) {
               rm.body = respParser.parseConfSummaryListResponse(jsonObj);
            } else {
               LogUtil.e(TAG, "uploadFile back valus-->" + jsonObj);
            }
         } else {
            LogUtil.e(TAG, "uploadFile->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "uploadFile->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "uploadFile->exception", e);
      }

      return rm;
   }

   /**
    * 删除附件
    *
    * @param summaryId
    * @param documentType
    * @return
    */
   public ReturnMessage deleteFile(long summaryId, int documentType) {

      // Removes one summary attachment by summary id; the server's reply is again parsed as a
      // summary list.
      ReturnMessage rm = new ReturnMessage();
      JSONObject jsonObj = null;

      String url = Constants.getUniformUrl(URL_CONF_DELETE_FILE, true);
      UCRequest uckRequest = null;
      try {
         JSONObject parms = new JSONObject();
         parms.put("summaryId", summaryId);
         // deleteType is always sent as 0 from this method.
         int deleteType = 0;
         parms.put("deleteType", deleteType);
         parms.put("documentType", documentType);

         uckRequest = new UCJSONRequest(url, parms, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.optInt("code");
            if (rm.isSuccessFul()) {
               rm.body = respParser.parseConfSummaryListResponse(jsonObj);
            } else {
               LogUtil.e(TAG, "uploadFile back valus-->" + jsonObj);
            }
         } else {
            LogUtil.e(TAG, "uploadFile->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "uploadFile->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "uploadFile->exception", e);
      }


      return rm;
   }

   /**
    * Fetches one summary's details. The body is set only when the optInt-read code passes
    * isSuccessFul, and a missing code reads as 0.
    */
   public ReturnMessage requestConfSummaryInfo(long confSummaryId) {
      ReturnMessage rm = new ReturnMessage();
      JSONObject jsonObj = null;

      String url = Constants.getUniformUrl(URL_CONF_CONF_SUMMARY_INFO, true);
      UCRequest uckRequest;
      try {
         JSONObject params = reqPacker.packRequestSummerayInfoParams(confSummaryId);
         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.optInt("code");
            if (rm.isSuccessFul()) {
               rm.body = respParser.parseConfSummaryInfoResponse(jsonObj);
            }
         } else {
            LogUtil.e(TAG, "queryConfSummaryInfo->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "queryConfSummaryInfo->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "queryConfSummaryInfo->exception", e);
      }

      return rm;
   }

   /**
    * This and the next four methods build their URLs with Constants.getUniformExchangeUrl instead
    * of getUniformUrl. This one sends the bind flag, user, session, identity and device, and
    * returns only the code.
    */
   public ReturnMessage requestSetExchangeBindingInfo(boolean bind, int uid, String sessionId, String bindIdentify, String deviceId) {
      ReturnMessage rm = new ReturnMessage();
      JSONObject jsonObj = null;

      String url = Constants.getUniformExchangeUrl(URL_CONF_SET_BIND, true);
      UCRequest uckRequest;
      try {
         JSONObject params = reqPacker.packRequestSetBindInfo(bind, uid, sessionId, bindIdentify, deviceId);

         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.optInt("code");
         } else {
            LogUtil.e(TAG, "requestSetExchangeBindingInfo->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "requestSetExchangeBindingInfo->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "requestSetExchangeBindingInfo->exception", e);
      }

      return rm;
   }

   /**
    * Returns the parsed binding information for the given user and session; failures are logged
    * with the full reply and not merged.
    */
   public ReturnMessage requestGetExchangeBindingInfo(int uid, String sessionId) {
      ReturnMessage rm = new ReturnMessage();
      JSONObject jsonObj = null;

      String url = Constants.getUniformExchangeUrl(URL_CONF_GET_BIND, true);
      UCRequest uckRequest;
      try {
         JSONObject params = reqPacker.packRequestGetBindInfo(uid, sessionId);
         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.optInt("code");
            if (rm.isSuccessFul()) {
               rm.body = respParser.parseGetBindInfoResponse(jsonObj);
            } else {
               LogUtil.e(TAG, "requestGetExchangeBindingInfo back valus-->" + jsonObj);
            }
         } else {
            LogUtil.e(TAG, "requestGetExchangeBindingInfo->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "requestGetExchangeBindingInfo->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "requestGetExchangeBindingInfo->exception", e);
      }

      return rm;
   }

   /**
    * Records the link between a local event id and an external id and returns only the server
    * code.
    */
   public ReturnMessage requestSetExchangeSyncInfo(long eventId, String externalId) {
      ReturnMessage rm = new ReturnMessage();
      JSONObject jsonObj = null;

      String url = Constants.getUniformExchangeUrl(URL_CONF_SET_EXCHANGE_SYNC_INFO, true);
      UCRequest uckRequest;
      try {
         JSONObject params = reqPacker.packRequestSetSyncInfo(eventId, externalId);
         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.optInt("code");
         } else {
            LogUtil.e(TAG, "requestSetExchangeSyncInfo->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "requestSetExchangeSyncInfo->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "requestSetExchangeSyncInfo->exception", e);
      }

      return rm;
   }

   /**
    * The whole eventIds array is packed into one request, and the parsed sync information for all
    * of them comes back as one body.
    */
   public ReturnMessage requestGetExchangeSyncInfo(long[] eventIds) {
      ReturnMessage rm = new ReturnMessage();
      JSONObject jsonObj = null;

      String url = Constants.getUniformExchangeUrl(URL_CONF_GET_EXCHANGE_SYNC_INFO, true);
      UCRequest uckRequest;
      try {
         JSONObject params = reqPacker.packRequestGetSyncInfo(eventIds);
         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.optInt("code");
            if (rm.isSuccessFul()) {
               rm.body = respParser.parseGetSyncInfoResponse(jsonObj);
            } else {
               LogUtil.e(TAG, "requestGetExchangeSyncInfo back valus-->" + jsonObj);
            }
         } else {
            LogUtil.e(TAG, "requestGetExchangeSyncInfo->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "requestGetExchangeSyncInfo->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "requestGetExchangeSyncInfo->exception", e);
      }

      return rm;
   }

   /**
    * The body is the raw "data" array from the reply, or null if "data" is absent or not an array;
    * no element is parsed here.
    */
   public ReturnMessage requestGetEventsByExternalIds(String[] externalIds) {
      ReturnMessage rm = new ReturnMessage();
      JSONObject jsonObj = null;

      String url = Constants.getUniformExchangeUrl(URL_CONF_GET_EVENTS_BY_EXTERNALID, true);
      UCRequest uckRequest;
      try {
         JSONObject params = reqPacker.packRequestGetEventsByExternalIds(externalIds);
         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.optInt("code");
            if (rm.isSuccessFul()) {
               JSONArray data = jsonObj.optJSONArray("data");
               rm.body = data;
            } else {
               LogUtil.e(TAG, "requestGetEventsByExternalIds back valus-->" + jsonObj);
            }
         } else {
            LogUtil.e(TAG, "requestGetEventsByExternalIds->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "requestGetEventsByExternalIds->json exception", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "requestGetEventsByExternalIds->exception", e);
      }

      return rm;
   }

   /**
    * Room endpoints are built with Constants.getUniformRoomUrl, and their bodies with the static
    * RequestPacker.packJsonParam from a key-value map.
    */
   public ReturnMessage requestRoomList(int orgId) {
      ReturnMessage rm = new ReturnMessage();
      JSONObject jsonObj = null;

      String url = Constants.getUniformRoomUrl(URL_UNIFORM_ROOM_LIST_ACTION);
      UCRequest uckRequest;
      try {
         Map<String, Object> paramsMap = new HashMap<String, Object>();
         paramsMap.put("orgId", orgId);
         JSONObject params = RequestPacker.packJsonParam(paramsMap);

         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            // The explicit default of 0 makes a reply without "code" be judged as code 0 by
            // isSuccessFul.
            rm.errorCode = jsonObj.optInt("code", 0);
            if (rm.isSuccessFul()) {
               rm.body = respParser.praseVideoRommListResponse(jsonObj);
            }
         } else {
            LogUtil.e(TAG, "requestRoomList->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "requestRoomList->json exception.%s", jsone.toString());
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "requestRoomList->exception.%s", e.toString());
      }

      return rm;
   }

   /**
    * Looks up one room by id; the body is whatever praseCheckResponse extracts on success.
    */
   public ReturnMessage checkRoom(String roomId) {
      ReturnMessage rm = new ReturnMessage();
      JSONObject jsonObj = null;

      String url = Constants.getUniformRoomUrl(URL_UNIFORM_ROOM_CHECK_ACTION);
      UCRequest uckRequest;
      try {
         Map<String, Object> paramsMap = new HashMap<String, Object>();
         paramsMap.put("roomId", roomId);
         JSONObject params = RequestPacker.packJsonParam(paramsMap);

         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.optInt("code", 0);
            if (rm.isSuccessFul()) {
               rm.body = respParser.praseCheckResponse(jsonObj);
            }
         } else {
            LogUtil.e(TAG, "checkRoom->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "checkRoom->json exception.%s", jsone.toString());
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "checkRoom->exception.%s", e.toString());
      }

      return rm;
   }

   /**
    * Sends the room id and the entered password together; the body on success comes from
    * praseCheckPwdResponse.
    */
   public ReturnMessage checkRoomPwd(String roomId, String pwd) {
      ReturnMessage rm = new ReturnMessage();
      JSONObject jsonObj = null;

      String url = Constants.getUniformRoomUrl(URL_UNIFORM_ROOM_CHECKPASSWORD_ACTION);
      UCRequest uckRequest;
      try {
         Map<String, Object> paramsMap = new HashMap<String, Object>();
         paramsMap.put("roomId", roomId);
         paramsMap.put("roomPassword", pwd);
         JSONObject params = RequestPacker.packJsonParam(paramsMap);

         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.optInt("code", 0);
            if (rm.isSuccessFul()) {
               rm.body = respParser.praseCheckPwdResponse(jsonObj);
            }
         } else {
            LogUtil.e(TAG, "checkRoom->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "checkRoom->json exception.%s", jsone.toString());
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "checkRoom->exception.%s", e.toString());
      }

      return rm;
   }

   /**
    * 获取全部周期会议，只按共享用户ID查询
    **/
   public ReturnMessage getAllRecurrenceConf(int shareUserId, int count, int page) {
      // The body carries only the shareUserId key, so the server returns every recurring
      // conference for that user in one reply.
      ReturnMessage rm = new ReturnMessage();

      JSONObject jsonObj = null;

      String url = Constants.getUniformUrl(URL_CONF_RECURRENCE_ALL, true);
      UCRequest uckRequest;
      try {
         JSONObject params = new JSONObject();
         params.put("shareUserId", shareUserId);
         uckRequest = new UCJSONRequest(url, params, "POST");
         jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
               // The parser's ReturnMessage replaces rm, so its own errorCode and body are what
               // the caller receives.
               rm = respParser.parseRecurrentConfListResponse(jsonObj);
            } else {
               rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
            }
         } else {
            LogUtil.e(TAG, "getAllRecurrenceConf->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "getAllRecurrenceConf->json exception.%s", jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "getAllRecurrenceConf->exception.%s", e);
      }

      return rm;
   }


   /**
    * 获取指定类型的部分会议设备信息
    */
   public ReturnMessage listDevicesById(final int shareUserId, final List<Long> roomIds, final List<Long> equipIds) {
      // At least one of the two id lists must be non-empty. If both are empty, no request is sent
      // and errorCode is -1. For example, roomIds [] with equipIds [3] still sends a request.
      ReturnMessage rm = new ReturnMessage();
      if (roomIds.size() != 0 || equipIds.size() != 0) {
         UCRequest uckRequest;

         String url = Constants.getUniformUrl(URL_CONF_DEVICE_LIST_BY_ID, true);
         try {
            JSONObject params = reqPacker.packRequestListDeviceByIds(shareUserId, roomIds, equipIds);
            uckRequest = new UCJSONRequest(url, params, "POST");

            JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);
            if (jsonObj != null) {
               rm.errorCode = jsonObj.getInt("code");
               if (rm.isSuccessFul()) {
                  // Device lists from this method, getRoomInfoByEventId, updateRoomInfo and
                  // getAllDevice are all parsed by parseDeviceListResponse, which returns a whole
                  // new ReturnMessage.
                  rm = respParser.parseDeviceListResponse(jsonObj);
               } else {
                  rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
               }
            } else {
               LogUtil.e(TAG, "listDevicesById->" + "response of jsonObj is null!");
               rm.errorCode = 173;
            }

         } catch (JSONException jsone) {
            rm.errorCode = 174;
            LogUtil.e(TAG, "listDevicesById->json exception: " + jsone.getMessage());
         } catch (Exception e) {
            rm.errorCode = 173;
            LogUtil.e(TAG, "listDevicesById->exception: " + e.getMessage());
         }
      } else {
         rm.errorCode = -1;
      }
      return rm;
   }

   /**
    * 根据事件ID获取设备忙闲信息
    */
   public ReturnMessage getRoomInfoByEventId(final int shareUserId, final long eventId, final int[] roomIds) {
      // Asks for the listed rooms' status as seen from one event; the int array is handed to the
      // packer unchanged.
      ReturnMessage rm = new ReturnMessage();
      UCRequest uckRequest;

      String url = Constants.getUniformUrl(URL_CONF_ROOM_INFO_BY_EVENT_ID, true);
      try {
         JSONObject params = reqPacker.packRequestRoomsByEventId(shareUserId, eventId, roomIds);
         uckRequest = new UCJSONRequest(url, params, "POST");

         JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
               rm = respParser.parseDeviceListResponse(jsonObj);
            } else {
               rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
            }
         } else {
            LogUtil.e(TAG, "getRoomInfoByEventId->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }

      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "getRoomInfoByEventId->json exception: " + jsone.getMessage());
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "getRoomInfoByEventId->exception: " + e.getMessage());
      }

      return rm;
   }

   /**
    * On success the reply is parsed as a device list. On failure any "data" object is read as
    * conflict info, like a failed create, and the code is not merged.
    */
   public ReturnMessage updateRoomInfo(int shareUserId, int hostId, long eventId, String newRoomInfo) {
      ReturnMessage rm = new ReturnMessage();
      String url = Constants.getUniformUrl(URL_CONF_UPDATE_ROOM_INFO, true);
      UCRequest uckRequest;
      try {
         JSONObject params = reqPacker.packRequestUpdateRoomInfo(shareUserId, hostId, eventId, newRoomInfo);
         uckRequest = new UCJSONRequest(url, params, "POST");
         JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
               rm = respParser.parseDeviceListResponse(jsonObj);
            } else {
               JSONObject data = jsonObj.optJSONObject("data");
               if (data != null) {
                  rm.body = parseInvalidMeetingRes(data);
               }
            }
         } else {
            LogUtil.e(TAG, "updateRoomInfo->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }

      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "updateRoomInfo->json exception: " + jsone.getMessage());
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "updateRoomInfo->exception: " + e.getMessage());
      }

      return rm;
   }

   /**
    * 获取指定日期内的会议设备忙闲信息
    */
   public ReturnMessage getAllDevice(int shareUserId, long startTime, long endTime, long filterEventId) {
      // Builds its body inline. shareUserId is included only when positive, so 0 or a negative
      // value means the caller's own view.
      ReturnMessage rm = new ReturnMessage();
      UCRequest uckRequest;

      String url = Constants.getUniformUrl(URL_CONF_DEVICE_ALL, true);
      try {
         JSONObject params = new JSONObject();
         if (shareUserId > 0) {
            params.put("shareUserId", shareUserId);
         }
         params.put("startTime", startTime);
         params.put("endTime", endTime);
         // The filtered event id is always sent, even when 0, so the server can leave that event
         // out of the busy results.
         params.put("exceptEventId", filterEventId);
         // Both device kinds are requested together, so one call returns rooms and equipment.
         JSONArray array = new JSONArray();
         array.put("room");
         array.put("equip");
         params.put("typeList", array);
         uckRequest = new UCJSONRequest(url, params, "POST");
         JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
               rm = respParser.parseDeviceListResponse(jsonObj);
            } else {
               rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
            }
         } else {
            LogUtil.e(TAG, "getAllDevice->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }

      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "getAllDevice->json exception: " + jsone.getMessage());
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "getAllDevice->exception: " + e.getMessage());
      }

      return rm;
   }

   /**
    * 根据用户ID，房间ID，设备ID获取会议的忙闲状态
    */
   public ReturnMessage getConfBusyFree(int shareUserId, long filterEventId, long startTime, long endTime, List<Long> userList, List<Long> deviceList, List<Long> equipList) {
      // Each id list is sent only when non-null. An empty list is still sent as [], which differs
      // from omitting the key.
      ReturnMessage rm = new ReturnMessage();
      UCRequest uckRequest;

      String url = Constants.getUniformUrl(URL_CONF_BUSY_FREE_LIST, true);
      try {
         JSONObject params = new JSONObject();
         if (shareUserId > 0) {
            params.put("shareUserId", shareUserId);
         }
         params.put("exceptEventId", filterEventId);
         params.put("startTime", startTime);
         params.put("endTime", endTime);
         if (userList != null) {
            JSONArray objAry = new JSONArray();
            for (Long userId : userList) {
               objAry.put(userId);
            }
            params.put("userList", objAry);
         }

         if (deviceList != null) {
            JSONArray objAry = new JSONArray();
            for (Long deviceId : deviceList) {
               objAry.put(deviceId);
            }
            // Room ids travel under the key "roomList" even though the parameter is called
            // deviceList.
            params.put("roomList", objAry);
         }

         if (equipList != null) {
            JSONArray objAry = new JSONArray();
            for (Long equipId : equipList) {
               objAry.put(equipId);
            }
            params.put("equipList", objAry);
         }
         uckRequest = new UCJSONRequest(url, params, "POST");
         JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
               // The original lists are handed to the parser as well, so it can match the reply's
               // entries back to the requested users, rooms and equipment.
               rm = respParser.parseBusyFreeResponse(userList, deviceList, equipList, jsonObj);
            } else {
               rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
            }
         } else {
            LogUtil.e(TAG, "getConfBusyFree->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }

      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "getConfBusyFree->json exception: " + jsone);
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "getConfBusyFree->exception: " + e);
      }

      return rm;
   }

   /**
    * 视频会议录制列表
    *
    * @param page
    * @return
    */
   public ReturnMessage getRecordList(int page) {
      // Recording endpoints use Constants.getUniformAdinUrl. This method catches only Exception,
      // so JSON errors here also become 173 rather than 174.
      ReturnMessage rm = new ReturnMessage();
      String url = Constants.getUniformAdinUrl(URL_ROOM_MANAGER_RECORD_LIST);
      try {
         JSONObject params = new JSONObject();
         params.put("page", page);
         // The page size is fixed at 12 records per request; the caller supplies only the page
         // number.
         params.put("count", 12);
         UCRequest uckRequest = new UCJSONRequest(url, params, "POST");
         JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
               rm.body = respParser.RoomRecordList(jsonObj);
            } else {
               rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
            }
         } else {
            LogUtil.e(TAG, "getRecordList->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "getRecordList->exception: " + e);
      }
      return rm;
   }

   /**
    * 标记已读
    *
    * @param data
    * @return
    */
   public ReturnMessage recordRead(List<RoomRecord> data) {
      // Sends the recordId of every given record in one array; an empty list sends an empty array.
      // Only the code is returned, merged on failure.
      ReturnMessage rm = new ReturnMessage();
      String url = Constants.getUniformAdinUrl(URL_ROOM_MANAGER_RECORD_ACKREAD);
      try {
         JSONObject params = new JSONObject();
         JSONArray array = new JSONArray();
         for (RoomRecord r : data) {
            array.put(r.recordId);
         }
         params.put("recordIdList", array);
         UCRequest uckRequest = new UCJSONRequest(url, params, "POST");
         JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.getInt("code");
            if (!rm.isSuccessFul()) {
               rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
            }
         } else {
            LogUtil.e(TAG, "getRecordList->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "getRecordList->exception: " + e);
      }
      return rm;
   }

   /**
    * 获取视频会议录制未读数
    *
    * @return
    */
   public ReturnMessage getRecordUnReadCount() {
      ReturnMessage rm = new ReturnMessage();
      String url = Constants.getUniformAdinUrl(URL_ROOM_MANAGER_RECORD_UNREAD);
      try {
         // The request carries no parameters; the null body is passed straight to UCJSONRequest.
         UCRequest uckRequest = new UCJSONRequest(url, null, "POST");
         JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
               JSONObject data = jsonObj.optJSONObject("data");
               if (data != null) {
                  // The unread count is boxed as an Integer body. It is 0 if "total" is missing,
                  // and body stays unset if "data" is absent.
                  rm.body = data.optInt("total");
               }
            } else {
               rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
            }
         } else {
            LogUtil.e(TAG, "getRecordList->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "getRecordList->exception: " + e);
      }
      return rm;
   }

   /**
    * 校验录制角色
    *
    * @return
    */
   public ReturnMessage checkRoomManagerRole() {
      // The body is the integer "role" from the reply's data. Any exception, including a missing
      // field, ends as 173 because only Exception is caught.
      ReturnMessage rm = new ReturnMessage();
      String url = Constants.getUniformAdinUrl(URL_ROOM_MANAGER_CHECKROLE);
      try {
         UCRequest uckRequest = new UCJSONRequest(url, null, "POST");
         JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
               JSONObject data = jsonObj.optJSONObject("data");
               rm.body = data.getInt("role");
            } else {
               rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
            }
         } else {
            LogUtil.e(TAG, "getRecordList->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "getRecordList->exception: " + e);
      }
      return rm;
   }

   /**
    * 创建会前提醒
    *
    * @param eventId
    * @param info
    * @return
    */
   public ReturnMessage createTripRemind(long eventId, TripRemindInfo info) {
      // A null info yields -1 without any request. Otherwise the body is the Long "duration" from
      // the reply, or 0 if that field is absent.
      ReturnMessage rm = new ReturnMessage();

      if (info == null) {
         rm.errorCode = -1;
      } else {
         String url = Constants.getUniformUrl(URL_CONF_CREATE_TRIP_REMIND, true);
         UCRequest uckRequest;
         try {
            JSONObject params = new JSONObject();
            params.put("eventId", eventId);
            params.put("originLat", info.originLat);
            params.put("originLng", info.originLng);
            // The origin's latitude, longitude and description are sent as separate keys alongside
            // the event id.
            params.put("originDesc", info.originDesc);
            uckRequest = new UCJSONRequest(url, params, "POST");
            JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);

            if (jsonObj != null) {
               rm.errorCode = jsonObj.getInt("code");
               if (rm.isSuccessFul()) {
                  // getString throws when "data" is missing, which gives 174. A JSON null reads as
                  // the text "null" and is skipped, leaving body unset.
                  String dataAryStr = jsonObj.getString("data");
                  if (!TextUtils.isEmpty(dataAryStr) && !"null".equals(dataAryStr)) {
                     // The data text is parsed again into an object; a malformed value throws
                     // JSONException and becomes 174.
                     JSONObject obj = NBSJSONObjectInstrumentation.init(dataAryStr);
                     rm.body = obj.optLong("duration", 0);
                  }
               }
            } else {
               LogUtil.e(TAG, "createTripRemind->" + "response of jsonObj is null!");
               rm.errorCode = 173;
            }

         } catch (JSONException jsone) {
            rm.errorCode = 174;
            LogUtil.e(TAG, "createTripRemind->json exception.%s", jsone.toString());
         } catch (Exception e) {
            rm.errorCode = 173;
            LogUtil.e(TAG, "createTripRemind->exception.%s", e.toString());
         }
      }

      return rm;
   }

   /**
    * 取消会前提醒
    *
    * @param eventId
    * @return
    */
   public ReturnMessage removeTripRemind(long eventId) {
      // Removes the reminder for one event and returns only the server code.
      ReturnMessage rm = new ReturnMessage();

      String url = Constants.getUniformUrl(URL_CONF_REMOVE_TRIP_REMIND, true);
      UCRequest uckRequest;
      try {
         JSONObject params = new JSONObject();
         params.put("eventId", eventId);
         uckRequest = new UCJSONRequest(url, params, "POST");
         JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);

         if (jsonObj != null) {
            rm.errorCode = jsonObj.getInt("code");
         } else {
            LogUtil.e(TAG, "removeTripRemind->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }

      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "removeTripRemind->json exception.%s", jsone.toString());
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "removeTripRemind->exception.%s", e.toString());
      }

      return rm;
   }

   /**
    * 获取会前提醒信息
    *
    * @param eventId
    * @return
    */
   public ReturnMessage getTripRemind(long eventId) {
      // On success the parser's ReturnMessage replaces rm entirely; a failing code is returned
      // unmerged.
      ReturnMessage rm = new ReturnMessage();

      String url = Constants.getUniformUrl(URL_CONF_GET_TRIP_REMIND, true);
      UCRequest uckRequest;

      try {
         JSONObject params = new JSONObject();
         params.put("eventId", eventId);
         uckRequest = new UCJSONRequest(url, params, "POST");
         JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);

         if (jsonObj != null) {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
               rm = respParser.parseTripRemidResponse(jsonObj);
            }
         } else {
            LogUtil.e(TAG, "removeTripRemind->" + "response of jsonObj is null!");
            rm.errorCode = 173;
         }

      } catch (JSONException jsone) {
         rm.errorCode = 174;
         LogUtil.e(TAG, "removeTripRemind->json exception.%s", jsone.toString());
      } catch (Exception e) {
         rm.errorCode = 173;
         LogUtil.e(TAG, "removeTripRemind->exception.%s", e.toString());
      }

      return rm;
   }

   /**
    * 获取GNet 协同办公客户端类型
    *
    * @return
    */
   public ReturnMessage getGNetClientType() {
      // On success a fresh ReturnMessage(0) replaces the one holding the server code, and its body
      // is the integer "clientType", or 0 if absent.
      ReturnMessage result = new ReturnMessage();
      String url = Constants.getUniformUrl(URL_CONF_GNET_CLIENT_TYPE, true);
      try {
         UCRequest uckRequest = new UCJSONRequest(url, null, "POST");
         JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            result.errorCode = jsonObj.getInt("code");
            if (result.isSuccessFul()) {
               result = new ReturnMessage(0);
               // optString returns an empty string when "data" is missing, and the text "null" for
               // a JSON null; both leave the body unset.
               String dataString = jsonObj.optString("data");
               if (!TextUtils.isEmpty(dataString) && !"null".equals(dataString)) {
                  try {
                     JSONObject dataObj = NBSJSONObjectInstrumentation.init(dataString);
                     result.body = dataObj.optInt("clientType");
                  } catch (Exception e) {
                     // Any failure while parsing data is wrapped in a ParserException. The outer
                     // generic catch then reports it as 173, not 174.
                     throw new ParserException("", 0, e);
                  }
               }
            }
         } else {
            LogUtil.e(TAG, "getGNetClientType->" + "response of jsonObj is null!");
            result.errorCode = 173;
         }
      } catch (JSONException jsone) {
         result.errorCode = 174;
         LogUtil.e(TAG, "getGNetClientType->json exception.%s", jsone.toString());
      } catch (Exception e) {
         result.errorCode = 173;
         LogUtil.e(TAG, "getGNetClientType->exception.%s", e.toString());
      }
      return result;
   }

   /**
    * 获取会议加入URL链接
    *
    * @param eventId
    * @return
    */
   public ReturnMessage getShareJoinUrl(long eventId, int type) {
      // Follows the same pattern as getGNetClientType, except that a malformed data string here is
      // not wrapped, so it reaches the JSONException catch as 174.
      ReturnMessage result = new ReturnMessage();
      String url = Constants.getUniformUrl(URL_CONF_SHARE_JOIN_LINK, true);
      try {
         JSONObject params = new JSONObject();
         params.put("eventId", eventId);
         params.put("type", type);
         UCRequest uckRequest = new UCJSONRequest(url, params, "POST");
         JSONObject jsonObj = httpMgr.sendCommonRequest(uckRequest);
         if (jsonObj != null) {
            result.errorCode = jsonObj.getInt("code");
            if (result.isSuccessFul()) {
               result = new ReturnMessage(0);
               String dataString = jsonObj.optString("data");
               if (!TextUtils.isEmpty(dataString) && !"null".equals(dataString)) {
                  JSONObject dataObj = NBSJSONObjectInstrumentation.init(dataString);
                  // Only the "common" link is taken from the data object. It becomes an empty
                  // string when absent, and body stays unset when data itself is empty or "null".
                  String joinUrl = dataObj.optString("common");
                  result.body = joinUrl;
               }
            }
         } else {
            LogUtil.e(TAG, "getShareJoinUrl->" + "response of jsonObj is null!");
            result.errorCode = 173;
         }
      } catch (JSONException jsone) {
         result.errorCode = 174;
         LogUtil.e(TAG, "getShareJoinUrl->json exception.%s", jsone.toString());
      } catch (Exception e) {
         result.errorCode = 173;
         LogUtil.e(TAG, "getShareJoinUrl->exception.%s", e.toString());
      }
      return result;
   }
}
