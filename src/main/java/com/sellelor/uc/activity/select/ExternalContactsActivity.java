/*
 * Lets the user type external contacts as separated entries in an email-style input and hand them
 * to the shared selection store. On creation it reads the caller's source, member limit and
 * preselected count from the intent, seeds the input with external contacts already in the store,
 * and keeps the title and add button in step with the entry count. Done and delete key events
 * drive the input's span handling, with three spaces marking the end of each entry. Pressing add
 * checks the member limit when the source is a SelectFromAddConfPart, replaces the store's UI
 * entries for the earlier external contacts with the current ones and closes.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.EmailEditText;
import com.sellelor.uc.base.widget.EmailEditTextImpl;
import com.sellelor.uc.biz.contact.ExternalContact;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述: 添加外部联系人
 */
@NBSInstrumented
public class ExternalContactsActivity extends BaseActivity implements View.OnClickListener, EmailEditText.OnKeyEventListener, TextView.OnEditorActionListener, EmailEditText.AddedExternalsUpdateListener {
    public NBSTraceUnit _nbs_trace;
    private static final String TAG = "ExternalContactsActivity";
    private ImageView backBtn;
    private Button addBtn;
    private TextView titleTV;
    private EmailEditTextImpl editText;
    /**
     * External contacts found in the selection store when the screen opened; they seed the input
     * and are the entries whose UI data commit removes before re-adding. Starts empty, so onStart
     * shows the disabled state if the store held none.
     */
    private List<ExternalContact> addedList = new ArrayList<ExternalContact>(0);
    /**
     * Three spaces end each entry; onEditorAction and onDelClick compare the last three characters
     * of the text against it.
     */
    public static final String ITEM_SEPARATOR = "   ";
    public Context instance;
    /**
     * Count passed in by the caller under extra_data and added to the store count when checking
     * the limit; defaults to 0.
     */
    private int hasSelectedCount;
    /**
     * Upper bound used only for the SelectFromAddConfPart source; it defaults to 0 when the extra
     * is absent, so any non-zero total then exceeds it.
     */
    private int memberLimitCount;
    private SelectFromWhere selectFromWhere;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        setContentView(R.layout.add_external_contacts);
        instance = this;
        // processExtraData fills addedList before the views exist, and initData must follow
        // initView because it hands that list to the input found there.
        processExtraData();
        initView();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void processExtraData() {
        selectFromWhere = (SelectFromWhere) getIntent().getSerializableExtra("extra_select_from");
        memberLimitCount = getIntent().getIntExtra("extra_member_count_limit", 0);
        hasSelectedCount = getIntent().getIntExtra("extra_data", 0);
        initDataFromCache();
    }

    private void initDataFromCache() {
        List<Object> data = SelectedDataStore.getIntance().getCheckedRealData();
        // An empty or null store leaves addedList empty.
        if (VerifyUtil.isNullOrEmpty(data)) {
            return;
        }
        // Only ExternalContact entries are copied; any other checked items are skipped.
        for (Object object : data) {
            if (object instanceof ExternalContact) {
                ExternalContact externalContact = (ExternalContact) object;
                addedList.add(externalContact);
            }
        }
    }

    private void initView() {
        backBtn = (ImageView) this.findViewById(R.id.common_back_btn);
        titleTV = (TextView) this.findViewById(R.id.common_title_tv);
        editText = (EmailEditTextImpl) this.findViewById(R.id.input_et);
        addBtn = (Button) findViewById(R.id.common_complete_btn);
        addBtn.setText(R.string.add_external_contact_text);
        addBtn.setVisibility(View.VISIBLE);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        editText.setOnEditorActionListener(this);
        editText.setOnKeyEventListener(this);
        editText.setExternalsUpdateListener(this);
        // Any text change while the last entry is marked for deletion turns that marked span back
        // into a normal one, cancelling the pending delete.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editText.getLastSpanDeleteMode()) {
                    editText.createNormalSpanFromDeleteSpan();
                }
            }
        });
    }

    private void initData() {
        editText.initExternalList(addedList);
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        // Shows the count of contacts taken from the store; later changes arrive through
        // onAddCountUpdate.
        updateTitleAndBtn(addedList.size());
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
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
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int viewId = view.getId();
        if (viewId == R.id.common_back_btn) {
            ExternalContactsActivity.this.onBackPressed();
        } else if (viewId == R.id.common_complete_btn) {
            commit();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void commit() {
        List<ExternalContact> externalContacts = editText.getAllExternalContactList();
        // The limit check applies only to the SelectFromAddConfPart source. Example: 7 already
        // selected plus 3 entered against a limit of 8 shows the alert and keeps the screen open.
        if (selectFromWhere instanceof SelectFromAddConfPart) {
            if ((getSelectedContacterCount() + externalContacts.size()) > memberLimitCount) {
                String msg = String.format(getString(R.string.uc_contact_member_limit_count_msg), memberLimitCount);
                PromptUtil.showCustomAlertMessage(null, msg, getString(R.string.call_iknow_text), null, ExternalContactsActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, false);
                return;
            }
        }
        // Clears the UI entries for the contacts loaded at start, then adds every current entry to
        // both the real and UI data before closing.
        for (ExternalContact externalContact : addedList) {
            SelectedDataStore.getIntance().removeCheckedUIData(externalContact);
        }
        for (ExternalContact externalContact : externalContacts) {
            SelectedDataStore.getIntance().addCheckedRealData(externalContact);
            SelectedDataStore.getIntance().addCheckedUIData(externalContact);
        }
        finish();
    }

    protected int getSelectedContacterCount() {
        // Takes the store's count, subtracts one for each ExternalContact in the checked real data
        // so that commit can add the input's full list without counting externals twice, then adds
        // hasSelectedCount. Example: a store count of 5 with 2 externals gives 3, plus 4 passed in
        // gives 7.
        List<Object> selectData = SelectedDataStore.getIntance().getCheckedRealData();
        int confSelectedCount = SelectedDataStore.getSelectedContacterCount(null);
        for (Object object : selectData) {
            if (object instanceof ExternalContact) {
                confSelectedCount--;
            }
        }
        return confSelectedCount + hasSelectedCount;
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        instance = null;
        super.onDestroy();
    }

    @Override
    public boolean isEnableSildingFinishLayout() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onAddCountUpdate(int nowAddCount) {
        // Blank or whitespace-only text forces the zero state, disabling add, whatever count the
        // input reports.
        if (TextUtils.isEmpty(editText.getText().toString().trim())) {
            updateTitleAndBtn(0);
        } else {
            updateTitleAndBtn(nowAddCount);
        }
    }

    public void updateTitleAndBtn(int nowAddCount) {
        // Zero or negative counts disable add and show the plain title; positive counts enable it
        // and put the number in the title.
        if (nowAddCount > 0) {
            addBtn.setEnabled(true);
            titleTV.setText(String.format(getString(R.string.external_contact_count), nowAddCount));
        } else {
            addBtn.setEnabled(false);
            titleTV.setText(R.string.external_contact);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        LogUtil.d(TAG, "onEditorAction -> view.id = %d, actionId = %d", v.getId(), actionId);
        // Only the done action is handled; other actions fall through and are still reported as
        // consumed.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String input = editText.getText().toString();
            int length = input.length();
            // Empty text returns false so the done action is not consumed; one or two characters
            // are consumed with no change.
            if (length == 0) {
                return false;
            } else if (length < 3) {
                return true;
            } else {
                // Leaving delete mode here tells refreshSpans that the last span had just been
                // marked for deletion.
                boolean isJustdeleted = false;
                if (editText.getLastSpanDeleteMode()) {
                    editText.setLastSpanDeleteMode(false);
                    isJustdeleted = true;
                }
                // A false result from refreshSpans leaves the action unconsumed and adds no
                // separator.
                if (!editText.refreshSpans(false, isJustdeleted)) {
                    return false;
                }
                // The separator is appended only when the text does not already end with it, so
                // pressing done twice adds just one. Example: "abc" becomes "abc" followed by
                // three spaces.
                String lastStr = input.substring(length - 3, length);
                if (ITEM_SEPARATOR.equals(lastStr)) {
                    return true;
                } else {
                    editText.append(ITEM_SEPARATOR);
                }
            }
        }
        return true;
    }

    @Override
    protected void setStatusBarBg(Activity activity) {
    }

    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        return true;
    }

    /**
     * 描述: 输入框删除键点击处理
     */
    @Override
    public void onDelClick() {
        // Empty text does nothing. When the text ends with the separator and holds more than it,
        // the delete only marks the last span for deletion. Otherwise removeSpan runs and its
        // result tells refreshSpans whether the last span went. Text shorter than three characters
        // only refreshes.
        String input = editText.getText().toString();
        if (!TextUtils.isEmpty(input)) {
            int length = input.length();
            if (length >= 3) {
                String lastStr = input.substring(length - 3, length);
                if (ITEM_SEPARATOR.equals(lastStr) && !input.equals(lastStr)) {
                    editText.setLastSpanDeleteMode(true);
                    editText.refreshSpans(false, false);
                } else {
                    boolean isJustDeletedLastSpan = editText.removeSpan();
                    editText.refreshSpans(true, isJustDeletedLastSpan);
                }
            } else {
                editText.refreshSpans(true, false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }
}
