/*
 * Lets the user walk a department tree and tick departments into the shared selected list. Child
 * lists are cached in a static, soft-referenced map keyed by parent department, and the root
 * department is static too, so later instances reuse them while memory allows. Tapping a row shows
 * its children from the map or starts DataLoadTask, which publishes locally stored children and
 * then asks the server for fresh ones. Both results go through setDepartment, which updates the
 * list, the cache and a breadcrumb path. Tapping a crumb trims the path back to it, and
 * long-pressing one offers its cached children in a dialog.
 */
package com.sellelor.uc.activity.select;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.adapter.ChooseDeptAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.rest.contacter.UCContacterClient;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@NBSInstrumented
public class DepartmentTagFragment extends BaseTagFragment implements OnItemClickListener
{
    // Debugging
    private final String TAG = "DepartmentTagFragment";

    /**
     * Set by the first root load and shared by all instances, so initData can skip the root query
     * when the root's children are still cached.
     */
    private static Department rootDepartment;
    /**
     * The soft reference lets the system drop the whole child-list cache under memory pressure;
     * initData then starts a new map.
     */
    private static SoftReference<Map<Department, List<Department>>> cache;

    public NBSTraceUnit _nbs_trace;

    private TagAdapter adapter;
    private HorizontalScrollView slidePickerBar;
    private LinearLayout slideLayoutContainer;
    private ImageView ivHome;
    private Department curOrg;
    /**
     * Strong reference for this instance's lifetime, so the shared cache cannot be cleared while
     * the fragment is using it.
     */
    private Map<Department, List<Department>> map;
    private int screenWidth; // 屏幕宽度，单位px
    /**
     * Stays false until the first row tap, so the initial root list is shown without a breadcrumb
     * bar.
     */
    private boolean isInited;
    private ListView listview;
    private ChooseDeptAdapter deptAdapter; // 选择部门弹出listview专用adapter
    /**
     * Path from the root to the current department, one entry per level; index 0 is the root,
     * which the home icon stands for.
     */
    private List<Department> navigationDeptEntity; // 导航栏部门数据源
    /**
     * Passed unchanged to every server request made by DataLoadTask.
     */
    private int filter_type;                // 过滤条件

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.sellelor.uc.activity.select.DepartmentTagFragment");
        View view = inflater.inflate(R.layout.high_level_tag_fragment, container, false);
        slidePickerBar = (HorizontalScrollView) view.findViewById(R.id.slide_pick_bar);
        slideLayoutContainer = (LinearLayout) view.findViewById(R.id.horizontal_slip_container);
        ivHome = (ImageView) view.findViewById(R.id.iv_home);
        listview = (ListView) view.findViewById(R.id.listview);
        // The adapter is created before initData, because initData may call setDepartment
        // synchronously, and setDepartment uses the adapter.
        listview.setAdapter(adapter = new TagAdapter());
        listview.setOnItemClickListener(this);
        // getArguments must not be null; a missing key gives 0.
        filter_type = getArguments().getInt("extra_filter_type");
        initData();
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
                "com.sellelor.uc.activity.select.DepartmentTagFragment");
        return view;
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
                "com.sellelor.uc.activity.select.DepartmentTagFragment");
        super.onResume();
        // Rebinding re-reads each checkbox state from selected.
        adapter.notifyDataSetChanged();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.sellelor.uc.activity.select.DepartmentTagFragment");
    }

    private void initData() {
        screenWidth = DeviceUtil.getScreenWidth(getActivity());

        navigationDeptEntity = new ArrayList<Department>();
        Map<Department, List<Department>> cached;
        // The referent is kept in a local, so it cannot be cleared between the null check and its
        // use.
        if (cache != null && (cached = cache.get()) != null) {
            map = cached;
        } else {
            map = new HashMap<Department, List<Department>>();
            cache = new SoftReference<Map<Department, List<Department>>>(map);
        }

        // Fast path: when both the root and its children are cached, they are shown at once
        // without a task, and the path starts with the root.
        if (rootDepartment != null) {
            List<Department> data = map.get(rootDepartment);
            if (data != null) {
                setDepartment(rootDepartment, data);
                return;
            }
        }

        // 传入空部门表示加载根部门
        new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Department[1]);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // From now on every setDepartment call rebuilds the breadcrumb bar.
        isInited = true;
        Department department = adapter.getItem(position);
        // Cached children are shown at once. Otherwise a task loads them, and the list keeps
        // showing the old department until a result arrives.
        List<Department> data = map.get(department);
        if (data != null) {
            setDepartment(department, data);
        } else {
            new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, department);
        }
        NBSActionInstrumentation.onItemClickExit();
    }

    @Override
    public void refreshUI() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null or empty list changes nothing and only shows the no-child toast, so a department
     * without children is never entered. Otherwise the list, the cache entry and the path are
     * updated. Example: path [root, A], a tap on B under A gives [root, A, B].
     */
    private void setDepartment(Department org, List<Department> data) {
        if (data != null && !data.isEmpty()) {
            curOrg = org;
            adapter.setOrgList(data);
            adapter.notifyDataSetChanged();

            map.put(curOrg, data);

            // The contains check keeps a department that is already on the path, such as one
            // reached through a crumb, from being added twice.
            if (curOrg != null && !navigationDeptEntity.contains(curOrg)) {
                navigationDeptEntity.add(curOrg);
            }

            if (isInited) {
                initLayoutContainer();
            }
        } else {
            PromptUtil.showToastMessage(getString(R.string.choose_dept_no_child_dept), getActivity(), false);
        }
    }

    /**
     * Rebuilds the whole bar from the path each time. Tapping a crumb returns to it, and
     * long-pressing one opens the chooser. The current crumb is blue with no arrow, and the first
     * crumb is hidden because the home icon stands in for it.
     */
    private void initLayoutContainer() {
        LogUtil.i(TAG, "init layout container");
        slidePickerBar.setVisibility(View.VISIBLE);
        slideLayoutContainer.removeAllViews();

        for (int i = 0, count = navigationDeptEntity.size(); i < count; i++) {
            final Department dept = navigationDeptEntity.get(i);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            RelativeLayout item = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.addressbook_org_guide_item, null);
            ImageView arrowImg = (ImageView) item.findViewById(R.id.iv_dept_arrow);
            TextView nameText = (TextView) item.findViewById(R.id.tv_dept_name);
            nameText.setText(dept.deptName);

            nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    doNameClick(dept);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });

            nameText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    NBSActionInstrumentation.onLongClickEventEnter(v, this);
                    // The current crumb is skipped, and so is a crumb whose deptID is -1.
                    if (DepartmentTagFragment.this.islocateCurrentDept(dept.deptID)) {
                        // 顶级部门/当前单击部门不弹出选择框
                        LogUtil.i(TAG, "onLongClick->click current department, nothing to do, depId = %d", dept.deptID);
                    } else {
                        if (dept.deptID != -1) {
                            DepartmentTagFragment.this.showChooseMenu(dept);
                        }
                    }
                    NBSActionInstrumentation.onLongClickEventExit();
                    return true;
                }
            });

            if (islocateCurrentDept(dept.deptID)) {
                nameText.setTextColor(getResources().getColor(R.color.base_text_color_blue));
                arrowImg.setVisibility(View.GONE);
            }

            // The root crumb is hidden. The home icon's listener is replaced on each rebuild; it
            // returns to the root and hides the bar.
            if (i == 0) {
                item.setVisibility(View.GONE);
                ivHome.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        doNameClick(dept);
                        slidePickerBar.setVisibility(View.GONE);
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
            }
            // Adding at index i keeps the crumb order equal to the path order.
            slideLayoutContainer.addView(item, i, params);
        }

        // Posted, so the scroll runs after the new crumbs are laid out. Using screenWidth as x
        // scrolls toward the end, because HorizontalScrollView clamps to its maximum scroll, which
        // brings the newest crumb into view.
        MyApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                slidePickerBar.smoothScrollTo(screenWidth, 0);
            }
        });
    }

    /**
     * Trims the path back to dept, then shows dept's cached children. If they are not cached, the
     * path is still trimmed but the list is unchanged. Example: path [root, A, B, C], a tap on A
     * gives indexOf 1, which trims the path to [root, A], then shows map.get(A).
     */
    private void doNameClick(Department dept) {
        if (islocateCurrentDept(dept.deptID)) { // 顶级部门/当前单击部门不做处理
            LogUtil.i(TAG, "onClick->click current department, nothing to do, depId = %d", dept.deptID);
        } else {
            if (dept.deptID != -1) {
                int eIndex = navigationDeptEntity.indexOf(dept);
                this.resetDataSource(eIndex);
                List<Department> data = map.get(dept);
                if (data != null) {
                    setDepartment(dept, data);
                }
            }
        }
    }

    /**
     * 移除导航栏中位于指定位置之后的部门
     *
     * @param endIndex
     */
    protected void resetDataSource(int endIndex) {
        // Removes every entry after endIndex, using each entry's current position. Example: [r, A,
        // B, C] with endIndex 1 removes B, leaving [r, A, C]; C is then at index 2 and is removed,
        // leaving [r, A]. An endIndex of -1, as indexOf gives for a department not on the path,
        // empties the path.
        int curIndex;
        if (navigationDeptEntity != null) {
            Iterator<Department> it = navigationDeptEntity.iterator();
            while (it.hasNext()) {
                curIndex = navigationDeptEntity.indexOf(it.next());
                if (curIndex > endIndex) {
                    it.remove();
                }
            }
        }
    }

    // 是否定位当前部门
    private boolean islocateCurrentDept(int depId) {
        // Compares by deptID rather than by Department object; curOrg must already be set.
        return depId == curOrg.deptID;
    }

    // 部门选择弹出框，仅当已有下一级部门数据时，弹出部门列表
    private void showChooseMenu(Department dept) {
        // Only cached children are offered; if none are cached, nothing is loaded and no dialog
        // appears.
        List<Department> data = map.get(dept);
        if (data != null) {
            showChooseDeptMenuDialog(getActivity(), dept, data);
        }
    }

    /**
     * Shows the dialog first and then sets its dim, size and content on the live window. Returns
     * null, with no dialog, when context is null.
     */
    public Dialog showChooseDeptMenuDialog(Context context, Department dept, List<Department> deps) {
        if (context == null) {
            LogUtil.e(TAG, "showChooseDeptMenuDialog-> execute error, param of context is null!");
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialogViewStyle);
        final AlertDialog dialog = builder.create();
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.4f;
        dialog.getWindow().setAttributes(lp);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.common_choose_dept_dialog, null);
        ListView listView = (ListView) container.findViewById(R.id.choose_dept_listview);
        // The entry after the long-pressed crumb is the child currently on the path; the adapter
        // is given its deptID. This needs dept to have a following entry.
        final int index = navigationDeptEntity.indexOf(dept);
        deptAdapter = new ChooseDeptAdapter(context, R.layout.addressbook_org_dept_pop_item, deps, navigationDeptEntity.get(index + 1).deptID);
        listView.setAdapter(deptAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                dialog.dismiss();
                // Goes back to the long-pressed crumb first, as a tap on it does, so the chosen
                // department is appended in place of the old next crumb, and one without children
                // leaves the long-pressed department current.
                doNameClick(navigationDeptEntity.get(index));
                // Read after the trim, from the adapter created for this dialog.
                Department dept = deptAdapter.getItem(position);
                List<Department> data = map.get(dept);
                if (data != null) {
                    setDepartment(dept, data);
                } else {
                    // Uncached children are loaded; on success the chosen department is appended
                    // after the long-pressed crumb.
                    new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, dept);
                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });

        int listsize = deps.size();
        int maxheight = 300; // 默认最大高度
        int perHeight = 60; // 子列表项默认高度
        // Up to five rows, the height fits the list at 60 dp per row (for example 3 rows give 180
        // dp); longer lists are capped at 300 dp and scroll.
        if (listsize <= 5) {
            maxheight = listsize * perHeight;
        }
        // Width is 80% of the screen in px; the dp height is converted to px.
        dialog.getWindow().setLayout((int) (screenWidth * 0.8), (int) DeviceUtil.convertDipToPx(maxheight));
        dialog.setContentView(container);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
                .fragmentSessionStarted(getClass().getName(), "com.sellelor.uc.activity.select.DepartmentTagFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.sellelor.uc.activity.select.DepartmentTagFragment");
    }

    /**
     * Lists the current department's children, each with a checkbox and an arrow. It holds the
     * same list object as the cache entry.
     */
    class TagAdapter extends BaseAdapter {
        private List<Department> orgList;

        @Override
        public int getCount() {
            // Reports no rows until setOrgList has been called.
            return orgList != null ? orgList.size() : 0;
        }

        @Override
        public Department getItem(int position) {
            // Not null-checked; it is only called for positions of rows that exist.
            return orgList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; the click handlers look rows up by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses recycled row views; a holder is built only for a newly inflated row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.high_level_fragment_tag_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.content);
                holder.box = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.box.setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Department dept = orgList.get(position);
            holder.title.setText(dept.deptName);
            // 先置空监听，避免setChecked触发上一次绑定的回调
            holder.box.setOnCheckedChangeListener(null);
            // Matches through Department.equals; selected must be non-null once rows are drawn.
            holder.box.setChecked(selected.contains(dept));
            holder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each tick or untick updates selected and then asks the callback, if there is
                    // one, to rerun the member query.
                    if (isChecked) {
                        selected.add(dept);
                    } else {
                        selected.remove(dept);
                    }
                    if (queryMemberWithTag != null) {
                        queryMemberWithTag.queryMember();
                    }
                }
            });

            return convertView;
        }

        public void setOrgList(List<Department> orgList) {
            this.orgList = orgList;
        }

        class ViewHolder {
            TextView title;
            CheckBox box;
        }
    }

    /**
     * org is the department whose children are being loaded; onProgressUpdate and onPostExecute
     * read it on the main thread.
     */
    class DataLoadTask extends AsyncTask<Department, List<Department>, ReturnMessage> {
        Department org;

        @Override
        protected ReturnMessage doInBackground(Department... params) {
            ReturnMessage message;
            // A null department means load the root. The local query for parent 0 gives the root
            // as its first entry, and the root's local children are published. If that local query
            // fails, org stays null and only the server reply sets it.
            if (params[0] == null) {
                // 获取根部门信息
                ReturnMessage rm = AppFactory.getContacterDAO()
                        .querySonDepartmentList(0);
                if (rm.isSuccessFul()) {
                    List<Department> deplist = (List<Department>) rm.body;
                    rootDepartment = deplist.get(0);
                    org = rootDepartment;
                    List<Department> data = ContacterMgr.getInstance().getChildOrgListFromLocal(rootDepartment.deptID);
                    publishProgress(data);
                }
                // 请求部门列表
                message = UCContacterClient.getInstance().requestOrganizationList(0, false, filter_type);
            } else {
                // Local children are published first for a quick display; the server reply that
                // follows replaces them.
                org = params[0];
                // 首先，寻找本地数据，如果存在，则在主线程中调用进行显示
                List<Department> data = ContacterMgr.getInstance().getChildOrgListFromLocal(org.deptID);
                publishProgress(data);
                // 然后，请求更新的数据
                message = UCContacterClient.getInstance().requestOrganizationList(org.deptID, false, filter_type);
            }
            return message;
        }

        @Override
        protected void onProgressUpdate(List<Department>... values) {
            // A null local list is only logged; an empty one reaches setDepartment and shows the
            // no-child toast.
            if (values[0] != null) {
                setDepartment(org, values[0]);
            } else {
                LogUtil.w(TAG, "onProgressUpdate-> the return values is null");
            }
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            // Stops here if the fragment is no longer attached, so getString and getActivity are
            // not used without an activity.
            if (!isAdded()) {
                return;
            }
            // Only code 0 updates the view; each other listed code shows its own toast, and any
            // unlisted code shows the generic failure text.
            switch (result.errorCode) {
                case 0:
                    // A late result for a department the user has since gone below (still on the
                    // path, but not its end) is dropped, so the list and path keep matching.
                    int index = navigationDeptEntity.indexOf(org);
                    // Example: path [root, A, B]. A reply for A (index 1, below 2) is dropped; a
                    // reply for B (index 2) or for a department not on the path (index -1) is
                    // applied.
                    if (index >= 0 && index < navigationDeptEntity.size() - 1) {
                        break;
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, Object> dataMap = (Map<String, Object>) result.body;
                    @SuppressWarnings("unchecked")
                    List<Department> data = (List<Department>) dataMap.get("org_child_list");
                    // The server's current-department info replaces org, so it becomes curOrg and
                    // the cache key.
                    org = (Department) dataMap.get("org_current_info");
                    setDepartment(org, data);
                    break;
                case 170:
                    PromptUtil.showToastMessage(getString(R.string.common_network_error_msg), getActivity(), false);
                    break;
                case -1:
                    PromptUtil.showToastMessage(getString(R.string.choose_dept_staff_num_less_than_0), getActivity(), false);
                    break;
                default:
                    PromptUtil.showToastMessage(getString(R.string.common_query_fail), getActivity(), false);
                    break;
            }
        }
    }
}
