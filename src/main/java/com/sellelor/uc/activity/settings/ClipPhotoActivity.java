/*
 * Lets the user crop a picture into an avatar and hands the saved file's path back to the caller.
 * initData decodes the image from either a file-path extra or a byte-array extra and gives it to
 * ClipImageLayout. Tapping the use-photo button runs doClip, which crops, shrinks the image to a
 * pixel budget, writes a PNG and finishes with RESULT_OK and the path under "extra_media_content".
 * The retake button goes back through onBackPressed.
 */
package com.sellelor.uc.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.base.widget.ClipImageLayout;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class ClipPhotoActivity extends BaseActivity implements View.OnClickListener
{

    static final String TAG = ClipPhotoActivity.class.getSimpleName();
    /**
     * 限制图片的大小
     */
    private static final int maxPixels = 300 * 300;
    public NBSTraceUnit _nbs_trace;
    /**
     * Path of the source image from "extra_file_name"; null when the image came as bytes.
     */
    String path;
    Context instance;
    /**
     * 重拍、使用此图布局
     */
    View retakeBtn, saveBtn;
    /**
     * 自定义裁剪图
     */
    private ClipImageLayout mClipImageLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clip_photo_view);
        instance = this;
        // 初始化界面
        findView();
        // 初始化数据
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * 初始化操作
     */
    private void initData()
    {
        // 接收上一个视图传送过来的数据
        Intent intent = getIntent();
        // When this extra is absent, the image must arrive as a byte array under "data", because
        // the else branch reads that array without a null check.
        path = intent.getStringExtra("extra_file_name");
        Bitmap bitmap = null;
        if (path != null)
        {
            // The screen's pixel count is the budget passed to getBitmapOptions, e.g. 1080 × 1920
            // gives 2,073,600, so the decode is sized against the display.
            WindowManager wm = (WindowManager)instance.getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();
            bitmap = NBSBitmapFactoryInstrumentation.decodeFile(path, ImageUtil.getBitmapOptions(path, width * height));
            // Only the file-path form goes through rotaingImageView, which takes the path; the
            // byte-array form is used as decoded.
            bitmap = ImageUtil.rotaingImageView(path, bitmap);
        }
        else
        {
            byte[] b = intent.getByteArrayExtra("data");
            bitmap = NBSBitmapFactoryInstrumentation.decodeByteArray(b, 0, b.length);
        }
        // Relies on findView having run first to assign mClipImageLayout, which onCreate ensures
        // by calling it before initData.
        mClipImageLayout.setSrc(bitmap);
    }

    /**
     * 初始化界面及事件
     */
    private void findView()
    {

        mClipImageLayout = (ClipImageLayout)findViewById(R.id.clipImageLayout);
        mClipImageLayout.setWidth(600);
        saveBtn = findViewById(R.id.use_photo_btn);
        saveBtn.setOnClickListener(this);
        retakeBtn = findViewById(R.id.retake_btn);
        retakeBtn.setOnClickListener(this);
    }

    /**
     * 按钮点击事件的监听
     */
    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        // 重拍按钮
        if (id == R.id.retake_btn)
        {
            // 重拍
            onBackPressed();
        }
        // 使用此照片
        else if (id == R.id.use_photo_btn)
        {
            doClip();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 开始裁剪图片
     */
    private void doClip()
    {
        LogUtil.i(TAG, "start crop photo");
        // 获取已经被裁剪过的图片
        Bitmap bitmap = mClipImageLayout.clip();
        // maxPixels is a pixel count, 300 × 300 = 90,000, not a side length.
        bitmap = ImageUtil.compressAvatar(bitmap, maxPixels);

        String avatarPath = Configuration.getPortraitDirectoryPath() + UniqueKeyUtil.generateRandomUUID() + ".png";
        LogUtil.i(TAG, "avatarPath:%s", avatarPath);
        // 保存到本地
        ImageUtil.saveAvatarToLocalPath(bitmap, avatarPath);
        Intent intent = new Intent();
        intent.putExtra("extra_media_content", avatarPath);
        // Callers read the new file's path from "extra_media_content" when the result is
        // RESULT_OK.
        setResult(RESULT_OK, intent);

        LogUtil.i(TAG, "crop photo completed!");
        // finish comes after setResult so the caller receives the path. The source file at path is
        // not deleted here.
        finish();
    }

    /**
     * 不满意此照片，重新拍照
     */
    private void retake()
    {
        // 将原来的文件删除
        FileUtil.deleteFile(path);
        setResult(RESULT_FIRST_USER, null);
        finish();
    }

    @Override
    public boolean isEnableSildingFinishLayout()
    {
        // 禁用侧滑
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart()
    {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume()
    {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart()
    {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

}
