/*
 * Serializable item of meeting material whose type string is summary, video, doc or cloudfile, and
 * is summary by default. The fromMsg factories build items from summary, upload and
 * delete-document message contents, narrowing long ids to int. The two document factories also
 * attach a DocumentInfo. isUpdated reports whether the item changed after it was created.
 */
package com.sellelor.uc.biz.conf;

import com.sellelor.uc.biz.msgmgr.ConfVideoInfo;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.thrift.ConfDelDocContent;
import com.sellelor.uc.thrift.ConfSummaryContent;
import com.sellelor.uc.thrift.ConfUploadContent;

import java.io.Serializable;

/**
 * 会议资料（纪要、录像、文档、云盘文件）
 */
public class ConfSummary implements Serializable {

    private static final long serialVersionUID = -1672439960417316205L;

    // 资料类型
    public static final String TYPE_SUMMARY = "summary";
    /**
     * Record items use the type string "video".
     */
    public static final String TYPE_RECORD = "video";
    public static final String TYPE_DOC = "doc";
    public static final String TYPE_CLOUD_FILE = "cloudfile";

    public int eventId;
    public int conferenceId;
    public int summaryId;
    public int groupId;
    public long createTime;
    public long updateTime;
    public int creator;
    /**
     * Starts as summary, so an item whose type was never set answers true to isConfSummaryType.
     */
    public String type = TYPE_SUMMARY;
    public String confTitle;
    public long startTime;
    public ConfVideoInfo confVideoInfo;
    public DocumentInfo documentInfo;

    /**
     * The constant is the receiver of equals, so a null type matches none of the four checks.
     */
    public boolean isConfSummaryType() {
        return TYPE_SUMMARY.equals(type);
    }

    public boolean isConfRecordType() {
        return TYPE_RECORD.equals(type);
    }

    public boolean isConfDocType() {
        return TYPE_DOC.equals(type);
    }

    public boolean isCloudFileType() {
        return TYPE_CLOUD_FILE.equals(type);
    }

    public boolean isUpdated() {
        // True only when updateTime is strictly later; equal times, such as both 1000, count as
        // not updated.
        return updateTime > createTime;
    }

    public static ConfSummary fromMsg(ConfSummaryContent content) {
        ConfSummary summary = new ConfSummary();
        summary.type = TYPE_SUMMARY;
        // The long event id is cast to int, keeping only its low 32 bits; summaryId and groupId
        // stay 0.
        summary.eventId = (int) content.eventId;
        summary.startTime = content.startTime;
        summary.creator = (int) content.operatorid;
        return summary;
    }

    public static ConfSummary fromMsg(ConfUploadContent content) {
        ConfSummary summary = new ConfSummary();
        summary.type = TYPE_DOC;
        summary.eventId = (int) content.eventId;
        // The uploaded content id serves both as summaryId and as the document's own id.
        summary.summaryId = (int) content.contentId;
        summary.creator = (int) content.operatorid;
        DocumentInfo doc = new DocumentInfo();
        doc.id = content.contentId;
        doc.title = content.doc_name;
        doc.url = content.down_url;
        doc.size = content.size;
        doc.uploadUserId = (int) content.operatorid;
        summary.documentInfo = doc;
        return summary;
    }

    /**
     * A deletion carries only the document name and operator, so the document's id, url and size
     * are left unset.
     */
    public static ConfSummary fromMsg(ConfDelDocContent content) {
        ConfSummary summary = new ConfSummary();
        summary.type = TYPE_DOC;
        summary.eventId = (int) content.eventId;
        summary.creator = (int) content.operatorid;
        DocumentInfo doc = new DocumentInfo();
        doc.title = content.doc_name;
        doc.uploadUserId = (int) content.operatorid;
        summary.documentInfo = doc;
        return summary;
    }
}
