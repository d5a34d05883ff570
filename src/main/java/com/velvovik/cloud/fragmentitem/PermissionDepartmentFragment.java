/*
 * Shows the groups that hold permissions on one folder, lets the user open a group's permission
 * editor, and filters the list by keyword. bindView takes the folder from the "filedata" argument
 * and shows the group permission JSON cached in MountDataBaseManager at once. It then asks the
 * server for fresh data. onReceivedData saves a successful reply back into that cache, and
 * refreshView reads the cache again into the adapter, so the cache is the single source the list
 * is drawn from. The inherited isViewBinded flag keeps bindView from running twice, and reBindView
 * clears it to force a full reload, for example after the editor returns RESULT_OK.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Intent;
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
import com.velvovik.cloud.activitys.FolderPermissionsActivity;
import com.velvovik.cloud.adapter.DepartmentListAdapter;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FolderPermissionListData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.fragment.SearchAble;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

/**
 * Tab page for the group side of folder permissions; it is its own list click handler, HTTP reply
 * listener and search target.
 */
@NBSInstrumented
public class PermissionDepartmentFragment extends TabFragment implements AdapterView.OnItemClickListener, HttpEngine
        .DataListener, SearchAble {

    public NBSTraceUnit _nbs_trace;

    private ListView mLV_Departments;
    /**
     * Main empty-view text; it switches between the loading, no-department and search-empty
     * messages as state changes.
     */
    private TextView mTV_Empty;
    /**
     * Secondary empty-view tip, visible only while a non-empty keyword is being searched.
     */
    private TextView mTV_emptyTip;

    /**
     * Created only in bindView, so refreshView treats null as "never bound" and falls back to a
     * full rebind.
     */
    private DepartmentListAdapter mLibGroupAdapter;
    /**
     * Folder being edited; its mount id and full path key both the local cache lookup and the
     * server request.
     */
    private FileData mFileData;
    /**
     * Last parsed permission list, handed whole to the editor activity when a group is clicked.
     */
    private FolderPermissionListData mPermissionListData;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.PermissionDepartmentFragment");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.department_fragment, container, false);
        initView(view);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
                "com.velvovik.cloud.fragmentitem.PermissionDepartmentFragment");
        return view;
    }

    private void initView(View view) {
        mLV_Departments = (ListView) view.findViewById(R.id.department_list);
        View emptyView = view.findViewById(R.id.yk_common_empty_view_rl);
        mTV_Empty = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_text_tv);
        mTV_emptyTip = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_tip_tv);
        // The ListView shows emptyView on its own whenever the adapter has no rows, which covers
        // both loading and truly empty states.
        mLV_Departments.setEmptyView(emptyView);
        mLV_Departments.setOnItemClickListener(this);
    }

    @Override
    public void bindView() {
        // Runs once per bind cycle and only while attached, since getArguments and getActivity are
        // needed below.
        if (!isViewBinded && isAdded()) {
            // Loading text stays until refreshView swaps it after a successful reply.
            mTV_Empty.setText(R.string.tip_is_loading);
            mFileData = getArguments().getParcelable("filedata");
            if (mFileData != null) {
                // The cache may hold nothing yet; if createGroupPermission then yields null, the
                // adapter starts with a null list and the empty view shows.
                String jsonString = MountDataBaseManager.getInstance().getGroupFolderPermission(mFileData
                        .getMountId(), mFileData.getFullpath());
                mPermissionListData = FolderPermissionListData.createGroupPermission(jsonString);
                java.util.ArrayList<GroupData> deptList = mPermissionListData == null ? null : mPermissionListData
                        .getGroupList();
                mLibGroupAdapter = new DepartmentListAdapter(getActivity(), deptList,new SparseArray<>(), 1);
                mLV_Departments.setAdapter(mLibGroupAdapter);
                // The cached list is already on screen; the reply arrives in onReceivedData under
                // API_ID_GROUP_FOLDER_PERMISSION.
                YKHttpEngine.getInstance().getGroupFolderPermission(mFileData.getMountId(), mFileData.getFullpath
                        (), this);
                // Set only when a folder was passed, so a missing "filedata" argument leaves the
                // page unbound and the next bindView call tries again.
                isViewBinded = true;
            }
        }
    }

    @Override
    public void reBindView() {
        // Clearing the flag lets bindView pass its guard, re-read the cache, build a new adapter
        // and request the server again.
        if (isViewBinded) {
            isViewBinded = false;
        }
        bindView();
    }

    @Override
    public void refreshView() {
        // Adapter present means the page was bound: update the rows in place instead of rebuilding
        // the adapter and re-requesting.
        if (mLibGroupAdapter != null) {
            String jsonString = MountDataBaseManager.getInstance().getGroupFolderPermission(mFileData.getMountId(),
                    mFileData.getFullpath());
            mPermissionListData = FolderPermissionListData.createGroupPermission(jsonString);
            java.util.ArrayList<GroupData> deptList = mPermissionListData == null ? null : mPermissionListData
                    .getGroupList();
            mLibGroupAdapter.setList(deptList,new SparseArray<>());
            mLibGroupAdapter.notifyDataSetChanged();
            // Data has now arrived, so an empty list means no departments rather than still
            // loading.
            mTV_Empty.setText(R.string.yk_empty_view_no_department_text);
        } else {
            reBindView();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // Read through the ListView, so the group comes from the adapter's current rows at that
        // position.
        GroupData groupData = (GroupData) adapterView.getItemAtPosition(position);
        Intent intentPermission = new Intent(getActivity(), FolderPermissionsActivity.class);
        intentPermission.putExtra("group_data", groupData);
        intentPermission.putExtra("filedata", mFileData);
        intentPermission.putExtra("permission_data", mPermissionListData);
        // The editor's result comes back to onActivityResult under this request code.
        startActivityForResult(intentPermission, Constants.REQUESTCODE_REFRESH_FOLDER_PERMISSION);
        NBSActionInstrumentation.onItemClickExit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.REQUESTCODE_REFRESH_FOLDER_PERMISSION:
                // Only RESULT_OK reloads; a cancelled edit leaves the list as it is.
                if (resultCode == Activity.RESULT_OK) {
                    reBindView();
                }
                break;
        }
    }

    @Override
    public void onReceivedData(int apiId, Object data, int errorCode) {
        // getActivity is null once detached, so the progress indicator is hidden only while a host
        // still exists; the cast assumes the host is a BaseActionBarActivity.
        Activity activity = getActivity();
        if (activity != null) {
            ((BaseActionBarActivity) activity).setProgressVisible(false);
        }
        // ERROR_NETWORK_UNAVAILABLE is shown as a lost connection; replies for other api ids are
        // ignored.
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            YKUtilDialog.showNetDisconnectDialog();
        } else {
            if (apiId == YKHttpEngine.API_ID_GROUP_FOLDER_PERMISSION) {
                if (data != null) {
                    FolderPermissionListData folderPermissionListData = (FolderPermissionListData) data;
                    // On code 200 the JSON is saved first and refreshView then reads it back, so
                    // screen and cache hold the same list.
                    if (folderPermissionListData.getCode() == 200) {
                        MountDataBaseManager.getInstance().saveGroupFolderPermission(mFileData.getMountId(), mFileData
                                .getFullpath(), folderPermissionListData.getJsonString());
                        refreshView();
                    } else {
                        // Any other code shows the server's message and keeps the cached rows on
                        // screen.
                        UtilDialog.showNormalToast(folderPermissionListData.getErrorMsg());
                    }
                } else {
                    // A null reply without a network error is reported as a failed server
                    // connection.
                    UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                }
            }
        }
    }

    @Override
    public void onSearch(String keyWord) {
        // Ignored before the first bind or without an adapter, because the filter and empty texts
        // would have nothing to act on.
        if(isViewBinded && isAdded() && mLibGroupAdapter != null) {
            mLibGroupAdapter.setKeyWord(keyWord);
            mLibGroupAdapter.getFilter().filter(keyWord);
            // Example: keyword "" gives the no-department text with the tip hidden; keyword
            // "sales" gives the search-empty text with the tip shown.
            mTV_Empty.setText(TextUtils.isEmpty(keyWord) ? R.string.yk_empty_view_no_department_text : R.string
                    .yk_search_empty_view_text);
            mTV_emptyTip.setVisibility(TextUtils.isEmpty(keyWord)? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void closeSearch() {
        if (isViewBinded && isAdded()) {
            // Closing search is the same as searching for the empty keyword, which restores the
            // unfiltered list and the plain empty text.
            onSearch("");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Tracing hooks bracket each lifecycle callback; the super call must stay between the
        // begin and end calls.
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(bundle);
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
                "com.velvovik.cloud.fragmentitem.PermissionDepartmentFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.PermissionDepartmentFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.PermissionDepartmentFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.PermissionDepartmentFragment");
    }
}
