package com.tang.gnettangsdkui;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.tang.gnettangsdk.CGNetTangSessionErrorInfo;
import com.tang.gnettangsdk.CGNetTangVariant;
import com.tang.gnettangsdk.CameraInfo;
import com.tang.gnettangsdk.CameraInfoArray;
import com.tang.gnettangsdk.GNetTangSDKWrapper;
import com.tang.gnettangsdk.GNetTangSessionType;
import com.tang.gnettangsdk.IGNetTangUser;
import com.tang.gnettangsdk.PhoneCallNum;
import com.tang.gnettangsdk.TANG_JOINCONF_STATUS;
import com.tang.gnettangsdk.TANG_LEFTCONF_REASON;
import com.tang.gnettangsdk.TANG_VARENUM;
import com.tang.gnettangsdk.gnettangsdkConstants;
import com.tang.gnettangsdk.intArray;
import com.tang.gnettangsdk.phoneCallNumArray;
import com.tang.gnettangsdkui.R;
import com.tang.gnettangsdkui.activitys.ActivityManager;
import com.tang.gnettangsdkui.entity.CallState;
import com.tang.gnettangsdkui.entity.CallType;
import com.tang.gnettangsdkui.entity.GroupEntity;
import com.tang.gnettangsdkui.entity.MessageType;
import com.tang.gnettangsdkui.entity.PhoneState;
import com.tang.gnettangsdkui.entity.TangUserType;
import com.tang.gnettangsdkui.entity.UserEntity;
import com.tang.gnettangsdkui.entity.UserListItemData;
import com.tang.gnettangsdkui.entity.UserStatus;
import com.tang.gnettangsdkui.entity.UserType;
import com.tang.gnettangsdkui.entity.VoiceType;
import com.tang.gnettangsdkui.interfaces.IAudioStatusDelegate;
import com.tang.gnettangsdkui.interfaces.ICallDelegate;
import com.tang.gnettangsdkui.interfaces.ICallDelegatePrivate;
import com.tang.gnettangsdkui.tangsdkwapper.AudioSession;
import com.tang.gnettangsdkui.tangsdkwapper.Conference;
import com.tang.gnettangsdkui.tangsdkwapper.DesktopShareSession;
import com.tang.gnettangsdkui.tangsdkwapper.VideoSession;
import com.tang.gnettangsdkui.tangsdkwapper.WhiteboardManager;
import com.tang.gnettangsdkui.utils.CameraUtil;
import com.tang.gnettangsdkui.utils.LogUtil;
import com.tang.gnettangsdkui.utils.RecordUtil;
import com.tang.gnettangsdkui.utils.SoundUtil;
import com.tang.gnettangsdkui.utils.VibratorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every piece of per-call state lives in instance fields. Apart from getInstance nothing here
 * takes a lock, and each TimerTask posts its body to m_handler rather than touching state on its
 * timer thread.
 */
public class TangSDKInstance {

    private static final String TAG = "TangSDKInstance";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile TangSDKInstance s_inst;
    private static final long ONE_SECOND = 1000;
    /**
     * Bitmask of CallType values; the default ORs audio and video together, and ClearData restores
     * that default before a new call is configured.
     */
    private int callType = CallType.CallType_Audio.value() | CallType.CallType_Video.value();
    /**
     * Changed through changeCallState, which notifies the private delegate and plays sounds;
     * ClearData is the one place that writes it directly, so that reset to Idle is never reported.
     */
    private CallState m_callState = CallState.CallState_Idle;
    private UserEntity mySelfEntity = null;
    private UserEntity peerEntity = null;
    private GroupEntity group = null;
    /**
     * Stored by startCallWithJoinKey; an originator of a peer call keeps it until an Accept
     * message arrives, and the non-empty check in HandleMessage is what lets that message start
     * the join.
     */
    private String joinKey = "";
    private ICallDelegate callBack = null;
    private ICallDelegatePrivate callBackPrivate = null;
    /**
     * Wall-clock milliseconds, stamped by changeCallState when the state returns to Calling from
     * ReConnecting or Disconnected.
     */
    private long reconnectedTime;
    /**
     * Set when sound 2 is played on a rejection or an answer timeout; while set, reaching Ended
     * and removeCall skip sound 3, so that sound does not follow sound 2.
     */
    private boolean isBusyTonePlayed;
    /**
     * Conference user id of the video whose annotation restoreNeedShowVideo may bring back; 0
     * means none, and it is cleared when that video is deleted or restored.
     */
    private long m_annotationVideoConfUserId;

    /**
     * Created on the first addAudioStatusDelegate; each entry is told on every own-user phone
     * status refresh and on every session error.
     */
    private List<IAudioStatusDelegate> mAudioStatusDelegates;
    /**
     * Never null: ClearData releases the current conference and puts a fresh one in its place, and
     * many methods call m_conf.isValid() without a null check.
     */
    private Conference m_conf = new Conference();
    /**
     * Built lazily by getUserItemDataList and then edited in place; only ClearData sets it back to
     * null, which forces a rebuild from the current entities and conference users.
     */
    private List<UserListItemData> userItemDataList = null;
    /**
     * Users in the order they started speaking; null means getSpeakingUserNames must rebuild it
     * from each item's isSpeaking flag.
     */
    private List<UserListItemData> speakingUserItemDataList = null;

    /**
     * Gate for the automatic video layout in notifyVideoItemAdded and notifyVideoItemDeleted; set
     * by openVideoCall and cleared by closeVideoCall and ClearData.
     */
    private boolean m_videoCallOpened = false;
    /**
     * Holds the same UserListItemData objects as userItemDataList, limited to users sharing video;
     * getVideoInstanceListData hands out this very list, so additions and removals made through it
     * persist.
     */
    private List<UserListItemData> videoUserItemDataList = null;
    /**
     * Video remembered by saveShowingVideo for restoreNeedShowVideo; an empty string means there
     * is nothing to restore.
     */
    private String currentShowingVideoUserId = "";
    private long currentShowingVideoConfUserId;
    private boolean currentShowingVideoMySelf = false;
    /**
     * True for peer calls and false for group calls; together with m_videoCallOpened it turns on
     * the automatic show and hide of surfaces when videos come and go.
     */
    private boolean m_bNeedSwitchVideo = false;
    private boolean m_bNeedEnableAnnotation = false;
    private boolean m_bLoadFromFloatView = false;
    /**
     * Camera index used for preview, share and render; it starts at 1, videoSwitchCamera toggles
     * it between 0 and 1, and the flashlight works only at 0.
     */
    private int videoDeviceIndex = 1;

    /**
     * Capture size passed to startShare; the two view values below are the resolution requested
     * from each remote video group after startView.
     */
    private int nDefaultVideoShareWidth = 360;
    private int nDefaultVideoShareHeight = 640;
    private int nDefaultVideoViewWidth = 360;
    private int nDefaultVideoViewHeight = 640;
    /**
     * Number being dialed by startPhone; cleared by stopPhone, startVOIP, a failed dial and
     * ClearData.
     */
    private String m_strPhoneCallNumber = "";
    /**
     * Own dial-out leg: Idle becomes Connecting in startPhoneCall, Connected when updatePhoneState
     * reads audio status 4, and Disconnect when it later reads below 4; stopPhone and a failed
     * dial return it to Idle.
     */
    private PhoneState m_phoneState = PhoneState.PhoneState_Idle;
    /**
     * Bound to the main looper (the instance may first be made on a message thread), and
     * recreated by ClearData.
     */
    private Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * Seconds since the duration timer started, recomputed on each tick.
     */
    private long m_elapsedCallingTime = 0;
    /**
     * Start of the duration count in whole seconds (currentTimeMillis divided by 1000), so the
     * elapsed value is a difference of truncated seconds.
     */
    private long m_startTimeMillis = 0;
    /**
     * Duration timer pair: the task ticks once a second, and stopCountDuration cancels and nulls
     * both.
     */
    private Timer m_timer = null;
    private TimerTask m_timerTask = null;
    /**
     * One-shot 60-second wait for the peer to answer; see startTimerWaitPeer.
     */
    private Timer m_timerWaitPeer = null;
    private TimerTask m_timerTaskWaitPeer = null;
    /**
     * One-shot 2-second wait after ending or leaving the conference; see startTimerWaitMeetingEnd.
     */
    private Timer m_timerWaitMeetingEnd = null;
    private TimerTask m_timerTaskWaitMeetingEnd = null;

    private final int MSG_COUNT_DURATION = 1;

    /**
     * Caches a positive camera permission check; a negative result is checked again on the next
     * call.
     */
    private boolean mLastCheckCameraIsOpen = false;
    /**
     * Set by setTempConferenceID and reset to 0 whenever changeCallState is asked for Ended, even
     * if the state is already Ended.
     */
    private int tempConferenceID = 0;
    /**
     * Conference user id of the current desktop sharer; 0 means no share, which is what
     * isDesktopSharing tests.
     */
    private long m_nDesktopShareConfUserId = 0;
    /**
     * Gate checked by switchToPurePhonePeerCall and onAudioStatusChanged before any pure phone
     * handling.
     */
    private boolean enableCallPurePhone = true;
    /**
     * True while a peer call has switched to dialing the peer's phone; cleared when the state
     * reaches Calling, and while true the finish paths report onCancelCall instead of
     * onFinishCall.
     */
    private boolean m_bCallPurePhone = false;
    /**
     * True after startPhone and false after startVOIP; while true, onUserAdded binds each joined
     * user's phone and data users, and removeCall only plays a sound.
     */
    private boolean m_bCallPhoneByMyself = false;
    /**
     * Stored and returned unchanged by setJsonConfigUI and getJsonConfigUI; nothing in this class
     * reads its content.
     */
    private String m_strJsonConfigUI = "";
    /**
     * State held before a disconnect, written by changeCallState on entering Disconnected and
     * restored by onConfReconnected.
     */
    private CallState m_oldCallState = CallState.CallState_Calling;
    /**
     * Maps a conference user id to its video group id, as reported through onVideoGroupIdAdded and
     * onVideoGroupIdDeleted; ClearData does not clear it.
     */
    private Map<Long, Long> groupIdList = new HashMap<>();

    /**
     * Application context from init; being static, it outlives ClearData and serves the sound,
     * vibration, audio-manager, camera and toast calls.
     */
    private static Context m_appContext;

    private TangSDKInstance() {
    }

    /**
     * Double-checked locking: the unsynchronized first test skips the lock once the instance
     * exists.
     */
    public static TangSDKInstance getInstance() {
        if (s_inst == null) {
            synchronized (TangSDKInstance.class) {
                if (s_inst == null) {
                    s_inst = new TangSDKInstance();
                }
            }
        }
        return s_inst;
    }

    /**
     * Must run before any call: it stores the context used for audio, cameras and toasts, and
     * initializes the conference layer with the log path and the sound helper.
     */
    public static void init(final Context appContext, String strLogPath) {
        m_appContext = appContext;
        Conference.init(appContext, strLogPath);
        SoundUtil.getInstance().init(appContext);
    }

    /**
     * Null arguments leave everything untouched; otherwise ClearData drops any previous call
     * first, so the new entities and state start from scratch.
     */
    public void initPeerCall(int callType, UserEntity mySelfEntity, UserEntity peerEntity) {
        if (mySelfEntity == null || peerEntity == null) return;

        ClearData();
        //configuration
        this.callType = callType;
        this.mySelfEntity = mySelfEntity;
        this.peerEntity = peerEntity;
        // Peer calls turn on automatic video switching; initGroupCall turns it off.
        m_bNeedSwitchVideo = true;

        // From Idle this moves to Init, which resets the duration, sets the loudspeaker for the
        // user's role and starts sound 1 looping.
        changeCallState(CallState.CallState_Init);

        // Only the originator arms the 60-second answer timeout; a recipient has no such limit
        // here.
        if (mySelfEntity.getUserType() == UserType.Originator) {
            startTimerWaitPeer();
        }

        // Posted so the delegate calls run on the main looper after this method returns; the
        // runnable rereads getMySelf and getPeer at that moment.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    getDelegate().onStartGetUserProfile(getMySelf().getUserId());
                    getDelegate().onStartGetUserProfile(getPeer().getUserId());
                    if (getMySelf().getUserType() == UserType.Originator) {
                        // Only the originator fetches a join key here; a recipient asks for it in
                        // acceptCall.
                        getDelegate().onStartGetJoinKey();
                    }
                }
            }
        });
    }

    /**
     * Same setup as initPeerCall, except that no answer timeout is armed and automatic video
     * switching stays off.
     */
    public void initGroupCall(int callType, UserEntity mySelfEntity, GroupEntity group) {
        if (mySelfEntity == null || group == null) return;

        ClearData();
        //configuration
        this.callType = callType;
        this.mySelfEntity = mySelfEntity;
        this.group = group;
        m_bNeedSwitchVideo = false;

        changeCallState(CallState.CallState_Init);

        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    getDelegate().onStartGetUserProfile(getMySelf().getUserId());
                    // A group profile is requested in place of the peer profile.
                    getDelegate().onStartGetGroupProfile(getGroup().getGroupId());
                    if (getMySelf().getUserType() == UserType.Originator) {
                        getDelegate().onStartGetJoinKey();
                    }
                }
            }
        });
    }

    /**
     * Returns 0 when the dial was requested, -2 when there is no peer, and -1 when pure phone is
     * disabled, the state is neither Waiting nor Calling, or no audio session exists. A non-empty
     * number is saved on the peer even when nothing is dialed.
     */
    public int switchToPurePhonePeerCall(String strPeerPhoneNumber) {
        int nRet = 0;

        if (peerEntity == null) {
            nRet = -2;
        } else {
            if (!TextUtils.isEmpty(strPeerPhoneNumber)) {
                peerEntity.setBindPhoneNumber(strPeerPhoneNumber);
            }
            // The pure phone flag, the delegate notice and a fresh 60-second timeout all happen
            // before the audio session is checked, so a -1 from that check still leaves the call
            // in pure phone mode.
            if (isEnableCallPurePhone() && (m_callState == CallState.CallState_Waiting || m_callState == CallState.CallState_Calling)) {
                m_bCallPurePhone = true;
                if (callBack != null) {
                    getDelegate().onSwitchToPurePhone();
                }
                startTimerWaitPeer();
                // A single-entry dial list holding the peer's bound number; no conference user id
                // is set on the entry.
                phoneCallNumArray callNumArray = new phoneCallNumArray(1);
                PhoneCallNum callNum = new PhoneCallNum();
                callNum.setSPhoneNum(peerEntity.getBindPhoneNumber());
                callNumArray.setitem(0, callNum);
                if (m_conf != null && m_conf.getAudioSession() != null) {
                    m_conf.getAudioSession().call(callNumArray, 1);
                } else {
                    nRet = -1;
                }
            } else {
                nRet = -1;
            }
        }

        return nRet;
    }

    public boolean isGroupChat() {
        return group != null;
    }

    public boolean isCallSucceeded() {
        return m_callState == CallState.CallState_Calling;
    }

    public CallState getCallState() {
        return m_callState;
    }

    public UserEntity getMySelf() {
        return mySelfEntity;
    }

    /**
     * Read straight from the conference's own user object, unlike getMyConfUserId, which searches
     * the conference user list by name.
     */
    public long getMySelfConfUserId() {
        return m_conf.getMyself().getUserID();
    }

    public UserEntity getPeer() {
        return peerEntity;
    }

    public GroupEntity getGroup() {
        return group;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int type) {
        callType = type;
    }

    /**
     * Captures the state and the conference user count before stopCall, because stopCall moves the
     * state to Ending or Ended. An originator who never got past Init, or who was still dialing
     * the peer's phone, gets onCancelCall one second later; a recipient still at Idle or Init gets
     * onRejectCall; every other case goes through notifyFinishCall with the captured count.
     */
    public void finishCall() {
        final UserEntity mySelf = getMySelf();
        if (mySelf != null) {
            if (mySelf.getUserType() == UserType.Originator) {
                CallState oldCallState = getCallState();
                int nConfUserNum = getConfUserCount();
                stopCall();
                if (oldCallState == CallState.CallState_Idle || oldCallState == CallState.CallState_Init || (m_bCallPurePhone && (oldCallState == CallState.CallState_StartCall || oldCallState == CallState.CallState_Waiting))) {
                    if (mySelf.getUserType() == UserType.Originator) {
                        LogUtil.info(TAG, "finishCall by Originator");
                        // After the one-second delay the delegate is cleared, so later finish
                        // paths find no delegate to report to.
                        m_handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getDelegate() != null) {
                                    getDelegate().onCancelCall();
                                    setDelegate(null);
                                }
                            }
                        }, ONE_SECOND);
                    }
                } else {
                    LogUtil.info(TAG, "finishCall oldCallState = " + oldCallState + ", m_bCallPurePhone = " + m_bCallPurePhone);
                    notifyFinishCall(nConfUserNum);
                }
            } else if (mySelf.getUserType() == UserType.Recipient) {
                CallState oldCallState = getCallState();
                int nConfUserNum = getConfUserCount();
                stopCall();
                if (oldCallState == CallState.CallState_Idle || oldCallState == CallState.CallState_Init) {
                    // Unlike the other outcomes, the delegate is not cleared after onRejectCall.
                    if (getDelegate() != null) {
                        getDelegate().onRejectCall();
                    }
                } else {
                    LogUtil.info(TAG, "finishCall by Recipient");
                    notifyFinishCall(nConfUserNum);
                }
            }
        }
    }

    /**
     * Joins nothing itself: it asks for the join key and reports the accept, and the join starts
     * later in startCallWithJoinKey.
     */
    public void acceptCall() {
        if (getDelegate() != null) {
            getDelegate().onStartGetJoinKey();
            getDelegate().onAcceptCall();
        }
    }

    /**
     * Returns the user's audio to VoIP: a dial-out leg that is connecting or connected is hung up
     * first, and the number is cleared so getPhoneCallNumber reports none.
     */
    public void startVOIP() {
        if (m_conf.isValid()) {
            m_bCallPhoneByMyself = false;
            AudioSession audioSession = m_conf.getAudioSession();
            if (audioSession != null) {
                if (m_phoneState == PhoneState.PhoneState_Connecting || m_phoneState == PhoneState.PhoneState_Connected) {
                    stopPhone();
                }
                m_strPhoneCallNumber = "";
                audioSession.startVoip();
            }
        }
    }

    /**
     * Does nothing unless the conference is valid and has an audio session.
     */
    public void stopVOIP() {
        if (m_conf.isValid()) {
            AudioSession audioSession = m_conf.getAudioSession();
            if (audioSession != null) {
                audioSession.stopVoip();
            }
        }
    }

    public void onVOIPQualityChanged(int statusCode) {
    }

    /**
     * Only a ready channel is acted on; losing the channel does not change the call state here.
     */
    public void onAudioChannelReady(boolean bReady) {
        LogUtil.info(TAG, "onAudioChannelReady bReady = " + bReady);
        if (bReady) {
            checkCallSucceed();
        }
    }

    /**
     * Reads the audio session's "audioDataReady" property; false when there is no audio session.
     */
    public boolean isAudioChannelReady() {
        boolean bReady = false;
        AudioSession audioSession = m_conf.getAudioSession();
        if (audioSession == null) {
            return bReady;
        }
        CGNetTangVariant varAudioDataReady = new CGNetTangVariant();
        audioSession.getPropertyValue("audioDataReady", varAudioDataReady);
        bReady = varAudioDataReady.getBoolVal();
        return bReady;
    }

    /**
     * Returns true when the call is, or now becomes, Calling. Already Calling: the duration timer
     * is restarted only if it is missing. From Init, StartCall, Waiting or ReConnecting, a peer
     * call needs the audio channel ready plus the peer present, either as a data user by user id
     * or as a phone user at audio status 4; a group call needs only the audio channel. Any other
     * state returns false.
     */
    private boolean checkCallSucceed() {
        boolean bSuccess = false;
        if (getCallState() == CallState.CallState_Calling) {
            if (m_timerTask == null) {
                startCountDuration();
            }
            bSuccess = true;
        } else {
            boolean isAudioChannelReady = isAudioChannelReady();
            if (getCallState() == CallState.CallState_Init
                    || getCallState() == CallState.CallState_StartCall
                    || getCallState() == CallState.CallState_Waiting
                    || getCallState() == CallState.CallState_ReConnecting) {
                if (!isGroupChat()) {
                    boolean bPeerPurePhoneCallSucceed = checkPeerPurePhoneCallSucceed();
                    boolean bPeerCallSucceed = checkPeerCallSucceed();
                    LogUtil.info(TAG, "checkCallSucceed isAudoChannelReady = " + isAudioChannelReady + ", bPeerCallSucceed = " + bPeerCallSucceed + ", bPeerPurePhoneCallSucceed = " + bPeerPurePhoneCallSucceed);
                    if (isAudioChannelReady && (bPeerCallSucceed || bPeerPurePhoneCallSucceed)) {
                        // Coming back from ReConnecting keeps the running timer, so the elapsed
                        // time continues instead of restarting at 0.
                        if (getCallState() != CallState.CallState_ReConnecting) {
                            startCountDuration();
                        }
                        changeCallState(CallState.CallState_Calling);
                        stopTimerWaitPeer();

                        // Only a peer reached through its bound phone number triggers
                        // onCallPeerPhoneSucceeded; a peer that joined as a data user does not.
                        if (bPeerPurePhoneCallSucceed) {
                            if (callBack != null) {
                                callBack.onCallPeerPhoneSucceeded();
                            }
                        }

                        bSuccess = true;
                    }
                } else {
                    // A group call does not wait for any particular member; a ready audio channel
                    // is enough.
                    if (isAudioChannelReady) {
                        if (getCallState() != CallState.CallState_ReConnecting) {
                            startCountDuration();
                        }
                        changeCallState(CallState.CallState_Calling);
                        stopTimerWaitPeer();
                        bSuccess = true;
                    }
                }
            }
        }

        return bSuccess;
    }

    /**
     * Looks up the conference user whose name equals the peer's bound phone number; success needs
     * audio status 4 on that user. False when the peer, the number or a valid conference is
     * missing.
     */
    public boolean checkPeerPurePhoneCallSucceed() {
        boolean bSuccess = false;
        if (peerEntity != null
                && !TextUtils.isEmpty(peerEntity.getBindPhoneNumber())
                && m_conf.isValid()) {
            IGNetTangUser tangUser = m_conf.getUserByName(peerEntity.getBindPhoneNumber());
            if (tangUser != null && tangUser.getAudioStatus() == 4L) {
                bSuccess = true;
            }
        }
        return bSuccess;
    }

    /**
     * The peer counts as present as soon as a conference user is named with the peer's user id;
     * its audio status is not consulted.
     */
    public boolean checkPeerCallSucceed() {
        boolean bSuccess = false;
        if (peerEntity != null && m_conf.isValid()) {
            IGNetTangUser tangUser = m_conf.getUserByName(peerEntity.getUserId());
            if (tangUser != null) {
                bSuccess = true;
            }
        }
        return bSuccess;
    }

    /**
     * Requires a valid conference and a known own conference id. If a dial-out leg is connecting
     * or connected, it is hung up and the new number is dialed one second later; otherwise dialing
     * is immediate.
     */
    public void startPhone(String strPhoneNumber) {
        if (m_conf == null || !m_conf.isValid() || 0 == getMySelfConfUserId()) {
            return;
        }

        // Set before the audio session check, so it holds even when no dial is placed.
        m_bCallPhoneByMyself = true;
        AudioSession audioSession = m_conf.getAudioSession();
        if (audioSession != null) {
            boolean bNeedDelayCall = false;
            if (m_phoneState == PhoneState.PhoneState_Connecting || m_phoneState == PhoneState.PhoneState_Connected) {
                stopPhone();
                bNeedDelayCall = true;
            }

            // Stored after stopPhone, which clears the number, and before the delayed post,
            // because startPhoneCall reads the number from this field.
            m_strPhoneCallNumber = strPhoneNumber;

            if (bNeedDelayCall) {
                m_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startPhoneCall();
                    }
                }, ONE_SECOND);
            } else {
                startPhoneCall();
            }
        }
    }

    /**
     * Dials m_strPhoneCallNumber with the user's own conference user id on the entry, then marks
     * the leg Connecting and tells the public delegate which number was called.
     */
    private void startPhoneCall() {
        PhoneCallNum callNum = new PhoneCallNum();
        long mySelfConfUserId = getMyConfUserId();
        callNum.setNUserID(mySelfConfUserId);
        callNum.setSPhoneNum(m_strPhoneCallNumber);
        phoneCallNumArray callNumArray = new phoneCallNumArray(1);
        callNumArray.setitem(0, callNum);

        AudioSession audioSession = m_conf.getAudioSession();
        if (audioSession != null) {
            audioSession.call(callNumArray, 1);
        }

        // Marked Connecting whether or not an audio session existed; updatePhoneState or a session
        // error moves it on from there.
        m_phoneState = PhoneState.PhoneState_Connecting;
        LogUtil.info(TAG, "startPhone getDelegate() != null : " + (getDelegate() != null));
        if (getDelegate() != null) {
            getDelegate().onNewPhoneNumberCalled(m_strPhoneCallNumber);
        }
    }

    public String getPhoneCallNumber() {
        return m_strPhoneCallNumber;
    }

    /**
     * Without a valid conference it returns before clearing the number. The hang-up goes out only
     * for a Connecting or Connected leg, and the state drops to Idle before the request, so a
     * second call does not hang up again.
     */
    public void stopPhone() {
        LogUtil.info(TAG, "stopPhone");
        if (m_conf == null || !m_conf.isValid()) return;

        if (m_phoneState != PhoneState.PhoneState_Idle && m_phoneState != PhoneState.PhoneState_Disconnect) {
            m_phoneState = PhoneState.PhoneState_Idle;
            AudioSession audioSession = m_conf.getAudioSession();
            if (audioSession != null) {
                long mySelfConfUserId = getMyConfUserId();
                intArray userArray = new intArray(1);
                userArray.setitem(0, mySelfConfUserId);
                audioSession.hangUp(userArray, 1);
            }
        }

        m_strPhoneCallNumber = "";
    }

    /**
     * One audio status change can have three independent effects: a delayed refresh of the user's
     * own dial-out state, pure phone bookkeeping for the peer, and a success check when the peer's
     * phone user changes; the list item is refreshed last.
     */
    public void onAudioStatusChanged(IGNetTangUser tangUser) {
        LogUtil.info(TAG, "onAudioStatusChanged");
        if (tangUser == null) {
            return;
        }

        // For the user's own conference id with a leg in progress, the status is re-read one
        // second later in updatePhoneState rather than now.
        if (getMyConfUserId() == tangUser.getUserID()
                && (m_phoneState == PhoneState.PhoneState_Connecting || m_phoneState == PhoneState.PhoneState_Connected)) {
            m_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updatePhoneState();
                }
            }, ONE_SECOND);
        }

        // In pure phone mode, a user reaching audio status 4 has its conference name copied onto
        // the peer as the bound number, so later lookups by number find it.
        if (isEnableCallPurePhone() && isCallPurePhone() && tangUser.getAudioStatus() == 4L) {
            peerEntity.setBindPhoneNumber(tangUser.getUserName());
        }

        // Type 1 conference users are matched by name against the peer's bound phone number; a
        // match may complete the call.
        if (tangUser.getUserType() == 1L) {
            if (peerEntity != null && !TextUtils.isEmpty(peerEntity.getBindPhoneNumber()) && tangUser.getUserName().equals(peerEntity.getBindPhoneNumber())) {
                checkCallSucceed();
            }
        }

        // getUserIdByTangUser maps a phone user back to the owner's user id when a bound number
        // matches, so the owner's item is the one refreshed.
        onUserUpdate(getUserIdByTangUser(tangUser), tangUser.getPhoneNumber());
    }

    /**
     * Reads the user's own conference audio status, tells each audio status delegate, then
     * advances the dial-out state. Example: Connecting with status 4 gives Connected and
     * onPhoneCallResult(true); Connected with status 3 gives Disconnect; Connecting with status 2
     * changes nothing.
     */
    private void updatePhoneState() {
        final IGNetTangUser selfTangUser;

        if (m_conf != null && m_conf.isValid()) {
            selfTangUser = m_conf.getUserByID(getMyConfUserId());
        } else {
            return;
        }

        // Nothing is reported while the user is not found in the conference.
        if (null == selfTangUser) return;

        long nAudioStatus = selfTangUser.getAudioStatus();
        LogUtil.info(TAG, "audioStatus : " + nAudioStatus);
        if (null != mAudioStatusDelegates) {
            for (IAudioStatusDelegate delegate : mAudioStatusDelegates) {
                delegate.onAudioStatusChanged();
            }
        }

        if (m_phoneState == PhoneState.PhoneState_Connecting) {
            if (nAudioStatus == 4L) {
                m_phoneState = PhoneState.PhoneState_Connected;
                if (callBackPrivate != null) {
                    getDelegatePrivate().onPhoneStateChanged(m_phoneState);
                    getDelegatePrivate().onPhoneCallResult(true);
                }
            }
        } else if (m_phoneState == PhoneState.PhoneState_Connected) {
            if (nAudioStatus < 4L) {
                m_phoneState = PhoneState.PhoneState_Disconnect;
                if (callBackPrivate != null) {
                    getDelegatePrivate().onPhoneStateChanged(m_phoneState);
                }
            }
        }
    }

    /**
     * Does nothing without a valid conference or while the user's own conference id is still
     * unknown (0).
     */
    public void muteMySelf(boolean bMute) {
        if (m_conf == null || !m_conf.isValid()) return;

        long nConfUserId = getMyConfUserId();
        if (0 == nConfUserId) return;

        AudioSession audioSession = m_conf.getAudioSession();
        if (audioSession != null) {
            intArray userArray = new intArray(1);
            userArray.setitem(0, nConfUserId);
            if (bMute) {
                audioSession.muteUser(userArray, 1);
            } else {
                audioSession.unMuteUser(userArray, 1);
            }
        }
    }

    /**
     * Before the conference is valid it sets the device audio route directly and reports the new
     * status at once; afterwards it asks the audio session and makes no delegate call here.
     */
    @SuppressWarnings("deprecation")
    public void enableLoudSpeaker(boolean bEnable) {
        if (m_conf == null) return;

        if (!m_conf.isValid()) {
            enableDeviceLoudSpeaker(bEnable);
            onLoudSpeakerStatusChanged(bEnable);
        } else {
            AudioSession audioSession = m_conf.getAudioSession();
            if (audioSession != null) {
                if (bEnable) {
                    audioSession.enableLoudSpeaker();
                } else {
                    audioSession.disableLoudSpeaker();
                }
            }
        }
    }

    /**
     * Mirrors enableLoudSpeaker: the device speakerphone flag before the conference is valid, the
     * audio session's "loudSpeakerStatus" property afterwards, and false when the session is
     * missing.
     */
    @SuppressWarnings("deprecation")
    public boolean isLoudSpeakerStatusOn() {
        boolean bIsOn = false;
        if (!m_conf.isValid()) {
            bIsOn = isEnableDeviceLoudSpeaker();
        } else {
            AudioSession audioSession = m_conf.getAudioSession();
            if (audioSession != null) {
                CGNetTangVariant cgNetTangVariant = new CGNetTangVariant();
                audioSession.getPropertyValue("loudSpeakerStatus", cgNetTangVariant);
                bIsOn = cgNetTangVariant.getBoolVal();
            }
        }
        return bIsOn;
    }

    public void onLoudSpeakerStatusChanged(boolean bLoudSpeaker) {
        if (getDelegatePrivate() != null) {
            getDelegatePrivate().onLoudSpeakerStatusChanged(bLoudSpeaker);
        }
    }

    @SuppressWarnings("deprecation")
    private void enableDeviceLoudSpeaker(boolean bEnable) {
        if (m_appContext != null) {
            try {
                AudioManager audioManager = (AudioManager) m_appContext.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setMode(bEnable ? AudioManager.MODE_RINGTONE : AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(bEnable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when no wired, Bluetooth SCO or A2DP output is active and the ringer is silent or
     * vibrate. A null context or a failing call ends in the catch and gives false.
     */
    private boolean isNoHeadsetAndMute() {
        try {
            AudioManager audioManager = (AudioManager) m_appContext.getSystemService(Context.AUDIO_SERVICE);
            if (null != audioManager && !audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothScoOn() && !audioManager.isBluetoothA2dpOn() && (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    @SuppressWarnings("deprecation")
    private boolean isEnableDeviceLoudSpeaker() {
        boolean bIsOn = false;
        if (m_appContext != null) {
            try {
                AudioManager audioManager = (AudioManager) m_appContext.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    bIsOn = audioManager.isSpeakerphoneOn();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bIsOn;
    }

    /**
     * Built on first use from the current entities and conference users, then reused until
     * ClearData; later changes are applied to this list in place.
     */
    public List<UserListItemData> getUserItemDataList() {
        if (userItemDataList == null) {
            userItemDataList = generateUserItemDataList();
        }
        return userItemDataList;
    }

    /**
     * Get-or-create plus refresh. An existing item is recombined, and removed with null returned
     * when combining fails. A new item is recombined and added unless some listed item already has
     * the new item's user name as its phone number; the new item is returned even when it was not
     * added or combining failed.
     */
    public UserListItemData getUserItemDataByUserId(String userId) {
        List<UserListItemData> userList = getUserItemDataList();
        UserListItemData itemData = checkUserExistInUserItemDataList(userId, userList);
        if (itemData == null) {
            itemData = new UserListItemData();
            if (combineUserItemData(userId, itemData)) {
                boolean notExist = true;
                for (UserListItemData item : userList) {
                    if (item != null && item.getPhoneNumber().equals(itemData.getUserEntity().getUserName())) {
                        notExist = false;
                    }
                }
                if (notExist)
                    userList.add(itemData);
            }
        } else {
            if (!combineUserItemData(userId, itemData)) {
                userList.remove(itemData);
                itemData = null;
            }
        }
        return itemData;
    }

    /**
     * First listed item whose conference user id matches; null when none does.
     */
    UserListItemData getUserItemDataByConfUserId(long confUserId) {
        UserListItemData itemData = null;
        List<UserListItemData> userList = getUserItemDataList();
        if (userList != null) {
            itemData = null;
            for (UserListItemData item : userList) {
                if (item != null && item.getConfUserId() == confUserId) {
                    itemData = item;
                    break;
                }
            }
        }
        return itemData;
    }

    /**
     * True when any other user's item has voice type VOIP; the user's own item is ignored.
     */
    public boolean haveVOIPItem() {
        List<UserListItemData> volumeShadow = getUserItemDataList();
        for (int i = 0; i < volumeShadow.size(); i++) {
            if (volumeShadow.get(i).getVoiceType() == VoiceType.VOIP && !volumeShadow.get(i).isMySelf())
                return true;
        }
        return false;
    }

    /**
     * User count of the valid conference, narrowed to int; 0 without one.
     */
    public int getConfUserCount() {
        int nConfUserCount = 0;

        if (m_conf != null && m_conf.isValid()) {
            nConfUserCount = (int) m_conf.getUserCount();
        }

        return nConfUserCount;
    }

    /**
     * Runs when a conference user joins: refreshes or creates the list item, records whether it is
     * a data or phone user, re-adds its video when shared, tells the UI, may complete the call,
     * and schedules phone binding and annotation updates.
     */
    public void onUserAdded(final String userId, long tangUserType) {
        if (TextUtils.isEmpty(userId)) return;

        UserListItemData itemData = getUserItemDataByUserId(userId);
        if (itemData != null) {
            // Conference type 0 is recorded as a data user; any other value is recorded as a phone
            // user.
            itemData.setTangUserType(tangUserType == 0 ? TangUserType.DATAUSER : TangUserType.PHONEUSER);

            if (itemData.isVideoShared()) {
                onVideoItemAdded(itemData.getConfUserId());
            }

            if (getDelegatePrivate() != null) {
                getDelegatePrivate().onUserListUpdated();
            }

            // In a group call that is already Calling, each join gives a short vibration and sound
            // 3.
            if (getCallState() == CallState.CallState_Calling) {
                if (isGroupChat() && getConfUserCount() >= 1) {
                    VibratorUtil.Vibrate(m_appContext, 100);
                    SoundUtil.getInstance().playSound(3, 0);
                }
            }
            // A joining peer can satisfy checkCallSucceed and move a peer call to Calling.
            checkCallSucceed();

            // While the user dials their own phone, each join schedules a bind of the joined
            // user's data and phone conference users on the main looper.
            if (m_bCallPhoneByMyself) {
                final String strBindUserId = userId;
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bindPhoneUserAndDataUser(strBindUserId);
                    }
                });
            }

            // When someone else joins, the local user's video annotation is re-enabled 500 ms
            // later in each whiteboard session that is enabled.
            if (!mySelfEntity.getUserId().equals(userId)) {
                m_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Object allSession[] = WhiteboardManager.getInstance().getAllSession();
                        for (int i = 0; i < allSession.length; i++) {
                            int sessionId = (Integer) allSession[i];
                            WhiteboardManager.WhiteboardSession session = WhiteboardManager.getInstance().getSession(sessionId);
                            if (session != null && session.getEnable()) {
                                session.enableVideoAnnotation(TangSDKInstance.getInstance().getMySelfConfUserId(), true);
                            }
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * Refreshes the user's item and tells the UI; an unknown or empty id changes nothing.
     */
    public void onUserUpdate(String userId) {
        if (TextUtils.isEmpty(userId)) return;
        UserListItemData itemData = getUserItemDataByUserId(userId);
        if (itemData != null) {
            if (getDelegatePrivate() != null) {
                getDelegatePrivate().onUserListUpdated();
            }
        }
    }

    /**
     * Also reconciles video: a shared item is added to the video list and an unshared one removed
     * from it. A non-empty phone number overwrites the item's stored number.
     */
    public void onUserUpdate(String userId, String phoneNumber) {
        if (TextUtils.isEmpty(userId)) return;
        UserListItemData itemData = getUserItemDataByUserId(userId);
        if (itemData != null) {
            if (itemData.isVideoShared()) {
                onVideoItemAdded(itemData.getConfUserId());
            } else {
                onVideoItemDeleted(itemData.getConfUserId());
            }
            if (phoneNumber != null && !phoneNumber.equals("")) {
                itemData.setPhoneNumber(phoneNumber);
            }
            if (getDelegatePrivate() != null) {
                getDelegatePrivate().onUserListUpdated();
            }
        }
    }

    /**
     * In a peer call, another user leaving ends the call when the state is not Ending, at most one
     * conference user is left and no pure phone dial is in progress. In every other case the user
     * stays listed as Left, after annotation, video and speaking state are cleared.
     */
    public void onUserRemoved(final String userId) {
        if (TextUtils.isEmpty(userId)) return;
        if (!isGroupChat() && mySelfEntity != null && !userId.equals(mySelfEntity.getUserId()) && getCallState() != CallState.CallState_Ending && getConfUserCount() <= 1 && !m_bCallPurePhone) {
            LogUtil.info(TAG, "onUserRemoved stopCall getConfUserCount = " + getConfUserCount());
            stopCall();
            // stopCall reaches Ended at once only when the conference was invalid or the end
            // request returned non-zero; otherwise onConfLeft reports the finish later.
            if (getCallState() == CallState.CallState_Ended) {
                notifyFinishCall(0);
            }
        } else {
            List<UserListItemData> userList = getUserItemDataList();
            UserListItemData itemData = checkUserExistInUserItemDataList(userId, userList);
            if (itemData != null) {
                onUserAnnotationRemoved(userId);
                if (itemData.isVideoShared()) {
                    onVideoItemDeleted(itemData.getConfUserId());
                }
                // Clearing the speaking flag first keeps a departed user out of the speaking
                // names.
                onIsSpeakingChanged(itemData.getUserID(), false);
                itemData.getUserEntity().setUserStatus(UserStatus.UserStatus_Left);
                if (getDelegatePrivate() != null) {
                    getDelegatePrivate().onUserListUpdated();
                }
            }
        }
    }

    // Disables the removed user's video annotation in every whiteboard session
    public void onUserAnnotationRemoved(final String userId) {
        if (TextUtils.isEmpty(userId)) return;

        List<UserListItemData> userList = getUserItemDataList();
        UserListItemData itemData = checkUserExistInUserItemDataList(userId, userList);
        if(itemData != null) {
            Object allSession[] = WhiteboardManager.getInstance().getAllSession();
            for (int i = 0; i < allSession.length; i++) {
                int sessionId = (Integer) allSession[i];
                WhiteboardManager.WhiteboardSession session = WhiteboardManager.getInstance().getSession(sessionId);
                if (session != null) {
                    session.enableVideoAnnotation(itemData.getConfUserId(), false);
                }
            }
        }
    }

    /**
     * Updates the item's speaking flag and the ordered speaking list; the names callback fires
     * only when the list's membership changed. Example: A starts gives "A", B starts gives "A B",
     * A stops gives "B", and a repeated stop for A fires nothing.
     */
    public void onIsSpeakingChanged(String userId, boolean bSpeaking) {
        if (TextUtils.isEmpty(userId)) return;
        if (speakingUserItemDataList == null) {
            speakingUserItemDataList = new ArrayList<>();
        }
        boolean bChanged = false;

        UserListItemData userItem = getUserItemDataByUserId(userId);
        if (userItem != null) {
            userItem.setSpeaking(bSpeaking);
            if (getDelegatePrivate() != null) {
                getDelegatePrivate().onUserListUpdated();
            }
        }

        UserListItemData itemFind = null;
        for (UserListItemData item : speakingUserItemDataList) {
            if (item != null && item.getUserEntity().getUserId().equals(userId)) {
                itemFind = item;
                break;
            }
        }
        if (itemFind != null) {
            if (!bSpeaking) {
                speakingUserItemDataList.remove(itemFind);
                bChanged = true;
            }
        } else {
            // A user with no list item is never added as a speaker.
            if (bSpeaking && userItem != null) {
                speakingUserItemDataList.add(userItem);
                bChanged = true;
            }
        }

        if (getDelegatePrivate() != null && bChanged) {
            getDelegatePrivate().onIsSpeakingChanged(getSpeakingUserNames());
        }
    }

    /**
     * Space-separated user names from the speaking list, in the order users started speaking;
     * empty without a valid conference or without users.
     */
    public String getSpeakingUserNames() {
        String strSpeakingNames = "";
        if (!m_conf.isValid()) {
            return strSpeakingNames;
        }

        List<UserListItemData> userList = getUserItemDataList();
        // No users means no speakers; the list is dropped so the next call rebuilds it.
        if (userList == null || userList.size() == 0) {
            speakingUserItemDataList = null;
            return strSpeakingNames;
        }
        // Rebuilt from the items' isSpeaking flags only when null; otherwise the start order kept
        // by onIsSpeakingChanged is used.
        if (speakingUserItemDataList == null) {
            speakingUserItemDataList = new ArrayList<>();
            for (UserListItemData item : userList) {
                if (item != null && item.isSpeaking()) {
                    speakingUserItemDataList.add(item);
                }
            }
        }

        boolean bFirst = true;
        for (UserListItemData item : speakingUserItemDataList) {
            if (item != null) {
                if (bFirst) {
                    strSpeakingNames = item.getUserEntity().getUserName();
                    bFirst = false;
                    continue;
                }
                strSpeakingNames += " ";
                strSpeakingNames += item.getUserEntity().getUserName();
            }
        }
        return strSpeakingNames;
    }

    public long getElapsedCallingTime() {
        return m_elapsedCallingTime;
    }

    /**
     * Null without a valid conference or without users; otherwise the cached video list, built
     * once from the items' isVideoShared flags. After closeAllVideo the list is empty but not
     * null, so it is not rebuilt from the flags.
     */
    public List<UserListItemData> getVideoInstanceListData() {
        List<UserListItemData> retList = null;
        if (!m_conf.isValid()) {
            return retList;
        }
        List<UserListItemData> userList = getUserItemDataList();
        if (userList == null || userList.size() == 0) {
            videoUserItemDataList = null;
            // Dropping the cache here means the next call that finds users rebuilds it.
            return retList;
        }

        if (videoUserItemDataList == null) {
            videoUserItemDataList = new ArrayList<>();
            for (UserListItemData item : userList) {
                if (item != null && item.isVideoShared()) {
                    videoUserItemDataList.add(item);
                }
            }
        }
        retList = videoUserItemDataList;
        return retList;
    }

    /**
     * Video-list item for the given user id, or null.
     */
    public UserListItemData getVideoInstanceListItemData(String userId) {
        UserListItemData itemFind = null;
        List<UserListItemData> videoList = getVideoInstanceListData();
        if (videoList != null) {
            for (UserListItemData item : videoList) {
                if (item != null && item.getUserEntity().getUserId().equals(userId)) {
                    itemFind = item;
                    break;
                }
            }
        }
        return itemFind;
    }

    /**
     * The argument is a conference user id; the result is 0 when no video group is mapped.
     */
    public long getVideoGroupIdByUserId(long conUserId) {
        return getVideoGroupId(conUserId);
    }

    /**
     * A repeated conference user id replaces its earlier group id.
     */
    public void onVideoGroupIdAdded(long conUserId, long groupId) {
        groupIdList.put(conUserId, groupId);
    }

    /**
     * Marks the user as sharing video. An item already in the video list is not new; otherwise it
     * is taken from the user list and appended. The UI is told about a new video, or about a known
     * one when the delegate shows no video. Nothing happens when either list is null.
     */
    public void onVideoItemAdded(long conUserId) {
        boolean bNewVideo = false;
        UserListItemData itemFind = null;
        List<UserListItemData> userList = getUserItemDataList();
        List<UserListItemData> videoList = getVideoInstanceListData();
        if (userList != null && videoList != null) {
            for (UserListItemData item : videoList) {
                if (item != null && item.getConfUserId() == conUserId) {
                    itemFind = item;
                    itemFind.setIsVideoShared(true);
                    break;
                }
            }

            if (itemFind == null) {
                for (UserListItemData item : userList) {
                    if (item != null && item.getConfUserId() == conUserId) {
                        itemFind = item;
                        itemFind.setIsVideoShared(true);
                        bNewVideo = true;
                        videoList.add(itemFind);
                        break;
                    }
                }
            }
        } else {
            return;
        }

        if (itemFind != null && getDelegatePrivate() != null && (bNewVideo || !getDelegatePrivate().isAnyVideoShowing())) {
            notifyVideoItemAdded(itemFind);
        }
    }

    /**
     * Passes the item to the private delegate; the automatic layout below runs only when the video
     * call is open and switching is enabled, which is the peer-call case. A remote video is shown
     * only when no other remote video has a surface; the user's own video is shown when it is
     * shared.
     */
    private void notifyVideoItemAdded(UserListItemData itemAdded) {
        if (getDelegatePrivate() != null) {
            getDelegatePrivate().onVideoItemAdded(itemAdded.getUserEntity().getUserId(), itemAdded.getConfUserId());
            final String userId = itemAdded.getUserEntity().getUserId();

            if (!m_videoCallOpened || !m_bNeedSwitchVideo) {
                return;
            }
            if (!mySelfEntity.getUserId().equals(userId)) {
                List<UserListItemData> videoList = getVideoInstanceListData();
                if (videoList == null || videoList.isEmpty()) {
                    return;
                }
                UserListItemData itemFind = null;
                UserListItemData itemSelf = null;
                for (UserListItemData item : videoList) {
                    if (item == null) continue;

                    String itemUserId = item.getUserEntity().getUserId();
                    if (mySelfEntity.getUserId().equals(itemUserId)) {
                        itemSelf = item;
                    } else {
                        // Looks for a different remote user that already has a surface; finding
                        // one keeps the current layout unchanged.
                        if (itemFind == null) {
                            if (!itemUserId.equals(userId) && item.getVideoSurface() != null) {
                                itemFind = item;
                            }
                        }
                    }
                    if (itemSelf != null && itemFind != null) {
                        break;
                    }
                }

                if (itemFind == null) {
                    // When the own video has a surface and the delegate reports annotation enabled
                    // on it, the new remote video only gets a surface attached and the own preview
                    // is left alone.
                    if (itemSelf != null && itemSelf.getVideoSurface() != null && getDelegatePrivate().onVideoAnnotationEnable(itemSelf.getUserEntity().getUserId())) {
                        videoAddVideoItem(itemAdded.getUserEntity().getUserId());
                        return;
                    }
                    // Otherwise the remote video is shown first, and the own preview is shown
                    // again after it.
                    videoShowVideoItem(itemAdded.getUserEntity().getUserId());
                    if (itemSelf != null && itemSelf.getVideoSurface() != null) {
                        videoShowVideoItem(itemSelf.getUserEntity().getUserId());
                    }
                }
            } else {
                if (itemAdded.isVideoShared())
                    videoShowVideoItem(itemAdded);
            }
        }
    }

    public void onVideoGroupIdDeleted(long conUserId) {
        groupIdList.remove(conUserId);
    }

    /**
     * Order matters: the annotation is cleared before the item leaves the video list, because
     * onVideoAnnotationItemDeleted looks the item up in that list.
     */
    public void onVideoItemDeleted(long conUserId) {
        UserListItemData itemFind = null;

        List<UserListItemData> videoList = getVideoInstanceListData();
        if (videoList != null) {
            for (UserListItemData item : videoList) {
                if (item != null && item.getConfUserId() == conUserId) {
                    itemFind = item;
                    break;
                }
            }

            if (itemFind != null) {
                onVideoAnnotationItemDeleted(conUserId);
                itemFind.setIsVideoShared(false);
                videoList.remove(itemFind);
                LogUtil.info(TAG, "call notifyVideoITemDeleted");
                notifyVideoItemDeleted(itemFind);
            }
        }
    }

    /**
     * Tells the delegate, then, with the video call open and switching enabled, fills the gap. A
     * remote item that had a surface is replaced by the first other remote item still without one;
     * with none, it is hidden and the own preview is shown again unless annotation is on, or the
     * video call closes when the user is not sharing. For the user's own item, its surface is
     * hidden and the call closes once no surfaces remain.
     */
    private void notifyVideoItemDeleted(UserListItemData itemDeleted) {
        if (getDelegatePrivate() != null) {
            LogUtil.info(TAG, "call getDelegatePrivate().onVideoItemDeleted");
            getDelegatePrivate().onVideoItemDeleted(itemDeleted.getUserEntity().getUserId(), itemDeleted.getConfUserId());

            if (!m_videoCallOpened || !m_bNeedSwitchVideo) {
                return;
            }
            if (!mySelfEntity.getUserId().equals(itemDeleted.getUserEntity().getUserId())) {
                if (itemDeleted.getVideoSurface() != null) {
                    List<UserListItemData> videoList = getVideoInstanceListData();
                    if (videoList != null) {
                        UserListItemData itemFind = null;
                        UserListItemData itemSelf = null;

                        for (UserListItemData item : videoList) {
                            if (item == null) {
                                continue;
                            }
                            if (item.getUserEntity().getUserId().equals(mySelfEntity.getUserId())) {
                                itemSelf = item;
                            } else {
                                if (itemFind == null) {
                                    // A candidate is a remote user that is in the video list but
                                    // has no surface yet.
                                    if (!item.getUserEntity().getUserId().equals(itemDeleted.getUserEntity().getUserId()) && item.getVideoSurface() == null) {
                                        itemFind = item;
                                    }
                                }
                            }
                            if (itemSelf != null && itemFind != null) {
                                break;
                            }
                        }

                        boolean bNoVideo = false;
                        if (itemFind == null) {
                            videoHideVideoItem(itemDeleted, false);
                            if (itemSelf == null || !itemSelf.isVideoShared()) {
                                bNoVideo = true;
                            } else {
                                if (getDelegatePrivate() != null && !getDelegatePrivate().onVideoAnnotationEnable(itemSelf.getUserEntity().getUserId())) {
                                    videoShowVideoItem(itemSelf);
                                }
                            }
                        } else {
                            videoHideVideoItem(itemDeleted, false);
                            videoShowVideoItem(itemFind);
                        }
                        if (bNoVideo) {
                            closeVideoCall();
                        }
                    }
                }
            } else {
                if (itemDeleted.getVideoSurface() != null) {
                    videoHideVideoItem(itemDeleted, false);
                }
                if (getShowedVideoItemCount() == 0) {
                    closeVideoCall();
                }
            }
        }
    }

    /**
     * Forwards to the delegate 100 ms later, and only for users in the video list.
     */
    public void onVideoItemShowed(final long confUserId) {
        UserListItemData itemFind = null;
        List<UserListItemData> videoList = getVideoInstanceListData();
        if (videoList != null) {
            for (UserListItemData item : videoList) {
                if (item != null && item.getConfUserId() == confUserId) {
                    itemFind = item;
                    break;
                }
            }

            if (itemFind != null) {
                final String userId = itemFind.getUserEntity().getUserId();
                m_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getDelegatePrivate() != null) {
                            getDelegatePrivate().onVideoItemShowed(userId, confUserId);
                        }
                    }
                }, 100);
            }
        }
    }

    /**
     * Forwards at once, and only for users in the video list.
     */
    public void onVideoFaceChanged(final long confUserId) {
        UserListItemData itemFind = null;
        List<UserListItemData> videoList = getVideoInstanceListData();
        if (videoList != null) {
            for (UserListItemData item : videoList) {
                if (item != null && item.getConfUserId() == confUserId) {
                    itemFind = item;
                    break;
                }
            }

            if (itemFind != null && getDelegatePrivate() != null) {
                final String userId = itemFind.getUserEntity().getUserId();
                getDelegatePrivate().onVideoFaceChanged(userId, confUserId);
            }
        }
    }

    // Disables the local user's annotation in the whiteboard session bound to this conference user
    public void onVideoAnnotationResetUserNum(long confUserId) {
        WhiteboardManager.WhiteboardSession session = WhiteboardManager.getInstance().getSessionByMagicNumber(confUserId);
        if (null != session) {
            LogUtil.info(TAG, "onVideoAnnotationResetUserNum");
            session.enableVideoAnnotation(getInstance().getMySelfConfUserId(), false);
        }
    }

    /**
     * Tells the delegate that a listed video lost its annotation; when it is the saved annotation
     * video, the saved restore flags are cleared. Nothing happens without the private delegate.
     */
    public void onVideoAnnotationItemDeleted(long conUserId) {
        UserListItemData itemFind = null;
        List<UserListItemData> videoList = getVideoInstanceListData();
        if (videoList != null) {
            for (UserListItemData item : videoList) {
                if (item != null && item.getConfUserId() == conUserId) {
                    itemFind = item;
                    break;
                }
            }

            if (itemFind != null) {
                LogUtil.info(TAG, "call onVideoAnnotationItemDeleted");
                if (getDelegatePrivate() != null) {
                    LogUtil.info(TAG, "call getDelegatePrivate().onVideoAnnotationItemDeleted");
                    getDelegatePrivate().onVideoAnnotationItemDeleted(itemFind.getUserEntity().getUserId(), itemFind.getConfUserId());

                    if (conUserId == m_annotationVideoConfUserId) {
                        m_bLoadFromFloatView = false;
                        m_bNeedEnableAnnotation = false;
                        m_annotationVideoConfUserId = 0;
                    }
                }
            }
        }
    }

    /**
     * Only sets the flag; surfaces are attached later by the show methods.
     */
    public void openVideoCall() {
        m_videoCallOpened = true;
    }

    public boolean isVideoCallOpened() {
        return m_videoCallOpened;
    }

    /**
     * Does nothing when already closed; otherwise tears down all video with surface detach and
     * tells the delegate.
     */
    public void closeVideoCall() {
        if (m_videoCallOpened) {
            closeAllVideo(true);

            m_videoCallOpened = false;

            if (getDelegatePrivate() != null) {
                getDelegatePrivate().onVideoCallClosed();
            }
        }
    }

    /**
     * For each item with a surface, the own video stops preview, optionally detaches, then stops
     * sharing; a remote video stops viewing, then optionally detaches. The list is emptied but
     * kept, and items keep their isVideoShared flags.
     */
    private void closeAllVideo(boolean bDetachSurface) {
        if (videoUserItemDataList != null) {
            for (UserListItemData item : videoUserItemDataList) {
                if (item != null && item.getVideoSurface() != null) {
                    if (mySelfEntity.getUserId().equals(item.getUserEntity().getUserId())) {
                        videoStopPreview();
                        if (bDetachSurface && callBackPrivate != null) {
                            getDelegatePrivate().onVideoItemDetachSurface(item.getUserEntity().getUserId(), item.getConfUserId(), item.getVideoSurface());
                        }
                        videoStopShare(item.getConfUserId());
                    } else {
                        videoStopView(item.getConfUserId());
                        if (bDetachSurface && callBackPrivate != null) {
                            getDelegatePrivate().onVideoItemDetachSurface(item.getUserEntity().getUserId(), item.getConfUserId(), item.getVideoSurface());
                        }
                    }
                    item.setVideoSurface(null);
                }
            }
            videoUserItemDataList.clear();
        }
    }

    /**
     * Attaches a surface only for a user already in the video list.
     */
    public void videoAddVideoItem(String userId) {
        if (mySelfEntity == null || TextUtils.isEmpty(userId)) return;

        List<UserListItemData> videoList = getVideoInstanceListData();
        if (videoList == null || videoList.isEmpty()) return;
        for (UserListItemData item : videoList) {
            if (item != null && userId.equals(item.getUserEntity().getUserId())) {
                videoAddVideoItem(item);
                break;
            }
        }
    }

    /**
     * Acts only while the item has no surface. The surface comes from the delegate and is stored
     * even when videoStartView does nothing for lack of a mapped group id.
     */
    private void videoAddVideoItem(UserListItemData itemData) {
        if (itemData == null || callBackPrivate == null) return;

        String userId = itemData.getUserEntity().getUserId();
        long confUserId = itemData.getConfUserId();
        Object videoSurface;

        if (itemData.getVideoSurface() == null) {
            videoSurface = getDelegatePrivate().onVideoItemAttachSurface(userId, confUserId);
            if (videoSurface != null) {
                videoStartView(itemData.getConfUserId(), videoSurface);
                itemData.setVideoSurface(videoSurface);

            }
        }
    }

    /**
     * A user in the video list goes to the item overload. The user's own id not yet listed gets a
     * surface, a preview, a scheduled share start, an entry in the video list marked as shared,
     * and a render reset.
     */
    public void videoShowVideoItem(String userId) {
        if (mySelfEntity == null || callBackPrivate == null) return;

        UserListItemData itemFind = null;
        List<UserListItemData> videoList = getVideoInstanceListData();

        if (videoList != null && !videoList.isEmpty()) {
            for (UserListItemData item : videoList) {
                if (item != null && item.getUserEntity().getUserId().equals(userId)) {
                    itemFind = item;
                    break;
                }
            }
        }

        if (itemFind == null && mySelfEntity.getUserId().equals(userId)) {
            List<UserListItemData> userList = getUserItemDataList();
            UserListItemData itemData = checkUserExistInUserItemDataList(userId, userList);
            if (itemData != null) {
                Object videoSurface = getDelegatePrivate().onVideoItemAttachSurface(userId, itemData.getConfUserId());
                if (videoSurface != null) {
                    videoStartPreview(videoSurface);

                    final long confUserId = itemData.getConfUserId();
                    // Sharing starts on a later main-looper turn, and the attach time is recorded
                    // then.
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            videoStartShare(confUserId);
                            lastAttachVideoTime = System.currentTimeMillis();
                        }
                    });

                    if (videoList != null) {
                        videoList.add(itemData);
                    }
                    itemData.setVideoSurface(videoSurface);
                    itemData.setIsVideoShared(true);

                    videoResetRender(confUserId, videoSurface);
                }
            }
        } else {
            if (itemFind != null) {
                videoShowVideoItem(itemFind);
            }
        }
    }

    /**
     * Own video: an existing surface is stopped and detached, then a new one attached and
     * previewed; sharing is started only when there was no earlier surface, so a re-show keeps the
     * running share. Remote video: the old view is stopped and detached, a new surface attached,
     * and viewing restarted.
     */
    private void videoShowVideoItem(UserListItemData itemData) {
        if (itemData == null || callBackPrivate == null) return;

        Object videoSurface;
        boolean isDetachNeeded = itemData.getVideoSurface() != null;
        String userId = itemData.getUserEntity().getUserId();
        long confUserId = itemData.getConfUserId();

        if (mySelfEntity.getUserId().equals(userId)) {
            if (isDetachNeeded) {
                videoStopPreview();
                getDelegatePrivate().onVideoItemDetachSurface(userId, confUserId, itemData.getVideoSurface());
                itemData.setVideoSurface(null);
            }

            videoSurface = getDelegatePrivate().onVideoItemAttachSurface(userId, confUserId);
            if (videoSurface != null) {
                videoStartPreview(videoSurface);
                itemData.setVideoSurface(videoSurface);
                if (!isDetachNeeded) {
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            videoStartShare(itemData.getConfUserId());
                            lastAttachVideoTime = System.currentTimeMillis();
                        }
                    });
                }

                videoResetRender(confUserId, videoSurface);
            }
        } else {
            if (isDetachNeeded) {
                videoStopView(itemData.getConfUserId());
                getDelegatePrivate().onVideoItemDetachSurface(itemData.getUserEntity().getUserId(), confUserId, itemData.getVideoSurface());
            }

            videoSurface = getDelegatePrivate().onVideoItemAttachSurface(userId, confUserId);
            if (videoSurface != null) {
                itemData.setVideoSurface(videoSurface);

                // When replacing a surface the new view starts on a later main-looper turn; a
                // first attach starts it at once.
                if (isDetachNeeded) {
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            videoStartView(itemData.getConfUserId(), itemData.getVideoSurface());
                        }
                    });
                } else {
                    videoStartView(itemData.getConfUserId(), videoSurface);
                }
            }
        }
    }

    /**
     * Searches the whole user list, not just the video list.
     */
    public void videoHideVideoItem(String userId, boolean bStopShare) {
        List<UserListItemData> userList = getUserItemDataList();
        if (userList == null || userList.isEmpty()) return;
        for (UserListItemData item : userList) {
            if (item != null && item.getUserEntity().getUserId().equals(userId)) {
                videoHideVideoItem(item, bStopShare);
                break;
            }
        }
    }

    /**
     * With a surface and a private delegate, it stops the own preview or the remote view,
     * detaches, and clears the surface; the own share stops only when bStopShare is set. Without a
     * surface, bStopShare alone stops sharing for that id. The item stays in the video list, so it
     * can be shown again.
     */
    private void videoHideVideoItem(UserListItemData itemData, boolean bStopShare) {
        if (itemData == null) return;

        long confUserId = itemData.getConfUserId();
        if (itemData.getVideoSurface() != null && callBackPrivate != null) {
            if (mySelfEntity.getUserId().equals(itemData.getUserEntity().getUserId())) {
                videoStopPreview();
                getDelegatePrivate().onVideoItemDetachSurface(itemData.getUserEntity().getUserId(), confUserId, itemData.getVideoSurface());
                if (bStopShare) {
                    videoStopShare(itemData.getConfUserId());
                }
            } else {
                videoStopView(itemData.getConfUserId());
                getDelegatePrivate().onVideoItemDetachSurface(itemData.getUserEntity().getUserId(), confUserId, itemData.getVideoSurface());
            }
            itemData.setVideoSurface(null);
        } else if (bStopShare) {
            videoStopShare(confUserId);
        }
    }

    /**
     * Moves a listed user's video to a new render target and stores it; no detach callback is made
     * for the old surface.
     */
    public void videoItemResetRender(String userId, Object surfaceView) {
        if (TextUtils.isEmpty(userId) || surfaceView == null) return;
        List<UserListItemData> videoList = getVideoInstanceListData();
        if (videoList == null || videoList.isEmpty()) return;
        for (UserListItemData item : videoList) {
            if (item != null && userId.equals(item.getUserEntity().getUserId())) {
                videoResetRender(item.getConfUserId(), surfaceView);
                item.setVideoSurface(surfaceView);
                break;
            }
        }
    }

    /**
     * Counts video-list items that currently have a surface.
     */
    public int getShowedVideoItemCount() {
        List<UserListItemData> videoList = getVideoInstanceListData();
        if (videoList == null || videoList.isEmpty()) return 0;
        int nCount = 0;
        for (UserListItemData item : videoList) {
            if (item != null && item.getVideoSurface() != null) {
                nCount++;
            }
        }
        return nCount;
    }

    /**
     * Remembers one video for a later restore and hides every surface. The first remote item with
     * a surface is chosen and other remote surfaces are hidden; without one, the own video is
     * chosen. Example: list [self with surface, B with surface, C with surface] hides C, then
     * self, then B, and saves B with currentShowingVideoMySelf true.
     */
    public void saveShowingVideo() {
        currentShowingVideoUserId = "";
        currentShowingVideoMySelf = false;
        if (!isVideoCallOpened() || getShowedVideoItemCount() == 0) return;
        // The annotation flag is read from the delegate unless the view was loaded from the float
        // view, in which case the earlier value stands.
        if (getDelegatePrivate() != null && !m_bLoadFromFloatView) {
            m_bNeedEnableAnnotation = getDelegatePrivate().isVideoHasAnnotation();
        }

        UserListItemData itemFind = null;
        UserListItemData itemSelf = null;

        List<UserListItemData> videoList = getVideoInstanceListData();
        if (videoList != null && !videoList.isEmpty()) {
            for (UserListItemData item : videoList) {
                if (item == null) {
                    continue;
                }
                if (item.isMySelf()) {
                    itemSelf = item;
                } else {
                    if (item.getVideoSurface() != null) {
                        if (itemFind == null) {
                            itemFind = item;
                        } else {
                            videoHideVideoItem(item, false);
                        }
                    }
                }
            }
        }
        if (itemFind != null) {
            // currentShowingVideoMySelf records that the own video was listed, whether or not it
            // had a surface.
            if (itemSelf != null) {
                if (itemSelf.getVideoSurface() != null) {
                    videoHideVideoItem(itemSelf, false);
                }
                currentShowingVideoMySelf = true;
            }
            videoHideVideoItem(itemFind, false);
            currentShowingVideoUserId = itemFind.getUserEntity().getUserId();
            currentShowingVideoConfUserId = itemFind.getConfUserId();
        } else if (itemSelf != null) {
            if (itemSelf.getVideoSurface() != null) {
                videoHideVideoItem(itemSelf, false);
            }
            currentShowingVideoUserId = itemSelf.getUserEntity().getUserId();
            currentShowingVideoConfUserId = itemSelf.getConfUserId();
            currentShowingVideoMySelf = true;
        }

        if (getDelegatePrivate() != null) {
            getDelegatePrivate().onMinimizeVideo();
        }
    }

    /**
     * True when saveShowingVideo chose a video.
     */
    public boolean haveVideoNeedRestore() {
        return currentShowingVideoUserId.length() != 0;
    }

    public String getCurrentShowingVideoUserId() {
        return currentShowingVideoUserId;
    }

    public long getCurrentShowingVideoConfUserId() {
        return currentShowingVideoConfUserId;
    }

    public boolean getCurrentShowingVideoMySelf() {
        return currentShowingVideoMySelf;
    }

    public void setEnableAnnotation(boolean enableAnnotation) {
        m_bNeedEnableAnnotation = enableAnnotation;
    }

    public boolean getEnableAnnotation() {
        return m_bNeedEnableAnnotation;
    }

    public void setLoadFromFloatView(boolean loadFromFloatView) {
        m_bLoadFromFloatView = loadFromFloatView;
    }

    public boolean getLoadFromFloatView() {
        return m_bLoadFromFloatView;
    }

    public void setAnnotationVideoConfUserId(long confUserId) {
        m_annotationVideoConfUserId = confUserId;
    }

    public long getAnnotationVideoConfUserId() {
        return m_annotationVideoConfUserId;
    }

    /**
     * Restores what saveShowingVideo kept and then clears that record. A group call without
     * switching only restores annotation; with nothing saved, annotation state is cleared as well.
     * A group call with switching shows the saved video or the own preview; a peer call shows the
     * saved remote video and then the own preview when it was saved or shown alongside from the
     * float view.
     */
    public void restoreNeedShowVideo(boolean bNeedSwitchVideo) {
        boolean bFind = false;
        m_bNeedSwitchVideo = bNeedSwitchVideo;

        if (!bNeedSwitchVideo && isGroupChat()) {
            // Annotation comes back only when the view was loaded from the float view with the
            // flag set and the saved annotation video is still listed.
            if (haveVideoNeedRestore() && m_bLoadFromFloatView && m_bNeedEnableAnnotation) {
                List<UserListItemData> videoList = getVideoInstanceListData();
                for (UserListItemData item : videoList) {
                    if (item == null) continue;
                    if (item.getConfUserId() == m_annotationVideoConfUserId) {
                        if (getDelegatePrivate() != null) {
                            getDelegatePrivate().onRestoreAnnotationVideo(m_annotationVideoConfUserId);
                        }
                        break;
                    }
                }

                m_bNeedEnableAnnotation = false;
                m_annotationVideoConfUserId = 0;
            }
            currentShowingVideoUserId = "";
            currentShowingVideoMySelf = false;
            m_bLoadFromFloatView = false;
            return;
        }

        if (!haveVideoNeedRestore()) {
            currentShowingVideoUserId = "";
            currentShowingVideoMySelf = false;
            m_bLoadFromFloatView = false;
            m_bNeedEnableAnnotation = false;
            m_annotationVideoConfUserId = 0;
            return;
        }

        if (isGroupChat()) {
            List<UserListItemData> videoList = getVideoInstanceListData();
            for (UserListItemData item : videoList) {
                if (item != null && item.getUserEntity().getUserId().equals(currentShowingVideoUserId)) {
                    bFind = true;
                    openVideoCall();
                    videoShowVideoItem(currentShowingVideoUserId);
                    break;
                }
            }

            // The own video may not be in the video list yet; showing it by id adds it, and its
            // render target is reset afterwards.
            if (!bFind && mySelfEntity != null && mySelfEntity.getUserId().equals(currentShowingVideoUserId)) {
                openVideoCall();
                videoShowVideoItem(currentShowingVideoUserId);

                UserListItemData itemFind = null;
                if (videoList != null) {
                    for (UserListItemData item : videoList) {
                        if (item != null && item.getUserEntity().getUserId().equals(mySelfEntity.getUserId())) {
                            itemFind = item;
                            break;
                        }
                    }
                }

                if (itemFind != null) {
                    videoResetRender(itemFind.getConfUserId(), itemFind.getVideoSurface());
                }
            }
        } else {
            List<UserListItemData> videoList = getVideoInstanceListData();
            if (videoList != null) {
                for (UserListItemData item : videoList) {
                    if (item == null) continue;

                    LogUtil.info(TAG, "test0029663 mySelfEntity.getUserId : " + mySelfEntity.getUserId() + ", item.getUserEntity().getUserId : " + item.getUserEntity().getUserId() + ", currentShowingVideoUserId : " + currentShowingVideoUserId);

                    // In a peer call this loop only restores a remote video; the own preview is
                    // handled below.
                    if (mySelfEntity != null && !mySelfEntity.getUserId().equals(item.getUserEntity().getUserId())) {
                        if (item.getUserEntity().getUserId().equals(currentShowingVideoUserId)) {
                            openVideoCall();
                            videoShowVideoItem(currentShowingVideoUserId);
                            break;
                        }
                    }
                }
            }

            LogUtil.info(TAG, "test0029663 currentShowingVideoMySelf : " + currentShowingVideoMySelf);
            LogUtil.info(TAG, "test0029663 m_bLoadFromFloatView : " + m_bLoadFromFloatView);

            // The own preview comes back when it was the saved video, or when it was listed next
            // to a remote video and the view came from the float view.
            if ((mySelfEntity != null && mySelfEntity.getUserId().equals(currentShowingVideoUserId)) || (currentShowingVideoMySelf && m_bLoadFromFloatView)) {

                LogUtil.info(TAG, "test0029663 restore myself preview");

                openVideoCall();
                videoShowVideoItem(mySelfEntity.getUserId());

                UserListItemData itemFind = null;
                if (videoList != null) {
                    for (UserListItemData item : videoList) {
                        if (item != null && item.getUserEntity().getUserId().equals(mySelfEntity.getUserId())) {
                            itemFind = item;
                            break;
                        }
                    }
                }

                if (itemFind != null) {
                    videoResetRender(itemFind.getConfUserId(), itemFind.getVideoSurface());
                }
            }
        }

        // Same annotation restore as the group branch, applied after the videos are back.
        if (m_bLoadFromFloatView && m_bNeedEnableAnnotation) {
            List<UserListItemData> videoList = getVideoInstanceListData();
            for (UserListItemData item : videoList) {
                if (item == null) continue;
                if (item.getConfUserId() == m_annotationVideoConfUserId) {
                    if (getDelegatePrivate() != null) {
                        getDelegatePrivate().onRestoreAnnotationVideo(m_annotationVideoConfUserId);
                    }
                    break;
                }
            }

            m_bNeedEnableAnnotation = false;
            m_annotationVideoConfUserId = 0;
        }

        // The saved selection is cleared so a later restore finds nothing.
        currentShowingVideoUserId = "";
        currentShowingVideoMySelf = false;
        m_bLoadFromFloatView = false;
    }

    /**
     * True when the user has a video-list item with a surface.
     */
    public boolean isVideoItemShowing(String userId) {
        boolean bFind = false;

        if (TextUtils.isEmpty(userId)) {
            return bFind;
        }

        List<UserListItemData> videoList = getVideoInstanceListData();
        if (videoList == null || videoList.isEmpty()) {
            return bFind;
        }

        for (UserListItemData item : videoList) {
            if (item != null && item.getVideoSurface() != null && userId.equals(item.getUserEntity().getUserId())) {
                bFind = true;
                break;
            }
        }

        return bFind;
    }

    /**
     * Needs more than one camera as reported by android.hardware.Camera, a video session, and the
     * user's own item in the video list. The index toggles between 0 and 1 (1 becomes 0, 0 becomes
     * 1), the share moves to the new camera, and a visible preview is restarted and rebound.
     */
    public void videoSwitchCamera() {
        if (m_conf == null || mySelfEntity == null) return;

        List<UserListItemData> videoList = getVideoInstanceListData();
        if (videoList == null || videoList.isEmpty()) return;

        VideoSession videoSession = m_conf.getVideoSession();
        if (videoSession != null) {
            long nCameraNum = Camera.getNumberOfCameras();
            if (nCameraNum > 1) {
                for (UserListItemData item : videoList) {
                    if (item != null && mySelfEntity.getUserId().equals(item.getUserEntity().getUserId())) {
                        int lastVideoDeviceIndex = videoDeviceIndex;
                        videoDeviceIndex = (videoDeviceIndex + 1) % 2;

                        videoSession.changeShareCamera(lastVideoDeviceIndex, videoDeviceIndex);
                        if (item.getVideoSurface() != null) {
                            videoStopPreview();
                            videoStartPreview(item.getVideoSurface());
                            videoResetRender(item.getConfUserId(), item.getVideoSurface());
                        }

                        break;
                    }
                }
            }
        } else {
            LogUtil.info(TAG, "Cannot switch with less than one camera.");
        }
    }

    /**
     * Skips when the index is outside the session's camera count; for example, index 1 with a
     * single camera starts no preview.
     */
    private void videoStartPreview(Object surfaceView) {
        if (m_conf == null || !m_conf.isValid() || surfaceView == null) return;
        VideoSession videoSession = m_conf.getVideoSession();
        if (videoSession != null) {
            long videoDeviceCount = videoSession.getCameraCount();
            if (videoDeviceIndex < 0 || videoDeviceIndex >= videoDeviceCount) {
                return;
            }
            videoSession.startPreview(videoDeviceIndex, surfaceView, 1);
        }
    }

    private void videoStopPreview() {
        if (m_conf == null || !m_conf.isValid()) return;
        VideoSession videoSession = m_conf.getVideoSession();
        if (videoSession != null) {
            videoSession.stopPreview(videoDeviceIndex);
        }
    }

    /**
     * Does nothing when the user has no mapped video group. The resolution request is posted so it
     * runs after startView and checks the conference again first.
     */
    private void videoStartView(long nConfUserId, Object surfaceView) {
        if (m_conf == null || !m_conf.isValid()) return;
        final long tempGroupId = getVideoGroupId(nConfUserId);
        if (0 == tempGroupId) return;

        VideoSession videoSession = m_conf.getVideoSession();
        if (videoSession != null) {
            videoSession.startView(tempGroupId, surfaceView, 1);

            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (m_conf.isValid()) {
                        VideoSession videoSession = m_conf.getVideoSession();
                        if (videoSession != null) {
                            videoSession.requestResolution(tempGroupId, nDefaultVideoViewWidth, nDefaultVideoViewHeight);
                        }
                    }
                }
            });
        }
    }

    /**
     * The own video renders locally by camera index; other users render by their video group id.
     */
    public void videoResetRender(long confUserId, Object surfaceView) {
        if (!m_conf.isValid() || surfaceView == null) return;

        VideoSession videoSession = m_conf.getVideoSession();
        if (videoSession != null) {
            if (confUserId == getMySelfConfUserId()) {
                videoSession.resetRenderWindowLocal(videoDeviceIndex, surfaceView, 1);
            } else {
                videoSession.resetRenderWindowRemote(getVideoGroupId(confUserId), surfaceView, 1);
            }
        }
    }

    /**
     * The index check mirrors videoStartPreview; an out-of-range index starts no share.
     */
    private void videoStartShare(long confUserId) {
        if (!m_conf.isValid()) return;

        VideoSession videoSession = m_conf.getVideoSession();
        if (videoSession != null) {
            long videoDeviceCount = videoSession.getCameraCount();
            if (videoDeviceIndex < 0 || videoDeviceIndex >= videoDeviceCount) {
                return;
            }
            videoSession.startShare(confUserId, videoDeviceIndex, nDefaultVideoShareWidth, nDefaultVideoShareHeight);
        }
    }

    /**
     * The same index check applies, so with an out-of-range index the share is not stopped.
     */
    private void videoStopShare(long confUserId) {
        if (!m_conf.isValid()) return;

        VideoSession videoSession = m_conf.getVideoSession();
        if (videoSession != null) {
            long videoDeviceCount = videoSession.getCameraCount();
            if (videoDeviceIndex < 0 || videoDeviceIndex >= videoDeviceCount) {
                return;
            }
            videoSession.stopShare(confUserId, videoDeviceIndex);
        }
    }

    /**
     * Passes the mapped video group, or 0 when none is mapped.
     */
    private void videoStopView(long confUserId) {
        if (!m_conf.isValid()) return;

        VideoSession videoSession = m_conf.getVideoSession();
        if (videoSession != null) {
            videoSession.stopView(getVideoGroupId(confUserId));
        }
    }

    /**
     * Only camera index 0 may use the flashlight; -1 otherwise, or without a valid conference and
     * video session.
     */
    public int videoSetCaptureFlashlight(boolean bEnabled) {
        int nRet = -1;
        if (m_conf.isValid() && 0 == videoDeviceIndex) {
            VideoSession videoSession = m_conf.getVideoSession();
            if (videoSession != null) {
                nRet = videoSession.setCaptureFlashlight(videoDeviceIndex, bEnabled);
            }
        }
        return nRet;
    }

    /**
     * The session's result, or -1 without a valid conference and video session.
     */
    public int videoCaptureSnapshot(Object surfaceView, String filePath) {
        int nRet = -1;
        if (m_conf.isValid()) {
            VideoSession videoSession = m_conf.getVideoSession();
            if (videoSession != null) {
                nRet = videoSession.snapshot(surfaceView, filePath);
            }
        }
        return nRet;
    }

    /**
     * Checks the facing of the camera at the current index; false when the index is out of range
     * or the camera query fails.
     */
    public boolean isSelfVideoFacingBack() {
        boolean bFacingBack = false;
        try {
            int nCameraCount = android.hardware.Camera.getNumberOfCameras();
            if (videoDeviceIndex >= 0 && videoDeviceIndex < nCameraCount) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                android.hardware.Camera.getCameraInfo(videoDeviceIndex, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    bFacingBack = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bFacingBack;
    }

    /**
     * False without a valid conference and video session.
     */
    public boolean isVideoFacingBack(long videoGroupId) {
        boolean bFacingBack = false;
        if (m_conf == null || !m_conf.isValid() || m_conf.getVideoSession() == null) {
            return bFacingBack;
        }
        return m_conf.getVideoSession().isVideoFacingBack(videoGroupId);
    }

    /**
     * A missing key makes the unboxing throw; the catch turns that into 0, which callers treat as
     * no group.
     */
    private long getVideoGroupId(long userId) {
        long groupId = 0;
        try {
            groupId = groupIdList.get(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupId;
    }

    /**
     * Ignores a null view or an invalid conference.
     */
    public void desktopStartView(final ImageView imageView) {
        if (imageView == null || !m_conf.isValid()) {
            return;
        }

        DesktopShareSession desktopSession = m_conf.getDesktopSession();
        if (desktopSession != null) {
            desktopSession.startView(imageView);
        }
    }

    /**
     * Skipped once the call is Ending or Ended; stopCall and removeCall call it before moving to
     * Ending so the view does stop. The delegate hears of it on a later main-looper turn.
     */
    public void desktopStopView() {
        if (!m_conf.isValid() || getCallState() == CallState.CallState_Ending || getCallState() == CallState.CallState_Ended) {
            return;
        }

        DesktopShareSession desktopSession = m_conf.getDesktopSession();
        if (desktopSession != null) {
            desktopSession.stopView();
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getDelegatePrivate() != null) {
                        getDelegatePrivate().onDesktopViewerStopped();
                    }
                }
            });
        }
    }

    /**
     * Sends the device's camera list to the new video session: Camera2 ids on Lollipop and later,
     * numeric indexes before. Each entry has status 0. An exception stops the scan and keeps what
     * was collected; an empty list sends nothing.
     */
    public void onVideoSessionCreated(VideoSession videoSession) {
        List<CameraInfo> cameraInfoList = new ArrayList<>();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && m_appContext != null) {
                CameraManager manager = (CameraManager) m_appContext.getSystemService(Context.CAMERA_SERVICE);
                if (manager != null) {
                    String[] cameraIdList = manager.getCameraIdList();
                    for (String cameraId : cameraIdList) {
                        CameraInfo cameraInfo = new CameraInfo();
                        cameraInfo.setNStatus(0L);
                        cameraInfo.setSDeviceId(cameraId);
                        cameraInfoList.add(cameraInfo);
                    }
                }
            } else {
                int cameraNumb = android.hardware.Camera.getNumberOfCameras();
                for (int i = 0; i < cameraNumb; i++) {
                    CameraInfo cameraInfo = new CameraInfo();
                    cameraInfo.setNStatus(0L);
                    cameraInfo.setSDeviceId(String.valueOf(i));
                    cameraInfoList.add(cameraInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!cameraInfoList.isEmpty()) {
            CameraInfoArray cameraArray = new CameraInfoArray(cameraInfoList.size());
            for (int i = 0; i < cameraInfoList.size(); i++) {
                cameraArray.setitem(i, cameraInfoList.get(i));
            }
            videoSession.UpdateCameraInfo(cameraArray, cameraInfoList.size());
        }
    }

    /**
     * 100 ms after the desktop session appears, reads its "shareUserID"; a non-zero sharer is
     * recorded, its list item refreshed, and the delegate told that a share started.
     */
    public void onDesktopSessionCreated() {
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (m_conf.isValid()) {
                    DesktopShareSession desktopSession = m_conf.getDesktopSession();
                    if (desktopSession != null) {
                        CGNetTangVariant shareUserVar = new CGNetTangVariant();
                        desktopSession.getPropertyValue("shareUserID", shareUserVar);
                        if (0 != shareUserVar.getUintVal()) {
                            setDesktopShareConfUserId(shareUserVar.getUintVal());
                            onUserUpdate(getUserIdByConUserId(m_nDesktopShareConfUserId));
                            if (getDelegatePrivate() != null) {
                                getDelegatePrivate().onDesktopShareStarted();
                            }
                        }
                    }
                }
            }
        }, ONE_SECOND / 10);
    }

    /**
     * Records a non-zero sharer id and refreshes its item; the delegate is told the share started
     * even when the id read is 0.
     */
    public void onDesktopShareStarted() {
        if (m_conf == null || !m_conf.isValid()) return;

        DesktopShareSession desktopSession = m_conf.getDesktopSession();
        if (desktopSession != null) {
            CGNetTangVariant shareUserVar = new CGNetTangVariant();
            desktopSession.getPropertyValue("shareUserID", shareUserVar);
            if (0 != shareUserVar.getUintVal()) {
                setDesktopShareConfUserId(shareUserVar.getUintVal());
                onUserUpdate(getUserIdByConUserId(getDesktopShareConfUserId()));
            }

            if (callBackPrivate != null) {
                getDelegatePrivate().onDesktopShareStarted();
            }
        }
    }

    /**
     * The sharer's item is refreshed before the id is cleared, while the id still resolves to a
     * user.
     */
    public void onDesktopShareStopped() {
        onUserUpdate(getUserIdByConUserId(getDesktopShareConfUserId()));
        setDesktopShareConfUserId(0);

        if (callBackPrivate != null) {
            getDelegatePrivate().onDesktopShareStopped();
        }
    }

    public void onDesktopViewerStarted() {
        if (callBackPrivate != null) {
            getDelegatePrivate().onDesktopViewerShowed();
        }
    }

    public void onDesktopViewerStopped() {
        if (callBackPrivate != null) {
            getDelegatePrivate().onDesktopViewerStopped();
        }
    }

    public boolean isDesktopSharing() {
        return m_nDesktopShareConfUserId != 0;
    }

    /**
     * Null when nobody is sharing or when the sharer has no list item.
     */
    public UserListItemData getDesktopSharerUserData() {
        if (isDesktopSharing()) {
            return getUserItemDataByConfUserId(m_nDesktopShareConfUserId);
        } else {
            return null;
        }
    }

    public DesktopShareSession getDesktopShareSession() {
        return m_conf != null && m_conf.isValid() ? m_conf.getDesktopSession() : null;
    }

    /**
     * A joined conference may complete the call at once; if not, a peer call still at StartCall
     * moves to Waiting. A successful reconnect restores the earlier state. Any other status ends
     * the call and reports it with a user count of 0.
     */
    public void onConfJoined(int statusCode) {
        if (TANG_JOINCONF_STATUS.swigToEnum(statusCode) == TANG_JOINCONF_STATUS.JOINCONFSTATUS_SUCCEEDED) {
            if (!checkCallSucceed()) {
                if (!isGroupChat()) {
                    if (getCallState() == CallState.CallState_StartCall) {
                        changeCallState(CallState.CallState_Waiting);
                    }
                }
            }
        } else if (TANG_JOINCONF_STATUS.swigToEnum(statusCode) == TANG_JOINCONF_STATUS.JOINCONFSTATUS_RECONNECTSUCCEEDED) {
            onConfReconnected();
        } else {
            // Both transitions are made, so the delegate sees Ending before Ended.
            changeCallState(CallState.CallState_Ending);
            changeCallState(CallState.CallState_Ended);
            notifyFinishCall(0);
        }
    }

    /**
     * A network disconnect only moves to Disconnected and keeps all data for reconnectCall. Any
     * other reason stops all three timers, moves to Ended, reports the finish, and then clears all
     * call data.
     */
    public void onConfLeft(int statusCode) {
        if (TANG_LEFTCONF_REASON.swigToEnum(statusCode) == TANG_LEFTCONF_REASON.LEFTCONFREASON_NETWORKDISCONNECT) {
            changeCallState(CallState.CallState_Disconnected);
        } else {
            stopTimerWaitPeer();
            stopCountDuration();
            stopTimerWaitMeetingEnd();

            changeCallState(CallState.CallState_Ended);

            notifyFinishCall(0);

            ClearData();
        }
    }

    /**
     * A dial-out still Connecting fails when an audio session error with message id 0 arrives: the
     * leg returns to Idle and the delegate gets a failed result. Audio status delegates are told
     * of every error.
     */
    public void onSessionErrorHandle(CGNetTangSessionErrorInfo pErrorInfo) {
        if (pErrorInfo == null) {
            return;
        }

        if (m_phoneState == PhoneState.PhoneState_Connecting) {
            if (pErrorInfo.getSessionType() == GNetTangSessionType.TMC_SESSIONTYPE_AUDIO && pErrorInfo.getMessageID() == 0) {
                m_phoneState = PhoneState.PhoneState_Idle;
                m_strPhoneCallNumber = "";
                if (callBackPrivate != null) {
                    getDelegatePrivate().onPhoneStateChanged(m_phoneState);
                    getDelegatePrivate().onPhoneCallResult(false);
                }
            }
        }

        if (mAudioStatusDelegates != null) {
            for (IAudioStatusDelegate delegate : mAudioStatusDelegates) {
                delegate.onAudioStatusChanged();
            }
        }
    }

    /**
     * Runs only with a user set, no valid conference and the call not Ended. Without record
     * permission it shows a toast and finishes the call. A group member or a recipient joins at
     * once; an originator of a peer call only stores the key until an Accept message arrives.
     */
    public void startCallWithJoinKey(String joinKey) {
        if (mySelfEntity != null && (m_conf == null || !m_conf.isValid()) && m_callState != CallState.CallState_Ended) {
            if (RecordUtil.getRecordPermission(m_appContext)) {
                this.joinKey = joinKey;
                if (isGroupChat() || mySelfEntity.getUserType() == UserType.Recipient) {
                    changeCallState(CallState.CallState_StartCall);
                    m_conf.joinConferenceWithJoinKey(joinKey);
                }
            } else {
                Toast.makeText(m_appContext, m_appContext.getString(R.string.tangsdk_no_record_permission_prompt), Toast.LENGTH_LONG).show();
                finishCall();
            }
        }
    }

    /**
     * Stops the duration, the answer timeout, the dial-out, VoIP and the desktop view, then moves
     * to Ending. With a valid conference, a group call ends it when all others have left and
     * otherwise leaves it, a peer call ends it, and the 2-second wait starts. Ended is set here
     * only when no request was made or the request returned non-zero.
     */
    public void stopCall() {
        if (mySelfEntity != null) {
            CallState oldCallState = m_callState;
            stopCountDuration();
            stopTimerWaitPeer();
            stopPhone();
            stopVOIP();
            // Called before Ending, because desktopStopView skips once the state is Ending.
            desktopStopView();
            int nRet = -1;
            changeCallState(CallState.CallState_Ending);
            if (isGroupChat()) {
                if (m_conf.isValid()) {
                    closeAllVideo(false);
                    // The conference is ended only when no other member is still present;
                    // otherwise this user just leaves and the rest stay connected.
                    if (isAllUsersLeft()) {
                        nRet = m_conf.endConf();
                    } else {
                        nRet = m_conf.leaveConf();
                    }
                    startTimerWaitMeetingEnd();
                }
            } else {
                if (m_conf.isValid()) {
                    closeAllVideo(false);
                    nRet = m_conf.endConf();
                    startTimerWaitMeetingEnd();
                }
            }

            if (0 != nRet) {
                changeCallState(CallState.CallState_Ended);
            }
        }
    }

    /**
     * While the user dials their own phone, it only plays sound 3 (unless sound 2 already played)
     * and leaves the call untouched. Otherwise it tears down like stopCall, except that a peer
     * call leaves rather than ends the conference, Ended is set unconditionally, and no finish
     * callback is sent.
     */
    public void removeCall() {
        if (m_bCallPhoneByMyself) {
            if (!isBusyTonePlayed) {
                SoundUtil.getInstance().playSound(3, 0);
            }
        } else {
            if (mySelfEntity != null) {
                CallState oldCallState = m_callState;
                stopCountDuration();
                stopTimerWaitPeer();
                stopPhone();
                stopVOIP();
                desktopStopView();
                changeCallState(CallState.CallState_Ending);
                if (isGroupChat()) {
                    if (m_conf.isValid()) {
                        closeAllVideo(false);
                        if (isAllUsersLeft()) {
                            m_conf.endConf();
                        } else {
                            m_conf.leaveConf();
                        }
                        startTimerWaitMeetingEnd();
                    }
                } else {
                    if (m_conf.isValid()) {
                        closeAllVideo(false);
                        m_conf.leaveConf();
                        startTimerWaitMeetingEnd();
                    }
                }

                changeCallState(CallState.CallState_Ended);
            }
        }
    }

    public void startCallFailure() {
        if (getDelegate() != null) getDelegate().onCallFailure();
    }

    /**
     * With a valid conference, moves to ReConnecting and asks to reconnect; a non-zero result
     * gives Disconnected.
     */
    public void reconnectCall() {
        if (m_conf.isValid()) {
            changeCallState(CallState.CallState_ReConnecting);
            int nRet = m_conf.reconnectConf();
            if (0 != nRet) {
                changeCallState(CallState.CallState_Disconnected);
            }
        }
    }

    /**
     * Restores the state held before the disconnect; a return to Calling also stamps
     * reconnectedTime.
     */
    public void onConfReconnected() {
        if (getCallState() == CallState.CallState_ReConnecting || getCallState() == CallState.CallState_Disconnected) {
            changeCallState(m_oldCallState);
        }
    }

    /**
     * Turns the current call into a group call: automatic video switching goes off, existing items
     * are recombined against the group, items are made for group participants, then for conference
     * users still missing. The peer entity is kept.
     */
    public void switchToGroup(GroupEntity group) {
        if (group == null) return;
        this.group = group;
        m_bNeedSwitchVideo = false;

        List<UserListItemData> userList = getUserItemDataList();
        if (userList != null && userList.size() > 0) {
            for (UserListItemData userItem : userList) {
                if (userItem != null) {
                    getUserItemDataByUserId(userItem.getUserID());
                }
            }
        }

        for (UserEntity entity : this.group.getParticipants()) {
            if (entity != null) {
                getUserItemDataByUserId(entity.getUserId());
            }
        }

        if (m_conf.isValid()) {
            long nConfUserCount = m_conf.getUserCount();
            for (int i = 0; i < nConfUserCount; i++) {
                IGNetTangUser tangUser = m_conf.getUserByIndex(i);
                if (tangUser != null) {
                    String strUserId = getUserIdByTangUser(tangUser);
                    UserListItemData itemData = checkUserExistInUserItemDataList(strUserId, userList);
                    if (itemData == null) {
                        UserListItemData itemData1 = new UserListItemData();
                        combineUserItemData(strUserId, itemData1);
                        userList.add(itemData1);
                    }
                }
            }
        }

        if (getDelegatePrivate() != null) {
            getDelegatePrivate().onUserListUpdated();
        }
    }

    /**
     * Ignored outside a group call. Members already in the group by user id are skipped; new ones
     * go into the group and the list, and the UI is told once at the end.
     */
    public void addParticipants(ArrayList<UserEntity> memberArray) {
        if (group == null) return;

        boolean bChanged = false;
        for (UserEntity item1 : memberArray) {
            if (item1 != null) {
                boolean bFound = false;
                for (UserEntity item2 : group.getParticipants()) {
                    if (item2 != null && item1.getUserId().equals(item2.getUserId())) {
                        bFound = true;
                        break;
                    }
                }

                if (!bFound) {
                    group.getParticipants().add(item1);
                    getUserItemDataByUserId(item1.getUserId());
                    bChanged = true;
                }
            }
        }

        if (bChanged) {
            if (getDelegatePrivate() != null) {
                getDelegatePrivate().onUserListUpdated();
            }
        }
    }

    /**
     * Updates the user, a group participant or the peer with the new avatar and name. The avatar
     * is compared by reference and a null name is ignored. The list item is refreshed only when
     * the private delegate is set.
     */
    public void refreshUserProfile(UserEntity userEntity) {
        if (mySelfEntity == null || (group == null && peerEntity == null) || userEntity == null)
            return;

        UserEntity userFind = null;
        if (userEntity.getUserId().equals(mySelfEntity.getUserId())) {
            userFind = mySelfEntity;
        } else {
            if (group != null) {
                for (UserEntity entity : group.getParticipants()) {
                    if (entity != null && userEntity.getUserId().equals(entity.getUserId())) {
                        userFind = entity;
                        break;
                    }
                }
            } else {
                if (userEntity.getUserId().equals(peerEntity.getUserId())) {
                    userFind = peerEntity;
                }
            }
        }

        if (userFind != null) {
            boolean bChanged = false;

            if (userFind.getAvatar() != userEntity.getAvatar()) {
                userFind.setAvatar(userEntity.getAvatar());
                bChanged = true;
            }

            if (userEntity.getUserName() != null && !userEntity.getUserName().equals(userFind.getUserName())) {
                userFind.setUserName(userEntity.getUserName());
                bChanged = true;
            }

            if (bChanged) {
                if (getDelegatePrivate() != null) {
                    getUserItemDataByUserId(userEntity.getUserId());
                    getDelegatePrivate().onUserListUpdated();
                }
            }
        }
    }

    /**
     * The avatar is compared by reference and the name with equals; the UI is told only when one
     * of them changed.
     */
    public void refreshGroupProfile(GroupEntity group) {
        if (this.group == null || group == null) return;

        boolean bChanged = false;
        if (this.group.getGroupAvatar() != group.getGroupAvatar()) {
            this.group.setGroupAvatar(group.getGroupAvatar());
            bChanged = true;
        }

        if (!this.group.getGroupName().equals(group.getGroupName())) {
            this.group.setGroupName(group.getGroupName());
            bChanged = true;
        }
        if (bChanged) {
            if (getDelegatePrivate() != null) {
                getDelegatePrivate().onUserListUpdated();
            }
        }
    }

    /**
     * Reacts to call signaling messages by type; nothing happens before a user is set.
     */
    public void HandleMessage(MessageType messageType, String userId, String strContent) {
        if (mySelfEntity != null) {
            LogUtil.info(TAG, "HandleMessage messageType = " + messageType + ", userId = " + userId);
            // Busy elsewhere: the originator of a peer call ends its own attempt.
            if (messageType == MessageType.MessageType_InAnotherCall) {
                if (!isGroupChat() && mySelfEntity.getUserType() == UserType.Originator) {
                    stopCall();
                }
            } else if (messageType == MessageType.MessageType_Accept) {
                // An Accept carrying the user's own id while still Init ends this side; otherwise
                // the originator of a peer call who holds a join key starts joining.
                if (mySelfEntity != null && userId.equals(mySelfEntity.getUserId()) && getCallState() == CallState.CallState_Init) {
                    stopCall();
                } else {
                    if (!isGroupChat() && mySelfEntity != null && mySelfEntity.getUserType() == UserType.Originator && joinKey.length() > 0 && getCallState() == CallState.CallState_Init) {
                        changeCallState(CallState.CallState_StartCall);
                        m_conf.joinConferenceWithJoinKey(joinKey);
                    }
                }
            } else if (messageType == MessageType.MessageType_Cancelled) {
                // Only the recipient of a peer call reacts, and only to the peer's own
                // cancellation.
                if (!isGroupChat() && mySelfEntity != null && mySelfEntity.getUserType() == UserType.Recipient && peerEntity != null && peerEntity.getUserId().equals(userId)) {
                    stopCall();
                    if (getCallState() == CallState.CallState_Ended) {
                        notifyFinishCall(0);
                    }
                }
            } else if (messageType == MessageType.MessageType_Rejected) {
                // A rejection carrying the user's own id while Init ends this side. A rejection of
                // a peer call this user made plays sound 2 and ends the call. In a group, or as
                // recipient, the rejecting user is only marked Rejected, which isAllUsersLeft
                // counts as gone.
                if (mySelfEntity != null && userId.equals(mySelfEntity.getUserId()) && getCallState() == CallState.CallState_Init) {
                    stopCall();
                } else {
                    if (!isGroupChat() && mySelfEntity.getUserType() == UserType.Originator) {
                        isBusyTonePlayed = true;
                        SoundUtil.getInstance().playSound(2, 0);
                        stopCall();
                        if (getCallState() == CallState.CallState_Ended) {
                            notifyFinishCall(0);
                        }
                    } else {
                        UserEntity userFind = null;
                        if (group != null) {
                            for (UserEntity entity : group.getParticipants()) {
                                if (entity != null && userId.equals(entity.getUserId())) {
                                    userFind = entity;
                                    break;
                                }
                            }
                        } else {
                            if (userId.equals(peerEntity.getUserId())) {
                                userFind = peerEntity;
                            }
                        }

                        if (userFind != null) {
                            userFind.setUserStatus(UserStatus.UserStatus_Rejected);
                            if (getDelegatePrivate() != null) {
                                getUserItemDataByUserId(userId);
                                getDelegatePrivate().onUserListUpdated();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing without a public delegate. Closes all activities, then reports onCancelCall one
     * second later in pure phone mode, or onFinishCall with the given count at once otherwise. The
     * delegate is cleared after reporting, so later finish paths find none.
     */
    private void notifyFinishCall(int nConfUserNum) {
        if (getDelegate() != null) {

            ActivityManager.finishAll();

            if (m_bCallPurePhone) {
                m_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getDelegate() != null) {
                            getDelegate().onCancelCall();
                            setDelegate(null);
                        }
                    }
                }, ONE_SECOND);
            } else {
                if (getDelegate() != null) {
                    getDelegate().onFinishCall(nConfUserNum);
                    setDelegate(null);
                }
            }
        }
    }

    /**
     * 0 without a valid conference.
     */
    public long getConfId() {
        return m_conf.isValid() ? m_conf.getConfID() : 0;
    }

    public int createSession(GNetTangSessionType type) {
        return m_conf.createSession(type);
    }

    public void closeSession(int iSessionId) {
        m_conf.closeSession(iSessionId);
    }

    /**
     * Order: the user first, then conference users not yet listed, then group participants or the
     * peer. Entries are unique by user id, and an empty list results when no user is set.
     */
    private List<UserListItemData> generateUserItemDataList() {
        List<UserListItemData> userList = new ArrayList<>();

        if (mySelfEntity != null) {
            UserListItemData itemData = new UserListItemData();
            itemData.setUserEntity(mySelfEntity);
            combineUserItemData(mySelfEntity.getUserId(), itemData);
            userList.add(itemData);

            if (m_conf != null && m_conf.isValid()) {
                for (int i = 0; i < m_conf.getUserCount(); i++) {
                    IGNetTangUser tangUser = m_conf.getUserByIndex(i);
                    if (tangUser != null) {
                        String strUserId = getUserIdByTangUser(tangUser);
                        if (checkUserExistInUserItemDataList(strUserId, userList) == null) {
                            UserListItemData itemData1 = new UserListItemData();
                            combineUserItemData(strUserId, itemData1);
                            userList.add(itemData1);
                        }
                    }
                }
            }
            if (isGroupChat()) {
                ArrayList<UserEntity> participants = group.getParticipants();
                for (UserEntity userEntity : participants) {
                    if (checkUserExistInUserItemDataList(userEntity.getUserId(), userList) == null) {
                        UserListItemData itemData1 = new UserListItemData();
                        combineUserItemData(userEntity.getUserId(), itemData1);
                        userList.add(itemData1);
                    }
                }
            } else {
                if (peerEntity != null) {
                    if (checkUserExistInUserItemDataList(peerEntity.getUserId(), userList) == null) {
                        UserListItemData itemData1 = new UserListItemData();
                        itemData1.setUserEntity(peerEntity);
                        combineUserItemData(peerEntity.getUserId(), itemData1);
                        userList.add(itemData1);
                    }
                }
            }
        }

        return userList;
    }

    /**
     * Items without a user entity are skipped; null for an empty id or a null list.
     */
    private UserListItemData checkUserExistInUserItemDataList(String userId, List<UserListItemData> list) {
        UserListItemData itemData = null;

        if (TextUtils.isEmpty(userId) || list == null) {
            return itemData;
        }
        for (UserListItemData item : list) {
            if (item != null && null != item.getUserEntity()) {
                if (userId.equals(item.getUserEntity().getUserId())) {
                    itemData = item;
                    break;
                }
            }
        }

        return itemData;
    }

    /**
     * Fills an item for a user id and returns whether it belongs to this call. The entity is the
     * user, a group participant or the peer; an unknown id gets a profile request and a
     * placeholder entity that joins the group or becomes the peer when none exists, and false
     * otherwise. The item is then bound to the conference user named by the id or by its bound
     * phone number.
     */
    private boolean combineUserItemData(String userId, UserListItemData itemData) {
        boolean bRet = false;
        UserEntity entityFind = null;
        if (TextUtils.isEmpty(userId) || itemData == null || mySelfEntity == null)
            return bRet;
        if (userId.equals(mySelfEntity.getUserId())) {
            itemData.setIsMySelf(true);
            entityFind = mySelfEntity;
        } else {
            itemData.setIsMySelf(false);

            if (isGroupChat()) {
                ArrayList<UserEntity> participants = group.getParticipants();
                for (UserEntity userEntity : participants) {
                    if (userEntity.getUserId().equals(userId)) {
                        entityFind = userEntity;
                        break;
                    }
                }
            } else {
                if (peerEntity.getUserId().equals(userId)) {
                    entityFind = peerEntity;
                }
            }
        }

        if (entityFind == null) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callBack != null) {
                        getDelegate().onStartGetUserProfile(userId);
                    }
                }
            });

            // The placeholder uses the user id as its name, the Recipient type and NotJoined
            // status.
            entityFind = new UserEntity(userId, UserType.Recipient, userId, null, UserStatus.UserStatus_NotJoined);

            if (isGroupChat()) {
                group.getParticipants().add(entityFind);
            } else {
                if (peerEntity == null) {
                    peerEntity = entityFind;
                } else {
                    return bRet;
                }
            }
        } else {
            // A known entity missing its avatar or name triggers a profile request on the main
            // looper.
            if (entityFind.getAvatar() == null || TextUtils.isEmpty(entityFind.getUserName())) {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callBack != null) {
                            getDelegate().onStartGetUserProfile(userId);
                        }
                    }
                });
            }
        }

        IGNetTangUser tangUser = null;
        if (m_conf != null && m_conf.isValid()) {
            tangUser = m_conf.getUserByName(userId);
            if (tangUser == null) {
                String strBindPhoneNumber = getBindPhoneNumberbyUserId(userId);
                tangUser = m_conf.getUserByName(strBindPhoneNumber);
            }
        }

        if (tangUser == null) {
            itemData.invalidate();
            UserStatus currentStatus = entityFind.getUserStatus();
            // Only Joined turns into Left; NotJoined or Rejected stay as they are. Example: a user
            // who was bound and is no longer in the conference becomes Left.
            if (currentStatus == UserStatus.UserStatus_Joined) {
                currentStatus = UserStatus.UserStatus_Left;
            }
            entityFind.setUserStatus(currentStatus);
        } else {
            itemData.binding(tangUser);
            entityFind.setUserStatus(UserStatus.UserStatus_Joined);
        }

        // Copies the resolved entity's fields onto the item's own entity when it has one.
        if (itemData.getUserEntity() != null) {
            itemData.getUserEntity().setUserId(entityFind.getUserId());
            itemData.getUserEntity().setAvatar(entityFind.getAvatar());
            itemData.getUserEntity().setUserName(entityFind.getUserName());
            itemData.getUserEntity().setUserType(entityFind.getUserType());
            itemData.getUserEntity().setUserStatus(entityFind.getUserStatus());
        }

        bRet = true;

        return bRet;
    }

    /**
     * Searches the conference users for the user's id; 0 without a user or a valid conference, or
     * when not found.
     */
    private long getMyConfUserId() {
        long nConfUserId = 0L;

        if (mySelfEntity != null && m_conf != null && m_conf.isValid()) {
            nConfUserId = getConUserIdByUserId(mySelfEntity.getUserId());
        }

        return nConfUserId;
    }

    /**
     * Type 0 users match by name against the user id; type 1 users match by name against the
     * user's bound phone number. The first match wins, other types are ignored, and 0 means none.
     */
    private long getConUserIdByUserId(String userId) {
        long nConfUserId = 0L;

        if (mySelfEntity != null && m_conf != null && m_conf.isValid() && !TextUtils.isEmpty(userId)) {
            for (int i = 0; i < m_conf.getUserCount(); i++) {
                IGNetTangUser tangUser = m_conf.getUserByIndex(i);
                if (tangUser != null) {
                    switch ((int) tangUser.getUserType()) {
                        case 0:
                            if (tangUser.getUserName().equals(userId)) {
                                nConfUserId = tangUser.getUserID();
                            }
                            break;
                        case 1:
                            String strPhoneNumber = getBindPhoneNumberbyUserId(userId);
                            if (!TextUtils.isEmpty(strPhoneNumber) && tangUser.getUserName().equals(strPhoneNumber)) {
                                nConfUserId = tangUser.getUserID();
                            }
                            break;
                    }
                }

                if (0L != nConfUserId) {
                    break;
                }
            }
        }
        return nConfUserId;
    }

    /**
     * Reverse lookup; an empty string when no conference user has that id.
     */
    private String getUserIdByConUserId(long confUserId) {
        String userId = "";

        if (mySelfEntity != null && m_conf != null && m_conf.isValid()) {
            for (int i = 0; i < m_conf.getUserCount(); i++) {
                IGNetTangUser tangUser = m_conf.getUserByIndex(i);
                if (tangUser != null) {
                    if (confUserId == tangUser.getUserID()) {
                        userId = getUserIdByTangUser(tangUser);
                        break;
                    }
                }
            }
        }
        return userId;
    }

    /**
     * The first switch runs even when the state does not change: Init resets the duration, Ended
     * clears tempConferenceID, and Disconnected saves the previous state unless already
     * reconnecting or disconnected, so repeated drops keep the original. The second switch runs
     * only on a real change, after the private delegate was told.
     */
    private void changeCallState(CallState callState) {
        switch (callState) {
            case CallState_Init: {
                stopCountDuration();
                m_elapsedCallingTime = 0;
            }
            break;
            case CallState_Ended: {
                tempConferenceID = 0;
            }
            break;
            case CallState_Disconnected: {
                if (m_callState != CallState.CallState_ReConnecting && m_callState != CallState.CallState_Disconnected) {
                    //record old call state
                    m_oldCallState = m_callState;
                }
            }
            break;
            default:
                break;
        }

        // Marks the moment a dropped call gets back to Calling.
        if ((m_callState == CallState.CallState_ReConnecting || m_callState == CallState.CallState_Disconnected) && callState == CallState.CallState_Calling) {
            setReconnectedTime(System.currentTimeMillis());
        }

        if (callState != m_callState) {
            m_callState = callState;
            if (callBackPrivate != null) {
                getDelegatePrivate().onCallStateChanged(callState);
            }

            switch (m_callState) {
                case CallState_Init: {
                    // Speaker on for recipients and when no user is set, off for the originator,
                    // then sound 1 looping.
                    enableDeviceLoudSpeaker(mySelfEntity == null || mySelfEntity.getUserType() != UserType.Originator);
                    SoundUtil.getInstance().playSound(1, -1);

                }
                break;
                case CallState_Calling: {
                    // Reaching Calling ends pure phone mode, which switches the finish paths back
                    // to onFinishCall.
                    m_bCallPurePhone = false;
                    UserEntity mySelf = getMySelf();
                    if (mySelf.getUserType() == UserType.Originator) {
                        VibratorUtil.Vibrate(m_appContext, 100);
                        // For the originator, a silent or vibrate ringer with no headset stops the
                        // looping sound instead of playing sound 3.
                        if (isNoHeadsetAndMute()) {
                            SoundUtil.getInstance().stopLoopPlay();
                        } else {
                            SoundUtil.getInstance().playSound(3, 0);
                        }
                    } else {
                        SoundUtil.getInstance().playSound(3, 0);
                    }
                }
                break;
                case CallState_Ended: {
                    if (!isBusyTonePlayed) {
                        SoundUtil.getInstance().playSound(3, 0);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * True when every other listed user is Left or Rejected, and for an empty list. Example:
     * [self, A Left, B NotJoined] gives false, because NotJoined counts as still present.
     */
    public boolean isAllUsersLeft() {
        boolean bAllLeft = true;
        List<UserListItemData> userList = getUserItemDataList();
        if (userList == null || userList.isEmpty()) return bAllLeft;
        for (UserListItemData item : userList) {
            if (item == null || item.isMySelf()) continue;

            if (item.getUserStatus() != UserStatus.UserStatus_Left && item.getUserStatus() != UserStatus.UserStatus_Rejected) {
                bAllLeft = false;
                break;
            }
        }

        return bAllLeft;
    }

    /**
     * Restarts from 0: the delegate gets 0 at once, then each tick, the first immediately and then
     * every second, posts a recompute to the main looper. Example: started at 1000.9 s (stored as
     * 1000), a tick at 1065.2 s reports 65.
     */
    private void startCountDuration() {
        stopCountDuration();

        m_timerTask = new TimerTask() {

            @Override
            public void run() {
                m_handler.post(new Runnable() {

                    @Override
                    public void run() {
                        m_elapsedCallingTime = (System.currentTimeMillis() / ONE_SECOND) - m_startTimeMillis;

                        if (getDelegatePrivate() != null) {
                            getDelegatePrivate().onCallingTimeElpased(m_elapsedCallingTime);
                        }
                    }
                });
            }
        };

        m_timer = new Timer();
        m_elapsedCallingTime = 0;
        m_startTimeMillis = System.currentTimeMillis() / ONE_SECOND;
        if (getDelegatePrivate() != null) {
            getDelegatePrivate().onCallingTimeElpased(m_elapsedCallingTime);
        }

        m_timer.scheduleAtFixedRate(m_timerTask, 0, ONE_SECOND);
    }

    /**
     * Cancels and nulls the task and the timer; with nothing running it does nothing.
     */
    private void stopCountDuration() {
        if (null != m_timerTask) {
            m_timerTask.cancel();
            m_timerTask = null;
        }
        if (null != m_timer) {
            m_timer.purge();
            m_timer.cancel();
            m_timer = null;
        }
    }

    /**
     * Restarting discards any pending wait, so each call gives a fresh 60 seconds. When it fires
     * and the call is still Init, StartCall or Waiting, it plays sound 2, stops the call and
     * reports onTimeOut; in any other state it only stops itself.
     */
    private void startTimerWaitPeer() {
        stopTimerWaitPeer();

        m_timerTaskWaitPeer = new TimerTask() {

            @Override
            public void run() {
                m_handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getCallState() == CallState.CallState_Init || getCallState() == CallState.CallState_StartCall || getCallState() == CallState.CallState_Waiting) {
                            isBusyTonePlayed = true;
                            SoundUtil.getInstance().playSound(2, 0);
                            stopCall();

                            if (getDelegate() != null) {
                                getDelegate().onTimeOut();
                            }
                        }
                        stopTimerWaitPeer();
                    }
                });
            }
        };

        m_timerWaitPeer = new Timer();
        m_timerWaitPeer.schedule(m_timerTaskWaitPeer, 60 * ONE_SECOND);
    }

    private void stopTimerWaitPeer() {

        if (null != m_timerTaskWaitPeer) {
            m_timerTaskWaitPeer.cancel();
            m_timerTaskWaitPeer = null;
        }

        if (null != m_timerWaitPeer) {
            m_timerWaitPeer.purge();
            m_timerWaitPeer.cancel();
            m_timerWaitPeer = null;
        }
    }

    /**
     * Two seconds after ending or leaving, if the conference is still valid, the leave is treated
     * as done: onConfLeft runs with the self-left reason, which finishes and clears the call, and
     * releaseConference follows.
     */
    private void startTimerWaitMeetingEnd() {
        stopTimerWaitMeetingEnd();

        m_timerTaskWaitMeetingEnd = new TimerTask() {

            @Override
            public void run() {
                m_handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (m_conf.isValid()) {
                            onConfLeft(TANG_LEFTCONF_REASON.LEFTCONFREASON_SELFLEFT.swigValue());
                            m_conf.releaseConference();
                        }
                        stopTimerWaitMeetingEnd();
                    }
                });
            }
        };

        m_timerWaitMeetingEnd = new Timer();
        m_timerWaitMeetingEnd.schedule(m_timerTaskWaitMeetingEnd, 2 * ONE_SECOND);
    }

    private void stopTimerWaitMeetingEnd() {

        if (null != m_timerTaskWaitMeetingEnd) {
            m_timerTaskWaitMeetingEnd.cancel();
            m_timerTaskWaitMeetingEnd = null;
        }

        if (null != m_timerWaitMeetingEnd) {
            m_timerWaitMeetingEnd.purge();
            m_timerWaitMeetingEnd.cancel();
            m_timerWaitMeetingEnd = null;
        }
    }

    /**
     * Once true it stays true without another check; a false result is checked again on the next
     * call.
     */
    public boolean checkCameraIsOpen() {
        return (mLastCheckCameraIsOpen || (mLastCheckCameraIsOpen = CameraUtil.getCameraPermission()));
    }

    public void setTempConferenceID(int conferenceID) {
        tempConferenceID = conferenceID;
    }

    public int getTempConferenceID() {
        return tempConferenceID;
    }

    /**
     * Starts VoIP on the new audio session; in a peer call Waiting in pure phone mode, it also
     * dials the peer's bound number with conference user id 0.
     */
    public void onAudioSessionCreated() {
        AudioSession audioSession = m_conf.getAudioSession();
        if (null != audioSession) {
            audioSession.startVoip();
        }

        if (!isGroupChat() && getCallState() == CallState.CallState_Waiting && m_bCallPurePhone && peerEntity != null) {
            String phoneNumber[] = {peerEntity.getBindPhoneNumber()};
            long userId[] = {0};
            startPurePhone(phoneNumber, userId);
        }
    }

    /**
     * The arrays run in parallel: entry i pairs strPhoneNumber[i] with userId[i], so userId must
     * be at least as long as strPhoneNumber.
     */
    public void startPurePhone(String[] strPhoneNumber, long[] userId) {
        if (m_conf.isValid()) {
            int callNum = strPhoneNumber.length;
            AudioSession audioSession = m_conf.getAudioSession();
            if (audioSession != null) {
                phoneCallNumArray callNumArray = new phoneCallNumArray(callNum);
                for (int i = 0; i < callNum; i++) {
                    PhoneCallNum callNumInfo = new PhoneCallNum();
                    callNumInfo.setNUserID(userId[i]);
                    callNumInfo.setSPhoneNum(strPhoneNumber[i]);
                    callNumArray.setitem(i, callNumInfo);
                }
                audioSession.call(callNumArray, callNum);
            }
        }
    }

    /**
     * User id of the first listed user whose bound number matches; empty when none does.
     */
    private String getUserIdByPhoneNumber(String strPhoneNumber) {
        String tempUserId = "";
        if (TextUtils.isEmpty(strPhoneNumber)) return tempUserId;

        List<UserListItemData> userList = getUserItemDataList();
        if (userList == null) return tempUserId;

        for (UserListItemData item : userList) {
            if (item != null) {
                if (item.getUserEntity().getBindPhoneNumber().equals(strPhoneNumber)) {
                    tempUserId = item.getUserEntity().getUserId();
                    break;
                }
            }
        }
        return tempUserId;
    }

    /**
     * Bound number of the listed user with that id; empty when none is found.
     */
    private String getBindPhoneNumberbyUserId(String strUserId) {
        String tempPhoneNum = "";
        if (TextUtils.isEmpty(strUserId)) return tempPhoneNum;

        List<UserListItemData> userList = getUserItemDataList();
        if (userList == null || userList.isEmpty()) return tempPhoneNum;

        for (UserListItemData item : userList) {
            if (item != null) {
                if (item.getUserEntity().getUserId().equals(strUserId)) {
                    tempPhoneNum = item.getUserEntity().getBindPhoneNumber();
                    break;
                }
            }
        }
        return tempPhoneNum;
    }

    /**
     * Type 0: the user name is the user id. Type 1: the name is a phone number, mapped to its
     * owner when a bound number matches, else returned as is. Other types give an empty string.
     */
    public String getUserIdByTangUser(IGNetTangUser tangUser) {
        String strUserId = "";

        if (tangUser != null) {
            if (tangUser.getUserType() == 0L) {
                strUserId = tangUser.getUserName();
            } else if (tangUser.getUserType() == 1L) {
                String strPhoneNumber = tangUser.getUserName();
                strUserId = getUserIdByPhoneNumber(strPhoneNumber);
                if (TextUtils.isEmpty(strUserId)) {
                    strUserId = strPhoneNumber;
                }
            }
        }
        return strUserId;
    }

    /**
     * Needs a bound number for the user and both the data user (named by user id) and the phone
     * user (named by that number) in the conference; then asks the audio session to bind the two
     * conference ids.
     */
    public void bindPhoneUserAndDataUser(String userId) {
        if (null == m_conf || !m_conf.isValid()) return;

        String strPhoneNumber = getBindPhoneNumberbyUserId(userId);
        if (TextUtils.isEmpty(strPhoneNumber)) return;

        long nDataUserConfUserId = 0;
        IGNetTangUser tangUser = m_conf.getUserByName(userId);
        if (tangUser != null) {
            nDataUserConfUserId = tangUser.getUserID();
        }

        if (nDataUserConfUserId == 0) return;

        long nPhoneUserConfUserId = 0;
        tangUser = m_conf.getUserByName(strPhoneNumber);
        if (null != tangUser) {
            nPhoneUserConfUserId = tangUser.getUserID();
        }

        if (nPhoneUserConfUserId == 0) return;

        AudioSession audioSession = m_conf.getAudioSession();
        if (audioSession != null) {
            audioSession.bind(nDataUserConfUserId, nPhoneUserConfUserId);
        }
    }

    /**
     * Looks for the other half of a pair, a data user's bound number or a phone user's owner id,
     * and checks whether the conference has a user with that name.
     */
    public boolean checkUnbindedConfUserExist(IGNetTangUser tangUser) {
        boolean bExist = false;
        if (!m_conf.isValid()) {
            return bExist;
        }

        String strUnbindedConfUser = "";
        if (tangUser.getUserType() == 0L) {
            String strUserId = tangUser.getUserName();
            strUnbindedConfUser = getBindPhoneNumberbyUserId(strUserId);
        } else if (tangUser.getUserType() == 1L) {
            String strPhoneNumber = tangUser.getUserName();
            strUnbindedConfUser = getUserIdByPhoneNumber(strPhoneNumber);
        }

        IGNetTangUser unbindedTangUser = m_conf.getUserByName(strUnbindedConfUser);
        if (null != unbindedTangUser) {
            bExist = true;
        }

        return bExist;
    }

    /**
     * True without a valid conference.
     */
    public boolean isPureDataConf() {
        if (!m_conf.isValid()) {
            return true;
        }
        return m_conf.isPureDataConf();
    }

    public void onHiddenAnimation() {
        if (getDelegatePrivate() != null) {
            getDelegatePrivate().onHiddenAnimation();
        }
    }

    public boolean isEnableCallPurePhone() {
        return enableCallPurePhone;
    }

    public boolean isCallPurePhone() {
        return m_bCallPurePhone;
    }

    public String getJsonConfigUI() {
        return m_strJsonConfigUI;
    }

    public void setJsonConfigUI(String strJsonConfigUI) {
        m_strJsonConfigUI = strJsonConfigUI;
    }

    /**
     * Duplicates are not filtered, so a delegate added twice is told twice.
     */
    public void addAudioStatusDelegate(IAudioStatusDelegate delegate) {
        if (null == mAudioStatusDelegates) {
            mAudioStatusDelegates = new ArrayList<>();
        }
        mAudioStatusDelegates.add(delegate);
    }

    public void removeAudioStatusDelegate(IAudioStatusDelegate delegate) {
        if (null != mAudioStatusDelegates) {
            mAudioStatusDelegates.remove(delegate);
        }
    }

    /**
     * Wall-clock milliseconds set when the user's own share starts; ClearData resets it to 0.
     */
    private long lastAttachVideoTime;

    public long getLastAttachVideoTime() {
        return lastAttachVideoTime;
    }

    public void setLastAttachVideoTime(long lastAttachVideoTime) {
        this.lastAttachVideoTime = lastAttachVideoTime;
    }

    /**
     * Asks the SDK service for the running conference count; true only when the value comes back
     * as an unsigned int above 0.
     */
    public boolean isConferenceCreated() {
        CGNetTangVariant runningConferenceSum = new CGNetTangVariant();
        GNetTangSDKWrapper.getGNetTangService().getGNetTangConfig(gnettangsdkConstants.GNNETTANGCONFIG_GETRUNNINGCONFERENCESUM, runningConferenceSum);
        if (TANG_VARENUM.swigToEnum(runningConferenceSum.getVt()) == TANG_VARENUM.TANG_VT_UINT && runningConferenceSum.getUintVal() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Resets per-call state before a new call or after one ends: the conference is released and
     * replaced, and a new main-looper handler is made. The state is set to Idle directly, so no
     * state callback fires. Delegates, timers, the group id map, the reconnect time, the elapsed
     * time and the saved pre-disconnect state are left as they are.
     */
    private void ClearData() {
        callType = CallType.CallType_Audio.value() | CallType.CallType_Video.value();
        m_callState = CallState.CallState_Idle;
        mySelfEntity = null;
        peerEntity = null;
        group = null;
        joinKey = "";
        m_conf.releaseConference();
        m_conf = new Conference();
        userItemDataList = null;
        speakingUserItemDataList = null;
        currentShowingVideoUserId = "";
        currentShowingVideoMySelf = false;
        m_bNeedSwitchVideo = false;
        m_videoCallOpened = false;
        videoUserItemDataList = null;
        videoDeviceIndex = 1;
        m_strPhoneCallNumber = "";
        m_phoneState = PhoneState.PhoneState_Idle;
        m_handler = new Handler(Looper.getMainLooper());
        mLastCheckCameraIsOpen = false;

        isBusyTonePlayed = false;
        tempConferenceID = 0;
        m_nDesktopShareConfUserId = 0;
        m_bCallPurePhone = false;
        m_bCallPhoneByMyself = false;
        m_bLoadFromFloatView = false;
        m_bNeedEnableAnnotation = false;
        m_annotationVideoConfUserId = 0;
        lastAttachVideoTime = 0;
    }

    public ICallDelegate getDelegate() {
        return callBack;
    }

    /**
     * The finish paths call this with null after reporting, so each delegate gets at most one
     * finish report from them.
     */
    public void setDelegate(ICallDelegate tangSDKCallBack) {
        this.callBack = tangSDKCallBack;
    }

    public ICallDelegatePrivate getDelegatePrivate() {
        return callBackPrivate;
    }

    public void setDelegatePrivate(ICallDelegatePrivate callBack) {
        this.callBackPrivate = callBack;
    }

    public long getReconnectedTime() {
        return reconnectedTime;
    }

    public void setReconnectedTime(long reconnectedTime) {
        this.reconnectedTime = reconnectedTime;
    }

    public long getDesktopShareConfUserId() {
        return m_nDesktopShareConfUserId;
    }

    public void setDesktopShareConfUserId(long m_nDesktopShareConfUserId) {
        this.m_nDesktopShareConfUserId = m_nDesktopShareConfUserId;
    }
}
