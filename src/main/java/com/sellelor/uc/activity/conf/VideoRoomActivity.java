/*
 * Shows one organization level as a list of child departments followed by that department's video
 * rooms, with a breadcrumb bar of the path of departments above the list. On creation it reads the
 * intent extras, builds the views and starts DataLoadTask. That task publishes locally queried
 * child departments and department info as progress, then returns a server org list as its final
 * result, and both go through handleResult. handleResult sets curOrg, appends it to the shared
 * breadcrumb list, builds the bar once and starts GetVideoRoomTask when the department changes.
 * Picking a department opens another instance of this activity carrying the path, and picking a
 * breadcrumb finishes stacked instances back to that level.
 */
package com.sellelor.uc.activity.conf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import com.sellelor.uc.activity.select.SelectFromWhere;
import com.sellelor.uc.adapter.ChooseDeptAdapter;
import com.sellelor.uc.adapter.OrganizationListAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.conf.VideoRoom;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The gesture and touch callbacks do nothing and return false, so they never consume an event. The
 * activity handles back-button clicks, list item clicks and the adapter's info clicks itself.
 */
@NBSInstrumented
public class VideoRoomActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        View.OnTouchListener, GestureDetector.OnGestureListener, OrganizationListAdapter.onItemViewClickListener {
    private static final String TAG = VideoRoomActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;
    RelativeLayout parentView;
    TextView titleTV;
    ImageView backBtn;
    /**
     * Rooms from the last successful GetVideoRoomTask. handleResult appends them to each newly
     * delivered child list, so rooms that are already loaded stay visible when a later result
     * replaces the list.
     */
    List<VideoRoom> videoRoom;
    ChooseDeptAdapter deptAdapter;
    OrganizationListAdapter adapter;
    /**
     * When true, DataLoadTask runs its local query on the first child of department 0 instead of
     * orgID.
     */
    boolean isFirstPage;
    /**
     * From extra_organization_id, defaulting to 0. It is the DataLoadTask parameter and is also
     * handed to ChooseDeptAdapter.
     */
    int orgID;
    /**
     * Set only in handleResult. The breadcrumb listeners that read it are created only after it is
     * non-null, but islocateCurrentDept dereferences it without a check.
     */
    Department curOrg;
    ListView organizationLV;
    /**
     * Set when a DataLoadTask starts and cleared only on cancel, not on completion.
     */
    DataLoadTask curLoadTask;
    LinearLayout searchBar;
    private LinearLayout hiddenBar;
    EditText searchTV;
    /**
     * Breadcrumb path, root first. Each child instance receives it and extends it, and
     * resetDataSource trims it. It is null when the extra is absent, and then no bar is built.
     */
    private List<Department> navigationDeptEntity;
    private HorizontalScrollView slidePickerBar;
    private LinearLayout slideLayoutContainer;

    SelectFromWhere paramFrom;
    /**
     * Department whose rooms were last requested. It starts at 0, so a request is made for the
     * first non-zero curOrg and again whenever curOrg changes.
     */
    private int qureyOrgId;

    private int shareUserId;
    /**
     * Time in milliseconds of the last accepted list tap, used by the 800 ms debounce in
     * onItemClick.
     */
    private long previousClickTime;

    /**
     * Makes the bar build run at most once per instance, even though handleResult can run twice:
     * once for progress and once for the final result.
     */
    private boolean isSuccessInit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_room);
        processExtraData();
        findView();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void processExtraData() {
        // Missing int extras become 0, a missing boolean becomes false, and missing Serializable
        // extras become null.
        paramFrom = (SelectFromWhere) getIntent().getSerializableExtra("extra_select_from");
        orgID = getIntent().getIntExtra("extra_organization_id", 0);
        isFirstPage = getIntent().getBooleanExtra("is_first_page", false);
        shareUserId = getIntent().getIntExtra("extra_share_id", 0);
        navigationDeptEntity = (List<Department>) getIntent().getSerializableExtra("extra_navigation_entity");
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        // Each resume makes the hidden part of the search bar visible again, and onItemClick
        // ignores taps while it is GONE.
        hiddenBar.setVisibility(View.VISIBLE);
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    private void findView() {
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        // Caps the title at 200 dp, converted to pixels for the device density.
        titleTV.setMaxWidth((int) DeviceUtil.convertDipToPx(200));
        titleTV.setText(getString(R.string.videoroom_title));

        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        organizationLV = (ListView) findViewById(R.id.addressbook_organization_list_view);

        // Inflated without a parent. Only the visibility of its hidden_bar child is used, by
        // onResume and onItemClick.
        searchBar = (LinearLayout) getLayoutInflater().inflate(R.layout.common_search_bar, null);
        hiddenBar = (LinearLayout) searchBar.findViewById(R.id.hidden_bar);
        searchTV = (EditText) searchBar.findViewById(R.id.common_search_btn);

        parentView = (RelativeLayout) getLayoutInflater().inflate(R.layout.addressbook_org_guide_scroll_view, null);
        slidePickerBar = (HorizontalScrollView) parentView.findViewById(R.id.slide_pick_bar);
        slideLayoutContainer = (LinearLayout) parentView.findViewById(R.id.horizontal_slip_container);

        backBtn.setOnClickListener(this);
        organizationLV.setOnItemClickListener(this);
        // The breadcrumb bar is a list header. For that header row the list reports id -1, which
        // onItemClick skips. The bar stays GONE until initLayoutContainer fills it.
        organizationLV.addHeaderView(parentView);
        parentView.setVisibility(View.GONE);
    }

    /**
     * 初始化导航layout 容器
     */
    private void initLayoutContainer() {
        if (isSuccessInit) {
            LogUtil.i(TAG, "initLayoutContainer->navigation bar already inited");
            return;
        }

        LogUtil.i(TAG, "init layout container");
        // Clears the container before the items are added at indexes 0 to count-1.
        slideLayoutContainer.removeAllViews();

        if (navigationDeptEntity == null) {
            LogUtil.w(TAG, "initLayoutContainer->invalid navigationDeptEntity null");
            return;
        }

        final int count = navigationDeptEntity.size();
        LogUtil.i(TAG, "initLayoutContainer->size of navigationDeptEntity: %d", count);
        // Adds one item per path entry, in path order, each with click and long-click handlers
        // bound to its own department.
        for (int i = 0; i < count; ++i) {
            final Department dept = navigationDeptEntity.get(i);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;

            RelativeLayout item = (RelativeLayout) LayoutInflater.from(this).inflate(
                    R.layout.addressbook_org_guide_item, null);
            ImageView arrowImg = (ImageView) item.findViewById(R.id.iv_dept_arrow);
            TextView nameText = (TextView) item.findViewById(R.id.tv_dept_name);
            nameText.setText(dept.deptName);
            nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // Tapping the department that is already shown does nothing.
                    if (islocateCurrentDept(dept.deptID)) {
                        LogUtil.i(TAG, "onClick->click current department, nothing to do, depId = %d", dept.deptID);
                        NBSActionInstrumentation.onClickEventExit();
                        return;
                    }

                    int size = navigationDeptEntity.size();
                    if (dept.deptID == -1) {
                        //点击全部联系人按钮，关闭该界面的所有子界面
                        finishOrgActivity(VideoRoomActivity.this, size - 1);
                    } else {
                        // Keeps entries 0 to eIndex and finishes the instances above that level.
                        // Example: with 4 entries, tapping index 1 finishes 4-1-1 = 2 instances
                        // from the top, leaving the one that shows entry 1. The root case finishes
                        // size-1 instances, leaving the first.
                        int eIndex = navigationDeptEntity.indexOf(dept);
                        resetDataSource(eIndex);
                        finishOrgActivity(VideoRoomActivity.this, size - 1 - eIndex);
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            nameText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    NBSActionInstrumentation.onLongClickEventEnter(v, this);
                    if (islocateCurrentDept(dept.deptID)) {
                        LogUtil.i(TAG, "onLongClick->click current department, nothing to do, depId = %d", dept.deptID);
                        NBSActionInstrumentation.onLongClickEventExit();
                        return false;
                    }

                    // The -1 root gets no menu, but its long click is still consumed.
                    if (dept.deptID != -1) {
                        showChooseMenu(dept);
                    }
                    NBSActionInstrumentation.onLongClickEventExit();
                    return true;
                }
            });
            // The current department's entry gets the highlight color and no trailing arrow.
            if (islocateCurrentDept(dept.deptID)) {
                nameText.setTextColor(getResources().getColor(R.color.btn_dept_guide_current_text));
                arrowImg.setVisibility(View.GONE);
            }
            slideLayoutContainer.addView(item, i, params);
        }

        parentView.setVisibility(View.VISIBLE);

        // With more than three entries the bar can overflow. The scroll is posted to the
        // application handler so it runs after layout. Scrolling to the screen width moves toward
        // the end, where the current department sits, and the scroll view clamps the offset to its
        // content.
        if (count > 3) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    int screenWidth = DeviceUtil.getScreenWidth(VideoRoomActivity.this);
                    slidePickerBar.smoothScrollTo(screenWidth, 0);
                }
            };
            MyApplication.getInstance().getHandler().post(runnable);
        }

        isSuccessInit = true;
    }

    /**
     * 根据切换的部门，重切数据源
     */
    protected void resetDataSource(int endIndex) {
        // Removes every entry after endIndex, keeping 0 to endIndex. Iterator.remove lets the list
        // shrink while it is walked. indexOf returns the first equal entry, so this relies on
        // entries being distinct under equals. Example: 5 entries with endIndex 2 leaves 3. An
        // endIndex of -1, from a failed indexOf, empties the list.
        if (navigationDeptEntity != null) {
            Iterator<Department> iterator = navigationDeptEntity.iterator();
            while (iterator.hasNext()) {
                Department dept = iterator.next();
                int curIndex = navigationDeptEntity.indexOf(dept);
                if (curIndex > endIndex) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 关闭
     *
     * @param finishCount 关闭数量
     */
    public void finishOrgActivity(Context context, int finishCount) {
        // Walks the application's activity list from the newest entry, finishing at most
        // finishCount activities. It continues only while they have the same class as context and
        // stops at the first other class. With size 6 and finishCount 2, indexes 5 and 4 are
        // checked. A count of 0 or less finishes nothing.
        List<Activity> activities = MyApplication.getInstance().getActivityList();
        int size = activities.size();
        for (int i = size - 1; i > size - 1 - finishCount; --i) {
            Activity activity = activities.get(i);
            String activityName = activity.getClass().getName();
            String curName = context.getClass().getName();
            if (activityName.equals(curName)) {
                activity.finish();
            } else {
                break;
            }
        }
    }

    private boolean islocateCurrentDept(int depId) {
        // Compares ids only.
        return depId == curOrg.deptID;
    }

    private void initData() {
        adapter = new OrganizationListAdapter(this, R.layout.addressbook_contacter_pure_item, false, null,
                shareUserId, false, paramFrom);
        adapter.setItemViewClickListener(this);
        organizationLV.setAdapter(adapter);
        // orgID is the only task parameter. The task reads isFirstPage from the activity.
        new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, orgID);
    }


    private void notifyAdapterToRefresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Returning false leaves the event unconsumed.
     */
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
        // Taps are ignored while the search bar's hidden part is GONE.
        if (hiddenBar.getVisibility() == View.GONE) {
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        //防止快速点击时出错
        long curTime = System.currentTimeMillis();
        // A tap within 800 ms of the last accepted tap is dropped without updating the timestamp.
        // Example: taps at 0, 500 and 900 ms accept 0 and 900.
        if ((curTime - previousClickTime) < 800) {
            NBSActionInstrumentation.onItemClickExit();
            return;
        } else {
            previousClickTime = curTime;
        }

        // The row id is used as the index into the adapter data, and the header's -1 id is
        // skipped.
        int realPosition = (int) id;
        if (realPosition < 0) {
            NBSActionInstrumentation.onItemClickExit();
            return;
        }
        Object obj = adapter.getData().get(realPosition);
        // A department row opens a child instance. A room row opens the detail screen with the
        // room as a Serializable extra. Any other object does nothing.
        if (obj instanceof Department) {
            Department dept = (Department) obj;
            showNextDepartment(dept);
        } else if (obj instanceof VideoRoom) {
            Intent intent = new Intent(this, VideoRoomDetailActivity.class);
            intent.putExtra("extra_data", (Serializable) obj);
            startActivity(intent);
        }
        NBSActionInstrumentation.onItemClickExit();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int viewId = v.getId();
        if (viewId == R.id.common_back_btn) {
            onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onBackPressed() {
        // When this activity is hosted inside a parent activity, back is handed to the parent.
        if (getParent() != null) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Can deliver two results: local data through publishProgress from query, then the server list
     * through onPostExecute. Both reach handleResult, so local data can appear first and then be
     * replaced.
     */
    class DataLoadTask extends AsyncTask<Integer, ReturnMessage, ReturnMessage> {
        @Override
        protected ReturnMessage doInBackground(Integer... params) {
            if (isFirstPage) {
                // On the first page the local query uses the first child of department 0. Nothing
                // is published if that lookup fails or returns an empty list.
                ReturnMessage rm = AppFactory.getContacterDAO().querySonDepartmentList(0);
                if (rm.isSuccessFul()) {
                    List<Department> deplist = (List<Department>) rm.body;
                    if (!deplist.isEmpty()) {
                        int depId = deplist.get(0).deptID;
                        query(depId);
                    }
                }
            } else {
                query(params[0]);
            }

            // The server request always uses params[0], including on the first page.
            return ContacterMgr.getInstance().getOrgListFromServer(params[0], false);
        }

        /**
         * Both local lookups must succeed. Their bodies go into a map under the keys handleResult
         * reads, with errorCode 0, and the map is sent to the UI thread.
         */
        private void query(int depId) {
            ReturnMessage rm1 = AppFactory.getContacterDAO().querySonDepartmentList(depId);
            ReturnMessage rm2 = AppFactory.getContacterDAO().queryDepartmentInfo(depId);
            if (rm1.isSuccessFul() && rm2.isSuccessFul()) {
                ReturnMessage rm = new ReturnMessage();
                rm.errorCode = 0;
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("org_current_info", rm2.body);
                data.put("org_child_list", rm1.body);
                rm.body = data;
                publishProgress(rm);
            } else {
                LogUtil.w(TAG, "doInBackground-> query fail :" + rm1.toString() + rm2.toString());
            }
        }

        @Override
        protected void onProgressUpdate(ReturnMessage... values) {
            super.onProgressUpdate(values);
            // The null check protects the map cast and lookups in handleResult.
            if (values[0].body != null) {
                handleResult(values[0]);
            } else {
                LogUtil.w(TAG, "onProgressUpdate-> the return values is null");
            }
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            // Only code 0 updates the list and refreshes the adapter. Codes 170 and -1 show their
            // own toasts, and every other code shows the timeout toast.
            switch (result.errorCode) {
                case 0:
                    handleResult(result);
                    notifyAdapterToRefresh();
                    break;
                case 170:
                    PromptUtil.showToastMessage(getString(R.string.common_network_error_msg),
                            VideoRoomActivity.this, false);
                    break;
                case -1:
                    PromptUtil.showToastMessage(
                            getString(R.string.choose_dept_staff_num_less_than_0),
                            VideoRoomActivity.this, false);
                    break;
                default:
                    PromptUtil.showToastMessage(getString(R.string.login_network_timeout_msg),
                            VideoRoomActivity.this, false);
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            curLoadTask = this;
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            curLoadTask = null;
            super.onCancelled();
        }
    }

    /**
     * Fetches the rooms for one department id. On success it stores them in videoRoom and appends
     * them after the rows already in the adapter.
     */
    class GetVideoRoomTask extends AsyncTask<Integer, Void, ReturnMessage> {
        @Override
        protected ReturnMessage doInBackground(Integer... params) {
            LogUtil.i(TAG, "get room list, orgId :" + params[0]);
            return UCConfClient.getInstance().requestRoomList(params[0]);
        }

        @Override
        protected void onPostExecute(ReturnMessage returnMessage) {
            if (returnMessage.isSuccessFul()) {
                videoRoom = (List<VideoRoom>) returnMessage.body;
                adapter.getData().addAll(videoRoom);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void handleResult(ReturnMessage rm) {
        // Expects a map with the org_current_info and org_child_list keys, as built by query. The
        // child list itself is extended with videoRoom before it becomes the adapter data.
        Map<String, Object> data = (Map<String, Object>) rm.body;
        curOrg = (Department) data.get("org_current_info");
        List<Object> list = (List<Object>) data.get("org_child_list");
        if (adapter != null) {
            if (videoRoom != null) {
                list.addAll(videoRoom);
            }
            adapter.setData(list);
        }
        if (curOrg != null) {
            // Adds the current department to the end of the path only once, and contains relies on
            // equals.
            if (navigationDeptEntity != null && !navigationDeptEntity.contains(curOrg)) {
                navigationDeptEntity.add(curOrg);
            }
            initLayoutContainer();

            // A room request starts only when the department differs from the last one requested,
            // so the second handleResult call for the same department does not fetch again.
            if (qureyOrgId != curOrg.deptID) {
                qureyOrgId = curOrg.deptID;
                new GetVideoRoomTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, qureyOrgId);
            }
        } else {
            LogUtil.i(TAG, "handleResult->invalid curOrg: %s", curOrg);
        }
    }

    /**
     * Lists deps, the children of dept, in a dialog. Choosing one trims the path to end at dept,
     * finishes the instances above dept's level, then opens an instance for the chosen child.
     * Example: with a 4-entry path and dept at index 1, 2 instances are finished. Returns null
     * when context is null.
     */
    public Dialog showChooseDeptMenuDialog(Context context, final Department dept, final List<Department> deps) {
        if (context == null) {
            LogUtil.e(TAG, "showChooseDeptMenuDialog-> execute error, param of context is null!");
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialogViewStyle);
        final AlertDialog dialog = builder.create();
        // The dialog is shown before its window is changed. A dim amount of 0.4 shades what lies
        // behind it.
        dialog.show();

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.4f;
        dialog.getWindow().setAttributes(lp);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.common_choose_dept_dialog, null);
        ListView listView = (ListView) container.findViewById(R.id.choose_dept_listview);
        deptAdapter = new ChooseDeptAdapter(context, R.layout.addressbook_org_dept_pop_item, deps, orgID);
        listView.setAdapter(deptAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                dialog.dismiss();
                int index = navigationDeptEntity.indexOf(dept);
                int sIndex = navigationDeptEntity.size();
                resetDataSource(index);
                finishOrgActivity(VideoRoomActivity.this, sIndex - 1 - index);

                Department dept = deptAdapter.getItem(position);
                showNextDepartment(dept);
                NBSActionInstrumentation.onItemClickExit();
            }
        });

        int screenWidth = DeviceUtil.getScreenWidth(this);
        int size = deps.size();

        int height;
        // Height is 60 dp per row for up to five rows and 300 dp beyond that. Example: 3 children
        // give 180 dp and 8 give 300 dp. Width is 80% of the screen width in pixels.
        if (size <= 5) {
            height = size * 60;
        } else {
            height = 300;
        }
        dialog.getWindow().setLayout((int) (screenWidth * 0.8), (int) DeviceUtil.convertDipToPx(height));
        dialog.setContentView(container);
        dialog.setCancelable(true);
        return dialog;
    }

    private void showNextDepartment(Department dept) {
        // Passes on paramFrom, shareUserId and the current path, so the child instance extends the
        // same breadcrumb. is_first_page is not set, so the child reads false.
        Intent intent = new Intent(this, VideoRoomActivity.class);
        intent.putExtra("extra_organization_id", dept.deptID);
        intent.putExtra("extra_select_from", paramFrom);
        intent.putExtra("extra_share_id", shareUserId);
        intent.putExtra("extra_navigation_entity", (Serializable) navigationDeptEntity);
        startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    private void showChooseMenu(final Department dept) {
        // Loads dept's child departments off the UI thread and shows the menu only if that lookup
        // succeeds.
        new AsyncTask<Integer, Void, ReturnMessage>() {

            @Override
            protected ReturnMessage doInBackground(Integer... params) {
                return AppFactory.getContacterDAO().querySonDepartmentList(params[0]);
            }

            @Override
            protected void onPostExecute(ReturnMessage result) {
                if (result.isSuccessFul()) {
                    showChooseDeptMenuDialog(VideoRoomActivity.this, dept, (List<Department>) result.body);
                } else {
                    LogUtil.w(TAG, "onPostExecute->can't found son department of current long clicked org, orgid = %d",
                            dept.deptID);
                }
                super.onPostExecute(result);
            }

        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, dept.deptID);
    }

    @Override
    public void onInfoClick(int position) {
        // Casts without a check, so info clicks must come only from department rows.
        Department dept = (Department) adapter.getData().get(position);
        showNextDepartment(dept);
    }

    @Override
    public void onCheckboxClick(int position, View v) {

    }

    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        return true;
    }

    @Override
    protected void setStatusBarBg(Activity activity) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Records the key press for tracing before the default handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onStart() {
        // Tracing hooks bracket the lifecycle call.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }


}
