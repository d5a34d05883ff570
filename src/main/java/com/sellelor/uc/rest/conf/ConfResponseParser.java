/*
 * Turns the JSON bodies of conference-related server replies into app model objects: access
 * numbers, call-out results, share lists, calendar events, meeting summaries, brief event lists,
 * calendar binding and sync records, video rooms, meeting-room devices, busy/free schedules, trip
 * reminders and room records. Each public method takes the whole reply and reads its "data"
 * member, which can be an array, an object, a plain int, or a string holding JSON or iCalendar
 * text that is parsed a second time. iCalendar text is handed to CalendarUtil, and its
 * IOExceptions are rewrapped as ParserException. Several methods wrap their result in a
 * ReturnMessage whose body carries the list or map. Apart from a log tag the parser holds no
 * state, and the share-list parse is the one method that writes outside its return value, storing
 * external-access rights in the application singleton.
 */
package com.sellelor.uc.rest.conf;

import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.conf.ConferenceRoomInfo;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.CalendarUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.conf.ConfBriefBean;
import com.sellelor.uc.biz.conf.ConfBriefResponse;
import com.sellelor.uc.biz.conf.ConfCallOutResultInfo;
import com.sellelor.uc.biz.conf.ConfSummary;
import com.sellelor.uc.biz.conf.ConfSummaryDetail;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.RoomRecord;
import com.sellelor.uc.biz.conf.TripRemindInfo;
import com.sellelor.uc.biz.conf.VideoRoom;
import com.sellelor.uc.biz.msgmgr.ConfVideoInfo;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.biz.settings.CalendarBindInfo;
import com.sellelor.uc.biz.settings.CalendarEventSyncInfo;
import com.sellelor.uc.thrift.CloudType;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.data.ParserException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No per-call state is kept in fields, so one instance can parse any number of replies; the
 * annotation marks the class for the instrumentation library whose JSON helpers it calls.
 */
@NBSInstrumented
public class ConfResponseParser {
    private String TAG = ConfResponseParser.class.getSimpleName();

    /**
     * Reads the access number from the first element of the "data" array. A missing or non-array
     * "data", or an empty array, throws JSONException from getJSONArray or getJSONObject. A first
     * element without "accessno" yields "" because optString defaults to an empty string, and any
     * later elements are ignored.
     */
    public String parseGetAccessNumResponse(JSONObject jsonObj) throws JSONException {
        // A null reply is reported as a JSONException, so callers handle it like any other
        // malformed body.
        if (jsonObj == null) {
            throw new JSONException("The value of data property in json is null");
        }

        JSONArray array = jsonObj.getJSONArray("data");

        return array.getJSONObject(0).optString("accessno");
    }

    /**
     * Reads from two levels: the call-level status and callSeq come from "data" itself, while
     * role, phone, party status, partyId and userId come from the first entry of data.result. Only
     * that first result is read. Missing scalar fields fall back to "" or 0, but a missing "data"
     * object or an empty "result" array throws JSONException.
     */
    public ConfCallOutResultInfo parseCallOutResponse(JSONObject jsonObj) throws JSONException {
        if (jsonObj == null) {
            throw new JSONException("The value of data property in json is null");
        }

        JSONObject dataObj = jsonObj.getJSONObject("data");
        JSONObject dataObjResult = dataObj.getJSONArray("result").getJSONObject(0);
        ConfCallOutResultInfo resultInfo = new ConfCallOutResultInfo();
        resultInfo.role = dataObjResult.optString("role");
        resultInfo.phonenum = dataObjResult.optString("phone");
        // statusReslut holds the single party's status from the result entry and is kept apart
        // from status, which is the call-level value read from the enclosing data object.
        resultInfo.statusReslut = dataObjResult.optInt("status");
        resultInfo.partyId = dataObjResult.optString("partyId");
        resultInfo.userId = dataObjResult.optInt("userId");
        resultInfo.status = dataObj.optInt("status");
        resultInfo.callSeq = dataObj.optString("callSeq");
        return resultInfo;
    }

    /**
     * parse the shareList response
     *
     * @param json
     * @return shareList always not null
     * @throws JSONException
     */
    public List<Integer> parseShareListResponse(JSONObject json) throws JSONException {
        // The list is created before anything is read, so the caller gets an empty list rather
        // than null when "data" is the literal "null". The "data" member arrives as a string and
        // is parsed again as a JSON object whose "other" array holds the shared user ids in order.
        List<Integer> shareList = new ArrayList<Integer>();
        String data = json.getString("data");
        LogUtil.d(TAG, "return data -> %s", data.toString());
        // getString renders a JSON null as the text "null", which is why that literal is tested
        // alongside a real null.
        if (data != null && !"null".equals(data)) {
            JSONObject jsb = NBSJSONObjectInstrumentation.init(data);

            // getString throws JSONException when "owner" is absent, so a reply without an owner
            // fails the whole parse.
            String owerId = jsb.getString("owner");
            if (!TextUtils.isEmpty(owerId) && TextUtils.isDigitsOnly(owerId)) {
                Integer ownerId = Integer.parseInt(owerId);
            }

            JSONArray jsonArray = jsb.getJSONArray("other");
            // optInt turns a non-numeric entry into 0 instead of failing, so the list keeps
            // exactly one slot per entry of "other", which the rights step below relies on.
            for (int i = 0; i < jsonArray.length(); i++) {
                shareList.add(jsonArray.optInt(i));
            }

            // Rights are matched to users by position: entry i of "other_allow_external" belongs
            // to user i of "other". When the rights array is absent or its length differs, nothing
            // is stored and the application keeps whatever rights it held before. Example: other
            // [12, 34] with rights [1, 0] stores {12→1, 34→0}.
            HashMap<Integer, Integer> rights = new HashMap<Integer, Integer>();
            JSONArray rightJsonArray = jsb.optJSONArray("other_allow_external");
            if (rightJsonArray != null && rightJsonArray.length() == jsonArray.length()) {
                for (int i = 0; i < rightJsonArray.length(); i++) {
                    int right = rightJsonArray.optInt(i);
                    Integer uid = shareList.get(i);
                    // If a user id occurs twice in "other", the right from its last position wins,
                    // since put replaces the earlier value for that key.
                    rights.put(uid, right);
                }
                // The whole map is handed to the application singleton, so rights from a previous
                // share list are replaced as one unit.
                MyApplication.getInstance().setExtPartRights(rights);
            }
        }
        return shareList;
    }

    /**
     * Parses "data" as iCalendar text into conferences. getString throws when "data" is absent.
     * When "data" is empty or the literal "null", the problem is logged and null is returned
     * rather than an empty list, so callers must test for null.
     */
    public List<Conference> parseConfDetailResponse(JSONObject json, boolean needSyncCalendar) throws JSONException, ParserException {
        List<Conference> confList = null;

        String data = json.getString("data");

        if (!TextUtils.isEmpty(data) && !"null".equals(data)) {

            try {
                confList = CalendarUtil.parseICalendar(data);
            } catch (IOException e) {
                // The calendar reader's IOException is rewrapped as a ParserException with an
                // empty message and the original as cause, so callers only deal with the two
                // declared exception types.
                throw new ParserException("", 0, e);
            }
        } else {
            LogUtil.e(TAG, "parseConfDetailResponse->invalid data: %s", data);
        }

        return confList;
    }

    /**
     * Maps one document object to DocumentInfo. Every field uses opt*, so absent keys give "", 0
     * or 0L and never throw. Used for summary entries whose type is a document or a cloud file.
     */
    private DocumentInfo parseDocumentItemResponse(JSONObject obj) throws JSONException {
        DocumentInfo document = new DocumentInfo();
        document.groupId = obj.optInt("group_id");
        document.title = obj.optString("title");
        document.format = obj.optString("format");
        // has() rather than an emptiness test decides the source, so a present but empty "url"
        // still takes priority over "file_url".
        if (obj.has("url")) {
            document.url = obj.optString("url");
        } else {
            document.url = obj.optString("file_url");
        }
        document.createTime = obj.optLong("created");
        document.updateTime = obj.optLong("modify");
        document.size = obj.optLong("size");
        document.id = obj.optInt("id");
        document.uploadUserId = obj.optInt("user_id");
        document.uploadUserName = obj.optString("user_name");
        document.commentsCount = obj.optInt("comment_count");
        document.desciption = obj.optString("description");
        document.contentThumb = obj.optString("thumbnail");
        document.lines = obj.optInt("total_lines");

        document.cloudType = obj.optInt("cloud_type");
        // The content type comes from a different key depending on cloud type: FS documents carry
        // "content_type", every other cloud type carries "detail_type". A missing cloud_type reads
        // as 0 and is compared like any other value.
        if (document.cloudType == CloudType.FS.getValue()) {
            document.contentType = obj.optInt("content_type"); //文件内容类型
        } else {
            document.contentType = obj.optInt("detail_type");
        }

        document.detailContent = obj.optString("detail_content");
        document.mountId = obj.optInt("mount_id");
        document.hash = obj.optString("hash_code");
        return document;
    }

    /**
     * Turns the "data" array into summary entries. The type of each entry decides its extra
     * payload: recorded meetings get a ConfVideoInfo, documents and cloud files get a
     * DocumentInfo, and any other type is added with only the common fields.
     */
    public List<ConfSummary> parseConfSummaryListResponse(JSONObject jsonObject) throws JSONException {
        JSONArray array = jsonObject.optJSONArray("data");
        // len is 0 when "data" is missing or not an array, so the loop is skipped and an empty
        // list, never null, is returned.
        int len = (array == null) ? 0 : array.length();
        List<ConfSummary> confSummaryList = new ArrayList<ConfSummary>(len);

        for (int i = 0; i < len; i++) {
            JSONObject obj = array.optJSONObject(i);
            LogUtil.i(TAG, (obj instanceof JSONObject) ? NBSJSONObjectInstrumentation.toString(obj) : obj.toString());
            ConfSummary confSummary = new ConfSummary();
            confSummary.eventId = obj.optInt("eventId");
            confSummary.conferenceId = obj.optInt("conferenceId");
            confSummary.summaryId = obj.optInt("summaryId");
            confSummary.groupId = obj.optInt("groupId");
            // createTime and updateTime go through optInt, so they only hold values within int
            // range, whereas startTime uses optLong.
            confSummary.createTime = obj.optInt("createTime");
            confSummary.updateTime = obj.optInt("updateTime");
            confSummary.creator = obj.optInt("creator");
            confSummary.startTime = obj.optLong("startTime");
            confSummary.type = obj.optString("type");

            if (confSummary.isConfRecordType()) {
                confSummary.confTitle = obj.optString("confTitle");
                // The title arrives URL-encoded and is decoded as UTF-8, so "Q3%20Plan" becomes
                // "Q3 Plan". An empty title is left untouched. UTF-8 is a charset every Java
                // runtime must support, so the catch below only prints the trace.
                try {
                    if (!TextUtils.isEmpty(confSummary.confTitle)) {
                        confSummary.confTitle = URLDecoder.decode(confSummary.confTitle, "utf-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The video details are stamped with the summary's decoded title, ids and start
                // time, so the video object carries everything it needs without its summary.
                // Without extrasInfo a recorded meeting is still kept, only without video details.
                JSONObject temp = obj.optJSONObject("extrasInfo");
                if (temp != null) {
                    ConfVideoInfo confVideoInfo = parseConfVideoInfoResponse(temp);
                    confVideoInfo.title = confSummary.confTitle;
                    confVideoInfo.conferenceId = confSummary.conferenceId;
                    confVideoInfo.eventId = confSummary.eventId;
                    confVideoInfo.startTime = confSummary.startTime;
                    confSummary.confVideoInfo = confVideoInfo;
                } else {
                    LogUtil.e(TAG, "parseConfSummaryListResponse extrasInfo is null");
                }

            } else if (confSummary.isConfDocType() || confSummary.isCloudFileType()) {
                // Document and cloud-file entries depend on extrasInfo; unlike recorded meetings
                // they are left out of the list when it is absent.
                JSONObject temp = obj.optJSONObject("extrasInfo");
                if (temp != null) {
                    confSummary.documentInfo = parseDocumentItemResponse(temp);
                } else {
                    // Without its document the entry can be neither shown nor opened.
                    LogUtil.e(TAG, "parseConfSummaryListResponse extrasInfo is null");
                    continue;
                }
            }
            confSummaryList.add(confSummary);
        }
        // len counts raw array entries, so the logged number can be larger than the returned list
        // when document entries were skipped.
        LogUtil.i(TAG, "parseConfSummaryListResponse->size of summarys: %d", len);

        return confSummaryList;
    }

    /**
     * Copies the video fields of an extrasInfo object, with absent keys giving "" or 0. Title, ids
     * and start time are left unset for the caller to fill from the summary.
     */
    private ConfVideoInfo parseConfVideoInfoResponse(JSONObject jsonObject) {
        ConfVideoInfo confVideoInfo = new ConfVideoInfo();
        confVideoInfo.videoURL = jsonObject.optString("videoURL");
        confVideoInfo.videoStreamUrl = jsonObject.optString("videoStreamUrl");
        confVideoInfo.thumb = jsonObject.optString("thumb");
        confVideoInfo.thumbnail = jsonObject.optString("thumbnail");
        confVideoInfo.operatorId = jsonObject.optInt("operatorId");
        confVideoInfo.videoLength = jsonObject.optInt("videoLength");
        return confVideoInfo;
    }

    /**
     * Reads one meeting summary from the "data" object. The event id comes from the lower-case key
     * "eventid", unlike the list parser, which reads "eventId". Other absent fields default to ""
     * or 0.
     */
    public ConfSummaryDetail parseConfSummaryInfoResponse(JSONObject jsonObject) throws JSONException {
        ConfSummaryDetail confSummaryDetail = new ConfSummaryDetail();
        JSONObject data = jsonObject.optJSONObject("data");
        confSummaryDetail.eventId = data.optInt("eventid");
        confSummaryDetail.summaryId = data.optInt("summaryId");
        confSummaryDetail.groupId = data.optInt("groupId");
        confSummaryDetail.conferenceTitle = data.optString("conferenceTitle");
        confSummaryDetail.confTitle = data.optString("confTitle");
        confSummaryDetail.createTime = data.optLong("createTime");
        confSummaryDetail.updateTime = data.optLong("updateTime");
        confSummaryDetail.creator = data.optInt("creator");
        confSummaryDetail.confSummary = data.optString("confSummary");
        confSummaryDetail.confStartTime = data.optLong("confStartTime");
        return confSummaryDetail;
    }

    /**
     * 解析增量变化的会议列表
     *
     * @param jsonObject
     * @return 返回新的会议的摘要信息列表
     * @throws JSONException
     */
    public ConfBriefResponse parseChangedBriefList(JSONObject jsonObject) throws JSONException {
        // Returns null when "data" is missing or not an object, and a response with no list when
        // "eventInfo" is absent or empty; callers must handle both cases. currServerTime is stored
        // whenever "data" exists.
        ConfBriefResponse confBriefResponse = null;
        JSONObject obj = jsonObject.optJSONObject("data");
        if (obj != null) {
            confBriefResponse = new ConfBriefResponse();
            confBriefResponse.curServerTime = obj.optLong("currServerTime");
            JSONArray array = obj.optJSONArray("eventInfo");
            if (!VerifyUtil.isNullOrEmpty(array)) {
                List<ConfBriefBean> confBriefBeanList = new ArrayList<ConfBriefBean>(array.length());
                // optJSONObject gives null for anything that is not a JSON object, and such
                // entries are skipped by the check below.
                for (int i = 0; i <= array.length(); i++) {
                    JSONObject obj1 = array.optJSONObject(i);
                    if (obj1 != null) {
                        ConfBriefBean confBriefBean = new ConfBriefBean();
                        // eventId, endTime and startTime use getLong, so an entry missing any of
                        // them throws JSONException and aborts the whole parse. oriStart and
                        // parentId are optional and default to 0.
                        confBriefBean.eventId = obj1.getLong("eventId");
                        confBriefBean.endTime = obj1.getLong("endTime");
                        confBriefBean.oriStartTime = obj1.optLong("oriStart");
                        confBriefBean.parentEventId = obj1.optLong("parentId");
                        confBriefBean.startTime = obj1.getLong("startTime");
                        // A missing or zero parentId is replaced by the event's own id. Example:
                        // {eventId: 501, parentId: 0} gets parentEventId 501, while {eventId: 502,
                        // parentId: 501} keeps 501.
                        if (confBriefBean.parentEventId == 0) {
                            confBriefBean.parentEventId = confBriefBean.eventId;
                        }
                        confBriefBeanList.add(confBriefBean);
                    }
                }
                // The list is sorted by ConfBriefBean's own natural ordering before it is stored
                // in the response.
                Collections.sort(confBriefBeanList);
                confBriefResponse.confBriefBeanList = confBriefBeanList;
            }
        }
        return confBriefResponse;
    }

    /**
     * 解析全量会议列表
     *
     * @param jsonObject
     * @return
     * @throws JSONException
     */
    public ConfBriefResponse parseBriefList(JSONObject jsonObject) throws JSONException {
        // Full and incremental lists are read with the same parser, so every rule of
        // parseChangedBriefList, including a null return, holds here too.
        return parseChangedBriefList(jsonObject);
    }

    /**
     * Returns null when "data" is absent or not an object; otherwise a CalendarBindInfo created
     * with true and filled from bindingData, resId and userId, each defaulting to "" or 0.
     */
    public CalendarBindInfo parseGetBindInfoResponse(JSONObject jsonObj) throws JSONException {
        CalendarBindInfo info = null;
        JSONObject data = jsonObj.optJSONObject("data");
        if (null != data) {
            info = new CalendarBindInfo(true);
            info.accountIdentify = data.optString("bindingData");
            info.deviceId = data.optString("resId");
            info.uid = data.optInt("userId");
        }

        return info;
    }

    /**
     * Returns null rather than an empty array when "data" is missing or empty; otherwise one
     * CalendarEventSyncInfo per entry, in array order, with absent times read as 0.
     */
    public CalendarEventSyncInfo[] parseGetSyncInfoResponse(JSONObject jsonObj) throws JSONException {
        CalendarEventSyncInfo[] infos = null;
        JSONArray data = jsonObj.optJSONArray("data");

        if (null != data && data.length() > 0) {
            infos = new CalendarEventSyncInfo[data.length()];
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                long eventId = obj.optLong("eventId");
                long syncTime = obj.optLong("lastSyncDate");
                String externalId = obj.optString("externalId");
                // optString renders a JSON null as the text "null", so that text in any letter
                // case is mapped back to a real null meaning no external id. Example: "NULL"
                // becomes null, while "abc" is kept.
                if (externalId != null && "null".equalsIgnoreCase(externalId)) {
                    externalId = null;
                }

                CalendarEventSyncInfo info = new CalendarEventSyncInfo(syncTime, externalId, eventId);
                infos[i] = info;
            }
        }

        return infos;
    }

    /**
     * Parses a paged conference list. "data" is a string holding a JSON object whose "icalendar"
     * member is the calendar text and whose "pagecount" gives the page count. The conferences go
     * into rm.body and the page count is passed back in rm.errorMessage. An empty or "null" data
     * gives an empty list in the body.
     */
    public ReturnMessage parseConfListResponse(JSONObject jsonObj) throws JSONException, ParserException {

        ReturnMessage rm = new ReturnMessage(0);
        List<Conference> confList = new ArrayList<Conference>(0);
        String data = jsonObj.getString("data");
        if (!TextUtils.isEmpty(data) && !"null".equals(data)) {

            try {
                JSONObject jsonObject = NBSJSONObjectInstrumentation.init(data);
                // get() throws JSONException when "icalendar" is absent, so a page without it
                // fails the parse; toString accepts any value type.
                String iCalendar = jsonObject.get("icalendar").toString();
                String pageCount = jsonObject.optString("pagecount");
                // This list passes false to the calendar parser, while the recurrent list below
                // passes true.
                confList = CalendarUtil.parseICalendar(iCalendar, false);
                rm.body = confList;
                rm.errorMessage = pageCount;
            } catch (IOException e) {
                throw new ParserException("", 0, e);
            }
        } else {
            rm.body = confList;
        }

        return rm;
    }


    /**
     * Every room field uses get*, so a room missing any of them throws JSONException and no list
     * at all is returned. Title and remarks are URL-decoded after reading.
     */
    public List<VideoRoom> praseVideoRommListResponse(JSONObject json) throws JSONException {
        JSONArray jsonArray = json.getJSONArray("data");

        List<VideoRoom> list = new ArrayList<VideoRoom>(jsonArray.length());

        for (int i = 0; i < jsonArray.length(); i++) {
            VideoRoom room = new VideoRoom();
            JSONObject tm = jsonArray.getJSONObject(i);
            room.roomId = tm.getString("roomId");
            room.roomTitle = StringUtil.urlDecode(tm.getString("roomTitle"));
            room.startTime = tm.getLong("startTime");
            room.endTime = tm.getLong("endTime");
            room.defaultAttendsVisible = tm.getInt("defaultAttendsVisible");
            room.defaultAttendsJoin = tm.getInt("defaultAttendsJoin");
            room.isSetPassword = tm.getInt("isSetPassword");
            room.roomPassword = tm.getString("roomPassword");
            room.roomHostId = tm.getInt("roomHostId");
            room.orgId = tm.getInt("orgId");
            room.remarks = StringUtil.urlDecode(tm.getString("remarks"));
            room.conferenceId = tm.getString("conferenceId");
            room.pcode1 = tm.getString("pcode1");
            room.pcode2 = tm.getString("pcode2");
            room.billingCode = tm.getString("billingCode");

            //解析参会人员数组
            JSONArray array = tm.optJSONArray("attendLists");
            // attendLists stays unset when the array is absent or empty, and getInt throws on any
            // attendee id that is not numeric.
            if (null != array && array.length() > 0) {
                int[] ids = new int[array.length()];
                for (int j = 0; j < array.length(); j++) {
                    ids[j] = array.getInt(j);
                }
                room.attendLists = ids;
            }


            list.add(room);
        }


        return list;
    }

    /**
     * Returns three flags in a fixed order: index 0 is hasPassword, 1 is isValid and 2 is mayJoin.
     * Each absent flag reads as 0, but a missing "data" object throws.
     */
    public int[] praseCheckResponse(JSONObject json) throws JSONException {
        JSONObject obj = json.getJSONObject("data");
        int[] re = new int[3];
        re[0] = obj.optInt("hasPassword");
        re[1] = obj.optInt("isValid");
        re[2] = obj.optInt("mayJoin");
        return re;
    }

    /**
     * The whole "data" member is the result; getInt throws when it is absent or not numeric.
     */
    public int praseCheckPwdResponse(JSONObject json) throws JSONException {
        return json.getInt("data");
    }

    /**
     * Like the paged list but without paging: "data" itself is iCalendar text, parsed with the
     * true flag. optString means a missing "data" gives an empty list instead of an exception.
     */
    public ReturnMessage parseRecurrentConfListResponse(JSONObject jsonObj) throws JSONException, ParserException {

        ReturnMessage rm = new ReturnMessage(0);
        List<Conference> confList = new ArrayList<Conference>(0);
        String data = jsonObj.optString("data");
        if (!TextUtils.isEmpty(data) && !"null".equals(data)) {

            try {
                confList = CalendarUtil.parseICalendar(data, true);
                rm.body = confList;
            } catch (IOException e) {
                throw new ParserException("", 0, e);
            }
        } else {
            rm.body = confList;
        }

        return rm;
    }

    /**
     * Builds meeting-room infos with their devices, managers and approval state from the "room"
     * array inside the JSON string held in "data". rm.body is set to the empty list before
     * parsing, so it is never null. Any exception during parsing, JSONException included, is
     * rewrapped as ParserException.
     */
    public ReturnMessage parseDeviceListResponse(JSONObject jsonObj) throws JSONException, ParserException {
        ReturnMessage rm = new ReturnMessage(0);
        List<ConferenceRoomInfo> roomInfos = new ArrayList<ConferenceRoomInfo>();
        String data = jsonObj.optString("data");

        rm.body = roomInfos;
        if (!TextUtils.isEmpty(data) && !"null".equals(data)) {
            try {
                JSONObject obj = NBSJSONObjectInstrumentation.init(data);
                JSONArray arry = obj.optJSONArray("room");
                if (arry != null) {

                    for (int i = 0; i < arry.length(); i++) {
                        JSONObject roomObj = arry.optJSONObject(i);
                        ConferenceRoomInfo info = new ConferenceRoomInfo();
                        if (roomObj != null) {
                            // optInt's -1 default makes a missing roomId negative, so rooms
                            // without a usable id are skipped entirely.
                            info.roomId = roomObj.optInt("roomId", -1);
                            if (info.roomId < 0) {
                                continue;
                            }
                            info.roomBFStatus = roomObj.optInt("status");
                            info.roomDes = roomObj.optString("roomNote");
                            info.roomName = roomObj.optString("roomName");
                            info.roomStatus = roomObj.optInt("roomStatus");
                            info.roomCapacity = roomObj.optInt("roomCapacity");
                            info.roomCity = roomObj.optString("roomCity");
                            info.roomLocation = roomObj.optString("roomLocation");
                            info.roomBriefUrl = roomObj.optString("roomLogoUrl");
                            info.roomFloor = roomObj.optInt("roomFloor");

                            JSONArray equipArray = roomObj.optJSONArray("equip");
                            if(equipArray != null) {
                                for(int j = 0; j < equipArray.length();j++) {
                                    JSONObject equipObj = equipArray.optJSONObject(j);
                                    if(equipObj != null) {
                                        // Devices and managers are inner-class instances, so each
                                        // is created through the room info that owns it.
                                        ConferenceRoomInfo.DeviceInfoBean deviceInfoBean = info.new DeviceInfoBean();
                                        deviceInfoBean.equipId = equipObj.optInt("equipId",-1);
                                        // Devices follow the same rule as rooms: a missing or
                                        // negative equipId skips only that device.
                                        if(deviceInfoBean.equipId < 0) {
                                            continue;
                                        }
                                        deviceInfoBean.equipName = equipObj.optString("equipName");
                                        deviceInfoBean.equipNote = equipObj.optString("equipNote");
                                        deviceInfoBean.equipStatus = equipObj.optInt("equipStatus");
                                        deviceInfoBean.equipBriefUrl = equipObj.optString("equipLogoUrl");
                                        deviceInfoBean.equipLabel = equipObj.optString("equipLabel");
                                        JSONObject deviceType = equipObj.optJSONObject("equipType");
                                        if(deviceType != null) {
                                            deviceInfoBean.equipTypeId =  deviceType.optInt("typeId");
                                            deviceInfoBean.equipTypeName = deviceType.optString("typeName");
                                        }
                                        // Each parsed device starts out selected.
                                        deviceInfoBean.isSelected = true;
                                        info.mDeviceInfoList.add(deviceInfoBean);
                                    }
                                }
                            }

                            JSONArray managerArray = roomObj.optJSONArray("manager");
                            if(managerArray != null) {
                                for(int k = 0; k < managerArray.length();k++) {
                                    JSONObject managerObj = managerArray.optJSONObject(k);
                                    if(managerObj != null) {
                                        ConferenceRoomInfo.ManagerInfoBean managerInfo = info.new ManagerInfoBean();
                                        managerInfo.mangerId = managerObj.optInt("userId");
                                        managerInfo.managerName = managerObj.optString("name");
                                        info.mManagerInfoList.add(managerInfo);
                                    }
                                }
                            }

                            JSONArray approvalArray = roomObj.optJSONArray("approval");
                            if(approvalArray != null) {
                                // Each approval object writes the same three room fields, so after
                                // the loop the room holds the values of the last object in the
                                // array.
                                for(int k = 0; k < approvalArray.length(); k++) {
                                    JSONObject approvalObj = approvalArray.optJSONObject(k);
                                    if(approvalObj != null) {
                                        info.applyUserId = approvalObj.optInt("applyUserId");
                                        info.approvalStatus = approvalObj.optInt("approvalStatus");
                                        info.applyName = approvalObj.optString("applyName");
                                    }
                                }
                            }
                            roomInfos.add(info);
                        }
                    }
                }

                rm.body = roomInfos;
            } catch (Exception e) {
                throw new ParserException("", 0, e);
            }
        }

        return rm;
    }

    /**
     * Builds busy time slots per id for the requested users, rooms and equipment. Only ids in the
     * given lists are looked up, and ids with no array in the reply get no entry. The result map
     * has keys "user", "room" and "equip", each present only when both the reply section and the
     * matching id list are non-null. Any exception is rewrapped as ParserException.
     */
    public ReturnMessage parseBusyFreeResponse(List<Long> userList, List<Long> roomList, List<Long> equipList, JSONObject jsonObj) throws JSONException, ParserException {

        ReturnMessage rm = new ReturnMessage(0);
        Map<String, Object> ret = new HashMap<String, Object>();
        String data = jsonObj.getString("data");
        if (!TextUtils.isEmpty(data) && !"null".equals(data)) {
            try {
                JSONObject obj = NBSJSONObjectInstrumentation.init(data);
                // 解析单个用户的忙碌时间
                JSONObject userObjs = obj.optJSONObject("userBusyList");
                if (userObjs != null && userList != null) {
                    Map<Long, List<Map<String, Long>>> uObj = new HashMap<Long, List<Map<String, Long>>>();
                    for (Long id : userList) {
                        // Appending "" turns the Long into its decimal text, so id 1024 looks up
                        // the key "1024".
                        JSONArray arry = userObjs.optJSONArray(id + "");
                        if (arry != null) {
                            List<Map<String, Long>> ls = new ArrayList<Map<String, Long>>();
                            for (int i = 0; i < arry.length(); i++) {
                                JSONObject o = arry.optJSONObject(i);
                                if (o != null) {
                                    // Missing times become -1, so callers can tell them from a
                                    // real time of 0. User slots hold only start and end times.
                                    long st = o.optLong("startTime", -1);
                                    long et = o.optLong("endTime", -1);
                                    Map<String, Long> v = new HashMap<String, Long>();
                                    v.put("startTime", st);
                                    v.put("endTime", et);
                                    ls.add(v);
                                }
                            }
                            uObj.put(id, ls);
                        }
                    }

                    ret.put("user", uObj);
                }

                // 解析单个会议室的时间
                JSONObject devObjs = obj.optJSONObject("roomBusyList");
                if (devObjs != null && roomList != null) {
                    Map<Long, List<Map<String, Long>>> dObj = new HashMap<Long, List<Map<String, Long>>>();
                    for (Long id : roomList) {
                        JSONArray arry = devObjs.optJSONArray(id + "");
                        if (arry != null) {
                            List<Map<String, Long>> ls = new ArrayList<Map<String, Long>>();
                            for (int i = 0; i < arry.length(); i++) {
                                JSONObject o = arry.optJSONObject(i);
                                if (o != null) {
                                    // Room slots also carry the booking's eventId and hostId, each
                                    // defaulting to -1 when absent.
                                    long st = o.optLong("startTime", -1);
                                    long et = o.optLong("endTime", -1);
                                    long evntId = o.optLong("eventId", -1);
                                    long hostId = o.optLong("hostId", -1);
                                    Map<String, Long> v = new HashMap<String, Long>();
                                    v.put("startTime", st);
                                    v.put("endTime", et);
                                    v.put("eventId", evntId);
                                    v.put("hostId", hostId);
                                    ls.add(v);
                                }
                            }
                            dObj.put(id, ls);
                        }
                    }

                    ret.put("room", dObj);
                }

                // 解析单个设备的时间
                JSONObject equipObjs = obj.optJSONObject("equipBusyList");
                // Equipment is read exactly like rooms, with the same four keys in each slot.
                if (equipObjs != null && equipList != null) {
                    Map<Long, List<Map<String, Long>>> dObj = new HashMap<Long, List<Map<String, Long>>>();
                    for (Long id : equipList) {
                        JSONArray arry = equipObjs.optJSONArray(id + "");
                        if (arry != null) {
                            List<Map<String, Long>> ls = new ArrayList<Map<String, Long>>();
                            for (int i = 0; i < arry.length(); i++) {
                                JSONObject o = arry.optJSONObject(i);
                                if (o != null) {
                                    long st = o.optLong("startTime", -1);
                                    long et = o.optLong("endTime", -1);
                                    long evntId = o.optLong("eventId", -1);
                                    long hostId = o.optLong("hostId", -1);
                                    Map<String, Long> v = new HashMap<String, Long>();
                                    v.put("startTime", st);
                                    v.put("endTime", et);
                                    v.put("eventId", evntId);
                                    v.put("hostId", hostId);
                                    ls.add(v);
                                }
                            }
                            dObj.put(id, ls);
                        }
                    }

                    ret.put("equip", dObj);
                }

                rm.body = ret;
            } catch (Exception e) {
                throw new ParserException("", 0, e);
            }
        } else {
            // An empty or "null" data leaves an empty map in the body rather than null.
            rm.body = ret;
        }

        return rm;
    }


    // 解析差旅提醒时间
    public ReturnMessage parseTripRemidResponse(JSONObject jsonObj) throws JSONException, ParserException {

        // rm.body stays unset when "data" is empty or "null"; otherwise it holds one
        // TripRemindInfo. Absent coordinates and duration default to 0 and absent text to "".
        ReturnMessage rm = new ReturnMessage(0);
        String data = jsonObj.getString("data");
        if (!TextUtils.isEmpty(data) && !"null".equals(data)) {

            try {
                JSONObject obj = NBSJSONObjectInstrumentation.init(data);

                TripRemindInfo info = new TripRemindInfo();
                info.originDesc = obj.optString("originDesc", "");
                info.originLat = obj.optDouble("originLat", 0);
                info.originLng = obj.optDouble("originLng", 0);
                info.destDesc = obj.optString("destDesc", "");
                info.destLat = obj.optDouble("destLat", 0);
                info.destLng = obj.optDouble("destLng", 0);
                info.duration = obj.optLong("duration", 0);

                rm.body = info;
            } catch (Exception e) {
                throw new ParserException("", 0, e);
            }
        }

        return rm;
    }

    /**
     * Returns null, not an empty list, when "data" is missing or empty. getJSONObject throws on
     * any entry that is not an object, while every field inside uses opt* defaults.
     */
    public List<RoomRecord> RoomRecordList(JSONObject jsonObj) throws JSONException {
        List<RoomRecord> list;
        JSONArray data = jsonObj.optJSONArray("data");
        if (data == null || data.length() <= 0) {
            list = null;
        } else {
            list = new ArrayList<RoomRecord>(data.length());
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                RoomRecord record = new RoomRecord();
                record.recordId = obj.optInt("recordId");
                record.initiateName = obj.optString("initiateName");
                record.initiateUserId = obj.optInt("initiateUserId");
                record.userId = obj.optInt("userId");
                record.siteId = obj.optInt("siteId");
                record.type = obj.optInt("type");
                record.opType = obj.optInt("opType");
                record.status = obj.optInt("status");
                record.eventId = obj.optInt("eventId");
                record.roomId = obj.optInt("roomId");
                record.roomName = obj.optString("roomName");
                record.approvalStatus = obj.optInt("approvalStatus");
                // timestamp goes through optInt, so it only holds values within int range.
                record.timestamp = obj.optInt("timestamp");
                list.add(record);
            }
        }

        return list;
    }
}
