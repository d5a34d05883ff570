/*
 * Shows a DurationPicker inside an AlertDialog and reports the chosen hours and minutes to an
 * OnDurationSetListener when the positive button is pressed. The constructor inflates the dialog
 * layout, seeds the picker with the initial values, and registers the dialog as both the button
 * handler and the picker's change listener. The picker's current values are written to the
 * instance-state Bundle and read back from it. The data-set setters swap the picker's value lists
 * and then re-select the values given at construction.
 */
package com.sellelor.uc.activity.conf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.sellelor.uc.R;

public class DurationPickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
		DurationPicker.OnDurationChangedListener {

	private static final String HOUR = "hour";
	private static final String MINUTE = "minute";
	private DurationPicker mDurationPicker;
	private OnDurationSetListener mCallBack;

	/**
	 * The hour and minute passed to the constructor. The data-set setters re-apply these after
	 * replacing the picker's lists, so values set later through upDateDuration are not what they
	 * restore.
	 */
	int mInitialHour;
	int mInitialMinute;

	/**
	 * @param context
	 *            The parent context.
	 * @param initialHourInDay
	 *            The initial duration hour.
	 * @param initialMinute
	 *            The initial duration minute.
	 * @param callBack
	 *            How parent is notified.
	 */
	protected DurationPickerDialog(Context context, int initialHourInDay, int initialMinute,
			OnDurationSetListener callBack) {
		super(context);
		mInitialHour = initialHourInDay;
		mInitialMinute = initialMinute;
		mCallBack = callBack;
		// A tap outside the dialog cancels it. Only the positive button calls back, so cancelling
		// reports nothing to the listener.
		this.setCanceledOnTouchOutside(true);
		setIcon(0);

		setTitle(R.string.add_confrence_duration_dialog_title);
		setButton(BUTTON_POSITIVE, context.getText(R.string.common_complete_btn_title), this);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.duration_picker_dialog, null);
		setView(view);
		// The inflated layout must contain a DurationPicker with this id; otherwise findViewById
		// returns null and the setter calls below throw.
		mDurationPicker = (DurationPicker) view.findViewById(R.id.durationPicker);
		
		mDurationPicker.setCurrentHour(mInitialHour);
		mDurationPicker.setCurrentMinute(mInitialMinute);
		mDurationPicker.setOnDurationChangedListener(this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no listener the dialog just closes and the picked values are dropped.
		if (mCallBack != null) {
			mDurationPicker.clearFocus();
			mCallBack.onDurationSet(mDurationPicker,
					mDurationPicker.getCurrentHour(),
					mDurationPicker.getCurrentMinute());
		}
	}

	@Override
	public void onDurationChanged(DurationPicker view, int hourOfDay, int minute) {
	}

	public void upDateDuration(int hour, int min) {
		mDurationPicker.setCurrentHour(hour);
		mDurationPicker.setCurrentMinute(min);
	}

	/**
	 * The callback used to indicate the user is done filling in the duration
	 * (they clicked on the positive button).
	 */
	public interface OnDurationSetListener {
		void onDurationSet(DurationPicker view, int hourOfDay, int minute);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt(HOUR, mDurationPicker.getCurrentHour());
		state.putInt(MINUTE, mDurationPicker.getCurrentMinute());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Bundle.getInt yields 0 for a missing key, so a state saved without these entries
		// restores 0 hours and 0 minutes.
		int hour = savedInstanceState.getInt(HOUR);
		int minute = savedInstanceState.getInt(MINUTE);
		mDurationPicker.setCurrentHour(hour);
		mDurationPicker.setCurrentMinute(minute);
	}

	public void setMinutesDataSet(int previousMin, int nextMin, String[] prevSetOne) {
		if (mDurationPicker != null) {
			mDurationPicker.setMinutesDataSet(previousMin, nextMin, prevSetOne);
			// Re-selects the constructor's minute rather than the one currently shown, so anything
			// picked before this call is replaced.
			mDurationPicker.setCurrentMinute(mInitialMinute);
		}
	}
	
	public void setHoursDataSet(int previousHour, int nextHour, String[] prevSetOne) {
		if (mDurationPicker != null) {
			mDurationPicker.setHoursDataSet(previousHour, nextHour, prevSetOne);
			// Same rule for hours: after the new list is set, the picker goes back to the
			// constructor's hour.
			mDurationPicker.setCurrentHour(mInitialHour);
		}
	}
}
