/*
 * A full-screen camera screen that shows a live preview under a framing rectangle, captures a
 * JPEG, crops it to that rectangle and returns the crop's file URI to the caller. The camera is
 * opened on a background thread from surfaceCreated or onResume. The result comes back as a
 * message to handleMessage, which starts the preview and a repeating autofocus loop. The shutter
 * leads to onPictureTaken, which calls save to crop, rotate and write the image, then shows it
 * with retake and OK controls. The camera, previewing, hasSurface and paused fields are shared by
 * these paths, and openDriver and closeDriver are synchronized because they run on different
 * threads.
 */
package com.jallerex.attendance.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.squareup.picasso.Picasso;
import com.jallerex.attendance.sdk.R;
import com.jallerex.attendance.sdk.utils.CameraUtils;
import com.jallerex.attendance.sdk.widget.RectangleView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("unused")
@NBSInstrumented
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PictureCallback {

    /**
     * Fixed file name in the app cache directory, so every capture overwrites the same file;
     * onPictureTaken invalidates the image loader's cache for that URI for this reason.
     */
    private static final String IMAGE_CACHE_UPLOAD = "woqu_image_crop.jpg";

    /**
     * Message ids sent from the camera-opening thread to handleMessage; handleMessage also
     * receives R.id.auto_focus, so these values must stay distinct from that id.
     */
    private static final int MSG_OPEN_CAMERA_SUCCESS = 99;
    private static final int MSG_OPEN_CAMERA_ERROR = 100;
    /**
     * Intent extra keys read in initView: a framing mode string that picks the rectangle's ratio,
     * and hint text handed to the rectangle view.
     */
    public static final String FRAMING_MODE_KEY = "FRAMING_MODE";
    public static final String RECTANG_TEXT_HINT_KEY = "RECTANG_TEXT_HINT";

    /**
     * File URI of the last saved crop; it stays null until a save succeeds, and the OK button does
     * nothing while it is null.
     */
    private Uri uri;
    private AutoFocusCallback autoFocusCallback;
    private Camera camera;
    private Point cameraResolution;
    /**
     * previewing mirrors whether camera.startPreview is in effect, so startPreview and stopPreview
     * can be called repeatedly without doubling calls; hasSurface records whether the
     * SurfaceView's surface exists, because the camera needs a display to attach to.
     */
    private boolean previewing;
    private boolean hasSurface;
    /**
     * initialized makes the screen-based preview resolution get computed once per activity; paused
     * makes a late background open return early after onPause has run.
     */
    private boolean initialized;
    private boolean paused;

    SurfaceView surfaceView;
    ImageView previewImageView;
    ViewGroup previewImageViewContainer;
    ViewGroup cameraLoadMessageContainer;
    RectangleView rectangleView;
    Button cameraBtn;
    Button cameraBackBtn;
    Button cameraCloseBtn;
    Button cameraOkBtn;


    @Override
    protected int getLayoutId() {
        return R.layout.woqu_activity_camera;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        surfaceView = (SurfaceView) findViewById(R.id.preview_camera);
        previewImageView = (ImageView) findViewById(R.id.preview_view);
        previewImageViewContainer = (ViewGroup) findViewById(R.id.preview_view_container);
        cameraLoadMessageContainer = (ViewGroup) findViewById(R.id.camera_load_message_container);
        rectangleView = (RectangleView) findViewById(R.id.rectangle_view);
        cameraBtn = (Button) findViewById(R.id.camera_btn);
        cameraBackBtn = (Button) findViewById(R.id.camera_back_btn);
        cameraCloseBtn = (Button) findViewById(R.id.camera_close_btn);
        cameraOkBtn = (Button) findViewById(R.id.camera_ok_btn);

        final Intent intent = getIntent();

        // A missing or unrecognised mode keeps a ratio of 1.0; bankcard and idcard share one fixed
        // ratio that sets the rectangle's shape.
        double ratio = 1.0;
        final String framingMode = intent.getStringExtra(FRAMING_MODE_KEY);
        if (!TextUtils.isEmpty(framingMode)) {
            switch (framingMode) {
                case "bankcard":
                case "idcard":
                    ratio = 0.6352941176470588;
                    break;
                default:
                    break;
            }
        }

        rectangleView.setRatio(ratio);

        final String textHint = intent.getStringExtra(RECTANG_TEXT_HINT_KEY);
        rectangleView.setTextHint(textHint);

        cameraBtn.setOnClickListener(this);
        cameraBackBtn.setOnClickListener(this);
        cameraOkBtn.setOnClickListener(this);
        cameraCloseBtn.setOnClickListener(this);

        // Registering the callback lets surfaceCreated trigger the first camera open once the
        // surface exists.
        surfaceView.getHolder().addCallback(this);

        autoFocusCallback = new AutoFocusCallback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // paused is cleared first so that openDriver will proceed. When returning from a pause the
        // surface may still exist, and surfaceCreated will not fire again, so the camera is
        // reopened here.
        paused = false;
        surfaceView.setVisibility(View.VISIBLE);
        if (hasSurface) {
            initCamera(surfaceView.getHolder());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // paused is set before the release so that an open still waiting on the background thread
        // returns without taking the camera after it has been closed.
        paused = true;
        stopPreview();
        closeDriver();
    }

    @Override
    public void onClick(View v) {
        // The instrumentation enter and exit calls bracket all click handling, including the
        // early-return paths.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        super.onClick(v);
        final int id = v.getId();
        if (id == R.id.camera_btn) {
            takePicture();
        } else if (id == R.id.camera_back_btn) {
            // Retake: the preview restarts and the capture controls replace the OK and retake
            // buttons over the hidden still image.
            startPreview();
            cameraOkBtn.setVisibility(View.GONE);
            cameraBackBtn.setVisibility(View.GONE);
            cameraBtn.setVisibility(View.VISIBLE);
            cameraCloseBtn.setVisibility(View.VISIBLE);
            previewImageViewContainer.setVisibility(View.GONE);
        } else if (id == R.id.camera_ok_btn) {
            // The URI goes back under the bundle key "data" with RESULT_OK; without a saved
            // picture the tap is ignored.
            if (uri != null) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", uri);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (id == R.id.camera_close_btn) {
            finish();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void takePicture() {
        // camera is null before the background open finishes or after release, so a shutter tap
        // then does nothing; this activity receives the JPEG callback.
        if (camera != null) {
            camera.takePicture(null, null, this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated surfaceCreated from starting a second open.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared here; the camera itself is released in onPause.
        hasSurface = false;
    }

    private void initCamera(final SurfaceHolder surfaceHolder) {

        // Camera.open can block, so it runs on a new thread and reports back as a message. Any
        // exception, including the IOException for a null camera, becomes MSG_OPEN_CAMERA_ERROR.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    openDriver(surfaceHolder);
                    handler.sendEmptyMessage(MSG_OPEN_CAMERA_SUCCESS);
                } catch (Exception e) {
                    handler.sendEmptyMessage(MSG_OPEN_CAMERA_ERROR);
                }
            }
        }).start();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Messages that arrive after the activity is destroyed are dropped so that no views or
        // camera calls are touched.
        if (isDestory) {
            return;
        }
        int id = msg.what;
        if (id == MSG_OPEN_CAMERA_SUCCESS) {
            surfaceView.setVisibility(View.VISIBLE);
            rectangleView.setVisibility(View.VISIBLE);
            cameraBtn.setVisibility(View.VISIBLE);
            cameraCloseBtn.setVisibility(View.VISIBLE);

            cameraLoadMessageContainer.setVisibility(View.GONE);
            startPreview();

            // The autofocus callback is given this handler and R.id.auto_focus, which starts the
            // focus loop handled below.
            requestAutoFocus(handler, R.id.auto_focus);

        } else if (id == MSG_OPEN_CAMERA_ERROR) {
            cameraLoadMessageContainer.setVisibility(View.VISIBLE);
            surfaceView.setVisibility(View.GONE);
            rectangleView.setVisibility(View.GONE);
            cameraBtn.setVisibility(View.GONE);
            cameraCloseBtn.setVisibility(View.GONE);

        } else if (id == R.id.auto_focus) {
            // Each R.id.auto_focus message asks for focus again, so focusing repeats for as long
            // as the preview runs. It stops once stopPreview clears previewing and detaches the
            // handler.
            if (previewing) {
                requestAutoFocus(handler, R.id.auto_focus);
            }
        }
    }

    /**
     * Runs on the background thread. It returns early if a camera is already held or the activity
     * is paused. The preview resolution is computed before setCameraParameters, which reads
     * cameraResolution.
     */
    public synchronized void openDriver(SurfaceHolder surfaceHolder) throws IOException {
        if (camera != null || paused) {
            return;
        }
        camera = Camera.open();
        if (camera == null) {
            throw new IOException();
        }
        camera.setPreviewDisplay(surfaceHolder);
        if (!initialized) {
            initialized = true;
            initFromCameraParameters(camera);
        }
        setCameraParameters(camera);
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
            // Detaching the handler keeps a pending focus result from restarting the loop after
            // preview has stopped.
            autoFocusCallback.setHandler(null, 0);
        }
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // Releasing and nulling the camera frees the device for other apps; the next
            // openDriver then opens it anew.
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Only JPEG data is handled, and setCameraParameters always requests JPEG.
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getPictureFormat() == PixelFormat.JPEG) {
            // Stopping preview leaves previewing false, which is what makes Back act as retake
            // while the shot is shown.
            stopPreview();

            String path = save(data);
            if (path != null) {
                File file = new File(path);
                uri = Uri.fromFile(file);
                previewImageViewContainer.setVisibility(View.VISIBLE);
                cameraOkBtn.setVisibility(View.VISIBLE);
                cameraBackBtn.setVisibility(View.VISIBLE);
                cameraBtn.setVisibility(View.GONE);
                cameraCloseBtn.setVisibility(View.GONE);

                cameraBackBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.woqu_camera_back_btn_in));
                cameraOkBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.woqu_camera_ok_btn_in));

                // The saved file always has the same path, so the cached image for that URI is
                // invalidated; otherwise the previous shot could be shown.
                Picasso picasso = Picasso.with(this);
                picasso.invalidate(uri);
                picasso.load(uri).into(previewImageView);
            } else {
                // On a failed save the user gets a toast and the live preview resumes for another
                // try.
                showToast(R.string.chat_media_save_failure_msg);
                startPreview();
            }

        }
    }

    @Override
    public void onBackPressed() {
        // While a captured shot is displayed the preview is stopped, so Back behaves like the
        // retake button; otherwise it closes the screen.
        if (hasSurface && !previewing) {
            onClick(cameraBackBtn);
        } else {
            onClick(cameraCloseBtn);
        }
    }

    public void requestAutoFocus(Handler handler, int message) {
        // This is a no-op unless the preview is running, which keeps the focus loop from starting
        // on a stopped or released camera.
        if (camera != null && previewing) {
            autoFocusCallback.setHandler(handler, message);
            camera.autoFocus(autoFocusCallback);
        }
    }

    private void setCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();

        //预览
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);

        //设置照片
        Camera.Size bestSize = CameraUtils.findBestPictureSize(camera);
        // When no best size is found, the camera keeps its default picture size.
        if (bestSize != null) {
            parameters.setPictureSize(bestSize.width, bestSize.height);
        }

        parameters.setPictureFormat(PixelFormat.JPEG);

        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);

        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        parameters.set("orientation", "portrait");
        camera.setParameters(parameters);

        // Rotating the display by 90 degrees shows the landscape sensor image upright on the
        // portrait screen.
        camera.setDisplayOrientation(90);
    }

    private void initFromCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point screenResolution = new Point(display.getWidth(), display.getHeight());

        // 手机竖直显示的屏幕宽>高
        Point screenResolutionForCamera = new Point();
        screenResolutionForCamera.x = screenResolution.x;
        screenResolutionForCamera.y = screenResolution.y;
        // Camera preview sizes are listed landscape, so the longer side goes in x: a 1080x1920
        // portrait screen becomes 1920x1080.
        if (screenResolution.x < screenResolution.y) {
            screenResolutionForCamera.set(screenResolution.y,
                    screenResolution.x);
        }
        cameraResolution = getCameraResolution(parameters, screenResolutionForCamera);
    }

    /**
     * 双分辨率显示，一个用于预览，一个用于拍照，这里使用屏幕分辨率用于预览
     */
    private Point getCameraResolution(Camera.Parameters parameters,
                                      Point screenResolution) {

        // The supported preview sizes are read under the plural key first and then the singular
        // key, and CameraUtils picks the best match for the screen.
        String previewSizeValueString = parameters.get("preview-size-values");
        if (previewSizeValueString == null) {
            previewSizeValueString = parameters.get("preview-size-value");
        }

        Point cameraResolution = null;
        if (previewSizeValueString != null) {
            cameraResolution = CameraUtils.findBestPreviewSizeValue(previewSizeValueString, screenResolution);
        }

        // Shifting right by 3 then left by 3 rounds down to a multiple of 8, for example 1920x1077
        // becomes 1920x1072.
        if (cameraResolution == null) {
            // Ensure that the camera resolution is a multiple of 8, as the
            // screen may not be.
            cameraResolution = new Point(
                    (screenResolution.x >> 3) << 3,
                    (screenResolution.y >> 3) << 3);
        }

        return cameraResolution;
    }

    private String save(byte[] data) {
        String path = null;
        try {
                String sdcardPath = getApplication().getCacheDir()
                        .toString();
                // Free space is available blocks times block size in bytes; if it is smaller than
                // the JPEG's byte length, path stays null and the caller reports failure.
                StatFs statFs = new StatFs(sdcardPath);
                long blockSize = statFs.getBlockSize();
                long blocks = statFs.getAvailableBlocks();
                long availableSpare = (blocks * blockSize);
                if (availableSpare < data.length) {
                    path = null;
                } else {

                    Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeByteArray(data, 0, data.length);

                    //裁切图片
                    Rect framingRect = rectangleView.getFramingRect();
                    int sW = framingRect.width();
                    int sH = framingRect.height();

                    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    int screenHeight = windowManager.getDefaultDisplay().getHeight();

                    int w1 = bitmap.getWidth();
                    int h1 = bitmap.getHeight();

                    // The picture is landscape while the screen is portrait, so the bitmap width
                    // is scaled against the screen height. With a 4000x3000 bitmap, a 2000 px
                    // screen height and an 800x508 frame, s is 2.0, giving w=1600 and h=1016.
                    double s = 1.0 * w1 / screenHeight;

                    int w = (int) (sW * s);
                    int h = (int) (sH * s);

                    // This centres the crop: in the example x=(4000-1016)/2=1492 and
                    // y=(3000-1600)/2=700, so a 1016-wide, 1600-tall region is taken.
                    int x = (w1 - h) / 2;
                    int y = (h1 - w) / 2;

                    Matrix matrix = new Matrix();
                    matrix.reset();
                    matrix.postRotate(90);

                    // The crop is taken as h by w in the source and rotated 90 degrees, so the
                    // result matches the frame's orientation, 1600x1016 in the example.
                    bitmap = Bitmap.createBitmap(bitmap, x, y, h, w, matrix, true);

                    File dir = new File(getApplication().getCacheDir(), IMAGE_CACHE_UPLOAD);

                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(dir));
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bufferedOutputStream);
                        bufferedOutputStream.flush();
                    } finally {
                        // The stream is closed in finally so the file handle is freed even if
                        // compressing fails.
                        bufferedOutputStream.close();
                    }
                    path = dir.getPath();
                }

        } catch (Exception e) {
            // Any failure, such as a decode or file error, leaves path null so the caller shows
            // the failure toast.
            e.printStackTrace();
        }
        return path;
    }

}
