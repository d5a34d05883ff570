/*
 * Full-screen dialog shown while joining by network voice, looping pulsing waves and sliding dots
 * until it leaves the window. onCreate finds the views, builds three wave sets and three dot sets,
 * and wraps each set in an AnimationRunnable. onAttachedToWindow posts those runnables with
 * staggered delays, and each run starts its set and posts itself again on mHandler.
 * onDetachedFromWindow calls clearAnimation, which stops every set and drops pending runnables
 * from both handlers. Back and outside touches do nothing, so from the UI the dialog is left
 * through the cancel button, which finishes the hosting Activity and posts ExitMeetingEvent.
 */
package com.cydelix.tangmeeting.meeting.anim;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.cydelix.net.utils.LogUtil;
import org.greenrobot.eventbus.EventBus;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.rxbus.event.ExitMeetingEvent;
import com.cydelix.tangmeeting.util.StatUtil;

public class VoipAnimDialog extends AlertDialog {

    /**
     * Runnables are first posted to one handler or the other, but every rerun goes to mHandler, so
     * pending work can sit on both and both must be cleared.
     */
    private Handler mHandler, mHandler2;
    private AnimationRunnable r1, r2, r3;
    private AnimationRunnable dr1, dr2, dr3;
    private View wave1, wave2, wave3, dot1, dot2, dot3;
    private AnimatorSet animatorSet1, animatorSet2, animatorSet3, dotAnim1, dotAnim2, dotAnim3;

    /**
     * Pixel distance a dot travels either side of its resting place. It is set in onCreate before
     * the dot sets are built, because the animators capture its value when created.
     */
    private float dotAnimOffset;

    private Context context;

    public VoipAnimDialog(Context context) {
        this(context, R.style.GnetFullscreenTheme);
    }

    protected VoipAnimDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Stores context for the screen-width lookup in onCreate and for the cancel button, which
     * casts it to Activity.
     */
    protected VoipAnimDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gnet_fragment_voip_anim);

        mHandler = new Handler();
        mHandler2 = new Handler();

        wave1 = findViewById(R.id.pstn_wave_1);
        wave2 = findViewById(R.id.pstn_wave_2);
        wave3 = findViewById(R.id.pstn_wave_3);
        dot1 = findViewById(R.id.voip_anim_dot_1);
        dot2 = findViewById(R.id.voip_anim_dot_2);
        dot3 = findViewById(R.id.voip_anim_dot_3);

        TextView mCancelBtn = (TextView) findViewById(R.id.btn_anim_cancel);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                LogUtil.i("VoipAnimDialog", "--> VoipAnimDialog cancel clicked");
                // context must be an Activity here. Every cancel click finishes it, posts
                // ExitMeetingEvent and records the cancel with StatUtil, whether or not context is
                // null.
                if (context != null)
                    ((Activity)context).finish();
                EventBus.getDefault().post(new ExitMeetingEvent());
                StatUtil.trackEnterMeetingEventEnd(StatUtil.RS_JOINCONF_CANCEL);
                StatUtil.trackJoinMeetingEventEnd(StatUtil.RS_JOINCONF_CANCEL, "JOINCONF_CANCEL");
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Example: a 1080-pixel-wide display gives 108, so each dot slides from -108 to +108
        // pixels.
        dotAnimOffset = outMetrics.widthPixels * 0.1f;

        animatorSet1 = initWaveAnimation(wave1);
        animatorSet2 = initWaveAnimation(wave2);
        animatorSet3 = initWaveAnimation(wave3);
        dotAnim1 = initDotAnimation(dot1);
        dotAnim2 = initDotAnimation(dot2);
        dotAnim3 = initDotAnimation(dot3);
        r1 = new AnimationRunnable(animatorSet1);
        r2 = new AnimationRunnable(animatorSet2);
        r3 = new AnimationRunnable(animatorSet3);
        dr1 = new AnimationRunnable(dotAnim1);
        dr2 = new AnimationRunnable(dotAnim2);
        dr3 = new AnimationRunnable(dotAnim3);

        // Back presses and outside touches do not close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Dots start at 0, 200 and 300 ms in the order 3, 2, 1, and waves at 300, 600 and 900 ms
        // in the order 1, 2, 3. Every set lasts 1500 ms and restarts every 2000 ms, so each view
        // rests 500 ms between runs and the views stay offset from each other.
        mHandler.postDelayed(dr3, 0);
        mHandler.postDelayed(dr2, 200);
        mHandler.postDelayed(dr1, 300);
        mHandler2.postDelayed(r1, 300);
        mHandler2.postDelayed(r2, 600);
        mHandler2.postDelayed(r3, 900);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this the runnables would keep reposting and restarting animations on views that
        // are no longer shown.
        clearAnimation();
    }

    /**
     * Grows the view from 30% to full size while fading it from opaque to clear, all three
     * animators running together over 1500 ms with the same deceleration.
     */
    private AnimatorSet initWaveAnimation(View target) {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleXanim = ObjectAnimator.ofFloat(target, "scaleX", 0.3f, 1f)
                .setDuration(1500);
        scaleXanim.setInterpolator(new DecelerateInterpolator(1f));
        ObjectAnimator scaleYanim = ObjectAnimator.ofFloat(target, "scaleY", 0.3f, 1f)
                .setDuration(1500);
        scaleYanim.setInterpolator(new DecelerateInterpolator(1f));
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(target, "alpha", 1f, 0f)
                .setDuration(1500);
        alphaAnim.setInterpolator(new DecelerateInterpolator(1f));
        set.play(scaleXanim).with(scaleYanim).with(alphaAnim);
        return set;
    }

    /**
     * Slides the view from -dotAnimOffset to +dotAnimOffset while it fades in and back out over
     * 1500 ms. The custom interpolator makes the dot pause at the centre.
     */
    private AnimatorSet initDotAnimation(View target) {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(target, "translationX", -dotAnimOffset, dotAnimOffset)
                .setDuration(1500);
        translationXAnim.setInterpolator(new DecelerateAccelerateInterpolator());
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(target, "alpha", 0f, 1f, 0f)
                .setDuration(1500);
        set.play(translationXAnim).with(alphaAnim);
        return set;
    }

    /**
     * Each run starts its set and schedules itself 2000 ms later on mHandler, looping until
     * clearAnimation removes it.
     */
    private class AnimationRunnable implements Runnable {

        private AnimatorSet animatorSet;

        public AnimationRunnable(AnimatorSet animatorSet) {
            this.animatorSet = animatorSet;
        }

        @Override
        public void run() {
            animatorSet.start();
            mHandler.postDelayed(this, 2000);
        }
    }

    /**
     * Needs onCreate to have run, since it dereferences all six sets. Stops running sets and
     * removes every pending callback from both handlers, so no loop restarts.
     */
    public void clearAnimation() {
        animatorSet1.cancel();
        animatorSet2.cancel();
        animatorSet3.cancel();
        dotAnim1.cancel();
        dotAnim2.cancel();
        dotAnim3.cancel();

        mHandler.removeCallbacksAndMessages(null);
        mHandler2.removeCallbacksAndMessages(null);
    }

    /**
     * Uses half a sine wave in each half of the run, so progress is fastest at the ends and stops
     * at the middle. Examples: 0 gives 0, 0.25 gives about 0.354, 0.5 gives 0.5, 0.75 gives about
     * 0.646 and 1 gives 1. The two halves meet at 0.5, so the curve has no jump.
     */
    private class DecelerateAccelerateInterpolator implements TimeInterpolator {
        @Override
        public float getInterpolation(float input) {
            float result;
            if (input <= 0.5) {
                result = (float) Math.sin(Math.PI * input) / 2;
            } else {
                result = (float) (2 - Math.sin(Math.PI * input)) / 2;
            }
            return result;
        }
    }
}
