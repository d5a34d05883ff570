/*
 * Lists the groups of one library (mount) within an enterprise, labelled with the enterprise's
 * role names, and keeps them in step with the server. bindView loads the stored groups on a
 * background task and attaches the adapter. It then asks YKHttpEngine for the mount organisation's
 * group relations. onReceivedData replaces the stored groups with the server's list and calls
 * refreshView, which reloads from storage into the existing adapter. Tapping a group opens its
 * detail screen. An OK result there also triggers refreshView and sets a flag the caller can read.
 * Search filters the adapter and swaps the empty-view texts.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.LibDepartmentDetailActivity;
import com.velvovik.cloud.adapter.DepartmentListAdapter;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.RelativeGroupListData;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.fragment.SearchAble;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

@NBSInstrumented
public class DepartmentFragment extends TabFragment implements AdapterView.OnItemClickListener, SearchAble, HttpEngine.DataListener {

    public NBSTraceUnit _nbs_trace;

    private ListView mLV_Departments;
    private DepartmentListAdapter mLibGroupAdapter;
    private TextView mTV_Empty;
    private TextView mTV_emptyTip;

    private int mEntId;
    private int mMountId;

    /**
     * Shared by bindView and refreshView. Only the most recently started local load is held here.
     */
    private AsyncTask mGetGroupsTask;
    private AsyncTask mGetGroupsFromNetTask;

    /**
     * Set to true after a group detail screen returns RESULT_OK. Nothing in this class sets it
     * back to false.
     */
    private boolean refreshLibSetting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.DepartmentFragment");
        View view = inflater.inflate(R.layout.department_fragment, container, false);
        initView(view);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
                "com.velvovik.cloud.fragmentitem.DepartmentFragment");
        return view;
    }

    private void initView(View contentView) {
        mLV_Departments = (ListView) contentView.findViewById(R.id.department_list);
        View emptyView = (View) contentView.findViewById(R.id.yk_common_empty_view_rl);
        mTV_Empty = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_text_tv);
        mTV_emptyTip = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_tip_tv);
        mLV_Departments.setEmptyView(emptyView);
        mLV_Departments.setOnItemClickListener(this);
    }

    /**
     * Clearing isViewBinded means the next bindView reloads for the new enterprise and mount.
     */
    public void bindData(int entId, int mountId) {
        isViewBinded = false;
        this.mEntId = entId;
        this.mMountId = mountId;
    }

    @Override
    public void bindView() {
        // The isAdded check keeps the load from starting while the fragment has no activity.
        if (!isViewBinded && isAdded()) {
            // Stays until refreshView runs or the network sync fails. refreshView runs after the
            // network sync or a detail edit.
            mTV_Empty.setText(R.string.tip_is_loading);
            mGetGroupsTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... voids) {
                    return MemberDataManager.getInstance().getCompleteGroupDataList(mEntId, mMountId);
                }

                @Override
                protected void onPostExecute(Object data) {
                    super.onPostExecute(data);
                    ArrayList<GroupData> list = (ArrayList<GroupData>) data;
                    // Builds a lookup from role id to role name for the adapter. For example, a
                    // role with id 3 is stored under key 3.
                    ArrayList<EntRoleData> entRoles = MountDataBaseManager.getInstance().getRoleDatasFromEnt(mEntId);
                    SparseArray<String> array = new SparseArray<>();
                    for (EntRoleData role : entRoles) {
                        array.put(role.getId(), role.getName());
                    }
                    mLibGroupAdapter = new DepartmentListAdapter(getActivity(), list, array, 0);
                    mLV_Departments.setAdapter(mLibGroupAdapter);
                    // Marked as bound before the network sync replies, so a bindView call during
                    // the sync does not start a second load.
                    isViewBinded = true;
                    // 从网络同步该库的群组
                    CompareMount compareMount = MountDataBaseManager.getInstance().getMountByMountId(mMountId);
                    // The response arrives in onReceivedData as API_ID_GROUP_RELATIVE. The handle
                    // is kept so onDetach can cancel it.
                    mGetGroupsFromNetTask = YKHttpEngine.getInstance().getGroupRelative(compareMount.getOrgId(), true, DepartmentFragment.this);
                }
            }.execute();
        }
    }


    @Override
    public void reBindView() {
        // Forces bindView to reload even if a load has already finished.
        if (isViewBinded) {
            isViewBinded = false;
        }
        bindView();
    }

    @Override
    public void refreshView() {
        // Reassigns mGetGroupsTask, so onDetach cancels only the most recent local load.
        mGetGroupsTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                return MemberDataManager.getInstance().getCompleteGroupDataList(mEntId, mMountId);
            }

            @Override
            protected void onPostExecute(Object data) {
                super.onPostExecute(data);
                ArrayList<GroupData> list = (ArrayList<GroupData>) data;
                ArrayList<EntRoleData> entRoles = MountDataBaseManager.getInstance().getRoleDatasFromEnt(mEntId);
                SparseArray<String> array = new SparseArray<String>();
                for (EntRoleData role : entRoles) {
                    array.put(role.getId(), role.getName());
                }
                // If refreshView runs before bindView has built the adapter, the reloaded list is
                // dropped. The empty text still changes.
                if (mLibGroupAdapter != null) {
                    mLibGroupAdapter.setList(list, array);
                    mLibGroupAdapter.notifyDataSetChanged();
                }
                mTV_Empty.setText(R.string.yk_empty_view_no_department_text);
            }
        }.execute();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(itemView, position, this);
        GroupData groupData = (GroupData) mLibGroupAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), LibDepartmentDetailActivity.class);
        intent.putExtra("group_data", groupData);
        intent.putExtra("mount_id", mMountId);
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // with REQUESTCODE_LIB_GROUP_CHANGE.
        startActivityForResult(intent, Constants.REQUESTCODE_LIB_GROUP_CHANGE);
        NBSActionInstrumentation.onItemClickExit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only this request code with RESULT_OK has an effect. Cancelled results and other
            // codes are ignored.
            case Constants.REQUESTCODE_LIB_GROUP_CHANGE:
                if (resultCode == Activity.RESULT_OK) {
                    refreshView();
                    refreshLibSetting = true;
                }
                break;
        }
    }

    /**
     * Tells the caller whether any group was changed through the detail screen while this fragment
     * was shown.
     */
    public boolean isRefreshLibSetting() {
        return refreshLibSetting;
    }

    @Override
    public void onSearch(String text) {
        // Searches made before the first load has finished are ignored.
        if (isViewBinded && isAdded() && mLibGroupAdapter != null) {
            mLibGroupAdapter.setKeyWord(text);
            // The keyword is set before filtering. Filter.filter runs asynchronously, so the list
            // updates after this method returns.
            mLibGroupAdapter.getFilter().filter(text);
            // An empty text brings back the no-department message and hides the tip. A text such
            // as "abc" shows the search-empty message with the tip visible.
            mTV_Empty.setText(TextUtils.isEmpty(text) ? R.string.yk_empty_view_no_department_text : R.string.yk_search_empty_view_text);
            mTV_emptyTip.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void closeSearch() {
        if (isViewBinded && isAdded()) {
            // Closing the search is done by searching for the empty string, which clears the
            // filter.
            onSearch("");
        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        // A network-unavailable error is handled first, whatever apiId says. It shows the dialog
        // and replaces the loading text.
        if (errorId == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            YKUtilDialog.showNetDisconnectDialog();
            mTV_Empty.setText(R.string.yk_empty_view_no_department_text);
        } else if (apiId == YKHttpEngine.API_ID_GROUP_RELATIVE) {
            if (object != null) {
                RelativeGroupListData data = (RelativeGroupListData) object;
                // On code 200, the stored groups for this enterprise and mount are cleared before
                // the new list is saved. This stops groups the server no longer returns from
                // surviving. refreshView then reloads the list from storage.
                if (data.getCode() == 200) {
                    MemberDataManager.getInstance().clearGroupInLibrary(mEntId, mMountId);
                    MemberDataManager.getInstance().saveGroupsWithInfo(mEntId, data.getList());
                    MemberDataManager.getInstance().saveGroupInLibrary(mEntId, data.getList());
                    refreshView();
                } else {
                    // For a non-200 reply, the server's message is shown, and the loading text is
                    // replaced so the list does not look stuck.
                    UtilDialog.showNormalToast(data.getErrorMsg());
                    mTV_Empty.setText(R.string.yk_empty_view_no_department_text);
                }
            } else {
                // A null response object is treated as a failed connection to the server.
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                mTV_Empty.setText(R.string.yk_empty_view_no_department_text);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both the local load and the network request are cancelled, so neither can call back into
        // a detached fragment.
        if (mGetGroupsTask != null) {
            mGetGroupsTask.cancel(true);
        }
        if (mGetGroupsFromNetTask != null) {
            mGetGroupsFromNetTask.cancel(true);
        }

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
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.DepartmentFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.DepartmentFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
                .fragmentSessionStarted(getClass().getName(), "com.velvovik.cloud.fragmentitem.DepartmentFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.velvovik.cloud.fragmentitem.DepartmentFragment");
    }
}
