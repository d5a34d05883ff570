/*
 * A clock-style busy indicator: the frame inflates a clock layout whose hour and minute hand
 * images rotate with animations loaded from resources. Each constructor inflates the layout and
 * prepares both animations with a linear interpolator, so the hands turn at a constant rate.
 * Callers show it with startAnim and end it with stopAnim.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;

public class ChatClockProgressBar extends FrameLayout
{
	private ImageView hourIV;
	private ImageView minuteIV;
	private Animation hourAnim, minuteAnim;
	private Context context;
	
	public ChatClockProgressBar(Context context)
	{
		super(context);
		this.context = context;
		init();
	}
	
	public ChatClockProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public ChatClockProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	private void init()
	{
		LayoutInflater.from(context).inflate(R.layout.clock_progress_bar, this, true);
		hourIV = (ImageView)findViewById(R.id.hour_hand_iv);
		minuteIV = (ImageView)findViewById(R.id.minute_hand_iv);
		
		initAnim();
	}
	
	public void startAnim()
	{
		// Nothing starts unless both animations were loaded.
		if (hourAnim != null && minuteAnim != null)
		{
			hourIV.startAnimation(hourAnim);
			minuteIV.startAnimation(minuteAnim);
		}
	}
	
	private void initAnim()
	{
		// Loaded with the application context; duration and rotation come from the animation
		// resources.
		hourAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.hour_anim);
		minuteAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.minute_anim);
		
		LinearInterpolator lin = new LinearInterpolator();
		hourAnim.setInterpolator(lin);
		minuteAnim.setInterpolator(lin);
	}
	
	public void stopAnim()
	{
		// Clearing the animations stops both hands at once.
		hourIV.clearAnimation();
		minuteIV.clearAnimation();
	}
}
