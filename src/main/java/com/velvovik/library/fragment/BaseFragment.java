/*
 * Base fragment whose one helper lays a watermark over the fragment's root view. The helper must
 * run after the view exists, because it reads getView() and returns without doing anything when
 * the view is null or not a ViewGroup, or when the mark is empty.
 */
package com.velvovik.library.fragment;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 库内页面的基类
 */
public class BaseFragment extends Fragment {

    private static final int WATER_MARK_ROWS = 6;

    /**
     * 在页面上盖一层半透明的斜排水印文字，不拦截触摸
     */
    protected void addWaterMarkView(String waterMark) {
        View root = getView();
        if (TextUtils.isEmpty(waterMark) || !(root instanceof ViewGroup)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < WATER_MARK_ROWS; i++) {
            // Six rows, each two copies of the mark separated by spaces and followed by blank
            // lines; for example, mark "A" gives "A      A" and three newlines, six times.
            text.append(waterMark).append("      ").append(waterMark).append("\n\n\n");
        }
        TextView markView = new TextView(getActivity());
        markView.setText(text);
        markView.setTextColor(Color.argb(0x30, 0x80, 0x80, 0x80));
        markView.setGravity(Gravity.CENTER);
        markView.setRotation(-20);
        markView.setClickable(false);
        markView.setFocusable(false);
        ((ViewGroup) root).addView(markView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
