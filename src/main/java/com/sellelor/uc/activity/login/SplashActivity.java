/*
 * Runs the launch screen: it asks for storage permission, then sends the user on by login state
 * and by how the app was started. There are three branches. A logged-in user gets the scheme or
 * system-share handling, or else a skin load whose result comes back through onFinish. Saved
 * credentials cause an auto-login off the main thread, which posts message 201 to initHandler.
 * Otherwise only the launch data is recorded before finishing. Share and launch data are passed
 * between methods through the application's global params (a ContentValues), which the
 * isLaunchFrom* methods write and attempSystemShare reads and clears. Screen size, stored in
 * onStart, decides which welcome image onFinish picks.
 */
package com.sellelor.uc.activity.login;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.MainActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.login.task.LoadSkinAsyncTask;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromSystemLinkShare;
import com.sellelor.uc.activity.select.SelectFromSystemShare;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UCPermission;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.settings.SystemInit;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.settings.WelcomPageImage;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.thrift.LinkShareContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 启动页Activity
 */
@NBSInstrumented
public class SplashActivity extends Activity implements OnTaskFinishListener<ReturnMessage> {
    private static final String TAG = "SplashActivity";
    public NBSTraceUnit _nbs_trace;

    private ImageView appStartImg;
    /**
     * Set to this in onCreate; it stays null if onCreate returns early, and showNextActivity then
     * does nothing.
     */
    Context instance;
    /**
     * Screen pixel size from initScreenEnv; onFinish compares their product with each welcome
     * image's area.
     */
    private int width;
    private int height;
    /**
     * showNextActivity only navigates while this is true; when false it just finishes the
     * activity.
     */
    private boolean invalid = true;    //是否有效
    /**
     * Created on the main thread, so the auto-login result posted from the thread pool is handled
     * back on the UI thread.
     */
    Handler initHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 201: {
                    // Any obj that is not a Boolean counts as a failed auto-login, which leads to
                    // the login screen.
                    boolean canSkipLogin = false;
                    if (msg.obj instanceof Boolean) {
                        canSkipLogin = (Boolean) msg.obj;
                    }
                    // Loads the skin only after a successful auto-login that is not a first launch
                    // and has a current user; its result arrives in onFinish. Every other case
                    // goes straight to showNextActivity, and a false flag there means
                    // LoginActivity.
                    if (canSkipLogin && !SystemInit.isFirstLaunch() && MyApplication.getInstance().getCurLoginUser() != null) {
                        new LoadSkinAsyncTask(SplashActivity.this).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[0]);
                    } else {
                        showNextActivity(canSkipLogin);
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        LogUtil.i(TAG, "onCreate");

        // When the app already has a task and the launcher starts it again with MAIN, this copy
        // closes so the existing task shows instead. The create-end instrumentation call must
        // still run before returning.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                NBSAppInstrumentation.activityCreateEndIns();
                return;
            }
        }

        setContentView(R.layout.init_splash);

        instance = this;

        appStartImg = (ImageView) findViewById(R.id.app_start_img);

        // The callback gets true only when both storage permissions are granted; anything else
        // takes the denied branch.
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.
                request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).
                subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            boolean isAlreadyLogin = MyApplication.getInstance().isLogin();
                            if (isAlreadyLogin) {
                                // parseUri must run first: it writes the launch flags to global
                                // params that the scheme handler and main UI then read.
                                if (isLaunchFromScheme()) {
                                    parseUri();
                                    LoginActivity.handleUCmobileScheme(instance);
                                    IntentUtil.showMainUI(instance, R.id.home_message_radiobtn, false, null);
                                    finish();
                                } else if (isLaunchFromSystemShare()) {
                                    IntentUtil.showMainUI(instance, R.id.home_message_radiobtn, false, null);
                                    finish();
                                    attempSystemShare();
                                } else {
                                    new LoadSkinAsyncTask(SplashActivity.this).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[0]);
                                }
                            } else if (SystemInit.isAlreadyLogin() && !isLaunchFromScheme() && !isLaunchFromSystemShare()) {
                                // 进程重启后用保存的用户ID和凭证自动登录，结果交给initHandler
                                ThreadPool.executeAsyncTask(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs the blocking auto-login on a pool thread; only its
                                        // success flag is sent, as message 201.
                                        initHandler.obtainMessage(201, SystemInit.attemptAutoLogin(false).isSuccessFul()).sendToTarget();
                                    }
                                });
                            } else {
                                // With no logged-in user, a scheme launch only records flags (and
                                // for content or file URIs, parseUri reports the invalid user
                                // itself). Otherwise the share data is stored for later and the
                                // share listener is told the user is invalid.
                                if (isLaunchFromScheme()) {
                                    parseUri();
                                } else { //上面自定义的协议不为空的话就这两个都不执行
                                    isLaunchFromSystemShare();
                                    if (MyApplication.getInstance().getShareListener() != null) {

                                        MyApplication.getInstance().getShareListener().onUserInvalid();
                                    }
                                    LogUtil.w(TAG, "current user is not login, can't share file");
                                }
                                // In this branch the activity finishes without starting any next
                                // screen.
                                finish();
                            }
                        } else {
                            // At least one permission is denied
                            LogUtil.w(TAG,"onCreate -> showDeniedToast(UCPermission.REQ_CODE.STORAGE)");
                            // The log text names this value as the storage request code for the
                            // denied-permission toast.
                            UCPermission.showDeniedToast(7);
                            finish();
                        }
                    }
                });

        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * 尝试进行系统分享，打开选择联系人页面发送分享内容
     */
    public static void attempSystemShare() {
        // Reads the share data that processTxtShare or processDocumentShare stored. Text or image
        // shares that carry a URL become a link share. Every other case, including a null type, is
        // handed to isShareDocument.
        String type = MyApplication.getInstance().getGlobalParams().getAsString("global_system_share_type");
        Log.i(TAG, "UCSDK -> type =  " + type);
        if (type != null && (type.startsWith("text/") || type.startsWith("image/"))) {
            String url = MyApplication.getInstance().getGlobalParams().getAsString("global_system_share_url");
            Log.i(TAG, "UCSDK -> url =  " + url);
            String title = MyApplication.getInstance().getGlobalParams().getAsString("global_system_share_title");
            Log.i(TAG, "UCSDK -> title =  " + title);
            String text = MyApplication.getInstance().getGlobalParams().getAsString("global_system_share_mark");
            Log.i(TAG, "UCSDK -> text =  " + text);
            String imgPath = MyApplication.getInstance().getGlobalParams().getAsString("global_system_share_img");
            Log.i(TAG, "UCSDK -> imgPath =  " + imgPath);

            // A text or image share with no URL is still tried as a document share, using the
            // stored file-name list.
            if (url == null) {
                if (!isShareDocument()) {
                    return;
                }
            } else {
                LinkShareContent share = new LinkShareContent();
                share.setLinkTitle(title);
                share.setLinkUrl(url);
                share.setLinkDescription(text);

                if (imgPath != null) {
                    if (imgPath.startsWith("content://") || imgPath.startsWith("file://")) {
                        Uri uri = Uri.parse(imgPath);
                        InputStream in = null;
                        try {
                            if (!"file".equals(uri.getScheme()) || !isAppPrivateFile(uri.getPath())) {
                                in = MyApplication.getInstance().getContentResolver().openInputStream(uri);
                                Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeStream(in);
                                if (bitmap != null) {
                                    share.setLinkThumb(ImageUtil.convertThumbToBase64Data(bitmap));
                                }
                            }
                        } catch (Exception e) {

                        } finally {
                            // The stream is closed in finally, so it is released whether decoding
                            // succeeded or threw.
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (Exception e) {
                                }
                            }
                        }
                    } else {
                        // A plain path must exist and lie outside the data directory; this branch
                        // converts the thumbnail without the compression used in the URI branch.
                        File file = new File(imgPath);
                        if (file.exists() && !isAppPrivateFile(imgPath)) {
                            Bitmap bitmap = ImageUtil.getImgThumb(imgPath);
                            if (bitmap != null) {
                                share.setLinkThumb(ImageUtil.convertThumbToBase64DataWithNoCompress(bitmap));
                            }
                        }
                    }
                }

                Intent intent = new Intent(MyApplication.getInstance(), SelectContacterActivity.class);
                // The new-task flag is needed because the activity is started from the application
                // context, not from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("extra_select_from", new SelectFromSystemLinkShare(share));
                MyApplication.getInstance().startActivity(intent);
            }
        } else {
            if (!isShareDocument()) {
                return;
            }
        }
        // Reached only after a share activity was started. Clearing every share key stops a later
        // call from sending the same content again; the early returns above leave the keys in
        // place.
        MyApplication.getInstance().getGlobalParams().remove("global_system_share_launch");
        MyApplication.getInstance().getGlobalParams().remove("global_system_share_file_name");
        MyApplication.getInstance().getGlobalParams().remove("global_system_share_type");
        MyApplication.getInstance().getGlobalParams().remove("global_system_share_title");
        MyApplication.getInstance().getGlobalParams().remove("global_system_share_url");
        MyApplication.getInstance().getGlobalParams().remove("global_system_share_mark");
        MyApplication.getInstance().getGlobalParams().remove("global_system_share_img");
    }

    /**
     * 路径是否位于本应用的私有数据目录内
     */
    private static boolean isAppPrivateFile(String path) {
        // A null path, or one that cannot be resolved, counts as private, so callers skip it.
        if (path == null) {
            return true;
        }
        try {
            // Canonical paths resolve ".." and symbolic links before the comparison.
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(MyApplication.getInstance().getApplicationInfo().dataDir).getCanonicalPath();
            // Adding the separator stops a sibling directory whose name only starts with the data
            // dir name from matching; "/data/data/app2/x" does not count under "/data/data/app".
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * 文档分享
     * @return 成功与否
     */
    private static boolean isShareDocument() {
        // Refuses with a toast only when the user's config forbids documents; a missing user or
        // config lets the share go on.
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if (user != null && user.config != null && !user.config.canUseDocument()) {
            Toast.makeText(MyApplication.getInstance(), R.string.share_document_no_perssion, Toast.LENGTH_SHORT).show();
            Log.w(TAG, "isShareDocument -> canUseDocument permission is false");
            return false;
        } else {
            String fileName = MyApplication.getInstance().getGlobalParams().getAsString("global_system_share_file_name");
            Log.w(TAG, "UCSDK -> fileName = " + fileName);
            // file_name holds the comma-joined URI strings from processDocumentShare; if it is
            // missing there is nothing to send, and false stops attempSystemShare from clearing
            // the params.
            if(VerifyUtil.isNull(fileName)){
                return false;
            }
            List<String> fileNameList = Arrays.asList(fileName.split(","));

            Intent intent = new Intent(MyApplication.getInstance(), SelectContacterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("extra_select_from", new SelectFromSystemShare(fileNameList));
            MyApplication.getInstance().startActivity(intent);
        }
        return true;
    }

    private void parseUri() {
        // Called only after isLaunchFromScheme, so the intent is an ACTION_VIEW and its data URI
        // is expected here.
        Uri uri = getIntent().getData();
        LogUtil.i(TAG, "parseSchemeUri->" + uri.toString());

        // The URI scheme decides the handling: ucmobile and http set launch flags for later
        // screens; content and file are treated as a system share.
        if ("ucmobile".equals(uri.getScheme())) {
            setUcMobileLaunchFlag(false);
        } else if ("http".equals(uri.getScheme())) {
            setCalendarLaunchFlag();
        } else if ("content".equals(uri.getScheme()) || "file".equals(uri.getScheme())) {
            if (isLaunchFromSystemShare()) { //先执行system share
                // The login check here uses the saved SystemInit state, not the in-memory login
                // that onCreate checked.
                if (SystemInit.isAlreadyLogin()) {
                    attempSystemShare();
                } else {
                    if (MyApplication.getInstance().getShareListener() != null) {

                        MyApplication.getInstance().getShareListener().onUserInvalid();
                    }
                    LogUtil.w(TAG, "parseUri -> current user is not login, can't share file");
                }
            }
        }
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        // Runs on every start, so the stored screen size stays current before onFinish reads width
        // and height.
        initScreenEnv();
        NBSAppInstrumentation.activityStartEndIns();
    }

    /**
     * 跳转到下一页
     *
     * @param canSkipLogin 是否可以跳过登录界面
     */
    private void showNextActivity(boolean canSkipLogin) {
        // The guard covers calls that arrive after onCreate returned early and never set instance.
        if (instance == null) {
            LogUtil.w(TAG, "showNextActivity->instance is null");
            return;
        }
        if (!invalid) {
            LogUtil.w(TAG, "showNextActivity->app is not invalid");
            finish();
            return;
        }

        Intent intent = null;
        UserInfo user = MyApplication.getInstance().getCurLoginUser();
        // Without a user, or when login cannot be skipped, the login screen opens with CLEAR_TOP.
        if (user == null || !canSkipLogin) {
            intent = new Intent(instance, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            // The checks run in a fixed order: phone confirmation, then the initial-password
            // change, then completing the profile, then the main screen. Each check is reached
            // only when all earlier ones pass.
            if (SystemInit.isPhoneConfirmed(user.userAccount)) { // 手机号确认
                if (user.needModifyInitialPwd()) {// 初始密码修改页面
                    intent = new Intent(instance, InitialPwdModifyActivity.class);
                } else if (user.needCompleteInfo()) {// 完善信息页面
                    intent = new Intent(instance, CompleteUserInfoActivity.class);
                    intent.putExtra("extra_flag", true);
                } else { // 都设置了之后正常登陆就进入主页面了
                    intent = new Intent(instance, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            } else {
                intent = new Intent(instance, ConfirmPhoneNumberActivity.class);
            }
        }
        // Every path that gets here finishes the splash, so pressing back never returns to it.
        startActivity(intent);
        finish();
    }

    /**
     * 初始化屏幕参数
     */
    private void initScreenEnv() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ContentValues paramCache = MyApplication.getInstance().getGlobalParams();
        // The screen size is also stored in global params under these keys for other screens to
        // read.
        paramCache.put("global_screen_widthpx", dm.widthPixels);
        paramCache.put("global_screen_heigthpx", dm.heightPixels);

        width = dm.widthPixels;
        height = dm.heightPixels;
    }

    /**
     * 是否通过ACTION_VIEW（scheme）启动
     */
    private boolean isLaunchFromScheme() {
        // Any ACTION_VIEW counts, including content and file views, which parseUri then passes on
        // as shares.
        return Intent.ACTION_VIEW.equals(getIntent().getAction());
    }

    /**
     * 设置是否从手机自带日历app跳转过来
     */
    private void setCalendarLaunchFlag() {
        Uri uri = getIntent().getData();
        if (uri != null) {
            long id;
            try {
                // parseId reads the last path segment as a number; for example, a URI ending in
                // "/events/42" gives 42. A non-numeric segment is logged, and no flag is set.
                id = ContentUris.parseId(uri);
            } catch (NumberFormatException e) {
                LogUtil.w(TAG, "setCalendarLaunchFlag -> invalid event id: " + uri);
                return;
            }
            // Only positive ids set the calendar flag and event id.
            if (id > 0) {
                MyApplication.getInstance().getGlobalParams().put("global_calendar_launch", true);
                MyApplication.getInstance().getGlobalParams().put("global_calendar_launch_eventid", id);
            }
        }
    }

    /**
     * 设置是否从UC MOBILE应用跳转过来
     *
     * @param islogin 是否已登录
     */
    private void setUcMobileLaunchFlag(boolean islogin) {
        try {
            Uri uri = getIntent().getData();
            // For goto=conferenceInfo the conference id must be numeric before the flag is set.
            // All other goto values, including none, set the flag and store the full URI.
            String gogo = uri.getQueryParameter("goto");
            if ("conferenceInfo".equals(gogo)) {
                String conferenceId = uri.getQueryParameter("conferenceId");
                uri.getQueryParameter("pcode");
                uri.getQueryParameter("uname");
                // 会议ID不是数字时抛出异常，不设置启动标记
                Integer.valueOf(conferenceId);
                MyApplication.getInstance().getGlobalParams().put("global_ucmobile_launch", true);
                MyApplication.getInstance().getGlobalParams().put("global_ucmobile_launch_uri", uri.toString());
            } else { //默认进入uc通程序
                MyApplication.getInstance().getGlobalParams().put("global_ucmobile_launch", true);
                MyApplication.getInstance().getGlobalParams().put("global_ucmobile_launch_uri", uri.toString());
            }
        } catch (Exception e) {
            LogUtil.w(TAG, e.getMessage());
        }
    }

    /**
     * 是否从系统分享启动
     */
    private boolean isLaunchFromSystemShare() {
        // Returns true only when share data was stored in global params, so callers also use this
        // call for that effect.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String type = intent.getType();
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            // 处理文本/图片分享
            if (type != null && (type.startsWith("text/") || type.startsWith("image/"))) {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                String url = null;
                if (!TextUtils.isEmpty(text)) {
                    return processTxtShare(intent, type, text, url);
                }
            }
            // 处理文档分享
            return processDocumentShare(intent, extras, type, action);
        }
        return false;
    }

    private boolean processTxtShare(Intent intent, String type, String text, String url) {
        boolean isProcess;
        // mark keeps the original text with its newlines as the link description; the search below
        // uses a copy with newlines turned to spaces.
        String mark = new String(text);
        String inputStr = text.replaceAll("\n", " ");

        int urlIndex = inputStr.indexOf("http://");
        if (urlIndex == -1) {
            urlIndex = inputStr.indexOf("https://");
        }
        String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        // Without a subject, the title is the text before the URL. Take "Read this", a newline, a
        // URL, then " more": inputStr has the URL at index 10, so the title is "Read this " and
        // the URL runs to the next space.
        if(TextUtils.isEmpty(title) && urlIndex != -1){
            title = inputStr.substring(0, urlIndex);
        }

        if (urlIndex != -1) {
            url = inputStr.substring(urlIndex).split(" ")[0].trim();
        }

        // The image comes from a "file" extra first, then EXTRA_STREAM, then
        // "share_screenshot_as_stream"; it stays null if none is set.
        String imgPath = intent.getStringExtra("file");
        if (imgPath == null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                Uri uri = b.getParcelable(Intent.EXTRA_STREAM);
                if (uri == null) {
                    uri = b.getParcelable("share_screenshot_as_stream");
                }
                if (uri != null) {
                    imgPath = uri.toString();
                }
            }
        }

        // Only a share with a URL is stored; text without one is logged and reported as not
        // handled.
        if (!TextUtils.isEmpty(url)) {
            isProcess = true;
            MyApplication.getInstance().getGlobalParams().put("global_system_share_launch", true);
            MyApplication.getInstance().getGlobalParams().put("global_system_share_type", type);
            MyApplication.getInstance().getGlobalParams().put("global_system_share_title", title);
            MyApplication.getInstance().getGlobalParams().put("global_system_share_mark", mark);
            MyApplication.getInstance().getGlobalParams().put("global_system_share_url", url);
            MyApplication.getInstance().getGlobalParams().put("global_system_share_img", imgPath);
        } else {
            isProcess = false;
            LogUtil.w(TAG, "err share content: " + inputStr);
        }
        return isProcess;
    }


    /**
     * 处理文档分享
     *
     * @param intent  触发intent
     * @param extras  extras
     * @param type    文件类型
     * @param action  触发动作
     * @return boolean 是否已处理
     */
    private boolean processDocumentShare(Intent intent, Bundle extras, String type, String action) {
        boolean isProcess = false;
        Uri uri;
        List<Uri> uriList = new ArrayList<>();

        // SEND takes one EXTRA_STREAM URI, SEND_MULTIPLE takes the stream list, VIEW takes the
        // intent data. A missing URI for SEND or VIEW returns false.
        if (Intent.ACTION_SEND.equals(action)) {
            if (extras == null) {
                return isProcess;
            }
            uri = extras.getParcelable(Intent.EXTRA_STREAM);
            if (uri == null) {
                return isProcess;
            }
            uriList.add(uri);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            uri = intent.getData();
            if (uri == null) {
                return isProcess;
            }
            uriList.add(uri);
        } else {
            return isProcess;
        }

        if (!VerifyUtil.isNullOrEmpty(uriList)) {
            // At most the first 8 URIs are kept.
            if (uriList.size() > 8) {
                uriList = uriList.subList(0, 8);
            }

            // The URIs are joined with commas and the trailing comma is dropped: a and b give
            // "a,b," and then "a,b". isShareDocument splits this string back into a list.
            StringBuffer sb = new StringBuffer();
            for (Uri uriTmp : uriList) {
                sb.append(uriTmp.toString());
                sb.append(",");
            }
            try {
                MyApplication.getInstance().getGlobalParams().put("global_system_share_launch", true);
                MyApplication.getInstance().getGlobalParams().put("global_system_share_type", type);
                // No URL key is written, so attempSystemShare takes the document path for this
                // share.
                MyApplication.getInstance().getGlobalParams().put("global_system_share_file_name", sb.subSequence(0, sb.length() - 1).toString());
                isProcess = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isProcess;
    }

    @Override
    public void onFinish(ReturnMessage result) {
        try {
            if (!result.isSuccessFul()) {
                showNextActivity(true);
                return;
            }

            if (result.body != null) {
                List<WelcomPageImage> srcData = (List<WelcomPageImage>) result.body;
                if (!srcData.isEmpty()) {
                    // 选取像素面积与屏幕最接近的启动图
                    int selectIndex = 0;
                    // Picks the image whose pixel area is closest to the screen's. Because of the
                    // <= test, ties go to the later image. With a 1080x1920 screen (2,073,600), a
                    // 720x1280 image differs by 1,152,000 and a 1080x1920 one by 0, so index 1
                    // wins.
                    double d = height * width;
                    double v = Math.abs(d - srcData.get(selectIndex).height * srcData.get(selectIndex).width);
                    if (srcData.size() > 1) {
                        for (int i = 1; i < srcData.size(); i++) {
                            double temp = Math.abs(d - srcData.get(i).height * srcData.get(i).width);
                            if (temp <= v) {
                                v = temp;
                                selectIndex = i;
                            }
                        }
                    }

                    String url = srcData.get(selectIndex).url;
                    if (TextUtils.isEmpty(url)) {
                        showNextActivity(true);
                    } else {
                        String dir = Configuration.getDownloadDirectoryPath() + "welcome/";
                        FileUtil.mkdirs(dir);
                        // The file name is the text after the last "/". When there is no slash, or
                        // the URL ends in one, the whole URL is used.
                        int index = url.lastIndexOf("/");
                        String picName;
                        if (index != -1) {
                            if (index + 1 < url.length()) {
                                picName = url.substring(index + 1);
                            } else {
                                picName = url;
                            }
                        } else {
                            picName = url;
                        }
                        String savePath = dir + picName;
                        final File file = new File(savePath);
                        String preUrl = PreferenceMgr.getInstance().getStringConfigValue("company_logo_url");
                        // The cached file is reused only when it exists and the URL matches the
                        // one saved in preferences; otherwise the image is downloaded again.
                        if (file.exists() && url.equals(preUrl)) {
                            showSecondImg(savePath);
                        } else {
                            new DownLoadImageTask(url, savePath, dir).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[0]);
                        }
                    }
                } else {
                    showNextActivity(true);
                }
            } else {
                showNextActivity(true);
            }
        } catch (Exception e) {
            showNextActivity(true);
        }
    }

    private void showSecondImg(String savePath) {
        Drawable drawable = null;
        // If the image cannot be loaded, the next screen opens at once without showing it.
        drawable = Drawable.createFromPath(savePath);
        if (drawable != null) {
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                appStartImg.setBackgroundDrawable(drawable);//设置启动图显示
            } else {
                appStartImg.setBackground(drawable);//设置启动图显示
            }
            // The welcome image shows for 1500 ms before the next screen opens.
            initHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNextActivity(true);
                }
            }, 1500);
        } else {
            showNextActivity(true);
        }
    }

    class DownLoadImageTask extends AsyncTask<Void, Void, ReturnMessage> {

        String savePath;
        String dir;
        String url;

        public DownLoadImageTask(String url, String savePath, String dir) {
            this.url = url;
            this.savePath = savePath;
            this.dir = dir;
        }

        @Override
        protected ReturnMessage doInBackground(Void... params) {
            ReturnMessage rm;
            try {
                // Clearing the directory first keeps only the newest welcome image. The URL is
                // saved before the download, so after a failed download the file is missing and
                // onFinish downloads it again next time.
                FileUtil.clearDir(dir);
                PreferenceMgr.getInstance().setStringConfigValue("company_logo_url", url);
                rm = UCClient.getInstance().downloadFile(url, savePath);
            } catch (Exception e) {
                // Any exception becomes a ReturnMessage with errorCode -1, so onPostExecute always
                // receives a non-null result.
                rm = new ReturnMessage();
                rm.errorCode = -1;
            }
            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            // Runs on the main thread: it shows the downloaded image on success and otherwise goes
            // straight to the next screen.
            if (result.isSuccessFul()) {
                showSecondImg(savePath);
            } else {
                showNextActivity(true);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The lifecycle and key overrides from here on only wrap the normal behaviour with NBS
        // instrumentation calls.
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
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
