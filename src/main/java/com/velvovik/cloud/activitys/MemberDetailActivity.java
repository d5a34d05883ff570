/*
 * Shows one enterprise member's details (avatar, name, account, enterprise phone, personal phone
 * and email, and the member's groups) and lets a manager edit the member, remove them from a
 * group, or remove them from the enterprise. onCreate reads the member and the ids from the
 * launching intent. After a 50 ms post it fills the views from that member object and the offline
 * group cache, then sends two network requests. Both requests and any group removal report back
 * through onReceivedData, which dispatches on the api id, updates caches and views, and
 * re-evaluates the menu. memberGroupList is the shared state behind the group rows, the menu
 * visibility and the removal choices. Edits and transfers run in other activities and report back
 * through onActivityResult.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.Constants;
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
import com.velvovik.cloud.views.ItemViewBuilder;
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Acts as the listener for its own network requests and its own contact-row clicks, so both kinds
 * of callback land on this instance.
 */
@NBSInstrumented
public class MemberDetailActivity extends BaseActionBarActivity implements HttpEngine.DataListener, View.OnClickListener{

    public NBSTraceUnit _nbs_trace;

    /**
     * Starts as the "member_data" intent extra and is replaced whole when a member-info response
     * with code 200 arrives; every bind method dereferences it without a null check, so the caller
     * must supply it.
     */
    private MemberData mMemberData;
    /**
     * Starts empty, so the menu and removal logic see zero groups until the cache or the network
     * fills it; each load replaces the list rather than appending to it.
     */
    private  ArrayList<GroupData>  memberGroupList = new ArrayList<>();

    private ImageView mIv_memberPic,mIv_userPhone,mIv_userSms,mIv_userEmail,mIv_entPhone,mIv_entSms;
    private TextView mTv_memberName,mTv_account,mTv_userPhone,mTv_entPhone,mTv_userEmail;
    private RelativeLayout mRl_userPhone,mRl_userEmail,mRl_entPhone;

    private LinearLayout mContent_ll;

    /**
     * Set before the confirmation dialog and read again in onReceivedData to update the local
     * store once the server confirms the removal.
     */
    private int mRemoveGroupId;

    /**
     * Kept only so onDestroy can cancel requests still in flight.
     */
    private AsyncTask mGetMemberInfoTask, mGetMemberGroupsTask;
    private AsyncTask mRemoveGroupMemberTask;
    /**
     * Both are -1 when the intent lacks the extra; mGroupId > -1 means the screen was opened from
     * a specific group, and 0 is the root group.
     */
    private int mEntId,mGroupId;
    /**
     * Kept so onDestroy can drop the delayed first bind if the activity closes before it runs.
     */
    private Handler mHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        // initData must run first because the delayed binding below reads mMemberData and mEntId.
        initData();
        setupView();
        //先将已有的数据显示界面，再从网络获取；
        Handler handler = mHandler = new Handler();
        // Cached values are bound and the requests sent 50 ms after onCreate returns, so the views
        // show cached data until the responses arrive.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bindEntMemberInfoView();
                bindUserInfoView();
                // The offline cache is keyed by member id; when it returns null the empty initial
                // list is kept, and initGroups then just clears the container.
                GroupListData groupListData = YKUtilOffline.getCacheContactMemberGroups(mMemberData.getMemberId());
                if(groupListData != null)
                {
                    memberGroupList = groupListData.getList();
                }
                initGroups(memberGroupList);
                // Results come back through onReceivedData. The group list is handled under
                // API_ID_CONTACT_MEMBER_GROUPS and member info under API_ID_MEMBER_INFO.
                getDataFromNet();
            }
        }, 50);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Reads the launch extras; the two ids fall back to -1 when absent.
     */
    private void initData(){
        Intent intent = getIntent();

        mMemberData = (MemberData) intent.getParcelableExtra("member_data");
        mEntId = intent.getIntExtra("ent_id", -1);
        mGroupId = intent.getIntExtra("group_id", -1);
    }

    /**
     * Inflates the layout and caches view references; it must run before any bind method, since
     * they all use these fields.
     */
    private void setupView(){
        setContentView(R.layout.activity_member_detail);
        setTitle(R.string.title_detail);

        mIv_memberPic = (ImageView)findViewById(R.id.member_avatar);

        mTv_memberName = (TextView)findViewById(R.id.member_name);
        mTv_account = (TextView)findViewById(R.id.member_accont);

        mRl_userPhone = (RelativeLayout)findViewById(R.id.member_detail_user_phone_rl);
        mTv_userPhone = (TextView)findViewById(R.id.member_detail_user_phone_content);
        mIv_userPhone = (ImageView)findViewById(R.id.member_detail_user_phone_iv);
        mIv_userSms = (ImageView)findViewById(R.id.member_detail_user_sms_iv);
        mRl_userEmail = (RelativeLayout)findViewById(R.id.member_detail_user_email_rl);
        mTv_userEmail = (TextView)findViewById(R.id.member_detail_user_email_content);
        mIv_userEmail = (ImageView)findViewById(R.id.member_detail_user_email_iv);

        mRl_entPhone = (RelativeLayout)findViewById(R.id.member_detail_ent_phone_rl);
        mTv_entPhone = (TextView)findViewById(R.id.member_detail_ent_phone_content_tv);
        mIv_entPhone = (ImageView)findViewById(R.id.member_detail_ent_phone_iv);
        mIv_entSms = (ImageView)findViewById(R.id.member_detail_ent_sms_iv);

        mContent_ll = (LinearLayout)findViewById(R.id.department_content_ll);
    }

    /**
     * Fills the personal email and phone rows. A null or empty value shows a placeholder in the
     * muted colour, hides the action icons and disables the row. Otherwise the row is enabled and
     * its clicks go to onClick.
     */
    private void bindUserInfoView(){
        if (TextUtils.isEmpty(mMemberData.getUserEmail())) {
            mTv_userEmail.setText(R.string.yk_member_detail_empty_text);
            mTv_userEmail.setTextColor(getResources().getColor(R.color.color_c));

            mIv_userEmail.setVisibility(View.GONE);
            mRl_userEmail.setEnabled(false);
        } else {
            mIv_userEmail.setVisibility(View.VISIBLE);
            mRl_userEmail.setEnabled(true);

            mTv_userEmail.setText(mMemberData.getUserEmail());
            mRl_userEmail.setOnClickListener(this);
        }

        // The call and SMS icons are hidden or shown together, because one bottom sheet offers
        // both actions for this number.
        if (TextUtils.isEmpty(mMemberData.getUserPhone())) {
            mTv_userPhone.setText(R.string.yk_member_detail_empty_text);
            mTv_userPhone.setTextColor(getResources().getColor(R.color.color_c));

            mIv_userPhone.setVisibility(View.GONE);
            mIv_userSms.setVisibility(View.GONE);
            mRl_userPhone.setEnabled(false);
        } else {
            mIv_userPhone.setVisibility(View.VISIBLE);
            mIv_userSms.setVisibility(View.VISIBLE);
            mRl_userPhone.setEnabled(true);

            mTv_userPhone.setText(mMemberData.getUserPhone());
            mRl_userPhone.setOnClickListener(this);
        }
    }

    /**
     * Fills the avatar, name, account and enterprise phone from mMemberData; it runs again after
     * each fresh member-info response.
     */
    private void bindEntMemberInfoView(){
        // 有网络时才让头像缓存失效，重新加载
        if (Util.isNetworkAvailableEx()) {
            // Dropping the cached image by URL makes the loader below fetch it again. When offline
            // the cache is kept, so the avatar still shows.
            Picasso.with(this).invalidate(mMemberData.getAvatarUrl());
        }
        ImageLoader.getInstance().loadImage(this, mMemberData, mIv_memberPic);
        mTv_memberName.setText(mMemberData.getName());
        // The account line shows the enterprise email, separate from the personal email bound in
        // bindUserInfoView.
        mTv_account.setText(mMemberData.getEmail());

        if (TextUtils.isEmpty(mMemberData.getPhone())) {
            mTv_entPhone.setText(R.string.yk_member_detail_empty_text);
            mTv_entPhone.setTextColor(getResources().getColor(R.color.color_c));

            mIv_entPhone.setVisibility(View.GONE);
            mIv_entSms.setVisibility(View.GONE);
            mRl_entPhone.setEnabled(false);
        } else {
            mIv_entPhone.setVisibility(View.VISIBLE);
            mIv_entSms.setVisibility(View.VISIBLE);
            mRl_entPhone.setEnabled(true);

            mTv_entPhone.setText(mMemberData.getPhone());
            mRl_entPhone.setOnClickListener(this);
        }
    }

    /**
     * Starts both requests at once. Each returns an AsyncTask kept for cancellation, and the
     * responses may arrive in either order, since onReceivedData handles each one on its own. Also
     * called after a successful edit to reload the member.
     */
    private void getDataFromNet() {
        mGetMemberGroupsTask = YKHttpEngine.getInstance().getContactMemberGroups(mEntId, mMemberData.getMemberId(), this);
        mGetMemberInfoTask = YKHttpEngine.getInstance().getMemberInfo(mEntId, mMemberData.getMemberId(), this);
    }

    /**
     * Rebuilds the group rows from scratch. A null list leaves the current rows untouched, while
     * an empty list clears them all. Each row is built from its index and its group.
     */
    private void initGroups(ArrayList<GroupData> groupList) {

        if (groupList == null) {
            return;
        }

        mContent_ll.removeAllViews();
        ItemViewBuilder builder = new ItemViewBuilder();

        if (groupList.size() > 0) {
            for (int i = 0; i < groupList.size(); i++) {
                View v = builder.create(this, 7,
                        i, groupList.get(i), null);
                mContent_ll.addView(v);
            }
        }
    }

    /**
     * Decides which menu entries the viewer may use. Both stay hidden when the screen is opened
     * from a library or a dialog, or when the member's state is not 1. Managing root group 0 shows
     * both entries. Otherwise only the options entry can appear: either the viewer manages
     * mGroupId, or, with no group id, some managed id matches one of the member's groups. Example:
     * managed ids [5, 9], no group id and member groups 3 and 9 show the options entry but hide
     * enterprise removal.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_member_detail, menu);

        MenuItem optionsItem = menu.findItem(R.id.menu_member_detail_options);
        MenuItem removefromEntItem = menu.findItem(R.id.member_detail_remove_from_enterprise_menu);

        //当从团队库中打开、
        boolean isFromLibrary = getIntent().getBooleanExtra("member_detail_view_from_library",false);
        //添加到现有对话时，不显示 optionsItem
        boolean isFromDialog = getIntent().getBooleanExtra("member_detail_view_from_dialog",false);

        boolean optionsItemVisible = false;
        boolean removeFromEntVisible = false;
        //正常成员
        if(!isFromLibrary && !isFromDialog && mMemberData.getState() == 1)
        {
            // The enterprise record for mEntId must exist in the local mount store, because its
            // property data is read right away.
            EntData entData = MountDataBaseManager.getInstance().getEntDataFromEntId(mEntId);
            ArrayList<Integer> manageGroupArr = entData.getEntPropertyData().getManageGroupArr();
            if(manageGroupArr.contains(0))
            {            //根节点能够管理，那底下的都能管理；
                optionsItemVisible = removeFromEntVisible = true;
            }else {
                if(mGroupId  > -1)
                {
                    //从某个子节点过来
                    if(manageGroupArr.contains(mGroupId))
                    {
                        optionsItemVisible = true;
                    }
                }else {
                    //从整个列表过来；

                    for(int groupId : manageGroupArr){
                        // The break leaves only the inner loop, so the outer loop keeps scanning;
                        // the flag simply stays true.
                        for(GroupData groupData : memberGroupList)
                        {
                            if(groupId == groupData.getId())
                            {
                                optionsItemVisible = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // memberGroupList may still be the empty initial list here; the group-list response calls
        // supportInvalidateOptionsMenu so that this method runs again with real data.
        optionsItem.setVisible(optionsItemVisible);
        removefromEntItem.setVisible(removeFromEntVisible);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Edit opens MemberDetailModifyActivity for a result. Enterprise removal goes straight to the
     * transfer flow without a confirmation. Group removal goes through dealRemoveGroupMemberLogic,
     * which picks the group and asks for confirmation. The superclass is called for every item,
     * handled or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item,this);
        int id = item.getItemId();
        if (id == R.id.member_detail_modify_menu) {
            Intent intent = new Intent(this, MemberDetailModifyActivity.class);
            intent.putExtra("member_data", mMemberData);
            intent.putExtra("ent_id", mEntId);
            startActivityForResult(intent,
                    Constants.REQUESTCODE_REFRESH_CONTACT_MEMBER_INFO);
        } else if (id == R.id.member_detail_remove_from_enterprise_menu) {
            removeEntMember();
        } else if (id == R.id.member_detail_remove_from_group_menu) {
            dealRemoveGroupMemberLogic();
        }
        boolean onOptionsItemSelected = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return onOptionsItemSelected;
    }

    /**
     * mRemoveGroupId must be set before this runs, and the member id is sent as a string. The
     * loading dialog is tied to the task, and onReceivedData dismisses it when any response
     * arrives.
     */
    private void removeGroupMember(){
        mRemoveGroupMemberTask = YKHttpEngine.getInstance().removeGroupMember(mEntId, mRemoveGroupId, "" + mMemberData.getMemberId(), this);
        UtilDialog.showDialogLoading(this, getString(R.string.tip_is_loading),
                mRemoveGroupMemberTask);
    }

    /**
     * Removal runs only from the positive button; the cancel button just closes the dialog.
     */
    private void showRemoveGroupMemberTip(String memberName, String groupName){
        DialogHelper.build(this)
                .setMessage(getString(R.string.yk_dialog_member_detail_remove_from_group_tip_one,memberName, groupName))
                .setCancelBtnStr(getString(R.string.yk_dialog_member_detail_remove_from_group_cancel))
                .setOnNegativeListener(null)
                .setOkBtnStr(getString(R.string.yk_dialog_member_detail_remove_from_group_ok))
                .setOnPositiveListener(new DialogHelper.DialogBtnListener() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        removeGroupMember();
                    }
                })
                .create().show();
    }

    /**
     * Used when the member is in only one group. Its positive button calls removeEntMember, not a
     * group removal, so confirming leads to the transfer screen.
     */
    private void showRemoveEntMemberTip(String memberName,String groupName){

        DialogHelper.build(this)
                .setMessage(getString(R.string.yk_dialog_member_detail_remove_from_ent_tip , memberName, groupName))
                .setCancelBtnStr(getString(R.string.yk_dialog_member_detail_remove_from_group_cancel))
                .setOnNegativeListener(null)
                .setOkBtnStr(getString(R.string.yk_dialog_member_detail_remove_from_group_ok))
                .setOnPositiveListener(new DialogHelper.DialogBtnListener() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        removeEntMember();
                    }
                })
                .create().show();
    }


    /**
     * Picks the group to remove the member from. Opened from a group with more than one
     * membership, that group is confirmed directly; its name is the enterprise name for root 0,
     * otherwise it comes from the member store. Opened without a group and with more than one
     * membership, a chooser lists the member's groups that the viewer manages, or all of them with
     * root rights. With exactly one group either way, the enterprise-removal prompt appears; with
     * none, nothing happens.
     */
    private void dealRemoveGroupMemberLogic(){

        if(mGroupId > -1)
        {//是从成员列表过来，直接使用 mGroupId
            if(memberGroupList.size() > 1)
            {//此成员在多个组
                mRemoveGroupId = mGroupId;
                //根节点名称就是公司名称
                String groupName;
                if(mGroupId == 0)
                {
                    EntData entData = MountDataBaseManager.getInstance().getEntDataFromEntId(mEntId);
                    groupName = entData.getEntName();
                }else {
                    // The group must exist in the local member store for this enterprise, since
                    // its name is read directly.
                    GroupData groupData = MemberDataManager.getInstance().getGroupFromGroupId(mGroupId,mEntId);
                    groupName = groupData.getName();
                }
                showRemoveGroupMemberTip(mMemberData.getName(), groupName);
            }else if(!memberGroupList.isEmpty()){
                showRemoveEntMemberTip(mMemberData.getName(),memberGroupList.get(0).getName());
            }
        }else {
            //从自己所在组过来
            if(memberGroupList.size() > 1){

                EntData entData = MountDataBaseManager.getInstance().getEntDataFromEntId(mEntId);
                ArrayList<Integer> manageGroupArr = entData.getEntPropertyData().getManageGroupArr();

                // Keyed by group name, so two groups with the same name collapse into one entry
                // holding the id put last.
                final HashMap<String,Integer> groupsMap = new HashMap<>();
                if(manageGroupArr.contains(0))
                {//有根节点权限，显示此用户的所有部门；
                    for(GroupData groupData : memberGroupList)
                    {
                        groupsMap.put(groupData.getName(),groupData.getId());
                    }
                }else {
                    for(int groupId : manageGroupArr){
                        for(GroupData groupData : memberGroupList)
                        {
                            if(groupId == groupData.getId())
                            {
                                groupsMap.put(groupData.getName(),groupData.getId());
                                break;
                            }
                        }
                    }
                }

                // Names are copied in HashMap iteration order, which is unspecified, so the
                // chooser's order can vary. The array and the map are final because the click
                // listener below reads both.
                final String[] items = new String[groupsMap.size()];
                int i = 0;
                Set<String> mapSet = groupsMap.keySet();
                Iterator<String> iterator = mapSet.iterator();
                while (iterator.hasNext()){
                    String key = iterator.next();
                    items[i] = key;
                    i++;
                }
                // When the viewer manages none of the member's groups, the map is empty and the
                // chooser opens with no items.
                DialogHelper.build(this).setItems(items)
                    .setListItemClickListener(new DialogHelper.ItemClickListener() {
                        @Override
                        public void onItemClick(int which) {
                            // The chosen name maps back to its id, which is stored before the
                            // confirmation so the removal request and the response handler both
                            // use it.
                            mRemoveGroupId = groupsMap.get(items[which]);
                            showRemoveGroupMemberTip(mMemberData.getName(), items[which]);
                        }
                    }).create().show();

            }else if(!memberGroupList.isEmpty()){
                showRemoveEntMemberTip(mMemberData.getName(),memberGroupList.get(0).getName());
            }
        }
    }

    /**
     * When the shown member is the logged-in member, only a warning toast appears. Otherwise
     * TransferMemberActivity carries out the removal and reports back through onActivityResult.
     */
    private void removeEntMember() {

        if (mMemberData.getMemberId() == YKHttpEngine.getInstance().getMemberId()) {
            UtilDialog.showNormalToast(R.string.yk_member_detail_remove_warn);
        } else {
            Intent intent = new Intent(this, TransferMemberActivity.class);
            intent.putExtra("member_data", mMemberData);
            startActivityForResult(intent,
                    Constants.REQUESTCODE_CONTACT_ENT_MEMBER_CHANGE);
        }

    }

    /**
     * Each enabled contact row opens a bottom sheet titled with the row's value, and the chosen
     * menu id selects call, SMS or email. The two phone rows share one sheet menu but use
     * different numbers: the personal phone and the enterprise phone.
     */
    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view,this);
        int id = view.getId();
        if (id == R.id.member_detail_user_phone_rl) {
            new BottomSheet.Builder(this).title(mMemberData.getUserPhone()).sheet(R.menu.menu_sheet_phone).listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == R.id.action_phone) {
                                Util.sendCall(MemberDetailActivity.this, mMemberData.getUserPhone());
                            } else if (which == R.id.action_sms) {
                                Util.sendSmsWithNumber(MemberDetailActivity.this, mMemberData.getUserPhone());
                            }
                        }
                    }
            ).show();


        } else if (id == R.id.member_detail_user_email_rl) {
            new BottomSheet.Builder(this).title(mMemberData.getUserEmail()).sheet(R.menu.menu_sheet_email).listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == R.id.action_email) {
                        // The subject and body are passed as empty strings, so only the recipient
                        // is filled in.
                        Util.sendEmail(MemberDetailActivity.this, mMemberData.getUserEmail(), "", "");
                    }
                }
            }).show();

        } else if (id == R.id.member_detail_ent_phone_rl) {
            new BottomSheet.Builder(this).title(mMemberData.getPhone()).sheet(R.menu.menu_sheet_phone).listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == R.id.action_phone) {
                        Util.sendCall(MemberDetailActivity.this, mMemberData.getPhone());
                    } else if (which == R.id.action_sms) {
                        Util.sendSmsWithNumber(MemberDetailActivity.this, mMemberData.getPhone());
                    }
                }
            }).show();
        }

        NBSActionInstrumentation.onClickEventExit();
    }


    //修改
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case Constants.REQUESTCODE_REFRESH_CONTACT_MEMBER_INFO:
                if (resultCode == RESULT_OK) {
                    //成功以后没有更改mMemberData里面的信息，需要重新获取；
                    getDataFromNet();
                    // RESULT_OK is passed on so the screen that opened this one also learns of the
                    // edit; this activity stays open.
                    setResult(RESULT_OK);
                }
                break;
            // After a successful transfer the member has left the enterprise, so this screen
            // reports OK and closes; any other result code leaves it open.
            case Constants.REQUESTCODE_CONTACT_ENT_MEMBER_CHANGE:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every response first dismisses any loading dialog, whatever its outcome. Code 200 means
     * success; other codes show the server's message, and a null object shows a connection-failure
     * toast.
     */
    @Override
    public void onReceivedData(int apiId, Object object, int errCode) {
        UtilDialog.dismissLoadingDialog(this);

        // ERROR_NETWORK_UNAVAILABLE is checked before apiId, so a network failure of any request
        // only shows the toast.
        if (errCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
        } else if (apiId == YKHttpEngine.API_ID_CONTACT_MEMBER_GROUPS) {
            if (object != null) {
                GroupListData net = (GroupListData) object;
                if (net.getCode() == 200) {
                    // Saved under the member id, so the next time this screen opens it shows these
                    // groups at once. The rows are then rebuilt and the menu rules rerun with the
                    // new list.
                    YKUtilOffline.setCacheContactMemberGroups(net, mMemberData.getMemberId());
                    memberGroupList = net.getList();
                    initGroups(memberGroupList);
                    supportInvalidateOptionsMenu();
                } else {
                    UtilDialog.showNormalToast(net.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        } else if (apiId == YKHttpEngine.API_ID_MEMBER_INFO) {
            if (object != null) {
                MemberData net = (MemberData) object;
                if (net.getCode() == 200) {
                    mMemberData = net;
                    // Stored in the member store for this enterprise, and then both bind methods
                    // rerun to show the fresh values.
                    MemberDataManager.getInstance().saveMemberData(mEntId,net);
                    bindEntMemberInfoView();
                    bindUserInfoView();

                    String dialogId = getIntent().getStringExtra("dialogId");
                    if (!TextUtils.isEmpty(dialogId)) {
                    }

                } else {
                    UtilDialog.showNormalToast(net.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        } else if (apiId == YKHttpEngine.API_ID_REMOVE_GROUP_MEMBER) {
            if (object != null) {
                BaseData net = (BaseData)object;
                if (net.getCode() == 200) {
                    // Mirrors the server's removal in the local store using the group id chosen
                    // earlier, then returns OK to the caller and closes the screen.
                    MemberDataManager.getInstance().delGroupMember(mEntId,mRemoveGroupId,mMemberData.getMemberId());
                    setResult(RESULT_OK);
                    UtilDialog.showNormalToast(R.string.contact_del_successful_toast);
                    finish();
                } else {
                    UtilDialog.showNormalToast(net.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        }

    }

    /**
     * Drops the pending delayed bind so it cannot touch views after destruction, and cancels any
     * requests still running; cancel(true) may also interrupt a worker thread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);

        if (mGetMemberGroupsTask != null) {
            mGetMemberGroupsTask.cancel(true);
        }
        if (mGetMemberInfoTask != null) {
            mGetMemberInfoTask.cancel(true);
        }
        if (mRemoveGroupMemberTask != null) {
            mRemoveGroupMemberTask.cancel(true);
        }
    }

    /**
     * This override and the lifecycle overrides below it only wrap the superclass calls with
     * performance-tracing hooks, which are placed before or after super as each one requires.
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
