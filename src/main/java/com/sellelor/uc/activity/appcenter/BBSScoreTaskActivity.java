/*
 * Shows a rating subtask on top of BBSBaseActivity, which supplies subTask, isRedoing, canEdit,
 * isSubmiting, instance and DataLoadTask. onCreate runs initView, initListener, initData and
 * initTaskData in that order: the rating bar's size and icon style are set first, then its fill
 * count and whether it can be clicked. executeTask decides whether the rating needs submitting. If
 * it does not, it hands the task straight to BBSTaskHelper.handleIntent; otherwise it packs the
 * rating into a JSON array and runs a DataLoadTask on the common thread pool. handleResult takes
 * the reply as a ReturnMessage for a task result key, updates subTask and then calls handleIntent.
 * showApproval saves the current rating so that a redo can restore it.
 */
package com.sellelor.uc.activity.appcenter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.sellelor.uc.view.RatingBarView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评分任务页面
 *
 */
@NBSInstrumented
public class BBSScoreTaskActivity extends BBSBaseActivity {
    private RatingBarView ratingBar;
    /**
     * Set in showApproval and restored by initTaskData while isRedoing; it is 0 until showApproval
     * runs.
     */
    private int redoFillCnt;//重做时的评分

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbs_score_task);
        // TAG is an inherited field, set here so this page's log lines carry this class's name.
        TAG = BBSScoreTaskActivity.class.getSimpleName();
        LogUtil.i(TAG, "onCreate");

        // initView must come first because initRatingBar in initData uses ratingBar, and the bar's
        // total and icons are set before initTaskData sets its fill count.
        initView();
        initListener();
        initData();
        initTaskData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void initView() {
        super.initView();
        ratingBar = (RatingBarView) findViewById(R.id.rating_bar);
    }

    @Override
    protected void initData() {
        super.initData();
        initRatingBar();
    }

    @Override
    protected void initTaskData() {
        // A redo restores the saved rating and is always clickable; otherwise the stored
        // subTask.value is shown, and the bar can be changed only when canEdit is true.
        if (isRedoing) {
            ratingBar.setFillCount(redoFillCnt);//还原选择的评分
            ratingBar.setClickable(true);
        } else {
            ratingBar.setFillCount(subTask.value);
            if (canEdit) {
                ratingBar.setClickable(true);
            } else {
                ratingBar.setClickable(false);
            }
        }
    }

    @Override
    protected void showApproval() {
        //记录重做时的评分
        redoFillCnt = ratingBar.getFillCount();
        super.showApproval();
    }

    private void initRatingBar() {
        // maxScore sets how many icons the bar shows.
        ratingBar.setTotalCount(subTask.maxScore);
        int emptyStarId;
        int fillStarId;
        // Styles 1, 2 and 3 use the star, heart and gold drawables; any other value falls back to
        // stars, the same as style 1.
        switch (subTask.iconStyle) {
            case 1:
                emptyStarId = R.drawable.bbs_score_star_off;
                fillStarId = R.drawable.bbs_score_star_on;
                break;
            case 2:
                emptyStarId = R.drawable.bbs_score_heart_off;
                fillStarId = R.drawable.bbs_score_heart_on;
                break;
            case 3:
                emptyStarId = R.drawable.bbs_score_gold_off;
                fillStarId = R.drawable.bbs_score_gold_on;
                break;
            default:
                emptyStarId = R.drawable.bbs_score_star_off;
                fillStarId = R.drawable.bbs_score_star_on;
                break;
        }
        // The filled drawable is passed first, then the empty one.
        ratingBar.setStarDrawable(getResources().getDrawable(fillStarId), getResources().getDrawable(emptyStarId));
    }

    @Override
    protected void executeTask(int taskResultKey) {
        // While a submission is in flight the call is ignored completely, and handleIntent is not
        // called either.
        if (!isSubmiting) {
            boolean canSubmit = false;
            if (isRedoing) {
                // On a redo any non-zero rating is submitted. Otherwise a submit happens only when
                // the bar is editable and the rating has changed: with value 3, a rating of 3
                // skips the submit, while a rating of 0 submits a delete.
                if (ratingBar.getFillCount() != 0) {//重做时，评分必须大于0
                    canSubmit = true;
                }
            } else {
                if (canEdit && ratingBar.getFillCount() != subTask.value) {
                    canSubmit = true;
                }
            }

            if (!canSubmit) {//无需提交时，直接处理意图
                BBSTaskHelper.getInstance().handleIntent(instance, taskResultKey, subTask);
                return;
            }

            new DataLoadTask(taskResultKey).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, packParam());
        }
    }

    @NonNull
    private JSONArray packParam() {
        JSONArray array = new JSONArray();
        JSONObject obj = new JSONObject();
        try {
            //已有作答时给出附件ID
            if (!TextUtils.isEmpty(subTask.attachId)) {
                obj.put("id", subTask.attachId);
            }

            // With attachId "a1", a rating of 0 packs {"id":"a1","action":"delete"} and a rating
            // of 3 packs {"id":"a1","value":3}.
            if (ratingBar.getFillCount() == 0) {//评分为0时，删除作答
                obj.put("action", "delete");
            } else {
                obj.put("value", ratingBar.getFillCount());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The object is added even when a put threw, so a partly filled object can still be sent.
        array.put(obj);
        return array;
    }

    @Override
    protected void handleResult(ReturnMessage rm, int taskResultKey) {
        if (rm.isSuccessFul()) {
            BBSTaskHelper.getInstance().notifyRefreshWebView();

            JSONObject obj = (JSONObject) rm.body;
            LogUtil.i(TAG, "handleResult-> success, json = ", obj instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(obj) : obj.toString());
            JSONArray jsonArray = obj.optJSONArray("data");
            // The answer is cleared first and each element then overwrites it, so the last element
            // wins; an empty array leaves attachId "" and value 0, and a missing "data" array
            // leaves subTask unchanged.
            if (jsonArray != null) {
                subTask.attachId = "";
                subTask.value = 0;
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject attach = jsonArray.optJSONObject(i);
                    subTask.attachId = attach.optString("id");
                    subTask.value = attach.optInt("value");
                }
            }

            //处理意图
            BBSTaskHelper.getInstance().handleIntent(instance, taskResultKey, subTask);
            LogUtil.i(TAG, "handleResult -> submit task success");
        } else {
            LogUtil.e(TAG, "handleResult->dataLoad failure, invalid resultCode= %d", rm.errorCode);
            ErrorHandler.handleBBSTaskErrorCode(instance, rm.errorCode, null);
            // A failure closes the page only for result key 0; for any other key the page stays
            // open after the error is handled.
            if (taskResultKey == 0) {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        // The start is reported to the agent before the base class's onStart runs, and the end
        // marker is reported after it.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

    public NBSTraceUnit _nbs_trace;
}
