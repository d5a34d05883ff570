/*
 * Tests the QR scanner screen using Robolectric's camera and surface shadows, a local
 * MeetingServer stub and synthetic NV21 preview frames. openScanner() joins with conference info
 * so the SDK starts CaptureActivity, then fires surfaceCreated on the preview's fake holder so the
 * camera opens and previews. camera() pulls that Camera out of QRCodeManager's camera manager by
 * reflection. The tests feed blank frames, then a frame holding a box QR code, until PTZActivity
 * starts. They also check that back plus pause releases the camera, and that back from a scan
 * started on the free-entry path reopens FreeEntryActivity.
 */
package com.sellelor.sdk.control.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sellelor.sdk.control.LoginInfoData;
import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.freeEntry.FreeEntryActivity;
import com.sellelor.sdk.control.ptz.PTZActivity;
import com.sellelor.sdk.control.scan.camera.QRCodeManager;
import com.sellelor.sdk.control.sdk.JoinConferenceInfoImpl;
import com.sellelor.sdk.control.service.GetServerList;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.meeting.MeetingServer;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private MeetingServer server;
    private Application app;
    private final QSRemoteControllerSDK sdk = new QSRemoteControllerSDK();

    @Before
    public void setUp() throws Exception {
        server = new MeetingServer();
        server.start(0);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                .putString("uniform_url", server.getUniformUrl()).commit();
        // Granted before any scanner is built, so camera permission checks pass under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        sdk.initSdk(app, "Control", "e", "1.0");
        // Waits up to about 30 seconds for the server-list fetch, idling the main looper each 50
        // ms pass.
        for (int i = 0; i < 600 && GetServerList.getInstance().isGetting(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @After
    public void tearDown() {
        sdk.unInitSdk();
        server.stop();
    }

    @Test
    public void scannedBoxCodeConnectsAndOpensRemoteControl() throws Exception {
        CaptureActivity activity = openScanner().get();
        // Previewing must already be on once openScanner has fired surfaceCreated.
        ShadowCamera camera = shadowOf(camera());
        assertTrue(camera.isPreviewing());
        // 镜头先对着别处,再对准盒子屏幕上的二维码
        byte[] blank = frame(null);
        // The box ID in the QR text is lower case, while the connected ID checked at the end is
        // the upper-case form.
        byte[] code = frame("https://example.com/download?boxId=gn3288box1234567");
        // Five frames without a code first, each followed by an idle and a 50 ms pause, so
        // decoding runs on empty frames before the real one.
        for (int i = 0; i < 5; i++) {
            camera.invokePreviewCallback(blank);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        Intent next = null;
        // Keeps sending the code frame, up to 600 times with 20 ms of looper time and a 50 ms
        // sleep each, until a screen starts. Decoding and the box connection finish
        // asynchronously.
        for (int i = 0; i < 600 && next == null; i++) {
            camera.invokePreviewCallback(code);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(next);
        assertEquals(PTZActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("GN3288BOX1234567", LoginInfoData.getInstance().getConnectedBoxID());
    }

    @Test
    public void leavingTheScannerReleasesTheCamera() throws Exception {
        ActivityController<CaptureActivity> scanner = openScanner();
        Camera camera = camera();
        // The back key alone must finish the scanner, but camera release is only checked after
        // pause has run.
        scanner.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(scanner.get().isFinishing());
        scanner.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void backFromAScanWithoutAccountReturnsToFreeEntry() {
        sdk.joinConference(app);
        // Taking the free-entry intent off the queue here leaves the later check with only what
        // the scanner's back button starts.
        assertEquals(FreeEntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // 免登录界面填好昵称和参会密码后打开扫码
        LoginInfoData.getInstance().setJoinConferenceInfo(new JoinConferenceInfoImpl("访客", "123456", ""));
        // Built from a plain intent, as though FreeEntryActivity had opened it after saving the
        // guest's details.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(app, CaptureActivity.class)).setup().get();

        scanner.findViewById(R.id.back).performClick();
        assertTrue(scanner.isFinishing());
        // With free login set, back must not just close the scanner; it must start
        // FreeEntryActivity again.
        Intent next = shadowOf(scanner).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(FreeEntryActivity.class.getName(), next.getComponent().getClassName());
    }

    /** 从会控入口打开扫码界面,预览画面建好后相机开始取景 */
    private ActivityController<CaptureActivity> openScanner() {
        // Passing conference info makes the join go straight to CaptureActivity instead of the
        // free-entry screen.
        sdk.joinConference(app, new JoinConferenceInfoImpl("张三", "123456", ""));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CaptureActivity> scanner = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) scanner.get().findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        // The callbacks are iterated over a copy, so a callback that adds or removes holder
        // callbacks inside surfaceCreated cannot cause a ConcurrentModificationException.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return scanner;
    }

    private static Camera camera() {
        // Reads the private field "mCamera" by reflection, so renaming it breaks these tests at
        // run time.
        return ReflectionHelpers.getField(QRCodeManager.getInstance().getCameraManager(), "mCamera");
    }

    /** 相机的一帧预览(NV21, 640x480):白底,给了内容时正中是它的二维码 */
    private static byte[] frame(String text) throws Exception {
        int width = 640;
        int height = 480;
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes:
        // 640*480 = 307200 plus 153600 gives 460800.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Filling everything with 0xff first makes every luma byte white.
        Arrays.fill(nv21, (byte) 0xff);
        // The chroma part is then reset to 128, the neutral value, so the frame has no colour
        // cast.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        if (text != null) {
            // A 240x240 matrix gives left = (640 - 240) / 2 = 200 and top = (480 - 240) / 2 = 120,
            // centring the code in the frame.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            int left = (width - matrix.getWidth()) / 2;
            int top = (height - matrix.getHeight()) / 2;
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        // Only the luma byte of each dark module is set to black, at row (top + y)
                        // and column (left + x). Light modules stay white and chroma is untouched.
                        nv21[(top + y) * width + left + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }
}
