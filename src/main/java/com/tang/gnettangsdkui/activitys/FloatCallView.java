/*
 * Shows the elapsed call time in a small window-manager view that can be dragged and tapped. A
 * runnable on the main looper refreshes the time every second while the view is attached. Touches
 * move the window by updating the layout params set through setParams, and a touch that stays
 * within the touch slop counts as a click.
 */
package com.tang.gnettangsdkui.activitys;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tang.gnettangsdkui.R;
import com.tang.gnettangsdkui.TangSDKInstance;

import java.util.Locale;

/**
 * 呼叫最小化后的悬浮窗：显示通话时长，可拖动，点击回到呼叫界面
 */
public class FloatCallView extends LinearLayout {
    private final WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private final TextView mTimeView;
    private final int mTouchSlop;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private float mDownRawX, mDownRawY;
    private int mDownX, mDownY;
    private boolean mMoved;

    /**
     * Reposts itself every second. Minutes are not wrapped into hours, so 3725 s shows as 62:05.
     */
    private final Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            long seconds = TangSDKInstance.getInstance().getElapsedCallingTime() / 1000;
            mTimeView.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
            mHandler.postDelayed(this, 1000);
        }
    };

    public FloatCallView(Context context) {
        super(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        LayoutInflater.from(context).inflate(R.layout.tangsdk_float_call_view, this);
        mTimeView = (TextView) findViewById(R.id.tangsdk_float_call_time);
    }

    /**
     * These should be the params the view was added to the window with, because dragging edits
     * them and passes them to updateViewLayout; without them the view cannot be moved.
     */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mHandler.post(mUpdateTime);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the callback stops the self-reposting timer once the view leaves the window.
        mHandler.removeCallbacks(mUpdateTime);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                // A drag starts from the window position at touch down, or from 0,0 when no params
                // are set.
                mDownX = mParams != null ? mParams.x : 0;
                mDownY = mParams != null ? mParams.y : 0;
                mMoved = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                    mMoved = true;
                }
                if (mMoved && mParams != null && isAttachedToWindow()) {
                    // The new position is the start plus the finger's travel: x at 100 on touch
                    // down and 40 px moved right gives 140.
                    mParams.x = mDownX + (int) dx;
                    mParams.y = mDownY + (int) dy;
                    mWindowManager.updateViewLayout(this, mParams);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                // A touch that never moved past the slop counts as a tap.
                if (!mMoved) {
                    performClick();
                }
                break;
            default:
                break;
        }
        // Consuming every event keeps the move and up events coming to this view.
        return true;
    }
}
