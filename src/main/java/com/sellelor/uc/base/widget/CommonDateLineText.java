/*
 * Wraps a date label over a background view inflated from common_date_line; every constructor
 * chains to the three-argument one, so init runs once.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sellelor.uc.R;

public class CommonDateLineText extends FrameLayout {

	private TextView dateTextView;
	private View dateBgView;
	public CommonDateLineText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CommonDateLineText(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	public CommonDateLineText(Context context){
		this(context, null);
	}

	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.common_date_line, this, true);
		dateTextView = (TextView)findViewById(R.id.common_msg_time_tv);
		dateBgView = (View)findViewById(R.id.common_date_bg);
	}

	@Override
	public void setAlpha(float alpha) {
		dateBgView.setAlpha(alpha);
	}

	public void setText(CharSequence text){
		dateTextView.setText(text);
	}
}
