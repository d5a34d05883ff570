/*
 * Shows one review photo with its annotation dots and a panel of review text laid over it.
 * onCreate reads a BBSImage from the launching intent and hands its image URL and dot list to the
 * PostilLayout. It then sets a passed or not-passed badge from the image's status and fills a
 * scrollable text view with the reviewer's opinion followed by the text of each dot. Tapping the
 * photo hides or reshows the text panel, and the back icon or left label leaves the screen. Each
 * lifecycle and input callback is wrapped in NBS tracing calls placed around the super call.
 */
package com.sellelor.uc.biz.appcenter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.view.PostilLayout;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

@NBSInstrumented
public class BBSPostilPhotoActivity extends AppCompatActivity implements View.OnClickListener{
    public NBSTraceUnit _nbs_trace;
    private ImageView ivBack;
    private TextView tvLeft;
    private ScrollView rlContent;
    private TextView tvAuditResult;
    private PostilLayout layoutContent;
    private TextView tvContent;

    private static final String TAG = BBSPostilPhotoActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the timing covers layout inflation;
        // activityCreateEndIns closes it only after the listeners are set.
        NBSTraceEngine.startTracing(getClass().getName());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbs_postil_photo);
        LogUtil.i(TAG, "onCreate");

        // Views must be bound before initData writes into them and before initListener attaches
        // click handlers, so this order cannot change.
        initView();
        initData(getIntent());
        initListener();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView(){
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvLeft = (TextView) findViewById(R.id.tv_left);
        rlContent = (ScrollView) findViewById(R.id.rl_content);
        tvAuditResult = (TextView) findViewById(R.id.tv_audit_result);
        layoutContent = (PostilLayout) findViewById(R.id.layoutContent);

        tvContent = (TextView) findViewById(R.id.tv_content);
        // Lets the text view scroll its own content when the review text is taller than the view.
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    private void initData(Intent intent){
        // The intent is expected to carry a BBSImage under this key, and that image's postilDots
        // list is read directly by the loop below.
        BBSImage bbsImage = (BBSImage) intent.getSerializableExtra("extra_bbs_attach");
        ArrayList<PostilDot> mPostilDotArrayList = bbsImage.postilDots;

        layoutContent.setData(bbsImage.fileUrl, mPostilDotArrayList);
        // 2: not passed, 1: passed
        if(bbsImage.status == 2)
        {
            // Status 2 gets the not-passed drawable, text and color, and status 1 gets the passed
            // set; any other status leaves the badge as the layout defines it.
            tvAuditResult.setBackgroundDrawable(getResources().getDrawable(R.drawable.bbs_audit_not_passed));
            tvAuditResult.setText(R.string.uc_bbs_task_not_pass);
            tvAuditResult.setTextColor(getResources().getColor(R.color.grape_fruit));
        }
        else if(bbsImage.status == 1)
        {
            tvAuditResult.setBackgroundDrawable(getResources().getDrawable(R.drawable.bbs_audit_pass_or_default));
            tvAuditResult.setText(R.string.uc_bbs_task_pass);
            tvAuditResult.setTextColor(getResources().getColor(R.color.greyish_brown));
        }

        String auidtContent;
        StringBuilder stringBuilder = new StringBuilder();

        // The text is built in this order: the opinion heading, then the opinion or a placeholder,
        // then the annotation heading, then one line per dot with non-empty text, each line ending
        // in a newline.
        stringBuilder.append(getString(R.string.uc_bbs_task_audit_opinion)).append("\n");

        auidtContent = bbsImage.auditOpinion;
        if (TextUtils.isEmpty(auidtContent)) {
            stringBuilder.append(getString(R.string.uc_bbs_no_audit_opinion)).append("\n");
        } else {
            stringBuilder.append(auidtContent).append("\n");
        }

        stringBuilder.append(getString(R.string.uc_bbs_postil_content)).append("\n");

        // Stays true unless some dot has non-empty text; if it stays true, the same placeholder
        // string used for a missing opinion is appended.
        boolean isNoPostil = true;
        for (int i = 0; i < mPostilDotArrayList.size(); i++) {
            PostilDot postilDot = mPostilDotArrayList.get(i);
            auidtContent = postilDot.text;
            if (TextUtils.isEmpty(auidtContent)) {
                continue;
            }
            // Numbers come from the dot's list position, not a running count. i + 1 is added as
            // ints before string concatenation, so i = 0 gives "1. ", and dots with texts "", "a",
            // "b" yield "2. a" and "3. b".
            isNoPostil = false;
            // 批注点标识符
            stringBuilder.append(i + 1 + ". ").append(postilDot.text).append("\n");
        }

        if (isNoPostil) {
            stringBuilder.append(getString(R.string.uc_bbs_no_audit_opinion)).append("\n");
        }
        // The panel always starts visible; onClick toggles it afterwards.
        rlContent.setVisibility(View.VISIBLE);
        tvContent.setText(stringBuilder);
    }

    private void initListener(){
        ivBack.setOnClickListener(this);
        tvLeft.setOnClickListener(this);
        layoutContent.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        switch (id){
            case R.id.iv_back:
            case R.id.tv_left:
                // The back icon and the left label share one action, the default back behavior.
                onBackPressed();
                break;
            case R.id.layoutContent:
                int visibility = rlContent.getVisibility();
                if(View.VISIBLE == visibility){
                    // INVISIBLE rather than GONE keeps the panel's space in the layout while it is
                    // hidden, so the next tap restores it in place.
                    rlContent.setVisibility(View.INVISIBLE);
                }else{
                    rlContent.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        // Reports the key to tracing, then leaves handling to the default implementation with its
        // result unchanged.
        boolean result= super.onKeyDown(keyCode, event);
        return result;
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
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
