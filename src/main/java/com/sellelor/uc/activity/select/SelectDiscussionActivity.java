/*
 * Lets the user pick discussions from a list, either one at a time or several at once, and hands
 * the result to the SelectFromWhere object received in the launch intent. onCreate reads the
 * extras, builds a list with a search-bar header and a divider header, and starts a DiscussionTask
 * on the common thread pool to load local discussions. When forwarding image, video, summary or
 * document content, that task drops discussions listed by queryBigDiscussion. In single-select
 * mode a tap passes the discussion straight to doneSelect. In multi-select mode taps add a group,
 * or its members, to the shared SelectedDataStore singleton and refresh the count and confirm
 * buttons; confirm then passes the collected data to completeFromSelectGroup.
 */
package com.sellelor.uc.activity.select;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import com.sellelor.uc.activity.contact.GroupSideBar;
import com.sellelor.uc.activity.contact.OnTouchingLetterChangedListener;
import com.sellelor.uc.activity.search.SearchFromSelectDiscussion;
import com.sellelor.uc.adapter.SelectDiscussionAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.DiscussionDAO;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.DocumentContent;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.SummaryCreateContent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The search bar and divider are inflated with a null parent because they are attached later as
 * ListView headers, not to a layout.
 */
@SuppressLint("InflateParams")
public class SelectDiscussionActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	public static final String TAG = "SelectDiscussionActivity";

	/**
	 * Request code for the search screen; onActivityResult matches it to handle the returned
	 * discussion.
	 */
	public static final int REQUEST_FOR_SEARCH = 1;

	/**
	 * Task types decide which DiscussionMgr call DiscussionTask makes; in this class only
	 * TYPE_INIT is started.
	 */
	private static final int TYPE_INIT = 3;
	private static final int TYPE_PULL_DOWN_UPDATE = 4;
	private static final int TYPE_PULL_UP_LOAD = 5;

	/**
	 * Set from paramFrom in processExtraData; true makes a tap toggle a checkbox, false makes a
	 * tap finish the selection at once.
	 */
	private boolean isMultiSelectMode = false;

	private ImageView backBtn; // 回退按钮
	private EditText searchTV;
	private int[] selDefaultGroupIDs; // 默认选中的讨论组id列表
	private SelectFromWhere paramFrom;
	private ListView discussionLV;
	private SelectDiscussionAdapter adapter;
	GroupSideBar sidebar;
	TextView dialog;
	LinearLayout dividerItem;
	TextView dividerTextView;
	private TextView titleTV;
	private LinearLayout searchBar;
	private LinearLayout hiddenBar;
	private LinearLayout calculateHeight;
	private View selected_rl;
	TextView selectedCountTV;
	TextView confirmTV;
	private Context instance;
	/**
	 * Contact IDs that were already selected; every SelectedDataStore count call here takes them,
	 * and they are forwarded to SelectedListActivity.
	 */
	private int[] selDefaultContactIDs;
	/**
	 * Upper bound on selected contacts; a missing or non-positive extra is replaced in
	 * processExtraData.
	 */
	private int memberLimitCount;
	/**
	 * When true, the limit check in loadAndCheckGroup uses only the current count, before the
	 * group is added.
	 */
	private boolean isSelectSession;
	private DisplayMetrics metric;
	/**
	 * Measured lazily in showAnim; 0 means not measured yet.
	 */
	private int statusHeight;
	private ViewGroup parent;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addressbook_select_discussion);
		this.instance = this;
		// Extras must be read before initData, which passes isMultiSelectMode and
		// selDefaultGroupIDs to the adapter; findView must run before initListener, which attaches
		// listeners to the views it finds.
		processExtraData();
		findView();
		initListener();
		initData();

		// Screen metrics are read only in showAnim, which runs from later clicks, so filling them
		// after the load task starts is enough.
		metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
	}

	private void processExtraData() {
		Intent intent = getIntent();
		// paramFrom is dereferenced on the next line, so the launch intent must carry this extra.
		paramFrom = (SelectFromWhere) intent.getSerializableExtra("extra_select_from");
		isMultiSelectMode = paramFrom.isMultiGroupSelectMode();

		selDefaultGroupIDs = intent.getIntArrayExtra("extra_groupid_list");
		memberLimitCount = intent.getIntExtra("extra_member_count_limit", 0);
		isSelectSession = intent.getBooleanExtra("extra_is_select_session", false);
		selDefaultContactIDs = intent.getIntArrayExtra("extra_userid_list");
		// Fallback for a missing or non-positive limit: the logged-in user's small-member limit,
		// or 200 when there is no user or config. For example, an absent extra reads as 0 and
		// takes this branch.
		if (memberLimitCount <= 0) {
			UserInfo curUser = MyApplication.getInstance().getUserInfo();
			if (curUser == null || curUser.getConfig() == null) { // 未登录成功,默认值200
				memberLimitCount = 200;
			} else {
				memberLimitCount = curUser.getConfig().getSmallMemberLimit();
			}
		}
	}

	private void findView() {
		parent = (ViewGroup) findViewById(R.id.parent);
		titleTV = (TextView) findViewById(R.id.common_title_tv);
		backBtn = (ImageView) findViewById(R.id.common_back_btn);
		backBtn.setVisibility(View.VISIBLE);
		discussionLV = (ListView) findViewById(R.id.addressbook_select_discussion_list_view);

		searchBar = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.common_search_bar, null);
		hiddenBar = (LinearLayout) searchBar.findViewById(R.id.hidden_bar);
		calculateHeight = (LinearLayout) searchBar.findViewById(R.id.calculate_view_height);
		sidebar = (GroupSideBar) findViewById(R.id.common_sidebar);
		dialog = (TextView) findViewById(R.id.common_sidebar_dialog);
		sidebar.setTextView(dialog);
		sidebar.setVisibility(View.GONE);

		// Runs before every draw, keeping the sidebar's top equal to the measured height of the
		// search header; returning true lets the draw go ahead.
		final ViewTreeObserver vto = calculateHeight.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				sidebar.setTop(calculateHeight.getMeasuredHeight());

				return true;
			}
		});

		// 设置右侧触摸监听
		sidebar.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// An empty letter scrolls to the top. Otherwise the adapter position is shifted by
				// the header count, because adapter positions exclude headers; with two headers,
				// section start 5 becomes list selection 7.
				if (s.length() > 0) {
					// 该字母首次出现的位置
					int position = adapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						discussionLV.setSelection(position + discussionLV.getHeaderViewsCount());
					}
				} else {
					discussionLV.setSelection(0);
				}
			}
		});
		searchTV = (EditText) searchBar.findViewById(R.id.common_search_btn);
		// TYPE_NULL keeps the keyboard from opening, so a tap only launches the search screen.
		searchTV.setInputType(InputType.TYPE_NULL);
		selected_rl = findViewById(R.id.selected_rl);
		selected_rl.setOnClickListener(this);
		selectedCountTV = (TextView) findViewById(R.id.selected_contact_btn);
		confirmTV = (TextView) findViewById(R.id.confirm_btn);
		dividerItem = (LinearLayout) LayoutInflater.from(instance).inflate(R.layout.contact_subgroup_bar, null);
		dividerTextView = (TextView) dividerItem.findViewById(R.id.swipe_item_head);
		// Both buttons start disabled; updateConfirmBtn enables them once the selection grows past
		// the old count.
		selectedCountTV.setEnabled(false);
		confirmTV.setEnabled(false);

		// Search bar first, then the divider, so getHeaderViewsCount is 2 in the position maths
		// below.
		discussionLV.addHeaderView(searchBar);
		discussionLV.addHeaderView(dividerItem);
	}

	protected void initData() {
		titleTV.setText(R.string.contact_select_members_title);

		dividerTextView.setText(R.string.multi_chat);
		adapter = new SelectDiscussionAdapter(this,
				R.layout.addressbook_discussion_items, isMultiSelectMode, selDefaultGroupIDs);
		discussionLV.setAdapter(adapter);
		// The local list loads off the UI thread; DiscussionTask.onPostExecute fills the adapter
		// and check marks.
		new DiscussionTask(TYPE_INIT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
	}

	protected void initListener() {
		backBtn.setOnClickListener(this);
		selectedCountTV.setOnClickListener(this);
		confirmTV.setOnClickListener(this);
		discussionLV.setOnItemClickListener(this);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vid = v.getId();
				if (vid == R.id.common_search_btn || vid == R.id.common_search_bar) {
					vid = v.getId();
					if (vid == R.id.common_search_btn || vid == R.id.common_search_bar) {
						// Hiding hiddenBar also makes onItemClick ignore taps until onResume shows
						// it again.
						hiddenBar.setVisibility(View.GONE);
						IntentUtil.showSearchUIForResult((Activity) instance, new SearchFromSelectDiscussion(), REQUEST_FOR_SEARCH);
					}
				}
			}
		};
		searchBar.setOnClickListener(listener);
		searchTV.setOnClickListener(listener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The selection store may have changed in the search or selected-list screens, so buttons
		// and check marks are rebuilt on every resume.
		hiddenBar.setVisibility(View.VISIBLE);
		updateConfirmBtn(false);
	}
		
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored while hiddenBar is hidden, that is, after the search screen was
		// launched and before resuming.
		if (hiddenBar.getVisibility() == View.GONE) {
			return;
		}

		if (isMultiSelectMode) {
			// ListView positions include the two headers; position 2 maps to adapter item 0, and
			// taps on headers give a negative value and are dropped.
			position = position - discussionLV.getHeaderViewsCount();
			if (position < 0) { return; }

			// Relies on the row layout: the row's second child is a RelativeLayout whose first
			// child is the checkbox.
			RelativeLayout relativeLayout = (RelativeLayout) ((LinearLayout) view).getChildAt(1);
			CheckBox cb = (CheckBox) relativeLayout.getChildAt(0);
			Discussion discussion = adapter.getItem(position);

			// Groups selected by default are locked and cannot be unchecked or re-added.
			if (!adapter.isDefaultChecked(discussion.ID)) {
				if (cb.isChecked()) {
					SelectedDataStore.getIntance().removeCheckedUIData(discussion);
					adapter.unCheckItem(discussion);
					updateConfirmBtn(false);
				} else {
					loadAndCheckGroup(discussion, view.findViewById(R.id.common_portrait_iv));
				}
			}
		} else {
			// The item is looked up by the row id the ListView passes, not by the header-adjusted
			// position; a null result is only logged.
			Discussion discussion = adapter.getItem((int) id);
			if (discussion != null) {
				selectedDiscusion(discussion);
			}else{
				LogUtil.w(TAG, "onItemClick->selected discussion is null ");
			}
		}
	}
	
	/**
	 * Unless paramFrom is group-to-contacter, the group itself is checked; otherwise
	 * addGroupMember expands it into its members asynchronously.
	 */
	private void loadAndCheckGroup(Discussion discussion, View avtar) {
		if (!paramFrom.isGroupToContacter()) {
			// A null view means the group came from search: no animation is played, and
			// updateConfirmBtn(false) writes the count text directly.
			boolean checkState = avtar == null;
			if (isSelectSession) {
				// Session mode blocks the add once the current count has reached the limit; with
				// limit 200 and 200 selected, an alert is shown and nothing is added.
				int selectCount = SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs);
				if (selectCount >= memberLimitCount) {
					PromptUtil.showCustomAlertMessage(null,
							String.format(getString(R.string.uc_contact_sessions_limit_count_msg), memberLimitCount),
							getString(R.string.call_iknow_text),
							null,
							this,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, null, false);
				} else{
					SelectedDataStore.getIntance().addGroup(discussion);
					adapter.CheckItem(discussion);
					if (!checkState) {
						showAnim(avtar, discussion);
					}
					// true skips writing the count text in updateConfirmBtn, because showAnim
					// already passed that text to the animation.
					updateConfirmBtn(!checkState);
				}
			} else {
				SelectedDataStore.getIntance().addGroup(discussion);
				adapter.CheckItem(discussion);
				if (!checkState) {
					showAnim(avtar, discussion);
				}
				updateConfirmBtn(!checkState);
			}
		} else {
			addGroupMember(discussion,avtar);
		}
	}
	
	private void showAnim(View avtar, Discussion discussion){
		// Status bar height is the top of the visible display frame; subtracting it turns the
		// avatar's window y into a start point for the animation inside parent.
		if (statusHeight == 0) {
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			statusHeight = frame.top;
		}
		int[] locations = new int[2];
		avtar.getLocationInWindow(locations);
		PromptUtil.showSelectedDiscussionAnim(parent,
				avtar,
				selectedCountTV,
				SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs)
						+ getMemberLimitCountDesc(),
				discussion,
				locations[0],
				locations[1] - statusHeight,
				metric.heightPixels - avtar.getHeight());
	}

	private String getMemberLimitCountDesc() {
		// Integer.MAX_VALUE means no limit, so 12 selected shows "12" instead of "12/200".
		if (memberLimitCount < Integer.MAX_VALUE) return "/" + memberLimitCount;
		return "";
	}
	
	
	/**
	 * 获取讨论组成员列表并加入已选数据
	 */
	private void addGroupMember(final Discussion discussion, final View avtar) {
		// The member query runs on the common thread pool; the limit check and store update happen
		// in onPostExecute on the UI thread.
		new AsyncTask<Discussion, Void, ReturnMessage>() {
			@Override
			protected ReturnMessage doInBackground(Discussion... params) {
				return AppFactory.getDBDao(DiscussionDAO.class).queryGroupMemberList(
						params[0].ID);
			}
			
			@Override
			protected void onPostExecute(ReturnMessage result) {
				super.onPostExecute(result);
				switch(result.errorCode){
				case 0:
					ArrayList<Contacter> memberList = (ArrayList<Contacter>) result.body;
					int selectCount;
					// Session mode counts only the current selection. Otherwise the count is
					// projected after the add, using a clone of the checked data plus members not
					// already present. With 10 selected and a group of 5, 2 of them already
					// selected, the projection is 13.
					if (isSelectSession) {
						selectCount = SelectedDataStore.getSelectedContacterCount(
								selDefaultContactIDs);
					} else {
						ArrayList<Object> data = (ArrayList<Object>) SelectedDataStore
								.getIntance().getCheckedRealData().clone();
						for (Contacter c : memberList) {
							if (!data.contains(c) && !SelectedDataStore.getIntance().exist(c)) {
								data.add(c);
							}
						}
						selectCount = SelectedDataStore.getSelectedContacterCount(data,
								selDefaultContactIDs);
					}
					// Strictly greater, so reaching the limit exactly is allowed here, while the
					// session check in loadAndCheckGroup rejects at equality.
					if (selectCount > memberLimitCount) {

						PromptUtil.showCustomAlertMessage(null,
								String.format(getString(R.string.uc_contact_member_limit_count_msg), memberLimitCount),
								getString(R.string.call_iknow_text),
								null,
								SelectDiscussionActivity.this,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}, null, false);
					} else {
						SelectedDataStore.getIntance().addGroupContacters(discussion,
								memberList);
						// The animation and the deferred count text apply only to rows tapped in
						// the list; search results pass a null view.
						if (avtar != null) {
							showAnim(avtar, discussion);
							updateConfirmBtn(true);
						} else {
							updateConfirmBtn(false);
						}
					}
					break;
				 // Any non-zero error code shows a failure toast and leaves the selection
				 // unchanged.
				 default:
					 PromptUtil.showToastMessage(getString(R.string.common_operate_failure_msg),
								false);
					 break;
				}
				
			}
		}.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, discussion);
	}
	
	/**
	 * Buttons are enabled only when the selected count exceeds the count that was already
	 * selected, or when a tag parameter is set. hasSet true means the caller has already handed
	 * the count text to the animation.
	 */
	protected void updateConfirmBtn(boolean hasSet) {
		int selectedCount = SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs);
		int oldCount = SelectedDataStore.getOldSelectedContacterCount(selDefaultContactIDs);
		if (selectedCount <= oldCount
				&& TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam())) {
			selectedCountTV.setEnabled(false);
			confirmTV.setEnabled(false);
			selected_rl.setEnabled(false);
		} else {
			selectedCountTV.setEnabled(true);
			confirmTV.setEnabled(true);
			selected_rl.setEnabled(true);
		}
		if (!hasSet) selectedCountTV.setText(selectedCount + getMemberLimitCountDesc());
		// Check marks are rebuilt from the store on every call, so the list follows changes made
		// elsewhere.
		updateCheckedArray();
		adapter.notifyDataSetChanged();
	}
	
	private void updateCheckedArray() {
		List<Discussion> discussions = getSelectedDiscussionDataSet();
		
		// Clears all check state first, so groups removed from the store lose their mark.
		adapter.initCheckedArray();
		for (Discussion discussion : discussions) {
			adapter.CheckItem(discussion);
		}
	}
	
	private List<Discussion> getSelectedDiscussionDataSet() {
		List<Discussion> models = new ArrayList<Discussion>(0);
		List<Object> UiData = SelectedDataStore.getIntance().getCheckedUIData();

		if (UiData != null) {
			for (Object obj : UiData) {
				// The store's UI data can hold other object types; only Discussion entries drive
				// the list's check marks.
				if (obj instanceof Discussion) {
					models.add((Discussion) obj);
				}
			}
		}

		return models;
	}
	
	private void selectedDiscusion(Discussion discussion) {
		paramFrom.doneSelect(instance, discussion);
	}
		
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.common_back_btn:
			onBackPressed();
			break;
		case R.id.confirm_btn:
			// Newly added contacts are total selected minus previously selected, minus default tag
			// members. With 40 selected, 5 old and 3 default tag members, the result is 32, which
			// is over 30, so a confirmation dialog is shown.
			int oldCount = SelectedDataStore.getOldSelectedContacterCount(selDefaultContactIDs, false);
			int addcount =  SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs)-oldCount;
			if(SelectedDataStore.getIntance().getDefaultTagMembers()!= null){
				addcount = addcount - SelectedDataStore.getIntance().getDefaultTagMembers().size();
			}
			if(addcount>30){
				PromptUtil.showCustomAlertMessage(getString(R.string.common_prompt_dialog_title),
						String.format(getString(R.string.uc_contact_confirm_member_count_msg), addcount),
						getString(R.string.common_confirm_btn_title),
						getString(R.string.common_cancel_btn_title),
						instance,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ArrayList<Object> realData = SelectedDataStore.getIntance()
										.getCheckedRealData();
								// Completes only if something was chosen: real data, a tag
								// parameter, or phone contacts. Phone contacts are appended to the
								// list returned by getCheckedRealData before it is handed off.
								if (!VerifyUtil.isNullOrEmpty(realData)
										|| !TextUtils.isEmpty(SelectedDataStore.getIntance()
												.getTagJsonParam())
										|| !SelectedDataStore.getIntance().getPhoneContacters()
												.isEmpty()) {
									if (!SelectedDataStore.getIntance().getPhoneContacters()
											.isEmpty()) {
										realData.addAll(SelectedDataStore.getIntance()
												.getPhoneContacters());
									}
									paramFrom.completeFromSelectGroup(instance, realData);
								}
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.dismiss();
							}
						},
						true);
			}else{
				ArrayList<Object> realData = SelectedDataStore.getIntance().getCheckedRealData();
				// Same completion rule as the confirmed branch above, but without asking first.
				if (!VerifyUtil.isNullOrEmpty(realData)
						|| !TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam())
						|| !SelectedDataStore.getIntance().getPhoneContacters().isEmpty()) {
					if (!SelectedDataStore.getIntance().getPhoneContacters().isEmpty()) {
						realData.addAll(SelectedDataStore.getIntance().getPhoneContacters());
					}
					paramFrom.completeFromSelectGroup(instance, realData);
				}
			}
			break;
		case R.id.selected_rl:
		case R.id.selected_contact_btn:
			// The selected-list screen gets the same source, default IDs and limit, so it counts
			// and limits the same way.
			Intent intent = new Intent(instance, SelectedListActivity.class);
			intent.putExtra("extra_select_from", paramFrom);
			intent.putExtra("extra_userid_list", selDefaultContactIDs);
			intent.putExtra("extra_member_count_limit", memberLimitCount);
			startActivity(intent);
			overridePendingTransition(R.anim.push_bottom_in, 0);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
			
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with data is handled; cancelled or empty results are only logged.
		if (data != null && resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_FOR_SEARCH: {
				Discussion discussion = (Discussion) data.getSerializableExtra("extra_return_discussion");
				if (!isMultiSelectMode) {
					if (discussion != null) {
						this.selectedDiscusion(discussion);
					}
				} else {
					// Search results already checked are skipped; a null view tells
					// loadAndCheckGroup to skip the animation.
					if (discussion != null && !adapter.isAlreadyChecked(discussion.ID)) {
						loadAndCheckGroup(discussion,null);
					} else {
						LogUtil.w(TAG, "the group selected from search result is null");
					}
				}
			}
				break;
			default:
				break;
			}
		} else {
			LogUtil.w(TAG, "invalid resultCode or empty data from activity result.resultCode= %d",
					resultCode);
		}
	}

	/**
	 * A progress dialog opens in onPreExecute; doInBackground loads by taskType and filters;
	 * onPostExecute closes the dialog and fills the adapter.
	 */
	class DiscussionTask extends AsyncTask<Void, Integer, ReturnMessage> {
		Dialog pDialog = null;

		int taskType;

		public DiscussionTask(int type) {
			taskType = type;
		}

		@Override
		protected ReturnMessage doInBackground(Void... params) {
			// Unknown task types return this empty message unchanged.
			ReturnMessage rm = new ReturnMessage();
			switch (taskType) {
			case TYPE_INIT:
				rm = DiscussionMgr.getInstance().getDiscussionsFromLocal();
				break;
			case TYPE_PULL_DOWN_UPDATE:
				rm = DiscussionMgr.getInstance().syncDiscussionList();
				break;
			case TYPE_PULL_UP_LOAD:
				rm = pullUpLoadMore();
				break;
			default:
				break;
			}
			filterBigDiscussion(rm);
			return rm;
		}

		private void filterBigDiscussion(ReturnMessage rm) {
			if (rm != null && rm.isSuccessFul()) {
				List<Integer> bigDiscussion = null;
				// Filtering applies only to forwards of image or video media, summary content or
				// document content; any other source leaves the list whole.
				if (paramFrom instanceof SelectFromMsgForward) {
					Object content = ((SelectFromMsgForward) paramFrom).toSendContent;
					if (content instanceof MediaContent) {
						ChatMediaType type = ((MediaContent) content).media_type;
						if (type == ChatMediaType.MediaTypeImage || type == ChatMediaType.MediaTypeVideo) {
							bigDiscussion = AppFactory.getDiscussionDAO().queryBigDiscussion(4);
						}
					} else if (content instanceof SummaryCreateContent || content instanceof DocumentContent) {
						bigDiscussion = AppFactory.getDiscussionDAO().queryBigDiscussion(4);
					}
				}
				if (bigDiscussion != null) {
					List<Discussion> discussions = (List<Discussion>) rm.body;
					Iterator<Discussion> iterator = discussions.iterator();
					while (iterator.hasNext()) {
						// Each matched ID is removed from bigDiscussion so duplicates are not
						// matched twice, and the loop returns early once every listed ID has been
						// removed.
						int index = bigDiscussion.indexOf(iterator.next().ID);
						if (bigDiscussion.isEmpty()) {
							return;
						}
						if (index != -1) {
							bigDiscussion.remove(index);
							iterator.remove();
						}
					}
				}
			}
		}
		
		public ReturnMessage pullUpLoadMore() {
			ReturnMessage rm = new ReturnMessage();
			// Loads more only when the adapter already has items; otherwise the empty message is
			// returned.
			if (adapter != null && adapter.getCount() > 0) {
				rm = DiscussionMgr.getInstance().upLoadDiscussionsFromLocal();
			}
			return rm;
		}

		@Override
		protected void onPostExecute(ReturnMessage result) {
			super.onPostExecute(result);
			if (pDialog != null) {
				pDialog.dismiss();
				pDialog = null;
			}
			// onDestroy nulls the adapter, so a task that finishes after destruction stops here.
			if (adapter == null) {
				return;
			}
			if (result.isSuccessFul()) {
				List<Discussion> discussions = (List<Discussion>) result.body;
				adapter.setData(discussions);
				updateCheckedArray();
				showDiscussionList();
				// The letter sidebar is shown only when the loaded list has items; a failed load
				// hides it.
				if (adapter.getCount() <= 0) {
					sidebar.setVisibility(View.GONE);
				}else{
					sidebar.setVisibility(View.VISIBLE);
				}
			} else {
				sidebar.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onPreExecute() {
			pDialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg),
					instance, null);
			super.onPreExecute();
		}
	}

	@Override
	protected void onDestroy() {
		
		LogUtil.i(TAG, "onDestroy");
		// Clearing and nulling the adapter lets late DiscussionTask results be ignored.
		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}
		super.onDestroy();
	}

	/**
	 * Returns the discussion as an OK result under "extra_contacter_list" and closes the screen.
	 */
	protected void completeSelection(final Discussion discussion) {
		Intent intent = new Intent();
		intent.putExtra("extra_contacter_list", discussion);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}


	void showDiscussionList() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * An empty override, so nothing from the base method runs for this screen.
	 */
	@Override
	protected void setStatusBarBg(Activity activity) {

	}

}
