/*
 * Shows a full-width screen about a file that was changed outside the app and lets the user upload
 * the change or discard it. The file comes from the "filemodify_uri" intent extra. The upload
 * button first asks the server for the folder's permissions. The reply reaches onReceivedData, and
 * only a reply granting write access runs saveFileModify, which pre-uploads in the background and
 * then calls addUploadingFiles. Discard clears the outside-opened flag and closes the screen, and
 * because back is ignored, the two buttons are the only way out.
 */
package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.data.RedirectData;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.velvovik.library.util.UtilFile;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;

/**
 * 外部更改文件提醒更新页。
 *
 */
@NBSInstrumented
public class FileModifyActivity extends Activity implements View.OnClickListener, HttpEngine.DataListener {

    public NBSTraceUnit _nbs_trace;

    private ImageView mImgV_Pic;//文件类型Icon
    private TextView mFilename_tv;//文件名
    private TextView mFilesize_tv;//文件大小
    private TextView mFileModifyTime_tv;//文件修改日期
    private LinearLayout mUpload_ll;//确认提交更改
    private LinearLayout mDiscard_ll;//丢弃更改

    private long filemodifytime;//文件修改时间
    private String filepath;//文件路径
    private String filesize;//文件大小
    private String filename;//文件名字

    /**
     * Holds the permission request task returned by getPermissionOfList.
     */
    private AsyncTask mGetPermissionList;

    private Uri mUri;
    private String mFullPath;
    private int mMountId;
    public AsyncTask mZipTask;
    /**
     * Becomes true only when a permission reply grants write access; onPostExecute reads it to
     * decide whether to also open the folder listing.
     */
    private boolean isSaved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_modify);
        // initData must run before initView, because initView shows the name, size and time that
        // initData fills in.
        initData();
        initView();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    public void initData() {
        mMountId = YKConfig.getCacheMountId(this);
        mFullPath = YKConfig.getCacheFullPath(this);
        // The intent must carry this extra: without it mUri is null and the next line throws.
        mUri = getIntent().getParcelableExtra("filemodify_uri");
        filename = mUri.getLastPathSegment();
        filepath = mUri.getPath();
        // For a file that does not exist, lastModified and length both return 0, so the screen
        // shows a zero size and the zero time.
        File file = new File(filepath);
        filemodifytime = file.lastModified();
        filesize = Util.formatFileSize(this, file.length());
    }

    @SuppressWarnings("deprecation")
    public void initView() {
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        // Only the width is changed, set to the screen width; the other window attributes keep
        // their current values.
        p.width = (int) (d.getWidth());    //宽度设置为屏幕
        getWindow().setAttributes(p);     //设置生效
        mUpload_ll = findViewById(R.id.file_modify_upload_ll);
        mDiscard_ll = findViewById(R.id.file_modify_discard_ll);
        mFilename_tv = findViewById(R.id.file_moidfy_name);
        mFilesize_tv = findViewById(R.id.file_modify_size);
        mFileModifyTime_tv = findViewById(R.id.file_modify_dateline);
        mImgV_Pic = findViewById(R.id.file_modify_pic);
        mFilename_tv.setText(filename);
        // lastModified is in milliseconds and is divided to whole seconds here, e.g. 1500000000123
        // becomes 1500000000.
        mFileModifyTime_tv.setText(Util.formateTime(filemodifytime / 1000));
        mImgV_Pic.setImageResource(UtilFile.getExtensionIcon(FileModifyActivity.this, filename));
        mFilesize_tv.setText(filesize);
        mUpload_ll.setOnClickListener(this);
        mDiscard_ll.setOnClickListener(this);
    }

    public void saveFileModify(final PropertyData propertyData) {
        // AsyncTask runs preUploadFile off the main thread and delivers its result to
        // onPostExecute on the main thread.
        mZipTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... arg0) {
                return FileDataBaseManager.getInstance().preUploadFile(FileModifyActivity.this, mUri, mMountId, mFullPath, false, 0, "");
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // When this is false, the outside-opened flag stays set and the screen stays open
                // with an upload-error toast.
                if (result) {
                    YKConfig.setFileIsOutsideOpend(FileModifyActivity.this, false);
                    // When reached through onReceivedData this is always true, so the else branch
                    // only calls addUploadingFiles without any navigation.
                    if (isSaved) {
                        // 是保存，开启上传
                        FileDataBaseManager.getInstance().addUploadingFiles();
                        // The folder listing opens only with read or preview rights; otherwise a
                        // no-right toast is shown instead.
                        if (propertyData.isFileRead() || propertyData.isFilePreview()) {
                            // 跳转文件详情列表
                            Intent intent = new Intent(FileModifyActivity.this, FileListActivity.class);
                            // The path is a plain concatenation, e.g. "docs/" plus "a.txt" gives
                            // "docs/a.txt", so mFullPath must already end with its separator.
                            intent.putExtra("fullpath", mFullPath + UtilFile.getFileName(FileModifyActivity.this, mUri));
                            intent.putExtra("mount_id", mMountId);
                            intent.putExtra("is_redirect", true);
                            startActivity(intent);
                        } else {
                            YKUtilDialog.showNoRightToast(getString(R.string.view_this_folder));
                        }
                    } else {
                        FileDataBaseManager.getInstance().addUploadingFiles();
                    }
                } else {
                    UtilDialog.showTopToast(FileModifyActivity.this, R.string.tip_upload_exception);
                }

            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.file_modify_upload_ll:
                // The loading dialog is shown before the request starts and is dismissed when
                // onReceivedData gets the reply.
                UtilDialog.showDialogLoading(FileModifyActivity.this, getString(R.string.tip_is_handling), mGetPermissionList);
                // This activity is passed as the listener, so the reply arrives in onReceivedData.
                mGetPermissionList = YKHttpEngine.getInstance().getPermissionOfList(this, mMountId, mFullPath, 1, 2, null);
                break;
            case R.id.file_modify_discard_ll:
                // Discarding uploads nothing; it only clears the outside-opened flag before
                // closing.
                YKConfig.setFileIsOutsideOpend(FileModifyActivity.this, false);
                isSaved = false;
                finish();
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Ignoring back forces the user to choose upload or discard.
     */
    @Override
    public void onBackPressed() {
        // 该页面不允许点击返回按钮直接取消
        return;
    }

    @Override
    public void onReceivedData(int apiId, Object data, int errorType) {
        // The loading dialog is dismissed first, so it closes for every reply, errors included.
        UtilDialog.dismissLoadingDialog(FileModifyActivity.this);
        // A network error is handled before apiId is checked, for any request.
        if (errorType == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
        } else if (apiId == YKHttpEngine.API_ID_PERMISSION_OF_LIST) {
            UtilDialog.dismissLoadingDialog(FileModifyActivity.this);
            if (data != null) {
                RedirectData redirectData = (RedirectData) data;
                // Any code other than 200 shows the server's own error message.
                if (redirectData.getCode() == 200) {
                    // A 200 reply with any other action closes the dialog and does nothing more.
                    if (redirectData.getAction() == 2) {
                        // Without write permission, a no-right toast is shown and isSaved stays
                        // false.
                        if (!redirectData.getPropertyData().isFileWrite()) {
                            YKUtilDialog.showNoRightToast(getString(R.string.upload));
                            return;
                        } else {
                            isSaved = true;
                            saveFileModify(redirectData.getPropertyData());
                        }
                    }
                } else {
                    UtilDialog.showNormalToast(redirectData.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        }
    }

    /**
     * Overridden so that every close, from either button, uses the hold/fade-out animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.abc_fade_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * These lifecycle overrides only surround the super calls with tracing hooks and do not change
     * behaviour.
     */
    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
