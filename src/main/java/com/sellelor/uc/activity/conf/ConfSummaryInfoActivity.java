/*
 * Shows one conference summary in detail: its subject, its start time, the author with the create
 * or update time, and the summary body rendered as HTML in a WebView. onCreate binds the views and
 * hooks the back button. It then reads the ConfSummary passed as an intent extra and, if there is
 * one, starts QuerySummaryDetailTask on the common thread pool before configuring the WebView. The
 * task shows a waiting dialog and fetches the detail by summaryId off the main thread. It then
 * either fills the screen through configureUi or shows an error prompt. NBS tracing calls wrap the
 * lifecycle, click and key handlers.
 */
package com.sellelor.uc.activity.conf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.conf.ConfSummary;
import com.sellelor.uc.biz.conf.ConfSummaryDetail;
import com.sellelor.uc.biz.conf.ConferenceMgrImpl;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * 会议项目，项目摘要，描述信息页面Activity
 * 
 */
@NBSInstrumented
public class ConfSummaryInfoActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "ConfSummaryInfoActivity";

    public static final int EVENT_INIT_LIST = 1;
    public static final int EVENT_PULL_DOWN_REFRESH = 2;
    public static final int EVENT_PULL_UP_REFRESH = 3;
    /**
     * Prepended to summary bodies that do not start with their own style block. It gives plain
     * bodies a fixed font size, line height, color and word breaking, and caps images at 310px
     * wide.
     */
    public static final String WEB_STYLE = "<style>* {font-size:16sp;line-height:20px;color:#3B4F61;word-break:break-all;} img {max-width:310px;} </style>";

    public NBSTraceUnit _nbs_trace;

    /**
     * 标题栏
     */
    private RelativeLayout mTitleLayout;

    /**
     * 返回按钮
     */
    private ImageView backBtn;

    /**
     * 消息会话标题
     */
    private TextView titleTV;

    /**
     * 项目摘要概要信息
     */
    private ConfSummary mConfSummary;

    private TextView mSubjectTV;
    private TextView mTimeTV;
    private WebView questionWV;
    private TextView createTimeTV;
    private Context mContext;

    /**
     * 初始化内容相关视图
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate and ends with activityCreateEndIns after all setup,
        // so the traced span covers layout, starting the query and WebView configuration.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        LogUtil.i(TAG, "onCreate");
        setContentView(R.layout.conf_summary_info);
        mContext = this;
        initViews();
        initLinster();
        // processData runs before configWebViews, but the task touches the WebView only in
        // onPostExecute on the main thread. That cannot run until onCreate returns, so the WebView
        // settings are in place by then.
        processData();
        configWebViews();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Left empty, so nothing is done for the status bar on this screen.
     */
    @Override
    protected void setStatusBarBg(Activity activity) {
    }

    /**
     * 为页面UI组件添加监听器
     */
    private void initLinster() {
        LogUtil.i(TAG, "initListener");
        backBtn.setOnClickListener(this);
    }

    /**
     * 初始化界面组件和变量
     */
    private void initViews() {
        LogUtil.i(TAG, "initViews");
        mTitleLayout = (RelativeLayout) findViewById(R.id.conf_detail_title);
        // The back button is looked up inside the title layout rather than in the whole window.
        backBtn = ((ImageView) mTitleLayout.findViewById(R.id.common_back_btn));
        backBtn.setVisibility(View.VISIBLE);

        titleTV = (TextView) findViewById(R.id.common_title_tv);
        titleTV.setText(getString(R.string.conf_summary_info_title));

        mSubjectTV = (TextView) findViewById(R.id.conf_summary_info_subject_body);
        mTimeTV = (TextView) findViewById(R.id.conf_summary_info_time_body);
        questionWV = (WebView) findViewById(R.id.question_wv);
        createTimeTV = (TextView) findViewById(R.id.conf_summary_create_time_content);
    }

    /**
     * 处理画面需要的数据信息
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void processData() {
        // If the extra holds no summary, no query starts and the views keep their layout defaults.
        mConfSummary = (ConfSummary) getIntent().getSerializableExtra("extra_conference_summary");
        LogUtil.i(TAG, "mconfSummary = %s", mConfSummary);
        if (mConfSummary != null) {
            QuerySummaryDetailTask queryTask = new QuerySummaryDetailTask();
            queryTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configWebViews() {
        LogUtil.i(TAG, "configWebViews");
        // JavaScript stays off, so the body is shown as static HTML only.
        questionWV.getSettings().setJavaScriptEnabled(false);
        questionWV.getSettings().setDefaultTextEncodingName("utf-8");
        questionWV.setBackgroundColor(getResources().getColor(R.color.base_bg_white));
        questionWV.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        questionWV.getSettings().setDefaultFixedFontSize(
                getResources().getDimensionPixelOffset(R.dimen.LargeTextSize));
        questionWV.setHorizontalScrollBarEnabled(false);
        questionWV.setVerticalScrollBarEnabled(false);
    }

    @Override
    public boolean isEnableSildingFinishLayout() {
        return false;
    }

    /**
     * 释放资源
     */
    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Clearing these lets a late task detect a destroyed screen. showErrorMsg returns early on
        // a null context, and doInBackground skips the query once the summary is gone.
        mContext = null;
        mConfSummary = null;
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
        case R.id.common_back_btn: {
            onBackPressed();
            break;
        }
        default: {
            break;
        }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void showErrorMsg(int errorCode) {
        if (mContext == null) {
            return;
        }
        // The same network-timeout text is shown for every errorCode.
        String errMsg = mContext.getString(R.string.login_network_timeout_msg);
        PromptUtil.showProgressResult(mContext, errMsg, -1, null);
    }

    /**
     * 查询成功后填充画面
     */
    private void configureUi(ConfSummaryDetail confSummary) {
        try {
            if (confSummary == null) {
                LogUtil.w(TAG, "summary info is null");
            } else {
                LogUtil.i(TAG, "configureUi -> info = %s,info.taskDesc = %s", confSummary.toString(),confSummary.taskDesc);
                // 设置摘要人信息
                Contacter userInfo = ContacterMgr.getInstance().getContacter(confSummary.creator);
                mSubjectTV.setText(getString(R.string.project_team_summary_title)
                        + StringUtil.urlDecode(confSummary.conferenceTitle));
                mTimeTV.setText(getString(R.string.project_team_summary_time)
                        + getYearMonthDayWeekTimeStr(mContext, confSummary.confStartTime));
                // Once the summary has been edited, the label shows the update time; otherwise it
                // shows the creation time.
                String createTimeStr = getYearMonthDayWeekTimeStr(mContext, confSummary.isUpdated() ? confSummary.updateTime : confSummary.createTime);
                createTimeTV.setText(String.format(
                        getString(R.string.chatoption_summary_info_create_label),
                        userInfo.realName, createTimeStr));
                questionWV.setVisibility(View.VISIBLE);
                String dataStr = StringUtil.urlDecode(confSummary.confSummary);
                // A body that already begins with a style block keeps it. Leading whitespace does
                // not affect this check because of the trim.
                if (!dataStr.trim().startsWith("<style>")) {
                    dataStr = WEB_STYLE + dataStr;
                }
                
                // After decoding and styling, the text is passed through StringUtil.urlEncode
                // again. loadData gets no encoding name, so the WebView reads the string as
                // encoded data rather than as raw HTML.
                questionWV.loadData(StringUtil.urlEncode(dataStr), "text/html; charset=UTF-8", null);
            }

        } catch (Exception e) {
            // Any failure while filling the views is logged and swallowed, so the screen stays
            // open with whatever was set before it.
            e.printStackTrace();
            LogUtil.e(TAG, "configureUi -> error!" + e.getMessage());
        }
    }

    private String getYearMonthDayWeekTimeStr(Context context, long timestamp) {
        // Joins DateUtil's date-with-weekday string and its time string for the same timestamp
        // with one space.
        StringBuilder sb = new StringBuilder();
        sb.append(DateUtil.getYearMonthDayWeekString(context, timestamp, false, true));
        sb.append(" ").append(DateUtil.getTimeString(timestamp, false, context));
        return sb.toString();
    }

    /**
     * 查询项目摘要信息详细信息任务
     */
    class QuerySummaryDetailTask extends AsyncTask<Void, Void, ReturnMessage> {

        /**
         * The waiting dialog is shown in onPreExecute and dismissed in onPostExecute.
         */
        Dialog pDialog;

        @Override
        protected ReturnMessage doInBackground(Void... params) {
            // The fresh ReturnMessage returned when the summary is gone goes through the same
            // success and body checks in onPostExecute as a server reply.
            ReturnMessage rm = new ReturnMessage();
            // mConfSummary is cleared in onDestroy, so it may be null by the time this runs.
            ConfSummary summary = mConfSummary;
            if (summary == null) {
                return rm;
            }
            long summaryId = summary.summaryId;
            LogUtil.i(TAG, "start query summary detail info,   summaryId = %d", summaryId);
            rm = ConferenceMgrImpl.getInstance().requestConfSummaryInfo(summaryId);
            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            super.onPostExecute(result);
            // The dialog is dismissed first, so it is gone on both the error path and the success
            // path.
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }

            // A reply reported as successful but without a body is handled like a failure.
            if ((!result.isSuccessFul()) || (result.body == null)) {
                LogUtil.e(TAG, "query summary detail failed, error code = %d", result.errorCode);
                showErrorMsg(result.errorCode);
            } else {
                LogUtil.i(TAG, "query summary detail success");
                ConfSummaryDetail info = (ConfSummaryDetail) result.body;
                configureUi(info);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This runs on the main thread before doInBackground. mContext is still set here
            // because the task is started from onCreate.
            String onSubmittingMsg = mContext.getString(R.string.common_waiting_msg);
            pDialog = PromptUtil.showProgressMessage(onSubmittingMsg, mContext, null);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key press is only recorded for tracing; the base class does the handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Each of these lifecycle hooks wraps its super call with NBS begin and end markers so the
	 * tracer can time it.
	 */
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
		// onStart and onStop also report the activity's start and stop to
		// NBSApplicationStateMonitor.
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
