/*
 * Shows and edits the settings of one group chat whose id arrives in the starting intent: name,
 * avatar, member count, reminder, do-not-disturb, pin-to-top and display-scope switches, plus end
 * or quit, conference, chat and history search entries. onCreate binds views with all four
 * switches disabled, then registers a group-update receiver and runs DataLoadTask. Its progress
 * updates fill the discussion, member list and display scope, and its completion attaches the
 * switch listeners and enables the switches. Each switch change starts a background task, and
 * mContext set to null in onDestroy tells late callbacks to stop touching views.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.sellelor.uc.activity.conf.AddConferenceActivity;
import com.sellelor.uc.activity.contact.MemberListActivity;
import com.sellelor.uc.activity.contact.SetReminderTimeActivity;
import com.sellelor.uc.activity.search.SearchFromSpecifiedMsg;
import com.sellelor.uc.adapter.DiscussionMemberAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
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
import com.sellelor.uc.base.widget.OverScrollView;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.contact.MemberInfo;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.AlertRuleType;
import com.sellelor.uc.thrift.GroupAvatarUpdateContent;
import com.sellelor.uc.thrift.GroupMemberAddContent;
import com.sellelor.uc.thrift.GroupMemberDelContent;
import com.sellelor.uc.thrift.GroupMemberKickContent;
import com.sellelor.uc.thrift.GroupMessageId;
import com.sellelor.uc.thrift.GroupNameUpdateContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@NBSInstrumented
public class DisGrpChatOptionsActivity extends BaseActivity implements View.OnClickListener, OverScrollView.OverScrollListener, CompoundButton.OnCheckedChangeListener {

    public static final String TAG = DisGrpChatOptionsActivity.class.getSimpleName();

    public NBSTraceUnit _nbs_trace;

    /**
     * Request code for DiscussionNameUpdateActivity; onActivityResult matches it to read back the
     * new name. The photo request codes 8, 2 and 7 are literals there, so these two values must
     * not collide with them.
     */
    public final int REQUESTCODE_UPDATE_GROUPNAME = 10;
    /**
     * Request code for SetReminderTimeActivity; its result carries the chosen rule and an alert
     * time in seconds.
     */
    private final int REQUESTCODE_SET_GROUP_REMIND = 11;

    private Context mContext;
    /**
     * Registered in registReceiver with a URI keyed to this group's id and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver mReceiver;    // 群组更新广播接收器

    // group id
    private int discussionID;       // the id of group alive
    /**
     * Null until DataLoadTask publishes a Discussion; most click paths and configurePageWidget
     * check it and return early while it is still null.
     */
    private Discussion discussion;
    /**
     * Compared with the group's ownerId to decide owner rights, and with member ids in
     * refreshMemberList to decide whether the user is still in the group.
     */
    private int curUserId;          // current user id

    private TextView titleTV;
    private TextView grpNameTV;     // group name
    /**
     * Filled from the contact_count_0 format with the group name and the current member count, so
     * it is rewritten whenever either of them changes.
     */
    private TextView grpName0TV;        // group name and group member count

    private Switch setRemindSwitch;     // 群组 "消息提醒" 设置开启／关闭
    private Switch notdisturbSwitch;    // 群组 "开启免打扰"
    private Switch displayScopeSwitch;  // 聊天过程不显示完整内容 right align icon

    private RelativeLayout reminderRL;
    private TextView memberCountTV;     // 成员数量
    private TextView remindWeekTV;      // 提醒day of week： 周一至周日
    private TextView remindTimeTV;      // 提醒time: hh:mm

    private ImageView backBtn;          // back button top-left corner
    private RelativeLayout quitBtn;     // delete and quit group

    private RelativeLayout nameRL;
    private RelativeLayout memberRL;
    private RelativeLayout addConfBtn;      // 添加会议

    private RelativeLayout startChatBtn;
    private RelativeLayout clearBtn;        // clear all msg in group
    private ImageView groupNameArrowIV;
    private TextView quitTV;                // quit\end group
    /**
     * Divider shown and hidden together with reminderRL, so both follow the reminder switch state.
     */
    private View hiddenLine;

    private ImageView avatarArea;
    private ImageView avatarIV;
    /**
     * A fresh path under the temp directory, made on each avatar-area click; capture writes there,
     * and the request code 2 handler and the crop retry read it back.
     */
    private String shootImagePath;
    /**
     * Progress dialog shared by uploadAvatar and AvatarUpdateTask; whichever step finishes
     * dismisses it and clears the field so the next step can set its own.
     */
    private Dialog pDialog;
    /**
     * Created on the first avatar click and reused afterwards; its choose, take and cancel buttons
     * report to this activity's onClick.
     */
    private Dialog chooseAvtarDialog;
    private DiscussionMemberAdapter adapter;

    private MsgPopupMenu clearMsgMenu;      // 清空消息pop menu
    /**
     * Only one of the two menus stays open: showQuitMsgMenu dismisses clearMsgMenu before building
     * the quit menu.
     */
    private MsgPopupMenu quitMenu;          // 退出/结束群组 pop menu

    /**
     * Null until DataLoadTask publishes a list; refreshMemberList does nothing while it is null or
     * empty.
     */
    private List<MemberInfo> memberList;    // group members

    private Switch chatSettopSwitch;
    /**
     * Starting state taken from the intent; later changes live only in the switch, and
     * onBackPressed reports the switch, not this field.
     */
    private boolean isTopSession;

    /**
     * Passed to the reminder picker and read by GroupSetRemindTask; replaced by discussion.rule
     * when both the stored rule and the stored time are positive.
     */
    private int rule = AlertRuleType.Monday.getValue(); // default remind rule monday
    /**
     * Seconds after midnight. getTime splits it by 3600 and 60, so 32400 gives hour 32400 / 3600 =
     * 9 and minute 540 - 540 = 0, shown as "09:00".
     */
    private int remindtime = 32400;
    /**
     * Alert moment in seconds, cast to int when GroupSetRemindTask registers the timer. It starts
     * from DateUtil.parseNextAlertTime with hour 9, minute 0 and the Monday rule, and is replaced
     * by the time returned from SetReminderTimeActivity.
     */
    private long nextAlertTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_groupchat_options);
        mContext = this;
        initView();
        curUserId = MyApplication.getInstance().getAppUserId();
        // initData runs after initView because it sets chatSettopSwitch, and after curUserId is
        // read because DataLoadTask queries the display scope by user id.
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initData() {
        Intent intent = getIntent();
        // discussionID stays 0 when the extra is missing; history search is then skipped by the
        // discussionID > 0 check in onClick.
        discussionID = intent.getIntExtra("extra_group_id", 0);
        isTopSession = intent.getBooleanExtra("extra_session_top", false);
        // This runs before any checked-change listener is attached, so setting the starting value
        // does not launch a SessionTopTask.
        chatSettopSwitch.setChecked(isTopSession);
        //  注册群组更新广播
        registReceiver();
        // Default alert time for the Monday 09:00 rule, matching the defaults of rule and
        // remindtime; a result from SetReminderTimeActivity replaces it.
        nextAlertTime = DateUtil.parseNextAlertTime(9, 0, AlertRuleType.Monday.getValue());

        DataLoadTask loadTask = new DataLoadTask();
        // Runs on the shared pool; its onPostExecute is what makes the four switches usable.
        loadTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    private void initView() {

        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        clearBtn = (RelativeLayout) findViewById(R.id.clear_msg_rl);
        quitBtn = (RelativeLayout) findViewById(R.id.end_group_rl);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        titleTV.setText(R.string.project_team_setting);

        grpNameTV = (TextView) findViewById(R.id.group_name_tv);
        grpName0TV = (TextView)findViewById(R.id.group_name_tv_0);
        nameRL = (RelativeLayout) findViewById(R.id.group_name_rl);
        memberRL = (RelativeLayout) findViewById(R.id.group_memeber_rl);
        reminderRL = (RelativeLayout)findViewById(R.id.group_set_time_rl);
        hiddenLine = findViewById(R.id.line_8);
        quitTV = (TextView)findViewById(R.id.quit_tv);

        addConfBtn = (RelativeLayout) findViewById(R.id.add_conf_btn);

        startChatBtn = (RelativeLayout) findViewById(R.id.start_chat_btn);
        setRemindSwitch = (Switch) findViewById(R.id.set_remind_switch);
        notdisturbSwitch = (Switch) findViewById(R.id.notdisturb_switch);
        displayScopeSwitch = (Switch) findViewById(R.id.chat_display_scope_switch);

        chatSettopSwitch = (Switch) findViewById(R.id.chat_set_top_switch);

        memberCountTV = (TextView) findViewById(R.id.group_member_count_tv);
        remindWeekTV = (TextView) findViewById(R.id.remind_week_tv);
        remindTimeTV = (TextView) findViewById(R.id.remind_time_tv);

        avatarArea = (ImageView) findViewById(R.id.group_avatar_operate_area);
        avatarIV = (ImageView) findViewById(R.id.group_avatar_iv);
        groupNameArrowIV = (ImageView) findViewById(R.id.group_name_arrow_im);

        RelativeLayout searchHistory = (RelativeLayout) findViewById(R.id.search_group_chat_rl);
        searchHistory.setOnClickListener(this);

        // 初次运行初始化按钮不可用
        // 当获得关联discussion后设置为可用
        setRemindSwitch.setClickable(false);
        // Both clickable and enabled are cleared so taps do nothing until
        // DataLoadTask.onPostExecute attaches the listeners and re-enables all four switches.
        setRemindSwitch.setEnabled(false);
        notdisturbSwitch.setClickable(false);
        notdisturbSwitch.setEnabled(false);
        displayScopeSwitch.setClickable(false);
        displayScopeSwitch.setEnabled(false);
        chatSettopSwitch.setClickable(false);
        chatSettopSwitch.setEnabled(false);

        backBtn.setVisibility(View.VISIBLE);
        memberRL.setOnClickListener(this);
        reminderRL.setOnClickListener(this);
        addConfBtn.setOnClickListener(this);
        startChatBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        quitBtn.setOnClickListener(this);
        nameRL.setOnClickListener(this);
        avatarArea.setOnClickListener(this);
    }

    /**
     * set the on click listener on begin not disturb <br/>
     */
    public void setClickListener4NotDisturb() {
        LogUtil.i(TAG, "start register listener for notdisturbBtn.");
        // Only ACTION_DOWN is checked: consuming it while the group has ended or the user has left
        // keeps the switch from seeing the gesture, and checkDiscussionQuit shows the explanatory
        // alert. Every other event returns false and reaches the switch as usual.
        notdisturbSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (checkDiscussionQuit()) {
                            // 消费触摸事件,不改变switch的checked状态
                            return true;
                        }
                }
                return false;
            }
        });

        notdisturbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked maps to type 3 and unchecked to 0; the task turns type 3 into flag 1 for
                // both the local store and the server call.
                GroupSetNotDisturbTask switchTask = new GroupSetNotDisturbTask(mContext, isChecked ? 3 : 0, discussionID);
                switchTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        });
    }

    /**设置消息栈的点击事件*/
    public void setClickListener4ChatSettop()
    {
        LogUtil.i(TAG, "start register listener for chatSettopSwitch.");
        // Same ACTION_DOWN guard as the other switches; the checked-change listener set next is
        // the activity itself, so its onCheckedChanged handles pin-to-top and can reattach itself
        // after a revert.
        chatSettopSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (checkDiscussionQuit()) {
                            return true;
                        }
                }
                return false;
            }
        });
        //设置消息栈的点击监听
        chatSettopSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Kept as a field so the finish callback created inside it can detach and reattach this same
     * listener when it reverts the switch.
     */
    private CompoundButton.OnCheckedChangeListener listener;

    /**聊天过程只显示部分内容的按钮点击事件*/
    public void setClickListener4DisplayScope() {
        displayScopeSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        if (checkDiscussionQuit()) {
                            return true;
                        }
                }
                return false;
            }
        });

        listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Checked sends scope 1 and unchecked 0; DataLoadTask likewise treats 1 as
                // checked.
                GroupDisplayScopeTask switchTask = new GroupDisplayScopeTask(discussionID, isChecked ? 1 : 0, new OnTaskFinishListener<ReturnMessage>() {
                    @Override
                    public void onFinish(ReturnMessage rm) {
                        if (!rm.isSuccessFul()) {
                            PromptUtil.showToastMessage(getString(R.string.msg_saveto_address_fail), false);
                            // Detaching first makes setChecked(!isChecked) only restore the old
                            // state without launching a second GroupDisplayScopeTask; the same
                            // listener object is then put back.
                            displayScopeSwitch.setOnCheckedChangeListener(null);
                            displayScopeSwitch.setChecked(!isChecked);
                            displayScopeSwitch.setOnCheckedChangeListener(listener);
                        }
                    }
                });
                switchTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        };

        displayScopeSwitch.setOnCheckedChangeListener(listener);
    }

    /**
     * Pins the session when checked and unpins it when unchecked, passing 1 as the third argument
     * to both tasks. On failure the switch is set back to the opposite state with this listener
     * detached, so the revert itself starts no task.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            SessionTopTask task = new SessionTopTask(this, discussionID, 1, null, new OnAsyncTaskFinishListener<ReturnMessage>() {
                @Override
                public void onFinish(ReturnMessage result, Object param) {
                    if (!result.isSuccessFul()) {
                        // Error 13002 picks its own message instead of the generic pin failure
                        // text.
                        if (result.errorCode == 13002) {
                            PromptUtil.showToastMessage(getString(R.string.msg_sessionuntop_fail_max), false);
                        } else {
                            PromptUtil.showToastMessage(getString(R.string.msg_sessiontop_fail), false);
                        }
                        // 失败时恢复switch状态,不触发监听
                        chatSettopSwitch.setOnCheckedChangeListener(null);
                        chatSettopSwitch.setChecked(false);
                        chatSettopSwitch.setOnCheckedChangeListener(DisGrpChatOptionsActivity.this);
                    }
                }
            });
            task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        } else {
            SessionUnTopTask task = new SessionUnTopTask(this, discussionID, 1, null, new OnAsyncTaskFinishListener<ReturnMessage>() {
                @Override
                public void onFinish(ReturnMessage result, Object param) {
                    if (!result.isSuccessFul()) {
                        PromptUtil.showToastMessage(getString(R.string.msg_sessionuntop_fail), false);
                        // 失败时恢复switch状态,不触发监听
                        chatSettopSwitch.setOnCheckedChangeListener(null);
                        chatSettopSwitch.setChecked(true);
                        chatSettopSwitch.setOnCheckedChangeListener(DisGrpChatOptionsActivity.this);
                    }
                }
            });
            task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }

    private void registReceiver() {
        // 注册群组更新广播
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.i(TAG, "onReceive->receive broadcast, action = %s", intent.getAction());
                // 在页面开始销毁后,此时mContext为空
                if (mContext == null) {
                    LogUtil.w(TAG, "onReceive -> DisGrpChatOptionsActivity has been destroyed");
                    return;
                }
                // Only the group-update action is handled; the message's protocolid decides which
                // content type the body is cast to and which view update runs.
                if ("com.sellelor.uc.action.groupUpdate".equals(intent.getAction())) {
                    Message msg = (Message) intent.getSerializableExtra("extra_message");
                    if (msg == null) {
                        LogUtil.e(TAG, "onReceive->msg is null", msg);
                        return;
                    }
                    // Member delete, add and kick all reload members from the local store through
                    // refreshMemberList, which also applies a non-empty group name carried in the
                    // content.
                    if (msg.protocolid == GroupMessageId.DisMemberDel.getValue()) {
                        GroupMemberDelContent content = (GroupMemberDelContent) msg.content;
                        if (content != null) {
                            refreshMemberList(content.groupid, content.group_name);
                        }

                    } else if (msg.protocolid == GroupMessageId.DisNameUpdate.getValue()) {
                        GroupNameUpdateContent content = (GroupNameUpdateContent) msg.content;
                        if (content != null) {
                            if (discussion != null) {
                                discussion.name = content.group_name;
                            }
                            // A rename touches only the name views; grpName0TV reuses the size of
                            // the list already loaded and is left alone while no list exists.
                            grpNameTV.setText(content.group_name);
                            if (memberList != null) {
                                grpName0TV.setText(mContext.getString(R.string.contact_count_0, content.group_name, memberList.size()));
                            }
                        }
                    } else if (msg.protocolid == GroupMessageId.DisMemberAdd.getValue()) {
                        GroupMemberAddContent content = (GroupMemberAddContent) msg.content;
                        if (content != null) {
                            refreshMemberList(content.groupid, content.group_name);
                        }
                    } else if (msg.protocolid == GroupMessageId.DisMemberKick.getValue()) {
                        GroupMemberKickContent content = (GroupMemberKickContent) msg.content;
                        if (content != null) {
                            refreshMemberList(content.groupid, content.group_name);
                        }
                    } else if (msg.protocolid == GroupMessageId.DiscussionClose.getValue()) {
                        // A close message switches the end/quit row to the ended label whether or
                        // not the user owns the group.
                        setGroupCloseEnable(true);
                    } else if (msg.protocolid == GroupMessageId.DisAvatarUpdate.getValue()) {
                        GroupAvatarUpdateContent content = (GroupAvatarUpdateContent)msg.content;
                        // refreshGroupAvatar ignores an empty url and a discussion that has not
                        // loaded yet.
                        refreshGroupAvatar(content.avatar);
                    }
                }
            }
        };
        // initData reads discussionID from the intent before calling this method, so the URI ends
        // with the real group id, e.g. ".../group/update/42" for group 42.
        String uri = "gnet://com.sellelor.uc/group/update/" + discussionID;
        BroadcastUtil.registerGroupUpdReceiver(mContext, mReceiver, uri);
    }

    /**
     * Reloads the member list for grpId from the local DAO, replaces memberList and rebuilds
     * discussion.memberIds in the same order. Nothing happens before DataLoadTask has delivered
     * both the discussion and a non-empty list.
     */
    private void refreshMemberList(int grpId, String grpName) {
        if (memberList == null || memberList.size() <= 0) {
            return;
        }
        if (discussion == null || discussion.memberIds == null) {
            return;
        }

        if (!TextUtils.isEmpty(grpName) && discussion != null) {
            discussion.name = grpName;
            grpNameTV.setText(grpName);
        }
        // The query result body is cast to a MemberInfo list and replaces memberList outright on
        // success; on failure both memberList and memberIds keep their old values.
        ReturnMessage rm = AppFactory.getDiscussionDAO().queryMemberList(grpId);
        if (rm.isSuccessFul()) {
            boolean containMe = false;
            List<MemberInfo> newList = (List<MemberInfo>) rm.body;
            memberList = newList;
            int size = newList.size();
            // Ids are copied in list order, and containMe becomes true when any id equals
            // curUserId; e.g. members 5, 7 and 9 with curUserId 7 give containMe true.
            int[] idArr = new int[size];
            for (int i = 0; i < size; i++) {
                idArr[i] = newList.get(i).userID;
                if (idArr[i] == curUserId) {
                    containMe = true;
                }
            }
            discussion.memberIds = idArr;

            // The owner sees end or ended from discussion.isEnd(); others see the quit action
            // while still listed and the already-left label once their id is gone.
            if (curUserIsAdmin(discussion.ownerId)) {
                setGroupCloseEnable(discussion.isEnd());   // 更新按钮
            } else {
                setGroupQuitEnable(containMe);// 更新按钮
            }

            // Both count views use the fresh size; grpName0TV combines it with discussion.name,
            // which may just have been replaced above.
            memberCountTV.setText(mContext.getString(R.string.contact_count_1, size));
            grpName0TV.setText(mContext.getString(R.string.contact_count_0, discussion.name, size));
        } else {
            LogUtil.w(TAG, "refreshMemberList -> after receive a broadcast , try to load this group[%d] from db failed", grpId);
        }
    }

    /**刷新群组头像*/
    public void refreshGroupAvatar(String avatarUrl) {
        // Empty urls and an unloaded discussion are skipped, so the stored url and the avatar view
        // change only together.
        if (TextUtils.isEmpty(avatarUrl)) {
            LogUtil.i(TAG, "refreshGroupAvatar->invalid param of avatarUrl null");
            return;
        }
        if(discussion == null){
            LogUtil.i(TAG,"refreshGroupAvatar->invalid discussion null");
            return;
        }
        discussion.avatarUrl = avatarUrl;
        AvatarUtil.setProjectAvatar(avatarIV, avatarUrl);
    }

    /**
     * true marks the group ended in the border color; false offers the end action in the delete
     * color. Only the label changes: the end_group_rl click still relies on checkDiscussionQuit.
     */
    private void setGroupCloseEnable(boolean enable) {
        if (enable) {
            quitTV.setText(R.string.project_team_already_end);
            quitTV.setTextColor(mContext.getResources().getColor(R.color.common_border_color));
        } else {
            quitTV.setText(R.string.project_team_end);
            quitTV.setTextColor(mContext.getResources().getColor(R.color.swipe_delete_bg));
        }
    }

    /**
     * true offers the quit action in the delete color; false shows the already-left label in the
     * border color.
     */
    private void setGroupQuitEnable(boolean enable) {
        if (enable) {
            quitTV.setText(R.string.project_team_quit);
            quitTV.setTextColor(mContext.getResources().getColor(R.color.swipe_delete_bg));
        } else {
            quitTV.setText(R.string.project_team_already_exit);
            quitTV.setTextColor(mContext.getResources().getColor(R.color.common_border_color));
        }
    }

    public void setClickListener4SetAlertNotify() {
        LogUtil.i(TAG, "start register listener for setTopBtn.");
        setRemindSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        if (checkDiscussionQuit()) {
                            // 消费触摸事件,不改变switch的checked状态
                            return true;
                        }
                }
                return false;
            }
        });

        setRemindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Uses discussion.ID from the loaded group, while the other switch tasks use
                // discussionID from the intent. Type 3 stores alert switch 1 together with the
                // current rule and remindtime.
                GroupSetRemindTask groupSetRemindTask = new GroupSetRemindTask(mContext, isChecked ? 3 : 0, discussion.ID);
                groupSetRemindTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        });
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        LogUtil.i(TAG, "onStart");
        // configurePageWidget runs on every start, so coming back from member, conference or chat
        // screens redraws from the current discussion; on the first start it usually returns early
        // because DataLoadTask is still running.
        configurePageWidget();
        NBSAppInstrumentation.activityStartEndIns();
    }


    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        LogUtil.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Each early return below calls onClickEventExit itself, pairing with this enter call; all
        // other paths reach the exit at the end of the method.
        NBSActionInstrumentation.onClickEventEnter(v, this);

        int id = v.getId();
        if (id == R.id.common_back_btn) {
            onBackPressed();

        } else if (id == R.id.group_name_rl) {
            if(discussion == null){
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // Only the owner may rename, and only while the group is active and joined; others get
            // a no-permission toast.
            if (curUserIsAdmin(discussion.ownerId)) {
                if (!checkDiscussionQuit())
                    showNameUpdateUI();
            } else {
                PromptUtil.showToastMessage(getString(R.string.chatoption_group_no_permission_update_name), mContext, false);
            }

        } else if (id == R.id.group_memeber_rl) {
            // Both the discussion and the member list are passed on, so the member screen opens
            // only after both have loaded.
            if(memberList == null || discussion == null){
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            Intent intent = new Intent(DisGrpChatOptionsActivity.this, MemberListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("extra_discussion", discussion);
            bundle.putParcelableArrayList("extra_contacter_list", (ArrayList) memberList);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (id == R.id.group_set_time_rl) {
            if(checkDiscussionQuit()){
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // The current rule and seconds-of-day time seed the picker; its result returns under
            // REQUESTCODE_SET_GROUP_REMIND.
            Intent setTimeIntent = new Intent(this, SetReminderTimeActivity.class);
            setTimeIntent.putExtra("extra_voice", rule);
            setTimeIntent.putExtra("remindtime", remindtime);
            startActivityForResult(setTimeIntent, REQUESTCODE_SET_GROUP_REMIND);

        } else if (id == R.id.end_group_rl) {
            if (!checkDiscussionQuit()) {  // 已经讨论组结束,不能弹出菜单
                showQuitMsgMenu();
            }

        } else if (id == R.id.add_conf_btn) {
            if (checkDiscussionQuit()) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            if(discussion ==null){
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            Intent addConf = new Intent(this, AddConferenceActivity.class);
            addConf.putExtra("extra_discussion", discussion);
            startActivity(addConf);

        } else if (id == R.id.start_chat_btn) {
            if (checkDiscussionQuit()) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            if(discussion == null){
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            startChat();

        } else if (id == R.id.group_avatar_operate_area) {

            if(discussion == null){
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            if (curUserIsAdmin(discussion.ownerId)) {
                if (checkDiscussionQuit()) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                // A new random file name on each click keeps an earlier capture from being reused;
                // the path is read again by the capture and crop-retry handlers.
                shootImagePath = Configuration.getTempDirectoryPath() + UniqueKeyUtil.generateRandomUUID() + ".jpg";
                if (chooseAvtarDialog != null) {
                    chooseAvtarDialog.show();
                } else {
                    // The dialog's vertical position is the avatar area's screen y plus 38 dp in
                    // pixels, e.g. y = 400 px at density 2 gives 476.
                    int[] location = new int[2];
                    avatarArea.getLocationOnScreen(location);
                    chooseAvtarDialog = PromptUtil.showChooseAvatarDialog(0,
                            location[1] + DimenUtil.dp2px(38), mContext, this);
                }
            } else {
                PromptUtil.showToastMessage(getString(R.string.chatoption_group_no_permission_update_logo),
                        mContext,
                        false);
            }
        } else if (id == R.id.choose_btn) {
            // These three ids belong to the avatar dialog's buttons, which can only be pressed
            // after that dialog has been created.
            chooseAvtarDialog.dismiss();
            ImageUtil.choosePhoto(this);
        } else if (id == R.id.taken_btn) {
            chooseAvtarDialog.dismiss();
            ImageUtil.takePhoto(this, shootImagePath);
        } else if (id == R.id.cancel_btn) {
            chooseAvtarDialog.dismiss();
            chooseAvtarDialog.cancel();
        } else if (id == R.id.search_group_chat_rl) {//根据模块过滤
            // Search runs only for a positive id; the second argument 1 is passed to
            // SearchFromSpecifiedMsg as is.
            if(discussionID > 0){
                IntentUtil.showSearchUI(this, new SearchFromSpecifiedMsg(discussionID, 1));
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }


    /**
     * Shows the first two views and hides the third, whatever the method name suggests.
     */
    public void setViewGone(View mTopLy, View mSeachLy, View mFunctionLy) {
        mTopLy.setVisibility(View.VISIBLE);
        mSeachLy.setVisibility(View.VISIBLE);
        mFunctionLy.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK with the id, name, pin state and end-or-quit flag is set only once the
        // discussion has loaded; before that the caller gets the default result without these
        // extras.
        Intent intent = new Intent();
        intent.putExtra("extra_group_id", discussionID);
        if(discussion != null){
            intent.putExtra("extra_group_name", discussion.name);
            intent.putExtra("extra_is_top", chatSettopSwitch.isChecked());
            // True when discussion.joinState is false, which the quit path sets before finishing.
            intent.putExtra("extra_end_or_quit", !discussion.joinState);

            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    /**
     * Returns true when the group has ended or the user has left, and then also shows the matching
     * alert, so callers show nothing of their own. The ended check comes first, so a group that is
     * both ended and left shows the ended message. Both checks look up stored state by
     * discussionID on every call rather than reading the loaded discussion object.
     */
    public boolean checkDiscussionQuit() {
        if (AppFactory.getDiscussionDAO().isDiscussionStateEnded(discussionID)) {
            PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title),
                    getString(R.string.chatoption_group_end_msg), mContext);
        } else if (!DiscussionMgr.getInstance().isDiscussionJoined(discussionID)) {
            PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title),
                    getString(R.string.chatoption_group_quit_msg), mContext);
        } else {
            return false;   // 正常状态
        }
        return true;    // 已经结束或已退出
    }

    /**
     * 进入群组聊天
     */
    private void startChat() {
        ChatSessionHelper.startGroupChat(mContext, discussion, null);
    }

    /**
     * 显示修改群组名页面
     */
    private void showNameUpdateUI() {
        // Also sends discussion.is_display as the update type; the new name comes back under
        // REQUESTCODE_UPDATE_GROUPNAME.
        Intent intent = new Intent(mContext, DiscussionNameUpdateActivity.class);
        intent.putExtra("extra_group_id", discussionID);
        intent.putExtra("extra_group_name", discussion != null ? discussion.name : "");
        intent.putExtra("extra_nameupdate_type", discussion.is_display);
        startActivityForResult(intent, REQUESTCODE_UPDATE_GROUPNAME);
    }

    /**
     * Redraws every settings row from the loaded discussion: end/quit label, owner-only name arrow
     * and avatar area, avatar, name, switch states, reminder row visibility and reminder text.
     * Called from onStart, when a Discussion is published, and after a rename.
     */
    private void configurePageWidget() {
        if(discussion == null){
            LogUtil.w(TAG,"it maybe loading data in background or load failed");
            return;
        }
        // 群创建者是admin , end \ quit group
        if (curUserIsAdmin(discussion.ownerId)) {
            setGroupCloseEnable(discussion.isEnd()); //更新退出讨论组/结束讨论组状态
            groupNameArrowIV.setVisibility(View.VISIBLE);
            avatarArea.setVisibility(View.VISIBLE);
        } else {

            // For non-owners an ended group wins over join state, so the row reads ended even
            // while the user is still a member.
            if(discussion.isEnd()){
                setGroupCloseEnable(true);
            }else{
                setGroupQuitEnable(discussion.joinState);
            }
            // 非 admin 不能修改头像
            groupNameArrowIV.setVisibility(View.GONE);
            avatarArea.setVisibility(View.GONE);
        }

        // group avatar
        AvatarUtil.setProjectAvatar(avatarIV, discussion.avatarUrl);

        // group name
        String groupName;
        if (TextUtils.isEmpty(discussion.name)) { // 名称
            // With no stored name, DiscussionMgr.getNameStrByIds builds one from the avatarUrl
            // field.
            groupName = DiscussionMgr.getNameStrByIds(discussion.avatarUrl);
        } else {
            groupName = discussion.name;
        }
        grpNameTV.setText(groupName);

        LogUtil.i(TAG, "init switch status");
        // init switch status
        setRemindSwitch.setChecked(discussion.alert_switch == 1); //是否设置提醒
        // On the first load these setChecked calls run before any listener is attached; on later
        // calls an unchanged value does not notify, because CompoundButton reports only real state
        // changes.
        notdisturbSwitch.setChecked(discussion.msgNotDisturb == 1);//开启免打扰
        if (discussion.alert_switch == 1) { //是否设置提醒, 没有提醒时设置提醒时间隐藏
            reminderRL.setVisibility(View.VISIBLE);
            hiddenLine.setVisibility(View.VISIBLE);
        } else {
            reminderRL.setVisibility(View.GONE);
            hiddenLine.setVisibility(View.GONE);
        }

        // Stored values replace the defaults only when both are positive; e.g. remindTime 34200
        // shows hour 34200 / 3600 = 9 and minute 570 - 540 = 30, i.e. "09:30". Otherwise the
        // default rule and 32400 stay in the fields and the text views keep what they showed.
        if (discussion.rule > 0 && discussion.remindTime > 0) {
            rule = discussion.rule;
            remindtime = discussion.remindTime;
            remindWeekTV.setText(getRule(discussion.rule));
            remindTimeTV.setText(getTime(discussion.remindTime / 3600,
                    (discussion.remindTime / 60) - ((discussion.remindTime / 3600) * 60)));
        }
    }

    /**
     * 显示退出分组菜单
     */
    private void showQuitMsgMenu() {
        // The menu's texts depend on the owner check, so it cannot be built before the discussion
        // loads.
        if(discussion == null){
            return;
        }
        if (clearMsgMenu != null) {
            clearMsgMenu.dismiss();
            clearMsgMenu = null;
        }
        // A menu already on screen is left as is, so repeated taps do not stack menus.
        if (quitMenu == null || !quitMenu.isShowing()) {
            quitMenu = new MsgPopupMenu(this);
            quitMenu.setCancelMenuVisibility(true); // 显示 取消按钮
            String msg = null;
            // Owners get no title and the end action; everyone else gets a confirmation title and
            // a confirm action.
            if (!curUserIsAdmin(discussion.ownerId)) {
                msg = getString(R.string.chatoption_groupquit_confirm_msg);
            }
            quitMenu.setTitle(msg); // 设置标题

            String menuName = curUserIsAdmin(discussion.ownerId) ? getString(R.string.project_team_end_action)
                    : getString(R.string.setting_base_status_confirm);
            quitMenu.setMenu1(menuName, new View.OnClickListener() { // 设置菜单
                        @Override
                        public void onClick(View view) {
                            NBSActionInstrumentation.onClickEventEnter(view, this);
                            if (quitMenu != null) {
                                quitMenu.dismiss();
                                quitMenu = null;
                            }
                            // ownerId is read when the menu item is tapped, so executeTask sees
                            // the owner at that moment.
                            executeTask(discussion.ownerId);
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    }
            );
            // 显示菜单
            quitMenu.show();
        }
    }

    /**
     * 结束或者退出原群
     */
    private void executeTask(int ownerId) {
        // Owners end the group and everyone else quits it. On result 0 the local discussion is
        // marked, memberList is reloaded, the message tab of the main screen opens and this screen
        // finishes; any other result leaves the screen as it is.
        if (curUserIsAdmin(ownerId)) {

            GroupEndTask groupEndTask = new GroupEndTask(mContext, discussionID, new OnTaskFinishListener<Integer>() {
                @Override
                public void onFinish(Integer result) {
                    if (result == 0) {
                        if (discussion != null) {
                            // Sets the lowest bit of state and keeps the other bits.
                            discussion.state |= 1;
                            refreshMemberList(discussionID, discussion.name);
                            IntentUtil.showMainUI(mContext, R.id.home_message_radiobtn, false, null);
                            finish();
                        }
                    }
                }
            });
            groupEndTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        } else {
            GroupQuitTask quitTask = new GroupQuitTask(mContext, discussionID, new OnTaskFinishListener<Integer>() {
                @Override
                public void onFinish(Integer result) {
                    if (result == 0) {
                        if (discussion != null) {
                            discussion.joinState = false;
                            refreshMemberList(discussionID, discussion.name);
                            IntentUtil.showMainUI(mContext, R.id.home_message_radiobtn, false, null);
                            finish();
                        }
                    }
                }
            });
            quitTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtil.d(TAG, "onActivityResult-> requestCode = %d", requestCode);
        // The returned name is written straight into discussion and the page redrawn; a cancel
        // only logs.
        if (requestCode == REQUESTCODE_UPDATE_GROUPNAME) {

            if (resultCode == RESULT_OK) {
                discussion.name = data.getStringExtra("extra_group_name");
                configurePageWidget();
            } else if (resultCode == RESULT_CANCELED) {
                LogUtil.d(TAG, "onActivityResult-> update groupname canceled");
            }
        } else if (requestCode == REQUESTCODE_SET_GROUP_REMIND) {

            // Any returned data counts as a change, whatever the resultCode.
            if (data != null) {
                rule = data.getIntExtra("rule", AlertRuleType.NoDay.getValue());
                // The returned alert time is in seconds; hour and minute are read in the device
                // time zone and turned back into seconds after midnight, e.g. 14:45 gives (14 * 60
                // + 45) * 60 = 53100.
                nextAlertTime = data.getIntExtra("remindtime", 0);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(nextAlertTime * 1000L);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                remindtime = (hour * 60 + minute) * 60;
                discussion.rule = rule;
                discussion.remindTime = remindtime;
                remindWeekTV.setText(getRule(rule));
                remindTimeTV.setText(getTime(hour, minute));

                // Type 3 turns the reminder on and stores the rule and remindtime just set above.
                GroupSetRemindTask groupSetRemindTask = new GroupSetRemindTask(mContext, 3, discussionID);
                groupSetRemindTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        } else if (requestCode == 8) {//选择图片返回
            // Three sources are tried in turn: a bitmap in "data", a path in "extra_file_name",
            // then the "_data" column of the returned content URI. A path that does not point to a
            // file ends in a not-exist toast.
            if (data != null) {
                Bitmap photo = data.getParcelableExtra("data");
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
                        LogUtil.d(TAG, "onActivityResult-> uri = %s", uri);
                        String[] filePathColumn = {"_data", "_display_name", "_size"};
                        // Column 0 of the projection is "_data", the file path read below.
                        Cursor cursor = cResolver.query(uri, filePathColumn, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            filePath = cursor.getString(0);
                        }
                        if (cursor != null) {
                            // Closed on both the found and the empty-result paths.
                            cursor.close();
                        }
                    }
                    if (!FileUtil.fileExists(filePath)) {
                        PromptUtil.showToastMessage(mContext.getString(R.string.chat_image_resend_notexist_msg), true);
                    } else {
                        try {
                            ImageUtil.doCropPhoto(this, filePath);
                        } catch (Exception e) {
                            LogUtil.e(TAG, "onActivityResult->exception", e);
                        }
                    }
                }
            }
        } else if (requestCode == 2) { //拍照返回

            LogUtil.i(TAG, "take photo success, try to crop photo");
            // The captured file is looked for at shootImagePath only when external storage is
            // present; if the file is missing nothing happens.
            if (DeviceUtil.hasSDCard()) {
                if (FileUtil.fileExists(shootImagePath)) {
                    LogUtil.i(TAG, "shootImagePath:%s", shootImagePath);
                    ImageUtil.doCropPhoto(this, shootImagePath);
                }
            } else {
                // Duration 1 is the value of Toast.LENGTH_LONG.
                Toast.makeText(this, getString(R.string.common_sdcard_notfound_msg), 1).show();
            }

        } else if (requestCode == 7) { //裁剪图片返回,裁剪完成后上传头像
            if (resultCode == RESULT_OK) {
                LogUtil.i(TAG, "image crop sucess, try to upload avatar");
                // The crop screen returns the cropped file path, which is uploaded directly;
                // result code 1 instead restarts capture into the same shootImagePath.
                String avatarPath = data.getStringExtra("extra_media_content");
                uploadAvatar(avatarPath);
            } else if (resultCode == 1) {
                ImageUtil.takePhoto(this, shootImagePath);
            }
        }
    }

    /**
     * Maps each weekday value of AlertRuleType to an "every day" string; any other value, such as
     * NoDay, falls back to the set-remind-time prompt.
     */
    private CharSequence getRule(int rule) {
        CharSequence ruleStr;
        if (rule == AlertRuleType.Sunday.getValue()) {
            ruleStr = getString(R.string.project_team_alert_every_sunday);
        } else if (rule == AlertRuleType.Monday.getValue()) {
            ruleStr = getString(R.string.project_team_alert_every_monday);
        } else if (rule == AlertRuleType.Tuesday.getValue()) {
            ruleStr = getString(R.string.project_team_alert_every_tuesday);
        } else if (rule == AlertRuleType.Wednesday.getValue()) {
            ruleStr = getString(R.string.project_team_alert_every_wednesday);
        } else if (rule == AlertRuleType.Thursday.getValue()) {
            ruleStr = getString(R.string.project_team_alert_every_thursday);
        } else if (rule == AlertRuleType.Friday.getValue()) {
            ruleStr = getString(R.string.project_team_alert_every_friday);
        } else if (rule == AlertRuleType.Saturday.getValue()) {
            ruleStr = getString(R.string.project_team_alert_every_saturday);
        } else {
            ruleStr = getString(R.string.project_team_set_remindtime);
        }
        return ruleStr;
    }

    private CharSequence getTime(int remindHour, int remindMinute) {
        // Pads each part to two digits, e.g. getTime(7, 5) gives "07:05" and getTime(21, 30) gives
        // "21:30"; values of 100 or more are not cut.
        CharSequence timeStr = new StringBuilder().append(remindHour < 10 ? "0" + remindHour : remindHour).append(":")
                .append(remindMinute < 10 ? "0" + remindMinute : remindMinute).toString();
        return timeStr;
    }

    private CharSequence getRuleAndTime(int rule, int remindHour, int remindMinute) {
        // Joins the rule text and the time with one space, e.g. the every-Monday text followed by
        // "09:00".
        CharSequence ruleAndTimeStr = getRule(rule) + " " + getTime(remindHour, remindMinute);
        return ruleAndTimeStr;
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered first so no more group broadcasts arrive; clearing mContext
        // afterwards is the flag the receiver and the AsyncTask callbacks check before touching
        // views.
        LogUtil.i(TAG, "onDestroy");
        //注销广播
        BroadcastUtil.unregisterReceiver(mReceiver);
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
        mContext = null;
        super.onDestroy();
    }


    //触发底层上传文件
    public void uploadAvatar(final String localpath) {
        // File transport callback. result 0 with progress below 100 does nothing, so progress
        // ticks are ignored; at 100 the download URL is cached against the local file and handed
        // to AvatarUpdateTask.
        final FileTransportFS.FSUploadCallBack frameCallback = new FileTransportFS.FSUploadCallBack() {

            @Override
            public void callBack(long taskID, String serverURL, String localSavePath, int result, int progress,
                                 String downLoadURL, String thumbURL) {
                if (result == 0) {

                    if (progress >= 100) {
                        LogUtil.d(TAG, "callBack->downURL = %s", downLoadURL);
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                            pDialog = null;
                        }
                        ImageUtil.addImageToCache(downLoadURL, localpath);
                        final String downURL = downLoadURL;
                        // The logo update is posted through TimerUtil rather than started inside
                        // the callback; AvatarUpdateTask.onPreExecute then shows its own progress
                        // dialog.
                        TimerUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                AvatarUpdateTask avatarUpdateTask = new AvatarUpdateTask(mContext);
                                avatarUpdateTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, discussionID, downURL);
                            }
                        });
                    }
                } else if (result == 1 && progress == 33) { // 网络异常
                    // Reached for result 1 with progress 33, treated as a network error; every
                    // other combination falls to the generic failure branch below.
                    TimerUtil.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                                pDialog = null;
                            }
                            PromptUtil.showProgressResult(mContext, mContext.getString(R.string.common_network_error_msg),
                                    33, null);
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
                            PromptUtil.showProgressResult(mContext, getString(R.string.common_failure),
                                    -1, null);
                        }
                    });
                }
            }
        };
        int fileType = 81;
        // The second argument is a random long from 0 to 1000 from Math.round, and 81 is passed as
        // the file type byte.
        ReturnMessage rm = FileTransportManager.instance().fsUpload(localpath,
                Math.round(Math.random() * 1000), (byte) fileType, frameCallback);
        LogUtil.i(TAG, "try to call [fsUpload] jni api method");
        if (rm.isSuccessFul()) {
            // On success the body is the upload task id, which the progress dialog's cancel
            // handler uses to stop this upload.
            final long taskId = (Long) rm.body;
            pDialog = PromptUtil.showProgressMessage(mContext.getString(R.string.common_waiting_msg),
                    mContext, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            LogUtil.i(TAG, "[FS] cancel this fsupload avatar task");
                            FileTransportManager.instance().cancelFSUploadByTaskId(taskId);
                            PromptUtil.showToastMessage(mContext.getString(R.string.setting_cancel_update_avatar_task),
                                    mContext, false);
                        }
                    });
        } else {
            PromptUtil.showProgressResult(mContext, getString(R.string.common_failure), -1, null);
        }
    }

    /**
     * Sends the uploaded avatar URL to the server as the group logo. Params are an Integer group
     * id and a String url, and the returned ReturnMessage has its body replaced by the url so
     * onPostExecute can show it.
     */
    class AvatarUpdateTask extends AsyncTask<Object, Void, ReturnMessage> {
        private Context instance;

        private AvatarUpdateTask(Context instance) {
            this.instance = instance;
        }

        @Override
        protected ReturnMessage doInBackground(Object... params) {
            ReturnMessage rm;
            // Fewer than two params yields code 101, which lands in the default branch of
            // onPostExecute.
            if (params == null || params.length < 2) {
                LogUtil.i(TAG, "doInBackground->Invalid params null");
                rm = new ReturnMessage(101);
            } else {
                int groupId = (Integer) params[0];
                String avatarUrl = (String) params[1];
                rm = DiscussionMgr.getInstance().updateGroupLogo(groupId, avatarUrl);
                rm.body = avatarUrl;
            }
            return rm;
        }

        @Override
        protected void onPreExecute() {
            // 显示等待框
            pDialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg),
                    instance, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            LogUtil.i(TAG, "[UCCServer] cancel the task of update avatar");
                            // cancel(true) makes AsyncTask call onCancelled instead of
                            // onPostExecute, so the success toast and avatar refresh are skipped.
                            cancel(true);
                            PromptUtil.showToastMessage(instance.getString(R.string.setting_cancel_update_avatar_task),
                                    instance, false);
                        }
                    });
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {

            // 在页面开始销毁后,此时mContext为空
            if (mContext == null) {
                LogUtil.w(TAG, "onPostExecute -> Activity has been destroyed!");
                return;
            }

            if (pDialog != null) {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }
            pDialog = null;
            // 0 refreshes the avatar from the url in body; 170 and 10151 have their own messages;
            // any other code shows the timeout message.
            switch (result.errorCode) {
                case 0:
                    PromptUtil.showProgressResult(instance, getString(R.string.setting_upload_avatar_success),
                            0, null);
                    refreshGroupAvatar((String)result.body);
                    break;
                case 170:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.common_network_error_msg),
                            170, null);
                    break;
                case 10151:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.common_param_error_msg),
                            10151, null);
                    break;
                default:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.login_network_timeout_msg),
                            -1, null);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            LogUtil.i(TAG, "cancel UCCserver task success!");
            if (pDialog != null) {
                pDialog.dismiss();
            }
            super.onCancelled();
        }
    }

    // 设置(取消)免打扰任务
    public class GroupSetNotDisturbTask extends AsyncTask<Void, ReturnMessage, Integer> {
        private static final String TAG = "GroupSetNotDisturbTask";
        private Context context;
        private int TASK_TYPE;
        private int group_id;

        public GroupSetNotDisturbTask(Context context, int type, int group_id) {
            this.context = context;
            this.TASK_TYPE = type;
            this.group_id = group_id;
        }

        /**
         * Writes the do-not-disturb flag locally with one retry, publishes the local result so the
         * UI updates, then calls the server. A second local failure returns -1 and skips both the
         * UI update and the server call.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            LogUtil.d(TAG, "doInBackground->groupid = %d", group_id);
            ReturnMessage rm = AppFactory.getDiscussionDAO().updateDiscussionNotDisturb(group_id, TASK_TYPE == 3 ? 1 : 0);
            if (!rm.isSuccessFul()) {
                rm = AppFactory.getDiscussionDAO().updateDiscussionNotDisturb(group_id, TASK_TYPE == 3 ? 1 : 0);
                if (!rm.isSuccessFul()) {
                    LogUtil.w(TAG, "doInBackground -> update local group[%d] not disturb failed", group_id);
                    return -1;
                }
            }
            LogUtil.i(TAG, "doInBackground -> update local group[%d] not disturb success , start commit to server",
                    group_id);
            // local data update success , commit to server
            publishProgress(rm);
            // Runs after publishing, so the UI already reflects the local change; its
            // ReturnMessage is not read.
            DiscussionMgr.getInstance().groupSetNotDisturb(group_id, TASK_TYPE == 3 ? 1 : 0);
            // rm is non-null here, so the result is the local write's error code.
            return rm != null ? rm.errorCode : 171;
        }

        @Override
        protected void onProgressUpdate(ReturnMessage... values) {
            if (values == null || values.length == 0) {
                return;
            }
            LogUtil.d(TAG, "onProgressUpdate->resultCode = %d", values[0].errorCode);
            if (mContext == null) {
                LogUtil.w(TAG, "onProgressUpdate->activity has been destroyed");
                return;
            }
            switch (values[0].errorCode) {
                case 0:
                    LogUtil.i(TAG, "onProgressUpdate -> update group[%d] not disturb success", group_id);
                    // Only local success updates the cached discussion and broadcasts the new
                    // state with this activity's discussionID.
                    if (TASK_TYPE == 3) {
                        if (discussion != null) discussion.msgNotDisturb = 1;
                        BroadcastUtil.sendGroupChatNoDisturbBroadcast(true, discussionID);
                    } else {
                        if (discussion != null) discussion.msgNotDisturb = 0;
                        BroadcastUtil.sendGroupChatNoDisturbBroadcast(false, discussionID);
                    }
                    break;
                default:
                    LogUtil.w(TAG, "onProgressUpdate -> update group[%d] not disturb failed", group_id);
                    break;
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

    // 设置群组提醒
    public class GroupSetRemindTask extends AsyncTask<Void, ReturnMessage, Integer> {
        private static final String TAG = "GroupSetTopTask";
        private Context context;
        private int TASK_TYPE;
        private int group_id;

        public GroupSetRemindTask(Context context, int type, int group_id) {
            this.context = context;
            this.TASK_TYPE = type;
            this.group_id = group_id;
        }

        /**
         * Two local writes, alert switch then reminder info, each retried once; either failing
         * twice returns -1. Only after both succeed is the local result published and the server
         * told. rule and remindtime are read from the activity fields on the background thread at
         * the moment each call runs.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            Integer taskResult;
            ReturnMessage rm = new ReturnMessage();
            if (!AppFactory.getDiscussionDAO().updateDiscussionAlertSwitch(group_id, TASK_TYPE == 3 ? 1 : 0).isSuccessFul()) {
                if (!AppFactory.getDiscussionDAO().updateDiscussionAlertSwitch(group_id, TASK_TYPE == 3 ? 1 : 0).isSuccessFul()) {
                    LogUtil.w(TAG, "doInBackground -> update local group[%d] remind failed", group_id);
                    taskResult = -1;
                    return taskResult;
                }
            }

            // remindtime is stored as a decimal string, e.g. 32400 becomes "32400".
            rm = AppFactory.getDiscussionDAO().saveOrUpdateGroupRemindInfo(group_id, rule, String.valueOf(remindtime));
            if (!rm.isSuccessFul()) {
                rm = AppFactory.getDiscussionDAO().saveOrUpdateGroupRemindInfo(group_id, rule, String.valueOf(remindtime));
                if (!rm.isSuccessFul()) {
                    LogUtil.w(TAG, "doInBackground -> update local group[%d] remind failed", group_id);
                    return -1;
                }
            }

            LogUtil.i(TAG, "doInBackground -> update local group[%d] remind success , start commit to server",
                    group_id);
            // local data update success , commit to server
            publishProgress(rm);
            DiscussionMgr.getInstance().setGroupRemind(group_id, rule, String.valueOf(remindtime), TASK_TYPE == 3 ? 1 : 0);
            taskResult = rm != null ? rm.errorCode : 171;
            return taskResult;
        }

        @Override
        protected void onProgressUpdate(ReturnMessage... values) {

            if (mContext == null) {
                LogUtil.w(TAG, "handleResult->activity has been destroyed");
                return;
            }

            if (values == null || values.length == 0) {
                return;
            }

            switch (values[0].errorCode) {
                case 0:
                    LogUtil.i(TAG, "onProgressUpdate -> update group[%d] remind success", group_id);
                    if (TASK_TYPE == 3) {
                        // Type 3 copies rule and remindtime into discussion, shows the reminder
                        // row and registers the alarm with nextAlertTime cast to int seconds.
                        discussion.alert_switch = 1; // 打开消息提醒
                        discussion.rule = rule;
                        discussion.remindTime = remindtime;
                        if (discussion.rule > 0 && discussion.remindTime > 0) {
                            remindWeekTV.setText(getRule(discussion.rule));
                            remindTimeTV.setText(getTime(discussion.remindTime / 3600,
                                    (discussion.remindTime / 60) - ((discussion.remindTime / 3600) * 60)));
                        }
                        reminderRL.setVisibility(View.VISIBLE);
                        hiddenLine.setVisibility(View.VISIBLE);
                        TimerUtil.registRemindTask(mContext, (int)nextAlertTime, rule, discussionID);
                    } else {
                        // Turning off hides the row and ends the timer; rule and remindTime stay
                        // in discussion for the next time the reminder is enabled.
                        discussion.alert_switch = 0; // 关闭消息提醒
                        reminderRL.setVisibility(View.GONE);
                        hiddenLine.setVisibility(View.GONE);
                        TimerUtil.endRemindTask(context, discussionID);
                    }
                    break;
                default:
                    LogUtil.w(TAG, "onProgressUpdate -> update group[%d] remind failed", group_id);
                    break;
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
     * OverScrollView callbacks; both only log.
     */
    @Override
    public void headerScroll() {
        LogUtil.i(TAG, "header scroll");
    }

    @Override
    public void footerScroll() {
        LogUtil.i(TAG, "footer scroll");
    }

    class DataLoadTask extends AsyncTask<Void, ReturnMessage, Integer> {
        /**
         * Publishes in a fixed order: local Discussion, local member list, local display scope,
         * then server data. onProgressUpdate tells them apart by the type of body, so each
         * ReturnMessage carries exactly one of Discussion, List or Integer.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            ReturnMessage temp; // 临时变量

            LogUtil.d(TAG, "dataLoad->get discussion info ...");
            ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionGroup(discussionID);
            // -1 marks a scope not read locally, so a server value other than -1 then differs and
            // is published.
            int display_scope = -1;
            if(rm.isSuccessFul()) {
                publishProgress(rm);
                LogUtil.d(TAG, "dataLoad-> get discussion member infos ...");
                rm = DiscussionMgr.getInstance().getDiscussionMemberList(discussionID);
                if (rm.isSuccessFul()) {
                    publishProgress(rm);
                }
                display_scope = AppFactory.getDiscussionDAO().queryDisplayScope(discussionID, curUserId);
                // A negative value from the DAO is only logged and the switch keeps its state.
                if(display_scope >= 0) {
                    ReturnMessage scopeResult = new ReturnMessage();
                    scopeResult.body = display_scope;
                    publishProgress(scopeResult);
                }else{
                    LogUtil.i(TAG,"dataLoad-> query display_scope is %d ,discussionID:%d , curUserId:%d",display_scope,discussionID,curUserId);
                }
            }

            // The server is asked with second argument 0 on every run, even when the local load
            // succeeded.
            temp = DiscussionMgr.getInstance().getDiscussionFromServer(discussionID, 0);
            if(temp.isSuccessFul()) {
                // rm holds the member-list result when the group load succeeded and the group-load
                // result otherwise, so this branch also runs when the discussion loaded locally
                // but its members did not.
                List<MemberInfo> members = ((Discussion)temp.body).memberList;
                // The server copy is shown only when the local load failed. In that case its
                // Discussion goes out first, then the member list in a separate ReturnMessage.
                if(!rm.isSuccessFul()){
                    publishProgress(temp);
                    ReturnMessage memberResult = new ReturnMessage();
                    memberResult.body = members;
                    publishProgress(memberResult);
                 }
                if(members != null) {
                    for (MemberInfo m : members) {
                        if (curUserId == m.userID) {
                            // Only the current user's entry matters; its scope is published when
                            // it differs from the local one, so the server value is the one shown,
                            // e.g. local 0 and server 1 turns the switch on.
                            if (display_scope != m.display_scope) {
                                ReturnMessage serverScope = new ReturnMessage();
                                serverScope.body = m.display_scope;
                                publishProgress(serverScope);
                            }
                            break;
                        }
                    }
                }
            }

            // The code reflects local loading only; a successful server fetch after a local
            // failure still reports the local error to onPostExecute.
            return rm.errorCode;
        }

        @Override
        protected void onProgressUpdate(ReturnMessage... values) {
            super.onProgressUpdate(values);
            // Every publishProgress call in doInBackground passes exactly one value, so values[0]
            // is present.
            Object obj = values[0].body;
            LogUtil.d(TAG, "onProgressUpdate->obj: %s", obj);

            // 在页面开始销毁后,此时mContext为空
            if (mContext == null) {
                LogUtil.w(TAG, "onProgressUpdate->activity has been destroyed");
                return;
            }

            // A Discussion redraws the page; a List updates both count views and reads
            // discussion.name, which the publishing order has already set; an Integer sets the
            // display-scope switch, with 1 meaning checked.
            if (obj instanceof Discussion) {
                discussion = (Discussion) obj;
                configurePageWidget();
            } else if (obj instanceof List) {
                memberList = (List<MemberInfo>)obj;
                if (memberList != null) {
                    int len = memberList.size();
                    memberCountTV.setText(mContext.getString(R.string.contact_count_1, len));
                    grpName0TV.setText(mContext.getString(R.string.contact_count_0, discussion.name, len));
                }
            } else if (obj instanceof Integer) {
                int display_scope = (Integer)obj;
                // No listener is attached yet during loading, so this does not start a
                // GroupDisplayScopeTask.
                displayScopeSwitch.setChecked(display_scope == 1);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // 在页面开始销毁后,此时mContext为空
            if (mContext == null) {
                LogUtil.w(TAG, "onPostExecute->activity has been destroyed");
                return;
            }
            // 158 shows zero members instead of an error dialog, and other nonzero codes go to
            // ErrorHandler; the switches are enabled in every case.
            if(result != 0) {
                LogUtil.e(TAG,"DataLoadTask->error resultcode = %d",result);
                if(result == 158){
                    memberCountTV.setText(mContext.getString(R.string.contact_count_1, 0));
                    grpName0TV.setText(mContext.getString(R.string.contact_count_0, (discussion != null ? discussion.name : ""), 0));
                }else {
                    ErrorHandler.handleErrorCode(mContext, result, null);
                }
            }
            // Listeners are attached only now, after the progress updates have set the starting
            // switch states, so loading never starts a save task. Each call also installs the
            // ACTION_DOWN guard for its switch.
            setClickListener4SetAlertNotify();
            setClickListener4NotDisturb();
            setClickListener4ChatSettop();
            setClickListener4DisplayScope();

            setRemindSwitch.setClickable(true);
            setRemindSwitch.setEnabled(true);
            notdisturbSwitch.setClickable(true);
            notdisturbSwitch.setEnabled(true);
            chatSettopSwitch.setClickable(true);
            chatSettopSwitch.setEnabled(true);
            displayScopeSwitch.setClickable(true);
            displayScopeSwitch.setEnabled(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    private boolean curUserIsAdmin(int ownerId) {
        // Owner rights mean the group's ownerId equals the signed-in user id; no other role is
        // checked.
        return ownerId == curUserId;
    }

    @Override
    protected void setStatusBarBg(Activity activity) {
        ViewUtil.setStatusBarBg(activity, R.color.base_bg_dark_blue);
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
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }
}
