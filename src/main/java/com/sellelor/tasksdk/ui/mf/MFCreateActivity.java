/*
 * Lets the user name a new manifest, build its member list and submit it, then either hands the
 * created manifest back to the caller or opens it in TaskListActivity. onCreate sets up the views,
 * registers this activity with the manifest and member event listeners, and seeds the list with
 * the current user. The header bar opens contact selection with request code 9; onActivityResult
 * turns the chosen ids into a member load, and onMemberListLoad appends the loaded members.
 * attemptSubmit picks one of three service calls: plain create, copy from tasks after a
 * confirmation dialog, or create inside a folder. Results arrive in callbacks matched by call id,
 * and isSubmiting and waitDialog together block repeat submits and touches until the create
 * callback ends loading.
 */
package com.sellelor.tasksdk.ui.mf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.UCExtAPI;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.User;
import com.sellelor.tasksdk.core.event.ManifestEvent;
import com.sellelor.tasksdk.core.event.MemberEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.sellelor.tasksdk.ui.tasklist.MemberListAdapter;
import com.sellelor.tasksdk.ui.tasklist.TaskListActivity;
import com.sellelor.tasksdk.ui.view.CommonEditText;
import com.sellelor.tasksdk.ui.view.OrganizationSelectBar;
import com.sellelor.tasksdk.ui.view.TaskCopyConfirmDialog;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.List;

/**
 * 列表创建界面
 */
@NBSInstrumented
public class MFCreateActivity extends BaseActivity implements ManifestEvent.IManifestCreateEvent,
	TextView.OnEditorActionListener, MemberEvent.IMemberListLoadEvent, SlideAndDragListView.OnMenuItemClickListener,
	SlideAndDragListView.OnSlideListener, CommonEditText.onTextChangedListener {

	public NBSTraceUnit _nbs_trace;
	/**
	 * This activity as a Context; it is cast back to Activity for the waiting dialog, used to
	 * start TaskListActivity, and set to null in onDestroy.
	 */
	private Context instance;
	private View backBtn;
	private TextView memberNumTV;
	private Toolbar toolbar;
	private TextView createBtn;
	private CommonEditText mfNameTV;
	private OrganizationSelectBar memberAddBar;
	private SlideAndDragListView memListView;
	private MemberListAdapter mAdapter;

	/**
	 * True from showLoading until hideLoading; while set, attemptSubmit returns at once and the
	 * back buttons do nothing.
	 */
	private boolean isSubmiting;
	/**
	 * Non-null only between showLoading and hideLoading; dispatchTouchEvent drops every touch
	 * while it is showing.
	 */
	private PopupWindow waitDialog;
	/**
	 * Id returned by the latest getMembers call; onMemberListLoad ignores callbacks carrying any
	 * other id.
	 */
	private int memLoadCallId;
	/**
	 * Id of the latest create request; onManifestCreate acts only on the callback with this id.
	 */
	private int mfCreateCallId;
	/**
	 * 1 returns the manifest to the caller, 2 opens the task list, and any other value is only
	 * logged; it comes from the intent and defaults to 2.
	 */
	private int actionAfterCreate;
	/**
	 * When non-null, submitting creates the manifest inside this folder and the task-copy path is
	 * never taken.
	 */
	private Folder folder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    NBSTraceEngine.startTracing(this.getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ts_mf_create);
		instance = this;

		initTitleBar();
		initView();
		registerListener();
		// Must run after initTitleBar and initView, because it fills mAdapter and calls
		// updateCreateBtnState, which reads mfNameTV and createBtn.
		initData();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	/**
	 * Sets up a Toolbar whose navigation icon acts as back and whose ts_common_complete_btn menu
	 * item submits, with the same isSubmiting guard as the title bar.
	 */
	private void initToolBar(){
		toolbar = (Toolbar)findViewById(R.id.ts_common_tool_bar);
		{
			toolbar.setNavigationIcon(R.drawable.ts_common_back_btn);
			setSupportActionBar(toolbar);
			TextView titleTV = (TextView)toolbar.findViewById(R.id.ts_common_title_tv);
			titleTV.setText(getString(R.string.ts_mf_create_title));
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSActionInstrumentation.onClickEventEnter(v, this);
					// Back is ignored while a create request is pending, so the screen stays open
					// until onManifestCreate ends loading.
					if(!isSubmiting) {
						onBackPressed();
					}
					NBSActionInstrumentation.onClickEventExit();
				}
			});

			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					NBSActionInstrumentation.onMenuItemClickEnter(item, this);
					if (item.getItemId() == R.id.ts_common_complete_btn) {
						attemptSubmit();
						NBSActionInstrumentation.onMenuItemClickExit();
						return true;
					}

					NBSActionInstrumentation.onMenuItemClickExit();
					return false;
				}
			});
		}
	}

	/**
	 * Binds the title text, a back button and a done button; the done button starts disabled in
	 * practice because initData calls updateCreateBtnState while the name is empty.
	 */
	private void initTitleBar(){
		TextView titleTV = (TextView) findViewById(R.id.common_title_tv);
		titleTV.setText(R.string.ts_mf_create_title);

		backBtn = findViewById(R.id.common_back_btn);
		{
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSActionInstrumentation.onClickEventEnter(v, this);
					if(!isSubmiting) {
						onBackPressed();
					}
					NBSActionInstrumentation.onClickEventExit();
				}
			});
		}

		createBtn = (TextView) findViewById(R.id.common_complete_btn);
		{
			createBtn.setText(R.string.ts_common_done);
			createBtn.setVisibility(View.VISIBLE);
			createBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSActionInstrumentation.onClickEventEnter(v, this);
					attemptSubmit();
					NBSActionInstrumentation.onClickEventExit();
				}
			});
		}
	}

	private void initView(){
		mfNameTV = (CommonEditText) findViewById(R.id.ts_mf_create_et);
		mfNameTV.setTextHint(getString(R.string.ts_mf_create_input_hint));
		mfNameTV.setOnTextChangedListener(this);

		memListView = (SlideAndDragListView) findViewById(R.id.ts_common_list_view);
		memberNumTV = (TextView) findViewById(R.id.ts_common_desc_tv);

		// The add bar is a list header, so every list position is one past its adapter index;
		// onMenuItemClick and canSlide subtract the header count.
		memberAddBar = new OrganizationSelectBar(this);
		memberAddBar.setPadding(DimenUtil.dip2px(this, 5), 0, 0, 0);
		memberAddBar.setSingleTitle(getString(R.string.ts_member_add_label));
		memListView.addHeaderView(memberAddBar);
		memberAddBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				// Ids already in the list go to the contact picker, and 9 is the request code that
				// onActivityResult matches.
				long[] existMemIds = UserUtil.parseMemberIdsFromMembers(mAdapter.getData());
				UCExtAPI.instance().selectContacter(v.getContext(), 9, existMemIds);
				NBSActionInstrumentation.onClickEventExit();
			}
		});

		Menu menu = new Menu(true, false, 0);
		// One delete button, 80dp wide, on the right side; onMenuItemClick acts only on that
		// direction.
		menu.addItem(new com.yydcdut.sdlv.MenuItem.Builder()
				.setIcon(getResources().getDrawable(R.mipmap.ts_common_delete_icon))
				.setBackground(new ColorDrawable(getResources().getColor(R.color.ts_item_menu_delete_bg)))
				.setText(getString(R.string.ts_common_delete))
				.setTextColor(Color.WHITE)
				.setTextSize(11)
				.setWidth(DimenUtil.dip2px(this, 80))
				.setDirection(com.yydcdut.sdlv.MenuItem.DIRECTION_RIGHT)
				.build());
		memListView.setMenu(menu);
		memListView.setOnMenuItemClickListener(this);
		memListView.setOnSlideListener(this);

		// The adapter receives a new Manifest whose creator and manager are both the current user.
		Manifest mf = new Manifest();
		mf.creatorId = CacheManager.instance().getUserId(); // current user is creator
		mf.managerId = mf.creatorId; // current user is manager
		mAdapter = new MemberListAdapter(this, mf);
		memListView.setAdapter(mAdapter);
	}

	private void registerListener(){
		ServiceFactory.instance().getMfListener().registerEvent(this);
		ServiceFactory.instance().getMemberListener().registerEvent(this);
	}

	private void unregisterListener(){
		ServiceFactory.instance().getMfListener().unregisterEvent(this);
		ServiceFactory.instance().getMemberListener().unregisterEvent(this);
	}

	private void initData(){
		User user = CacheManager.instance().getUser();
		if(user != null) {
			// The current user becomes the first member, and canSlide refuses to slide that row,
			// so it cannot be deleted.
			mAdapter.insert(user.toMember()); // create member insert
		} else {
			LogUtil.w(TAG, "invalid current user null");
		}

		updateCreateBtnState();

		// With no extra the default 2 applies, so a successful create opens the task list.
		actionAfterCreate = getIntent().getIntExtra("extra_action_after_create", 2);
		folder = (Folder) getIntent().getParcelableExtra("extra_folder");
		LogUtil.i(TAG, "initData->action after mf create: %d", actionAfterCreate);
	}

	private void updateCreateBtnState(){
		// The name is trimmed first, so a name of only spaces keeps the button greyed and
		// disabled.
		if(TxtUtil.isEmpty(mfNameTV.getText().trim())) {
			createBtn.setTextColor(getResources().getColor(R.color.ts_common_input_hint_color));
			createBtn.setEnabled(false);
		} else {
			createBtn.setTextColor(getResources().getColor(R.color.ts_item_title_color));
			createBtn.setEnabled(true);
		}
	}

	private void updateMemNumTitle(){
		// The count is hidden while the list holds one member or none, e.g. the creator alone;
		// with 3 members the title shows 3.
		if(mAdapter.getCount() > 1) {
			memberNumTV.setText(getString(R.string.ts_mf_member_num_title, mAdapter.getCount()));
			memberNumTV.setVisibility(View.VISIBLE);
		} else {
			memberNumTV.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
		// The name field gets focus on every start, not only the first.
		mfNameTV.getEditText().requestFocus();
		super.onStart();
		NBSAppInstrumentation.activityStartEndIns();
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// Returns true without inflating anything, so the options menu stays empty.
		return true;
	}

	@Override
	public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
		// Example: itemPosition 2 with one header view gives adapter index 1.
		int realPosition = itemPosition - memListView.getHeaderViewsCount();
		// Matches the direction given to the delete menu item in initView.
		if(direction == com.yydcdut.sdlv.MenuItem.DIRECTION_RIGHT) {
			Member member = mAdapter.removeItem(realPosition);
			LogUtil.i(TAG, "remove item: %s", member);
			updateMemNumTitle();
		}
		return 1;
	}

	@Override
	public void onSlideOpen(View view, View parentView, int position, int direction) {

	}

	@Override
	public void onSlideClose(View view, View parentView, int position, int direction) {

	}

	@Override
	public boolean canSlide(View view, View parentView, int position, int direction) {
		// Example: list position 1 with one header maps to index 0, which initData filled with the
		// current user, so that row cannot slide.
		position = position - memListView.getHeaderViewsCount();
		Member member = mAdapter.getItem(position);
		return member != null && CacheManager.instance().getUserId() != member.userId;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode != RESULT_OK) {
			LogUtil.i(TAG, "user canceled operation, requestCode: %d", requestCode);
		} else {
			switch (requestCode){
				case 9:
					int[] fromOrgUserIds = data.getIntArrayExtra("extra_userid_list");
					// When NumberUtil.isEmpty reports the array empty, no load is started and
					// super is not called.
					if(NumberUtil.isEmpty(fromOrgUserIds)) {
						LogUtil.w(TAG, "invalid userIds from organization select: %s", fromOrgUserIds);
						return;
					}

					// The int ids are converted to longs for getMembers; the result comes back
					// later through onMemberListLoad.
					memLoadCallId = ServiceFactory.instance().getMemberService().getMembers(NumberUtil.intToLong(fromOrgUserIds));
					break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Does nothing while a submit is pending or when the trimmed name is empty; otherwise it
	 * builds the manifest and chooses create-in-folder, copy-from-tasks or plain create.
	 */
	private void attemptSubmit(){
		if(isSubmiting) {
			return;
		}

		String mfNameValue = mfNameTV.getText().toString().trim();
		if(!TextUtils.isEmpty(mfNameValue)) {
			// Uses the same limit of 40 that onTextChanged enforces while typing.
			mfNameValue = TxtUtil.subStringChinese(mfNameValue, 40);

			final Manifest mf = new Manifest();
			mf.mfName = mfNameValue;
			mf.isSystemDefault = false;
			mf.mfType = 1;
			mf.createTime = System.currentTimeMillis();
			// Example: a manifest created at 1000 ms gets orderNum 1000.
			mf.orderNum = mf.createTime; // default order number
			final long[] memberIds = UserUtil.parseMemberIdsFromMembers(mAdapter.getData());
			if(folder == null) {
				// Task uids are checked only when there is no folder; without them a plain create
				// is sent right away.
				final String[] taskUids = getIntent().getStringArrayExtra("extra_task_id_array");
				if(taskUids == null) {
					showLoading();
					mfCreateCallId = ServiceFactory.instance().getManifestService().createMf(mf, memberIds);
				} else {
					TaskCopyConfirmDialog dialog = new TaskCopyConfirmDialog(this,
					    getString(R.string.ts_task_list_setting_copy_task),
					    getString(R.string.ts_task_list_setting_copy_task_msg, taskUids.length, mf.mfName),
					    new TaskCopyConfirmDialog.OnTaskCopyConfirmListener() {
						    @Override
						    public void onTaskCopyConfirmResult(View v, boolean isIncludeMember, boolean isRelevance) {
							    // Loading starts only on confirm, and the copy call uses the name
							    // and member ids captured above plus the dialog's isIncludeMember
							    // choice.
							    showLoading();
							    mfCreateCallId = ServiceFactory.instance().getManifestService().createMfByTasks(mf.mfName, memberIds, taskUids, isIncludeMember);
						    }

					    }, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							NBSActionInstrumentation.onClickEventEnter(v, this);
							// Cancelling resets isSubmiting and the button colour through
							// hideLoading; no request was sent on this path.
							hideLoading();
							NBSActionInstrumentation.onClickEventExit();
						}
					});
					dialog.show();
				}
			} else {
				showLoading();
				mfCreateCallId = ServiceFactory.instance().getManifestService().createMfInFolder(mf, memberIds, folder);
			}

			// On the dialog path this logs the earlier id, because the new one is assigned only
			// when the user confirms.
			LogUtil.i(TAG, "attemptSubmit->mfCreateCallId: %d", mfCreateCallId);
		}
	}

	/**
	 * Hides the keyboard, marks the submit as pending, greys the done button and shows a single
	 * blocking progress dialog.
	 */
	private void showLoading(){
		// close keyboard
		ViewUtil.hideSoftInputPanel(this, mfNameTV);

		isSubmiting = true;
		createBtn.setTextColor(getResources().getColor(R.color.text_hint_color));

		// show loading
		if(waitDialog == null) {
			waitDialog = DialogUtil.showBlockProgressMsg((Activity) instance,
			    getString(R.string.common_waiting_msg));
		}
	}

	/**
	 * Clears the pending flag and recolours the done button; the dialog is dismissed and dropped
	 * only if it is still showing.
	 */
	private void hideLoading(){
		isSubmiting = false;
		createBtn.setTextColor(getResources().getColor(R.color.base_bg_dark_blue));

		// hide loading
		if(waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(waitDialog != null && waitDialog.isShowing()) {
			// Returning false without calling super keeps every touch from reaching the views
			// while the dialog shows.
			return false;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onMemberListLoad(int callId, ReturnData<List<Member>> result) {
		if(callId != memLoadCallId) {
			return;
		}

		// On failure the code is logged and the list is left as it was.
		if(!result.isOK()) {
			LogUtil.w(TAG, "load mfAdd members failed:%d", result.getCode());
			return;
		}

		// Loaded members are appended after the existing rows, then the count title is refreshed.
		mAdapter.addAll(result.getData());

		updateMemNumTitle();
	}

	@Override
	public void onManifestCreate(int callId, ReturnData<Manifest> result) {
		LogUtil.i(TAG, "mfCreateCallId: %d, result: %s", callId, result);
		if(callId == mfCreateCallId) {
			// Loading ends before the result is checked, so the screen is usable again on both
			// success and failure.
			hideLoading();
			isSubmiting = false;
			if(!result.isOK()) {
				// On failure the activity stays open, so the user can change the input and submit
				// again.
				ErrHandler.handleErrorCode(instance, result.getCode());
			} else {
				final Manifest mf = result.getData();
				switch (actionAfterCreate){
					case 1:
						setResult(mf);
						break;

					case 2:
						openTaskList(mf);
						break;

					default:
						LogUtil.w(TAG, "invalid param of actionAfterCreate->%d", actionAfterCreate);
						break;
				}
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the Done IME action submits; other actions return false and fall through to the
		// default handling.
		if(actionId == EditorInfo.IME_ACTION_DONE){
			attemptSubmit();
			LogUtil.i(TAG, "editor action done clicked");
			return true;
		}

		return false;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		LogUtil.d(TAG, "mf name text changed: %s", s.toString());
		final int maxWordLength = 40;
		int chineseLength = TxtUtil.getChineseLength(s.toString());
		// Example: a name whose getChineseLength is 45 is cut with limit 40 and a popup shows the
		// limit; shorter names are left alone.
		if (chineseLength > maxWordLength) {
			mfNameTV.setText(TxtUtil.subStringChinese(s.toString(), 40));
			DialogUtil.showRectanglePopupMsg(this, mfNameTV,
					getString(R.string.ts_mf_name_too_long_error, maxWordLength),
					5, false);
		}
		// Runs on every change, so the done button follows whether the trimmed name is empty.
		updateCreateBtnState();
	}

	/**
	 * Returns the created manifest under extra_manifest with RESULT_OK and closes this screen.
	 */
	private void setResult(Manifest mf){
		Intent intent = new Intent();
		intent.putExtra("extra_manifest", mf);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void openTaskList(Manifest mf){
		Intent intent = new Intent(instance, TaskListActivity.class);
		intent.putExtra("extra_manifest", mf);
		instance.startActivity(intent);
		// The caller also receives RESULT_OK with the manifest in the same intent that started
		// TaskListActivity.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}


	@Override
	protected void onDestroy() {
		LogUtil.i(TAG, "onDestroy");
		// Unregisters from both listeners before clearing instance.
		unregisterListener();
		instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
		return super.onKeyDown(keyCode, event);
	}

	@Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStop() {
        // Reports the stop to the monitoring agent before the framework handles it.
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
