/*
 * Models a shared file in one shape for group documents, meeting summaries, code snippets and
 * cloud-drive files. Static factories build it from the various chat message contents, and the
 * update methods merge newer server data into an existing object. toMsgContent turns it back into
 * a message content for forwarding. cloudType separates cloud-drive files from FS files and
 * contentType separates code from documents; together they decide isCloudFileType, isCodeType and
 * isDocType.
 */
package com.sellelor.uc.biz.msgmgr;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.util.JSONUtil;
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.thrift.CloudType;
import com.sellelor.uc.thrift.CodeCreateContent;
import com.sellelor.uc.thrift.DocumentContent;
import com.sellelor.uc.thrift.SummaryCreateContent;

import java.io.Serializable;

/**
 * 文档（讨论组文档、会议纪要、代码片段、云文件）
 */
public class DocumentInfo implements Serializable, Comparable<DocumentInfo> {

    private static final long serialVersionUID = -2417409358023316710L;

    // 文件内容类型
    public static final int CONTENT_TYPE_DOC = 0;
    public static final int CONTENT_TYPE_CODE = 1;

    public long id;
    public String uid;
    public int groupId;
    public String title;
    public String format;
    public String url;
    public long size;
    public long createTime;
    public long updateTime;
    public int uploadUserId;
    public String uploadUserName;
    public int commentsCount;
    public String desciption;
    public String contentThumb;
    public int lines;
    /**
     * Defaults to FS, so an object counts as a non-cloud file until cloudType is set otherwise.
     */
    public int cloudType = CloudType.FS.getValue();
    public int contentType = CONTENT_TYPE_DOC;
    public String detailContent;
    public int mountId;
    public String hash;
    public int isDir;
    /**
     * Starts at 1 so a single file counts as one when no count was given.
     */
    public int fileCount = 1;

    public boolean isCloudFileType() {
        return cloudType != CloudType.FS.getValue();
    }

    public boolean isCodeType() {
        // Only non-cloud files can be code; a cloud file with contentType 1 still is not code.
        return !isCloudFileType() && contentType == CONTENT_TYPE_CODE;
    }

    public boolean isDocType() {
        // Anything that is not code counts as a document, cloud files included.
        return !isCodeType();
    }

    public boolean isDir() {
        return isDir == 1;
    }

    public boolean isMyDoc() {
        // Compares against the current app user id, so the answer depends on who is logged in.
        return uploadUserId == MyApplication.getInstance().getAppUserId();
    }

    public int getDocType() {
        return contentType;
    }

    public String getFormatLowerCase() {
        // An explicit format wins. Otherwise the text after the title's last dot is used,
        // lowercased: "Plan.v2.DOCX" gives "docx", and a title with no dot gives "".
        if (!TextUtils.isEmpty(format)) {
            return format.toLowerCase();
        }
        if (title != null && title.lastIndexOf('.') >= 0) {
            return title.substring(title.lastIndexOf('.') + 1).toLowerCase();
        }
        return "";
    }

    public String getMimeType() {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFormatLowerCase());
        return type == null ? "*/*" : type;
    }

    /**
     * 用服务器返回的FS文件记录更新
     */
    public void updateFromFSFile(DocumentInfo fsFile) {
        if (fsFile == null) {
            return;
        }
        // Ids, group, times and comment count are always overwritten. The uploader is kept when
        // the server sends no positive id, and the url is kept when the server sends none.
        id = fsFile.id;
        groupId = fsFile.groupId;
        createTime = fsFile.createTime;
        updateTime = fsFile.updateTime;
        commentsCount = fsFile.commentsCount;
        if (fsFile.uploadUserId > 0) {
            uploadUserId = fsFile.uploadUserId;
            uploadUserName = fsFile.uploadUserName;
        }
        if (!TextUtils.isEmpty(fsFile.url)) {
            url = fsFile.url;
        }
    }

    /**
     * 用云盘中的文件信息更新
     */
    public void updateFromCloudFile(DocumentInfo cloudFile) {
        if (cloudFile == null) {
            return;
        }
        // Name, size, format, directory flag, hash and mount id are overwritten. detailContent and
        // updateTime are kept unless the cloud file supplies a non-empty or positive value.
        title = cloudFile.title;
        size = cloudFile.size;
        format = cloudFile.format;
        isDir = cloudFile.isDir;
        hash = cloudFile.hash;
        mountId = cloudFile.mountId;
        if (!TextUtils.isEmpty(cloudFile.detailContent)) {
            detailContent = cloudFile.detailContent;
        }
        if (cloudFile.updateTime > 0) {
            updateTime = cloudFile.updateTime;
        }
    }

    public static DocumentInfo fromMessage(Message msg) {
        if (msg == null) {
            return null;
        }
        DocumentInfo doc = fromMsgContent(msg.getChatContent());
        if (doc != null) {
            // Message timestamps are in milliseconds and are stored here in seconds. For group
            // messages, the receiver's id is taken as the group id.
            doc.createTime = msg.timestamp / 1000;
            if (msg.isGroupMsg()) {
                doc.groupId = msg.to.userID;
            }
        }
        return doc;
    }

    public static DocumentInfo fromMsgContent(Object content) {
        if (content instanceof DocumentContent) {
            DocumentContent c = (DocumentContent) content;
            DocumentInfo doc = new DocumentInfo();
            doc.id = c.contentId;
            doc.title = c.doc_name;
            doc.url = c.down_url;
            doc.size = c.size;
            doc.uploadUserId = (int) c.operatorid;
            // The format is the raw suffix of the name in its original case; getFormatLowerCase
            // lowercases it later.
            doc.format = getSuffix(c.doc_name);
            return doc;
        } else if (content instanceof SummaryCreateContent) {
            SummaryCreateContent c = (SummaryCreateContent) content;
            DocumentInfo doc = new DocumentInfo();
            doc.id = c.contentId;
            doc.title = c.summary_name;
            doc.url = c.down_url;
            doc.size = c.size;
            doc.uploadUserId = (int) c.operatorid;
            doc.format = getSuffix(c.summary_name);
            return doc;
        } else if (content instanceof CodeCreateContent) {
            CodeCreateContent c = (CodeCreateContent) content;
            // A code snippet carries only a title and url, with no id, size or uploader, and is
            // flagged as code.
            DocumentInfo doc = new DocumentInfo();
            doc.title = c.title;
            doc.url = c.downUrl;
            doc.contentType = CONTENT_TYPE_CODE;
            return doc;
        } else if (content instanceof CloudFileContent) {
            return fromCloudMsg((CloudFileContent) content);
        }
        // Any other content type, or null, gives null.
        return null;
    }

    public static DocumentInfo fromCloudMsg(CloudFileContent c) {
        if (c == null) {
            return null;
        }
        DocumentInfo doc = new DocumentInfo();
        doc.id = c.contentId;
        doc.title = c.fileName;
        doc.size = c.size;
        doc.cloudType = c.cloudType;
        doc.contentType = c.detailType;
        doc.detailContent = c.detailContent;
        doc.createTime = c.createTime;
        doc.uploadUserId = (int) c.operatorId;
        doc.uploadUserName = c.operatorName;
        doc.isDir = c.isDir;
        doc.fileCount = c.fileCounts;
        doc.format = getSuffix(c.fileName);
        doc.hash = JSONUtil.getValueByKey(c.detailContent, "hash");
        String mount = JSONUtil.getValueByKey(c.detailContent, "mount_id");
        // mount_id is parsed only when it is non-empty and all digits; otherwise mountId stays 0.
        if (!TextUtils.isEmpty(mount) && TextUtils.isDigitsOnly(mount)) {
            doc.mountId = Integer.parseInt(mount);
        }
        return doc;
    }

    /**
     * 转成可转发的消息内容
     */
    public Serializable toMsgContent() {
        // Cloud files go back out as CloudFileContent carrying the fields fromCloudMsg reads.
        // Everything else becomes DocumentContent, so a code snippet is forwarded as a plain
        // document.
        if (isCloudFileType()) {
            CloudFileContent c = new CloudFileContent();
            c.cloudType = (byte) cloudType;
            c.detailType = (byte) contentType;
            c.size = size;
            c.fileName = title;
            c.detailContent = detailContent;
            c.createTime = (int) createTime;
            c.operatorId = uploadUserId;
            c.operatorName = uploadUserName;
            c.contentId = id;
            c.setIsDir((byte) isDir);
            c.setFileCounts(fileCount);
            return c;
        }
        DocumentContent c = new DocumentContent();
        c.setOperatorid(uploadUserId);
        c.setDoc_name(title);
        c.setDown_url(url);
        c.setSize((int) size);
        c.setContentId((int) id);
        return c;
    }

    private static String getSuffix(String name) {
        // Returns the text after the last dot: "a.tar.gz" gives "gz", and "readme" gives "".
        if (name == null || name.lastIndexOf('.') < 0) {
            return "";
        }
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * Sorts newest first, so a document created at 200 comes before one created at 100; equal
     * times compare as 0.
     */
    @Override
    public int compareTo(DocumentInfo another) {
        // 按创建时间倒序
        return createTime > another.createTime ? -1 : (createTime == another.createTime ? 0 : 1);
    }
}
