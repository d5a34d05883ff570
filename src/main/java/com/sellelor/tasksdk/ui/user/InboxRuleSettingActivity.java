/*
 * Creates or edits an inbox rule that routes items from a chosen manager to a chosen folder. An
 * InboxRule extra puts the screen in edit mode, prefilling both selections and showing a delete
 * area; without it a new rule is built. Picking the sender first fetches the rule list, and its
 * reply, matched by call id, opens the member picker with request 32; the folder picker uses
 * request 35, and both results land in onActivityResult, which updates the fields and the done
 * button. Done opens an apply dialog whose choice decides isApplyNow in submitResult, and the
 * service's create, update and delete replies close the screen on success or toast on failure.
 */
package com.sellelor.tasksdk.ui.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.widget.CircleImageView;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.entity.InboxRule;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.event.InboxRuleEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.sellelor.tasksdk.ui.mf.FolderSelectActivity;
import com.sellelor.tasksdk.ui.view.UserConfirmApplyDialog;
import com.sellelor.tasksdk.ui.view.UserConfirmDialog;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

/**
 * Inbox Rule setting activity
 * 
 */
@NBSInstrumented
public class InboxRuleSettingActivity extends BaseActivity implements InboxRuleEvent.IInboxRuleEvent {
    private final static String TAG = InboxRuleSettingActivity.class.getSimpleName();

    public NBSTraceUnit _nbs_trace;
    private Context context;
    private Toolbar toolbar;
    private TextView titleTV;
    private TextView completeTV;
    private RelativeLayout fromWhoAreaRL;

    private TextView fromWhoTitleTV;
    private CircleImageView fromWhoAvatarCIV;
    private TextView fromWhoNameTV;
    private RelativeLayout toWhereAreaRL;
    private TextView toWhereFolderTV;
    private RelativeLayout deleteAreaRL;

    /**
     * Call id returned by the latest list request; onInboxRuleGet compares against it so replies
     * to other list requests don't open the picker.
     */
    private int getInboxRuleListCallId;

    /**
     * Current sender selection; with folder, it must be non-null before the done button turns
     * active.
     */
    private Member member;
    private Folder folder;
    /**
     * Non-null only in edit mode; submitResult updates this object instead of creating a new rule.
     */
    private InboxRule inboxRule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        LogUtil.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        context = this;
        // initView must precede initData because initData writes to the views and attaches
        // listeners to them.
        initView();
        registerService();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        setContentView(R.layout.ts_setting_inbox_rule);

        toolbar = (Toolbar) findViewById(R.id.ts_common_tool_bar);
        titleTV = (TextView) findViewById(R.id.ts_common_title_tv);
        completeTV = (TextView) findViewById(R.id.tv_title_right);
        setSupportActionBar(toolbar);

        fromWhoAreaRL = (RelativeLayout) findViewById(R.id.ts_setting_inbox_rule_from_who_area);
        fromWhoTitleTV = (TextView) findViewById(R.id.ts_setting_inbox_rule_from_who_title);
        fromWhoAvatarCIV = (CircleImageView) findViewById(R.id.ts_setting_inbox_rule_from_who_avatar);
        fromWhoNameTV = (TextView) findViewById(R.id.ts_setting_inbox_rule_from_who_name);
        toWhereAreaRL = (RelativeLayout) findViewById(R.id.ts_setting_inbox_rule_to_where_area);
        toWhereFolderTV = (TextView) findViewById(R.id.ts_setting_inbox_rule_to_where_name);
        deleteAreaRL = (RelativeLayout) findViewById(R.id.ts_setting_inbox_rule_delete_area);
    }

    private void registerService() {
        ServiceFactory.instance().getInboxRuleListener().registerEvent(this);
    }

    private void unregisterService() {
        ServiceFactory.instance().getInboxRuleListener().unregisterEvent(this);
    }

    private void initData() {
        // The extra decides the mode: present means edit an existing rule, absent means create a
        // new one.
        inboxRule = getIntent().getParcelableExtra("extra_inbox_rule");
        completeTV.setVisibility(View.VISIBLE);
        completeTV.setText(R.string.ts_common_done);
        if (inboxRule != null) {
            titleTV.setText(R.string.ts_setting_inbox_rule_edit_msg);
            member = inboxRule.fromManager;
            showMember(member);
            folder = inboxRule.targetFolder;
            showFolder(folder);
            // The delete area is shown only in edit mode, since there is nothing to delete when
            // creating.
            deleteAreaRL.setVisibility(View.VISIBLE);
            deleteAreaRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    UserConfirmDialog dialog = new UserConfirmDialog(context, getString(R.string.ts_inbox_rule_delete_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSActionInstrumentation.onClickEventEnter(v, this);
                            // Deletes by local id; the result comes back through
                            // onInboxRuleDelete, which closes the screen on success.
                            ServiceFactory.instance().getInboxRuleService().deleteInboxRule(inboxRule.getLocalID());
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSActionInstrumentation.onClickEventEnter(v, this);
                            // Nothing to do.
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    });
                    dialog.show();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        } else {
            titleTV.setText(R.string.ts_setting_inbox_rule_create_msg);
        }

        // Evaluated once here, with both selections set in edit mode and neither in create mode,
        // and again after each picker result.
        setCompleteButtonStatus();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        fromWhoAreaRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // The picker is not opened here; onInboxRuleGet opens it when the reply carrying
                // this call id arrives.
                getInboxRuleListCallId = ServiceFactory.instance().getInboxRuleService().getInboxRuleList();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        toWhereAreaRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                Intent intent = new Intent(context, FolderSelectActivity.class);
                // The current folder is passed as the preselection, and the picker may offer
                // folder creation; request code 35 is handled by the folder branch of
                // onActivityResult.
                intent.putExtra("extra_select_support_create", true);
                intent.putExtra("extra_folder", folder);
                startActivityForResult(intent, 35);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, keeping the earlier selections; the superclass is called
        // only for OK results.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 32) {
                // Select member
                member = data.getParcelableExtra("extra_member");
                if (member == null) {
                    LogUtil.w(TAG, "member null");
                    return;
                }
                // Shown and re-evaluated only after a non-null member comes back from the picker.
                showMember(member);
                setCompleteButtonStatus();
            } else if (requestCode == 35) {
                // Select folder
                folder = data.getParcelableExtra("extra_folder");
                if (folder == null) {
                    LogUtil.w(TAG, "folder null");
                    return;
                }
                showFolder(folder);
                setCompleteButtonStatus();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so later rule replies don't reach this activity;
        // context is cleared afterwards.
        unregisterService();
        context = null;
        super.onDestroy();
    }

    private void showMember(Member member) {
        // Swaps the placeholder title for the avatar and name; the name is resolved from the
        // member's userId.
        fromWhoTitleTV.setVisibility(View.GONE);
        fromWhoAvatarCIV.setVisibility(View.VISIBLE);
        AvatarUtil.setMemberAvatar(fromWhoAvatarCIV, member);
        fromWhoNameTV.setVisibility(View.VISIBLE);
        UserUtil.setMemberName(fromWhoNameTV, member.userId);
    }

    private void showFolder(Folder folder) {
        toWhereFolderTV.setText(folder.folderName);
    }

    private void setCompleteButtonStatus() {
        // With both selections made, the done text takes the active title colour and its click
        // opens the apply dialog.
        if (member != null && folder != null) {
            completeTV.setTextColor(getResources().getColor(R.color.ts_common_title_color));
            completeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    UserConfirmApplyDialog userConfirmDialog = new UserConfirmApplyDialog(context,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    NBSActionInstrumentation.onClickEventEnter(v, this);
                                    // The dialog's first listener saves with isApplyNow true and
                                    // the second with false; either way the rule is submitted.
                                    submitResult(true);
                                    NBSActionInstrumentation.onClickEventExit();
                                }
                            }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSActionInstrumentation.onClickEventEnter(v, this);
                            submitResult(false);
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    });
                    userConfirmDialog.show();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        } else {
            // Without both selections the done text takes the hint colour.
            completeTV.setTextColor(getResources().getColor(R.color.ts_common_input_hint_color));
            completeTV.setClickable(false);
        }
    }

    private void submitResult(boolean isApplyNow) {
        // Dereferences member and folder, so both must be set. In edit mode the existing object
        // gets both the ids and the full objects and is sent as an update; a new rule carries only
        // the ids and the apply flag.
        if (inboxRule != null) {
            inboxRule.fromManagerId = member.userId;
            inboxRule.fromManager = member;
            inboxRule.targetFolderUid = folder.uid;
            inboxRule.targetFolder = folder;
            inboxRule.isApplyNow = isApplyNow;
            ServiceFactory.instance().getInboxRuleService().updateInboxRule(inboxRule);
        } else {
            InboxRule inboxRuleNew = new InboxRule();
            inboxRuleNew.fromManagerId = member.userId;
            inboxRuleNew.targetFolderUid = folder.uid;
            inboxRuleNew.isApplyNow = isApplyNow;
            ServiceFactory.instance().getInboxRuleService().createInboxRule(inboxRuleNew);
        }
    }

    @Override
    public void onInboxRuleCreate(int callId, ReturnData<InboxRule> rs) {
        // Create, update and delete replies share one pattern: failure toasts a generic error and
        // keeps the screen open for a retry, success closes it.
        if (!rs.isOK()) {
            ToastUtil.showResultToast(context, context.getString(R.string.ts_common_err_operate_failed), false);
        } else {
            finish();
        }
    }

    @Override
    public void onInboxRuleDelete(int callId, ReturnData<String> rs) {
        if (!rs.isOK()) {
            ToastUtil.showResultToast(context, context.getString(R.string.ts_common_err_operate_failed), false);
        } else {
            finish();
        }
    }

    @Override
    public void onInboxRuleUpdate(int callId, ReturnData<InboxRule> rs) {
        if (!rs.isOK()) {
            ToastUtil.showResultToast(context, context.getString(R.string.ts_common_err_operate_failed), false);
        } else {
            finish();
        }
    }

    @Override
    public void onInboxRuleGet(int callId, ReturnData<List<InboxRule>> rs) {
        // Replies to other list requests are ignored.
        if (getInboxRuleListCallId == callId) {
            if (!rs.isOK()) {
                ToastUtil.showResultToast(context, context.getString(R.string.ts_common_err_operate_failed), false);
            } else {
                // Collects the sender id of each existing rule in list order, e.g. rules from
                // managers 7 and 9 yield [7, 9]; the array and the current member go to the member
                // picker, and its result returns under request code 32.
                long[] managerIds = new long[rs.getData().size()];
                int i = 0;
                for (InboxRule rule : rs.getData()) {
                    managerIds[i] = rule.fromManagerId;
                    i ++;
                }
                Intent intent = new Intent(context, InboxRuleSettingMemSelectActivity.class);
                intent.putExtra("extra_default_member_ids", managerIds);
                intent.putExtra("extra_member", member);
                startActivityForResult(intent, 32);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This and the restart, resume, start and stop overrides only add tracing calls around the
        // superclass behaviour.
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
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
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
