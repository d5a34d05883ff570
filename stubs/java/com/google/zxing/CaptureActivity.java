// Stands in for the barcode-scanner screen (com.google.zxing.CaptureActivity, the scanner app's
// activity that host apps copy in; not part of the zxing core library): the user picks a picture
// that holds the code in place of the camera view, and zxing's reader decodes it.
package com.google.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.common.HybridBinarizer;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.common.WebViewUi;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.thrift.APITextDetailType;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫一扫：识别二维码/条码。没有相机取景时，由用户选择一张含二维码的图片作为识别的画面。
 * capture_action_str为DEFAULT时把结果（scan_type、scan_result）返回给调用方，
 * 为APPCENTER时直接打开识别出的链接或显示识别出的文本。
 */
public class CaptureActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "CaptureActivity";
    private static final int REQUEST_PICK_IMAGE = 1;

    /**
     * 扫码后的处理方式
     */
    public enum CaptureAction {
        DEFAULT("default"),
        APPCENTER("appcenter");

        private final String value;

        CaptureAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static CaptureAction fromValue(String value) {
            for (CaptureAction action : values()) {
                if (action.value.equals(value)) {
                    return action;
                }
            }
            return DEFAULT;
        }
    }

    private CaptureAction captureAction;
    private ImageView frameIV;
    private TextView hintTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_activity);
        captureAction = CaptureAction.fromValue(getIntent().getStringExtra("capture_action_str"));

        frameIV = (ImageView) findViewById(R.id.capture_frame_iv);
        hintTV = (TextView) findViewById(R.id.capture_hint_tv);
        findViewById(R.id.common_back_btn).setOnClickListener(this);
        findViewById(R.id.capture_pick_btn).setOnClickListener(this);

        if (savedInstanceState == null) {
            // Unlike the zxing scanner app's CaptureActivity, which starts decoding camera preview
            // frames as soon as it opens, this stub asks for a picture only when the activity is
            // first created; after the activity is recreated, nothing is decoded until the user
            // presses the pick button.
            pickImage();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_back_btn) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (id == R.id.capture_pick_btn) {
            pickImage();
        }
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.capture_pick_image_label)),
                REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null
                && data.getData() != null) {
            new DecodeTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, data.getData());
        }
    }

    /**
     * 读取图片（缩小到边长不超过1024）并识别
     */
    private class DecodeTask extends AsyncTask<Uri, Void, Result> {
        private Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            hintTV.setText(R.string.capture_decoding_msg);
            addTask(this);
        }

        @Override
        protected Result doInBackground(Uri... params) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                InputStream in = getContentResolver().openInputStream(params[0]);
                BitmapFactory.decodeStream(in, null, options);
                in.close();
                int sample = 1;
                while (Math.max(options.outWidth, options.outHeight) / sample > 1024) {
                    sample *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                in = getContentResolver().openInputStream(params[0]);
                bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
                if (bitmap == null) {
                    return null;
                }
                return decode(bitmap);
            } catch (Exception e) {
                LogUtil.e(TAG, "DecodeTask->decode exception", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Result result) {
            removeTask(this);
            if (bitmap != null) {
                frameIV.setImageBitmap(bitmap);
            }
            if (result == null) {
                hintTV.setText(R.string.capture_not_found_msg);
            } else {
                handleResult(result);
            }
        }

        @Override
        protected void onCancelled() {
            removeTask(this);
        }
    }

    private static Result decode(Bitmap bitmap) throws NotFoundException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatReader reader = new MultiFormatReader();
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            // 反色的二维码再试一次
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source.invert())), hints);
        }
    }

    private void handleResult(Result result) {
        String text = result.getText();
        LogUtil.i(TAG, "handleResult->format: %s, text: %s", result.getBarcodeFormat(), text);
        if (captureAction == CaptureAction.DEFAULT) {
            Intent data = new Intent();
            data.putExtra("scan_type", result.getBarcodeFormat().name());
            data.putExtra("scan_result", text);
            setResult(Activity.RESULT_OK, data);
            finish();
            return;
        }

        Intent intent = new Intent(this, WebViewUi.class);
        intent.putExtra("extra_start_from", true);
        intent.putExtra("extra_detail_title", getString(R.string.capture_result_title));
        String lower = text.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            intent.putExtra("extra_detail_type", (byte) APITextDetailType.URLType.getValue());
        }
        intent.putExtra("extra_detail_content", text);
        startActivity(intent);
        finish();
    }
}
