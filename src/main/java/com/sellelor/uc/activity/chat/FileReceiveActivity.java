/*
 * Shows one shared file, downloads it with visible progress and opens it when done; sources are a
 * chat or meeting Message, a DocumentInfo, or a title, size and URL passed by a JS scheme call.
 * onCreate asks for storage access, then initData and the handleMsg overloads fill the shared
 * summary and the title and size views before handing off to createFileRecv. createFileRecv
 * resolves a local path off the UI thread and then builds an FSFileRecv, while URL-type API files
 * go to the system DownloadManager with a ContentObserver instead. File-transfer invites use
 * P2PFileRecv directly and listen for state broadcasts. Every path reports through
 * onProgressUpdate, and the loading, docLoaded and isCanceled flags decide whether a tap on the
 * progress area opens, starts or cancels the file.
 */
package com.sellelor.uc.activity.chat;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.msgmgr.RequestSummaryDetailTask;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FSFileRecv;
import com.sellelor.uc.base.file.FileRecv;
import com.sellelor.uc.base.file.P2PFileRecv;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.APIMessageSender;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UCPermission;
import com.sellelor.uc.biz.conf.ConfSummary;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.biz.msgmgr.FileLocalPathHelper;
import com.sellelor.uc.biz.msgmgr.ForwardMsgHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.yunku.CloudFileUtil;
import com.sellelor.uc.sdk.UCSDK;
import com.sellelor.uc.thrift.APIFileContent;
import com.sellelor.uc.thrift.APIFileDetailType;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.ConfUploadContent;
import com.sellelor.uc.thrift.DocumentContent;
import com.sellelor.uc.thrift.FileTransmissionInviteContent;
import com.sellelor.uc.thrift.FileTransmissionMessageId;
import com.sellelor.uc.thrift.FileTransmissionReceiveContent;
import com.sellelor.uc.thrift.FileTransmissionRejectContent;
import com.sellelor.uc.thrift.FileTransmissionStopContent;
import com.sellelor.uc.thrift.SummaryCreateContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.Serializable;

/**
 * FileReceiveActivity provide view to receive file
 */
@NBSInstrumented
public class FileReceiveActivity extends BaseActivity implements View.OnClickListener,
    FileRecv.OnProgressUpdateListener {

  private static final String TAG = "FileReceiveActivity";
  public NBSTraceUnit _nbs_trace;
  /**
   * The activity itself, used as Context for dialogs, strings and helpers; onDestroy sets it to
   * null, and updateFileSizeArea checks for that.
   */
  private Context instance;

  private ImageView backBtn;
  private TextView titleTV;
  private ImageView forwardBtn;
  private ImageView moreBtn;
  private TextView ftStateTV;

  private TextView fileSizeTV;
  private ImageView fileIcon;
  private TextView fileNameTV;
  private CircleProgressView circleView;
  private FrameLayout downloadProgressBtn;
  private TextView progressFileSize;

  /**
   * Observer for URL-type downloads on the DownloadManager content URI; at most one is kept, and
   * it is unregistered at 100 percent, on cancel and in onDestroy.
   */
  private ContentObserver ob;
  /**
   * Fetched lazily by downloadByManager and reused for later queries and removal.
   */
  private DownloadManager manager;

  private Message msg;
  /**
   * Metadata of the file on screen, shared by progress text, the more popup, cloud save and
   * forwarding; taken from a DocumentInfo or built by copyToSummary from other content types.
   */
  private DocumentInfo summary;

  /**
   * Built in initListener but registered only by registerReceiver, and only for file-transfer
   * messages.
   */
  private BroadcastReceiver receiver;

  private Serializable data;
  private UserInfo info; // 登录用户信息

  private boolean loading;// 记录当前是否正在加载文档内容
  private boolean docLoaded; // 记录当前是否完恢复加载文档内容
  private boolean isUrlFile; // 是否为url型附件
  private boolean isCanceled; // 当前是否已取消文档加载
  /**
   * Id returned by DownloadManager.enqueue; the observer filters its query on it and a cancel
   * removes that entry.
   */
  private long downLoadId;
  /**
   * Last whole percent seen by the download observer, so repeated change events with the same
   * value are not passed on; starts at 0.
   */
  private int percent;
  /**
   * Set once registerReceiver really registers, so onDestroy unregisters only what was registered.
   */
  private boolean isReceiverRegisted;
  /**
   * URL, name and full local path of a URL-type file, kept by createFileRecv so a later tap can
   * re-enqueue the download and show can open the result.
   */
  private String downLoadUrl;
  private String fileName;
  private String urlLocalSavePath;

  /**
   * FSFileRecv for URL-addressed documents or P2PFileRecv for file-transfer invites; stays null
   * for URL-type API files, which go through DownloadManager instead.
   */
  private FileRecv fileRecv;

  /**
   * Popup views are re-inflated on each showMorePopupWindow call, so these point at the latest
   * popup only.
   */
  private LinearLayout otherOpenLayout;
  private LinearLayout popSaveYunKuLayout;
  private TextView popDocSizeTV;
  private TextView popDocUpdateTimeTV;
  private TextView popDocNameTV;
  private TextView popDocFromTV;

  private RelativeLayout commonTopBarLayout;
  private PopupWindow morePopWindow;
  /**
   * Dim layer made visible while the more popup is open; every dismiss path hides it again.
   */
  private RelativeLayout translucentBgView;

  private LinearLayout mPopview;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Views and listeners are set up before the permission request, so the screen renders even if
    // access is refused; initData runs only when both storage permissions are granted, otherwise a
    // denial toast appears and no file data is loaded.
    NBSTraceEngine.startTracing(getClass().getName());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.chat_receive_file);
    this.instance = this;
    initView();
    initListener();
    RxPermissions rxPermissions = new RxPermissions(this);
    rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe(new Consumer<Boolean>() {
              @Override
              public void accept(Boolean aBoolean) throws Exception {
                if (aBoolean) {
                  initData();
                } else {
                  UCPermission.showDeniedToast(7);
                }
              }
            });
    NBSAppInstrumentation.activityCreateEndIns();
  }

  private void initView() {
    // Looks up the top bar and progress views and reads the logged-in user, whose config later
    // decides whether forward and cloud save are offered.
    backBtn = (ImageView) findViewById(R.id.common_back_btn);
    backBtn.setImageDrawable(getResources().getDrawable(R.drawable.head_cancel_black_btn));
    titleTV = (TextView) findViewById(R.id.common_title_tv);
    // Middle ellipsis keeps both the start of a long file name and its ending visible in the
    // title.
    titleTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    forwardBtn = (ImageView) findViewById(R.id.common_share_btn);
    moreBtn = (ImageView) findViewById(R.id.common_more_btn);
    this.fileSizeTV = (TextView) findViewById(R.id.chat_file_size_tv);
    downloadProgressBtn = (FrameLayout) findViewById(R.id.download_progress_bar_ly);
    ftStateTV = (TextView) findViewById(R.id.file_state_tv);

    backBtn.setVisibility(View.VISIBLE);
    circleView = (CircleProgressView) findViewById(R.id.download_progress_bar);
    progressFileSize = (TextView) findViewById(R.id.chat_file_progress_size_tv);

    commonTopBarLayout = (RelativeLayout) findViewById(R.id.common_action_bar_ly);
    translucentBgView = (RelativeLayout) findViewById(R.id.translucent_bg_view);
    info = MyApplication.getInstance().getUserInfo();
  }

  /**
   * Empty override, so BaseActivity's status bar handling is not applied on this screen.
   */
  @Override
  protected void setStatusBarBg(Activity activity) {

  }

  private void initListener() {
    // Only back and the progress area get listeners here; forward and more are wired by
    // enableForwardFunction, which some sources never call.
    backBtn.setOnClickListener(this);
    downloadProgressBtn.setOnClickListener(this);

    createBroadcastReceiver();
  }

  private void enableForwardFunction() {
    // Forward is hidden only when user info exists and its config disallows chat; with no user
    // info it stays visible, and more is always shown.
    if ((info != null) && (!info.config.canChat())) {
      forwardBtn.setVisibility(View.GONE);
    } else {
      forwardBtn.setVisibility(View.VISIBLE);
    }
    moreBtn.setVisibility(View.VISIBLE);
    forwardBtn.setOnClickListener(this);
    moreBtn.setOnClickListener(this);
  }

  /**
   * 在有存储卡读写权限的前提下，初始化文档信息
   */
  private void initData() {
    // Two intent shapes: a JS scheme call passes title, size and URL as separate extras,
    // everything else passes a Message or DocumentInfo as extra_data.
    data = getIntent().getSerializableExtra("extra_data");
    boolean bFromJs = getIntent().getBooleanExtra("extra_from_js", false); // 判断是否为js通过scheme形式调用
    // 如果是js调用
    if (bFromJs) {
      String title = getIntent().getStringExtra("extra_title");
      int size = getIntent().getIntExtra("extra_file_size", 0);
      String url = getIntent().getStringExtra("extra_doc_download_url");
      // Example: size 0 with a non-empty URL proceeds, while a null or empty URL leaves the screen
      // with no file loaded.
      if (size >= 0 && url != null && !url.isEmpty()) {
        handleJSDoc(title, size, url);
      }
    } else {
      if (data == null) {
        LogUtil.w(TAG, "initData->invalid param of msg and summary is null");
        finish();
      }
      handleExtraData();
    }
  }

  /**
   * 处理由intent携带的数据
   */
  private void handleExtraData() {
    // Branch order matters: API app messages are matched by appid first and always read as
    // APIFileContent; summary and document contents come next, then file-transfer invites by
    // appid, then meeting uploads.
    if (data instanceof Message) {
      msg = (Message) data;
      if (msg.appid == AppId.AppAPI.getValue()) {
        APIFileContent content = (APIFileContent) msg.content;
        handleMsg(content);
      } else if (msg.getChatContent() instanceof SummaryCreateContent) {
        SummaryCreateContent content = (SummaryCreateContent) msg.content;
        handleMsg(content);
      } else if (msg.getChatContent() instanceof DocumentContent) {
        DocumentContent content = (DocumentContent) msg.content;
        handleMsg(content);
      } else if (msg.appid == AppId.AppFiletransfer.getValue()) {
        FileTransmissionInviteContent content = (FileTransmissionInviteContent) msg.content;
        handleMsg(content);
      } else if (msg.appid == AppId.AppMeeting.getValue() && msg.content instanceof ConfUploadContent) {
        // Meeting upload messages carry only a summary id, so the detail is requested on the
        // common pool and the file is handled only after a successful reply, using
        // confSummary.documentInfo.
        final ConfSummary confSummary = ConfSummary.fromMsg((ConfUploadContent) msg.content);
        RequestSummaryDetailTask task = null;
        task = new RequestSummaryDetailTask(confSummary.summaryId,
            new OnTaskFinishListener<ReturnMessage>() {

              @Override
              public void onFinish(ReturnMessage result) {
                if (result != null && result.isSuccessFul()) {
                  summary = confSummary.documentInfo;
                  if (summary != null) {
                    handleMsg(summary);
                  }
                } else if (result != null) {
                  // 文档已被删除
                  if (result.errorCode == 4002) {
                    PromptUtil.showAlertMessage(instance.getString(R.string.common_prompt_dialog_title),
                        instance.getString(R.string.document_deleted_msg), instance,
                        new DialogInterface.OnClickListener() {

                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            finish();
                          }
                        }, null, false);
                  } else {
                    // Other error codes go to the shared error handler; a null result is ignored.
                    ErrorHandler.handleErrorCode(instance, result.errorCode, null);
                  }
                }
              }
            });
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
      }
    } else if (data instanceof DocumentInfo) {
      summary = (DocumentInfo) data;
      if (summary != null) {
        handleMsg(summary);
      }
    }

  }

  private void startRecvTask() {
    // A file already received is shown at once; otherwise receiving starts directly on Wi-Fi, or
    // only after the user confirms a prompt on other networks.
    if (fileRecv == null) {
      Log.w(TAG, "fileRecv is null");
      return;
    }
    if (fileRecv.isAlreadyReceived()) {
      showFile();
      docLoaded = true;
    } else {
      if (!NetworkUtil.isWifi(this)) {
        PromptUtil.showCustomAlertMessage(getString(R.string.common_prompt_dialog_title),
            getString(R.string.uc_chat_receive_file_net_msg),
            getString(R.string.common_confirm_btn_title),
            getString(R.string.common_cancel_btn_title), instance, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                loading = true;
                docLoaded = false;
                // registerReceiver does nothing unless the message is a file transfer, so this is
                // harmless for document downloads.
                registerReceiver();
                fileRecv.startRecv();
              }
            }, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Cancelling the prompt leaves loading false, so a later tap on the progress area
                // offers the start again.
                dialog.dismiss();
              }
            }, true);
      } else {
        loading = true;
        docLoaded = false;
        registerReceiver();
        fileRecv.startRecv();
      }
    }
  }

  private void copyToSummary(long docSize, String title, String downUrl, String uploadUserName,
                             long createTime) {
    // Reuses an existing summary or creates one, overwriting size, URL, title, uploader and time;
    // callers without that data pass an empty uploader and time 0, which keeps the update time out
    // of the more popup.
    if (summary == null) {
      summary = new DocumentInfo();
    }
    summary.size = docSize;
    summary.url = downUrl;
    summary.title = title;
    summary.uploadUserName = uploadUserName;
    summary.createTime = createTime;
  }

  /**
   * 处理通过js scheme传递来的文件信息
   *
   * @param title
   * @param size
   * @param fileUrl
   */
  private void handleJSDoc(String title, int size, String fileUrl) {
    // JS calls never call enableForwardFunction, so forward and more stay hidden, while the
    // download follows the same path as other documents.
    titleTV.setText(title);
    copyToSummary(size, title, fileUrl, "", 0);
    this.fileSizeTV
        .setText(StringUtil.getFileLength(size, 2));
    createFileRecv(title, fileUrl);
  }

  private void handleMsg(DocumentInfo content) {
    // Used for a DocumentInfo extra and for meeting summaries, where the caller already set
    // summary, so copyToSummary is not needed; forwarding is offered unless extra_from_bbs is
    // true.
    titleTV.setText(content.title);
    this.fileSizeTV.setText(StringUtil.getFileLength(content.size, 2));
    boolean isFromBBS = getIntent().getBooleanExtra("extra_from_bbs", false);
    if (!isFromBBS) {
      enableForwardFunction();
    }
    createFileRecv(content.title, content.url);
  }

  private void handleMsg(SummaryCreateContent content) {
    if (content != null) {
      titleTV.setText(content.summary_name);
      copyToSummary(content.size, content.summary_name, content.down_url, "", 0);
      // Progress size 0 clears the received-size text and writes the full size as the total.
      updateFileSizeArea(0L, content.size);
      enableForwardFunction();
      createFileRecv(content.summary_name, content.down_url);
    }
  }

  private void handleMsg(DocumentContent content) {
    if (content != null) {
      copyToSummary(content.size, content.doc_name, content.down_url, "", 0);
      titleTV.setText(content.doc_name);
      updateFileSizeArea(0L, content.size);
      enableForwardFunction();
      createFileRecv(content.doc_name, content.down_url);
    }
  }

  private void handleMsg(FileTransmissionInviteContent content) {
    if (content != null) {
      // Invites have no download URL, so summary gets a null URL and the P2P receiver works from
      // the original message instead.
      copyToSummary(content.fileSize, content.fileName, null, "", 0);
      titleTV.setText(content.fileName);
      updateFileSizeArea(0L, content.fileSize);
      fileRecv = new P2PFileRecv(msg);
      fileRecv.setListener(this);
      // Stored state for this task and sender decides the path: states 0, 1 and 2 start receiving,
      // any other value is only shown as text by setFTState.
      int ftState = (int) AppFactory.getFTDAO().queryFTState(content.taskId,
          msg.from.userID);// 查询该文件传输状态
      // 如果文件传输状态不正常的话就不去启动接收了
      if ((ftState != 0) && (ftState != 2)
          && (ftState != 1)) {
        setFTState(instance, ftStateTV, ftState);
        LogUtil.i(TAG, "initData->invalid ftState = %d", ftState);
      } else {
        startRecvTask();
      }
    }
  }

  private void handleMsg(APIFileContent content) {
    if (content != null) {
      copyToSummary(content.fileSize, content.fileName, null, "", 0);
      titleTV.setText(content.fileName);
      // isUrlFile must be set before createFileRecv, because its background step and onPostExecute
      // both read it to choose the download path.
      isUrlFile = (content.detailType == APIFileDetailType.URLType.getValue());
      if (!isUrlFile) {
        this.fileSizeTV
            .setText(StringUtil.getFileLength(content.fileSize, 2));
      } else {
        // URL-type files show no size, and updateFileSizeArea keeps it that way.
        this.fileSizeTV.setText("");
      }
      // The download URL is built from the media id and detail type rather than taken from the
      // message.
      createFileRecv(content.fileName, APIMessageSender.getUrlByFid(content.mediaId,
          (short) content.detailType));
    }
  }

  /**
   * 创建文件接收对象
   *
   * @param summaryName
   * @param url
   */
  private void createFileRecv(final String summaryName, String url) {
    // Resolves the local save path on the common pool, then creates the receiver on the UI thread;
    // normal files get a FileLocalPathHelper path and an FSFileRecv, URL-type files use the URL's
    // last segment under the document directory.
    new AsyncTask<String, Void, ReturnMessage>() {

      // These shadow the method parameters; doInBackground fills them from params so onPostExecute
      // sees the rewritten URL.
      String url = "";
      String summaryName = "";

      @Override
      protected ReturnMessage doInBackground(String... params) {
        ReturnMessage rm = new ReturnMessage();
        if (params != null && params.length > 1) {
          summaryName = params[0];
          url = params[1];
          // The URL is rewritten once here, so the path lookup and the receiver both use the same
          // address.
          url = UCSDK.replaceFsUrl(url);
          String savePath = null;
          if (!isUrlFile) {
            FileLocalPathHelper helper = new FileLocalPathHelper();
            savePath = helper.getLocalSavePath(summaryName, url);
          } else {
            if (url != null) {
              // Example: a URL ending in /files/report.pdf gives savePath report.pdf.
              String[] t = url.split("/");
              savePath = t[t.length - 1];
            }
          }
          rm.body = savePath;
          rm.errorCode = 0;
        } else {
          // Fewer than two params gives errorCode -1, and onPostExecute then does nothing.
          rm.errorCode = -1;
        }
        return rm;
      }

      @Override
      protected void onPostExecute(ReturnMessage result) {
        try {
          // A null or empty path ends here without a receiver, so the progress area stays idle.
          if (result != null && result.errorCode == 0 && result.body != null) {
            String savePath = (String) result.body;
            if (!StringUtil.isEmpty(savePath)) {
              // 非url型文件
              if (!isUrlFile) {
                fileRecv = new FSFileRecv(url, savePath);
                fileRecv.setListener(FileReceiveActivity.this);
                startRecvTask();
              } else {
                // Example: savePath report.pdf becomes the document directory path followed by
                // report.pdf; this is the file checked here and later opened by show.
                urlLocalSavePath = Configuration.getDocumentDirectoryPath() + savePath;
                if (FileUtil.fileExists(urlLocalSavePath)) {
                  docLoaded = true;
                  // An existing local file is reported as 100 percent through the shared callback,
                  // which shows the file.
                  FileReceiveActivity.this.onProgressUpdate(0, 100);
                } else {
                  docLoaded = false;
                  downLoadUrl = url;
                  fileName = savePath;
                  downloadByManager(url, savePath);
                }
              }
              super.onPostExecute(result);
            }
          }
        } catch (Exception e) {
          // Any failure while building the receiver is only logged.
          LogUtil.e(TAG, "onPostExecute-> exception: " + e);
        }
      }
    }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new String[]{summaryName, url});
  }

  /**
   * 通过系统DownloadManager下载url型文件，并监听下载进度
   */
  private void downloadByManager(String url, String fileName) {
    // Enqueues a download without a notification into the public external folder G-Net/uc/docs/,
    // then follows progress by observing the downloads content URI and querying the row for
    // downLoadId on each change.
    url = UCSDK.replaceFsUrl(url);
    if (manager == null) {
      manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
    request.setDestinationInExternalPublicDir("G-Net/uc/docs/", fileName);
    try {
      // enqueue can throw when the system download manager is unavailable; the toast then asks the
      // user to turn on download management, and loading keeps its old value.
      downLoadId = manager.enqueue(request);
    } catch (Exception e) {
      e.printStackTrace();
      PromptUtil.showToastMessage("请打开下载管理", this, false);
      return;
    }
    loading = true;

    // A previous observer is removed first, so repeated starts never stack observers.
    if (ob != null) {
      getContentResolver().unregisterContentObserver(ob);
    }
    ob = new ContentObserver(new Handler(Looper.getMainLooper())) {
      @Override
      public void onChange(boolean selfChange) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downLoadId);
        Cursor my = manager.query(query);
        if (my != null) {
          if (my.moveToFirst()) {
            int fileSize = my.getInt(my.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int bytesDL = my.getInt(my.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // Example: 250 of 1000 bytes gives 25; the float division keeps the ratio from
            // truncating to 0.
            final int p = (int) ((bytesDL / (float) fileSize * 100.0f));
            if (p != percent) {
              percent = p;

              // Values below 100 are passed on directly; at 100 the final update and unregistering
              // run together on the UI thread, so the observer stops right after the file is
              // shown.
              if (percent < 100) {
                onProgressUpdate(0, percent);
              } else {
                runOnUiThread(new Runnable() {

                  @Override
                  public void run() {
                    onProgressUpdate(0, percent);
                    FileReceiveActivity.this.getContentResolver().unregisterContentObserver(ob);
                  }
                });
              }
            }
          }
          my.close();
        } else {
          // A null cursor only shows a toast, and the observer stays registered.
          Toast.makeText(FileReceiveActivity.this, "下载异常", Toast.LENGTH_SHORT).show();
        }
      }
    };
    getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true,
        ob);
  }

  @Override
  protected void onStart() {
    // Lifecycle overrides here only add logging and instrumentation hooks around the base calls.
    NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
    LogUtil.i(TAG, "onStart");
    super.onStart();
    NBSAppInstrumentation.activityStartEndIns();
  }

  @Override
  protected void onStop() {
    NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
    LogUtil.i(TAG, "onStop");
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    LogUtil.i(TAG, "onDestroy");
    // Receiver and observer are released here so neither outlives the activity; the cleared
    // references are then checked by other methods.
    if (isReceiverRegisted) {
      BroadcastUtil.unregisterReceiver(receiver);
    }
    if (ob != null) {
      getContentResolver().unregisterContentObserver(ob);
    }
    instance = null;
    fileRecv = null;
    msg = null;
    super.onDestroy();
  }

  @SuppressWarnings("unused")
  private int getDocType(String name) {
    // Maps a name to a doc type by its file format through FileUtil.
    String format = FileUtil.getFileFormat(name);
    return FileUtil.getDocType(format);
  }

  @Override
  public void onBackPressed() {
    LogUtil.d(TAG, "onBackPressed");
    // While fileRecv is receiving, back asks first: confirming stops the receive and finishes, the
    // other button only closes the dialog; URL-type downloads have no fileRecv, so back leaves at
    // once.
    if (fileRecv != null && fileRecv.isReceiving()) {
      PromptUtil.showAlertMessage(this.getString(R.string.common_prompt_dialog_title),
          this.getString(R.string.project_team_document_download_now), instance,
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              fileRecv.stopRecv();
              finish();
            }
          }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          }, false);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onClick(View v) {
    NBSActionInstrumentation.onClickEventEnter(v, this);
    // The progress area acts as a three-state button: open when loaded, start when idle, cancel
    // while loading.
    switch (v.getId()) {
      case R.id.common_back_btn:
        onBackPressed();
        break;
      case R.id.download_progress_bar_ly:
        if (docLoaded) { // 如果已下载完成，点击是显示文件
          if (!isUrlFile) {
            fileRecv.show(instance);
          } else {
            show(this, urlLocalSavePath);
          }
        } else if (!loading) { // 当前不是正在加载
          if (!isUrlFile) {
            if (fileRecv != null) {
              if (!NetworkUtil.isWifi(this)) {
                PromptUtil.showCustomAlertMessage(getString(R.string.common_prompt_dialog_title),
                    getString(R.string.uc_chat_receive_file_net_msg),
                    getString(R.string.common_confirm_btn_title),
                    getString(R.string.common_cancel_btn_title), instance, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        loading = true;
                        // isCanceled is cleared on each start so a later failure is reported
                        // again.
                        isCanceled = false;
                        fileRecv.startRecv();
                      }
                    }, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                      }
                    }, true);
              } else {
                loading = true;
                isCanceled = false;
                fileRecv.startRecv();
              }
            } else {
              LogUtil.w(TAG, "fileRecv is null");
            }
          } else { // url型文件使用DownloadManager下载
            // Re-enqueues with the URL and name saved by createFileRecv, replacing any earlier
            // observer.
            downloadByManager(downLoadUrl, fileName);
          }
        } else { // 当前正在加载
          // isCanceled is set before stopping, so a failure result that follows the stop does not
          // show a failure toast.
          isCanceled = true;
          loading = false;
          if (!isUrlFile) {
            fileRecv.stopRecv();
          } else {
            if (manager != null) {
              // URL downloads are cancelled by removing the DownloadManager entry and dropping the
              // observer.
              manager.remove(downLoadId);
            }
            if (ob != null) {
              getContentResolver().unregisterContentObserver(ob);
            }
          }
        }
        break;
      case R.id.common_share_btn:
        startForwardDocument();
        break;
      case R.id.common_more_btn:
        showMorePopupWindow(v);
        break;
      default:
        break;
    }
    NBSActionInstrumentation.onClickEventExit();
  }

  /**
   * 显示文档更多操作layout
   *
   * @param v
   */
  private void showMorePopupWindow(View v) {
    // Nothing opens without summary. Each call dismisses any showing popup, re-inflates the layout
    // and fills name, time, size and uploader from summary.
    if (summary != null) {
      if (morePopWindow != null && morePopWindow.isShowing()) {
        morePopWindow.dismiss();
      }
      mPopview = (LinearLayout) this.getLayoutInflater()
          .inflate(R.layout.doc_review_more_layout, null);
      otherOpenLayout = (LinearLayout) mPopview
          .findViewById(R.id.pop_doc_open_other_ly);
      popSaveYunKuLayout = (LinearLayout) mPopview.findViewById(R.id.pop_doc_saveyunku_ly);
      popDocNameTV = (TextView) mPopview.findViewById(R.id.pop_doc_name_tv);
      popDocUpdateTimeTV = (TextView) mPopview.findViewById(R.id.pop_doc_update_time_tv);
      popDocSizeTV = (TextView) mPopview.findViewById(R.id.pop_doc_size_tv);
      popDocFromTV = (TextView) mPopview.findViewById(R.id.pop_doc_from_tv);


      morePopWindow = new PopupWindow(mPopview, ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      translucentBgView.setVisibility(View.VISIBLE);
      morePopWindow.setBackgroundDrawable(new BitmapDrawable());
      morePopWindow.setTouchable(true);
      morePopWindow.setOutsideTouchable(true);
      // The second drawable replaces the first; a background drawable is what lets outside touches
      // dismiss the popup.
      morePopWindow.setBackgroundDrawable(new ColorDrawable());
      otherOpenLayout.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          NBSActionInstrumentation.onClickEventEnter(v, this);
          morePopWindow.dismiss();
          translucentBgView.setVisibility(View.GONE);
          fileRecv.show(instance);
          NBSActionInstrumentation.onClickEventExit();
        }
      });
      // Cloud save is offered only for files that are neither code type nor directory, and hidden
      // when the user's config disallows cloud use; without user info it is shown.
      if (!summary.isCodeType() && !summary.isDir()) {
        if ((info != null) && !info.config.canUseCloud()) {
          popSaveYunKuLayout.setVisibility(View.GONE);
        } else {
          popSaveYunKuLayout.setVisibility(View.VISIBLE);
        }
      } else {
        popSaveYunKuLayout.setVisibility(View.GONE);
      }

      popSaveYunKuLayout.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          NBSActionInstrumentation.onClickEventEnter(v, this);
          translucentBgView.setVisibility(View.GONE);
          morePopWindow.dismiss();
          CloudFileUtil.saveToCloud(instance, summary);
          NBSActionInstrumentation.onClickEventExit();
        }
      });
      morePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
          translucentBgView.setVisibility(View.GONE);
        }
      });

      popDocNameTV.setText(summary.title);
      // createTime is scaled by 1000 for the formatter; time 0 from copyToSummary leaves this
      // field empty.
      if (summary.createTime > 0) {
        popDocUpdateTimeTV
            .setText(
                DateUtil.formatSummaryUpdateTime(instance, summary.createTime * 1000L) + ",");
      }
      popDocSizeTV.setText(StringUtil.getFileLength(summary.size, 2) + ",");
      popDocFromTV.setText(instance.getString(R.string.doc_summary_upload_user_name, summary.uploadUserName));

      // Example: a top bar whose bottom is at 120 px places the popup at y 180.
      int y = (commonTopBarLayout.getBottom() * 3) / 2;
      morePopWindow.showAtLocation(findViewById(R.id.file_receive), Gravity.TOP | Gravity.LEFT, 0, y);
    }
  }

  @Override
  public void onProgressUpdate(int result, int percent) {
    try {
      switch (result) {
        case 0:
          if (percent >= 100) {
            showFile();
            docLoaded = true;
          } else {
            circleView.setProgress(percent);
            // Example: percent 40 with a summary size of 5000000 bytes shows about 2000000 bytes
            // received; percent 0 leaves the text as it was.
            double percentF = percent * 0.01;
            if (percentF > 0) {
              String progressStr = instance.getResources()
                  .getString(R.string.doc_progress_file_size,
                      StringUtil.getFileLength((long) (summary.size * percentF),
                          2));
              progressFileSize.setText(progressStr);
            }
          }
          break;
        case 22: // 文件已被删除
          setFailResult();
          PromptUtil.showToastMessage(getString(R.string.uc_download_file_is_delete), instance, false);
          break;
        // Any result other than 0 and 22 shows the failure toast unless the user cancelled.
        default:
          if (!isCanceled) {
            setFailResult();
            LogUtil.w(TAG, "onProgressUpdate -> download file failed!");
            PromptUtil
                .showToastMessage(getString(R.string.project_team_document_download_failed),
                    instance, false);
          }
          break;
      }
    } catch (Exception e) {
      // Any exception during an update is only logged, so a late callback cannot crash the screen.
      LogUtil.e(TAG, " onProgressUpdate-> exception!%s", e.toString());
    }
  }

  private void registerReceiver() {
    // Only file-transfer messages register, passing the state action and a message URI built from
    // conversation type and message identity.
    if (msg != null && msg.appid == AppId.AppFiletransfer.getValue()) {
      String msgUri = "gnet://com.sellelor.uc/message/" + msg.getConversationType() + "/" + msg.getIdentify();
      BroadcastUtil.registerNewMsgReceiver(instance, receiver, "com.sellelor.uc.action.fileStateMsg", msgUri);
      isReceiverRegisted = true;
    }
  }

  public void onFTStateMsgReceive(Message msg) {
    // Takes the task id and user id from receive, reject or stop messages; for stop, flag 1 picks
    // the recipient, otherwise the sender. Other protocol ids leave the task id 0.
    LogUtil.d(TAG, "onFTStateMsgReceive->ft:%s", msg);
    long sendTaskId = 0;
    int sendUserId = 0;
    if (msg.protocolid == FileTransmissionMessageId.TransReceive.getValue()) {
      FileTransmissionReceiveContent content = (FileTransmissionReceiveContent) msg.content;
      sendUserId = msg.to.userID;
      sendTaskId = content.sendTaskId;
    } else if (msg.protocolid == FileTransmissionMessageId.TransReject.getValue()) {
      FileTransmissionRejectContent content = (FileTransmissionRejectContent) msg.content;
      sendUserId = msg.to.userID;
      sendTaskId = content.taskId;
    } else if (msg.protocolid == FileTransmissionMessageId.TransStop.getValue()) {
      FileTransmissionStopContent content = (FileTransmissionStopContent) msg.content;
      if (content.flag == 1) {
        sendUserId = msg.to.userID;
      } else {
        sendUserId = msg.from.userID;
      }
      sendTaskId = content.sendTaskId;
    }
    // this.msg is the invite shown here and the parameter is the incoming state message; the
    // stored state is re-read and shown only when the task ids match.
    if (this.msg.content instanceof FileTransmissionInviteContent) {
      if (sendTaskId == ((FileTransmissionInviteContent) this.msg.content).taskId) {
        int ftState = (int) AppFactory.getFTDAO().queryFTState(sendTaskId, sendUserId);
        setFTState(instance, ftStateTV, ftState);
      }
    }
  }

  private void setFailResult() {
    // Only file-transfer messages have a stored state, so other sources leave the state text
    // hidden.
    if (msg != null && msg.appid == AppId.AppFiletransfer.getValue()) {
      FileTransmissionInviteContent content = (FileTransmissionInviteContent) msg.content;
      int ftState = (int) AppFactory.getFTDAO().queryFTState(content.taskId, msg.from.userID);
      setFTState(instance, ftStateTV, ftState);
    }
  }

  /**
   * set result string of file transmission
   */
  private void setFTState(Context context, TextView stateTV, int ftState) {
    // States 3 to 6 each set a message and make the text visible; any other value is logged and
    // leaves visibility unchanged.
    switch (ftState) {
      case 3:
        stateTV.setText(context.getString(R.string.chat_file_already_cancel_msg));
        break;
      case 4:
        stateTV.setText(context.getString(R.string.chat_file_other_cancel_msg));
        break;
      case 5:
        stateTV.setText(context.getString(R.string.chat_file_download_fail_msg));
        break;
      case 6:
        stateTV.setText(context.getString(R.string.chat_file_receiveby_other_msg));
        break;
      default:
        LogUtil.w(TAG, "onFTStateMsgReceive->invalid ftState： %d", ftState);
        return;
    }
    stateTV.setVisibility(View.VISIBLE);
  }

  private void createBroadcastReceiver() {
    // Actions other than the file-state one are ignored; the carried Message is handed to
    // onFTStateMsgReceive.
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "onReceive, action = %s", intent.getAction());
        if ("com.sellelor.uc.action.fileStateMsg".equals(intent.getAction())) {
          Message msg = (Message) intent.getSerializableExtra("extra_message");
          onFTStateMsgReceive(msg);
        }
      }
    };
  }

  private void showFile() {
    // Fills the ring, writes the full size as both progress and total, then opens the file through
    // fileRecv or, for URL-type files, the saved local path.
    circleView.setProgress(100);
    if (summary != null) {
      updateFileSizeArea(summary.size, summary.size);
    }
    if (!isUrlFile) {
      fileRecv.show(instance);
    } else {
      show(this, urlLocalSavePath);
    }
  }

  /**
   * @param progressSize 当前进度
   * @param fileSize     当前具体文件大小
   */
  private void updateFileSizeArea(long progressSize, long fileSize) {
    // Positive progress shows a received-size text, zero clears it; the total is written only for
    // non-URL files, so URL-type sizes stay hidden.
    if (progressSize > 0) {
      // instance is null after onDestroy, so a late update stops here.
      if (instance == null) {
        return;
      }
      String str = instance.getResources().getString(R.string.doc_progress_file_size,
          StringUtil.getFileLength(progressSize, 2));
      progressFileSize.setText(str);
    } else {
      progressFileSize.setText("");
    }
    if (!isUrlFile) {
      fileSizeTV.setText(StringUtil.getFileLength(fileSize, 2));
    }
  }

  /**
   * 展示本地已下载的url型文件
   *
   * @param context
   * @param localSavePath
   */
  public void show(Context context, String localSavePath) {
    // APK files go to the device upgrade installer; other files open with a viewer intent for the
    // MIME type derived from their format, and a missing file only shows a toast.
    if (FileUtil.fileExists(localSavePath)) {
      String format = FileUtil.getFileFormat(localSavePath);
      if ("apk".equalsIgnoreCase(format)) {
        DeviceUtil.installUpgrade(localSavePath);
      } else {
        String mimeType = FileUtil.getMimeType(format);
        FileUtil.showFileViewIntent(context, localSavePath, mimeType);
      }
    } else {
      PromptUtil.showToastMessage(context.getString(R.string.chat_file_notexist_msg), context, true);
    }
  }

  private void startForwardDocument() {
    // A message takes priority and is forwarded as is; otherwise the summary is forwarded as a
    // document, which covers DocumentInfo and JS sources.
    if (msg != null) {
      ForwardMsgHelper.sendForwardMsg(instance, msg);
    } else if (summary != null) {
      ForwardMsgHelper.sendForwardDocument(instance, summary);
    } else {
      LogUtil.w(TAG, "startForwardDocument->Unknown document type");
    }
  }

  @Override
  public boolean isEnableSildingFinishLayout() {
    // Returning false turns off the base class's sliding-finish layout here.
    return false;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Key and resume or restart overrides only wrap the base calls with instrumentation hooks.
    NBSActionInstrumentation.onKeyDownAction(keyCode,getClass().getName());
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

}
