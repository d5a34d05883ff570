/*
 * Shows a booked video room's details (title, remark, host, time span and up to four participant
 * names) and lets the user browse all attendees, copy meeting passwords or start the meeting.
 * onCreate inflates the layout, then findViews reads the VideoRoom from the intent and fills the
 * views. showNames then resolves the host and participant ids to names on a background
 * ContacterListTask and fills the two name views when the task returns. Every click handler, and
 * the nested copy listener, reads the same detail field that findViews sets.
 */
package com.sellelor.uc.activity.conf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.OnMenuClickListener;
import com.sellelor.uc.activity.contact.ContacterListTask;
import com.sellelor.uc.activity.contact.UserListActivity;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.widget.CloudConfPopupWindow;
import com.sellelor.uc.biz.conf.VideoRoom;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.event.impl.GetUserId;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 预约视频会议详情页面
 * 显示视频会议的具体信息
 */
@NBSInstrumented
public class VideoRoomDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "VideoRoomDetailActivity";
    public NBSTraceUnit _nbs_trace;
    /**
     * Room passed in by the caller under the "extra_data" extra; it is set once in findViews and
     * read by every handler, so the screen closes early when it is missing.
     */
    private VideoRoom detail;
    private TextView titleTV;
    private TextView hostNameTV;
    private TextView validTimeTV;
    private TextView parterTV;
    private TextView remarkTV;
    private View main_layout;
    private View bgTransluteView;
    private View pwdCopyBtn;
    private View startConfBtn;
    /**
     * True when the room has more than four attendees; showNames sets it before the name lookup
     * starts, and its callback reads it to decide whether to append the total count.
     */
    private boolean isPart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_room_detail);
        // Must run after setContentView, because it looks views up in the inflated layout.
        findViews();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void findViews() {
        detail = (VideoRoom) getIntent().getSerializableExtra("extra_data");
        // finish() only schedules the close, so the return below is what stops the rest of this
        // method from dereferencing the null room.
        if (detail == null) {
            finish();
            LogUtil.w(TAG, "VideoRoom detail is null");
            return;
        }

        main_layout = this.findViewById(R.id.main_layout);
        bgTransluteView = this.findViewById(R.id.translucent_bg_view);
        pwdCopyBtn = this.findViewById(R.id.conf_password_btn);
        pwdCopyBtn.setVisibility(View.VISIBLE);
        pwdCopyBtn.setOnClickListener(this);
        startConfBtn = this.findViewById(R.id.video_room_start_conf_button);
        startConfBtn.setOnClickListener(this);

        View backBtn = this.findViewById(R.id.common_back_btn);
        backBtn.setOnClickListener(this);

        View memberLayout = this.findViewById(R.id.video_room_member_layout);
        memberLayout.setOnClickListener(this);

        titleTV = (TextView) this.findViewById(R.id.video_room_name);
        hostNameTV = (TextView) this.findViewById(R.id.video_room_host_name);
        validTimeTV = (TextView) this.findViewById(R.id.video_room_valid_time);
        parterTV = (TextView) this.findViewById(R.id.video_room_parter);
        remarkTV = (TextView) this.findViewById(R.id.video_room_remark);

        // Title and remark go through Html.fromHtml, so any markup in them shows as styled text
        // rather than raw tags.
        titleTV.setText(Html.fromHtml(detail.roomTitle));
        remarkTV.setText(Html.fromHtml(detail.remarks));

        // 显示会议时间
        SimpleDateFormat dormat = new SimpleDateFormat(getString(R.string.date_format));
        // Times are in seconds, and the 1000L factor turns them into milliseconds using long
        // arithmetic. If either time is zero or negative, the view keeps whatever text the layout
        // gives it.
        if(detail.startTime>0 && detail.endTime>0) {
            String time = dormat.format(new Date(detail.startTime * 1000L)) + "  -  " + dormat.format(new Date(detail.endTime * 1000L));
            validTimeTV.setText(time);
        }

        // Names are looked up last because the callback writes into hostNameTV and parterTV, which
        // must already be found by then.
        showNames();

    }

    // 根据id查询姓名
    private void showNames() {
        // Holds at most five ids: the host plus the first four attendees, so the capacity matches
        // the largest case.
        List<Integer> ids = new ArrayList<Integer>(5);
        ids.add(detail.roomHostId);

        if (detail.attendLists != null) {
            int size = detail.attendLists.length;
            // Example: seven attendees gives isPart true and size 4, so ids holds the host and
            // attendees 0 to 3.
            isPart = size > 4;
            if (isPart) {
                size = 4;
            }
            for (int i = 0; i < size; i++) {
                ids.add(detail.attendLists[i]);
            }
        }

        // The task returns cached contacts first and fetched ones after, so names come out in that
        // order rather than attendee order. Any id that is neither cached nor fetched is simply
        // absent.
        new ContacterListTask(ids, new OnTaskFinishListener<ReturnMessage>() {
            @Override
            public void onFinish(ReturnMessage result) {
                if (result.isSuccessFul()) {
                    List<Contacter> data = (List<Contacter>) result.body;

                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < data.size(); i++) {
                        Contacter c = data.get(i);
                        // Any contact whose id equals the host id fills the host view, so a host
                        // who is also listed as an attendee is not repeated among the
                        // participants.
                        if (c.userID == detail.roomHostId) {
                            hostNameTV.setText(c.realName);
                        } else {
                            sb.append("、" + c.realName);
                        }
                    }

                    // Each name was prefixed with the separator, so removing the first one turns
                    // "、A、B" into "A、B". When the list was cut at four, the formatted suffix
                    // reports the full attendee count, e.g. seven.
                    if (!isPart) {
                        parterTV.setText(sb.toString().replaceFirst("、", ""));
                    } else {
                        parterTV.setText(sb.toString().replaceFirst("、", "") + String.format(getString(R.string.conf_video_room_parter_count),
                                detail.attendLists.length));
                    }

                } else {
                    LogUtil.w(TAG, "query contacters fail");
                }
            }
        }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.video_room_member_layout) {
            // The attendee screen gets every attendee id, not just the four shown here.
            if (detail.attendLists != null && detail.attendLists.length > 0) {
                Intent intent = new Intent(this, UserListActivity.class);
                intent.putExtra("extra_title", getString(R.string.conf_video_room_attent_list));
                intent.putExtra("extra_getuserids_callback", new GetUserId(detail.attendLists));
                startActivity(intent);
            } else {
                PromptUtil.showToastMessage(getString(R.string.conf_video_room_no_attent_list), false);
            }
        } else if (id == R.id.conf_password_btn) {
            // copyMenu and menuExtra run in parallel: each password entry is paired with its code
            // on a new line, and the trailing cancel entry has no extra.
            List<Integer> copyMenu = new ArrayList<Integer>();
            List<String> menuExtra = new ArrayList<String>();

            // Only the host, matched against the current user's id, is offered the host code
            // pcode1; everyone else sees just the participant code pcode2.
            if (detail.roomHostId == MyApplication.getInstance().getAppUserId()) {
                copyMenu.add(R.string.conf_msg_host_pwd_label);
                copyMenu.add(R.string.conf_msg_part_pwd_label);
                menuExtra.add("\n" + detail.pcode1);
                menuExtra.add("\n" + detail.pcode2);
            } else {
                copyMenu.add(R.string.conf_msg_part_pwd_label);
                menuExtra.add("\n" + detail.pcode2);
            }

            copyMenu.add(R.string.msg_cancel_menu_title);

            PromptUtil.showMsgMenu(getString(R.string.conf_msg_copy_tip), copyMenu, menuExtra, this, new confPassCopyListener(), true);
        } else if (id == R.id.video_room_start_conf_button) {
            // The popup starts from the room converted to a conference, and password checking is
            // turned on before it is shown.
            CloudConfPopupWindow confPopup = new CloudConfPopupWindow(this, main_layout, bgTransluteView, R.layout.join_cloud_conf_start, detail.toConference(), true);
            confPopup.setNeedCheckPassword(true);
            confPopup.showPopupWindow();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * This and the lifecycle overrides below only wrap the superclass call with the tracing
     * agent's begin and end hooks.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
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

    /**
     * Handles a choice from the password menu. which is matched against the same string resource
     * ids put into copyMenu, so the cancel entry only dismisses the dialog.
     */
    private class confPassCopyListener implements OnMenuClickListener {

        @Override
        public void onClick(Dialog dialog, int which) {
            if (which == R.string.conf_msg_host_pwd_label) { // 复制
                // Copies the raw code, without the newline prefix used for display in the menu.
                DeviceUtil.copyTextToClipboard(detail.pcode1);
                PromptUtil.showToastMessage(getString(R.string.common_copy_success_msg), appContext, false);
            } else if (which == R.string.conf_msg_part_pwd_label) {
                DeviceUtil.copyTextToClipboard(detail.pcode2);
                PromptUtil.showToastMessage(getString(R.string.common_copy_success_msg), appContext, false);
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }

    }
}
