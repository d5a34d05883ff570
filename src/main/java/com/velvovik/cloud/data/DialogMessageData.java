/*
 * One message in a dialog. create fills it from server JSON; the setters for files and metadata
 * parse their strings into fileList and metaData at once, so each string and its parsed form stay
 * in step. toJsonString builds the parameter map for sending a message.
 */
package com.velvovik.cloud.data;

import android.text.Html;
import android.text.TextUtils;

import com.velvovik.library.data.BaseData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 对话中的一条消息
 */
public class DialogMessageData extends BaseData {

    public static final String KEY_ID = "id";
    public static final String KEY_DIALOG_ID = "dialog_id";
    public static final String KEY_SENDER = "sender";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_DATELINE = "dateline";
    public static final String KEY_ACT = "act";
    public static final String KEY_FILE = "file";
    public static final String KEY_METADATA = "metadata";

    /**
     * String fields start as empty strings so callers get "" rather than null from a new message.
     */
    private String id = "";
    private String dialogId = "";
    private int sender;
    private String content = "";
    private long dateline;
    private long serverResponseDateline;
    private String act = "";
    private String fileString = "";
    private ArrayList<DialogMessageFileData> fileList;
    private String property = "";
    private DialogMessageMetaData metaData;
    private int status;
    private boolean showDateLine;
    private String type = "";

    public static DialogMessageData create(JSONObject json) {
        DialogMessageData data = new DialogMessageData();
        if (json == null) {
            return data;
        }
        // optString yields "" and optLong or optInt yield 0 for missing keys, so a partial object
        // still gives a usable message.
        data.id = json.optString(KEY_ID);
        data.dialogId = json.optString(KEY_DIALOG_ID);
        data.sender = json.optInt(KEY_SENDER);
        data.content = json.optString(KEY_CONTENT);
        data.dateline = json.optLong(KEY_DATELINE);
        data.act = json.optString(KEY_ACT);
        JSONArray files = json.optJSONArray(KEY_FILE);
        // The file array is turned back into text so that setFileString both keeps the string and
        // builds fileList from it.
        data.setFileString(files == null ? "" : files.toString());
        // opt accepts metadata given as an object or as a string; either way it is turned into
        // text and parsed by setProperty.
        Object metadata = json.opt(KEY_METADATA);
        data.setProperty(metadata == null ? "" : metadata.toString());
        return data;
    }

    /**
     * 收到的消息内容中含 html 转义，转成显示用的文字
     */
    public static String createReceiveMessageContent(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        // Html.fromHtml decodes entities and drops tags, so for example "a &amp; b" becomes "a &
        // b".
        return Html.fromHtml(content).toString();
    }

    /**
     * 发送消息时的参数
     */
    public HashMap<String, Object> toJsonString(DialogData dialogData) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // A given dialog's id takes precedence over the message's own dialogId.
        map.put(KEY_DIALOG_ID, dialogData == null ? dialogId : dialogData.getId());
        map.put(KEY_CONTENT, content);
        map.put(KEY_DATELINE, dateline);
        // The file key is left out entirely when there are no files.
        if (!TextUtils.isEmpty(fileString)) {
            map.put(KEY_FILE, fileString);
        }
        return map;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public int getSender() {
        return sender;
    }

    public void setSender(int sender) {
        this.sender = sender;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        // Null is stored as "", so content is never null after this setter.
        this.content = content == null ? "" : content;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public long getServerResponseDateline() {
        return serverResponseDateline;
    }

    public void setServerResponseDateline(long serverResponseDateline) {
        this.serverResponseDateline = serverResponseDateline;
    }

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act == null ? "" : act;
    }

    public String getFileString() {
        return fileString;
    }

    public void setFileString(String fileString) {
        this.fileString = fileString == null ? "" : fileString;
        // An empty string clears fileList to null rather than to an empty list.
        this.fileList = TextUtils.isEmpty(this.fileString) ? null : DialogMessageFileData.createList(this.fileString);
    }

    public ArrayList<DialogMessageFileData> getFileList() {
        return fileList;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property == null ? "" : property;
        // Empty metadata leaves metaData null; otherwise it is parsed from the string.
        this.metaData = TextUtils.isEmpty(this.property) ? null : DialogMessageMetaData.create(this.property);
    }

    public DialogMessageMetaData getMetaData() {
        return metaData;
    }

    /**
     * Returns the same raw metadata string as getProperty.
     */
    public String getMetaDataString() {
        return property;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isShowDateLine() {
        return showDateLine;
    }

    public void setShowDateLine(boolean showDateLine) {
        this.showDateLine = showDateLine;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
