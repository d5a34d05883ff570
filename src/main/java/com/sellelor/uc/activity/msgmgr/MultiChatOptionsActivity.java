/*
 * Shows and edits the settings of one group chat, picked by the "extra_group_id" intent extra. The
 * settings are name, members, avatar, do-not-disturb, pin-to-top, display scope, invite
 * restriction and watermark, and the page can also quit, end or transfer the group. onCreate binds
 * the views with every switch disabled, then DataLoadTask reads the group locally and from the
 * server and hands each result to the UI thread, which fills the shared discussion, memberList and
 * serverMemberList fields. Switch listeners are attached and switches enabled only in that task's
 * onPostExecute, so the setChecked calls made while loading send no requests. A broadcast
 * receiver, registered before the load and removed in onDestroy, applies pushed group changes, and
 * a picked or captured image goes through cropping and file upload before AvatarUpdateTask stores
 * the new avatar on the group.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.task.GroupDisplayScopeTask;
import com.sellelor.uc.activity.chat.task.SessionTopTask;
import com.sellelor.uc.activity.chat.task.SessionUnTopTask;
import com.sellelor.uc.activity.contact.MemberListActivity;
import com.sellelor.uc.activity.search.SearchFromSpecifiedMsg;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromTransferGroup;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.util.ViewUtil;
import com.sellelor.uc.base.widget.MsgPopupMenu;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.contact.MemberInfo;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.thrift.GroupAvatarUpdateContent;
import com.sellelor.uc.thrift.GroupMemberAddContent;
import com.sellelor.uc.thrift.GroupMemberDelContent;
import com.sellelor.uc.thrift.GroupMemberKickContent;
import com.sellelor.uc.thrift.GroupMessageId;
import com.sellelor.uc.thrift.GroupNameUpdateContent;
import com.sellelor.uc.thrift.GroupPropertiesContent;
import com.sellelor.uc.thrift.GroupTagInfoUpdateContent;
import com.sellelor.uc.thrift.GroupWatermarkNotifyContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class MultiChatOptionsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public static final String TAG = "MultiChatOptionsActivity";

    public NBSTraceUnit _nbs_trace;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; they must stay
     * different from the literal codes 2, 7 and 8 that the same method uses for the photo steps.
     */
    public final int REQUESTCODE_UPDATE_GROUPNAME = 241;
    public final int REQUESTCODE_TRANSFER_GROUP = 242;
    public final int REQUESTCODE_TRANSFER_GROUP_AND_QUIT = 243;
    /**
     * Read from the intent with 0 as default; searching chat history only runs when it is
     * positive, and it keys every task and DAO call on this page.
     */
    private int discussionID; // 项目组ID
    /**
     * Null until DataLoadTask publishes a Discussion; most methods here log and return, or skip
     * work, while it is null, and later updates mutate this one object in place.
     */
    private Discussion discussion;
    /**
     * Local member list; refreshMemberList replaces it with a fresh DAO read, and the member
     * counts on screen come from its size.
     */
    private List<MemberInfo> memberList;
    //本地图像area
    private ImageView avatarIV;
    private ImageView backBtn;
    private TextView titleTV;
    /**
     * Row holding the watermark switch, visible only when the current user is the group owner.
     */
    private RelativeLayout waterBgRl;
    private ImageView firstMemberIM; // 组中第一个头像区域
    private ImageView secondMemberIM; // 组中第二个头像区域
    private RelativeLayout quitBtn;
    private TextView groupAddTv;

    private TextView multiChatNameTV;
    private TextView grpNameTV;
    private RelativeLayout chatHistoryRL;
    private RelativeLayout transferGroupRL;
    private RelativeLayout memberRL;
    private RelativeLayout inviteStatusRl;
    private RelativeLayout nameRL;
    private TextView memberCountTV;

    /**
     * Label of the quit row; its text and colour switch between quit, end, already-quit and
     * already-ended depending on ownership, group state and membership.
     */
    private TextView quitTV;
    private Switch notdisturbSwitch;
    private Switch chatSettopSwitch;
    private Switch inviteStatusSwitch;
    private Switch watermarkSwitch;
    private Switch displayScopeSwitch;
    /**
     * Compared with discussion.ownerId to decide which controls and which quit or end actions the
     * user gets.
     */
    private int curUserId;

    /**
     * Set in onCreate; asynchronous callbacks check it for null before touching views.
     */
    private Context mContext;
    /**
     * Set to null when a menu item is clicked, so the next click on the quit row builds a new
     * menu.
     */
    private MsgPopupMenu quitMenu;
    private BroadcastReceiver mReceiver;

    /**
     * One progress dialog shared by the file upload and AvatarUpdateTask; whichever step ends
     * dismisses it, and the upload path also clears the field.
     */
    private Dialog pDialog;

    /**
     * Task type meaning "turn on"; GroupSetNotDisturbTask sends 1 for this value and 0 for any
     * other, so for example a type of 0 writes 0 locally and to the server.
     */
    private static final int TURN_ON_TASK = 3;

    /**
     * Initial pin state from the "extra_session_top" extra, applied to the switch before any
     * listener exists.
     */
    private boolean isTopSession;
    private ImageView avatarArea;
    /**
     * Created on the first tap of the avatar area and shown again on later taps; the choose, take
     * and cancel buttons inside it call back into onClick.
     */
    private Dialog chooseAvtarDialog;
    /**
     * A new temp path is made on each avatar tap; the capture result and the retake after a crop
     * both read this same path.
     */
    private String shootImagePath;
    /**
     * Kept in a field so a failed request can detach it, revert the switch and attach it again.
     */
    private CompoundButton.OnCheckedChangeListener listener;
    /**
     * Member list from the server; the member row ignores clicks until this is set, and a tag
     * update replaces it.
     */
    private List<MemberInfo> serverMemberList;

    /**
     * Field copies of the invite and watermark listeners, needed so the load task and the
     * broadcast receiver can reattach them after silent setChecked calls.
     */
    private CompoundButton.OnCheckedChangeListener inviteStatusListener;
    private CompoundButton.OnCheckedChangeListener watermarkListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Instrumentation tracing starts before super.onCreate and ends with activityCreateEndIns
        // at the end of the method.
        NBSTraceEngine.startTracing(getClass().getName());
        LogUtil.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because every findViewById there reads from it.
        setContentView(R.layout.msg_multichat_options);

        this.mContext = this;
        // 获得控件实例
        initView();
        // Read before initData, because the load task compares member and owner ids with this
        // value.
        this.curUserId = MyApplication.getInstance().getAppUserId();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initData() {
        Intent intent = getIntent();
        // A missing extra gives 0, which later calls pass on unchanged.
        this.discussionID = intent.getIntExtra("extra_group_id", 0);
        isTopSession = intent.getBooleanExtra("extra_session_top", false);
        // Runs while the switch has no listener, so showing the initial state sends no pin or
        // unpin request.
        chatSettopSwitch.setChecked(isTopSession);
        // Comes after discussionID is read, because the group update URI is built from it, and
        // before the load starts, so no pushed change is missed while loading.
        registReceiver(); // 注册广播
        // Loads on the shared thread pool; results reach the UI through onProgressUpdate, and
        // listeners are attached only in onPostExecute.
        new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    private void initView() {
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        quitBtn = (RelativeLayout) findViewById(R.id.quit_multichat_rl);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        titleTV.setText(R.string.multi_chat_setting);
        grpNameTV = (TextView) findViewById(R.id.multichat_name_tv);
        avatarIV = (ImageView) findViewById(R.id.group_avatar_iv);

        firstMemberIM = (ImageView) findViewById(R.id.first_avatar__iv);
        secondMemberIM = (ImageView) findViewById(R.id.second_avatar__iv);

        this.avatarArea = (ImageView) findViewById(R.id.group_avatar_operate_area);
        // The avatar area, history search and transfer rows all route through onClick, which
        // dispatches on the view id.
        avatarArea.setOnClickListener(this);
        chatHistoryRL = (RelativeLayout) findViewById(R.id.search_chat_rl);
        chatHistoryRL.setOnClickListener(this);
        transferGroupRL = (RelativeLayout) findViewById(R.id.transfer_group_rl);
        transferGroupRL.setOnClickListener(this);
        multiChatNameTV = (TextView) findViewById(R.id.multi_chat_name_tv);

        nameRL = (RelativeLayout) findViewById(R.id.multichat_name_rl);
        memberRL = (RelativeLayout) findViewById(R.id.multichat_memeber_rl);
        inviteStatusRl = (RelativeLayout) findViewById(R.id.multichat_set_invite_rl);
        waterBgRl = (RelativeLayout) findViewById(R.id.water_bg_rl);
        quitTV = (TextView) findViewById(R.id.quit_tv);
        notdisturbSwitch = (Switch) findViewById(R.id.notdisturb_switch);
        chatSettopSwitch = (Switch) findViewById(R.id.multichat_set_top_switch);
        displayScopeSwitch = (Switch) findViewById(R.id.multichat_display_scope_switch);
        inviteStatusSwitch = (Switch) findViewById(R.id.multichat_invite_switch);
        watermarkSwitch = (Switch) findViewById(R.id.water_bg_switch);

        memberCountTV = (TextView) findViewById(R.id.multichat_member_count_tv);
        // 设置当前值为不可操作状态
        notdisturbSwitch.setClickable(false);
        notdisturbSwitch.setEnabled(false);

        chatSettopSwitch.setClickable(false);
        chatSettopSwitch.setEnabled(false);

        displayScopeSwitch.setClickable(false);
        displayScopeSwitch.setEnabled(false);

        inviteStatusSwitch.setClickable(false);
        inviteStatusSwitch.setEnabled(false);

        watermarkSwitch.setClickable(false);
        watermarkSwitch.setEnabled(false);

        // The back button is made visible explicitly; its click goes to onBackPressed, which
        // returns the edited state to the caller.
        backBtn.setVisibility(View.VISIBLE);

        // 绑定事件
        memberRL.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        quitBtn.setOnClickListener(this);
        nameRL.setOnClickListener(this);
    }

    /**
     * Called once from DataLoadTask.onPostExecute; it attaches a touch guard and a checked-change
     * listener that persists the do-not-disturb choice.
     */
    public void setClickListener4NotDisturb() {
        LogUtil.i(TAG, "start register listener for notdisturbBtn.");

        // On ACTION_DOWN, if the group has ended or the user has left, checkMultiChatQuit shows an
        // alert and returning true consumes the touch, so the switch never toggles.
        notdisturbSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // No break is needed: every action other than a blocked ACTION_DOWN falls
                    // through to return false and the switch handles it normally.
                    case MotionEvent.ACTION_DOWN: {
                        if (MultiChatOptionsActivity.this.checkMultiChatQuit()) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        this.notdisturbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The task turns TURN_ON_TASK into 1 for on; 0 turns into 0 for off.
                new GroupSetNotDisturbTask(mContext, (isChecked ? TURN_ON_TASK : 0), discussionID).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        });
    }

    /**
     * Uses the activity's own onCheckedChanged, which sends pin or unpin requests and reverts the
     * switch on failure.
     */
    public void setClickListener4ChatSettop() {
        LogUtil.i(TAG, "start register listener for chatSettopSwitch.");
        this.chatSettopSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Same touch guard as the other switches, plus a listener that sends the display scope as 1
     * when checked and 0 when not.
     */
    public void setClickListener4DisplayScope() {
        this.displayScopeSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (MultiChatOptionsActivity.this.checkMultiChatQuit()) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                new GroupDisplayScopeTask(discussionID, (isChecked ? 1 : 0), new OnTaskFinishListener<ReturnMessage>() {
                    @Override
                    public void onFinish(ReturnMessage result) {
                        // On failure the listener is detached, the switch set back and the
                        // listener reattached, so the revert sends no second request; for example
                        // turning it on with a failing request leaves it off with one task run.
                        if (!result.isSuccessFul()) {
                            PromptUtil.showToastMessage(getString(R.string.msg_saveto_address_fail), false);
                            displayScopeSwitch.setOnCheckedChangeListener(null);
                            // The expression is just !isChecked, the state before the user's
                            // toggle.
                            displayScopeSwitch.setChecked(!isChecked ? true : false);
                            displayScopeSwitch.setOnCheckedChangeListener(listener);
                        }
                    }
                }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        };
        this.displayScopeSwitch.setOnCheckedChangeListener(listener);
    }

    /**
     * Invite restriction switch, shown only to the owner; a toggle calls the client with 1 or 0 on
     * the thread pool and reverts the switch on failure.
     */
    public void setListenerOnInviteStatusSwitch() {
        inviteStatusSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (checkMultiChatQuit() == true) {
                            return true;
                        }
                }
                return false;
            }
        });
        inviteStatusListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                new AsyncTask<Void, Void, ReturnMessage>() {
                    @Override
                    protected ReturnMessage doInBackground(Void... params) {
                        // Runs on the pool thread; isChecked is captured as final so each request
                        // carries the state of its own toggle.
                        return UCClient.getInstance().setGroupInviteStatus(discussionID, isChecked ? 1 : 0);
                    }

                    @Override
                    protected void onPostExecute(ReturnMessage returnMessage) {
                        // Only failures are handled; a success leaves the switch where the user
                        // put it.
                        if (!returnMessage.isSuccessFul()) {
                            PromptUtil.showToastMessage(getString(R.string.common_operate_fail), false);
                            // The listener is dropped around the revert so the reverting
                            // setChecked does not start another request.
                            inviteStatusSwitch.setOnCheckedChangeListener(null);
                            inviteStatusSwitch.setChecked(!isChecked ? true : false);
                            inviteStatusSwitch.setOnCheckedChangeListener(inviteStatusListener);
                        }
                    }
                }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        };
        inviteStatusSwitch.setOnCheckedChangeListener(inviteStatusListener);
    }

    /**
     * Watermark switch, owner only, same pattern as the invite switch: touch guard, request with 1
     * or 0, revert on failure.
     */
    public void setListenerOnWatermarkSwitch() {
        watermarkSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (checkMultiChatQuit() == true) {
                            return true;
                        }
                }
                return false;
            }
        });
        watermarkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                new AsyncTask<Void, Void, ReturnMessage>() {
                    @Override
                    protected ReturnMessage doInBackground(Void... params) {
                        // Background call with the new watermark value for this group.
                        return UCClient.getInstance().setWatermark(discussionID, isChecked ? 1 : 0);
                    }

                    @Override
                    protected void onPostExecute(ReturnMessage returnMessage) {
                        if (!returnMessage.isSuccessFul()) {
                            PromptUtil.showToastMessage(getString(R.string.common_operate_fail), false);
                            // Detach, revert, reattach, so restoring the old state starts no new
                            // request.
                            watermarkSwitch.setOnCheckedChangeListener(null);
                            watermarkSwitch.setChecked(!isChecked ? true : false);
                            watermarkSwitch.setOnCheckedChangeListener(watermarkListener);
                        }
                    }
                }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        };
        watermarkSwitch.setOnCheckedChangeListener(watermarkListener);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            new SessionTopTask(this, discussionID, 1, null, new OnAsyncTaskFinishListener<ReturnMessage>() {
                @Override
                public void onFinish(ReturnMessage result, Object param) {
                    if (!result.isSuccessFul()) {
                        // Error code 13002 gets its own message resource; any other failure shows
                        // the generic pin failure message.
                        if (result.errorCode == 13002) {
                            PromptUtil.showToastMessage(getString(R.string.msg_sessionuntop_fail_max), false);
                        } else {
                            PromptUtil.showToastMessage(getString(R.string.msg_sessiontop_fail), false);
                        }
                        chatSettopSwitch.setOnCheckedChangeListener(null);
                        // A failed pin always reverts to unchecked, because only a toggle to on
                        // reaches this branch.
                        chatSettopSwitch.setChecked(false);
                        chatSettopSwitch.setOnCheckedChangeListener(MultiChatOptionsActivity.this);
                    }
                }
            }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        } else {
            new SessionUnTopTask(this, discussionID, 1, null, new OnAsyncTaskFinishListener<ReturnMessage>() {
                @Override
                public void onFinish(ReturnMessage result, Object param) {
                    if (!result.isSuccessFul()) {
                        PromptUtil.showToastMessage(getString(R.string.msg_sessionuntop_fail), false);
                        chatSettopSwitch.setOnCheckedChangeListener(null);
                        // A failed unpin restores the checked state.
                        chatSettopSwitch.setChecked(true);
                        chatSettopSwitch.setOnCheckedChangeListener(MultiChatOptionsActivity.this);
                    }
                }
            }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }

    /**
     * Builds one receiver for both pushed group messages and local group broadcasts, then
     * registers it twice: by action filter and by a group-specific URI.
     */
    private void registReceiver() {
        this.mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.i(TAG, "onReceive->receive broadcast, action = %s", intent.getAction());
                // Broadcasts can arrive late, so the receiver does nothing once the context field
                // is cleared.
                if (mContext == null) {
                    LogUtil.w(TAG, "onReceive -> DisGrpChatOptionsActivity has been destroyed");
                    return;
                }
                // 如果是项目组信息推送广播
                if ("com.sellelor.uc.action.groupUpdate".equals(intent.getAction())) {
                    Message msg = (Message) intent.getSerializableExtra("extra_message");
                    if (msg == null) {
                        // A group update without a message extra is logged and ignored.
                        LogUtil.e(TAG, "onReceive->msg is null", msg);
                        return;
                    }
                    // 项目组成员删除消息
                    if (msg.protocolid == GroupMessageId.DisMemberDel.getValue()) {
                        // Each content object is cast by protocol id and null-checked before use;
                        // a member removal only re-reads the members and the name it carries.
                        GroupMemberDelContent content = (GroupMemberDelContent) msg.content;
                        if (content != null) {
                            refreshMemberList(content.groupid, content.group_name);
                        }
                    }
                    // 项目组名修改消息
                    else if (msg.protocolid == GroupMessageId.DisNameUpdate.getValue()) {
                        GroupNameUpdateContent content = (GroupNameUpdateContent) msg.content;
                        if (content != null) {
                            // The name is stored on the loaded discussion even before
                            // refreshMemberList, which itself returns early when nothing is
                            // loaded.
                            if (discussion != null) {
                                discussion.name = content.group_name;
                            }
                            refreshMemberList(content.groupid, content.group_name);
                        }
                    }
                    // 项目组添加成员消息
                    else if (msg.protocolid == GroupMessageId.DisMemberAdd.getValue()) {
                        GroupMemberAddContent content = (GroupMemberAddContent) msg.content;
                        if (content != null) {
                            refreshMemberList(content.groupid, content.group_name);
                        }
                    }
                    // 项目组踢人消息
                    else if (msg.protocolid == GroupMessageId.DisMemberKick.getValue()) {
                        GroupMemberKickContent content = (GroupMemberKickContent) msg.content;
                        if (content != null) {
                            if (discussion != null) {
                                // The member count is lowered by one locally for a kick, then the
                                // member list is re-read from the DAO.
                                discussion.count = discussion.count - 1;
                            }
                            refreshMemberList(content.groupid, content.group_name);
                        }
                    } else if (msg.protocolid == GroupMessageId.DiscussionClose.getValue()) {//关闭群组
                        // Passing true shows the already-ended label in the border colour,
                        // whatever the user's role.
                        setGroupCloseEnable(true);
                    } else if (msg.protocolid == GroupMessageId.DisAvatarUpdate.getValue()) {
                        GroupAvatarUpdateContent content = (GroupAvatarUpdateContent) msg.content;
                        // An empty avatar is ignored inside refreshGroupAvatar, as is any update
                        // before the discussion has loaded.
                        refreshGroupAvatar(content.avatar);
                    }
                }
                //管理员变更
                else if ("com.sellelor.uc.action.groupOwnerUpdate".equals(intent.getAction())) {
                    int ownerId = intent.getIntExtra("extra_user_id", 0);
                    int groupId = intent.getIntExtra("extra_group_id", 0);
                    // Applied only for a positive owner id that targets the loaded group; for
                    // example owner 0 or another group's id leaves the page unchanged.
                    if (ownerId > 0 && discussion != null && groupId == discussion.ID) {
                        discussion.ownerId = ownerId;
                        // Redraws owner-only controls, so the transfer row and the invite and
                        // watermark rows appear or hide for the new owner.
                        configurePageWidget();
                    }
                } else if ("com.sellelor.uc.action.groupTagUpdate".equals(intent.getAction())) {
                    GroupTagInfoUpdateContent content = (GroupTagInfoUpdateContent) intent.getSerializableExtra("extra_data");
                    // Only the tag info is stored; refreshMemberWithNewTag then re-fetches the
                    // server member list in the background.
                    if (discussion != null && discussion.ID == content.groupid) {
                        discussion.tag_info = content.tagInfo;
                        refreshMemberWithNewTag();
                    }
                } else if ("com.sellelor.uc.action.groupproperties_notify".equals(intent.getAction())) {
                    //讨论组属性变更
                    GroupPropertiesContent content = (GroupPropertiesContent) intent.getSerializableExtra("extra_data");
                    if (discussion != null && discussion.ID == content.getGroupid()) {
                        // Both properties are stored for every user, but the invite switch is only
                        // synced for the owner, the only user who sees it.
                        discussion.reachCountLimit = content.reachCountLimit;
                        discussion.inviteStatus = content.onlyAdmininvite;

                        if (discussion.ownerId == curUserId) {
                            if (discussion.inviteStatus == 1) {
                                // The switch is changed only when it differs, and with the
                                // listener detached, so a pushed value is never sent back to the
                                // server.
                                if (!inviteStatusSwitch.isChecked()) {
                                    inviteStatusSwitch.setOnCheckedChangeListener(null);
                                    inviteStatusSwitch.setChecked(true);
                                    inviteStatusSwitch.setOnCheckedChangeListener(inviteStatusListener);
                                }
                            } else if (discussion.inviteStatus == 0) {
                                if (inviteStatusSwitch.isChecked()) {
                                    inviteStatusSwitch.setOnCheckedChangeListener(null);
                                    inviteStatusSwitch.setChecked(false);
                                    inviteStatusSwitch.setOnCheckedChangeListener(inviteStatusListener);
                                }
                            }
                        }
                    }
                } else if ("com.sellelor.uc.action.group_watermark_notify".equals(intent.getAction())) {
                    //讨论组水印通知
                    GroupWatermarkNotifyContent content = (GroupWatermarkNotifyContent) intent.getSerializableExtra("extra_data");
                    if (discussion != null && discussion.ID == content.getGroupid()) {
                        // Watermark pushes follow the same rule: store the value, then sync the
                        // owner's switch silently only when it differs.
                        discussion.watermark = content.watermark;

                        if (discussion.ownerId == curUserId) {
                            if (discussion.watermark == 1) {
                                if (!watermarkSwitch.isChecked()) {
                                    watermarkSwitch.setOnCheckedChangeListener(null);
                                    watermarkSwitch.setChecked(true);
                                    watermarkSwitch.setOnCheckedChangeListener(watermarkListener);
                                }
                            } else if (discussion.watermark == 0) {
                                if (watermarkSwitch.isChecked()) {
                                    watermarkSwitch.setOnCheckedChangeListener(null);
                                    watermarkSwitch.setChecked(false);
                                    watermarkSwitch.setOnCheckedChangeListener(watermarkListener);
                                }
                            }
                        }
                    }
                }
            }
        };

        // The four local actions are matched by this filter; the groupUpdate action handled above
        // is not listed here.
        IntentFilter filter = new IntentFilter("com.sellelor.uc.action.groupOwnerUpdate");
        filter.addAction("com.sellelor.uc.action.groupTagUpdate");
        filter.addAction("com.sellelor.uc.action.groupproperties_notify");
        filter.addAction("com.sellelor.uc.action.group_watermark_notify");
        BroadcastUtil.registerReceiver(mReceiver, filter);

        // The receiver is registered a second time through a URI ending in the group id; onDestroy
        // unregisters it through a single call.
        String uri = "gnet://com.sellelor.uc/group/update/" + discussionID;
        BroadcastUtil.registerGroupUpdReceiver(mContext, mReceiver, uri);
    }

    /**
     * Re-reads members from the DAO after a pushed change, rebuilds discussion.memberIds and
     * redraws the quit label and counts; it does nothing until both a member list and a discussion
     * with member ids are loaded.
     */
    private void refreshMemberList(int grpId, String grpName) {
        if (this.memberList == null || this.memberList.size() <= 0 || discussion == null || discussion.memberIds == null) {
            return;
        }
        // An empty name in the push keeps the current name.
        if (!TextUtils.isEmpty(grpName)) {
            discussion.name = grpName;
            grpNameTV.setText(grpName);
        }
        // A failed read keeps the old list and only logs.
        ReturnMessage rm = AppFactory.getDiscussionDAO().queryMemberList(grpId);
        if (rm.isSuccessFul()) {
            List<MemberInfo> newList = (List<MemberInfo>) rm.body;
            this.memberList = newList;
            int size = newList.size();
            // Ids are copied into a new array while checking whether the current user is still a
            // member.
            int[] idArr = new int[size];
            boolean containMe = false;
            for (int i = 0; i < size; i++) {
                idArr[i] = newList.get(i).userID;
                if (idArr[i] == curUserId) {
                    containMe = true;
                }
            }

            discussion.memberIds = idArr;
            if (curUserIsAdmin(discussion.ownerId)) {
                // The owner sees end or already-ended; membership does not matter for the owner.
                setGroupCloseEnable(discussion.isEnd());
            } else {
                if (discussion.isEnd()) {
                    quitTV.setText(R.string.project_team_already_end);
                    quitTV.setTextColor(mContext.getResources().getColor(R.color.swipe_delete_bg));
                } else {
                    // For a non-owner in an open group, membership picks the label: for example if
                    // curUserId is not among the ids, the already-quit text is shown in the border
                    // colour.
                    if (containMe) {
                        quitTV.setText(R.string.multi_chat_quit);
                        quitTV.setTextColor(mContext.getResources().getColor(R.color.swipe_delete_bg));
                    } else {
                        quitTV.setText(R.string.multi_chat_already_quit);
                        quitTV.setTextColor(mContext.getResources().getColor(R.color.common_border_color));
                    }
                }
            }

            // 修改界面上面的组成员数
            memberCountTV.setText(mContext.getString(R.string.contact_count_1, size));
            // Shows the group name together with the new member count, using the size of the
            // freshly read list.
            multiChatNameTV.setText(mContext.getString(R.string.contact_count_0, discussion.name, size));
        } else {
            LogUtil.w(TAG, "refreshMemberList -> after receive a broadcast , try to load this group[%d] from db failed", grpId);
        }
    }

    /**
     * Runs only a server fetch on the pool thread and replaces serverMemberList on success;
     * nothing is redrawn, and the next member row click passes the new list on.
     */
    private void refreshMemberWithNewTag() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ReturnMessage temp = DiscussionMgr.getInstance().getDiscussionFromServer(discussionID, 0);
                if (temp.isSuccessFul()) {
                    serverMemberList = ((Discussion) temp.body).memberList;
                }
                return null;
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * true shows the already-ended label in the border colour; false shows the end action in the
     * swipe_delete_bg colour.
     */
    private void setGroupCloseEnable(boolean enable) {
        if (enable) {
            quitTV.setText(R.string.project_team_already_end);
            quitTV.setTextColor(mContext.getResources().getColor(R.color.common_border_color));
        } else {
            quitTV.setText(R.string.multi_chat_end);
            quitTV.setTextColor(mContext.getResources().getColor(R.color.swipe_delete_bg));
        }
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        this.configurePageWidget();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int ID = v.getId();
        if (ID == R.id.common_back_btn) {
            onBackPressed();
        } else if (ID == R.id.multichat_name_rl) {
            // Editing the name is blocked with an alert for ended or left groups.
            if (!checkMultiChatQuit()) {
                showNameUpdateUI();
            }
        } else if (ID == R.id.multichat_memeber_rl) {
            // The member list opens only after the server members and the discussion are loaded;
            // otherwise the tap is dropped.
            if (serverMemberList == null || discussion == null) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }

            Intent intent = new Intent(this, MemberListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("extra_discussion", discussion);
            // The raw cast requires the server list to be an ArrayList at runtime.
            bundle.putParcelableArrayList("extra_contacter_list", (ArrayList) serverMemberList);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (ID == R.id.quit_multichat_rl) {
            if (!checkMultiChatQuit()) {
                showQuitMsgMenu();
            }
        } else if (ID == R.id.search_chat_rl) {
            if (discussionID > 0) {
                // Opens history search for this group; ids of 0 or below open nothing.
                IntentUtil.showSearchUI(this, new SearchFromSpecifiedMsg(discussionID, 2));
            }
        } else if (ID == R.id.transfer_group_rl) {
            // Transfer is blocked for ended or left groups; the picker result returns under
            // REQUESTCODE_TRANSFER_GROUP.
            if (checkMultiChatQuit()) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            if (discussion != null) {
                Intent intent = new Intent(this, SelectContacterActivity.class);
                intent.putExtra("extra_select_from", new SelectFromTransferGroup(discussion, null));
                intent.putExtra("extra_group_id", discussion.ID);
                startActivityForResult(intent, REQUESTCODE_TRANSFER_GROUP);
            }

        } else if (ID == R.id.group_avatar_operate_area) {
            if (checkMultiChatQuit()) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // A fresh unique file name per tap keeps each capture separate from earlier ones.
            this.shootImagePath = Configuration.getTempDirectoryPath() + UniqueKeyUtil.generateRandomUUID() + ".jpg";
            if (chooseAvtarDialog != null) {
                chooseAvtarDialog.show();
            } else {
                int[] location = new int[2];
                avatarArea.getLocationOnScreen(location);
                // The first dialog is placed at x 0 and y equal to the avatar area's top on screen
                // plus 38 dp; for example a top of 200 px with 38 dp as 114 px puts it at 314 px.
                chooseAvtarDialog = PromptUtil.showChooseAvatarDialog(0, location[1] + DimenUtil.dp2px(38), mContext, this);
            }
        } else if (ID == R.id.choose_btn) {
            // The choose, take and cancel buttons exist only in the chooser dialog, so the dialog
            // is already created when these branches run.
            chooseAvtarDialog.dismiss();
            ImageUtil.choosePhoto(this);
        } else if (ID == R.id.taken_btn) {
            chooseAvtarDialog.dismiss();
            ImageUtil.takePhoto(this, shootImagePath);
        } else if (ID == R.id.cancel_btn) {
            chooseAvtarDialog.dismiss();
            chooseAvtarDialog.cancel();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onBackPressed() {
        // The group id is always returned, but the result is set only when the group loaded;
        // extra_end_or_quit is true when the user is no longer joined.
        Intent intent = new Intent();
        intent.putExtra("extra_group_id", discussionID);
        if (discussion != null) {
            intent.putExtra("extra_group_name", discussion.name);
            intent.putExtra("extra_is_top", chatSettopSwitch.isChecked());
            intent.putExtra("extra_end_or_quit", !discussion.joinState);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
        // The exit animation is applied after super.onBackPressed finishes the activity.
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    /**
     * Returns true, after showing an alert, when the group has ended or the user is not joined;
     * callers use true to block the action. The ended check runs first, so a group that is both
     * ended and left shows the ended message.
     */
    public boolean checkMultiChatQuit() {
        if (AppFactory.getDiscussionDAO().isDiscussionStateEnded(discussionID)) {
            PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title), getString(R.string.chat_multichat_already_end), mContext);
            return true;
        } else if (!DiscussionMgr.getInstance().isDiscussionJoined(discussionID)) {
            PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title), getString(R.string.chatoption_multichat_quit_msg), mContext);
            return true;
        }
        return false;
    }

    private void showNameUpdateUI() {
        if (this.discussion == null) {
            LogUtil.w(TAG, "discussion is null");
        } else {
            // Opens the rename screen with the current name and the group's is_display value as
            // the update type; the result comes back under REQUESTCODE_UPDATE_GROUPNAME.
            Intent intent = new Intent(mContext, DiscussionNameUpdateActivity.class);
            intent.putExtra("extra_group_id", discussionID);
            intent.putExtra("extra_group_name", (discussion != null ? discussion.name : ""));
            intent.putExtra("extra_nameupdate_type", discussion.is_display);
            startActivityForResult(intent, REQUESTCODE_UPDATE_GROUPNAME);
        }
    }

    /**
     * Redraws everything derived from the discussion: quit label, transfer row, name,
     * do-not-disturb, counts, avatar and the owner-only rows.
     */
    private void configurePageWidget() {
        if (this.discussion == null) {
            LogUtil.w(TAG, "it maybe loading data in background or load failed");
        } else {
            // Only the owner sees the transfer row and the end or already-ended label; others get
            // ended, already-quit or quit.
            if (curUserIsAdmin(discussion.ownerId)) {
                setGroupCloseEnable(discussion.isEnd());
                transferGroupRL.setVisibility(View.VISIBLE);
            } else {
                transferGroupRL.setVisibility(View.GONE);
                if (discussion.isEnd()) {
                    quitTV.setText(R.string.project_team_already_end);
                    quitTV.setTextColor(mContext.getResources().getColor(R.color.swipe_delete_bg));
                } else {
                    if (!discussion.joinState) {
                        quitTV.setText(R.string.multi_chat_already_quit);
                        quitTV.setTextColor(mContext.getResources().getColor(R.color.common_border_color));
                    } else {
                        quitTV.setText(R.string.multi_chat_quit);
                        quitTV.setTextColor(mContext.getResources().getColor(R.color.swipe_delete_bg));
                    }
                }
            }

            if (TextUtils.isEmpty(discussion.name)) {
                // A group without a name shows a name built by getNameStrByIds from
                // discussion.avatarUrl.
                grpNameTV.setText(DiscussionMgr.getNameStrByIds(discussion.avatarUrl));
            } else {
                grpNameTV.setText(discussion.name);
            }
            // This setChecked runs with the listener attached once loading is done, so the
            // listener fires only when the stored value differs from the switch state.
            notdisturbSwitch.setChecked(discussion.msgNotDisturb == 1 ? true : false);
            // The count is 0 until a member list is loaded.
            int size = 0;
            if (!VerifyUtil.isNullOrEmpty(memberList)) {
                size = memberList.size();
            }
            multiChatNameTV.setText(mContext.getString(R.string.contact_count_0, discussion.name, size));
            // Draws the group avatar from avatarUrl into the single image or the two member
            // images.
            AvatarUtil.setMultiChatAvatar(firstMemberIM, secondMemberIM, avatarIV, discussion.avatarUrl, discussion.ID);
            inviteStatusRl.setVisibility(discussion.ownerId == curUserId ? View.VISIBLE : View.GONE);
            waterBgRl.setVisibility(discussion.ownerId == curUserId ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Builds the quit menu unless one is already showing; owners get end group and
     * transfer-and-quit, other users get a confirmation to quit.
     */
    private void showQuitMsgMenu() {
        if (this.discussion == null) {
            return;
        }
        if (quitMenu == null || !quitMenu.isShowing()) {
            quitMenu = new MsgPopupMenu(this);
            quitMenu.setCancelMenuVisibility(true);
            final boolean isOwner = curUserIsAdmin(discussion.ownerId);
            // Only non-owners see a title, the quit confirmation text.
            quitMenu.setTitle(isOwner ? null : getString(R.string.chatoption_groupquit_confirm_msg));
            quitMenu.setMenu1(isOwner ? getString(R.string.multi_chat_end_action) : getString(R.string.setting_base_status_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    if (quitMenu != null) {
                        quitMenu.dismiss();
                        quitMenu = null;
                    }
                    if (isOwner) {
                        // Ending needs a second confirmation for the owner; the negative button
                        // only dismisses the dialog.
                        PromptUtil.showCustomAlertMessage(null, getString(R.string.uc_chat_transfer_group_end_msg),
                                getString(R.string.common_confirm_btn_title),
                                getString(R.string.common_cancel_btn_title),
                                MultiChatOptionsActivity.this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        executeTask(discussion.ownerId);
                                    }
                                }, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, true);
                    } else {
                        // A non-owner quits right away after choosing the first item.
                        executeTask(discussion.ownerId);
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            if (isOwner) {
                quitMenu.setMenu2(getString(R.string.uc_chat_transfer_group_and_quit_msg), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NBSActionInstrumentation.onClickEventEnter(view, this);
                        if (quitMenu != null) {
                            quitMenu.dismiss();
                            quitMenu = null;
                        }
                        Intent intent = new Intent(MultiChatOptionsActivity.this, SelectContacterActivity.class);
                        // Opens the contact picker in transfer mode with the extra argument 1; the
                        // result returns under REQUESTCODE_TRANSFER_GROUP_AND_QUIT.
                        intent.putExtra("extra_select_from", new SelectFromTransferGroup(discussion, 1, null));
                        intent.putExtra("extra_group_id", discussion.ID);
                        startActivityForResult(intent, REQUESTCODE_TRANSFER_GROUP_AND_QUIT);
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
            }
            quitMenu.show();
        }
    }

    /**
     * Ends the group when ownerId is the current user and quits it otherwise; on result code 0 it
     * updates the discussion, opens the main screen on the message tab and finishes this page.
     */
    private void executeTask(int ownerId) {
        if (curUserIsAdmin(ownerId)) {
            new GroupEndTask(mContext, discussionID, new OnTaskFinishListener<Integer>() {
                @Override
                public void onFinish(Integer resultCode) {
                    if (resultCode == 0) {
                        if (discussion != null) {
                            // Sets bit 0 of state before the member refresh redraws the quit
                            // label.
                            discussion.state = discussion.state | 1;
                            refreshMemberList(discussionID, discussion.name);
                            IntentUtil.showMainUI(mContext, R.id.home_message_radiobtn, false, null);
                            finish();
                        }
                    }
                }
            }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        } else {
            new GroupQuitTask(mContext, discussionID, new OnTaskFinishListener<Integer>() {
                @Override
                public void onFinish(Integer resultCode) {
                    if (resultCode == 0) {
                        if (discussion != null) {
                            // Marks the user as left before refreshing, so the later result to the
                            // caller carries end-or-quit as true.
                            discussion.joinState = false;
                            refreshMemberList(discussionID, discussion.name);
                            IntentUtil.showMainUI(mContext, R.id.home_message_radiobtn, false, null);
                            finish();
                        }
                    }
                }
            }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK passes for every request code, and result code 1 passes only for request code
        // 7; for example a crop that returns 1 starts a new capture.
        if (resultCode == RESULT_OK || (requestCode == 7 && resultCode == 1)) {
            if (requestCode == REQUESTCODE_UPDATE_GROUPNAME) {
                // Takes the new name from the rename screen and redraws the page with it.
                discussion.name = data.getStringExtra("extra_group_name");
                configurePageWidget();
            } else if (requestCode == REQUESTCODE_TRANSFER_GROUP) {
                int userID = data.getIntExtra("extra_user_id", 0);
                if (userID != 0 && discussion != null) {
                    // The picked user becomes owner locally; 0 means nothing was picked and
                    // changes nothing.
                    discussion.ownerId = userID;
                    configurePageWidget();
                }
            } else if (requestCode == REQUESTCODE_TRANSFER_GROUP_AND_QUIT) {
                int userID = data.getIntExtra("extra_user_id", 0);
                if (userID != 0 && discussion != null) {
                    // After transfer-and-quit the user is no longer joined, so the page leaves for
                    // the main screen instead of redrawing.
                    discussion.joinState = false;
                    discussion.ownerId = userID;
                    IntentUtil.showMainUI(mContext, R.id.home_message_radiobtn, false, null);
                    finish();
                }
            } else if (requestCode == 8) {
                Bitmap photo = null;
                if (data != null) {
                    photo = data.getParcelableExtra("data");
                    if (photo != null) {
                        ImageUtil.doCropPhoto(this, photo);
                    } else {
                        String filePath = data.getStringExtra("extra_file_name");
                        if (VerifyUtil.isNull(filePath)) {
                            Uri uri = data.getData();
                            if (uri == null) {
                                return;
                            }
                            ContentResolver cResolver = getContentResolver();
                            // Only the first column is read, as the file path of the first row.
                            String[] cols = new String[]{
                                    MediaStore.Audio.Media.DATA,
                                    MediaStore.Images.Media.DISPLAY_NAME,
                                    MediaStore.Images.Media.SIZE
                            };
                            Cursor cursor = cResolver.query(uri, cols, null, null, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    int columnIndex = 0;
                                    filePath = cursor.getString(columnIndex++);
                                }
                                cursor.close();
                            }
                        }
                        // A missing or unreadable file shows a message instead of starting the
                        // crop.
                        if (!FileUtil.fileExists(filePath)) {
                            PromptUtil.showToastMessage(mContext.getString(R.string.chat_image_resend_notexist_msg), true);
                        } else {
                            try {
                                // Exceptions from starting the crop are only logged.
                                ImageUtil.doCropPhoto(this, filePath);
                            } catch (Exception e) {
                                LogUtil.e(TAG, "onActivityResult->exception", e);
                            }
                        }
                    }
                }
            } else if (requestCode == 2) {
                // Request code 2 crops the image stored at shootImagePath, provided external
                // storage exists and the file was written.
                LogUtil.i(TAG, "take photo success, try to crop photo");
                if (DeviceUtil.hasSDCard()) {
                    if (FileUtil.fileExists(shootImagePath)) {
                        LogUtil.i(TAG, "shootImagePath:%s", shootImagePath);
                        ImageUtil.doCropPhoto(this, shootImagePath);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.common_sdcard_notfound_msg), Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 7) {
                // Request code 7 uploads the cropped file named in "extra_media_content" on
                // RESULT_OK; result code 1 starts a new capture into the same path.
                if (resultCode == RESULT_OK) {
                    LogUtil.i(TAG, "image crop sucess, try to upload avatar");
                    String avatarPath = data.getStringExtra("extra_media_content");
                    uploadAvatar(avatarPath);
                } else if (resultCode == 1) {
                    ImageUtil.takePhoto(this, shootImagePath);
                }
            }
        }
    }

    /**
     * Starts a file upload of the local image and shows a cancellable progress dialog; when the
     * callback reports 100 percent, the returned file info is cached as the image for that path
     * and AvatarUpdateTask stores it on the group.
     */
    public void uploadAvatar(final String localpath) {
        FileTransportFS.FSUploadCallBack callBack = new FileTransportFS.FSUploadCallBack() {
            @Override
            public void callBack(long taskID, String sessionID, String fileName, int resultCode, int percentage, String fileInfo, String url) {
                // Result code 0 with 100 percent is the only path that continues to the group
                // update; lower percentages are ignored.
                if (resultCode == 0) {
                    if (percentage >= 100) {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                            pDialog = null;
                        }
                        // The file info argument, not the url argument, is used as the avatar
                        // download URL.
                        final String downURL = fileInfo;
                        ImageUtil.addImageToCache(downURL, localpath);
                        // UI work and task start go through TimerUtil.execute rather than running
                        // directly inside the upload callback.
                        TimerUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                new AvatarUpdateTask(mContext).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, discussionID, downURL);
                            }
                        });
                    }
                } else if (resultCode == 1 && percentage == 33) { // if network change
                    TimerUtil.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                                pDialog = null;
                            }
                            // Result code 1 with percentage 33 closes the dialog and shows the
                            // network error message.
                            PromptUtil.showProgressResult(mContext, mContext.getString(R.string.common_network_error_msg), 33, null);
                        }
                    });
                } else {
                    TimerUtil.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                                pDialog = null;
                            }
                            PromptUtil.showProgressResult(mContext, getString(R.string.common_failure), -1, null);
                        }
                    });
                }
            }
        };

        // The second argument is a random number from 0 to 1000 inclusive, from rounding
        // Math.random() times 1000.
        ReturnMessage rm = FileTransportManager.instance().fsUpload(localpath, Math.round(Math.random() * 1000), 81, callBack);
        LogUtil.i(TAG, "try to call [fsUpload] jni api method");
        if (rm.isSuccessFul()) {
            // On success the body holds the upload task id, which the cancel listener needs to
            // stop that upload.
            final long taskID = (Long) rm.body;
            pDialog = PromptUtil.showProgressMessage(mContext.getString(R.string.common_waiting_msg), mContext, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    LogUtil.i(TAG, "[FS] cancel this fsupload avatar task");
                    FileTransportManager.instance().cancelFSUploadByTaskId(taskID);
                    PromptUtil.showToastMessage(mContext.getString(R.string.setting_cancel_update_avatar_task), mContext, false);
                }
            });
        } else {
            // If the upload cannot start, no progress dialog is shown, only the failure result.
            PromptUtil.showProgressResult(mContext, getString(R.string.common_failure), -1, null);
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Removes the receiver registered in registReceiver.
        BroadcastUtil.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Stores the new avatar on the discussion and switches from the two member images to the
     * single group image; an empty URL or an unloaded discussion changes nothing.
     */
    public void refreshGroupAvatar(String avatarUrl) {
        if (TextUtils.isEmpty(avatarUrl)) {
            LogUtil.i(TAG, "refreshGroupAvatar->invalid param of avatarUrl null");
            return;
        }

        if (discussion == null) {
            LogUtil.i(TAG, "refreshGroupAvatar->invalid discussion null");
            return;
        }

        discussion.avatarUrl = avatarUrl;
        avatarIV.setVisibility(View.VISIBLE);
        firstMemberIM.setVisibility(View.GONE);
        secondMemberIM.setVisibility(View.GONE);
        AvatarUtil.setGroupAvatar(avatarIV, avatarUrl);
    }

    /**
     * Saves an uploaded avatar URL on the group; parameters are the group id as Integer and the
     * URL as String, in that order.
     */
    class AvatarUpdateTask extends AsyncTask<Object, Void, ReturnMessage> {
        private Context context;

        private AvatarUpdateTask(Context context) {
            this.context = context;
        }

        @Override
        protected ReturnMessage doInBackground(Object... params) {
            ReturnMessage rm = null;
            // Fewer than two parameters give error code 101 without a server call.
            if (params == null || params.length < 2) {
                LogUtil.i(TAG, "doInBackground->Invalid params null");
                rm = new ReturnMessage(101);
            } else {
                int groupId = (Integer) params[0];
                String avatarUrl = (String) params[1];
                rm = DiscussionMgr.getInstance().updateGroupLogo(groupId, avatarUrl);
                // The body is replaced with the URL so onPostExecute can redraw the avatar from
                // it.
                rm.body = avatarUrl;
            }
            return rm;
        }

        @Override
        protected void onPreExecute() {
            // Shows the shared progress dialog; cancelling it cancels this task, so onCancelled
            // runs instead of onPostExecute.
            pDialog = PromptUtil.showProgressMessage(context.getString(R.string.common_waiting_msg), context,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            LogUtil.i(TAG, "[UCCServer] cancel the task of update avatar");
                            AvatarUpdateTask.this.cancel(true);
                            PromptUtil.showToastMessage(context.getString(R.string.setting_cancel_update_avatar_task), context, false);
                        }
                    });
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            if (mContext == null) {
                LogUtil.w(TAG, "onPostExecute -> Activity has been destroyed!");
            } else {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                pDialog = null;

                // Code 0 redraws the avatar after a success message; 170 and 10151 each get their
                // own message, and any other code gets the timeout message with -1.
                switch (result.errorCode) {
                    case 0: {
                        PromptUtil.showProgressResult(context, getString(R.string.setting_upload_avatar_success), 0, null);
                        refreshGroupAvatar((String) result.body);
                        break;
                    }
                    case 170: {
                        PromptUtil.showProgressResult(context, context.getString(R.string.common_network_error_msg), result.errorCode, null);
                        break;
                    }
                    case 10151: {
                        PromptUtil.showProgressResult(context, context.getString(R.string.common_param_error_msg), result.errorCode, null);
                        break;
                    }
                    default: {
                        PromptUtil.showProgressResult(context, context.getString(R.string.login_network_timeout_msg), -1, null);
                        break;
                    }
                }
                super.onPostExecute(result);
            }
        }

        @Override
        protected void onCancelled() {
            // Closes the progress dialog when the user cancels; the field itself is not cleared
            // here.
            LogUtil.i(TAG, "cancel UCCserver task success!");
            if (pDialog != null) {
                pDialog.dismiss();
            }
            super.onCancelled();
        }

    }

    /**
     * Saves do-not-disturb locally, then sends it to the server; the local result goes to the UI
     * thread through publishProgress, where a success updates the discussion and broadcasts the
     * new state.
     */
    public class GroupSetNotDisturbTask extends AsyncTask<Void, ReturnMessage, Integer> {
        private static final String TAG = "GroupSetNotDisturbTask";
        private Context context;
        private int group_id;
        private int TASK_TYPE;

        public GroupSetNotDisturbTask(Context context, int type, int id) {
            this.context = context;
            this.TASK_TYPE = type;
            this.group_id = id;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            ReturnMessage rm = null;
            // A failed local write is tried once more; a second failure ends the task with -1 and
            // nothing is sent to the server.
            rm = AppFactory.getDiscussionDAO().updateDiscussionNotDisturb(this.group_id, (this.TASK_TYPE == TURN_ON_TASK ? 1 : 0));
            if (!rm.isSuccessFul()) {
                rm = AppFactory.getDiscussionDAO().updateDiscussionNotDisturb(this.group_id, (this.TASK_TYPE == TURN_ON_TASK ? 1 : 0));
                if (!rm.isSuccessFul()) {
                    LogUtil.w(TAG, "doInBackground -> update local group[%d] not disturb failed", group_id);
                    return -1;
                } else {
                    LogUtil.i(TAG, "doInBackground -> update local group[%d] not disturb success , start commit to server", group_id);
                }
            } else {
                LogUtil.i(TAG, "doInBackground -> update local group[%d] not disturb success , start commit to server", group_id);
            }
            // Published before the server call, so the discussion field and the broadcast reflect
            // the local change without waiting for the network.
            this.publishProgress(rm);
            // The server call's result is not checked, and the task returns the local error code.
            DiscussionMgr.getInstance().groupSetNotDisturb(this.group_id, (this.TASK_TYPE == TURN_ON_TASK ? 1 : 0));
            return (rm != null ? rm.errorCode : 171);
        }

        @Override
        protected void onProgressUpdate(ReturnMessage... values) {
            if (values == null || values.length == 0) {
                return;
            }
            if (mContext == null) {
                LogUtil.w(TAG, "onProgressUpdate->activity has been destroyed");
                return;
            }
            // Only the first value is read; a non-zero error code only logs.
            ReturnMessage rm = values[0];
            switch (rm.errorCode) {
                case 0: {
                    LogUtil.i(TAG, "onProgressUpdate -> update group[%d] not disturb success", this.group_id);
                    // TURN_ON_TASK sets msgNotDisturb to 1 and broadcasts true; any other type
                    // sets 0 and broadcasts false.
                    switch (TASK_TYPE) {
                        case TURN_ON_TASK: {
                            if (discussion != null) discussion.msgNotDisturb = 1;
                            BroadcastUtil.sendGroupChatNoDisturbBroadcast(true, discussionID);
                            break;
                        }
                        default: {
                            if (discussion != null) discussion.msgNotDisturb = 0;
                            BroadcastUtil.sendGroupChatNoDisturbBroadcast(false, discussionID);
                            break;
                        }
                    }

                    break;
                }
                default: {
                    LogUtil.w(TAG, "onProgressUpdate -> update group[%d] not disturb failed", this.group_id);
                    break;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Loads the page in stages and publishes each stage; onProgressUpdate tells them apart by body
     * type: Discussion, List of members, or Integer display scope.
     */
    class DataLoadTask extends AsyncTask<Void, ReturnMessage, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Group, member list and display scope are read only when the local group read
            // succeeds.
            ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionGroup(discussionID);
            int display_scope = -1;
            if (rm.isSuccessFul()) {
                publishProgress(rm);

                rm = DiscussionMgr.getInstance().getDiscussionMemberList(discussionID);
                if (rm.isSuccessFul()) {
                    publishProgress(rm);
                }

                // A negative value is not published; it also makes any server value count as
                // different in the check below.
                display_scope = AppFactory.getDiscussionDAO().queryDisplayScope(discussionID, curUserId);
                if (display_scope >= 0) {
                    ReturnMessage t = new ReturnMessage();
                    t.body = display_scope;
                    publishProgress(t);
                } else {
                    LogUtil.i(TAG, "dataLoad-> query display_scope is d% ,discussionID:d% , curUserId:d%", display_scope, discussionID, curUserId);
                }
            }

            // The server fetch runs even when the local group read failed, and its member list is
            // always stored on success.
            ReturnMessage temp = DiscussionMgr.getInstance().getDiscussionFromServer(discussionID, 0);
            if (temp.isSuccessFul()) {
                serverMemberList = ((Discussion) temp.body).memberList;

                // rm here is the member list result, or the group result when that failed; the
                // server discussion is published only if it succeeded, and it then replaces the
                // local one.
                if (rm.isSuccessFul()) {
                    publishProgress(temp);
                }

                if (serverMemberList != null) {
                    for (MemberInfo m : serverMemberList) {
                        if (curUserId == m.userID) {
                            // The server's display scope for the current user is published only
                            // when it differs from the local one; for example local 0 and server 1
                            // sets the switch to checked.
                            if (display_scope != m.display_scope) {
                                temp = new ReturnMessage();
                                temp.body = m.display_scope;
                                publishProgress(temp);
                            }
                            break;
                        }
                    }
                }
            }
            // The task result is the error code of the last local read, not of the server fetch.
            return rm.errorCode;
        }

        @Override
        protected void onProgressUpdate(ReturnMessage... values) {
            super.onProgressUpdate(values);
            // Every published value carries its meaning in the body type, so body must be set in
            // each publish.
            Object value = values[0].body;

            if (mContext == null) {
                LogUtil.w(TAG, "onProgressUpdate->activity has been destroyed");
            } else {
                if (value instanceof Discussion) {
                    // The published object becomes the shared discussion, replacing any earlier
                    // one, including a local copy later replaced by the server copy.
                    discussion = (Discussion) value;

                    inviteStatusRl.setVisibility(discussion.ownerId == curUserId ? View.VISIBLE : View.GONE);
                    // Listeners are detached around setChecked so showing loaded values sends no
                    // request; on the first load they are still null anyway.
                    inviteStatusSwitch.setOnCheckedChangeListener(null);
                    inviteStatusSwitch.setChecked(discussion.inviteStatus == 1 ? true : false);
                    inviteStatusSwitch.setOnCheckedChangeListener(inviteStatusListener);

                    waterBgRl.setVisibility(discussion.ownerId == curUserId ? View.VISIBLE : View.GONE);
                    watermarkSwitch.setOnCheckedChangeListener(null);
                    watermarkSwitch.setChecked(discussion.watermark == 1 ? true : false);
                    watermarkSwitch.setOnCheckedChangeListener(watermarkListener);

                    configurePageWidget();
                } else if (value instanceof List) {
                    memberList = (List<MemberInfo>) value;

                    if (memberList != null) {
                        int len = memberList.size();
                        // 修改界面上面的组成员数
                        memberCountTV.setText(mContext.getString(R.string.contact_count_1, len));
                        // A member list is published only after a successful group read, so
                        // discussion is set by the time this line runs.
                        multiChatNameTV.setText(mContext.getString(R.string.contact_count_0, discussion.name, len));
                    }
                } else if (value instanceof Integer) {
                    int display_scope = (Integer) value;
                    // Every publish comes before onPostExecute, so this runs before the display
                    // scope listener is attached and sends no request.
                    displayScopeSwitch.setChecked(display_scope == 1 ? true : false);
                }
            }

        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mContext == null) {
                LogUtil.w(TAG, "onPostExecute->activity has been destroyed");
            } else {
                if (result != 0) {
                    LogUtil.e(TAG, "DataLoadTask->error resultcode = %d", result);
                    //没有数据的情况
                    if (result == 158) {
                        memberCountTV.setText(mContext.getString(R.string.contact_count_1, 0));
                        multiChatNameTV.setText(mContext.getString(R.string.contact_count_0, (discussion != null ? discussion.name : ""), 0));
                    } else {
                        ErrorHandler.handleErrorCode(mContext, result, null);
                    }
                }

                // Listeners are attached after all loaded values are shown, and even when loading
                // failed, so the switches work either way.
                setClickListener4NotDisturb();
                setClickListener4ChatSettop();
                setClickListener4DisplayScope();
                setListenerOnInviteStatusSwitch();
                setListenerOnWatermarkSwitch();

                // Switches are enabled only after their listeners exist, so no toggle is lost.
                notdisturbSwitch.setClickable(true);
                notdisturbSwitch.setEnabled(true);

                chatSettopSwitch.setClickable(true);
                chatSettopSwitch.setEnabled(true);

                displayScopeSwitch.setClickable(true);
                displayScopeSwitch.setEnabled(true);

                inviteStatusSwitch.setClickable(true);
                inviteStatusSwitch.setEnabled(true);

                watermarkSwitch.setClickable(true);
                watermarkSwitch.setEnabled(true);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Owner rights are decided only by comparing the owner id with the current user id.
     */
    private boolean curUserIsAdmin(int ownerId) {
        return ownerId == curUserId;
    }

    @Override
    protected void setStatusBarBg(Activity act) {
        // Status bar colour for this page, applied through the base activity hook.
        ViewUtil.setStatusBarBg(act, R.color.base_bg_dark_blue);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Instrumentation records each key press before normal handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        // Restart, resume and stop only wrap the normal lifecycle with instrumentation calls.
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
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
