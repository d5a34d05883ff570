/*
 * Drives the photo flow that a page starts with a takeImage bridge message. That message starts
 * the camera activity for a result. The test then fires the preview surface callbacks and waits
 * for the camera to be ready. It feeds the activity a JPEG, confirms the shot, and passes the
 * result back to the page, which replies that its upload is under way. Robolectric shadows supply
 * the camera info, the storage state and the disk figures the activity reads. A second test closes
 * the camera without a shot and expects a cancelled result.
 */
package com.jallerex.attendance.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.jallerex.attendance.sdk.R;
import com.jallerex.attendance.sdk.WoquCallback;
import com.jallerex.attendance.sdk.WoquConfig;
import com.jallerex.attendance.sdk.WoquSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private WebViewActivity page;
    private WebView webView;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        WoquSdk.init(app, new WoquConfig("key1", "http://localhost:1", "/sdk/auth.htm"), new WoquCallback() {
            public String companyId() {
                return "c1";
            }

            public String employeeId() {
                return "e1";
            }

            public String token() {
                return "t1";
            }

            public Map<String, String> headers() {
                return Collections.emptyMap();
            }

            public Map<String, String> parameters() {
                return null;
            }

            public void errorCallback() {
            }
        });
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", "http://localhost:1/attend/index.htm");
        page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        webView = (WebView) page.findViewById(R.id.web_view_container);
    }

    @Test
    public void idCardPhotoIsFramedAndHandedBackToThePage() throws Exception {
        callFromPage("{\"handlerName\":\"takeImage\",\"data\":{\"option\":\"camera\",\"framingMode\":\"idcard\","
                + "\"message\":\"请将身份证放入框内\",\"url\":\"http://localhost:1/upload\"},\"callbackId\":\"cb_img\"}");
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        // framingMode and message reach the camera activity as intent extras under its own key
        // constants.
        assertEquals("idcard", started.intent.getStringExtra(CameraActivity.FRAMING_MODE_KEY));
        assertEquals("请将身份证放入框内", started.intent.getStringExtra(CameraActivity.RECTANG_TEXT_HINT_KEY));

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // One back-facing camera with id 0 is registered before the activity is built, so the info
        // is there when the activity sets up.
        ShadowCamera.addCameraInfo(0, back);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        SurfaceView preview = (SurfaceView) camera.findViewById(R.id.preview_camera);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric creates no real surface, so the test calls each registered surfaceCreated
        // callback by hand.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Waits up to 1500 rounds of 20 ms, about 30 seconds, idling the main looper until the
        // loading message container is gone.
        for (int i = 0; i < 1500 && camera.findViewById(R.id.camera_load_message_container).getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_btn).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.camera_load_message_container).getVisibility());

        // 存储卡已挂载，照片所存的缓存目录有空间；相机（设备）交回一张 JPEG 照片
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(camera.getCacheDir(), 100000, 50000, 50000);
        // A 1600x1200 bitmap compressed at quality 90 gives the JPEG bytes that the picture
        // callback receives.
        Bitmap shot = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The activity's private camera field is read by reflection, so onPictureTaken gets the
        // same device object the activity holds.
        Camera device = ReflectionHelpers.getField(camera, "camera");
        camera.onPictureTaken(jpeg.toByteArray(), device);
        // After a shot the confirm button takes the shutter button's place.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_ok_btn).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.camera_btn).getVisibility());

        camera.findViewById(R.id.camera_ok_btn).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The result returns the saved photo as a Uri under data, and the file behind it must not
        // be empty.
        Uri photo = shadowOf(camera).getResultIntent().getExtras().getParcelable("data");
        assertTrue(new File(photo.getPath()).length() > 0);

        // 页面收到照片后开始上传（结果 3 = 请求中）
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("{\"responseId\":\"cb_img\",\"responseData\":{\"result\":3}"));
    }

    @Test
    public void closingTheCameraTakesNoPhoto() throws Exception {
        // This message carries no message hint and no upload url, which is enough to open the
        // camera.
        callFromPage("{\"handlerName\":\"takeImage\",\"data\":{\"option\":\"camera\",\"framingMode\":\"bankcard\"},"
                + "\"callbackId\":\"cb_img\"}");
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        camera.findViewById(R.id.camera_close_btn).performClick();
        assertTrue(camera.isFinishing());
        // The close button finishes the camera with RESULT_CANCELED, which gives the page no
        // photo.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    /**
     * Sends a bridge message the same way as the web view activity tests: a reflective
     * send(String), then a main-looper idle.
     */
    private void callFromPage(String message) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("WoquNativeBridge");
        Method send = bridge.getClass().getMethod("send", String.class);
        send.setAccessible(true);
        send.invoke(bridge, message);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
