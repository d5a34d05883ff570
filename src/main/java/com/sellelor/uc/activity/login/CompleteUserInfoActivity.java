/*
 * Builds a form with one label-and-input row per tag from the current user info's to-complete tag
 * list, then submits the values. initData inflates a row for each tag and records the tag and its
 * views in tagMap, then clears the shared list so it counts as consumed. onNewIntent adds rows
 * only for new tags that are not already shown. The complete button runs attempSubmit, which
 * writes each trimmed input into tag.tagValue. It stops at the first required field left empty,
 * and otherwise hands a copy of the tags to SubmitTask on a thread pool. The result shows either
 * error handling or a success dialog whose dismissal calls showNextActivity. That opens
 * MainActivity only when the activity was launched with "extra_flag" true, then finishes.
 */
package com.sellelor.uc.activity.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.MainActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.contact.CustomTag;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**  
 * 完善个人资料Activity
 *   
 */
@NBSInstrumented
public class CompleteUserInfoActivity extends BaseActivity implements OnClickListener {
    static final String TAG = CompleteUserInfoActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;
    /**
     * Context for views, toasts and dialogs; nulled in onDestroy so handleResult can detect a task
     * that finishes after the activity is gone.
     */
    private Context instance;
    
    private Button     completeBtn;
    private TextView     titleTV;
    private LinearLayout container;
    
    /**
     * Maps each tag to its row's views. Keys are compared by CustomTag's equals and hashCode, and
     * HashMap iteration order need not match the on-screen row order.
     */
    private Map<CustomTag, TagHolder> tagMap;
    /**
     * Read from "extra_flag"; decides in showNextActivity whether MainActivity is started before
     * finishing.
     */
    private boolean fromLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        instance = this;
        this.setContentView(R.layout.init_complete_userinfo);
        // findView must run before initData, because initData adds rows to container.
        findView();
        initData();
        initListener();
        LogUtil.d(TAG, "onCreate");
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.d(TAG, "onNewIntent");
        // The intent passed in is not read; new rows come only from the shared tag list on the
        // user info.
        initNewIntentData();
        super.onNewIntent(intent);
    }

    private void findView() {
        completeBtn = (Button) findViewById(R.id.common_complete_btn);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        container = (LinearLayout) findViewById(R.id.init_complete_container);
        completeBtn.setVisibility(View.VISIBLE);
        titleTV.setText(R.string.login_complete_userinfo_title);
    }

    private void initData() {
        fromLogin = getIntent().getBooleanExtra("extra_flag", false);
        List<CustomTag> tagList = MyApplication.getInstance().getUserInfo().toCompleteTagList;
        // With no tags the activity leaves at once through showNextActivity and tagMap stays null.
        // A later tap would then reach attempSubmit, which also calls showNextActivity.
        if(tagList==null || tagList.size()<=0){
            LogUtil.e(TAG, "initData->tagList is null or empty");
            PromptUtil.showToastMessage(getString(R.string.login_complete_userinfo_notags_msg), instance, false);
            showNextActivity();
            return;
        }
        tagMap = new HashMap<CustomTag, TagHolder>(tagList.size());
        LayoutInflater inflater = (LayoutInflater)instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        
        for(CustomTag tag :tagList){
            // Inflated with a null parent, so the row's layout comes from lp given to addView.
            View view = inflater.inflate(R.layout.init_complete_userinfo_item, null);
            TagHolder holder = new TagHolder();
            holder.labelTV = (TextView)view.findViewById(R.id.init_complete_info_label);
            holder.inputTV = (EditText)view.findViewById(R.id.init_complete_info_tv);
            holder.labelTV.setText(tag.tagName);
            // The hint tells the user whether the field is required (notNull) or optional.
            holder.inputTV.setHint(tag.notNull() ? R.string.common_tv_notnull_hint : R.string.common_tv_optional_hint);
            container.addView(view,lp);
            tagMap.put(tag, holder);
        }
        // Clearing the shared list stops the same tags from being added again. initNewIntentData
        // skips its work while the list stays empty.
        tagList.clear();
    }
    
    private void initNewIntentData() {
        List<CustomTag> tagList = MyApplication.getInstance().getUserInfo().toCompleteTagList;
        if(tagList==null || tagList.size()<=0){
            LogUtil.e(TAG, "initNewIntentData->tagList is null or empty");
            return;
        }
        // tagMap can still be null here if initData found no tags.
        if(tagMap==null){
            tagMap = new HashMap<CustomTag, TagHolder>(tagList.size());
        }
        LayoutInflater inflater = (LayoutInflater)instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        for (CustomTag tag : tagList) {
            // Example: rows for A and B exist and the list now holds B and C; B is skipped and
            // only a row for C is added.
            if (tagMap.containsKey(tag)) {
                LogUtil.i(TAG, "initNewIntentData->tagMap has already contains tag: %s", tag);
                continue;
            }
            View view = inflater.inflate(R.layout.init_complete_userinfo_item, null);
            TagHolder holder = new TagHolder();
            holder.labelTV = (TextView) view.findViewById(R.id.init_complete_info_label);
            holder.inputTV = (EditText) view.findViewById(R.id.init_complete_info_tv);
            holder.labelTV.setText(tag.tagName);
            holder.inputTV.setHint(tag.notNull() ? R.string.common_tv_notnull_hint : R.string.common_tv_optional_hint);
            container.addView(view, lp);
            tagMap.put(tag, holder);
        }
        container.invalidate();
        tagList.clear();
    }

    private void initListener() {
        completeBtn.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_complete_btn) {
            attempSubmit();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void attempSubmit() {
        if(tagMap==null || tagMap.size()<0){
            LogUtil.e(TAG, "attempSubmit->tagMap is null or empty");
            showNextActivity();
            return;
        }
        // keySet is a live view of tagMap, not a copy. The task below is given its own copy, so
        // later changes to tagMap do not reach the task.
        Set<CustomTag> tagContainer = tagMap.keySet();
        Iterator<CustomTag> tagIt = tagContainer.iterator();
        
        // Tags are checked in map order, and the first required tag with an empty trimmed value
        // shows a toast and returns. Tags visited before it have already had tagValue overwritten.
        while(tagIt.hasNext()){
            CustomTag tag = tagIt.next();
            TagHolder holder = tagMap.get(tag);
            String tagValue = holder.inputTV.getText().toString().trim();
            if(tag.notNull() && TextUtils.isEmpty(tagValue)){
                PromptUtil.showToastMessage(getString(R.string.login_complete_userinfo_empty_msg), instance, true);
                return;
            }
            // An optional tag left blank is submitted with an empty string.
            tag.tagValue = tagValue;
        }
        
        SubmitTask submitTask = new SubmitTask();
        // Runs on the shared ThreadPool executor rather than AsyncTask's default serial one.
        submitTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new ArrayList<CustomTag>(tagContainer));

    }
    
    class SubmitTask extends AsyncTask<Collection<CustomTag>, Integer, ReturnMessage>  {
        private Dialog dialog;
        
        @Override
        protected ReturnMessage doInBackground(Collection<CustomTag>... params) {
            ReturnMessage rm;
            // With no collection passed, the task returns ReturnMessage(101) instead of calling
            // the user manager.
            if(params!=null && params.length>0){
                rm = AppFactory.getUserMgr().completeUserInfo(params[0], false);
            }else{
                LogUtil.w(TAG, "submitTask->param is empty");
                rm = new ReturnMessage(101);
            }
            return rm;
        }
        
        @Override
        protected void onPreExecute() {
            LogUtil.d(TAG, "onPreExecute");
            // The progress dialog is shown on the UI thread before background work starts, and
            // onPostExecute dismisses it.
            dialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_sending_msg), instance, null);
            super.onPreExecute();
        }
        
        @Override
        protected void onPostExecute(ReturnMessage result) {
            LogUtil.d(TAG, "onPreExecute, result = %s", result);
            if(dialog!=null) {
                dialog.dismiss();
                dialog = null;
            }
            // Dismissal happens first, so the progress dialog is gone before any error handling or
            // success dialog appears.
            handleResult(result);
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Clearing tagMap and nulling instance here make a late handleResult call return early.
        if (tagMap != null) {
            tagMap.clear();
            tagMap = null;
        }
        container = null;
        instance = null;
        super.onDestroy();
    }

    /**
     * Returns early if the activity was destroyed. A failure goes to ErrorHandler with its error
     * code and keeps the form open.
     */
    public void handleResult(ReturnMessage rm) {
        if (instance == null) {
            LogUtil.w(TAG, "handleResult->activity has been destroyed");
            return;
        }
        if (!rm.isSuccessFul()) {
            ErrorHandler.handleErrorCode(instance, rm.errorCode, null);
            return;
        }
        // Navigation waits until the success dialog is dismissed.
        PromptUtil.showProgressResult(instance, instance.getString(R.string.common_sendok_msg), 0, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showNextActivity();
            }
        });
    }

    @Override
    public boolean isEnableSildingFinishLayout() {
        return false;
    }

    public void showNextActivity() {
        if(fromLogin){
            Intent intent = new Intent(instance, MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MainActivity in the
            // task instead of stacking a new one on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Finishes in both cases, so the form is never left on the back stack.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        boolean result = false;
        // Back is consumed: the task moves to the background instead of finishing, and returning
        // true skips the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtil.d(TAG, "onKeyDown->back btn pressed");
            this.moveTaskToBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onRestart() {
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
    
    /**
     * Holds the label and input views of one inflated row, looked up once at inflation.
     */
    class TagHolder{
        public TextView labelTV;
        public EditText inputTV;
    }
}
