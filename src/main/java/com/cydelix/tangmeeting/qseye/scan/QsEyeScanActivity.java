/*
 * Scans for cameras and lets the user connect to one, passing the chosen camera back to the caller
 * as the activity result. A service started one second after creation reports cameras through
 * EventBus events: scanned cameras are collected in `cameras` and shown in `hardwareCtn`, and
 * offline ones are removed. Tapping a camera posts a use event and starts a 12-second connect
 * timeout. A matching online event then finishes with result code 10 and the camera's details. If
 * no camera appears within 20 seconds of resuming, the activity opens `QsEyeConnectActivity` and
 * forwards its result. All of this runs on one main-thread `handler` and shares the `isConnecting`
 * and `isPause` flags.
 */
package com.cydelix.tangmeeting.qseye.scan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.cydelix.core.base.BaseToolbarActivity;
import com.cydelix.net.utils.LogUtil;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.components.AppBar;
import com.cydelix.tangmeeting.components.ErrorTipNew;
import com.cydelix.tangmeeting.qseye.CameraInfo;
import com.cydelix.tangmeeting.qseye.connect.QsEyeConnectActivity;
import com.cydelix.tangmeeting.qseye.event.CameraOfflineEvent;
import com.cydelix.tangmeeting.qseye.event.CameraOnlineEvent;
import com.cydelix.tangmeeting.qseye.event.CameraReleaseEvent;
import com.cydelix.tangmeeting.qseye.event.CameraScannedEvent;
import com.cydelix.tangmeeting.qseye.event.CameraUseEvent;

@NBSInstrumented
public class QsEyeScanActivity extends BaseToolbarActivity {

    private static final String TAG = "QsEyeScan";
    private View scanView;
    private TextView scanStatus;
    private ErrorTipNew mScanTip;
    private HardwareConnectLayout hardwareLayout;
    private HardwareContainer hardwareCtn;
    private View scanViewLayout;
    private Handler handler;
    /**
     * Keyed by serial number, so a camera reported twice is listed once; the same map instance is
     * handed to `hardwareCtn` in `onCreate`.
     */
    private SimpleArrayMap<String, CameraInfo> cameras;
    /**
     * The camera whose tile was tapped; its serial number is what `onCameraOnline` matches, and
     * its IP is sent in the release event on cancel.
     */
    private CameraInfo currenConnectingCamera;
    /**
     * True from a tile tap until cancel or the matching online event; while true, the scan timeout
     * does nothing and the connect timeout may report failure.
     */
    private boolean isConnecting = false;
    private ConnectTimeoutRunnable connectTimeoutRunnable;
    private ScanTimeoutRunnable scanTimeoutRunnable;
    private String ssid;
    private String password;
    private boolean isFromMeeting = false;
    /**
     * Set in `onPause` and cleared in `onResume`; it stops `gotoConnect` and `onCameraOffline`
     * from opening screens or arming timeouts while the activity is not in the foreground.
     */
    private boolean isPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        // The transition is set before `super.onCreate`, and `finish` sets the same pair when
        // leaving.
        overridePendingTransition(R.anim.gnet_bottom_in, R.anim.gnet_bottom_out);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qs_eye_scan);
        handler = new Handler();
        scanView = findViewById(R.id.scan_view);
        hardwareCtn = ((HardwareContainer) findViewById(R.id.gnet_hardware_ctn));
        ImageView pageUp = (ImageView) findViewById(R.id.gnet_scan_page_up);
        ImageView pageDown = (ImageView) findViewById(R.id.gnet_scan_page_down);
        hardwareCtn.setPageView(pageDown, pageUp);
        hardwareLayout = (HardwareConnectLayout) findViewById(R.id.gnet_hardware_connect_layout);
        scanViewLayout = findViewById(R.id.gnet_qseye_scan_view);
        scanStatus = ((TextView) findViewById(R.id.gnet_qs_eye_scan_status));
        mScanTip = ((ErrorTipNew) findViewById(R.id.gnet_qseye_scan_tip));
        AppBar appBar = ((AppBar) findViewById(R.id.gnet_qs_eye_scan_appbar));
        appBar.setRightBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Opens the connect screen at once and cancels any pending scan timeout, so the
                // timeout cannot open it a second time.
                gotoConnect(false);
                stopScanTimeout();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        appBar.setAppBarActionListener(new AppBar.AppBarActionListener() {
            @Override
            public void onUpButtonClicked() {
                finish();
                stopScanTimeout();
            }
        });
        // Only the presence of the extra is checked; its value is ignored.
        if (getIntent().hasExtra("scan_from_meeting")) {
            isFromMeeting = true;
        }
        cameras = new SimpleArrayMap<>();
        // Registration happens before the service is started one second later, so events the
        // service posts reach the subscriber methods below.
        EventBus.getDefault().register(this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(QsEyeScanActivity.this, QsEyeService.class);
                startService(intent);
            }
        }, 1000);
        hardwareLayout.setActionListener(new HardwareConnectLayout.ActionListener() {
            @Override
            public void cancelClicked() {
                isConnecting = false;
                // Reverses the tile-tap animation: the scan view and camera list fade back in and
                // the connect layout is hidden.
                scanViewLayout.animate().alpha(1).setDuration(300).start();
                hardwareCtn.animate().alpha(1).setDuration(300).start();
                hardwareLayout.setVisibility(View.INVISIBLE);
                hardwareLayout.animate().alpha(0).setDuration(200).start();
                // The connect timeout is removed so it cannot fire during a later connection.
                handler.removeCallbacks(connectTimeoutRunnable);
                sendReleaseCamera(currenConnectingCamera);
            }
        });
        mScanTip.hideLeftIcon();
        mScanTip.setContentText(R.string.gnet_qseye_connect_tip);
        mScanTip.setTextAlignCenter();
        hardwareCtn.setCallback(new HardwareContainer.Callback() {
            @Override
            public void onViewClicked(CameraInfo info, String hardwareName) {
                // Switches to the connecting state: the list fades out, the connect layout fades
                // in, a use event for the camera's IP is posted, and the scan timeout is
                // cancelled.
                isConnecting = true;
                scanViewLayout.animate().alpha(0).setDuration(200).start();
                hardwareCtn.animate().alpha(0).setDuration(200).start();
                hardwareLayout.setAlpha(0);
                hardwareLayout.setVisibility(View.VISIBLE);
                hardwareLayout.animate().alpha(1).setDuration(300).start();
                currenConnectingCamera = info;
                hardwareLayout.startConnect(hardwareName);
                connectTimeoutRunnable = new ConnectTimeoutRunnable();
                // After 12000 ms with no matching online event, `ConnectTimeoutRunnable` marks the
                // attempt as failed.
                handler.postDelayed(connectTimeoutRunnable, 12000);
                sendUseCamera(info);
                stopScanTimeout();
            }
        });
        hardwareCtn.setCameras(cameras);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void sendUseCamera(CameraInfo info) {
        EventBus.getDefault().post(new CameraUseEvent(info.getIpAddress()));
    }

    private void sendReleaseCamera(CameraInfo info) {
        EventBus.getDefault().post(new CameraReleaseEvent(info.getIpAddress()));
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        // Started in `onStart`, so the spinner runs again each time the activity becomes visible.
        startScanAnim();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        isPause = false;
        // The "scanning" text and the scan timeout are set up only when no camera has been found
        // yet; with cameras listed, resuming leaves the status as it was.
        if (cameras != null && cameras.size() <= 0) {
            scanStatus.setTextColor(ContextCompat.getColor(this, R.color.gnet_text_gray));
            scanStatus.setText(getString(R.string.gnet_qseye_scaning));
            startScanTimeout();
        }
        NBSFragmentSession.fragmentSessionResumeEnd(this.getClass().getName(), "com.cydelix.tangmeeting.qseye.scan.QsEyeScanActivity");
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.gnet_bottom_in, R.anim.gnet_bottom_out);
    }

    private void startScanAnim() {
        // Spins the view a full turn around a pivot at 50% of its width and 45% of its height,
        // taking 2000 ms per linear turn and repeating without end.
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.45f);
        animation.setDuration(2000);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        scanView.startAnimation(animation);
    }

    @Override
    protected int getContentLayoutID() {
        return R.layout.activity_qs_eye_scan;
    }

    @Override
    protected void initViewsAndEvents() {

    }

    /**
     * Each call restarts the full 20-second wait; for example, a camera going offline at second 15
     * gives another 20 seconds from then.
     */
    private void startScanTimeout() {
        // Any earlier runnable is cancelled first, so only the latest one is ever posted.
        stopScanTimeout();
        scanTimeoutRunnable = new ScanTimeoutRunnable();
        handler.postDelayed(scanTimeoutRunnable, 20000);
    }

    private void stopScanTimeout() {
        // Marking the runnable canceled as well as removing it means that instance does nothing
        // even if it still runs.
        if (scanTimeoutRunnable != null) {
            scanTimeoutRunnable.setCanceled(true);
            handler.removeCallbacks(scanTimeoutRunnable);
        }
    }

    /**
     * Fires after 20 seconds with no camera found. It shows a warning status and then moves the
     * user to the connect screen.
     */
    private class ScanTimeoutRunnable implements Runnable {

        private boolean isCanceled = false;

        public void setCanceled(boolean canceled) {
            isCanceled = canceled;
        }

        @Override
        public void run() {
            // All four conditions must hold: not cancelled, not connecting, map non-null and
            // empty; otherwise the run does nothing.
            if (!isCanceled && !isConnecting && cameras != null && cameras.size() <= 0) {
                LogUtil.i(TAG, "--> scan time out, go to connect new hardware");
                scanStatus.setTextColor(ContextCompat.getColor(QsEyeScanActivity.this, R.color.gnet_color_warning));
                scanStatus.setText(getString(R.string.gnet_qseye_no_scaned));
                // Passing `true` delays the connect screen by 2000 ms, so the warning text is
                // visible first.
                gotoConnect(true);
            }
        }
    }

    /**
     * Only reports failure to the connect layout; it leaves `isConnecting` set and releases
     * nothing, so the user's cancel in `cancelClicked` does that cleanup.
     */
    private class ConnectTimeoutRunnable implements Runnable {

        @Override
        public void run() {
            if (isConnecting) {
                LogUtil.i(TAG, "--> camera connect time out, stop connect");
                // 2: connect failed
                hardwareLayout.updateConnectStatus(2);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraScanned(CameraScannedEvent event) {
        CameraInfo info = event.getCameraInfo();
        LogUtil.i(TAG, "--> camera scanned:" + info.getSerialNumber());
        // A serial number already in the map is not added again, and the status text is left
        // unchanged.
        if (!cameras.containsKey(info.getSerialNumber())) {
            cameras.put(info.getSerialNumber(), info);
            hardwareCtn.addHardware(info);
            scanStatus.setTextColor(ContextCompat.getColor(this, R.color.gnet_text_gray));
            scanStatus.setText(getString(R.string.gnet_qseye_scan_result));
        }
        // Any scan event, even a duplicate, cancels the scan timeout.
        stopScanTimeout();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraOnline(final CameraOnlineEvent event) {
        final CameraInfo info = event.getCameraInfo();
        LogUtil.i(TAG, "--> camera online:" + info.getSerialNumber());
        // Online events for other cameras, or arriving while not connecting, are ignored;
        // `TextUtils.equals` also treats two null serials as equal.
        if (isConnecting && currenConnectingCamera != null
                && TextUtils.equals(currenConnectingCamera.getSerialNumber(), info.getSerialNumber())) {
            isConnecting = false;
            // The connect timeout is removed so it cannot overwrite the connected status with a
            // failure.
            handler.removeCallbacks(connectTimeoutRunnable);
            // 1: connected
            hardwareLayout.updateConnectStatus(1);
            LogUtil.i(TAG, "--> camera online, stop connect");
            // The 2000 ms delay leaves the connected status on screen before the activity finishes
            // with result code 10 and the camera's IP, serial number, firmware version and model.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("qseye_ip", info.getIpAddress());
                    LogUtil.i(TAG, "--> ip:" + info.getIpAddress());
                    intent.putExtra("qseye_sn", info.getSerialNumber());
                    intent.putExtra("qseye_version", info.getFw_version());
                    intent.putExtra("qseye_model", event.getCameraInfo().getModelName());
                    setResult(10, intent);
                    finish();
                }
            }, 2000);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraOffline(CameraOfflineEvent event) {
        String sn = event.getSerialNumber();
        // The index is read before the removal, because once the key is removed it has no index;
        // the container is told which position went away.
        if (cameras.containsKey(sn)) {
            int index = cameras.indexOfKey(sn);
            cameras.remove(sn);
            hardwareCtn.onHaredwareRemoved(sn, index);
            // Once the last camera goes offline while in the foreground, scanning resumes and the
            // 20-second timeout is armed again.
            if (cameras.size() == 0 && !isPause) {
                startScanTimeout();
            }
        }
    }

    /**
     * `isPause` is checked when the call is made, not when the posted runnable runs; a zero delay
     * still posts the start, so it runs after the current main-thread message.
     */
    private void gotoConnect(boolean delay) {
        if (!isPause) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(QsEyeScanActivity.this, QsEyeConnectActivity.class);
                    // Request code 256 is what `onActivityResult` matches.
                    startActivityForResult(intent, 256);
                }
            }, delay ? 2000 : 0);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Drops every pending post on the handler: the delayed service start, both timeouts, the
        // delayed finish and any delayed connect-screen start.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 10 from the connect screen is passed on unchanged with its data; result 12 closes
        // this screen without setting a result; any other code leaves the scan screen open.
        if (requestCode == 256) {
            if (resultCode == 10) {
                setResult(resultCode, data);
                finish();
            }else if(resultCode==12){
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key presses are reported to the tracing agent before normal handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

    public NBSTraceUnit _nbs_trace;
}
