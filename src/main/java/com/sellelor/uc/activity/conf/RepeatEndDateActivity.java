/*
 * Screen for choosing when a repeating item stops repeating, either never or at the end of a
 * chosen day. The current value comes in as the "extra_repeat_end_time" extra in epoch seconds,
 * where 0 means no end date. Tapping the no-end row resets the value to 0, and tapping the
 * end-date row opens a date picker whose choice is stored as 23:59:59 of that day. setChooseImage
 * redraws both rows from repeatEndDate after every change. Leaving through the back button or the
 * back key returns the value as RESULT_OK, and tracing hooks bracket the lifecycle methods.
 */
package com.sellelor.uc.activity.conf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.util.DateUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.Calendar;

@NBSInstrumented
public class RepeatEndDateActivity extends BaseActivity implements View.OnClickListener {
    public NBSTraceUnit _nbs_trace;
    private Context context;
    private ImageView backIV;
    private TextView titleTV;
    private ImageView noRepeatEndDateIV;
    private RelativeLayout notRepeatEndDateLy;
    private ImageView repeatEndDateIV;
    private RelativeLayout repeatEndDateLy;
    private TextView repeatEndDateTV;
    /**
     * Epoch seconds, not milliseconds; any value at or below 0 is shown and returned as "no end
     * date".
     */
    private long repeatEndDate = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repeat_end_date);
        context = this;
        initView();
        // This must run after initView because setChooseImage writes to the views that initView
        // looks up.
        processExtraData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        backIV = (ImageView) this.findViewById(R.id.common_back_btn);
        titleTV = (TextView) this.findViewById(R.id.common_title_tv);
        backIV.setVisibility(View.VISIBLE);
        titleTV.setVisibility(View.VISIBLE);
        titleTV.setText(context.getString(R.string.add_conference_peroid_property_end_date));

        noRepeatEndDateIV = (ImageView) this.findViewById(R.id.no_repeate_end_date_checked_iv);
        repeatEndDateIV = (ImageView) this.findViewById(R.id.repeate_end_date_checked_iv);
        repeatEndDateTV = (TextView) this.findViewById(R.id.repeat_end_time_tv);
        notRepeatEndDateLy = (RelativeLayout) this.findViewById(R.id.not_repeate_end_date_ly);
        repeatEndDateLy = (RelativeLayout) this.findViewById(R.id.repeate_end_date_ly);
        notRepeatEndDateLy.setOnClickListener(this);
        repeatEndDateLy.setOnClickListener(this);
        backIV.setOnClickListener(this);
    }

    private void processExtraData() {
        Intent intent = this.getIntent();
        // A missing extra defaults to 0, so the screen opens with "no end date" selected.
        repeatEndDate = intent.getLongExtra("extra_repeat_end_time", 0);
        setChooseImage();
    }

    private void setChooseImage() {
        if (repeatEndDate > 0) {
            noRepeatEndDateIV.setVisibility(View.GONE);
            repeatEndDateIV.setVisibility(View.VISIBLE);
            repeatEndDateTV.setVisibility(View.VISIBLE);
            // The value is multiplied by 1000 because formatDate takes milliseconds; for example,
            // 86400 seconds becomes 86400000 ms.
            String dateString = DateUtil.formatDate(repeatEndDate * 1000, 2);
            repeatEndDateTV.setText(dateString);
        } else {
            noRepeatEndDateIV.setVisibility(View.VISIBLE);
            repeatEndDateIV.setVisibility(View.GONE);
            repeatEndDateTV.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int vId = v.getId();
        if (vId == R.id.not_repeate_end_date_ly) {
            repeatEndDate = 0;
            setChooseImage();
        } else if (vId == R.id.repeate_end_date_ly) {
            showDatePickerDialog();
        } else if (vId == R.id.common_back_btn) {
            // The back button goes through onBackPressed, so it returns the result the same way as
            // the hardware back key.
            onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onBackPressed() {
        // The result is always RESULT_OK, even if nothing changed, so the caller always receives
        // the current value.
        Intent intent = new Intent();
        intent.putExtra("extra_repeat_end_time", repeatEndDate);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    /**
     * show dialog to choose datetime
     */
    public void showDatePickerDialog() {
        Long startTime = null;
        if (repeatEndDate > 0) {
            // The picker opens on the saved end date; with no end date it opens on today.
            startTime = repeatEndDate * 1000;
        } else {
            startTime = System.currentTimeMillis();

        }

        // init date
        Calendar calendar = Calendar.getInstance();
        if (startTime != null && startTime != 0) {
            calendar.setTimeInMillis(startTime);
        }

        // set current date into datepicker
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, like DatePickerDialog's month argument, so it is passed
        // through unchanged.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog datePickerDiaolog = new DatePickerDialog(context,
                DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance();
                        // Setting 23:59:59 makes the chosen day count in full. The milliseconds
                        // left over from getInstance do not matter because the next line truncates
                        // them.
                        calendar.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
                        // Dividing by 1000 converts back to the seconds used by the extra and by
                        // setChooseImage.
                        repeatEndDate = calendar.getTimeInMillis() / 1000;
                        setChooseImage();
                    }
                }, year, month, day);

        if (datePickerDiaolog.isShowing()) {
            datePickerDiaolog.dismiss();
        }
        datePickerDiaolog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        datePickerDiaolog.show();
        // This runs after show so the dialog's views exist and the title can be found and
        // recoloured.
        hackDialogTitle(datePickerDiaolog);
    }

    private void hackDialogTitle(Dialog dialog) {
        if (dialog != null) {
            // The framework title id is resolved by name at runtime. The null check below skips
            // recolouring when no such view is found.
            int titleDivierId = dialog.getContext().getResources()
                    .getIdentifier("android:id/alertTitle", null, null);
            TextView tvTitle = (TextView) dialog.findViewById(titleDivierId);
            if (tvTitle != null) {
                tvTitle.setTextColor(dialog.getContext().getResources()
                        .getColor(R.color.holo_blue_light));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Like the other lifecycle overrides, this only adds tracing calls around the normal
        // superclass behaviour.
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
