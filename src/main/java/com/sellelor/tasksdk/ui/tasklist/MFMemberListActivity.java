/*
 * Shows and edits the members of one manifest that arrives in the launching intent. On create it
 * asks the manifest service for that manifest's members, and the registered event callbacks later
 * fill a swipe-to-delete list with the answer. Each callback is matched to its request through the
 * call id the service returned, which is kept in a field. Adding members goes through a contact
 * picker, and a successful add triggers a member lookup whose answer is merged into the adapter
 * and re-sorted. A manifest picked for copying goes through the same add and lookup chain, with a
 * progress popup shown until it ends. A floating search bar filters the adapter, and either a mask
 * image or dismissing the bar leaves search mode.
 */
package com.sellelor.tasksdk.ui.tasklist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.UCExtAPI;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.MfMemRelation;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.entity.comparator.MemberListComparator;
import com.sellelor.tasksdk.core.event.ManifestEvent;
import com.sellelor.tasksdk.core.event.MemberEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.sellelor.tasksdk.ui.view.MemSearchFloatingBar;
import com.sellelor.tasksdk.ui.view.OrganizationSelectBar;
import com.sellelor.tasksdk.util.SnackBarUtil;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * manifest setting member
 *
 */
@NBSInstrumented
public class MFMemberListActivity extends BaseActivity implements SlideAndDragListView.OnMenuItemClickListener,
    SlideAndDragListView.OnSlideListener, ManifestEvent.IManifestMemEvent, ManifestEvent.IMFMembersLoadEvent,
    MemberEvent.IMemberListLoadEvent {

  /**
   * Public trace handle for the tracing library; nothing in this class reads or writes it.
   */
  public NBSTraceUnit _nbs_trace;

  /**
   * Request code sent to the contact picker; onActivityResult routes the user ids it returns to
   * addMfMember.
   */
  private final int REQUEST_CODE_SELECT_MEMBER = 0;
  /**
   * Request code of a manifest-selection result; onActivityResult treats the returned manifest as
   * the source for copying members.
   */
  private final int REQUEST_FOR_SELECT_MF = 1;
  private Context mContext;

  private Toolbar mToolbar;
  private TextView mTitleTV;
  // use for search
  private RelativeLayout mSearchEntryBarRL;
  private LinearLayout mSearchEntryBarLL;

  private MemSearchFloatingBar mMemSearchFloatingBar;
  private RelativeLayout mMemSearchFloatingBarRL;
  private ImageView mMemListMaskIV;

  private OrganizationSelectBar memberAddBar;
  private SlideAndDragListView mMemListView;

  /**
   * Manifest being edited, read from the "extra_manifest" extra. Its uid, manager id and archived
   * flag drive every service call and what the UI offers, and nearly every method dereferences it.
   */
  private Manifest mMF;
  /**
   * Source manifest chosen for copying; only its uid is used, to query its members.
   */
  private Manifest mMFForCopyMem;
  /**
   * Current user id read once at startup and handed to the comparator; canSlide reads the cache
   * again instead of this field.
   */
  private long mUserId;
  private MemberListAdapter mMemListAdapter;
  /**
   * Orders members by the manager id and current user id; every load re-sorts with it so the list
   * keeps one order.
   */
  private MemberListComparator memberListComparator;
  /**
   * Progress popup shown while a copy runs; the copy chain, a failure or onDestroy dismisses it.
   */
  private PopupWindow pop;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    NBSTraceEngine.startTracing(getClass().getName());
    super.onCreate(savedInstanceState);
    LogUtil.i(TAG, "onCreate");

    mContext = MFMemberListActivity.this;

    setContentView(R.layout.ts_task_list_member);

    // Order matters: initSetting loads mMF, which initView reads for the archived flag. initView
    // creates the list view that initData binds the adapter to. Events are registered last, after
    // the first members query has already been sent.
    initSetting();
    initView();
    initData();
    registerEvent();
    NBSAppInstrumentation.activityCreateEndIns();
  }

  private void initSetting() {
    mMF = getIntent().getParcelableExtra("extra_manifest");
    mUserId = CacheManager.instance().getUserId();
  }

  private void initView() {
    initToolBar();
    initSearchFloatingBar();
    initSearchEntryBar();
    initMemberAddBar();
    initMemListView();
  }

  /**
   * 初始化搜索Bar
   */
  private void initSearchFloatingBar() {

    // The floating bar is built in code and placed in the search_floating_bar container, which
    // stays hidden until enableSearchMode shows it.
    mMemSearchFloatingBar = new MemSearchFloatingBar(mContext);
    mMemSearchFloatingBar.setSearchTip(getString(R.string.ts_common_search_members));

    mMemSearchFloatingBar.setOnTextChangedListener(new MemSearchFloatingBar.onTextChangedListener() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text clears the filter, shows the add header again (archived lists never had it)
        // and shows the mask so a tap leaves search. Typed text hides the header and removes the
        // mask so results can be tapped.
        if (TextUtils.isEmpty(s.toString())) {
          if (!mMF.isArchived) {
            setOrgBarVisible(true);
          }
          mMemListMaskIV.setVisibility(View.VISIBLE);
          mMemListAdapter.setFilter(null);
        } else {
          if (!mMF.isArchived) {
            setOrgBarVisible(false);
          }
          mMemListMaskIV.setVisibility(View.GONE);
          mMemListAdapter.setFilter(s);
        }
      }
    });

    // Dismissing the floating bar leaves search mode the same way a tap on the mask does.
    mMemSearchFloatingBar.setOnDismissListener(new MemSearchFloatingBar.onSearchEventListener() {
      @Override
      public void onSearchShow() {
        // no need
      }

      @Override
      public void onSearchDismiss() {
        disableSearchMode();
      }
    });

    mMemSearchFloatingBarRL = (RelativeLayout) findViewById(R.id.search_floating_bar);
    mMemSearchFloatingBarRL.addView(mMemSearchFloatingBar);
  }

  private void initToolBar() {
    mToolbar = (Toolbar) findViewById(R.id.ts_common_tool_bar);
    setSupportActionBar(mToolbar);

    // The toolbar's navigation arrow behaves like the system back key.
    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        onBackPressed();
        NBSActionInstrumentation.onClickEventExit();
      }
    });

    mTitleTV = (TextView) mToolbar.findViewById(R.id.ts_common_title_tv);
    mTitleTV.setText(getString(R.string.ts_task_list_setting_member));
  }

  private void initSearchEntryBar() {
    mSearchEntryBarRL = (RelativeLayout) findViewById(R.id.member_search_entry_bar);
    // Tapping the entry bar swaps the toolbar and entry bar for the floating search bar and opens
    // the keyboard.
    mSearchEntryBarRL.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        LogUtil.d(TAG, "onSearch");
        enableSearchMode();
        NBSActionInstrumentation.onClickEventExit();
      }
    });
  }

  /**
   * 初始化添加参与者Bar
   */
  private void initMemberAddBar() {
    // Header row for adding members; initMemListView attaches it only for manifests that are not
    // archived.
    memberAddBar = new OrganizationSelectBar(mContext);
    memberAddBar.setSingleTitle(getString(R.string.ts_member_add_label));
    memberAddBar.setPadding(DimenUtil.dip2px(mContext, 5), 0, 0, 0);
    memberAddBar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // Passes the ids of the members now in the adapter to the picker; the picked ids come back
        // in onActivityResult under REQUEST_CODE_SELECT_MEMBER.
        long[] memberIds = UserUtil.parseMemberIdsFromMembers(mMemListAdapter.getData());
        UCExtAPI.instance().selectContacter(MFMemberListActivity.this, REQUEST_CODE_SELECT_MEMBER, memberIds);
        NBSActionInstrumentation.onClickEventExit();
      }
    });
  }

  /**
   * 初始化参与者list
   */
  private void initMemListView() {
    mMemListView = (SlideAndDragListView) findViewById(R.id.ts_common_list_view);

    // The single delete item opens from the right, and onMenuItemClick acts only when the
    // direction is DIRECTION_RIGHT, so the two must stay in step.
    Menu menu = new Menu(true, false, 0);

    menu.addItem(new MenuItem.Builder()
        .setIcon(getResources().getDrawable(R.mipmap.ts_common_delete_icon))
        .setBackground(new ColorDrawable(getResources().getColor(R.color.ts_item_expire_num_color)))
        .setText(getString(R.string.ts_common_delete))
        .setTextColor(0xFFFFFFFF)
        .setTextSize(11)
        .setWidth(DimenUtil.dip2px(this, 80))
        .setDirection(MenuItem.DIRECTION_RIGHT)
        .build());

    mMemListView.setMenu(menu);
    mMemListView.setOnMenuItemClickListener(this);
    mMemListView.setOnSlideListener(this);
    // Without the header, getHeaderViewsCount is 0 for archived manifests, so list positions equal
    // adapter positions.
    if (!mMF.isArchived) {
      mMemListView.addHeaderView(memberAddBar);
    }

    mMemListMaskIV = (ImageView) findViewById(R.id.member_list_mask);
    // Returning true consumes every touch, so the list under the mask cannot be touched while
    // searching; any touch leaves search mode.
    mMemListMaskIV.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        disableSearchMode();
        return true;
      }
    });
  }

  /**
   * Hides the header by moving the list's top padding up by the measured height of the whole list
   * view, and restores zero padding to show it. Example: a measured height of 120 px gives a top
   * padding of -120.
   */
  private void setOrgBarVisible(boolean isShow) {
    mMemListView.measure(0, 0);
    int height = mMemListView.getMeasuredHeight();
    if (isShow) {
      mMemListView.setPadding(0, 0, 0, 0);
    } else {
      mMemListView.setPadding(0, -height, 0, 0);
    }
  }

  private void initData() {
    // The adapter is bound before the query is sent so the callback can fill it. The stored call
    // id lets onMFMembersLoad tell this answer apart from a copy query.
    memberListComparator = new MemberListComparator(mMF.getManagerId(), mUserId);
    mMemListAdapter = new MemberListAdapter(MFMemberListActivity.this, mMF);
    mMemListView.setAdapter(mMemListAdapter);
    mfMembersCallId = ServiceFactory.instance().getManifestService().queryMfMembers(mMF.uid);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // 添加参与者
      case REQUEST_CODE_SELECT_MEMBER:
        if (data != null) {
          // Picked ids arrive as an int array and are widened to long for addMfMember; a missing
          // or empty pick sends nothing.
          int[] userIds = data.getIntArrayExtra("extra_userid_list");
          if (userIds != null && userIds.length > 0) {
            ServiceFactory.instance().getManifestService().addMfMember(mMF.uid, NumberUtil.intToLong(userIds));
          }
        }
        break;
      case REQUEST_FOR_SELECT_MF:
        if (resultCode == RESULT_OK) {
          // Storing the query's call id routes its answer into the copy branch of onMFMembersLoad.
          // The popup stays up until that chain ends.
          mMFForCopyMem = data.getParcelableExtra("extra_manifest");
          if (mMFForCopyMem != null) {
            copyMemberCallId = ServiceFactory.instance().getManifestService().queryMfMembers(mMFForCopyMem.uid);
            pop = DialogUtil.showProgressMsg(MFMemberListActivity.this,
                getString(R.string.ts_task_list_setting_copy_loding));
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  protected void onDestroy() {
    // Unregistering stops service events from reaching a destroyed activity, and dismissing the
    // popup avoids leaving it attached.
    super.onDestroy();
    LogUtil.i(TAG, "onDestroy");
    unregisterEvent();
    dismissPop();
  }

  private void registerEvent() {
    ServiceFactory.instance().getMfListener().registerEvent(this);
    ServiceFactory.instance().getMemberListener().registerEvent(this);
  }

  private void unregisterEvent() {
    ServiceFactory.instance().getMfListener().unregisterEvent(this);
    ServiceFactory.instance().getMemberListener().unregisterEvent(this);
  }

  private void enableSearchMode() {
    hideSearchTitleBar();
    showSearchFloatingBar();
    // 显示搜索Bar后让searchBar获取焦点
    EditText searchKeyword = (EditText) mMemSearchFloatingBarRL.findViewById(R.id.layer_search_et);
    ViewUtil.showSoftInputPanel(MFMemberListActivity.this, searchKeyword);
  }

  private void disableSearchMode() {
    // Clearing the filter here makes the full list return even when search ends with text still
    // typed.
    hideSearchFloatingBar();
    showSearchTitleBar();
    // 隐藏软键盘
    ViewUtil.hideSoftInputPanel(MFMemberListActivity.this, mMemSearchFloatingBarRL);

    // 置空filter并重新加载
    mMemListAdapter.setFilter(null);
  }

  private void showSearchFloatingBar() {
    mMemSearchFloatingBarRL.setVisibility(View.VISIBLE);
    mMemListMaskIV.setVisibility(View.VISIBLE);
  }

  private void hideSearchFloatingBar() {
    mMemSearchFloatingBarRL.setVisibility(View.GONE);
    mMemListMaskIV.setVisibility(View.GONE);
  }

  private void showSearchTitleBar() {
    mToolbar.setVisibility(View.VISIBLE);
    mSearchEntryBarRL.setVisibility(View.VISIBLE);
  }

  private void hideSearchTitleBar() {
    mToolbar.setVisibility(View.GONE);
    mSearchEntryBarRL.setVisibility(View.GONE);
  }

  @Override
  public void onSlideOpen(View view, View parentView, int position, int direction) {
  }

  @Override
  public void onSlideClose(View view, View parentView, int position, int direction) {
  }

  /**
   * A swipe is allowed only on an unarchived manifest, when the current user is its manager, and
   * on a row that is not the manager's own. Positions include the header, so one header turns
   * position 3 into adapter item 2. A null item never slides.
   */
  @Override
  public boolean canSlide(View view, View parentView, int position, int direction) {
    boolean slidable = false;
    // 仅仅管理员且非创建者可以删除其他参与者
    if (!mMF.isArchived) {
      int realPosition = position - mMemListView.getHeaderViewsCount();
      Member member = mMemListAdapter.getItem(realPosition);
      if (member != null) {
        long managerId = mMF.getManagerId();
        if (CacheManager.instance().getUserId() == managerId && managerId != member.userId) {
          slidable = true;
        }
      }
    }
    return slidable;
  }

  @Override
  public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
    // Uses the same header offset as canSlide. The delete's call id is stored so onMfMemDel offers
    // undo only for deletions started here.
    int realPosition = itemPosition - mMemListView.getHeaderViewsCount();
    if (direction == MenuItem.DIRECTION_RIGHT) {
      delMfMemberCallId =
          ServiceFactory.instance().getManifestService().delMfMember(mMF.uid,
              mMemListAdapter.getItem(realPosition).userId);
    }
    return 1;
  }

  // 针对复制其他清单参与者: 加载清单参与者后，需要获取本地没有的参与者并团队内通过用户id获取用户信息
  private int copyMemberCallId;
  private int mfMembersCallId;
  /**
   * Ids of member lookups started by onMfMemAdd. onMemberListLoad handles only ids it can remove,
   * so each lookup is applied once and lookups started elsewhere are ignored.
   */
  private final Set<Integer> membersLoadCallIds = new HashSet<>();

  @Override
  public void onMFMembersLoad(int callId, ReturnData<List<Member>> result) {
    if (callId == copyMemberCallId) {
      if (result.isOK()) {
        // 获取本地没有的参与者userIds
        long[] ids = new long[result.getData().size()];
        int i = 0;
        for (Member m : result.getData()) {
          if (!mMemListAdapter.getData().contains(m)) {
            ids[i] = m.userId;
            i++;
          }
        }
        long[] userIds = new long[i];
        System.arraycopy(ids, 0, userIds, 0, i);
        if (userIds != null && userIds.length > 0) {
          ServiceFactory.instance().getManifestService().addMfMember(mMF.uid, userIds);
        } else {
          // Nothing new to add means no add event follows, so the popup is closed here.
          dismissPop();
        }
      } else {
        ToastUtil.showToast(MFMemberListActivity.this, getString(R.string.ts_err_common_operate_failed));
        dismissPop();
      }
    } else if (callId == mfMembersCallId) {
      if (result.isOK()) {
        // The first load is sorted before it is appended to the adapter data.
        Collections.sort(result.getData(), memberListComparator);
        mMemListAdapter.getData().addAll(result.getData());
        mMemListAdapter.notifyDataSetChanged();
      } else {
        ToastUtil.showToast(MFMemberListActivity.this, getString(R.string.ts_common_query_fail_msg));
      }
    }
  }

  private void dismissPop() {
    // Safe to call repeatedly; it does nothing when no popup exists or it is already hidden.
    if (pop != null && pop.isShowing()) {
      pop.dismiss();
    }
  }

  @Override
  public void onMfMemAdd(int callId, ReturnData<UpdateReturnValue<long[]>> result) {
    // The call id is not checked, so adds from any source are handled, including the picker, the
    // copy and undo. Only adds whose uid string matches mMF.uid start a lookup. A failure shows a
    // toast only while the copy popup is up.
    if (result.isOK()) {
      if (String.valueOf(mMF.uid).equals(result.getData().uid)) {
        // 获取新增参与者的用户信息
        membersLoadCallIds.add(ServiceFactory.instance().getMemberService().getMembers(result.getData().value));
      }
    } else if (pop != null && pop.isShowing()) {
      ToastUtil.showToast(MFMemberListActivity.this, getString(R.string.ts_err_common_operate_failed));
      dismissPop();
    }
  }

  /**
   * Call id of the last delete sent from the swipe menu; undo is shown only when onMfMemDel
   * reports this id.
   */
  private int delMfMemberCallId;

  @Override
  public void onMfMemDel(int callId, final ReturnData<MfMemRelation> result) {
    if (result.isOK()) {
      // A successful removal updates the list for every reported deletion, whatever its call id.
      mMemListAdapter.removeMemberById(result.getData().memberId);

      if (callId == delMfMemberCallId) {
        SnackBarUtil.showDelSnackBar(((Activity) mContext), getString(R.string.ts_task_detail_delete_member_hint),
            getString(R.string.ts_common_action_undo_title), new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Undo re-adds the single removed id, which then goes through onMfMemAdd and a
                // member lookup like any other add.
                long[] userIds = {
                    result.getData().memberId,
                };
                ServiceFactory.instance().getManifestService().addMfMember(mMF.uid, userIds);
                NBSActionInstrumentation.onClickEventExit();
              }
            });
      }
    } else {
      ToastUtil.showToast(MFMemberListActivity.this, getString(R.string.ts_err_common_operate_failed));
    }
  }

  @Override
  public void onMfMemQuit(int callId, ReturnData<MfMemRelation> result) {
    // no need
  }

  @Override
  public void onMemberListLoad(int callId, ReturnData<List<Member>> result) {
    // HashSet.remove returns false for ids this activity did not track, so the event is ignored.
    if (!membersLoadCallIds.remove(callId)) {
      return;
    }
    // The popup closes even on failure, which ends a copy chain either way.
    dismissPop();

    if (result.isOK()) {
      // New members join the full data and, while a filter is set, the adapter's temp list too.
      // Both lists are re-sorted.
      mMemListAdapter.getData().addAll(result.getData());
      Collections.sort(mMemListAdapter.getData(), memberListComparator);
      if (mMemListAdapter.isFilter()) {
        mMemListAdapter.getTempData().addAll(result.getData());
        Collections.sort(mMemListAdapter.getTempData(), memberListComparator);
      }
      mMemListAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Records the key press for tracing, then keeps the default key handling.
    NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onRestart() {
    // The lifecycle overrides below only wrap the superclass call with tracing hooks.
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
    // Reports the stop to the tracing monitor before the default handling.
    NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
    super.onStop();
  }
}
