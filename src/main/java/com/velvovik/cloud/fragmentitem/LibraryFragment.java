/*
 * Shows the user's libraries (mounts) in an expandable list, grouped by enterprise, with an extra
 * shortcuts group when the database holds shortcut mounts. The list is built once by bindView from
 * the cached account info and the local mount database, and refreshLibAdapter later swaps new data
 * into the same adapter. Refresh requests that arrive while the fragment is not resumed are stored
 * in needRefresh and run by onResume. The static helpers broadcast refresh and authentication
 * intents and choose an enterprise before opening library creation. The empty view shows loading
 * text, an error message, or a retry button that restarts CompareService.
 */
package com.velvovik.cloud.fragmentitem;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.activitys.CreateLibraryActivity;
import com.velvovik.cloud.activitys.FileCollectActivity;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.SearchActivity;
import com.velvovik.cloud.adapter.ExpandableCloudAdapter;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.EntData;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.net.UIConstant;
import com.velvovik.cloud.services.CompareService;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.cloud.views.IphoneTreeView;
import com.velvovik.library.callback.CallBack;
import com.velvovik.library.transinterface.IMethodManager;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.HashMap;

@NBSInstrumented
public class LibraryFragment extends TabFragment implements ExpandableListView.OnChildClickListener, View.OnClickListener {
    private static final String TAG = "LibraryFragment";

    public NBSTraceUnit _nbs_trace;

    /**
     * Set by refreshView when the fragment is not resumed, so the next onResume runs the refresh
     * instead of dropping it.
     */
    private boolean needRefresh = false;
    /**
     * True only between onResume and onPause; this field is separate from Fragment.isVisible(),
     * which onPause calls.
     */
    private boolean isVisible;

    private IphoneTreeView mExpandableListView;
    private ExpandableCloudAdapter mExpAdapter;


    /**
     * Written only by onChildClick and holds the last tapped mount.
     */
    private CompareMount mCompareMount;
    // empty view
    private View mView_Empty;
    private TextView mTV_EmptyView;
    private Button mBtn_retryBtn;

    /**
     * The callback runs only when bindView has just built the adapter, so a callback set after
     * binding is not called for that bind.
     */
    public void setCompleteCallBack(CallBack completeCallBack) {
        mCallBack = completeCallBack;
    }

    private CallBack mCallBack;

    /**
     * Does nothing once bound. Without account info, status 0 only logs, so the loading text
     * stays; status 1 or 2 shows the error view. Otherwise it reads enterprises, mounts and
     * shortcuts from the database and builds a new adapter, expands every group and fires the
     * completion callback.
     */
    @Override
    public void bindView() {
        if (!isViewBinded) {
            AccountInfoData accountInfoData = YKHttpEngine.getInstance().getAccountInfoData();
            if (accountInfoData == null) {
                switch (YKConfig.getUserInfoStatus(getActivity())) {
                    case 0:
                        DebugFlag.logInfo(LibraryFragment.class.getSimpleName(), "");
                        break;
                    case 1:
                    case 2:
                        onError();
                        break;
                }
            } else {
                ArrayList<String> shortcutIdList = accountInfoData.getFavourList();
                // 将数据库中获取到的mount分组
                SparseArray<ArrayList<CompareMount>> entNameMountsMap = MountDataBaseManager.getInstance().getMountsGroupByEntName();
                // 从数据库中获取ent信息
                ArrayList<EntData> entDatas = MountDataBaseManager.getInstance().getAllEnts(true);
                // 查询mount表，获取快捷方式中的mount
                ArrayList<CompareMount> shortCutsMap = MountDataBaseManager.getInstance().getShortCutsMounts();

                mExpAdapter = new ExpandableCloudAdapter(
                        getActivity(),
                        mExpandableListView,
                        entNameMountsMap,
                        entDatas,
                        shortCutsMap,
                        shortcutIdList);

                mExpandableListView.setAdapter(mExpAdapter);
                mExpandableListView.setOnChildClickListener(this);
                // The flag must be set before the menu is invalidated below, because
                // onCreateOptionsMenu inflates the menu only when it is true.
                isViewBinded = true;
                expandAll(entDatas, shortCutsMap);
                // Rebuilds the options menu now that binding is done, which makes the search and
                // create items appear.
                getActivity().supportInvalidateOptionsMenu();
                if (mCallBack != null) {
                    mCallBack.call();
                }
            }
        }
    }

    /**
     * Does nothing before initView has run, because the empty views are still null. A stored
     * status error is shown without the retry button; with no stored error the generic text is
     * shown and retry is offered.
     */
    public void onError() {
        DebugFlag.logInfo("LibraryFragment", "onError");
        if (mView_Empty != null) {
            String error = YKConfig.getStatusErrorString(GKApplication.getInstance());
            if (!TextUtils.isEmpty(error)) {
                mTV_EmptyView.setText(error);
                mBtn_retryBtn.setVisibility(View.GONE);
            } else {
                mTV_EmptyView.setText(R.string.tip_account_info_error);
                mBtn_retryBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void refreshView() {
        // An unbound view gets a full bind; a bound one only gets new adapter data. The pending
        // flag is cleared either way.
        if (isVisible) {
            if (isViewBinded) {
                refreshLibAdapter();
            } else {
                bindView();
            }
            needRefresh = false;
        } else {
            needRefresh = true;
        }
    }

    /**
     * Clearing the flag makes bindView rebuild the adapter from the database instead of returning
     * early.
     */
    @Override
    public void reBindView() {
        if (isViewBinded) {
            isViewBinded = false;
        }
        bindView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(this.getClass().getName(), "com.velvovik.cloud.fragmentitem.LibraryFragment");
        setHasOptionsMenu(true);
        // Because no parent is passed, layout params on the layout's root element are not applied.
        View rootView = inflater.inflate(R.layout.library_fragment, null);
        initView(rootView);
        NBSFragmentSession.fragmentOnCreateViewEnd(this.getClass().getName(), container, "com.velvovik.cloud.fragmentitem.LibraryFragment");
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When the check returns false, binding waits for onRequestPermissionsResult with request
        // code 121.
        if (YKUtil.checkPermissionInFragment(this
                , new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                , 121)
                ) {
            bindView();//组件已经初始化完成
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 121:
                // Both storage permissions must be granted. If either is denied nothing binds, and
                // the empty view keeps its loading text.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    bindView();
                }
                break;
        }
    }

    /**
     * Must run before any bind, since bindView and refreshLibAdapter use the list and the empty
     * views found here.
     */
    public void initView(View view) {
        mExpandableListView = (IphoneTreeView) view.findViewById(R.id.library_list_view);
        View headView = LayoutInflater
                .from(getActivity())
                .inflate(R.layout.cloud_fragment_head_view, mExpandableListView, false);
        mExpandableListView.setHeaderView(headView);
        mExpandableListView.setGroupIndicator(null);

        mView_Empty = view.findViewById(R.id.empty_ll);
        mTV_EmptyView = (TextView) view.findViewById(R.id.empty);
        mBtn_retryBtn = (Button) view.findViewById(R.id.library_list_retry_btn);
        mBtn_retryBtn.setOnClickListener(this);
        // The list shows the empty layout while it has no adapter or no rows, so the loading text
        // is visible until data is bound.
        mExpandableListView.setEmptyView(mView_Empty);

        mTV_EmptyView.setText(R.string.tip_is_loading);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Before binding the fragment adds no menu items, which keeps search and create hidden
        // until the list exists.
        if (isViewBinded) {
            inflater.inflate(R.menu.menu_lib_list, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        int id = item.getItemId();

        if (id == R.id.btn_lib_menu_search) {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            // Opens search with a search_limits value of 1.
            intent.putExtra("search_limits", 1);
            startActivity(intent);

        } else if (id == R.id.btn_lib_menu_create) {
            checkToCreateLibrary(getActivity());
        }
        // The base handler runs for every item, and its result is returned even after search or
        // create was handled here.
        boolean optionsItemSelected = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return optionsItemSelected;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // A child is either a CompareMount, which opens its file list by mount id, or an Integer
        // collect type, which opens the collection screen. Any other child object would fail the
        // Integer cast.
        Object object = mExpAdapter.getChild(groupPosition, childPosition);
        if (object instanceof CompareMount) {
            mCompareMount = (CompareMount) object;
            Intent intent = new Intent(getActivity(), FileListActivity.class);
            intent.putExtra("mount_id", mCompareMount.getMountId());
            startActivity(intent);
        } else {
            int type = (Integer) object;
            Intent intent = new Intent(getActivity(), FileCollectActivity.class);
            intent.putExtra("collect_type", type);
            startActivity(intent);
        }

        return true;
    }

    /**
     * Fetches mount info from the network off the main thread, then reloads the list from the
     * database on the main thread. The Boolean result is ignored, so the reload runs even when the
     * fetch fails.
     */
    public void refreshLibInfo() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return YKHttpEngine.getInstance().getAccountMountsInfo();
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                refreshLibAdapter();
            }
        }.execute();
    }

    /**
     * Works only after binding and reuses the existing adapter, so expanded groups stay as the
     * user left them. The account-info and status handling match bindView.
     */
    public void refreshLibAdapter() {
        DebugFlag.logBugTracer("refreshLibAdapter");
        if (isViewBinded) {
            AccountInfoData accountInfoData = YKHttpEngine.getInstance().getAccountInfoData();
            if (accountInfoData == null) {
                switch (YKConfig.getUserInfoStatus(getActivity())) {
                    case 0:
                        DebugFlag.logInfo(LibraryFragment.class.getSimpleName(), "");
                        break;
                    case 1:
                    case 2:
                        onError();
                        break;
                }
            } else {
                //是否是null页面，用来正确刷新
                boolean isOpenFirst = mView_Empty.getVisibility() == View.VISIBLE;
                // 查询数据库中的信息
                SparseArray<ArrayList<CompareMount>> entNameMountsMap = MountDataBaseManager.getInstance().getMountsGroupByEntName();
                ArrayList<EntData> entDatas = MountDataBaseManager.getInstance().getAllEnts(true);
                ArrayList<String> shortcutsIds = accountInfoData.getFavourList();
                ArrayList<CompareMount> shortCutsMap = MountDataBaseManager.getInstance().getShortCutsMounts();

                if (mExpAdapter != null) {
                    mExpAdapter.setList(entNameMountsMap, entDatas, shortCutsMap, shortcutsIds);
                    mExpAdapter.notifyDataSetChanged();
                    DebugFlag.logBugTracer("mExpAdapter notifyDataSetChanged");
                }

                // A visible empty view means the list had no rows before this reload, so all
                // groups are expanded as on first bind; otherwise the current expansion is kept.
                if (isOpenFirst) {
                    expandAll(entDatas, shortCutsMap);
                }
            }
        }
    }

    /**
     * 展开全部group
     */
    private void expandAll(ArrayList<EntData> entDatas, ArrayList<CompareMount> shortCutsMap) {
        // One group per enterprise plus one when any shortcut mount exists. For example, 3
        // enterprises with 2 shortcuts give groups 0 to 3, and with no shortcuts give 0 to 2.
        int groupCount = entDatas.size() + (shortCutsMap.size() > 0 ? 1 : 0);
        if (mExpAdapter != null) {
            for (int i = 0; i < groupCount; i++) {
                mExpAdapter.onHeadViewClick(i, 1);
                mExpandableListView.expandGroup(i);
            }
            // Posted so that scrolling back to the first row happens after the list has laid out
            // the newly expanded groups.
            mExpandableListView.post(new Runnable() {
                @Override
                public void run() {
                    mExpandableListView.setSelection(0);
                }
            });

        }
    }

    /**
     * Sends a broadcast rather than calling the fragment directly, so any context can ask for a
     * refresh; the flag travels as extra_local_page_refresh.
     */
    public static void notifyLibraryFragment(Context context, boolean refreshCache) {
        Intent refreshLibraryIntent = new Intent(UIConstant.ACTION_REFRESH_LIBRARY);
        refreshLibraryIntent.putExtra("extra_local_page_refresh", refreshCache);
        context.sendBroadcast(refreshLibraryIntent);
    }

    /**
     * Needs the network. It keeps only enterprises that allow creating an organisation and shows a
     * toast when none do, so doCreateAction always gets a non-empty list.
     */
    public static void checkToCreateLibrary(final Activity activity) {
        if (Util.isNetworkAvailableEx()) {
            final ArrayList<EntData> entDatas = MountDataBaseManager.getInstance().getAllEnts(false);

            ArrayList<EntData> createEntDatas = new ArrayList<>();
            for (EntData entData : entDatas) {
                if (entData.isEnableCreateOrg()) {
                    createEntDatas.add(entData);
                }
            }

            if (createEntDatas.size() > 0) {
                doCreateAction(createEntDatas, activity);
            } else {
                UtilDialog.showNormalToast(R.string.lib_create_ent_toast);

            }
        } else {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
        }
    }

    private static void doCreateAction(ArrayList<EntData> createEntDatas, final Activity activity) {
        // With exactly one eligible enterprise the picker is skipped; get(0) is safe because the
        // caller never passes an empty list.
        if (createEntDatas.size() <= 1) {
            EntData entData = createEntDatas.get(0);
            int entId = entData.getEntId();
            createLib(entId,activity);
        } else {
            // 创建底部弹出的ActionSheet
            BottomSheet doActionSheet = new BottomSheet.Builder(activity)
                    .title(R.string.lib_menu_create)
                    .sheet(R.menu.menu_sheet_empty)
                    .listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The value passed by the sheet listener is used directly as the
                            // enterprise id.
                            createLib(which,activity);
                        }
                    })
                    .build();

            Menu menu = doActionSheet.getMenu();
            for (EntData entData : createEntDatas) {
                menu.add(0, entData.getEntId(), 0, entData.getEntName());
            }

            doActionSheet.show();
        }
    }
    /**
     * Opens the create screen for one enterprise, passing its id as ent_id.
     */
    private static void createLib(int entId, Activity activity) {
        Intent intent = new Intent(activity, CreateLibraryActivity.class);
        intent.putExtra("ent_id", entId);
        activity.startActivity(intent);
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(this.getClass().getName(), "com.velvovik.cloud.fragmentitem.LibraryFragment");
        super.onResume();
        // The flag is set before the pending refresh so that refreshView takes its visible branch
        // instead of deferring again.
        isVisible = true;
        if (needRefresh) {
            refreshView();
        }
        NBSFragmentSession.fragmentSessionResumeEnd(this.getClass().getName(), "com.velvovik.cloud.fragmentitem.LibraryFragment");
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(this.getClass().getName(), isVisible());
        super.onPause();
        // Cleared after pausing so that refreshView calls arriving in the background are deferred
        // to the next resume.
        isVisible = false;
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.library_list_retry_btn:
                if (YKHttpEngine.getInstance().isTokenAvailable()) {
                    final Intent intent = new Intent(getActivity(),CompareService.class);
                    // Stops any running CompareService, and the delayed runnable starts a new
                    // instance one second later.
                    getActivity().stopService(intent);
                    mTV_EmptyView.setText(R.string.tip_is_loading);
                    // The Runnable starts the service from the application context, so the
                    // fragment need not still be attached 1000 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GKApplication.getInstance().startService(intent);
                        }
                    }, 1000);
                } else {
                    // token 不可用
                    HashMap<String, Object> actMap = new HashMap<>();
                    // The map is serialized to JSON with Gson and handed to IMethodManager.notify
                    // with the application context.
                    actMap.put("act", 2);
                    IMethodManager.getInstance().notify(NBSGsonInstrumentation.toJson(new Gson(), actMap), GKApplication.getInstance());
                    mTV_EmptyView.setText(R.string.tip_is_loading);
                }
                // In both branches the retry button stays hidden until onError shows it again.
                mBtn_retryBtn.setVisibility(View.GONE);
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 通知首页认证结果
     */
    public static void notifyToMainView(Context context, boolean isSuccess) {
        DebugFlag.logBugTracer("notifyToMainView:" + isSuccess);
        // The result travels as the auth_success extra of an ACTION_AUTHENTICATE_COMPLETE
        // broadcast.
        Intent intent = new Intent(UIConstant.ACTION_AUTHENTICATE_COMPLETE);
        intent.putExtra("auth_success", isSuccess);
        context.sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before the base onCreate so that the instrumentation covers the whole
        // creation step.
        NBSTraceEngine.startTracingInFragment(this.getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(this.getClass().getName());
    }

    @Override
    public void onStart() {
        // The base onStart is wrapped between the session start and end calls so the
        // instrumentation can time it.
        NBSFragmentSession.getInstance().fragmentSessionStarted(this.getClass().getName(), "com.velvovik.cloud.fragmentitem.LibraryFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(this.getClass().getName(), "com.velvovik.cloud.fragmentitem.LibraryFragment");
    }
}
