/*
 * Hosts the remote-control PTZ screen: a PTZFragment in the content frame, a left drawer for
 * meeting and layout management, and the flow that picks the conference audio path. Audio
 * selection either shows a chooser or goes straight to VoIP or PSTN, depending on the fragment's
 * allow-user-video value. Lifecycle callbacks and EventBus events move state through this
 * activity. onNewIntent and onCreate set one-shot flags that onResume reads and onPause clears.
 * The PTZ fragment does the box connection work, and this activity forwards reconnect, unbind and
 * disconnect requests to it.
 */
package com.sellelor.sdk.control.ptz;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.sellelor.sdk.control.LoginInfoData;
import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.core.base.BaseActivity;
import com.sellelor.sdk.control.core.base.BaseFragment;
import com.sellelor.sdk.control.core.base.IPresenter;
import com.sellelor.sdk.control.main.IMain;
import com.sellelor.sdk.control.main.audio.AudioChooseActionListener;
import com.sellelor.sdk.control.main.audio.AudioChooseFragment;
import com.sellelor.sdk.control.main.audio.AudioChoosePresenter;
import com.sellelor.sdk.control.main.audio.PstnAnimFragment;
import com.sellelor.sdk.control.main.audio.VoipAnimFragment;
import com.sellelor.sdk.control.main.audio.dialing.DialingActivity;
import com.sellelor.sdk.control.ptz.layoutAttendee.LayoutAdjustAttendeeManageFragment;
import com.sellelor.sdk.control.ptz.layoutAttendee.LayoutAdjustAttendeeManagePresenter;
import com.sellelor.sdk.control.ptz.mettingmanage.MeetingManageFragment;
import com.sellelor.sdk.control.util.ActivityUtils;
import com.sellelor.sdk.control.util.DensityUtil;
import com.sellelor.sdk.control.util.SDKCoreEvents;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import de.greenrobot.event.EventBus;

import org.apache.commons.lang.StringUtils;

/**
 * Trace instrumentation calls wrap several lifecycle methods; the super calls between them carry
 * the real behaviour.
 */
@NBSInstrumented
public class PTZActivity extends BaseActivity implements IMain, DrawerLayout.DrawerListener,
        AudioChooseActionListener {

    private static final String TAG = PTZActivity.class.getSimpleName();

    /**
     * Audio type values are passed to setAudioType and carried in SwitchAudioEvent; NONE means no
     * audio path is chosen.
     */
    public static final int AUDIO_TYPE_NONE = -1;
    public static final int AUDIO_TYPE_VOIP = 0;
    public static final int AUDIO_TYPE_PSTN = 1;
    /**
     * Request code that ties DialingActivity's result back to the PSTN branch in onActivityResult.
     */
    private static final int REQUEST_CODE_DIALING = 1;

    public NBSTraceUnit _nbs_trace;

    /**
     * Set only by onNewIntent when an ERROR_CODE extra arrives. onResume then runs the reconnect
     * path, and onPause clears it so it affects a single resume.
     */
    private boolean mIsDisconnected;
    /**
     * Read from the launch intent; while true, onResume does not make the PTZ or layout fragments
     * visible. onPause resets it.
     */
    private boolean mIsFirstLogin;
    /**
     * Error code from the last disconnect intent, handed to connectBox on the next resume; 0 when
     * none was delivered.
     */
    private long mErrorCode;
    private VoipAnimFragment mVoipAnimFragment;
    private PstnAnimFragment mPstnAnimFragment;
    private AudioChooseFragment audioChooseFragment;
    private DrawerLayout mDrawerLayout;
    private View mLeftFrame;
    private PTZFragment ptzBase;
    private LayoutAdjustAttendeeManagePresenter mLayoutAdjustAttendeeManagePresenter;
    private LayoutAdjustAttendeeManageFragment mLayoutAttendeeFragment;
    private GestureDetector gestureDetector;

    private PTZContract.Presenter ptzPresenter;

    public static final String EXTRA_TASK_ID = "TASK_ID";
    /**
     * Set when a ShowAudioWait event arrives. onResume then removes a still-visible VoIP or PSTN
     * wait animation. Cleared when the animation is closed or the box disconnects.
     */
    private boolean isShowAudioWait = false;


    /**
     * Current audio path, kept so setAudioType can report the previous value in its switch event.
     */
    private int audioType = AUDIO_TYPE_NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        // Window feature and flags must be requested before super.onCreate, where the base class
        // builds the content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // The guard avoids a double registration, which EventBus rejects, if onCreate runs again
        // on an instance already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Intent intent = getIntent();
        mIsFirstLogin = intent.getBooleanExtra("isFirstLogin", false);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CLogCatAdapter.i(TAG, "onNewIntent");
        // Only intents carrying ERROR_CODE count as a disconnect; other new intents leave state
        // unchanged. The code defaults to 0 when the extra has the wrong type.
        if (intent.hasExtra("ERROR_CODE")) {
            mIsDisconnected = true;
            mErrorCode = intent.getLongExtra("ERROR_CODE", 0);
        }
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        // With no PTZ fragment yet, the box counts as unbound, so the reconnect branch below runs.
        boolean isBindFromBox = false;
        if (ptzBase != null) {
            isBindFromBox = ptzBase.isBindFromBox();
        }
        CLogCatAdapter.i(TAG, "onResume mIsDisconnected=" + mIsDisconnected + ",isFirstLogin=" + mIsFirstLogin + ",mErrorCode=" + mErrorCode + ",isBindFromBox=" + isBindFromBox);
        // Reconnect path: clear the chooser and drawer, then either drop back to app start when no
        // box ID is stored, or ask the fragment to reconnect with the saved error code. Otherwise
        // the screen is restored, except right after the first login.
        if (mIsDisconnected || !isBindFromBox) {
            hideAudioChoose();
            closeDrawer();
            CLogCatAdapter.i(TAG, "getConnectedBoxID=" + LoginInfoData.getInstance().getConnectedBoxID());
            if (TextUtils.isEmpty(LoginInfoData.getInstance().getConnectedBoxID())) {
                if (ptzBase != null) {
                    ptzBase.unBindFromBox();
                }
                reOpenApp();
            } else {
                if (ptzBase != null) {
                    ptzBase.connectBox(mErrorCode);
                }
            }
        } else {
            if (ptzBase != null && !mIsFirstLogin) {
                ptzBase.setVisible(true);
            }
            if (mLayoutAttendeeFragment != null && isShowDrawer() && !mIsFirstLogin) {
                mLayoutAttendeeFragment.setVisible(true);
            }
        }


        // A wait animation left on screen after a ShowAudioWait event is removed when the user
        // returns.
        if (isShowAudioWait && isShowSelectAudioWait()) {
            CLogCatAdapter.i(TAG, "setVisible hiddenSelectAudioWait");
            hiddenSelectAudioWait();
        }

        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting here makes the disconnect and first-login state apply to one resume only.
        mIsDisconnected = false;
        mIsFirstLogin = false;
        mErrorCode = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // hide voice chose window
        hideAudioChoose();
        // Cancels a pending showHideVoiceTips post from onMaskViewClicked so it cannot touch the
        // fragment after destruction.
        QSRemoteControllerSDK.getHandler().removeCallbacks(showHideVoiceTips);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void getViews() {
        setContentView(R.layout.gsdk_control_activity_ptz);
        gestureDetector = new GestureDetector(this, new MainGestureDetectListener());
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mLeftFrame = findViewById(R.id.left_frame);
        // The right-side drawer stays locked closed for good. The left drawer's lock state is
        // managed by lockDrawerLayout and the drawer callbacks.
        mDrawerLayout.setDrawerShadow(R.color.gsdk_control_gray_half_transparenttransparent,
                GravityCompat.START);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                Gravity.RIGHT);

        DrawerLayout.LayoutParams param = (DrawerLayout.LayoutParams) mLeftFrame.getLayoutParams();
        // The left drawer is 85% of the screen width, for example a 1080 px wide screen gives a
        // 918 px drawer.
        param.width = (int) (DensityUtil.instance(QSRemoteControllerSDK.getContext()).getScreenWidth() * 0.85);
        mLeftFrame.setLayoutParams(param);
    }

    @Override
    protected int getMode() {
        return 2;
    }

    @Override
    protected void initData() {

    }

    @Override
    public void setListeners() {
        mDrawerLayout.addDrawerListener(this);
    }


    @Override
    protected void setViewsValue() {
        // 初始化主界面
        ptzBase = (PTZFragment) getFragmentManager().findFragmentById(R.id.content_frame);
        if (null == ptzBase) {
            ptzBase = PTZFragment.newInstance();
        }
        openPZTFragment();
        // The presenter is built around the fragment and given this activity as its IMain. The
        // activity keeps no reference to it.
        new PTZPresenter(ptzBase).setIMain(this);
        // The drawer starts locked closed; only an OpenMenuEvent opens it.
        lockDrawerLayout(true);
    }

    @Override
    protected View getSnackbarOfParentView() {
        return null;
    }

    @Override
    protected IPresenter getPresenter() {
        return null;
    }

    @Override
    public void showConferList() {
    }

    @Override
    public void hideConferList() {
    }

    @Override
    public void showInviteView() {
    }

    @Override
    public void hideInviteView() {
    }


    public boolean isShowDrawer() {
        return mDrawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    @Override
    public void showAudioChoose() {
        // Dispatch on allowUserVideo: -1 does nothing, 0 shows the chooser, 1 goes straight to
        // PSTN, 2 or 3 go straight to VoIP. Any other value does nothing.
        CLogCatAdapter.d(TAG, "getAllowUserVideo=" + ptzBase.getAllowUserVideo());
        if (ptzBase.getAllowUserVideo() == -1L) {
            return;
        }
        // 0: let the user choose the audio type
        if (ptzBase.getAllowUserVideo() == 0L) {
            // hideAudioChoose nulls this field after removal, so a removed chooser is rebuilt
            // here, while one that is only hidden is shown again.
            if (audioChooseFragment == null) {
                audioChooseFragment = AudioChooseFragment.newInstance();
                audioChooseFragment.setActionListener(PTZActivity.this);
                ActivityUtils.addFragmentToActivity(getFragmentManager(), audioChooseFragment, R.id.audio_choose_frame);
            } else {
                getFragmentManager().beginTransaction().show(audioChooseFragment).commitAllowingStateLoss();
            }

            // A new presenter is attached on every show, and this activity is its listener.
            new AudioChoosePresenter(audioChooseFragment).setListener(this);

        } else if (ptzBase.getAllowUserVideo() == 1L) {
            onPstnClicked();
        } else if (ptzBase.getAllowUserVideo() == 2L || ptzBase.getAllowUserVideo() == 3L) {
            onVoipClicked();
        }
    }

    public boolean isShowAudioChoose() {
        return audioChooseFragment != null && audioChooseFragment.isVisible();
    }

    public void showAudioAnim(int audioType) {
        // VoIP shows its wait animation at once over the content frame. PSTN first needs a number
        // from DialingActivity, and its animation is added in onActivityResult.
        if (audioType == AUDIO_TYPE_VOIP) {
            mVoipAnimFragment = new VoipAnimFragment();
            ActivityUtils.addFragmentToActivity(getFragmentManager(), mVoipAnimFragment, R.id.content_frame);
        } else if (audioType == AUDIO_TYPE_PSTN) {
            Intent intent = new Intent(this, DialingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityForResult(intent, REQUEST_CODE_DIALING);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CLogCatAdapter.i(TAG, "onActivityResult resultCode:" + requestCode + ",resultCode:" + resultCode);
        // Accepts only an OK result whose action extra is "dialing" and which carries a phone
        // extra. A blank number is ignored. The number is passed to the animation under "mobile"
        // and to the fragment's audio switch.
        if (requestCode == REQUEST_CODE_DIALING
                && resultCode == RESULT_OK && data.hasExtra("action")
                && StringUtils.equals(data.getStringExtra("action"), "dialing") && data.hasExtra("phone")) {
            String phone = data.getStringExtra("phone");
            if (StringUtils.isNotBlank(phone)) {
                mPstnAnimFragment = new PstnAnimFragment();
                Bundle bundle = new Bundle();
                bundle.putString("mobile", phone);
                mPstnAnimFragment.setArguments(bundle);
                ActivityUtils.addFragmentToActivity(getFragmentManager(), mPstnAnimFragment, R.id.content_frame);
                ptzBase.switchAudio(AUDIO_TYPE_PSTN, phone);
            }
        }

        // Cancelling the dialer only refreshes the no-voice-chosen tip, and only while the PTZ
        // fragment is visible.
        if (requestCode == REQUEST_CODE_DIALING
                && resultCode == RESULT_CANCELED && ptzBase != null
                && ptzBase.isVisible()) {
            ptzBase.updateNoChoseVoiceTips();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tears down every audio and drawer overlay when the box connection is lost; isShowAudioWait
     * is cleared so onResume will not act on it.
     */
    public void disConnectBox() {
        hiddenSelectAudioWait();
        closeDrawer();
        hideAudioChoose();
        isShowAudioWait = false;
    }

    /**
     * Each animation is removed only while visible, so calling this with none shown does nothing.
     */
    public void hiddenSelectAudioWait() {
        if (mVoipAnimFragment != null && mVoipAnimFragment.isVisible()) {
            ActivityUtils.removeFragmentFromActivity(getFragmentManager(), mVoipAnimFragment);
            CLogCatAdapter.i(TAG, "VoipFragment remove");
        }
        if (mPstnAnimFragment != null && mPstnAnimFragment.isVisible()) {
            ActivityUtils.removeFragmentFromActivity(getFragmentManager(), mPstnAnimFragment);
            CLogCatAdapter.i(TAG, "PstnFragment remove");
        }
    }

    public boolean isShowSelectAudioWait() {
        if ((mVoipAnimFragment != null && mVoipAnimFragment.isVisible()) ||
                (mPstnAnimFragment != null && mPstnAnimFragment.isVisible())) {
            return true;
        } else {
            return false;
        }
    }

    public void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Clears local overlays first, then lets the PTZ fragment handle the error code.
     */
    public void openDisConnectAlert(long error) {
        disConnectBox();
        if (ptzBase != null) {
            ptzBase.disconnected(error);
        }
    }

    /**
     * Locked means locked closed, so the drawer cannot be swiped open. Unlocked lets the user
     * swipe an open drawer shut.
     */
    public void lockDrawerLayout(boolean isLock) {
        if (isLock) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                    Gravity.LEFT);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
                    Gravity.LEFT);
        }
    }


    @Override
    public void onMultCall() {
    }

    @Override
    public void onAddressBook() {
    }

    /**
     * isCancel true also resets the audio type to NONE, which posts a switch event and shows the
     * choose-voice tip again.
     */
    public void closeAudioAnim(boolean isCancel) {
        hiddenSelectAudioWait();
        if (isCancel) {
            setAudioType(AUDIO_TYPE_NONE);
        }
        isShowAudioWait = false;
    }

    @Override
    public void setAudioType(int audioType) {
        // The event is posted before the field is updated so subscribers get both old and new
        // values. For example, going from NONE to VOIP posts (-1, 0) and then adds the VoIP
        // animation.
        SDKCoreEvents.SwitchAudioEvent event = new SDKCoreEvents.SwitchAudioEvent(this.audioType, audioType);
        EventBus.getDefault().post(event);
        this.audioType = audioType;
        if (this.audioType != AUDIO_TYPE_NONE) {
            showAudioAnim(audioType);
        } else {
            if (ptzBase != null) {
                ptzBase.showHideChooseVoiceTips(true);
            }
        }
    }

    public int getAudioType() {
        return audioType;
    }


    @Override
    public void hideAudioChoose() {
        // Removal happens only when the chooser is visible. A hidden chooser keeps its reference
        // and is reused by showAudioChoose.
        if (audioChooseFragment != null && audioChooseFragment.isVisible()) {
            getFragmentManager().beginTransaction().remove(
                    audioChooseFragment).commitAllowingStateLoss();
            audioChooseFragment = null;
        }
    }

    public void openPZTFragment() {
        openFragment(ptzBase, R.id.content_frame);
    }


    private class MainGestureDetectListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            CLogCatAdapter.i(TAG, "e1.getX() - e2.getX()=" + (e1.getX() - e2.getX()));
            // Counts only a right-to-left swipe longer than 100 px. For example, from x=500 to
            // x=350 gives 150 and returns true; a left-to-right swipe gives a negative value and
            // returns false.
            if (e1.getX() - e2.getX() > 100) {
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,getClass().getName());
        // Back is always consumed on key down. With the drawer open it goes to the drawer's
        // fragment; otherwise the PTZ fragment shows its exit prompt.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                BaseFragment mFragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.left_frame);
                if (mFragment != null) {
                    // The meeting-manage fragment handles back itself. The layout fragment closes
                    // the drawer only when isCanClose allows it, and any other fragment closes it
                    // directly.
                    if (mFragment instanceof MeetingManageFragment) {
                        ((BaseFragment) mFragment).backKeyClick();
                    } else if (mFragment instanceof LayoutAdjustAttendeeManageFragment) {
                        LayoutAdjustAttendeeManageFragment mAdjustAttendeeFragment = (LayoutAdjustAttendeeManageFragment) mFragment;
                        CLogCatAdapter.i(TAG, String.valueOf(mAdjustAttendeeFragment.isCanClose()));
                        if (mAdjustAttendeeFragment != null && mAdjustAttendeeFragment.isCanClose()) {
                            mDrawerLayout.closeDrawer(Gravity.LEFT);
                        }
                    } else {
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                    }
                }
            } else {
                Fragment mFragment = getFragmentManager().findFragmentById(R.id.content_frame);
                if (mFragment instanceof PTZFragment) {
                    ((PTZFragment) mFragment).exit_prompt();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void openLayoutAdjustManage() {
        // Whatever fragment is already in the left frame is shown again, and a layout fragment
        // plus presenter are created only when the frame is empty.
        BaseFragment mLayoutAdjustAttendeeManageFragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.left_frame);
        if (mLayoutAdjustAttendeeManageFragment != null) {
            ActivityUtils.showFragment(getFragmentManager(), mLayoutAdjustAttendeeManageFragment);
        } else {
            // 不存在,创建
            mLayoutAttendeeFragment = LayoutAdjustAttendeeManageFragment.newInstance();
            ActivityUtils.addFragmentToActivity(
                    getFragmentManager(), mLayoutAttendeeFragment, R.id.left_frame);
            mLayoutAdjustAttendeeManagePresenter = new LayoutAdjustAttendeeManagePresenter(
                    mLayoutAttendeeFragment);
        }
    }

    /**
     * Only records that a wait was requested; onResume acts on it.
     */
    public void onEventMainThread(SDKCoreEvents.ShowAudioWait event) {
        isShowAudioWait = true;
    }

    public void onEventMainThread(SDKCoreEvents.GotoAttendeeManage event) {
    }

    public void onEventMainThread(SDKCoreEvents.CloseDrawer event) {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    public void onEventMainThread(SDKCoreEvents.OpenMenuEvent menuID) {
        switch (menuID.getMenuID()) {
            // Menu ID 17 loads the layout management fragment and opens the drawer. Other IDs are
            // ignored.
            case 17:
                openLayoutAdjustManage();
                mDrawerLayout.openDrawer(Gravity.LEFT);
                break;
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onMaskViewClicked() {
        hideAudioChoose();
        // The choose-voice tip is shown again after a 500 ms delay once the chooser is dismissed
        // by tapping its mask.
        QSRemoteControllerSDK.getHandler().postDelayed(showHideVoiceTips, 500);
    }

    @Override
    public void onVoipClicked() {
        setAudioType(AUDIO_TYPE_VOIP);
        // The type is set before the chooser is removed, so the VoIP animation is already added
        // when the chooser goes away.
        hideAudioChoose();
    }

    @Override
    public void onPstnClicked() {
        setAudioType(AUDIO_TYPE_PSTN);
        hideAudioChoose();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Unlocking while open lets the user swipe the drawer closed. onDrawerClosed locks it
        // again.
        lockDrawerLayout(false);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        lockDrawerLayout(true);
        if (ptzBase != null) {
            ptzBase.refreshSelfAudio();
        }

        // On close, a layout fragment applies its layout switch, and the left fragment is hidden
        // rather than removed, so openLayoutAdjustManage can show it again.
        BaseFragment mFragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.left_frame);
        if (mFragment != null) {
            if (mFragment instanceof LayoutAdjustAttendeeManageFragment) {
                ((LayoutAdjustAttendeeManageFragment) mFragment).switchLayout();
            }
            ActivityUtils.hideFragment(getFragmentManager(), mFragment);
        }
    }

    /**
     * Posted with a delay from onMaskViewClicked and removed in onDestroy. It re-checks the
     * fragment because it runs later.
     */
    final Runnable showHideVoiceTips = new Runnable() {
        @Override
        public void run() {
            if (ptzBase != null) {
                ptzBase.showHideChooseVoiceTips(true);
            }
        }
    };

    @Override
    public void onDrawerStateChanged(int newState) {

    }


    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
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
