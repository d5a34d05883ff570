/*
 * Fades a dimming mask view in and out while sliding a content view along translationY to and from
 * its laid-out position, with both running for 300 ms. setMaskView wires the mask's tap hook and
 * builds the mask animators, and it must run before any show or hide, because both start the mask
 * animator without a null check. setContentView waits for the content's first layout, records its
 * height and then starts the show animation. Content animators are built lazily from that height
 * and the chosen mode, unless setContentAnimator supplied them. The BaseFragment hooks are empty,
 * so subclasses provide the layout and override onMaskViewClicked.
 */
package com.sellelor.sdk.control.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

import com.sellelor.sdk.control.core.base.BaseFragment;
import com.sellelor.sdk.control.core.base.IPresenter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class MaskFragment extends BaseFragment {

    /**
     * The mode constants select only the start offset of the content slide; the end offset is
     * always 0.
     */
    public static final int CONTENT_ANIMATE_FROM_BOTTOM = 1;
    public static final int CONTENT_ANIMATE_FROM_TOP = 2;

    private View maskView;
    private View contentView;

    private ObjectAnimator maskShowAnimator;
    private ObjectAnimator contentShowAnimator;
    private ObjectAnimator maskHideAnimator;
    private ObjectAnimator contentHideAnimator;

    private boolean animationRunning = false;
    /**
     * Measured in setContentView's layout callback; it stays 0 until then, so animators built
     * earlier would slide from 0 in bottom mode.
     */
    private int mContentHeight;

    private static final int ANIMATION_DURATION = 300;

    /**
     * initContentAnimator is called only when an animator is null, so changing the mode after the
     * first show or hide does not affect the existing animators.
     */
    private int contentAnimateMode = CONTENT_ANIMATE_FROM_BOTTOM;

    public void setContentAnimateMode(int contentAnimateMode) {
        this.contentAnimateMode = contentAnimateMode;
    }

    /**
     * Builds both content animators as mirrors of one another. For example, with a content height
     * of 400 in bottom mode, show runs 400→0, so the content rises into place. With a mask height
     * of 1200 in top mode, start is -(600+200) = -800. Any other mode leaves start at 0, so the
     * content does not move.
     */
    private void initContentAnimator() {
        int start = 0;
        int end = 0;
        switch (contentAnimateMode) {
            case CONTENT_ANIMATE_FROM_BOTTOM:
                start = mContentHeight;
                end = 0;
                break;
            case CONTENT_ANIMATE_FROM_TOP:
                // Integer division truncates each half separately, so odd heights lose up to one
                // pixel each.
                start = -(maskView.getHeight()/2 + mContentHeight/2);
                end = 0;
                break;
        }
        contentShowAnimator = ObjectAnimator.ofFloat(contentView, "translationY", start, end);
        contentShowAnimator.setDuration(ANIMATION_DURATION);
        contentShowAnimator.setInterpolator(new DecelerateInterpolator());
        // The hide animator runs end→start, sending the content back to the offset it came from.
        contentHideAnimator = ObjectAnimator.ofFloat(contentView, "translationY", end,start);
        contentHideAnimator.setDuration(ANIMATION_DURATION);
        contentHideAnimator.setInterpolator(new DecelerateInterpolator());
        contentHideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animationRunning = false;
            }
        });
    }

    private void initMaskAnimator() {
        maskShowAnimator = ObjectAnimator.ofFloat(maskView, "alpha", 0, 1);
        maskShowAnimator.setDuration(ANIMATION_DURATION);
        maskShowAnimator.setInterpolator(new DecelerateInterpolator());
        maskHideAnimator = ObjectAnimator.ofFloat(maskView, "alpha", 1, 0);
        maskHideAnimator.setDuration(ANIMATION_DURATION);
        maskHideAnimator.setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Supplied animators take precedence because the start methods build defaults only when a
     * field is null. If showAnimator is null, the next show rebuilds both defaults, discarding the
     * supplied hideAnimator, and a null hideAnimator does the same on the next hide.
     */
    public void setContentAnimator(ObjectAnimator showAnimator, ObjectAnimator hideAnimator) {
        this.contentShowAnimator = showAnimator;
        this.contentHideAnimator = hideAnimator;
    }

    /**
     * getHeight returns 0 before layout, so the height is read in a global layout callback. The
     * callback removes itself first so that it runs only once. The first show animation therefore
     * starts on its own as soon as the content has been measured.
     */
    public void setContentView(View view) {
        contentView = view;
        final ViewTreeObserver viewTreeObserver = contentView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mContentHeight = contentView.getHeight();
                startShowAnimation();
            }
        });
    }

    public void setMaskView(View view) {
        this.maskView = view;
        // With a null view the method returns before building the mask animators.
        if(maskView == null) {
            return;
        }
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                onMaskViewClicked();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Returning false leaves the touch unconsumed, so the click listener above still receives
        // the tap.
        maskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        initMaskAnimator();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Replays the show animation each time the fragment is shown again after being hidden.
        if(!hidden) {
            startShowAnimation();
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Empty by default; subclasses override it to react to taps on the mask.
     */
    public void onMaskViewClicked() {

    }

    public void startShowAnimation() {
        maskShowAnimator.start();
        if(contentShowAnimator==null) {
            initContentAnimator();
        }
        contentShowAnimator.start();
    }

    public void startHideAnimation() {
        maskHideAnimator.start();
        if(contentHideAnimator==null) {
            initContentAnimator();
        }
        contentHideAnimator.start();
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    protected void getViews(View rootView) {

    }

    @Override
    protected void setViewsValue() {

    }

    @Override
    protected void setListeners() {

    }

    @Override
    protected IPresenter getPresenter() {
        return null;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getMode() {
        return 0;
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected void onLeftBackButtonClick() {

    }

    @Override
    protected void onRightButtonClick() {

    }

    @Override
    protected void onBackKeyClick() {

    }

    @Override
    protected BaseFragment.TOOL_BAR_TYPE getToolBar() {
        return TOOL_BAR_TYPE.NO_TOOL_BAR;
    }
}
