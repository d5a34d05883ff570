/*
 * Shows a library's members as a selectable list and keeps the picked members in mSelectedData,
 * which a SelectorViewHelper panel displays and edits. The intent gives mount_id and check_mode,
 * plus role_selected_item in mode 1. The mount's enterprise and name are read into compareMount.
 * bindView first loads cached members on a background task; when that finishes, getMemberData
 * refreshes from the server and reloads the list. Both loads pass their list through
 * dealSelectCheckData before the adapter shows it, and the search menu appears only once an
 * adapter exists. Confirming in mode 1 submits the picks with the chosen role. finish always
 * returns the picks and the role index with RESULT_OK.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.MemberSelectAdapter;
import com.velvovik.cloud.callhelper.MemberSelectHelper;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.net.MemberDataFetcher;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.cloud.views.SelectorViewHelper;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.data.ItemDataSelectListener;
import com.velvovik.library.data.Selectable;
import com.velvovik.library.exception.GKException;
import com.velvovik.library.fragment.SearchAble;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

/**
 * Describe：联系人库成员添加:通过标准库邀请或者添加
 */
@NBSInstrumented
public class ContactMemberSelectActivity extends BaseActionBarActivity implements ItemDataSelectListener, View.OnClickListener, SelectorViewHelper.RemoveListener,
        SelectorViewHelper.RoleAble, SearchAble, SearchView.OnQueryTextListener {
    public NBSTraceUnit _nbs_trace;
    private CompareMount compareMount;
    /**
     * Mount id from the intent, 0 when absent. It is used with the enterprise id to read the
     * member list.
     */
    private int mMountId;
    /**
     * Mode from check_mode. The values tested here are 1, 2, 3 and 15; any other value skips all
     * marking in dealSelectCheckData.
     */
    private int mCheckMode;
    private ArrayList<EntRoleData> mEntRoles;
    ListView mLV_Members;
    TextView mTV_Empty;
    TextView mTV_emptyTip;
    View mNetworkEmptyView;

    LinearLayout mLl_containerView;
    /**
     * Becomes true once an adapter is set. onCreateOptionsMenu adds the search menu only then.
     */
    private boolean mViewBinded;
    private MemberSelectAdapter mMemberAdapter;
    private SelectorViewHelper<MemberData> mHelper;

    private AsyncTask mMemberTask;
    /**
     * Index into both mRoleNames and mEntRoles; -1 means no role is chosen.
     */
    private int mRoleSelectedIndex = -1;
    private ArrayList<String> mRoleNames;
    /**
     * Current picks. They are shared with the selector panel through bindList and returned by
     * finish.
     */
    private ArrayList<MemberData> mSelectedData = new ArrayList<MemberData>();
    private AsyncTask mGetDataTask;
    private MemberSelectHelper mMemberSelectHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_contact_member_select);
        mLV_Members = (ListView) findViewById(R.id.list);
        mNetworkEmptyView = findViewById(R.id.yk_internet_empty_view_rl);
        mLl_containerView = (LinearLayout) findViewById(R.id.ll_container);
        View emptyView = findViewById(R.id.yk_contact_member_select_empty_view_rl);
        mTV_Empty = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_text_tv);
        mTV_emptyTip = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_tip_tv);
        mMountId = getIntent().getIntExtra("mount_id", 0);
        mCheckMode = getIntent().getIntExtra("check_mode", 0);
        compareMount = new CompareMount();
        // Fills compareMount from the database for mMountId. Its enterprise id and name drive the
        // title, the roles and the member lists.
        MountDataBaseManager.getInstance().getMount(mMountId, compareMount);
        setTitle(compareMount.getOrgName());
        // Role names are loaded only in mode 1, so mRoleNames stays null in every other mode.
        if (mCheckMode == 1) {
            mRoleSelectedIndex = getIntent().getIntExtra("role_selected_item", -1);
            getRoleName(compareMount.getEntId());
        }
        bindView();
        mMemberSelectHelper = new MemberSelectHelper();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void bindView() {
        mHelper = new SelectorViewHelper<MemberData>(this, this);
        mHelper.initView(mLl_containerView);
        mHelper.bindList(mSelectedData);
        mHelper.setOnConfirmButton(this);
        mHelper.addListener(this, ContactMemberSelectActivity.class.getSimpleName());
        mLl_containerView.findViewById(R.id.select_container_role_ll).setOnClickListener(this);
        // Restores the role title from the role_selected_item index passed in.
        if (mRoleSelectedIndex > -1) {
            mHelper.setTitle(mRoleNames.get(mRoleSelectedIndex));
        }
        mNetworkEmptyView.setVisibility(View.GONE);
        // The list's empty view shows the loading text until a load finishes.
        mLV_Members.setEmptyView(findViewById(R.id.yk_contact_member_select_empty_view_rl));
        mTV_Empty.setText(R.string.tip_is_loading);
        // The first load reads the cached list in the background. Its onPostExecute always starts
        // the network refresh, even when the cache returned null.
        mMemberTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return MemberDataManager.getInstance().getCompleteMemberDataList(compareMount.getEntId(), mMountId);
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (o != null) {
                    ArrayList<MemberData> memberDatas = (ArrayList<MemberData>) o;
                    dealSelectCheckData(memberDatas);
                    // The last argument is false in mode 15 and true in every other mode.
                    mMemberAdapter = new MemberSelectAdapter(ContactMemberSelectActivity.this, memberDatas, ContactMemberSelectActivity.this, false, mCheckMode != 15);
                    mLV_Members.setAdapter(mMemberAdapter);
                    mViewBinded = true;
                    // Rebuilds the options menu so the search item now appears.
                    supportInvalidateOptionsMenu();
                }
                getMemberData();
            }
        }.execute();
    }

    private void getMemberData() {
        // Without a network connection the cached list stays as shown, and the empty view reports
        // that there is no connection.
        if (!YKUtil.isNetworkAvailableEx()) {
            mTV_Empty.setText(R.string.tip_net_is_not_available);
            mNetworkEmptyView.setVisibility(View.VISIBLE);
            YKUtilDialog.showNetDisconnectDialog();
        } else {
            mGetDataTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    try {
                        // A fetch failure is only logged. The local list is then read again and
                        // shown.
                        MemberDataFetcher.getInstance().getMembersInLibrary(compareMount);
                    } catch (GKException e) {
                        e.printStackTrace();
                    }
                    return MemberDataManager.getInstance().getCompleteMemberDataList(compareMount.getEntId(), mMountId);
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    ArrayList<MemberData> memberList = (ArrayList<MemberData>) o;
                    if (o != null) {
                        dealSelectCheckData(memberList);
                    }
                    // The refreshed list goes into the adapter built by the first load, or builds
                    // the adapter when the first load had no list.
                    if (mMemberAdapter != null) {
                        mMemberAdapter.setList(memberList);
                        mMemberAdapter.notifyDataSetChanged();
                    } else if (memberList != null) {
                        mMemberAdapter = new MemberSelectAdapter(ContactMemberSelectActivity.this, memberList, ContactMemberSelectActivity.this, false, mCheckMode != 15);
                        mLV_Members.setAdapter(mMemberAdapter);
                        mViewBinded = true;
                        supportInvalidateOptionsMenu();
                    }
                    // After the refresh, the empty text switches from loading to no members.
                    mTV_Empty.setText(R.string.yk_empty_view_no_member_text);
                    // Rebinds the panel because dealSelectCheckData may have replaced the contents
                    // of mSelectedData.
                    mHelper.bindList(mSelectedData);
                }
            }.execute();
        }

    }

    /**
     * Marks a freshly loaded list against intent extras, matching by member id. Mode 15 sets state
     * 0 on members already in the dialog. Modes 1, 2 and 3 check those members. member_datas
     * becomes the selection on the load that builds the adapter, and rows matching the selection
     * are marked selected.
     */
    private void dealSelectCheckData(ArrayList<MemberData> memberList) {
        if (mCheckMode == 15) {
            ArrayList<MemberData> existDatas = getIntent().getParcelableArrayListExtra("member_in_dialog");
            // Each member already in the dialog sets state 0 on its first row with a matching id.
            // For example, an entry with id 5 sets state 0 on the row with id 5.
            for (MemberData existMember : existDatas) {
                for (MemberData memberData : memberList) {
                    if (existMember.getMemberId() == memberData.getMemberId()) {
                        memberData.setState(0);
                        break;
                    }
                }
            }
        } else if (mCheckMode == 1
                || mCheckMode == 3
                || mCheckMode == 2) {
            ArrayList<MemberData> existDatas = getIntent().getParcelableArrayListExtra("member_in_dialog");
            // Checked rows are matched by id, and the inner loop stops at the first match.
            if (existDatas != null && existDatas.size() > 0) {
                for (MemberData existMember : existDatas) {
                    for (MemberData memberData : memberList) {
                        if (existMember.getMemberId() == memberData.getMemberId()) {
                            memberData.setChecked(true);
                            break;
                        }
                    }
                }
            }
            ArrayList<MemberData> list = getIntent().getParcelableArrayListExtra("member_datas");
            // Only the load that builds the adapter takes the preselection. A later load keeps the
            // current picks and marks its rows from them.
            if (list != null && mMemberAdapter == null) {
                mSelectedData.clear();
                mSelectedData.addAll(list);
            }
            // Every row whose id equals any pick is marked selected. For example, picks with ids 4
            // and 9 mark the rows with ids 4 and 9.
            for (MemberData memberData : memberList) {
                for (MemberData entData : mSelectedData) {
                    if (memberData.getMemberId() == entData.getMemberId()) {
                        memberData.setSelected(true);
                    }
                }
            }
        }
    }

    private void getRoleName(int entId) {
        // The list starts empty, so an entId of 0 or less leaves no role names.
        mRoleNames = new ArrayList<>();
        if (entId > 0) {
            // mEntRoles and mRoleNames keep the same order, so one index addresses both.
            mEntRoles = MountDataBaseManager.getInstance().getRoleDatasFromEnt(entId);
            for (int i = 0; i < mEntRoles.size(); i++) {
                String itemName = mEntRoles.get(i).getName();
                mRoleNames.add(itemName);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mViewBinded) {
            getMenuInflater().inflate(R.menu.yk_menu_contact_lib_member_select, menu);
            MenuItem menuItem = menu.findItem(R.id.yk_contact_lib_member_select_search_menu);
            setUpSearchView(menuItem, menu, getString(R.string.yk_library_search_members_hint), this, null);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCheckOnSelected(boolean selected, int position) {
        MemberData memberData = (MemberData) mMemberAdapter.getItem(position);
        // In mode 3 a new pick beyond 30 is refused with a toast, while unselecting is always
        // allowed. With 30 members picked, a 31st is refused.
        if (mCheckMode == 3 && selected && mSelectedData.size() >= 30) {
            UtilDialog.showNormalToast(R.string.yk_share_file_max_tip);
        } else {
            memberData.setSelected(selected);
            if (memberData.isSelected()) {
                mSelectedData.add(memberData);
            } else {
                mSelectedData.remove(memberData);
            }
            mMemberAdapter.notifyDataSetChanged();
            // The panel is rebound after each change so it matches mSelectedData.
            mHelper.bindList(mSelectedData);
        }
    }

    @Override
    public void onItemClick(int position) {
        MemberData memberData = (MemberData) mMemberAdapter.getItem(position);
        // Only mode 15 reacts to a row tap. It opens TransferMemberActivity with that member, and
        // the flags reuse an existing instance of it on the back stack.
        if (mCheckMode == 15) {
            Intent i = new Intent(this, TransferMemberActivity.class);
            i.putExtra("member_data", memberData);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.select_container_role_ll) {
            Intent i = new Intent(this, RoleSelectedActivity.class);
            // The role list is passed to the picker, and the result arrives in onActivityResult
            // under REQUESTCODE_ROLE_SELECTED_RESULT.
            i.putExtra("role_datas", mEntRoles);
            startActivityForResult(i, Constants.REQUESTCODE_ROLE_SELECTED_RESULT);
        } else if (id == R.id.select_container_member_selected_confirm_btn) {
            switch (mCheckMode) {
                case 2://群组添加成员
                    String uid = "";
                    for (int i = 0; i < mSelectedData.size(); i++) {
                        if (i == mSelectedData.size() - 1) {
                            uid = uid + mSelectedData.get(i).getMemberId();
                        } else {
                            uid = uid + mSelectedData.get(i).getMemberId() + ",";
                        }
                    }
                    getIntent().getIntExtra("add_group_member_group_id", 0);
                    getIntent().getIntExtra("ent_id", 0);
                    break;
                case 1:
                    // When no role is chosen, stop with a tip before the role list is indexed.
                    if (mRoleSelectedIndex < 0) {
                        UtilDialog.showNormalToast(R.string.tip_select_a_role);
                        break;
                    }
                    String member_id = "";
                    // Ids are joined with commas and no trailing comma, so ids 3, 7 and 12 give
                    // "3,7,12"; no picks give "".
                    for (int i = 0; i < mSelectedData.size(); i++) {
                        if (i == mSelectedData.size() - 1) {
                            member_id = member_id + mSelectedData.get(i).getMemberId();
                        } else {
                            member_id = member_id + mSelectedData.get(i).getMemberId() + ",";
                        }
                    }
                    // The role id is taken from the same index as the displayed role name.
                    int mRoleId = mEntRoles.get(mRoleSelectedIndex).getId();
                    int mLibraryId = getIntent().getIntExtra("org_id", 0);
                    // The org_id extra names the library, defaulting to 0.
                    mMemberSelectHelper.addLibraryMember(this, compareMount.getEntId(), mLibraryId, member_id, mRoleId);
                    break;
                default:
                    break;
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onRemove(Selectable data) {
        // A removal from the panel clears the row's mark in the adapter, then updates the pick
        // list and the panel.
        mMemberAdapter.unSelect((MemberData) data);
        mSelectedData.remove(data);
        mHelper.bindList(mSelectedData);
    }

    @Override
    public void finish() {
        // Every finish, including going back, returns RESULT_OK with the current picks and role
        // index under the same keys this screen reads on start.
        Intent i = new Intent();
        i.putExtra("member_datas", mSelectedData);
        i.putExtra("role_selected_item", mRoleSelectedIndex);
        setResult(RESULT_OK, i);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.REQUESTCODE_ROLE_SELECTED_RESULT:
                if (resultCode == RESULT_OK) {
                    // The index is -1 when the extra is missing, and the title changes only for an
                    // index of 0 or more.
                    mRoleSelectedIndex = data.getIntExtra("role_selected_item", -1);
                    if (mRoleSelectedIndex > -1) {
                        mHelper.setTitle(mRoleNames.get(mRoleSelectedIndex));
                    }
                }
                break;
        }
    }

    @Override
    public boolean roleSelectable() {
        // The role picker is offered only in mode 1, and an index of -2 turns it off.
        return mCheckMode == 1 && mRoleSelectedIndex != -2;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper's request and cancels both load tasks when the activity is destroyed.
        if (mMemberSelectHelper != null) {
            mMemberSelectHelper.closeRequest();
        }
        if (mMemberTask != null) {
            mMemberTask.cancel(true);
        }
        if (mGetDataTask != null) {
            mGetDataTask.cancel(true);
        }
    }

    @Override
    public void onSearch(String keyWord) {
        // Search does nothing until an adapter exists.
        if (mMemberAdapter != null) {
            mMemberAdapter.setKeyWord(keyWord);
            mMemberAdapter.getFilter().filter(keyWord);
            // An empty keyword restores the no-members text and hides the tip. Any other keyword
            // shows the search-empty text with the tip.
            mTV_Empty.setText(TextUtils.isEmpty(keyWord) ? R.string.yk_empty_view_no_member_text : R.string.yk_search_empty_view_text);
            mTV_emptyTip.setVisibility(TextUtils.isEmpty(keyWord) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void closeSearch() {
        // Closing the search resets the filter by searching with an empty keyword.
        onSearch("");
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        onSearch(query);
        // Returning false leaves the search view's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        onSearch(newText);
        return false;
    }

    /**
     * This and the lifecycle overrides below only wrap the superclass calls with instrumentation
     * hooks.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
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
