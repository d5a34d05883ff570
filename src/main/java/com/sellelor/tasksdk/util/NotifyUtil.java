/*
 * Turns notification records into short, localized description strings, and provides helpers for
 * message types, read states, target IDs and member lists. parseNotifyDesc dispatches on the
 * notification's data subtype to a private parser for each kind. Each parser works out the
 * operator's display name, reads fields from the notification's JSON payload, and picks a string
 * resource by the action code. Executor and member names come from CacheManager's current user ID
 * and member cache, so that cache decides which names appear. The remaining static helpers map
 * message types to content classes and back, advance read states, split "/"-separated target IDs,
 * and regroup unread-user and @-message lists.
 */
package com.sellelor.tasksdk.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.JSONUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.AtMsg;
import com.sellelor.tasksdk.core.entity.MFNotify;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.Notify;
import com.sellelor.tasksdk.core.entity.SubTask;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.TaskAttention;
import com.sellelor.tasksdk.core.entity.User;
import com.sellelor.tasksdk.core.entity.content.FileContent;
import com.sellelor.tasksdk.core.entity.content.IContent;
import com.sellelor.tasksdk.core.entity.content.ImageContent;
import com.sellelor.tasksdk.core.entity.content.TextContent;
import com.sellelor.tasksdk.core.entity.content.VideoContent;
import com.sellelor.tasksdk.core.entity.content.VoiceContent;
import com.sellelor.tasksdk.core.entity.internal.AttachInternal;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.core.entity.internal.SubTaskInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskAttentionInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and keeps no state besides the log tag, so every method can be called
 * directly without an instance.
 */
@NBSInstrumented
public class NotifyUtil {
    private static final String TAG = NotifyUtil.class.getSimpleName();

    /**
     * 构建评论json串
     *
     * @param key   Json key
     * @param value Json value
     */
    public static JSONObject getCommentJson(String key, String value) {
        // If put throws a JSONException, the error is logged and the object is still returned,
        // possibly without the entry, so callers never receive null.
        JSONObject result = new JSONObject();
        try {
            result.put(key, value);
        } catch (JSONException e) {
            LogUtil.e(TAG, "unexpected comment json failed: %s", e.getMessage());
        }
        return result;
    }

    /**
     * Dispatches on dataSubType: 5 task, 7 attachment, 11 comment, 6 subtask, 15 IM, 16 attention
     * and 18 relevance. A null notify yields the empty string. An unknown subtype logs a warning
     * and yields the generic unknown-type text. Every branch produces a String, although the
     * declared return type is CharSequence.
     */
    public static CharSequence parseNotifyDesc(Context context, Notify notify) {
        String notifyDesc = "";
        if (notify != null) {
            switch (notify.dataSubType) {
                case 5: // task
                    notifyDesc = parseTaskNotifyDesc(context, notify);
                    break;

                case 7: // attachment
                    notifyDesc = parseAttachNotifyDesc(context, notify);
                    break;

                case 11: // comment
                    // Comment notifications need no formatting: the "cmt_content" value read from
                    // the raw JSON payload is used as the description as it is.
                    notifyDesc = JSONUtil.getValueByKey(notify.dataContent, "cmt_content");
                    break;

                case 6: // subtask
                    notifyDesc = parseSubTaskNotifyDesc(context, notify);
                    break;

                case 15: // im
                    notifyDesc = parseIMNotifyDesc(context, notify);
                    break;

                case 16: // attention
                    notifyDesc = parseAttenNotifyDesc(context, notify);
                    break;

                case 18: // relevance
                    notifyDesc = parseRelevanceNotifyDesc(context, notify);
                    break;

                default:
                    LogUtil.w(TAG, "unknown datatype: %d for notify:%s", notify.dataSubType, notify);
                    notifyDesc = context.getString(R.string.ts_msg_unknown_type_desc);
                    break;
            }
        }
        return notifyDesc;
    }

    /**
     * 解析任务通知描述
     *
     * @param context context
     * @param notify  notify
     */
    private static String parseTaskNotifyDesc(Context context, Notify notify) {
        // The operator label is chosen in a fixed order. If the operator is the logged-in user,
        // the "I" resource is used even when operateUserName is set. Otherwise operateUserName is
        // used when it is non-empty, and only then the cached member name for the operator's ID.
        String operatorName;

        if (CacheManager.instance().getUserId() == notify.operateUserId) {
            operatorName = context.getString(R.string.ts_common_i);
        } else if (TxtUtil.isEmpty(notify.operateUserName)) {
            operatorName = CacheManager.instance().getMemberName(notify.operateUserId);
        } else {
            operatorName = notify.operateUserName;
        }

        // The payload is deserialized as TaskInternal and may be null. Each action branch below
        // checks task before reading it and falls back to a default value, so a bad payload still
        // yields some text.
        Task task = JacksonUtil.deserialize(notify.dataContent, TaskInternal.class);

        String notifyDesc;

        // Action codes handled here: 1 create, 9 complete, 18 undo complete, 3 rename, 4
        // description edit, 5 deadline change, 11 executor change, 20 archive or recover, 8 star,
        // 6 move. Any other code yields the unknown-type text.
        switch (notify.dataAction) {
            case 1:
                // The create message is built from up to three fragments. For example, with
                // executor 7 and a positive deadline, it is the create fragment plus the executor
                // fragment plus the deadline fragment. With no executor but a deadline, it is
                // create plus deadline. With neither, a single ts_notify_task_create_msg is used.
                if (task != null && task.executorId > 0) {
                    String executorName = getNotifyExecutorName(context, task.executorId, notify.operateUserId);
                    if (notify.operateUserId == task.executorId) {
                        executorName = context.getString(R.string.ts_common_self);
                    }

                    if (task.deadline > 0) {
                        // The deadline is rendered with the pattern yyyy/MM/dd. The same pattern
                        // is used for every deadline shown in this class.
                        String deadlineStr = DateUtil.formatDate(task.deadline, "yyyy/MM/dd");
                        notifyDesc = context.getString(R.string.ts_notify_task_create_basic_msg, operatorName)
                                + context.getString(R.string.ts_notify_task_executor_basic_msg, executorName)
                                + context.getString(R.string.ts_notify_task_deadline_basic_msg, deadlineStr);
                    } else {
                        notifyDesc = context.getString(R.string.ts_notify_task_create_basic_msg, operatorName)
                                + context.getString(R.string.ts_notify_task_executor_basic_msg, executorName);
                    }
                } else if (task != null && task.deadline > 0) {
                    String deadlineStr = DateUtil.formatDate(task.deadline, "yyyy/MM/dd");
                    notifyDesc = context.getString(R.string.ts_notify_task_create_basic_msg, operatorName)
                            + context.getString(R.string.ts_notify_task_deadline_basic_msg, deadlineStr);
                } else {
                    notifyDesc = context.getString(R.string.ts_notify_task_create_msg, operatorName);
                }
                break;

            case 9:
                notifyDesc = context.getString(R.string.ts_notify_task_complete_msg, operatorName);
                break;

            case 18:
                notifyDesc = context.getString(R.string.ts_notify_task_undo_complete_msg, operatorName);
                break;

            case 3:
                // The rename message shows the new task name taken from the payload. If the
                // payload could not be read, the name is empty but the message is still built.
                String taskName = "";
                if (task != null) {
                    taskName = task.taskName;
                }
                notifyDesc = context.getString(R.string.ts_notify_task_up_name_msg, operatorName, taskName);
                break;

            case 4:
                notifyDesc = context.getString(R.string.ts_notify_task_up_desc_msg, operatorName);
                break;

            case 5:
                long deadlineTime = 0L;
                if (task != null) {
                    deadlineTime = task.deadline;
                }

                // A missing payload leaves deadlineTime at 0. Any value of 0 or below is therefore
                // reported as the deadline being cancelled, not changed.
                if (deadlineTime <= 0L) {
                    notifyDesc = context.getString(R.string.ts_notify_task_cancel_deadline_msg, operatorName);
                } else {
                    String deadlineStr = DateUtil.formatDate(deadlineTime, "yyyy/MM/dd");
                    notifyDesc = context.getString(R.string.ts_notify_task_up_deadline_msg, operatorName, deadlineStr);
                }
                break;

            case 11:
                long executorId = 0L;
                if (task != null) {
                    executorId = task.executorId;
                }
                CacheManager.instance().getUserId();
                // The previous executor is not part of TaskInternal. It is read as the
                // "old_executor_id" string from the raw JSON and parsed with a default of 0, so a
                // missing or malformed value behaves like "no previous executor".
                String strOldExecutorId = JSONUtil.getValueByKey(notify.dataContent, "old_executor_id");
                long oldExecutorId = StrUtil.stringToLong(strOldExecutorId, 0L);
                String oldExecutorName = getNotifyExecutorName(context, oldExecutorId, notify.operateUserId);
                String executorName = getNotifyExecutorName(context, executorId, notify.operateUserId);
                LogUtil.d(TAG, "parse executorId: %d, executorName: %s, oldExecutorId: %d, oldExecutorName: %s",
                        executorId, executorName, oldExecutorId, oldExecutorName);

                // A new executor ID of 0 or below means the executor was removed. If the operator
                // was the old executor, the self-cancel message is used. Otherwise the cancel
                // message naming the old executor is used when that name is non-empty, and the
                // plain delete message when it is empty.
                if (executorId <= 0L) {
                    if (notify.operateUserId == oldExecutorId) {
                        notifyDesc = context.getString(R.string.ts_notify_task_self_cancel_executor_msg, operatorName);
                    } else {
                        if (!TxtUtil.isEmpty(oldExecutorName)) {
                            notifyDesc = context.getString(R.string.ts_notify_task_cancel_executor_msg, operatorName, oldExecutorName);
                        } else {
                            notifyDesc = context.getString(R.string.ts_notify_task_del_executor_msg, operatorName);
                        }
                    }
                } else {
                    // A positive new executor falls into one of three cases. With no old name, the
                    // self-assign message is used if operator and executor match; otherwise the
                    // set message naming the new executor. With an old name, the change message
                    // names both the old and new executors. Whether the old name is empty depends
                    // on what getNotifyExecutorName returns for the old ID.
                    if (TxtUtil.isEmpty(oldExecutorName)) {

                        if (executorId == notify.operateUserId) {
                            notifyDesc = context.getString(R.string.ts_notify_task_self_up_executor_msg, operatorName);
                        } else {
                            notifyDesc = context.getString(R.string.ts_notify_task_set_executor_msg, operatorName, executorName);
                        }
                    } else {
                        notifyDesc = context.getString(R.string.ts_notify_task_up_executor_msg, operatorName, oldExecutorName, executorName);
                    }
                }
                break;

            case 20:
                // Archive state defaults to true, so a notification with an unreadable payload is
                // shown as a delete rather than a recover.
                boolean isArchived = true;
                if (task != null) {
                    isArchived = task.isArchived;
                }

                notifyDesc = context.getString(isArchived ? R.string.ts_notify_task_delete_msg : R.string.ts_notify_task_recover_msg, operatorName);
                break;

            case 8:
                // Star state defaults to false, so an unreadable payload is shown as an unstar.
                boolean isStar = false;
                if (task != null) {
                    isStar = task.isStar;
                }
                if (isStar) {
                    notifyDesc = context.getString(R.string.ts_notify_task_star_msg, operatorName);
                } else {
                    notifyDesc = context.getString(R.string.ts_notify_task_undo_star_msg, operatorName);
                }
                break;

            case 6:
                // The target folder name for a move comes straight from the "mf_name" JSON key,
                // not from the deserialized task.
                String mfName = JSONUtil.getValueByKey(notify.dataContent, "mf_name");
                notifyDesc = context.getString(R.string.ts_notify_task_move_msg, operatorName, mfName);
                break;

            default:
                LogUtil.w(TAG, "unknown action: %d, will show as update", notify.dataAction);
                notifyDesc = context.getString(R.string.ts_msg_unknown_type_desc);
                break;
        }

        return notifyDesc;
    }

    /**
     * 解析子任务通知描述
     *
     * @param context context
     * @param notify  notify
     */
    private static String parseSubTaskNotifyDesc(Context context, Notify notify) {
        String notifyDesc;

        // Unlike the task parser, operateUserName is never used here. A non-current operator
        // missing from the member cache is shown with an empty name. The member lookup runs even
        // when the operator is the current user.
        Member member = CacheManager.instance().getMember(notify.operateUserId);
        String operatorName;
        if (CacheManager.instance().getUserId() == notify.operateUserId) {
            operatorName = context.getString(R.string.ts_common_i);
        } else {
            operatorName = member != null ? member.userName : "";
        }

        SubTask subTask = JacksonUtil.deserialize(notify.dataContent, SubTaskInternal.class);
        // A null subtask payload stops parsing at once with the unknown-type text, because every
        // message below needs the subtask name.
        if (subTask == null) {
            notifyDesc = context.getString(R.string.ts_msg_unknown_type_desc);
            return notifyDesc;
        }
        // Subtask names are shortened for display. Null becomes a single space, and names longer
        // than 10 characters keep their first 10 plus "...". For example, "Prepare quarterly
        // report" becomes "Prepare qu...".
        String subtaskName = subTask.subtaskName;
        if (subtaskName == null) {
            subtaskName = " ";
        } else if (subtaskName.length() > 10) {
            subtaskName = subtaskName.substring(0, 10) + "...";
        }

        switch (notify.dataAction) {
            case 1:
                // Follows the same fragment scheme as task creation, but the first fragment is the
                // subtask variant, which also carries the shortened subtask name.
                if (subTask.executorId > 0) {
                    String executorName = getNotifyExecutorName(context, subTask.executorId, notify.operateUserId);
                    if (notify.operateUserId == subTask.executorId) {
                        executorName = context.getString(R.string.ts_common_self);
                    }

                    if (subTask.deadline > 0) {
                        String deadlineStr = DateUtil.formatDate(subTask.deadline, "yyyy/MM/dd");
                        notifyDesc = context.getString(R.string.ts_notify_subtask_create_basic_msg, operatorName, subtaskName)
                                + context.getString(R.string.ts_notify_task_executor_basic_msg, executorName)
                                + context.getString(R.string.ts_notify_task_deadline_basic_msg, deadlineStr);
                    } else {
                        notifyDesc = context.getString(R.string.ts_notify_subtask_create_basic_msg, operatorName, subtaskName)
                                + context.getString(R.string.ts_notify_task_executor_basic_msg, executorName);
                    }
                } else if (subTask.deadline > 0) {
                    String deadlineStr = DateUtil.formatDate(subTask.deadline, "yyyy/MM/dd");
                    notifyDesc = context.getString(R.string.ts_notify_subtask_create_basic_msg, operatorName, subtaskName)
                            + context.getString(R.string.ts_notify_task_deadline_basic_msg, deadlineStr);
                } else {
                    notifyDesc = context.getString(R.string.ts_notify_subtask_create_msg, operatorName, subtaskName);
                }
                break;

            case 9:
                notifyDesc = context.getString(R.string.ts_notify_subtask_complete_msg, operatorName, subtaskName);
                break;

            case 18:
                notifyDesc = context.getString(R.string.ts_notify_subtask_undo_complete_msg, operatorName, subtaskName);
                break;

            case 3:
                notifyDesc = context.getString(R.string.ts_notify_subtask_up_name_msg, operatorName, subtaskName);
                break;

            case 5:
                if (subTask.deadline <= 0L) {
                    notifyDesc = context.getString(R.string.ts_notify_subtask_cancel_deadline_msg, operatorName, subtaskName);
                } else {
                    String deadlineStr = DateUtil.formatDate(subTask.deadline, "yyyy/MM/dd");
                    notifyDesc = context.getString(R.string.ts_notify_subtask_up_deadline_msg, operatorName, subtaskName, deadlineStr);
                }
                break;

            case 11:
                // Uses the same decision tree as task executor changes, with the new executor
                // taken from the deserialized subtask and the old one from "old_executor_id". Note
                // that the change message takes its arguments in the order operator, subtask name,
                // old executor, new executor.
                long newExecutorId = subTask.executorId;
                String strOldExecutorId = JSONUtil.getValueByKey(notify.dataContent, "old_executor_id");
                long oldExecutorId = StrUtil.stringToLong(strOldExecutorId, 0L);
                String oldExecutorName = getNotifyExecutorName(context, oldExecutorId, notify.operateUserId);
                String newExecutorName = getNotifyExecutorName(context, newExecutorId, notify.operateUserId);
                LogUtil.d(TAG, "parse executorId: %d, executorName: %s, oldExecutorId: %d, oldExecutorName: %s",
                        newExecutorId, newExecutorName, oldExecutorId, oldExecutorName);

                if (newExecutorId <= 0) {
                    if (notify.operateUserId == oldExecutorId) {
                        notifyDesc = context.getString(R.string.ts_notify_subtask_self_cancel_executor_msg, operatorName, subtaskName);
                    } else {
                        if (!TxtUtil.isEmpty(oldExecutorName)) {
                            notifyDesc = context.getString(R.string.ts_notify_subtask_cancel_executor_msg, operatorName, oldExecutorName, subtaskName);
                        } else {
                            notifyDesc = context.getString(R.string.ts_notify_subtask_del_executor_msg, operatorName, subtaskName);
                        }
                    }
                } else {

                    if (TxtUtil.isEmpty(oldExecutorName)) {
                        if (newExecutorId == notify.operateUserId) {
                            notifyDesc = context.getString(R.string.ts_notify_subtask_self_up_executor_msg, operatorName, subtaskName);
                        } else {
                            notifyDesc = context.getString(R.string.ts_notify_subtask_set_executor_msg, operatorName, newExecutorName, subtaskName);
                        }
                    } else {
                        notifyDesc = context.getString(R.string.ts_notify_subtask_up_executor_msg, operatorName, subtaskName, oldExecutorName, newExecutorName);
                    }
                }
                break;

            case 14:
                // Action 14 is deletion of the subtask itself. The task parser has no such case.
                notifyDesc = context.getString(R.string.ts_notify_subtask_delete_msg, operatorName, subtaskName);
                break;

            default:
                LogUtil.w(TAG, "unknown action: %d, will show as update", notify.dataAction);
                notifyDesc = context.getString(R.string.ts_msg_unknown_type_desc);
                break;
        }
        return notifyDesc;
    }

    /**
     * 解析关联通知描述
     *
     * @param context context
     * @param notify  notify
     */
    private static String parseRelevanceNotifyDesc(Context context, Notify notify) {
        String notifyDesc;

        // The operator name is resolved exactly as in the task parser: "I" for the current user,
        // then operateUserName, then the cached member name.
        String operatorName;
        if (CacheManager.instance().getUserId() == notify.operateUserId) {
            operatorName = context.getString(R.string.ts_common_i);
        } else if (TxtUtil.isEmpty(notify.operateUserName)) {
            operatorName = CacheManager.instance().getMemberName(notify.operateUserId);
        } else {
            operatorName = notify.operateUserName;
        }

        switch (notify.dataAction) {
            case 1:
                // All fields for action 1 come from the raw JSON. "from_data_type" and
                // "relation_type" are parsed as ints, and "to_tid" as a long with a default of 0.
                String strFromDataType = JSONUtil.getValueByKey(notify.dataContent, "from_data_type");
                int fromDataType = StrUtil.stringToInt(strFromDataType);
                String toMfName = JSONUtil.getValueByKey(notify.dataContent, "to_mf_name");
                String mtaskName = JSONUtil.getValueByKey(notify.dataContent, "to_tname");
                String strRelevanceType = JSONUtil.getValueByKey(notify.dataContent, "relation_type");
                int relevanceType = StrUtil.stringToInt(strRelevanceType);
                long taskId = notify.getInternalDataId();
                String strToTaskId = JSONUtil.getValueByKey(notify.dataContent, "to_tid");
                long toTaskId = StrUtil.stringToLong(strToTaskId, 0L);
                // is_from_task is true when this notification's own data ID differs from the
                // target task ID. In that case the *_old_msg resources are used with the target
                // folder name. For example, internal ID 100 and to_tid 200 give true. Equal IDs
                // select the *_new_msg resources.
                boolean is_from_task = (taskId != toTaskId);

                // 5: task, 6: subtask; relevance type 0: relation, 1: copy
                if (fromDataType == 5) {
                    // The code comment above gives the meanings: fromDataType 5 means task and 6
                    // means subtask, while relevanceType 0 means relation and 1 means copy. Any
                    // other combination falls through to the unknown-type text.
                    if (relevanceType == 0) {
                        if (is_from_task) {
                            notifyDesc = context.getString(R.string.ts_notify_task_relevance_old_msg, operatorName, toMfName);
                        } else {
                            notifyDesc = context.getString(R.string.ts_notify_task_relevance_new_msg, operatorName);
                        }
                    } else if (relevanceType == 1) {
                        if (is_from_task) {
                            notifyDesc = context.getString(R.string.ts_notify_task_copy_old_msg, operatorName, toMfName);
                        } else {
                            notifyDesc = context.getString(R.string.ts_notify_task_copy_new_msg, operatorName);
                        }
                    } else {
                        LogUtil.w(TAG, "unknown action: %d, will show as update", notify.dataAction);
                        notifyDesc = context.getString(R.string.ts_msg_unknown_type_desc);
                    }
                } else if (fromDataType == 6) {
                    // The subtask branch adds "to_tname" to the old-side messages. On the new side
                    // it reuses the task-level relevance and copy resources.
                    if (relevanceType == 0) {
                        if (is_from_task) {
                            notifyDesc = context.getString(R.string.ts_notify_subtask_relevance_old_msg, operatorName, mtaskName, toMfName);
                        } else {
                            notifyDesc = context.getString(R.string.ts_notify_task_relevance_new_msg, operatorName);
                        }
                    } else if (relevanceType == 1) {
                        if (is_from_task) {
                            notifyDesc = context.getString(R.string.ts_notify_subtask_copy_old_msg, operatorName, mtaskName, toMfName);
                        } else {
                            notifyDesc = context.getString(R.string.ts_notify_task_copy_new_msg, operatorName);
                        }
                    } else {
                        LogUtil.w(TAG, "unknown action: %d, will show as update", notify.dataAction);
                        notifyDesc = context.getString(R.string.ts_msg_unknown_type_desc);
                    }
                } else {
                    LogUtil.w(TAG, "unknown action: %d, will show as update", notify.dataAction);
                    notifyDesc = context.getString(R.string.ts_msg_unknown_type_desc);
                }
                break;

            case 18:
                // The complete and uncomplete relevance messages take no arguments, so the
                // resolved operator name is not shown for these actions.
                notifyDesc = context.getString(R.string.ts_notify_task_relevance_uncomplete_msg);
                break;

            case 9:
                notifyDesc = context.getString(R.string.ts_notify_task_relevance_complete_msg);
                break;

            case 14:
                // Deletion of a relation names the related task through "to_tname" rather than the
                // operator.
                String taskName = JSONUtil.getValueByKey(notify.dataContent, "to_tname");
                notifyDesc = context.getString(R.string.ts_notify_task_relevance_del_msg, taskName);
                break;

            default:
                LogUtil.w(TAG, "unknown action: %d, will show as update", notify.dataAction);
                notifyDesc = context.getString(R.string.ts_msg_unknown_type_desc);
                break;
        }

        return notifyDesc;
    }

    /**
     * 解析附件通知描述
     *
     * @param context context
     * @param notify  notify
     */
    private static String parseAttachNotifyDesc(Context context, Notify notify) {
        String notifyDesc;

        // The attachment parser has yet another operator fallback. It uses the cached member's
        // name first and falls back to operateUserName only when the member is not cached.
        Member member = CacheManager.instance().getMember(notify.operateUserId);
        String operatorName;
        if (CacheManager.instance().getUserId() == notify.operateUserId) {
            operatorName = context.getString(R.string.ts_common_i);
        } else {
            operatorName = member != null ? member.userName : notify.operateUserName;
        }

        switch (notify.dataAction) {
            case 1:
                notifyDesc = context.getString(R.string.ts_notify_attach_create_msg, operatorName);
                break;

            case 14:
                String fileName = "";
                // Only the delete action needs the payload. If deserialization fails, the failure
                // is logged and the message is built with an empty file name.
                AttachInternal attach = JacksonUtil.deserialize(notify.dataContent, AttachInternal.class);
                if (attach == null) {
                    LogUtil.w(TAG, "deserialize data content to attach failed, dataContent: %s", notify.dataContent);
                } else {
                    fileName = attach.fileName;
                }

                notifyDesc = context.getString(R.string.ts_notify_attach_delete_msg, operatorName, fileName);
                break;

            default:
                LogUtil.w(TAG, "unknown action: %d", notify.dataAction);
                notifyDesc = context.getString(R.string.ts_msg_unknown_type_desc);
                break;
        }
        return notifyDesc;
    }

    /**
     * 解析关注通知描述
     *
     * @param context context
     * @param notify  notify
     */
    private static String parseAttenNotifyDesc(Context context, Notify notify) {
        String notifyDesc;

        String operatorName;
        // The operator is resolved as in the subtask parser: "I", else the cached name, else the
        // empty string.
        Member member = CacheManager.instance().getMember(notify.operateUserId);
        if (CacheManager.instance().getUserId() == notify.operateUserId) {
            operatorName = context.getString(R.string.ts_common_i);
        } else {
            operatorName = member != null ? member.userName : "";
        }

        // Member IDs are taken first from the "member_ids" JSON array. If the key is not an array,
        // the conversion throws, or it yields no IDs, the single memberId from the deserialized
        // TaskAttentionInternal is used instead. If that also fails, the result is an empty array.
        Object obj = JSONUtil.getValue(notify.dataContent, "member_ids");
        long[] memberIds = null;
        if (obj instanceof JSONArray) {
            try {
                memberIds = JSONUtil.jsonArrayToLongArray((JSONArray) obj);
            } catch (JSONException e) {
                LogUtil.i(TAG, "parse long array from json failed: %s, dataContent: %s", e.getMessage(), notify.dataContent);
            }
        }

        if (NumberUtil.isEmpty(memberIds)) {
            TaskAttention atten = JacksonUtil.deserialize(notify.dataContent, TaskAttentionInternal.class);
            memberIds = atten == null ? new long[0] : new long[]{atten.memberId};
        }
        // The list shows at most 3 names and includes the operator, so the operator appears as the
        // "self" label instead of being dropped.
        String memberStr = getMembersStr(context, memberIds, CacheManager.instance().getUserId(), notify.operateUserId, 3, true);

        // Actions 1, 13 and 23 all produce the "added attention" text. Actions 14 and 24 produce
        // the "removed" text.
        switch (notify.dataAction) {
            case 1:
            case 13:
            case 23:
                notifyDesc = context.getString(R.string.ts_notify_atten_add_msg, operatorName, memberStr);
                break;

            case 14:
            case 24:
                notifyDesc = context.getString(R.string.ts_notify_atten_del_msg, operatorName, memberStr);
                break;

            default:
                LogUtil.w(TAG, "unknown action: %d, will show as update", notify.dataAction);
                notifyDesc = context.getString(R.string.ts_msg_unknown_type_desc);
                break;
        }
        return notifyDesc;
    }

    /**
     * 解析会话通知描述
     *
     * @param context context
     * @param notify  notify
     */
    private static String parseIMNotifyDesc(Context context, Notify notify) {
        String notifyDesc;

        // Message type 1 text and 6 notice are parsed further. Types 2 to 5 always show a fixed
        // image, voice, video or file hint, whatever their content.
        switch (notify.msgType) {
            case 1:
                notifyDesc = parseIMTextNotifyDesc(context, notify);
                break;

            case 2:
                notifyDesc = context.getString(R.string.ts_common_image_iv_hint);
                break;

            case 3:
                notifyDesc = context.getString(R.string.ts_common_voice_iv_hint);
                break;

            case 4:
                notifyDesc = context.getString(R.string.ts_common_video_iv_hint);
                break;

            case 5:
                notifyDesc = context.getString(R.string.ts_common_file_iv_hint);
                break;

            case 6:
                notifyDesc = parseIMNoticeDesc(context, notify);
                break;

            default:
                LogUtil.w(TAG, "unknown msgType: %s", notify);
                notifyDesc = context.getString(R.string.ts_msg_unknown_type_desc);
                break;
        }

        return notifyDesc;
    }

    /**
     * 获取文本类型的描述
     */
    private static String parseIMTextNotifyDesc(Context context, Notify notify) {
        // Returns the empty string when the content is not a TextContent.
        String notifyDesc;
        IContent content = notify.getContent();
        if (!(content instanceof TextContent)) {
            LogUtil.w(TAG, "invalid content for text msgType: %s", notify);
            notifyDesc = "";
        } else {

            TextContent txtContent = (TextContent) content;
            // Text subtype 1 has HTML tags stripped, 3 is hybrid JSON, and 4 is a JSON object with
            // a title. Any other subtype gives the empty string.
            if (txtContent.type == 1) {
                notifyDesc = TxtUtil.filterHtmlTags(txtContent.text);

            } else if (txtContent.type == 3) {
                notifyDesc = getDescFromHybirdContent(context, txtContent.text);
            } else if (txtContent.type == 4) {
                notifyDesc = getDescFromOAContent(context, txtContent.text);
            } else {
                notifyDesc = "";
            }
        }

        return notifyDesc;
    }

    /**
     * 处理混合类型数据
     */
    public static String getDescFromHybirdContent(Context context, String text) {
        // Expects a JSON array of objects, each with an int "type". Type 0 carries Base64 text in
        // "value", which is decoded and appended. Type 1 appends the image hint, and other types
        // add nothing. For example, a text part encoding "Hi" followed by an image part yields
        // "Hi" plus the image hint.
        String retStr = "";

        try {
            StringBuilder sbuilder = new StringBuilder();
            JSONArray jsonArray = NBSJSONArrayInstrumentation.init(text);
            if (jsonArray != null) {

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int type = jsonObject.getInt("type");

                    // 0: base64 text, 1: image
                    if (type == 0) {
                        // new String(bytes) decodes with the platform default charset. A bad
                        // Base64 value throws, and that discards the whole result.
                        byte[] bs = Base64.decode(jsonObject.getString("value"), Base64.DEFAULT);
                        sbuilder.append(new String(bs));
                    } else if (type == 1) {
                        sbuilder.append(context.getString(R.string.ts_common_image_iv_hint));
                    }
                }
            }
            retStr = sbuilder.toString();
        } catch (Exception e) {
            LogUtil.e(TAG, "getDescFromHybirdContent->exception:", e);
        }

        return retStr;
    }

    /**
     * 处理互联类型数据
     */
    public static String getDescFromOAContent(Context context, String text) {
        // Returns the object's "title" value. Unparseable text or a missing title leaves the
        // result as the empty string.
        String retStr = "";
        try {
            JSONObject jsonObject = NBSJSONObjectInstrumentation.init(text);
            retStr = jsonObject.getString("title");
        } catch (Exception e) {
            LogUtil.e(TAG, "getDescFromHybirdContent->exception:", e);
        }
        return retStr;
    }

    private static String parseIMNoticeDesc(Context context, Notify notify) {
        // Only action 21, recall of a message, is described. The current user's own recall uses a
        // resource without a name; another user's recall inserts operateUserName. Every other
        // action logs and returns the empty string.
        String notifyDesc;
        // 21: message revocation
        if (notify.dataAction == 21) {
            if (notify.isFromMe()) {
                notifyDesc = context.getString(R.string.ts_msg_revocation_by_me_desc);
            } else {
                notifyDesc = context.getString(R.string.ts_msg_revocation_by_other_desc, notify.operateUserName);
            }
        } else {
            LogUtil.w(TAG, "unknown dataAction for notify: %s", notify);
            notifyDesc = "";
        }
        return notifyDesc;
    }

    /**
     * Checks are ordered, and the first match wins. An executor equal to the operator is "self"
     * before the current-user check is made. For example, if current user 3 assigns a task to user
     * 3, the label is "self", not "you". Only other IDs go to the member cache.
     */
    public static String getNotifyExecutorName(Context context, long executorId, long operateUserId) {
        String executorName;

        if (executorId == operateUserId) {
            executorName = context.getString(R.string.ts_common_self);
        } else if (executorId == CacheManager.instance().getUserId()) {
            executorName = context.getString(R.string.ts_common_you);
        } else {
            executorName = CacheManager.instance().getMemberName(executorId);
        }
        return executorName;
    }

    /**
     * 判断扩展通知是否由当前设备发出，启用这个接口，必须要确保sdk中的登录信息是对的，如果user表中空，则返回false
     *
     * @param notify notify
     */
    public static boolean isNotifyFromCurrentDevice(NotifyInternal notify) {
        // Returns true only when resId is positive and both operateUserId and resId match the
        // cached user's userId and resourceId. A missing cached user is logged and gives false.
        boolean result = false;
        if (notify.resId > 0) {
            User user = CacheManager.instance().getUser();
            if (user == null) {
                LogUtil.w(TAG, "not found current user from cache");
            } else {
                if (notify.operateUserId == user.userId && notify.resId == user.resourceId) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * 解析关联任务扩展通知
     *
     * @param jsonStr 扩展通知json串
     * @return MFNotify
     */
    public static MFNotify parseMfNotify(String jsonStr) {
        // Returns null for an empty string or a payload that fails to deserialize. Otherwise the
        // folder ID, name and deleted flag are copied into a new MFNotify.
        MFNotify mfNotify;
        if (TextUtils.isEmpty(jsonStr)) {
            LogUtil.e(TAG, "unexpected notify json is empty");
            mfNotify = null;
        } else {
            NotifyInternal notify = JacksonUtil.deserialize(jsonStr, NotifyInternal.class);
            if (notify == null) {
                LogUtil.e(TAG, "unexpected notify json parse failed: %s", jsonStr);
                return null;
            }
            mfNotify = new MFNotify();
            mfNotify.mfId = notify.internalMfId;
            mfNotify.mfName = notify.mfName;
            mfNotify.mfIsDeleted = notify.mfIsDeleted;

            // The task name is preferred from the nested task object. If the nested task is
            // absent, the top-level taskName field is used instead.
            if (notify.task != null) {
                mfNotify.taskName = notify.task.taskName;
            } else {
                LogUtil.w(TAG, "unexpected notify.task null: %s", notify);
                mfNotify.taskName = notify.taskName;
            }
        }

        return mfNotify;
    }

    /**
     * 获取不同消息类型对应的消息内容类
     *
     * @param msgType 消息类型
     */
    public static Class getContentClass(byte msgType) {
        // Maps message types 1 to 5 to their content classes. Any other value, including 6 which
        // getMsgTypeByContent produces, returns null, so callers must check for null.
        Class contentClass;
        switch (msgType) {
            case 1:
                contentClass = TextContent.class;
                break;

            case 2:
                contentClass = ImageContent.class;
                break;

            case 3:
                contentClass = VoiceContent.class;
                break;

            case 4:
                contentClass = VideoContent.class;
                break;

            case 5:
                contentClass = FileContent.class;
                break;

            default:
                contentClass = null;
                break;
        }

        return contentClass;
    }

    /**
     * 通过内容类获取消息类型
     *
     * @param content content
     */
    public static byte getMsgTypeByContent(IContent content) {
        // This is the reverse of getContentClass. Any content that is not one of the five known
        // classes, including null, since instanceof is false for null, maps to 6.
        byte msgType;
        if (content instanceof TextContent) {
            msgType = 1;
        } else if (content instanceof ImageContent) {
            msgType = 2;
        } else if (content instanceof VoiceContent) {
            msgType = 3;
        } else if (content instanceof VideoContent) {
            msgType = 4;
        } else if (content instanceof FileContent) {
            msgType = 5;
        } else {
            msgType = 6;
        }
        return msgType;
    }

    /**
     * 通过通知子类型获取发送范围类型
     *
     * @param dataType 通知数据子类型
     */
    public static byte getSendScopeByDataType(byte dataType) {
        // Data subtype 3 maps to scope 1, and every other subtype maps to 0.
        return dataType == 3 ? (byte) 1 : (byte) 0;
    }

    /**
     * 获取未读通知用户列表
     *
     * @param unreadUserMap 未读用户信息Map
     * @return 未读用户数组
     */
    public static long[] getMemberIds(Map<String, List<Long>> unreadUserMap) {
        // Flattens every ID list in the map, in the map's value-iteration order, into one array.
        // Duplicates across keys are kept. A map that TxtUtil reports as empty gives a zero-length
        // array.
        long[] memberIds;

        if (TxtUtil.isEmpty(unreadUserMap)) {
            memberIds = new long[0];
        } else {
            List<Long> result = new ArrayList<>();
            for (List<Long> temp : unreadUserMap.values()) {
                result.addAll(temp);
            }

            memberIds = StrUtil.collectionsToLongArray(result);
        }
        return memberIds;
    }

    /**
     * 转换为未读用户
     *
     * @param unreadUserMap 未读用户信息Map
     * @param memberList    用户列表
     */
    public static Map<String, List<Member>> convertToUnreadMemberMap(Map<String, List<Long>> unreadUserMap, List<Member> memberList) {
        Map<String, List<Member>> result;
        if (TxtUtil.isEmpty(unreadUserMap)) {
            result = new HashMap<>(0);
        } else {
            // Each key keeps its own entry. Its ID list is turned into the matching members from
            // memberList through UserUtil.subMemberList.
            result = new HashMap<>(unreadUserMap.size());
            String key;
            List<Long> memberIds;
            for (Iterator<String> iterator = unreadUserMap.keySet().iterator(); iterator.hasNext(); ) {
                key = iterator.next();
                memberIds = unreadUserMap.get(key);
                result.put(key, UserUtil.subMemberList(memberList, StrUtil.collectionsToLongArray(memberIds)));
            }
        }
        return result;
    }

    /**
     * Produces one entry per message, in list order, taken from fromId. Repeated senders therefore
     * appear more than once.
     */
    public static long[] getMemberIds(List<AtMsg> atMsgList) {
        long[] result;
        if (TxtUtil.isEmpty(atMsgList)) {
            result = new long[0];
        } else {
            result = new long[atMsgList.size()];
            int i = 0;
            for (AtMsg atmsg : atMsgList) {
                result[i++] = atmsg.fromId;
            }
        }
        return result;
    }

    /**
     * Mutates each AtMsg in place, setting fromUser to the member matched by fromId. If either
     * list is empty, only a warning is logged and nothing changes.
     */
    public static void setMemberForAtMsgList(List<AtMsg> atMsgList, List<Member> memberList) {
        if (TxtUtil.isEmpty(atMsgList) || TxtUtil.isEmpty(memberList)) {
            LogUtil.w(TAG, "invalid param of atMsgList: %s or memberList: %s", atMsgList, memberList);
        } else {
            for (AtMsg atmsg : atMsgList) {
                atmsg.fromUser = UserUtil.getMember(memberList, atmsg.fromId);
            }
        }
    }

    /**
     * States 3 and 4 count as read. State 4 alone counts as played, as checked in isPlayState.
     * processReadState produces these states.
     */
    public static boolean isReadState(byte msgState) {
        return msgState == 3 || msgState == 4;
    }

    public static boolean isPlayState(byte msgState) {
        return msgState == 4;
    }

    /**
     * Takes the last "/" segment as the task ID. For example, "12/345" gives 345. Because split
     * drops trailing empty strings, "12/345/" also gives 345. Parse failures give 0.
     */
    public static long getTaskIdFromToId(String toId) {
        long taskId = 0L;
        if (!TxtUtil.isEmpty(toId)) {
            String[] toIdArr = toId.split("/");
            if (toIdArr.length > 0) {
                taskId = StrUtil.stringToLong(toIdArr[toIdArr.length - 1], 0L);
            }
        }
        return taskId;
    }

    public static long getMfIdFromToId(String toId) {
        long mfId = 0L;
        if (!TxtUtil.isEmpty(toId)) {
            String[] toIdArr = toId.split("/");
            // Needs at least two segments and takes the second-to-last one. For example, "12/345"
            // gives 12, while "345" alone gives 0.
            if (toIdArr.length > 1) {
                mfId = StrUtil.stringToLong(toIdArr[toIdArr.length - 2], 0L);
            }
        }
        return mfId;
    }

    /**
     * 处理消息已读状态
     *
     * @param notifyList 通知列表
     */
    public static void processReadState(List<NotifyInternal> notifyList) {
        // Advances each state in place: 0 becomes 2, 1 becomes 3, and 2 becomes 4. Any other
        // value, including 3 and 4, is reset to 2. For example, a message at state 2 becomes 4,
        // which isPlayState treats as played.
        if (!TxtUtil.isEmpty(notifyList)) {
            for (NotifyInternal notify : notifyList) {
                if (notify.msgState == 0) {
                    notify.msgState = 2;
                } else if (notify.msgState == 1) {
                    notify.msgState = 3;
                } else if (notify.msgState == 2) {
                    notify.msgState = 4;
                } else {
                    notify.msgState = 2;
                }
            }
        }
    }

    /**
     * 获取用户名列表
     *
     * @param context             context
     * @param memberList          成员id列表，必须确保不为空
     * @param userId              当前登录的用户Id
     * @param operatorId          操作者id
     * @param maxCount            显示最大数，0为不限制
     * @param containsOperateUser 是否包含操作者
     * @return 用户名字符串列表
     */
    private static String getMembersStr(Context context, long[] memberList, long userId, long operatorId, int maxCount, boolean containsOperateUser) {
        StringBuilder builder = new StringBuilder();

        //分隔符
        String comma = context.getString(R.string.ts_common_separatrix_mark);
        int num = 0;

        // The operator is removed only when containsOperateUser is false. realMemberCount is taken
        // after that removal, so the "more than" count reflects the filtered list.
        if (!containsOperateUser && NumberUtil.contains(memberList, operatorId)) {
            memberList = NumberUtil.removeElement(memberList, operatorId);
        }
        int realMemberCount = memberList.length;

        // 当前用户登录user_id
        if (NumberUtil.contains(memberList, userId)) {
            // The current user is always listed first, wherever they appear in the array. They are
            // shown as "self" if they are also the operator, otherwise as "you". This counts
            // toward maxCount.
            builder.append(context.getString(userId == operatorId ? R.string.ts_common_self : R.string.ts_common_you));
            num++;
        }

        for (long memberId : memberList) {
            if (memberId != operatorId || containsOperateUser) {
                // Once maxCount names are listed (a maxCount of 0 means no limit), the next member
                // that is not the current user appends a space and the "more than" mark with the
                // total count, and the loop stops. For example, with members [1,2,3,4,5], current
                // user 2 and a limit of 3, the result is "you", name1, name3 and then the mark
                // with 5.
                if (maxCount > 0 && num >= maxCount && memberId != userId) {
                    // 列出的用户数超过指定数量
                    builder.append(' ').append(context.getString(R.string.ts_common_more_than_maxcount_mark, realMemberCount));
                    break;
                }

                // The current user is skipped here because they were already added above. Each
                // later name is preceded by the separator resource whenever the builder already
                // holds text.
                if (memberId != userId) {
                    if (builder.length() > 0) {
                        builder.append(comma);
                    }

                    String realName;
                    if (memberId == operatorId) {
                        realName = context.getString(R.string.ts_common_self);
                    } else {
                        realName = CacheManager.instance().getMemberName(memberId);
                    }

                    // A member with no cached name still takes a slot. A single space is written
                    // in place of the name, and the member counts toward maxCount.
                    if (!TextUtils.isEmpty(realName)) {
                        builder.append(realName);
                    } else {
                        builder.append(' ');
                        LogUtil.w(TAG, "getContentDesc->realName of memberId = %d is null", memberId);
                    }

                    num++;
                }
            }
        }

        return builder.toString();
    }
}
