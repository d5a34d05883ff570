/*
 * Lets the user edit one piece of text under a weighted length limit and sends it to the user
 * manager's updatePersonSign. The title, starting text and limit come in as intent extras. A text
 * watcher keeps currentCnt up to date, and both the save button and the keyboard's done action
 * check it against max before commitContent runs. Unchanged text just leaves. Changed text goes to
 * an AsyncTask that shows a progress dialog and, on success, returns the sent text with RESULT_OK.
 * The text is kept in content across onStop and onStart.
 */
package com.sellelor.uc.activity.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.widget.ClearEditText;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.UnsupportedEncodingException;

@NBSInstrumented
public class EditTextActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    static final String TAG = EditTextActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;
    Context instance;
    ClearEditText txtEdit;
    View backBtn;
    Button saveBtn;
    TextView txtTitle;
    /**
     * Limit on the weighted count. initData replaces it with the "edit_text_max" extra, which
     * falls back to 50 when the extra is absent.
     */
    int max = 50;// the max length,default is 50

    /**
     * Weighted count written by the watcher's afterTextChanged, and read by onClick and
     * onEditorAction to block saving past max.
     */
    int currentCnt = 0;

    /**
     * Text put back by onStart. It starts as the intent's text, and each onStop overwrites it with
     * the trimmed field text.
     */
    private String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_text_view);

        // Kept as the Context for toasts and dialogs shown from the watcher and the inner task.
        instance = this;
        // findView must run first, because initListener and initData both use txtEdit. The watcher
        // is attached there, so the setText in initData already sets currentCnt.
        findView();
        initListener();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }
    @Override
    protected void setStatusBarBg(Activity activity) {
    }

    private void initData() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("edit_text_title");
        max = intent.getIntExtra("edit_text_max", 50);
        if (title != null) {
            txtTitle.setText(title);
        }

        content = intent.getStringExtra("edit_text_content");
        if (content != null) {
            txtEdit.setText(content);
            // Puts the cursor after the last character of the loaded text.
            txtEdit.setSelection(txtEdit.getText().length());
        }
    }

    private void initListener() {
        txtEdit.setOnEditorActionListener(this);
    }

    private void findView() {
        backBtn = findViewById(R.id.common_back_btn);
        backBtn.setOnClickListener(this);
        saveBtn = (Button) findViewById(R.id.common_complete_btn);
        saveBtn.setText(R.string.chatoption_group_save_title);
        saveBtn.setVisibility(View.VISIBLE);
        saveBtn.setOnClickListener(this);
        backBtn.setVisibility(View.VISIBLE);
        txtEdit = (ClearEditText) findViewById(R.id.txt_edit);
        txtEdit.addTextChangedListener(mInputTextWatcher);
        txtTitle = (TextView) findViewById(R.id.common_title_tv);

    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.common_complete_btn) {
            // The watcher only trims when the cursor is past position 0, so the count can still be
            // over max here; saving is then refused with a toast.
            if (currentCnt > max) {
                Toast.makeText(instance, getString(R.string.modify_user_sign_over_count), Toast.LENGTH_SHORT).show();
            } else {
                commitContent();
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        // onStart also runs right after onCreate, so on first start this sets the intent text
        // again. After a stop it restores the trimmed text saved in onStop.
        if (content != null) {
            txtEdit.setText(content);
            txtEdit.setSelection(txtEdit.getText().length());
        }

        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        // Saved here and restored in onStart.
        content = txtEdit.getText().toString().trim();
        super.onStop();
    }

    // save the edit content;
    public void commitContent() {
        String sign = txtEdit.getText().toString().trim();

        // Compared against the intent text. A trimmed match leaves without a server call and
        // without a result. The task is given the untrimmed text.
        if (sign.equals(getIntent().getStringExtra("edit_text_content"))) {
            onBackPressed();
        } else {
            UpdateSignTask task = new UpdateSignTask(txtEdit.getText().toString());
            // Runs on the shared ThreadPool.COMMON_THREAD_POOL executor. Each press of save or
            // done that reaches this line starts a new task.
            task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }

    // note: the text watcher counts each 3-byte UTF-8 character as 2 and halves the total
    private TextWatcher mInputTextWatcher = new TextWatcher() {
        // Full text captured in onTextChanged and read in afterTextChanged to compute the count.
        private String temp;
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void onTextChanged(CharSequence input, int start, int before, int count) {
            temp = input.toString();
        }

        @Override
        public void beforeTextChanged(CharSequence input, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable input) {
            int matchCnt = getTxtCount(temp);
            // Integer halving of the weighted sum: two 3-byte characters give 4, so the count is
            // 2, while one ASCII letter gives 1 and halves to 0, which hides the clear icon.
            currentCnt = matchCnt / 2;
            if (currentCnt > 0) {
                txtEdit.setClearIconVisible(true);
            } else {
                txtEdit.setClearIconVisible(false);
            }
            selectionStart = txtEdit.getSelectionStart();
            selectionEnd = txtEdit.getSelectionEnd();

            // When over the limit, the character before the cursor is removed, together with any
            // selected range up to selectionEnd. setText then runs this watcher again, so removal
            // repeats while the count stays over max and the cursor is past 0.
            if (selectionStart > 0 && selectionEnd > 0 && (currentCnt > max)) {
                Toast.makeText(instance, getString(R.string.modify_user_sign_over_count), Toast.LENGTH_SHORT).show();
                input.delete(selectionStart - 1, selectionEnd);
                txtEdit.setText(input);
                txtEdit.setSelection(txtEdit.getText().length());
            }
        }
    };

    /**
     * Sends pSign in the background and reports the outcome on the UI thread.
     */
    class UpdateSignTask extends AsyncTask<Void, Void, ReturnMessage> {
        public Dialog pDialog;
        public String pSign;

        public UpdateSignTask(String pSign) {
            this.pSign = pSign;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown on the UI thread before doInBackground starts and kept in
            // pDialog so onPostExecute can dismiss it.
            pDialog = PromptUtil.showProgressMessage(getString(R.string.setting_modifying_person_sign), instance, null);
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            // If the activity is already finishing, the result is dropped.
            if (isFinishing()) {
                LogUtil.i(TAG, " Activity isFinishing do nothing ");
                return;
            }
            if (null != pDialog) {
                pDialog.dismiss();
                pDialog = null;
            }
            // On success the sent text is returned under the same extra key the caller used for
            // the starting text.
            if (result.isSuccessFul()) {
                Intent data = new Intent();
                data.putExtra("edit_text_content", pSign);
                setResult(RESULT_OK, data);
                finish();
            } else {
                handErrorCode(result.errorCode);
            }
        }

        @Override
        protected ReturnMessage doInBackground(Void... params) {
            return AppFactory.getUserMgr().updatePersonSign(pSign);
        }

        private void handErrorCode(int pErrorCode) {

            // Code 170 shows the network error message, 10151 the parameter error message, and any
            // other code the timeout message with code -1.
            switch (pErrorCode) {
                case 170:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.common_network_error_msg), 170, null);
                    break;
                case 10151:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.common_param_error_msg), 10151, null);
                    break;
                default:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.login_network_timeout_msg), -1, null);
                    break;
            }
        }
    }

    // get the counts of chars: 3-byte UTF-8 characters count for 2, other for 1
    private int getTxtCount(String input) {
        // null or empty
        if (TextUtils.isEmpty(input)) {
            return 0;
        }

        // Worked example: a Latin letter followed by a CJK ideograph, which is 3 bytes in UTF-8,
        // gives 1 + 2 = 3.
        int count = 0;
        int orignLen = input.length();
        // Works over UTF-16 char units one at a time, encoding each one-char substring separately
        // to get its byte length.
        for (int i = 0; i < orignLen; i++) {
            String sunStr = input.substring(i, i + 1);
            try {
                if (sunStr.getBytes("utf-8").length == 3) {
                    count += 2;
                } else {
                    count += 1;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        LogUtil.d(TAG, "onEditorAction -> view.id = %d, actionId = %d", v.getId(), actionId);

        boolean result = false;
        // Only IME_ACTION_DONE is handled, and returning true consumes it. Other actions return
        // false so the default handling runs.
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                if (currentCnt > max) {
                    Toast.makeText(instance, getString(R.string.modify_user_sign_over_count), Toast.LENGTH_SHORT).show();
                } else {
                    commitContent();
                }

                result = true;
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key press is reported to the instrumentation agent, then handled as usual.
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        // Instrumentation begin and end calls bracket the framework restart.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        // Instrumentation begin and end calls bracket the framework resume.
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }
}
