/*
 * Shows a sub-task's options as a column of check boxes, lets the user pick one (radio mode) or
 * several, and submits a changed pick. onCreate must run initView, initData, then initTaskData,
 * because building the boxes needs the layout, the mode flag and the redo list. Each box's view id
 * is its option value, so the ids of the checked boxes are the current selection. oldList holds
 * the starting selection and redoList the one saved by showApproval for a redo. executeTask
 * compares the current selection with oldList and packs update and delete entries for
 * DataLoadTask, and handleResult rebuilds the sub-task's option records from the reply.
 */
package com.sellelor.uc.activity.appcenter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.appcenter.BBSOption;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择模板任务
 * 单选任务
 * 多选任务
 */
@NBSInstrumented
public class BBSChooseTaskActivity extends BBSBaseActivity {
    public NBSTraceUnit _nbs_trace;
    private LinearLayout llSelect;
    /**
     * True when the boxes act as single choice; set from the intent in initData, false (multi
     * choice) when the extra is absent.
     */
    private boolean isRadio;
    private RadioGroup radioGroup;
    /**
     * Option values checked when the boxes were last built; packParam compares the current
     * selection against it to decide whether anything changed.
     */
    private List<Integer> oldList;
    /**
     * Selection captured in showApproval, used as the starting selection when initTaskData runs
     * while redoing.
     */
    private List<Integer> redoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pairs with activityCreateEndIns at the end of onCreate so the whole setup is traced.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbs_choose_task);
        TAG = BBSChooseTaskActivity.class.getSimpleName();

        LogUtil.i(TAG, "onCreate");

        // Order matters: genCheckBoxs (via initTaskData) needs llSelect from initView and isRadio
        // and redoList from initData.
        initView();
        initListener();
        initData();
        initTaskData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void initView() {
        super.initView();
        llSelect = (LinearLayout) findViewById(R.id.ll_select);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
    }

    @Override
    protected void initData() {
        super.initData();
        redoList = new ArrayList<>();
        isRadio = getIntent().getBooleanExtra("extra_bbs_sub_task_is_radio", false);
    }

    @Override
    protected void initTaskData() {
        // The list is reused on later calls, so it is emptied rather than replaced.
        if(oldList != null){
            oldList.clear();
        }else{
            oldList = new ArrayList<>();
        }
        // A redo starts from the user's last saved pick; a first run starts from the option
        // records the sub-task already holds.
        if(isRedoing){//重做
            oldList.clear();
            oldList.addAll(redoList);
        }else{//第一次初始化
            for (BBSOption option : subTask.optionList){
                oldList.add(option.value);
            }
        }

        genCheckBoxs();
    }

    @Override
    protected void showApproval() {
        // Cleared first so only the latest selection is kept, not a union of earlier ones.
        redoList.clear();
        List<Integer> list = getFinalCheckedList();
        for (int value : list){
            redoList.add(value);
        }
        super.showApproval();
    }

    @Override
    protected void executeTask(int checkedId) {
        // Clicks are ignored while a submit is in progress.
        if (!isSubmiting) {
            // Read-only case: nothing is sent and the sub-task is passed on as it is.
            if (!isRedoing && !canEdit) {//正常执行
                BBSTaskHelper.getInstance().handleIntent(instance, checkedId, subTask);
            } else {
                JSONArray param = packParam();
                // Null means the selection is unchanged and this is not a redo, so no request is
                // made.
                if (param == null) {
                    BBSTaskHelper.getInstance().handleIntent(instance, checkedId, subTask);
                } else {
                    // The packed array is handed to the task as its argument and the task runs on
                    // the shared pool, not the UI thread.
                    new DataLoadTask(checkedId)
                            .executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, param);
                }
            }
        }
    }

    /**
     * 打包参数，选择结果未变化且不是重做时返回 null
     */
    @Nullable
    private JSONArray packParam() {
        JSONArray param = new JSONArray();
        try {
            List<Integer> valueList = getFinalCheckedList();
            // The two containsAll checks compare as sets, ignoring order and duplicates: old [1,2]
            // and now [2,1] count as unchanged, so param becomes null unless redoing.
            if(isRedoing || !valueList.containsAll(oldList) || !oldList.containsAll(valueList) ) {
                // Entries follow the order of subTask.options, not the order in which boxes were
                // clicked. Example: old records 1 (id a) and 2 (id b), now checked 2 and 3 gives
                // delete a/1, update b/2, update 3 without id.
                for (int i = 0; i < subTask.options.length(); i++) {
                    JSONObject subscribe = subTask.options.getJSONObject(i);
                    int value = subscribe.getInt("value");
                    if (valueList.contains(value)) {//该选项已经被选中
                        boolean bContain = false;
                        // One update is added per existing record with this value, so two records
                        // sharing a value give two entries.
                        for (BBSOption option : subTask.optionList) {
                            if (option.value == value) {//本次重做，本身已经选中过,仍报告选中结果
                                bContain = true;
                                JSONObject obj = new JSONObject();
                                if (!TextUtils.isEmpty(option.uid)) {
                                    obj.put("id", option.uid);
                                }
                                obj.put("value", value);
                                obj.put("action", "update");
                                param.put(obj);
                            }
                        }
                        // A newly chosen option has no record yet, so it is sent without an id.
                        if (!bContain) {//本次重做，本身1至多项未选中，选中本选项,报告选中结果
                            JSONObject obj = new JSONObject();
                            obj.put("value", value);
                            obj.put("action", "update");
                            param.put(obj);
                        }
                    } else {// 该选项没有被选中
                        // An option that is neither checked now nor held in a record produces no
                        // entry.
                        for (BBSOption option : subTask.optionList) {
                            if (option.value == value) {//本次重做，本身已选中，未选中本选项，仍报告失效
                                JSONObject obj = new JSONObject();
                                if (!TextUtils.isEmpty(option.uid)) {
                                    obj.put("id", option.uid);
                                }
                                obj.put("value", value);
                                obj.put("action", "delete");
                                param.put(obj);
                            }
                        }
                    }
                }
            }else{
                param = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;
    }

    @NonNull
    private List<Integer> getFinalCheckedList() {
        List<Integer> valueList = new ArrayList<>();
        int count = llSelect.getChildCount();
        for(int i = 0; i< count; i++){
            View view = llSelect.getChildAt(i);
            // Only CheckBox children count, in layout order; their ids are the option values set
            // in genCheckBoxs.
            if(view instanceof CheckBox && ((CheckBox) view).isChecked()){
                valueList.add(view.getId());
            }
        }
        return valueList;
    }

    @Override
    protected void handleResult(ReturnMessage rm, int checkedId) {
        if (rm.isSuccessFul()) {
            BBSTaskHelper.getInstance().notifyRefreshWebView();
            // The local records are replaced by the server's, so a later packParam uses the new
            // ids.
            subTask.optionList.clear();
            Object json = rm.body;
            LogUtil.i(TAG,"handleResult-> success, json = ",(!(json instanceof JSONObject) ? json.toString() : NBSJSONObjectInstrumentation.toString((JSONObject)json)));
            // The success body is cast to JSONObject; a missing "data" array leaves optionList
            // empty.
            JSONArray result = ((JSONObject) json).optJSONArray("data");
            if (result != null) {
                for (int i = 0; i < result.length(); i++) {
                    JSONObject subscribe = result.optJSONObject(i);
                    BBSOption option = new BBSOption();
                    option.uid = subscribe.optString("id");
                    option.value = subscribe.optInt("value");
                    option.name = subscribe.optString("name");
                    subTask.optionList.add(option);
                }
            }
            BBSTaskHelper.getInstance().handleIntent(instance, checkedId, subTask);
            LogUtil.i(TAG, "handleResult -> submit task success");
        } else {
            LogUtil.e(TAG, "handleResult -> failure, invalid resultCode= %d", rm.errorCode);
            ErrorHandler.handleBBSTaskErrorCode(instance, rm.errorCode, null);
            // Only a failed submit with checkedId 0 closes the screen; other ids leave it open.
            if (checkedId == 0) {//提交失败
                finish();
            }
        }
    }

    private void genCheckBoxs() {
        // Existing boxes are removed so a rebuild on redo replaces rather than appends.
        llSelect.removeAllViews();
        for (int i = 0; i < subTask.options.length(); i++) {
            try {
                JSONObject subscribe = (JSONObject) subTask.options.get(i);

                final CheckBox checkBox = new CheckBox(instance);
                checkBox.setTextSize(15);
                checkBox.setTextColor(getResources().getColor(R.color.base_comments_text_color));
                checkBox.setText(subscribe.getString("name"));
                checkBox.setOnCheckedChangeListener(null);

                if (isRadio) {
                    checkBox.setButtonDrawable(R.drawable.bbs_radio_selector);
                } else {
                    checkBox.setButtonDrawable(R.drawable.bbs_ckb_selector);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = DimenUtil.dp2px(10);
                params.topMargin = DimenUtil.dp2px(10);
                checkBox.setLayoutParams(params);
                llSelect.addView(checkBox);

                // Boxes can only be toggled when redoing or when canEdit is set.
                if(isRedoing || canEdit) {
                    checkBox.setClickable(true);
                }else{
                    checkBox.setClickable(false);
                }

                final int checkValue = subscribe.getInt("value");

                // The view id carries the option value; getFinalCheckedList reads it back to build
                // the selection.
                checkBox.setId(checkValue);
                // Initial state is set before the radio listener is attached, so restoring several
                // checked values does not trigger the deselection logic.
                if (oldList.contains(checkValue)) {
                    checkBox.setChecked(true);
                }else{
                    checkBox.setChecked(false);
                }
                if (isRadio) {
                    // 单选：选中一项时取消其它项
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Unchecking the other boxes fires their listeners with isChecked
                            // false, which do nothing, so there is no recursion. Unchecking the
                            // only checked box leaves none checked.
                            for(int i=0; i< llSelect.getChildCount(); i++){
                                View child = llSelect.getChildAt(i);
                                if(child instanceof CheckBox && isChecked){
                                    if(child.getId() != checkValue){
                                        ((CheckBox) child).setChecked(false);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    checkBox.setOnCheckedChangeListener(null);
                }
            } catch (JSONException e) {
                // A malformed option is skipped; the other boxes are still built.
                e.printStackTrace();
            }
        }
    }

    private void genRadioBtns() {
        radioGroup.clearCheck();
        radioGroup.removeAllViews();
        for (int i = 0; i < subTask.options.length(); i++) {
            try {
                JSONObject subscribe = (JSONObject) subTask.options.get(i);
                RadioButton radioBtn = new RadioButton(instance);
                radioBtn.setButtonDrawable(R.drawable.bbs_radio_selector);
                radioBtn.setTextSize(15);
                radioBtn.setTextColor(getResources().getColor(R.color.base_comments_text_color));
                radioBtn.setText(subscribe.getString("name"));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = DimenUtil.dp2px(10);
                params.topMargin = DimenUtil.dp2px(10);
                radioBtn.setLayoutParams(params);
                radioGroup.addView(radioBtn);
                if(isRedoing || canEdit) {
                    radioBtn.setClickable(true);
                }else{
                    radioBtn.setClickable(false);
                }
                int value = subscribe.getInt("value");
                radioBtn.setId(value);

                if (oldList.contains(value)) {
                    radioGroup.check(value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Records the key press for tracing before normal handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        // Each lifecycle override brackets the super call with the tracing agent's begin and end
        // hooks.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
