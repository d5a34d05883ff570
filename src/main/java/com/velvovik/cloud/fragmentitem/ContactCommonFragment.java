/*
 * Shows the common contacts for one enterprise id and keeps each row's selected, checked or state
 * flag in step with the selection held by the host activity. After the activity is created,
 * bindView reads the cached list in the background and builds the adapter. getCommonMembersFromNet
 * then asks MemberDataFetcher to refresh and reads the cache again. Both paths run
 * dealSelectCheckData before rows reach the adapter. Later bindView calls only copy the host's
 * selection onto the existing rows, while taps, removals and activity results edit mSelectedData
 * and report it back to the host.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.TransferMemberActivity;
import com.velvovik.cloud.adapter.ContactCommonAdapter;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.net.MemberDataFetcher;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.cloud.views.SelectorViewHelper;
import com.velvovik.library.data.ItemDataSelectListener;
import com.velvovik.library.data.Selectable;
import com.velvovik.library.exception.GKException;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

/**
 * 常用联系人Fragment
 */
@NBSInstrumented
public class ContactCommonFragment extends TabFragment implements
        ItemDataSelectListener, SelectorViewHelper.RemoveListener {

    public NBSTraceUnit _nbs_trace;

    private ListView mCommonListView;

    private ContactCommonAdapter mCommonAdapter;

    /**
     * Set by bindData. Modes 1, 2 and 3 turn on selection syncing, and mode 3 also caps ticks at
     * 30. Mode 15 gives existing members state 0 and opens TransferMemberActivity on a tap. With
     * 0, the default, none of these run.
     */
    private int checkMode = 0;

    /**
     * Held so onDetach can cancel the cache load.
     */
    private AsyncTask mGetCommonContactTask;

    private TextView mTV_empty;

    /**
     * Enterprise id passed to MemberDataManager.getCommonContact by both loads; it stays -1 until
     * bindData sets it.
     */
    private int mEntId = -1;

    /**
     * Held so onDetach can cancel the network load.
     */
    private AsyncTask mGetCommonMembersFromNetTask;

    /**
     * Working selection: replaced by the host's getSelectDatas result in dealSelectCheckData and
     * on rebinding, then edited by taps and removals and sent back through refreshSelectedData.
     */
    private ArrayList<Selectable> mSelectedData = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.ContactCommonFragment");
        // Inflated without a parent, so the container is only passed to the tracing call below.
        final View mFragmentView = inflater.inflate(R.layout.contact_common_fragment, null);
        initView(mFragmentView);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
                "com.velvovik.cloud.fragmentitem.ContactCommonFragment");
        return mFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load starts here because dealSelectCheckData and the adapter both need the
        // host activity.
        bindView();
    }

    /**
     * A host that implements MultiFragmentSelectable gets this fragment registered under its simple
     * class name.
     */
    private void initView(View contentView) {
        mCommonListView = (ListView) contentView.findViewById(R.id.list);
        // The ListView shows this view while its adapter is unset or empty, so the loading and
        // no-member texts set on mTV_empty appear there.
        mCommonListView.setEmptyView(contentView.findViewById(R.id.empty_ll));
        mTV_empty = (TextView) contentView.findViewById(R.id.empty);
        if (getActivity() instanceof SelectorViewHelper.MultiFragmentSelectable) {
            ((SelectorViewHelper.MultiFragmentSelectable) getActivity())
                    .addListener(this, ContactCommonFragment.class.getSimpleName());
        }
    }

    /**
     * Only stores the mode and enterprise id; it starts no load, so the values must be set before
     * a load task reads them.
     */
    public void bindData(final int checkMode, final int mEntId) {
        this.checkMode = checkMode;
        this.mEntId = mEntId;
    }

    /**
     * 获取常用联系人数据
     */
    private void getCommonMembersFromNet() {
        // Without a network only the dialog is shown, and the list keeps whatever the cache load
        // produced.
        if (!YKUtil.isNetworkAvailableEx()) {
            YKUtilDialog.showNetDisconnectDialog();
        } else {
            mGetCommonMembersFromNetTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    try {
                        // The fetch result itself is not used: the list is read back from
                        // MemberDataManager below, so a failed fetch is only logged and the cached
                        // list is still returned.
                        MemberDataFetcher.getInstance().getCommonMembers();
                    } catch (GKException e) {
                        e.printStackTrace();
                    }
                    return MemberDataManager.getInstance().getCommonContact(mEntId);
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    if (o != null) {
                        ArrayList<MemberData> memberDatas_temp = (ArrayList<MemberData>) o;
                        dealSelectCheckData(memberDatas_temp);
                        // The adapter exists only if the cache load returned a list. Otherwise
                        // it is built here.
                        if (mCommonAdapter != null) {
                            mCommonAdapter.setList(memberDatas_temp);
                            mCommonAdapter.notifyDataSetChanged();
                        } else {
                            mCommonAdapter = new ContactCommonAdapter(getActivity(), memberDatas_temp,
                                    checkMode, ContactCommonFragment.this);
                            mCommonListView.setAdapter(mCommonAdapter);
                            isViewBinded = true;
                        }
                    }
                    // Replaces the loading text whether or not a list came back.
                    mTV_empty.setText(R.string.yk_empty_view_no_member_text);
                }
            }.execute();
        }
    }


    public void bindView() {
        // isViewBinded comes from TabFragment and turns true once an adapter is set, so the first
        // call loads while later calls only resync the selection.
        if (!isViewBinded) {
            // Skipped while not attached, since the load needs the activity and its resources.
            if (isAdded()) {

                mTV_empty.setText(R.string.tip_is_loading);

                mGetCommonContactTask = new AsyncTask<Void, Void, Object>() {
                    @Override
                    protected Object doInBackground(Void... params) {
                        ArrayList<MemberData> memberDatas_temp = MemberDataManager.getInstance()
                                .getCommonContact(mEntId);
                        return memberDatas_temp;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        if (o != null) {
                            ArrayList<MemberData> memberDatas_temp = (ArrayList<MemberData>) o;
                            // Runs on the UI thread, so the selected/checked flags are set
                            // before the adapter first sees the list.
                            dealSelectCheckData(memberDatas_temp);
                            ContactCommonFragment.this.mCommonAdapter
                                    = new ContactCommonAdapter(getActivity(), memberDatas_temp,
                                    checkMode, ContactCommonFragment.this);
                            mCommonListView.setAdapter(ContactCommonFragment.this.mCommonAdapter);

                            isViewBinded = true;

                            mTV_empty.setText(R.string.yk_empty_view_no_member_text);

                        }
                        // Runs even when the cache returned null, so the network path can still
                        // build the adapter.
                        getCommonMembersFromNet();
                    }
                }.execute();
            }
        } else {
            // Rebind path: rows keep their data and only their selected flag is reset to match the
            // host. For example, host ids {4, 9} leave rows 4 and 9 selected and clear every other
            // row.
            if ((checkMode == 1
                    || checkMode == 3
                    || checkMode == 2)
                    && getActivity() instanceof SelectorViewHelper.MultiFragmentSelectable) {
                mSelectedData = ((SelectorViewHelper.MultiFragmentSelectable) getActivity())
                        .getSelectDatas();
                if (mCommonAdapter != null) {
                    for (Object object : mCommonAdapter.getList()) {
                        if (object instanceof MemberData) {
                            MemberData memberData = (MemberData) object;
                            if (mSelectedData.size() > 0) {
                                boolean isContain = false;
                                for (Selectable selectable : mSelectedData) {
                                    if (memberData.getMemberId() == ((MemberData) selectable).getMemberId()) {
                                        memberData.setSelected(true);
                                        isContain = true;
                                        break;
                                    }
                                }
                                if (!isContain) {
                                    memberData.setSelected(false);
                                }
                            } else {
                                memberData.setSelected(false);
                            }
                        }
                    }
                    mCommonAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * In modes 1, 2 and 3, a row whose member id is in the host's selection becomes selected, and
     * a row whose id is in the host's existing list becomes checked. In mode 15, rows matching
     * existing members get state 0. Each search stops at the first matching row. Flags are only
     * set here, never cleared.
     */
    private void dealSelectCheckData(ArrayList<MemberData> memberDatas_temp) {
        if (checkMode == 1
                || checkMode == 3
                || checkMode == 2) {
            mSelectedData = ((SelectorViewHelper.MultiFragmentSelectable) getActivity())
                    .getSelectDatas();
            if (mSelectedData != null && mSelectedData.size() > 0) {
                for (Object object : mSelectedData) {
                    for (int i = 0; i < memberDatas_temp.size(); i++) {
                        if (((MemberData) object).getMemberId() == memberDatas_temp.get(i).getMemberId()) {
                            memberDatas_temp.get(i).setSelected(true);
                            break;
                        }
                    }
                }
            }
            ArrayList<MemberData> memberDatas_Existed
                    = ((SelectorViewHelper.MultiFragmentSelectable) getActivity())
                    .getExistedtDatas();
            if (memberDatas_Existed != null && memberDatas_Existed.size() > 0) {
                for (MemberData memberData : memberDatas_Existed) {
                    for (int i = 0; i < memberDatas_temp.size(); i++) {
                        if (memberData.getMemberId() == memberDatas_temp.get(i).getMemberId()) {
                            memberDatas_temp.get(i).setChecked(true);
                            break;
                        }
                    }
                }
            }
        }
        if (checkMode == 15) {
            ArrayList<MemberData> memberDatas_Existed
                    = ((SelectorViewHelper.MultiFragmentSelectable) getActivity())
                    .getExistedtDatas();
            for (MemberData memberData : memberDatas_Existed) {
                for (int i = 0; i < memberDatas_temp.size(); i++) {
                    if (memberData.getMemberId() == memberDatas_temp.get(i).getMemberId()) {
                        memberDatas_temp.get(i).setState(0);
                        break;
                    }
                }
            }
        }
    }

    /**
     * An empty override; a refreshView call on this tab changes nothing.
     */
    public void refreshView() {
    }

    /**
     * Clears the bound flag so bindView takes the full load path again, rebuilding the adapter
     * from the cache and then the network.
     */
    public void reBindView() {
        if (isViewBinded)
            isViewBinded = false;
        bindView();
    }

    @Override
    public void onCheckOnSelected(boolean isChecked, int position) {
        MemberData memberData = (MemberData) mCommonAdapter.getItem(position);
        // In mode 3 a new tick is refused once 30 members are held, and only a toast appears;
        // unticking is always let through.
        if (checkMode == 3
                && isChecked && mSelectedData.size() >= 30) {
            UtilDialog.showNormalToast(R.string.yk_share_file_max_tip);
        } else {
            memberData.setSelected(isChecked);
            mCommonAdapter.notifyDataSetChanged();
            if (memberData.isSelected()) {
                // ArrayList.remove matches by equals, so the row must equal the stored entry for
                // it to be dropped.
                mSelectedData.add(memberData);
            } else {
                mSelectedData.remove(memberData);
            }
            ((SelectorViewHelper.MultiFragmentSelectable) getActivity()).refreshSelectedData(mSelectedData);
        }
    }

    @Override
    public void onItemClick(int position) {
        MemberData data = (MemberData) mCommonAdapter.getItem(position);
        // Only mode 15 reacts to a tap. The member goes to TransferMemberActivity under
        // member_data. CLEAR_TOP with SINGLE_TOP reuses an instance already on the back stack
        // instead of stacking a new one.
        if (checkMode == 15) {
            Intent intent = new Intent(getActivity(), TransferMemberActivity.class);
            intent.putExtra("member_data", data);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only the member-selection result is handled. Each row is marked selected when its id
            // appears in the returned member_datas list, and mSelectedData is left as it was.
            case Constants.REQUESTCODE_SELECTED_MEMBER_DATAS:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<MemberData> selectDatas = data.getParcelableArrayListExtra(
                            "member_datas");
                    if (mCommonAdapter != null) {
                        for (Object object : mCommonAdapter.getList()) {
                            if (object instanceof MemberData) {
                                MemberData memberData = (MemberData) object;
                                for (MemberData selectMember : selectDatas) {
                                    if (memberData.getMemberId() == selectMember.getMemberId()) {
                                        memberData.setSelected(true);
                                        break;
                                    }
                                    memberData.setSelected(false);
                                }
                            }
                        }
                        mCommonAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    @Override
    public void onRemove(Selectable data) {
        // Ignored until an adapter exists; otherwise the row is unselected through the adapter and
        // the shortened list goes back to the host.
        if (mCommonAdapter != null) {
            mCommonAdapter.unSelect((MemberData) data);
            mSelectedData.remove(data);
            ((SelectorViewHelper.MultiFragmentSelectable) getActivity())
                    .refreshSelectedData(mSelectedData);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // cancel(true) stops onPostExecute from running for a detached fragment and interrupts a
        // running doInBackground.
        if (mGetCommonContactTask != null)
            mGetCommonContactTask.cancel(true);
        if (mGetCommonMembersFromNetTask != null)
            mGetCommonMembersFromNetTask.cancel(true);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Tracing opens before super.onCreate and the create step is closed after it; the other
        // lifecycle overrides bracket super the same way.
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
                "com.velvovik.cloud.fragmentitem.ContactCommonFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.ContactCommonFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
                .fragmentSessionStarted(getClass().getName(), "com.velvovik.cloud.fragmentitem.ContactCommonFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.velvovik.cloud.fragmentitem.ContactCommonFragment");
    }
}
