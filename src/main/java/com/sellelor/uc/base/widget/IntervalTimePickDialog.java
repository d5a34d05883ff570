/*
 * Time picker dialog whose minute wheel steps by a fixed interval. The constructor passes the
 * minute as a wheel position. onAttachedToWindow relabels the platform minute NumberPicker's
 * positions as multiples of the interval. onClick converts the chosen position back into minutes
 * before calling the listener.
 */
package com.sellelor.uc.base.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.NumberPicker;
import android.widget.TimePicker;

/**
 * 分钟按固定间隔选择的时间对话框
 */
public class IntervalTimePickDialog extends TimePickerDialog {

    private final OnTimeSetListener timeSetListener;
    private final int interval;
    private final int initialMinute;
    private boolean minuteScaled;
    private TimePicker timePicker;

    public IntervalTimePickDialog(Context context, int theme, OnTimeSetListener listener, int hourOfDay, int minute,
            boolean is24HourView, int interval) {
        // The minute is given to the picker as a position: 30 with interval 15 gives position 2.
        // An interval below 1 counts as 1.
        super(context, theme, null, hourOfDay, minute / Math.max(1, interval), is24HourView);
        this.timeSetListener = listener;
        this.interval = Math.max(1, interval);
        this.initialMinute = minute;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Resources system = Resources.getSystem();
        int pickerId = system.getIdentifier("timePicker", "id", "android");
        timePicker = (TimePicker) findViewById(pickerId);
        if (timePicker == null || interval <= 1) {
            return;
        }
        NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(system.getIdentifier("minute", "id", "android"));
        if (minutePicker == null) {
            // Without a minute NumberPicker no relabelling happens, so the real minute is restored
            // and minuteScaled stays false.
            timePicker.setCurrentMinute(initialMinute);
        } else {
            minuteScaled = true;
            // Interval 15 gives 4 positions, labelled 00, 15, 30, 45.
            int count = 60 / interval;
            String[] values = new String[count];
            for (int i = 0; i < count; i++) {
                values[i] = String.format("%02d", i * interval);
            }
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(count - 1);
            minutePicker.setDisplayedValues(values);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The superclass got a null listener, so the time is reported only here.
        if (which == BUTTON_POSITIVE && timeSetListener != null && timePicker != null) {
            timePicker.clearFocus();
            // Position 2 with interval 15 reports minute 30.
            int minute = minuteScaled ? timePicker.getCurrentMinute() * interval : timePicker.getCurrentMinute();
            timeSetListener.onTimeSet(timePicker, timePicker.getCurrentHour(), minute);
        }
    }
}
