/*
 * Shows the signed-in user's contact list in a fragment, with a search header, a row of shortcut
 * pickers, an alphabet side bar and pull-to-refresh. onCreateView builds the views, starts a
 * DataLoadTask on the shared thread pool, wires the listeners and registers a broadcast receiver.
 * Each load, broadcast, resume and delete ends in showContacterList, which copies ContacterMgr's
 * cached contacts into the adapter and asks UserStatusManager for their statuses; the replies come
 * back through onReceive. hiddenBar's visibility also acts as a click gate: picker and item clicks
 * do nothing while it is GONE, which is set when the search screen opens and cleared on resume or
 * refresh.
 */
package com.sellelor.uc.activity.contact;

import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for clicks, list items, dismiss gestures and user-status replies;
 * onSlipLimited and the two-argument onDismiss are left empty.
 */
@NBSInstrumented
public class AddressBookFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener
        , SlipLimitedListViewTouchListener.OnSlipLimitedListener, SlipLimitedListViewTouchListener.OnDismissCallback
        , UserStatusManager.OnUserStatusChangeListener {
    private static final String TAG = AddressBookFragment.class.getSimpleName();

    public NBSTraceUnit _nbs_trace;

    /**
     * INIT loads according to the first-sync state and reports no result to the user; UPDATE
     * always asks the server and shows a toast with the outcome.
     */
    private final int REFRESH_TYPE_INIT = 0;
    private final int REFRESH_TYPE_UPDATE = 1;

    private ImageView startDiscussBtn;
    private PullToRefreshListView pullToRefreshListView;
    private SwipeMenuListView contacterLV; // 联系人列表

    /**
     * Stays GONE until notifySideBar finds at least one adapter row.
     */
    private SideBar sidebar;
    private View noneView;
    private BroadcastReceiver receiver;

    private LinearLayout searchBar; // 搜索栏
    private LinearLayout hiddenBar; // 搜索栏下面整个区域，包括选择器区域

    private RelativeLayout multiChatBar;    // 多人会话选择器
    private RelativeLayout myDeptBar;   // 我的部门选择器
    private RelativeLayout orgTreeBar;  // 组织树选择器
    private RelativeLayout telephoneBar; // 通讯录选择器
    private RelativeLayout ibroadcastBar; // ibroadcast选择器
    /**
     * Third child of the list header; hidden whenever the adapter is empty, with noneView shown
     * instead.
     */
    private LinearLayout subGroupBar; // 通讯录选择器
    private LinearLayout calculateHeight;
    private EditText searchET; //搜索框

    private AddressBookAdapter addressBookAdapter;
    /**
     * User IDs of the list last shown, rebuilt on each showContacterList and passed to
     * queryUserStatus.
     */
    private int[] statusIds;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The instrumentation begin and end calls bracket the real work of this method.
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),"com.sellelor.uc.activity.contact.AddressBookFragment");
        View mView = inflater.inflate(R.layout.addressbook_contacter, container, false);

        // Order matters: initData needs the views found here, and initListenter needs the adapter
        // made in initData, because the adapter becomes the scroll listener.
        initView(inflater, mView);
        initData();
        initListenter();
        registReceiver();
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(),container,"com.sellelor.uc.activity.contact.AddressBookFragment");
        return mView;
    }

    /**
     * The header is inflated on its own and added as a list header, so its three children scroll
     * with the contacts: child 0 is the search bar, child 1 the picker area, child 2 the sub-group
     * bar.
     */
    private void initView(LayoutInflater inflater, View mView) {
        startDiscussBtn = (ImageView) mView.findViewById(R.id.common_option_btn);
        TextView titleTv = (TextView) mView.findViewById(R.id.common_title_tv);
        titleTv.setText(R.string.home_addressbook_label);

        pullToRefreshListView = (PullToRefreshListView) mView.findViewById(R.id.addressbook_contacter_list_view);
        // Only a pull down from the top starts onRefresh.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Headers, adapter and swipe menus go on this inner list, not on the pull-to-refresh
        // wrapper.
        contacterLV = (SwipeMenuListView) pullToRefreshListView.getRefreshableView();

        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.address_book_header, null);
        searchBar = (LinearLayout) header.getChildAt(0);
        hiddenBar = (LinearLayout) searchBar.findViewById(R.id.hidden_bar);
        calculateHeight = (LinearLayout) searchBar.findViewById(R.id.calculate_view_height);
        searchET = (EditText) searchBar.findViewById(R.id.common_search_btn);
        // TYPE_NULL keeps the soft keyboard closed; a tap on the field is handled by the click
        // listener, which opens a separate search screen.
        searchET.setInputType(InputType.TYPE_NULL);

        LinearLayout headPickerArea = (LinearLayout) header.getChildAt(1);
        multiChatBar = (RelativeLayout) headPickerArea.findViewById(R.id.multi_chat_area);
        myDeptBar = (RelativeLayout) headPickerArea.findViewById(R.id.my_dept_area);
        orgTreeBar = (RelativeLayout) headPickerArea.findViewById(R.id.org_tree_area);
        telephoneBar = (RelativeLayout) headPickerArea.findViewById(R.id.phone_contacter_rl);
        ibroadcastBar = (RelativeLayout) headPickerArea.findViewById(R.id.ibroadcast_rl);

        // Both flags start false, so the phone-contact picker stays hidden when there is no user
        // info or no config.
        boolean canUseConf = false;
        boolean bAllowExt = false;
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if (user != null && user.config != null) {
            // When chat is allowed, the title button becomes the start-chat button; otherwise the
            // multi-chat picker and its divider line1 are hidden.
            if (user.config.canChat()) {
                //多人会话按键
                startDiscussBtn.setImageResource(R.drawable.btn_start_chat);
                startDiscussBtn.setVisibility(View.VISIBLE);
            } else {
                //禁止我发起聊天
                multiChatBar.setVisibility(View.GONE);
                headPickerArea.findViewById(R.id.line1).setVisibility(View.GONE);
            }
            // The broadcast picker and divider line4 are only switched on here, so they stay in
            // their layout state when the permission is off.
            if(user.config.canBroadcastStation()){
                headPickerArea.findViewById(R.id.line4).setVisibility(View.VISIBLE);
                ibroadcastBar.setVisibility(View.VISIBLE);
            }
            canUseConf = user.config.canUseConf();
            bAllowExt = user.config.canInivitEmailParticipant();
        }

        // The phone-contact picker needs both the conference and the email-invite permission;
        // either one alone leaves it hidden.
        if (canUseConf && bAllowExt) {
            telephoneBar.setVisibility(View.VISIBLE);
        }
        subGroupBar = (LinearLayout) header.getChildAt(2);
        noneView = mView.findViewById(R.id.list_none_desc_tv);

        // The header is added before initData sets the adapter; on older Android releases
        // addHeaderView after setAdapter throws.
        contacterLV.addHeaderView(header);

        // The side bar writes the touched letter into sideBarTv and starts hidden.
        sidebar = (SideBar) mView.findViewById(R.id.common_sidebar);
        TextView sideBarTv = (TextView) mView.findViewById(R.id.common_sidebar_dialog);
        sidebar.setTextView(sideBarTv);
        sidebar.setVisibility(View.GONE);
    }


    /**
     * Sets up the adapter and the swipe menu before any load, so progress callbacks from the task
     * always find an adapter.
     */
    private void initData() {
        addressBookAdapter = new AddressBookAdapter(getActivity());
        contacterLV.setAdapter(addressBookAdapter);
        ListViewSwipeMenuCreate creator = new ListViewSwipeMenuCreate(getActivity());
        contacterLV.setMenuCreator(creator);

        //first init Data
        new DataLoadTask(REFRESH_TYPE_INIT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        // Runs on the UI thread right after the task is queued, so it does not wait for the
        // contact load to finish.
        PhoneBookMgr.getInstance().syncPhoneContacterList();
    }

    private void initListenter() {
        startDiscussBtn.setOnClickListener(this);

        // One listener serves both the search bar and the search field, so it checks for either
        // ID.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                int viewId = view.getId();
                if (viewId == R.id.common_search_btn || viewId == R.id.common_search_bar) {
                    // Hiding hiddenBar before opening search makes every gated click handler
                    // return at once until onResume or a refresh shows it again.
                    hiddenBar.setVisibility(View.GONE);
                    IntentUtil.showSearchUI(getActivity(), new SearchFromAddressBook());
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        };
        searchBar.setOnClickListener(listener);
        searchET.setOnClickListener(listener);

        contacterLV.setOnItemClickListener(this);
        // Only menu index 0, delete, is handled; taps on any other menu item are ignored.
        contacterLV.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener1() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        deleteContacter(position);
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
                // Click gate: while hiddenBar is GONE the tap is dropped, still leaving the
                // instrumentation hook before returning.
                if (hiddenBar.getVisibility() == View.GONE) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                Intent intent = new Intent(getActivity(), DiscussionListActivity.class);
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
                Intent intent = new Intent(getActivity(), OrganizationActivity.class);
                // Passes the user's own department ID together with only_show_mydept, so the
                // organization screen opens at that department only.
                intent.putExtra("extra_organization_id", user.deptID);
                intent.putExtra("only_show_mydept", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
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
                Intent intent = new Intent(getActivity(), OrganizationActivity.class);
                intent.putExtra("is_first_page", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The one-node root path is put in the application cache before startActivity, so
                // it is already there when the organization screen opens as the first page.
                MyApplication.getInstance().pushToCache("extra_navigation_entity", createFirstStage());
                startActivity(intent);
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
                Intent intent = new Intent(getActivity(), PhoneBookActivity.class);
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
                Intent intent = new Intent(getActivity(), IBroadActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                NBSActionInstrumentation.onClickEventExit();
            }
        });


        // The adapter gets the list's scroll events.
        pullToRefreshListView.setOnScrollListener(addressBookAdapter);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull re-shows hiddenBar, which also opens the click gate again.
                hiddenBar.setVisibility(View.VISIBLE);
                //更新最后更新的时间点
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(String.format(getString(R.string.pulltorefresh_last_update_time), label));
                // This uses the row count from before the reload; the task calls notifySideBar
                // again once new data arrives.
                AddressBookFragment.this.notifySideBar();
                // UPDATE always calls the server, whatever the first-sync state.
                new DataLoadTask(REFRESH_TYPE_UPDATE).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        });

        // Before each draw the side bar's top is set to the measured height of calculateHeight, so
        // it starts below that area; returning true lets the draw go ahead.
        ViewTreeObserver vto = calculateHeight.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                sidebar.setTop(calculateHeight.getMeasuredHeight());
                return true;
            }
        });
        // Maps the touched letter to the first adapter row of that section; -1 means no contact
        // under it, so the list stays put. The header count is added because list positions
        // include it: with one header and a section at row 5, setSelection(6). An empty string
        // scrolls back to the top.
        sidebar.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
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
        // Status replies are delivered to onReceive from here on; onDestroyView removes the
        // listener.
        UserStatusManager.getInstance().registerUserStatusChangedListener(this);
    }


    /**
     * Builds the starting navigation path for the organization screen: a single root node with
     * deptID -1 and the address-book title as its name.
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
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),"com.sellelor.uc.activity.contact.AddressBookFragment");
        // Coming back from search or another screen opens the click gate again and reloads the
        // list from the cache.
        hiddenBar.setVisibility(View.VISIBLE);
        showContacterList();
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),"com.sellelor.uc.activity.contact.AddressBookFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(),"com.sellelor.uc.activity.contact.AddressBookFragment");
        super.onStart();
        // Runs before onResume's reload, so it reflects the adapter as it was; later loads call it
        // again.
        notifySideBar();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(),"com.sellelor.uc.activity.contact.AddressBookFragment");
    }

    /**
     * The side bar is shown only when the adapter has at least one row.
     */
    private void notifySideBar() {
        sidebar.setVisibility(addressBookAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads only ContacterMgr's in-memory list and makes no server call. The adapter check covers
     * calls made before initData. If the list is null, the adapter still gets null and no status
     * query is sent.
     */
    void showContacterList() {
        if (addressBookAdapter != null) {
            List<Contacter> contacters = ContacterMgr.getInstance().getContacters();
            addressBookAdapter.initData(contacters);
            addressBookAdapter.notifyDataSetChanged();
            if (contacters != null) {
                // One slot per contact in list order; for contacts with IDs 10, 11 and 12 the
                // array is {10, 11, 12}.
                statusIds = new int[contacters.size()];
                for (int i = 0; i < statusIds.length; i++) {
                    statusIds[i] = contacters.get(i).userID;
                }
                // Each time this runs with a non-null list, the listener is registered again and a
                // status query for every shown contact is sent.
                UserStatusManager.getInstance().registerUserStatusChangedListener(this);
                UserStatusManager.getInstance().queryUserStatus(statusIds);
            }


            // With no rows, the sub-group bar is swapped for the empty-list text; both are
            // restored as soon as a row appears.
            if (addressBookAdapter.getCount() <= 0) {
                subGroupBar.setVisibility(View.GONE);
                noneView.setVisibility(View.VISIBLE);
            } else {
                subGroupBar.setVisibility(View.VISIBLE);
                noneView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onReceive(boolean bRet, List<UserStatusManager.UserStatus> data) {
        if (addressBookAdapter != null) {
            if (data != null) {
                LogUtil.i(TAG, "user status receive " + data.size());
                for (UserStatusManager.UserStatus status : data) {
                    addressBookAdapter.getUserStatus().put(status.userID, status.status);
                }
                addressBookAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSlipLimited(AdapterView<?> parent, View view, int position, long id, boolean canSlip) {
    }

    @Override
    public void onDismiss(int position) {
        // This is logged at error level even though it is a normal dismiss.
        LogUtil.e(TAG, "position=%d", position);
        // Turns the list position into an adapter index; with one header, position 3 deletes
        // adapter item 2.
        int headerCount = contacterLV.getHeaderViewsCount();
        deleteContacter(position - headerCount);
    }

    @Override
    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
    }

    /**
     * Takes an adapter index. When it maps to no item, nothing is sent; otherwise only the userID
     * is passed to the task.
     */
    void deleteContacter(int position) {
        Contacter contacter = addressBookAdapter.getItem(position);
        if (contacter != null) {
            new DelContacterTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, contacter.userID);
        }
    }

    /**
     * 按联系人item监听
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        LogUtil.d(TAG, "onItemClick->view.id = %d, position = %d, id = %d", view.getId(), position, id);
        // Same click gate as the pickers: no card opens while the search screen's state has
        // hiddenBar hidden.
        if (hiddenBar.getVisibility() == View.GONE) {
            NBSActionInstrumentation.onItemClickExit();
            return;
        }
        Intent intent = new Intent(getActivity(), ContacterCardActivity.class);
        // The lookup uses the row id cast to int, and the log line below also reports id. If it
        // finds no contact, only an error is logged and no screen starts.
        Contacter contacter = addressBookAdapter.getItem((int) id);
        if (contacter != null) {
            intent.putExtra("extra_contacter_id", contacter.userID);
            // The card version goes along with the ID to the card screen.
            intent.putExtra("extra_cardversion", contacter.cardVersion);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            LogUtil.e(TAG, "onItemClick->contacter not found at position %d", id);
        }
        NBSActionInstrumentation.onItemClickExit();

    }

    /**
     * A new-contact broadcast refreshes both the list and the side bar; a card-update broadcast
     * refreshes only the list. The same receiver is registered twice, once through the action
     * filter and once through the card-update registration with a URI prefix.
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
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellelor.uc.action.newContacter");
        BroadcastUtil.registerReceiver(receiver, filter);
        BroadcastUtil.registerCardUpdateReceiver(getActivity(), receiver, "gnet://com.sellelor.uc/contacter/");
    }

    @Override
    public void onDestroyView() {
        // Undoes what onCreateView set up: the receiver is released through BroadcastUtil and the
        // status listener is removed, so no callbacks reach a fragment without views.
        super.onDestroyView();

        LogUtil.i(TAG, "onDestroyView");
        if (receiver != null) {
            BroadcastUtil.unregisterReceiver(receiver);
        }
        UserStatusManager.getInstance().unRegisterUserStatusChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // Only the start-chat title button is handled; it opens the contact selector in start-chat
        // mode.
        switch (v.getId()) {
            case R.id.common_option_btn: // 发起多人聊天
                Intent intent = new Intent(getActivity(), SelectContacterActivity.class);
                intent.putExtra("extra_select_from", new SelectFromStartChat());
                getActivity().startActivity(intent);
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * doInBackground loads on a pool thread and publishes progress codes; onProgressUpdate and
     * onPostExecute redraw on the UI thread. The Integer result is 0 on success or the server's
     * error code.
     */
    class DataLoadTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * Progress codes: LOCAL or SERVER makes onProgressUpdate reload the list and side bar.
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
            // Stays 0 unless a server call fails, so an INIT run that skips the server always
            // reports success.
            int result = 0;
            if (refreshType == REFRESH_TYPE_INIT) {
                // 2: 首次同步已完成
                if (ContacterMgr.getInstance().getContacterFirstSyncState() == 2) {
                    //当前联系人已经更新
                    LogUtil.i(TAG, "dataload->init->contacters has updated");
                    // Sync is already done, but an empty cache is first filled from the local
                    // store, so the list shown in onPostExecute is not empty.
                    if (ContacterMgr.getInstance().getContacters().isEmpty()) {
                        ContacterMgr.getInstance().getAllContactersFromLocal();
                    }
                    result = 0;
                } else {
                    // Shows whatever is cached right away, before any server call.
                    publishProgress(LOAD_CONTACTERS_FROM_LOCAL);

                    LogUtil.d(TAG, "getContacterFirstSyncState() ----> %s", ContacterMgr.getInstance().getContacterFirstSyncState());
                    // The state moves from 0 to 1 before the call, then to 2 on success or back to
                    // 0 on failure. If it is already 1, the server call is skipped and result
                    // stays 0.
                    if (ContacterMgr.getInstance().getContacterFirstSyncState() == 0) {
                        //未同步联系人
                        ContacterMgr.getInstance().setContacterFirstSyncState(1);

                        LogUtil.d(TAG, "dataload->init->sync contacters from server ...");
                        // A blocking server call, made here on the pool thread.
                        ReturnMessage rm = ContacterMgr.getInstance().getContactersFromServer();
                        if (rm.isSuccessFul()) {
                            ContacterMgr.getInstance().setContacterFirstSyncState(2);
                            publishProgress(LOAD_CONTACTERS_FROM_SERVER);
                        } else {
                            //同步失败
                            ContacterMgr.getInstance().setContacterFirstSyncState(0);
                            result = rm.errorCode;
                        }
                    }
                }
            } else {
                // A refresh ignores the sync state and never changes it.
                ReturnMessage rm = ContacterMgr.getInstance().getContactersFromServer();
                if (rm.isSuccessFul()) {
                    publishProgress(LOAD_CONTACTERS_FROM_SERVER);
                } else {
                    result = rm.errorCode;
                }
            }

            //加载用户自己信息
            int userid = MyApplication.getInstance().getAppUserId();
            // Runs after the contact load on every path, failures included; its result is not
            // used.
            AppFactory.getUserMgr().getUserInfo(userid);

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only the first value is read; each publishProgress call above passes one code.
            int updateType = values[0];
            LogUtil.d(TAG, "onProgressUpdate->updateType = %d", updateType);
            if(updateType == LOAD_CONTACTERS_FROM_LOCAL || updateType == LOAD_CONTACTERS_FROM_SERVER) {
                showContacterList();
                notifySideBar();
            }
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);
            // The fragment may have lost its activity while the task ran; without this check
            // getString and the toasts would fail.
            if (getActivity() == null || addressBookAdapter == null) {
                LogUtil.w(TAG, "onPostExecute -> Activity has been destroyed!");
                return;
            }
            LogUtil.d(TAG, "onPostExecute->errorCode = %d", errorCode);
            switch (refreshType) {
                case REFRESH_TYPE_INIT:

                    showContacterList();
                    notifySideBar();
                    break;

                case REFRESH_TYPE_UPDATE:

                    // The refresh spinner is stopped on every outcome, before the toast.
                    pullToRefreshComplete();
                    // 0 is success, 170 is a network error, and any other code gets the timeout
                    // text.
                    switch (errorCode) {
                        case 0:
                            PromptUtil.showToastMessage(getString(R.string.pull_to_refresh_success), getActivity(), false);
                            notifySideBar();
                            break;
                        case 170: // 网络错误
                            PromptUtil.showToastMessage(getActivity().getString(R.string.common_network_error_msg), getActivity(), false);
                            break;
                        default: // 服务器或其它错误
                            PromptUtil.showToastMessage(getActivity().getString(R.string.login_network_timeout_msg), getActivity(), false);
                            break;
                    }
                    break;
            }
        }

    }

    /**
     * The refresh is completed through the list view's message queue 100 ms later, on the UI
     * thread.
     */
    private void pullToRefreshComplete() {
        pullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                pullToRefreshListView.onRefreshComplete();
            }
        }, 100);
    }

    /**
     * onPreExecute shows a progress dialog, doInBackground sends the delete request for one
     * userID, and onPostExecute closes the dialog and reports the result code.
     */
    class DelContacterTask extends AsyncTask<Integer, Void, Integer> {

        Dialog pDialog;

        @Override
        protected Integer doInBackground(Integer... args) {
            int resultCode;
            // A call with no argument returns 101, which onPostExecute handles in the default
            // branch.
            if (args == null || args.length < 1) {
                return 101;
            }
            int userId = args[0];
            LogUtil.d(TAG, "doInBackground->userId=%s", userId);
            ReturnMessage rm = ContacterMgr.getInstance().requestDelContacter(userId);
            if (rm != null) {
                resultCode = rm.errorCode;
            } else {
                // No reply gives 171, which also ends in the default branch.
                resultCode = 171;
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            LogUtil.d(TAG, "onPostExecute->resultCode = %d", resultCode);
			/* 取消对话框 */
            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();
            pDialog = null;
            if (getActivity() == null) {
                LogUtil.w(TAG, "onPostExecute -> Activity has been destroyed!");
                return;
            }
            switch (resultCode) {
                case 0:
                    // On success the list and side bar are reloaded from the cache before the
                    // result is shown.
                    showContacterList();
                    notifySideBar();
                    PromptUtil.showProgressResult(getActivity(), getActivity().getString(R.string.common_relation_removed_msg), 0, null);
                    break;

                case 170: // 网络错误
                    // The network-error code 170 is passed on as is; the default branch passes -1.
                    PromptUtil.showProgressResult(getActivity(), getActivity().getString(R.string.common_network_error_msg), 170, null);
                    break;
                default: // 服务器或其它错误
                    PromptUtil.showProgressResult(getActivity(), getActivity().getString(R.string.login_network_timeout_msg), -1, null);
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            /* 显示转菊花对话框 */
            pDialog = PromptUtil.showProgressMessage(getActivity().getString(R.string.common_relation_removing_msg), getActivity(), null);
            super.onPreExecute();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Instrumentation tracing starts before the framework's onCreate and is closed right after
        // it.
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        // Reports the pause and the fragment's current visibility to the instrumentation before
        // the framework's onPause.
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), this.isVisible());
        super.onPause();
    }
}
