/*
 * Customises the platform MediaController so that, once anchored, it shades its control bar and
 * finds and hides a built-in button, keeping a reference so the host can trigger that button in
 * code through performPlayBtnClick.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;

public class VideoController extends MediaController {
    private static final String TAG = "VideoController";

    private ImageButton mPlayBtn;
    private ViewGroup mRoot;

    public VideoController(Context context) {
        super(context);
    }

    public VideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }

    @Override
    public void setAnchorView(View view) {
        // Super builds the controller's layout, so its children can only be inspected after this
        // call; the first child is taken as the root of that layout.
        super.setAnchorView(view);
        int childCount = this.getChildCount();
        LogUtil.i(TAG, "setAnchorView->childCount = %d", childCount);
        if (childCount > 0) {
            mRoot = (ViewGroup) this.getChildAt(0);
            mRoot.setBackgroundColor(getContext().getResources().getColor(R.color.base_bg_shelter));
            initChildView(mRoot);
        }
    }

    private void initChildView(ViewGroup mRootView) {
        // The counter is local to each call, so ImageButtons are counted per ViewGroup rather than
        // across the whole tree. Nested groups are searched depth-first, and a return inside a
        // nested call ends only that level's loop.
        int imgBtnIndex = 0;
        int count = mRootView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = mRootView.getChildAt(i);
            if (child instanceof ImageButton) {
                imgBtnIndex++;
                LogUtil.v(TAG, "initChildView->image button found, index = %d, id = %d", imgBtnIndex, child.getId());

                //play button is the third image button under root view
                if (imgBtnIndex == 3) {
                    mPlayBtn = (ImageButton) child;
                    mPlayBtn.setVisibility(View.GONE);
                    LogUtil.d(TAG, "initChildView->play button found, index = %d, id = %d", imgBtnIndex, child.getId());
                    return;
                }
            } else if (child instanceof ViewGroup) {
                initChildView((ViewGroup) child);
            }
        }
    }

    /**
     * Returns false when no button was found, for instance before setAnchorView has run; otherwise
     * it returns the result of performClick, which is true when a click listener was called.
     */
    public boolean performPlayBtnClick() {
        boolean clickResult;
        if (mPlayBtn != null) {
            clickResult = mPlayBtn.performClick();
            LogUtil.v(TAG, "performPlayBtnClick->mPlayBtn clicked result = %b", clickResult);
        } else {
            LogUtil.v(TAG, "performPlayBtnClick->mPlayBtn is null");
            clickResult = false;
        }
        return clickResult;
    }

}
