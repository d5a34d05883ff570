/*
 * Checks that CaptureActivity, started with the DEFAULT capture action, asks for an image through
 * a chooser. Given a picked image holding a QR code, it must finish with RESULT_OK and return the
 * decoded text and format. The test encodes a known text with ZXing, renders it to PNG with
 * ImageIO, and registers the bytes in Robolectric's content resolver under the URI it then returns
 * as the pick result.
 */
package com.google.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Test
    public void decodesThePickedImageAndReturnsTheText() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("https://localhost/hello", BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        // Each module of the 300x300 matrix becomes a black pixel when set and a white one
        // otherwise, giving a plain RGB image.
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // The supplier creates a new stream on every open, so the activity can read the image more
        // than once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(png.toByteArray()));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
        intent.putExtra("capture_action_str", CaptureActivity.CaptureAction.DEFAULT.getValue());
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // In DEFAULT mode the first request the activity makes is this chooser; its intent is
        // reused below to route the result back.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Alternates sleeping and idling up to 600 times, about 30 s, so work done on other
        // threads and results posted back to the main looper both get to run.
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On failure, the hint text is used as the assertion message and shows what the screen
        // reported.
        assertTrue(String.valueOf(((android.widget.TextView) activity.findViewById(com.sellelor.uc.R.id.capture_hint_tv)).getText()), activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("QR_CODE", shadowOf(activity).getResultIntent().getStringExtra("scan_type"));
        assertEquals("https://localhost/hello", shadowOf(activity).getResultIntent().getStringExtra("scan_result"));
    }
}
