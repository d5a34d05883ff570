/*
 * Maps the task SDK's entity objects to SQLite column values, reads member rows back, and converts
 * between local internal ids and uid strings. Each entity type has an update builder that copies
 * its fields into ContentValues keyed by column name. Each also has an insert builder that reuses
 * those update values and adds the identity columns, usually after writing a freshly generated uid
 * onto the entity itself. Two instanceof dispatchers let generic callers pick the right builder
 * for any supported entity. The id converters and addMfMembers work through DAOs obtained from
 * DBManager.instance(). The only state kept here is one shared Random.
 */
package com.sellelor.tasksdk.util;

import android.content.ContentValues;
import android.database.Cursor;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.SecurityUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.data.ISyncDAO;
import com.sellelor.tasksdk.core.data.SyncDAO;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.internal.AttachInternal;
import com.sellelor.tasksdk.core.entity.internal.FolderInternal;
import com.sellelor.tasksdk.core.entity.internal.InboxRuleInternal;
import com.sellelor.tasksdk.core.entity.internal.ManifestInternal;
import com.sellelor.tasksdk.core.entity.internal.MemTopInternal;
import com.sellelor.tasksdk.core.entity.internal.MfMemInternal;
import com.sellelor.tasksdk.core.entity.internal.MfThirdInternal;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.core.entity.internal.SmartManifestInternal;
import com.sellelor.tasksdk.core.entity.internal.SubTaskInternal;
import com.sellelor.tasksdk.core.entity.internal.TagInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskAttentionInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskRelevanceInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskSourceInternal;
import com.sellelor.tasksdk.core.entity.internal.USetInternal;

import java.util.Random;

public class DBUtil
{
    /**
     * Log tag for the warnings written by the id lookups and by addMfMembers.
     */
    private static final String TAG = DBUtil.class.getSimpleName();
    
    /**
     * Shared by every call to genLocalInternalId, where it adds between 0 and 999 to the negated
     * clock value.
     */
    private static Random random = new Random();
    
    /**
     * Projection for member queries. Its order must match the positional reads in
     * getMemberByCursor. The same eleven names are the keys written by getMemberUpdateValues.
     */
    public static final String[] MEMBER_QUERY_COLUMNS = {"user_id",
                                                         "user_account",
                                                         "user_name",
                                                         "name_pinyin",
                                                         "avatar_url",
                                                         "email",
                                                         "mobile",
                                                         "site_id",
                                                         "custom_code",
                                                         "dept_name",
                                                         "position"};
    
    /**
     * Produces a negative id for rows created on the device: the current epoch milliseconds
     * negated, minus a random 0 to 999. For example, with a clock of 5,000,000 ms and a draw of
     * 42, the result is -5,000,042. Two calls in the same millisecond can still return the same
     * value if their draws match.
     */
    public static long genLocalInternalId()
    {
        return -System.currentTimeMillis() - random.nextInt(1000);
    }
    
    /**
     * Random UUID string from SecurityUtil. The uid-stamping insert builders call this once per
     * build, so building twice gives two different uids.
     */
    public static String genLocalUID()
    {
        return SecurityUtil.generateRandomUUID();
    }
    
    /**
     * Reads a member row strictly by column position. The cursor must have been opened with
     * MEMBER_QUERY_COLUMNS, or the same columns in the same order, and must already be positioned
     * on a row. A different projection would put values into the wrong fields or make a typed read
     * fail.
     */
    public static Member getMemberByCursor(Cursor cursor)
    {
        Member mem = new Member();
        
        // index walks from 0 to 10, one step per column in MEMBER_QUERY_COLUMNS order. Inserting a
        // read in the middle shifts every later field.
        int index = 0;
        mem.userId = cursor.getLong(index++);
        mem.userAccount = cursor.getString(index++);
        mem.userName = cursor.getString(index++);
        mem.namePinyin = cursor.getString(index++);
        mem.avatarUrl = cursor.getString(index++);
        mem.email = cursor.getString(index++);
        mem.mobile = cursor.getString(index++);
        // site_id is the only column read as int; user_id is read as long and all the others as
        // strings.
        mem.siteId = cursor.getInt(index++);
        mem.customCode = cursor.getString(index++);
        mem.deptName = cursor.getString(index++);
        mem.position = cursor.getString(index++);
        
        return mem;
    }
    
    /**
     * Builds the manifest values shared by updates and inserts. The identity columns internal_id
     * and uid are left out, so an update built from this never rewrites them.
     */
    public static ContentValues getMFInternalUpdateValues(ManifestInternal mf)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("mf_name", mf.mfName);
        // The entity field action is stored under the column action_type, as in the other entity
        // builders.
        cvs.put("action_type", mf.action);
        cvs.put("is_shared", mf.isShared);
        cvs.put("create_time", mf.createTime);
        cvs.put("site_id", mf.siteId);
        cvs.put("mf_type", mf.mfType);
        cvs.put("relation_type", mf.relationType);
        cvs.put("sync_state", mf.syncState);
        cvs.put("is_system_default", mf.isSystemDefault);
        cvs.put("creator_id", mf.creatorId);
        cvs.put("manager_id", mf.managerId);
        cvs.put("task_order_by", mf.taskOrderBy);
        cvs.put("complete_count", mf.completeCount);
        cvs.put("is_archived", mf.isArchived);
        cvs.put("update_time", mf.updateTime);
        cvs.put("is_deleted", mf.isDeleted);
        return cvs;
    }
    
    /**
     * Insert values are the update values plus identity. The entity's uid is overwritten with a
     * new one before being put, so afterwards the caller's object holds the same uid as the new
     * row. internalId is copied as the caller already set it.
     */
    public static ContentValues getMFInternalInsertValues(ManifestInternal mf)
    {
        ContentValues cvs = getMFInternalUpdateValues(mf);
        // Assigned on the entity, not only in cvs, so callers can read the new uid back after
        // building the values. Any uid the object carried before is lost.
        mf.uid = DBUtil.genLocalUID();
        cvs.put("internal_id", mf.internalId);
        cvs.put("uid", mf.uid);
        return cvs;
    }
    
    /**
     * Smart manifests use their own smf_ columns for name, type and avatar, while the entity
     * fields keep the mf names. filter_rule and version are stored as given.
     */
    public static ContentValues getSmartMFInternalUpdateValues(SmartManifestInternal mf)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("smf_name", mf.mfName);
        cvs.put("action_type", mf.action);
        cvs.put("filter_rule", mf.filterRule);
        cvs.put("create_time", mf.createTime);
        cvs.put("site_id", mf.siteId);
        cvs.put("smf_type", mf.mfType);
        cvs.put("version", mf.version);
        cvs.put("sync_state", mf.syncState);
        cvs.put("is_system_default", mf.isSystemDefault);
        cvs.put("creator_id", mf.creatorId);
        cvs.put("update_time", mf.updateTime);
        cvs.put("is_deleted", mf.isDeleted);
        cvs.put("can_create_task", mf.canCreateTask);
        cvs.put("can_show_complete", mf.canShowComplete);
        cvs.put("order_num", mf.orderNum);
        cvs.put("smf_avatar", mf.mfAvatar);
        return cvs;
    }
    
    /**
     * Same pattern as getMFInternalInsertValues: the update values, then a new uid stamped on the
     * entity, plus its existing internalId.
     */
    public static ContentValues getSmartMFInternalInsertValues(SmartManifestInternal mf)
    {
        ContentValues cvs = getSmartMFInternalUpdateValues(mf);
        mf.uid = DBUtil.genLocalUID();
        cvs.put("internal_id", mf.internalId);
        cvs.put("uid", mf.uid);
        return cvs;
    }
    
    /**
     * Tag rows get only name, frequency, site, action, sync state and update time. No create_time,
     * creator or is_deleted column is written for tags.
     */
    public static ContentValues getTagInternalUpdateValues(TagInternal tag)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("tag_name", tag.tagName);
        cvs.put("frequency", tag.frequency);
        cvs.put("action_type", tag.action);
        cvs.put("site_id", tag.siteId);
        cvs.put("sync_state", tag.syncState);
        cvs.put("update_time", tag.updateTime);
        return cvs;
    }
    
    /**
     * Stamps a new uid on the tag and adds it together with the tag's internalId.
     */
    public static ContentValues getTagInternalInsertValues(TagInternal tag)
    {
        ContentValues cvs = getTagInternalUpdateValues(tag);
        tag.uid = DBUtil.genLocalUID();
        cvs.put("internal_id", tag.internalId);
        cvs.put("uid", tag.uid);
        return cvs;
    }
    
    /**
     * Several columns differ from the field names: deadline goes to end_time, completeUserId to
     * complete_uid, completePercent to complete_pct, and internalMfId to mf_id.
     */
    public static ContentValues getTaskInternalUpdateValues(TaskInternal task)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("task_name", task.taskName);
        cvs.put("action_type", task.action);
        cvs.put("executor_id", task.executorId);
        cvs.put("create_time", task.createTime);
        cvs.put("site_id", task.siteId);
        cvs.put("is_star", task.isStar);
        cvs.put("sync_state", task.syncState);
        cvs.put("is_complete", task.isComplete);
        cvs.put("is_archived", task.isArchived);
        cvs.put("creator_id", task.creatorId);
        cvs.put("update_time", task.updateTime);
        cvs.put("is_deleted", task.isDeleted);
        cvs.put("complete_time", task.completeTime);
        cvs.put("complete_uid", task.completeUserId);
        cvs.put("complete_pct", task.completePercent);
        cvs.put("order_num", task.orderNum);
        cvs.put("task_desc", task.taskDesc);
        cvs.put("is_exist_comment", task.isExistComment);
        cvs.put("is_exist_attach", task.isExistAttach);
        cvs.put("end_time", task.deadline);
        cvs.put("mf_id", task.internalMfId);
        cvs.put("no_send_msg", task.noSendMsg);

        return cvs;
    }
    
    /**
     * Like the other uid-stamping inserts. Calling it twice for one task yields two different
     * uids, and the entity keeps the last one.
     */
    public static ContentValues getTaskInternalInsertValues(TaskInternal task)
    {
        ContentValues cvs = getTaskInternalUpdateValues(task);
        task.uid = DBUtil.genLocalUID();
        cvs.put("internal_id", task.internalId);
        cvs.put("uid", task.uid);
        return cvs;
    }
    
    /**
     * A subtask points at its parent through task_id, filled from internalTaskId. As for tasks,
     * deadline is written to end_time.
     */
    public static ContentValues getSubTaskInternalUpdateValues(SubTaskInternal subtask)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("subtask_name", subtask.subtaskName);
        cvs.put("action_type", subtask.action);
        cvs.put("task_id", subtask.internalTaskId);
        cvs.put("executor_id", subtask.executorId);
        cvs.put("end_time", subtask.deadline);
        cvs.put("create_time", subtask.createTime);
        cvs.put("complete_time", subtask.completeTime);
        cvs.put("sync_state", subtask.syncState);
        cvs.put("is_complete", subtask.isComplete);
        cvs.put("update_time", subtask.updateTime);
        cvs.put("is_deleted", subtask.isDeleted);
        cvs.put("no_send_msg", subtask.noSendMsg);
        return cvs;
    }
    
    public static ContentValues getSubTaskInternalInsertValues(SubTaskInternal subtask)
    {
        ContentValues cvs = getSubTaskInternalUpdateValues(subtask);
        subtask.uid = DBUtil.genLocalUID();
        cvs.put("internal_id", subtask.internalId);
        cvs.put("uid", subtask.uid);
        return cvs;
    }
    
    /**
     * Stores both ends of a relation, from_tid/from_mf_id and to_tid/to_mf_id, plus from_data_type
     * and relation_type. No site or creator column is written.
     */
    public static ContentValues getTaskRelevanceInternalUpdateValues(TaskRelevanceInternal relInternal)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("action_type", relInternal.action);
        cvs.put("sync_state", relInternal.syncState);
        cvs.put("from_data_type", relInternal.fromDataType);
        cvs.put("from_tid", relInternal.fromTaskId);
        cvs.put("from_mf_id", relInternal.fromMfId);
        cvs.put("to_tid", relInternal.toTaskId);
        cvs.put("to_mf_id", relInternal.toMfId);
        cvs.put("is_deleted", relInternal.isDeleted);
        cvs.put("relation_type", relInternal.relationType);
        cvs.put("no_send_msg", relInternal.noSendMsg);
        cvs.put("create_time", relInternal.createTime);
        cvs.put("update_time", relInternal.updateTime);
        return cvs;
    }
    
    public static ContentValues getTaskRelevanceInternalInsertValues(TaskRelevanceInternal relInternal)
    {
        ContentValues cvs = getTaskRelevanceInternalUpdateValues(relInternal);
        relInternal.uid = DBUtil.genLocalUID();
        cvs.put("internal_id", relInternal.internalId);
        cvs.put("uid", relInternal.uid);
        return cvs;
    }
    
    /**
     * Copies the rule's from_manager_id, target_folder_id, creator and is_apply_now flag alongside
     * the usual delete, message and sync columns.
     */
    public static ContentValues getInboxRuleInternalUpdateValues(InboxRuleInternal relInternal)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("action_type", relInternal.action);
        cvs.put("sync_state", relInternal.syncState);
        cvs.put("from_manager_id", relInternal.fromManagerId);
        cvs.put("target_folder_id", relInternal.targetFolderId);
        cvs.put("creator_id", relInternal.creatorId);
        cvs.put("is_apply_now", relInternal.isApplyNow);
        cvs.put("is_deleted", relInternal.isDeleted);
        cvs.put("no_send_msg", relInternal.noSendMsg);
        cvs.put("create_time", relInternal.createTime);
        cvs.put("update_time", relInternal.updateTime);
        return cvs;
    }
    
    public static ContentValues getInboxRuleInternalInsertValues(InboxRuleInternal relInternal)
    {
        ContentValues cvs = getInboxRuleInternalUpdateValues(relInternal);
        relInternal.uid = DBUtil.genLocalUID();
        cvs.put("internal_id", relInternal.internalId);
        cvs.put("uid", relInternal.uid);
        return cvs;
    }
    
    /**
     * Rows tying a manifest id to a third_id and third_type pair. Here mf_id comes from a field
     * named mfId, not internalMfId as in the task builders.
     */
    public static ContentValues getMfThirdInternalUpdateValues(MfThirdInternal mfThirdInternal)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("mf_id", mfThirdInternal.mfId);
        cvs.put("third_id", mfThirdInternal.thirdId);
        cvs.put("third_type", mfThirdInternal.thirdType);
        cvs.put("is_deleted", mfThirdInternal.isDeleted);
        cvs.put("update_time", mfThirdInternal.updateTime);
        cvs.put("no_send_msg", mfThirdInternal.noSendMsg);
        cvs.put("action_type", mfThirdInternal.action);
        cvs.put("sync_state", mfThirdInternal.syncState);
        return cvs;
    }
    
    public static ContentValues getMfThirdInternalInsertValues(MfThirdInternal mfThirdInternal)
    {
        ContentValues cvs = getMfThirdInternalUpdateValues(mfThirdInternal);
        mfThirdInternal.uid = DBUtil.genLocalUID();
        cvs.put("internal_id", mfThirdInternal.internalId);
        cvs.put("uid", mfThirdInternal.uid);
        return cvs;
    }
    
    /**
     * Ties task_id and mf_id to a source_id/source_type pair, with the usual delete, message and
     * sync columns.
     */
    public static ContentValues getTaskSourceInternalUpdateValues(TaskSourceInternal taskSourceInternal)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("task_id", taskSourceInternal.taskId);
        cvs.put("mf_id", taskSourceInternal.mfId);
        cvs.put("source_id", taskSourceInternal.sourceId);
        cvs.put("source_type", taskSourceInternal.sourceType);
        cvs.put("is_deleted", taskSourceInternal.isDeleted);
        cvs.put("update_time", taskSourceInternal.updateTime);
        cvs.put("no_send_msg", taskSourceInternal.noSendMsg);
        cvs.put("action_type", taskSourceInternal.action);
        cvs.put("sync_state", taskSourceInternal.syncState);
        return cvs;
    }
    
    public static ContentValues getTaskSourceInternalInsertValues(TaskSourceInternal taskSourceInternal)
    {
        ContentValues cvs = getTaskSourceInternalUpdateValues(taskSourceInternal);
        taskSourceInternal.uid = DBUtil.genLocalUID();
        cvs.put("internal_id", taskSourceInternal.internalId);
        cvs.put("uid", taskSourceInternal.uid);
        return cvs;
    }
    
    /**
     * Attachment metadata and location. task_id comes from internalTaskId, and is_temp is written
     * through as given.
     */
    public static ContentValues getAttachInternalUpdateValues(AttachInternal attach)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("file_name", attach.fileName);
        cvs.put("file_thumb", attach.fileThumb);
        cvs.put("file_size", attach.fileSize);
        cvs.put("file_type", attach.fileType);
        cvs.put("file_duration", attach.fileDuration);
        cvs.put("file_url", attach.fileUrl);
        cvs.put("file_suffix", attach.fileSuffix);
        cvs.put("file_owner", attach.fileOwner);
        cvs.put("task_id", attach.internalTaskId);
        cvs.put("create_time", attach.createTime);
        cvs.put("sync_state", attach.syncState);
        cvs.put("action_type", attach.action);
        cvs.put("update_time", attach.updateTime);
        cvs.put("is_deleted", attach.isDeleted);
        cvs.put("is_temp", attach.isTemp);
        return cvs;
    }
    
    public static ContentValues getAttachInternalInsertValues(AttachInternal attach)
    {
        ContentValues cvs = getAttachInternalUpdateValues(attach);
        attach.uid = DBUtil.genLocalUID();
        cvs.put("internal_id", attach.internalId);
        cvs.put("uid", attach.uid);
        return cvs;
    }
    
    /**
     * Membership row linking mf_id and member_id, with the member's folder, ordering and disturb
     * setting. The field isNewFlag is stored as new_flag.
     */
    public static ContentValues getMfMemInternalUpdateValues(MfMemInternal mfMem)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("mf_id", mfMem.internalMfId);
        cvs.put("action_type", mfMem.action);
        cvs.put("member_id", mfMem.memberId);
        cvs.put("mem_state", mfMem.memState);
        cvs.put("folder_id", mfMem.internalFolderId);
        cvs.put("sync_state", mfMem.syncState);
        cvs.put("is_disturb", mfMem.isDisturb);
        cvs.put("update_time", mfMem.updateTime);
        cvs.put("is_deleted", mfMem.isDeleted);
        cvs.put("order_num", mfMem.orderNum);
        cvs.put("new_flag", mfMem.isNewFlag);
        return cvs;
    }
    
    /**
     * Unlike most inserts, no uid is generated and no uid column is written. internal_id comes
     * from the entity's mfMemId, which the caller must have set.
     */
    public static ContentValues getMfMemInternalInsertValues(MfMemInternal mfMem)
    {
        ContentValues cvs = getMfMemInternalUpdateValues(mfMem);
        cvs.put("internal_id", mfMem.mfMemId);
        return cvs;
    }
    
    /**
     * isDefault maps to is_system_default, the same column name that the manifest builders use.
     */
    public static ContentValues getFolderInternalUpdateValues(FolderInternal folderInternal)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("folder_name", folderInternal.folderName);
        cvs.put("folder_type", folderInternal.folderType);
        cvs.put("creator_id", folderInternal.creatorId);
        cvs.put("is_system_default", folderInternal.isDefault);
        cvs.put("is_deleted", folderInternal.isDeleted);
        cvs.put("create_time", folderInternal.createTime);
        cvs.put("update_time", folderInternal.updateTime);
        cvs.put("action_type", folderInternal.action);
        cvs.put("sync_state", folderInternal.syncState);
        cvs.put("site_id", folderInternal.siteId);
        cvs.put("order_num", folderInternal.orderNum);
        return cvs;
    }
    
    public static ContentValues getFolderInternalInsertValues(FolderInternal folderInternal)
    {
        ContentValues cvs = getFolderInternalUpdateValues(folderInternal);
        folderInternal.uid = DBUtil.genLocalUID();
        cvs.put("internal_id", folderInternal.internalId);
        cvs.put("uid", folderInternal.uid);
        return cvs;
    }
    
    /**
     * Notification values. data_id is filled from internalTaskId and mf_id from internalMfId.
     * There are two action columns: action receives dataAction, while action_type receives
     * getAction(), so the two are not interchangeable.
     */
    public static ContentValues getNotifyInternalUpdateValues(NotifyInternal notify)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("data_id", notify.internalTaskId);
        cvs.put("data_type", notify.dataType);
        cvs.put("data_sub_id", notify.dataSubId);
        cvs.put("data_sub_type", notify.dataSubType);
        cvs.put("action", notify.dataAction);
        cvs.put("msg_type", notify.msgType);
        cvs.put("data_content", notify.dataContent);
        cvs.put("operate_user_id", notify.operateUserId);
        cvs.put("operate_user_name", notify.operateUserName);
        cvs.put("mf_id", notify.internalMfId);
        cvs.put("conv_id", notify.convId);
        cvs.put("msg_state", notify.msgState);
        // A negative unreadCount leaves unread_count out of the values, so an update keeps the
        // stored count. Zero and above are written. For example, -1 skips the column, while 0 sets
        // it to zero.
        if (notify.unreadCount >= 0)
        {
            cvs.put("unread_count", notify.unreadCount);
        }
        cvs.put("create_time", notify.createTime);
        cvs.put("sync_state", notify.syncState);
        cvs.put("action_type", notify.getAction());
        cvs.put("update_time", notify.updateTime);
        cvs.put("is_deleted", notify.isDeleted);
        return cvs;
    }
    
    /**
     * Keeps an existing non-empty uid instead of always generating one, so a notification that
     * already carries a uid is inserted under it. An empty or missing uid gets a new UUID, which
     * is also written back to the entity.
     */
    public static ContentValues getNotifyInternalInsertValues(NotifyInternal notify)
    {
        ContentValues cvs = getNotifyInternalUpdateValues(notify);
        notify.uid = TxtUtil.isEmpty(notify.uid) ? DBUtil.genLocalUID() : notify.uid;
        cvs.put("internal_id", notify.internalId);
        cvs.put("uid", notify.uid);
        return cvs;
    }
    
    /**
     * Writes the same eleven columns that MEMBER_QUERY_COLUMNS lists, so a stored member reads
     * back through getMemberByCursor into the same fields.
     */
    public static ContentValues getMemberUpdateValues(Member member)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("user_id", member.userId);
        cvs.put("user_account", member.userAccount);
        cvs.put("user_name", member.userName);
        cvs.put("name_pinyin", member.namePinyin);
        cvs.put("avatar_url", member.avatarUrl);
        cvs.put("email", member.email);
        cvs.put("mobile", member.mobile);
        cvs.put("site_id", member.siteId);
        cvs.put("custom_code", member.customCode);
        cvs.put("dept_name", member.deptName);
        cvs.put("position", member.position);
        return cvs;
    }
    
    /**
     * No internal_id or uid is added for members; the insert values are exactly the update values.
     */
    public static ContentValues getMemberInsertValues(Member member)
    {
        return getMemberUpdateValues(member);
    }
    
    /**
     * Stores one user setting as category, key_name, key_value and value_type for user_id, with
     * sync bookkeeping.
     */
    public static ContentValues getUSetUpdateValues(USetInternal uSet)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("user_id", uSet.userId);
        cvs.put("category", uSet.category);
        cvs.put("key_name", uSet.keyName);
        cvs.put("key_value", uSet.keyValue);
        cvs.put("value_type", uSet.valueType);
        cvs.put("update_time", uSet.updateTime);
        cvs.put("action_type", uSet.action);
        cvs.put("sync_state", uSet.syncState);
        return cvs;
    }
    
    /**
     * Settings get an internal id rather than a uid. If internalId is 0, a negative local id is
     * generated and written back to the entity. Any non-zero id, positive or negative, is kept as
     * it is.
     */
    public static ContentValues getUSetInsertValues(USetInternal uSet)
    {
        ContentValues cvs = getUSetUpdateValues(uSet);
        if (uSet.internalId == 0)
        {
            uSet.internalId = DBUtil.genLocalInternalId();
        }
        cvs.put("internal_id", uSet.internalId);
        return cvs;
    }
    
    /**
     * Top-member row pairing user_id with member_id, plus sync and delete columns.
     */
    public static ContentValues getMemTopInternalUpdateValues(MemTopInternal memTop)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("user_id", memTop.userId);
        cvs.put("action_type", memTop.action);
        cvs.put("member_id", memTop.memberId);
        cvs.put("sync_state", memTop.syncState);
        cvs.put("update_time", memTop.updateTime);
        cvs.put("is_deleted", memTop.isDeleted);
        return cvs;
    }
    
    /**
     * As with membership inserts, internal_id comes from the entity's mtId and no uid is created.
     */
    public static ContentValues getMemTopInternalInsertValues(MemTopInternal memTop)
    {
        ContentValues cvs = getMemTopInternalUpdateValues(memTop);
        cvs.put("internal_id", memTop.mtId);
        return cvs;
    }
    
    /**
     * Follow row pairing a task's internalTaskId, stored as task_id, with member_id.
     */
    public static ContentValues getTaskAttentionUpdateValues(TaskAttentionInternal atten)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("task_id", atten.internalTaskId);
        cvs.put("action_type", atten.action);
        cvs.put("member_id", atten.memberId);
        cvs.put("sync_state", atten.syncState);
        cvs.put("update_time", atten.updateTime);
        cvs.put("is_deleted", atten.isDeleted);
        cvs.put("no_send_msg", atten.noSendMsg);
        return cvs;
    }
    
    /**
     * internal_id comes from the entity's ttId; no uid is generated here.
     */
    public static ContentValues getTaskAttentionInsertValues(TaskAttentionInternal atten)
    {
        ContentValues cvs = getTaskAttentionUpdateValues(atten);
        cvs.put("internal_id", atten.ttId);
        return cvs;
    }
    
    /**
     * Generic insert dispatcher. It tests obj against each supported entity type in turn and uses
     * the first match. A null or unsupported object yields null, so callers must check the result.
     * Side effects come from the chosen builder; for example, a TaskInternal comes back with a new
     * uid. A new entity type needs a branch here and in getInternalUpdateValues.
     */
    public static ContentValues getInternalInsertValues(Object obj)
    {
        return obj instanceof TaskInternal ? getTaskInternalInsertValues((TaskInternal)obj)
            : obj instanceof ManifestInternal ? getMFInternalInsertValues((ManifestInternal)obj)
                : obj instanceof SubTaskInternal ? getSubTaskInternalInsertValues((SubTaskInternal)obj)
                    : obj instanceof NotifyInternal ? getNotifyInternalInsertValues((NotifyInternal)obj)
                        : obj instanceof AttachInternal ? getAttachInternalInsertValues((AttachInternal)obj)
                            : obj instanceof SmartManifestInternal
                                ? getSmartMFInternalInsertValues((SmartManifestInternal)obj)
                                : obj instanceof TagInternal ? getTagInternalInsertValues((TagInternal)obj)
                                    : obj instanceof MfMemInternal ? getMfMemInternalInsertValues((MfMemInternal)obj)
                                        : obj instanceof FolderInternal
                                            ? getFolderInternalInsertValues((FolderInternal)obj)
                                            : obj instanceof USetInternal ? getUSetInsertValues((USetInternal)obj)
                                                : obj instanceof Member ? getMemberInsertValues((Member)obj)
                                                    : obj instanceof MemTopInternal
                                                        ? getMemTopInternalInsertValues((MemTopInternal)obj)
                                                        : obj instanceof TaskAttentionInternal ? getTaskAttentionInsertValues((TaskAttentionInternal)obj)
                                                            : obj instanceof TaskRelevanceInternal ? getTaskRelevanceInternalInsertValues((TaskRelevanceInternal)obj)
                                                                : obj instanceof InboxRuleInternal ? getInboxRuleInternalInsertValues((InboxRuleInternal)obj)
                                                                    : obj instanceof MfThirdInternal ? getMfThirdInternalInsertValues((MfThirdInternal)obj)
                                                                        : obj instanceof TaskSourceInternal ? getTaskSourceInternalInsertValues((TaskSourceInternal)obj)
                                                                            : null;
    }
    
    /**
     * Update counterpart, with the same type order. It never touches identity columns or the
     * entity's uid, and it returns null for null or unlisted objects.
     */
    public static ContentValues getInternalUpdateValues(Object obj)
    {
        return obj instanceof TaskInternal ? getTaskInternalUpdateValues((TaskInternal)obj)
            : obj instanceof ManifestInternal ? getMFInternalUpdateValues((ManifestInternal)obj)
                : obj instanceof SubTaskInternal ? getSubTaskInternalUpdateValues((SubTaskInternal)obj)
                    : obj instanceof NotifyInternal ? getNotifyInternalUpdateValues((NotifyInternal)obj)
                        : obj instanceof AttachInternal ? getAttachInternalUpdateValues((AttachInternal)obj)
                            : obj instanceof SmartManifestInternal
                                ? getSmartMFInternalUpdateValues((SmartManifestInternal)obj)
                                : obj instanceof TagInternal ? getTagInternalUpdateValues((TagInternal)obj)
                                    : obj instanceof MfMemInternal ? getMfMemInternalUpdateValues((MfMemInternal)obj)
                                        : obj instanceof FolderInternal
                                            ? getFolderInternalUpdateValues((FolderInternal)obj)
                                            : obj instanceof USetInternal ? getUSetUpdateValues((USetInternal)obj)
                                                : obj instanceof Member ? getMemberUpdateValues((Member)obj)
                                                    : obj instanceof MemTopInternal
                                                        ? getMemTopInternalUpdateValues((MemTopInternal)obj)
                                                        : obj instanceof TaskAttentionInternal ? getTaskAttentionUpdateValues((TaskAttentionInternal)obj)
                                                            : obj instanceof TaskRelevanceInternal ? getTaskRelevanceInternalUpdateValues((TaskRelevanceInternal)obj)
                                                                : obj instanceof InboxRuleInternal ? getInboxRuleInternalUpdateValues((InboxRuleInternal)obj)
                                                                    : obj instanceof MfThirdInternal ? getMfThirdInternalUpdateValues((MfThirdInternal)obj)
                                                                        : obj instanceof TaskSourceInternal ? getTaskSourceInternalUpdateValues((TaskSourceInternal)obj)
                                                                            : null;
    }
    
    /**
     * Resolves a uid string to a row's internal id. When SyncUtil reports that the string already
     * is an internal id, it is parsed directly. Otherwise the SyncDAO for dataType is queried. A
     * failed query or a DAO that is not a SyncDAO returns 0, so callers treat 0 as unresolved.
     */
    public static long getInternalId(String uid, byte dataType)
    {
        // 0 is the not-found result that every failure path falls through to.
        long internalId = 0;
        if (SyncUtil.isInternalId(uid))
        {
            // The 0L fallback makes an unparsable string yield 0, the same as a failed lookup.
            internalId = StrUtil.stringToLong(uid, 0L);
        }
        else
        {
            ISyncDAO syncDao = DBManager.instance().getSyncDAO(dataType);
            // Only SyncDAO exposes queryInternalIdByUid. Other ISyncDAO implementations, and a
            // null from getSyncDAO, fail the instanceof test and end in the warning below.
            if (syncDao instanceof SyncDAO)
            {
                ReturnData<Long> idConvertResult = ((SyncDAO)syncDao).queryInternalIdByUid(uid);
                if (!idConvertResult.isOK())
                {
                    LogUtil.w(TAG, "query internalId for uid[%s] failed", uid);
                }
                else
                {
                    internalId = idConvertResult.getData();
                }
            }
            else
            {
                LogUtil.w(TAG, "invalid syncDAO by dataType: %d", dataType);
            }
        }
        
        return internalId;
    }
    
    /**
     * Reverse lookup from internal id to uid through the SyncDAO for dataType. Ids of zero or
     * below, which include the negative ids from genLocalInternalId, return null without a query.
     * Failed queries and non-SyncDAO types also return null.
     */
    public static String getUid(long internalId, byte dataType)
    {
        String uid = null;
        
        if (internalId > 0)
        {
            ISyncDAO syncDao = DBManager.instance().getSyncDAO(dataType);
            // Same SyncDAO check as in getInternalId: a null or other DAO type logs a warning and
            // leaves uid null.
            if (syncDao instanceof SyncDAO)
            {
                ReturnData<String> idConvertResult = ((SyncDAO)syncDao).queryUidByInternalId(internalId);
                if (!idConvertResult.isOK())
                {
                    LogUtil.w(TAG, "query uid for internalId[%d] failed", internalId);
                }
                else
                {
                    uid = idConvertResult.getData();
                }
                
            }
            else
            {
                LogUtil.w(TAG, "invalid syncDAO by dataType: %d", dataType);
            }
        }
        
        return uid;
    }
    
    /**
     * Adds members to a manifest after filtering out the ones it already has. For example, with
     * existing members {1, 2} and memberIds {2, 3}, only {3} is passed to addMember. If the
     * existing-member query fails, the full memberIds array goes through unfiltered. The returned
     * ReturnData is addMember's own.
     */
    public static ReturnData<Integer> addMfMembers(long internalMfId, long[] memberIds)
    {
        // Starts as the caller's array itself. Each removal assigns the returned array back to it,
        // while the loop below keeps iterating memberIds.
        long[] toAddMemIds = memberIds;
        // skip the ids that are already members of the manifest
        ReturnData<long[]> memQueryResult = DBManager.instance().getMfMemDAO().queryMfMemberIds(internalMfId);
        if (memQueryResult.isOK())
        {
            long[] existMemberIds = memQueryResult.getData();
            for (long memId : memberIds)
            {
                if (NumberUtil.contains(existMemberIds, memId))
                {
                    toAddMemIds = NumberUtil.removeElement(toAddMemIds, memId);
                }
            }
        }
        else
        {
            // Logs the failed query's error code. The add still goes ahead with the unfiltered
            // ids.
            LogUtil.w(TAG, "not found memberIds by mfId: %d, errCode = %d", internalMfId, memQueryResult.getCode());
        }
        
        return DBManager.instance().getMfMemDAO().addMember(internalMfId, toAddMemIds);
    }
    
}
