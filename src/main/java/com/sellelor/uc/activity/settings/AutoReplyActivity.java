/*
 * Shows and edits the automatic reply message. The text arrives in the "extra_data" extra, and the
 * title-bar option text is a two-state button: while the field is not enabled a tap opens editing,
 * relabels the button, shows the bottom bar and the keyboard; while it is enabled a tap saves.
 * Saving sends the trimmed text to the server, stores it locally under "auto_response_message"
 * only if the server call succeeds, then returns it in "extra_data" and finishes. A smiley panel
 * linked to the field can replace the keyboard, and touches outside the focused input or a
 * slide-to-finish gesture hide the keyboard.
 */
package com.sellelor.uc.activity.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.chat.SmileyPanel;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.ExpressionUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.ViewUtil;
import com.sellelor.uc.base.widget.EmojiIconEditText;
import com.sellelor.uc.base.widget.SildingFinishLayout;
import com.sellelor.uc.rest.UCClient;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class AutoReplyActivity extends BaseActivity implements View.OnClickListener {

    public NBSTraceUnit _nbs_trace;

    /**
     * limitCountTv shows the current length over 140; it is display only, updated by the text
     * watcher and when editing starts.
     */
    private TextView limitCountTv;
    private TextView editTV;
    private EmojiIconEditText editText;

    private Button smileBtn;
    private SmileyPanel smileyPanel;

    /**
     * bottomLayout holds the smiley panel and is shown when the smiley button is tapped; bottomBar
     * is shown when editing starts.
     */
    private View bottomLayout;
    private View bottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_reply);
        findViews();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void findViews() {
        TextView titleTV = (TextView) findViewById(R.id.common_title_tv);
        titleTV.setText(getString(R.string.uc_seetings_auto_reply));
        View backBtn = findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);

        limitCountTv = (TextView) findViewById(R.id.limit_count_tv);

        editTV = (TextView) findViewById(R.id.common_option_tv);
        editTV.setText(getString(R.string.uc_common_edit));
        editTV.setVisibility(View.VISIBLE);
        editTV.setOnClickListener(this);

        editText = (EmojiIconEditText) findViewById(R.id.auto_reply_edt);
        // The initial text is set before the watcher is added, so this call does not fill the
        // counter; it is first set when editing starts.
        editText.setText(getIntent().getStringExtra("extra_data"));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, 12 characters give "12/140"; length counts UTF-16 chars, so one
                // emoji can count as two.
                limitCountTv.setText(editText.getText().toString().length() + "/140");
            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping the field closes the smiley panel; returning false lets the field still
                // handle the touch, so focus and cursor placement work as usual.
                smileyPanel.hidden();
                return false;
            }
        });

        smileBtn = (Button) findViewById(R.id.chat_smiley_btn);
        smileBtn.setOnClickListener(this);
        smileyPanel = (SmileyPanel) findViewById(R.id.chat_smiley_panel);
        // Links the panel to editText.
        smileyPanel.setChatMsgTV(editText);

        bottomLayout = findViewById(R.id.chat_bottom_panel);
        bottomBar = findViewById(R.id.common_bottom_bar);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.common_option_tv) {
            // isEnabled is the mode flag: enabled means the user is editing and this tap saves;
            // otherwise this tap starts editing.
            if (editText.isEnabled()) {
                final String msg = editText.getText().toString().trim();
                // Empty or whitespace-only text is ignored with no message, and editing stays
                // open.
                if (!TextUtils.isEmpty(msg)) {
                    new AsyncTask<Void, Void, ReturnMessage>() {
                        private Dialog dialog;

                        @Override
                        protected void onPreExecute() {
                            dialog = PromptUtil.showProgressMessage(getString(R.string.common_sending_msg),
                                    AutoReplyActivity.this, null);
                        }

                        @Override
                        protected ReturnMessage doInBackground(Void... params) {
                            // The server gets the text after ExpressionUtil.replaceSpecialLetter,
                            // while local storage and the returned result keep the trimmed text as
                            // typed.
                            ReturnMessage re = UCClient.getInstance().updateAutoReply(-1,
                                    ExpressionUtil.replaceSpecialLetter(msg));
                            if (re.isSuccessFul()) {
                                // The local setting is written only after the server accepts the
                                // text, and its result replaces the server's, so a failed local
                                // write also counts as failure.
                                re = AppFactory.getSettingDAO().setValue("auto_response_message", msg);
                            }
                            return re;
                        }

                        @Override
                        protected void onPostExecute(ReturnMessage returnMessage) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // On failure the activity stays open with the text intact, so the user
                            // can try again.
                            if (returnMessage.isSuccessFul()) {
                                hideInputMethodPanel();
                                Intent intent = new Intent();
                                intent.putExtra("extra_data", msg);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                PromptUtil.showToastMessage(
                                        getString(R.string.common_operate_failure_msg), false);
                            }
                        }
                    }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                }
            } else {
                // Sets the counter, relabels the option text with the confirm string and puts the
                // cursor at the end before showing the keyboard.
                int len = editText.getText().toString().length();
                limitCountTv.setText(len + "/140");
                editTV.setText(getString(R.string.login_modify_password_confirm));
                editText.setEnabled(true);
                editText.setSelection(len);
                editText.requestFocus();
                bottomBar.setVisibility(View.VISIBLE);
                showSoftInputPanel(editText);
            }
        } else if (id == R.id.chat_smiley_btn) {
            // Hides the keyboard first, then shows the container and the panel.
            hideInputMethodPanel();
            bottomLayout.setVisibility(View.VISIBLE);
            smileyPanel.show();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // Only ACTION_DOWN is checked, so the decision is made once per gesture; the event
            // always goes on to super, so the touched view still receives it.
            if (ViewUtil.isShouldHideInput(v, ev)) {
                hideInputMethodPanel();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sliding the screen away hides the keyboard before finishing, so it closes together with
        // this screen.
        getSildingFinishLayout().setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {
            @Override
            public void onSildingFinish() {
                hideInputMethodPanel();
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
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
        // The state monitor is told about the start before super.onStart, and about the stop
        // before super.onStop.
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
