/*
 * Hosts the contact tabs in a ViewPager and hands the check mode and enterprise id from its
 * arguments to the page adapter. Child pages are found through the tag form
 * android:switcher:<pager id>:<index>, the form FragmentPagerAdapter gives its pages. Selecting a
 * page calls that page's bindView. refreshView refreshes only the current page, and activity
 * results are forwarded to each page found. The pager exists only after onCreateView, and
 * getPageIndex and onActivityResult need it.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.CustomViewPager;
import com.velvovik.cloud.adapter.TabPageContactAdapter;
import com.velvovik.library.util.DebugFlag;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.viewpagerindicator.TabPageTextIndicator;

/**
 * 联系人Fragment
 */
@NBSInstrumented
public class ContactFragment extends TabFragment implements ViewPager.OnPageChangeListener {

    public NBSTraceUnit _nbs_trace;

    private CustomViewPager mContactPager;

    private int checkMode = 0;

    private int mEntId = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.ContactFragment");
        View mFragmentView = null;
        ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(), R.style.StyledIndicators);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Read before initView because the tab adapter takes checkMode and mEntId when it is
            // built; missing keys give mode 0 and id -1.
            checkMode = bundle.getInt("check_mode", 0);
            mEntId = bundle.getInt("ent_id", -1);
        }
        // The options menu is offered only in mode 0.
        setHasOptionsMenu(checkMode == 0);
        // Inflating through a clone themed with StyledIndicators styles the tab indicator without
        // changing the activity's theme.
        LayoutInflater mInflater = inflater.cloneInContext(cw);
        mFragmentView = mInflater.inflate(R.layout.contact_fragment, null);
        initView(mFragmentView);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
                "com.velvovik.cloud.fragmentitem.ContactFragment");
        return mFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initView(View contentView) {
        String titles[] = getResources().getStringArray(R.array.contact_page_tab_items);
        // The child fragment manager makes the pages belong to this fragment, which is why every
        // later lookup goes through getChildFragmentManager.
        final TabPageContactAdapter mTabPagerAdapter = new TabPageContactAdapter(getChildFragmentManager(),
                titles, checkMode, mEntId);
        mContactPager = (CustomViewPager) contentView.findViewById(R.id.pager);
        mContactPager.setAdapter(mTabPagerAdapter);
        // Keeps up to three pages on each side of the current one created, so they stay reachable
        // by tag.
        mContactPager.setOffscreenPageLimit(3);
        final TabPageTextIndicator mIndicator = (TabPageTextIndicator) contentView.findViewById(R.id.indicator_top_text);
        mIndicator.setViewPager(mContactPager);
        // The page listener goes to the indicator, and this fragment receives onPageSelected
        // through it.
        mIndicator.setOnPageChangeListener(this);

    }

    public void bindView() {
    }

    public void refreshView() {
        if (mContactPager == null) {
            return;
        }
        int currentItem = mContactPager.getCurrentItem();
        // Indices run from 0 to the pager's current child-view count. An index whose page is not
        // found or is not a TabFragment is skipped.
        for (int i = 0; i < mContactPager.getChildCount(); i++) {
            Fragment fragment = (Fragment) getChildFragmentManager().findFragmentByTag("android:switcher:"
                    + R.id.pager + ":" + i);
            if (fragment instanceof TabFragment) {
                // Only the shown page refreshes now; each other page only gets reSetBindedState.
                if (i == currentItem) {
                    ((TabFragment) fragment).refreshView();
                } else {
                    ((TabFragment) fragment).reSetBindedState();
                }
            }
        }
    }

    public void reBindView() {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        NBSActionInstrumentation.onPageSelectedEnter(position, this);

        // The exit call keeps the instrumentation enter and exit paired on this early return.
        if (mContactPager == null) {
            NBSActionInstrumentation.onPageSelectedExit();
            return;
        }

        Fragment fragment = (Fragment) getChildFragmentManager().findFragmentByTag("android:switcher:"
                + R.id.pager + ":" + position);

        // A page binds when it becomes selected rather than all at once.
        if (fragment instanceof TabFragment) {
            ((TabFragment) fragment).bindView();
        }
        NBSActionInstrumentation.onPageSelectedExit();
    }

    public Fragment getCurrentFragment(final int pageIndex) {
        Fragment fragment = (Fragment) getChildFragmentManager().findFragmentByTag("android:switcher:"
                + R.id.pager + ":" + pageIndex);
        // A page that is not created, or was dropped outside the offscreen limit, gives null after
        // a log line, so callers must check the result.
        if (fragment == null) {
            DebugFlag.logBugTracer(ContactFragment.class.getSimpleName() + "getCurrentFragment instance get null,page index" + pageIndex);
            return null;
        }
        return fragment;
    }

    public int getPageIndex() {
        // Throws if called before onCreateView has set the pager.
        return mContactPager.getCurrentItem();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Forwards the result to every created page, because child pages such as ContactCommonFragment
     * handle REQUESTCODE_SELECTED_MEMBER_DATAS themselves. Requires the view to exist.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (int i = 0; i < mContactPager.getChildCount(); i++) {
            Fragment fragment = (Fragment) getChildFragmentManager().findFragmentByTag("android:switcher:"
                    + R.id.pager + ":" + i);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Tracing opens before super.onCreate and the create step is closed after it; the other
        // lifecycle overrides bracket super the same way.
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(bundle);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.ContactFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.ContactFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
                .fragmentSessionStarted(getClass().getName(), "com.velvovik.cloud.fragmentitem.ContactFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.velvovik.cloud.fragmentitem.ContactFragment");
    }
}
