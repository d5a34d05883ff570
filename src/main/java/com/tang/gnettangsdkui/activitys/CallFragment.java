/*
 * Shows one call from the SDK singleton TangSDKInstance and forwards user actions to it. The host
 * creates the fragment with newInstance, then sets the delegate and starts a peer, group or
 * join-key call through the public methods, which pass straight to the SDK. On resume the fragment
 * registers itself as the SDK's private delegate and pulls the current state. From then on the
 * callbacks keep the title, state text, timer, member list, buttons and video surfaces in step.
 * The SDK gets one SurfaceView per video item, laid out side by side, and the activity is finished
 * when the call ends.
 */
package com.tang.gnettangsdkui.activitys;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tang.gnettangsdkui.R;
import com.tang.gnettangsdkui.TangSDKInstance;
import com.tang.gnettangsdkui.entity.CallState;
import com.tang.gnettangsdkui.entity.GroupEntity;
import com.tang.gnettangsdkui.entity.PhoneState;
import com.tang.gnettangsdkui.entity.UserEntity;
import com.tang.gnettangsdkui.entity.UserListItemData;
import com.tang.gnettangsdkui.entity.UserStatus;
import com.tang.gnettangsdkui.entity.UserType;
import com.tang.gnettangsdkui.interfaces.ICallDelegate;
import com.tang.gnettangsdkui.interfaces.ICallDelegatePrivate;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.videoengine.ViERenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 呼叫界面：显示对方或群组、通话状态和时长、成员列表，提供静音、免提、视频、邀请、
 * 接听、拒绝、快捷回复和挂断。呼叫逻辑都在TangSDKInstance中，本界面只转发操作并显示其通知。
 */
public class CallFragment extends Fragment implements ICallDelegatePrivate {

    /**
     * Host callbacks used for invite, hide, quick replies and onCallSuccess.
     */
    private ICallDelegate mDelegate;

    private ImageView mAvatarView;
    private TextView mNameView;
    private TextView mStateView;
    private TextView mTimeView;
    private ListView mUserListView;
    private FrameLayout mVideoContainer;
    private View mIncomingBar;
    private View mCallingBar;
    private TextView mMuteBtn;
    private TextView mSpeakerBtn;
    private TextView mVideoBtn;
    private View mInviteBtn;

    private UserListAdapter mUserListAdapter;
    /**
     * Local mute flag, toggled by the mute button and pushed to the SDK; it is never read back
     * from the SDK.
     */
    private boolean mMute = false;
    /**
     * Set from the JSON given to configCallUI; when true, the invite button is hidden.
     */
    private boolean mHideAddMember = false;
    /**
     * Last state seen by onCallStateChanged, used so that onCallSuccess fires only on entering the
     * calling state.
     */
    private CallState mLastCallState;
    /**
     * Surfaces handed to the SDK for video, in left-to-right display order.
     */
    private final List<SurfaceView> mVideoSurfaces = new ArrayList<>();

    /**
     * 初始化呼叫SDK，日志写到strLogPath
     */
    public static CallFragment newInstance(Context appContext, String strLogPath) {
        // The SDK is initialised here, before the fragment exists and ahead of the getInstance()
        // calls the other methods make.
        TangSDKInstance.init(appContext, strLogPath);
        return new CallFragment();
    }

    public void setDelegate(ICallDelegate delegate) {
        mDelegate = delegate;
        // Stored here for the fragment's own buttons and also handed to the SDK.
        TangSDKInstance.getInstance().setDelegate(delegate);
    }

    public void initPeerCall(int callType, UserEntity mySelfEntity, UserEntity peerEntity) {
        TangSDKInstance.getInstance().initPeerCall(callType, mySelfEntity, peerEntity);
    }

    public void initGroupCall(int callType, UserEntity mySelfEntity, GroupEntity group) {
        TangSDKInstance.getInstance().initGroupCall(callType, mySelfEntity, group);
    }

    /**
     * 界面配置，如 {"FuntionAddMember":{"Hide":1}} 隐藏邀请按钮
     */
    public void configCallUI(String strJsonConfig) {
        TangSDKInstance.getInstance().setJsonConfigUI(strJsonConfig);
        // Reset first, so a config without the FuntionAddMember key, or with unparsable JSON,
        // shows the invite button again; only a Hide value of 1 hides it.
        mHideAddMember = false;
        if (!TextUtils.isEmpty(strJsonConfig)) {
            try {
                JSONObject config = new JSONObject(strJsonConfig);
                JSONObject addMember = config.optJSONObject("FuntionAddMember");
                mHideAddMember = addMember != null && addMember.optInt("Hide", 0) == 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Does nothing until the view exists; the flag is then applied by the updateButtons call
        // that onResume triggers through onCallStateChanged.
        updateButtons();
    }

    public void startCallByJoinkey(String joinKey) {
        TangSDKInstance.getInstance().startCallWithJoinKey(joinKey);
    }

    public void addParticipants(ArrayList<UserEntity> memberArray) {
        TangSDKInstance.getInstance().addParticipants(memberArray);
    }

    public void refreshUserProfile(UserEntity userEntity) {
        TangSDKInstance.getInstance().refreshUserProfile(userEntity);
        updateTitle();
    }

    public void refreshGroupProfile(GroupEntity groupEntity) {
        TangSDKInstance.getInstance().refreshGroupProfile(groupEntity);
        updateTitle();
    }

    /**
     * 离开呼叫界面时解除回调
     */
    public void clearData() {
        // Unregisters only if this fragment is still the SDK's private delegate, so a newer
        // fragment that has registered itself is left alone.
        if (TangSDKInstance.getInstance().getDelegatePrivate() == this) {
            TangSDKInstance.getInstance().setDelegatePrivate(null);
        }
        removeAllVideoSurfaces();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tangsdk_fragment_call, container, false);
        // Registers the hosting activity so ActivityManager.finishAll can close it; onDestroyView
        // removes it again.
        ActivityManager.addActivity(getActivity());
        mAvatarView = (ImageView) view.findViewById(R.id.tangsdk_call_avatar);
        mNameView = (TextView) view.findViewById(R.id.tangsdk_call_name);
        mStateView = (TextView) view.findViewById(R.id.tangsdk_call_state);
        mTimeView = (TextView) view.findViewById(R.id.tangsdk_call_time);
        mUserListView = (ListView) view.findViewById(R.id.tangsdk_call_user_list);
        mVideoContainer = (FrameLayout) view.findViewById(R.id.tangsdk_call_video_container);
        mIncomingBar = view.findViewById(R.id.tangsdk_call_incoming_bar);
        mCallingBar = view.findViewById(R.id.tangsdk_call_calling_bar);
        mMuteBtn = (TextView) view.findViewById(R.id.tangsdk_call_btn_mute);
        mSpeakerBtn = (TextView) view.findViewById(R.id.tangsdk_call_btn_speaker);
        mVideoBtn = (TextView) view.findViewById(R.id.tangsdk_call_btn_video);
        mInviteBtn = view.findViewById(R.id.tangsdk_call_btn_invite);

        mUserListAdapter = new UserListAdapter();
        mUserListView.setAdapter(mUserListAdapter);

        mMuteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the local flag first, then tells the SDK and redraws the button from the
                // flag.
                mMute = !mMute;
                TangSDKInstance.getInstance().muteMySelf(mMute);
                updateButtons();
            }
        });
        mSpeakerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the SDK's current speaker state. The button's selected look is updated
                // when the SDK calls onLoudSpeakerStatusChanged, not here.
                TangSDKInstance.getInstance().enableLoudSpeaker(!TangSDKInstance.getInstance().isLoudSpeakerStatusOn());
            }
        });
        mVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMyVideo();
            }
        });
        mInviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.onInviteMember();
                }
            }
        });
        view.findViewById(R.id.tangsdk_call_btn_hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.onHideView();
                }
            }
        });
        view.findViewById(R.id.tangsdk_call_btn_hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TangSDKInstance.getInstance().finishCall();
            }
        });
        view.findViewById(R.id.tangsdk_call_btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TangSDKInstance.getInstance().acceptCall();
            }
        });
        view.findViewById(R.id.tangsdk_call_btn_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejecting an incoming call uses the same finishCall as hanging up.
                TangSDKInstance.getInstance().finishCall();
            }
        });
        view.findViewById(R.id.tangsdk_call_btn_quick_reply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuickReplies();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here makes the SDK send its notifications to this fragment. The calls that
        // follow refresh every part of the screen from the SDK's current state instead of waiting
        // for the next notification.
        TangSDKInstance.getInstance().setDelegatePrivate(this);
        updateTitle();
        onCallStateChanged(TangSDKInstance.getInstance().getCallState());
        onCallingTimeElpased(TangSDKInstance.getInstance().getElapsedCallingTime());
        onUserListUpdated();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ActivityManager.removeActivity(getActivity());
        // Drops the surface list along with the views, so isAnyVideoShowing reports false once the
        // view is gone.
        removeAllVideoSurfaces();
    }

    private boolean isIncomingCall() {
        UserEntity mySelf = TangSDKInstance.getInstance().getMySelf();
        CallState state = TangSDKInstance.getInstance().getCallState();
        // A call counts as incoming when this user is the recipient and the call has not moved
        // past Idle or Init; once it does, the calling bar replaces the accept/reject bar.
        return mySelf != null && mySelf.getUserType() == UserType.Recipient
                && (state == CallState.CallState_Idle || state == CallState.CallState_Init);
    }

    private void updateTitle() {
        if (mNameView == null) {
            return;
        }
        TangSDKInstance inst = TangSDKInstance.getInstance();
        Bitmap avatar = null;
        String name = "";
        // Group calls take the name and avatar from the group and peer calls from the peer; with
        // neither, the name is empty and the default avatar is used.
        if (inst.isGroupChat()) {
            GroupEntity group = inst.getGroup();
            name = group.getGroupName();
            avatar = group.getGroupAvatar();
        } else if (inst.getPeer() != null) {
            name = inst.getPeer().getUserName();
            avatar = inst.getPeer().getAvatar();
        }
        mNameView.setText(name);
        if (avatar != null) {
            mAvatarView.setImageBitmap(avatar);
        } else {
            mAvatarView.setImageResource(R.drawable.tangsdk_default_avatar);
        }
    }

    private void updateButtons() {
        // All views are bound together in onCreateView, so checking one of them tells whether the
        // view exists.
        if (mMuteBtn == null) {
            return;
        }
        boolean incoming = isIncomingCall();
        // Exactly one bar shows: accept/reject for an incoming call, and the in-call controls
        // otherwise.
        mIncomingBar.setVisibility(incoming ? View.VISIBLE : View.GONE);
        mCallingBar.setVisibility(incoming ? View.GONE : View.VISIBLE);
        mMuteBtn.setSelected(mMute);
        mMuteBtn.setText(mMute ? R.string.tangsdk_call_unmute : R.string.tangsdk_call_mute);
        mSpeakerBtn.setSelected(TangSDKInstance.getInstance().isLoudSpeakerStatusOn());
        mVideoBtn.setSelected(isMyVideoShowing());
        mInviteBtn.setVisibility(mHideAddMember ? View.GONE : View.VISIBLE);
        // Mute and video are enabled only while the call is in CallState_Calling.
        boolean calling = TangSDKInstance.getInstance().getCallState() == CallState.CallState_Calling;
        mMuteBtn.setEnabled(calling);
        mVideoBtn.setEnabled(calling);
    }

    private boolean isMyVideoShowing() {
        UserEntity mySelf = TangSDKInstance.getInstance().getMySelf();
        // Asks the SDK whether my own video item is showing, keyed by my user ID; returns false
        // before a self user exists.
        return mySelf != null && TangSDKInstance.getInstance().isVideoItemShowing(mySelf.getUserId());
    }

    private void toggleMyVideo() {
        TangSDKInstance inst = TangSDKInstance.getInstance();
        UserEntity mySelf = inst.getMySelf();
        if (mySelf == null) {
            return;
        }
        // If my video is showing it is hidden; otherwise the video call is opened first when
        // needed and then my item is shown.
        if (isMyVideoShowing()) {
            inst.videoHideVideoItem(mySelf.getUserId(), true);
        } else {
            if (!inst.isVideoCallOpened()) {
                inst.openVideoCall();
            }
            inst.videoShowVideoItem(mySelf.getUserId());
        }
        updateButtons();
    }

    private void showQuickReplies() {
        if (mDelegate == null || getActivity() == null) {
            return;
        }
        // Nothing is shown when the host returns null or an empty list.
        ArrayList<String> messages = mDelegate.getQuickReplayMessages();
        if (messages == null || messages.isEmpty()) {
            return;
        }
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, messages));
        // The dialog is created before the click listener so that the listener can dismiss it.
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity())
                .setView(listView)
                .create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // Reports the tapped row's position, not its text, to the host.
                mDelegate.onSendQuickReplayMessage(position);
            }
        });
        dialog.show();
    }

    private void removeAllVideoSurfaces() {
        if (mVideoContainer != null) {
            mVideoContainer.removeAllViews();
        }
        mVideoSurfaces.clear();
    }

    //the function for ICallDelegatePrivate
    @Override
    public void onCallStateChanged(CallState callState) {
        if (mStateView == null) {
            return;
        }
        int textId;
        // Init reads as incoming or outgoing depending on this user's role. StartCall and Waiting
        // share one text, as do Disconnected and ReConnecting, and Ending and Ended. Any other
        // state falls back to the init text.
        switch (callState) {
            case CallState_Init:
                textId = isIncomingCall() ? R.string.tangsdk_call_state_incoming : R.string.tangsdk_call_state_init;
                break;
            case CallState_StartCall:
            case CallState_Waiting:
                textId = R.string.tangsdk_call_state_waiting;
                break;
            case CallState_Calling:
                textId = R.string.tangsdk_call_state_calling;
                break;
            case CallState_Disconnected:
            case CallState_ReConnecting:
                textId = R.string.tangsdk_call_state_reconnecting;
                break;
            case CallState_Ending:
            case CallState_Ended:
                textId = R.string.tangsdk_call_state_ended;
                break;
            default:
                textId = R.string.tangsdk_call_state_init;
                break;
        }
        mStateView.setText(textId);
        updateButtons();
        // onResume calls this again with the current state, so the comparison keeps onCallSuccess
        // from firing twice while the call stays in Calling.
        boolean stateChanged = callState != mLastCallState;
        mLastCallState = callState;
        if (stateChanged && callState == CallState.CallState_Calling && mDelegate != null) {
            mDelegate.onCallSuccess();
        }
        // Ending the call closes the hosting activity unless it is already finishing.
        if (callState == CallState.CallState_Ended && getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    @Override
    public void onCallingTimeElpased(long elapsedTime) {
        if (mTimeView == null) {
            return;
        }
        // elapsedTime is in milliseconds: 3725000 gives 3725 s, shown as 01:02:05.
        long seconds = elapsedTime / 1000;
        mTimeView.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
    }

    @Override
    public void onUserListUpdated() {
        if (mUserListAdapter == null) {
            return;
        }
        // Only group calls have a member list. A peer call passes null, which the adapter turns
        // into an empty list, and the list view is hidden.
        List<UserListItemData> list = TangSDKInstance.getInstance().isGroupChat()
                ? TangSDKInstance.getInstance().getUserItemDataList() : null;
        mUserListAdapter.setData(list);
        mUserListView.setVisibility(list != null && !list.isEmpty() ? View.VISIBLE : View.GONE);
        updateTitle();
    }

    @Override
    public void onIsSpeakingChanged(String speakingUserNames) {
        if (mUserListAdapter != null) {
            // Rows read isSpeaking in getView, so a redraw is enough to update the speaking
            // labels.
            mUserListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoudSpeakerStatusChanged(boolean bLoudSpeaker) {
        // Keeps the speaker button in step with the SDK, including changes started by the speaker
        // button itself.
        if (mSpeakerBtn != null) {
            mSpeakerBtn.setSelected(bLoudSpeaker);
        }
    }

    @Override
    public void onPhoneStateChanged(PhoneState phoneState) {
        // A phone state change rebuilds the member list from the SDK.
        onUserListUpdated();
    }

    @Override
    public void onPhoneCallResult(boolean bSuccess) {
        // Only failures are reported, as a short toast.
        if (!bSuccess && getActivity() != null) {
            android.widget.Toast.makeText(getActivity(), R.string.tangsdk_call_phone_failed, android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDesktopShareStarted() {
    }

    @Override
    public void onDesktopShareStopped() {
    }

    @Override
    public void onDesktopViewerShowed() {
    }

    @Override
    public void onDesktopViewerStopped() {
    }

    @Override
    public void onHiddenAnimation() {
    }

    @Override
    public void onMinimizeVideo() {
    }

    @Override
    public void onVideoCallClosed() {
        // Closing the video call drops all surfaces, so isAnyVideoShowing turns false, and the
        // buttons are then refreshed.
        removeAllVideoSurfaces();
        updateButtons();
    }

    @Override
    public boolean isAnyVideoShowing() {
        // Derived from the surfaces currently attached, not asked of the SDK.
        return !mVideoSurfaces.isEmpty();
    }

    @Override
    public boolean isVideoHasAnnotation() {
        return false;
    }

    @Override
    public void onVideoItemAdded(String userId, long confUserId) {
        // Every video item the SDK reports is asked to be shown at once.
        TangSDKInstance.getInstance().videoShowVideoItem(userId);
    }

    @Override
    public void onVideoItemDeleted(String userId, long confUserId) {
        updateButtons();
    }

    @Override
    public void onVideoItemShowed(String userId, long confUserId) {
        updateButtons();
    }

    @Override
    public void onVideoFaceChanged(String userId, long confUserId) {
    }

    /**
     * 每个显示的视频一个画面，横向排开
     */
    @Override
    public Object onVideoItemAttachSurface(String userId, long confUserId) {
        // Returns null when the view or the activity is gone, so no surface is created.
        if (mVideoContainer == null || getActivity() == null) {
            return null;
        }
        // Each attached video item gets its own new surface, which is returned to the SDK as that
        // item's surface.
        SurfaceView surfaceView = ViERenderer.CreateRenderer(getActivity(), true);
        mVideoSurfaces.add(surfaceView);
        // Passing the new surface makes layoutVideoSurfaces add it to the container; the existing
        // surfaces only get new params.
        layoutVideoSurfaces(surfaceView);
        mVideoContainer.setVisibility(View.VISIBLE);
        return surfaceView;
    }

    @Override
    public void onVideoItemDetachSurface(String userId, long confUserId, Object videoSurface) {
        // Anything other than a SurfaceView is ignored. After removal the container is hidden when
        // no surfaces are left; otherwise the remaining ones are spread over the width again.
        if (videoSurface instanceof SurfaceView && mVideoContainer != null) {
            mVideoSurfaces.remove(videoSurface);
            mVideoContainer.removeView((SurfaceView) videoSurface);
            if (mVideoSurfaces.isEmpty()) {
                mVideoContainer.setVisibility(View.GONE);
            } else {
                layoutVideoSurfaces(null);
            }
        }
        updateButtons();
    }

    private void layoutVideoSurfaces(SurfaceView added) {
        int count = mVideoSurfaces.size();
        // Splits the container width evenly: 900 px with three surfaces gives 300 px each, at left
        // margins 0, 300 and 600. Before the container is measured its width is 0, so each surface
        // gets MATCH_PARENT and a zero margin.
        int width = mVideoContainer.getWidth() > 0 ? mVideoContainer.getWidth() / count : FrameLayout.LayoutParams.MATCH_PARENT;
        for (int i = 0; i < count; i++) {
            SurfaceView sv = mVideoSurfaces.get(i);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = width > 0 ? width * i : 0;
            if (sv == added) {
                // New surfaces are added with their params; existing ones only get new params,
                // which requests a fresh layout.
                mVideoContainer.addView(sv, params);
            } else {
                sv.setLayoutParams(params);
            }
        }
    }

    @Override
    public boolean onVideoAnnotationEnable(String userId) {
        return false;
    }

    @Override
    public void onVideoAnnotationItemDeleted(String userId, long confUserId) {
    }

    @Override
    public void onRestoreAnnotationVideo(long confUserId) {
    }

    /**
     * Shows the member rows for a group call; the data is a copy of the list given to setData.
     */
    private class UserListAdapter extends BaseAdapter {
        private List<UserListItemData> mData = new ArrayList<>();

        void setData(List<UserListItemData> data) {
            // A null list becomes an empty one, so getCount never sees null.
            mData = data != null ? new ArrayList<>(data) : new ArrayList<UserListItemData>();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated only when no recycled view is passed in.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tangsdk_call_user_item, parent, false);
            }
            UserListItemData item = mData.get(position);
            ImageView avatar = (ImageView) convertView.findViewById(R.id.tangsdk_call_user_avatar);
            TextView name = (TextView) convertView.findViewById(R.id.tangsdk_call_user_name);
            TextView status = (TextView) convertView.findViewById(R.id.tangsdk_call_user_status);
            UserEntity entity = item.getUserEntity();
            if (entity != null && entity.getAvatar() != null) {
                avatar.setImageBitmap(entity.getAvatar());
            } else {
                avatar.setImageResource(R.drawable.tangsdk_default_avatar);
            }
            // Falls back to the user ID when there is no entity or its name is empty.
            name.setText(entity != null && !TextUtils.isEmpty(entity.getUserName()) ? entity.getUserName() : item.getUserID());
            UserStatus userStatus = item.getUserStatus();
            // Speaking takes precedence over the join status; any other status reads as not
            // joined.
            if (item.isSpeaking()) {
                status.setText(R.string.tangsdk_call_user_speaking);
            } else if (userStatus == UserStatus.UserStatus_Joined) {
                status.setText(R.string.tangsdk_call_user_joined);
            } else if (userStatus == UserStatus.UserStatus_Left) {
                status.setText(R.string.tangsdk_call_user_left);
            } else if (userStatus == UserStatus.UserStatus_Rejected) {
                status.setText(R.string.tangsdk_call_user_rejected);
            } else {
                status.setText(R.string.tangsdk_call_user_not_joined);
            }
            return convertView;
        }
    }
}
