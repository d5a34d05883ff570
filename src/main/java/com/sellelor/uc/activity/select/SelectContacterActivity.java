/*
 * Runs a contact picker whose whole behaviour is chosen by a SelectFromWhere object read from the
 * launching intent. That object picks the title, which header shortcuts appear, which list is
 * loaded, the selection limit and what doneSelect does on confirm. The list can hold group-call
 * members, discussion members, recent sessions, users fetched from the server, or the cached
 * address book. Selections live in the SelectedDataStore singleton, which is cleared in initData
 * and onDestroy and shared with the sub-pickers this screen starts; onResume re-reads it to
 * re-sync the list's check marks when those sub-pickers return. Taps go through a count-limit
 * check, may fetch the full contact or discussion on a thread pool, then update the store, the
 * adapter's checked array and the confirm bar.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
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
import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.QueryDiscussionInfoTask;
import com.sellelor.uc.activity.contact.ContacterTask;
import com.sellelor.uc.activity.contact.OnTouchingLetterChangedListener;
import com.sellelor.uc.activity.contact.OrganizationActivity;
import com.sellelor.uc.activity.contact.PhoneBookActivity;
import com.sellelor.uc.activity.contact.SideBar;
import com.sellelor.uc.activity.msgmgr.SessionListActivity;
import com.sellelor.uc.activity.search.SearchCloudUserFromOrganization;
import com.sellelor.uc.activity.search.SearchFromAtUser;
import com.sellelor.uc.activity.search.SearchFromSelectContactAndDiscussion;
import com.sellelor.uc.activity.search.SearchFromSelectContacter;
import com.sellelor.uc.activity.search.SearchFromSelectGroupCallMember;
import com.sellelor.uc.activity.search.SearchFromTransferGroup;
import com.sellelor.uc.activity.search.SearchTaskUserFromOrganization;
import com.sellelor.uc.adapter.CheckedImgAdapter;
import com.sellelor.uc.adapter.SelectContacterAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.HorizontalListView;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.ExternalContact;
import com.sellelor.uc.biz.contact.HighLevelTag;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.thrift.DiscussionClose;
import com.sellelor.uc.thrift.GroupMemberDelContent;
import com.sellelor.uc.thrift.GroupMemberKickContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
@NBSInstrumented
public class SelectContacterActivity extends BaseActivity implements AdapterView.OnItemClickListener,
    View.OnClickListener, SelectCallbackListener {

  public static final String TAG = "SelectContacterActivity";

  /**
   * Static, so one timestamp is shared by every instance; only isFastClick reads and writes it,
   * and only clicks it accepts move it forward.
   */
  private static long lastClickTime;

  private static final long serialVersionUID = 4674169780827741305L;

  /**
   * Request codes for activities started for a result; onActivityResult acts on the search,
   * at-user and transfer-group codes, and only when the result is RESULT_OK with non-null data.
   */
  public static final int REQUEST_FOR_SEARCH = 0x01;
  public static final int REQUEST_FOR_SELECT_GROUP = 0x02;
  public static final int REQUEST_FOR_AT_USER = 0x03;
  public static final int REQUEST_FOR_SELECT_STAR_CONTACTER = 0x04;
  public static final int REQUEST_FOR_TRANSFER_GROUP = 0x05;
  /**
   * Fallback limit used by processExtraData when the intent carries no positive
   * "extra_member_count_limit", for forward, group-call, add-in-call and system-share modes.
   */
  public static final int FORWARD_SESSIONS_COUNT_LIMIT = 9;
  /**
   * On confirm, if the number of newly added entries (total minus every kind of default) is above
   * this, a confirmation dialog is shown before doneSelect runs.
   */
  public static final int SECOND_REMINDERS_MEMBER_COUNT = 30;
  public NBSTraceUnit _nbs_trace;
  private SideBar indexBar;
  /**
   * Rows are Contacter objects or, in forward mode, SessionInfo objects; its checked array is
   * indexed by row position without the ListView header views.
   */
  public SelectContacterAdapter adapter;
  private ListView contacterLV;
  private TextView dialog;
  private LinearLayout searchBar;
  private HorizontalListView selectedBar;
  private ImageView backBtn;

  TextView confirmTV;
  LinearLayout subGroupBar;
  LinearLayout headPickerArea;
  RelativeLayout orgTreeBar;
  RelativeLayout starContacterBar;
  RelativeLayout myDeptBar;
  RelativeLayout multiChatBar;
  RelativeLayout highLevelBar;
  RelativeLayout phoneContacterBar;
  RelativeLayout externalContsBar;
  TextView selectedCountTV;
  private LinearLayout calculateHeight;

  public TextView titleTV;
  private View bottomSelectBar;
  private View selected_rl;
  /**
   * Its visibility doubles as a tap gate: the search listener hides it, onResume shows it again,
   * and list, external-contact, multi-chat and org-tree taps return early while it is GONE, so
   * nothing else opens while search is up.
   */
  private LinearLayout hiddenBar;

  private EditText searchTV;

  public CheckedImgAdapter<Object> selectedAdapter;

  private RelativeLayout selectedAreaLy;

  private UserInfo curUser;

  List<Contacter> memberList;

  /**
   * Copied from paramFrom in processExtraData; when false, a single contact tap ends the selection
   * at once through doneSelect instead of toggling a check.
   */
  private boolean isMultiContacterSelectMode = true;

  /**
   * Set for message forward, system share and system link share; switches the list to recent
   * sessions, hides the side bar and shows the starred-contacts shortcut.
   */
  private boolean isForward;

  private Context instance;

  private int groupId;

  private SelectFromWhere paramFrom;

  /**
   * When set, filterValue picks the server query in LoadUserTask: 1 loads cloud users and 2 loads
   * task users. The value is also forwarded to the org-tree and high-level pickers as
   * "extra_filter_type".
   */
  private boolean needFilter;

  private boolean hidemultiChat;

  private boolean showHighLevel;

  private boolean showPhoneContacter;

  private ViewGroup parent;

  private DisplayMetrics metric;

  /**
   * Zero means not yet measured; it is filled lazily from the top of the window's visible frame
   * and subtracted from window Y coordinates before the selection animations start.
   */
  int statusHeight;

  private int filterValue;

  /**
   * Preselected group and user IDs from paramFrom; they are counted as the starting selection and
   * subtracted on confirm so only new picks are compared against SECOND_REMINDERS_MEMBER_COUNT.
   */
  int[] selDefaultGroupIDs;
  int[] selDefaultContactIDs;
  private List<Integer> bigDiscussion;
  private boolean isSelectSession;
  /**
   * A positive value stops the current user from being pre-checked in initData and is also handed
   * to the adapter and the sub-pickers.
   */
  int shareUserId;
  boolean showConfPart;
  private boolean defaultIncludeMe = true;
  /**
   * Upper bound on selected entries; a tap is refused once the count reaches it, and
   * getMemberLimitCountDesc shows it as "/N" unless it is Integer.MAX_VALUE.
   */
  private int memberLimitCount;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    NBSTraceEngine.startTracing(this.getClass().getName());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.addbressbook_contacter_select);
    instance = this;
    // The order matters: processExtraData sets paramFrom and the mode flags that findView,
    // initData and initViewByParamFrom all read, and initViewByParamFrom runs after initData so
    // its title replaces the generic one for some modes.
    processExtraData();
    findView();
    initListener();
    initData();
    initViewByParamFrom(paramFrom);
    // Display metrics are read last; only the selection animations use heightPixels, and they run
    // after a later tap.
    this.metric = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metric);
    NBSAppInstrumentation.activityCreateEndIns();
  }

  protected void processExtraData() {
    curUser = MyApplication.getInstance().getUserInfo();
    Intent intent = getIntent();
    // paramFrom comes from the serialized extra first; the integer type extra is only a fallback
    // used when that extra is absent and the type is non-zero.
    paramFrom = (SelectFromWhere) intent.getSerializableExtra("extra_select_from");
    int selectFromType = intent.getIntExtra("extra_select_from_type", 0);
    if (paramFrom == null && selectFromType != 0) {
      paramFrom = SelectFromUtil.createSelectFromByType(selectFromType);
      LogUtil.i(TAG, "processExtraData->create select from by type:%d", selectFromType);
    }
    if (paramFrom != null) {
      paramFrom.loadExtraData(intent);

      showConfPart = intent.getBooleanExtra("extra_judge_change_title", false);
      shareUserId = intent.getIntExtra("extra_share_id", 0);

      // The checks form an if/else chain, so only the first matching mode sets its flags; the
      // limit, the selection mode and the limit fallback below apply to every non-null mode.
      if (paramFrom instanceof SelectFromStartGroupCall) {
        memberList = intent.getParcelableArrayListExtra("extra_group_member_list");
      } else if (paramFrom instanceof SelectFromAtUser || paramFrom instanceof SelectFromTransferGroup) {
        groupId = intent.getIntExtra("extra_group_id", 0);
      } else if (paramFrom instanceof SelectFromMsgForward || paramFrom instanceof SelectFromSystemShare
          || paramFrom instanceof SelectFromSystemLinkShare) {
        isForward = true;
        isSelectSession = true;
      } else if (paramFrom instanceof SelectFromCloudAddMember) {
        needFilter = true;
        filterValue = 1;
      } else if (paramFrom instanceof SelectFromMFAddMember || paramFrom instanceof SelectFromTaskExecutor
          || paramFrom instanceof SelectFromTaskAttentions || paramFrom instanceof SelectFromTaskManager) {
        needFilter = true;
        filterValue = 2;
        defaultIncludeMe = false;
      } else if (paramFrom instanceof SelectFromGroupSendMsg) {
        defaultIncludeMe = false;
        hidemultiChat = true;
      } else if (paramFrom instanceof SelectFromStartChat) {
        showHighLevel = true;
      } else if (paramFrom instanceof SelectFromGrpAddMember) {
        // Adding members to a group shows the high-level shortcut only when the group's owner is
        // the current user.
        showHighLevel = (((SelectFromGrpAddMember) paramFrom).ownerId == MyApplication.getInstance()
            .getAppUserId());
      } else if (paramFrom instanceof SelectFromAddConfPart || paramFrom instanceof SelectFromConfForward) {
        // Both flags stay false when the user or its config is missing, so the phone-contact
        // shortcut appears only when conferences are allowed and email participants may be
        // invited.
        boolean canUseConf = false;
        boolean allowExtAttend = false;
        if (curUser != null && curUser.config != null) {
          canUseConf = curUser.config.canUseConf();
          allowExtAttend = curUser.config.canInivitEmailParticipant();
        }
        if (allowExtAttend && canUseConf) {
          showPhoneContacter = true;
        }
      }
      isMultiContacterSelectMode = paramFrom.isMultiContacterSelectMode();
      memberLimitCount = intent.getIntExtra("extra_member_count_limit", 0);
      // A zero or negative intent value falls back per mode. For example, a message forward with
      // no limit extra gets 9, and a start-chat pick with a null user config gets 200.
      if (memberLimitCount <= 0) {
        if (paramFrom instanceof SelectFromMsgForward) {
          memberLimitCount = FORWARD_SESSIONS_COUNT_LIMIT;
        } else if (paramFrom instanceof SelectFromStartGroupCall || paramFrom instanceof SelectFromAddInCall) {
          memberLimitCount = FORWARD_SESSIONS_COUNT_LIMIT;
        } else if (paramFrom instanceof SelectFromTaskAttentions) {
          memberLimitCount = paramFrom.getSelectableMaximumMemberCount();
        } else if (paramFrom instanceof SelectFromSystemShare) {
          memberLimitCount = FORWARD_SESSIONS_COUNT_LIMIT;
        } else if (curUser != null && curUser.getConfig() != null) {
          memberLimitCount = curUser.getConfig().getSmallMemberLimit();
        } else {
          memberLimitCount = 200;
        }
      }
    }
  }

  /**
   * For a groupId of zero or less nothing is loaded and the list stays empty. Otherwise the task's
   * body is read as an array holding the Discussion and then its member list; the current user is
   * removed only if it is the first member. The rest are sorted and become memberList, which the
   * search screens for these modes also use.
   */
  private void loadContacterForAtUser(int groupId) {
    if (groupId > 0) {
      new QueryDiscussionInfoTask(groupId, new OnTaskFinishListener<ReturnMessage>() {
        @Override
        public void onFinish(ReturnMessage result) {
          if (result == null || !result.isSuccessFul())
            return;
          Object[] returnValues = (Object[]) result.body;
          Discussion discussion = (Discussion) returnValues[0];
          List<Contacter> contacterList = (List<Contacter>) returnValues[1];
          if (VerifyUtil.isNullOrEmpty(contacterList))
            return;

          Contacter myContacter = contacterList.get(0);
          if (myContacter.userID == MyApplication.getInstance().getAppUserId()) {
            contacterList.remove(0);
          }

          if (!VerifyUtil.isNullOrEmpty(contacterList)) {

            Collections.sort(contacterList);
            memberList = contacterList;
            adapter.setData(memberList);
            contacterLV.setAdapter(adapter);

            if (adapter.getCount() <= 0) {
              indexBar.setVisibility(View.GONE);
            }
          }
        }
      }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }
  }

  /**
   * Group-call and at-user modes get no shortcut header, and transfer-group returns before any
   * header is added. The other modes inflate the shortcut block, show each optional row per the
   * flags, and add it and the sub-group bar below the search bar added in findView.
   */
  public void initViewByParamFrom(SelectFromWhere paramFrom) {
    if (paramFrom instanceof SelectFromStartGroupCall) {
      titleTV.setText(R.string.call_group_select_contacter_title);
    } else if (paramFrom instanceof SelectFromAtUser) {
      titleTV.setText(R.string.chat_select_at_title);
      selectedAreaLy.setVisibility(View.GONE);
    } else {

      if (paramFrom instanceof SelectFromAddConfPart) {
        titleTV.setText(R.string.contact_add_parts_title);
      } else if (paramFrom instanceof SelectFromTransferGroup) {
        titleTV.setText(R.string.contact_transfer_group_title);
        selectedAreaLy.setVisibility(View.GONE);
        return;
      }

      headPickerArea = (LinearLayout) getLayoutInflater().inflate(R.layout.addressbook_header_bar, null);
      // The external-contacts row is shown only when the mode's scope allows it; its click passes
      // how many default user IDs there are as "extra_data", not the IDs themselves.
      if (paramFrom.scope.canSelectExternalContacts()) {
        externalContsBar = (RelativeLayout) headPickerArea.findViewById(R.id.out_contacter_rl);
        externalContsBar.setVisibility(View.VISIBLE);
        externalContsBar.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            LogUtil.d(TAG, "externalContsBar->onClick");
            if (hiddenBar.getVisibility() == View.GONE) {
              NBSActionInstrumentation.onClickEventExit();
              return;
            }
            Intent intent = new Intent(instance, ExternalContactsActivity.class);
            intent.putExtra("extra_select_from", paramFrom);
            intent.putExtra("extra_member_count_limit", memberLimitCount);
            if (SelectContacterActivity.this.selDefaultContactIDs != null) {
              intent.putExtra("extra_data", SelectContacterActivity.this.selDefaultContactIDs.length);
            }
            startActivity(intent);
            NBSActionInstrumentation.onClickEventExit();
          }

        });
      }

      multiChatBar = (RelativeLayout) headPickerArea.findViewById(R.id.multi_chat_area);
      multiChatBar.setOnClickListener(this);
      orgTreeBar = (RelativeLayout) headPickerArea.findViewById(R.id.org_tree_area);
      orgTreeBar.setOnClickListener(this);
      myDeptBar = (RelativeLayout) headPickerArea.findViewById(R.id.my_dept_area);
      myDeptBar.setOnClickListener(this);
      // 处理收藏联系人
      starContacterBar = (RelativeLayout) headPickerArea.findViewById(R.id.star_contact_area);
      highLevelBar = (RelativeLayout) headPickerArea.findViewById(R.id.high_level_rl);

      UserInfo user = MyApplication.getInstance(instance).getUserInfo();
      if (isForward) {
        starContacterBar.setVisibility(View.VISIBLE);
        ((View) headPickerArea.findViewById(R.id.line)).setVisibility(View.VISIBLE);
        starContacterBar.setOnClickListener(this);
      }

      // Because && binds tighter than ||, the multi-chat row is hidden when filtering, when
      // hidemultiChat is set, or when a loaded user config forbids chat.
      if (needFilter || hidemultiChat || user != null && user.config != null && !user.config.canChat()) {
        multiChatBar.setVisibility(View.GONE);
        ((View) headPickerArea.findViewById(R.id.line1)).setVisibility(View.GONE);
      }
      if (showHighLevel) {
        ((View) headPickerArea.findViewById(R.id.line4)).setVisibility(View.VISIBLE);
        highLevelBar.setVisibility(View.VISIBLE);
        highLevelBar.setOnClickListener(this);
      }
      if (showPhoneContacter) {
        ((View) headPickerArea.findViewById(R.id.line5)).setVisibility(View.VISIBLE);
        phoneContacterBar = (RelativeLayout) headPickerArea.findViewById(R.id.phone_contacter_rl);
        phoneContacterBar.setVisibility(View.VISIBLE);
        phoneContacterBar.setOnClickListener(this);
      }
      // Header order is search bar, shortcut block, sub-group bar; onItemClick and the side bar
      // subtract getHeaderViewsCount() to map list positions back to adapter rows.
      contacterLV.addHeaderView(headPickerArea);
      contacterLV.addHeaderView(subGroupBar);
    }
  }

  protected void findView() {
    this.parent = ((ViewGroup) findViewById(R.id.parent));
    titleTV = (TextView) findViewById(R.id.common_title_tv);
    backBtn = (ImageView) findViewById(R.id.common_back_btn);
    backBtn.setVisibility(View.VISIBLE);

    contacterLV = (ListView) findViewById(R.id.addressbook_contacter_select_list_view);

    // Inflated here but attached to the list only in initViewByParamFrom's last branch; isForward
    // is already set by processExtraData, so its heading can be switched to the session-record
    // text here.
    subGroupBar = (LinearLayout) LayoutInflater.from(instance).inflate(R.layout.contact_subgroup_bar, null);

    if (isForward) {
      TextView title = (TextView) subGroupBar.findViewById(R.id.swipe_item_head);
      title.setText(getString(R.string.contact_sessions_record));
    }
    bottomSelectBar = findViewById(R.id.selected_area_ly);
    selected_rl = findViewById(R.id.selected_rl);
    selected_rl.setOnClickListener(this);

    selectedCountTV = (TextView) findViewById(R.id.selected_contact_btn);
    confirmTV = (TextView) findViewById(R.id.confirm_btn);
    // Both buttons start disabled; updateConfirmBtn enables them once the selection grows past its
    // defaults or a tag parameter exists.
    selectedCountTV.setEnabled(false);
    confirmTV.setEnabled(false);

    searchBar = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.common_search_bar, null);

    hiddenBar = (LinearLayout) searchBar.findViewById(R.id.hidden_bar);
    calculateHeight = (LinearLayout) searchBar.findViewById(R.id.calculate_view_height);

    searchTV = (EditText) searchBar.findViewById(R.id.common_search_btn);
    selectedAreaLy = (RelativeLayout) findViewById(R.id.selected_area_ly);
    // Hides hiddenBar first so list and shortcut taps are ignored until onResume. It then opens
    // the search screen variant that matches the mode, and the request code decides how
    // onActivityResult uses what comes back.
    View.OnClickListener listener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_search_btn || id == R.id.common_search_bar) {
          hiddenBar.setVisibility(View.GONE);
          if (paramFrom instanceof SelectFromStartGroupCall) {
            IntentUtil.showSearchUIForResult(SelectContacterActivity.this, new SearchFromSelectGroupCallMember(
                memberList), REQUEST_FOR_SEARCH);
          } else if (paramFrom instanceof SelectFromAtUser) {
            IntentUtil.showSearchUIForResult(SelectContacterActivity.this, new SearchFromAtUser(memberList),
                REQUEST_FOR_AT_USER);
          } else if (paramFrom instanceof SelectFromTransferGroup) {
            IntentUtil.showSearchUIForResult(SelectContacterActivity.this, new SearchFromTransferGroup(groupId,
                memberList), REQUEST_FOR_TRANSFER_GROUP);
          } else if (paramFrom instanceof SelectFromStartChat || paramFrom instanceof SelectFromGrpAddMember
              || paramFrom instanceof SelectFromConfForward || paramFrom instanceof SelectFromMsgForward) {
            IntentUtil.showSearchUIForResult(SelectContacterActivity.this,
                new SearchFromSelectContactAndDiscussion().setBigDiscussion(bigDiscussion), REQUEST_FOR_SEARCH);
          } else if (paramFrom instanceof SelectFromCloudAddMember) {
            IntentUtil.showSearchUIForResult(SelectContacterActivity.this, new SearchCloudUserFromOrganization(),
                REQUEST_FOR_SEARCH);
          } else if (paramFrom instanceof SelectFromMFAddMember || paramFrom instanceof SelectFromTaskExecutor
              || paramFrom instanceof SelectFromTaskAttentions || paramFrom instanceof SelectFromTaskManager) {
            IntentUtil.showSearchUIForResult(SelectContacterActivity.this, new SearchTaskUserFromOrganization(),
                REQUEST_FOR_SEARCH);
          } else if (paramFrom instanceof SelectFromAddConfPart) {
            // For conference participants, phone contacts are offered in search unless the user
            // preference "delete_phone_contacter" is true.
            IntentUtil.showSearchUIForResult(SelectContacterActivity.this, new SearchFromSelectContacter(
                !PreferenceMgr.getUserInstance().getBooleanConfigValue(
                    "delete_phone_contacter")), REQUEST_FOR_SEARCH);
          } else {
            IntentUtil.showSearchUIForResult(SelectContacterActivity.this, new SearchFromSelectContacter(),
                REQUEST_FOR_SEARCH);
          }
        }
        NBSActionInstrumentation.onClickEventExit();
      }
    };

    searchBar.setOnClickListener(listener);
    searchTV.setOnClickListener(listener);
    // TYPE_NULL keeps the soft keyboard from opening, so the field only works as a button that
    // opens the search screen.
    searchTV.setInputType(InputType.TYPE_NULL);
    contacterLV.addHeaderView(searchBar);
    selectedBar = (HorizontalListView) findViewById(R.id.common_select_bar);

  }

  /**
   * Builds a one-entry breadcrumb, an address-book root with deptID -1, which the org-tree click
   * pushes into the application cache before opening the tree from its first level.
   */
  private List<Department> createFirstStage() {
    List<Department> entityList = new ArrayList<Department>(0);
    Department firstNode = new Department();
    firstNode.deptID = -1;
    firstNode.deptName = instance.getString(R.string.address_book);
    entityList.add(firstNode);
    return entityList;
  }

  /**
   * The store is cleared before seeding so a previous picker's choices do not carry over. It is
   * then filled from the intent: high-level tags, tag members, default phone contacts and default
   * user IDs. After that the current user and conference external contacts are pre-checked as the
   * mode allows, and the list source is chosen.
   */
  protected void initData() {

    selDefaultContactIDs = paramFrom.getDefaultSelectUserIds();
    selDefaultGroupIDs = paramFrom.getDefaultSelectGroupIds();
    if (paramFrom instanceof SelectFromTaskExecutor || paramFrom instanceof SelectFromTaskManager) {
      if (!paramFrom.isMultiContacterSelectMode()) {
        bottomSelectBar.setVisibility(View.GONE);
      }
    }
    SelectedDataStore.getIntance().clear();
    List<HighLevelTag> tags = (List<HighLevelTag>) getIntent().getSerializableExtra("extra_tag_list");
    if (tags != null) {
      for (HighLevelTag tag : tags) {
        if (tag.valueList != null) {
          // Department tags are turned into Department objects carrying only the ID and name;
          // other tags store their raw values.
          if ("tag_u_g_department".equals(tag.code_name)) {
            List<Department> depts = new ArrayList<Department>(tag.valueList.size());
            for (HighLevelTag.Value value : tag.valueList) {
              Department de = new Department();
              de.deptID = value.id;
              de.deptName = value.value;
              depts.add(de);
            }
            SelectedDataStore.getIntance().getHighLevelTag(tag).addAll(depts);
          } else {
            SelectedDataStore.getIntance().getHighLevelTag(tag).addAll(tag.valueList);
          }
        }
      }
    }
    List<Contacter> data = (List<Contacter>) getIntent().getSerializableExtra("extra_tag_member_list");
    if (data != null) {
      // The same list is stored as both current and default tag members, so the confirm handler
      // can subtract the default size and count only added members.
      SelectedDataStore.getIntance().setTagMembers(data);
      SelectedDataStore.getIntance().setDefaultTagMembers(data);
    }
    List<PhoneContacter> con = (List<PhoneContacter>) getIntent().getSerializableExtra("extra_phone_contacter_list");

    if (con != null && !con.isEmpty()) {
      SelectedDataStore.getIntance().setDefaultPhoneContacters(con);
    }

    Contacter my = curUser;

    SelectedDataStore.getIntance().setSelectedContacters(selDefaultContactIDs);

    // 非会话选择时，默认选中自己及已有的外部联系人
    if (!isSelectSession) {

      // Self is pre-checked, in both the real and UI data, only outside session selection, when
      // nothing is being shared and the mode keeps defaultIncludeMe true.
      if ((shareUserId <= 0) && defaultIncludeMe) {
        SelectedDataStore.getIntance().setDefaultIncludeMe(defaultIncludeMe);
        SelectedDataStore.getIntance().addCheckedRealData(my);
      }

      if (paramFrom instanceof SelectFromAddConfPart || paramFrom instanceof SelectFromConfForward) {
        List<ExternalContact> out = (List<ExternalContact>) getIntent().getSerializableExtra("extra_email_phone_list");
        if (out != null) {
          SelectedDataStore.getIntance().setOut(out);
          for (ExternalContact e : out) {
            SelectedDataStore.getIntance().addCheckedRealData(e);
          }
        }
      }
    }
    // initViewByParamFrom runs later and replaces this title in group-call, at-user,
    // add-participant and transfer-group modes.
    titleTV.setText(R.string.contact_select_members_title);
    indexBar = (SideBar) findViewById(R.id.common_side_bar);
    dialog = (TextView) findViewById(R.id.common_sidebar_dialog);
    indexBar.setTextView(dialog);
    adapter = new SelectContacterAdapter(instance, R.layout.addressbook_contacter_select_item,
        selDefaultContactIDs, shareUserId, showConfPart, isMultiContacterSelectMode);
    if (paramFrom instanceof SelectFromStartGroupCall) {
      adapter.setData(memberList);

      // Small calls are pre-selected in full: with 9 members all are checked, with 10 none are.
      if (memberList != null && memberList.size() <= 9) {
        adapter.checkAllItem(memberList);
      }

      contacterLV.setAdapter(adapter);

      if (adapter.getCount() <= 0) {
        indexBar.setVisibility(View.GONE);
      }
    } else if (paramFrom instanceof SelectFromAtUser || paramFrom instanceof SelectFromTransferGroup) {
      loadContacterForAtUser(groupId);
    } else {
      // Sessions are not alphabetical, so the side bar is hidden; the adapter is attached empty
      // and LoadSessionsTask fills it on the UI thread.
      if (isForward) {
        indexBar.setVisibility(View.GONE);
        contacterLV.setAdapter(adapter);
        new LoadSessionsTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
      } else if (needFilter) {
        contacterLV.setAdapter(adapter);
        new LoadUserTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
      } else {
        // Without forwarding or filtering, the cached address book is shown at once, and the side
        // bar is hidden when that cache is empty.
        adapter.setData(ContacterMgr.getInstance().getContacters());
        contacterLV.setAdapter(adapter);
        if (adapter.getCount() <= 0) {
          indexBar.setVisibility(View.GONE);
        }
      }
    }

    // The bottom strip starts empty and draws Contacter items with their avatar and real name, and
    // Discussion items with their name plus a project avatar or the default group icon.
    selectedAdapter = new CheckedImgAdapter<Object>(this, new ArrayList<Object>(0),
        new CheckedImgAdapter.OnItemShowListener<Object>() {

          @Override
          public void onItemShow(View itemView, TextView textView, Object item) {
            ImageView avatarIV = (ImageView) itemView;
            if (item instanceof Contacter) {
              Contacter contacter = (Contacter) item;
              AvatarUtil.setContacterAvatar(avatarIV, null, contacter.avatarUrl);
              textView.setText(contacter.realName);
            } else if (item instanceof Discussion) {
              Discussion discussion = (Discussion) item;
              textView.setText(discussion.name);

              if (discussion.isProjectGroup()) {
                AvatarUtil.setProjectAvatar(avatarIV, discussion.avatarUrl);
              } else {
                avatarIV.setImageResource(R.drawable.group_default_icon);
                avatarIV.setVisibility(View.VISIBLE);
              }
            }
          }
        });

    selectedBar.setAdapter(selectedAdapter);

    // Runs before every draw, not just once, so the side bar's top keeps following the measured
    // height of that part of the search bar; returning true lets the frame draw.
    ViewTreeObserver vto = calculateHeight.getViewTreeObserver();
    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

      @Override
      public boolean onPreDraw() {
        indexBar.setTop(calculateHeight.getMeasuredHeight());
        return true;
      }

    });

    indexBar.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {

      @Override
      public void onTouchingLetterChanged(String s) {
        // 该字母首次出现的位置
        if (s.length() > 0) {
          // The adapter gives the first row for the letter, or -1 when no row starts with it; the
          // header count is added because ListView positions include the header views.
          int position = adapter.getPositionForSection(s.charAt(0));
          if (position != -1) {
            contacterLV.setSelection(contacterLV.getHeaderViewsCount() + position);
          }
        } else {
          contacterLV.setSelection(0);
        }
      }
    });

    // Organization staff passed in the intent are added only if the contact cache has no entry for
    // them. Each is labelled with the department name and marked as an org member; the map keyed
    // by userID keeps one entry when the same ID appears twice.
    Map<Integer, Contacter> chooseFromOrgStaffs = new HashMap<Integer, Contacter>();
    String curDeptName = getIntent().getStringExtra("extra_cur_deptname");
    List<Contacter> staffList = getIntent().getParcelableArrayListExtra("extra_contacter_list");
    if ((staffList == null || staffList.size() == 0)) {
      LogUtil.d(TAG, "chooseFromOrgStaffs is null");
    } else {
      int l = staffList.size();
      for (int i = 0; i < l; i++) {
        Contacter staff = staffList.get(i);
        Contacter contacter = ContacterMgr.getInstance().getContacterFromCache(staff.userID);
        if (contacter == null) {
          staff.realPinyin = curDeptName;
          staff.isOrgMember = true;
          chooseFromOrgStaffs.put(staff.userID, staff);
        }
      }
      adapter.addAll(chooseFromOrgStaffs.values());
    }
  }

  protected void initListener() {
    backBtn.setOnClickListener(this);
    selectedCountTV.setOnClickListener(this);
    confirmTV.setOnClickListener(this);
    contacterLV.setOnItemClickListener(this);
    // Removing an item from the strip also unchecks a Contacter row in the main list; for a
    // Discussion only the confirm bar is refreshed.
    selectedBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        Object item = selectedAdapter.remove(position);
        if (item != null) {
          if (item instanceof Contacter) {
            Contacter contacter = (Contacter) item;
            adapter.unCheckItem(contacter);
            adapter.notifyDataSetChanged();
            updateConfirmBtn(false);
          } else if (item instanceof Discussion) {
            updateConfirmBtn(false);
          }
        }
        NBSActionInstrumentation.onItemClickExit();
      }
    });
  }

  @Override
  protected void onResume() {
    NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
    super.onResume();
    LogUtil.i(TAG, "onResume");
    if (isForward) {
      adapter.deleteCheck();
    }

    // Sub-pickers change SelectedDataStore while this screen is paused, so check marks are rebuilt
    // from the store on every resume before the confirm bar and count are refreshed.
    addNotExistInList();
    adapter.notifyDataSetChanged();
    updateConfirmBtn(false);
    // Re-opens the tap gate closed by the search listener once control returns here.
    hiddenBar.setVisibility(View.VISIBLE);
    NBSAppInstrumentation.activityResumeEndIns();
  }

  /**
   * 方法描述：根据SelectedDataStore中已选中的联系人刷新列表的勾选状态，
   * 并把已选中但不在列表中的联系人加入列表并勾选
   */
  private void addNotExistInList() {
    // Group-call lists are left alone, and forward lists hold SessionInfo rows that the Contacter
    // cast below would reject.
    if ((paramFrom instanceof SelectFromStartGroupCall) || isForward) {
      return;
    }

    List<Contacter> selectedContacters = getSelectedContacterDataSet();
    List<Contacter> needAddContacters = new ArrayList<Contacter>();
    List<Integer> checkedArray = this.adapter.getCheckedArray();
    int size = this.adapter.getCount();
    // Each row not default-checked gets 1 or 0 in the checked array depending on whether the store
    // holds it, so unchecks made elsewhere show here too.
    for (int i = 0; i < size; i++) {
      Contacter item = (Contacter) adapter.getItem(i);
      if (adapter.isDefaultChecked(item.userID)) {
        continue;
      }

      if (selectedContacters.contains(item)) {
        checkedArray.set(i, 1);
      } else {
        checkedArray.set(i, 0);
      }
    }

    // Selected contacts missing from the list are appended, labelled with the "from organization"
    // text, marked as org members and checked; the cached selected entity is then dropped.
    if (selectedContacters != null) {
      for (Contacter con : selectedContacters) {
        if (!adapter.contains(con)) {
          needAddContacters.add(con);
        }

        if (!adapter.isDefaultChecked(con.userID)) {
          adapter.checkItem(con);
        }
      }

      adapter.addAll(needAddContacters);

      for (Contacter needCheck : needAddContacters) {
        needCheck.realPinyin = getString(R.string.contact_select_from_org);
        needCheck.isOrgMember = true;
        adapter.checkItem(needCheck);
      }

    }

    MyApplication.getInstance().removeFromCache("extra_selected_entity");
  }

  /**
   * Keeps only Contacter entries from the store's UI data, skipping discussions and other types;
   * it returns an empty list when the store returns null.
   */
  private List<Contacter> getSelectedContacterDataSet() {
    List<Contacter> contacters = new ArrayList<Contacter>();
    List<Object> UiData = SelectedDataStore.getIntance().getCheckedUIData();
    if (UiData != null) {
      contacters = new ArrayList<Contacter>(UiData.size());
      for (Object obj : UiData) {
        if (obj instanceof Contacter) {
          contacters.add((Contacter) obj);
        }
      }
    }
    return contacters;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    NBSActionInstrumentation.onItemClickEnter(view, position, this);

    if (hiddenBar.getVisibility() == View.GONE) {
      NBSActionInstrumentation.onItemClickExit();
      return;
    }

    List<Integer> checkedList = adapter.getCheckedArray();
    // List positions include the header views: with search bar, shortcut block and sub-group bar
    // as headers, tapped position 5 is adapter row 2, and taps on headers return here.
    position = position - contacterLV.getHeaderViewsCount();
    if (position < 0) {
      NBSActionInstrumentation.onItemClickExit();
      return;
    }
    // A checked-array value of 2 makes the row ignore taps entirely.
    if (checkedList.get(position) == 2) {
      NBSActionInstrumentation.onItemClickExit();
      return;
    }

    // The checkbox is located by index in the row layout: the second child of the root
    // LinearLayout, then that child's first view; changing the row layout breaks this lookup.
    RelativeLayout layout = (RelativeLayout) ((LinearLayout) view).getChildAt(1);
    CheckBox checkBox = (CheckBox) layout.getChildAt(0);
    Object info = adapter.getItem(position);
    if (info instanceof Contacter) {
      Contacter contacter = (Contacter) info;
      if (!isMultiContacterSelectMode) {
        ArrayList<Contacter> selectContacter = new ArrayList<Contacter>();
        selectContacter.add(contacter);
        paramFrom.doneSelect(instance, selectContacter);
        NBSActionInstrumentation.onItemClickExit();
        return;
      }

      // A default-checked current user cannot be unchecked; the tap does nothing.
      if (adapter.isCurUserDefaultChecked(contacter.userID)) {
        // 自己选择自己。默认可以选择自己，但是再次点击无效
      } else if (checkBox.isChecked()) {
        checkedList.set(position, 0);
        SelectedDataStore.getIntance().removeCheckedUIData(contacter);
        updateConfirmBtn(false);
        adapter.notifyDataSetChanged();
      } else {
        // Checking goes through the limit check, with the row's avatar passed along so the
        // selection animation can start from it.
        ArrayList<Contacter> data = new ArrayList<Contacter>(1);
        data.add(contacter);
        View img = view.findViewById(R.id.common_portrait_iv);
        checkShowLimitDialog(null, data, img, contacter.avatarUrl);
      }
    } else if (info instanceof SessionInfo) {// 转发之前先判断数量
      SessionInfo sInfo = (SessionInfo) info;
      int conversation = sInfo.getConversationType();
      if (checkBox.isChecked()) {
        // For unchecking, a placeholder Discussion or Contacter carrying only the chat's ID is
        // built and removed from the store's UI data.
        checkedList.set(position, 0);
        if (conversation == Constants.SESSION_TYPE_CLUCHAT
            || conversation == Constants.SESSION_TYPE_GRPCHAT) {
          Discussion discussion = new Discussion();
          discussion.ID = sInfo.getChatJID().userID;
          SelectedDataStore.getIntance().removeCheckedUIData(discussion);
        } else if (conversation == Constants.SESSION_TYPE_SINGLECHAT) {
          Contacter c = new Contacter();
          c.userID = sInfo.getChatJID().userID;
          SelectedDataStore.getIntance().removeCheckedUIData(c);
        } else if (conversation == Constants.SESSION_TYPE_CONFERENCE) {
          Discussion discussion = new Discussion();
          discussion.ID = sInfo.getChatJID().userID;
          SelectedDataStore.getIntance().removeCheckedUIData(discussion);
        }
        updateConfirmBtn(false);
        adapter.notifyDataSetChanged();

      } else {
        if (conversation == Constants.SESSION_TYPE_CLUCHAT
            || conversation == Constants.SESSION_TYPE_GRPCHAT) {
          queryDiscussion(view.findViewById(R.id.common_portrait_iv), sInfo, position);
        } else if (conversation == Constants.SESSION_TYPE_SINGLECHAT) {
          queryContacter(view.findViewById(R.id.common_portrait_iv), sInfo.getChatJID().userID,
              position);
        } else if (conversation == Constants.SESSION_TYPE_CONFERENCE) {
          //转发会议会话
          boolean isCanceled = false;
          // The first "#"-separated field of avatarUri is parsed as an integer; a value of 1
          // blocks forwarding with a toast, and a null avatarUri counts as not canceled.
          if (sInfo.avatarUri != null) {
            if (Integer.parseInt(sInfo.avatarUri.split("#")[0]) == 1) {
              isCanceled = true;
            } else {
              isCanceled = false;
            }
          }
          if (!isCanceled) {
            queryDiscussion(view.findViewById(R.id.common_portrait_iv), sInfo, position);
          } else {
            PromptUtil.showToastMessage(getString(R.string.uc_forward_session_conf_cancled_invald), false);
          }
        }
      }
    }
    NBSActionInstrumentation.onItemClickExit();
  }

  /**
   * Uses >= because one more entry is about to be added: with a limit of 9 and 9 already selected,
   * the dialog is shown and nothing is queried. Otherwise the discussion is fetched from the
   * server, and conference sessions overwrite its event ID, avatar and name with the session's
   * values before it is stored and the row is checked.
   */
  private void queryDiscussion(final View avatar, final SessionInfo sInfo, final int index) {
    // 查询讨论组或讨论组详情，判断是否超过限制
    int selectCount = SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs);
    if (selectCount >= memberLimitCount) {
      PromptUtil.showCustomAlertMessage(null, String.format(getString(R.string.uc_contact_sessions_limit_count_msg)
          , memberLimitCount), getString(R.string.call_iknow_text), null, this,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          }, null, false);

    } else {
      // 可以选中
      QueryDiscussionInfoTask task = new QueryDiscussionInfoTask(sInfo.getChatJID().userID, false,
          new OnTaskFinishListener<ReturnMessage>() {
            @Override
            public void onFinish(ReturnMessage result) {
              if (result.isSuccessFul()) {
                Discussion discussion = (Discussion) result.body;
                if (discussion == null) {
                  LogUtil.e(TAG, "QueryDiscussionInfoTask discussion is null");
                  return;
                } else {
                  if (sInfo.getConversationType() == Constants.SESSION_TYPE_CONFERENCE) {
                    discussion.eventId = sInfo.getIdentify();
                    discussion.avatarUrl = sInfo.avatarUri;
                    discussion.name = sInfo.sessionTitle;
                  }
                }
                SelectedDataStore.getIntance().addGroup(discussion);
                adapter.checkItem(index);
                adapter.notifyDataSetChanged();
                // Measured only on first use; window Y minus this height gives the start point of
                // the flying-avatar animation.
                if(statusHeight == 0) {
                  // 获取状态栏高度
                  Rect outRect = new Rect();
                  getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
                  statusHeight = outRect.top;
                }
                int[] location = new int[2];
                avatar.getLocationInWindow(location);
                // The animation gets the count label and its new text, for example "3/9", and
                // plays over at most the screen height minus the avatar's height.
                PromptUtil
                    .showSelectedDiscussionAnim(
                        parent,
                        avatar,
                        selectedCountTV,
                        SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs)
                            + getMemberLimitCountDesc(), discussion, location[0], location[1] - statusHeight,
                        metric.heightPixels - avatar.getHeight());

                // Passing true leaves the label text to the animation call; only the enabled state
                // and the strip are refreshed.
                updateConfirmBtn(true);
              }
            }
          });

      task.setQueryFromServer(true);
      task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }
  }

  /**
   * Same limit rule as queryDiscussion; the full Contacter is loaded by ID on the thread pool,
   * then added to both UI and real data and checked at the tapped row.
   */
  private void queryContacter(final View avatar, int userId, final int index) {
    // 判断是否超过选择数量限制
    int selectCount = SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs);
    if (selectCount >= memberLimitCount) {
      PromptUtil.showCustomAlertMessage(null, String.format(getString(R.string.uc_contact_sessions_limit_count_msg)
          , memberLimitCount), getString(R.string.call_iknow_text), null, this,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          }, null, false);

    } else {
      new ContacterTask<Object>(null, userId, new OnAsyncTaskFinishListener<Contacter>() {
        @Override
        public void onFinish(Contacter contacter, Object param) {
          SelectedDataStore.getIntance().addCheckedUIData(contacter);
          SelectedDataStore.getIntance().addCheckedRealData(contacter);
          adapter.checkItem(index);
          adapter.notifyDataSetChanged();
          // 获取状态栏高度
          if(statusHeight == 0) {
            Rect outRect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
            statusHeight = outRect.top;
          }
          int[] location = new int[2];
          avatar.getLocationInWindow(location);
          PromptUtil.showSelectedContacterAnim(parent, avatar, selectedCountTV,
              SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs) + getMemberLimitCountDesc(), contacter,
              false, location[0], location[1] - statusHeight, metric.heightPixels - avatar.getHeight());
          updateConfirmBtn(true);
        }
      }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }
  }

  /**
   * Builds the "/limit" suffix for the count label, for example "/200"; it returns an empty string
   * when the limit is Integer.MAX_VALUE.
   */
  private String getMemberLimitCountDesc(){
    return (memberLimitCount < Integer.MAX_VALUE) ? ("/" + memberLimitCount) : "";
  }

  /**
   * In session mode the count is the current count plus one. Otherwise incoming contacts already
   * in the store are dropped from the caller's list, and the rest are added to a clone of the real
   * data before counting. The clone keeps the store unchanged if the limit is hit. The check is >
   * because the candidates are already counted: with a limit of 200, 199 selected and 2 new
   * contacts, the count is 201 and the dialog appears.
   */
  private void checkShowLimitDialog(Discussion discussion,ArrayList<Contacter>contacters, final View avatar, String avatarUrl) {
    int selectCount = 0;
    if(isSelectSession){
      selectCount = SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs) + 1;
    }else{
      ArrayList<Object> data = (ArrayList<Object>) SelectedDataStore.getIntance().getCheckedRealData().clone();
      if(contacters != null){
        for(Iterator<Contacter> iterator = contacters.iterator();iterator.hasNext();){
          Contacter c = iterator.next();
          if(!SelectedDataStore.getIntance().exist(c)){
            if(!data.contains(c)){
              data.add(c);
            }
          }else{
            iterator.remove();
          }
        }
      }
      selectCount = SelectedDataStore.getSelectedContacterCount(data,selDefaultContactIDs);
    }

    if (selectCount > memberLimitCount) {
      final String msg = String.format(
          getString(isSelectSession ? R.string.uc_contact_sessions_limit_count_msg
              : R.string.uc_contact_member_limit_count_msg), memberLimitCount);
      PromptUtil.showCustomAlertMessage(null, msg,
          getString(R.string.call_iknow_text), null, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          }, null, false);
    } else {
      // A non-null discussion comes from a search result and is stored as a group; otherwise the
      // contacts are added, animated only when an avatar is given.
      if(discussion == null){
        addMember(avatar,contacters);
      }else{
        addMember(discussion, contacters);
      }
    }
  }

  /**
   * With an avatar, the call comes from a list tap with one contact, and the animation starts from
   * the first contact in the list. Without one, the call comes from search results: nothing is
   * animated, so the label is updated directly.
   */
  private void addMember(View avatar, List<Contacter> data) {
    if(avatar != null){
      int[] location = new int[2];
      avatar.getLocationInWindow(location);
      // 获取状态栏高度
      if (statusHeight == 0) {
        Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        statusHeight = outRect.top;
      }
      if (data != null) {
        for (Contacter contacter : data) {
          SelectedDataStore.getIntance().addCheckedUIData(contacter);
          SelectedDataStore.getIntance().addCheckedRealData(contacter);
          adapter.checkItem(contacter);
        }
      }
      PromptUtil.showSelectedContacterAnim(parent, avatar, selectedCountTV,
          SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs) + getMemberLimitCountDesc(),
          data.get(0), false, location[0], location[1] - statusHeight,
          metric.heightPixels - avatar.getHeight());
      updateConfirmBtn(true);
    }else{
      if(data !=null){
        for (Contacter contacter : data) {
          SelectedDataStore.getIntance().addCheckedUIData(contacter);
          SelectedDataStore.getIntance().addCheckedRealData(contacter);
          adapter.checkItem(contacter);
        }
      }
      updateConfirmBtn(false);
    }
    adapter.notifyDataSetChanged();
  }

  /**
   * In session mode the discussion is stored as one entry; otherwise it is stored together with
   * the member contacts that passed the limit check.
   */
  private void addMember(Discussion discussion, ArrayList<Contacter> data) {

    if (isSelectSession) {
      SelectedDataStore.getIntance().addGroup(discussion);
    } else {
      SelectedDataStore.getIntance().addGroupContacters(discussion, data);
    }
    updateConfirmBtn(false);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onClick(View v) {
    NBSActionInstrumentation.onClickEventEnter(v, this);
    int id = v.getId();
    if (id == R.id.common_back_btn) {
      onBackPressed();
    } else if (id == R.id.selected_contact_btn || id == R.id.selected_rl) {
      // Group-call mode does not open the selected-list screen.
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
    } else if (id == R.id.confirm_btn) {
      // Blocks a second confirm within 3 seconds of the last accepted one, so doneSelect is not
      // run twice.
      if (isFastClick(3000)) {// 防止重复点击
        NBSActionInstrumentation.onClickEventExit();
        return;
      }
      /** 选择标签的时候比较默认成员列表 */
      int addCount = SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs);
      if (selDefaultContactIDs != null) {
        addCount = addCount - selDefaultContactIDs.length;
      }

      if (SelectedDataStore.getIntance().getDefaultTagMembers() != null) {
        addCount = addCount - SelectedDataStore.getIntance().getDefaultTagMembers().size();
      }
      if (SelectedDataStore.getIntance().getDefaultPhoneContacters() != null) {
        addCount = addCount - SelectedDataStore.getIntance().getDefaultPhoneContacters().size();
      }

      if (addCount > SECOND_REMINDERS_MEMBER_COUNT) {
        PromptUtil.showCustomAlertMessage(getString(R.string.common_prompt_dialog_title), String.format(
            getString(R.string.uc_contact_confirm_member_count_msg), addCount),
            getString(R.string.common_confirm_btn_title), getString(R.string.common_cancel_btn_title), instance,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                ArrayList<Object> realData = SelectedDataStore.getIntance().getCheckedRealData();
                // doneSelect runs only when something was chosen: real data, a tag JSON parameter
                // or phone contacts. Phone contacts are appended to the real-data list first.
                if (!VerifyUtil.isNullOrEmpty(realData) || !TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam())
                    || !SelectedDataStore.getIntance().getPhoneContacters().isEmpty()) {
                  if (!SelectedDataStore.getIntance().getPhoneContacters().isEmpty()) {
                    realData.addAll(SelectedDataStore.getIntance().getPhoneContacters());
                  }
                  paramFrom.doneSelect(instance, realData);
                }
              }
            }, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }, true);

      } else {
        ArrayList<Object> realData = SelectedDataStore.getIntance().getCheckedRealData();
        if (!VerifyUtil.isNullOrEmpty(realData) || !TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam())
            || !SelectedDataStore.getIntance().getPhoneContacters().isEmpty()) {
          if (!SelectedDataStore.getIntance().getPhoneContacters().isEmpty()) {
            realData.addAll(SelectedDataStore.getIntance().getPhoneContacters());
          }
          paramFrom.doneSelect(instance, realData);
        }
      }

    } else if (id == R.id.multi_chat_area) {
      if (hiddenBar.getVisibility() == View.GONE) {
        NBSActionInstrumentation.onClickEventExit();
        return;
      }
      // Opened for a result, passing the default group and user IDs, the limit and the
      // session-mode flag so the discussion picker applies the same rules.
      Intent intent = new Intent(instance, SelectDiscussionActivity.class);
      intent.putExtra("extra_select_from", paramFrom);
      intent.putExtra("extra_share_id", getIntent().getIntExtra("extra_share_id", 0));
      intent.putExtra("extra_judge_change_title", true);
      intent.putExtra("extra_groupid_list", selDefaultGroupIDs);
      intent.putExtra("extra_userid_list", selDefaultContactIDs);
      intent.putExtra("extra_member_count_limit", memberLimitCount);
      intent.putExtra("extra_is_select_session", isSelectSession);

      startActivityForResult(intent, REQUEST_FOR_SELECT_GROUP);
    } else if (id == R.id.org_tree_area) {
      if (hiddenBar.getVisibility() == View.GONE) {
        NBSActionInstrumentation.onClickEventExit();
        return;
      }
      // Pushes the root breadcrumb into the application cache under "extra_navigation_entity"
      // before the tree opens at its first level.
      Intent intent = new Intent(instance, OrganizationActivity.class); // 从第一级显示组织架构树
      intent.putExtra("is_first_page", true);
      intent.putExtra("is_select_org", true);
      intent.putExtra("extra_select_from", paramFrom);
      intent.putExtra("extra_userid_list", selDefaultContactIDs);
      intent.putExtra("extra_share_id", shareUserId);
      intent.putExtra("extra_member_count_limit", memberLimitCount);
      intent.putExtra("extra_is_select_session", isSelectSession);
      intent.putExtra("extra_filter_type", filterValue);
      MyApplication.getInstance().pushToCache("extra_navigation_entity", createFirstStage());
      startActivity(intent);
    } else if (id == R.id.my_dept_area) {
      Intent intent = new Intent(instance, OrganizationActivity.class);
      if (curUser != null) {
        intent.putExtra("extra_organization_id", curUser.deptID);
      }
      intent.putExtra("only_show_mydept", true);
      // SINGLE_TOP with the user's own department ID opens the tree on that department only.
      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("extra_select_from", paramFrom);
      intent.putExtra("extra_userid_list", selDefaultContactIDs);
      intent.putExtra("extra_share_id", shareUserId);
      intent.putExtra("is_select_org", true);
      intent.putExtra("extra_member_count_limit", memberLimitCount);
      intent.putExtra("extra_is_select_session", isSelectSession);
      intent.putExtra("extra_filter_type", filterValue);
      startActivity(intent);
    } else if (id == R.id.star_contact_area) {
      Intent intent = new Intent(instance, SelectStarContacterActivity.class);
      intent.putExtra("extra_select_from", paramFrom);
      intent.putExtra("extra_share_id", shareUserId);
      intent.putExtra("extra_groupid_list", selDefaultGroupIDs);
      intent.putExtra("extra_userid_list", selDefaultContactIDs);
      intent.putExtra("extra_member_count_limit", memberLimitCount);
      intent.putExtra("extra_is_select_session", isSelectSession);
      startActivityForResult(intent, REQUEST_FOR_SELECT_STAR_CONTACTER);
    } else if (id == R.id.high_level_rl) {
      Intent intent = new Intent(this, HighLevelActivity.class);
      intent.putExtra("extra_filter_type", filterValue);
      intent.putExtra("extra_member_count_limit", memberLimitCount);
      intent.putExtra("extra_userid_list", selDefaultContactIDs);
      intent.putExtra("extra_select_from", paramFrom);
      startActivity(intent);
    } else if (id == R.id.phone_contacter_rl) {
      Intent intent = new Intent(this, PhoneBookActivity.class);
      intent.putExtra("is_edit_mode", true);
      intent.putExtra("extra_select_from", paramFrom);
      intent.putExtra("extra_member_count_limit", memberLimitCount);
      startActivity(intent);
    }
    NBSActionInstrumentation.onClickEventExit();
  }

  @Override
  protected void onDestroy() {
    LogUtil.i(TAG, "onDestroy");
    // Clears the shared store so the next picker starts empty; initData clears it too.
    SelectedDataStore.getIntance().clear();
    super.onDestroy();
  }

  /**
   * The buttons are enabled when the selection exceeds its defaults or a tag parameter exists. For
   * example, with 3 defaults, 3 selected and no tag they stay disabled, and picking one more
   * enables them. The label is rewritten only when hasSet is false.
   */
  protected void updateConfirmBtn(boolean hasSet) {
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

    if (!hasSet) {
      selectedCountTV.setText(selectedCount + getMemberLimitCountDesc());
    }
    selectedAdapter.notifyDataSetChanged();
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (data != null && resultCode == RESULT_OK) {
      ArrayList<Contacter> atUserList;
      switch (requestCode) {
      case REQUEST_FOR_SEARCH:
        ArrayList<Contacter> selectContacters = data.getParcelableArrayListExtra("extra_return_contacter");
        PhoneContacter phoneContacter = (PhoneContacter) data.getSerializableExtra("extra_return_phone_contacter");
        // Results may carry contacts, a phone contact or both. Single-select mode finishes at
        // once; multi-select adds a phone contact only if the store lacks it, then sends contacts
        // and any discussion through the limit check without an avatar.
        if (selectContacters != null && !selectContacters.isEmpty() || phoneContacter != null) {
          if (!paramFrom.isMultiContacterSelectMode()) {
            paramFrom.doneSelect(instance, selectContacters);
          } else {
            if (phoneContacter != null) {
              if (!SelectedDataStore.getIntance().getPhoneContacters().contains(phoneContacter)) {
                SelectedDataStore.getIntance().getPhoneContacters().add(phoneContacter);
              }
            }
            Serializable se = data.getSerializableExtra("extra_discussion");
            Discussion discussion = null;
            if (se != null) {
              discussion = (Discussion) se;
            }
            checkShowLimitDialog(discussion, selectContacters, null, null);
          }
        } else {
          LogUtil.w(TAG, "select contacter is null");
        }
        break;

      case REQUEST_FOR_AT_USER:
        atUserList = data.getParcelableArrayListExtra("extra_contacter_list");
        // At-user and transfer-group results end the selection directly, without a limit check.
        paramFrom.doneSelect(this, atUserList);
        break;
      case REQUEST_FOR_TRANSFER_GROUP:
        ArrayList<Contacter> list = data.getParcelableArrayListExtra("extra_contacter_list");
        paramFrom.doneSelect(this, list);
        break;
      }
    } else {
      LogUtil.w(TAG, "invalid resultCode or empty data from activity result");
    }
  }

  @Override
  public boolean isLeftOnlySildingFinishLayout() {
    return true;
  }

  @Override
  public <T> void callback(Context context, ArrayList<T> selectedList) {
    paramFrom.doneSelect(instance, selectedList);
  }

  /**
   * Empty override, so whatever the base class does for the status-bar background is not run for
   * this screen.
   */
  @Override
  protected void setStatusBarBg(Activity act) {
  }

  /**
   * Synchronized and static, so all instances share one window. With blockTime 3000, clicks at 0,
   * 2000 and 3500 ms give accepted, blocked (the timestamp stays 0) and accepted.
   */
  public static synchronized boolean isFastClick(int blockTime) {
    long time = System.currentTimeMillis();
    if (time - lastClickTime < blockTime) {
      return true;
    }
    lastClickTime = time;
    return false;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only instrumentation hooks surround the base calls here and in the lifecycle overrides
    // below; key, restart, start and stop handling stay with the base class.
    NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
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

  class LoadSessionsTask extends AsyncTask<Void, Void, ReturnMessage> {

    /**
     * For each target session, removes the first equal entry from origin, so top sessions are not
     * listed twice once they are prepended.
     */
    private void removeDuplicateSessions(List<SessionInfo> target, List<SessionInfo> origin) {
      for (SessionInfo info : target) {
        int index = origin.indexOf(info);
        if (index != -1) {
          origin.remove(index);
        }
      }
    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
      // load sessions from local database
      ReturnMessage rm = SessionMgr.getInstance().getSessionListFromLocal(0L, Long.MAX_VALUE, 40);

      if (rm.isSuccessFul() && rm.body instanceof ArrayList<?>) {
        ArrayList<SessionInfo> sessionList = (ArrayList<SessionInfo>) rm.body;
        List<SessionInfo> top = SessionListActivity.getTopSessions();
        if (top != null && !top.isEmpty()) {
          removeDuplicateSessions(top, sessionList);
          // put top sessions first
          sessionList.addAll(0, top);
        }
        //过滤无效会话
        for (Iterator<SessionInfo> iterator = sessionList.iterator(); iterator.hasNext();) {
          SessionInfo info = iterator.next();
          int type = info.getConversationType();

          if (type == Constants.SESSION_TYPE_CONFERENCE) {
            ReturnMessage r = AppFactory.getConferenceDAO().queryConference(info.getIdentify(), 0L);
            if (r.isSuccessFul() && r.body != null) {
              Conference conf = (Conference) r.body;
              if (conf.isCanceled(MyApplication.getInstance().getAppUserId())) { //删除已经被取消的会议
                iterator.remove();
                continue;
              }
            }
          } else if (type != Constants.SESSION_TYPE_SINGLECHAT && type != Constants.SESSION_TYPE_GRPCHAT
              && type != Constants.SESSION_TYPE_CLUCHAT) {
            iterator.remove();
            continue;
          }

          if (info.lastMsg != null) {
            Object obj = info.lastMsg.content;
            // A session whose last message closed the discussion or deleted a member is dropped,
            // as is one whose last message kicked the current user.
            if (obj instanceof DiscussionClose || obj instanceof GroupMemberDelContent) {
              iterator.remove();
              continue;
            }

            if (obj instanceof GroupMemberKickContent) {
              GroupMemberKickContent content = (GroupMemberKickContent) obj;
              int me = MyApplication.getInstance().getAppUserId();
              if (content.memberList != null && content.memberList.contains(me)) {
                iterator.remove();
                continue;
              }
            }
          }

          // When bigDiscussion is set, sessions whose identifier it lists are dropped too.
          if (bigDiscussion != null && bigDiscussion.indexOf(info.getIdentify()) != -1)
            iterator.remove();
        }

      } else {
        // A failed query or a non-list body yields null, which onPostExecute ignores, leaving the
        // list empty.
        rm = null;
      }

      return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage rm) {
      // Runs on the UI thread; the adapter null check guards the data set against a missing
      // adapter.
      if (rm != null) {
        if (rm.isSuccessFul() && adapter != null) {
          adapter.setData((ArrayList<SessionInfo>) rm.body);
        }
      }
    }
  }

  class LoadUserTask extends AsyncTask<Void, Void, ReturnMessage> {

    @Override
    protected ReturnMessage doInBackground(Void... params) {
      // filterValue 1 loads cloud users, 2 loads task users, and anything else loads the regular
      // contacts from the server.
      return filterValue == 1 ? ContacterMgr.getInstance().getCloudUserFromServer()
          : filterValue == 2 ? ContacterMgr.getInstance().getTaskUserFromServer()
          : ContacterMgr.getInstance().getContactersFromServer();
    }

    @Override
    protected void onPostExecute(ReturnMessage rm) {
      // On success the list is replaced and the side bar is hidden when it is empty; on failure
      // only the error code is logged.
      if (rm.isSuccessFul()) {
        adapter.setData((List<Contacter>) rm.body);
        if (adapter.getCount() <= 0) {
          indexBar.setVisibility(View.GONE);
        }
      } else {
        LogUtil.e(TAG, "LoadUserTask->error code:%d", rm.errorCode);
      }
    }
  }
}
