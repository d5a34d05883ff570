/*
 * A button that shows the day of month of a task deadline and lets the user pick or clear it. A
 * tap opens a DatePickerDialog set to the stored deadline, or to today when none is stored. The
 * set button goes through onDateSet, which stores the picked day after
 * DateUtil.getSomeDay00TimeMillis. The clear button stores 0. Every change, including
 * setDeadlineTime from code, updates the icon and text and notifies OnDeadlineChangeListener.
 */
package com.sellelor.tasksdk.ui.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.tasksdk.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.Calendar;

/**
 * 任务截止日期按钮
 */
@SuppressWarnings("all")
public class TaskDeadlineBtn extends FrameLayout implements DatePickerDialog.OnDateSetListener {

	private static final String TAG = TaskDeadlineBtn.class.getSimpleName();
	
	private ImageView deadlineImage;
	private TextView deadlineTV;
	/**
	 * Epoch milliseconds of the deadline; 0 means no deadline.
	 */
	private long deadlineTime;
	
	private OnDeadlineChangeListener changeListener;
	
	public TaskDeadlineBtn(Context context) {
		this(context, null);
	}
	
	public TaskDeadlineBtn(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TaskDeadlineBtn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater.from(context).inflate(R.layout.ts_task_deadline_btn, this, true);
		
		init();
	}
	
	private void init() {
		deadlineImage = (ImageView) findViewById(R.id.ts_task_deadline_iv);
		deadlineTV = (TextView) findViewById(R.id.ts_task_deadline_tv);
		
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				showDatePickerDialog();
				NBSActionInstrumentation.onClickEventExit();
			}
		});
	}

	private void onDeadlineSelected(long deadlineTime) {
    	setDeadlineText(deadlineTime);
    	setDeadlineImage(R.mipmap.ts_task_deadline_selected);
    	
    	if(changeListener != null) {
    		changeListener.onDeadlineChange(false, deadlineTime);
    	}
	}
	
	//加载选中后的图片
	public void setDeadlineImage(int resId) {
		deadlineImage.setImageResource(resId);
	}
	
	//恢复默认imageView选中效果
	private void onDeadlineCleaned() {
		setDeadlineImage(R.mipmap.ts_task_deadline_normal);
		deadlineTV.setText("");
		
		if(changeListener != null) {
			changeListener.onDeadlineChange(true, 0);
		}
	}
	
	private void showDatePickerDialog() {
		Calendar calendar = Calendar.getInstance();
		
		//若设置的有截止时间，则显示设置的时间点
		if(this.deadlineTime != 0) {
			calendar.setTimeInMillis(deadlineTime);
		}
		
		// Calendar months run from 0 to 11, and DatePickerDialog takes the same range, so the
		// month is passed through unchanged.
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		DatePickerDialog pickerDialog = new DatePickerDialog(getContext(), this, year, month, day);
		// Passing the dialog itself as the positive listener lets DatePickerDialog handle the set
		// button, which delivers the chosen date to onDateSet.
		pickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.ts_task_deadline_picker_btn_set_title), pickerDialog);
		pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.ts_task_deadline_picker_btn_clear_title), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing stores 0 and then resets the icon and text; the listener receives
				// isCanceled true with time 0.
				dialog.cancel();
				
				//点击清除按钮，将截止时间清空
				deadlineTime = 0;
				TaskDeadlineBtn.this.onDeadlineCleaned();
			}
		});
		
		pickerDialog.show();
	}
	
	public long getDeadlineTime() {
		return deadlineTime;
	}

	/**
	 * Any value above 0 counts as selected. Zero or a negative value is treated as cleared but
	 * stored as given. The listener is notified either way, so values set from code also fire
	 * callbacks.
	 */
	public void setDeadlineTime(long deadlineTime) {
		this.deadlineTime = deadlineTime;
		
		if(deadlineTime > 0) {
			onDeadlineSelected(deadlineTime);
		}else {
			onDeadlineCleaned();
		}
	}
	
	//日期选择对话框选择一项后回调
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		//注意：Calendar的month从0~11进行月份的区分
    	Calendar calendar = Calendar.getInstance();
    	// Only the date fields are replaced, so the hour, minute and second still come from the
    	// current time until DateUtil.getSomeDay00TimeMillis processes the value.
    	calendar.set(Calendar.YEAR, year);
    	calendar.set(Calendar.MONTH, monthOfYear);
    	calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		
    	LogUtil.i(TAG, "year: %d, month: %d, day: %d", year, monthOfYear, dayOfMonth);
    	
    	long pickerTime = calendar.getTimeInMillis();

    	// A picked time at or before the epoch is handled like the clear button and stores 0.
    	if(pickerTime <= 0) {
    		this.deadlineTime = 0;
    		this.onDeadlineCleaned();
		}else {
	    	this.deadlineTime = DateUtil.getSomeDay00TimeMillis(pickerTime);
	    	this.onDeadlineSelected(deadlineTime);
		}
	}
	
	/**
	 * Shows only the day of month, padded to two digits: day 7 becomes "07" and day 23 stays "23".
	 */
	private void setDeadlineText(long deadlineTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(deadlineTime);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		String dayText = day < 10 ? ("0" + day) : String.valueOf(day);
		deadlineTV.setText(dayText);
	}
	
	public OnDeadlineChangeListener getChangeListener() {
		return changeListener;
	}

	public void setChangeListener(OnDeadlineChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	/**
	 * 截止时间变化回调
	 */
	public interface OnDeadlineChangeListener {
		/**
		 * isCanceled is true with deadlineTime 0 when the deadline is cleared, and false with the
		 * stored time when one is selected.
		 */
		void onDeadlineChange(boolean isCanceled, long deadlineTime);
	}
}
