/*
 * Shows the members of one mount in a searchable list, first from the local store and then from
 * the server. bindData sets the enterprise id, mount id and list mode, and bindView then loads the
 * stored list off the main thread and builds the adapter. Once that adapter exists, it requests
 * the relative members for the mount's org id, and the reply reaches onReceivedData. That method
 * rewrites the stored members and pushes the new list into the same adapter. The isViewBinded flag
 * keeps bindView from loading twice; reBindView, bindData and a member change returned from the
 * detail screen clear it.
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

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.LibMemberDetailActivity;
import com.velvovik.cloud.adapter.MemberListAdapter;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.RelativeMemberData;
import com.velvovik.cloud.data.RelativeMemberListData;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.fragment.SearchAble;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

@NBSInstrumented
public class MemberFragment extends TabFragment implements SearchAble, MemberListAdapter.MemberListItemListener, HttpEngine.DataListener {
    /**
     * Request code for the member detail screen; onActivityResult only reacts to this code.
     */
    private static final int REQ_LIB_MEMBER_CHANGE = 0;
    public NBSTraceUnit _nbs_trace;
    /**
     * Null until the first local load in bindView finishes, so refreshView, bindListView and
     * onSearch skip adapter work before then.
     */
    private MemberListAdapter mAdapter;
    private int mEntId;
    private AsyncTask mGetMembersFromNetTask;
    private AsyncTask mGetMembersTask;
    private AsyncTask mRefreshMembersTask;
    private ListView mLV_Members;
    private int mListMode;
    private int mMountId;
    private TextView mTV_Empty;
    private TextView mTV_emptyTip;
    /**
     * Becomes true after the detail screen returns RESULT_OK, and no shown code sets it back to
     * false.
     */
    private boolean refreshLibSetting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tracing begin and end calls bracket the inflate and initView work so that time is
        // measured for this fragment.
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.velvovik.cloud.fragmentitem.MemberFragment");
        View rootView = inflater.inflate(R.layout.member_fragment, container, false);
        initView(rootView);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container, "com.velvovik.cloud.fragmentitem.MemberFragment");
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindView();
    }

    private void initView(View rootView) {
        this.mLV_Members = (ListView) rootView.findViewById(R.id.list);
        View emptyView = rootView.findViewById(R.id.yk_common_empty_view_rl);
        this.mTV_Empty = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_text_tv);
        this.mTV_emptyTip = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_tip_tv);
        // The list shows this empty view whenever the adapter has no rows, so the empty and tip
        // texts set elsewhere appear only then.
        this.mLV_Members.setEmptyView(emptyView);
    }

    @Override
    public void bindView() {
        // Both checks matter: isViewBinded stops a second load after a bind, and isAdded stops
        // work when the fragment has no activity.
        if (!this.isViewBinded && isAdded()) {
            this.mTV_Empty.setText(R.string.tip_is_loading);
            // The task is kept in a field so onDestroy can cancel it; a cancelled AsyncTask does
            // not run onPostExecute.
            this.mGetMembersTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    // mEntId and mMountId must already be set by bindData; otherwise both are
                    // still 0.
                    return MemberDataManager.getInstance().getCompleteMemberDataList(MemberFragment.this.mEntId, MemberFragment.this.mMountId);
                }

                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    ArrayList<MemberData> list = (ArrayList) result;
                    // A new adapter replaces any earlier one, so a reBindView drops the old
                    // keyword and filter state.
                    MemberFragment.this.mAdapter = new MemberListAdapter(MemberFragment.this.getActivity(), list, MemberFragment.this.mListMode, MemberFragment.this);
                    MemberFragment.this.mAdapter.setUpEntRole(MemberFragment.this.mEntId);
                    MemberFragment.this.mLV_Members.setAdapter(MemberFragment.this.mAdapter);
                    MemberFragment.this.isViewBinded = true;
                    // After showing the local list, refresh the members from the server
                    CompareMount mount = MountDataBaseManager.getInstance().getMountByMountId(MemberFragment.this.mMountId);
                    // This request is only made once the local list is shown, so the server result
                    // always finds a non-null adapter to update in bindListView.
                    MemberFragment.this.mGetMembersFromNetTask = YKHttpEngine.getInstance().getMemberRelative(mount.getOrgId(), true, true, MemberFragment.this);
                }
            }.execute(new Void[0]);
        }
    }

    public ArrayList<MemberData> getMemberList() {
        // Before the first bind this reads the store directly on the calling thread; afterwards it
        // returns the adapter's current list.
        return this.mAdapter != null ? this.mAdapter.getList() : MemberDataManager.getInstance().getCompleteMemberDataList(this.mEntId, this.mMountId);
    }

    @Override
    public void reBindView() {
        // Clearing the flag first is what lets bindView pass its guard and reload.
        reset();
        bindView();
    }

    private void reset() {
        this.isViewBinded = false;
    }

    @Override
    public void refreshView() {
        // Unlike bindView, this only reloads local data and does not ask the server again.
        this.mRefreshMembersTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return MemberDataManager.getInstance().getCompleteMemberDataList(MemberFragment.this.mEntId, MemberFragment.this.mMountId);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                ArrayList<MemberData> list = (ArrayList) result;
                // If no adapter exists yet, the loaded list is dropped and the empty text stays at
                // the loading tip.
                if (MemberFragment.this.mAdapter != null) {
                    MemberFragment.this.mAdapter.setList(list);
                    MemberFragment.this.mAdapter.notifyDataSetChanged();
                    MemberFragment.this.mTV_Empty.setText(R.string.yk_empty_view_no_member_text);
                }
            }
        }.execute(new Void[0]);
    }

    private void bindListView(ArrayList<MemberData> list) {
        if (this.mAdapter != null) {
            this.mAdapter.setList(list);
            this.mAdapter.notifyDataSetChanged();
        }
        // The empty text switches from the loading tip to the no-member text even when there is no
        // adapter yet.
        this.mTV_Empty.setText(R.string.yk_empty_view_no_member_text);
    }

    public void bindData(int entId, int mountId, int mode) {
        // Clearing the flag makes the next bindView load for the new ids instead of returning
        // early.
        this.isViewBinded = false;
        this.mEntId = entId;
        this.mMountId = mountId;
        this.mListMode = mode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_LIB_MEMBER_CHANGE:
                // On RESULT_OK the whole list is loaded again, from the store and then the server,
                // and the caller can see the change through isRefreshLibSetting.
                if (resultCode == Activity.RESULT_OK) {
                    reBindView();
                    this.refreshLibSetting = true;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Lets the hosting screen know that library settings changed while this fragment was shown.
     */
    public boolean isRefreshLibSetting() {
        return this.refreshLibSetting;
    }

    @Override
    public void onSearch(String keyword) {
        // Search is ignored until the first load has built the adapter.
        if (this.isViewBinded && isAdded() && this.mAdapter != null) {
            // The keyword is given to the adapter before filtering so the filter can use it.
            this.mAdapter.setKeyWord(keyword);
            this.mAdapter.getFilter().filter(keyword);
            // An empty keyword means the full list, so a blank list means there are no members;
            // any other keyword means no match.
            this.mTV_Empty.setText(TextUtils.isEmpty(keyword) ? R.string.yk_empty_view_no_member_text : R.string.yk_search_empty_view_text);
            // 8 and 0 are View.GONE and View.VISIBLE: for keyword "" the tip is hidden, and for
            // "ab" it is shown.
            this.mTV_emptyTip.setVisibility(TextUtils.isEmpty(keyword) ? 8 : 0);
        }
    }

    @Override
    public void closeSearch() {
        if (this.isViewBinded && isAdded()) {
            // An empty keyword clears the filter and resets the empty texts, as traced in
            // onSearch.
            onSearch("");
        }
    }

    @Override
    public void onItemClick(MemberListAdapter parent, View view, int position) {
        // The item comes from the adapter so that, while a search filter is active, the position
        // matches the filtered row.
        MemberData data = (MemberData) parent.getItem(position);
        // With mEntId 0 the detail screen opens without a result. Otherwise it uses
        // REQ_LIB_MEMBER_CHANGE, so a RESULT_OK return triggers reBindView.
        if (this.mEntId == 0) {
            Intent intentPerson = new Intent(getActivity(), LibMemberDetailActivity.class);
            intentPerson.putExtra("member_data", data);
            intentPerson.putExtra("mount_id", this.mMountId);
            startActivity(intentPerson);
            return;
        }
        Intent intent = new Intent(getActivity(), LibMemberDetailActivity.class);
        intent.putExtra("member_data", data);
        intent.putExtra("mount_id", this.mMountId);
        startActivityForResult(intent, REQ_LIB_MEMBER_CHANGE);
    }

    @Override
    public void onDestroy() {
        // cancel(true) also interrupts a running background step, and skips onPostExecute for any
        // task that has not finished.
        super.onDestroy();
        if (this.mGetMembersTask != null) {
            this.mGetMembersTask.cancel(true);
        }
        if (this.mRefreshMembersTask != null) {
            this.mRefreshMembersTask.cancel(true);
        }
        // This field stays null if the fragment is destroyed before the local load completes,
        // since only onPostExecute sets it.
        if (this.mGetMembersFromNetTask != null) {
            this.mGetMembersFromNetTask.cancel(true);
        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorCode) {
        // ERROR_NETWORK_UNAVAILABLE always shows the disconnect dialog. Other error codes fall
        // through, and only the API_ID_MEMBER_RELATIVE response is handled.
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            YKUtilDialog.showNetDisconnectDialog();
        } else if (apiId == YKHttpEngine.API_ID_MEMBER_RELATIVE) {
            if (object != null) {
                RelativeMemberListData memberListData = (RelativeMemberListData) object;
                // Only code 200 replaces the stored members; any other code leaves the store as it
                // was and shows the server's message.
                if (memberListData.getCode() == 200) {
                    ArrayList<RelativeMemberData> list = memberListData.getList();
                    // The old library rows are cleared before saving, so members removed on the
                    // server do not linger in the local list.
                    MemberDataManager.getInstance().clearMemberInLibrary(this.mEntId, this.mMountId);
                    MemberDataManager.getInstance().saveMemberDataWithInfo(this.mEntId, list);
                    MemberDataManager.getInstance().saveMemberInLibrary(this.mEntId, list);
                    // The converted list goes into the existing adapter rather than a new one.
                    bindListView(RelativeMemberData.createMemberList(list));
                    return;
                }
                UtilDialog.showNormalToast(memberListData.getErrorMsg());
                return;
            }
            // A null response with no network error means the call failed without data.
            UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the whole creation step is measured.
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        // The pause is recorded before the superclass pauses, together with whether the fragment
        // was visible.
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        // As in onCreateView, the begin and end calls bracket super.onResume.
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.velvovik.cloud.fragmentitem.MemberFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.velvovik.cloud.fragmentitem.MemberFragment");
    }

    @Override
    public void onStart() {
        // The start is recorded before super.onStart and closed after it.
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(), "com.velvovik.cloud.fragmentitem.MemberFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.velvovik.cloud.fragmentitem.MemberFragment");
    }
}
