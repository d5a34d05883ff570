/*
 * Shows the device's phone-book contacts in a pull-to-refresh list with a letter side bar and a
 * search header. In select mode it also lets the user pick contacts into the shared
 * SelectedDataStore, up to a member limit. Loading starts only once the contacts permissions are
 * granted: initData wires up the list and starts GetPhoneContacterTask, and each result goes
 * through refreshUI or showNoData. The isDeletePhoneContacter flag, mirrored in the user
 * preference "delete_phone_contacter", decides whether the cached list is shown and whether a load
 * runs on open. Menu actions either upload contacts to the server after a server check or delete
 * the server copy, and each one flips that flag.
 */
package com.sellelor.uc.activity.contact;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshBase;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.external.swipe.listview.SwipeMenuListView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.OnMenuClickListener;
import com.sellelor.uc.activity.contact.task.PhoneContacterUploadTask;
import com.sellelor.uc.activity.search.SearchFromPhoneBook;
import com.sellelor.uc.activity.select.SelectFromWhere;
import com.sellelor.uc.activity.select.SelectedDataStore;
import com.sellelor.uc.activity.select.SelectedListActivity;
import com.sellelor.uc.adapter.PhoneContacterAdapter;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UCPermission;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.PhoneBookMgr;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.sellelor.uc.rest.contacter.UCContacterClient;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * 电话薄联系人列表页面
 */
@NBSInstrumented
public class PhoneBookActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Log tag used by the broadcast receiver and by onActivityResult.
     */
    private static String TAG = PhoneBookActivity.class.getSimpleName();

    /**
     * Request code passed to the search screen; onActivityResult acts only on results that carry
     * it.
     */
    private static final int REQUEST_FOR_SEARCH = 1;

    public NBSTraceUnit _nbs_trace;

    /**
     * Placeholder that refreshUI and showNoData show in place of the list and side bar when there
     * is nothing to show.
     */
    private View empty;

    /**
     * Filled at the end of initData; addMember uses its heightPixels to compute where the
     * selection animation ends vertically.
     */
    private DisplayMetrics metric;
    private PullToRefreshListView phoneListView;
    /**
     * Inner ListView of phoneListView; headers, the adapter, item clicks and setSelection all go
     * through this view, not the pull-to-refresh wrapper.
     */
    private SwipeMenuListView contacterLV;
    private PhoneContacterAdapter adapter;
    private SideBar sideBar;
    private TextView sideBarTv;
    private BroadcastReceiver receiver;
    private View more;
    private Button syncBtn;
    /**
     * True after the user deleted the server copy of the phone contacts. It mirrors the
     * "delete_phone_contacter" preference, and each write updates both at once through a chained
     * assignment.
     */
    private boolean isDeletePhoneContacter;
    private TextView titleTv;

    private Context mContext;
    private ImageView backBtn;
    /**
     * Part of the search header; hidden when search opens and shown again in onResume.
     */
    private LinearLayout hiddenBar;
    private LinearLayout searchBar;
    private EditText searchET;

    // 选择模式下，多选相关
    private View selected_rl;
    private TextView selectedCountTV;
    private TextView confirmTV;
    /**
     * Set only in select mode; it supplies the default selected ids and receives the final
     * selection through completeFromOrg.
     */
    private SelectFromWhere paramFrom;
    private ViewGroup parent;
    /**
     * Selection limit from "extra_member_count_limit", defaulting to 0 outside select mode;
     * Integer.MAX_VALUE hides the "/limit" suffix in the count text.
     */
    private int memberLimitCount;
    /**
     * Status bar height in pixels, measured on the first animated add and reused after that; 0
     * means it has not been measured yet.
     */
    int statusHeight;
    /**
     * Ids selected before this screen opened, passed to every SelectedDataStore count call in this
     * class; null outside select mode.
     */
    private int[] selDefaultContactIDs;

    /**
     * Follow-up choices for getPhoneContacter after a non-empty load: TYPE_NONE only shows the
     * list, TYPE_SYNC_PC asks before uploading, and TYPE_CHECK_PC queries the server first.
     */
    private static final int TYPE_NONE = -1;
    private static final int TYPE_SYNC_PC = 0;
    private static final int TYPE_CHECK_PC = 1;

    /**
     * 初始化所有组件
     * 
     * @param savedInstanceState
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Tracing starts before super.onCreate and ends with activityCreateEndIns at the end, so
        // the whole creation is measured.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.addressbook_phone_contacter_layout);

        // Must run before the permission callback, because initData and registerBroadcast use the
        // views and extras read here.
        findViews();

        // Data loading and the update receiver are set up only when both READ_CONTACTS and
        // WRITE_CONTACTS are granted. On denial, adapter and receiver stay null, which is why
        // onResume and onDestroy check them.
        new RxPermissions(this).request(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS).subscribe(new Consumer<Boolean>()
        {
            @Override
            public void accept(Boolean aBoolean) throws Exception
            {
                if (aBoolean)
                {
                    initData();

                    registerBroadcast();
                }
                else
                {
                    UCPermission.showDeniedToast(4);
                }
            }
        });
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * 获取所有组件
     */
    private void findViews()
    {
        mContext = this;

        // Select mode comes from "is_edit_mode" and sync-on-open from "extra_flag"; both default
        // to false.
        isSelectMode = getIntent().getBooleanExtra("is_edit_mode", false);
        syncContacter = getIntent().getBooleanExtra("extra_flag", false);

        if (isSelectMode)
        {
            // In select mode this extra must be present, since its default ids are read on the
            // next line.
            paramFrom = (SelectFromWhere) getIntent().getSerializableExtra("extra_select_from");
            selDefaultContactIDs = paramFrom.getDefaultSelectUserIds();
            memberLimitCount = getIntent().getIntExtra("extra_member_count_limit", 0);
        }

        // Read before any load so initData can choose between the cached list and an empty screen.
        isDeletePhoneContacter = PreferenceMgr.getUserInstance().getBooleanConfigValue("delete_phone_contacter");

        parent = (ViewGroup) findViewById(R.id.main_layout);

        backBtn = (ImageView) findViewById(R.id.common_back_btn);

        titleTv = (TextView) findViewById(R.id.common_title_tv);

        phoneListView = (PullToRefreshListView) findViewById(R.id.phone_contacter_listview);
        contacterLV = ((SwipeMenuListView) phoneListView.getRefreshableView());
        sideBar = (SideBar) findViewById(R.id.common_sidebar);

        sideBarTv = (TextView) findViewById(R.id.common_sidebar_dialog);

        // The search header is inflated without a parent and added as a list header, so it scrolls
        // with the list and shifts every item position by the header count.
        searchBar = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.common_search_bar, null);
        hiddenBar = (LinearLayout) searchBar.findViewById(R.id.hidden_bar);
        searchET = (EditText) searchBar.findViewById(R.id.common_search_btn);
        // TYPE_NULL keeps the soft keyboard from opening; a tap on the field only launches the
        // search screen.
        searchET.setInputType(InputType.TYPE_NULL);

        backBtn.setVisibility(View.VISIBLE);
        titleTv.setText(getString(R.string.contact_telephone_contacts));
        // The header is added here, before initData sets the adapter, because ListView on older
        // Android versions rejects addHeaderView after setAdapter.
        contacterLV.addHeaderView(searchBar);

        more = findViewById(R.id.common_more_btn);
        more.setVisibility(View.VISIBLE);
        more.setOnClickListener(this);

        empty = findViewById(R.id.empty);

        syncBtn = (Button) findViewById(R.id.phone_contacter_sync);
        syncBtn.setOnClickListener(this);

        selected_rl = findViewById(R.id.selected_area_ly);
        // The bar with the selected count and the confirm button appears only in select mode.
        selected_rl.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
        selectedCountTV = (TextView) selected_rl.findViewById(R.id.selected_contact_btn);
        confirmTV = (TextView) selected_rl.findViewById(R.id.confirm_btn);
        confirmTV.setOnClickListener(this);
        selected_rl.findViewById(R.id.selected_rl).setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void initData()
    {
        // Created here rather than in findViews, so a denied permission leaves the adapter null.
        adapter = new PhoneContacterAdapter(mContext, isSelectMode);
        contacterLV.setAdapter(adapter);
        contacterLV.setOnItemClickListener(this);
        backBtn.setOnClickListener(this);

        // Cached contacts appear at once, before any load finishes, unless they were deleted;
        // passing null shows the empty view.
        refreshUI(isDeletePhoneContacter ? null : PhoneBookMgr.getInstance().getCachePhoneList());

        View.OnClickListener searchListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                int id = v.getId();
                // One listener serves both the header and its text field; clicks on other ids do
                // nothing.
                if (id == R.id.common_search_btn || id == R.id.common_search_bar)
                {
                    hiddenBar.setVisibility(View.GONE);
                    // The picked contact comes back as "extra_data" in onActivityResult under
                    // REQUEST_FOR_SEARCH.
                    IntentUtil.showSearchUIForResult((Activity) mContext, new SearchFromPhoneBook(isSelectMode), REQUEST_FOR_SEARCH);
                }

                NBSActionInstrumentation.onClickEventExit();
            }
        };

        searchBar.setOnClickListener(searchListener);
        searchET.setOnClickListener(searchListener);

        sideBar.setTextView(sideBarTv);
        sideBar.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener()
        {

            @Override
            public void onTouchingLetterChanged(String s)
            {
                // An empty letter scrolls to the top. Otherwise the first row of that letter's
                // section is looked up, and -1 means the letter has no rows, so the list does not
                // move.
                if (s.length() > 0)
                {
                    int position = adapter.getPositionForSection(s.charAt(0));
                    if (position != -1)
                    {
                        // Adapter positions are offset by the header count; for example, with one
                        // header a section starting at adapter position 5 is selected at list
                        // position 6.
                        contacterLV.setSelection(position + contacterLV.getHeaderViewsCount());
                    }
                }
                else
                {
                    contacterLV.setSelection(0);
                }
            }
        });

        phoneListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Pull-to-refresh reloads with bIncFlag false and no progress dialog. The spinner
                // is stopped first, so it stops whatever the outcome.
                new GetPhoneContacterTask(new OnTaskFinishListener<ReturnMessage>()
                {

                    @Override
                    public void onFinish(ReturnMessage result)
                    {
                        phoneListView.onRefreshComplete();

                        notifySideBar();

                        // Every failure, including errorCode -3, ends in the empty state, just
                        // like an empty list does.
                        if (result.isSuccessFul())
                        {
                            List<PhoneContacter> list = (List<PhoneContacter>) result.body;
                            if (list == null || list.isEmpty())
                            {
                                showNoData();
                            }
                            else
                            {
                                refreshUI(list);

                                // The success toast appears only when the refresh produced rows.
                                PromptUtil.showToastMessage(mContext.getString(R.string.pull_to_refresh_success), mContext, false);
                            }
                        }
                        else if (result.errorCode == -3)
                        {
                            showNoData();
                        }
                        else
                        {
                            showNoData();
                        }
                    }
                }, false).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[0]);
            }
        });

        // Set on the manager before the initial load below is started.
        PhoneBookMgr.getInstance().setSyncFlag(1);

        int flag = TYPE_NONE;

        // A load runs when the caller asked for a sync or the contacts were not deleted. After a
        // delete, with no sync request, the screen stays as refreshUI(null) left it.
        if(syncContacter || !isDeletePhoneContacter)
        {
            boolean bIncFlag = false;
            // bIncFlag is true only on API level 18 and above.
            if(DeviceUtil.getSDKVersion() >= 18)
            {
                bIncFlag = true;
            }
            if(syncContacter)
            {
                flag = TYPE_SYNC_PC;
            }

            // flag stays TYPE_NONE unless a sync was requested, so a plain open only shows the
            // list.
            getPhoneContacter(bIncFlag, flag);
        }

        // Sets the initial enabled state and count text of the selection bar; it runs in both
        // modes.
        updateConfirmBtn(false);

        metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);

    }

    private void getPhoneContacter(boolean bIncFlag, final int type)
    {
        // The progress dialog is shown before the task starts and is dismissed by the finish
        // callback below, or later by checkPCHasContacter.
        final Dialog dialog = PromptUtil.showProgressMessage(getString(R.string.common_loading_label), this, null);

        new GetPhoneContacterTask(new OnTaskFinishListener<ReturnMessage>()
        {

            @Override
            public void onFinish(ReturnMessage result)
            {
                // For TYPE_CHECK_PC the dialog stays open here, so that after a non-empty success
                // checkPCHasContacter can dismiss it once its server query ends. Every other path
                // closes it here or in the branches below.
                if(null != dialog && dialog.isShowing())
                {
                    if(type != TYPE_CHECK_PC)
                    {
                        dialog.dismiss();
                    }
                }

                if(result.isSuccessFul())
                {
                    List<PhoneContacter> list = (List<PhoneContacter>) result.body;
                    if(list == null || list.isEmpty())
                    {
                        if(null != dialog && dialog.isShowing())
                        {
                            dialog.dismiss();
                        }
                        showNoData();
                    }
                    else
                    {
                        // A non-empty load clears the deleted state in both the field and the
                        // preference, so showNoData toasts again and the next open shows the
                        // cache.
                        PreferenceMgr.getUserInstance().setBooleanConfigValue("delete_phone_contacter", PhoneBookActivity.this.isDeletePhoneContacter = false);
                        refreshUI(list);

                        // After the list is shown, TYPE_SYNC_PC asks the user before uploading,
                        // TYPE_CHECK_PC asks the server first, and TYPE_NONE stops here.
                        if(type == TYPE_SYNC_PC)
                        {
                            showSyncDialog();
                        }
                        else if(type == TYPE_CHECK_PC)
                        {
                            checkPCHasContacter(dialog);
                        }
                    }
                }
                else if(result.errorCode == -3)
                {
                    if(null != dialog && dialog.isShowing())
                    {
                        dialog.dismiss();
                    }
                    showNoData();
                }
                else
                {
                    if(null != dialog && dialog.isShowing())
                    {
                        dialog.dismiss();
                    }
                    showNoData();
                }
            }
        }, bIncFlag).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[0]);
    }

    /**
     * Asks the server whether it holds phone contacts. When the body is Boolean true, the
     * adapter's current list is uploaded without asking the user. A false or non-Boolean body ends
     * with no message; a failed query shows the sync failure toast.
     */
    private void checkPCHasContacter(final Dialog dialog)
    {
        new AsyncTask<Void, Void, ReturnMessage>()
        {

            @Override
            protected ReturnMessage doInBackground(Void... params)
            {
                return UCContacterClient.getInstance().queryPhoneContacter();
            }

            @Override
            protected void onPostExecute(ReturnMessage result)
            {
                // Closes the dialog that getPhoneContacter left open; this runs on the UI thread
                // before the result is handled.
                if(null != dialog && dialog.isShowing())
                {
                    dialog.dismiss();
                }
                if(result.isSuccessFul())
                {
                    if(null != result.body && result.body instanceof Boolean)
                    {
                        boolean hasPC = (boolean) result.body;
                        if(hasPC)
                        {
                            PhoneContacterUploadTask syncTask = new PhoneContacterUploadTask(PhoneBookActivity.this, new OnTaskFinishListener<ReturnMessage>()
                            {

                                @Override
                                public void onFinish(ReturnMessage result)
                                {
                                    if(result.isSuccessFul())
                                    {
                                        PromptUtil.showToastMessage(getString(R.string.uc_phone_sync_success), false);
                                    }
                                    else
                                    {
                                        PromptUtil.showToastMessage(getString(R.string.uc_phone_sync_failure), false);
                                    }
                                }
                            }, true);
                            // Uploads adapter.getData(), the list refreshUI has just set, on the
                            // shared thread pool.
                            syncTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, adapter.getData());
                        }
                    }
                }
                else
                {
                    PromptUtil.showToastMessage(getString(R.string.uc_phone_sync_failure), false);
                }
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[0]);
    }

    /**
     * The toast is skipped after a delete, so an empty screen caused by the user's own delete
     * shows no message; the empty view is shown either way.
     */
    private void showNoData()
    {
        if(!isDeletePhoneContacter)
        {
            PromptUtil.showToastMessage(mContext.getString(R.string.contact_phone_no_valid_data), true);
        }
        empty.setVisibility(View.VISIBLE);
        phoneListView.setVisibility(View.GONE);
        sideBar.setVisibility(View.GONE);
    }

    private void showSyncDialog()
    {
        // The first listener uploads the adapter's list and toasts the result; the second only
        // closes the dialog.
        PromptUtil.showCustomAlertMessage(getString(R.string.uc_phone_sync_dialog_title), getString(R.string.uc_phone_sync_dialog_msg), getString(R.string.uc_phone_sync_dialog_allow),
                getString(R.string.uc_phone_sync_dialog_not_allow), R.color.soft_blue, R.color.soft_blue, this, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The dialog is closed before the upload starts, so it does not stay up
                        // during the network work.
                        dialog.dismiss();
                        PhoneContacterUploadTask syncTask = new PhoneContacterUploadTask(PhoneBookActivity.this, new OnTaskFinishListener<ReturnMessage>()
                        {

                            @Override
                            public void onFinish(ReturnMessage result)
                            {
                                if(result.isSuccessFul())
                                {
                                    PromptUtil.showToastMessage(getString(R.string.uc_phone_sync_success), false);
                                }
                                else
                                {
                                    PromptUtil.showToastMessage(getString(R.string.uc_phone_sync_failure), false);
                                }
                            }
                        }, true);
                        syncTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, adapter.getData());
                    }
                }, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }, true);
    }

    /**
     * 注册电话簿数据更新广播
     */
    private void registerBroadcast()
    {
        // Reacts only to the phonedata_updated action by redrawing from PhoneBookMgr's cached
        // list; any other action is only logged.
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                LogUtil.i(TAG, "receive broadcast action: " + action);
                // The literal comes first, so a null action falls to the else branch instead of
                // throwing; letter case is ignored.
                if ("com.sellelor.uc.action.phonedata_updated".equalsIgnoreCase(action))
                {
                    List<PhoneContacter> list = PhoneBookMgr.getInstance().getCachePhoneList();
                    refreshUI(list);
                }
                else
                {
                    LogUtil.i(TAG, "registerReceiver->unknown action: %s", action);
                }

            }
        };
        // Registered through BroadcastUtil and released in onDestroy.
        BroadcastUtil.registerReceiver(receiver, "com.sellelor.uc.action.phonedata_updated");
    }

    /**
     * A null or empty list hides the list and side bar and shows the empty view, leaving the
     * adapter's data untouched. Otherwise the adapter receives the list and the list and side bar
     * become visible.
     */
    private void refreshUI(List<PhoneContacter> list)
    {
        if (list == null || list.isEmpty())
        {
            phoneListView.setVisibility(View.GONE);
            sideBar.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }
        else
        {
            phoneListView.setVisibility(View.VISIBLE);
            adapter.setData(list);
            empty.setVisibility(View.GONE);
            sideBar.setVisibility(View.VISIBLE);
        }

    }

    private void notifySideBar()
    {
        // Hides the side bar when the adapter has no rows.
        sideBar.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with data is handled; a cancelled search lands in the warning log.
        if (data != null && resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_FOR_SEARCH:
                    PhoneContacter mContacter = (PhoneContacter) data.getSerializableExtra("extra_data");
                    // A null view toggles the contact without the fly-in animation.
                    setSelected(null, mContacter);
                    break;
                default:
                    break;
            }
        }
        else
        {
            LogUtil.w(TAG, "invalid resultCode or empty data from activity result");
        }
    }

    /**
     * 返回到前台，重新加载数据
     */
    @Override
    protected void onResume()
    {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        // Shows again the search header part that was hidden when search opened.
        if (hiddenBar != null)
            hiddenBar.setVisibility(View.VISIBLE);

        // adapter is null when permission was denied. Otherwise the rows are redrawn, so selection
        // state changed while away is shown.
        if (adapter != null)
            adapter.notifyDataSetChanged();

        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * 点击电话本列表项事件
     * 
     * @param parent
     *            The AdapterView where the click happened.
     * @param view
     *            The view within the AdapterView that was clicked (this will be a view provided by the adapter)
     * @param position
     *            The position of the view in the adapter.
     * @param id
     *            The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // Subtracts the header rows to get the adapter index; with one header, the first contact
        // at list position 1 maps to index 0.
        PhoneContacter contacter = ((PhoneContacter) adapter.getItem(position - contacterLV.getHeaderViewsCount()));
        if (isSelectMode)
        {
            setSelected(view, contacter);
        }
        else
        {
            Intent intent = new Intent(mContext, PhoneBookDetailActivity.class);
            intent.putExtra("extra_phone_details", contacter);
            // SINGLE_TOP reuses the detail screen if it is already at the top of the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        NBSActionInstrumentation.onItemClickExit();
    }

    /**
     * Toggles a contact in SelectedDataStore's phone list. A contact with no mobile numbers and no
     * email is rejected with a toast, and a pre-selected default contact cannot be toggled.
     * Removal updates the count text directly; adding goes through the limit check.
     */
    private void setSelected(View v, PhoneContacter contacter)
    {
        if (contacter.getMobileList() == null || contacter.getMobileList().isEmpty())
        {
            if (TextUtils.isEmpty(contacter.getEmail()))
            {
                PromptUtil.showToastMessage(getString(R.string.uc_phone_contacter_no_number), false);
                return;
            }
        }

        List<PhoneContacter> defaultSelectedList = SelectedDataStore.getIntance().getDefaultPhoneContacters();
        List<PhoneContacter> selectedList = SelectedDataStore.getIntance().getPhoneContacters();
        if (defaultSelectedList != null && defaultSelectedList.contains(contacter))
        {
            return;
        }

        // indexOf matches with PhoneContacter.equals, so the contact returned by search is
        // compared the same way.
        int index = selectedList.indexOf(contacter);
        if (index > -1)
        {
            selectedList.remove(index);
            updateConfirmBtn(false);
        }
        else
        {
            View avatar = null;
            if (v != null)
            {
                avatar = v.findViewById(R.id.common_portrait_iv);
            }
            checkShowLimitDialog(avatar, contacter);

            // Runs after both the add and the blocked-by-limit paths; true recomputes only the
            // enabled state and leaves the count text as addMember set it.
            updateConfirmBtn(true);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The count is read before the contact is added. The contact is added only when that count
     * is below memberLimitCount; otherwise only the limit dialog is shown.
     */
    private void checkShowLimitDialog(final View avatar, final PhoneContacter contacter)
    {
        int selectCount = SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs);
        if (selectCount >= memberLimitCount)
        {
            String msg = String.format(getString(R.string.uc_contact_member_limit_count_msg), memberLimitCount);
            PromptUtil.showCustomAlertMessage(null, msg, getString(R.string.call_iknow_text), null, this, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            }, null, false);
        }
        else
        {
            addMember(avatar, contacter);
        }

    }

    /**
     * Adds the contact to the store. With a row view, it reads the avatar's window position and
     * plays the fly-in animation toward selectedCountTV. Without a view it adds the contact and
     * writes the count text directly.
     */
    private void addMember(View v, PhoneContacter contacter)
    {
        if (v != null)
        {
            int[] local = new int[2];
            v.getLocationInWindow(local);
            if (statusHeight == 0)
            {

                Rect outRect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
                // The top of the visible frame is used as the status bar height; for example, an
                // avatar at window y 400 with top 60 starts the animation at y 340.
                statusHeight = outRect.top;
            }

            // The contact is added before the animation call, so the count it shows, such as
            // "4/10", already includes it.
            SelectedDataStore.getIntance().getPhoneContacters().add(contacter);

            // The animation ends at the screen height minus the row height.
            PromptUtil.showSelectedContacterAnim(parent, v, selectedCountTV, SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs) + getMemberLimitCountDesc(), contacter, local[0],
                    local[1] - statusHeight, metric.heightPixels - v.getHeight());

            updateConfirmBtn(true);

        }
        else
        {
            SelectedDataStore.getIntance().getPhoneContacters().add(contacter);
            // false writes the count text at once, because no animation updates it on this path.
            updateConfirmBtn(false);
        }

        adapter.notifyDataSetChanged();
    }

    /** 是否选择成员模式 **/
    private boolean isSelectMode;
    private boolean syncContacter;

    /**
     * Enables the selection bar only when more contacts are selected than were selected before, or
     * a tag parameter is set; for example, 5 old and 5 now is disabled, while 6 now is enabled.
     * The count text is written only when animation is false, since the animated path passes its
     * own text to showSelectedContacterAnim.
     */
    protected void updateConfirmBtn(boolean animation)
    {
        int selectedCount = SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs);
        int oldSelectedCount = SelectedDataStore.getOldSelectedContacterCount(selDefaultContactIDs);
        // 选择总数和已选过成员总数一样的话置灰
        if (selectedCount <= oldSelectedCount && TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam()))
        {
            selectedCountTV.setEnabled(false);
            confirmTV.setEnabled(false);
            selected_rl.setEnabled(false);
        }
        else
        {
            selectedCountTV.setEnabled(true);
            confirmTV.setEnabled(true);
            selected_rl.setEnabled(true);
        }
        if (!animation)
        {

            selectedCountTV.setText(selectedCount + getMemberLimitCountDesc());
        }
    }

    private String getMemberLimitCountDesc()
    {
        // A limit of 20 gives "/20", so the count reads "3/20"; Integer.MAX_VALUE gives "", so it
        // reads just "3".
        return memberLimitCount < Integer.MAX_VALUE ? "/" + memberLimitCount : "";
    }

    /**
     * 点击事件处理
     * 
     * @param v
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn)
        {
            onBackPressed();
        }
        else if (id == R.id.common_more_btn)
        {
            // String resource ids double as menu item ids and are compared in the click callback.
            List<Integer> items = new ArrayList<Integer>();
            items.add(R.string.uc_sync_title);// 同步名片通讯录
            items.add(R.string.uc_delete_phone_mobile_title);//删除PC端同步手机通讯录
            items.add(R.string.msg_cancel_menu_title);

            PromptUtil.showMsgMenu(null, items, null, this, new OnMenuClickListener()
            {
                @Override
                public void onClick(Dialog dialog, int clickItemId)
                {
                    if (clickItemId == R.string.uc_sync_title)
                    {
                        syncPhoneContacter();
                    }
                    else if (clickItemId == R.string.uc_delete_phone_mobile_title)
                    {
                        deletePC();
                    }
                    else if (clickItemId == R.string.msg_cancel_menu_title)
                    {// do nothing, just dissmiss dialog.
                    }
                    // The menu closes after any choice, cancel included.
                    dialog.dismiss();
                }
            }, false);
        }
        else if (id == R.id.phone_contacter_sync)
        {
            syncPhoneContacter();
        }
        else if (id == R.id.selected_rl)
        {
            // Opens the selected-list screen with the same select parameters, limit and default
            // ids; 0 means this screen plays no exit animation.
            Intent intent = new Intent(this, SelectedListActivity.class);
            intent.putExtra("extra_select_from", paramFrom);
            intent.putExtra("extra_member_count_limit", memberLimitCount);
            intent.putExtra("extra_userid_list", selDefaultContactIDs);
            startActivity(intent);
            overridePendingTransition(R.anim.push_bottom_in, 0);
        }
        else if (id == R.id.confirm_btn)
        {
            // The new member count is the total minus old selections minus default tag members;
            // for example, 40 selected, 5 old and 2 tag members give 33, which is over 30 and
            // needs a confirmation.
            int oldSelCount = SelectedDataStore.getOldSelectedContacterCount(selDefaultContactIDs, false);
            int actualSelCount = SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs) - oldSelCount;

            if (SelectedDataStore.getIntance().getDefaultTagMembers() != null)
            {
                actualSelCount -= SelectedDataStore.getIntance().getDefaultTagMembers().size();
            }
            // 新增成员数超过30个 提示用户
            if (actualSelCount > 30)
            {
                String msg = String.format(getString(R.string.uc_contact_confirm_member_count_msg), actualSelCount);
                PromptUtil.showCustomAlertMessage(getString(R.string.common_prompt_dialog_title), msg, getString(R.string.common_confirm_btn_title),
                        getString(R.string.common_cancel_btn_title), this, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Returns when there is nothing to submit; otherwise the phone
                                // contacts are appended to the checked data and the whole list
                                // goes to completeFromOrg.
                                ArrayList<Object> realSelectedData = SelectedDataStore.getIntance().getCheckedRealData();
                                if (VerifyUtil.isNullOrEmpty(realSelectedData)
                                        && TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam())
                                        && SelectedDataStore.getIntance().getPhoneContacters().isEmpty())
                                {
                                    return;
                                }

                                if (!SelectedDataStore.getIntance().getPhoneContacters().isEmpty())
                                {
                                    realSelectedData.addAll(SelectedDataStore.getIntance().getPhoneContacters());
                                }
                                paramFrom.completeFromOrg(PhoneBookActivity.this, realSelectedData);
                            }
                        }, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }, true);
            }
            else
            {
                // At 30 new members or fewer, the selection is submitted directly when there is
                // checked data, a tag parameter or a phone contact.
                ArrayList<Object> realSelectedData = SelectedDataStore.getIntance().getCheckedRealData();
                if (!VerifyUtil.isNullOrEmpty(realSelectedData)
                        || !TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam())
                        || !SelectedDataStore.getIntance().getPhoneContacters().isEmpty())
                {
                    if (!SelectedDataStore.getIntance().getPhoneContacters().isEmpty())
                    {
                        realSelectedData.addAll(SelectedDataStore.getIntance().getPhoneContacters());
                    }
                    paramFrom.completeFromOrg(this, realSelectedData);
                }
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Asks for confirmation, then deletes the server copy. The cancel label is paired with the
     * first listener, which only closes the dialog; the confirm label is paired with the second,
     * which runs the delete.
     */
    private void deletePC()
    {
        PromptUtil.showCustomAlertMessage(null,getString(R.string.uc_phone_delete_pc_phone), getString(R.string.uc_phone_delete_cancle), getString(R.string.uc_phone_delete_ok), R.color.soft_blue,
                R.color.red, this, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        new AsyncTask<Void, Void, ReturnMessage>()
                        {

                            @Override
                            protected ReturnMessage doInBackground(Void... params)
                            {
                                return UCContacterClient.getInstance().deletePhoneContacter();
                            }

                            @Override
                            protected void onPostExecute(ReturnMessage result)
                            {
                                // On success the flag is set in the field and the preference, the
                                // cache is cleared and the empty view is shown; on failure the
                                // flag and cache stay unchanged.
                                if(result.isSuccessFul())
                                {
                                    PromptUtil.showToastMessage(getString(R.string.meeting_record_delete_succes), false);
                                    PreferenceMgr.getUserInstance().setBooleanConfigValue("delete_phone_contacter", PhoneBookActivity.this.isDeletePhoneContacter = true);
                                    PhoneBookMgr.getInstance().clearCache();
                                    refreshUI(null);
                                }
                                else
                                {
                                    PromptUtil.showToastMessage(getString(R.string.meeting_record_delete_failure), false);
                                }
                            }
                        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[0]);
                    }
                }, true);
    }

    /**
     * Clears the deleted flag first, then reloads with TYPE_CHECK_PC and bIncFlag false, so an
     * upload happens only if the server reports that it holds contacts.
     */
    private void syncPhoneContacter()
    {
        PreferenceMgr userInstance = PreferenceMgr.getUserInstance();
        userInstance.setBooleanConfigValue("delete_phone_contacter", PhoneBookActivity.this.isDeletePhoneContacter = false);

        getPhoneContacter(false, TYPE_CHECK_PC);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // receiver stays null when the permission was denied, since registerBroadcast never ran.
        if (receiver != null)
        {
            BroadcastUtil.unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The key event is recorded, then default handling decides the return value.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart()
    {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onStart()
    {
        // The state monitor is told before super.onStart; onStop reports the matching stop the
        // same way.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
