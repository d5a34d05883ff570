/*
 * Hosts a two-page pager for the mount id passed in the intent: page 0 is a MemberFragment and
 * page 1 is a DepartmentFragment, with a search field that forwards text to the current page.
 * Adding members is a chain. The add item starts an external contact picker with the current
 * members' outside ids. Its result opens RoleSelectedActivity, and that result sends the picked
 * ids to the server to be turned into member ids before MemberSelectHelper adds them with the
 * chosen role. Broadcasts and onNewIntent rebind pages from outside. refreshLibSetting and the
 * pages' own flags decide whether finish broadcasts a library settings refresh.
 */
package com.velvovik.cloud.activitys;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.CustomViewPager;
import com.velvovik.cloud.adapter.TabPageLibMemberAdapter;
import com.velvovik.cloud.callhelper.MemberSelectHelper;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.MemberAndOutIdListData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.fragmentitem.DepartmentFragment;
import com.velvovik.cloud.fragmentitem.MemberFragment;
import com.velvovik.cloud.fragmentitem.TabFragment;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.net.UIConstant;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.fragment.SearchAble;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.UtilDialog;
import com.google.gson.Gson;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.viewpagerindicator.TabPageTextIndicator;

import java.util.ArrayList;

/**
 * 云库成员
 */
@NBSInstrumented
public class LibMemberActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener
        , SearchView.OnQueryTextListener {

    /**
     * Extra read by onNewIntent: 0 rebinds the member page and 1 refreshes the department page.
     * When the extra is absent it reads as -1 and nothing happens.
     */
    public static final String REFRESH_VIEW_INDEX = "refresh_view";
    public NBSTraceUnit _nbs_trace;
    /**
     * Read from the "mount_id" extra, 0 if absent. It is compared with the mount id carried by
     * refresh broadcasts.
     */
    private int mMountId;

    /**
     * Filled from the local database in onCreate and replaced by onRefreshMountData. It supplies
     * the ent, org and mount ids used by the menu and by the add-member request.
     */
    private CompareMount mCompareMount;

    private PropertyData mLibPermissions;
    private MemberSelectHelper mMemberSelectHelper;

    /**
     * Ids returned by the contact picker, held until the role picker returns and then sent to
     * getMemberIdFromOutId.
     */
    private int[] mUserIds;
    /**
     * Loaded only when the mount has an ent id above 0. It is passed to the role picker, and the
     * returned index picks the role id.
     */
    private ArrayList<EntRoleData> mEntRoles;
    private ArrayList<String> mRoleNames;
    private AsyncTask mGetMemberIdTask;

    private CustomViewPager mTitlePager;

    /**
     * Set by onNewIntent or by a refresh broadcast for this mount; finish then sends the library
     * settings broadcast.
     */
    private boolean refreshLibSetting;

    /**
     * The mount is loaded before bindView because the tab adapter is built with mCompareMount, and
     * the role list is loaded before any add flow can need it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        setTheme(R.style.StyledIndicators);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_lib);
        mMountId = getIntent().getIntExtra("mount_id", 0);

        mCompareMount = new CompareMount();
        MountDataBaseManager.getInstance().getMount(mMountId, mCompareMount);
        mLibPermissions = mCompareMount.getPropertyData();
        bindView();
        getRoleName(mCompareMount.getEntId());
        mMemberSelectHelper = new MemberSelectHelper();
        registerScreenReceiver();

        supportInvalidateOptionsMenu();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int index = intent.getIntExtra(REFRESH_VIEW_INDEX, -1);
        // Only indexes 0 and 1 trigger a page refresh, but any index other than -1 marks the
        // settings for refresh.
        if(index != -1){
            Fragment fragment = getCurrentFragment(index);
            switch (index) {
                case 0:
                    ((MemberFragment)fragment).reBindView();
                    break;
                case 1:
                    ((DepartmentFragment)fragment).refreshView();
                    break;
            }
            refreshLibSetting = true;
        }
    }

    /**
     * 通知云库设置
     */
    public static void notifyLibSetting(Context context) {
        // Receivers registered for ACTION_REFRESH_LIBRARY_SETTING refresh the library settings.
        Intent intent = new Intent(UIConstant.ACTION_REFRESH_LIBRARY_SETTING);
        context.sendBroadcast(intent);
    }

    @Override
    public void finish() {
        // Broadcasts at most once on exit if this activity or either page recorded a change. Pages
        // 0 and 1 are fetched by index and cast to their page classes.
        if(refreshLibSetting||((MemberFragment)getCurrentFragment(0)).isRefreshLibSetting()||
                ((DepartmentFragment)getCurrentFragment(1)).isRefreshLibSetting()){
            notifyLibSetting(this);
        }
        super.finish();
    }

    /**
     * Only positions 0 and 1 have titles; any other position leaves the title unchanged.
     */
    private void bindTitle(int position) {
        if (position == 0) {
            setTitle(R.string.lib_member);
        } else if (position == 1) {
            setTitle(R.string.lib_department);
        }
    }

    /**
     * 恢复标题
     */
    private void restoreTitle() {
        // Before bindView creates the pager, the title is left as it is.
        if (mTitlePager != null) {
            int index = mTitlePager.getCurrentItem();
            bindTitle(index);
        }
    }

    /**
     * 初始化视图
     */
    private void bindView() {
        String[] titles = getResources().getStringArray(R.array.member_page_tab_items);
        TabPageLibMemberAdapter tabAdapter = new TabPageLibMemberAdapter(getSupportFragmentManager(), titles, mCompareMount);
        mTitlePager = (CustomViewPager) findViewById(R.id.pager);
        mTitlePager.setAdapter(tabAdapter);
        // A limit of 2 keeps both pages alive, so getCurrentFragment can find either one by tag
        // and broadcasts can rebind both.
        mTitlePager.setOffscreenPageLimit(2);

        TabPageTextIndicator textIndicator = (TabPageTextIndicator) findViewById(R.id.indicator_top_text);
        textIndicator.setViewPager(mTitlePager);
        textIndicator.setOnPageChangeListener(this);
        // The tab strip is wired to the pager but hidden and swiping is turned off, so the page is
        // shown by the title set through bindTitle.
        findViewById(R.id.indicator_top_text).setVisibility(View.GONE);
        mTitlePager.setHorizontalScrollEnable(false);
        restoreTitle();
    }

    /**
     * 刷新云库数据
     */
    private void onRefreshMountData(int mountId) {

        // Replaces mCompareMount with a fresh record, unlike onCreate, which fills an existing
        // object. Permissions are read again so later menu and add checks use the new data.
        mCompareMount = MountDataBaseManager.getInstance().getMountByMountId(mountId);
        mLibPermissions = mCompareMount.getPropertyData();
    }

    /**
     * 显示添加成员
     */
    private boolean canManageLibrary() {
        // Gates both the add item's visibility and the add action.
        return mLibPermissions.isEntOrg();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_uc_lib_member, menu);

        MenuItem searchItem = menu.findItem(R.id.btn_lib_member_search);

        // The hint follows the current page: members on page 0, groups otherwise. onPageSelected
        // invalidates the menu so the hint is rebuilt after a page change.
        setUpSearchView(searchItem, menu, getString(getPageIndex() == 0 ?
                R.string.yk_library_search_members_hint : R.string.yk_library_search_groups_hint), this, new SearchViewChangeListener() {
            @Override
            public void setUp() {
                // The add item is shown only for a mount with an ent id above 0 whose permissions
                // allow managing the library.
                menu.findItem(R.id.btn_lib_member_add)
                        .setVisible(mCompareMount.getEntId() > 0 && canManageLibrary());
            }

            @Override
            public void setVisible(boolean isVisible) {
                if (!isVisible) {

                    // When the search view closes, the add item's visibility is restored by the
                    // same rule.
                    menu.findItem(R.id.btn_lib_member_add)
                            .setVisible(mCompareMount.getEntId() > 0 && canManageLibrary());
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        int itemId = item.getItemId();
        if (itemId == R.id.btn_lib_member_add) {

            // The permission check is repeated when the item is tapped, and a toast is shown when
            // it fails.
            if (mLibPermissions.isEntOrg()) {

                Fragment fragment = getCurrentFragment(0);
                ArrayList<MemberData> memberDatas = ((MemberFragment) fragment).getMemberList();
                // Outside ids of the current members, so the picker knows who is already in the
                // library. An id that cannot be parsed is logged and sent as 0, so "12" and "abc"
                // give [12, 0].
                int[] libUserIds = new int[memberDatas.size()];
                for (int i = 0; i < libUserIds.length; i++) {
                    int outId = 0;
                    try {
                        outId = Integer.parseInt(memberDatas.get(i).getOutId());
                    }catch (Exception e){
                        DebugFlag.logException(LibMemberActivity.class.getSimpleName(),e.getMessage());
                    }
                    libUserIds[i] = outId;
                }
                try {
                    DebugFlag.logInfo(LibMemberActivity.class.getSimpleName()
                            , " EXTRA_USERID_LIST:"
                                    + NBSGsonInstrumentation.toJson(new Gson(), libUserIds));
                    Intent intent = new Intent();
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Implicit intent for a contact picker in another app. If none resolves, the
                    // toast below is shown instead. onActivityResult handles the result.
                    intent.setAction("com.sellelor.uc.action.selectContacter");
                    intent.putExtra("extra_userid_list", libUserIds);
                    intent.putExtra("extra_select_from_type", 9);
                    // The picker's result arrives in onActivityResult under
                    // REQUESTCODE_GET_MEMBER_LIST.
                    startActivityForResult(intent, Constants.REQUESTCODE_GET_MEMBER_LIST);
                } catch (ActivityNotFoundException e) {
                    UtilDialog.showNormalToast("selectContacter Activity not find");
                }
            } else {
                UtilDialog.showNormalToast(R.string.no_operate_permission);
            }
        }

        boolean handled = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return handled;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        NBSActionInstrumentation.onPageSelectedEnter(position, this);
        // The title is updated before the null check, so it changes even when the pager is not yet
        // bound.
        bindTitle(position);
        if (mTitlePager == null) {
            NBSActionInstrumentation.onPageSelectedExit();
            return;
        }
        Fragment page = getCurrentFragment(mTitlePager.getCurrentItem());
        // The newly shown page is rebound, and the menu is rebuilt so the search hint and add item
        // match that page.
        if (page != null) {
            ((TabFragment) page).bindView();
            supportInvalidateOptionsMenu();// 更新Menu
        }
        NBSActionInstrumentation.onPageSelectedExit();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * With an ent id of 0 or less, mRoleNames stays empty and mEntRoles is not loaded.
     */
    private void getRoleName(int entId) {
        mRoleNames = new ArrayList<>();
        if (entId > 0) {
            mEntRoles = MountDataBaseManager.getInstance().getRoleDatasFromEnt(entId);
            for (int i = 0; i < mEntRoles.size(); ++i) {
                String itemName = mEntRoles.get(i).getName();
                mRoleNames.add(itemName);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case Constants.REQUESTCODE_GET_MEMBER_LIST:

                if (resultCode == RESULT_OK) {

                    // The picked ids are kept until the role picker returns, and only then
                    // are they converted to member ids.
                    mUserIds = data.getIntArrayExtra("extra_userid_list");
                    // Step two of the add flow: the picked ids are kept and the role picker is
                    // shown with the enterprise roles.
                    Intent intent = new Intent(this, RoleSelectedActivity.class);
                    intent.putExtra("role_datas", mEntRoles);
                    startActivityForResult(intent, Constants.REQUESTCODE_ROLE_SELECTED_RESULT);
                }

                break;
            case Constants.REQUESTCODE_ROLE_SELECTED_RESULT:

                if (resultCode == RESULT_OK) {

                    // Index into mEntRoles for the role the picked members will get; it reads as
                    // -1 when the extra is absent.
                    final int roleSelectedIndex = data.getIntExtra("role_selected_item", -1);
                    UtilDialog.showDialogLoading(this
                            , getString(R.string.tip_is_handling), mGetMemberIdTask);
                    // The server turns the outside ids into member ids for this enterprise. The
                    // reply comes to the inline listener, which first closes the loading dialog.
                    mGetMemberIdTask = YKHttpEngine.getInstance().getMemberIdFromOutId(mUserIds
                            , mCompareMount.getEntId(), new HttpEngine.DataListener() {
                                @Override
                                public void onReceivedData(int apiId, Object data, int errorCode) {

                                    UtilDialog.dismissLoadingDialog(LibMemberActivity.this);
                                    if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
                                        UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
                                        return;
                                    }
                                    if (data != null) {

                                        MemberAndOutIdListData memberAndOutIdListData = (MemberAndOutIdListData) data;
                                        if (memberAndOutIdListData.getCode() == 200) {

                                            // Members whose ids were resolved are added with the
                                            // chosen role's id.
                                            mMemberSelectHelper.addLibraryMember(LibMemberActivity.this
                                                    , mCompareMount.getEntId(), mCompareMount.getOrgId()
                                                    , mCompareMount.getMountId()
                                                    , memberAndOutIdListData.getList()
                                                    , mEntRoles.get(roleSelectedIndex).getId()
                                                    , 1);

                                            // Ids the server could not resolve are only counted in
                                            // a toast. For example, 3 failures formats the string
                                            // with 3.
                                            if (memberAndOutIdListData.getErrList().size() > 0) {

                                                UtilDialog
                                                        .showNormalToast(String.format(getString(R.string.tip_part_member_not_get_yunpan)
                                                                , memberAndOutIdListData.getErrList()
                                                                        .size()));
                                            }

                                        } else {

                                            UtilDialog.showNormalToast(memberAndOutIdListData.getErrorMsg());
                                        }
                                    } else {

                                        UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                                    }
                                }
                            });
                }

                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown stops broadcast handling, cancels a pending id lookup and closes any request
        // that MemberSelectHelper has open.
        super.onDestroy();

        unregisterScreenReceiver();
        if (mGetMemberIdTask != null) {
            mGetMemberIdTask.cancel(true);
        }
        if (mMemberSelectHelper != null) {
            mMemberSelectHelper.closeRequest();
        }
    }

    @Override
    public Fragment getCurrentFragment(int pageIndex) {
        // Looks up a page by the tag "android:switcher:<pager id>:<index>". It returns null when
        // no fragment with that tag exists yet.
        Fragment instance = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pageIndex);
        if (instance == null) {
            DebugFlag.logBugTracer(MainViewActivity.class.getSimpleName() + "getCurrentFragment instance get null,page index"
                    + pageIndex);
            instance = null;
        }
        return instance;
    }

     /**
     * 通知刷新
     * the library members refresh
     */
    public static void notifyRefresh(int mMountId, Context context) {
        // Carries the mount id, but the receiver in this class ignores it for this action and only
        // rebinds page 0.
        Intent intent = new Intent(UIConstant.ACTION_REFRESH_LIBRARY_MEMBERS);
        intent.putExtra("mount_id", mMountId);
        context.sendBroadcast(intent);
    }

    public static void notifyRefreshLibMemberOrGroup(int mMountId, Context context) {
        // Handled only by receivers whose mount id matches, which reload the mount and rebind both
        // pages.
        Intent intent = new Intent(UIConstant.ACTION_REFRESH_LIBRARY_MEMBERS_OR_GROUPS);
        intent.putExtra("mount_id", mMountId);
        context.sendBroadcast(intent);
    }

    /**
     * 通知刷新
     * the library members refresh
     */
    public static void notifyRefreshLibraryMembers(Context context) {
        // Same action as notifyRefresh, but with no mount id.
        Intent intent = new Intent(UIConstant.ACTION_REFRESH_LIBRARY_MEMBERS);
        context.sendBroadcast(intent);
    }

    private BroadcastReceiver mNetReceiver;

    /**
     * 注册广播接收
     */
    private void registerScreenReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(UIConstant.ACTION_REFRESH_LIBRARY_MEMBERS);
        myIntentFilter.addAction(UIConstant.ACTION_REFRESH_LIBRARY_MEMBERS_OR_GROUPS);
        // Registered in onCreate and removed in onDestroy, so it acts only while this activity
        // exists.
        mNetReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(UIConstant.ACTION_REFRESH_LIBRARY_MEMBERS_OR_GROUPS)) {
                    int mountId = intent.getIntExtra("mount_id", 0);
                    // The default of 0 keeps broadcasts without a mount id from matching, unless
                    // this activity also had no mount id.
                    if (mountId == mMountId) {
                        refreshLibSetting = true;
                        onRefreshMountData(mMountId);
                        int index = mTitlePager.getCurrentItem();
                        // Both pages are rebound from the reloaded mount, whichever is current,
                        // and any page not yet created is skipped.
                        for (int i = 0; i < 2; i++) {
                            Fragment fragment = getCurrentFragment(i);
                            if (fragment != null) {
                                if (i == index) {
                                    ((TabFragment) fragment).reBindView();
                                } else {
                                    ((TabFragment) fragment).reBindView();
                                }
                            }
                        }
                        supportInvalidateOptionsMenu();// 更新Menu
                    }
                } else if (intent.getAction().equals(UIConstant.ACTION_REFRESH_LIBRARY_MEMBERS)) {
                    // A members-only refresh rebinds page 0 and leaves refreshLibSetting
                    // unchanged.
                    Fragment fragment = getCurrentFragment(0);
                    if (null != fragment) {
                        ((MemberFragment) fragment).reBindView();
                    }
                }
            }
        };
        registerReceiver(mNetReceiver, myIntentFilter);
    }

    private void unregisterScreenReceiver() {
        // Nulling the field prevents a second unregister from being attempted.
        if (mNetReceiver != null) {
            unregisterReceiver(mNetReceiver);
            mNetReceiver = null;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Returning false leaves the submit to the search view's default handling; searching
        // happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Each keystroke goes to the current page, but only if that page implements SearchAble.
        Fragment page = getCurrentFragment(mTitlePager.getCurrentItem());
        if (page != null && page instanceof SearchAble) {
            ((SearchAble) page).onSearch(newText);
        }
        return false;
    }

    private int getPageIndex() {

        // Falls back to page 0 before the pager exists, since onCreateOptionsMenu may call this
        // early.
        return mTitlePager != null ? mTitlePager.getCurrentItem() : 0;
    }

    @Override
    protected void setSearchable(boolean isOpen) {

        // Closing the search view lets the current page end its search; opening it needs no action
        // here.
        if (!isOpen) {
            Fragment page = getCurrentFragment(mTitlePager.getCurrentItem());
            if (page != null && page instanceof SearchAble) {
                ((SearchAble) page).closeSearch();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Records the key press for tracing before normal key handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        // Restart, resume and start are wrapped in tracing calls around the default lifecycle
        // work.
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
        // Reports the activity as stopped to the tracing state monitor before the default stop.
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
