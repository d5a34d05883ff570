/*
 * Base activity that, unless a subclass returns false from isEnableSlidingFinishLayout, builds a
 * SlidingFinishLayout in onCreate, attaches it to the activity in onPostCreate and finishes the
 * activity when the layout reports a slide-away. The finish listener is set in both onPostCreate
 * and onStart, and each time it calls finish(), which also plays the slide-right-out exit
 * animation.
 */
package com.sellelor.base.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.sellelor.base.R;

/**
 * 将一个Activity设置为可以滑动关闭的基类<br>
 */
public abstract class BaseSlideActivity extends AppCompatActivity
{
    /**
     * Log tag
     */
    protected final String TAG = BaseSlideActivity.class.getSimpleName();

    /**
     * Layout that finishes the current activity when slid away
     */
    private SlidingFinishLayout mSlidingFinishLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (isEnableSlidingFinishLayout())
        {
            mSlidingFinishLayout = new SlidingFinishLayout(this, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(mSlidingFinishLayout != null) {
            mSlidingFinishLayout.setOnSlidingFinishListener(new SlidingFinishLayout.OnSlidingFinishListener() {
                @Override
                public void onSlidingFinish() {
                    BaseSlideActivity.this.finish();
                }
            });

        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isEnableSlidingFinishLayout())
        {
            mSlidingFinishLayout.attachToActivity(this);
            mSlidingFinishLayout.setOnSlidingFinishListener(new SlidingFinishLayout.OnSlidingFinishListener() {
                @Override
                public void onSlidingFinish() {
                    BaseSlideActivity.this.finish();
                }
            });
        }
    }

    /**
     * Searches the activity's own views first and searches the sliding layout only when sliding is
     * enabled and that first lookup returns null. The unchecked cast means a wrong target type
     * fails where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id)
    {
        View view;
        if (!isEnableSlidingFinishLayout())
        {
            view = super.findViewById(id);
        }
        else
        {
            view = super.findViewById(id);
            if (view == null)
            {
                view = mSlidingFinishLayout.findViewById(id);
            }
        }
        return (T) (view);
    }

    /**
     * Returns true here. A subclass that returns false skips creating and attaching the sliding
     * layout, and onPostCreate and findViewById expect this value to match what onCreate saw.
     */
    public boolean isEnableSlidingFinishLayout()
    {
        return (true);
    }

    public SlidingFinishLayout getSlidingFinishLayout() {
        return (mSlidingFinishLayout);
    }

    public boolean isLeftOnlySlidingFinishLayout()
    {
        return (true);
    }

    public boolean isEnableSlideRightAnimation() {
        return true;
    }

    /**
     * The exit transition is set right after super.finish(), with 0 for the incoming animation;
     * any exception it throws is printed and swallowed, so the finish still goes through.
     */
    public void finish() {
        super.finish();
        if (isEnableSlideRightAnimation()) {
            try {
                overridePendingTransition(0, R.anim.base_slide_right_out);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
