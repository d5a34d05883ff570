/*
 * Lets the user enter a domain, prefilled from a stored preference, and returns it to the calling
 * activity. onCreate finds the views, attaches click listeners and loads the stored value, in that
 * order. The complete button trims the input and rejects it if empty, with a toast. Otherwise it
 * saves the value under "advanced_domain_name" and finishes with RESULT_OK and the value in
 * "extra_advanced_domain". Back, from the title button or the hardware key, finishes with
 * RESULT_CANCELED.
 */
package com.sellelor.uc.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/** 
 * 高级选项设置
 *  
 */

@NBSInstrumented
public class AdvancedOptionsActivity extends BaseActivity implements OnClickListener {
    static final String TAG = "AdvancedOptionsActivity";
    static final int MSGWHAT_TIMER_SECOND = 0x01;
    public NBSTraceUnit _nbs_trace;
    
    /**
     * Set in onCreate and cleared in onDestroy; verifyDomain uses it as the Context for its toast.
     */
    Context instance;
    
    ImageView     mCompleteBtn;        // 更多选项完成按钮
    ImageView     mBackBtn;
    TextView     instructTV;
    EditText     domainTV;        // 用户输入的域名
    TextView     titleTV;
    String         userAccount; 
    /**
     * Holds the stored preference after initData, then the trimmed input after a completion click.
     */
    String  domain;         //域名(URL)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing hooks bracket each lifecycle callback; the callback's own work runs between
        // them.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init_advanced_options);
        instance = this;
        // initListener and initData dereference views found by initView, so calling either first
        // would throw a NullPointerException.
        initView();
        initListener();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }
    

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        LogUtil.d(TAG, "onStart");
        // Focus goes to the domain field every time the screen becomes visible, so the user can
        // type without tapping it first.
        domainTV.requestFocus();
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }


    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        LogUtil.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        instance = null;
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        LogUtil.i(TAG, "onBackPressed");
        // RESULT_CANCELED lets the caller tell a back exit from a completed entry; the title back
        // button also routes here.
        this.setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn) {
            //返回前一个activity
            onBackPressed();
        } else if (id == R.id.common_option_btn) {
            // Trimming makes whitespace-only input count as empty, e.g. "   " becomes "" and fails
            // verifyDomain.
            domain = domainTV.getText().toString().trim();
            if (verifyDomain(domain)) {
                // Saved under the same key initData reads, so the next launch prefills this value.
                PreferenceMgr.getInstance().setStringConfigValue("advanced_domain_name", domain);
                Intent intent = new Intent();
                intent.putExtra("extra_advanced_domain", domain);
                this.setResult(RESULT_OK, intent);
                // Only reached for a non-empty domain; on failure the screen stays open with the
                // toast shown.
                this.finish();
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }


    private void initView(){
        instructTV = (TextView)findViewById(R.id.init_domain_instruct_tv);
        domainTV = (EditText)findViewById(R.id.init_domain_tv);
        mCompleteBtn = (ImageView)findViewById(R.id.common_option_btn);
        mBackBtn = (ImageView)findViewById(R.id.common_back_btn);
        titleTV = (TextView)findViewById(R.id.common_title_tv);
        titleTV.setText(getString(R.string.login_advanced_title));
        mCompleteBtn.setImageResource(R.drawable.btn_complete_selector);
        mCompleteBtn.setVisibility(View.VISIBLE);
        mBackBtn.setVisibility(View.VISIBLE);
    }
    
    private void initListener() {
        mCompleteBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
    }
    
    private void initData() {
        userAccount = getIntent().getStringExtra("extra_user_account");
        domain = PreferenceMgr.getInstance().getStringConfigValue("advanced_domain_name");
        // The field is filled only when a non-empty value was stored; otherwise it keeps its
        // layout default.
        if(!TextUtils.isEmpty(domain)){
            domainTV.setText(domain);
        }
    }
    
    /***
     * 校验域名是否为空
     * @param url
     * @return
     */
    private boolean verifyDomain(String url) {
        boolean result = true;
        if (TextUtils.isEmpty(url)) {
            PromptUtil.showToastMessage(getString(R.string.login_advanced_domain_empty_msg), instance, true);
            requestFocus(domainTV);
            result = false;
        }
        return result;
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
}
