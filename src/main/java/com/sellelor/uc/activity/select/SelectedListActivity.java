/*
 * Shows the contacts picked so far as a list whose rows can be swiped to delete them. The list is
 * built from a clone of the shared SelectedDataStore data, with heading strings, default member
 * IDs, external and phone contacts, and selected tags added to it. onCreate reads the intent
 * extras, then builds the views, then fills the list, then sets the button state. Deleting a row
 * removes it from both the store and the local list, then recounts. Confirm passes the store's
 * checked real data to paramFrom.completeFromSelectList, asking the user first when more than 30
 * people would be added. Tag members are loaded in the background and come back through onFinish.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.external.swipe.listview.SwipeMenu;
import com.sellelor.external.swipe.listview.SwipeMenuListView;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.contact.ContacterListTask;
import com.sellelor.uc.adapter.SelectedListAdapter;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.ListViewSwipeMenuCreate;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.SlipLimitedListViewTouchListener;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ExternalContact;
import com.sellelor.uc.biz.contact.HighLevelTag;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.sellelor.uc.biz.settings.UserInfo;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 选中联系人列表页面
 *
 */
@NBSInstrumented
public class SelectedListActivity extends BaseActivity implements View.OnClickListener,
        SlipLimitedListViewTouchListener.OnDismissCallback, AdapterView.OnItemClickListener, OnTaskFinishListener<ReturnMessage> {
	/**
	 * 日志标签
	 */
	public static final String TAG = "SelectedListActivity";
	
	public NBSTraceUnit _nbs_trace;
	
	/**
	 * When false, initView hides the bottom bar and the space view and shows a title bar instead,
	 * the "new members" heading is not added, and deleteItem broadcasts each removed item.
	 */
	private boolean isStartFromSelectPage = true;				//是否从选择联系人页面启动： true:从选择联系人页面传递参数启动 ， false:从外面传递参数启动（如：发起会议页面）

	/**待显示的标题行*/
	private View action_bar;

	/**底部的操作条*/
	private View bottomMenuLayout;
	
	/**列表*/
	private SwipeMenuListView listview;
	
	/**已选人数显示*/
	private TextView selectedCountTV;
	/**
	 * Starts disabled; updateConfirmBtn enables it only when more is selected than the defaults,
	 * or when a tag parameter is set.
	 */
	private TextView  confirmTV;


	/**空白*/
	private View spaceView;
	
	/*列表数据源*/
	private List<Object> data;
	
	/**其它参数,, 用于确定数据源*/
	private SelectFromWhere paramFrom;
	
	private SelectedListAdapter adapter;
	
	/**默认选中的联系人ID*/
	private int[] selDefaultContactIDs;
	/*群成员个数限制*/
	private int memberLimitCount;
	
	/**
	 * Read once in processExtraData and may be null; in that case the limit falls back to 200, and
	 * getSelectedContacterCount looks for null among the tag members.
	 */
	private UserInfo curUser;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(this.getClass().getName());
		super.onCreate(savedInstanceState);
		// Lets a touch outside the window close the activity, which applies when it is shown as a
		// floating window.
		this.setFinishOnTouchOutside(true);
		setContentView(R.layout.selected_list);
		
		// Stretches the window to the full screen width; FILL_PARENT is the older name for
		// MATCH_PARENT.
		android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);		
		
		// processExtraData must run first, because initView reads isStartFromSelectPage and
		// initListener reads paramFrom and selDefaultContactIDs.
		processExtraData();
		initView();
		initListener();
		initData();
		NBSAppInstrumentation.activityCreateEndIns();
	}
	
	/**
	 * Heading string put at index 0 of data; it stays null when no heading was added, and
	 * deleteItem then skips its heading cleanup.
	 */
	private String newMember;
	
	private void processExtraData() {
		this.isStartFromSelectPage = getIntent().getBooleanExtra("extra_is_start_from_select", true);
		this.paramFrom = (SelectFromWhere)getIntent().getSerializableExtra("extra_select_from");
		this.selDefaultContactIDs = getIntent().getIntArrayExtra("extra_userid_list");
		this.memberLimitCount = getIntent().getIntExtra("extra_member_count_limit", 0);
		curUser = MyApplication.getInstance().getUserInfo();
		// A missing or non-positive extra falls back to the user's configured small-member limit,
		// or to 200 when there is no user or config; for example, a missing extra reads as 0 and
		// takes the config value.
		if(this.memberLimitCount <= 0) {
			if(curUser != null && curUser.getConfig() != null)
				this.memberLimitCount = curUser.getConfig().getSmallMemberLimit();
			else
				this.memberLimitCount = 200;
		}
	}
	
	private void initView() {
		this.action_bar = findViewById(R.id.action_bar);
		this.bottomMenuLayout = findViewById(R.id.bottom_menu);
		
		this.listview = (SwipeMenuListView)findViewById(R.id.selected_list_view);
		this.listview.setDefaultAllSwipeAble(true);
		
		ListViewSwipeMenuCreate creator = new ListViewSwipeMenuCreate(this);
		this.listview.setMenuCreator(creator);
		this.listview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener1() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Only menu index 0 has an action, which is delete.
				switch (index) {
				case 0:
					deleteItem(position);
					break;
				}

				return true;
			}
		});
		
		this.selectedCountTV = (TextView)findViewById(R.id.selected_contact_btn);
		this.confirmTV = (TextView)findViewById(R.id.confirm_btn);
		confirmTV.setEnabled(false);
		
		this.spaceView = (View)findViewById(R.id.space);
		this.spaceView.setOnClickListener(this);
		
		if(isStartFromSelectPage) {
			this.bottomMenuLayout.setVisibility(View.VISIBLE);
		}
		else {
			this.bottomMenuLayout.setVisibility(View.GONE);
			this.spaceView.setVisibility(View.GONE);
			
			this.action_bar.setVisibility(View.VISIBLE);
			this.findViewById(R.id.shadow).setVisibility(View.VISIBLE);
			View backBtn = findViewById(R.id.common_back_btn);
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(this);
			
			TextView titleTV = (TextView)findViewById(R.id.common_title_tv);
			titleTV.setText(getIntent().getStringExtra("extra_title"));
		}
	}
	
	private void initListener() {
		selectedCountTV.setOnClickListener(this);
		confirmTV.setOnClickListener(this);
		listview.setOnItemClickListener(this);
		
		// Headings, IDs and extra contacts are added to this clone of the store's checked UI list;
		// phone contacters go after the checked items.
		data = (List<Object>) SelectedDataStore.getIntance().getCheckedUIData().clone();
		List<PhoneContacter> phoneContacters = SelectedDataStore.getIntance().getPhoneContacters();
		if(phoneContacters != null && !phoneContacters.isEmpty()) {
			if(data == null)
				data = new ArrayList<Object>(phoneContacters.size());
			data.addAll(phoneContacters);
			
		}
		// The "new members" heading goes on top only when there is something under it and the page
		// was opened from the select page.
		if(data != null && !data.isEmpty() && isStartFromSelectPage) {
		    newMember = getString(R.string.contact_selected_new_members);
			data.add(0, newMember);
		}
		
		boolean has = false; //有老联系人标题行
		int index = -1;
		// With no default IDs and "include me" on, the current app user's ID becomes the only
		// default; getSelectedContacterCount relies on this to read index 0.
		if(selDefaultContactIDs == null && SelectedDataStore.getIntance().isDefaultIncludeMe()) {
			selDefaultContactIDs = new int[1];
			selDefaultContactIDs[0] = MyApplication.getInstance().getAppUserId();
		}
		// Adds the "old members" heading followed by the raw int IDs, boxed as Integer; index
		// keeps the heading's position for the adapter.
		if(selDefaultContactIDs != null && selDefaultContactIDs.length > 0) {//有老联系人
			data.add(getString(R.string.contact_selected_old_members));
			index = data.size()-1;
			has = true;
			for(int id : selDefaultContactIDs)
				data.add(id);
		}
		
		List<ExternalContact> outContacts = SelectedDataStore.getIntance().getOut();
		List<PhoneContacter> defaultPhoneContacters = SelectedDataStore.getIntance().getDefaultPhoneContacters();
		
		// For add-participant and forward sources, external and default phone contacts go under
		// the same old-members heading, which is added only if it is not there yet.
		if(paramFrom instanceof SelectFromAddConfPart || paramFrom instanceof SelectFromConfForward) {
			//添加成员页面,转发给好友
			if(outContacts != null) {
				if(!has) {
					data.add(getString(R.string.contact_selected_old_members));
					index = data.size() - 1;
					has = true;
				}
				for (ExternalContact externalContact : outContacts) {
					// Removing before adding moves an external contact that is already listed, for
					// example among the new members, to the end, so it shows once under the old
					// heading.
					data.remove(externalContact);
					data.add(externalContact);
				}
			}
			
			if(defaultPhoneContacters != null) {
				if(!has) {
					data.add(getString(R.string.contact_selected_old_members));
					index = data.size() - 1;
				}
				for (PhoneContacter phoneContacter : defaultPhoneContacters) {
					data.add(phoneContacter);
				}
			}
			
		}
		
		
		//增加组标签
		Map<HighLevelTag, List<Object>> tagMap = SelectedDataStore.getIntance().getSelectedTagValue();
		// hasTag becomes true as soon as any tag has a non-empty member list.
		Set<Map.Entry<HighLevelTag, List<Object>>> entrySet = tagMap.entrySet();
		boolean hasTag = false;
		for (Map.Entry<HighLevelTag, List<Object>> entry : entrySet) {
			List<Object> list = entry.getValue();
			if(list != null && !list.isEmpty()) {
				hasTag = true;
				break;
			}
		}
		// Puts the tag heading and the whole entry set above everything else, so [new, A] becomes
		// [tag heading, entrySet, new, A].
		if(hasTag) {
			data.add(0, getString(R.string.uc_high_level));
			data.add(1, entrySet);
			
			// Only the user IDs are sent to ContacterListTask; the full member list arrives later
			// in onFinish.
			List<Contacter> members = SelectedDataStore.getIntance().getTagMembers();
			if(members != null && !members.isEmpty()) {
				List<Integer> userIds = new ArrayList<Integer>(members.size());
				for (Contacter contacter : members) {
					userIds.add(contacter.userID);
				}
				ContacterListTask task = new ContacterListTask(userIds, this);
				task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
			}
			
		}
		
		
		adapter = new SelectedListAdapter(this, 0, data, paramFrom);
		// Position of the old-members heading, or -1 when there is none.
		adapter.hasPosition = index;
		adapter.setOnClickDeleteListener(new SelectedListAdapter.OnClickDeleteListener() {
			public void onClickDelete(int position) {
				// The row's delete button only opens that row's swipe menu; the delete itself
				// happens through the menu.
				listview.smoothOpenMenu(position);
			}
		});
		listview.setAdapter(adapter);
	}

	private void initData() {
		updateConfirmBtn();
	}

	@Override
	public void onFinish(ReturnMessage result) {
		// On success the store's tag members are replaced with the loaded list, and the count and
		// the rows are refreshed; on failure only a toast is shown.
		if(result.isSuccessFul()) {
			SelectedDataStore.getIntance().setTagMembers((List<Contacter>)result.body);
			updateConfirmBtn();
			adapter.refreshTagMembers();
			adapter.notifyDataSetChanged();
		}else {
			PromptUtil.showToastMessage(getString(R.string.common_query_fail), false);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		int id = v.getId();
		if(id == R.id.confirm_btn) {
			// Counts only the people being added, for example 35 selected with 3 default IDs gives
			// 32, which is above 30 and so brings up the confirm dialog.
			int addCount = getSelectedContacterCount();
			addCount -= (selDefaultContactIDs == null ? 0 : selDefaultContactIDs.length);
			if(addCount > 30) {
				PromptUtil.showCustomAlertMessage(getString(R.string.common_prompt_dialog_title), 
						String.format(getString(R.string.uc_contact_confirm_member_count_msg), addCount), 
						getString(R.string.common_confirm_btn_title), getString(R.string.common_cancel_btn_title),
						this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ArrayList<Object> realData = SelectedDataStore.getIntance().getCheckedRealData();
							// Completes only when something is chosen: real data, a tag JSON
							// parameter or phone contacters.
							if(!VerifyUtil.isNullOrEmpty(realData) 
									|| !TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam())
									|| !SelectedDataStore.getIntance().getPhoneContacters().isEmpty()) {
								paramFrom.completeFromSelectList(SelectedListActivity.this, realData);
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}, true);
				
			}else {
				ArrayList<Object> realData = SelectedDataStore.getIntance().getCheckedRealData();
				if(!VerifyUtil.isNullOrEmpty(realData) || !TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam())
						|| !SelectedDataStore.getIntance().getPhoneContacters().isEmpty()) {
					paramFrom.completeFromSelectList(this, realData);
				}
			}
		}else if(id == R.id.space) {
			onBackPressed();
		}else if(v.getId() == R.id.common_back_btn) {
			onBackPressed();
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	
	/**
	 * Takes the store's total for these defaults and subtracts 1 when the only old member is the
	 * current user, added through "include me" and not among the tag members; for example, a total
	 * of 5 becomes 4, so the user themselves is not counted.
	 */
	protected int getSelectedContacterCount() {
		int oldSelectedContacterCount = SelectedDataStore.getIntance().getOldSelectedContacterCount(selDefaultContactIDs, false);
		int totalSelectedCount = SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs);
		int selectedCount = totalSelectedCount;
		//本人
		if(SelectedDataStore.getIntance().isDefaultIncludeMe()
				&& oldSelectedContacterCount == 1
				&& selDefaultContactIDs[0] == MyApplication.getInstance().getAppUserId()
				&& (SelectedDataStore.getIntance().getTagMembers() == null || !SelectedDataStore.getIntance().getTagMembers().contains(curUser)))
			selectedCount--;
		return selectedCount;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// No enter animation, and the leaving page slides out to the bottom.
		overridePendingTransition(0, R.anim.push_bottom_out);
	}

	@Override
	public void onDismiss(ListView listView, int[] reverseSortedPositions) {
		
	}

	@Override
	public void onDismiss(int position) {
		// The swipe-dismiss path deletes through the same deleteItem as the swipe menu.
		deleteItem(position);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		NBSActionInstrumentation.onItemClickEnter(view, position, this);
		NBSActionInstrumentation.onItemClickExit();
	}
	
	private void deleteItem(int position) {
		// item is typed Object, so data.remove(item) removes by value, even for Integer IDs, and
		// not by index.
		Object item = adapter.getItem(position);
		// Pages opened from outside learn of each removal through a broadcast.
		if(!isStartFromSelectPage){
			BroadcastUtil.sendSelectedItemDelBroadcast((Serializable)item);
		}
		if(item instanceof PhoneContacter) {
			SelectedDataStore.getIntance().getPhoneContacters().remove(item);
		}else {
			SelectedDataStore.getIntance().removeCheckedUIData(item);
		}
		
		if(data != null) {
			data.remove(item);
			// If index 1 now holds another heading, nothing is left under "new members": [new, A,
			// old, 7] minus A gives [new, old, 7], and then the heading is dropped, giving [old,
			// 7].
			if(newMember != null) {//“新成员”标题后紧跟另一标题行时，删除“新成员”标题
				if(data.size() > 2 && data.get(1) instanceof String)
					data.remove(newMember);
			}
		}
		updateConfirmBtn();
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean isLeftOnlySildingFinishLayout() {
		return true;
	}

	
	/**
	 * The baseline is the default IDs plus the default phone contacts; with 2 defaults, 2 selected
	 * and no tag parameter, both buttons are disabled and the text reads "2/200".
	 */
	public void updateConfirmBtn() {
		int selectedCount = getSelectedContacterCount();
		int oldCount = selDefaultContactIDs != null ? selDefaultContactIDs.length : 0;
		List<PhoneContacter> oldContacters = SelectedDataStore.getIntance().getDefaultPhoneContacters();
		if(oldContacters != null) {
			oldCount += oldContacters.size();
		}
		if(selectedCount <= oldCount 
				&& TextUtils.isEmpty(SelectedDataStore.getIntance().getTagJsonParam()))
		{
			selectedCountTV.setEnabled(false);
			confirmTV.setEnabled(false);
		}else {
			selectedCountTV.setEnabled(true);
			confirmTV.setEnabled(true);
		}
		selectedCountTV.setText(selectedCount+getMemberLimitCountDesc());
	}
	
	private String getMemberLimitCountDesc() {
		// Integer.MAX_VALUE stands for no limit, so the "/limit" suffix is left out.
		return (memberLimitCount < Integer.MAX_VALUE) ? ("/"+memberLimitCount) : "";
	}

	/**
	 * Empty override, so calls through this method set no status bar background for this window.
	 */
	@Override
	protected void setStatusBarBg(Activity activity) {
		
	}
	
	/**
	 * This and the lifecycle overrides below only wrap the super calls with NBS instrumentation.
	 */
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
	protected void onResume() {
		NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
		super.onResume();
		NBSAppInstrumentation.activityResumeEndIns();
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
