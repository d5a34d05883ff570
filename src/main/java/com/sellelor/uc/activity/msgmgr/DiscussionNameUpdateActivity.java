/*
 * Lets the user rename a group or a multi-person chat. The group id, current name and a mode come
 * from the launching intent, and a watcher keeps a clear button in step with the edit box. The
 * Save button and the keyboard's Done action both lead to attemptSubmit, which trims and checks
 * the text and then sends it to DiscussionMgr on a background thread. Text typed so far survives
 * stop and start through editedName. On result code 0 the new name goes back to the caller as
 * extra_group_name and the screen closes; any other code only shows a message.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import org.apache.commons.lang.StringUtils;

@NBSInstrumented
public class DiscussionNameUpdateActivity extends BaseActivity implements View.OnClickListener{
    public NBSTraceUnit _nbs_trace;
    final String TAG = DiscussionNameUpdateActivity.class.getSimpleName();
    private ImageView backBtn;
    private EditText nameTV;
    /**
     * Read from the intent, with a default of 0 when the extra is missing, and passed unchanged to
     * updateDiscussionName.
     */
    int groupID;
    /**
     * Name at launch: it is shown on start when no edit is kept, and the trimmed text is compared
     * with it to decide whether anything changed.
     */
    String groupName;
    /**
     * Null until the first onStop; after that it holds the trimmed text and takes priority over
     * groupName in onStart.
     */
    private String editedName;
    /**
     * A value of 1 selects the group title, and 2 selects the multi-chat title plus a hint; any
     * other value keeps the layout's own title.
     */
    int type;
    private Button completeBtn;
    /**
     * Set in onCreate and cleared in onDestroy; handleResult treats null as "screen already
     * destroyed" and skips its work.
     */
    Context instance;
    private TextView titleTV;
    ImageView clearBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discussion_name_update);
        instance = this;

        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        clearBtn = (ImageView)findViewById(R.id.common_search_clear_btn);
        nameTV = (EditText) findViewById(R.id.discussion_name_tv);
        completeBtn = (Button) findViewById(R.id.common_complete_btn);
        completeBtn.setText(R.string.chatoption_group_save_title);
        completeBtn.setVisibility(View.VISIBLE);
        backBtn.setVisibility(View.VISIBLE);

        backBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        completeBtn.setOnClickListener(this);

        addTextChangeListenerForSearchTV();

        // Done on the keyboard submits the same way as the Save button. Returning true only for
        // Done leaves every other editor action to default handling.
        nameTV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                LogUtil.d(TAG, "onEditorAction->v.id = %d, actionId = %d", v.getId(), actionId);

                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptSubmit();
                    handled = true;
                }
                return handled;
            }
        });

        // When extras are missing, the id and type fall back to 0 and the name to null.
        groupID = getIntent().getIntExtra("extra_group_id", 0);
        groupName = getIntent().getStringExtra("extra_group_name");
        type = getIntent().getIntExtra("extra_nameupdate_type", 0);
        if (type == 1) {
            titleTV.setText(getString(R.string.chatoption_group_modifyname_title));
        } else if (type == 2) {
            titleTV.setText(getString(R.string.chatoption_multichat_modifyname_title));
            nameTV.setHint(getString(R.string.chat_mutilchat_edit_name_hint));
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Hides the clear button only while the box is empty; any text at all shows it. For example,
     * "" hides it, while "  " (matched by the isBlank branch) and "abc" both show it.
     */
    private void addTextChangeListenerForSearchTV() {
        nameTV.addTextChangedListener(new TextWatcher() {

            @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            String keyword = String.valueOf(s);
            if (StringUtils.isEmpty(keyword)) {
                clearBtn.setVisibility(View.GONE);
            }else if (StringUtils.isBlank(keyword)) {
                clearBtn.setVisibility(View.VISIBLE);
            }else {
                clearBtn.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
        });
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        // A kept edit wins over the launch name, so text typed before leaving comes back trimmed.
        String shownName = editedName != null ? editedName : groupName;
        if (shownName != null) {
            nameTV.setText(shownName);
            // Puts the cursor after the last character; for a 5-character name it lands at offset
            // 5.
            Selection.setSelection(nameTV.getText(), shownName.length());
        }
        super.onStart();
        //BEGIN, start activity end instrumentation
        NBSAppInstrumentation.activityStartEndIns();
        //END, start activity end instrumentation
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        // The trimmed text is kept aside, so the next onStart shows what was
        // typed, without surrounding spaces.
        editedName = nameTV.getText().toString().trim();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Marks the activity as gone for handleResult, which can still be reached when an update
        // task finishes after onDestroy.
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();

        if (id == R.id.common_complete_btn) {
            attemptSubmit();
        } else if (id == R.id.common_back_btn) {
            super.onBackPressed();
        } else if (id == R.id.common_search_clear_btn) {
            // Emptying the box fires the text watcher, which then hides the clear button.
            nameTV.setText("");
        }
        NBSActionInstrumentation.onClickEventExit();

    }

    /**
     * Compares the trimmed text with the trimmed launch name. An unchanged name closes the screen
     * with no request and no result set. Empty text after trimming shows a toast. Text over 100
     * characters shows a length toast, so 101 characters is rejected and 100 is accepted. Anything
     * else starts the update task on the shared pool.
     */
    private void attemptSubmit() {
        String group = nameTV.getText().toString().trim();

        if (group.equals(groupName.trim())) {
            finish();
        } else {
            LogUtil.d(TAG, "group.length() = %d  ", groupName.length());

            if (TextUtils.isEmpty(group)) {
                PromptUtil.showToastMessage(DiscussionNameUpdateActivity.this.getString(R.string.discussion_name_empty_msg), instance, false);
            } else if (group.length() > 100) {
                PromptUtil.showToastMessage(DiscussionNameUpdateActivity.this.getString(R.string.discussion_name_length_msg), instance, false);
            } else {
                new DiscussionNameUpdateTask(group).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        }
    }

    /**
     * Shows a waiting dialog before the work starts and calls updateDiscussionName in the
     * background. Back on the UI thread it dismisses the dialog and hands the code and the
     * submitted name to handleResult.
     */
    class DiscussionNameUpdateTask extends AsyncTask<Void, Void, Integer> {
        Dialog dialog;
        String grpName;

        public DiscussionNameUpdateTask(String grpName) {
            this.grpName = grpName;
        }

        @Override
        protected Integer doInBackground(Void... params) {

                ReturnMessage rm = DiscussionMgr.getInstance().updateDiscussionName(groupID, grpName);

                // Only the error code is passed back to the UI thread.
                return rm.errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            handleResult(result, grpName);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            dialog = PromptUtil.showProgressMessage(DiscussionNameUpdateActivity.this.instance.getString(R.string.common_waiting_msg),
                    DiscussionNameUpdateActivity.this.instance, null);
            super.onPreExecute();
        }
    }

    /**
     * A result of 0 sets RESULT_OK with the new name and finishes. A result of 170 shows the
     * network error message with that code. Any other value shows the timeout message with -1.
     * Nothing runs if the activity was destroyed.
     */
    void handleResult(Integer result, String grpName) {
        if (instance == null) {
            LogUtil.w(TAG, "handleResult->activity has been destroyed");
            return;
        }

        switch (result) {
            case 0:
                Intent intent = new Intent();
                intent.putExtra("extra_group_name", grpName);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case 170:
                PromptUtil.showProgressResult(instance, instance.getString(R.string.common_network_error_msg),
                        result, null);
                break;
            default:
                PromptUtil.showProgressResult(instance, instance.getString(R.string.login_network_timeout_msg), -1, null);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        //BEGIN, restart activity begin instrumentation
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        //END, restart activity begin instrumentation
        super.onRestart();
        //BEGIN, restart activity end instrumentation
        NBSAppInstrumentation.activityRestartEndIns();
        //END, restart activity end instrumentation
    }

    @Override
    protected void onResume() {
        //BEGIN, resume activity begin instrumentation
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        //END, resume activity begin instrumentation
        super.onResume();
        //BEGIN, resume activity end instrumentation
        NBSAppInstrumentation.activityResumeEndIns();
        //END, resume activity end instrumentation
    }
}
