/*
 * Turns task-SDK Notify records into chat UI data objects and file data into attachments.
 * parseUIData checks dataSubType: subtype 15 goes to an IM parser that picks a per-kind parser by
 * msgType, and any other subtype becomes a notice. Each per-kind parser reads notify.dataContent
 * as JSON through JacksonUtil into a content class and copies its fields into a UI object.
 * parseUIData then stamps the shared sender, time and state fields onto the result. The needUpload
 * overloads treat a URL starting with "/" as a local file that has not been uploaded yet.
 */
package com.sellelor.tasksdk.util;

import android.text.TextUtils;

import com.sellelor.base.local.ContextHolder;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.CloudFileData;
import com.sellelor.library.im.data.FileData;
import com.sellelor.library.im.data.HybirdTextData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.data.NoticeData;
import com.sellelor.library.im.data.TextData;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.library.im.data.VoiceData;
import com.sellelor.tasksdk.core.entity.Attach;
import com.sellelor.tasksdk.core.entity.Notify;
import com.sellelor.tasksdk.core.entity.content.FileContent;
import com.sellelor.tasksdk.core.entity.content.IContent;
import com.sellelor.tasksdk.core.entity.content.ImageContent;
import com.sellelor.tasksdk.core.entity.content.TextContent;
import com.sellelor.tasksdk.core.entity.content.VideoContent;
import com.sellelor.tasksdk.core.entity.content.VoiceContent;
import com.sellelor.tasksdk.core.entity.internal.AttachInternal;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class ImDataUtil {
    private static final String TAG = ImDataUtil.class.getSimpleName();

    /**
     * Keeps the input order and drops any notify whose parse returns null, after logging it, so
     * the result can be shorter than the input. The list is presized to the input size, and a null
     * collection throws on size().
     */
    public static List<BaseData> parseUIDataList(Collection<Notify> notifyList) {
        List<BaseData> dataList = new ArrayList<BaseData>(notifyList.size());
        BaseData uiData;
        for (Notify notify : notifyList) {
            uiData = parseUIData(notify);
            if (uiData == null) {
                LogUtil.w(TAG, "parse ui data from notify failed: %s", notify);
                continue;
            }

            dataList.add(uiData);
        }

        return dataList;
    }

    /**
     * Any subtype other than 15 becomes a NoticeData. The shared fields are copied only when a
     * parser returned an object, and sessionType is set to 2 whatever the notify holds. Returns
     * null when the IM parser could not build anything.
     */
    public static BaseData parseUIData(Notify notify) {
        BaseData uiData;
        // sub type 15: im message
        if (notify.dataSubType == 15) {
            uiData = parseUiDataFromImMsg(notify);
        } else {
            uiData = parseUIDataFromNoticeMsg(notify);
        }

        if (uiData != null) {
            uiData.seq = notify.getSeq();
            uiData.localId = notify.uid;
            uiData.fromUserId = notify.operateUserId;
            uiData.fromName = notify.operateUserName;
            uiData.isFromMe = notify.isFromMe();
            uiData.sessionType = 2;
            uiData.msgState = notify.msgState;
            uiData.timestamp = notify.createTime;
            uiData.unreadNum = notify.unreadCount;
        }

        return uiData;
    }

    private static BaseData parseUiDataFromImMsg(Notify notify) {
        BaseData uiData = null;
        // msgType 6 reuses the notice parser, so it yields the same NoticeData as a non-IM
        // subtype. An unknown msgType is logged and returns null, and parseUIDataList then drops
        // it.
        switch (notify.msgType) {
            case 1:
                uiData = parseUIDataFromTextNotify(notify);
                break;
            case 2:
                uiData = parseUIDataFromImageNotify(notify);
                break;
            case 3:
                uiData = parseUIDataFromVoiceNotify(notify);
                break;
            case 4:
                uiData = parseUIDataFromVideoNotify(notify);
                break;
            case 5:
                uiData = parseUIDataFromFileNotify(notify);
                break;
            case 6:
                uiData = parseUIDataFromNoticeMsg(notify);
                break;
            default:
                LogUtil.w(TAG, "unknown msgtype: %d for notify: %s", notify.msgType, notify);
                break;
        }

        return uiData;
    }

    private static BaseData parseUIDataFromTextNotify(Notify notify) {
        // Yields null when the JSON cannot be read into TextContent, and that null travels up to
        // parseUIData.
        TextContent content = JacksonUtil.deserialize(notify.dataContent, TextContent.class);
        if (content == null) {
            return null;
        }

        BaseData data = null;
        // Content type 1 yields plain TextData and type 3 yields HybirdTextData. Any other type is
        // logged and returns null.
        switch (content.type) {
            case 1:
                TextData textData = new TextData();
                textData.atUsers = content.atUserIds;
                textData.msgContent = content.text;
                data = textData;
                break;
            case 3:
                HybirdTextData hybirdData = new HybirdTextData();
                hybirdData.atUsers = content.atUserIds;

                try {
                    // data is assigned only after setMsgContent succeeds, so malformed hybrid text
                    // gives null rather than a half-filled object.
                    hybirdData.setMsgContent(content.text);
                    data = hybirdData;
                } catch (Exception e) {
                    LogUtil.e(TAG, "invalid hybird text: %s, error: %s", content.text, e.getMessage());
                }
                break;
            default:
                LogUtil.w(TAG, "unknown content type of text: %s", content);
                break;
        }

        return data;
    }

    private static BaseData parseUIDataFromVoiceNotify(Notify notify) {
        VoiceContent content = JacksonUtil.deserialize(notify.dataContent, VoiceContent.class);
        if (content == null) {
            return null;
        }

        VoiceData uiData = new VoiceData();
        uiData.mediaFileName = content.fileName;
        // getDownUrl rewrites only fileType 2 into a file-server download link. Every other type
        // keeps fileInfo as it is.
        uiData.mediaDownUrl = MediaUtil.getDownUrl(content.fileType, content.fileInfo);
        uiData.mediaSize = content.fileSize;
        uiData.mediaDuration = content.fileDuration;
        return uiData;
    }

    private static BaseData parseUIDataFromImageNotify(Notify notify) {
        ImageContent content = JacksonUtil.deserialize(notify.dataContent, ImageContent.class);
        if (content == null) {
            return null;
        }

        ImageData uiData = new ImageData();
        uiData.mediaFileName = content.fileName;
        uiData.mediaDownUrl = MediaUtil.getDownUrl(content.fileType, content.fileInfo);
        uiData.mediaThumbType = content.fileThumbType;
        uiData.mediaSize = content.fileSize;
        if(uiData.isBase64Thumb()){
            uiData.mediaThumb = content.fileThumb;
        } else {
            uiData.mediaThumb = content.fileThumb;
        }

        return uiData;
    }

    private static BaseData parseUIDataFromVideoNotify(Notify notify) {
        VideoContent content = JacksonUtil.deserialize(notify.dataContent, VideoContent.class);
        if (content == null) {
            return null;
        }

        VideoData uiData = new VideoData();
        uiData.mediaFileName = content.fileName;
        uiData.mediaDownUrl = MediaUtil.getDownUrl(content.fileType, content.fileInfo);
        uiData.mediaThumbType = content.fileThumbType;
        uiData.mediaSize = content.fileSize;
        uiData.mediaDuration = content.fileDuration;
        // The thumbnail is URL-decoded only when isBase64Thumb() reports true. Otherwise the raw
        // fileThumb is kept.
        if(uiData.isBase64Thumb()){
            uiData.mediaThumb = StrUtil.urlDecode(content.fileThumb);
        } else {
            uiData.mediaThumb = content.fileThumb;
        }

        return uiData;
    }

    private static BaseData parseUIDataFromFileNotify(Notify notify) {
        FileContent content = JacksonUtil.deserialize(notify.dataContent, FileContent.class);
        if (content == null) {
            return null;
        }

        BaseData data = null;
        // fileType 0 or 2 gives FileData with a URL from getDownUrl. For example, fileType 2 with
        // fileInfo "abc", a cached user whose fserverUrl is "S" and userId 7 gives
        // "S/hddown?fid=abc&u=7". fileType 1 gives CloudFileData that keeps the raw fileInfo, and
        // any other type returns null.
        if (0 == content.fileType || 2 == content.fileType) {
            FileData fileData = new FileData();
            fileData.fileName = content.fileName;
            fileData.fileSize = content.fileSize;
            fileData.fileUrl = MediaUtil.getDownUrl(content.fileType, content.fileInfo);
            fileData.fileThumb = content.fileThumb;
            fileData.fileThumbType = content.fileThumbType;
            fileData.fileSuffix = content.fileSuffix;
            // fileId is kept in extraField2, and parseAttachFromFileData copies it back as
            // internalId when it is a Long.
            fileData.extraField2 = content.fileId;
            data = fileData;
        }else if(1 == content.fileType){
            CloudFileData fileData = new CloudFileData();
            fileData.fileName = content.fileName;
            fileData.fileSize = content.fileSize;
            fileData.fileUrl = content.fileInfo;
            fileData.fileThumb = content.fileThumb;
            fileData.fileThumbType = content.fileThumbType;
            fileData.fileSuffix = content.fileSuffix;
            fileData.extraField2 = content.fileId;
            data = fileData;
        } else {
            LogUtil.w(TAG, "unknown fileType for content: %s", content);
        }

        return data;
    }

    private static BaseData parseUIDataFromNoticeMsg(Notify notify) {
        NoticeData uiData = new NoticeData();
        // Always returns an object, so notices are never dropped. The text comes from NotifyUtil
        // using the app-wide context.
        uiData.msgContent = NotifyUtil.parseNotifyDesc(ContextHolder.getContext(), notify);
        uiData.isNotice = true;
        return uiData;
    }

    /**
     * Only voice, image, video and file data are checked against their media or file URL. Every
     * other kind returns false.
     */
    public static boolean needUpload(BaseData data) {
        if (data instanceof VoiceData) {
            return needUpload(((VoiceData) data).mediaDownUrl);
        } else if (data instanceof ImageData) {
            return needUpload(((ImageData) data).mediaDownUrl);
        } else if (data instanceof VideoData) {
            return needUpload(((VideoData) data).mediaDownUrl);
        } else if (data instanceof FileData) {
            return needUpload(((FileData) data).fileUrl);
        } else {
            return false;
        }
    }

    public static boolean needUpload(IContent content) {
        String contentUrl = content.getContentUrl();
        // Text content never needs upload, nor does content with an empty URL. A null content
        // throws on getContentUrl().
        if (content instanceof TextContent || TxtUtil.isEmpty(contentUrl)) {
            return false;
        }

        return needUpload(contentUrl);
    }

    public static boolean needUpload(String contentUrl) {
        return contentUrl != null && contentUrl.startsWith("/");
    }

    public static Attach parseAttachFromFileData(FileData fileData) {
        AttachInternal attach = new AttachInternal();
        // getLocalKey() must return a String or null, or the cast throws ClassCastException.
        attach.uid = (String) fileData.getLocalKey();
        // internalId is set only when extraField2 holds a Long. Any other value leaves internalId
        // at its default.
        if (fileData.extraField2 instanceof Long) {
            attach.internalId = (Long) fileData.extraField2;
        }

        attach.fileName = fileData.fileName;
        attach.fileThumb = fileData.fileThumb;
        attach.fileUrl = fileData.fileUrl;
        // contentType, fileType and fileDuration are fixed at 0 and taskUid at null whatever the
        // source held. fileThumbType is narrowed to a byte.
        attach.contentType = 0;
        attach.fileSize = fileData.fileSize;
        attach.fileType = 0;
        attach.fileSuffix = fileData.fileSuffix;
        attach.fileOwner = fileData.fromUserId;
        attach.fileOwnerName = fileData.fromName;
        attach.fileThumbType = (byte) fileData.fileThumbType;
        attach.fileDuration = 0;
        attach.taskUid = null;
        attach.createTime = fileData.timestamp;
        return attach;
    }

    /**
     * Null or empty input returns null without parsing. A missing "filesize" reads as 0 and a
     * missing "filename" as an empty string, and the suffix is taken from that name. fileUrl keeps
     * the whole JSON text, the same way cloud files keep raw fileInfo in
     * parseUIDataFromFileNotify.
     */
    public static CloudFileData getCloudDataFromFileJson(String fileJson) {
        if (TextUtils.isEmpty(fileJson)) {
            LogUtil.i(TAG, "getCloudDataFromFileJson->invalid param null");
            return null;
        }

        CloudFileData data = null;
        try {
            data = new CloudFileData();
            JSONObject jsonObj = NBSJSONObjectInstrumentation.init(fileJson);
            data.fileSize = jsonObj.optInt("filesize");
            data.fileName = jsonObj.optString("filename");
            data.fileSuffix = FileUtil.getFileSuffix(data.fileName);
            data.fileUrl = fileJson;
        } catch (JSONException e) {
            LogUtil.e(TAG, "getCloudDataFromFileJson->exception: %s", e.getMessage());
            // Malformed JSON throws JSONException, and the half-built object is discarded so that
            // the caller gets null.
            data = null;
        }

        return data;
    }
}
