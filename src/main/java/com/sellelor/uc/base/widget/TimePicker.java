package com.sellelor.uc.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * 滚轮式时间选择
 */
public class TimePicker extends FrameLayout {

    /**
     * 时间变化回调，am_pm为上午/下午标记（24小时制时为空串）
     */
    public interface OnTimeChangedListener {
        void onTimeChanged(TimePicker view, int hourOfDay, int minute, String am_pm);
    }

    private final android.widget.TimePicker picker;
    private OnTimeChangedListener listener;

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        picker = new android.widget.TimePicker(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light));
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        picker.setOnTimeChangedListener(new android.widget.TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(android.widget.TimePicker view, int hourOfDay, int minute) {
                if (listener != null) {
                    String amPm = picker.is24HourView() ? "" : (hourOfDay < 12 ? "AM" : "PM");
                    listener.onTimeChanged(TimePicker.this, hourOfDay, minute, amPm);
                }
            }
        });
    }

    public void setIs24HourView(boolean is24HourView) {
        picker.setIs24HourView(is24HourView);
    }

    public void setCurrentTime(int hourOfDay, int minute) {
        picker.setCurrentHour(hourOfDay);
        picker.setCurrentMinute(minute);
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.listener = listener;
    }
}
