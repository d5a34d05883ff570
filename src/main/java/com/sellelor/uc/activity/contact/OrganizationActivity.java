/*
 * Lists one level of the organization tree, meaning the child departments and staff of one
 * department, and lets the user either browse into them or pick members for a SelectFromWhere
 * caller. DataLoadTask reads the level from local storage, publishes it as progress, then fetches
 * it from the server; both results pass through handleResult into OrganizationListAdapter. Going
 * deeper starts another instance of this activity. A Department list cached in MyApplication under
 * "extra_navigation_entity" records the path, and each page appends its current department and
 * removes it in onDestroy. That list feeds the breadcrumb header, whose clicks finish stacked
 * pages to jump back up. In select mode, contact taps and department checkboxes add members to the
 * SelectedDataStore singleton within memberLimitCount, and confirming hands them to
 * paramFrom.completeFromOrg.
 */
package com.sellelor.uc.activity.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.search.SearchFromOrganization;
import com.sellelor.uc.activity.select.SelectFromGroupSendMsg;
import com.sellelor.uc.activity.select.SelectFromWhere;
import com.sellelor.uc.activity.select.SelectedDataStore;
import com.sellelor.uc.activity.select.SelectedListActivity;
import com.sellelor.uc.adapter.ChooseDeptAdapter;
import com.sellelor.uc.adapter.OrganizationListAdapter;
import com.sellelor.uc.adapter.OrganizationListAdapter.onItemViewClickListener;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.ContacterDAO;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.state.UserStatusManager.OnUserStatusChangeListener;
import com.sellelor.uc.base.state.UserStatusManager.UserStatus;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.biz.settings.UserInfo;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The gesture and touch callbacks this class implements are empty stubs. The adapter's item-view
 * callbacks (onInfoClick, onCheckboxClick) and the user-status callback onReceive are the ones
 * with behavior.
 */
@NBSInstrumented
public class OrganizationActivity extends BaseActivity implements OnClickListener, OnItemClickListener,
        OnTouchListener, OnGestureListener, onItemViewClickListener, OnUserStatusChangeListener {
    private static final String TAG = OrganizationActivity.class.getSimpleName();

	/**
	 * Intent extra that makes the next level's adapter start with everything checked.
	 * showNextDepartment sets it to true when this page was itself all-checked, or when the
	 * department being opened is checked here.
	 */
	private static final String EXTRA_NEXT_PAGE_ALL_CHECKED = "extra_next_page_all_checked";
	public NBSTraceUnit _nbs_trace;
	/**
	 * Department whose children this page lists, or 0 when the extra is absent. It is also the id
	 * used for the server query and is passed to ChooseDeptAdapter.
	 */
	int orgID;
	String orgName;
	OrganizationListAdapter adapter;

	// UI
	RelativeLayout parentView;
	LinearLayout ecosystemBar;
	ImageView backBtn;
	TextView titleTV;
	TextView titleHintTV;
	RelativeLayout selectedArea;
	private View selected_rl;
	TextView selectedCountTV;
	TextView confirmTV;
	ListView organizationLV;
	ImageView backtocontabBtn;
	EditText searchTV;
	
	private LinearLayout slideLayoutContainer;
	private HorizontalScrollView slidePickerBar;

	private LinearLayout hiddenBar;

	/**
	 * Describes who started the selection. initData dereferences it whenever isSelectMode is true,
	 * so a select-mode launch must supply it.
	 */
	SelectFromWhere paramFrom;
	LinearLayout searchBar;

	// Data
	Context instance;
	/**
	 * Marks the root page. Its local load lists the first top-level department instead of orgID,
	 * and its onDestroy drops the whole navigation cache.
	 */
	boolean isFirstPage = false;
	private boolean isSelectMode;
	private boolean isAllCheckDefault;

	Department curOrg = null;

	/**
	 * Breadcrumb path pulled from the application cache and may be null; when it is null the
	 * breadcrumb bar stays hidden. Each page appends its curOrg in handleResult and removes it in
	 * onDestroy, and resetDataSource trims it when jumping back.
	 */
	private List<Department> navigationDeptEntity;

	/**
	 * Mixed rows of Department and Contacter taken from the "org_child_list" entry of the result
	 * map, or only curOrg in onlyShowMydeptMode. onItemClick, onInfoClick and onCheckboxClick
	 * index straight into this list.
	 */
	List<Object> organizations;
	/**
	 * Collects every contact seen by handleResult, from both the local and the server result.
	 */
	List<Contacter> staffList = new ArrayList<Contacter>(10);

	ChooseDeptAdapter deptAdapter;
	
	boolean onlyShowMydeptMode;
	
	/**
	 * Lets only one department checkbox action run at a time. The synchronous paths set it back to
	 * true at once, and the background load sets it back when it finishes, including when the page
	 * has been destroyed.
	 */
	private boolean checkboxEnable =true;

	/**
	 * Makes initLayoutContainer build the bar only once per page, even though handleResult runs
	 * for both the local and the server result.
	 */
	private boolean isSuccessInit;

	/**
	 * Top of the visible display frame, measured on first use. It converts window y coordinates
	 * for the selection animations.
	 */
	private int statusHeight;

	private int shareUserId;
	
	private DisplayMetrics metric;
	
	/**
	 * Upper bound on the total selected count, preselected ids included. It comes from the extra
	 * when that is positive, otherwise from the user config's small member limit, otherwise 200.
	 */
	private int memberLimitCount;
	
	private boolean isSelectSession;
	
	/**
	 * Ids the caller marked as already selected. getSelectedContacterCount adds their count to the
	 * total, and they are passed to every SelectedDataStore counter.
	 */
	private int[] selDefaultContactIDs;
	/**
	 * Forwarded to server queries. A value above 0 allows today's cached staff ids to be read
	 * locally, and a value of 1 skips the cache-time update in onCheckboxClick.
	 */
	private int filter_type;
	private boolean filterSelf;
	/**
	 * Time of the last accepted item click, used for the 800 ms debounce outside select mode.
	 */
	private long previousClickTime;
	
	private ViewGroup parent;
	/**
	 * The setup steps run in a fixed order. processExtraData must come first because findView
	 * reads isSelectMode, onlyShowMydeptMode and isFirstPage. instance must be set before
	 * findView, which inflates the headers through it. initData creates the adapter that
	 * initListener then uses.
	 */
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {  
		NBSTraceEngine.startTracing(this.getClass().getName());
		super.onCreate(savedInstanceState);
        LogUtil.i(TAG, "onCreate");
		setContentView(R.layout.addressbook_organization);
		processExtraData();
		instance = this;
		findView();
		initData();
		initListener();
		// Status updates arrive in onReceive until onDestroy unregisters this page.
		UserStatusManager.getInstance().registerUserStatusChangedListener(this);
		metric = new DisplayMetrics();
		// metric is read only later, by the selection animations, for the screen height.
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		NBSAppInstrumentation.activityCreateEndIns();
	}
	
	private void processExtraData() {
		paramFrom = (SelectFromWhere) getIntent().getSerializableExtra("extra_select_from");
		orgID = getIntent().getIntExtra("extra_organization_id", 0);
		isFirstPage = getIntent().getBooleanExtra("is_first_page", false);
		isSelectMode = getIntent().getBooleanExtra("is_select_org", false);
		shareUserId = getIntent().getIntExtra("extra_share_id", 0);
		isAllCheckDefault = getIntent().getBooleanExtra(EXTRA_NEXT_PAGE_ALL_CHECKED, false);
		navigationDeptEntity = (List<Department>) MyApplication.getInstance().pullFromCache("extra_navigation_entity");
		onlyShowMydeptMode = getIntent().getBooleanExtra("only_show_mydept", false);
		memberLimitCount = getIntent().getIntExtra("extra_member_count_limit", 0);
		isSelectSession = getIntent().getBooleanExtra("extra_is_select_session", false);
		selDefaultContactIDs = getIntent().getIntArrayExtra("extra_userid_list");
		filter_type = getIntent().getIntExtra("extra_filter_type", 0);
		// Example: no extra gives 0, so the limit becomes the config value, or 200 when there is
		// no user or config.
		if (memberLimitCount <= 0) {
			// 根据配置设置群成员人数限制数量
			UserInfo curUser = MyApplication.getInstance().getUserInfo();
			if (curUser == null || curUser.getConfig() == null) {
				memberLimitCount = 200;
			} else {
				memberLimitCount = curUser.getConfig().getSmallMemberLimit();
			}
		}
	}

	
	@Override
	protected void onResume() {
	    NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
		// The search header hides this bar when search opens, and onItemClick ignores taps while
		// it is gone. Showing it again here re-enables clicks on return. The count is also
		// refreshed, because selections may have changed on another screen.
		hiddenBar.setVisibility(View.VISIBLE);
		updateConfirmBtn(false);
		super.onResume();
		NBSAppInstrumentation.activityResumeEndIns();
	}
	/**
	 * 界面控件查找和绑定
	 */
	private void findView() {
		parent=(ViewGroup) findViewById(R.id.parent);
		titleTV = (TextView) findViewById(R.id.common_title_tv);
		titleHintTV = (TextView) findViewById(R.id.common_title_tv_hint);
		backBtn = (ImageView) findViewById(R.id.common_back_btn);
		backBtn.setVisibility(View.VISIBLE);
		selectedArea = (RelativeLayout) findViewById(R.id.selected_area_ly);
		selected_rl = findViewById(R.id.selected_rl);
		selected_rl.setOnClickListener(this);
		selectedCountTV = (TextView) findViewById(R.id.selected_contact_btn);
		confirmTV = (TextView) findViewById(R.id.confirm_btn);
		selectedCountTV.setEnabled(false);
		confirmTV.setEnabled(false);
		backtocontabBtn = (ImageView) findViewById(R.id.backto_contact_tab_btn);
		
		organizationLV = (ListView) findViewById(R.id.addressbook_organization_list_view);
		
		// The search bar, ecosystem row and breadcrumb are inflated without a parent because they
		// become ListView header views below.
		searchBar = (LinearLayout) LayoutInflater.from(instance).inflate(R.layout.common_search_bar, null);
        hiddenBar = (LinearLayout) searchBar.findViewById(R.id.hidden_bar);
		searchTV = (EditText) searchBar.findViewById(R.id.common_search_btn);
		ecosystemBar=(LinearLayout) LayoutInflater.from(instance).inflate(R.layout.addressbook_group_item, null);
		
		parentView = (RelativeLayout) LayoutInflater.from(instance).inflate(R.layout.addressbook_org_guide_scroll_view, null);
		slidePickerBar = (HorizontalScrollView)parentView.findViewById(R.id.slide_pick_bar);
		slideLayoutContainer = (LinearLayout) parentView.findViewById(R.id.horizontal_slip_container);
		// Shared by the search bar and its text field. It hides hiddenBar, which also makes
		// onItemClick ignore taps until onResume, then opens the search screen.
		OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                switch (v.getId()) {
                case R.id.common_search_btn:
                case R.id.common_search_bar:
                    hiddenBar.setVisibility(View.GONE);
                    IntentUtil.showSearchUI(instance, new SearchFromOrganization());
                    break;
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        };
        searchBar.setOnClickListener(listener);
        searchTV.setOnClickListener(listener);
		ecosystemBar.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				Intent intent = new Intent(instance,EcosystemActivity.class);
				intent.putExtra("is_first_page", true);
				startActivity(intent);
				NBSActionInstrumentation.onClickEventExit();
			}
		});
		// The header count is read before anything is added. On a fresh list in browse mode it is
		// 0, so the search bar and then the breadcrumb are added. In select mode there is no
		// search bar, and onlyShowMydeptMode never gets a breadcrumb.
		int headViewCount = organizationLV.getHeaderViewsCount();
		if (!isSelectMode) {
			organizationLV.addHeaderView(searchBar);
			if (headViewCount < 2&&!onlyShowMydeptMode) {
				organizationLV.addHeaderView(parentView);
			}
		}else{
			if (headViewCount < 1&&!onlyShowMydeptMode) {
				organizationLV.addHeaderView(parentView);
			}
		}
		// The breadcrumb header stays hidden until initLayoutContainer fills it.
		parentView.setVisibility(View.GONE);
		if(MyApplication.getInstance().getUserInfo() != null) {
			int role=MyApplication.getInstance().getUserInfo().detail.role;
			// The ecosystem row is added only on the first page and only when the user's role is
			// 1, after the other headers.
			if (isFirstPage&&role == 1) {
				organizationLV.addHeaderView(ecosystemBar);
			}
		}
	}
	/**
	 * 初始化导航栏
	 */
	private void initLayoutContainer() {
	    // Once the bar has been built, later calls return immediately.
	    if (isSuccessInit) {
	        LogUtil.i(TAG, "initLayoutContainer->navigation bar already inited");
	        return;
	    }
	    
	    LogUtil.i(TAG, "init layout container");
		slideLayoutContainer.removeAllViews();
		// With no path list the container is hidden and isSuccessInit stays false, so a later call
		// tries again.
		if (navigationDeptEntity == null) {
			slideLayoutContainer.setVisibility(View.GONE);
			LogUtil.w(TAG, "initLayoutContainer->invalid navigationDeptEntity null");
			return;
		}
		slideLayoutContainer.setVisibility(View.VISIBLE);
		
		int count = navigationDeptEntity.size();
		LogUtil.i(TAG, "initLayoutContainer->size of navigationDeptEntity: %d", count);
		for (int i=0; i<count; i++) {
			final Department dept = navigationDeptEntity.get(i);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER;
			RelativeLayout item = (RelativeLayout) LayoutInflater.from(instance).inflate(R.layout.addressbook_org_guide_item, null);
			
			final ImageView arrowImg = (ImageView) item.findViewById(R.id.iv_dept_arrow);
			final TextView nameText = (TextView) item.findViewById(R.id.tv_dept_name);
			nameText.setText(dept.deptName);
			nameText.setOnClickListener(new OnClickListener() {
				
				@Override
                public void onClick(View v) {
					NBSActionInstrumentation.onClickEventEnter(v, this);
					// Clicking the entry for the page already shown does nothing.
					if (islocateCurrentDept(dept.deptID)) {
					    LogUtil.i(TAG, "onClick->click current department, nothing to do, depId = %d", dept.deptID);
					    NBSActionInstrumentation.onClickEventExit();
						return;
					}
					
					int size = navigationDeptEntity.size();
					// An entry with deptID -1 finishes size-1 pages and leaves the list untouched.
					// Any other entry trims the path after itself and finishes the pages above it.
					// Example: 4 entries, current at index 3, click index 1: resetDataSource(1)
					// keeps 2 entries and finishOrgActivity finishes 4-1-1=2 pages, leaving the
					// page for index 1 on top.
					if (dept.deptID == -1) {
						finishOrgActivity(instance, size-1);
					} else {
						int eIndex = navigationDeptEntity.indexOf(dept);
						resetDataSource(eIndex);
						finishOrgActivity(instance, size-1-eIndex);
					}
					NBSActionInstrumentation.onClickEventExit();
                }
			});
			
			nameText.setOnLongClickListener(new OnLongClickListener() {
                
                @Override
                public boolean onLongClick(View v) {
                    NBSActionInstrumentation.onLongClickEventEnter(v, this);
                    // Returning false for the current entry leaves the long press unconsumed.
                    // Other entries, except deptID -1, open the department menu.
                    if (islocateCurrentDept(dept.deptID)) {
                        LogUtil.i(TAG, "onLongClick->click current department, nothing to do, depId = %d", dept.deptID);
                        NBSActionInstrumentation.onLongClickEventExit();
                        return false;
                    }
                    
                    if (dept.deptID != -1) {
                        showChooseMenu(dept);
                    }
                    
                    NBSActionInstrumentation.onLongClickEventExit();
                    return true;
                }
            });
			
			// The current department is shown in the highlight color without a trailing arrow.
			if (islocateCurrentDept(dept.deptID)) {
				nameText.setTextColor(getResources().getColor(R.color.btn_dept_guide_current_text));
				arrowImg.setVisibility(View.GONE);
			}

			slideLayoutContainer.addView(item, i, lp);
		}
		
		parentView.setVisibility(View.VISIBLE);
		
		// With more than 3 entries the bar is scrolled right by one screen width. The scroll is
		// posted to the handler, so it runs after the items just added have been laid out.
		if (count >3) {
		    // 滑动到最后位置显示最后一个按钮
		    Runnable runnable = new Runnable() {
		        
		        @Override
		        public void run() {
		            int screenWidth = DeviceUtil.getScreenWidth(OrganizationActivity.this);
		            slidePickerBar.smoothScrollTo(screenWidth, 0);
		        }
		    };
		    MyApplication.getInstance().getHandler().post(runnable);
		}
		
		isSuccessInit = true;
	}
	/**
	 * 移除导航数据中位于 index 之后的部门
	 * @param index
	 */
	protected void resetDataSource(int index) {
		if(navigationDeptEntity==null){
			return;
		}
		Iterator<Department> it = navigationDeptEntity.iterator();
		Department dept;
		while (it.hasNext()) {
			dept = it.next();
			// indexOf returns the position of the first equal element. Only entries past index are
			// removed, so the kept prefix never shifts. Example: 5 entries with index 2 leaves
			// entries 0 to 2.
			int curIndex = navigationDeptEntity.indexOf(dept);
			if (curIndex > index) {
				it.remove();
			} 
		}
	}
	/**
	 * Walks the application's activity list from the end and finishes at most ct activities. It
	 * stops at the first one whose class differs from context's class, so only consecutive pages
	 * of this screen are closed. A ct of 0 or less finishes nothing.
	 */
	public void finishOrgActivity(Context context,int ct){
		List<Activity> activityList = MyApplication.getInstance().getActivityList();
		int size = activityList.size();
		for (int i = size-1; i > size-1-ct; i--) {
			Activity activity = activityList.get(i);
			String name1 = activity.getClass().getName();
			String name2 = context.getClass().getName();
			if (!name1.equals(name2)) {
				return;
			}
			activity.finish();
		}
	}

	/**
	 * 判断是否当前的组织
	 * @param deptId
	 * @return
	 */
	private boolean islocateCurrentDept(int deptId){
		// Compares against curOrg, which handleResult sets before the breadcrumb is built, so
		// every caller runs after a load.
		return (deptId==curOrg.deptID);
	}
	/**
	 * 初始化OnClickListener和OnItemClickListener
	 */
	private void initListener() {
		backBtn.setOnClickListener(this);
		this.organizationLV.setOnItemClickListener(this);
		// Needs the adapter created in initData.
		this.adapter.setItemViewClickListener(this);
	}
	
	private void initData(){
		// Used only by refreshTitle when a load fails.
		orgName = getIntent().getStringExtra("extra_organization_name");
		// The adapter receives the same preselected id array that processExtraData stores in
		// selDefaultContactIDs.
		adapter = new OrganizationListAdapter(
				this, 
				R.layout.addressbook_contacter_pure_item, 
				isSelectMode,
				getIntent().getIntArrayExtra("extra_userid_list"),
				shareUserId,
				isAllCheckDefault,
				paramFrom);
		this.organizationLV.setAdapter(adapter);
		backtocontabBtn.setOnClickListener(this);
		selectedCountTV.setOnClickListener(this);
		confirmTV.setOnClickListener(this);
		// Single or multi selection follows paramFrom. The selected-count area appears only in
		// multi mode, and the back-to-contacts button only outside select mode.
		if (isSelectMode) {
			updateConfirmBtn(false);
			adapter.setSingleSelectMode(!paramFrom.isMultiContacterSelectMode());
			int visibility = (paramFrom.isMultiContacterSelectMode() ? View.VISIBLE : View.GONE);
			selectedArea.setVisibility(visibility);
			backtocontabBtn.setVisibility(View.GONE);
		} else {
			selectedArea.setVisibility(View.GONE);
			backtocontabBtn.setVisibility(View.VISIBLE);
		}
		new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, orgID);
		// For group messages, setSelected removes the current user from every selection.
		if (paramFrom instanceof SelectFromGroupSendMsg) {
			filterSelf = true;
		} 
	}

	/**
	 * 通知Adapter刷新
	 */
	private void notifyAdapterToRefresh(){
		adapter.notifyDataSetChanged();
	}
	/**
	 * 加载数据的任务
	 */
	class DataLoadTask extends AsyncTask<Integer, ReturnMessage, ReturnMessage>{

		@Override
		protected ReturnMessage doInBackground(Integer... params) {
			// The first page ignores orgID for its local read. It asks for the departments whose
			// parent id is 0 and lists the children of the first one.
			if (isFirstPage) {
				ReturnMessage rm = AppFactory.getContacterDAO().querySonDepartmentList(0);
				if (rm.isSuccessFul()) {
				    @SuppressWarnings("unchecked")
					List<Department> deplist = (List<Department>) rm.body;
					rm = ContacterMgr.getInstance().getOrgListFromLocal(deplist.get(0).deptID);
					if(rm.isSuccessFul()){
					    LogUtil.i(TAG, "doInBackground->get org list from local success");
						// The local result reaches onProgressUpdate on the UI thread, so rows
						// appear before the server responds.
						publishProgress(rm);
					}
				}
			}else {
				ReturnMessage rm = ContacterMgr.getInstance().getOrgListFromLocal(params[0]);
				if(rm.isSuccessFul()){
				    LogUtil.i(TAG, "doInBackground->get org list from local success");
					publishProgress(rm);
				}
			}
			// The server request always uses orgID, even on the first page, and its result goes to
			// onPostExecute.
			return ContacterMgr.getInstance().getOrgListFromServer(params[0],filter_type);
		}

		@Override
		protected void onProgressUpdate(ReturnMessage... values) {
			super.onProgressUpdate(values);
			// onDestroy nulls instance, so results arriving after the page is gone are dropped.
			if (instance == null || adapter == null) {
				LogUtil.e(TAG, "onProgressUpdate->This Acitvity has been destroyed ~ ");
				return;
			}
			if (values[0].body!=null) {
				handleResult(values[0]);
			}else {
				LogUtil.w(TAG, "onProgressUpdate-> the return values is null");
			}
		}

		@Override
		protected void onPostExecute(ReturnMessage result) {
			if (instance == null || adapter == null) {
				LogUtil.e(TAG, "onPostExecute->This Acitvity has been destroyed ~ ");
				return;
			}
			// On error code 0 the server result replaces the list. Code 170 shows the network
			// error message, -1 shows the staff-count message, and any other code shows the
			// query-failed message; each failure first resets the title from the launch extras.
			switch (result.errorCode) {
			case 0:
				handleResult(result);
				notifyAdapterToRefresh();
				break;
			case 170:
				refreshTitle();
				PromptUtil.showToastMessage(getString(R.string.common_network_error_msg), instance, false);
				break;
			case -1:
			    refreshTitle();
				String msg = getString(R.string.choose_dept_staff_num_less_than_0);
				PromptUtil.showToastMessage(msg , instance, false);
				break;
			default:
				refreshTitle();
				PromptUtil.showToastMessage(getString(R.string.common_query_fail), instance, false);
				break;
			}

		}
		
	}

	/**
	 * 处理组织数据的加载结果
	 * @param result
	 */
    private void handleResult(ReturnMessage result) {
		// Applies one load result. It stores curOrg, gives the adapter its rows, queries the
		// status of every listed contact in one call, sets the title, and appends curOrg to the
		// breadcrumb path.
		@SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) result.body;
		curOrg = (Department) data.get("org_current_info");
		if (adapter != null) {
			// In this mode the page shows one row, the current department itself.
			if (onlyShowMydeptMode) {
				organizations = new ArrayList<Object>(1);
				organizations.add(curOrg);
				adapter.setData(organizations);
			}else {
				organizations = (List<Object>) data.get("org_child_list");
				adapter.setData(organizations);
			}
		}
		Contacter c;
		if (organizations != null) {
		    int len = organizations.size();
		    int count =0;
			// ids is sized for every row, then trimmed to the contacts found. Example: 5 rows
			// holding 2 contacts give an array of 2 ids.
			int[] ids = new int[len];
			for (int i=0; i<len; i++) {
				if (organizations.get(i) instanceof Contacter) {
					c = (Contacter) organizations.get(i);
					staffList.add(c);
					ids[count++] = c.userID;
				}
			}
			ids = Arrays.copyOf(ids, count);
			// 一次性查询所有联系人的状态
			if (ids != null && ids.length > 0) {
				UserStatusManager.getInstance().queryUserStatus(
						ids);
			}
		}
		if (isFirstPage) {
			// The first page shows the total count in the title. Its breadcrumb entry is a new
			// Department that carries curOrg's id and the organization title as its name; it is
			// added only when the path does not already contain an equal entry.
			titleTV.setText(String.format(getString(R.string.contact_org_count), curOrg.totalNum));
			Department secondNode = new Department();
			secondNode.deptID = curOrg.deptID;
			secondNode.deptName = getString(R.string.contact_organization_title);
			if (navigationDeptEntity!=null&&!navigationDeptEntity.contains(secondNode)) {
				navigationDeptEntity.add(secondNode);
			}
			if (!onlyShowMydeptMode) {
				initLayoutContainer();
			}
		} else if(curOrg != null && !TextUtils.isEmpty(curOrg.deptName)){
			// Other pages show the department name, with the member count in the hint.
			titleTV.setText(curOrg.deptName);
			if(titleHintTV != null) {
				titleHintTV.setText(getString(R.string.contact_count_3, curOrg.totalNum));
			}
			if(navigationDeptEntity!=null && !navigationDeptEntity.contains(curOrg)){
				navigationDeptEntity.add(curOrg);
			}
			if (!onlyShowMydeptMode) {
				initLayoutContainer();
			}
		} else {
			LogUtil.i(TAG, "handleResult->invalid curOrg: %s", curOrg);
		}
		// Empties the result map once consumed. The rows list was already taken out of it and
		// stays in use.
		data.clear();
	}

    private void refreshTitle() {
        if (isFirstPage) {
            titleTV.setText(R.string.contact_organization_title);
        } else if (!TextUtils.isEmpty(orgName)) {
            titleTV.setText(orgName);
        }
        // Failures also clear the count hint that a successful load sets.
        titleHintTV.setText("");
    }

    @Override
    protected void onDestroy() {
    	LogUtil.i(TAG, "onDestroy");
        // Destroying the root page drops the whole path, so the next root page starts a new one.
        if (isFirstPage) {
            // 如果是第一页销毁，清空组织导航缓存实体
            MyApplication.getInstance().removeFromCache("extra_navigation_entity");
        }
        
        // A deeper page removes its own entry, which keeps the path equal to the pages still open.
        if (!isFirstPage && !onlyShowMydeptMode && curOrg != null && navigationDeptEntity != null) {
            boolean removed = navigationDeptEntity.remove(curOrg);
            LogUtil.e(TAG, "removed curOrg.name = %s->%s",curOrg.deptName,removed);
        }
		
		UserStatusManager.getInstance().unRegisterUserStatusChangedListener(this);
		// Async callbacks check instance to detect that the page is gone.
		instance = null;
		super.onDestroy();
    }
    /**
	 * 部门弹出菜单
	 * @param context
	 * @param curOrg
	 * @param orgs
	 * @return
	 */
	public Dialog showChooseDeptMenuDialog(Context context, final Department curOrg, List<Department> orgs){
		if (context == null){
            LogUtil.e(TAG, "showChooseDeptMenuDialog-> execute error, param of context is null!");
            return null;
        }

        // The dialog is shown first; its window is then dimmed to 0.4, sized and given the custom
        // list view.
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.dialogViewStyle);
        final AlertDialog dialog = builder.create();
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.4f;
        dialog.getWindow().setAttributes(lp);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        // 获取自定义布局文件common_choose_dept_dialog.xml的视图
        View view = inflater.inflate(R.layout.common_choose_dept_dialog, null);
        final ListView listView = (ListView) view.findViewById(R.id.choose_dept_listview);
        deptAdapter = new ChooseDeptAdapter(context, R.layout.addressbook_org_dept_pop_item, orgs, orgID);
		listView.setAdapter(deptAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    NBSActionInstrumentation.onItemClickEnter(view, position, this);
			    dialog.dismiss();
                
                // 切换组织
				int index = navigationDeptEntity.indexOf(curOrg);
				int sIndex = navigationDeptEntity.size();
				resetDataSource(index);
				finishOrgActivity(instance, sIndex - 1 - index);

				Department dept =  deptAdapter.getItem(position);
				showNextDepartment(dept);
				NBSActionInstrumentation.onItemClickExit();
			}
		});
		
		// The dialog is 80% of the screen wide. Its height is 60 dp per item up to 5 items,
		// otherwise 300 dp; 3 items give 180 dp and 8 give 300 dp.
		int width = DeviceUtil.getScreenWidth(this);
		int size = orgs.size();
		int height = 300;
		if (size <= 5) {
			height =  size * 60;
		} 
        dialog.getWindow().setLayout((int)(width * 0.8), (int)DeviceUtil.convertDipToPx(height) );
        dialog.setContentView(view);
        dialog.setCancelable(true);

        return dialog;
	}
	
	/**
	 * Opens dept as a new instance of this activity, forwarding the whole selection context.
	 * is_first_page is not set, so the new page is never a root.
	 */
	private void showNextDepartment(Department dept) {
		Intent intent = new Intent(this, OrganizationActivity.class);
		intent.putExtra("extra_organization_id", dept.deptID);
		intent.putExtra("extra_organization_name", dept.deptName);
		intent.putExtra("is_select_org", isSelectMode);
		intent.putExtra("extra_select_from", paramFrom);
		intent.putExtra("extra_share_id", shareUserId);
		intent.putExtra("extra_userid_list", getIntent().getIntArrayExtra("extra_userid_list"));
		intent.putExtra("extra_message", getIntent().getSerializableExtra("extra_message"));
		intent.putExtra("extra_member_count_limit", memberLimitCount);
		intent.putExtra("extra_is_select_session", isSelectSession);
		intent.putExtra("extra_filter_type", filter_type);
		if (isAllCheckDefault) {
		    intent.putExtra(EXTRA_NEXT_PAGE_ALL_CHECKED, true);
		} else {
		    intent.putExtra(EXTRA_NEXT_PAGE_ALL_CHECKED, adapter.isCheckedOfKind(dept.deptID, true));
		}
		startActivity(intent);
	}
	/**
	 * 显示选择菜单
	 * @param curOrg
	 */
	private void showChooseMenu(final Department curOrg){
		// Loads the child departments of the long-pressed entry in the background. On success it
		// shows them in the menu dialog; on failure it only logs.
		new AsyncTask<Integer, Void, ReturnMessage>() {
			@Override
			protected ReturnMessage doInBackground(Integer... params) {
				return AppFactory.getContacterDAO().querySonDepartmentList(params[0]);
			}

			protected void onPostExecute(ReturnMessage result) {
				if (instance == null) {
					LogUtil.e(TAG, "onPostExecute->This Acitvity has been destroyed ~ ");
					return;
				}
				if (result.isSuccessFul()) {
					@SuppressWarnings("unchecked")
					List<Department> deptlist = (List<Department>) result.body;
					showChooseDeptMenuDialog(instance, curOrg, deptlist);
				}else {
					LogUtil.w(TAG, "onPostExecute->can't found son department of current long clicked org, orgid = %d", curOrg.deptID);
				}
				super.onPostExecute(result);
			};
		}.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, curOrg.deptID);
	}
	/**
	 * The gesture and touch callbacks below do nothing, and those that return a value return
	 * false, so none of them consumes an event.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		return false;
	}
	/**
	 * 不响应滚动
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}
	@Override
    public boolean isLeftOnlySildingFinishLayout() {
        return true;
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
	                        int position, long id) {
		NBSActionInstrumentation.onItemClickEnter(view, position, this);
	    // Taps are ignored while search is open, which is when hiddenBar is gone.
	    if (hiddenBar.getVisibility() == View.GONE) {
			//当隐藏搜索框跟多选框的时候，就表示在搜索，所以此时不响应点击事件
			NBSActionInstrumentation.onItemClickExit();
			return;
		}
	    // 非选择模式下，过滤按钮连续点击
	    if (!isSelectMode) {
	        long curTime = System.currentTimeMillis();
	        // Example: taps at 1000 ms and 1500 ms are 500 ms apart, so the second is dropped. A
	        // dropped tap does not move previousClickTime.
	        if (curTime - previousClickTime < 800) {
	            NBSActionInstrumentation.onItemClickExit();
	            return;
	        }
	        previousClickTime = curTime;
	    }
		// The row id is used as the index into organizations, so this relies on the adapter's item
		// ids matching positions in that list.
		int real_position = (int) id;
		Object obj = organizations.get(real_position);
		if (obj instanceof Department) {
			// A department row opens the next level unless select mode lets departments be chosen;
			// then only the checkbox acts.
			if (!isSelectMode || !paramFrom.scope.canSelectDepartment()) {
				Department dept = (Department) organizations.get(real_position);
				showNextDepartment(dept);
			}
		}else if (obj instanceof Contacter) {
			if (isSelectMode) {
					// Header rows are subtracted to get the adapter position. The checkbox is
					// found by layout position, as the first child of the row's second child, so
					// changing the item layout breaks this lookup.
					int selectPostion = position - organizationLV.getHeaderViewsCount();
					LinearLayout viewParent = (LinearLayout) view;
					RelativeLayout reParent = (RelativeLayout) viewParent.getChildAt(1);
					CheckBox selectCk = (CheckBox) reParent.getChildAt(0);
					Contacter contacter = (Contacter) adapter.getItem(selectPostion);
					// Single-select mode completes at once with the tapped contact.
					if (!paramFrom.isMultiContacterSelectMode()) {
					    ArrayList<Contacter> selectContacter = new ArrayList<Contacter>();
					    selectContacter.add(contacter);
					    paramFrom.completeFromOrg(instance, selectContacter);
			        } else {
			            // Preselected contacts cannot be unchecked here.
			            if (adapter.isDefaultChecked(contacter.userID)) {
			                // 如果是默认选中状态，不对其进行任何处理
			                NBSActionInstrumentation.onItemClickExit();
			                return;
			            }
			            
			            // A checked contact is removed from the store. An unchecked one goes
			            // through setSelected with no department, where the member limit applies.
			            if (selectCk.isChecked()) {
	                        // 已经选中则取消选择
	                        selectCk.setBackgroundResource(R.drawable.app_radio_not_checked);
	                        selectCk.setChecked(false);
	                        SelectedDataStore.getIntance().removeCheckedUIData(contacter);
	                        updateConfirmBtn(false);
	                    } else {
	                        ArrayList<Contacter> data = new ArrayList<Contacter>(1);
		                    data.add(contacter);
		                    setSelected(null, data, selectCk, view.findViewById(R.id.common_portrait_iv));
	                    }
			        }
			} else {
					// Outside select mode a contact opens its card, passing its id and card
					// version.
					Intent intent = new Intent(this, ContacterCardActivity.class);
					Contacter contacter = (Contacter) organizations.get(real_position);
					intent.putExtra("extra_contacter_id", contacter.userID);
					intent.putExtra("extra_cardversion", contacter.cardVersion);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
			}
		}
		NBSActionInstrumentation.onItemClickExit();
	}
	
	protected void updateConfirmBtn(boolean isAnim) {
		int selectedCount = SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs);
		int oldSelCount = SelectedDataStore.getOldSelectedContacterCount(selDefaultContactIDs);
		// The buttons are enabled only when the selected count exceeds the old count, or a tag
		// parameter is set. Example: with 3 old, 3 selected is disabled and 4 is enabled.
		if (selectedCount <= oldSelCount && TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam())) {
		    selectedCountTV.setEnabled(false);
            confirmTV.setEnabled(false);
            selected_rl.setEnabled(false);
		} else {
		    selectedCountTV.setEnabled(true);
            confirmTV.setEnabled(true);
            selected_rl.setEnabled(true);
		}
		// When an animation runs it receives the count text itself, so the text is set here only
		// without one.
		if (!isAnim) {
		    selectedCountTV.setText(selectedCount + getMemberLimitCountDesc());
		}
		adapter.notifyDataSetChanged();
	}
	
	private String getMemberLimitCountDesc() {
		String suffix = "";
		// Example: a limit of 200 with 5 selected shows "5/200". Integer.MAX_VALUE shows the bare
		// count.
		if (memberLimitCount < Integer.MAX_VALUE) {
			suffix = "/" + memberLimitCount;
		}
		return suffix;
	}
	
	protected int getSelectedContacterCount(List<Object> selectData) {
		// Example: 4 entries plus 3 preselected ids gives 7.
		int selectedCount = selectData.size();
		if (selDefaultContactIDs != null) {
			return selectedCount + selDefaultContactIDs.length;
		}
		return selectedCount;
	}
	
	/**
	 * 处理返回、确定、回到通讯录及查看已选的点击
	 */
	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
	    switch (v.getId()) {
        case R.id.common_back_btn:
            onBackPressed();
            break;
        case R.id.confirm_btn: {
            // The newly added count is the selected count minus the old count, and minus the
            // default tag members when there are any. Example: 50 selected, 10 old and no tags
            // gives 40.
            int oldSelCount = SelectedDataStore.getOldSelectedContacterCount(selDefaultContactIDs, false);
            int selCount = SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs);
            
            if (SelectedDataStore.getIntance().getDefaultTagMembers() != null) {
                // 根据部门、标签新增人数整体刨去标签默认包含人数，为最终新增人数
                selCount = selCount - SelectedDataStore.getIntance().getDefaultTagMembers().size() - oldSelCount;
            } else {
                selCount = selCount - oldSelCount;
            }
            
            // Above 30 new members a confirmation dialog appears, and completion happens only in
            // its positive button.
            if (selCount > 30) {
                PromptUtil.showCustomAlertMessage(
                        getString(R.string.common_prompt_dialog_title),
                        String.format(getString(R.string.uc_contact_confirm_member_count_msg), selCount),
                        getString(R.string.common_confirm_btn_title),
                        getString(R.string.common_cancel_btn_title), 
                        instance, 
                        new DialogInterface.OnClickListener() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ArrayList<Object> realData = SelectedDataStore.getIntance().getCheckedRealData();
                                // Completes only when something is selected, a tag is set, or
                                // phone contacts exist; phone contacts are appended to the real
                                // data first.
                                if (!VerifyUtil.isNullOrEmpty(realData) || 
                                        !TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam()) || 
                                        !SelectedDataStore.getIntance().getPhoneContacters().isEmpty()) {
                                    if (!SelectedDataStore.getIntance().getPhoneContacters().isEmpty()) {
                                        realData.addAll(SelectedDataStore.getIntance().getPhoneContacters());
                                    }
                                    paramFrom.completeFromOrg(instance, realData);
                                }
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, 
                        true);
                
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            
            @SuppressWarnings("unchecked")
            ArrayList<Object> realData = SelectedDataStore.getIntance().getCheckedRealData();
            if (!VerifyUtil.isNullOrEmpty(realData) || !TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam()) || 
                    !SelectedDataStore.getIntance().getPhoneContacters().isEmpty()) {
                if (!SelectedDataStore.getIntance().getPhoneContacters().isEmpty()) {
                    realData.addAll(SelectedDataStore.getIntance().getPhoneContacters());
                }
                paramFrom.completeFromOrg(instance, realData);
            }
            break;
        }
        case R.id.backto_contact_tab_btn:
            // Closes the organization pages through MyApplication.
            MyApplication.getInstance().finishOrgActivity(instance);
            break;
        //点击已选
        case R.id.selected_contact_btn:
        case R.id.selected_rl: {
        	// Opens the selected-members list, sliding up from the bottom, with the same selection
        	// context.
        	Intent intent = new Intent(instance, SelectedListActivity.class);
			intent.putExtra("extra_select_from", paramFrom);
			intent.putExtra("extra_member_count_limit", memberLimitCount);
			intent.putExtra("extra_userid_list", selDefaultContactIDs);
			startActivity(intent);
			overridePendingTransition(R.anim.push_bottom_in, 0);
        	break;
        }
        }
	    NBSActionInstrumentation.onClickEventExit();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	
    @Override
    public void onReceive(boolean push, List<UserStatus> data) {
        // Merges each status into the adapter's status map, then redraws once. The push flag is
        // ignored.
        if (adapter != null && data != null) {
			for(UserStatus status:data){
				adapter.getUserStatus().put(status.userID, status.status);
			}
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onInfoClick(int position) {
        // position indexes organizations directly, with no header offset.
        Department dept =  (Department) organizations.get(position) ;
        showNextDepartment(dept);
    }

	@Override
	public void onCheckboxClick(int position, View v) {
		// Ignores clicks while another department check is still running.
		if (!checkboxEnable)
			return;
		
	    checkboxEnable =false;
		final CheckBox selectCk = (CheckBox) v.findViewById(R.id.check_ck);
		final View avatar = v.findViewById(R.id.addressbook_org_dept_item_name_tv);
		final Department dept =  (Department) organizations.get(position);
		if(selectCk.isChecked()){
			selectCk.setBackgroundResource(R.drawable.app_radio_not_checked);
			selectCk.setChecked(false);
			SelectedDataStore.getIntance().removeCheckedUIData(dept);
			updateConfirmBtn(false);
            checkboxEnable = true;
		}else{
			// When the store already holds members for this department and its cacheTime is today,
			// selection happens at once. Otherwise the members are loaded in the background behind
			// a progress dialog.
			ArrayList<Contacter> memberList = SelectedDataStore.getIntance().getContactersFromMap(2, dept.deptID);
			if (dept != null && !VerifyUtil.isNullOrEmpty(memberList) && DateUtil.isToday(dept.cacheTime)) {
				setSelected(dept, memberList, selectCk, avatar);
                checkboxEnable = true;
			} else {
				new AsyncTask<Department, Void, ReturnMessage>() {
				    private long cacheTime;
				    private Dialog dialog;
					@Override
					protected ReturnMessage doInBackground(Department... params) {
					    Department dep = params[0];
					    ReturnMessage rm;
					    ReturnMessage returnIds;
					    // Today's cache with filter_type above 0 reads staff ids from the
					    // database. Otherwise the ids come from the server, with a count argument
					    // of 10000.
					    if (DateUtil.isToday(dep.cacheTime) && filter_type > 0) {
					        // 该部门当天已缓存，从本地读取成员ID
					        returnIds = AppFactory.getDBDao(ContacterDAO.class).queryStaffUserIds(dep.deptID);
					    } else {
					        // 请求服务器取部门成员ID
					        returnIds = ContacterMgr.getInstance().getStaffIdsFromServer(dep.deptID, 10000, filter_type);
					    }
			            
			            if (returnIds.isSuccessFul()) {
				            int[] ids = (int[]) returnIds.body;
				            // An empty id list becomes error code 158, which onPostExecute shows
				            // as the staff-count message.
				            if (ids != null && ids.length > 0) {
			                    rm = ContacterMgr.getInstance().getStaffList(dep.deptID, ids);
                                // On success, unless filter_type is 1, the database gets the new
                                // cache time in seconds. A nonzero cacheTime then updates the
                                // in-memory department, so a later check can use the cached path.
                                if (rm.isSuccessFul() && filter_type != 1) {
                                    // 更新DB 中该部门的缓存时间
                                    cacheTime = System.currentTimeMillis() / 1000;
                                    AppFactory.getDBDao(ContacterDAO.class).updateDeptCacheTime(dep.deptID,cacheTime);
                                }
				            } else {
				                rm = new ReturnMessage(158);
				            }
			            } else {
				            rm = returnIds;
			            }
			            
						return rm;
					}
					
					@Override
					protected void onPreExecute() {
					    dialog = PromptUtil.showProgressMessage(getString(R.string.common_waiting_msg), instance, null);
                        super.onPreExecute();
					}
					
					protected void onPostExecute(ReturnMessage rm) {
						super.onPostExecute(rm);
						if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
						if (instance == null) {
							checkboxEnable = true;
							return;
						}
						// Code 0 selects the loaded members, 158 and 10465 show their own
						// messages, and every other code goes to ErrorHandler.
						switch (rm.errorCode) {
						case 0:
							ArrayList<Contacter> memberList = (ArrayList<Contacter>) rm.body;
							if (cacheTime > 0) {
                                updateCheckedDeptCacheTime(dept.deptID, cacheTime);
                            }
							setSelected(dept, memberList, selectCk, avatar);
							break;
						case 158:
							PromptUtil.showToastMessage(getString(R.string.choose_dept_staff_num_less_than_0), false);
							break;
						case 10465:
						    PromptUtil.showToastMessage(getString(R.string.org_member_reach_limit_msg), false);
						    break;
						default:
							ErrorHandler.handleErrorCode(instance, rm.errorCode, null);
							break;
						}
					    checkboxEnable = true;
					}
				}.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, dept);
			}
			// Redraws right away; the background path redraws again through setSelected.
			adapter.notifyDataSetChanged();
		}
	}
	
	public void setSelected(Department dept, ArrayList<Contacter> memberList,
			CheckBox selectCk, View avatar) {
	    // Works on a clone of the checked data that is used only for the limit check. The store
	    // itself changes only in addContacter or addDeptContacters.
	    ArrayList<Object> data = (ArrayList<Object>) SelectedDataStore.getIntance().getCheckedRealData().clone();
	    Contacter temp = null;
	    UserInfo me = MyApplication.getInstance().getUserInfo();
	    for (Contacter c : memberList) {
            if (!data.contains(c)) {
            	// In session selection the current user is neither counted nor added, and is
            	// dropped from memberList.
            	if (isSelectSession && c.equals(me)) {
            		temp = c;
            		continue;
            	}
                data.add(c);
            }
        }
	    
	    if (temp != null) {
	    	memberList.remove(temp);
	    }
	    
	    if (filterSelf) {
	    	// 过滤自己
			memberList.remove(me);
			data.remove(me);
	    }
	    
        int selectCount = getSelectedContacterCount(data);
        // Going over the limit shows an alert and stores nothing. Example: limit 200, 150 selected
        // and 60 new department members gives 210, so the selection is rejected.
        if (selectCount > memberLimitCount) {
            // 选择数量达到上限
            String msg;
            if (isSelectSession){
                msg = String.format(getString(R.string.uc_contact_sessions_limit_count_msg), memberLimitCount);
            }else {
                msg = String.format(getString(R.string.uc_contact_member_limit_count_msg), memberLimitCount);
                
            }
            PromptUtil.showCustomAlertMessage(null, msg, getString(R.string.call_iknow_text), null, this, 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, false);
            return;
        }
        
		// With no department, memberList holds the single tapped contact.
		if (dept == null) {
		    // 直接选择联系人，通知父界面刷新布局
		    addContacter(avatar, selectCk, memberList.get(0));
		} else {
		    // 选择了部门
		    addDeptContacters(avatar, selectCk, dept, memberList);
		}
	}

    /**
     * Stores the department's members, checks its box, and animates from the avatar toward the
     * counter. x is shifted left by 27 dp and y by the status bar height. updateConfirmBtn(true)
     * leaves the counter text to the animation.
     */
    private void addDeptContacters(View avatar, CheckBox selectCk, Department dept, ArrayList<Contacter> memberList) {
        SelectedDataStore.getIntance().addDeptContacters(dept, memberList);
        // 设置Checkbox选中状态
        selectCk.setBackgroundResource(R.drawable.app_radio_checked);
        selectCk.setChecked(true);
        
        // 控制小动画
        int[] location = new int[2];
        avatar.getLocationInWindow(location);
        if (statusHeight == 0) {
            Rect outRect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
            statusHeight = outRect.top;
        }
        PromptUtil.showSelectedOrgAnim(
                parent, 
                avatar, 
                selectedCountTV, 
                SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs) + getMemberLimitCountDesc(), 
                dept, 
                location[0] - DeviceUtil.dip2px(this, 27), 
                location[1] - statusHeight, 
                metric.heightPixels - avatar.getHeight());
        updateConfirmBtn(true);
    }
    
    /**
     * Records one contact in both the UI and the real selection lists, then runs the contact
     * animation. It uses the avatar's own x, and y minus the status bar height.
     */
    private void addContacter(View avatar, CheckBox selectCk, Contacter contacter) {
        // 设置Checkbox选中状态
        selectCk.setBackgroundResource(R.drawable.app_radio_checked);
        selectCk.setChecked(true);
        SelectedDataStore.getIntance().addCheckedUIData(contacter);
        SelectedDataStore.getIntance().addCheckedRealData(contacter);
        // 控制小动画
        int[] location = new int[2];
        avatar.getLocationInWindow(location);
        if (statusHeight == 0) {
            Rect outRect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
            statusHeight = outRect.top;
        }
        PromptUtil.showSelectedContacterAnim(
                parent, 
                avatar, 
                selectedCountTV, 
                SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs) + getMemberLimitCountDesc(), 
                contacter, 
                true, 
                location[0], 
                location[1] - statusHeight, 
                metric.heightPixels - avatar.getHeight());
        updateConfirmBtn(true);
    }
    
    /**
     * Copies cacheTime onto every listed department with that id.
     */
    private void updateCheckedDeptCacheTime(int depid, long cacheTime) {
        if (!VerifyUtil.isNullOrEmpty(organizations)) {
            for (Object obj : organizations) {
                if (obj instanceof Department) {
                    Department department = (Department) obj;
                    if (department.deptID == depid) {
                        department.cacheTime = cacheTime;
                    }
                }
            }
        }
    }

    /**
     * Overridden with an empty body, so BaseActivity's version does not run for this page.
     */
    @Override
	protected void setStatusBarBg(Activity activity) {
        
    }

    /**
     * These overrides only report to the NetworkBench agent around the superclass call.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode ,getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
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
