/*
 * Lets the user pick one of two sex values for a contact tag and save it. The title and the
 * CustomTag come in through the intent. value holds the current pick ("1" for the man row, "2" for
 * the woman row) and starts as the tag's own value. Tapping a row moves the check mark and updates
 * value; the complete button leaves an unchanged value alone and otherwise hands the new value to
 * ModifyUserTagsActivity.UpdateTagTask on the common pool.
 */
package com.sellelor.uc.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.settings.ModifyUserTagsActivity;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.contact.CustomTag;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class ContacterSexModifyActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "ContacterSexModifyActivity";
    public NBSTraceUnit _nbs_trace;
    /**
     * Tag being edited, read from the "edit_text_content" extra; its tagValue is the saved value
     * that commitContent compares against.
     */
    CustomTag tag;
    TextView titleTV;
    RelativeLayout manRl;
    RelativeLayout womanRl;
    ImageView backBtn;
    Button commitBtn;
    /**
     * Check mark shown on the man row; selBtn2 plays the same role for the woman row.
     */
    ImageView selBtn1;
    ImageView selBtn2;
    /**
     * Current selection; it stays null until a row is picked if the tag value is neither MAN nor
     * WOMAN.
     */
    String value;
    final String MAN = "1";
    final String WOMAN = "2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacter_sex_modify);
        initView();
        // selectItem needs the views found by initView, so the two calls must keep this order.
        selectItem();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        manRl = (RelativeLayout) findViewById(R.id.man_rl);
        womanRl = (RelativeLayout) findViewById(R.id.woman_rl);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        selBtn1 = (ImageView) findViewById(R.id.common_right_imgone);
        selBtn2 = (ImageView) findViewById(R.id.common_right_imgtwo);

        backBtn.setVisibility(View.VISIBLE);
        commitBtn = (Button) findViewById(R.id.common_complete_btn);
        commitBtn.setVisibility(View.VISIBLE);

        backBtn.setOnClickListener(this);
        manRl.setOnClickListener(this);
        womanRl.setOnClickListener(this);
        commitBtn.setOnClickListener(this);
    }

    private void selectItem() {
        Intent intent = getIntent();
        titleTV.setText(intent.getStringExtra("edit_text_title"));
        tag = (CustomTag) intent.getSerializableExtra("edit_text_content");
        setSexTagValue();
    }

    private void setSexTagValue() {
        // Any other tag value leaves both marks as the layout shows them and leaves value null.
        if (MAN.equals(tag.tagValue)) {
            setChooseImage(selBtn1, selBtn2);
            value = MAN;
        } else if (WOMAN.equals(tag.tagValue)) {
            setChooseImage(selBtn2, selBtn1);
            value = WOMAN;
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.common_complete_btn) {
            commitContent();
        } else if (id == R.id.man_rl) {
            setChooseImage(selBtn1, selBtn2);
            value = MAN;
        } else if (id == R.id.woman_rl) {
            setChooseImage(selBtn2, selBtn1);
            value = WOMAN;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Shows the check on btn1 and hides btn2, so exactly one of the pair is visible after each
     * call.
     */
    private void setChooseImage(ImageView btn1, ImageView btn2) {
        btn1.setImageResource(R.drawable.check_item_selected);
        btn1.setVisibility(View.VISIBLE);
        btn2.setVisibility(View.GONE);
    }

    public void commitContent() {
        // Example: with tag value "1" and the man row still picked, the screen closes without a
        // request; picking the woman row instead starts the update with "2". When value is null,
        // nothing happens.
        if (value != null && value.equals(tag.tagValue)) {
            onBackPressed();
        } else if (value != null) {
            new ModifyUserTagsActivity.UpdateTagTask(this, value, tag).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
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
