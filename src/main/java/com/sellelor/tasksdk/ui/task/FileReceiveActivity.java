/*
 * Shows one attachment passed in the launching Intent and lets the user open it. initData finds
 * where the file lives: a local path is used as is; otherwise a save path is derived from the file
 * name and the download URL. A file that already exists opens at once. A missing local file ends
 * in a not-found dialog and then finish. A missing remote file is downloaded, after a confirmation
 * dialog when not on Wi-Fi, and the download callback writes progress and the result into the
 * loading views. onDestroy cancels any pending download, keyed by the attachment uid, and the
 * other lifecycle overrides only add performance-tracing hooks around the superclass calls.
 */
package com.sellelor.tasksdk.ui.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.base.data.UrlPathHelper;
import com.sellelor.base.file.DownloadCallBack;
import com.sellelor.base.file.FileTransportManager;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.local.NetworkUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.Attach;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.sellelor.tasksdk.util.MediaUtil;
import com.sellelor.uc.ykwidget.progress.CircleProgressView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class FileReceiveActivity extends BaseActivity implements View.OnClickListener {

  private static final String TAG = FileReceiveActivity.class.getSimpleName();

  public NBSTraceUnit _nbs_trace;

  /**
   * Set in onCreate and cleared in onDestroy; the file, network and dialog helpers receive it as
   * their Context.
   */
  private Context context;

  private Toolbar toolbar;
  private TextView tvTitle;
  private Button btnOpen;
  private ImageView ivDownload;
  private ImageView ivError;
  private LinearLayout llLoading;
  private CircleProgressView progressView;
  private TextView tvLoad;
  private TextView tvTotal;
  private LinearLayout llPreview;

  /**
   * Either the attachment's own local path or the derived download target; the open button reads
   * it, and the download writes to it.
   */
  private String localSavePath;
  private Attach attach;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    NBSTraceEngine.startTracing(getClass().getName());
    super.onCreate(savedInstanceState);
    // The layout must be set before initToolBar and initView look up views, and initView must run
    // before initData writes into them.
    setContentView(R.layout.ts_file_receive);
    LogUtil.i(TAG, "onCreate");
    context = this;
    initToolBar();
    initView();
    initData();
    NBSAppInstrumentation.activityCreateEndIns();
  }

  private void initToolBar() {
    toolbar = (Toolbar) findViewById(R.id.ts_common_tool_bar);
    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        finish();
        NBSActionInstrumentation.onClickEventExit();
      }
    });
  }

  private void initView() {
    tvTitle = (TextView) findViewById(R.id.ts_common_title_tv);
    // Long file names are shortened in the middle, so both the start and the end of the name stay
    // visible.
    tvTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    btnOpen = (Button) findViewById(R.id.btn_open);
    llLoading = (LinearLayout) findViewById(R.id.ll_loading);
    ivDownload = (ImageView) findViewById(R.id.iv_download);
    ivError = (ImageView) findViewById(R.id.iv_error);
    progressView = (CircleProgressView) findViewById(R.id.progress_view);
    tvLoad = (TextView) findViewById(R.id.tv_load);
    tvTotal = (TextView) findViewById(R.id.tv_total);
    llPreview = (LinearLayout) findViewById(R.id.ll_preview);

    // Starts in the loading state; the preview area appears only once the file is known to be on
    // the device.
    llLoading.setVisibility(View.VISIBLE);
    llPreview.setVisibility(View.GONE);

    btnOpen.setOnClickListener(this);
    // The error icon also serves as a retry button that restarts the download flow.
    ivError.setOnClickListener(this);
  }

  private void initData() {
    attach = getIntent().getParcelableExtra("extra_attach");
    // The return stops the later steps from reading a null attach after finish is requested.
    if (attach == null) {
      LogUtil.w(TAG, "param attach is null, activity is finished.");
      finish();
      return;
    }

    tvTitle.setText(attach.fileName);
    tvLoad.setText("");
    // Before any progress arrives, the total label shows the full size and the loaded label is
    // empty.
    tvTotal.setText(TxtUtil.getFileLength(attach.fileSize, 2));
    boolean isSDPath = false;
    String fileDownUrl = attach.getDownUrl();
    // A download URL that is already a local path means the file can only be on the device, so it
    // must never go to the downloader.
    if (FileUtil.isLocalPath(fileDownUrl)) {
      localSavePath = fileDownUrl;
      isSDPath = true;
    } else {
      localSavePath = UrlPathHelper.getUrlPath(attach.fileName, attach.getDownUrl());
    }

    boolean isExist = FileUtil.fileExists(localSavePath);
    if (isExist) {
      // Opens the file at once and shows the preview, where the open button can open it again.
      FileUtil.show(context, localSavePath);

      llLoading.setVisibility(View.GONE);
      llPreview.setVisibility(View.VISIBLE);
    } else {
      if (isSDPath) {
        // 本地文件不存在，给出提示
        MediaUtil.showFileNotExistDialog(context, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        });
        // Keeps the missing local-file case from reaching showDownloadDialog.
        return;
      }

      showDownloadDialog();
    }
  }

  @Override
  public void onClick(View v) {
    NBSActionInstrumentation.onClickEventEnter(v, this);
    int id = v.getId();
    if (id == R.id.btn_open) {
      FileUtil.show(context, localSavePath);
    } else if (id == R.id.iv_error) {
      showDownloadDialog();
    }
    NBSActionInstrumentation.onClickEventExit();
  }

  private void showDownloadDialog() {
    // Off Wi-Fi the user must confirm: continue starts the download and cancel finishes the
    // activity. On Wi-Fi the download starts directly.
    boolean isWifi = NetworkUtil.isWifi(context);
    if (!isWifi) {
      DialogUtil.showAlertMessage(getString(R.string.ts_common_tip), getString(R.string.ts_common_alert_no_wifi),
          getString(R.string.ts_common_continue), getString(R.string.ts_common_cancel),
          R.color.base_text_color_ok_blue, R.color.base_text_color_greyish, context,
          new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              downloadFile();
            }
          }, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          }, false);
    } else {
      downloadFile();
    }
  }

  private void downloadFile() {
    // The attachment uid is the key passed here, and onDestroy cancels with the same key. Inside
    // the callback, the localSavePath parameter hides the field.
    FileTransportManager.instance().fsDownload(attach.getDownUrl(), null, localSavePath, attach.uid, new DownloadCallBack() {
      @Override
      public void onResultCallBack(Object locakKey, String downURL, String localSavePath, int result) {
        LogUtil.i(TAG, "onResultCallback, locakKey = %s, downUrl = %s, localSavePath = %s, result = %d", locakKey, downURL, localSavePath, result);
        // A result of 0 counts as success: progress is set to 100, the preview is shown, and the
        // loaded label gets the full size. Any other result hides the progress, shows the error
        // icon for a retry and replaces the total with a failure message.
        if (result == 0) {
          progressView.setProgress(100);

          llLoading.setVisibility(View.GONE);
          llPreview.setVisibility(View.VISIBLE);
          tvLoad.setText(TxtUtil.getFileLength(attach.fileSize, 2));

        } else {
          progressView.setVisibility(View.INVISIBLE);
          ivDownload.setVisibility(View.INVISIBLE);
          ivError.setVisibility(View.VISIBLE);
          tvLoad.setText("");
          tvTotal.setText(R.string.ts_common_download_failed);
        }
      }

      @Override
      public void onPercentCallBack(Object locakKey, int iPercent) {
        LogUtil.d(TAG, "onResultCallback, locakKey = %s, percent = %d", locakKey, iPercent);
        // Estimates the bytes loaded from the percentage; e.g. a fileSize of 2,000,000 at 45 gives
        // 2,000,000 × 45 × 0.01 = 900,000. Each update also hides the error icon again, so a retry
        // after a failure goes back to the progress view.
        long loadedSize = (long) (attach.fileSize * iPercent * 0.01);
        progressView.setProgress(iPercent);
        progressView.setVisibility(View.VISIBLE);
        ivError.setVisibility(View.INVISIBLE);
        ivDownload.setVisibility(View.VISIBLE);
        tvLoad.setText(TxtUtil.getFileLength(loadedSize, 2));
        // The leading slash makes the two labels read as loaded/total.
        tvTotal.setText("/" + TxtUtil.getFileLength(attach.fileSize, 2));
      }
    });
  }

  @Override
  protected void onDestroy() {
    LogUtil.i(TAG, "onDestroy");
    // attach is null when the activity ended early because the extra was missing; only a real
    // attachment has a download to cancel.
    if (attach != null) {
      FileTransportManager.instance().cancelFSDownload(attach.uid);
    }
    context = null;
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onRestart() {
    NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
    super.onRestart();
    NBSAppInstrumentation.activityRestartEndIns();
  }

  @Override
  protected void onResume() {
    NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
    super.onResume();
    NBSAppInstrumentation.activityResumeEndIns();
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
