/*
 * Runs two chained animation sequences on an avatar view: a pulse (shrink, overshoot, settle) and
 * a short shake. Each step's end callback starts the next step. The animation objects and the
 * shake counter are static, so all views share them. Calling either method again resets the
 * durations and replaces the listeners, which points the chain at the newest view. The shake
 * repeats a three-step rotate cycle and stops once the counter, raised at the start of each cycle,
 * passes 4.
 */
package com.sellelor.uc.base.widget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

/**
 * Holds only static members and methods, so no instance is needed.
 */
public class CalloutAvatarAnimation {

	/** First scale step: shrink. */
	private static ScaleAnimation CALL_HEAD_SCALE_0 = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF,
			0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	/** Second scale step: grow past the original size. */
	private static ScaleAnimation CALL_HEAD_SCALE_1 = new ScaleAnimation(0.8f, 1.1f, 0.8f, 1.1f, Animation.RELATIVE_TO_SELF,
			0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	/** Third scale step: back to the original size. */
	private static ScaleAnimation CALL_HEAD_SCALE_2 = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF,
			0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	/** The Constant mDecelerateInterpolator. */
	private static final DecelerateInterpolator mDecelerateInterpolator = new DecelerateInterpolator();

	/** The Constant mAccelerateInterpolator. */
	private static final DecelerateInterpolator mAccelerateInterpolator = new DecelerateInterpolator();

	/** The rotate count. */
	private static int mAnimationCount = 0;

	/** First rotate step. */
	private static RotateAnimation CALL_HEAD_ROTATE_ANIMATION_0 = new RotateAnimation(0.0f, 5.0f, Animation.RELATIVE_TO_SELF,
			0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	/** Second rotate step. */
	private static RotateAnimation CALL_HEAD_ROTATE_ANIMATION_1 = new RotateAnimation(5.0f, -5.0f, Animation.RELATIVE_TO_SELF,
			0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	/** Third rotate step. */
	private static RotateAnimation CALL_HEAD_ROTATE_ANIMATION_2 = new RotateAnimation(-5.0f, 0.0f, Animation.RELATIVE_TO_SELF,
			0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	/**
	 * Scale call head image view.
	 * @param view the image view
	 */
	public static void scaleCallHeadImageView(final View view) {
		// Pulse timing is 1000 ms shrinking to 0.8, 400 ms growing to 1.1, then 200 ms back to
		// 1.0, 1.6 s in all, each pivoting on the view's centre; fillAfter keeps the view at 0.8
		// until the next step begins.
		CALL_HEAD_SCALE_0.setDuration(1000);
		CALL_HEAD_SCALE_0.setFillAfter(true);
		CALL_HEAD_SCALE_0.setInterpolator(mDecelerateInterpolator);

		CALL_HEAD_SCALE_1.setDuration(400);
		CALL_HEAD_SCALE_1.setFillAfter(false);
		CALL_HEAD_SCALE_1.setFillBefore(true);
		CALL_HEAD_SCALE_1.setInterpolator(mDecelerateInterpolator);

		CALL_HEAD_SCALE_2.setDuration(200);
		CALL_HEAD_SCALE_2.setFillAfter(false);
		CALL_HEAD_SCALE_2.setFillBefore(true);
		CALL_HEAD_SCALE_2.setInterpolator(mAccelerateInterpolator);

		CALL_HEAD_SCALE_0.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Each end callback starts the next step; the third step gets no listener here, so
				// the pulse runs once.
				view.startAnimation(CALL_HEAD_SCALE_1);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		CALL_HEAD_SCALE_1.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.startAnimation(CALL_HEAD_SCALE_2);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		view.startAnimation(CALL_HEAD_SCALE_0);
	}

	/**
	 * Rotate call head image view.
	 * @param view the image view
	 */
	public static void rotateCallHeadImageView(final View view) {
		// Resetting the counter and clearing the view restarts the shake from zero, even while one
		// is running.
		mAnimationCount = 0;
		view.clearAnimation();

		// One cycle turns 0 to 5 degrees in 30 ms, 5 to -5 in 70 ms and -5 to 0 in 30 ms, 130 ms
		// in all.
		CALL_HEAD_ROTATE_ANIMATION_0.setDuration(30);
		CALL_HEAD_ROTATE_ANIMATION_0.setFillAfter(true);

		CALL_HEAD_ROTATE_ANIMATION_1.setDuration(70);
		CALL_HEAD_ROTATE_ANIMATION_1.setFillAfter(true);

		CALL_HEAD_ROTATE_ANIMATION_2.setDuration(30);
		CALL_HEAD_ROTATE_ANIMATION_2.setFillAfter(true);

		CALL_HEAD_ROTATE_ANIMATION_0.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Counted once per cycle, here only: starts 1 to 4 chain onward, so four full
				// cycles run (520 ms); the fifth start makes the count 5, and the view is cleared
				// instead of continuing.
				mAnimationCount++;
				if (mAnimationCount > 4) {
					view.clearAnimation();
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mAnimationCount > 4) {
					view.clearAnimation();
				} else {
					view.startAnimation(CALL_HEAD_ROTATE_ANIMATION_1);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

		});

		CALL_HEAD_ROTATE_ANIMATION_1.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The later steps only test the counter and never change it.
				if (mAnimationCount > 4) {
					view.clearAnimation();
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mAnimationCount > 4) {
					view.clearAnimation();
				} else {
					view.startAnimation(CALL_HEAD_ROTATE_ANIMATION_2);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

		});

		CALL_HEAD_ROTATE_ANIMATION_2.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (mAnimationCount > 4) {
					view.clearAnimation();
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mAnimationCount > 4) {
					view.clearAnimation();
				} else {
					// Closes the loop back to the first step, whose start callback counts the next
					// cycle.
					view.startAnimation(CALL_HEAD_ROTATE_ANIMATION_0);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

		});

		view.startAnimation(CALL_HEAD_ROTATE_ANIMATION_0);
	}
}
