/*
 * Composite view holding an hour and a minute NumberPicker whose positions map through optional
 * label arrays to the numbers reported. By default the minute picker shows 0, 15, 30 and 45 twice;
 * setHoursDataSet and setMinutesDataSet swap in new ranges and labels. The getters parse the label
 * at the current position, or return the raw position when no labels are set. Any spinner change,
 * and any setCurrentHour or setCurrentMinute call, sends the current hour and minute to the
 * listener, which defaults to a no-op.
 */
package com.sellelor.uc.activity.conf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;

/**
 * 时间选择器
 * 支持分钟数修改
 * 
 */
public class DurationPicker extends FrameLayout
{
    private static final String TAG = "DurationPicker";

    private NumberPicker mHourSpinner;

    private NumberPicker mMinuteSpinner;

    private EditText mHourSpinnerInput;

    private EditText mMinuteSpinnerInput;

    // 小时列表
    private String[] mHourStrings;

    // 分钟列表
    private String[] mMinuteStrings;

    /**
     * 回调
     */
    private OnDurationChangedListener mCallBack;
    
    /**
     * The callback used to indicate the user changed the duration.
     */
    public interface OnDurationChangedListener
    {
        /**
         * Called upon a duration change.
         * 
         * @param view The view associated with this listener.
         * @param hour The current hour value of the picker.
         * @param minute The current minute value of the picker.
         */
        void onDurationChanged(DurationPicker view, int hour, int minute);
    }

    /**
     * Installed by the constructor so a listener is always present after construction; the null
     * checks still allow setOnDurationChangedListener(null).
     */
    private OnDurationChangedListener NO_OP_CHANGE_LISTENER = new OnDurationChangedListener()
    {
        public void onDurationChanged(DurationPicker view, int hour, int minute)
        {
        }
    };

    private NumberPicker.OnValueChangeListener mSpinnerChangeListener = new NumberPicker.OnValueChangeListener()
    {
        public void onValueChange(NumberPicker picker, int oldVal, int newVal)
        {
            if (mCallBack != null)
            {
                // Reports both current values, not only the one belonging to the picker that
                // changed.
                mCallBack.onDurationChanged(DurationPicker.this, getCurrentHour(), getCurrentMinute());
            }
        }
    };

    /**
     * @param context The application environment.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public DurationPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.duration_picker, this, true);

        // 0，15，30，45 两轮循环
        mMinuteStrings = new String[] {"0", "15", "30", "45", "0", "15", "30", "45"};

        mHourSpinner = (NumberPicker)findViewById(R.id.duration_picker_hour);
        mHourSpinner.setMinValue(0);
        mHourSpinner.setMaxValue(23);
        // Finds the picker's internal text field by scanning its children, keeping the last
        // EditText found, so its keyboard action can be set to Next.
        for (int i = 0; i < mHourSpinner.getChildCount(); i++)
        {
            View nChilldView = mHourSpinner.getChildAt(i);
            if (nChilldView instanceof EditText)
            {
                mHourSpinnerInput = (EditText)nChilldView;
            }
        }
        mHourSpinnerInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mMinuteSpinner = (NumberPicker)findViewById(R.id.duration_picker_minute);
        for (int i = 0; i < mMinuteSpinner.getChildCount(); i++)
        {
            View nChilldView = mMinuteSpinner.getChildAt(i);
            if (nChilldView instanceof EditText)
            {
                mMinuteSpinnerInput = (EditText)nChilldView;
            }
        }
        mMinuteSpinnerInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Eight labels with positions 0 to 7, so getCurrentMinute at position 5 parses "15".
        mMinuteSpinner.setDisplayedValues(mMinuteStrings);
        mMinuteSpinner.setMinValue(0);
        mMinuteSpinner.setMaxValue(mMinuteStrings.length - 1);
        mHourSpinner.setOnValueChangedListener(mSpinnerChangeListener);
        mMinuteSpinner.setOnValueChangedListener(mSpinnerChangeListener);

        setOnDurationChangedListener(NO_OP_CHANGE_LISTENER);
    }

    public void setMinutesDataSet(int minValue, int maxValue, String[] minStringValues)
    {
        LogUtil.i(TAG, "setMinutesDataSet, minIndex = %d, maxIndex = %d, values = %s", minValue, maxValue, minStringValues);
        mMinuteStrings = minStringValues;
        // Labels are cleared before min and max change, so the old label array is not applied to
        // the new range; the new labels go in last.
        mMinuteSpinner.setDisplayedValues(null);
        mMinuteSpinner.setMinValue(minValue);
        mMinuteSpinner.setMaxValue(maxValue);
        mMinuteSpinner.setDisplayedValues(mMinuteStrings);
    }

    public void setHoursDataSet(int minValue, int maxValue, String[] hourStringValues)
    {
        LogUtil.i(TAG, "setHoursDataSet, minIndex = %d, maxIndex = %d, values = %s", minValue, maxValue, hourStringValues);
        mHourStrings = hourStringValues;

        mHourSpinner.setDisplayedValues(null);
        mHourSpinner.setMinValue(minValue);
        mHourSpinner.setMaxValue(maxValue);
        mHourSpinner.setDisplayedValues(mHourStrings);
    }

    public void setOnDurationChangedListener(OnDurationChangedListener callBack)
    {
        mCallBack = callBack;
    }

    public int getCurrentHour()
    {
        // With hour labels {"1","2","4"} and picker position 2 this returns 4; without labels the
        // position itself is the hour.
        return (mHourStrings != null) ? Integer.parseInt(mHourStrings[mHourSpinner.getValue()]) : mHourSpinner.getValue();
    }

    public int getCurrentMinute()
    {
        return (mMinuteStrings != null) ? Integer.parseInt(mMinuteStrings[mMinuteSpinner.getValue()]) : mMinuteSpinner.getValue();
    }

    public void setCurrentHour(int hour)
    {
        // The hour is matched against the labels; if no label matches, the hour itself is used as
        // the picker position. For example, labels {"1","2","4"} with setCurrentHour(4) select
        // position 2.
        int idx = hour;
        if (mHourStrings != null)
        {
            int found = indexOfHoursString(String.valueOf(hour));
            if (found >= 0)
            {
                idx = found;
            }
        }
        mHourSpinner.setValue(idx);
        if (mCallBack != null)
        {
            mCallBack.onDurationChanged(this, getCurrentHour(), getCurrentMinute());
        }
    }

    public void setCurrentMinute(int minute)
    {
        // An unmatched minute falls back to position 0; without labels the minute is the position.
        // With the default labels, setCurrentMinute(30) selects position 2, the first "30".
        int idx = 0;

        if (mMinuteStrings != null)
        {
            idx = indexOfMinutesString(String.valueOf(minute));
            if (idx < 0)
            {
                idx = 0;
            }
        }
        else
        {
            idx = minute;
        }

        mMinuteSpinner.setValue(idx);
        if (mCallBack != null)
        {
            mCallBack.onDurationChanged(this, getCurrentHour(), getCurrentMinute());
        }
    }

    /**
     * @param value
     * @return If not find return -1.
     */
    public int indexOfMinutesString(String value)
    {
        if ((value != null) && (mMinuteStrings != null))
        {
            int length = mMinuteStrings.length;
            String backup = null;
            // A one-digit value is also tried with a leading zero, so 5 matches "5" or "05". The
            // scan returns the first position where either form matches.
            if (value.length() == 1)
            {
                backup = "0" + value;
            }
            for (int i = 0; i < length; ++i)
            {
                if (value.equals(mMinuteStrings[i]))
                {
                    return i;
                }
                else if (backup != null && backup.equals(mMinuteStrings[i]))
                {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * @param value
     * @return If not find return -1.
     */
    public int indexOfHoursString(String value)
    {
        if ((value != null) && (mHourStrings != null))
        {
            int length = mHourStrings.length;
            for (int i = 0; i < length; ++i)
            {
                if (value.equals(mHourStrings[i]))
                {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Replaces only the labels used by the getters and lookups; the labels the minute spinner
     * displays are not updated here.
     */
    public void setMinuteString(String[] strings)
    {
        mMinuteStrings = strings;
    }
}
