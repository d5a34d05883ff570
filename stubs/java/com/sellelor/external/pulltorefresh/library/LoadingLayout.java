// Part of the stand-in for the pull-to-refresh library vendored under com.sellelor.external: the
// header or footer shown while pulling, with a progress wheel and labels.
package com.sellelor.external.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

class LoadingLayout extends LinearLayout implements ILoadingLayout {

    private final ProgressBar progressBar;
    private final TextView labelTV;
    private final TextView lastUpdatedTV;
    private final String pullLabel;
    private final String releaseLabel;
    private final String refreshingLabel;

    LoadingLayout(Context context, boolean isHeader) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        pullLabel = isHeader ? "下拉刷新" : "上拉加载更多";
        releaseLabel = isHeader ? "释放立即刷新" : "释放立即加载";
        refreshingLabel = isHeader ? "正在刷新…" : "正在加载…";

        // Only a small progress wheel and two labels are built here, in code. The library's
        // LoadingLayout also shows a header image that turns or flips as the pull goes on.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(GONE);
        addView(progressBar);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        labelTV = new TextView(context);
        labelTV.setTextColor(Color.GRAY);
        labelTV.setTextSize(14);
        labelTV.setText(pullLabel);
        texts.addView(labelTV);
        lastUpdatedTV = new TextView(context);
        lastUpdatedTV.setTextColor(Color.GRAY);
        lastUpdatedTV.setTextSize(11);
        lastUpdatedTV.setVisibility(GONE);
        texts.addView(lastUpdatedTV);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int) (8 * context.getResources().getDisplayMetrics().density);
        addView(texts, lp);
    }

    void pullToRefresh() {
        progressBar.setVisibility(GONE);
        labelTV.setText(pullLabel);
    }

    void releaseToRefresh() {
        labelTV.setText(releaseLabel);
    }

    void refreshing() {
        progressBar.setVisibility(VISIBLE);
        labelTV.setText(refreshingLabel);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        lastUpdatedTV.setText(label);
        lastUpdatedTV.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
    }
}
