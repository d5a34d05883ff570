/*
 * Keeps one shared set of BBS task data for the app and the logic the sub-task screens need around
 * it. setDataSet parses the server's task JSON into an ordered list of BBSSubTask, merges each
 * sub-task's reply and audit data into it, and sets the redo, expiry and per-item modify flags.
 * The sub-task activities then read that list: initBottomBar labels the previous, next and redo
 * buttons, and handleIntent moves to the neighbouring item by opening the activity for its type.
 * setAuditResult draws the audit block, and the parse and pack helpers turn reply JSON into image,
 * geo and video objects and back. Navigation depends on list positions, so setDataSet must run
 * before the screens use the list, and the JS bridge must be set before progress events can reach
 * the web page.
 */
package com.sellelor.uc.biz.appcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.appcenter.BBSAudioTaskActivity;
import com.sellelor.uc.activity.appcenter.BBSChooseTaskActivity;
import com.sellelor.uc.activity.appcenter.BBSFileTaskActivity;
import com.sellelor.uc.activity.appcenter.BBSGeoTaskActivity;
import com.sellelor.uc.activity.appcenter.BBSImgTaskActivity;
import com.sellelor.uc.activity.appcenter.BBSLongTxtTaskActivity;
import com.sellelor.uc.activity.appcenter.BBSScoreTaskActivity;
import com.sellelor.uc.activity.appcenter.BBSTxtTaskActivity;
import com.sellelor.uc.activity.appcenter.BBSVideoTaskActivity;
import com.sellelor.uc.activity.common.BeeJSApi;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class BBSTaskHelper {
    public static final String TAG = BBSTaskHelper.class.getSimpleName();
    /**
     * handleIntent treats a resId of 0 as "back": it finishes the current activity and does not
     * open another item.
     */
    public static final int BACK_ID = 0; // 后退id
    /**
     * Used as the overall reply status when reply_info or its status is missing. getTaskStatus
     * also checks a status of -1 for expiry.
     */
    public static final int INVALID_ID = -1; // 非法id

    /**
     * Stays null until setJsApi is called, and updateProgress does nothing while it is null.
     */
    private BeeJSApi jsApi; // js桥梁
    /**
     * setDataSet clears and refills this list in the order of the server's sub_task_list array.
     * That order decides which item is previous and next, and getDataSet hands out this same list
     * object.
     */
    private List<BBSSubTask> list = new ArrayList<BBSSubTask>(); // 作业数据列表
    /**
     * Only stored and returned here; nothing else in this class reads it.
     */
    private boolean isPreview; // 是否为预览作业
    /**
     * Starts true and is overwritten from is_redo on each setDataSet call with non-null data. It
     * decides whether failed or unanswered items stay editable and whether the redo button is
     * shown.
     */
    private boolean canRedo = true; // 作业是否允许重做
    /**
     * Set only by setExpired or by the end_time check in setDataSet.
     */
    private boolean isExpired; // 作业是否过期
    /**
     * There is a single listener slot, so registering a second listener replaces the first.
     */
    private OnRefreshWebViewListener onRefreshListener;

    /**
     * 私有构造方法
     */
    private BBSTaskHelper() {}

    /**
     * 类的初始化方式
     */
    private static class InstanceHolder {
        /**
         * The JVM creates this instance once, when InstanceHolder is first loaded on the first
         * getInstance call, so every caller shares the same list and flags.
         */
        private static BBSTaskHelper instance = new BBSTaskHelper();
    }

    /**
     * 获取类的实例
     */
    public static BBSTaskHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 获取是否为预览状态
     */
    public boolean isPreview() {
        return isPreview;
    }

    /**
     * 设置是否为预览状态
     */
    public void setPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }

    /**
     * 获取作业是否可重做
     */
    public boolean isCanRedo() {
        return canRedo;
    }

    /**
     * 设置作业是否可重做
     */
    public void setCanRedo(boolean canRedo) {
        this.canRedo = canRedo;
    }

    /**
     * 判断作业是否过期
     */
    public boolean isExpired() {
        return isExpired;
    }

    /**
     * 设置作业为过期状态
     */
    public void setExpired(boolean isExpired) {
        this.isExpired = isExpired;
    }

    /**
     * 获取列表数据
     */
    public List<BBSSubTask> getDataSet() {
        // Returns the internal list itself rather than a copy, so a later setDataSet call also
        // changes what earlier callers are holding.
        return list;
    }

    /**
     * 设置列表数据
     */
    public void setDataSet(JSONObject data) {
        // The list is cleared before the null check. Null data therefore leaves an empty list,
        // while canRedo and isExpired keep their previous values.
        list.clear();
        if (null != data) {
            try {
                // bbs_id is read as an int and widened to long, then copied into every sub-task
                // built below.
                long taskId = data.optInt("bbs_id");
                // A missing is_redo reads as 0, which means redo is not allowed.
                canRedo = data.optInt("is_redo") != 0 ? true : false;
                // The flag is reset here so that an expiry from a previous task does not carry
                // over into this one.
                isExpired = false;
                boolean allowExpired = (data.optInt("allow_expired") != 0 ? true : false); // 是否允许过期
                // The expiry check runs only when allow_expired is 0 or missing.
                if (!allowExpired) {
                    long endTiem = data.optLong("end_time");
                    // end_time is compared directly with System.currentTimeMillis(), so it is
                    // treated as epoch milliseconds. For example, end_time 1000 is long past and
                    // marks the task expired, while an end_time of 0 or a missing one never does.
                    if (System.currentTimeMillis() > endTiem && endTiem > 0) {
                        isExpired = true;
                    }
                }
                JSONArray subListArray = data.optJSONArray("sub_task_list");
                if (null != subListArray) {
                    for (int i = 0; i < subListArray.length(); i++) {
                        // A JSONException from here or later in the try block jumps to the catch
                        // below. The list then keeps only the sub-tasks added so far, and no reply
                        // data is merged.
                        JSONObject object = (JSONObject) subListArray.get(i);
                        BBSSubTask subTask = new BBSSubTask();
                        subTask.taskId = taskId;
                        subTask.id = object.optInt("id");
                        subTask.title = object.optString("title");
                        subTask.description = object.optString("description");
                        subTask.isRequired = object.optInt("is_required") != 0 ? true : false;
                        subTask.isAudit = object.optInt("is_audit") != 0 ? true : false;
                        subTask.type = object.optString("type");
                        JSONObject restriction = object.optJSONObject("restriction");
                        // Without a restriction object, the restriction fields keep whatever
                        // values BBSSubTask starts with.
                        if (null != restriction) {
                            subTask.maxSize = restriction.optInt("max_size");
                            subTask.imgNum = restriction.optInt("image_num");
                            subTask.isDesc = restriction.optInt("require_description") != 0 ? true : false;
                            subTask.maxScore = restriction.optInt("max_score");
                            subTask.iconStyle = restriction.optInt("icon_style");
                            subTask.options = restriction.optJSONArray("options");
                            subTask.textType = restriction.optInt("text_type");
                            subTask.unit = restriction.optString("unit");
                            subTask.maxFileNum = restriction.optInt("max_file_num");
                        }
                        list.add(subTask);
                    }
                }
                JSONObject replyObject = data.optJSONObject("reply_info");
                // This stays -1 when there is no reply_info or when it has no status. The
                // unanswered-item rules further down depend on this value.
                int taskStatus = null != replyObject ? replyObject.optInt("status", INVALID_ID) : INVALID_ID; // 回复状态
                if (null != replyObject) {
                    JSONObject subReplyList = replyObject.optJSONObject("sub_reply_list");
                    if (null != subReplyList) {
                        // Replies are keyed by the sub-task id as a string. For example, a
                        // sub-task with id 12 looks up key "12" in sub_reply_list.
                        for (BBSSubTask subTask : list) {
                            if (subReplyList.has(String.valueOf(subTask.id))) {
                                JSONObject subReplyObject = subReplyList.optJSONObject(String.valueOf(subTask.id));
                                if (null != subReplyObject) {
                                    subTask.status = subReplyObject.optInt("status");
                                    // A failed item (status 2) is locked when redo is not allowed.
                                    // In every other case canModify keeps its starting value.
                                    if (subTask.status == 2 && !canRedo) {
                                        subTask.canModify = false;
                                    }
                                    // 审核信息
                                    subTask.auditAt = subReplyObject.optLong("audit_at");
                                    subTask.replyId = subReplyObject.optLong("reply_id");
                                    subTask.subTaskReplyId = subReplyObject.optLong("id");
                                    subTask.auditOpinion = subReplyObject.optString("audit_opinion");
                                    subTask.auditUserId = subReplyObject.optInt("audit_user_id");
                                    // The returned name is not used here. setAuditResult later
                                    // reads the name again with getName(auditUserId, true).
                                    ContacterMgr.getInstance().getName(subTask.auditUserId, false);
                                    JSONArray dataArray = subReplyObject.optJSONArray("data");
                                    if (null != dataArray) {
                                        for (int j = 0; j < dataArray.length(); j++) {
                                            JSONObject subReplyData = dataArray.optJSONObject(j);
                                            // Image, file, radio and checkbox data are added to
                                            // lists, so every entry is kept. Text, audio, score,
                                            // video and geo overwrite single fields, so when
                                            // several data entries arrive the last one wins.
                                            if ("image".equals(subTask.type)) {
                                                BBSImage bbsImage = new BBSImage();
                                                bbsImage.uid = subReplyData.optString("id");
                                                bbsImage.fileUrl = subReplyData.optString("src");
                                                bbsImage.fileDesc = subReplyData.optString("description");
                                                bbsImage.createTime = subReplyData.optLong("shoot_time");
                                                // When status is missing the image gets 9.
                                                // packBBSImgDataParams uses this status to decide
                                                // whether an image is uploaded.
                                                bbsImage.status = subReplyData.optInt("status", 9);

                                                // 位置信息
                                                JSONObject locationObject = subReplyData.optJSONObject("location");
                                                if (null != locationObject) {
                                                    bbsImage.latitude = locationObject.optDouble("latitude");
                                                    bbsImage.longitude = locationObject.optDouble("longitude");
                                                }
                                                bbsImage.address = subReplyData.optString("address"); // 地理位置

                                                // 注释信息
                                                bbsImage.auditOpinion = subReplyData.optString("audit_opinion");
                                                JSONArray comments = subReplyData.optJSONArray("comments");
                                                if (null != comments) {
                                                    for (int k = 0; k < comments.length(); k++) {
                                                        JSONObject commentObject = comments.optJSONObject(k);
                                                        PostilDot postilDot = new PostilDot();
                                                        postilDot.top = commentObject.optDouble("top");
                                                        postilDot.left = commentObject.optDouble("left");
                                                        postilDot.text = commentObject.optString("text");
                                                        bbsImage.postilDots.add(postilDot);
                                                    }
                                                }
                                                // Images are appended to the existing attaches, so
                                                // each entry in the data array becomes one image.
                                                subTask.attaches.add(bbsImage);
                                            } else if ("text".equals(subTask.type) || "longtext".equals(subTask.type)) {
                                                subTask.attachId = subReplyData.optString("id");
                                                subTask.content = subReplyData.optString("content");
                                            } else if ("audio".equals(subTask.type)) {
                                                subTask.attachId = subReplyData.optString("id");
                                                subTask.audioUrl = subReplyData.optString("src");
                                                subTask.audioDuration = subReplyData.optInt("duration");
                                            } else if ("file".equals(subTask.type)) {
                                                DocumentInfo docInfo = new DocumentInfo();
                                                docInfo.uid = subReplyData.optString("id"); // attach id
                                                docInfo.title = subReplyData.optString("file_name");
                                                docInfo.size = subReplyData.optLong("size", 0);
                                                docInfo.detailContent = subReplyData.optString("src"); // file url
                                                // Each file entry becomes one DocumentInfo. The
                                                // download URL is stored in detailContent and the
                                                // attach id in uid.
                                                subTask.docList.add(docInfo);
                                            } else if ("radio".equals(subTask.type) || "checkbox".equals(subTask.type)) {
                                                BBSOption option = new BBSOption();
                                                option.uid = subReplyData.optString("id");
                                                option.value = subReplyData.optInt("value");
                                                option.name = subReplyData.optString("name");
                                                subTask.optionList.add(option);
                                            } else if ("video".equals(subTask.type)) {
                                                // A new BBSVideo is created for each entry, so only
                                                // the last video entry remains on the sub-task.
                                                subTask.video = new BBSVideo();
                                                subTask.video.uid = subReplyData.optString("id");
                                                subTask.video.thumb = subReplyData.optString("thumb");
                                                subTask.video.src = subReplyData.optString("src");
                                                subTask.video.duration = subReplyData.optInt("duration");
                                                subTask.video.description = subReplyData.optString("description");
                                                subTask.video.createTime = subReplyData.optLong("shoot_time");
                                                JSONObject locationObject = subReplyData.optJSONObject("location");
                                                if (null != locationObject) {
                                                    subTask.video.latitude = locationObject.optDouble("latitude");
                                                    subTask.video.longitude = locationObject.optDouble("longitude");
                                                }
                                                subTask.video.address = subReplyData.optString("address");
                                            } else if ("score".equals(subTask.type)) {
                                                subTask.attachId = subReplyData.optString("id");
                                                subTask.value = subReplyData.optInt("value");
                                            } else if ("geo".equals(subTask.type)) {
                                                // Like video, geo is replaced for each entry, so
                                                // only the last location is kept.
                                                subTask.geo = new BBSGeo();
                                                subTask.geo.uid = subReplyData.optString("id");
                                                subTask.geo.address = subReplyData.optString("address");
                                                JSONObject locationObject = subReplyData.optJSONObject("location");
                                                if (null != locationObject) {
                                                    subTask.geo.latitude = locationObject.optDouble("latitude");
                                                    subTask.geo.longitude = locationObject.optDouble("longitude");
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // The key exists but its value is not a JSON object. The item
                                    // gets no reply data, and the unanswered-item locking rules
                                    // below are not applied to it.
                                    continue;
                                }
                            } else {
                                // 未回复的作业项
                                if (!subTask.isRequired && (taskStatus > INVALID_ID && taskStatus != 2) // 作业状态非未提交且状态非重做状态，则该作业项不可修改
                                ) {
                                    subTask.canModify = false;
                                }
                                // When the overall status is 2, an optional unanswered item is
                                // locked only if redo is not allowed.
                                if (!subTask.isRequired && taskStatus == 2 && !canRedo) {
                                    subTask.canModify = false;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException ex) {
                // The parse failure is only printed. The list and flags stay as far as parsing got
                // before the error.
                ex.printStackTrace();
            }
        }
    }

    /**
     * 根据id获取指定的子作业
     *
     * @param id
     * @return 列表中对应id的子作业项，没有找到则返回null
     */
    public BBSSubTask getSubTaskByUid(long id) {
        // This is a linear search that returns the first item whose int id equals the given long.
        // It returns null when the list is empty or no item matches.
        for (BBSSubTask subTask : list) {
            if (id == subTask.id) {
                return subTask;
            }
        }
        return null;
    }

    /**
     * 获取前一个子作业
     *
     * @param subTask 当前子作业
     */
    private BBSSubTask getPreSubTask(BBSSubTask subTask) {
        // indexOf finds the item through equals. The method returns null both for the first item
        // and for an item that is not in the list.
        int position = list.indexOf(subTask);
        if (position <= 0) {
            return null;
        }
        return list.get(position - 1);
    }

    /**
     * 获取下一个子作业
     */
    private BBSSubTask getNextSubTask(BBSSubTask subTask) {
        // Returns null for the last item or for an item that is not in the list, and handleIntent
        // then closes the screen.
        int position = list.indexOf(subTask);
        if (position < 0 || position == list.size() - 1) {
            return null;
        }
        return list.get(position + 1);
    }

    /**
     * 作业项底部栏初始化
     */
    public void initBottomBar(Button preButton, Button nextButton, Button redoButton, BBSSubTask subTask) {
        // Does nothing when the sub-task is not in the list. It only hides or relabels buttons and
        // never makes them visible again, so the layout's starting visibility is the default
        // state.
        int position = list.indexOf(subTask);
        if (position >= 0) {
            // The redo button appears only for a not-passed item when redo is allowed. Image items
            // hide it again right away, and a type not listed here keeps the button visible with
            // its current text.
            if (subTask.isNotPassed() && isCanRedo()) {
                redoButton.setVisibility(View.VISIBLE);
                if ("text".equals(subTask.type)) {
                    redoButton.setText(R.string.bbs_txt_task_redo_tip);
                } else if ("image".equals(subTask.type)) {
                    redoButton.setVisibility(View.GONE);
                } else if ("audio".equals(subTask.type)) {
                    redoButton.setText(R.string.bbs_audio_task_redo_tip);
                } else if ("geo".equals(subTask.type)) {
                    redoButton.setText(R.string.bbs_geo_task_redo_tip);
                } else if ("video".equals(subTask.type)) {
                    redoButton.setText(R.string.bbs_video_task_redo_tip);
                } else if ("longtext".equals(subTask.type)) {
                    redoButton.setText(R.string.bbs_txt_task_redo_tip);
                } else if ("radio".equals(subTask.type)) {
                    redoButton.setText(R.string.bbs_txt_task_redo_tip);
                } else if ("checkbox".equals(subTask.type)) {
                    redoButton.setText(R.string.bbs_txt_task_redo_tip);
                } else if ("score".equals(subTask.type)) {
                    redoButton.setText(R.string.bbs_score_task_redo_tip);
                } else if ("file".equals(subTask.type)) {
                    redoButton.setText(R.string.bbs_file_task_redo_tip);
                }
            }

            // With a single item there is no previous button and "next" reads as complete. In a
            // list of three, position 0 hides "previous" and position 2 relabels "next" to
            // complete.
            if (list.size() == 1) {
                preButton.setVisibility(View.GONE);
                nextButton.setText(R.string.common_complete_btn_title);
            } else if (position == 0) {
                preButton.setVisibility(View.GONE);
            } else if (position == list.size() - 1) {
                nextButton.setText(R.string.common_complete_btn_title);
            }
        }
    }

    /**
     * 处理子作业跳转
     *
     * @param context
     * @param resId   点击资源id
     */
    public void handleIntent(Context context, int resId, BBSSubTask subTask) {
        // resId is the id of the clicked control: the previous button, the next button, or
        // BACK_ID. Any other value is ignored.
        if (null != subTask) {
            BBSSubTask tempTask = null;
            if (resId == R.id.btn_pre) {
                tempTask = getPreSubTask(subTask);
            } else if (resId == R.id.btn_next) {
                tempTask = getNextSubTask(subTask);
            } else if (resId == BACK_ID) {
                ((Activity) context).finish();
                return;
            } else {
                return;
            }
            // When there is no neighbour in that direction, the screen just closes. This is how
            // "complete" on the last item and "previous" on the first end the walk.
            if (null == tempTask) {
                ((Activity) context).finish();
                return;
            }
            // If the neighbour's type is not one of those listed, intent stays null and the
            // current screen stays open.
            Intent intent = null;
            if ("text".equals(tempTask.type)) {
                intent = new Intent(context, BBSTxtTaskActivity.class);
            } else if ("image".equals(tempTask.type)) {
                intent = new Intent(context, BBSImgTaskActivity.class);
            } else if ("audio".equals(tempTask.type)) {
                intent = new Intent(context, BBSAudioTaskActivity.class);
            } else if ("geo".equals(tempTask.type)) {
                intent = new Intent(context, BBSGeoTaskActivity.class);
            } else if ("video".equals(tempTask.type)) {
                intent = new Intent(context, BBSVideoTaskActivity.class);
            } else if ("longtext".equals(tempTask.type)) {
                intent = new Intent(context, BBSLongTxtTaskActivity.class);
            } else if ("radio".equals(tempTask.type)) {
                intent = new Intent(context, BBSChooseTaskActivity.class);
                // Radio and checkbox items share one activity, and this flag tells it whether only
                // a single choice is allowed.
                intent.putExtra("extra_bbs_sub_task_is_radio", true);
            } else if ("checkbox".equals(tempTask.type)) {
                intent = new Intent(context, BBSChooseTaskActivity.class);
                intent.putExtra("extra_bbs_sub_task_is_radio", false);
            } else if ("score".equals(tempTask.type)) {
                intent = new Intent(context, BBSScoreTaskActivity.class);
            } else if ("file".equals(tempTask.type)) {
                intent = new Intent(context, BBSFileTaskActivity.class);
            }
            if (null != intent) {
                // Only the neighbour's id is passed, not the sub-task object.
                intent.putExtra("extra_bbs_sub_task_id", tempTask.id);
                // The current screen is finished after the next one starts, so stepping through
                // the items does not stack activities.
                context.startActivity(intent);
                ((Activity) context).finish();
            }
        }
    }

    /**
     * 配置审核状态信息
     *
     * @param view
     * @param task 子作业对象
     */
    public void setAuditResult(View view, BBSSubTask task) {
        // The view must contain all four child ids, otherwise the casts and calls below fail on
        // null.
        TextView tv_audit_result = (TextView) view.findViewById(R.id.tv_audit_result);// 审核结果
        TextView tv_auditname_tip = (TextView) view.findViewById(R.id.tv_audit_name_tip);// 审核人tip
        TextView tv_audit_name = (TextView) view.findViewById(R.id.tv_audit_name);// 审核人名字
        TextView tv_audit_comment = (TextView) view.findViewById(R.id.tv_audit_comment);// 审核意见
        // The comment line is hidden first and shown again only for an audited pass or a failure.
        tv_audit_comment.setVisibility(View.GONE);
        // Status 1 is a pass, 2 is a failure and 0 is waiting for review, as the original comments
        // say. A reply object with no status gets 0 from optInt in setDataSet, so it shows as
        // waiting.
        if (task.status == 1) { // 审核通过
            // A pass on an item that needs no audit shows a "no audit needed" label and hides both
            // the auditor tip and the auditor name.
            if (!task.isAudit) {
                view.setVisibility(View.VISIBLE);
                tv_audit_result.setBackgroundDrawable(view.getResources().getDrawable(
                        R.drawable.bbs_audit_pass_or_default));
                tv_audit_result.setText(R.string.uc_bbs_task_audit_no_need); // 不需要审核
                tv_audit_result.setTextColor(view.getContext().getResources().getColor(R.color.greyish_brown));

                tv_auditname_tip.setVisibility(View.GONE);
                tv_audit_name.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                tv_audit_result.setBackgroundDrawable(view.getResources().getDrawable(
                        R.drawable.bbs_audit_pass_or_default));
                tv_audit_result.setText(R.string.uc_bbs_task_audit_pass); // 审核通过
                tv_audit_result.setTextColor(view.getContext().getResources().getColor(R.color.greyish_brown));

                tv_audit_comment.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(task.auditOpinion)) {
                    setAuditComment(tv_audit_comment, tv_audit_comment.getContext().getString(
                            R.string.uc_bbs_no_audit_opinion)); // 审核意见
                } else {
                    setAuditComment(tv_audit_comment, task.auditOpinion);
                }

                // This branch sets the auditor's name but never makes the name views visible, so
                // they keep whatever visibility they already had.
                tv_audit_name.setText(ContacterMgr.getInstance().getName(task.auditUserId, true));
            }
        } else if (task.status == 2) {
            view.setVisibility(View.VISIBLE);
            tv_audit_result.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.bbs_audit_not_passed));
            tv_audit_result.setText(R.string.uc_bbs_task_audit_fail); // 未通过
            tv_audit_result.setTextColor(view.getContext().getResources().getColor(R.color.tomato));

            tv_audit_comment.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(task.auditOpinion)) {
                setAuditComment(tv_audit_comment, tv_audit_comment.getContext()
                        .getString(R.string.uc_bbs_no_audit_opinion)); // 审核意见
            } else {
                setAuditComment(tv_audit_comment, task.auditOpinion);
            }
            // The failure branch also sets the name without changing its visibility.
            tv_audit_name.setText(ContacterMgr.getInstance().getName(task.auditUserId, true));
        } else if (task.status == 0) {
            view.setVisibility(View.VISIBLE);
            tv_audit_result.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.bbs_audit_to_review));
            tv_audit_result.setText(R.string.uc_bbs_task_audit_wait); // 待审核
            tv_audit_result.setTextColor(view.getContext().getResources().getColor(R.color.base_text_color_blue));

            tv_auditname_tip.setVisibility(View.GONE);
            tv_audit_name.setVisibility(View.GONE);
        } else {
            // Any other status, such as 9, hides the whole audit block.
            view.setVisibility(View.GONE);
        }
    }

    /**
     * 设置审核意见字符串
     */
    private void setAuditComment(TextView tv_audit_comment, String str) {
        // The fixed prefix and the opinion are joined into one string, and only the prefix is
        // shown in grey. For example, a 5-character prefix gets a span over characters 0 to 5, and
        // the opinion keeps the view's own colour.
        String prefix = tv_audit_comment.getContext().getString(R.string.uc_bbs_task_audit_opinion);
        String content = prefix + str;
        SpannableStringBuilder spannable = new SpannableStringBuilder(content);
        spannable.clearSpans();
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#888888")), 0, prefix.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tv_audit_comment.setText(spannable);
    }

    /**
     * json 转换成BBSImage集合
     */
    public List<BBSImage> parseBBSAttachListResp(JSONObject data) throws JSONException {
        // This is a local list, separate from the singleton's field. Images are mapped the same
        // way as in setDataSet's image branch.
        List<BBSImage> list = new ArrayList<BBSImage>();
        // getJSONArray throws when "data" is missing or is not an array. Unlike setDataSet, the
        // exception goes to the caller.
        JSONArray dataArray = data.getJSONArray("data");
        if (null != dataArray) {
            for (int j = 0; j < dataArray.length(); j++) {
                JSONObject subReplyData = dataArray.optJSONObject(j);
                BBSImage bbsImage = new BBSImage();
                bbsImage.uid = subReplyData.optString("id");
                bbsImage.fileUrl = subReplyData.optString("src");
                bbsImage.fileDesc = subReplyData.optString("description");
                bbsImage.createTime = subReplyData.optLong("shoot_time");
                bbsImage.status = subReplyData.optInt("status", 9);

                // 位置信息
                JSONObject locationObject = subReplyData.optJSONObject("location");
                if (null != locationObject) {
                    bbsImage.latitude = locationObject.optDouble("latitude");
                    bbsImage.longitude = locationObject.optDouble("longitude");
                }
                bbsImage.address = subReplyData.optString("address"); // 地理位置

                // 注释信息
                bbsImage.auditOpinion = subReplyData.optString("audit_opinion");
                JSONArray comments = subReplyData.optJSONArray("comments");
                if (null != comments) {
                    for (int k = 0; k < comments.length(); k++) {
                        JSONObject commentObject = comments.optJSONObject(k);
                        PostilDot postilDot = new PostilDot();
                        postilDot.top = commentObject.optDouble("top");
                        postilDot.left = commentObject.optDouble("left");
                        postilDot.text = commentObject.optString("text");
                        bbsImage.postilDots.add(postilDot);
                    }
                }
                list.add(bbsImage);
            }
        }
        return list;
    }

    /**
     * 获取地理位置响应数据
     */
    public static BBSGeo parseGeoResp(JSONObject data) {
        // Only the first data entry is read. Missing or empty data returns a BBSGeo that still has
        // its starting field values.
        BBSGeo geo = new BBSGeo();
        JSONArray dataArray = data.optJSONArray("data");
        if (null != dataArray) {
            if (dataArray.length() > 0) {
                JSONObject subReplyData = dataArray.optJSONObject(0);
                // 位置信息
                geo.uid = subReplyData.optString("id");
                geo.address = subReplyData.optString("address");
                JSONObject locationObject = subReplyData.optJSONObject("location");
                if (null != locationObject) {
                    geo.latitude = locationObject.optDouble("latitude");
                    geo.longitude = locationObject.optDouble("longitude");
                }
            }
        }
        return geo;
    }

    /**
     * 获取视频响应数据
     */
    public static BBSVideo parseVideoResp(JSONObject data) {
        // Like parseGeoResp, only the first entry is read, and an empty response still returns a
        // non-null BBSVideo.
        BBSVideo v = new BBSVideo();
        JSONArray dataArray = data.optJSONArray("data");
        if (null != dataArray) {
            if (dataArray.length() > 0) {
                JSONObject subReplyData = dataArray.optJSONObject(0);
                v.uid = subReplyData.optString("id");
                v.thumb = subReplyData.optString("thumb");
                v.src = subReplyData.optString("src");
                v.duration = subReplyData.optInt("duration");
                v.description = subReplyData.optString("description");

                v.createTime = subReplyData.optLong("shoot_time");
                JSONObject locationObject = subReplyData.optJSONObject("location");
                if (null != locationObject) {
                    v.latitude = locationObject.optDouble("latitude");
                    v.longitude = locationObject.optDouble("longitude");
                }
                v.address = subReplyData.optString("address");
            }
        }
        return v;
    }

    /**
     * 图片列表转换成json数组
     */
    public JSONArray packBBSImgDataParams(List<BBSImage> attaches) {
        // Builds the upload array from a copy of the image's fields.
        JSONArray array = new JSONArray();
        JSONObject obj;
        for (BBSImage item : attaches) {
            // 状态为1，或状态为2且无fileUrl2的项不上传
            if (item.status == 1 || (item.status == 2 && TextUtils.isEmpty(item.fileUrl2))) {
                continue;
            }
            obj = new JSONObject();
            try {
                obj.put("id", item.uid);
                // A non-empty fileUrl2 is sent in place of fileUrl.
                obj.put("src", TextUtils.isEmpty(item.fileUrl2) ? item.fileUrl : item.fileUrl2);
                obj.put("description", item.fileDesc);
                obj.put("shoot_time", item.createTime);
                obj.put("address", item.address);
                obj.put("action", item.action);

                // A new random name is made on every call, so packing the same image twice gives
                // two different file_name values.
                obj.put("file_name", UniqueKeyUtil.generateRandomUUID() + ".jpg");

                // location
                JSONObject locationObject = new JSONObject();
                // The location is always written, even when the coordinates are still their
                // starting values.
                locationObject.put("latitude", item.latitude);
                locationObject.put("longitude", item.longitude);
                obj.put("location", locationObject);
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * 获取作业状态
     */
    public int getTaskStatus(BBSInfo info) {
        // The result is 9 when customizedData is empty, cannot be parsed, or has no status. For
        // example, status -1 with a past, non-zero end_time and allow_expired 0 becomes 3.
        int taskStatus = 9;
        if (TextUtils.isEmpty(info.customizedData)) {
            return taskStatus;
        }
        try {
            // Parsing goes through the NBS instrumentation wrapper, which throws JSONException on
            // invalid text and lands in the catch below.
            JSONObject obj = NBSJSONObjectInstrumentation.init(info.customizedData);
            taskStatus = obj.optInt("status", 9); // 回复状态
            // Only a status of -1 with allow_expired 0 is checked for expiry. optLong gives 0 when
            // end_time is absent, and a zero or absent end_time never marks the task expired.
            if (taskStatus == INVALID_ID && obj.optInt("allow_expired") == 0) {
                long endTiem = obj.optLong("end_time");
                if (System.currentTimeMillis() > endTiem && endTiem > 0) { // 已过期
                    taskStatus = 3;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return taskStatus;
    }

    /**
     * Packs one location into a one-element array. The id is left out when uid is empty, and the
     * address and location are always written.
     */
    public static JSONArray packGeoParam(BBSGeo geo) {
        JSONArray array = new JSONArray();
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            if (null != geo) {
                if (!TextUtils.isEmpty(geo.uid)) {
                    obj.put("id", geo.uid);
                }
            }
            obj.put("address", geo.address);

            // location
            JSONObject locationObject = new JSONObject();
            locationObject.put("latitude", geo.latitude);
            locationObject.put("longitude", geo.longitude);
            obj.put("location", locationObject);
            array.put(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Replaces any listener that was registered before.
     */
    public void registerRefreshListener(OnRefreshWebViewListener listener) {
        onRefreshListener = listener;
    }

    public void unRegisterRefreshListener() {
        onRefreshListener = null;
    }

    /**
     * Does nothing when no listener is registered.
     */
    public void notifyRefreshWebView() {
        if (null != onRefreshListener) {
            onRefreshListener.onRefresh();
        }
    }

    public static interface OnRefreshWebViewListener {
        void onRefresh();
    }

    public void setJsApi(BeeJSApi jsApi) {
        this.jsApi = jsApi;
    }

    /**
     * The progress is sent to the web page as a JSON event string through the JS bridge.
     */
    public void updateProgress(long subTaskId, int percent, int result) {
        if (null == jsApi) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("subTaskId", subTaskId);
            data.put("progress", percent);
            // result is added only for result 1, or for result 0 once percent reaches 100. For
            // example, percent 50 with result 0 sends only subTaskId and progress, while percent
            // 100 with result 0 also sends result 0.
            if (result == 1 || (result == 0 && percent >= 100)) {
                data.put("result", result);
            }
            jsApi.fireEvent("onSubTaskProgressUpdated", data.toString());
            LogUtil.d(TAG, "updateProgress -> data: %s", data.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
            // If building the JSON fails, the error is logged with the raw arguments and no event
            // is fired.
            LogUtil.e(TAG, "updateProgress -> error: subTaskId = %d, percent = %d ,result = %d", subTaskId, percent,
                    result);
        }
    }
}
