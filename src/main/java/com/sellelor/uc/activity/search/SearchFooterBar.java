/*
 * A footer view for search result lists that inflates one layout into itself and shows exactly one
 * of three areas at a time: a keyword prompt, a loading indicator, or a "load more" area. Each
 * show method makes its own area VISIBLE, hides the other two with GONE, and sets whether the
 * footer takes clicks. The is...Visible methods read that state back from the views. The loading
 * animation is separate from visibility, so callers start and stop it on their own around
 * showLoadingBar.
 */
package com.sellelor.uc.activity.search;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.uc.R;

public class SearchFooterBar extends LinearLayout {
    private static final String TAG = "SearchFooterBar";
    private View promptArea;
    private View loadingArea;
    private View clickMoreArea;

    private TextView promptKeywordTV;
    private ImageView loadingBar;
    private TextView clickMoreTV;

    public SearchFooterBar(Context context) {
        // Passes null attributes to the two-argument constructor, which passes defStyle 0 to the
        // three-argument one, so every construction path inflates and runs init exactly once.
        this(context, null);
    }

    public SearchFooterBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // attachToRoot true places the inflated views inside this LinearLayout, which lets init
        // find them with findViewById; init must run after this call or every lookup returns null.
        LayoutInflater.from(context).inflate(R.layout.addressbook_search_server, this, true);
        init();
    }

    public SearchFooterBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        promptArea = findViewById(R.id.search_prompt);
        loadingArea = findViewById(R.id.search_ing);
        clickMoreArea = findViewById(R.id.click_loadmore);

        promptKeywordTV = (TextView) findViewById(R.id.keyword_tv);
        loadingBar = (ImageView) findViewById(R.id.loadProgressBar);
        clickMoreTV = (TextView) findViewById(R.id.load_desc);
    }

    public void showPromptBar() {
        promptArea.setVisibility(View.VISIBLE);
        loadingArea.setVisibility(View.GONE);
        clickMoreArea.setVisibility(View.GONE);
        setClickable(true);
    }

    public void showLoadingBar() {
        promptArea.setVisibility(View.GONE);
        loadingArea.setVisibility(View.VISIBLE);
        clickMoreArea.setVisibility(View.GONE);
        // The footer takes no clicks while the loading area shows; the prompt and load-more states
        // turn clicks back on.
        setClickable(false);
    }

    public void showClickMoreBar() {
        promptArea.setVisibility(View.GONE);
        loadingArea.setVisibility(View.GONE);
        clickMoreArea.setVisibility(View.VISIBLE);
        setClickable(true);
    }

    public void setPromptKeywordText(CharSequence keyword) {
        promptKeywordTV.setText(keyword);
    }

    public void setClickMoreText(CharSequence text) {
        clickMoreTV.setText(text);
    }

    public boolean isPromptBarVisible() {
        return promptArea.getVisibility() == View.VISIBLE;
    }

    public boolean isLoadingBarVisible() {
        return loadingArea.getVisibility() == View.VISIBLE;
    }

    public boolean isClickMoreBarVisible() {
        return clickMoreArea.getVisibility() == View.VISIBLE;
    }

    public void startLoadingAnim() {
        // Needs the loadProgressBar background to be an AnimationDrawable; any other drawable
        // fails this cast, and a missing background leaves null.
        AnimationDrawable anim = (AnimationDrawable) loadingBar.getBackground();
        anim.start();
    }

    public void stopLoadingAnim() {
        AnimationDrawable anim = (AnimationDrawable) loadingBar.getBackground();
        anim.stop();
    }
}
