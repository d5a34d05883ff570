/*
 * Runs the scan screen that links this phone to a box by QR code: it opens the camera preview,
 * decodes codes either through CaptureActivityHandler (which calls handleDecode) or through
 * onPreviewFrame, which hands each frame to a DecodeThread whose listener either connects or asks
 * for another frame. Decoded text goes to the scan presenter through connectBox, and the presenter
 * answers through ScanContract.View callbacks such as showEnterConferenceFailed, showBindStatus
 * and showMainActivity. A 15-second CountDownTimer guards each scan attempt; if it runs out while
 * the screen is visible, preview stops and a dialog offers manual box ID entry or another scan.
 * The shared flags hasSurface and mIsDisplay decide how restartPreviewAfterDelay, which most error
 * paths call, rebuilds the camera and handler.
 */
package com.sellelor.sdk.control.scan;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfRoomInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfUserInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CUserLoginJSON;
import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.sellelor.sdk.control.LoginInfoData;
import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.components.QsAlertDialog;
import com.sellelor.sdk.control.core.base.BaseNotFullScreenActivity;
import com.sellelor.sdk.control.core.base.IPresenter;
import com.sellelor.sdk.control.freeEntry.FreeEntryActivity;
import com.sellelor.sdk.control.ptz.PTZActivity;
import com.sellelor.sdk.control.scan.camera.PreviewFrameShotListener;
import com.sellelor.sdk.control.scan.camera.QRCodeManager;
import com.sellelor.sdk.control.scan.camera.Size;
import com.sellelor.sdk.control.scan.decode.DecodeListener;
import com.sellelor.sdk.control.scan.decode.DecodeThread;
import com.sellelor.sdk.control.scan.decode.LuminanceSource;
import com.sellelor.sdk.control.scan.decode.PlanarYUVLuminanceSource;
import com.sellelor.sdk.control.scan.decode.RGBLuminanceSource;
import com.sellelor.sdk.control.scan.util.CameraPermissionUtils;
import com.sellelor.sdk.control.scan.util.DocumentUtil;
import com.sellelor.sdk.control.scan.view.CaptureView;
import com.sellelor.sdk.control.util.CommonUtil;
import com.sellelor.sdk.control.util.LocaleUtils;
import com.sellelor.sdk.control.util.PromptUtil;
import com.sellelor.sdk.control.util.StringUtils;
import com.sellelor.sdk.control.util.ViewUtil;
import com.sellelor.sdk.control.view.LoadingDialog;
import com.sellelor.sdk.control.view.SimpleDialogFragment;
import com.sellelor.sdk.control.zbar.lib.decode.CaptureActivityHandler;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * This activity opens the camera and does the actual scanning on a background thread.
 * It draws a viewfinder to help the user place the barcode correctly.
 */
@NBSInstrumented
public class CaptureActivity extends BaseNotFullScreenActivity implements
        SurfaceHolder.Callback, ScanContract.View, SimpleDialogFragment.SimpleDialogListenerProvider, PreviewFrameShotListener {

    private static final String TAG = CaptureActivity.class.getSimpleName();

    public NBSTraceUnit _nbs_trace;
    /**
     * Created lazily in surfaceCreated, onResume, restartPreviewAfterDelay or getHandler; each
     * teardown path calls quitSynchronously before nulling it, so the next setup builds a fresh
     * instance.
     */
    private CaptureActivityHandler handler;
    /**
     * Set only in surfaceCreated and cleared in surfaceDestroyed; onResume and
     * restartPreviewAfterDelay open the camera directly when it is true and otherwise register the
     * surface callback and wait.
     */
    private boolean hasSurface;
    private SurfaceView previewSv;
    private CaptureView captureView;
    /**
     * Filled on the first preview frame by mapping the viewfinder rectangle into preview
     * coordinates, then reused for all later frames without being recomputed.
     */
    private Rect previewFrameRect = null;
    private QRCodeManager mQRCodeManager;
    /**
     * Holds the decode in flight; a new preview frame or album image cancels it before replacing
     * the reference, so at most one decode is started from here at a time.
     */
    private DecodeThread mDecodeThread;
    /**
     * Read from the "GetControl" intent extra (false when absent); it hides the nickname area in
     * onResume and is passed on to the presenter with every decoded code.
     */
    private boolean mGetControl;
    private EditText mNickName; // 用户输入昵称
    /**
     * Set true in onResume and false in onPause; restartPreviewAfterDelay does nothing and
     * scanTimeOut only logs while it is false.
     */
    private boolean mIsDisplay;  // 窗口是否显示，用于判断是否需要重启扫描
    private static final long VIBRATE_DURATION = 200L;
    private static final long COUNT_INTERVAL = 1000L;
    /**
     * The timer ticks every 1000 ms and finishes after 15000 ms, so one scan attempt logs about 15
     * countdown ticks before scanTimeOut runs.
     */
    private static final long SCAN_MAX_TIMER = 15000L;
    /**
     * Request code expected by onActivityResult for an image picked from the album.
     */
    private static final int REQUEST_CODE_ALBUM = 0;
    /**
     * Codes 1 to 6 tag SimpleDialogFragment prompts so DialogListener can tell which prompt a
     * button came from; code 1 shares its value with PERMISSIONS_REQUEST_CAMERA_FLAG, but the two
     * arrive through different callbacks.
     */
    private static final int NETWORK_CHECK_REQUEST_CODE = 1;
    private static final int NETWORK_INTERRUPT_REQUEST_CODE = 2;
    private static final int CONNECT_FAIL_REQUEST_CODE = 3;
    private static final int SCAN_FAILED_FAIL_REQUEST_CODE = 4;
    private static final int DIFFERENT_ACCOUNT_PASSWORD_REQUEST_CODE = 5;
    private static final int B_DEV_GET_SERVER_LIST_FAILED = 6;
    private ImageButton mSwitchInputBoxID;
    private SeekBar mZoomBar = null;
    private ScanContract.Presenter mPresenter;
    /**
     * Holds the permission dialog; checkCameraPermission and showPermissionDialog both skip their
     * work while it is showing, so repeated checks do not stack a second dialog on top.
     */
    private QsAlertDialog qsAlertDialog = null;
    public static final int PERMISSIONS_REQUEST_CAMERA_FLAG = 1;// 当前获取相机Flag

    /**
     * Receives decode results for both camera frames (PlanarYUVLuminanceSource) and album images
     * (RGBLuminanceSource).
     */
    DecodeListener mDecodeListener = new DecodeListener() {
        @Override
        public void onDecodeSuccess(Result rawResult, LuminanceSource source, Bitmap barcode) {
            // The timeout is cancelled first so the scan-failed dialog cannot pop up while the
            // connect that follows is in progress.
            CaptureActivity.this.scanWaitTimer.cancel();
            Vibrator vibrator = (Vibrator) CaptureActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
            // Only the decoded text is used, so the barcode bitmap is recycled at once.
            barcode.recycle();
            CLogCatAdapter.i(TAG, "zxing扫码结果:" + rawResult.getText());
            connectBox(rawResult.getText());
        }

        @Override
        public void onDecodeFailed(LuminanceSource source) {
            // Only album decodes use the RGB source in this class, so just those failures are
            // logged.
            if (source instanceof RGBLuminanceSource) {
                CLogCatAdapter.i(TAG, "onDecodeFailed");
            }
            // Each failure asks the camera manager for another preview frame shot, which keeps
            // decoding going one frame at a time.
            mQRCodeManager.getCameraManager().requestPreviewFrameShot();
        }

        @Override
        public void foundPossibleResultPoint(ResultPoint point) {
            // Passes candidate finder points to the viewfinder overlay.
            captureView.addPossibleResultPoint(point);
        }
    };
    /**
     * Maps the request code of the dialog whose positive button was pressed to the next step:
     * codes 1 to 3 rebuild the camera, 5 shows the progress dialog only when the presenter's
     * getRemoteControl returns true, 4 switches to manual box ID entry and 6 leaves the SDK.
     */
    private SimpleDialogFragment.SimpleDialogListener DialogListener = new SimpleDialogFragment.SimpleDialogListener() {
        @Override
        public void onPositiveButtonClicked(int requestCode) {
            if (requestCode == NETWORK_CHECK_REQUEST_CODE) {
                restartPreviewAfterDelay();
            } else if (requestCode == NETWORK_INTERRUPT_REQUEST_CODE) {
                restartPreviewAfterDelay();
            } else if (requestCode == CONNECT_FAIL_REQUEST_CODE) {
                restartPreviewAfterDelay();
            } else if (requestCode == DIFFERENT_ACCOUNT_PASSWORD_REQUEST_CODE) {
                if (mPresenter.getRemoteControl()) {
                    showDialog();
                }
            } else if (requestCode == SCAN_FAILED_FAIL_REQUEST_CODE) {
                inputBoxID();
            } else if (requestCode == B_DEV_GET_SERVER_LIST_FAILED) {
                gotoMain();
            }
        }

        // The neutral button rebuilds the camera for every code; code 5 also restarts the timer
        // and unbinds from the box, and code 4 restarts the timer and preview because scanTimeOut
        // had stopped preview.
        @Override
        public void onNeutralButtonClicked(int requestCode) {
            // 点击取消扫码连线，重新开启扫码
            restartPreviewAfterDelay();
            if (requestCode == DIFFERENT_ACCOUNT_PASSWORD_REQUEST_CODE) {
                startScanWaitTimer();
                mPresenter.unBindFromBox();
            }
            if (requestCode == SCAN_FAILED_FAIL_REQUEST_CODE) {
                startScanWaitTimer();
                // 需要重新开启预览否则扫码无反应
                mQRCodeManager.getCameraManager().startPreview();
            }
        }
    };
    /**
     * onFinish calls scanTimeOut; callers go through startScanWaitTimer, which cancels before
     * starting so a restart always gives a full new 15 s window.
     */
    CountDownTimer scanWaitTimer = new CountDownTimer(SCAN_MAX_TIMER, COUNT_INTERVAL) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down to whole seconds, for example 14300 ms left logs 14.
            int i = (int) (millisUntilFinished / 1000);
            CLogCatAdapter.i(TAG, "onTick=" + i);
        }

        @Override
        public void onFinish() {
            scanTimeOut();
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        NBSTraceEngine.startTracing(getClass().getName());
        // Requested before super.onCreate, since Android rejects window features once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide the title bar
        super.onCreate(icicle);

        // Keeps the display awake while the camera is scanning.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        mGetControl = intent.getBooleanExtra("GetControl", false);
        hasSurface = false;
        // Uses the ZBar variant of the manager, obtained through getInstance with the application
        // context.
        mQRCodeManager = QRCodeManager.getInstance(QRCodeManager.ZBar, getApplicationContext());
        // The instance is not kept here; mPresenter is assigned only in setPresenter, and onResume
        // and onPause use mPresenter without a null check, so the presenter must call setPresenter
        // during construction.
        new ScanPresenter(this, this);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void boxAccountStatus(boolean isBoxLogin) {
        // 不执行任何操作
    }

    /**
     * 提示一体机从地址服务器获取服务器地址错误
     */
    @Override
    public void showBDevGetServerListFailed() {
        // This failure is not shown to the user; the screen just leaves the SDK.
        gotoMain();
    }

    /**
     * Returns false when the permission dialog is already showing, or on API 21 and 22 when
     * CameraPermissionUtils reports no camera access (after showing the dialog); on API 23 and
     * above it requests a missing permission but still returns true and leaves the outcome to
     * onRequestPermissionsResult; below API 21 it returns true.
     */
    private boolean checkCameraPermission() {
        if (qsAlertDialog == null || !qsAlertDialog.isShowing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            PERMISSIONS_REQUEST_CAMERA_FLAG);
                    return true;
                }
                return true;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!CameraPermissionUtils.getCameraPermission()) {
                    showPermissionDialog();
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /***
     * 提示跳转打开相机权限页面
     */
    private void showPermissionDialog() {
        // The dialog is not cancelable, so the user must pick either the settings page or manual
        // box ID entry.
        if (qsAlertDialog == null || !qsAlertDialog.isShowing()) {
            QsAlertDialog.Builder alertDialogBuilder = new QsAlertDialog.Builder(CaptureActivity.this);
            alertDialogBuilder.setTitle("");
            alertDialogBuilder.setMessage(getString(R.string.gsdk_control_camera_error));
            // 确定点击监听器
            alertDialogBuilder.setPositiveButton(R.string.gsdk_control_go_setting,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            CameraPermissionUtils.gotoPermissionEditPage(getApplicationContext());
                        }
                    });
            // 取消点击监听器
            alertDialogBuilder.setNegativeButton(R.string.gsdk_control_input_box_id,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // A typed nickname is kept and a blank field falls back to the stored
                            // one, so switching to manual entry never erases a saved name.
                            String nickName = mNickName.getText().toString().trim();
                            if (TextUtils.isEmpty(nickName)) {
                                nickName = LoginInfoData.getInstance().getNickName();
                            }
                            LoginInfoData.getInstance().setNickName(nickName);
                            Intent intent = new Intent(CaptureActivity.this, InputBoxIDConnectActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                            // Marks the manual entry screen as reached from a camera permission
                            // failure through the camera_permission_flag extra.
                            intent.putExtra("camera_permission_flag", "camera_permission_flag");
                            startActivity(intent);
                            finish();
                        }
                    });
            qsAlertDialog = alertDialogBuilder.create();
            qsAlertDialog.setCancelable(false);
            qsAlertDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA_FLAG: // 请求摄像头权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)// 允许权限
                {
                    // Once the permission is granted, any handler and camera driver set up while
                    // access was missing are torn down, then restartPreviewAfterDelay rebuilds
                    // them, the timer restarts and preview starts.
                    if (handler != null) {
                        handler.quitSynchronously();
                        handler = null;
                    }
                    mQRCodeManager.getCameraManager().closeDriver();
                    restartPreviewAfterDelay();
                    startScanWaitTimer();
                    mQRCodeManager.getCameraManager().startPreview();
                } else {
                    // An empty grantResults array, as on a cancelled request, lands here too and
                    // shows the settings dialog.
                    showPermissionDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 离开SDK并关闭当前界面
     */
    private void gotoMain() {
        // Every exit from this screen, whether back key, back controls, server list failure or
        // code 1042, goes through this pair of calls.
        LoginInfoData.getInstance().leaveSDK(1001L);
        finish();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        mIsDisplay = true;
        CLogCatAdapter.i(TAG, "onresume");
        // The presenter is started before the camera so its callbacks are live when a code is
        // decoded.
        mPresenter.start();
        // The result only gates the timer below; camera setup runs either way.
        boolean isCameraOpen = checkCameraPermission();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists.
            // Therefore
            // surfaceCreated() won't be called, so init the camera here.
            mQRCodeManager.initCamera(previewSv.getHolder(), this);

            if (handler == null) {
                handler = new CaptureActivityHandler(this);
            }
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            previewSv.getHolder().addCallback(this);
            previewSv.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // Looked up again on each resume; the nickname area is hidden when the screen was opened
        // to get control.
        PercentRelativeLayout mNickArea = (PercentRelativeLayout) findViewById(R.id.nick_area);
        mNickName = (EditText) findViewById(R.id.nick_name);
        if (mGetControl) {
            mNickArea.setVisibility(View.GONE);
        } else {
            mNickArea.setVisibility(View.VISIBLE);
        }
        // An empty stored name leaves the field as it is instead of clearing it.
        String mName = LoginInfoData.getInstance().getNickName();
        if (!TextUtils.isEmpty(mName)) {
            mNickName.setText(mName);
        }
        // Without camera access the timer is cancelled, so no scan-failed dialog appears over the
        // permission prompt.
        if (!isCameraOpen) {
            scanWaitTimer.cancel();
            NBSAppInstrumentation.activityResumeEndIns();
            return;
        }
        // The timer starts 500 ms after resume, posted on the viewfinder view.
        captureView.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScanWaitTimer();
            }
        }, 500);
        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * mIsDisplay is cleared before the camera is closed; the timer keeps running, but scanTimeOut
     * only logs while the screen is hidden, and onResume starts it again.
     */
    @Override
    protected void onPause() {
        mPresenter.stop();
        mIsDisplay = false;
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        mQRCodeManager.getCameraManager().closeDriver();
        if (qsAlertDialog != null) {
            qsAlertDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void getViews() {

        // Binds the layout; every view lookup below depends on this call coming first.
        setContentView(R.layout.gsdk_control_capture);
        ViewUtil.setStatusBarBg(CaptureActivity.this, R.color.gsdk_control_white_title);
        previewSv = (SurfaceView) findViewById(R.id.preview_view);
        captureView = (CaptureView) findViewById(R.id.viewfinder_view);
        mSwitchInputBoxID = (ImageButton) findViewById(R.id.switch_input_box_id);
        mNickName = (EditText) findViewById(R.id.nick_name);
        // Rejects the whole inserted text when any character is an OTHER_SYMBOL or a surrogate,
        // which blocks emoji; returning null accepts the text unchanged. Example: pasting two
        // letters followed by an emoji inserts nothing.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                       int dend) {
                for (int i = start; i < end; i++) {
                    int type = Character.getType(source.charAt(i));
                    if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                        return "";
                    }
                }
                return null;
            }
        };
        // The symbol filter runs before the 20-character length limit.
        mNickName.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(20)});
        mZoomBar = (SeekBar) findViewById(R.id.seekbar_zoom);
        // Zoom steps run from 0 to 10, matching the bounds checked in CameraZoomIncrease and
        // cameraZoomDecrease.
        mZoomBar.setMax(10);
        TextView title_tv = (TextView) findViewById(R.id.title_tv);
        title_tv.setVisibility(View.VISIBLE);
        title_tv.setText(R.string.gsdk_control_scan_title);
    }

    @Override
    protected int getMode() {
        return 0;
    }

    @Override
    protected void setListeners() {
        // Both back controls unbind from the box and leave the SDK, and in free-login mode start
        // FreeEntryActivity afterwards; this text button also cancels the timer.
        TextView back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if (mPresenter != null) {
                    mPresenter.unBindFromBox();
                }
                scanWaitTimer.cancel();
                gotoMain();
                if (LoginInfoData.getInstance().isFreeLogin()) {
                    startActivity(new Intent(CaptureActivity.this, FreeEntryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION));
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        View backArea = (View) findViewById(R.id.back_area);
        backArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if (mPresenter != null) {
                    mPresenter.unBindFromBox();
                }
                gotoMain();
                if (LoginInfoData.getInstance().isFreeLogin()) {
                    startActivity(new Intent(CaptureActivity.this, FreeEntryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION));
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        ImageButton mDeleteNameBtn = (ImageButton) findViewById(R.id.delete_nick_name);
        mDeleteNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                mNickName.setText("");
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // The button and its surrounding area both raise zoom by one step.
        ImageButton mCameraZoomIncrease = (ImageButton) findViewById(R.id.camera_zoom_increase);
        mCameraZoomIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                CameraZoomIncrease();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        LinearLayout mCameraZoomIncreaseArea = (LinearLayout) findViewById(R.id.camera_zoom_increase_area);
        mCameraZoomIncreaseArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                CameraZoomIncrease();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        ImageButton mCameraZoomDecrease = (ImageButton) findViewById(R.id.camera_zoom_decrease);
        mCameraZoomDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                cameraZoomDecrease();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        LinearLayout mCameraZoomDecreaseArea = (LinearLayout) findViewById(R.id.camera_zoom_decrease_area);
        mCameraZoomDecreaseArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                cameraZoomDecrease();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // Dragging sets zoom as the thumb moves (fromUser) and once more on release; setProgress
        // calls from the step buttons report fromUser false and are skipped here because those
        // buttons already call setZoom.
        mZoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mQRCodeManager.getCameraManager().setZoom(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mQRCodeManager.getCameraManager().setZoom(progress);
                }
            }
        });

        mSwitchInputBoxID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                inputBoxID();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @Override
    protected void setViewsValue() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected View getSnackbarOfParentView() {
        return null;
    }

    @Override
    protected IPresenter getPresenter() {
        return null;
    }

    /**
     * Raises zoom one step on the 0 to 10 bar, updating both bar and camera; at 10 it shows the
     * maximum prompt instead. Example: progress 7 becomes 8.
     */
    private void CameraZoomIncrease() {
        if (mZoomBar.getProgress() > 9) {
            PromptUtil.prompt(CaptureActivity.this, QSRemoteControllerSDK.getContext()
                    .getString(R.string.gsdk_control_Volume_Maximum), Integer.MAX_VALUE, null);
        } else {
            int progress = mZoomBar.getProgress();
            progress = progress + 1;
            mZoomBar.setProgress(progress);
            mQRCodeManager.getCameraManager().setZoom(progress);
        }
    }

    /**
     * Lowers zoom one step, so 3 becomes 2; at 0 it shows the minimum prompt instead.
     */
    private void cameraZoomDecrease() {
        if (mZoomBar.getProgress() <= 0) {
            PromptUtil.prompt(CaptureActivity.this, QSRemoteControllerSDK.getContext()
                    .getString(R.string.gsdk_control_Volume_Minimum), Integer.MAX_VALUE, null);
        } else {
            int progress = mZoomBar.getProgress();
            progress = progress - 1;
            mZoomBar.setProgress(progress);
            mQRCodeManager.getCameraManager().setZoom(progress);
        }
    }

    /**
     * Cancelling before starting restarts the full 15 s window instead of continuing an older
     * countdown.
     */
    private void startScanWaitTimer() {
        scanWaitTimer.cancel();
        scanWaitTimer.start();
    }

    /**
     * Guarded by hasSurface so a repeated callback does not open the camera twice; the callback is
     * registered by onResume or restartPreviewAfterDelay when no surface existed yet.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            mQRCodeManager.initCamera(holder, this);
            if (handler == null) {
                handler = new CaptureActivityHandler(this);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Only clears the flag; the camera driver is closed in onPause and restartPreviewAfterDelay.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops onFinish from reaching scanTimeOut after the activity is gone.
        scanWaitTimer.cancel();
    }

    /**
     * Each frame cancels any decode still running, so the newest frame wins; the frame is cropped
     * to the cached viewfinder rectangle before decoding.
     */
    @Override
    public void onPreviewFrame(byte[] data, Size dataSize) {
        if (mDecodeThread != null) {
            mDecodeThread.cancel();
        }
        if (previewFrameRect == null) {
            previewFrameRect = mQRCodeManager.getCameraManager().getPreviewFrameRect(captureView.getFrameRect());
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, dataSize, previewFrameRect);
        mDecodeThread = new DecodeThread(source, mDecodeListener);
        mDecodeThread.execute();
    }

    /**
     * 用户按手机返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets RESULT_CANCELED and leaves the SDK; returning true stops the default
        // back handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_CANCELED);
                gotoMain();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 获取照片后的回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ALBUM && resultCode == RESULT_OK && data != null) {
            Bitmap bitmap = null;
            // Album images are decoded only on KITKAT and above. On older versions bitmap stays
            // null and the result is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String imagePath = DocumentUtil.getPath(this, data.getData());
                bitmap = DocumentUtil.getBitmap(imagePath);
            }
            if (bitmap != null) {
                if (mDecodeThread != null) {
                    mDecodeThread.cancel();
                }
                // Copies the image into an int array of width times height ARGB pixels, for
                // example 2,073,600 entries for a 1080 by 1920 image, and decodes it with the same
                // listener as camera frames.
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                RGBLuminanceSource source = new RGBLuminanceSource(pixels, new Size(width, height));
                mDecodeThread = new DecodeThread(source, mDecodeListener);
                mDecodeThread.execute();
            }
        }
    }

    /**
     * Result path for CaptureActivityHandler; it cancels the timer, vibrates and connects just
     * like onDecodeSuccess, without a bitmap to recycle.
     */
    public void handleDecode(String result) {
        scanWaitTimer.cancel();
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION);
        CLogCatAdapter.i(TAG, "zbar扫码结果:" + result);
        connectBox(result);
    }

    /**
     * Creates the handler on demand, so callers never receive null.
     */
    public Handler getHandler() {
        if (handler == null) {
            handler = new CaptureActivityHandler(this);
        }
        return handler;
    }


    /**
     * Saves the nickname even when blank, unlike inputBoxID which falls back to the stored one,
     * then stores the text before the first '?' as the download URL. Example: "abc?x=1" stores
     * "abc"; text with no '?' or starting with '?' stores nothing.
     */
    private void connectBox(String qrText) {
        String nickName = mNickName.getText().toString().trim();
        LoginInfoData.getInstance().setNickName(nickName);
        if (!TextUtils.isEmpty(qrText) && qrText.indexOf("?") > 0) {
            String downloadUrl = qrText.substring(0, qrText.indexOf("?"));
            if (!TextUtils.isEmpty(downloadUrl)) {
                LoginInfoData.getInstance().setControlDownloadUrl(downloadUrl);
            }
        }
        mPresenter.connectBox(qrText, mGetControl);
    }

    /**
     * The conference and media callbacks from here on are left empty on this screen; only connect,
     * dialog and navigation callbacks act.
     */
    @Override
    public void enterConference(ArrayList<CConfUserInfo> clConfUsersList) {
        // 不执行任何操作
    }

    @Override
    public void quitConference(String string, long nMediaType, boolean isBigMode) {
        // 不执行任何操作
    }

    @Override
    public void disconnected(long reason) {
        // 不执行任何操作
    }

    @Override
    public void reConnected() {
        // 不执行任何操作
    }

    @Override
    public void entryBigConfMode(boolean isEntry, boolean isOperated) {
        // 不执行任何操作
    }

    @Override
    public void switchBigConfMode(int operatorRole) {
        // 不执行任何操作
    }

    /**
     * Resets the stored tip timestamps and the transferSpeaker value to "0" and clears the
     * all-mute flag, then opens PTZActivity marked as first login and finishes this screen.
     */
    @Override
    public void showMainActivity() {
        StringUtils.setPreferencesValue(QSRemoteControllerSDK.getContext(), "selfMuteTipsTime", "0");
        StringUtils.setPreferencesValue(QSRemoteControllerSDK.getContext(), "bigModeTipsTime", "0");
        StringUtils.setPreferencesValue(QSRemoteControllerSDK.getContext(), "allMuteTipsTime", "0");
        StringUtils.setPreferencesValue(QSRemoteControllerSDK.getContext(), "entryBigModeTipsTime", "0");
        StringUtils.setPreferencesValue(QSRemoteControllerSDK.getContext(), "bigModeOperationTipsTime", "0");
        StringUtils.setPreferencesValue(QSRemoteControllerSDK.getContext(), "transferSpeaker", "0");
        StringUtils.setPreferencesValue(QSRemoteControllerSDK.getContext(), "firstEntryBigModeTipsTime", "0");
        if (QSRemoteControllerSDK.isDoneAllMute()) {
            QSRemoteControllerSDK.setDoneAllMute(false);
        }
        Intent intent = new Intent();
        intent.addFlags((Intent.FLAG_ACTIVITY_NO_USER_ACTION));
        intent.putExtra("isFirstLogin", true);
        intent.setClass(CaptureActivity.this, PTZActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void shareTips(long nMediaType) {
        // 不执行任何操作
    }

    /**
     * Both ways out of the progress dialog unbind from the box, rebuild the camera and restart the
     * timer; the automatic cancel also shows the join-failure text formatted with 1005.
     */
    @Override
    public void showDialog() {
        startProgressDialog(getResources().getString(R.string.gsdk_control_progress_prompt_findbox), false);
        if (progressDialog != null) {
            progressDialog.setOnLoadingDialogListener(new LoadingDialog.OnLoadingDialogListener() {

                @Override
                public void onAutoCancel() {
                    PromptUtil.prompt(
                            CaptureActivity.this,
                            String.format(LocaleUtils.getUserLocale(QSRemoteControllerSDK
                                    .getContext()), QSRemoteControllerSDK.getContext().getString(
                                    R.string.gsdk_control_failure_to_join), 1005L),
                            Integer.MAX_VALUE, null);
                    stopProgressDialog();
                    mPresenter.unBindFromBox();
                    restartPreviewAfterDelay();
                    startScanWaitTimer();
                }

                @Override
                public void onManualCancel() {
                    stopProgressDialog();
                    mPresenter.unBindFromBox();
                    restartPreviewAfterDelay();
                    startScanWaitTimer();
                }

            });
        }
    }

    @Override
    public void cancelDialog() {
        stopProgressDialog();
    }

    @Override
    public void invalidNetwork() {
        // Shows a prompt with settings and cancel buttons.
        SimpleDialogFragment newFragment =
                SimpleDialogFragment.makeConfirmCancel(0, R.string.gsdk_control_prompt_connect_new, QSRemoteControllerSDK.getContext(),
                        false, R.string.gsdk_control_go_setting, R.string.gsdk_control_common_cancel_btn_title);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        newFragment.show(ft, "dialog");
    }

    @Override
    public void tipsSelfMute() {
        // 不执行任何操作
    }

    @Override
    public void showQsAlertMessage(String istitle, String ismsg) {
        // Only the message is shown; the title is replaced by an empty string.
        super.showAlertDialog("", ismsg, R.string.gsdk_control_i_know);
    }

    @Override
    public void cameraDeviceChange(boolean status) {
        // 不执行任何操作
    }

    @Override
    public void audioDeviceChange(boolean status) {
        // 不执行任何操作
    }

    @Override
    public void finishView(String Tag) {
        // 不执行任何操作
    }

    @Override
    public void showErrorMessage(String message) {
        // The camera is rebuilt before the message so scanning can resume once it is read.
        restartPreviewAfterDelay();
        PromptUtil.prompt(CaptureActivity.this, message, Integer.MAX_VALUE, null);
    }

    /**
     * 绑定演播终端失败提示框
     */
    @Override
    public void showEnterConferenceFailed(long errorCodeRequestCode, String boxNickName) {
        // Rebuilds the camera, then routes by code: 7 unbinds with the login error, 1003 and 1004
        // open dialog 5 asking about remote control of the named box, 1042 leaves the SDK, and all
        // others unbind and map the code to a message or an alert.
        String message = null;
        restartPreviewAfterDelay();
        if (errorCodeRequestCode == 7L) {
            message = getString(R.string.gsdk_control_login_error);
            mPresenter.unBindFromBox();
        } else if (errorCodeRequestCode == 1004L
                || errorCodeRequestCode == 1003L) {
            String msg =
                    MessageFormat.format(getString(R.string.gsdk_control_remote_control_box), boxNickName);
            SimpleDialogFragment newFragment =
                    SimpleDialogFragment.makeConfirmCancel(DIFFERENT_ACCOUNT_PASSWORD_REQUEST_CODE, 0, msg, QSRemoteControllerSDK.getContext(),
                            false, R.string.gsdk_control_get_the_remote_control,
                            R.string.gsdk_control_temporary_remote_control);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            newFragment.setListener(DialogListener);
            newFragment.show(ft, "dialog");
        } else if (errorCodeRequestCode == 1042L) {
            scanWaitTimer.cancel();
            gotoMain();
        } else {
            mPresenter.unBindFromBox();
            // The long code is cast to int for the switch. Codes in the system-error group and
            // unknown codes open an alert and leave message null; the rest pick a string resource.
            switch ((int) errorCodeRequestCode) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 1002:
                case 1006:
                case 1007:
                case 1009:
                case 1011:
                case 1012:
                case 1013:
                case 1019:
                    message =
                            QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_errorcode_conference_enter_early);
                    break;
                case 1000:
                case 1001:
                case 1005:
                    // The numeric code is passed as the format argument of the failure text.
                    message = String.format(LocaleUtils.getUserLocale(QSRemoteControllerSDK.getContext()), QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_failure_to_join),
                            errorCodeRequestCode);
                    break;
                case 1008:
                    message = getString(R.string.gsdk_control_account_disable);
                    break;
                case 1010:
                    message = getString(R.string.gsdk_control_account_arrearage);
                    break;
                case 1014:
                    message = getString(R.string.gsdk_control_master_existed);
                    break;
                case 1017:
                    message = getString(R.string.gsdk_control_conference_unexist);
                    break;
                case 1018:
                    message = getString(R.string.gsdk_control_conference_ended);
                    break;
                case 1020:
                    message = getString(R.string.gsdk_control_master_existed);
                    break;
                case 1021:
                    message = getString(R.string.gsdk_control_confuser_existed);
                    break;
                case 1022:
                    message = getString(R.string.gsdk_control_conference_locked);
                    break;
                case 1023:
                    message = getString(R.string.gsdk_control_confuser_overflow);
                    break;
                case 1024:
                case 1030:
                case 1031:
                case 1032:
                case 1033:
                case 1035:
                case 1100:
                case 1101: {
                    String result =
                            String.format(
                                    LocaleUtils.getUserLocale(QSRemoteControllerSDK.getContext()),
                                    QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_system_error),
                                    errorCodeRequestCode);
                    showAlertDialog("", result, R.string.gsdk_control_i_know);
                    break;
                }
                case 1026:
                    message = getString(R.string.gsdk_control_mater_email_pw_error);
                    break;
                case 1027:
                    message = getString(R.string.gsdk_control_authcode_error);
                    break;
                case 1034:
                    message = getString(R.string.gsdk_control_conference_record_unexist);
                    break;
                case 1039:
                    message = getString(R.string.gsdk_control_box_auth_failed);
                    break;
                case 1040:
                    message = getString(R.string.gsdk_control_conf_code_error);
                    break;
                case 1041:
                    message = getString(R.string.gsdk_control_acc_box_in_conf);
                    break;
                case 1102:
                case 1103:
                    message = String.format(LocaleUtils.getUserLocale(QSRemoteControllerSDK.getContext()), QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_no_network), errorCodeRequestCode);
                    break;
                default: {
                    String result =
                            String.format(
                                    LocaleUtils.getUserLocale(QSRemoteControllerSDK.getContext()),
                                    QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_system_error),
                                    errorCodeRequestCode);
                    showAlertDialog("", result, R.string.gsdk_control_i_know);
                    break;
                }
            }
        }
        // The timer is always cancelled here and restarted only when a message prompt was shown;
        // dialog and exit paths leave it off.
        scanWaitTimer.cancel();
        if (!TextUtils.isEmpty(message)) {
            PromptUtil.prompt(CaptureActivity.this, message, Integer.MAX_VALUE, null);
            startScanWaitTimer();
        }
    }

    @Override
    public void showBindStatus(long errorCode) {
        // Code 1 opens a close-only dialog with request code 1, code 2 a retry or cancel dialog
        // with request code 2, and any other code a close-only dialog with request code 3; these
        // fragments get no explicit listener, and this activity exposes DialogListener through
        // getDialogListener.
        if (errorCode == 1L) {
            SimpleDialogFragment newFragment =
                    SimpleDialogFragment.makeClose(NETWORK_CHECK_REQUEST_CODE, 0, R.string.gsdk_control_connect_prompt_str_findfail, QSRemoteControllerSDK.getContext(),
                            false);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            newFragment.show(ft, "dialog");
        } else if (errorCode == 2L) {
            SimpleDialogFragment newFragment =
                    SimpleDialogFragment.makeConfirmCancel(NETWORK_INTERRUPT_REQUEST_CODE, 0, R.string.gsdk_control_connect_prompt_str_kerrortvboxfail, QSRemoteControllerSDK.getContext(),
                            false, R.string.gsdk_control_retry_connect, R.string.gsdk_control_common_cancel_btn_title);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            newFragment.show(ft, "dialog");
        } else {
            SimpleDialogFragment newFragment =
                    SimpleDialogFragment.makeClose(CONNECT_FAIL_REQUEST_CODE, 0, R.string.gsdk_control_connect_prompt_str_connectfail, QSRemoteControllerSDK.getContext(),
                            false);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            newFragment.show(ft, "dialog");
        }
    }

    /**
     * 扫码超过最大等待时间后提示
     */
    private void scanTimeOut() {
        // Preview is stopped behind the dialog, which is why the continue-scan button restarts it;
        // while hidden the timeout only logs and the timer is not restarted.
        if (mIsDisplay) {
            mQRCodeManager.getCameraManager().stopPreview();
            SimpleDialogFragment newFragment =
                    SimpleDialogFragment.makeConfirmCancel(SCAN_FAILED_FAIL_REQUEST_CODE, 0, R.string.gsdk_control_scan_filed_please_box_id, QSRemoteControllerSDK.getContext(),
                            false, R.string.gsdk_control_input_box_id, R.color.gsdk_control_tip_msg_yellow, R.string.gsdk_control_continue_scan,
                            R.color.gsdk_control_dark_gray);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            newFragment.setListener(DialogListener);
            newFragment.show(ft, "dialog");
        } else {
            CLogCatAdapter.i(TAG, "scanTimeOut background run:");
        }
    }

    @Override
    public void setPresenter(ScanContract.Presenter presenter) {
        // checkNotNull rejects a null presenter.
        this.mPresenter = CommonUtil.checkNotNull(presenter);
    }


    /**
     * 对话框按钮点击监听器
     *
     * @return 对话框监听器
     */
    @Override
    public SimpleDialogFragment.SimpleDialogListener getDialogListener() {
        return DialogListener;
    }



    @Override
    public void confSyncTips(CConfRoomInfo clConfRoomInfo) {

    }

    @Override
    public void confMonitorTips(CConfRoomInfo clConfRoomInfo) {

    }

    /**
     * 用户开启强制静音时提示
     */
    @Override
    public void tipsAllMute() {
        // 不执行任何操作
    }

    @Override
    public void boxQuitConference(CUserLoginJSON userLoginJSON) {

    }

    @Override
    public void controlKickout() {
        // 不执行任何操作
    }

    /**
     * 音频房间16人达到上限人数后，再有用户进来暂不能连麦提示
     */
    @Override
    public void audioOverrunSixteenMix() {

    }

    /**
     * 主席端指派房间发言权
     */
    @Override
    public void changeSpeaker(CConfUserInfo conf) {

    }

    /**
     * 遥控器收到主讲端或主席端监视操作
     */
    @Override
    public void monitorByMaster() {
        // 不执行任何操作
    }

    /**
     * 转换为手动登录界面
     */
    private void inputBoxID() {
        // Blank input falls back to the stored nickname before opening manual entry, and finish
        // keeps this screen off the back stack.
        String nickName = mNickName.getText().toString().trim();
        if (TextUtils.isEmpty(nickName)) {
            nickName = LoginInfoData.getInstance().getNickName();
        }
        LoginInfoData.getInstance().setNickName(nickName);
        Intent intent = new Intent(CaptureActivity.this, InputBoxIDConnectActivity.class);
        intent.addFlags((Intent.FLAG_ACTIVITY_NO_USER_ACTION));
        startActivity(intent);
        finish();
    }

    /**
     * Indicates user need restart preview after delay
     */
    public void restartPreviewAfterDelay() {
        // Runs at once despite the name; while hidden it does nothing and onResume rebuilds later.
        // When visible it quits the handler, closes the driver, reopens the camera now if the
        // surface exists or waits for surfaceCreated, and resets zoom to 0.
        if (mIsDisplay) {
            if (handler != null) {
                handler.quitSynchronously();
                handler = null;
            }
            mQRCodeManager.getCameraManager().closeDriver();

            if (hasSurface) {
                // The activity was paused but not stopped, so the surface still exists.
                // Therefore
                // surfaceCreated() won't be called, so init the camera here.
                mQRCodeManager.initCamera(previewSv.getHolder(), this);

                if (handler == null) {
                    handler = new CaptureActivityHandler(this);
                }
            } else {
                // Install the callback and wait for surfaceCreated() to init the camera.
                previewSv.getHolder().addCallback(this);
                previewSv.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
            // The bar is reset after the camera; since this setProgress is not from the user, the
            // seek listener does not set zoom a second time.
            mQRCodeManager.getCameraManager().setZoom(0);
            mZoomBar.setProgress(0);
        }
    }

    @Override
    protected void onRestart() {
        // These lifecycle overrides only wrap the superclass calls with tracing hooks.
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
