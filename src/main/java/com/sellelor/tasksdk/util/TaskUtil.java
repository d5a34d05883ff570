/*
 * Helpers that sit between the task store, server JSON and the list UI. They decide whether a task
 * matches a smart list's filter rule and which category header it falls under. They also turn
 * category-to-task maps into id arrays, flat lists and UI-ready maps, and size a progress bar.
 * Server data goes through parseMfTaskList into a map keyed by list category. convertToUIResult
 * then swaps internal ids for cloud uids, and convertMapToDataList flattens the result into
 * headers, each followed by its tasks. No state is kept between calls, and only getInternalTaskId
 * reaches the database.
 */
package com.sellelor.tasksdk.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.core.entity.SmartFilterRule;
import com.sellelor.tasksdk.core.entity.SmartManifest;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.TaskAction;
import com.sellelor.tasksdk.core.entity.internal.Internal;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskNotifyInternal;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class TaskUtil {
    private static final String TAG = TaskUtil.class.getSimpleName();

    /**
     * 检查tuple是否属于该智能清单对应的筛选规则
     * @param task
     * @param smartMf
     * @return
     */
    public static boolean isBelongTo(Task task, SmartManifest smartMf) {
        // Each condition below applies only when it is set: id and time conditions count as set
        // when positive, and the complete condition when zero or more. The first condition a task
        // fails returns false.
        if (task == null || smartMf == null) {
            LogUtil.w(TAG, "invalid param of task or smartMf empty: %s, %s", task, smartMf);
            return false;
        }

        SmartFilterRule filterRule = smartMf.getSmartRule();
        if (filterRule == null) {
            LogUtil.w(TAG, "invalid filter rule for smartMf: %s", smartMf);
            return false;
        }

        long creatorCond = filterRule.getCreatorIdCondition();
        long executorIdCond = filterRule.getExecutorIdCondition();
        long startTimeCond = filterRule.getStartTimeCondition();
        long endTimeCond = filterRule.getEndTimeCondition();
        byte isCompleteCond = filterRule.getCompleteCondition();
        long mfIdCond = filterRule.getMfIdCondition();
        boolean isStarCond = filterRule.isStar();
        boolean showExpiredTask = filterRule.isShowExpired();

        if (creatorCond > 0 && task.creatorId != creatorCond) {
            return false;
        }

        if (executorIdCond > 0 && task.executorId != executorIdCond) {
            return false;
        }

        // A task due before the start bound is kept only if the rule shows expired tasks and its
        // deadline lies before today's midnight. A deadline of 0 is never expired, so such a task
        // is rejected whenever a start bound is set.
        if (startTimeCond > 0 && task.deadline < startTimeCond) {
            // 若宽限逾期任务时间条件，则逾期任务也符合条件
            if (!showExpiredTask || !isExpired(task.deadline)) {
                return false;
            }
        }

        // The end bound is inclusive, and a task with deadline 0 always passes it.
        if (endTimeCond > 0) {
            if (task.deadline > endTimeCond) {
                return false;
            }
        }

        if (isStarCond) {
            if (!task.isStar) {
                return false;
            }
        }

        if (isCompleteCond >= 0) {
            if (task.getIsCompleteInt() != isCompleteCond) {
                return false;
            }
        }

        // The list id condition exists only on TaskInternal, so a plain Task passes once the
        // shared checks succeed.
        if (!(task instanceof TaskInternal)) {
            return true;
        }

        if (mfIdCond > 0) {
            if (((TaskInternal)task).internalMfId != mfIdCond) {
                return false;
            }
        }

        return true;
    }

    /**
     * 检查任务是否过期
     * @param deadlineTime
     * @return
     */
    public static boolean isExpired(long deadlineTime) {
        // Expired means a set deadline that falls before today's midnight, so a deadline earlier
        // today does not count as expired yet.
        return (deadlineTime > 0 && deadlineTime < DateUtil.getToday00TimeMillis());
    }

    /**
     * 判断task属于哪个Category
     * @param task tuple
     * @param filterRule 该tuple所属清单设定的筛选条件
     * @return
     */
    public static Category getTaskCategory(Task task, SmartFilterRule filterRule) {
        Category taskCategory;

        if (filterRule == null) {
            taskCategory = getTaskCategory(task);
        } else {
            // Grouping by list gives one category per list. Otherwise tasks are grouped by
            // calendar day.
            boolean groupByMf = filterRule.isGroupByMf();
            if (groupByMf) {
                taskCategory = getTaskCategory(task);
            } else {
                // The deadline is truncated to its day's midnight, so every task due on the same
                // day builds a date category with the same id and name.
                long deadlineTime = DateUtil.getSomeDay00TimeMillis(task.deadline);
                if (task.deadline > 0) {
                    taskCategory = new Category(String.valueOf(deadlineTime), String.valueOf(deadlineTime),
                            Category.CATEGORY_TYPE_DATE, deadlineTime, false);
                } else {
                    // deadline-ASC排序则deadline=0认为在最后，
                    // deadline-DESC排序则deadline=0认为在开始，排序值取一个极大的时间
                    taskCategory = new Category(String.valueOf(deadlineTime), String.valueOf(deadlineTime),
                            Category.CATEGORY_TYPE_DATE, 32503651199000L, false);
                }
            }
        }

        return taskCategory;
    }

    public static Category getTaskCategory(Task task) {
        // Builds the category from the task's list id, list name and list order number, with the
        // last flag passed as false.
        return new Category(task.mfId, task.mfName, Category.CATEGORY_TYPE_MANIFEST, task.getMfOrderNum(), false);
    }

    /**
     * 将List<数据内部id的对象>转为long数组，用作批量操作的参数
     * @param dataList
     * @return
     */
    public static long[] getInternalIdArray(List<? extends Internal> dataList) {
        long[] idArray;

        if (dataList == null) {
            idArray = new long[0];
        } else {
            // The array is sized to the full list, but null entries are skipped without advancing
            // the index. For [a, null, b] the result is [a.id, b.id, 0].
            idArray = new long[dataList.size()];
            int index = 0;
            for (Internal data : dataList) {
                if (data == null) {
                    LogUtil.w(TAG, "unexpected data null");
                    continue;
                }
                idArray[index ++] = data.getDataId();
            }
        }

        return idArray;
    }

    /**
     * 将List<TaskNotifyInternal>中的数据内部id转换为long数组
     * @param taskNotifyList
     * @return
     */
    public static long[] getTaskIdArrayFromTaskList(List<TaskNotifyInternal> taskNotifyList) {
        long[] idArray;

        if (taskNotifyList == null) {
            idArray = new long[0];
        } else {
            idArray = new long[taskNotifyList.size()];
            int index = 0;
            for (TaskNotifyInternal notify : taskNotifyList) {
                // Takes internalTaskId from each notify entry in list order. A null list yields an
                // empty array.
                idArray[index ++] = notify.internalTaskId;
            }
        }

        return idArray;
    }

    /**
     * 该清单下是否支持按任务截止时间排序
     * @param smartMf
     * @return
     */
    public static boolean canSortByDeadline(SmartManifest smartMf) {
        // Types 4 and 5 exclude deadline sorting, and every other non-null type allows it.
        return (smartMf != null
                && (smartMf.mfType != 4
                && smartMf.mfType != 5));
    }

    /**
     * 该清单下是否支持按列表排序
     * @param smartMf
     * @return
     */
    public static boolean canSortByManifest(SmartManifest smartMf) {
        // Only list types 6 and 7 allow sorting by list; null or any other type gives false.
        boolean result = false;
        if (smartMf != null) {
            if (smartMf.mfType == 6) {
                result = true;
            } else if (smartMf.mfType == 7) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 该清单下是否支持按收藏排序
     * @param smartMf
     * @return
     */
    public static boolean canSortByStar(SmartManifest smartMf) {
        // Same type rule as canSortByManifest: only types 6 and 7 return true.
        boolean result = false;
        if (smartMf != null) {
            if (smartMf.mfType == 6) {
                result = true;
            } else if (smartMf.mfType == 7) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 清单中的任务列表是否支持拖拽排序
     * @param smartMf
     * @return
     */
    public static boolean isSupportDragSort(SmartManifest smartMf) {
        // 类型为4、5的清单不支持拖拽排序
        return (smartMf != null
                && (smartMf.mfType != 4
                && smartMf.mfType != 5));
    }

    public static long[] getMfIdArray(Map<Category, List<TaskInternal>> dataMap) {
        // The array has one slot per key. Category ids that do not parse as numbers become 0, and
        // null keys leave trailing zeros.
        Iterator<Category> itemIt = dataMap.keySet().iterator();
        long[] mfIds = new long[dataMap.size()];
        int index = 0;
        while (itemIt.hasNext()) {
            Category item = itemIt.next();
            if (item != null) {
                mfIds[index ++] = StrUtil.stringToLong(item.catId, 0);
            }
        }
        return mfIds;
    }

    public static List<TaskInternal> getTaskList(Map<Category, List<TaskInternal>> dataMap) {
        Iterator<List<TaskInternal>> valIt = dataMap.values().iterator();
        // Concatenates every category's tasks in the map's iteration order, skipping null lists.
        List<TaskInternal> taskList = new ArrayList<>();
        while (valIt.hasNext()) {
            List<TaskInternal> tmpList = valIt.next();
            if (tmpList != null) {
                taskList.addAll(tmpList);
            }
        }
        return taskList;
    }

    public static List<TaskInternal> getTaskList(List<TaskAction> dataMap) {
        List<TaskInternal> taskList = new ArrayList<>();
        // TaskAction elements are added as TaskInternal, so the result holds the same objects.
        taskList.addAll(dataMap);

        return taskList;
    }

    /**
     * 数据转换：内部格式->UI格式
     * @param dataMap
     * @param mfIdMap
     * @param taskIdMap
     * @return
     */
    public static Map<Category, List<Task>> convertToUIResult(Map<Category, List<TaskInternal>> dataMap,
                                                             Map<Long, String> mfIdMap,
                                                             Map<Long, String> taskIdMap) {
        // Changes the inputs in place: each category's catId and each task's mfId and uid are
        // rewritten, and the returned lists hold the same task objects.
        Map<Category, List<Task>> uiResult = new HashMap<>(dataMap.size());

        Iterator<Category> itemIt = dataMap.keySet().iterator();
        while (itemIt.hasNext()) {
            Category category = itemIt.next();
            if (category == null) {
                continue;
            }

            List<TaskInternal> iTaskList = dataMap.get(category);
            // The category id is read as an internal list id. When mfIdMap has a cloud uid for it,
            // the category id is replaced; otherwise the internal id string stays.
            String mfUid = mfIdMap.get(StrUtil.stringToLong(category.catId, 0));
            if (!TextUtils.isEmpty(mfUid)) {
                category.catId = mfUid;
            }

            List<Task> uiTaskList = new ArrayList<>(iTaskList.size());
            for (TaskInternal iTask : iTaskList) {
                // Tasks take the category's id after that replacement, so they carry the same list
                // id the header shows.
                iTask.mfId = category.catId;

                // A task without a cloud uid falls back to its internal id as text; for example,
                // internalId 42 becomes uid "42".
                String taskUid = taskIdMap.get(iTask.internalId);
                if (TextUtils.isEmpty(taskUid)) {
                    taskUid = String.valueOf(iTask.internalId);
                }

                iTask.uid = taskUid;
                uiTaskList.add(iTask);
            }

            uiResult.put(category, uiTaskList);
        }

        return uiResult;
    }

    /**
     * 将taskUid转换为内部taskId
     * @param taskUid 任务uid
     * @return 大于0表示taskId，否则参数非法
     */
    public static long getInternalTaskId(String taskUid) {
        // 若为内部id则直接作为taskId，否则为云端uid，需查询数据库转换为内部id
        long taskId;
        // An internal id string is parsed directly and gives 0 if it is not a number. Any other
        // string is looked up in the task table and yields -1 when the query fails, so callers
        // treat 0 or less as invalid.
        if (SyncUtil.isInternalId(taskUid)) {
            taskId = StrUtil.stringToLong(taskUid, 0);
        } else {
            ReturnData<Long> rtData = DBManager.instance().getTaskDAO().queryInternalIdByUid(taskUid);
            if (rtData.isOK()) {
                taskId = rtData.getData();
            } else {
                taskId = -1;
                LogUtil.w(TAG, "query internal taskid for uid[%s] failed, errCode: %d", taskUid, rtData.getCode());
            }
        }

        return taskId;
    }

    public static Map<Category, List<TaskInternal>> parseMfTaskList(JSONArray data, boolean isRightBtnClickable) throws JSONException, IOException {
        int len = data.length();
        long eMfId;
        String eMfName;
        JSONArray eTaskListData;

        Map<Category, List<TaskInternal>> resultData = new HashMap<>(len);
        for (int i = 0; i < len; i++) {
            JSONObject dataElement = data.getJSONObject(i);
            // Each element must carry mf_id, mf_name and task_list. Otherwise getLong, getString
            // or getJSONArray throws a JSONException out of this method.
            eMfId = dataElement.getLong("mf_id");
            eMfName = dataElement.getString("mf_name");
            eTaskListData = dataElement.getJSONArray("task_list");

            ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
            JavaType type = mapper.getTypeFactory().constructParametricType(List.class, TaskInternal.class);
            // Jackson binds the task array to List<TaskInternal>, and a malformed array throws
            // IOException.
            List<TaskInternal> taskList = mapper.readValue(!(eTaskListData instanceof JSONArray) ? eTaskListData.toString() :
                    NBSJSONArrayInstrumentation.toString((JSONArray) eTaskListData), type);

            // A list with no tasks gets no category, so empty lists never appear in the result.
            if (taskList.isEmpty()) {
                LogUtil.w(TAG, "invalid tasklist empty of mf_id = %d", eMfId);
                continue;
            }

            // The list id serves as both the category id and its ordering value.
            Category category = new Category(String.valueOf(eMfId), eMfName, Category.CATEGORY_TYPE_MANIFEST, eMfId, isRightBtnClickable);
            resultData.put(category, taskList);
        }

        return resultData;
    }

    public static List<Object> convertMapToDataList(Map<Category, List<Task>> dataMap) {
        // Keys are sorted by Category's natural ordering, so headers come out in that order rather
        // than in HashMap iteration order.
        List<Category> keyList = new ArrayList<>(dataMap.keySet());
        Collections.sort(keyList);

        List<Object> result = new ArrayList<>();
        for (Category category : keyList) {
            List<Task> subList = dataMap.get(category);
            // Categories without tasks are dropped. For {A: [t1, t2], B: []} the result is [A, t1,
            // t2], with no header for B.
            if (subList == null || subList.size() <= 0) {
                LogUtil.i(TAG, "invalid task list empty for category: %s", category);
                continue;
            }

            result.add(category);
            result.addAll(subList);
        }

        return result;
    }

    /**
     * 将数据列表转换为以内部id为key的Map
     * @param dataList
     * @return
     */
    public static Map<Long, TaskInternal> convertTaskListToMap(List<TaskInternal> dataList) {
        Map<Long, TaskInternal> result = new HashMap<>(dataList.size());
        for (TaskInternal data : dataList) {
            // Entries are keyed by getDataId. If two entries share an id, the later one replaces
            // the earlier.
            result.put(data.getDataId(), data);
        }

        return result;
    }

    public static long parseExecutorFromJson(String taskJson) {
        long executor;

        ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
        try {
            // Only executorId is kept from the parsed task. On a parse error the method logs and
            // returns 0.
            TaskInternal taskData = mapper.readValue(taskJson, TaskInternal.class);

            executor = taskData.executorId;
        } catch (IOException e) {
            LogUtil.e(TAG, "parseExecutorFromJson->exception:%s, taskJson: %s", e.getMessage(), taskJson);
            executor = 0;
        }

        return executor;
    }

    /**
     * 设置任务进度（根据屏幕分辨率进行缩放）
     * @param context
     * @param progressView
     * @param completePercent
     * @param unreadCount
     */
    public static void setTaskProgress(Context context, View progressView, int completePercent, int unreadCount) {
        // 800 is the reference width used when no Activity is available to measure the screen.
        int refWidth = 800;
        if (completePercent > 0) {
            if (context instanceof Activity) {
                refWidth = DeviceUtil.getScreenWidth((Activity)context);
            }
            ViewGroup.LayoutParams param = progressView.getLayoutParams();
            // The width scales linearly in integer arithmetic. For example, a 1080-wide screen at
            // 45 percent gives 1080 * 45 / 100 = 486.
            param.width = refWidth * completePercent / 100;
            progressView.setLayoutParams(param);
        } else {
            // A percent of 0 or less collapses the bar to width 0.
            ViewGroup.LayoutParams param = progressView.getLayoutParams();
            param.width = 0;
            progressView.setLayoutParams(param);
        }
    }

    public static List<TaskInternal> getTaskListFromTaskNotifyList(List<TaskNotifyInternal> taskNotifyList) {
        List<TaskInternal> taskList;
        // A null or empty input returns a new empty list. Entries whose task is null are skipped,
        // so the result can be shorter than the input.
        if (TxtUtil.isEmpty(taskNotifyList)) {
            LogUtil.w(TAG, "invalid param of taskNotifyList empty");
            taskList = new ArrayList<>(0);
        } else {
            taskList = new ArrayList<>(taskNotifyList.size());
            for (TaskNotifyInternal taskNotify : taskNotifyList) {
                if (taskNotify.task == null) {
                    LogUtil.w(TAG, "unexpected taskNotify.task empty: %s", taskNotify);
                    continue;
                }

                taskList.add(taskNotify.task);
            }
        }

        return taskList;
    }
}
