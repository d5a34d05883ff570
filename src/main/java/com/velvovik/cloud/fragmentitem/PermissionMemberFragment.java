/*
 * Shows the members who hold permissions on one folder, opens a member's permission editor on
 * click, and filters the list by keyword. bindView runs from onActivityCreated. It shows the
 * member permission JSON cached in MountDataBaseManager, turns on the host's progress indicator
 * and starts a server request whose AsyncTask handle is kept. onReceivedData hides the indicator,
 * saves a code-200 reply into the cache and calls refreshView, which reads the cache back into the
 * adapter. The request is cancelled before a new one starts and when the fragment detaches, and
 * the inherited isViewBinded flag gates bindView and search.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FolderPermissionsActivity;
import com.velvovik.cloud.adapter.MemberListAdapter;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FolderPermissionListData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.fragment.SearchAble;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

/**
 * Tab page for the member side of folder permissions; row clicks arrive through
 * MemberListAdapter's listener rather than the ListView.
 */
@NBSInstrumented
public class PermissionMemberFragment extends TabFragment implements HttpEngine.DataListener, SearchAble, MemberListAdapter
        .MemberListItemListener {

    public NBSTraceUnit _nbs_trace;

    private ListView mLV_Members;
    private TextView mTV_Empty;
    private TextView mTV_emptyTip;
    private MemberListAdapter mAdapter;
    /**
     * Last parsed permission list, passed whole to the editor activity on click.
     */
    private FolderPermissionListData mPermissionListData;
    private FileData mFileData;
    /**
     * Handle to the in-flight member permission request; cancelled before a replacement starts and
     * on detach, so at most one is kept.
     */
    private AsyncTask mGetFilePermissionTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.PermissionMemberFragment");
        View view = inflater.inflate(R.layout.member_fragment, container, false);
        initView(view);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
                "com.velvovik.cloud.fragmentitem.PermissionMemberFragment");
        return view;
    }

    /**
     * Binding waits until the host activity exists, because bindView casts getActivity to
     * BaseActionBarActivity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindView();
    }

    private void initView(View view) {
        mLV_Members = (ListView) view.findViewById(R.id.list);
        View emptyView = view.findViewById(R.id.yk_common_empty_view_rl);
        mTV_Empty = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_text_tv);
        mTV_emptyTip = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_tip_tv);
        // No item click listener is set here; clicks come through the adapter callback to
        // onItemClick.
        mLV_Members.setEmptyView(emptyView);
    }

    @Override
    public void bindView() {
        // Guard makes repeated calls harmless until reset clears the flag.
        if (!isViewBinded && isAdded()) {
            mTV_Empty.setText(R.string.tip_is_loading);
            mFileData = getArguments().getParcelable("filedata");
            if (mFileData != null) {
                String jsonString = MountDataBaseManager.getInstance().getMemberFolderPermission(mFileData
                        .getMountId(), mFileData.getFullpath());
                // Cache may be empty; a null parse result gives the adapter a null list and the
                // empty view shows.
                mPermissionListData = FolderPermissionListData.createMemberPermission(jsonString);
                ArrayList<MemberData> deptList = mPermissionListData == null ? null : mPermissionListData
                        .getMemberList();
                mAdapter = new MemberListAdapter(getActivity(), deptList, 3, this);
                mLV_Members.setAdapter(mAdapter);
                ((BaseActionBarActivity) getActivity()).setProgressVisible(true);
                // Cancel any earlier request so a rebind does not leave two replies arriving for
                // the same list.
                if (mGetFilePermissionTask != null) {
                    mGetFilePermissionTask.cancel(true);
                }
                mGetFilePermissionTask = YKHttpEngine.getInstance().getMemberFolderPermission(mFileData.getMountId(),
                        mFileData.getFullpath(), this);
                // Set only when "filedata" was present, so without it a later call retries the
                // whole bind.
                isViewBinded = true;
            }
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelled on detach because onReceivedData casts getActivity without a null check.
        if (mGetFilePermissionTask != null) {
            mGetFilePermissionTask.cancel(true);
        }
    }

    @Override
    public void reBindView() {
        reset();
        bindView();
    }

    private void reset() {
        // Clears only the bind flag; the adapter and views are kept for reuse.
        isViewBinded = false;
    }

    @Override
    public void refreshView() {
        // The flag is cleared and then set again after the update, so search is refused while the
        // rows are being replaced.
        reset();
        if (mAdapter != null) {
            // The folder here comes from the host activity's intent, not from the fragment
            // arguments bindView stored in mFileData.
            FileData fileData = getActivity().getIntent().getParcelableExtra("filedata");
            String jsonString = MountDataBaseManager.getInstance().getMemberFolderPermission(fileData
                    .getMountId(), fileData.getFullpath());
            mPermissionListData = FolderPermissionListData.createMemberPermission(jsonString);
            java.util.ArrayList<MemberData> memberDatas = mPermissionListData == null ? null :
                    mPermissionListData.getMemberList();
            mAdapter.setList(memberDatas);
            mAdapter.notifyDataSetChanged();
            isViewBinded = true;
            // Data has been loaded, so an empty list now means no members rather than still
            // loading.
            mTV_Empty.setText(R.string.no_member_data);
        } else {
            // Never bound: with the flag already cleared, bindView builds the adapter and requests
            // from the server.
            bindView();
        }
    }


    @Override
    public void onReceivedData(int apiId, Object data, int errorCode) {
        ((BaseActionBarActivity) getActivity()).setProgressVisible(false);
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            YKUtilDialog.showNetDisconnectDialog();
        } else {
            // Replies for ids other than API_ID_MEMBER_FOLDER_PERMISSION are ignored;
            // ERROR_NETWORK_UNAVAILABLE above is shown as a lost connection.
            if (apiId == YKHttpEngine.API_ID_MEMBER_FOLDER_PERMISSION) {
                if (data != null) {
                    FolderPermissionListData folderPermissionListData = (FolderPermissionListData) data;
                    // On code 200 the JSON is cached before refreshView reads it back, keeping
                    // screen and cache in step.
                    if (folderPermissionListData.getCode() == 200) {
                        MountDataBaseManager.getInstance().saveMemberFolderPermission(mFileData
                                .getMountId(), mFileData.getFullpath(), folderPermissionListData.getJsonString());
                        refreshView();
                    } else {
                        // Other codes show the server's message; rows already shown stay as they
                        // were.
                        UtilDialog.showNormalToast(folderPermissionListData.getErrorMsg());
                    }
                } else {
                    UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.REQUESTCODE_REFRESH_FOLDER_PERMISSION:
                if (resultCode == Activity.RESULT_OK) {
                    // Unlike a rebind, this only re-reads the local cache and sends no new server
                    // request.
                    refreshView();
                }
                break;
        }
    }

    @Override
    public void onSearch(String keyWord) {
        // Search is ignored until bound with an adapter, which also blocks it during refreshView.
        if(isViewBinded && isAdded() && mAdapter != null) {
            mAdapter.setKeyWord(keyWord);
            mAdapter.getFilter().filter(keyWord);
            // Example: keyword "" gives the no-member text with the tip hidden; keyword "li" gives
            // the search-empty text with the tip shown.
            mTV_Empty.setText(TextUtils.isEmpty(keyWord) ? R.string.yk_empty_view_no_member_text : R.string
                    .yk_search_empty_view_text);
            mTV_emptyTip.setVisibility(TextUtils.isEmpty(keyWord)? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void closeSearch() {
        if (isViewBinded && isAdded()) {
            // Closing search reloads the rows from the cache through refreshView instead of
            // filtering with an empty keyword.
            refreshView();
        }
    }

    @Override
    public void onItemClick(MemberListAdapter adapter, View view, int position) {
        // Item is taken from the adapter at the clicked position, the same adapter the callback
        // reports.
        MemberData memberData = (MemberData) adapter.getItem(position);
        Intent intentPermission = new Intent(getActivity(), FolderPermissionsActivity.class);
        intentPermission.putExtra("member_data", memberData);
        intentPermission.putExtra("filedata", mFileData);
        intentPermission.putExtra("permission_data", mPermissionListData);
        // The result returns to onActivityResult under this request code.
        startActivityForResult(intentPermission, Constants.REQUESTCODE_REFRESH_FOLDER_PERMISSION);
    }

    @Override
    public void onCreate(Bundle bundle) {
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
                "com.velvovik.cloud.fragmentitem.PermissionMemberFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.PermissionMemberFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.PermissionMemberFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.PermissionMemberFragment");
    }
}
