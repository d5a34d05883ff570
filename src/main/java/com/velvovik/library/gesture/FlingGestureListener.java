/*
 * Turns a horizontal fling into a call to onLeftToRight or onRightToLeft, both empty for
 * subclasses to override. Other gestures keep the SimpleOnGestureListener defaults.
 */
package com.velvovik.library.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 识别左右快速滑动
 */
public class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

    private static final int MIN_DISTANCE = 120;
    private static final int MIN_VELOCITY = 200;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // Needs more than 120 px of horizontal travel, more horizontal than vertical travel, and
        // more than 200 px/s; for example, dx -150, dy 40 and vx -500 call onRightToLeft.
        if (Math.abs(dx) > MIN_DISTANCE && Math.abs(dx) > Math.abs(dy) && Math.abs(velocityX) > MIN_VELOCITY) {
            if (dx > 0) {
                onLeftToRight();
            } else {
                onRightToLeft();
            }
            return true;
        }
        return false;
    }

    public void onLeftToRight() {
    }

    public void onRightToLeft() {
    }
}
