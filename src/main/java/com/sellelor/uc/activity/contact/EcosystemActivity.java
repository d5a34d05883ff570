/*
 * Shows one level of an organization's ecosystem as a list of departments and contacts, paging the
 * data in from ContacterMgr.getEcosystemList on a shared thread pool. findView loads page 1
 * through GetEcologylistTask, and each pull-up loads the next page. showEcosystemList merges the
 * results into the shared organizations list, and OrganizationListAdapter reads that list
 * directly. Tapping a department opens another instance of this activity for that department, and
 * tapping a contact opens its card. requestPage tracks the next page to fetch, and instance and
 * adapter are nulled in onDestroy so late task results are dropped.
 */
package com.sellelor.uc.activity.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshBase;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.search.SearchFromEcosystem;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Department;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;
import java.util.Map;

/**
 * 展示生态圈列表（可逐级进入下级部门）
 */
@NBSInstrumented
public class EcosystemActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, View.OnTouchListener, GestureDetector.OnGestureListener {

    static final String TAG = EcosystemActivity.class.getSimpleName();

    /**
     * Event codes passed to GetEcologylistTask: TYPE_INIT marks the first load from findView and
     * TYPE_UPLOAD marks a pull-up load; onPostExecute advances requestPage differently for each.
     */
    public static final int TYPE_INIT = 1;

    public static final int TYPE_UPLOAD = 2;

    public NBSTraceUnit _nbs_trace;

    /**
     * Next page number to request; it starts at 1 and is only changed in onPostExecute after a
     * load finishes.
     */
    int requestPage = 1;

    ListView organizationLV;

    private PullToRefreshListView pullToRefreshLV;

    /** 标题栏 */
    ImageView backBtn;
    TextView titleTv;

    /** 加载栏 */
    RelativeLayout loadingLayout;
    ImageView loadingIV;

    /** 搜索栏 */
    LinearLayout searchBar;
    EditText searchTV;
    OrganizationListAdapter adapter;
    /**
     * Rows shared with OrganizationListAdapter, which reads it directly. It is null until the
     * first successful response with a child list, and later pages are appended to it.
     */
    List<Object> organizations;
    /**
     * Organization being shown, read from the intent; it falls back to 0 when the extra is absent.
     */
    int orgID;
    String orgName;
    /**
     * Set in onCreate and cleared in onDestroy; GetEcologylistTask checks it to tell whether the
     * activity is still alive.
     */
    Context instance;
    /**
     * Department info from the most recent successful response, used only to build the title.
     */
    Department curDep;
    boolean isFirstPage;// 是否为生态圈首页，是则标题显示总人数，否则显示当前所看部门的名字。
    AnimationDrawable anim;
    private LinearLayout hiddenBar;  //搜索框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addressbook_ecosystem);
        instance = this;

        // findView must run before the refresh listener is set because it assigns pullToRefreshLV;
        // it also starts the first load.
        findView();
        pullToRefreshLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            // Left empty because the list mode is only ever DISABLED or PULL_UP_TO_REFRESH, so a
            // pull-down refresh is not triggered.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                LogUtil.d(TAG, "PullUpToRefresh is doing");
                // Labels the pull-up header with the current date and time in abbreviated form.
                String label = DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Requests the page held in requestPage; onPostExecute moves it forward only if
                // the load succeeds.
                new GetEcologylistTask(orgID, requestPage, TYPE_UPLOAD).executeOnExecutor(
                        ThreadPool.COMMON_THREAD_POOL, new Integer[0]);
            }
        });
        NBSAppInstrumentation.activityCreateEndIns();
    }
    
    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        // Restores the search bar that the search field's touch handler hid before opening the
        // search screen.
        hiddenBar.setVisibility(View.VISIBLE);
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }
    
    private void findView() {
    	titleTv = (TextView) this.findViewById(R.id.common_title_tv);
		// Caps the title at 200dp, converted to pixels for this device.
		titleTv.setMaxWidth((int) DeviceUtil.convertDipToPx(200));
    	
    	backBtn = (ImageView) findViewById(R.id.common_back_btn);
    	backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
        
        // The search bar is inflated on its own and becomes the list header, so it scrolls with
        // the rows.
        searchBar = (LinearLayout) LayoutInflater.from(instance).inflate(R.layout.common_search_bar, null);
        hiddenBar = (LinearLayout)searchBar.findViewById(R.id.hidden_bar);
        searchTV = (EditText) searchBar.findViewById(R.id.common_search_btn);

        loadingLayout = (RelativeLayout) this.findViewById(R.id.common_loading_area);
        loadingIV = (ImageView) loadingLayout.findViewById(R.id.common_progress_bar);
        anim = (AnimationDrawable) loadingIV.getBackground();
        // Any touch ending in ACTION_UP hides the bar and opens the search screen instead of
        // editing this field.
        searchTV.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	if(event.getAction() == MotionEvent.ACTION_UP){
            		hiddenBar.setVisibility(View.GONE);
                    IntentUtil.showSearchUI(instance, new SearchFromEcosystem());
            	}
                // Consuming every event keeps the EditText from taking focus or opening the
                // keyboard here.
                return true;
            }
        });    
        pullToRefreshLV = (PullToRefreshListView) findViewById(R.id.addressbook_ecosystem_list_view);
        organizationLV = pullToRefreshLV.getRefreshableView();
        // The header is added before setAdapter, which older platform versions require. Because of
        // it, ListView positions are offset by one from the adapter's rows.
        organizationLV.addHeaderView(searchBar);

        organizationLV.setOnItemClickListener(this);

        orgID = getIntent().getIntExtra("extra_organization_id", 0);
        orgName = getIntent().getStringExtra("extra_organization_name");
        adapter = new OrganizationListAdapter(this, R.layout.addressbook_contacter_pure_item);
        organizationLV.setAdapter(adapter);
        // Only the entry screen passes true; department pages opened from onItemClick leave it
        // out, so they get false.
        isFirstPage = getIntent().getBooleanExtra("is_first_page",
                false);
        // The entry page is loaded once with no paging. Department pages allow pull-up to fetch
        // more.
        pullToRefreshLV.setMode(isFirstPage ? PullToRefreshBase.Mode.DISABLED
                : PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        // Initial load of page 1 (requestPage is still 1 here), tagged TYPE_INIT.
        new GetEcologylistTask(orgID, requestPage, TYPE_INIT).executeOnExecutor(
                ThreadPool.COMMON_THREAD_POOL, new Integer[0]);
    }
    
    private void notifyAdapterToRefresh() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // The header-wrapping adapter reports -1 as the id of the search bar header and otherwise
        // the wrapped adapter's id. getItemId returns the row position, so index is the position
        // in organizations; for example, ListView position 3 gives id 2.
        int index = (int) id;
        if (index < 0) {
            NBSActionInstrumentation.onItemClickExit();
            return;
        }
        Intent intent;
        if (organizations.get(index) instanceof Department) {
            Department dept = (Department) organizations.get(index);
            // The department's id and name become the new screen's intent extras. is_first_page is
            // not passed, so the child screen titles itself with the department name and allows
            // pull-up paging.
            intent = new Intent(this, EcosystemActivity.class);
            intent.putExtra("extra_organization_id", dept.deptID);
            intent.putExtra("extra_organization_name", dept.deptName);
            startActivity(intent);
        } else if (organizations.get(index) instanceof Contacter) {
            intent = new Intent(this, ContacterCardActivity.class);
            Contacter contacter = (Contacter) organizations.get(index);
            intent.putExtra("extra_contacter_id", contacter.userID);
            intent.putExtra("extra_cardversion", contacter.cardVersion);
            // SINGLE_TOP reuses a card screen already at the top of the task instead of stacking a
            // second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        NBSActionInstrumentation.onItemClickExit();
    }
    
    /**
     * 按钮事件处理
     */
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn) {
			// Only the back button is handled; other views that route clicks here are ignored.
			super.onBackPressed();
		}
        NBSActionInstrumentation.onClickEventExit();
    }
    
    private void pullToRefreshComplete() {
        // The refresh header is closed 100 ms later, after the current UI work has run.
        pullToRefreshLV.postDelayed(new Runnable() {

            @Override
            public void run() {
                pullToRefreshLV.onRefreshComplete();
            }
        }, 100);
    }

    /**
     * Expects result.body to be a map holding the current Department under "org_current_info" and
     * the child rows, departments or contacts, under "org_child_list".
     */
    public void showEcosystemList(ReturnMessage result) {
        Map<String, Object> map = (Map<String, Object>) result.body;
        if (null != map) {
            curDep = (Department) map.get("org_current_info");
            List<Object> childList = (List<Object>) map.get("org_child_list");//child staff部分

            // An empty or missing page is taken as the end of the data, so pull-up is switched
            // off.
            if (childList == null || childList.size() == 0) {
                pullToRefreshLV.setMode(PullToRefreshBase.Mode.DISABLED);
            }
            
            // The first page's list becomes organizations itself, and later pages are appended to
            // it. If childList is null on the first load, organizations stays null and the adapter
            // shows no rows.
            if (organizations == null) {
                organizations = childList;
            } else if (childList != null) {
                organizations.addAll(childList);
            }
            // The entry page puts the total head count into the contact_eco_count format string.
            // Other pages show the department name, keeping the previous title if the name is
            // empty.
            if (isFirstPage) {
                if (curDep != null) {
                    titleTv.setText(String.format(getString(R.string.contact_eco_count), curDep.totalNum));
                }
            } else {
                if (curDep != null && !TextUtils.isEmpty(curDep.deptName)) {
                    titleTv.setText(curDep.deptName);
                }
            }
            notifyAdapterToRefresh();
        } else {
            // A successful response with no body only shows a no-data toast and leaves the list
            // unchanged.
            PromptUtil.showToastMessage(getString(R.string.contact_eco_nodata), instance, false);
        }
    }

    /**
     * Loads one page for one organization off the UI thread. event selects how requestPage is
     * advanced once the result is back.
     */
    class GetEcologylistTask extends AsyncTask<Integer, Integer, ReturnMessage> {
        int page;

        int event;

        int orgId;

        public GetEcologylistTask(int orgId, int page, int what) {
            this.orgId = orgId;
            this.page = page;
            this.event = what;
        }

        @Override
        protected ReturnMessage doInBackground(Integer... params) {
            return ContacterMgr.getInstance().getEcosystemList(orgId, page);
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            // instance and adapter are nulled in onDestroy, so a result arriving after the
            // activity is gone is only logged.
            if (instance != null && adapter != null) {
                pullToRefreshComplete();
                switch (event) {
                    // Pull-up: on success the next page is queued, for example 2 becomes 3. On
                    // failure requestPage is set back to the page just tried, so the next pull
                    // retries it.
                    case TYPE_UPLOAD:
                        handleResult(result);
                        if (result.isSuccessFul()) {
                            requestPage++;
                        } else {
                            requestPage = page;
                        }
                        break;
                    case TYPE_INIT:
                        handleResult(result);
                        // Initial load: a department page that succeeds moves from 1 to 2 so the
                        // first pull-up fetches page 2. The entry page, which cannot page, and
                        // failed loads stay on page 1.
                        if (result.isSuccessFul() && !isFirstPage) {
                            requestPage++;
                        } else {
                            requestPage = page;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                LogUtil.e(TAG, "This Acitvity has been destroyed ~ ");
            }
        }

        private void handleResult(ReturnMessage result) {
            // errorCode 0 shows the data. 170, which the code marks as a lost network connection,
            // gets the network error prompt. Any other code gets the timeout prompt with -1. Both
            // error paths first restore a fallback title.
            switch (result.errorCode) {
                case 0:
                    loadingLayout.setVisibility(View.GONE);
                    anim.stop();
                    showEcosystemList(result);
                    break;
                case 170:       //网络断开
                    refreshTitle();
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.common_network_error_msg), 170, null);                    
                    break;
                default:
                    refreshTitle();
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.login_network_timeout_msg), -1, null);
                    break;
            }
        }
        
        /**
         * Fallback title when no data arrived: the fixed ecosystem title on the entry page,
         * otherwise the name passed in the intent if it is not empty.
         */
        private void refreshTitle() {
            loadingLayout.setVisibility(View.GONE);
            if (isFirstPage) {
                titleTv.setText(R.string.contact_ecosystem_title);
            } else {
                if (!TextUtils.isEmpty(orgName)) {
                    titleTv.setText(orgName);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background fetch, starting the loading animation
            // that handleResult stops on success.
            anim.start();
            super.onPreExecute();
        }

    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        super.onDestroy();
        // Nulling adapter and instance here is what makes pending tasks skip their UI updates.
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
        instance = null;
    }

    /**
     * Takes its rows from the activity's organizations field instead of the ArrayAdapter's own
     * storage, so notifyDataSetChanged after changing that list is enough to refresh it.
     */
    public class OrganizationListAdapter extends ArrayAdapter<Object> {
        private static final int TAG_DEPT = 0;

        private static final int TAG_STAFF = 1;
        private static final int MAX_TYPE_COUNT = 2;

        private Context mContext;

        public OrganizationListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mContext = context;
        }
        
        @Override
        public int getCount() {
            // Zero while nothing has loaded, so the list shows only the search header.
            return organizations != null ? organizations.size() : 0;
        }
        
        /**
         * Departments map to TAG_DEPT and everything else to TAG_STAFF. Because there are two view
         * types, ListView only hands back a recycled view of the same type, so the holder fetched
         * in getView always matches.
         */
        @Override
        public int getItemViewType(int position) {
            return organizations != null && organizations.get(position) instanceof Department ? TAG_DEPT
                    : TAG_STAFF;
        }

        @Override
        public int getViewTypeCount() {
            return MAX_TYPE_COUNT;
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask each row whether it is enabled instead of
            // assuming all are.
            return false;
        }

        @Override
        public Object getItem(int position) {
            // Both the item and its id are just the position. onItemClick depends on the id being
            // the index into organizations.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no view to recycle; its holder is stored
            // under a type-specific tag key so the binding below can find it.
            if (convertView == null) {
                DeptViewHolder deptHolder;
                StaffViewHolder staffHolder;
                switch (getItemViewType(position)) {
                    case TAG_DEPT:
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.addressbook_organization_dept_item, null);
                        deptHolder = new DeptViewHolder();
                        deptHolder.nameTV = (TextView) convertView.findViewById(R.id.addressbook_org_dept_item_name_tv);
                        deptHolder.staffnoTV = (TextView) convertView.findViewById(R.id.addressbook_org_dept_item_staffno_tv);
                        convertView.setTag(R.id.tag_org_dept, deptHolder);
                        break;
                    case TAG_STAFF:
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.addressbook_org_item, null);
                        staffHolder = new StaffViewHolder();
                        staffHolder.portraitIV = (ImageView) convertView.findViewById(R.id.common_portrait_iv);
                        staffHolder.deptTV = (TextView) convertView.findViewById(R.id.contact_add_item_dep_tv);
                        staffHolder.statusIV = (ImageView) convertView.findViewById(R.id.common_userstate_iv);
                        staffHolder.nameTV = (TextView) convertView.findViewById(R.id.contact_add_item_name_tv);
                        staffHolder.postTV = (TextView) convertView.findViewById(R.id.contact_add_item_post_tv);
                        staffHolder.statusIV.setVisibility(View.VISIBLE);
                        convertView.setTag(R.id.tag_org_staff, staffHolder);
                        break;
                }
            }
            // Binding runs for both new and recycled views. Department rows set only the name;
            // contact rows set avatar, name, position and department.
            switch (getItemViewType(position)) {
                case TAG_DEPT:
                    Department dept = (Department) organizations.get(position);
                    DeptViewHolder deptHolder = (DeptViewHolder) convertView.getTag(R.id.tag_org_dept);
                    deptHolder.nameTV.setText(dept.deptName);
                    break;
                case TAG_STAFF:
                    Contacter contacter = (Contacter) organizations.get(position);
                    StaffViewHolder staffHolder = (StaffViewHolder) convertView.getTag(R.id.tag_org_staff);
                    // The avatar is loaded from the contact's avatarUrl into the portrait view.
                    AvatarUtil.setContacterAvatar(staffHolder.portraitIV, null, contacter.avatarUrl);
                    staffHolder.nameTV.setText(contacter.realName);
                    staffHolder.postTV.setText(contacter.position);
                    staffHolder.deptTV.setVisibility(View.VISIBLE);
                    staffHolder.deptTV.setText(contacter.deptName);
                    break;
                default:
                    break;
            }
            return convertView;
        }
    }

    /**
     * Cached child views of a contact row, stored on the row under R.id.tag_org_staff.
     */
    public static class StaffViewHolder {
        public ImageView off;

        public ImageView portraitIV;

        public TextView deptTV;

        public TextView nameTV;

        public ImageView statusIV;

        public TextView postTV;
    }

    /**
     * Cached child views of a department row, stored under R.id.tag_org_dept.
     */
    public static class DeptViewHolder {
        public TextView nameTV;

        public TextView staffnoTV;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Key presses are reported to the tracing agent and then handled as usual.
    	NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onRestart() {
        // The restart callback is wrapped with begin and end tracing calls around the normal
        // handling.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }
    
    @Override
    protected void onStop() {
        // The tracing agent is told the activity stopped before the platform handling runs.
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
