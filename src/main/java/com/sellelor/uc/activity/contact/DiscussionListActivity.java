/*
 * Shows the user's discussion groups in a pull-to-refresh list that can be swiped, with a search
 * bar and a divider as header rows and a letter side bar for jumping through the list. onCreate
 * runs findView before initData, because initData attaches listeners to the views and the adapter
 * that findView creates. DiscussionTask reads and syncs the list on a background pool. It
 * coordinates with other callers through the first-sync state kept in DiscussionMgr, where 0 means
 * a sync is still needed, 1 means a sync is running and 2 means the server list has been stored
 * locally. Broadcasts for group and card updates refresh the adapter until onDestroy unregisters
 * the receiver and drops the adapter.
 */
package com.sellelor.uc.activity.contact;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshBase;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.external.swipe.listview.SwipeMenu;
import com.sellelor.external.swipe.listview.SwipeMenuListView;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.task.GroupDisplayScopeTask;
import com.sellelor.uc.activity.search.SearchFromDiscussion;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromStartChat;
import com.sellelor.uc.adapter.DiscussionListAdapter;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.ListViewSwipeMenuCreate;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.widget.SlipLimitedListViewTouchListener;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The activity itself handles clicks on the back, clear-search and create-group buttons and clicks
 * on list rows, while the search bar and the swipe menu get their own anonymous listeners.
 */
@NBSInstrumented
public class DiscussionListActivity extends BaseActivity
    implements View.OnClickListener, AdapterView.OnItemClickListener,
    SlipLimitedListViewTouchListener.OnSlipLimitedListener {

  static final String TAG = DiscussionListActivity.class.getSimpleName();
  public NBSTraceUnit _nbs_trace;
  Context mInstance; //The instance of activity.
  EditText mSearchTV; //The edittext box for search.
  GroupSideBar mSideBar; //Bar on the edge of the screen for fast selecting.
  TextView mShowDialog; //Dialog box for displaying the currently selected name.
  ImageView backBtn; //Back button on the upper-left.
  TextView titleTv; //Title
  ImageView mSearchCancelBtn; //The cancel button for search.
  Button createGroupBtn; //Button for creating a project team.
  DiscussionListAdapter mAdapter; //Adapter of list view.
  LinearLayout mSearchBar;
  String mSearchKeyword;
  private LinearLayout headerDividerBar;
  private LinearLayout mHiddenBar;
  private LinearLayout calculateHeight;
  BroadcastReceiver mReceiver;

  private RelativeLayout mNonListView;
  private RelativeLayout mSearchNoneListView;
  private PullToRefreshListView mPullToRefreshListView;
  private SwipeMenuListView mDiscussionLV;
  /**
   * Selectors passed to DiscussionTask, which pick the branch that doInBackground and
   * onPostExecute take.
   */
  static final int TYPE_INIT = 0x3;
  static final int TYPE_PULL_DOWN_UPDATE = 0x4;
  static final int TYPE_PULL_UP_LOAD = 0x5;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    NBSTraceEngine.startTracing(this.getClass().getName());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.addressbook_discussion);
    mInstance = this;
    findView();
    initData();
    NBSAppInstrumentation.activityCreateEndIns();
  }

  /**
   * Binds the title bar, takes the SwipeMenuListView out of the pull-to-refresh wrapper and
   * inflates the header, empty-state and search-none views that other methods later attach to or
   * detach from the list.
   */
  private void findView() {
    backBtn = (ImageView) findViewById(R.id.common_back_btn);
    titleTv = (TextView) findViewById(R.id.common_title_tv);
    createGroupBtn = (Button) findViewById(R.id.common_complete_btn);
    titleTv.setText(R.string.multi_chat);
    backBtn.setVisibility(View.VISIBLE);
    createGroupBtn.setText(R.string.common_create_group);
    createGroupBtn.setVisibility(View.VISIBLE);
    mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.addressbook_disscussion_list_view);
    // Only pull-down is enabled, so the refresh listener in initData only ever starts a
    // TYPE_PULL_DOWN_UPDATE task.
    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    mDiscussionLV = (SwipeMenuListView) mPullToRefreshListView.getRefreshableView();
    headerDividerBar = (LinearLayout) LayoutInflater.from(mInstance).inflate(R.layout.list_header_divider, null);
    mNonListView = (RelativeLayout) LayoutInflater.from(mInstance).inflate(
        R.layout.addressbook_discussion_none, null);
    mSearchNoneListView = (RelativeLayout) LayoutInflater.from(mInstance).inflate(
        R.layout.addressbook_discussion_search_none, null);
    mSearchBar = (LinearLayout) LayoutInflater.from(mInstance).inflate(R.layout.common_search_bar, null);
    mHiddenBar = (LinearLayout) mSearchBar.findViewById(R.id.hidden_bar);
    calculateHeight = (LinearLayout) mSearchBar.findViewById(R.id.calculate_view_height);
    mSearchTV = (EditText) mSearchBar.findViewById(R.id.common_search_btn);
    View.OnClickListener onClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        // Tapping the bar does not filter in place; it hides mHiddenBar and opens the separate
        // search screen, and onResume shows the bar again when the user comes back.
        if (id == R.id.common_search_btn || id == R.id.common_search_bar) {
          mHiddenBar.setVisibility(View.GONE);
          IntentUtil.showSearchUI(mInstance, new SearchFromDiscussion());
        }
        NBSActionInstrumentation.onClickEventExit();
      }

    };
    mSearchBar.setOnClickListener(onClickListener);
    mSearchTV.setOnClickListener(onClickListener);
    // With input type TYPE_NULL, tapping the field brings up no soft keyboard, so it behaves like
    // a button, while code can still set its text to clear the filter.
    mSearchTV.setInputType(InputType.TYPE_NULL);
    mSearchCancelBtn = (ImageView) mSearchBar.findViewById(R.id.common_search_clear_btn);
    backBtn.setOnClickListener(this);
    mSearchCancelBtn.setOnClickListener(this);
    createGroupBtn.setOnClickListener(this);
    addTextChangeListenerForSearchTV();

    // Header order matters: the search bar and the divider make two header rows, and
    // searchDiscussion treats a count above two as a sign that the search-none header is already
    // attached.
    mDiscussionLV.addHeaderView(mSearchBar);
    mDiscussionLV.addHeaderView(headerDividerBar);
    mDiscussionLV.setOnItemClickListener(this);
    mAdapter = new DiscussionListAdapter(this, R.layout.addressbook_discussion_items);
    mDiscussionLV.setAdapter(mAdapter);
    mSideBar = (GroupSideBar) findViewById(R.id.common_sidebar);
    mShowDialog = (TextView) findViewById(R.id.common_sidebar_dialog);
    mSideBar.setTextView(mShowDialog);
    mSideBar.setVisibility(View.GONE);

    // This runs before every draw, so the side bar's top keeps matching the measured height of the
    // search bar; returning true lets the draw go on.
    ViewTreeObserver vto = calculateHeight.getViewTreeObserver();
    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

      @Override
      public boolean onPreDraw() {
        int height = calculateHeight.getMeasuredHeight();
        mSideBar.setTop(height);
        return true;
      }
    });

    mSideBar.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {

      @Override
      public void onTouchingLetterChanged(String s) {
        if (s.length() > 0) {
          // The adapter position leaves out header rows, so the header count is added: with two
          // headers and a section starting at adapter position 5, the list selects row 7, while -1
          // means no item starts with that letter and nothing moves.
          int position = mAdapter.getPositionForSection(s.charAt(0));
          LogUtil.i(TAG, "view.count = %d ", mDiscussionLV.getHeaderViewsCount());
          if (position != -1) {
            //ListView.HeaderView计入了GroupList的position,导致定位不准
            mDiscussionLV.setSelection(mDiscussionLV.getHeaderViewsCount() + position);
          }
        }
        else {
          // An empty letter scrolls back to the first row, which is the search bar header.
          mDiscussionLV.setSelection(0);
        }

      }
    });
  }

  /**
   * One receiver serves both actions: a group update passes its Message to the adapter, and a card
   * update only redraws the list, but only when a Contacter extra is present.
   */
  private void registReceiver() {
    mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        LogUtil.i(TAG, "onReceive->receive broadcast, action = %s", intent.getAction());
        if ("com.sellelor.uc.action.groupUpdate".equals(intent.getAction())) {
          Message msg = (Message) intent.getSerializableExtra("extra_message");
          if (msg == null) {
            LogUtil.i(TAG, "onReceive->Invalid group update msg: %s", msg);
          }
          else {
            mAdapter.refreshView(msg);
          }
        }
        else if ("com.sellelor.uc.action.cardUpdate".equals(intent.getAction())) {
          Uri uri = intent.getData();
          // ContentUris.parseId reads the numeric last path segment of the data URI; the id is
          // only used in the log line below.
          int contacterId = (int) ContentUris.parseId(uri);
          Contacter contacter = (Contacter) intent.getParcelableExtra("extra_contacter");
          if (contacter == null) {
            LogUtil.w(TAG, "onRecevie->invalid param contacter null: %d", contacterId);
            return;
          }

          mAdapter.notifyDataSetChanged();
        }
      }

    };
    // Both registrations use the same receiver object, so the single unregister call in onDestroy
    // removes both.
    BroadcastUtil.registerGroupUpdReceiver(mInstance, mReceiver, "gnet://com.sellelor.uc/group/update");
    BroadcastUtil.registerCardUpdateReceiver(mInstance, mReceiver, "gnet://com.sellelor.uc/contacter/");
  }

  private void initData() {
    registReceiver();
    mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
      @Override
      public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        LogUtil.d(TAG, "PullDownToRefresh is doing");
        mDiscussionLV.removeHeaderView(mNonListView);
        // Sets the pull header's last-updated label to the current date and time with abbreviated
        // names.
        String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
            String.format(getString(R.string.pulltorefresh_last_update_time), label));
        if (mAdapter.getCount() == 0) {
          mSideBar.setVisibility(View.GONE);
        }
        // Clearing the text fires the search watcher with an empty string, which hides the cancel
        // button and reloads the unfiltered list, so a refresh always starts from the full list.
        mSearchTV.setText("");
        mSearchCancelBtn.setVisibility(View.GONE);
        // Tasks go on a shared pool rather than the serial default, so a pull-down can run while
        // the init task is still syncing; doInBackground handles that overlap through sync state
        // 1.
        new DiscussionTask(TYPE_PULL_DOWN_UPDATE).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
      }
    });
    new DiscussionTask(TYPE_INIT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL );
    ListViewSwipeMenuCreate lvSwipeMenuCreate = new ListViewSwipeMenuCreate(mInstance);
    mDiscussionLV.setMenuCreator(lvSwipeMenuCreate);
    mDiscussionLV.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener1() {
      @Override
      public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        // The swipe menu's first entry ends or leaves the group; any other index does nothing.
        switch (index) {
          case 0: //结束或退出项目组
            endOrQuitProjectTeam(position);
            break;
          default:
            break;
        }
        return false;
      }
    });
  }

  /** 结束或退出项目组 */
  private void endOrQuitProjectTeam(int position) {
    // The position comes straight from the swipe menu and is used as the adapter index; a null
    // item only logs.
    final Discussion discussion = mAdapter.getItem(position);
    if (discussion == null) {
      LogUtil.w(TAG, "endOrQuitProjectTeam->discussion is null");
      return;
    }
    String title = null;
    String message = getString(R.string.chatoption_remove_addressbook_msg);
    // Once confirmed, GroupDisplayScopeTask runs for the group's ID with type 0; if it fails, a
    // toast is shown, and if it succeeds, the row with that ID is removed from the adapter.
    DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        int type = 0;
        new GroupDisplayScopeTask(discussion.ID, type, new OnTaskFinishListener<ReturnMessage>() {
          @Override
          public void onFinish(ReturnMessage result) {
            if (!result.isSuccessFul()) {
              PromptUtil.showToastMessage(getString(R.string.common_operate_fail), false);
            }
            else if (mAdapter != null) {
              mAdapter.deleteItem(discussion.ID);
            }
          }
        }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
      }
    };

    DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    };
    // The title argument is null, and the false flag is passed through to the prompt helper.
    PromptUtil.showCustomAlertMessage(mInstance.getString(R.string.common_prompt_dialog_title), message, title, null,
        mInstance, posListener, negListener, false);

  }

  /** 当前用户是否为创建者
   * @return true / false */
  private boolean curUserIsAdmin(int ownerId) {
    // True only when the given owner id equals the user id held by the application instance.
    return ownerId == MyApplication.getInstance().getAppUserId();
  }

  @Override
  protected void onResume() {
    NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
    // Restores the bar that the search-bar click hid before it opened the search screen; while it
    // stays hidden, onItemClick ignores taps.
    mHiddenBar.setVisibility(View.VISIBLE);
    super.onResume();
    NBSAppInstrumentation.activityResumeEndIns();
  }

  /**
   * Filters as the text changes: empty text hides the cancel button and shows the full list,
   * whitespace-only text such as "  " shows the cancel button but still shows the full list, and
   * anything else filters by that keyword and records it in mSearchKeyword.
   */
  private void addTextChangeListenerForSearchTV() {
    mSearchTV.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        String keyword = String.valueOf(s);
        if (StringUtils.isEmpty(keyword)) {
          mSearchCancelBtn.setVisibility(View.GONE);
          searchDiscussion(null);
          mSearchKeyword = null;
        }
        else if (StringUtils.isBlank(keyword)) {
          mSearchCancelBtn.setVisibility(View.VISIBLE);
          searchDiscussion(null);
          mSearchKeyword = null;
        }
        else {
          mSearchCancelBtn.setVisibility(View.VISIBLE);
          searchDiscussion(keyword);
          mSearchKeyword = keyword;
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    NBSActionInstrumentation.onItemClickEnter(view, position, this);
    // A tap that arrives after the search screen was launched but before onResume runs is ignored.
    if (mHiddenBar.getVisibility() == View.GONE) {
      NBSActionInstrumentation.onItemClickExit();
      return;
    }
    // The row id is used as the adapter index rather than position, since position also counts the
    // two header rows.
    Discussion discussion = mAdapter.getItem((int) id);
    if (discussion != null) {
      ChatSessionHelper.startGroupChat(mInstance, discussion, null);
    }
    NBSActionInstrumentation.onItemClickExit();
  }

  @Override
  public void onClick(View view) {
    NBSActionInstrumentation.onClickEventEnter(view, this);
    switch (view.getId()) {
      case R.id.common_back_btn:
        onBackPressed();
        break;
      // Clearing the text alone already resets through the watcher; the explicit calls leave the
      // list unfiltered and hide the cancel button either way.
      case R.id.common_search_clear_btn:
        mSearchTV.setText("");
        mSearchCancelBtn.setVisibility(View.GONE);
        searchDiscussion(null);
        break;
      case R.id.common_complete_btn:
        // Create-group opens the contact picker and passes a SelectFromStartChat marker as the
        // selection source.
        Intent intent = new Intent(mInstance, SelectContacterActivity.class);
        intent.putExtra("extra_select_from", new SelectFromStartChat());
        startActivity(intent);
        break;
      default:
        break;
    }
    NBSActionInstrumentation.onClickEventExit();
  }

  private void searchDiscussion(String key) {
    // An empty key detaches the search-none header and reloads every discussion from
    // DiscussionMgr; side bar visibility is decided from the count before that reload.
    if (TextUtils.isEmpty(key)) {
      mDiscussionLV.removeHeaderView(mSearchNoneListView);
      mSideBar.setVisibility(mAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
      mAdapter.update(DiscussionMgr.getInstance().getDiscussions());
      return;
    }
    // Any non-empty key is matched against the local store only, with no server call.
    ReturnMessage rm = DiscussionMgr.getInstance().queryDiscussionListFromLocal(key);
    if (rm.isSuccessFul()) {
      mDiscussionLV.removeHeaderView(mSearchNoneListView);
      mSideBar.setVisibility(View.VISIBLE);
      // A successful query with a null body updates the adapter with null.
      mAdapter.update(rm.body == null ? null : (List<Discussion>) rm.body);
    }
    else {
      // A count above two means the search-none header is already attached, so a second failed
      // search only clears the list and does not add the header twice.
      if (mDiscussionLV.getHeaderViewsCount() > 2) {
        mAdapter.update(null);
        return;
      }
      // The header is added with null data and isSelectable false, so tapping the "no results" row
      // does nothing.
      mDiscussionLV.addHeaderView(mSearchNoneListView, null, false);
      mSideBar.setVisibility(View.GONE);
      mAdapter.update(null);
    }
  }

  @Override
  protected void onDestroy() {
    LogUtil.i(TAG, "onDestroy");
    super.onDestroy();
    // Nulling mAdapter after unregistering is the signal DiscussionTask checks before it touches
    // the UI, so late task callbacks exit early.
    BroadcastUtil.unregisterReceiver(mReceiver);
    if (mAdapter != null) {
      mAdapter.clear();
      mAdapter = null;
    }
  }

  private void pullToRefreshComplete() {
    // Completes the refresh 100 ms later, posted on the list's own queue instead of called at
    // once.
    mPullToRefreshListView.postDelayed(new Runnable() {
      @Override
      public void run() {
        mPullToRefreshListView.onRefreshComplete();
      }
    }, 100);

  }

  @Override
  public void onSlipLimited(AdapterView<?> parent, View view, int position, long id, boolean check) {

  }

  @Override
  public boolean isLeftOnlySildingFinishLayout() {
    return true;
  }

  @Override
  protected void setStatusBarBg(Activity context) {

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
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

  class DiscussionTask extends AsyncTask<Void, ReturnMessage, ReturnMessage> {
    Dialog pDialog = null;
    int taskType;
    long startTime;

    /**
     * type is one of TYPE_INIT, TYPE_PULL_DOWN_UPDATE or TYPE_PULL_UP_LOAD; any other value
     * returns an empty ReturnMessage and does no UI work.
     */
    public DiscussionTask(int type) {
      this.taskType = type;
    }

    @Override
    protected ReturnMessage doInBackground(Void... para) {
      ReturnMessage rm = new ReturnMessage();
      switch (taskType) {
        case TYPE_INIT:
          startTime = System.currentTimeMillis();
          rm = initDiscussions();
          break;
        case TYPE_PULL_DOWN_UPDATE:
          // While the init sync holds state 1, a pull-down does not start a second sync. rm is
          // then null, so no refresh result is reported.
          if (DiscussionMgr.getInstance().getDiscussionFirstSyncState() == 1) {
            LogUtil.i(TAG, "Discussion is updating , so no neccessary to refresh ");
            rm = null;
            break;
          }
          // The result of a pull-down sync decides the shared state: success sets 2, so later init
          // tasks read only local data, and failure sets 0, so the next init tries the server
          // again.
          rm = DiscussionMgr.getInstance().syncDiscussionList();
          if (rm.isSuccessFul()) {
            DiscussionMgr.getInstance().setDiscussionFirstSyncState(2);
          }
          else {
            DiscussionMgr.getInstance().setDiscussionFirstSyncState(0);
          }
          break;
        case TYPE_PULL_UP_LOAD:
          break;
        default:
          break;
      }
      return rm;
    }

    @Override
    protected void onProgressUpdate(ReturnMessage... values) {
      super.onProgressUpdate(values);

      // onDestroy nulls mAdapter, so progress that arrives after destruction is dropped.
      if (mInstance == null || mAdapter == null) {
        LogUtil.e(TAG, "This Acitvity has been destroyed ~ ");
        return;
      }
      // The only progress published is the single local read in initDiscussions, so values holds
      // one element.
      ReturnMessage rm = values[0];
      switch (taskType) {
        case TYPE_INIT:
          if (rm.isSuccessFul()) {
            List<Discussion> disntData = (List<Discussion>) rm.body;
            // A successful read with a null body becomes an empty list, so the adapter never gets
            // null here.
            mAdapter.setData(disntData == null ? new ArrayList<Discussion>(0) : disntData);
          }
          break;

        default:
          break;
      }
    }

    @Override
    protected void onPostExecute(ReturnMessage result) {
      super.onPostExecute(result);

      if (mInstance == null || mAdapter == null) {
        LogUtil.e(TAG, "This Acitvity has been destroyed ~ ");
        return;
      }

      // pDialog is only dismissed if one is set, so this step works with or without a dialog.
      if (pDialog != null) {
        pDialog.dismiss();
        pDialog = null;
      }

      switch (taskType) {
        case TYPE_INIT:
          if (result.isSuccessFul()) {
            List<Discussion> discussions = (List<Discussion>) result.body;
            mAdapter.update(discussions);
            // An empty or failed load shows the empty-state view and hides the side bar, since
            // there are no letters to jump to.
            if (mAdapter.getCount() <= 0) {
              mDiscussionLV.setEmptyView(mNonListView);
              mSideBar.setVisibility(View.GONE);
            }
            else {
              mSideBar.setVisibility(View.VISIBLE);
            }
          }
          else {
            mDiscussionLV.setEmptyView(mNonListView);
            mSideBar.setVisibility(View.GONE);
          }

          break;
        case TYPE_PULL_DOWN_UPDATE:
          // 下拉刷新
          pullToRefreshComplete();
          if (result == null) {
            break;
          }
          // errorCode 0 shows a success toast and re-reads the list from local storage instead of
          // taking it from result.body; code 170 shows the network-error message with 170; any
          // other code shows the timeout message with -1.
          switch (result.errorCode) {
            //更新成功
            case 0:
              PromptUtil.showToastMessage(getString(R.string.pull_to_refresh_success), mInstance, false);
              // 重新取回
              ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionsFromLocal();
              List<Discussion> disntData = (List<Discussion>) rm.body;
              mAdapter.update(disntData);
              // The side bar is shown only when the reloaded list has rows.
              if (mAdapter.getCount() > 0) {
                mSideBar.setVisibility(View.VISIBLE);
              }
              else {
                mSideBar.setVisibility(View.GONE);
              }
              break;
            case 170:
              PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.common_network_error_msg),
                  170, null);
              break;
            default:
              PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.login_network_timeout_msg),
                  -1, null);
              break;
          }
          break;
        case TYPE_PULL_UP_LOAD://加载更多

          break;
        default:
          break;
      }
    }

    /**
     * Runs on the background thread and returns the list the init task shows. With state 2, it
     * returns a single local read. Otherwise it publishes the local read first, when that read
     * succeeds, so the list fills at once. Then, only from state 0, it sets state 1 and syncs. A
     * successful sync re-reads local data and sets state 2, while a failed sync sets state 0 and
     * returns the first local read. With state 1, meaning another sync is running, only the local
     * read is returned.
     */
    public ReturnMessage initDiscussions() {
      ReturnMessage rm;
      if (DiscussionMgr.getInstance().getDiscussionFirstSyncState() == 2) { //如果全部数据已经加载到本地,则直接从本地加载
        rm = DiscussionMgr.getInstance().getDiscussionsFromLocal();
      }
      else {//先显示本地数据，尚未同步时再从服务端同步
        rm = DiscussionMgr.getInstance().getDiscussionsFromLocal();
        if (rm.isSuccessFul()) {
          publishProgress(rm);
        }
        if (DiscussionMgr.getInstance().getDiscussionFirstSyncState() == 0) {
          DiscussionMgr.getInstance().setDiscussionFirstSyncState(1);
          LogUtil.i(TAG, "dataload->init->sync Discussion from server ...");
          ReturnMessage result = DiscussionMgr.getInstance().syncDiscussionList();
          if (result.isSuccessFul()) {
            rm = DiscussionMgr.getInstance().getDiscussionsFromLocal();
            DiscussionMgr.getInstance().setDiscussionFirstSyncState(2);
          }
          else { //联网获取数据失败，设置为初始请求状态（即等待再次加载)
            DiscussionMgr.getInstance().setDiscussionFirstSyncState(0);
          }
        }
      }
      return rm;
    }

  }
}
