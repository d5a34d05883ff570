/*
 * Shows one member's avatar, name, email, cached department list, phone and two permission
 * switches, and saves edits through a single update call. bindView first paints cached data, then
 * fetches the member info in the background. Only a successful fetch binds the switches, snapshots
 * the permission list and sets mMemberInfoLoaded. Each edit (phone text, switch toggle, or group
 * ids arriving in onNewIntent) calls supportInvalidateOptionsMenu, so onCreateOptionsMenu can
 * compare the current state with its snapshots to enable save. Save posts with this activity as
 * the DataListener, and onReceivedData caches the groups and finishes with RESULT_OK on code 200.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EntData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.GroupListData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.net.ImageLoader;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilOffline;
import com.velvovik.cloud.views.SwitchButton;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Arrays;

@NBSInstrumented
@SuppressWarnings("unchecked")
public class MemberDetailModifyActivity extends BaseActionBarActivity implements View.OnClickListener, HttpEngine.DataListener
{

	/**
	 * Keys stored in the permission lists; onCreateOptionsMenu sorts and joins them to compare
	 * current against initial state.
	 */
	public static final String ENABLE_PUBLISH_NOTICE = "enable_publish_notice";
	public static final String ENABLE_CREATE_ORG = "enable_create_org";

	public NBSTraceUnit _nbs_trace;

	private ImageView mIv_imagePic, mIv_departmentArrow;
	private TextView mTv_userName, mTv_account, mTv_department;
	private RelativeLayout mGroupBtn_rl;
	private EditText mEt_phone;
	private ArrayList<GroupData> groupDatas;
	/**
	 * Comma-joined group ids set only by onNewIntent; it stays empty while departments are
	 * unchanged, and any non-empty value enables save by itself.
	 */
	private String upGroupIds = "";
	/**
	 * Falls back to -1 when the starting intent carries no enterprise id.
	 */
	private int mEntId;

	private AsyncTask mChangeMemberTask;
	private AsyncTask mGetMemberInfo;
	private MemberData mMemberData;

	private SwitchButton mPublishSwitchButton;
	private SwitchButton mCreateSwitchButton;
	private boolean mMemberInfoLoaded;
	/**
	 * Current permission keys, edited by the switch listeners; mPrePermissionSetting is the
	 * snapshot that initData takes of it after a successful fetch.
	 */
	private ArrayList<String> mPermissionSetting;
	private ArrayList<String> mPrePermissionSetting;
	/**
	 * Both phone fields start from the member's phone in bindView, and save is enabled on the
	 * phone only while they differ.
	 */
	private String mCurrentPhone;
	private String mPreviousPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		NBSTraceEngine.startTracing(getClass().getName());
		enableProgress();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_detail_modify);
		setTitle(R.string.menu_member_detail_modify);

		// mMemberData must be present, because initView and bindView dereference it straight away.
		mMemberData = getIntent().getParcelableExtra("member_data");
		mEntId = getIntent().getIntExtra("ent_id", -1);

		mPermissionSetting = new ArrayList<String>();
		mPrePermissionSetting = new ArrayList<String>();

		// initView must run first, since bindView and the fetch callback write into the views it
		// looks up.
		initView();
		bindView();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	private void initView()
	{
		mIv_imagePic = (ImageView) findViewById(R.id.member_avatar);
		mTv_userName = (TextView) findViewById(R.id.member_name);
		mTv_account = (TextView) findViewById(R.id.member_accont);
		mTv_department = (TextView) findViewById(R.id.tv_member_detail_department_content);
		mGroupBtn_rl = (RelativeLayout) findViewById(R.id.rl_member_detail_department);
		mEt_phone = (EditText) findViewById(R.id.member_detail_modify_ent_phone_et);
		mIv_departmentArrow = (ImageView) findViewById(R.id.member_detail_department_arrow_iv);

		mCreateSwitchButton = (SwitchButton) findViewById(R.id.btn_member_info_create);
		mPublishSwitchButton = (SwitchButton) findViewById(R.id.btn_member_info_post);

		mEt_phone.setText(mMemberData.getPhone());

		mEt_phone.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// The empty test trims but the length test does not, so eleven characters
				// including spaces count as correct. With exactly 11 characters neither branch
				// calls setError.
				boolean isEmpty = TextUtils.isEmpty(s.toString().trim());
				boolean isCorrectPhoneLength = s.length() == 11 ? true : false;

				if (isEmpty)
				{
					mEt_phone.setError(null);
				}
				else if (!isCorrectPhoneLength)
				{
					mEt_phone.setError(getString(R.string.yk_member_detail_modify_phone_tip));
				}

				// Keeps the raw text that save sends. Invalidating the menu re-runs
				// onCreateOptionsMenu to recompute whether save is enabled.
				mCurrentPhone = s.toString();
				supportInvalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

	}

	private void bindView()
	{
		mCurrentPhone = mMemberData.getPhone();
		mPreviousPhone = mMemberData.getPhone();
		mTv_userName.setText(mMemberData.getName());
		mTv_account.setText(mMemberData.getEmail());

		ImageLoader.getInstance().loadImage(this, mMemberData, mIv_imagePic);
		// With no cached groups, groupDatas stays null and initGroup shows the no-information
		// text.
		GroupListData groupListData = YKUtilOffline.getCacheContactMemberGroups(mMemberData.getMemberId());
		groupDatas = groupListData == null ? null : groupListData.getList();
		initGroup();

		// The department row can be tapped only when canManageGroup is true; otherwise its arrow
		// is hidden and the row is disabled.
		if (canManageGroup())
		{
			mIv_departmentArrow.setVisibility(View.VISIBLE);
			mGroupBtn_rl.setEnabled(true);
		}
		else
		{
			mIv_departmentArrow.setVisibility(View.GONE);
			mGroupBtn_rl.setEnabled(false);
		}
        setProgressVisible(true);
		mGetMemberInfo = new AsyncTask<Void, Void, Object>()
		{

			@Override
			protected Object doInBackground(Void... params)
			{
				// Runs off the main thread. A null result is treated as a connection failure, and
				// any other result is cast to MemberData.
				return YKHttpEngine.getInstance().getMemberInfo(mEntId, mMemberData.getMemberId());
			}

			@Override
			protected void onPostExecute(Object o)
			{
				super.onPostExecute(o);
				setProgressVisible(false);
				if (o != null)
				{
					MemberData data = (MemberData) o;
					if (data.getCode() == 200)
					{
						// Switches and permission lists are set up only after a successful fetch.
						// On failure they stay unbound, the snapshot stays empty and save stays
						// disabled, because save always sends both switch states.
						mMemberInfoLoaded = true;
						// Replaces the intent's copy, so initData reads the fetched flags and save
						// sends the fetched member id.
						mMemberData = data;
						initData();
						supportInvalidateOptionsMenu();
						MemberDataManager.getInstance().saveMemberData(mEntId, data);
					}
					else
					{
						UtilDialog.showNormalToast(data.getErrorMsg());
					}
				}
				else
				{
					UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
				}
			}
		}.execute();
	}

	private void initData()
	{
		// The checked state is set before the listener is attached, so this initial state adds
		// nothing through the listener; the matching keys are added explicitly below.
		mCreateSwitchButton.setChecked(mMemberData.isEnableCreateOrg());
		mCreateSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					mPermissionSetting.add(ENABLE_CREATE_ORG);
				}
				else
				{
					remove(ENABLE_CREATE_ORG);
				}
				supportInvalidateOptionsMenu();
			}
		});
		mPublishSwitchButton.setChecked(mMemberData.isEnablePublishNotice());
		mPublishSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					mPermissionSetting.add(ENABLE_PUBLISH_NOTICE);
				}
				else
				{
					remove(ENABLE_PUBLISH_NOTICE);
				}
				supportInvalidateOptionsMenu();
			}
		});

		if (mMemberData.isEnableCreateOrg())
		{
			mPermissionSetting.add(ENABLE_CREATE_ORG);
		}

		if (mMemberData.isEnablePublishNotice())
		{
			mPermissionSetting.add(ENABLE_PUBLISH_NOTICE);
		}

		// The snapshot is taken after both initial keys are added. Later toggles change only
		// mPermissionSetting: with create on, both lists start as [enable_create_org], and
		// toggling it off then on again leaves them equal.
		mPrePermissionSetting = (ArrayList<String>) mPermissionSetting.clone();
	}

	/**
	 * Removes only the first matching entry and then stops.
	 */
	private void remove(String key)
	{
		for (int i = 0; i < mPermissionSetting.size(); i++)
		{
			if (mPermissionSetting.get(i).equals(key))
			{
				mPermissionSetting.remove(i);
				break;
			}
		}
	}

	/**
	 * Joins group names with a full-width comma, so names A, B, C display as "A，B，C". The click
	 * listener is attached every time, but clicks only register while canManageGroup has enabled
	 * the row.
	 */
	private void initGroup()
	{
		if (groupDatas != null && groupDatas.size() > 0)
		{
			String str = "";
			for (int i = 0; i < groupDatas.size(); i++)
			{
				if (i == (groupDatas.size() - 1))
				{
					str += groupDatas.get(i).getName();
				}
				else
				{
					str += groupDatas.get(i).getName() + "，";
				}
			}
			mTv_department.setText(str);
		}
		else
		{
			mTv_department.setText(R.string.tip_no_information);
		}
		mGroupBtn_rl.setOnClickListener(this);
	}

	private boolean canManageGroup()
	{
		// Returns true only when the enterprise's manage-group array contains the value 0.
		EntData mEntData = MountDataBaseManager.getInstance().getEntDataFromEntId(mEntId);
		ArrayList<Integer> manageGroupArr = mEntData.getEntPropertyData().getManageGroupArr();
		return manageGroupArr.contains(0);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{

		super.onNewIntent(intent);
		int[] groupIds = intent.getIntArrayExtra("groupids");
		groupDatas = intent.getParcelableArrayListExtra("group_datas");
		initGroup();
		String tempGroupIds = "";
		// Joins the ids with plain commas, so {3, 7} becomes "3,7". An empty array leaves
		// upGroupIds empty, so the group change alone does not enable save.
		for (int i = 0; i < groupIds.length; i++)
		{
			if (i == (groupIds.length - 1))
			{
				tempGroupIds += groupIds[i];
			}
			else
			{
				tempGroupIds += groupIds[i] + ",";
			}
		}
		upGroupIds = tempGroupIds;
		this.supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.yk_menu_member_detail_modify, menu);
		MenuItem menuItem = menu.findItem(R.id.menu_save);

		// Both lists are sorted before joining, so toggle order does not matter. For example,
		// [enable_publish_notice, enable_create_org] and [enable_create_org,
		// enable_publish_notice] both become "enable_create_org,enable_publish_notice".
		String[] prePermissionSetting = new String[mPrePermissionSetting.size()];
		prePermissionSetting = mPrePermissionSetting.toArray(prePermissionSetting);
		Arrays.sort(prePermissionSetting);

		String[] permissionSetting = new String[mPermissionSetting.size()];
		permissionSetting = mPermissionSetting.toArray(permissionSetting);
		Arrays.sort(permissionSetting);

		String preStrPermissionSetting = Util.strArrayToString(prePermissionSetting, ",");
		String permissionSettingStr = Util.strArrayToString(permissionSetting, ",");

		// Save is enabled only after a successful fetch, and then only if the groups, the
		// permissions or the phone changed.
		menuItem.setEnabled(mMemberInfoLoaded && (!upGroupIds.isEmpty() || !preStrPermissionSetting.equals(permissionSettingStr) || !mPreviousPhone.equals(mCurrentPhone)));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
		int id = item.getItemId();

		if (id == R.id.menu_save)
		{
			// A non-empty phone of any length other than 11 shows a dialog and sends nothing. An
			// empty phone passes and is sent as empty.
			if (mCurrentPhone.length() != 11 && !TextUtils.isEmpty(mCurrentPhone))
			{
				DialogHelper.build(this).setMessage(R.string.yk_member_detail_modify_phone_tip).setOnPositiveListener(null).create().show();
			}
			else
			{
				// Both switch states are always sent as 1 or 0, whether or not they changed.
				// upGroupIds is empty when the departments were not changed.
				int isEnablePublishNotice = mPublishSwitchButton.isChecked() ? 1 : 0;
				int isEnableCreateOrg = mCreateSwitchButton.isChecked() ? 1 : 0;
				mChangeMemberTask = YKHttpEngine.getInstance().updateContactMember(mEntId, "" + mMemberData.getMemberId(), upGroupIds, isEnablePublishNotice, isEnableCreateOrg, mCurrentPhone, this);
				// The loading dialog is bound to the update task and is dismissed in
				// onReceivedData.
				UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mChangeMemberTask);
			}
		}

		boolean result = super.onOptionsItemSelected(item);
		NBSActionInstrumentation.onOptionsItemSelectedExit();
		return result;
	}

	@Override
	public void onClick(View v)
	{
		NBSActionInstrumentation.onClickEventEnter(v, this);
		int id = v.getId();

		if (id == R.id.rl_member_detail_department)
		{
			// Passes the enterprise id and the current groupDatas to the department picker.
			Intent intent = new Intent(this, DepartmentSelectActivity.class);
			intent.putExtra("ent_id", mEntId);
			intent.putExtra("check_mode", 5);
			intent.putExtra("group_datas", groupDatas);
			startActivity(intent);
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// AsyncTask.cancel keeps the member fetch's onPostExecute from running after the activity
		// is destroyed.
		if (mChangeMemberTask != null)
		{
			mChangeMemberTask.cancel(true);
		}

		if (mGetMemberInfo != null)
		{
			mGetMemberInfo.cancel(true);
		}
	}

	@Override
	public void onReceivedData(int apiId, Object apiResult, int errorNo)
	{
		// The loading dialog is dismissed before any result handling, including for other apiIds.
		UtilDialog.dismissLoadingDialog(this);
		// A network failure shows its own message whatever the apiId.
		if (errorNo == HttpEngine.ERROR_NETWORK_UNAVAILABLE)
		{
			UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
		}
		else if (apiId == YKHttpEngine.API_ID_UPDATE_CONTACT_MEMBER)
		{
			if (apiResult != null)
			{
				BaseData mBaseData = (BaseData) apiResult;
				if (mBaseData.getCode() == 200)
				{
					// Caches groupDatas, which onNewIntent may have replaced, so the next bindView
					// shows the saved departments.
					YKUtilOffline.setCacheContactMemberGroups(GroupListData.createFromGroupList(groupDatas), mMemberData.getMemberId());
					setResult(RESULT_OK);
					finish();
				}
				else
				{
					UtilDialog.showNormalToast(mBaseData.getErrorMsg());
				}
			}
			else
			{
				UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
			}
		}
	}

	/**
	 * This override and the lifecycle overrides below only report to the tracing agent around
	 * their super calls.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart()
	{
		NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
		super.onRestart();
		NBSAppInstrumentation.activityRestartEndIns();
	}

	@Override
	protected void onResume()
	{
		NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
		super.onResume();
		NBSAppInstrumentation.activityResumeEndIns();
	}

	@Override
	protected void onStart()
	{
		NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
		super.onStart();
		NBSAppInstrumentation.activityStartEndIns();
	}

	@Override
	protected void onStop()
	{
		NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
		super.onStop();
	}
}
