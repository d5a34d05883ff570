/*
 * Serializable model of one form sub-task, with public fields set directly by its users. Its
 * identity is its id alone, so equals and hashCode ignore every other field. Custom writeObject
 * and readObject carry the options JSONArray as JSON text after the default fields, so the
 * JSONArray itself is never written. canEdit and isNotPassed derive editing and review state from
 * status and type.
 */
package com.sellelor.uc.biz.appcenter;

import com.sellelor.uc.biz.msgmgr.DocumentInfo;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 表单任务
 */
public class BBSSubTask implements Serializable {
    public long taskId;
    public long id;//表单/子任务ID
    public String attachId;
    public long replyId;
    public long subTaskReplyId;//子任务ID（子任务下面分为附件和文本id切保持和H5里面的id一致）
    public String title = "";//表单/子任务名称
    public String description = "";//表单/子任务描述
    public String type = "";//表单，子任务类型
    /**
     * Defaults to 9, which canEdit treats as editable and isNotPassed as not failed.
     */
    public int status = 9;
    public String auditOpinion = "";
    public int auditUserId;
    public long auditAt;
    public boolean isAudit = true;//是否审阅
    public boolean canModify = true;//是否可以写
    public boolean isRequired = true;//是否必填
    public ArrayList<BBSImage> attaches = new ArrayList<>();
    public ArrayList<BBSOption> optionList = new ArrayList<>();
    public ArrayList<DocumentInfo> docList = new ArrayList<>();
    public BBSVideo video;
    public BBSGeo geo;
    public String content = "";
    public String audioUrl = "";
    public int audioDuration;
    public int value; //评分
    public int imgNum;
    public int maxSize;
    public boolean isDesc;
    public int maxFileNum;//附件上传最大数量
    public int maxScore;//评分最大值
    public int iconStyle;//评分规则
    public int textType;
    public String unit;//差异项单位
    public JSONArray options;//差异项options

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The field is cleared only while defaultWriteObject runs, so the default pass never
        // writes the JSONArray. The finally block restores it even if writing throws.
        JSONArray array = options;
        options = null;
        try {
            out.defaultWriteObject();
        } finally {
            options = array;
        }
        // Written after the default fields, as the array's text or as null; readObject reads the
        // values in the same order.
        out.writeObject(array == null ? null : array.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reset first so that a null or missing trailing text leaves no options.
        options = null;
        try {
            // If the object data ends after the default fields, this read throws
            // OptionalDataException, which is caught so options stays null.
            String json = (String) in.readObject();
            if (json != null) {
                options = new JSONArray(json);
            }
        } catch (OptionalDataException e) {
            // older streams carry no options text
        } catch (JSONException e) {
            // Text that does not parse as a JSON array surfaces as InvalidObjectException, so
            // deserialization fails instead of yielding a partial object.
            throw new InvalidObjectException(e.getMessage());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BBSSubTask)) return false;
        BBSSubTask bbsTask = (BBSSubTask) o;
        // Two sub-tasks with the same id are equal whatever their title, status or contents.
        return id == bbsTask.id;
    }

    @Override
    public int hashCode() {
        // Uses the same folding as Long.hashCode, XORing the high 32 bits into the low ones, so id
        // 0x100000005 hashes to 1 ^ 5 = 4.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * 是否可编辑
     *
     * @return true-可以，false-不可以
     */
    public boolean canEdit() {
        // A null type takes the else branch because equals is called on the literal. Image tasks
        // are locked at status 0 or 1, and other types also at 2, so an image task with status 2
        // stays editable while other types do not.
        if ("image".equals(type)) {
            if (status == 0 ||
                    status == 1) {
                return false;
            }
        } else {
            if (status == 0 ||
                    status == 1 ||
                    status == 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否审核未通过
     *
     * @return true-未通过，false-不是
     */
    public boolean isNotPassed() {
        return status == 2;
    }

    @Override
    public String toString() {
        return "BBSSubTask{" +
                "taskId=" + taskId +
                ", id=" + id +
                ", attachId='" + attachId + '\'' +
                ", replyId=" + replyId +
                ", subTaskReplyId=" + subTaskReplyId +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", type='" + type + '\'' +
                ", status=" + status +
                ", auditOpinion='" + auditOpinion + '\'' +
                ", auditUserId=" + auditUserId +
                ", auditAt=" + auditAt +
                ", isAudit=" + isAudit +
                ", canModify=" + canModify +
                ", isRequired=" + isRequired +
                ", attaches=" + attaches +
                ", optionList=" + optionList +
                ", docList=" + docList +
                ", video=" + video +
                ", geo=" + geo +
                ", content='" + content + '\'' +
                ", audioUrl='" + audioUrl + '\'' +
                ", audioDuration=" + audioDuration +
                ", value=" + value +
                ", imgNum=" + imgNum +
                ", maxSize=" + maxSize +
                ", isDesc=" + isDesc +
                ", maxFileNum=" + maxFileNum +
                ", maxScore=" + maxScore +
                ", iconStyle=" + iconStyle +
                ", textType=" + textType +
                ", unit='" + unit + '\'' +
                ", options=" + options +
                '}';
    }
}
