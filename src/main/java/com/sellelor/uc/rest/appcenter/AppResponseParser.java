/*
 * Turns JSON responses of the broadcast-station endpoints into board summaries, broadcast
 * messages, unread counts and threaded comments. Two private helpers accept either envelope shape
 * the server may send: data as an array, or data as an object, with a nested list for arrays. That
 * lets each public parser work on both shapes. Values are read with opt getters, so absent keys
 * become 0 or an empty string instead of throwing, and null entries inside arrays are skipped.
 * Broadcast HTML is wrapped in a page body, and on English devices its marked state words are
 * replaced by English ones.
 */
package com.sellelor.uc.rest.appcenter;

import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.biz.appcenter.BBSBoardMsg;
import com.sellelor.uc.biz.appcenter.BBSComment;
import com.sellelor.uc.biz.appcenter.BBSInfo;
import com.sellelor.uc.biz.appcenter.BBSLastMsgInfo;
import com.sellelor.uc.biz.appcenter.BBSUtil;
import com.sellelor.uc.biz.msgmgr.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 广播站接口的返回解析
 */
public class AppResponseParser {

    private static final String TAG = AppResponseParser.class.getSimpleName();

    /**
     * Tries data as an array first, then data.list inside a data object, and returns an empty
     * array instead of null so callers can loop without checks. Example: {data:{list:[a,b]}} gives
     * [a,b], and {data:5} gives an empty array.
     */
    private JSONArray getDataArray(JSONObject jsonObj) {
        JSONArray array = jsonObj.optJSONArray("data");
        if (array == null) {
            JSONObject data = jsonObj.optJSONObject("data");
            if (data != null) {
                array = data.optJSONArray("list");
            }
        }
        return array == null ? new JSONArray() : array;
    }

    /**
     * Single-object counterpart of getDataArray: data as an object, else the first element of a
     * data array, else null. Example: {data:[x,y]} gives x, and {data:[]} gives null.
     */
    private JSONObject getDataObject(JSONObject jsonObj) {
        JSONObject data = jsonObj.optJSONObject("data");
        if (data == null) {
            JSONArray array = jsonObj.optJSONArray("data");
            if (array != null && array.length() > 0) {
                data = array.optJSONObject(0);
            }
        }
        return data;
    }

    /**
     * Reads one board object field by field. The broadcast title comes from the key title and its
     * creation time from created_at. Missing keys leave 0 or an empty string.
     */
    private BBSBoardMsg parseBoard(JSONObject obj) {
        BBSBoardMsg board = new BBSBoardMsg();
        board.boardId = obj.optInt("board_id");
        board.boardName = obj.optString("board_name");
        board.category = obj.optString("category");
        board.avatar = obj.optString("avatar");
        board.bbsId = obj.optLong("bbs_id");
        board.bbsTitle = obj.optString("title");
        board.bbsCreateTime = obj.optLong("created_at");
        board.unreadCount = obj.optInt("unread_count");
        return board;
    }

    /**
     * 各话题的最新消息列表
     */
    public List<BBSBoardMsg> parseBBSBoardMsgListResp(JSONObject jsonObj) throws JSONException {
        JSONArray array = getDataArray(jsonObj);
        // Pre-sizes the list to the array length; skipped null entries only leave spare capacity.
        List<BBSBoardMsg> boards = new ArrayList<BBSBoardMsg>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                boards.add(parseBoard(obj));
            }
        }
        return boards;
    }

    public BBSBoardMsg parseSingleBBSBoardInfo(JSONObject jsonObj) throws JSONException {
        JSONObject data = getDataObject(jsonObj);
        // Returns null when the response holds no usable data object, so callers must check before
        // use.
        return data == null ? null : parseBoard(data);
    }

    /**
     * 把广播状态文字换成英文（英文环境）
     */
    private String localizeElements(String elements) {
        // Null or empty input is returned unchanged and is not wrapped in the html page.
        if (TextUtils.isEmpty(elements)) {
            return elements;
        }
        // Only the English locale is translated; every other language keeps the server text but is
        // still wrapped below.
        if ("en".equals(DeviceUtil.getLanguage(MyApplication.getInstance()))) {
            String[] state = MyApplication.getInstance().getResources().getStringArray(R.array.bbs_state_zh);
            String[] stateEn = MyApplication.getInstance().getResources().getStringArray(R.array.bbs_state_en);
            // Pairs the zh and en entries by index and stops at the shorter array, so a length
            // mismatch drops the extra entries instead of throwing. Only a state word enclosed in
            // the <!--{{--> and <!--}}--> markers is replaced, and the markers are kept around the
            // English word.
            for (int i = 0; i < state.length && i < stateEn.length; i++) {
                elements = elements.replace("<!--{{-->" + state[i] + "<!--}}-->", "<!--{{-->" + stateEn[i] + "<!--}}-->");
            }
        }
        // Wraps the fragment in a full html document whose body has zero margin.
        return "<html><body style='margin:0;'>" + elements + "</body></html>";
    }

    /**
     * 广播消息列表，每条消息的内容为BBSInfo
     */
    public List<Message> parseBBSMsgList(JSONObject jsonObj) throws JSONException {
        JSONArray array = getDataArray(jsonObj);
        List<Message> msgList = new ArrayList<Message>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            BBSInfo info = new BBSInfo();
            info.board_id = item.optInt("board_id");
            info.bbs_id = item.optInt("bbs_id");
            info.feed_id = item.optInt("feed_id");
            // The message id is taken from feed_id, so both fields hold the same number.
            info.id = info.feed_id;
            info.feed_type = item.optString("feed_type");
            info.elements = localizeElements(item.optString("elements"));
            info.detailAuth = item.optInt("detailAuth");
            info.detailURL = item.optString("detailURL");
            info.customizedData = item.optString("customizedData");
            // Called after every field of info is filled and before the message is built from it.
            BBSUtil.buildCommentEnableValue(info);
            Message msg = BBSUtil.buildBBSMessage(info);
            // An item for which buildBBSMessage returns null is dropped, so the list can be
            // shorter than the array.
            if (msg != null) {
                msgList.add(msg);
            }
        }
        LogUtil.i(TAG, "parseBBSMsgList->size: %d", msgList.size());
        return msgList;
    }

    public List<Message> parseBBSMsgListResp(JSONObject jsonObj) throws JSONException {
        // Same result as parseBBSMsgList; both names accept the same response shape.
        return parseBBSMsgList(jsonObj);
    }

    /**
     * 广播站未读总数和最新一条广播
     */
    public BBSLastMsgInfo parseBBSTotalUnreadCount(JSONObject jsonObj) throws JSONException {
        JSONObject data = getDataObject(jsonObj);
        BBSLastMsgInfo info = new BBSLastMsgInfo();
        // When there is no data object, a freshly constructed BBSLastMsgInfo is returned, not
        // null.
        if (data == null) {
            return info;
        }
        info.totalUnreadCount = data.optInt("total_unread");
        JSONObject last = data.optJSONObject("last_bbs");
        // Falls back to the data object itself when last_bbs is absent, so a flat response that
        // puts the broadcast fields next to total_unread also fills them.
        if (last == null) {
            last = data;
        }
        info.bbsId = last.optInt("bbs_id");
        info.boardId = last.optInt("board_id");
        info.board_name = last.optString("board_name");
        info.bbsTitle = last.optString("title");
        info.bbsCreateTime = last.optLong("created_at");
        return info;
    }

    /**
     * 各话题未读数：话题ID -> 未读数
     */
    public Map<Integer, Integer> parseBBSBoardUnreadCount(JSONObject jsonObj) throws JSONException {
        Map<Integer, Integer> result = new HashMap<Integer, Integer>();
        JSONArray array = getDataArray(jsonObj);
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                // A repeated board id keeps the last unread count, and an entry with no board_id
                // is stored under key 0.
                result.put(obj.optInt("board_id"), obj.optInt("unread_count"));
            }
        }
        return result;
    }

    /**
     * Recursive: each object in replies is parsed the same way and inserted into this comment, so
     * the reply nesting follows the JSON depth. is_editor is passed on as an int through
     * setEditorInt.
     */
    private BBSComment parseComment(JSONObject obj) {
        BBSComment comment = new BBSComment();
        comment.id = obj.optLong("id");
        comment.bbsId = obj.optLong("bbs_id");
        comment.rootId = obj.optLong("root_id");
        comment.parentId = obj.optLong("parent_id");
        comment.targetUId = obj.optInt("target_uid");
        comment.content = obj.optString("content");
        comment.createTime = obj.optLong("created_at");
        comment.userId = obj.optInt("user_id");
        comment.setEditorInt(obj.optInt("is_editor"));
        JSONArray replies = obj.optJSONArray("replies");
        if (replies != null) {
            for (int i = 0; i < replies.length(); i++) {
                JSONObject reply = replies.optJSONObject(i);
                if (reply != null) {
                    comment.insert(parseComment(reply));
                }
            }
        }
        return comment;
    }

    public BBSComment parseBBSCommentCreateResp(JSONObject jsonObj) throws JSONException {
        JSONObject data = getDataObject(jsonObj);
        // Create, delete and info responses share one shape and all return null when data is
        // missing.
        return data == null ? null : parseComment(data);
    }

    public BBSComment parseBBSCommentDeleteResp(JSONObject jsonObj) throws JSONException {
        JSONObject data = getDataObject(jsonObj);
        return data == null ? null : parseComment(data);
    }

    public BBSComment parseBBSCommentInfoResp(JSONObject jsonObj) throws JSONException {
        JSONObject data = getDataObject(jsonObj);
        return data == null ? null : parseComment(data);
    }

    /**
     * 评论列表：data评论，total_count总数，board_info所属话题
     */
    public Map<String, Object> parseBBSCommentListResp(JSONObject jsonObj) throws JSONException {
        Map<String, Object> result = new HashMap<String, Object>();
        JSONObject data = jsonObj.optJSONObject("data");
        // Unlike getDataArray, a data object yields only its list, and data is used directly only
        // when it is an array; if neither holds, the comment list stays empty.
        JSONArray array = data != null ? data.optJSONArray("list") : jsonObj.optJSONArray("data");
        List<BBSComment> comments = new ArrayList<BBSComment>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    comments.add(parseComment(obj));
                }
            }
        }
        result.put("data", comments);
        // total_count falls back to the number of comments parsed when the key is absent or data
        // is an array. Example: 3 comments with no total_count gives 3.
        result.put("total_count", data != null ? data.optInt("total_count", comments.size()) : comments.size());
        JSONObject board = data != null ? data.optJSONObject("board_info") : null;
        // The board_info key is always put, holding null when the response has no board object.
        result.put("board_info", board != null ? parseBoard(board) : null);
        return result;
    }
}
