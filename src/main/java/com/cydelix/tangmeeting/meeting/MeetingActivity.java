/*
 * Joins a conference through the Tang SDK using the ID passed in the intent, then hosts the
 * in-meeting buttons. The conference sink stores the audio session when the SDK creates it, and
 * that session drives VoIP start, phone calls and the status text. Leaving or ending goes through
 * the SDK, and onConfLeft posts EndMeetingEvent or FinishMeetingEvent, which the subscriber
 * methods handle on the main thread. Inviting runs as a chain of activities for result: the node
 * tree, then the selected contacts, then calling the chosen phones, with ContactCollection as the
 * shared store. The camera button opens the scan screen and shows the connected camera in the
 * status line.
 */
package com.cydelix.tangmeeting.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cydelix.TangSdkApp;
import com.cydelix.core.base.BaseToolbarActivity;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.chat.ChatActivity;
import com.cydelix.tangmeeting.components.AppBar;
import com.cydelix.tangmeeting.components.EndMeetingDialog;
import com.cydelix.tangmeeting.dialog.AlertManager;
import com.cydelix.tangmeeting.invitation.ContactCollection.BeanCollection;
import com.cydelix.tangmeeting.invitation.ContactCollection.ContactCollection;
import com.cydelix.tangmeeting.invitation.InvitationFragment;
import com.cydelix.tangmeeting.invitation.newnode.InvitationNodeActivity;
import com.cydelix.tangmeeting.invitation.selected.SelectedContactsActivity;
import com.cydelix.tangmeeting.meeting.audio.AudioChooseFragment;
import com.cydelix.tangmeeting.meeting.feedback.FeedbackActivity;
import com.cydelix.tangmeeting.meeting.info.ConferenceInfoActivity;
import com.cydelix.tangmeeting.qseye.scan.QsEyeScanActivity;
import com.cydelix.tangmeeting.rxbus.event.EndMeetingEvent;
import com.cydelix.tangmeeting.rxbus.event.FinishMeetingEvent;
import com.cydelix.tangmeeting.state.LoginContext;
import com.cydelix.tangmeeting.util.ActivityManager;
import com.cydelix.tangmeeting.util.SharedUtil.SpfUtil;
import com.tang.gnettangsdk.CGNetTangSessionErrorInfo;
import com.tang.gnettangsdk.CGNetTangVariant;
import com.tang.gnettangsdk.GNetTangSDKWrapper;
import com.tang.gnettangsdk.GNetTangSessionType;
import com.tang.gnettangsdk.IGNetTangAudioSession;
import com.tang.gnettangsdk.IGNetTangAudioSessionSink;
import com.tang.gnettangsdk.IGNetTangBaseSession;
import com.tang.gnettangsdk.IGNetTangConference;
import com.tang.gnettangsdk.IGNetTangConferenceSink;
import com.tang.gnettangsdk.PhoneCallNum;
import com.tang.gnettangsdk.TANG_LEFTCONF_REASON;
import com.tang.gnettangsdk.phoneCallNumArray;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * 会议界面：入会成功后打开，持有所入的会议，进入聊天、邀请、会议信息、音频、反馈、摄像头，离开或结束会议
 */
public class MeetingActivity extends BaseToolbarActivity {
    /**
     * Intent key for the conference ID, which is shown in the title and used as the join key.
     */
    public static final String EXTRA_CONFERENCE_ID = "conference_id";

    /**
     * Request codes for the invite, selected-contacts and camera scan screens, matched in
     * onActivityResult.
     */
    private static final int REQUEST_INVITE = 1;
    private static final int REQUEST_SELECTED = 2;
    private static final int REQUEST_QSEYE = 3;
    /**
     * Result code from the scan screen; only this code, with data present, changes the status
     * line.
     */
    private static final int RESULT_QSEYE_CONNECTED = 10;

    private String mConferenceId;
    private IGNetTangConference mConference;
    /**
     * Set by the conference sink when the SDK creates an audio session. It is null until then, and
     * audio actions do nothing while it is null.
     */
    private IGNetTangAudioSession mAudioSession;
    private AudioChooseFragment mAudioFragment;
    private TextView mStatus;

    /**
     * 入会成功后打开会议界面
     */
    public static void start(Context context, String conferenceId) {
        Intent intent = new Intent(context, MeetingActivity.class);
        intent.putExtra(EXTRA_CONFERENCE_ID, conferenceId);
        // Starting an activity from a non-Activity context requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getContentLayoutID() {
        return R.layout.gnet_activity_meeting;
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void initViewsAndEvents() {
        mConferenceId = getIntent().getStringExtra(EXTRA_CONFERENCE_ID);
        AppBar appBar = (AppBar) findViewById(R.id.gnet_meeting_toolbar);
        appBar.setTitle(getString(R.string.gnet_meeting_conf_id, mConferenceId));
        appBar.setAppBarActionListener(new AppBar.AppBarActionListener() {
            @Override
            public void onUpButtonClicked() {
                leave();
            }
        });
        mStatus = (TextView) findViewById(R.id.gnet_meeting_status);
        findViewById(R.id.gnet_meeting_chat_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MeetingActivity.this, ChatActivity.class));
            }
        });
        findViewById(R.id.gnet_meeting_invite_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each invitation round starts with an empty shared collection.
                ContactCollection.getInstance().clear();
                // User count handed to the invitation screens; 0 when no conference exists.
                InvitationFragment.joinUserCount = mConference != null ? (int) mConference.getUserCount() : 0;
                Intent intent = new Intent(MeetingActivity.this, InvitationNodeActivity.class);
                // Opens the directory tree at node ID 0.
                intent.putExtra("node_id", 0);
                intent.putExtra("node_name", getString(R.string.gnet_invite_title));
                startActivityForResult(intent, REQUEST_INVITE);
            }
        });
        findViewById(R.id.gnet_meeting_info_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeetingActivity.this, ConferenceInfoActivity.class);
                intent.putExtra("meetingInfo", SpfUtil.getInstance(MeetingActivity.this).getMeetingInfoData());
                startActivity(intent);
            }
        });
        findViewById(R.id.gnet_meeting_audio_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAudioChoose();
            }
        });
        findViewById(R.id.gnet_meeting_feedback_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MeetingActivity.this, FeedbackActivity.class));
            }
        });
        findViewById(R.id.gnet_meeting_camera_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeetingActivity.this, QsEyeScanActivity.class);
                intent.putExtra("scan_from_meeting", true);
                startActivityForResult(intent, REQUEST_QSEYE);
            }
        });
        findViewById(R.id.gnet_meeting_leave_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });
        View endBtn = findViewById(R.id.gnet_meeting_end_btn);
        // 只有主持人能结束会议
        endBtn.setVisibility(TangSdkApp.getmCmdLine().isMyConf() ? View.VISIBLE : View.GONE);
        endBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConference != null) {
                    // Only asks the SDK to end the conference; the outcome arrives through
                    // onConfLeft.
                    mConference.endConf();
                }
            }
        });
        joinEngine();
    }

    private void joinEngine() {
        // The sink is the path for SDK callbacks here. Its leave events are re-posted on EventBus
        // so the handlers below run on the main thread.
        mConference = GNetTangSDKWrapper.getGNetTangService().createConference(new IGNetTangConferenceSink() {
            @Override
            public void onSessionCreated(GNetTangSessionType type, IGNetTangBaseSession session) {
                if (type == GNetTangSessionType.TMC_SESSIONTYPE_AUDIO) {
                    // Only the audio session is kept; other session types are ignored.
                    mAudioSession = (IGNetTangAudioSession) session;
                    mAudioSession.setSessionCallback(new AudioSink());
                }
            }

            @Override
            public void onConfLeft(int reason) {
                // An ended conference shows the end dialog with a message. Any other reason closes
                // every tracked activity through FinishMeetingEvent.
                if (reason == TANG_LEFTCONF_REASON.LEFTCONFREASON_CONFENDED.swigValue()) {
                    EventBus.getDefault().post(new EndMeetingEvent(getString(R.string.gnet_meeting_ended)));
                } else {
                    EventBus.getDefault().post(new FinishMeetingEvent());
                }
            }
        });
        // A nonzero return means the join did not start, so the screen shows a toast and closes.
        if (mConference.joinConferenceWithJoinKey(mConferenceId, LoginContext.getInstance().getSelfName()) != 0) {
            AlertManager.getInstance().showToast(getString(R.string.conf_detail_quick_join_meet_fail));
            finish();
        }
    }

    private void leave() {
        // With no conference, or a nonzero return from leaveConf, the screen closes at once;
        // otherwise closing waits for onConfLeft.
        if (mConference == null || mConference.leaveConf() != 0) {
            finish();
        }
    }

    private void showAudioChoose() {
        // The fragment is created and added over the content view only once, then only shown or
        // hidden, so its listener and state persist.
        if (mAudioFragment == null) {
            mAudioFragment = AudioChooseFragment.newInstance();
            mAudioFragment.setTitleText(getString(R.string.gnet_meeting_audio_choose_title));
            mAudioFragment.setNeedUpdateTitle(true);
            mAudioFragment.setActionListener(new AudioChooseFragment.AudioChooseActionListener() {
                @Override
                public void onVoipClicked() {
                    hideAudioChoose();
                    if (mAudioSession != null) {
                        mAudioSession.startVoip();
                    }
                }

                @Override
                public void onPstnClicked() {
                    hideAudioChoose();
                    List<String> phones = new ArrayList<>();
                    // PSTN dials the signed-in user's own mobile number.
                    phones.add(LoginContext.getInstance().getMobile());
                    callPhones(phones);
                }

                @Override
                public void onMaskViewClicked() {
                    hideAudioChoose();
                }
            });
            getFragmentManager().beginTransaction().add(android.R.id.content, mAudioFragment).commit();
        } else {
            getFragmentManager().beginTransaction().show(mAudioFragment).commit();
        }
    }

    private void hideAudioChoose() {
        // Reached only from the fragment's own listener, so mAudioFragment exists by then.
        getFragmentManager().beginTransaction().hide(mAudioFragment).commit();
    }

    /**
     * 通过会议的电话语音呼叫这些号码
     */
    private void callPhones(List<String> phones) {
        // Does nothing before the SDK provides an audio session or when there is nothing to dial.
        if (mAudioSession == null || phones.isEmpty()) {
            return;
        }
        // Builds a native array sized to the list. For example, two numbers fill items 0 and 1,
        // and the status shows a calling count of 2.
        phoneCallNumArray numbers = new phoneCallNumArray(phones.size());
        for (int i = 0; i < phones.size(); i++) {
            PhoneCallNum num = new PhoneCallNum();
            num.setSPhoneNum(phones.get(i));
            numbers.setitem(i, num);
        }
        mStatus.setText(getString(R.string.gnet_meeting_calling, phones.size()));
        mAudioSession.call(numbers, phones.size());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_INVITE && resultCode == RESULT_OK) {
            // 邀请树选完后先看已选的人
            Intent intent = new Intent(this, SelectedContactsActivity.class);
            // Passes a copy of the current selection as "RecordList".
            intent.putExtra("RecordList", new ArrayList<BeanCollection>(ContactCollection.getInstance().getContacts()));
            startActivityForResult(intent, REQUEST_SELECTED);
        } else if (requestCode == REQUEST_SELECTED && resultCode == RESULT_OK) {
            // Numbers are copied out before the collection is cleared, so clearing does not empty
            // the list being dialed.
            List<String> phones = new ArrayList<>(ContactCollection.getInstance().getInvitationContractSet());
            ContactCollection.getInstance().clear();
            callPhones(phones);
        } else if (requestCode == REQUEST_QSEYE && resultCode == RESULT_QSEYE_CONNECTED && data != null) {
            String name = data.getStringExtra("qseye_model");
            // Shows the camera model, or its IP when the model is empty.
            mStatus.setText(getString(R.string.gnet_meeting_camera_connected,
                    TextUtils.isEmpty(name) ? data.getStringExtra("qseye_ip") : name));
        }
    }

    /**
     * Audio session callbacks; they only update the status line.
     */
    private class AudioSink extends IGNetTangAudioSessionSink {
        @Override
        public void onSessionErrorHandle(CGNetTangSessionErrorInfo pErrorInfo) {
            mStatus.setText(R.string.tangsdk_call_phone_failed);
        }

        @Override
        public void onAudioPropertyChanged(String pPropName, CGNetTangVariant pOldValue, CGNetTangVariant pNewValue) {
            // Only the audioDataReady property turning true marks VoIP as ready; other property
            // changes are ignored.
            if ("audioDataReady".equals(pPropName) && pNewValue.getBoolVal()) {
                mStatus.setText(R.string.gnet_meeting_voip_ready);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void endMeeting(EndMeetingEvent event) {
        if (event != null) {
            // The dialog shows the message carried by the event.
            EndMeetingDialog.getInstance().showDialog(this, event.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void finishMeeting(FinishMeetingEvent event) {
        if (event != null) {
            // Closes every activity tracked by ActivityManager, not just this one.
            ActivityManager.getInstance().finishAll();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops event delivery, then hands the conference back to the SDK.
        EventBus.getDefault().unregister(this);
        GNetTangSDKWrapper.getGNetTangService().releaseConference(mConference);
    }
}
