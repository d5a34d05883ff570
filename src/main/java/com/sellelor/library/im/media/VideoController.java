/*
 * Extends MediaController to restyle its panel and hide one of its built-in image buttons. After
 * the base class attaches its panel in setAnchorView, the panel's background is changed and its
 * view tree is walked. The button that is found is hidden but kept in a field, so
 * performPlayBtnClick can still click it from code.
 */
package com.sellelor.library.im.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.sellelor.base.log.LogUtil;
import com.sellelor.library.im.R;

/**
 * 视频播放器控制
 */
public class VideoController extends MediaController {
    private static final String TAG = "VideoController";
    private ViewGroup mRoot;
    /**
     * Third ImageButton found by initChildView; it stays null until setAnchorView finds one.
     */
    private ImageButton mPlayBtn;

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
        super.setAnchorView(view);

        // The base setAnchorView adds the panel as this view's first child; with no children
        // nothing is restyled and mPlayBtn stays null.
        int childCount = getChildCount();
        LogUtil.i(TAG, "setAnchorView->childCount = %d", childCount);
        if (childCount > 0) {
            // 重设控制界面背景色
            mRoot = (ViewGroup) getChildAt(0);
            mRoot.setBackgroundColor(getContext().getResources().getColor(R.color.base_bg_shelter));
            initChildView(mRoot);
        }
    }

    /**
     * Walks the tree depth first. The counter is local to each call, so it counts ImageButtons
     * among one group's direct children only, and break ends only that group's loop. In a group
     * holding buttons A, B and C, C is the one hidden.
     */
    private void initChildView(ViewGroup mRootView) {
        int count = mRootView.getChildCount();
        int iBtnIndex = 0;
        for (int i = 0; i < count; i++) {
            View view = mRootView.getChildAt(i);
            if (view instanceof ImageButton) {
                iBtnIndex++;
                LogUtil.v(TAG, "initChildView->image button found, index = %d, id = %d", iBtnIndex, view.getId());
                if (iBtnIndex == 3) {
                    mPlayBtn = (ImageButton) view;
                    mPlayBtn.setVisibility(View.GONE);
                    LogUtil.d(TAG, "initChildView->play button found, index = %d, id = %d", iBtnIndex, view.getId());
                    break;
                }
            } else if (view instanceof ViewGroup) {
                initChildView((ViewGroup) view);
            }
        }
    }

    /**
     * Returns what performClick returns, which is true when the button had a click listener that
     * ran. It returns false if no button was found.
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
