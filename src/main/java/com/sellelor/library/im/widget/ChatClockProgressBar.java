/*
 * Clock-style busy indicator: inflates a layout with hour and minute hand images, and on startAnim
 * runs a separate preloaded animation on each hand until stopAnim clears them. Both animations are
 * loaded during construction and share one linear interpolator, so they run at constant speed.
 */
package com.sellelor.library.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sellelor.library.im.R;

public class ChatClockProgressBar extends FrameLayout
{
    private ImageView hourIV;

    private ImageView minuteIV;

    private Animation hourAnim;

    private Animation minuteAnim;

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
        LayoutInflater.from(context).inflate(R.layout.im_common_clock_progress_bar, this, true);
        hourIV = (ImageView)findViewById(R.id.hour_hand_iv);
        minuteIV = (ImageView)findViewById(R.id.minute_hand_iv);
        initAnim();
    }

    public void startAnim()
    {
        // Every constructor loads both animations, so starting right after construction works.
        if (hourAnim !=null && minuteAnim !=null)
        {
            hourIV.startAnimation(hourAnim);
            minuteIV.startAnimation(minuteAnim);
        }
    }

    /**
     * The resources are loaded through getContext(); the linear interpolator set here overrides
     * any interpolator from the resources, so the hands move at a steady rate.
     */
    private void initAnim()
    {
        hourAnim = AnimationUtils.loadAnimation(getContext(), R.anim.common_hour_hand_anim);
        minuteAnim = AnimationUtils.loadAnimation(getContext(), R.anim.common_minute_hand_anim);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        hourAnim.setInterpolator(linearInterpolator);
        minuteAnim.setInterpolator(linearInterpolator);
    }

    /**
     * Clearing removes both animations, so the hands go back to their untransformed positions.
     */
    public void stopAnim()
    {
        hourIV.clearAnimation();
        minuteIV.clearAnimation();
    }
}
