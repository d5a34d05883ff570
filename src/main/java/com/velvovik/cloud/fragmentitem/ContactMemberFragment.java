/*
 * Shows the user's mounts grouped by enterprise in a pinned-header list, and opens a member picker
 * for the tapped mount. bindData stores the check mode and enterprise id before bindView loads the
 * grouped mounts on a background AsyncTask; onPostExecute then builds the adapter from one
 * enterprise or from all of them. A tap reads the selected and existing members from a host
 * activity that implements MultiFragmentSelectable and passes them to ContactMemberSelectActivity,
 * along with extras that depend on the mode. The inherited isViewBinded flag stops repeated loads,
 * and reBindView clears it to force one.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.ContactMemberSelectActivity;
import com.velvovik.cloud.adapter.ContactMemberAdapter;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.EntData;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.views.SelectorViewHelper;
import com.velvovik.library.data.Selectable;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

@NBSInstrumented
public class ContactMemberFragment extends TabFragment {

    public NBSTraceUnit _nbs_trace;

    private ContactMemberAdapter mAdapter;
    private PinnedHeaderListView mContactMemberList;
    private TextView mTv_emptyView;
    /**
     * Kept so that a new load in bindView, or onDetach, can cancel a load that is still running.
     */
    private AsyncTask mMemberTask;

    /**
     * Clicks do something only for modes 1, 2, 3 and 15. The default 0, or any other value, makes
     * a tap do nothing.
     */
    private int checkMode = 0;
    /**
     * Any value that is not above zero, including this default of -1, makes bindView list every
     * enterprise instead of one.
     */
    private int mEntId = -1;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.ContactMemberFragment");
        // Inflated without a parent, so the layout_* attributes on the layout root are not
        // resolved against container.
        View view = inflater.inflate(R.layout.contact_member_fragment, null);
        initView(view);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
                "com.velvovik.cloud.fragmentitem.ContactMemberFragment");
        return view;
    }

    private void initView(View contentView) {
        mContactMemberList = ((PinnedHeaderListView) contentView.findViewById(R.id.contact_member_list));
        mContactMemberList.setOnItemClickListener(mContactMemberClickListener);
        View emptyView = contentView.findViewById(R.id.empty_ll);
        mContactMemberList.setEmptyView(emptyView);
        mTv_emptyView = (TextView) emptyView.findViewById(R.id.empty);
        // The loading text stays in the empty view until a load finishes with a non-null result.
        mContactMemberList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mTv_emptyView.setText(R.string.tip_is_loading);
    }

    /**
     * Section header taps are ignored. Only row taps are handled.
     */
    private PinnedHeaderListView.OnItemClickListener mContactMemberClickListener = new PinnedHeaderListView.OnItemClickListener() {
        @Override
        public void onSectionClick(AdapterView<?> adapterView, View view, int section, long id) {

        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
            // Taps that come before the first load has finished are dropped, because the adapter
            // does not exist yet.
            if (mAdapter == null) {
                return;
            }
            CompareMount data = (CompareMount) mAdapter.getItem(section, position);
            // If the host activity does not implement MultiFragmentSelectable, a tap does nothing.
            if (data != null && getActivity() instanceof SelectorViewHelper.MultiFragmentSelectable) {
                ArrayList<Selectable> selectedList = ((SelectorViewHelper.MultiFragmentSelectable) getActivity())
                        .getSelectDatas();
                ArrayList<MemberData> existedList = ((SelectorViewHelper.MultiFragmentSelectable) getActivity())
                        .getExistedtDatas();
                // Modes 1, 2 and 3 start the picker through the activity with
                // REQUESTCODE_SELECTED_MEMBER_DATAS.
                // The result therefore goes to the host activity's onActivityResult, not this
                // fragment's.
                if (checkMode == 3 || checkMode == 1
                        || checkMode == 2) {
                    Intent intent = new Intent(getActivity(), ContactMemberSelectActivity.class);
                    if (checkMode == 3) {
                        FileData fileData = ((SelectorViewHelper.MultiFragmentSelectable) getActivity()).getFileData();
                        // send_file_type is read from the host activity's own launch intent. It
                        // falls back to 0 when that intent lacks it.
                        int sendFileType = getActivity().getIntent().getIntExtra("send_file_type", 0);
                        intent.putExtra("filedata", fileData);
                        intent.putExtra("send_file_type", sendFileType);
                    }

                    // Mode 1 passes the organisation id and the selected role index taken from the
                    // host.
                    if (checkMode == 1) {
                        int orgId = ((SelectorViewHelper.MultiFragmentSelectable) getActivity()).getOrgId();
                        int roleId = ((SelectorViewHelper.MultiFragmentSelectable) getActivity()).getRoleSelectedIndex();
                        intent.putExtra("org_id", orgId);
                        intent.putExtra("role_selected_item", roleId);
                    }

                    // Mode 2 passes the host's group id and this fragment's enterprise id, which
                    // may still be -1.
                    if (checkMode == 2) {
                        int groupId = ((SelectorViewHelper.MultiFragmentSelectable) getActivity()).getGroupId();
                        intent.putExtra("add_group_member_group_id", groupId);
                        intent.putExtra("ent_id", mEntId);
                    }
                    // These extras are added for every one of modes 1, 2 and 3.
                    intent.putExtra("mount_id", data.getMountId());
                    intent.putExtra("member_datas", selectedList);
                    intent.putExtra("check_mode", checkMode);
                    intent.putExtra("member_in_dialog", existedList);
                    getActivity().startActivityForResult(intent, Constants.REQUESTCODE_SELECTED_MEMBER_DATAS);
                } else if (checkMode == 15) {
                    Intent intent = new Intent(getActivity(), ContactMemberSelectActivity.class);
                    intent.putExtra("mount_id", data.getMountId());
                    intent.putExtra("check_mode", checkMode);
                    intent.putExtra("member_in_dialog", existedList);
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Does not reset isViewBinded. Values changed after the first load take effect only through
     * reBindView.
     */
    public void bindData(int checkMode, int entId) {
        this.checkMode = checkMode;
        this.mEntId = entId;
    }

    @Override
    public void bindView() {
        if (!isViewBinded) {
            // Cancelling the earlier task means only the newest load can install an adapter.
            if (mMemberTask != null) {
                mMemberTask.cancel(true);
            }
            mMemberTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... voids) {
                    return MountDataBaseManager.getInstance().getMountsGroupByEntName();
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    // A null result leaves the loading text and keeps isViewBinded false, so the
                    // next bindView tries again.
                    if (o == null) {
                        return;
                    }
                    SparseArray<ArrayList<CompareMount>> sparseArray = (SparseArray<ArrayList<CompareMount>>) o;

                    ArrayList<EntData> entLists = new ArrayList<EntData>();
                    // For example, an mEntId of 5 gives a one-item list holding that enterprise,
                    // while -1 or 0 gives getAllEnts(false).
                    if (mEntId > 0) {
                        EntData data = MountDataBaseManager.getInstance().getEntDataFromEntId(mEntId);
                        entLists.add(data);
                    } else {
                        entLists = MountDataBaseManager.getInstance().getAllEnts(false);
                    }
                    mAdapter = new ContactMemberAdapter(getActivity(), sparseArray, entLists, 1);
                    mContactMemberList.setAdapter(mAdapter);
                    // Set only after the adapter is attached, so later bindView calls skip
                    // loading.
                    isViewBinded = true;
                    mTv_emptyView.setText(R.string.yk_empty_view_no_member_text);
                }
            }.execute();
        }
    }

    @Override
    public void refreshView() {

    }

    @Override
    public void reBindView() {
        // Clears the flag so the bindView call below always starts a fresh load.
        if (isViewBinded) {
            isViewBinded = false;
        }
        bindView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // AsyncTask skips onPostExecute after cancel, so a detached fragment never touches its
        // views.
        if (mMemberTask != null) {
            mMemberTask.cancel(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each lifecycle override below wraps its super call in NBS session or trace calls and
        // adds no other behaviour.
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
                "com.velvovik.cloud.fragmentitem.ContactMemberFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.ContactMemberFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
                .fragmentSessionStarted(getClass().getName(), "com.velvovik.cloud.fragmentitem.ContactMemberFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.velvovik.cloud.fragmentitem.ContactMemberFragment");
    }
}
