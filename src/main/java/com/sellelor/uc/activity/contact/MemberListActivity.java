/*
 * Shows the members of one discussion group, lets the owner remove members by swiping a row, and
 * opens the contact picker to invite more. onCreate reads the intent and builds the views, then
 * initData starts DataLoadTask. That task sorts the members on a pool thread into one flat list of
 * rows and marker objects; its onPostExecute stores the lists, builds or refreshes the adapter,
 * and starts a tag query when the discussion carries tag JSON. The data list is handed to the
 * adapter by reference, so later in-place edits (tag results, deletions) show after
 * notifyDataSetChanged. onFinish(Discussion) repeats the load with a new discussion, and
 * selectAddMember reuses the member lists the last load produced.
 */
package com.sellelor.uc.activity.contact;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.external.swipe.listview.SwipeMenu;
import com.sellelor.external.swipe.listview.SwipeMenuListView;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.msgmgr.GroupKickMemberTask;
import com.sellelor.uc.activity.select.QueryTagByIdTask;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromGrpAddMember;
import com.sellelor.uc.adapter.DiscussionMemberAdapter;
import com.sellelor.uc.adapter.OnMemberDeleteListener;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ListViewSwipeMenuCreate;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.SlipLimitedListViewTouchListener;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.contact.HighLevelTag;
import com.sellelor.uc.biz.contact.MemberInfo;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Also acts as the swipe-dismiss callback and as the listener that receives a reloaded Discussion.
 */
@NBSInstrumented
public class MemberListActivity extends BaseActivity implements View.OnClickListener,
        SlipLimitedListViewTouchListener.OnDismissCallback, OnTaskFinishListener<Discussion> {
    public static final String TAG = "MemberListActivity";

    public NBSTraceUnit _nbs_trace;

    SwipeMenuListView memberListView;
    DiscussionMemberAdapter adapter;
    ImageView backBtn;
    TextView titleTV;
    private ImageView addMemberIV;
    Discussion discussion;
    /**
     * Read from the intent before initView, which uses it to decide whether the add-member icon
     * gets a click listener.
     */
    private boolean isShowInviteIcon = true;
    /**
     * Set in setAdapterdata: true only when the logged-in user owns the discussion and the
     * discussion has not ended; it gates the swipe menu and the adapter's delete mode.
     */
    private boolean deleteMode = false;

    /**
     * Flat list of mixed row objects, in order: owner, an Integer(1) marker, an empty list
     * standing in for the tag rows, tag members, an empty String marker, then normal members. The
     * owner pair and the tag section each appear only when present.
     */
    List<Object> data;
    /**
     * Comes from the intent or from a reloaded Discussion; when null, DataLoadTask fetches the
     * members from DiscussionMgr instead.
     */
    List<MemberInfo> memberList;
    /** 标签下的成员列表 */
    private List<MemberInfo> tagMembres;
    /** 非标签下的成员列表 */
    private List<MemberInfo> normalMembres;
    /** 群组创建者 */
    private MemberInfo owner;
    /** 成员标签（json格式）*/
    private String tagData;
    /** 是否已获取最新的标签数据 */
    private boolean hasQueryTag;
    /** 是否正在查询标签 */
    private boolean isQueryTaging;
    /** 标签列表 */
    private List<HighLevelTag> tags;

    /**
     * Number of members in the tag section; updated only when the discussion has tag JSON, and
     * passed to the adapter on every setAdapterdata call.
     */
    private int tagMembersCount = 0;

    @Override
    protected void setStatusBarBg(Activity activity) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing instrumentation; the matching end call closes the create trace once the views
        // and loading are set up.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addressbook_group_member_list);
        // Must run before initView, because initView reads isShowInviteIcon.
        processExtraData();
        initView();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void processExtraData() {
        // Missing extra defaults to true, so the add icon is shown unless a caller turns it off.
        isShowInviteIcon = getIntent().getBooleanExtra("extra_show_invite_icon", true);
    }

    private void initView() {
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        memberListView = (SwipeMenuListView) findViewById(R.id.member_gv);
        memberListView.setDefaultAllSwipeAble(true);

        addMemberIV = (ImageView) findViewById(R.id.common_option_btn);
        addMemberIV.setImageResource(R.drawable.add_member);
        // When false the icon keeps its layout visibility and gets no click listener, so taps on
        // it do nothing.
        if (isShowInviteIcon == true) {
            addMemberIV.setVisibility(View.VISIBLE);
            addMemberIV.setOnClickListener(this);
        }

        backBtn.setOnClickListener(this);

        // Installed for every screen here; setAdapterdata removes it again when the user is not
        // allowed to delete.
        ListViewSwipeMenuCreate menuCreate = new ListViewSwipeMenuCreate(this);
        memberListView.setMenuCreator(menuCreate);
        memberListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener1() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    // Only the first menu item (delete) is handled; other indices are consumed
                    // without action because the method always returns true.
                    case 0: // Delete
                        deleteMember(position);
                }
                return true;
            }
        });
    }

    private void initData() {
        // 1. 初始化参数数据，如discussion
        memberList = getIntent().getParcelableArrayListExtra("extra_contacter_list");
        discussion = (Discussion) getIntent().getSerializableExtra("extra_discussion");
        if (discussion != null) {
            updateMemberListTitle();
        }

        // 2. 把成员信息按正确顺序分布到data中，以便保持在界面的不同分组中显示
        DataLoadTask task = new DataLoadTask();
        // Started before the refresh task below; doInBackground reads memberList, so that field
        // must already be assigned here.
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);

        // 3. 获取参数数据提供的成员的信息，完成后刷新列表
        if (memberList != null) {
            // Collects the user IDs of the passed-in members so their details can be fetched
            // again.
            List<Integer> userIdList = new ArrayList<Integer>(memberList.size());
            for (MemberInfo memberInfo : memberList) {
                userIdList.add(memberInfo.userID);
            }

            // The refresh only repaints the adapter; if DataLoadTask has not built the adapter yet
            // there is nothing to refresh and the result is picked up when the adapter is created.
            ContacterListTask refreshTask = new ContacterListTask(userIdList, new OnTaskFinishListener() {
                @Override
                public void onFinish(Object obj) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            refreshTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }

    /**
     * 设置适配的数据
     */
    private void setAdapterdata() {
        int curLoginId = MyApplication.getInstance().getAppUserId();
        // Example: user 42 owns the discussion and it is still active, so deleteMode stays true;
        // if the DAO reports it ended, deleteMode is reset to false.
        if (curLoginId == discussion.ownerId) {
            deleteMode = true;
            if (AppFactory.getDiscussionDAO().isDiscussionStateEnded(discussion.ID)) {
                deleteMode = false;
            }
        } else if (discussion.inviteStatus == 1) {
            addMemberIV.setVisibility(View.GONE);
        }

        if (!deleteMode) {
            // Removing the menu creator stops rows from swiping open a delete menu.
            memberListView.setMenuCreator(null);
        }
        // The first load creates and wires the adapter; later loads after onFinish only swap in
        // the new data and tag count.
        if (adapter == null) {
            adapter = new DiscussionMemberAdapter(this, R.layout.chat_member_item, discussion.ID, deleteMode,
                    discussion.ownerId);
            adapter.setData(data);
            adapter.setListener(this);
            adapter.setTagMembersCount(tagMembersCount);

            adapter.setOnMemberDeleteListener(new OnMemberDeleteListener() {
                @Override
                public void deleteMember(int position) {
                    // The adapter's position excludes list headers, while smoothOpenMenu expects a
                    // list position, so the header count is added.
                    memberListView.smoothOpenMenu(memberListView.getHeaderViewsCount() + position);
                }
            });
            memberListView.setAdapter(adapter);
            memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    NBSActionInstrumentation.onItemClickEnter(view, position, this);
                    Object obj = adapter.getItem(position);
                    // Marker rows (the Integer, String and tag list entries) are skipped; only
                    // member rows open a contact card.
                    if (obj != null && obj instanceof MemberInfo) {
                        MemberInfo contacter = (MemberInfo) obj;
                        viewContacterCard(contacter);
                    }
                    NBSActionInstrumentation.onItemClickExit();
                }
            });
        } else {
            adapter.setData(data);
            adapter.setTagMembersCount(tagMembersCount);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFinish(Discussion result) {
        // Replaces the discussion and its member list, then reloads so every section is rebuilt
        // from the new data.
        discussion = result;
        memberList = discussion.memberList;
        updateMemberListTitle();
        DataLoadTask task = new DataLoadTask();
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * 删除函数数组中删除指定的某一个元素
     */
    private int[] removeArrayElement(int[] userIds, int delUserId) {
        int userIdCount = userIds.length;
        List<Integer> userIdList = new ArrayList<Integer>();
        // Boxes the IDs into a list so one value can be removed by content.
        for (int i = 0; i < userIdCount; ++i) {
            userIdList.add(userIds[i]);
        }

        // Integer.valueOf makes this remove(Object), which drops the first element equal to the
        // ID, not the element at that index. Example: {5, 7, 9} minus 7 gives {5, 9}.
        userIdList.remove(Integer.valueOf(delUserId));
        // The array passed is sized for one removal; if the ID was not found, toArray allocates a
        // larger array and all IDs are kept.
        return ArrayUtils.toPrimitive(userIdList.toArray(new Integer[userIdCount - 1]));
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.common_option_btn) {
            selectAddMember();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 查看联系人名片
     */
    private void viewContacterCard(MemberInfo contacter) {
        if (contacter != null) {
            Intent intent = new Intent(this, ContacterCardActivity.class);
            // SINGLE_TOP reuses an existing card activity at the top of the task instead of
            // stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("extra_contacter_id", contacter.userID);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                LogUtil.e(TAG, "viewContacterCard->contacter activity not found, exception: %s", ex.getMessage());
            }
        }
    }

    /**
     * Returns true, after showing an alert, when the discussion has ended or the user is no longer
     * a member. is_display 1 picks the group wording and any other value picks the multi-chat
     * wording. Both add and delete call it first.
     */
    public boolean checkDiscussionQuit() {
        boolean isQuit = false;
        if (AppFactory.getDiscussionDAO().isDiscussionStateEnded(discussion.ID)) {
            String prompt = (discussion.is_display == 1) ? getString(R.string.chatoption_group_end_msg)
                    : getString(R.string.chat_multichat_already_end);
            PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title), prompt, this);
            isQuit = true;
        } else if (!DiscussionMgr.getInstance().isDiscussionJoined(discussion.ID)) {

            String prompt = (discussion.is_display == 1) ? getString(R.string.chatoption_group_quit_msg)
                    : getString(R.string.chatoption_multichat_quit_msg);
            PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title), prompt, this);
            isQuit = true;
        }
        return isQuit;
    }

    private void selectAddMember() {
        if (checkDiscussionQuit()) {
            return;
        }

        Intent intent = new Intent(this, SelectContacterActivity.class);
        int[] existUserIds = null;
        // Stays null until DataLoadTask has delivered normalMembres. Example: owner 10 with normal
        // members 3 and 4 gives {10, 3, 4}, and these IDs are excluded in the picker.
        if (normalMembres != null) {
            int pos = 0;
            if (owner != null) {
                existUserIds = new int[normalMembres.size() + 1]; // 需要过滤讨论组拥有者id
                existUserIds[pos++] = owner.userID;
            } else {
                existUserIds = new int[normalMembres.size()];
            }
            // 把所有非标签下的成员和群组拥有者ID保存用于选择联系人界面的过滤
            for (MemberInfo contacter : normalMembres) {
                existUserIds[pos++] = contacter.userID;
            }
            intent.putExtra("extra_userid_list", existUserIds);
        }

        // Tag members whose joinState is not 1 are copied into ID-only Contacter objects and
        // handed to the picker separately.
        if (tagMembres != null) {
            List<Contacter> buinessTagUserList = new ArrayList<Contacter>(tagMembres.size());
            for (MemberInfo memberInfo : tagMembres) {
                if (memberInfo.joinState != 1) {
                    Contacter contacter = new Contacter();
                    contacter.userID = memberInfo.userID;
                    contacter.avatarUrl = memberInfo.avatarUrl;
                    contacter.position = memberInfo.position;
                    contacter.realName = memberInfo.realName;
                    contacter.deptName = memberInfo.deptName;
                    contacter.onlyId = true; // 只获取id
                    buinessTagUserList.add(contacter);
                }
            }
            intent.putExtra("extra_tag_member_list", (Serializable) buinessTagUserList);
        }

        // Carries the discussion, owner and existing IDs; existUserIds may still be null here.
        SelectFromGrpAddMember selectFrom = new SelectFromGrpAddMember(discussion.ID, existUserIds);
        selectFrom.ownerId = discussion.ownerId;
        intent.putExtra("extra_select_from", selectFrom);
        if (discussion.isBigGroup()) {
            // Big groups are given a member cap of 1000 in the picker.
            intent.putExtra("extra_member_count_limit", 1000);
        }

        // 判断讨论组是否为标签讨论组
        if (!TextUtils.isEmpty(discussion.tag_info)) {
            if (this.tags != null) {
                intent.putExtra("extra_tag_list", (Serializable) this.tags);
            } else {
                if (isQueryTaging) {
                    PromptUtil.showToastMessage(getString(R.string.uc_member_tag_loading), false);
                    return;
                }
                if (!hasQueryTag) {
                    PromptUtil.showToastMessage(getString(R.string.uc_member_tag_loading), false);
                    queryTag(tagData);
                    return;
                }
            }
        }
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * 获取标签对象列表
     */
    private void queryTag(String tagStr) {
        // Cleared in the callback; it stops selectAddMember from starting a second query while one
        // is pending.
        isQueryTaging = true;
        new QueryTagByIdTask(MemberListActivity.this, new OnTaskFinishListener<ReturnMessage>() {

            @Override
            public void onFinish(ReturnMessage rm) {
                isQueryTaging = false;
                hasQueryTag = true;
                // On success, the first ArrayList entry in data is the tag placeholder added by
                // DataLoadTask; it is replaced in place with the loaded tags and the list is
                // repainted.
                if (rm.isSuccessFul()) {
                    tags = (List<HighLevelTag>) rm.body;
                    for (int i = 0; i < data.size(); i++) {
                        if (data.get(i) instanceof ArrayList<?>) {
                            data.set(i, tags);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, tagStr);
    }

    /**
     * 获取此讨论组群组成员列表数据
     */
    @NBSInstrumented
    public class DataLoadTask extends AsyncTask<Void, ReturnMessage, ReturnMessage> {

        /**
         * Results are held on the task during the background step and copied to the activity
         * fields only in onPostExecute, on the UI thread.
         */
        private List<MemberInfo> loadedTagMembres;
        private List<MemberInfo> loadedNormalMembres;

        @Override
        protected ReturnMessage doInBackground(Void... arg0) {

            ReturnMessage rm = new ReturnMessage();
            if (memberList == null) {
                rm = DiscussionMgr.getInstance().getDiscussionMemberList(discussion.ID);
            } else {
                // Passed-in members are wrapped in a fresh ReturnMessage, so no fetch is made.
                rm.body = memberList;
            }
            if (rm != null && rm.isSuccessFul() && rm.body != null) {
                List<MemberInfo> mems = (List<MemberInfo>) rm.body;
                if (!VerifyUtil.isNullOrEmpty(mems)) {
                    List<Object> objs = new ArrayList<Object>(mems.size() + 2);
                    List<MemberInfo> tagMembres = new ArrayList<MemberInfo>(mems.size() / 2);
                    List<MemberInfo> normalMembres = new ArrayList<MemberInfo>(mems.size());
                    Iterator<MemberInfo> it = mems.iterator();
                    int loginId = MyApplication.getInstance().getAppUserId();
                    // Checks run in this order: the owner is taken out first; member_status 2 goes
                    // to tags; the current user with joinState 0 goes to the front of normal
                    // members; other joinState 0 members are appended; everyone else is left out.
                    // The owner is written straight to the activity field.
                    while (it.hasNext()) {
                        MemberInfo info = it.next();
                        if (info.userID == discussion.ownerId) {
                            owner = info;
                        } else if (info.member_status == 2) {
                            tagMembres.add(info);
                        } else if (info.userID == loginId && info.joinState == 0) {
                            normalMembres.add(0, info);
                        } else if (info.joinState == 0) {
                            normalMembres.add(info);
                        }
                    }
                    if (owner != null) {
                        objs.add(owner);
                        // Marker row placed right after the owner, used by the adapter to lay out
                        // that section.
                        objs.add(new Integer(1));
                    }

                    // tag_info must parse as a non-empty JSON array; then its string form goes
                    // into rm.other, while invalid JSON or an empty array leaves other null and no
                    // tag section is built.
                    if (!TextUtils.isEmpty(discussion.tag_info)) {
                        try {
                            // 判断json格式按正确性
                            JSONArray arry = NBSJSONArrayInstrumentation.init(discussion.tag_info);
                            if (arry.length() > 0) {
                                rm.other = NBSJSONArrayInstrumentation.toString(arry);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    // 设置标签
                    if (rm.other != null) {
                        tagMembersCount = tagMembres.size();
                        objs.add(new ArrayList<HighLevelTag>());
                        objs.addAll(tagMembres);
                        objs.add(new String());
                    }
                    objs.addAll(normalMembres);
                    loadedTagMembres = tagMembres;
                    loadedNormalMembres = normalMembres;
                    rm.body = objs;
                    return rm;
                }
            }
            // Reached when the fetch failed, returned no body, or returned an empty list;
            // onPostExecute then only logs.
            return null;
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            if (result == null) {
                LogUtil.w(TAG, "result is null");
            } else if (result.isSuccessFul()) {
                // Stored before setAdapterdata so that selectAddMember and deleteMember work on
                // the lists that match the rows shown.
                tagMembres = loadedTagMembres;
                normalMembres = loadedNormalMembres;
                data = (List<Object>) result.body;
                setAdapterdata();

                if (result.other == null) {
                    int index = 0;
                    for (Object obj : data) {
                        if (obj instanceof List<?>) {
                            data.set(index, new ArrayList<HighLevelTag>());// 支持没有标签组织
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        index++;
                    }
                } else {
                    // Kept so selectAddMember can query tags again if the first result has not
                    // arrived.
                    tagData = (String) result.other;
                    queryTag(tagData);// 获取标签
                }
            } else {
                // Failure codes from the member fetch are passed to the shared error handler.
                ErrorHandler.handleErrorCode(MemberListActivity.this, result.errorCode, null);
            }
        }
    }

    /**
     * 删除成员回调接口
     */
    public interface OnDelMemberCompleteListener {
        /**
         * Given the kicked user's ID; deleteMember treats only values above 0 as a completed
         * removal.
         */
        void onComplete(int userId);
    }

    /**
     * 多人群组删除成员
     */
    private void deleteMember(final int position) {
        if (checkDiscussionQuit()) {
            return;
        }
        final MemberInfo delMember = (MemberInfo) adapter.getItem(position);
        // In read-only mode, or on the user's own row, the swiped menu is closed and nothing is
        // sent.
        if (!adapter.getMode() || delMember.userID == MyApplication.getInstance().getAppUserId()) {
            memberListView.smoothCloseMenu(position);
            return;
        }
        // 调用删除成员API
        List<Integer> delUserIds = new ArrayList<Integer>(0);
        delUserIds.add(delMember.userID);
        new GroupKickMemberTask(MemberListActivity.this, discussion.ID, delUserIds,
                new OnDelMemberCompleteListener() {
                    @Override
                    public void onComplete(int userId) {

                        // On success the ID is taken out of memberIds, the adapter row is dropped
                        // and the count is lowered. The member also leaves normalMembres, so the
                        // picker no longer excludes them. The title is then recounted.
                        if (userId > 0) {
                            if (discussion.memberIds != null) {
                                discussion.memberIds = removeArrayElement(discussion.memberIds, userId);
                            }
                            adapter.deleteItem(userId);
                            discussion.count = discussion.count - 1;
                            if (normalMembres != null) {
                                normalMembres.remove(delMember);
                            }
                            updateMemberListTitle();
                        }
                    }
                }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    private void updateMemberListTitle() {
        // The count comes from memberIds. is_display 1 uses the team title and 2 the multi-chat
        // title; any other value leaves the title as it was.
        if (discussion.is_display == 1) {
            titleTV.setText(getString(R.string.project_team_memeber,
                    discussion.memberIds != null ? discussion.memberIds.length : 0));
        } else if (discussion.is_display == 2) {
            titleTV.setText(getString(R.string.project_multichat_memeber,
                    discussion.memberIds != null ? discussion.memberIds.length : 0));
        }
    }

    @Override
    public void onDismiss(ListView listView, int[] reverseSortedPositions) {}

    @Override
    public void onDismiss(int position) {
        // A dismissed row goes through the same checks as the swipe menu's delete item.
        deleteMember(position);
    }

    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        // Together with the next override, enables the slide-to-close gesture for this screen from
        // the left only.
        return true;
    }

    @Override
    public boolean isEnableSildingFinishLayout() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Records the key event for tracing, then keeps the default key handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        // The remaining lifecycle overrides only wrap the super calls with tracing start and end
        // hooks.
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
