/*
 * Shows the signed-in user's contact list as an alphabetical list with a letter index. A header
 * above the list holds a search entry and shortcut rows, and the user's config decides which rows
 * appear. DataLoadTask loads contacts on a thread pool and publishes them through
 * showContacterList. That method refills AddressBookAdapter from ContacterMgr and queries online
 * status, and the replies come back through onReceive. The hiddenBar's visibility is shared state
 * that gates header and item taps. The instance field is nulled in onDestroy so that async
 * callbacks can tell the screen is gone.
 */
package com.sellelor.uc.activity.contact;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshBase;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.external.swipe.listview.SwipeMenu;
import com.sellelor.external.swipe.listview.SwipeMenuListView;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.search.SearchFromAddressBook;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromStartChat;
import com.sellelor.uc.adapter.AddressBookAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.ListViewSwipeMenuCreate;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.widget.SlipLimitedListViewTouchListener;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.biz.contact.PhoneBookMgr;
import com.sellelor.uc.biz.settings.UserInfo;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人列表主页
 */
@NBSInstrumented
public class AddressBookActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        SlipLimitedListViewTouchListener.OnSlipLimitedListener, SlipLimitedListViewTouchListener.OnDismissCallback,
        UserStatusManager.OnUserStatusChangeListener {
    private static final String TAG = AddressBookActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;
    private RelativeLayout multiChatBar; // 讨论组
    private RelativeLayout myDeptBar; // 我的部门
    private RelativeLayout orgTreeBar; // 组织树
    private RelativeLayout ibroadcastBar; // 广播站
    private LinearLayout searchBar; // 搜索框
    /**
     * Its visibility also acts as a tap gate. While it is GONE, header rows and list items ignore
     * clicks. A search click sets it GONE, and onResume and pull-to-refresh make it VISIBLE again.
     */
    private LinearLayout hiddenBar; // 隐藏控件
    private RelativeLayout telephoneBar; // 通讯录
    /**
     * On every pre-draw its measured height becomes the sidebar's top offset, so the letter index
     * starts below the search area.
     */
    private LinearLayout calculateHeight; // 计算高度
    /**
     * Shown only when the adapter has at least one row, otherwise hidden in favour of noneView.
     */
    private LinearLayout subGroupBar; // 子分组浮动条
    private EditText searchET; // 搜索输入框
    /**
     * Inner list of the pull-to-refresh view. It carries the header, so a list position is an
     * adapter position plus getHeaderViewsCount().
     */
    private SwipeMenuListView contacterLV;
    private SideBar sidebar; // 字母索引
    private View noneView;
    private PullToRefreshListView pullToRefreshListView;
    private ImageView startDiscussBtn;
    /**
     * INIT follows ContacterMgr's first-sync state and ends silently. UPDATE always asks the
     * server and reports the outcome with a toast.
     */
    private final int REFRESH_TYPE_INIT = 0;
    private final int REFRESH_TYPE_UPDATE = 1;
    private AddressBookAdapter addressBookAdapter;
    /**
     * Set in onCreate and set to null in onDestroy. Task callbacks test it to skip UI work after
     * the activity is destroyed.
     */
    private Context instance;
    private BroadcastReceiver receiver;
    /**
     * Set before the first load starts, so that a later login broadcast does not start a second
     * load.
     */
    private boolean hasInit; // 标识联系人是否已初始化

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addressbook_contacter);
        instance = this;
        initView();
        // initData has to run before initListenter, because initListenter registers
        // addressBookAdapter as the scroll listener and uses it in the sidebar callback.
        initData();
        initListenter();
        // Registered last, since the receiver's handler calls showContacterList and needs the
        // adapter and views to exist.
        registReceiver();
		NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Reads the header's children by index: 0 is the search area, 1 the shortcut rows, 2 the
     * sub-group bar. Reordering the header layout breaks these casts.
     */
    private void initView() {
        startDiscussBtn = (ImageView) findViewById(R.id.common_option_btn);
        TextView titleTv = (TextView) findViewById(R.id.common_title_tv);
        titleTv.setText(R.string.home_addressbook_label);
        View back = findViewById(R.id.common_back_btn);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);

        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.addressbook_contacter_list_view);
        // Only a pull from the top starts a refresh.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        contacterLV = (SwipeMenuListView) pullToRefreshListView.getRefreshableView();

        // 添加组织树和讨论组头部
        LinearLayout header = (LinearLayout) getLayoutInflater().inflate(R.layout.address_book_header, null);
        searchBar = (LinearLayout) header.getChildAt(0);
        hiddenBar = (LinearLayout) searchBar.findViewById(R.id.hidden_bar);
        calculateHeight = (LinearLayout) searchBar.findViewById(R.id.calculate_view_height);
        searchET = (EditText) searchBar.findViewById(R.id.common_search_btn);
        // With TYPE_NULL no soft keyboard opens, so the field works as a button that launches the
        // search screen.
        searchET.setInputType(InputType.TYPE_NULL);
        LinearLayout headPickerArea = (LinearLayout) header.getChildAt(1);
        multiChatBar = (RelativeLayout) headPickerArea.findViewById(R.id.multi_chat_area);
        myDeptBar = (RelativeLayout) headPickerArea.findViewById(R.id.my_dept_area);
        orgTreeBar = (RelativeLayout) headPickerArea.findViewById(R.id.org_tree_area);
        telephoneBar = (RelativeLayout) headPickerArea.findViewById(R.id.phone_contacter_rl);
        ibroadcastBar = (RelativeLayout) headPickerArea.findViewById(R.id.ibroadcast_rl);

        // Both flags default to false, so with no user or no config the phone-book row keeps its
        // layout visibility.
        boolean canUseConf = false;
        boolean bAllowExt = false;

        UserInfo user = MyApplication.getInstance().getUserInfo();
        if(user != null && user.config != null) {
            // Chat permission shows the start-chat button in the title bar. Without it, the
            // discussion-group row and its divider are removed.
            if(user.config.canChat()) {
                startDiscussBtn.setImageResource(R.drawable.btn_start_chat);
                startDiscussBtn.setVisibility(View.VISIBLE);
            } else {
                multiChatBar.setVisibility(View.GONE);
                headPickerArea.findViewById(R.id.line1).setVisibility(View.GONE);
            }

            if(user.config.canBroadcastStation()) {
                headPickerArea.findViewById(R.id.line4).setVisibility(View.VISIBLE);
                ibroadcastBar.setVisibility(View.VISIBLE);
            }

            canUseConf = user.config.canUseConf();
            bAllowExt = user.config.canInivitEmailParticipant();
        }

        // The phone-book row appears only when conference use and external invitations are both
        // allowed.
        if(canUseConf && bAllowExt) {
            telephoneBar.setVisibility(View.VISIBLE);
        }

        subGroupBar = (LinearLayout) header.getChildAt(2);
        noneView = (View) findViewById(R.id.list_none_desc_tv);
        // The header is added here, before initData calls setAdapter, so every list position
        // counts the header rows ahead of the contacts.
        contacterLV.addHeaderView(header);
        sidebar = (SideBar) findViewById(R.id.common_sidebar);
        TextView sideBarTv = (TextView) findViewById(R.id.common_sidebar_dialog);
        sidebar.setTextView(sideBarTv);
        sidebar.setVisibility(View.GONE); // 刚开始显示后台数据，因此为空，所以不显示SideBar
    }

    /**
     * Starts the first load only when already logged in. Otherwise the login-success broadcast in
     * registReceiver starts it later. The phone-contact sync is requested either way.
     */
    private void initData() {
        // 组装联系人列表
        addressBookAdapter = new AddressBookAdapter(this);
        contacterLV.setAdapter(addressBookAdapter);
        ListViewSwipeMenuCreate creator = new ListViewSwipeMenuCreate(instance);
        contacterLV.setMenuCreator(creator);
        if (MyApplication.getInstance().isLogin()) {
            // Flag first, then task, so a login broadcast arriving while the task runs returns
            // early.
            hasInit = true;
            new DataLoadTask(REFRESH_TYPE_INIT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
        PhoneBookMgr.getInstance().syncPhoneContacterList();
    }

    private void initListenter() {
        startDiscussBtn.setOnClickListener(this);
        View.OnClickListener searchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                int id = v.getId();
                // Hiding hiddenBar before opening search makes the header rows and list items
                // ignore taps until onResume shows it again.
                if (id == R.id.common_search_btn || id == R.id.common_search_bar) {
                    hiddenBar.setVisibility(View.GONE);
                    IntentUtil.showSearchUI(instance, new SearchFromAddressBook());
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        };

        searchBar.setOnClickListener(searchListener);
        searchET.setOnClickListener(searchListener);
        contacterLV.setOnItemClickListener(this);
        contacterLV.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener1() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Menu index 0 deletes the contact at the given position. Any other index does
                // nothing.
                switch (index) {
                    case 0:
                        deleteContacter(position);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        multiChatBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                LogUtil.d(TAG, "multiChatBar->onClick");
                // Same gate as the other header rows: no navigation while hiddenBar is GONE.
                if (hiddenBar.getVisibility() == View.GONE) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                Intent intent = new Intent(instance, DiscussionListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        myDeptBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                LogUtil.d(TAG, "myDeptBar->onClick");
                if (hiddenBar.getVisibility() == View.GONE) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                UserInfo user = MyApplication.getInstance().getUserInfo();
                if (user != null) {
                    Intent intent = new Intent(instance, OrganizationActivity.class);
                    // Opens the organization screen at the user's own department, limited to that
                    // department.
                    intent.putExtra("extra_organization_id", user.deptID);
                    intent.putExtra("only_show_mydept", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    LogUtil.w(TAG, "user is null");
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        orgTreeBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                LogUtil.d(TAG, "orgTreeBar->onClick");
                if (hiddenBar.getVisibility() == View.GONE) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                UserInfo user = MyApplication.getInstance().getUserInfo();
                if (user != null) {
                    Intent intent = new Intent(instance, OrganizationActivity.class);
                    intent.putExtra("is_first_page", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The root navigation list is cached before the activity starts, so the
                    // organization screen can read it when it opens as the first page.
                    MyApplication.getInstance().pushToCache("extra_navigation_entity", createFirstStage());
                    startActivity(intent);
                } else {
                    LogUtil.w(TAG, "user is null");
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        telephoneBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if (hiddenBar.getVisibility() == View.GONE) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                Intent intent = new Intent(instance, PhoneBookActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        ibroadcastBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if (hiddenBar.getVisibility() == View.GONE) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                Intent intent = new Intent(instance, IBroadActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // The adapter receives scroll events directly.
        pullToRefreshListView.setOnScrollListener(addressBookAdapter);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // show the hidden bar again
                hiddenBar.setVisibility(View.VISIBLE);
                // Formats the current time with date and time, abbreviated, and shows it as the
                // last-updated label of the pull header.
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(String.format(getString(R.string.pulltorefresh_last_update_time), label));
                // Uses the current adapter count. The list and sidebar are refreshed again once
                // the UPDATE task publishes server data.
                notifySideBar();
                // The UPDATE task's onPostExecute ends the refresh animation and shows a toast
                // with the result.
                new DataLoadTask(REFRESH_TYPE_UPDATE).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        });

        ViewTreeObserver vto = calculateHeight.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Runs before every draw, so the offset follows any change in the search area's
                // height. Returning true lets the draw proceed.
                sidebar.setTop(calculateHeight.getMeasuredHeight());
                return true;
            }
        });
        sidebar.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // A letter is mapped to its first adapter position, then shifted past the header
                // rows. For example, 'C' at adapter position 5 with 1 header selects list row 6. A
                // result of -1 leaves the list still, and an empty string jumps to the top.
                if (s.length() > 0) {
                    int position = addressBookAdapter.getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        contacterLV.setSelection(contacterLV.getHeaderViewsCount() + position);
                    }
                } else {
                    contacterLV.setSelection(0);
                }
            }
        });

        // Also registered again on each showContacterList call before a status query.
        UserStatusManager.getInstance().registerUserStatusChangedListener(this);
    }

    /**
     * Builds a one-entry navigation path: a pseudo-department with id -1 named after the address
     * book label, used as the root of the organization tree.
     */
    private List<Department> createFirstStage() {
        List<Department> entityList = new ArrayList<Department>(0);
        Department firstNode = new Department();
        firstNode.deptID = -1;
        firstNode.deptName = getString(R.string.home_addressbook_label);
        entityList.add(firstNode);
        return entityList;
    }

    @Override
    protected void onResume() {
		NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        // Restores the tap gate and rebuilds the list from ContacterMgr's in-memory contacts every
        // time the screen becomes visible.
        hiddenBar.setVisibility(View.VISIBLE);
        showContacterList();
        super.onResume();
		NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onRestart() {
		NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        // Re-syncs the sidebar with the adapter count when returning from another screen.
        notifySideBar();
		NBSAppInstrumentation.activityRestartEndIns();
    }

    private void notifySideBar() {
        // The letter index is shown only when the adapter has rows.
        sidebar.setVisibility(addressBookAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * 显示联系人列表
     */
    void showContacterList() {
        // Without an adapter or user info the list is left as it is.
        if (addressBookAdapter != null && MyApplication.getInstance().getUserInfo() != null) {
            // The adapter is refilled from the manager's current list on every call; this method
            // does not load anything itself.
            List<Contacter> contacters = ContacterMgr.getInstance().getContacters();
            addressBookAdapter.initData(contacters);
            addressBookAdapter.notifyDataSetChanged();
            if (contacters != null) {
                // Collects every contact's user ID in list order and asks for their statuses. The
                // answers arrive asynchronously in onReceive.
                statusIds = new int[contacters.size()];
                for (int i = 0; i < statusIds.length; i++) {
                    statusIds[i] = contacters.get(i).userID;
                }

		        UserStatusManager.getInstance().registerUserStatusChangedListener(this);
                UserStatusManager.getInstance().queryUserStatus(statusIds);
            }
            // An empty adapter swaps the sub-group bar for the empty-list text.
            if (addressBookAdapter.getCount() <= 0) {
                subGroupBar.setVisibility(View.GONE);
                noneView.setVisibility(View.VISIBLE);
            } else {
                subGroupBar.setVisibility(View.VISIBLE);
                noneView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * IDs from the latest status query, rebuilt on each showContacterList call.
     */
    private int[] statusIds;

    @Override
    public void onReceive(boolean push, List<UserStatusManager.UserStatus> data) {
        if(addressBookAdapter == null || data == null) return;
        LogUtil.i(TAG, "user status receive " + data.size());

        for(UserStatusManager.UserStatus status : data) {
            addressBookAdapter.getUserStatus().put(status.userID, status.status);
        }

        addressBookAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
        // unused, deletion is handled in onDismiss(int deletePosition)
    }

    /**
     * Receives a list position, so the header count is subtracted to get the adapter position. For
     * example, list row 3 with 1 header deletes adapter item 2.
     */
    @Override
    public void onDismiss(int deletePosition) {
        LogUtil.e(TAG, "position=%d", deletePosition);
        int headerCount = contacterLV.getHeaderViewsCount();
        deleteContacter(deletePosition - headerCount);
    }

    /**
     * delete contacter according position
     *
     * @param position The position of contacter to deleted
     */
    void deleteContacter(int position) {
        // A position with no contact returns quietly and starts no request.
        Contacter contacter = addressBookAdapter.getItem(position);
        if (contacter == null)
            return;
        // The contact's user ID is the only task parameter.
        new DelContacterTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, contacter.userID);
    }

    /**
     * delete contacter
     */
    class DelContacterTask extends AsyncTask<Integer, Void, Integer> {
		Dialog pDialog;

        @Override
        protected Integer doInBackground(Integer... params) {
            int resultCode;
            // Returns 101 when no ID is passed, 171 when the manager returns no message, and
            // otherwise the message's errorCode.
            if (params == null || params.length < 1) {
                return 101;
            } else {
                int userId = params[0];
                LogUtil.d(TAG, "doInBackground->userId=%s", userId);
                ReturnMessage rm = ContacterMgr.getInstance().requestDelContacter(userId);
                if (rm != null) {
                    resultCode = rm.errorCode;
                }else {
                    resultCode = 171;
                }
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            LogUtil.d(TAG, "onPostExecute->resultCode = ", resultCode);
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
            }
			pDialog = null;
			// The dialog is dismissed first, then UI work is skipped once onDestroy has cleared
			// instance.
			if (instance == null) {
				LogUtil.w(TAG, "onPostExecute -> Activity has been destroyed!");
				return;
			}
			switch (resultCode) {
                // Code 0 rebuilds the list from the manager and updates the sidebar. Code 170
                // shows the network-error text, and any other code shows the timeout text.
                case 0:
                    showContacterList();
                    notifySideBar();
					PromptUtil.showProgressResult(instance, instance.getString(R.string.common_relation_removed_msg), 0, null);
                    break;
                case 170:
					PromptUtil.showProgressResult(instance, instance.getString(R.string.common_network_error_msg), 170, null);
                    break;
                default:
					PromptUtil.showProgressResult(instance, instance.getString(R.string.login_network_timeout_msg), -1, null);
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, and needs instance to still be set.
			this.pDialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_relation_removing_msg), instance, null);
            super.onPreExecute();
        }
    }

    @Override
    public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		int viewId = v.getId();
		// The title-bar option button opens the contact picker in start-chat mode. The back button
		// defers to onBackPressed.
		if (viewId == R.id.common_option_btn) {
			Intent intent = new Intent(instance, SelectContacterActivity.class);
            intent.putExtra("extra_select_from", new SelectFromStartChat());
			instance.startActivity(intent);
		} else if (viewId == R.id.common_back_btn) {
            onBackPressed();
		}
		NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        LogUtil.d(TAG, "onItemClick->view.id = %d, position = %d, id = %d", view.getId(), position, id);

        // No card opens while hiddenBar is GONE.
        if (hiddenBar.getVisibility() == View.GONE) {
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        Intent intent = new Intent(instance, ContacterCardActivity.class);
        // The contact is looked up by the row id passed in. A null result logs and returns without
        // opening anything.
        Contacter contacter = addressBookAdapter.getItem((int) id);
        if (contacter == null) {
            LogUtil.e(TAG, "onItemClick->contacter not found at position %d", id);
            NBSActionInstrumentation.onItemClickExit();
            return;
        }
        // The contact card screen receives the user ID and the card version.
        intent.putExtra("extra_contacter_id", contacter.userID);
        intent.putExtra("extra_cardversion", contacter.cardVersion);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        NBSActionInstrumentation.onItemClickExit();
    }

    @Override
    public void onBackPressed() {
        LogUtil.d(TAG, "onBackPressed");
        // When hosted inside a parent activity, back handling goes to that parent instead of
        // finishing this screen.
        if (getParent() != null) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * pulltorefresh view complete
     */
    private void pullToRefreshComplete() {
        // Ends the pull-to-refresh animation after a 100 ms delay instead of immediately.
        pullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                pullToRefreshListView.onRefreshComplete();
            }
        }, 100);
    }

    @Override
    public void onSlipLimited(AdapterView<?> parent, View view, int position, long id, boolean originSlip) {
        // ListView Item sliped callback, ignore in this activty
    }

    /**
     * load data util class use AsyncTask<Void, Integer, Integer> the param1 " Void" present parameter is null the param2
     * Integer" present the onProgressUpdate(Integer...) the progress is display the param3 "Integer" present the result
     * of AsyncTask is Integer
     */
    class DataLoadTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * Progress codes: publishing 1 or 2 makes onProgressUpdate rebuild the list while the task
         * is still running.
         */
        final int LOAD_CONTACTERS_FROM_LOCAL = 1;
        final int LOAD_CONTACTERS_FROM_SERVER = 2;
        final int LOAD_STATUS_FROM_OVER = 3;
        int refreshType;

        public DataLoadTask(int refreshType) {
            this.refreshType = refreshType;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int resultCode = 0;
            // INIT with state 2 only reads local storage if memory is empty, and returns 0. Any
            // other state first shows local data. State 0 moves to 1 and syncs: success sets 2 and
            // publishes server data, while failure resets 0 so a later INIT retries, and returns
            // the error. State 1 shows local data only and returns 0.
            if (refreshType == REFRESH_TYPE_INIT) {
                // 系统启动时，第一进入时刷新
                // sync state 2: contacters already synced
                if (ContacterMgr.getInstance().getContacterFirstSyncState() == 2) {
                    LogUtil.i(TAG, "dataload->init->contacters has updated");
                    // get contacters from local
                    if (ContacterMgr.getInstance().getContacters().isEmpty()) {
                        ContacterMgr.getInstance().getAllContactersFromLocal();
                    }
                    resultCode = 0;
                } else {
                    // show data from local first
                    publishProgress(LOAD_CONTACTERS_FROM_LOCAL);
                    LogUtil.d(TAG, "getContacterFirstSyncState() ----> %s", ContacterMgr.getInstance().getContacterFirstSyncState());
                    // sync contacters from server (state 0: not synced, 1: syncing)
                    if (ContacterMgr.getInstance().getContacterFirstSyncState() == 0) {
                        ContacterMgr.getInstance().setContacterFirstSyncState(1);
                        LogUtil.d(TAG, "dataload->init->sync contacters from server ...");
                        ReturnMessage rm = ContacterMgr.getInstance().getContactersFromServer();
                        if (rm.isSuccessFul()) {
                            ContacterMgr.getInstance().setContacterFirstSyncState(2);
                            publishProgress(LOAD_CONTACTERS_FROM_SERVER);
                        } else {
                            ContacterMgr.getInstance().setContacterFirstSyncState(0);
                            resultCode = rm.errorCode;
                        }
                    }
                }
            } else {
                // 系统启动后，手动刷新
                ReturnMessage rm = ContacterMgr.getInstance().getContactersFromServer();
                if (rm.isSuccessFul()) {
                    publishProgress(LOAD_CONTACTERS_FROM_SERVER);
                } else {
                    resultCode = rm.errorCode;
                }
            }

            // 登录后更新个人信息，不需要判断更新与否
            int userid = MyApplication.getInstance().getAppUserId();
            AppFactory.getUserMgr().getUserInfo(userid);

            return resultCode;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int updateType = values[0];
            LogUtil.d(TAG, "onProgressUpdate->updateType = %d", updateType);
            // Runs on the UI thread, so local data appears before the server sync finishes.
            if (updateType == LOAD_CONTACTERS_FROM_LOCAL || updateType == LOAD_CONTACTERS_FROM_SERVER) {
                showContacterList();
                notifySideBar();
            }
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);
            if (instance != null && addressBookAdapter != null) {
                LogUtil.d(TAG, "onPostExecute->errorCode = %d", errorCode);
                switch (refreshType) {
                    // INIT rebuilds the list whatever the code and shows no message.
                    case REFRESH_TYPE_INIT:
                        showContacterList();
                        notifySideBar();
                        break;
                    case REFRESH_TYPE_UPDATE:
                        // UPDATE always stops the refresh animation. Code 0 toasts success and
                        // updates the sidebar, code 170 toasts the network error, and any other
                        // code toasts the timeout text.
                        pullToRefreshComplete();
                        switch (errorCode) {
                            case 0:
                                PromptUtil.showToastMessage(getString(R.string.pull_to_refresh_success), instance, false);
                                notifySideBar();
                                break;
                            case 170:
                                PromptUtil.showToastMessage(instance.getString(R.string.common_network_error_msg), instance, false);
                                break;
                            default:
                                PromptUtil.showToastMessage(instance.getString(R.string.login_network_timeout_msg), instance, false);
                                break;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                LogUtil.w(TAG, "onPostExecute -> Activity has been destroyed!");
            }

        }

    }

    /**
     * newContacter reloads the list and the sidebar, and cardUpdate reloads only the list. Login
     * success starts one UPDATE load, but only if no load was started before.
     */
    private void registReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.i(TAG, "onReceive->receive broadcast, action = %s", intent.getAction());
                if ("com.sellelor.uc.action.newContacter".equals(intent.getAction())) {
                    showContacterList();
                    notifySideBar();
                } else if ("com.sellelor.uc.action.cardUpdate".equals(intent.getAction())) {
                    showContacterList();
                } else if("com.sellelor.uc.action.sdk.login.success".equals((intent.getAction()))) {
                    if(hasInit) return;

                    hasInit = true;
                    // A login that arrives after an offline start triggers an UPDATE load, so it
                    // ends with a result toast.
                    new DataLoadTask(REFRESH_TYPE_UPDATE).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellelor.uc.action.newContacter");
        filter.addAction("com.sellelor.uc.action.sdk.login.success");
        // The filter added here does not include the card-update action. The same receiver is also
        // passed to registerCardUpdateReceiver with a contact URI prefix.
        BroadcastUtil.registerReceiver(receiver, filter);
        BroadcastUtil.registerCardUpdateReceiver(instance, receiver, "gnet://com.sellelor.uc/contacter/");
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver and clears instance so pending tasks skip UI work, then removes
        // the status listener.
        LogUtil.i(TAG, "onDestroy");
        if (receiver != null) {
            BroadcastUtil.unregisterReceiver(receiver);
        }
        contacterLV = null;
        instance = null;
        UserStatusManager.getInstance().unRegisterUserStatusChangedListener(this);
        super.onDestroy();

    }

    @Override
    public boolean isEnableSildingFinishLayout() {
        return false;
    }

    @Override
    public boolean isSetStatusBarTranslucent() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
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
