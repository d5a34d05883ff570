/*
 * Lets the user pick contacts from the contact list for a purpose chosen by the caller. Checked
 * items live in the shared SelectedDataStore, and a SelectFromWhere strategy from the intent
 * decides the limit, the search screen and what happens on confirm. onCreate reads the intent
 * extras before binding views, listeners and data, because later steps depend on paramFrom and
 * memberLimitCount. Row taps either finish at once in single-select mode, or check and uncheck
 * contacts. New checks, including those returned from search, pass through checkShowLimitDialog
 * before addMember writes them into the store and the adapter, and updateConfirmBtn keeps the
 * count label and button states in step with the store.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.contact.OnTouchingLetterChangedListener;
import com.sellelor.uc.activity.contact.SideBar;
import com.sellelor.uc.activity.search.SearchFromSelectContactAndDiscussion;
import com.sellelor.uc.activity.search.SearchFromSelectContacter;
import com.sellelor.uc.activity.search.SearchFromSelectGroupCallMember;
import com.sellelor.uc.adapter.CheckedImgAdapter;
import com.sellelor.uc.adapter.SelectContacterAdapter;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.HorizontalListView;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.settings.UserInfo;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@NBSInstrumented
public class SelectStarContacterActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String TAG = "SelectStarContacterActivity";
    /**
     * Request code for the search screen; onActivityResult only handles results that carry this
     * code.
     */
    public static final int REQUEST_FOR_SEARCH = 1;

    public NBSTraceUnit _nbs_trace;
    private ImageView backBtn;
    private SideBar indexBar;
    /**
     * Horizontal strip of the selected items, backed by selectedAdapter; tapping an entry removes
     * it.
     */
    private HorizontalListView selectedBar;
    /**
     * Letter popup shown by the side index bar while a letter is touched.
     */
    private TextView dialog;
    public TextView titleTV;
    TextView selectedCountTV;
    private RelativeLayout selectedAreaLy;
    TextView confirmTV;
    private ListView contacterLV;
    public SelectContacterAdapter adapter;
    // 下拉搜索条
    private LinearLayout searchBar;
    private EditText searchTV;
    /**
     * Filled at the end of onCreate, after initData; addMember reads heightPixels from it as an
     * animation bound.
     */
    private DisplayMetrics metric;
    /**
     * Measured before each draw so the index bar can be placed below the search header.
     */
    private LinearLayout calculateHeight;
    /**
     * Set to GONE when the search screen opens; onItemClick ignores rows while it is GONE, and
     * onResume shows it again.
     */
    private LinearLayout hiddenBar;
    /**
     * Status bar height, computed lazily on the first animated add and cached; 0 means not yet
     * known.
     */
    int statusHeight;
    private ViewGroup parent;
    private View selected_rl;
    /**
     * Static, so the confirm throttle in isFastClick is shared by every instance of this screen.
     */
    private static long lastClickTime;
    private Context instance;

    /**
     * Created empty in initData; this class only removes items from it and redraws it.
     */
    public CheckedImgAdapter<Object> selectedAdapter;

    /**
     * True only for message forwarding; it switches both the limit count and the limit message in
     * checkShowLimitDialog.
     */
    private boolean isSelectSession;

    private int groupId;

    /**
     * Required extra: processExtraData dereferences it without a null check.
     */
    private SelectFromWhere paramFrom; // from where?
    /**
     * Overwritten from paramFrom in processExtraData, so this initial value never reaches the
     * adapter.
     */
    private boolean isMultiContacterSelectMode = true;

    /**
     * Defaults to 0 when the extra is absent; it is only handed on to the adapter.
     */
    int shareUserId;
    boolean showConfPart;

    /**
     * May be null, so every count that uses it checks for null first.
     */
    int[] selDefaultContactIDs; // 默认已选中人员
    int[] selDefaultGroupIDs; // 默认已选中群组

    private UserInfo curUser;

    private boolean isForward;
    /**
     * Upper bound on selections, resolved in processExtraData; 0 or less from the intent means
     * that a default is chosen.
     */
    private int memberLimitCount;
    /**
     * Filled only when starting a group call; it becomes the search scope for that case.
     */
    List<Contacter> memberList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addbressbook_contacter_select);
        instance = this;

        // Must run first: initData and the search click listener read paramFrom, and initData
        // builds the adapter from the values set here.
        processExtraData();
        findView();
        initListener();
        initData();

        // Metrics are only read when a row is tapped, so filling them after the views are bound is
        // enough.
        metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    protected void processExtraData() {
        curUser = MyApplication.getInstance().getUserInfo();
        Intent intent = getIntent();
        paramFrom = (SelectFromWhere) intent.getSerializableExtra("extra_select_from");
        // The strategy reads its own extras from the same intent before this activity reads the
        // shared ones below.
        paramFrom.loadExtraData(intent);

        showConfPart = intent.getBooleanExtra("extra_judge_change_title", false);
        shareUserId = intent.getIntExtra("extra_share_id", 0);

        // Only one of these purpose-specific extras is read; for any other purpose, groupId and
        // memberList keep their defaults.
        if (paramFrom instanceof SelectFromStartGroupCall) {
            memberList = intent.getParcelableArrayListExtra("extra_group_member_list");
        } else if (paramFrom instanceof SelectFromAtUser) {
            groupId = intent.getIntExtra("extra_group_id", 0);
        } else if (paramFrom instanceof SelectFromMsgForward) {
            isForward = true;
            isSelectSession = true;
        }
        isMultiContacterSelectMode = paramFrom.isMultiContacterSelectMode();

        memberLimitCount = intent.getIntExtra("extra_member_count_limit", 0);
        // Example: with no limit extra, forwarding or a group call gets 9. Any other purpose uses
        // the user config's small member limit, or 200 when there is no user or config.
        if (memberLimitCount <= 0) {
            if (paramFrom instanceof SelectFromMsgForward) {
                memberLimitCount = 9;
            } else if (paramFrom instanceof SelectFromStartGroupCall
                    || paramFrom instanceof SelectFromAddInCall) {
                memberLimitCount = 9;
            } else {
                if (curUser != null && curUser.getConfig() != null) {
                    memberLimitCount = curUser.getConfig().getSmallMemberLimit();
                } else {
                    memberLimitCount = 200;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();

        // Re-syncs the list after returning from the selected list or search screens, where the
        // store may have changed; passing false also refreshes the count label.
        adapter.deleteCheck();
        adapter.notifyDataSetChanged();
        updateConfirmBtn(false);
        // Re-enables row taps that were blocked when the search screen opened.
        hiddenBar.setVisibility(View.VISIBLE);
        NBSAppInstrumentation.activityResumeEndIns();
    }

    protected void findView() {
        parent = (ViewGroup) findViewById(R.id.parent);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        contacterLV = (ListView) findViewById(R.id.addressbook_contacter_select_list_view);
        selected_rl = findViewById(R.id.selected_rl);
        selected_rl.setOnClickListener(this);

        selectedCountTV = (TextView) findViewById(R.id.selected_contact_btn);
        confirmTV = (TextView) findViewById(R.id.confirm_btn);

        // Both start disabled until updateConfirmBtn finds something new to confirm.
        selectedCountTV.setEnabled(false);
        confirmTV.setEnabled(false);

        // The search bar is inflated as a list header, so list positions are offset by
        // getHeaderViewsCount in every handler.
        searchBar = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.common_search_bar, null);
        hiddenBar = (LinearLayout) searchBar.findViewById(R.id.hidden_bar);
        calculateHeight = (LinearLayout) searchBar.findViewById(R.id.calculate_view_height);
        searchTV = (EditText) searchBar.findViewById(R.id.common_search_btn);
        selectedAreaLy = (RelativeLayout) findViewById(R.id.selected_area_ly);
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                int id = v.getId();
                if (id == R.id.common_search_btn || id == R.id.common_search_bar) {
                    // Hiding the bar blocks row taps until onResume shows it again.
                    hiddenBar.setVisibility(View.GONE);
                    // A group call searches only its member list; chat, group add, conference and
                    // message forward search contacts and discussions; every other purpose
                    // searches contacts only.
                    if (paramFrom instanceof SelectFromStartGroupCall) {
                        SearchFromSelectGroupCallMember search = new SearchFromSelectGroupCallMember(memberList);
                        IntentUtil.showSearchUIForResult(SelectStarContacterActivity.this, search, REQUEST_FOR_SEARCH);
                    } else if (paramFrom instanceof SelectFromStartChat || paramFrom instanceof SelectFromGrpAddMember || paramFrom instanceof SelectFromConfForward
                            || paramFrom instanceof SelectFromMsgForward) {
                        IntentUtil.showSearchUIForResult(SelectStarContacterActivity.this, new SearchFromSelectContactAndDiscussion(), REQUEST_FOR_SEARCH);
                    } else {
                        IntentUtil.showSearchUIForResult(SelectStarContacterActivity.this, new SearchFromSelectContacter(), REQUEST_FOR_SEARCH);
                    }
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        };
        searchBar.setOnClickListener(listener);
        searchTV.setOnClickListener(listener);
        // With no input type, the soft keyboard is not opened and the field acts only as a button
        // that opens search.
        searchTV.setInputType(InputType.TYPE_NULL);
        // Added before setAdapter, which happens later in initData.
        contacterLV.addHeaderView(searchBar);

        selectedBar = (HorizontalListView) findViewById(R.id.common_select_bar);

    }

    protected void initData() {
        titleTV.setText(R.string.contact_select_star_title);

        selDefaultContactIDs = paramFrom.getDefaultSelectUserIds();
        selDefaultGroupIDs = paramFrom.getDefaultSelectGroupIds();

        indexBar = (SideBar) findViewById(R.id.common_side_bar);
        dialog = (TextView) findViewById(R.id.common_sidebar_dialog);
        indexBar.setTextView(dialog);

        adapter = new SelectContacterAdapter(instance, R.layout.addressbook_contacter_select_item, selDefaultContactIDs,
                shareUserId, showConfPart, isMultiContacterSelectMode);
        // Loads the full contact list, then re-checks contacts already held in the store; stored
        // Discussion objects are skipped here.
        adapter.setData(ContacterMgr.getInstance().getContacters());
        List<Object> selectData = SelectedDataStore.getIntance().getCheckedRealData();
        for (Object obj : selectData) {
            if (obj instanceof Contacter) {
                adapter.checkItem((Contacter) obj);
            }
        }
        contacterLV.setAdapter(adapter);

        // Hides the letter index when there are no contacts to jump to.
        if (adapter.getCount() <= 0) {
            indexBar.setVisibility(View.GONE);
        }

        // Renders a contact with its avatar and real name, a project discussion with its project
        // avatar, and any other discussion with the default group icon.
        selectedAdapter = new CheckedImgAdapter<Object>(instance, new ArrayList<>(0),
                new CheckedImgAdapter.OnItemShowListener<Object>() {

                    @Override
                    public void onItemShow(View itemView, TextView lableTV, Object data) {
                        ImageView showImg = (ImageView) itemView;
                        if (data instanceof Contacter) {
                            Contacter contacter = (Contacter) data;
                            AvatarUtil.setContacterAvatar(showImg, null, contacter.avatarUrl);
                            lableTV.setText(contacter.realName);
                        } else if (data instanceof Discussion) {
                            Discussion discussion = (Discussion) data;
                            lableTV.setText(discussion.name);// 设置群组名字

                            if (discussion.isProjectGroup()) {
                                AvatarUtil.setProjectAvatar(showImg, discussion.avatarUrl);
                            } else {
                                showImg.setImageResource(R.drawable.group_default_icon);
                                showImg.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
        selectedBar.setAdapter(selectedAdapter);

        ViewTreeObserver vto = calculateHeight.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Runs on every frame; returning true lets the draw go ahead.
                int topHeight = calculateHeight.getMeasuredHeight();
                indexBar.setTop(topHeight);
                return true;
            }
        });

        indexBar.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // Only the first character of the letter is used. A position of -1 means no
                // section and leaves the list where it is, while an empty string scrolls back to
                // the header.
                if (s.length() > 0) {
                    int position = adapter.getPositionForSection(s.charAt(0));
                    LogUtil.i(TAG, "view.count = %d ", contacterLV.getHeaderViewsCount());
                    if (position != -1) {
                        // The header count is added because section positions are counted in the
                        // adapter, without the search header.
                        contacterLV.setSelection(contacterLV.getHeaderViewsCount() + position);
                    }
                } else {
                    contacterLV.setSelection(0);
                }
            }
        });

        // Keyed by userID, so duplicate staff entries collapse: two entries with userID 7 leave
        // one row, the last one read.
        Map<Integer, Contacter> chooseFromOrgStaffs = new HashMap<Integer, Contacter>();
        String curDeptName = getIntent().getStringExtra("extra_cur_deptname");
        List<Contacter> staffList = getIntent().getParcelableArrayListExtra("extra_contacter_list");
        if (staffList != null && staffList.size() != 0) {
            int l = staffList.size();
            Contacter staff = null;
            Contacter contacter = null;
            for (int i = 0; i < l; i++) {
                staff = staffList.get(i);
                contacter = ContacterMgr.getInstance().getContacterFromCache(staff.userID);
                // Only staff not found in the contact cache are added, tagged as org members with
                // the department name stored in realPinyin.
                if (contacter == null) {
                    staff.realPinyin = curDeptName;
                    staff.isOrgMember = true;
                    chooseFromOrgStaffs.put(staff.userID, staff);
                }
            }
            adapter.addAll(chooseFromOrgStaffs.values());
        } else {
            LogUtil.d(TAG, "chooseFromOrgStaffs is null");
        }

    }

    protected void initListener() {
        backBtn.setOnClickListener(this);
        selectedCountTV.setOnClickListener(this);
        confirmTV.setOnClickListener(this);
        contacterLV.setOnItemClickListener(this);
        selectedBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // Removing a contact also unchecks it in the list; removing a discussion only
                // refreshes the counts and buttons.
                Object removeObj = selectedAdapter.remove(position);

                if (removeObj != null) {
                    if (removeObj instanceof Contacter) {
                        Contacter contact = (Contacter) removeObj;
                        adapter.unCheckItem(contact);
                        adapter.notifyDataSetChanged();
                        updateConfirmBtn(false);
                    } else if (removeObj instanceof Discussion) {// 群组类型.,
                        updateConfirmBtn(false);
                    }
                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        if (hiddenBar.getVisibility() == View.GONE) {
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        List<Integer> checkedAry = adapter.getCheckedArray();
        // Converts the list position into an adapter index; a tap on the search header gives -1
        // and is ignored.
        int tmpIndex = position - contacterLV.getHeaderViewsCount();
        if (tmpIndex < 0) {
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        // Rows in state 2 cannot be toggled.
        if (checkedAry.get(tmpIndex) == 2) {
            NBSActionInstrumentation.onItemClickExit();
            return; // 默认为选中
        }

        // Relies on the row layout: child 1 is a RelativeLayout whose child 0 is the CheckBox.
        // Changing the item layout breaks these casts.
        LinearLayout selectviewLY = (LinearLayout) view;
        RelativeLayout select_ly = (RelativeLayout) selectviewLY.getChildAt(1);
        CheckBox box = (CheckBox) select_ly.getChildAt(0);

        Object obj = adapter.getItem(tmpIndex);
        if (obj instanceof Contacter) {
            Contacter curContact = (Contacter) obj;
            // In single-select mode the tap finishes the selection at once with a one-item list,
            // skipping the limit check.
            if (!isMultiContacterSelectMode) {
                ArrayList<Contacter> selectData = new ArrayList<Contacter>();
                selectData.add(curContact);
                paramFrom.doneSelect(instance, selectData);
                NBSActionInstrumentation.onItemClickExit();
                return;
            }

            if (!adapter.isCurUserDefaultChecked(curContact.userID)) {
                // Unchecking sets the row state to 0 and drops the contact from the store's UI
                // data; checking goes through the limit check, with the portrait view as the
                // animation start.
                if (box.isChecked()) {
                    checkedAry.set(tmpIndex, 0);
                    SelectedDataStore.getIntance().removeCheckedUIData(curContact);
                    updateConfirmBtn(false);
                    adapter.notifyDataSetChanged();
                } else {
                    final ArrayList<Contacter> checkSelectData = new ArrayList<Contacter>(1);
                    checkSelectData.add(curContact);
                    final View pView = view;
                    checkShowLimitDialog(null, checkSelectData, pView.findViewById(R.id.common_portrait_iv), curContact.avatarUrl);
                }
            }
        }
        NBSActionInstrumentation.onItemClickExit();
    }

    /**
     * Counts what the selection would become and either shows a limit dialog or adds the contacts.
     * When discussion is null, the add is animated from pView, and a null pView means no
     * animation.
     */
    private void checkShowLimitDialog(Discussion discussion, final ArrayList<Contacter> checkSelectData, final View pView, final String avatarUrl) {
        int selectedItem = 0;
        if (isSelectSession) {
            // In session mode the store count plus one for the new item is used, whatever the size
            // of checkSelectData.
            selectedItem = SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs) + 1;
        } else {
            // 计算总数时，checkSelectData中的联系人要排除已经在SelectedDataStore.getIntance().getCheckedRealData()中的数据
            ArrayList<Object> r = (ArrayList<Object>) SelectedDataStore.getIntance().getCheckedRealData().clone();
            for (Contacter c : checkSelectData) {
                if (r.contains(c) || SelectedDataStore.getIntance().exist(c)) {
                } else {
                    r.add(c);
                }
            }
            selectedItem = getSelectedContacterCount(r);
        }

        // The limit itself is allowed: with a limit of 9, a total of 9 passes and a total of 10
        // shows the dialog.
        if (selectedItem > memberLimitCount) {
            String msg;
            if (isSelectSession) {
                msg = String.format(getString(R.string.uc_contact_sessions_limit_count_msg), memberLimitCount);
            } else {
                msg = String.format(getString(R.string.uc_contact_member_limit_count_msg), memberLimitCount);
            }
            PromptUtil.showCustomAlertMessage(null, msg, getString(R.string.call_iknow_text), null,
                    this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, false);
        } else {
            if (discussion == null) {
                addMember(pView, checkSelectData);
            } else {
                addMember(discussion, checkSelectData);
            }
        }
    }

    private void addMember(View pView, List<Contacter> checkSelectData) {
        if (pView != null) {
            int[] location = new int[2];
            pView.getLocationInWindow(location);//获取在当前窗口内的绝对坐标 
            // The status bar height is taken from the top of the visible frame the first time
            // only.
            if (statusHeight == 0) {
                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                statusHeight = frame.top;//获取状态栏高度 
            }

            // Each contact is written to both the store's UI data and its real data, then checked
            // in the adapter.
            for (Contacter each : checkSelectData) {
                SelectedDataStore.getIntance().addCheckedUIData(each);
                SelectedDataStore.getIntance().addCheckedRealData(each);

                adapter.checkItem(each);
            }

            // The animation starts at the portrait's window position moved up by the status bar
            // height, and shows a label such as "4/9".
            PromptUtil.showSelectedContacterAnim(parent, pView, selectedCountTV,
                    SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs) + getMemberLimitCountDesc(),
                    checkSelectData.get(0), false, location[0], location[1] - statusHeight, metric.heightPixels - pView.getHeight());
            // Passes true so that updateConfirmBtn leaves the count label to the text given to the
            // animation.
            updateConfirmBtn(true);
        } else {
            // The path taken by search results, which have no view to animate from.
            for (Contacter each : checkSelectData) {
                SelectedDataStore.getIntance().addCheckedUIData(each);
                SelectedDataStore.getIntance().addCheckedRealData(each);

                adapter.checkItem(each);
            }
            updateConfirmBtn(false);
        }
        adapter.notifyDataSetChanged();
    }

    private String getMemberLimitCountDesc() {
        // Example: a limit of 9 gives "/9", so labels read "3/9"; Integer.MAX_VALUE gives an empty
        // suffix.
        return memberLimitCount < Integer.MAX_VALUE ? ("/" + memberLimitCount) : "";
    }


    private void addMember(Discussion discussion, ArrayList<Contacter> checkSelectData) {
        // Contacts picked inside a discussion are stored against that discussion instead of being
        // checked one by one in this list.
        SelectedDataStore.getIntance().addGroupContacters(discussion, checkSelectData);
        updateConfirmBtn(false);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        LogUtil.d(TAG, "onClick->v.id = %d", v.getId());
        int viewId = v.getId();
        if (viewId == R.id.common_back_btn) {
            onBackPressed();
        } else if (viewId == R.id.selected_contact_btn || viewId == R.id.selected_rl) {
            // Group calls do not open the selected list screen.
            if (paramFrom instanceof SelectFromStartGroupCall) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            Intent intent = new Intent(instance, SelectedListActivity.class);
            intent.putExtra("extra_select_from", paramFrom);
            intent.putExtra("extra_member_count_limit", memberLimitCount);
            intent.putExtra("extra_userid_list", selDefaultContactIDs);
            startActivity(intent);
            overridePendingTransition(R.anim.push_bottom_in, 0);
        } else if (viewId == R.id.confirm_btn) {
            // Taps within 3000 ms of the last accepted confirm are dropped.
            if (isFastClick(3000)) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // 将要添加的成员个数，超过30人时先弹框确认
            int selected_contact_count = SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs);
            if (selDefaultContactIDs != null) {
                selected_contact_count -= selDefaultContactIDs.length;
            }
            if (SelectedDataStore.getIntance().getDefaultTagMembers() != null) {
                selected_contact_count -= SelectedDataStore.getIntance().getDefaultTagMembers().size();
            }
            if (selected_contact_count > 30) {
                PromptUtil.showCustomAlertMessage(getString(R.string.common_prompt_dialog_title),
                        String.format(getString(R.string.uc_contact_confirm_member_count_msg), selected_contact_count),
                        getString(R.string.common_confirm_btn_title),
                        getString(R.string.common_cancel_btn_title),
                        instance, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After confirmation, doneSelect is called; the direct path below
                                // calls completeFromSelectGroup instead.
                                ArrayList<Object> selectData = SelectedDataStore.getIntance().getCheckedRealData();
                                // Continues only if there are checked items, a non-empty tag
                                // parameter, or phone contacts.
                                if (!VerifyUtil.isNullOrEmpty(selectData)
                                        || !TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam())
                                        || !SelectedDataStore.getIntance().getPhoneContacters().isEmpty()) {
                                    paramFrom.doneSelect(instance, selectData);
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, true);
            } else {
                ArrayList<Object> selectData = SelectedDataStore.getIntance().getCheckedRealData();
                if (!VerifyUtil.isNullOrEmpty(selectData)
                        || !TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam())
                        || !SelectedDataStore.getIntance().getPhoneContacters().isEmpty()) {
                    paramFrom.completeFromSelectGroup(instance, selectData);
                }
            }

        }
        NBSActionInstrumentation.onClickEventExit();
    }

    protected int getSelectedContacterCount(List<Object> selectData) {
        // Example: 4 selected items and 2 default IDs give 6; a null default array adds nothing.
        int selectedCount = selectData.size();
        if (selDefaultContactIDs != null) {
            selectedCount += selDefaultContactIDs.length;
        }
        return selectedCount;
    }


    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        return true;
    }

    protected void updateConfirmBtn(boolean hasSet) {
        // The controls are enabled only when the selection has grown past its old count or a tag
        // parameter is set.
        int selectedCount = SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs);
        int oldCount = SelectedDataStore.getOldSelectedContacterCount(selDefaultContactIDs);
        if (selectedCount <= oldCount && TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam())) {
            selectedCountTV.setEnabled(false);
            confirmTV.setEnabled(false);
            selected_rl.setEnabled(false);
        } else {
            selectedCountTV.setEnabled(true);
            confirmTV.setEnabled(true);
            selected_rl.setEnabled(true);
        }
        // When hasSet is true the label is left alone, because the caller has already supplied the
        // label text.
        if (!hasSet) {
            selectedCountTV.setText(selectedCount + getMemberLimitCountDesc());
        }
        selectedAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_FOR_SEARCH:
                    // A null or empty list is logged and ignored, so no limit check or add
                    // happens.
                    ArrayList<Contacter> selectContacters = data.getParcelableArrayListExtra("extra_return_contacter");
                    if (selectContacters == null || selectContacters.isEmpty()) {
                        LogUtil.w(TAG, "select contacter is null");
                        return;
                    }
                    Discussion discussion = null;
                    Serializable se = data.getSerializableExtra("extra_discussion");
                    if (se != null) {
                        discussion = (Discussion) se;
                    }
                    // No view is passed, so the results are added without animation after the same
                    // limit check used for taps.
                    checkShowLimitDialog(discussion, selectContacters, null, null);
                    break;
            }
        } else {
            LogUtil.w(TAG, "invalid resultCode or empty data from activity result");
        }
    }

    /**
     * Returns true when called within mms of the last accepted call. Rejected calls do not move
     * the timestamp: with a call accepted at 0 and mms 3000, a call at 2500 is rejected and one at
     * 3100 is accepted.
     */
    public static synchronized boolean isFastClick(int mms) {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < mms) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    @Override
    protected void setStatusBarBg(Activity activity) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,SelectStarContacterActivity.this.getClass().getName());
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
