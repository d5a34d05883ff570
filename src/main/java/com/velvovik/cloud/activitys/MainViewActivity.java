package com.velvovik.cloud.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.adapter.TabPageIndicatorAdapter;
import com.velvovik.cloud.callhelper.HandlerCallPopViewHelper;
import com.velvovik.cloud.fragmentitem.ContactFragment;
import com.velvovik.cloud.fragmentitem.DialogFragment;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.fragmentitem.SettingFragment;
import com.velvovik.cloud.fragmentitem.TabFragment;
import com.velvovik.cloud.net.ChatDataBaseManager;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.cloud.net.UIConstant;
import com.velvovik.cloud.notification.NotifyManager;
import com.velvovik.cloud.services.CompareService;
import com.velvovik.cloud.services.DownloadService;
import com.velvovik.cloud.services.SyncService;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.viewpagerindicator.TabPageIndicator;

import java.lang.ref.WeakReference;

@NBSInstrumented
public class MainViewActivity extends AppCompatActivity implements
        View.OnClickListener, ViewPager.OnPageChangeListener{

    public static final int MSG_EXIT = 0;
    public static final int MSG_START_TO_LOAD = 1;
    public static final int MSG_REFRESH_SLIDINGMENU = 3;
    public static final int MSG_REFRESH_USER_INFO = 4;
    public static final int MSG_REFRESH_NEWS_STAT = 5;

    private ViewPager mPager;
    private final Handler mHandler = new MyHandler(this);
    boolean isExit;

    private BroadcastReceiver mNetReceiver;
    private static MainViewActivity mInstance;

    public void refreshUnReadStatus() {
        if (mHandler != null) {
            // Drops any refresh still queued, so several calls in a row cause only one
            // unread-count query.
            mHandler.removeMessages(MSG_REFRESH_NEWS_STAT);
            mHandler.sendEmptyMessage(MSG_REFRESH_NEWS_STAT);
        }
    }

    public void refreshLibInfo() {
    }

    protected void redirectToCloudOnChatMode(int orgId) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Must run before super.onCreate so the theme applies to the first layout inflated.
        setTheme(R.style.IconTabStyledIndicators);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        accessNewMessage(intent);
        accessYkpAction(intent);
        startDownloadService();

        // This placeholder layout is replaced in bindView once startLoadData runs, either on the
        // authenticate broadcast or on MSG_START_TO_LOAD.
        setContentView(R.layout.activity_main_view_progress);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        registerScreenReceiver();
        startCompareService();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Relies on the custom title view installed in bindView. It has no title view to find
        // before that.
        TextView button = (TextView) ((TextView) getSupportActionBar()
                .getCustomView().findViewById(R.id.action_bar_title_tv));
        button.setText(title);
    }

    private void startLoadData() {

        bindView();
        dealWithShare();

        // Posted so the popup is shown only after the new layout is attached.
        findViewById(R.id.drawer_layout).post(new Runnable() {
            @Override
            public void run() {
               HandlerCallPopViewHelper.getInstance().show(MainViewActivity.this);
               HandlerCallPopViewHelper.getInstance().validUserInfo();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set in onStart and cleared in onDestroy, so getInstance returns null before the first
        // start and after destroy.
        mInstance = this;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Back is handled on key up. Every other key goes to the default handling.
        if (event.getAction() == KeyEvent.ACTION_UP
                && keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
        } else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    // 两秒内连按两次返回键退出
    public void exit() {
        // The first back press arms isExit and schedules MSG_EXIT to clear it after 2000 ms. A
        // second press inside that window finishes the activity.
        if (!isExit) {
            isExit = true;
            UtilDialog.showNormalToast(R.string.exit_with_twice_clicking_back_btn);
            mHandler.sendEmptyMessageDelayed(MSG_EXIT, 2000);
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        // Also closes StartActivity if it still exists, so leaving here doesn't return to it.
        if (StartActivity.getIntance() != null) {
            StartActivity.getIntance().finish();
        }
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GKApplication.getInstance().activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GKApplication.getInstance().activityResumed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GKApplication.killUnuseService();
        NotifyManager.clearNewAppDownloadNotification();
        HandlerCallPopViewHelper.hide();
        if(mInstance != null){
            mInstance = null;
        }
        unregisterScreenReceiver();

    }

    protected boolean accessChatNotification(Intent intent){
        boolean hasChats = intent.getBooleanExtra("has_chats", false);
        if(hasChats){
            String ownerId = intent.getStringExtra("org_id");
            if(!TextUtils.isEmpty(ownerId)){
                // Throws NumberFormatException if org_id is not a decimal integer.
                int orgId = Integer.parseInt(ownerId);
                redirectToCloudOnChatMode(orgId);
            }

        }
        return hasChats;
    }

    private void dealWithShare() {
        // Share data is deleted once handed to FolderActivity, so a later load does not upload it
        // again.
        if (GKApplication.getInstance().getShareUris() != null) {
            Intent intent = new Intent(this, FolderActivity.class);
            intent.putExtra("folder_action",
                    "upload_file");
            Bundle params = new Bundle();
            params.putParcelableArrayList("upload_uris", GKApplication
                    .getInstance().getShareUris());
            intent.putExtra("bundle_params", params);
            startActivity(intent);
            GKApplication.getInstance().deleteShareData();
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.sliding_menu_setting_rl:
                break;
            case R.id.action_bar_ll:
                // Only page 1 opens the drop-down. Page 0 does nothing here.
                if (getIndex() == 0) {
                } else if (getIndex() == 1) {
                    showFavorPopup(v.findViewById(R.id.action_bar_drop_download_iv));
                }
                break;

        }
        NBSActionInstrumentation.onClickEventExit();
    }

    public static MainViewActivity getInstance(){
        return mInstance;
    }

    @Override
    protected void onActivityResult(int requestCode,  int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1010:
                if (resultCode == RESULT_OK) {
                    String fullpath = data
                            .getStringExtra("fullpath");
                    int mountId = data.getIntExtra("mount_id", 0);
                }
                break;
            case Constants.REQUESTCODE_GET_SELECTED_PERSON:
                if(resultCode == RESULT_OK) {
                    String reminds = data.getStringExtra("remind_persons");
                }
                break;
        }
    }

    /**
     * 查看文件是否存在，不存在则提示
     */
    private void accessYkpAction(Intent intent){
        boolean isYkpAction = intent.getBooleanExtra("ykp_action", false);
        if(isYkpAction) {
            String path = intent.getStringExtra("fullpath");
            // A mountId of -1 means the extra is absent. The path gets a trailing slash before
            // lookup, so "docs/a" becomes "docs/a/". An empty path stays empty.
            int mountId = intent.getIntExtra("mount_id", -1);
            if (mountId != -1 && path != null) {
                if (!path.endsWith("/") && !path.equals("")) path = path + "/";
                // This local is separate from the back-press flag field of the same name.
                boolean isExit = FileDataBaseManager.getInstance().fileExist(path, mountId);

                if(!isExit){
                    UtilDialog.showNormalToast(R.string.tip_file_not_exist);
                }
            }
        }
    }

    private void accessNewMessage(Intent intent){
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DebugFlag.logInfo(MainViewActivity.class.getSimpleName(), "new intent:" + intent);
        // Only one of these branches runs, in this order of precedence. The chat-notification
        // check below runs for every intent.
        if (intent.getBooleanExtra("has_news", false)) {
            accessNewMessage(intent);
        }else if(intent.getBooleanExtra("ykp_action", false)){
            accessYkpAction(intent);
        }else if(!intent.getBooleanExtra("refresh_view", false)
                && intent.getBooleanExtra("back_message_view", false)){
            setPageIndex(0, false);
        }

        accessChatNotification(intent);
        super.onNewIntent(intent);
    }

    // 开启下载服务
    private void startDownloadService() {
        Intent intent = new Intent(MainViewActivity.this, DownloadService.class);
        // From Android O on, a background start must use startForegroundService, and the service
        // then has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startForegroundService(intent);
        }else{
            startService(intent);
        }
        // The sync service starts only when sync is enabled in config.
        if (YKConfig.getSyncStatus(this)) {
            Intent syncIntent = new Intent(MainViewActivity.this, SyncService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                startForegroundService(syncIntent);
            }else{
                startService(syncIntent);
            }
        }
    }

    public void setPageIndex(int index, boolean reBindView) {
        if (mPager != null) {
            // ViewPager does not call the listener when setCurrentItem targets the page already
            // shown, so a rebind of the current page has to call onPageSelected directly.
            if(index == getIndex() && reBindView){
                onPageSelected(index);
            }

            mPager.setCurrentItem(index, false);
        }
    }

    private void restoreTitle() {
        if (mPager != null) {
            final int index = mPager.getCurrentItem();
            bindTitle(index);
        }
    }

    /**
     * Returns 0 before bindView has created the pager.
     */
    private int getIndex() {
        if (mPager != null) {
            return mPager.getCurrentItem();
        }

        return 0;
    }

    private void bindTitle(int position) {

        String[] items = getResources().getStringArray(
                R.array.main_view_page_tab_items);
        // position must index into main_view_page_tab_items.
        setTitle(items[position]);
    }

    private void bindView() {
        // Replacing the content view replaces the toolbar, so the action bar must be set up again
        // here.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(R.layout.action_title_layout);
        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_ll)
                .setOnClickListener(this);

        String[] items = getResources().getStringArray(
                R.array.main_view_page_tab_items);
        // Order must match main_view_page_tab_items and the page indices used by the receiver.
        int[] icons = {
                R.drawable.tab_message_selector,
                R.drawable.tab_lib_selector,
                R.drawable.tab_contact_selector,
                R.drawable.tab_setting_selector,
        };

        FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(
                getSupportFragmentManager(), items,
                icons);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(adapter);
        // A limit of 4 keeps all four pages alive, so the broadcast handlers can still find
        // off-screen pages by tag.
        mPager.setOffscreenPageLimit(4);
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mPager);
        indicator.setOnPageChangeListener(this);
        indicator.setWithAnimation(false);
        // Tab 0 carries the unread flag. It is set when the unread count is above zero.
        indicator.setUnreadFlag(0, ChatDataBaseManager.getInstance().getUnreadCount() > 0);

        restoreTitle();
        supportInvalidateOptionsMenu();
    }

    private void showFavorPopup(View view) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        NBSActionInstrumentation.onPageSelectedEnter(position, this);
        bindTitle(position);
        // This is the tag FragmentPagerAdapter gives a page whose item id equals its position. The
        // cast assumes every page fragment is a TabFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.pager + ":" + mPager.getCurrentItem());
        if (fragment != null) {
            ((TabFragment) fragment).bindView();
        }

        getSupportActionBar().getCustomView()
                .findViewById(R.id.action_bar_drop_download_iv)
                .setVisibility((position == 1 || position == 0) ? View.VISIBLE : View.GONE);
        supportInvalidateOptionsMenu();
        NBSActionInstrumentation.onPageSelectedExit();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Returns null when no instance is set or the page's fragment hasn't been created yet. Callers
     * must check.
     */
    public static Fragment getCurrentFragment(int pageIndex) {
        if (mInstance != null) {
            Fragment fragment = mInstance.getSupportFragmentManager().findFragmentByTag(
                    "android:switcher:" + R.id.pager + ":" + pageIndex);
            if (fragment != null) {
                return fragment;
            }
        }

        DebugFlag.logBugTracer(MainViewActivity.class.getSimpleName() +"getCurrentFragment instance get null,page index" + pageIndex);
        return null;
    }

    private void startCompareService() {
        // Passes the login flag on, with false when the extra is absent.
        boolean isFirstLogin = getIntent().getBooleanExtra(
                "is_login", false);
        Intent intent = new Intent(MainViewActivity.this, CompareService.class);
        intent.putExtra("is_login", isFirstLogin);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startForegroundService(intent);
        }else{
            startService(intent);
        }
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UIConstant.ACTION_AUTHENTICATE_COMPLETE);
        filter.addAction(UIConstant.ACTION_REFRESH_DIALOG);
        filter.addAction(UIConstant.ACTION_REFRESH_LIBRARY);
        filter.addAction(UIConstant.ACTION_REFRESH_SETTING);
        filter.addAction(UIConstant.ACTION_REFRESH_CONTACT);
        // Page indices used below: 0 is dialogs, 1 is library, 2 is contacts and 3 is settings,
        // matching the icon order in bindView.
        mNetReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(
                        UIConstant.ACTION_AUTHENTICATE_COMPLETE)) {
                    startLoadData();

                } else if (intent.getAction().equals(
                        UIConstant.ACTION_REFRESH_DIALOG)) {
                    Fragment fragment = getCurrentFragment(0);
                    if (fragment != null) {
                        ((DialogFragment) fragment).refreshView();
                    }

                } else if (intent.getAction().equals(
                        UIConstant.ACTION_REFRESH_LIBRARY)) {
                    Fragment fragment = getCurrentFragment(1);
                    if (fragment != null) {
                        if (intent.getBooleanExtra("extra_local_page_refresh", false)) {
                            ((LibraryFragment) fragment).refreshView();
                        } else {
                            ((LibraryFragment) fragment).refreshLibInfo();
                        }
                    }

                } else if (intent.getAction().equals(
                        UIConstant.ACTION_REFRESH_SETTING)) {
                    // The settings page is refreshed fully only when it is visible. Otherwise only
                    // its bound state is reset.
                    int index = getIndex();
                    Fragment fragment = getCurrentFragment(3);
                    if (fragment != null) {
                        if (index == 3) {
                            ((SettingFragment) fragment).refreshView();
                        } else {
                            ((SettingFragment) fragment)
                                    .reSetBindedState();
                        }

                    }
                } else if(intent.getAction().equals(
                        UIConstant.ACTION_REFRESH_CONTACT)){
                    Fragment fragment = getCurrentFragment(2);
                    if (fragment != null) {
                        ((ContactFragment) fragment).refreshView();
                    }

                }
            }
        };

        // Registered in onCreate and unregistered in onDestroy, so refresh broadcasts are handled
        // even while the activity is stopped.
        registerReceiver(mNetReceiver, filter);
    }

    private void unregisterScreenReceiver() {
        // The null check makes a second unregister a no-op. Unregistering a receiver that is no
        // longer registered throws.
        if (mNetReceiver != null) {
            unregisterReceiver(mNetReceiver);
            mNetReceiver = null;
        }
    }

    /**
     * Static, and holds the activity only weakly, so delayed messages don't keep a finished
     * activity in memory. Messages that arrive after it is collected are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<MainViewActivity> mActivity;

        public MyHandler(MainViewActivity activity) {
            super(Looper.getMainLooper());
            mActivity = new WeakReference<MainViewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainViewActivity theActivity = mActivity.get();
            if (theActivity != null) {
                switch (msg.what) {
                    case MSG_START_TO_LOAD:
                        theActivity.startLoadData();
                        break;
                    case MSG_EXIT:
                        theActivity.isExit = false;
                        break;
                    case MSG_REFRESH_NEWS_STAT:
                        TabPageIndicator pageIndicator = ((TabPageIndicator) theActivity
                                .findViewById(R.id.indicator));
                        // Guards against the indicator not being in the current layout.
                        if(pageIndicator != null) {
                            int count = ChatDataBaseManager.getInstance().getUnreadCount();
                            pageIndicator.setUnreadFlag(0, count > 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
