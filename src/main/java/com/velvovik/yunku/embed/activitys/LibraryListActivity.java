/*
 * Hosts a LibraryFragment in R.id.fragment_holder and keeps it in step with broadcasts. A
 * NetReceiver is registered in onCreate and unregistered in onDestroy. It relays connectivity
 * changes as a "com.velvovik.cloud.action_net" broadcast and turns authentication-complete and
 * refresh-library broadcasts into fragment calls. The fragment's completion callback arrives at
 * call(), which sets the title. A click opens a popup of six favourite categories, and each one
 * starts FileCollectActivity with its 1-based type.
 */
package com.velvovik.yunku.embed.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.velvovik.cloud.activitys.FileCollectActivity;
import com.velvovik.cloud.broadcast.NetReceiver;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.net.UIConstant;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.callback.CallBack;
import com.velvovik.library.mypopwindow.TitlePopup;
import com.velvovik.library.mypopwindow.TopActionItem;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.yunku.embed.R;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

@NBSInstrumented
public class LibraryListActivity extends BaseActionBarActivity implements View.OnClickListener, CallBack {
    public NBSTraceUnit _nbs_trace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_list);

        LibraryFragment mainFragment = new LibraryFragment();
        // This registration is what makes the fragment call call(), which then sets the title.
        mainFragment.setCompleteCallBack(this);
        // The commit runs asynchronously, so a broadcast can arrive before the fragment is
        // attached; the receiver therefore looks the fragment up and null-checks it on each
        // broadcast.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, mainFragment).commit();
        registerScreenReceiver();
        NBSAppInstrumentation.activityCreateEndIns();
    }


    /**
     * Reached only through call(), after the fragment reports completion.
     */
    private void setTitleBar(){
        setTitle(R.string.embed_part_name);
    }

    /**
     * The receiver is kept in mNetReceiver so that unregisterScreenReceiver removes the same
     * instance.
     */
    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(UIConstant.ACTION_AUTHENTICATE_COMPLETE);
        intentFilter.addAction(UIConstant.ACTION_REFRESH_LIBRARY);

        mNetReceiver = new NetReceiver() {

            @Override
            public void onReceiverConnect(Intent intent) {
                // Relays the connectivity change only when Util reports the network as available;
                // when it drops, nothing is sent.
                if (Util.isNetworkAvailableEx()) {
                    Intent extra = new Intent("com.velvovik.cloud.action_net");
                    LibraryListActivity.this.sendBroadcast(extra);
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                DebugFlag.logBugTracer("" + intent.toString());
                if (intent.getAction().equals(UIConstant.ACTION_AUTHENTICATE_COMPLETE)) {
                    // Looked up at receive time and cast to LibraryFragment, so the holder must
                    // contain a LibraryFragment.
                    Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
                    if (mainFragment != null) {
                        // A missing auth_success extra defaults to false and is treated as a
                        // failure, so onError runs.
                        if (!intent.getBooleanExtra("auth_success", false)) {
                            ((LibraryFragment) mainFragment).onError();
                        } else {
                            ((LibraryFragment) mainFragment).refreshView();
                        }
                    }
                } else if (intent.getAction().equals(UIConstant.ACTION_REFRESH_LIBRARY)) {
                    Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
                    if (mainFragment != null) {
                        // If extra_local_page_refresh is true, only the view is redrawn; if it is
                        // absent or false, the library info is reloaded.
                        if (intent.getBooleanExtra("extra_local_page_refresh", false)) {
                            ((LibraryFragment) mainFragment).refreshView();
                        } else {
                            ((LibraryFragment) mainFragment).refreshLibInfo();
                        }
                    }
                }
            }
        };
        registerReceiver(mNetReceiver, intentFilter);
    }


    /**
     * The null check and reset let this run more than once without unregistering twice.
     */
    private void unregisterScreenReceiver() {
        if (mNetReceiver != null) {
            unregisterReceiver(mNetReceiver);
            mNetReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterScreenReceiver();
    }
    private NetReceiver mNetReceiver;

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // The popup anchor is found by id inside the clicked view, so this listener must sit on a
        // view that contains action_bar_drop_download_iv.
        showFavorPopup(v.findViewById(R.id.action_bar_drop_download_iv));
        NBSActionInstrumentation.onClickEventExit();
    }

    private TitlePopup.OnItemOnClickListener onItemClick = new TitlePopup.OnItemOnClickListener() {

        @Override
        public void onItemClick(TopActionItem item, int position, int showPosition) {
            // position is 0-based and collect_type is 1-based; for example, the third item
            // (position 2) sends type 3.
            int type = position + 1;
            Intent intent = new Intent(LibraryListActivity.this, FileCollectActivity.class);
            intent.putExtra("collect_type", type);
            startActivity(intent);
        }

        @Override
        public void onViewClick(View v) {
        }
    };

    private void showFavorPopup(final View view) {
        TitlePopup mTitlePopup = new TitlePopup(this, ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT, 2);
        mTitlePopup.setItemOnClickListener(this.onItemClick);
        // Names are paired with the six icons by index, so favourList must hold at least six
        // entries or get(i) throws.
        ArrayList<String> favourList = YKHttpEngine.getInstance().getAccountInfoData().getFavourList();
        int[] imgs = new int[]{R.drawable.circle_orange, R.drawable.circle_yellow
                , R.drawable.circle_red, R.drawable.circle_green, R.drawable.circle_blue
                , R.drawable.circle_purple};
        for (int i = 0; i < imgs.length; i++) {
            mTitlePopup.addAction(new TopActionItem(this, favourList.get(i), imgs[i]));
        }
        mTitlePopup.show(view);
        // The anchor stays selected while the popup is open; the dismiss listener below clears it.
        view.setSelected(true);
        mTitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                view.setSelected(false);
            }
        });

    }

    @Override
    public void call() {
        setTitleBar();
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
