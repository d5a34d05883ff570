/*
 * Shows a row of segment tabs above a ViewPager of WebViewFragment pages, built from the launching
 * intent's extras. In "webview" mode each segment map supplies a title and a URL and gets its own
 * page, and tab clicks and swipes keep the tab checks and the pager in step. In "callback" mode
 * one page is loaded from the "url" extra, and a tab click only rechecks the tabs and reports the
 * index and segment list through the inherited segment callback. Title-bar option buttons and
 * their popup submenus are dispatched by the button's action type against the current web view
 * container. Lifecycle and input methods wrap their super calls in NBS tracing hooks.
 */
package com.jallerex.attendance.sdk.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.jallerex.attendance.sdk.R;
import com.jallerex.attendance.sdk.adapter.WebViewPageAdapter;
import com.jallerex.attendance.sdk.bean.SegmentChangedCallBackInfo;
import com.jallerex.attendance.sdk.bean.WebviewButton;
import com.jallerex.attendance.sdk.fragment.WebViewFragment;
import com.jallerex.attendance.sdk.jsbridge.JsonResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 分段tab选择，包含webview
 *
 */
@NBSInstrumented
public class WebViewPagerActivity extends BaseWebViewActivity implements PopupMenu.OnMenuItemClickListener {

    public NBSTraceUnit _nbs_trace;

    ViewGroup titleViewGroup;
    protected ViewPager viewPager;
    //分段的数据，标题和对应的url，或者回调的数据
    private List<Map<String, String>> segmentsWebView = new ArrayList<>();
    //分段的标题控件列表
    private List<CheckedTextView> checkedTextViewList;


    /**
     * Mode read from the "action" extra; "webview" and "callback" select the two behaviours in
     * initView and onClick, and any other value builds no tabs.
     */
    private String action;

    /**
     * Payload for the segment callback; onClick replaces it with a fresh object on each tab click
     * rather than changing the one used for the initial report.
     */
    private SegmentChangedCallBackInfo callBackInfo = new SegmentChangedCallBackInfo();

    @Override
    protected int getLayoutId() {
        return R.layout.woqu_activity_web_view_pager;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        titleViewGroup = (ViewGroup) findViewById(R.id.title_group);

        // leftBtn and the right option and menu views are inherited fields; each is wired to this
        // onClick only when non-null, and onClick then routes them by view id.
        leftBtn = findViewById(R.id.left_btn);
        if (leftBtn != null) {
            leftBtn.setOnClickListener(this);
        }
        if (rightOptionIcon != null) {
            rightOptionIcon.setOnClickListener(this);
        }
        if (rightOptionTextView != null) {
            rightOptionTextView.setOnClickListener(this);
        }
        if (rightMenuIcon != null) {
            rightMenuIcon.setOnClickListener(this);
        }
        if (rightMenuTextView != null) {
            rightMenuTextView.setOnClickListener(this);
        }


        List<WebViewFragment> webViewFragmentList = new ArrayList<>();
        List<String> titleList = new ArrayList<>();
        // Number of tabs to build; it stays 0 when there are no extras or the action is
        // unrecognised, so the tab loop below adds nothing.
        int size = 0;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            action = bundle.getString("action");
            segmentsWebView = (List<Map<String, String>>) bundle.getSerializable("WebViewPageData");
            // Index of the tab and page shown first, defaulting to 0.
            int actived = bundle.getInt("actived", 0);
            if ("webview".equals(action)) {
                // One fragment per segment, in list order, so tab i and page i share an index.
                for (Map<String, String> item : segmentsWebView) {
                    String title = item.get("title");
                    String url = item.get("url");
                    titleList.add(title);
                    WebViewFragment webViewFragment = new WebViewFragment();
                    webViewFragment.setUrl(url);
                    webViewFragmentList.add(webViewFragment);
                }
                size = segmentsWebView.size();
            } else if ("callback".equals(action)) {
                // Callback mode: titles come from every segment, but a single fragment is built
                // from the "url" extra, so the pager holds one page while the tab row can hold
                // many and tab changes are only reported through the callback.
                for (Map<String, String> item : segmentsWebView) {
                    String title = item.get("title");
                    titleList.add(title);
                }
                String url = bundle.getString("url");
                WebViewFragment webViewFragment = new WebViewFragment();
                webViewFragment.setUrl(url);
                webViewFragmentList.add(webViewFragment);
                size = titleList.size();
                // Without a segment callback no starting index is reported, but the tabs and pager
                // are still set up.
                // The "initback" flag reports the starting index once, before any click.
                if (onSegmentChangedCallBackFunction != null && bundle.getBoolean("initback")) {
                    callBackInfo.setIndex(actived);
                    callBackInfo.setSegments(segmentsWebView);
                    onSegmentChangedCallBackFunction.onCallBack(JsonResult.success(callBackInfo, false));
                }
            }


            LayoutInflater layoutInflater = LayoutInflater.from(this);

            checkedTextViewList = new ArrayList<>();
            for (int i = 0; i < size; i++) {

                // Background choice, e.g. with 3 tabs index 0 gets the first-item drawable, 1 the
                // middle one and 2 the last one; with a single tab both flags are true and the
                // first-item drawable wins.
                boolean isFirst = i == 0 ? true : false;

                boolean isLast = i == size - 1 ? true : false;

                CheckedTextView checkedTextView = (CheckedTextView) layoutInflater.inflate(R.layout.woqu_webview_title_time, null);
                checkedTextView.setChecked(i == actived);
                checkedTextView.setBackgroundResource(isFirst ? R.drawable.woqu_bg_webview_title_item_first :
                        isLast ? R.drawable.woqu_bg_webview_title_item_last : R.drawable.woqu_bg_webview_title_item);
                checkedTextView.setText(titleList.get(i));
                // The tag carries the index back to onClick, which uses it to pick the page or
                // report the segment.
                checkedTextView.setTag(i);
                checkedTextView.setOnClickListener(this);
                checkedTextViewList.add(checkedTextView);
                titleViewGroup.addView(checkedTextView);

                // Dividers go only between tabs, so 3 tabs get 2 dividers.
                if (!isLast) {
                    layoutInflater.inflate(R.layout.woqu_webview_title_vertical_divider, titleViewGroup);
                }
            }

            viewPager.setAdapter(new WebViewPageAdapter(getSupportFragmentManager(), webViewFragmentList, titleList));
            // Keeps every page alive off screen so switching tabs does not destroy an already
            // loaded web view.
            viewPager.setOffscreenPageLimit(webViewFragmentList.size());
            viewPager.setCurrentItem(actived);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    NBSActionInstrumentation.onPageSelectedEnter(position, this);
                    // Reached after a swipe or setCurrentItem: checks only the matching tab and
                    // points the inherited webViewContainer at the new page so the option buttons
                    // act on it.
                    int size = checkedTextViewList.size();
                    for (int i = 0; i < size; i++) {
                        CheckedTextView checkedTextView = checkedTextViewList.get(i);
                        checkedTextView.setChecked(i == position);
                    }
                    webViewContainer = webViewFragmentList.get(position).getWebViewContainer();
                    NBSActionInstrumentation.onPageSelectedExit();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

        }

    }



    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);

        // Segment tab click. In webview mode the recheck of all tabs is left to onPageSelected
        // once the pager moves; in callback mode the pager does not move, so the tabs are
        // rechecked here.
        if (view instanceof CheckedTextView) {
            ((CheckedTextView) view).setChecked(true);
            Object tag = view.getTag();
            if (tag instanceof Integer) {
                Integer index = (Integer) tag;

                if ("webview".equals(action)) {
                    viewPager.setCurrentItem(index);
                } else if ("callback".equals(action)) {
                    int size = checkedTextViewList.size();
                    for (int i = 0; i < size; i++) {
                        CheckedTextView checkedTextView = checkedTextViewList.get(i);
                        checkedTextView.setChecked(i == index);
                    }
                    // A new info object per click, carrying the clicked index and the full segment
                    // list.
                    callBackInfo = new SegmentChangedCallBackInfo();
                    callBackInfo.setIndex(index);
                    callBackInfo.setSegments(segmentsWebView);

                    // With no callback set the method returns here, after the tab checks have
                    // changed and before the base handler and id routing below.
                    if (onSegmentChangedCallBackFunction == null) {
                        NBSActionInstrumentation.onClickEventExit();
                        return;
                    }
                    onSegmentChangedCallBackFunction.onCallBack(JsonResult.success(callBackInfo, false));

                }
            }

        }

        // Any tab click that did not return above, and every other view, then passes through the
        // base handler and the id routing below.
        super.onClick(view);

        int viewId = view.getId();
        if (viewId == R.id.right_option_icon || viewId == R.id.right_option_text
                || viewId == R.id.right_menu_icon || viewId == R.id.right_menu_text) {
            doClickOptionBtn(view);
        } else if (viewId == R.id.left_btn) {
            onHeaderLeftBtnClick(view);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Acts only when the view's tag is a WebviewButton and a web view container is current. A
     * non-empty action type is dispatched: refresh reloads the container, callback sends the
     * button key through the inherited menu callback, and web_view opens the URL if it is
     * non-empty; other types do nothing. An empty action type means the button holds a submenu,
     * which is shown as a popup.
     */
    private void doClickOptionBtn(View v) {
        Object tag = v.getTag();
        if (tag != null && tag instanceof WebviewButton && webViewContainer != null) {
            WebviewButton webviewButton = (WebviewButton) tag;
            String actionType = webviewButton.getActionType();
            String url = webviewButton.getUrl();
            if (!TextUtils.isEmpty(actionType)) {
                switch (actionType) {
                    case "refresh":
                        webViewContainer.reload();
                        break;
                    case "callback":
                        if (menuCallbackFunction != null) {
                            menuCallbackFunction.onCallBack(JsonResult.success(webviewButton.getKey(), false));
                        }
                        break;
                    case "web_view":
                        if (!TextUtils.isEmpty(url)) {
                            toWebView(url);
                        }
                        break;
                }
            } else {
                showPopup(v, webviewButton);
            }
        }
    }

    /**
     * Each submenu entry gets a blank View as its action view, tagged with the entry's
     * WebviewButton, so onMenuItemClick can feed that view back into doClickOptionBtn; a null or
     * empty menu list still shows an empty popup.
     */
    @Override
    public void showPopup(View v, WebviewButton webviewButton) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        List<WebviewButton> menus = webviewButton.getMenus();
        if (menus != null && menus.size() > 0) {
            for (WebviewButton menu : menus) {
                MenuItem menuItem = popup.getMenu().add(menu.getName()).setActionView(new View(this));
                View actionView = menuItem.getActionView();
                actionView.setTag(menu);
            }
        }

        popup.show();
    }

    /**
     * Returns true to mark the item click as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        NBSActionInstrumentation.onMenuItemClickEnter(item, this);
        doClickOptionBtn(item.getActionView());
        NBSActionInstrumentation.onMenuItemClickExit();
        return true;
    }

    /**
     * NBS tracing starts before super.onCreate so the base creation work falls inside the trace.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
