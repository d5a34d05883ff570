/*
 * Main screen: a toolbar with a search item above a ViewPager whose pages come from
 * SectionsPagerAdapter. onCreate builds the toolbar and pager, registers for sync events and may
 * open a first-use guide, and onDestroy unregisters. Sync callbacks switch the toolbar title
 * between a syncing text and the normal title. The page count is set to 1 before the adapter is
 * attached, so only the MFListFragment page shows and the tab bar stays hidden.
 */
package com.sellelor.tasksdk.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelor.base.local.ContextHolder;
import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.SystemInit;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.event.SyncEvent;
import com.sellelor.tasksdk.ui.contact.MemFragment;
import com.sellelor.tasksdk.ui.mf.MFListFragment;
import com.sellelor.tasksdk.ui.mf.MfFirstUseGuideActivity;
import com.sellelor.tasksdk.ui.search.GlobalSearchActivity;
import com.sellelor.tasksdk.ui.time.TimeFragment;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class MainActivity extends BaseActivity implements MFListFragment.OnFragmentInteractionListener, SyncEvent.ISyncEvent {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Trace unit field for the tracing instrumentation; nothing in this class reads or sets it.
     */
    public NBSTraceUnit _nbs_trace;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private TabLayout mTabBar;
    private TextView titleTV;
    /**
     * The activity itself, stored so that anonymous listeners and the inner adapter can reach a
     * Context; it is null until onCreate sets it.
     */
    private Context instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        LogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_main);

        // Must be set before initTabView, because getPageTitle reads it and the tab setup can ask
        // for titles as soon as the pager is linked.
        instance = this;
        initToolBar();
        initTabView();
        // The sync callbacks write to titleTV, which initToolBar has already found, so
        // registration comes after it.
        registerEvents();
        // The guide opens on top of this screen, which stays beneath it in the back stack.
        checkFirstGuide();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.ts_common_tool_bar);
        setSupportActionBar(toolbar);
        titleTV = (TextView) toolbar.findViewById(R.id.ts_common_title_tv);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                onBackPressed();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Every menu click is reported as handled, including unknown items, which are only logged
        // with their id and title.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                NBSActionInstrumentation.onMenuItemClickEnter(item, this);
                int itemId = item.getItemId();
                if (itemId == R.id.ts_main_menu_search) {
                    Intent intent = new Intent(instance, GlobalSearchActivity.class);
                    startActivity(intent);
                } else {
                    LogUtil.w(TAG, "unknown click item uid:%d, title:%s", itemId, item.getTitle());
                }
                NBSActionInstrumentation.onMenuItemClickExit();
                return true;
            }
        });
    }

    private void initTabView() {
        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mTabBar = (TabLayout) findViewById(R.id.ts_common_tab_bar);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // The page count starts at 1 with the tab bar hidden, and the isUCApp branch sets the same
        // values, so both paths show a single page without tabs.
        int section_count = 1;
        mTabBar.setVisibility(View.GONE);

        if (ContextHolder.isUCApp(this)) {
            mTabBar.setVisibility(View.GONE);
            section_count = 1;
        }

        // Must be set before setAdapter, because the pager reads getCount when the adapter is
        // attached; with 1, only position 0 (MFListFragment) is ever created.
        mSectionsPagerAdapter.setSectionCount(section_count);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.ts_common_container);
        // Keeps up to three pages on each side of the current one alive; with a single page there
        // are no neighbours to keep.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.ts_common_tab_bar);
        // Finds the same view as mTabBar and links tabs to pages, with titles from getPageTitle;
        // the bar stays hidden because of the earlier setVisibility.
        tabLayout.setupWithViewPager(mViewPager);
    }

    private void checkFirstGuide() {
        boolean bNeed = SystemInit.needFirstUseGuide(this);
        if (bNeed) {
            Intent intent = new Intent(this, MfFirstUseGuideActivity.class);
            startActivity(intent);
        }
    }

    private void registerEvents() {
        // Paired with unregisterEvents in onDestroy, so sync callbacks stop once the activity is
        // destroyed.
        ServiceFactory.instance().getSyncListener().registerEvent(this);
    }

    private void unregisterEvents() {
        ServiceFactory.instance().getSyncListener().unregisterEvent(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the inflated menu, whose search item id is handled by the toolbar
        // listener in initToolBar.
        getMenuInflater().inflate(R.menu.ts_menu_main, menu);
        return true;
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    @NBSInstrumented
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        public NBSTraceUnit _nbs_trace;

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number goes into an arguments Bundle rather than a constructor, so it is
            // kept when the framework recreates the fragment through the empty constructor.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Begin and end markers bracket the inflation; the string passed with them is this
            // nested class's binary name.
            NBSFragmentSession.fragmentOnCreateViewBegin(this.getClass().getName(), "com.sellelor.tasksdk.ui.base" +
                    ".MainActivity" + "$PlaceholderFragment");
            View rootView = inflater.inflate(R.layout.ts_fragment_temp, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            // getArguments is only filled in for fragments built by newInstance; for example,
            // position 3 gives section number 4 in the label.
            textView.setText(getString(R.string.section_format, getArguments().getInt(ARG_SECTION_NUMBER)));

            NBSFragmentSession.fragmentOnCreateViewEnd(this.getClass().getName(), container, "com.sellelor.tasksdk" +
                    ".ui.base.MainActivity" + "$PlaceholderFragment");
            return rootView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            NBSTraceEngine.startTracingInFragment(this.getClass().getName());
            super.onCreate(savedInstanceState);
            NBSFragmentSession.fragmentOnCreateEnd(this.getClass().getName());
        }

        @Override
        public void onPause() {
            NBSFragmentSession.getInstance().fragmentSessionPause(this.getClass().getName(), this.isVisible());
            super.onPause();
        }

        @Override
        public void onResume() {
            NBSFragmentSession.fragmentSessionResumeBegin(this.getClass().getName(), "com.sellelor.tasksdk.ui.base" +
                    ".MainActivity" + "$PlaceholderFragment");
            super.onResume();
            NBSFragmentSession.fragmentSessionResumeEnd(this.getClass().getName(), "com.sellelor.tasksdk.ui.base" +
                    ".MainActivity" + "$PlaceholderFragment");
        }

        @Override
        public void onStart() {
            NBSFragmentSession.getInstance().fragmentSessionStarted(this.getClass().getName(), "com.sellelor.tasksdk" +
                    ".ui.base.MainActivity" + "$PlaceholderFragment");
            super.onStart();
            NBSFragmentSession.fragmentStartEnd(this.getClass().getName(), "com.sellelor.tasksdk.ui.base" + ".MainActivity" +
                    "$PlaceholderFragment");
        }
    }

    @Override
    public void onFragmentInteraction(String id) {

    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Defaults to 3 to match the three named cases in getItem, but initTabView sets it to 1
         * before the adapter is attached.
         */
        private int sectionCount = 3;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The pager reads the count when the adapter is attached, so a later change also needs
         * notifyDataSetChanged.
         */
        public void setSectionCount(int count) {
            this.sectionCount = count;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Positions 0 to 2 map to MFListFragment, MemFragment and TimeFragment; any higher
            // position gets a placeholder numbered position + 1, so 5 becomes section 6.
            switch (position) {
                case 0:
                    fragment = MFListFragment.newInstance();
                    break;
                case 1:
                    fragment = MemFragment.newInstance();
                    break;
                case 2:
                    fragment = TimeFragment.newInstance();
                    break;
                default:
                    fragment = PlaceholderFragment.newInstance(position + 1);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return sectionCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    // Titles are resolved through the stored activity Context; a position above 2
                    // gets a null title, which leaves that tab without text.
                    title = MainActivity.this.instance.getString(R.string.ts_main_tab_mf_title);
                    break;
                case 1:
                    title = MainActivity.this.instance.getString(R.string.ts_main_tab_member_title);
                    break;
                case 2:
                    title = MainActivity.this.instance.getString(R.string.ts_main_tab_time_title);
                    break;
                default:
                    title = null;
                    break;
            }
            return title;
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Unregistered before super.onDestroy, so no sync callback reaches this activity while it
        // is being torn down.
        unregisterEvents();
        super.onDestroy();
    }

    @Override
    public void onSyncDown(int callId, ReturnData<Integer> result) {
        LogUtil.d(TAG, "callId = %d, sync down over", callId);
        // Every down-sync completion restores the normal title, whether or not the matching start
        // changed it; the result is not inspected.
        titleTV.setText(R.string.ts_main_ui_title);
    }

    @Override
    public void onSyncStart(int callId, boolean isBackground) {
        // Only background syncs switch the title to the syncing text; a foreground start leaves
        // the title as it is.
        if (isBackground) {
            titleTV.setText(R.string.ts_main_ui_syncing_title);
            LogUtil.d(TAG, "callId = %d, start syncing down", callId);
        }
    }

    @Override
    public void onSyncUp(int callId, ReturnData result) {

    }

    @Override
    public void onSyncMsg(int callId, ReturnData result) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key presses and lifecycle steps are reported to the tracing instrumentation around the
        // default handling; start and stop go to the application state monitor instead.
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
