/*
 * Gives every screen a SlidingFinishLayout so that a swipe finishes it. The layout is created in
 * onCreate and attached in onPostCreate, and its finish listener is set there and again in
 * onStart. findViewById falls back to the layout, and finish plays a slide-out animation.
 */
package com.sellelor.tasksdk.ui.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.ui.view.SlidingFinishLayout;

public abstract class BaseActivity extends AppCompatActivity {
    protected final String TAG = getClass().getSimpleName();
    private SlidingFinishLayout mSlidingFinishLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A subclass that overrides isEnableSlidingFinishLayout to return false leaves the field
        // null, and the later steps then skip the layout.
        if (isEnableSlidingFinishLayout()) {
            mSlidingFinishLayout = new SlidingFinishLayout(this, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mSlidingFinishLayout != null) {
            // Sets the same finish-on-swipe listener as onPostCreate, so it is set again each time
            // the activity is started.
            mSlidingFinishLayout.setOnSlidingFinishListener(new SlidingFinishLayout.OnSlidingFinishListener() {

                public void onSlidingFinish() {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isEnableSlidingFinishLayout()) {
            // onPostCreate runs after the subclass's onCreate has called setContentView, so
            // attaching here happens after the content is inflated.
            mSlidingFinishLayout.attachToActivity(this);
            mSlidingFinishLayout
                    .setOnSlidingFinishListener(new SlidingFinishLayout.OnSlidingFinishListener() {

                        public void onSlidingFinish() {
                            finish();
                        }
                    });
        }
    }

    @Override
    public <T extends View> T findViewById(int id) {
        View returnView;
        if (!isEnableSlidingFinishLayout()) {
            returnView = super.findViewById(id);
        } else {
            returnView = super.findViewById(id);
            // If the window lookup misses, the lookup is tried again in the sliding layout's own
            // view tree.
            if (returnView == null) {
                returnView = mSlidingFinishLayout.findViewById(id);
            }
        }

        // The cast is unchecked, so asking for the wrong view type fails with a ClassCastException
        // where the caller uses the result.
        return (T) returnView;
    }

    public boolean isEnableSlidingFinishLayout() {
        return true;
    }

    public SlidingFinishLayout getSlidingFinishLayout() {
        return mSlidingFinishLayout;
    }

    public boolean isLeftOnlySlidingFinishLayout() {
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        try {
            // Uses no enter animation for the screen underneath and a slide-right exit for this
            // one; if this throws, the exception is printed and the finish still stands.
            overridePendingTransition(0, R.anim.base_slide_right_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
