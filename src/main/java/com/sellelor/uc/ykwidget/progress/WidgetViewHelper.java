/*
 * Drives a file-download progress widget whose views already sit in the host activity's layout.
 * create parses file metadata from JSON, then binds views by id from the activity, hooks up click
 * handling and fills in the size text. Progress percentages from any thread go through
 * updateProgressCrossThread to a Handler, which calls onProgressUpdate to move the circle and the
 * byte counter. setIndeterminate, onDownloadError and the retry click switch between the loading,
 * error and progress layouts by toggling visibility. Retry and progress-block clicks are passed on
 * to the caller's listener, and a "more" popup shows file details and can open a chooser for a
 * VIEW intent.
 */
package com.sellelor.uc.ykwidget.progress;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.uc.ykwidget.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class WidgetViewHelper implements View.OnClickListener {
    private boolean loading = true;

    private boolean docLoaded = false;

    private boolean isCanceled = false;

    private String fileName = "";

    private String fileSizeDesc = "";

    private String fileDatelineDesc = "";

    private String loadingString = "Loading...";

    /**
     * Holds the state last applied by setIndeterminate, so repeated calls with the same value
     * touch no views. It starts false, so a first call with false does nothing.
     */
    private boolean isIndeterminate = false;

    /**
     * Total bytes from the "filesize" key; onProgressUpdate scales it by the percentage.
     */
    private long fileSize;

    private AppCompatActivity mActivity;

    private BroadcastReceiver receiver;

    // 显示文件下载进度的块
    private FrameLayout downloadProgressBtn;

    private ImageView retryBtn;

    private RelativeLayout translucentBgView;

    private ImageView popupBgImage;

    private LinearLayout mPopview;

    private TextView popDocNameTV;

    private TextView popDocUpdateTimeTV;

    private TextView popDocSizeTV;

    private TextView popDocFromTV;

    private LinearLayout otherOpenLayout;

    private PopupWindow morePopWindow;

    /**
     * windows size display
     */
    private TextView fileSizeTV;

    private TextView progressFileSize;

    /**
     * windows state
     */
    private TextView ftStateTV;

    private View exceptionArea;

    private View fileSizeArea;

    private ImageView circleBg;

    private CircleProgressView circleView;

    private View.OnClickListener mClickListener;

    /**
     * Cached reflective handle to Formatter.formatFileSize, filled lazily. It stays null if the
     * lookup fails, so every later format call tries the lookup again.
     */
    static Method methodFormatterFileSize = null;

    public static final int MESSAGE_WHAT_SUCCESS = 0;

    public WidgetViewHelper(AppCompatActivity activity) {
        mActivity = activity;
    }

    /**
     * If paramsJson fails to parse, the JSONException is caught and the fields keep their current
     * values, which are empty strings and 0 before any parse. The views are still set up. Missing
     * keys give "" or 0 through optString and optLong.
     */
    public void create(final String paramsJson, final View.OnClickListener clickListener) {
        try {
            JSONObject json = NBSJSONObjectInstrumentation.init(paramsJson);
            fileName = json.optString("filename");
            fileSizeDesc = json.optString("filesize_description");
            fileDatelineDesc = json.optString("dateline");
            fileSize = json.optLong("filesize");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // initView must run first, because initListener and initData use the view fields it
        // assigns.
        initView();
        initListener(clickListener);
        initData();
    }

    /**
     * The text appears only when setIndeterminate switches to true, so set it before that call.
     */
    public void setLoadingString(String loadingString) {
        this.loadingString = loadingString;
    }

    /**
     * Ids are resolved against the activity's current content, which must already contain them. A
     * missing id leaves its field null.
     */
    public void initView() {
        fileSizeArea = findViewById(R.id.chat_file_size_area);
        fileSizeTV = (TextView) findViewById(R.id.chat_file_size_tv);

        /**
         * download progress bar and info tip
         */
        downloadProgressBtn = (FrameLayout) findViewById(R.id.download_progress_bar_ly);
        exceptionArea = findViewById(R.id.exception_desc_area);
        ftStateTV = (TextView) findViewById(R.id.file_state_tv);
        circleView = (CircleProgressView) findViewById(R.id.download_progress_bar);
        circleBg = (ImageView) findViewById(R.id.download_document_img);
        progressFileSize = (TextView) findViewById(R.id.chat_file_progress_size_tv);
        retryBtn = (ImageView) findViewById(R.id.download_retry_img);
        translucentBgView = (RelativeLayout) findViewById(R.id.translucent_bg_view);
    }

    public int getWidgetViewId() {
        return R.layout.yk_chat_receive_file;
    }

    private View findViewById(int resId) {
        return mActivity.findViewById(resId);
    }

    private Resources getResources() {
        return mActivity.getResources();
    }

    /**
     * This helper handles the clicks itself. The caller's listener is only stored, and onClick
     * forwards to it.
     */
    private void initListener(final View.OnClickListener clickListener) {
        downloadProgressBtn.setOnClickListener(this);
        retryBtn.setOnClickListener(this);
        this.mClickListener = clickListener;
    }

    private void initData() {
        fileSizeTV.setText(fileSizeDesc);
        enableForwardFunction();
    }

    private void enableForwardFunction() {
    }

    /**
     * Restores the progress layout and posts 0 through the handler, so the reset value is drawn
     * after this click returns. isIndeterminate is left unchanged.
     */
    private void onRetryClick() {
        exceptionArea.setVisibility(View.GONE);
        retryBtn.setVisibility(View.GONE);
        ftStateTV.setText("");
        fileSizeArea.setVisibility(View.VISIBLE);
        circleBg.setVisibility(View.VISIBLE);
        circleView.setVisibility(View.VISIBLE);
        updateProgressCrossThread(0);
    }

    /**
     * Hides the progress circle and size, then shows the error area with the message and the retry
     * button.
     */
    public void onDownloadError(String errorMsg) {
        fileSizeArea.setVisibility(View.GONE);
        circleBg.setVisibility(View.GONE);
        circleView.setVisibility(View.GONE);
        exceptionArea.setVisibility(View.VISIBLE);
        retryBtn.setVisibility(View.VISIBLE);
        ftStateTV.setText(errorMsg);
    }

    public void setIndeterminate(boolean indeterminate) {
        // Does nothing unless the requested state differs from the one stored in isIndeterminate.
        if (isIndeterminate != indeterminate) {
            // 当非确定则显示进度条状态信息和样式
            if (indeterminate) {
                exceptionArea.setVisibility(View.VISIBLE);
                retryBtn.setVisibility(View.GONE);
                fileSizeArea.setVisibility(View.GONE);

                //显示进度条样式
                circleBg.setVisibility(View.VISIBLE);
                circleView.setVisibility(View.VISIBLE);
                ftStateTV.setText(loadingString);
            } else {
                exceptionArea.setVisibility(View.GONE);
                retryBtn.setVisibility(View.GONE);
                ftStateTV.setText("");
                fileSizeArea.setVisibility(View.VISIBLE);
                circleBg.setVisibility(View.VISIBLE);
                circleView.setVisibility(View.VISIBLE);
            }

            isIndeterminate = indeterminate;
        }
    }

    /**
     * Made with the no-argument constructor during field initialization, so it runs on the Looper
     * of the thread that builds this helper. That thread must have a Looper.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_WHAT_SUCCESS:
                    // msg.what is passed as the result code and arg1 as the percentage.
                    onProgressUpdate(msg.what, msg.arg1);
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * Safe to call from a worker thread. The value goes in arg1 and arg2 is 0.
     */
    public void updateProgressCrossThread(int values) {
        handler.obtainMessage(MESSAGE_WHAT_SUCCESS,
                values, 0).sendToTarget();
    }

    /**
     * Any popup already showing is dismissed, then a fresh view and window are built on each call.
     */
    private void showMorePopupWindow(View v) {
        if (morePopWindow != null && morePopWindow.isShowing()) {
            morePopWindow.dismiss();
        }

        mPopview = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.file_preview_more_dialog, null);
        otherOpenLayout = (LinearLayout) mPopview.findViewById(R.id.pop_doc_open_other_ly);
        popDocNameTV = (TextView) mPopview.findViewById(R.id.pop_doc_name_tv);
        popDocUpdateTimeTV = (TextView) mPopview.findViewById(R.id.pop_doc_update_time_tv);
        popDocSizeTV = (TextView) mPopview.findViewById(R.id.pop_doc_size_tv);
        popDocFromTV = (TextView) mPopview.findViewById(R.id.pop_doc_from_tv);
        morePopWindow = new PopupWindow(mPopview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The dimmed background is hidden again by the dismiss listener or by the "open with"
        // click.
        translucentBgView.setVisibility(View.VISIBLE);
        // 需要设置一下此参数，点击外边可消失
        morePopWindow.setBackgroundDrawable(new BitmapDrawable());
        // 设置点击窗口外边窗口消失
        morePopWindow.setTouchable(true);
        morePopWindow.setOutsideTouchable(true);
        // This ColorDrawable replaces the BitmapDrawable set a few lines above.
        morePopWindow.setBackgroundDrawable(new ColorDrawable());

        otherOpenLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                morePopWindow.dismiss();
                translucentBgView.setVisibility(View.GONE);
                showFileViewIntent(mActivity, "xx.jpg", "image/jpg");
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        morePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                translucentBgView.setVisibility(View.GONE);
            }
        });

        popDocNameTV.setText(fileName);
        popDocUpdateTimeTV.setText(fileDatelineDesc);
        popDocSizeTV.setText(fileSizeDesc);
        popDocFromTV.setText("张三");
        // Placed at the top-left of the view with id file_receive, shifted 20 pixels down.
        morePopWindow.showAtLocation(findViewById(R.id.file_receive), Gravity.TOP | Gravity.LEFT, 0, 20);

    }

    /**
     * For example, with fileSize 2,000,000 and values 25, the counter shows the formatted 500,000
     * bytes followed by "/". The multiplication happens in long before dividing by 100. Any value
     * of 100 or more goes to showFile.
     */
    public void onProgressUpdate(int result, int values) {
        switch (result) {
            case MESSAGE_WHAT_SUCCESS:
                if (values >= 100) {
                    showFile();
                } else {
                    circleView.setProgress(values);
                    String curProgressSize = getFormatFileSize(mActivity, fileSize * values / 100) + "/";
                    progressFileSize.setText(curProgressSize);
                }
                break;

            default:
                Toast.makeText(mActivity, "文件下载失败，请确认网络连接是否正常", Toast.LENGTH_SHORT).show();
                break;
        }

    }

    /**
     * At completion the circle is pinned to 100, and the descriptive size from the JSON is shown
     * instead of a computed byte count.
     */
    private void showFile() {
        circleView.setProgress(100);
        String curProgressSize = fileSizeDesc + "/";
        progressFileSize.setText(curProgressSize);
    }

    private void startForwardDocument() {
        Toast.makeText(mActivity, "转发文档选择联系人", Toast.LENGTH_SHORT).show();

    }

    /**
     * Wraps the intent in a chooser. If no activity can handle it, the ActivityNotFoundException
     * is swallowed and nothing happens.
     */
    public static void showFileViewIntent(Context context, String localPath, String mimeType)
    {
        Intent intent = getFileViewIntent(localPath, mimeType);
        intent = Intent.createChooser(intent, "请选择打开方式");
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
        }
    }

    public static Intent getFileViewIntent(String path, String mimeType)
    {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(268435456);
        Uri uri = Uri.fromFile(new File(path));
        if (TextUtils.isEmpty(mimeType))
        {
            intent.setData(uri);
        }
        else
        {
            intent.setDataAndType(uri, mimeType);
        }
        return intent;
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // Library R ids are not constants, so they are compared with if/else
        int id = v.getId();
        if (id == R.id.common_share_btn) {
            startForwardDocument();
        } else if (id == R.id.common_more_btn) {
            showMorePopupWindow(v);
        } else if (id == R.id.download_retry_img) {
            // The view is reset before the caller's listener runs. With a null listener, only the
            // reset happens.
            onRetryClick();
            if(mClickListener != null){
                mClickListener.onClick(v);
            }
        } else if (id == R.id.download_progress_bar_ly) {
            // A tap on the progress block is only forwarded. This helper changes no views for it.
            if(mClickListener != null){
                mClickListener.onClick(v);
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Any exception during the lookup leaves methodFormatterFileSize null.
     */
    private static void iniCupcakeInterface() {
        try {
            Class formatterClass = Class.forName("android.text.format.Formatter");
            methodFormatterFileSize = formatterClass.getMethod("formatFileSize",
                    new Class[] { Context.class, Long.TYPE });
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * If the lookup failed, invoking the null Method throws NullPointerException. That is caught,
     * like any invoke failure or a null result, and the code falls back to whole kilobytes by
     * integer division: 5000 bytes gives 5000/1024 = 4, so "4KB".
     */
    private static String getFormatFileSize(Context context, long fileLength) {
        if (methodFormatterFileSize == null)
            iniCupcakeInterface();
        String str = null;
        try {
            str = (String) methodFormatterFileSize.invoke(null, new Object[] {
                    context, Long.valueOf(fileLength) });
            if (str == null)
                return Long.toString(fileLength / 1024L) + "KB";
        } catch (Exception exception) {
            exception.printStackTrace();
            return Long.toString(fileLength / 1024L) + "KB";
        } finally {
            if (str == null)
                str = Long.toString(fileLength / 1024L) + "KB";
        }
        return str;
    }
}
