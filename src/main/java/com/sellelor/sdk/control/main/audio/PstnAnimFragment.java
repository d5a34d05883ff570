/*
 * Shows a dialing screen for the number passed in the "mobile" argument, with a wiggling phone
 * icon and three expanding, fading rings. Each animation is wrapped in an AnimationRunnable that
 * restarts itself every 2000 ms on a shared Handler. onResume clears every loop and then staggers
 * the first starts so the rings follow one another. Half a second after the view is created, a
 * ShowAudioWait event is posted on EventBus unless the view is destroyed first. The cancel button
 * casts the host to PTZActivity, so the fragment must live in that activity.
 */
package com.sellelor.sdk.control.main.audio;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.ptz.PTZActivity;
import com.sellelor.sdk.control.util.SDKCoreEvents;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import de.greenrobot.event.EventBus;

import java.text.MessageFormat;

@NBSInstrumented
public class PstnAnimFragment extends Fragment {
    /**
     * Starting scale of each ring: it grows from 30% to full size.
     */
    private static final float STEP = 0.3f;
    public NBSTraceUnit _nbs_trace;
    /**
     * Created in onCreate; every animation loop posts onto it, so removeCallbacksAndMessages(null)
     * in clearAnimation stops them all at once.
     */
    private Handler mHandler;
    private View wave2;
    private View wave3;
    private AnimatorSet animatorSet1;
    private AnimatorSet animatorSet2;
    private AnimatorSet animatorSet3;
    private AnimatorSet rotateAnimSet;
    private AnimationRunnable waveRunnable1;
    private AnimationRunnable waveRunnable2;
    private AnimationRunnable waveRunnable3;
    private AnimationRunnable rotateRunnable;
    private View rootView;


    /**
     * Posted on rootView, not on mHandler, so clearAnimation does not remove it; onDestroyView
     * removes it separately.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new SDKCoreEvents.ShowAudioWait());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),"com.sellelor.sdk.control.main.audio.PstnAnimFragment");
        // The fragment must be created with an arguments Bundle; without one, getArguments()
        // returns null and this line throws.
        String mobile = getArguments().getString("mobile");
        rootView = inflater.inflate(R.layout.gsdk_control_fragment_pstn, container, false);
        TextView tvNumber = (TextView) rootView.findViewById(R.id.enter_meeting_pstn_number);
        // MessageFormat inserts the number into the dialing string's {0} argument slot.
        tvNumber.setText(MessageFormat.format(QSRemoteControllerSDK.getContext().getString(com.sellelor.sdk.control.R.string.gsdk_control_dialing), mobile));
        View wave1 = rootView.findViewById(R.id.pstn_wave_1);
        wave2 = rootView.findViewById(R.id.pstn_wave_2);
        wave3 = rootView.findViewById(R.id.pstn_wave_3);
        ImageView pstnImg = (ImageView) rootView.findViewById(R.id.enter_meeting_pstn_img);
        Button btnCancel = (Button) rootView.findViewById(R.id.btn_anim_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Throws ClassCastException if the host activity is not a PTZActivity.
                PTZActivity ptzActivity = (PTZActivity) getActivity();
                ptzActivity.closeAudioAnim(true);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Consuming every touch stops taps from reaching the views beneath this full-screen
        // overlay.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //拦截触摸事件
                return true;
            }
        });

        //动画集合
        animatorSet1 = initWaveAnimation(wave1);
        animatorSet2 = initWaveAnimation(wave2);
        animatorSet3 = initWaveAnimation(wave3);
        rotateAnimSet = initRotateAnimation(pstnImg);

        waveRunnable1 = new AnimationRunnable(animatorSet1);
        waveRunnable2 = new AnimationRunnable(animatorSet2);
        waveRunnable3 = new AnimationRunnable(animatorSet3);
        rotateRunnable = new AnimationRunnable(rotateAnimSet);

        // The wait event fires 500 ms after view creation, on the view's own message queue.
        rootView.postDelayed(mRunnable, 500);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,"com.sellelor.sdk.control.main.audio.PstnAnimFragment");
        return rootView;
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),"com.sellelor.sdk.control.main.audio.PstnAnimFragment");
        super.onResume();
        // Clearing first matters because each run re-posts itself. A second resume without this
        // would add more loops, and the animations would start more often than every 2000 ms.
        clearAnimation();
        // Offsets persist because each loop repeats every 2000 ms. Rotation starts at 100, 2100,
        // 4100 ms, and the rings at 200, 600 and 900 ms plus multiples of 2000.
        mHandler.postDelayed(rotateRunnable, 100);
        mHandler.postDelayed(waveRunnable1, 200);
        mHandler.postDelayed(waveRunnable2, 600);
        mHandler.postDelayed(waveRunnable3, 900);
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),"com.sellelor.sdk.control.main.audio.PstnAnimFragment");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the loops and animators so nothing keeps animating the released views, then drops
        // the pending wait event.
        clearAnimation();
        if (rootView != null) {
            rootView.removeCallbacks(mRunnable);
        }

    }

    /**
     * Three 1500 ms animators play together: scale X and Y go from 0.3 to 1 while alpha goes from
     * 1 to 0, all decelerating. Because the loop restarts every 2000 ms, each ring stays invisible
     * for about 500 ms between runs.
     */
    private AnimatorSet initWaveAnimation(View viewContainer) {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator anim1 = ObjectAnimator.ofFloat(viewContainer, "scaleX", new float[] {STEP, 1});
        anim1.setDuration(1500);
        anim1.setInterpolator(new DecelerateInterpolator(1));

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(viewContainer, "scaleY", new float[] {STEP, 1});
        anim2.setDuration(1500);
        anim2.setInterpolator(new DecelerateInterpolator(1));

        ObjectAnimator anim3 = ObjectAnimator.ofFloat(viewContainer, "alpha", new float[] {1f, 0f});
        anim3.setDuration(1500);
        anim3.setInterpolator(new DecelerateInterpolator(1));

        animatorSet.play(anim1).with(anim2).with(anim3);
        return animatorSet;
    }

    private AnimatorSet initRotateAnimation(View view) {
        AnimatorSet rotateSet = new AnimatorSet();
        // Swings between -10 and 20 degrees. A repeat count of 6 in REVERSE mode gives 7 passes of
        // 100 ms, about 700 ms in all, ending at 20 degrees until the next 2000 ms restart begins
        // again from -10.
        ObjectAnimator rotate = ObjectAnimator.ofFloat(view, "rotation", new float[]{-10, 20});
        rotate.setRepeatMode(ValueAnimator.REVERSE);
        rotate.setRepeatCount(6);
        rotate.setDuration(100);
        rotateSet.play(rotate);
        return rotateSet;
    }

    private void clearAnimation() {
        // A null token removes every pending callback and message on mHandler, not just the
        // animation runnables.
        mHandler.removeCallbacksAndMessages(null);
        animatorSet1.cancel();
        animatorSet2.cancel();
        animatorSet3.cancel();
        rotateAnimSet.cancel();
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(),"com.sellelor.sdk.control.main.audio.PstnAnimFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(),"com.sellelor.sdk.control.main.audio.PstnAnimFragment");
    }

    /**
     * Starts its set and then re-posts itself 2000 ms later, so it loops until clearAnimation
     * empties the handler queue.
     */
    private class AnimationRunnable implements Runnable {
        private AnimatorSet animatorSet;

        public AnimationRunnable(AnimatorSet animatorSet){
            this.animatorSet = animatorSet;
        }

        @Override
        public void run() {
            animatorSet.start();
            mHandler.postDelayed(this, 2000);
        }
    }
}
