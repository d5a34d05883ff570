/*
 * Plays a looping waiting animation of three expanding, fading waves and three dots sliding across
 * the screen, and lets the user cancel it. onCreateView builds the views and AnimatorSets and
 * wraps each set in an AnimationRunnable. After onResume posts them with staggered delays, each
 * runnable restarts its set on mHandler every 2000 ms. clearAnimation empties mHandler's queue and
 * cancels all six sets; it runs on pause, on view destruction and on cancel. Half a second after
 * the view is built, a ShowAudioWait event is posted on the default EventBus. The host activity
 * must be a PTZActivity.
 */
package com.sellelor.sdk.control.main.audio;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.ptz.PTZActivity;
import com.sellelor.sdk.control.util.SDKCoreEvents;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import de.greenrobot.event.EventBus;

@NBSInstrumented
public class VoipAnimFragment extends Fragment
{
    public NBSTraceUnit _nbs_trace;
    private View rootView;
    private View wave2;
    private View wave3;
    private View dot1;
    private View dot2;
    private Handler mHandler;
    /**
     * Horizontal travel of each dot, in pixels, to either side of its resting position.
     */
    private float dotAnimOffset;

    private AnimatorSet animatorSet1;
    private AnimatorSet animatorSet2;
    private AnimatorSet animatorSet3;
    private AnimatorSet dotAnim1;
    private AnimatorSet dotAnim2;
    private AnimatorSet dotAnim3;
    private AnimationRunnable r1;
    private AnimationRunnable r2;
    private AnimationRunnable r3;
    private AnimationRunnable dr1;
    private AnimationRunnable dr2;
    private AnimationRunnable dr3;

    @Override
    public void onCreate(Bundle bundle)
    {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(bundle);
        // Created in onCreate on the main thread, so the queued runnables start their animators on
        // the UI thread.
        mHandler = new Handler();
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
    {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), VoipAnimFragment.class.getName());
        rootView = inflater.inflate(R.layout.gsdk_control_fragment_voip, group, false);
        View wave1 = rootView.findViewById(R.id.pstn_wave_1);
        wave2 = rootView.findViewById(R.id.pstn_wave_2);
        wave3 = rootView.findViewById(R.id.pstn_wave_3);
        dot1 = rootView.findViewById(R.id.voip_anim_dot_1);
        dot2 = rootView.findViewById(R.id.voip_anim_dot_2);
        View dot3 = rootView.findViewById(R.id.voip_anim_dot_3);

        Button mCancelBtn = (Button) rootView.findViewById(R.id.btn_anim_cancel);
        mCancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Stops everything before asking the host to close. The cast throws
                // ClassCastException if the host is any other activity.
                clearAnimation();
                ((PTZActivity) getActivity()).closeAudioAnim(true);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Ten percent of the screen width. On a display 1080 pixels wide this is 108, so a dot
        // moves from -108 to +108. It must be set before initDotAnimation, which builds its
        // animators from this value.
        dotAnimOffset = (float) outMetrics.widthPixels * 0.1f;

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

        // Posted on the view, not on mHandler, so the queue purge in clearAnimation does not
        // remove it.
        rootView.postDelayed(mRunnable, 500);

        View view = rootView;
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), group, VoipAnimFragment.class.getName());
        return view;
    }

    private Runnable mRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            EventBus.getDefault().post(new SDKCoreEvents.ShowAudioWait());
        }
    };

    @Override
    public void onResume()
    {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), VoipAnimFragment.class.getName());
        super.onResume();
        // Staggered starts: dots at 0, 100 and 150 ms in reverse order, waves at 200, 600 and 900
        // ms. Because onPause clears the queue, posting again on each resume does not stack
        // duplicate loops.
        mHandler.postDelayed(dr3, 0);
        mHandler.postDelayed(dr2, 100);
        mHandler.postDelayed(dr1, 150);

        mHandler.postDelayed(r1, 200);
        mHandler.postDelayed(r2, 600);
        mHandler.postDelayed(r3, 900);
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), VoipAnimFragment.class.getName());
    }

    private class AnimationRunnable implements Runnable
    {
        private AnimatorSet animatorSet;

        public AnimationRunnable(AnimatorSet animatorSet)
        {
            this.animatorSet = animatorSet;
        }

        @Override
        public void run()
        {
            animatorSet.start();
            // Reposts itself so the set replays every 2000 ms. With 1500 ms animations this leaves
            // a 500 ms gap each cycle, and the loop only stops when mHandler's queue is cleared.
            mHandler.postDelayed(this, 2000);
        }
    }

    private class DecelerateAccelerateInterpolator implements TimeInterpolator
    {
        @Override
        public float getInterpolation(float x)
        {
            // Fast at both ends and slow in the middle: sin(πx)/2 up to 0.5, then (2 − sin(πx))/2.
            // Samples: 0 → 0, 0.25 → 0.354, 0.5 → 0.5, 0.75 → 0.646, 1 → 1, with both halves
            // meeting at 0.5.
            return x <= 0.5 ? (float) Math.sin(x * Math.PI) / 2 : (float) (2 - Math.sin(x * Math.PI)) / 2;
        }

    }

    private AnimatorSet initWaveAnimation(View target)
    {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(target, "scaleX", 0.3f, 1.0f);
        animator1.setDuration(1500);
        animator1.setInterpolator(new DecelerateInterpolator(1.0f));
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(target, "scaleY", 0.3f, 1.0f);
        animator2.setDuration(1500);
        animator2.setInterpolator(new DecelerateInterpolator(1.0f));
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(target, "alpha", 1.0f, 0.0f);
        animator3.setDuration(1500);
        animator3.setInterpolator(new DecelerateInterpolator(1.0f));
        // All three run together: the view grows from 30% to full size while fading from opaque to
        // invisible over 1500 ms.
        animatorSet.play(animator1).with(animator2).with(animator3);
        return animatorSet;
    }

    private AnimatorSet initDotAnimation(View target)
    {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(target, "translationX", -dotAnimOffset, dotAnimOffset);
        animator1.setDuration(1500);
        animator1.setInterpolator(new DecelerateAccelerateInterpolator());

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(target, "alpha", 0.0f, 1.0f, 0.0f);
        animator2.setDuration(1500);

        // Alpha peaks halfway through the run, when the translation is back at zero, so each dot
        // is brightest at the centre of its path and invisible at both ends.
        animatorSet.play(animator1).with(animator2);
        return animatorSet;
    }

    private void clearAnimation()
    {
        // Passing null drops every pending runnable and message of mHandler, which ends all six
        // self-reposting loops before their running sets are cancelled.
        mHandler.removeCallbacksAndMessages(null);
        animatorSet1.cancel();
        animatorSet2.cancel();
        animatorSet3.cancel();
        dotAnim1.cancel();
        dotAnim2.cancel();
        dotAnim3.cancel();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        clearAnimation();
        // clearAnimation does not touch the view-posted mRunnable, so it is removed here.
        if (rootView != null)
        {
            rootView.removeCallbacks(mRunnable);
        }
    }

    @Override
    public void onPause()
    {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
        // Stops the loops whenever the fragment leaves the foreground; onResume starts them again
        // from scratch.
        clearAnimation();
    }

    @Override
    public void onStart()
    {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(), VoipAnimFragment.class.getName());
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), VoipAnimFragment.class.getName());
    }
}
