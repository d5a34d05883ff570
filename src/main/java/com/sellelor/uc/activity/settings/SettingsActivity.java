/*
 * Runs the settings screen for the logged-in user: profile name and avatar, login and PC-online
 * notification switches, call access type, conference alert time, chat clearing, logout and avatar
 * replacement. onCreate builds the views before initData, because initData hides rows and sets
 * switches, then starts one local-database load and one server sync. Both tasks report on the main
 * thread into shared fields such as callMyPhone and curConfAlertTime, which sub-screens,
 * broadcasts and activity results also update. Avatar replacement runs as a chain: menu click,
 * then camera or gallery, then the crop activity, then a file upload, then HeadPortraitTask, which
 * reports the new URL. The avatar upload and HeadPortraitTask share the pDialog progress dialog,
 * and SyncSettingsTask also dismisses and clears it.
 */
package com.sellelor.uc.activity.settings;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.appcenter.AppListActivity;
import com.sellelor.uc.activity.contact.ContacterCardActivity;
import com.sellelor.uc.activity.login.LoginActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.SettingsDAO;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.base.util.UCPermission;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.base.widget.MsgPopupMenu;
import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.settings.LogoutTask;
import com.sellelor.uc.biz.settings.SystemInit;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.yunku.CloudFileManager;
import com.sellelor.uc.rest.UCClient;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tang.gnettangsdkui.TangSDKInstance;
import com.tang.gnettangsdkui.entity.CallState;

import java.io.File;

/**
*设置界面
*/
@NBSInstrumented
public class SettingsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    public NBSTraceUnit _nbs_trace;
    private TextView titleTV;
    RelativeLayout userInfoLV;
    RelativeLayout pwdModifyLV;
    RelativeLayout msgNoticeLV;
    RelativeLayout chatOptionsLV;
    RelativeLayout localNumLV;
    RelativeLayout aboutGnetLV;
    RelativeLayout contactUsLV;
    RelativeLayout accessTypeLv;
    ImageView avatarIV;
    TextView userNameTV;
    Button loginOutBtn;
    RelativeLayout confAlert;
    Button clearAllMsgBtn;
    TextView accessTypeTV;
    TextView confAlertTimeTV;
    RelativeLayout appCenterRL;
    RelativeLayout yunkuLV;
    RelativeLayout tudouLV;
    /**
     * Both switches are set from code only through setPCNotifyResult and setLoginNotifyResult,
     * which detach the listener so that a programmatic change does not start a NotifyTask.
     */
    private Switch pcNotity_SC;
    private Switch loginNotify_SC;
    private ImageView newVerisonRemindIV;
    /**
     * pMenu1 is the logout confirmation popup and pMenu2 the avatar-source popup. onClick tells
     * their shared common_menu_btn2 clicks apart by checking which one is non-null and showing.
     */
    MsgPopupMenu pMenu1 = null;
    MsgPopupMenu pMenu2 = null;
    /**
     * Popup for confirming that all chat messages are cleared, toggled by the clear button and
     * closed by its own confirm entry.
     */
    MsgPopupMenu pMenu;
    private ImageView backBtn;
    SettingsDAO settingsDAO;
    private BroadcastReceiver receiver;
    /**
     * Progress dialog shared by uploadAvatar, HeadPortraitTask and SyncSettingsTask. Whoever
     * dismisses it usually also sets it to null, so later isShowing checks skip it.
     */
    private Dialog pDialog;
    /**
     * Set to this in onCreate and used as the context for prompts, dialogs, intents and receiver
     * registration. The tasks check it for null before touching views.
     */
    Context instance;
    /**
     * True selects the call-out label and false the call-in label. It comes from the local
     * database, from the server sync (where access_type 0 maps to true), or from
     * AccessTypeOptionsActivity's result, and is passed back to that screen as its starting value.
     */
    private boolean callMyPhone = true;
    /**
     * Parallel to confAlertTime: the value at index i is shown with the label at index i. Both
     * arrays are filled from resources in initData.
     */
    private int[] confAlertTimeValue;
    private String[] confAlertTime;
    /**
     * Raw alert value last applied, even one with no matching label. It is sent to
     * ConfAlertActivity as extra_data and keeps this starting value until a sync, broadcast or
     * result replaces it.
     */
    private int curConfAlertTime = 500;
    private View calendarSetting;
    private RelativeLayout clearCacheLayout;
    
    /**
     * Local file of the most recent cropped avatar. HeadPortraitTask copies it into the user's
     * avatarLocalPath once the server accepts the new URL.
     */
    private String avatarPath;
    
    private View notifyMsgDivideLine;
    
    /**
     * Request codes that onActivityResult switches on, so each must stay distinct. Despite its
     * name, PHOTO_PICKED_WITH_DATA carries the crop result, while PHOTOGRAPH_WITH_DATA carries the
     * gallery pick.
     */
    private final static int CAMERA_WITH_DATA = 3;
    private final static int PHOTO_PICKED_WITH_DATA = 2;
    private static final int PHOTOGRAPH_WITH_DATA = 4;
    private static final int ACCESS_TYPE_FOR_DATA = 6;
    
    private static final int CONF_ALERT_FOR_DATA = 7;
    /**
     * Name of the camera output file in the external storage root. The camera branch in onClick
     * spells the same name as a literal, so the two must be kept equal or the crop step reads the
     * wrong file.
     */
    private static final String IMAGE_FILE_NAME = "faceImage.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	 NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        instance = this;
        initView();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * 数据初始化
     */
    public void initData() {
    	 // The new-version dot is set first and is refreshed later by the upgrade broadcast.
    	 showNewVersionDot();
        // Reads the PC-online notification flag kept in the application cache, where 1 means on.
        // NotifyTask writes the same key after a successful update, and the broadcast receiver
        // reads it again.
        Object obj = MyApplication.getInstance().pullFromCache("dnpush_pconline");
        if (obj != null && obj instanceof Integer) {
            setPCNotifyResult(((Integer) obj).intValue() == 1);
        }
        // The password row and its divider are always hidden here, and no shown code makes them
        // visible again.
        setPwdModifyAvailable(false);
        registerReceiver();
        settingsDAO = AppFactory.getSettingDAO();
        // The local load and the server sync run on the shared pool and finish in either order.
        // Both set access type and login notify, so whichever posts last wins.
        new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        new SyncSettingsTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        // The arrays are loaded after the tasks start. Their onPostExecute calls to
        // setConfAlertTime still see them, because those callbacks run on the main thread only
        // after onCreate returns.
        confAlertTime = getResources().getStringArray(R.array.conf_alert);
        confAlertTimeValue = getResources().getIntArray(R.array.conf_alert_value);
    	
    }
    
    /**
     * 显示是否有新版本
     */
    private void showNewVersionDot() {
		// Shows the dot only when SystemInit reports that Constants.vInfo needs an upgrade, and
		// hides it otherwise, so repeated calls are harmless.
		if(SystemInit .needUpgrade(Constants.vInfo, false)) {
			newVerisonRemindIV.setVisibility(View.VISIBLE);
		} else {
			newVerisonRemindIV.setVisibility(View.GONE);
		}
	}

	/**
	 * Linear search for an exact value match. If time equals confAlertTimeValue[2], the label is
	 * confAlertTime[2]. A time found nowhere shows confAlertTime[1], yet curConfAlertTime still
	 * stores the unmatched value. The label array must therefore have at least two entries.
	 */
	private void setConfAlertTime(int time) {
        curConfAlertTime = time;
        for (int i = 0; i < confAlertTimeValue.length; i++) {
            if (time == confAlertTimeValue[i]) {
                confAlertTimeTV.setText(confAlertTime[i]);
                return;
            }
        }
        confAlertTimeTV.setText(confAlertTime[1]);
    }

    /**
     * 密码修改是否可用
     *
     * @param allowChangePwd 是否可以更改密码
     */
    private void setPwdModifyAvailable(boolean allowChangePwd) {
        // The row and its divider line are toggled together, so the list never shows a dangling
        // separator.
        pwdModifyLV.setVisibility(allowChangePwd ? View.VISIBLE : View.GONE);
        notifyMsgDivideLine.setVisibility(allowChangePwd ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if (user != null) {
            LogUtil.d(TAG, "-->path= %s", avatarPath);
            userNameTV.setText(user.realName);
            // The avatar URL comes from the contact manager by user ID rather than from UserInfo,
            // so a cached contact update shows here. A null user gets the default avatar through a
            // null URL.
            String url = ContacterMgr.getInstance().getAvatar(user.userID);
            AvatarUtil.setContacterAvatar(avatarIV, null, url);
        } else {
        	AvatarUtil.setContacterAvatar(avatarIV, null, null);
        }

        if (CloudFileManager.getInstance().isAvailable()) {
            yunkuLV.setVisibility(View.VISIBLE);
        } else {
            yunkuLV.setVisibility(View.GONE);
        }

        // Conference rows are hidden only when both the user and the config exist and the config
        // forbids conferencing. A missing user or config leaves them visible.
        if (user != null && user.config != null && !user.config.canUseConf()) {
            accessTypeLv.setVisibility(View.GONE);
            calendarSetting.setVisibility(View.GONE);
        } else {
            accessTypeLv.setVisibility(View.VISIBLE);
            calendarSetting.setVisibility(View.VISIBLE);
        }
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * 界面控件初始化
     */
    private void initView() {
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        avatarIV = (ImageView) findViewById(R.id.setting_user_avatar_iv);
        userNameTV = (TextView) findViewById(R.id.setting_user_name_tv);
        userInfoLV = (RelativeLayout) findViewById(R.id.userinfo);
        pwdModifyLV = (RelativeLayout) findViewById(R.id.pwdupdate);
        notifyMsgDivideLine = findViewById(R.id.pwd_modify_line);
        msgNoticeLV = (RelativeLayout) findViewById(R.id.message);
        chatOptionsLV = (RelativeLayout) findViewById(R.id.chatoptions);
        calendarSetting = findViewById(R.id.calendaroptions);
        calendarSetting.setOnClickListener(this);
        newVerisonRemindIV = (ImageView) findViewById(R.id.new_version_prompt_iv);
        localNumLV = (RelativeLayout) findViewById(R.id.local_number);
        aboutGnetLV = (RelativeLayout) findViewById(R.id.aboutgnet);
        contactUsLV = (RelativeLayout) findViewById(R.id.contactus);
        accessTypeLv = (RelativeLayout) findViewById(R.id.access_type);
        yunkuLV = (RelativeLayout) findViewById(R.id.uc_setting_yunku);
        tudouLV = (RelativeLayout) findViewById(R.id.uc_setting_tudou);
        appCenterRL = (RelativeLayout) findViewById(R.id.app_center);
        clearAllMsgBtn = (Button) findViewById(R.id.common_clear_btn);
        clearCacheLayout = (RelativeLayout) findViewById(R.id.clearcache);
        loginOutBtn = (Button) findViewById(R.id.common_quit_btn);
        accessTypeTV = (TextView) findViewById(R.id.tv_access_type);
        confAlertTimeTV = (TextView) findViewById(R.id.conf_alert_time);
        loginNotify_SC = (Switch) findViewById(R.id.setting_loginnotify_cb);
        pcNotity_SC = (Switch) findViewById(R.id.setting_pc_notify_cb);
        confAlert = (RelativeLayout) findViewById(R.id.conf_alert);

        loginNotify_SC.setOnCheckedChangeListener(this);
        pcNotity_SC.setOnCheckedChangeListener(this);

        titleTV.setText(R.string.uc_common_setting_title);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);

        loginOutBtn.setOnClickListener(this);
        clearAllMsgBtn.setOnClickListener(this);
        userInfoLV.setOnClickListener(this);
        contactUsLV.setOnClickListener(this);
        aboutGnetLV.setOnClickListener(this);
        chatOptionsLV.setOnClickListener(this);
        msgNoticeLV.setOnClickListener(this);
        localNumLV.setOnClickListener(this);
        pwdModifyLV.setOnClickListener(this);
        accessTypeLv.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        appCenterRL.setOnClickListener(this);
        yunkuLV.setOnClickListener(this);
        tudouLV.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        confAlert.setOnClickListener(this);
        // A custom build flag removes the contact-us row together with its divider line2.
        boolean custom_client = getResources().getBoolean(R.bool.custom_client);
        if (custom_client) {
            contactUsLV.setVisibility(View.GONE);
            findViewById(R.id.line2).setVisibility(View.GONE);
        }
        // The row keeps its click listener but is always hidden, so its onClick branch cannot be
        // reached from this layout as shown.
        tudouLV.setVisibility(View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.setting_loginnotify_cb:
                new NotifyTask(NotifyTask.TYPE_UPDATE_LOGIN_NOTIFY).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, isChecked);
                break;
            case R.id.setting_pc_notify_cb:
                new NotifyTask(NotifyTask.TYPE_UPDATE_PC_LOGIN).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, isChecked);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        BroadcastUtil.unregisterReceiver(receiver);
        pDialog = null;
        settingsDAO = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
    	NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn) {   // 返回
            finish();
        } else if (id == R.id.common_menu_btn2) {	// 确认退出登录或拍照获取头像
            if (pMenu1 != null && pMenu1.isShowing()) {
                pMenu1.dismiss();
                pMenu1 = null;
                
                // Logout is refused unless the call SDK reports idle or ended. A null call state
                // also fails both inequalities, so it blocks logout as well.
                CallState callState = TangSDKInstance.getInstance().getCallState();
                if(null != callState) {
		        	LogUtil.i(TAG, "device callstate: " + callState.name());			        	
		        }
                if (callState != CallState.CallState_Idle 
		        		&& callState != CallState.CallState_Ended) {
		        	PromptUtil.showAlertMessage(instance.getString(R.string.call_prompt_title_text), instance.getString(R.string.call_owner_incall_cannot_exit_error), instance, null, null, true);
		        	NBSActionInstrumentation.onClickEventExit();
		        	return;
		        }

                // The finish callback runs whatever the result: it closes all tracked activities,
                // opens LoginActivity with CLEAR_TOP, finishes this screen and drops every
                // user-status subscription.
                new LogoutTask(instance, new OnTaskFinishListener<Integer>() {
                    @Override
                    public void onFinish(Integer result) {
                        LogUtil.i(TAG, "onFinish->result = %d", result);
                        MyApplication.getInstance().finishActivitys(true);
                        if (instance != null) {
                            Intent intent = new Intent(instance, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        finish();
                        UserStatusManager.getInstance().unsuballUserStatus();
                    }
                }, true).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            } else if (pMenu2 != null && pMenu2.isShowing()) {
                // Taking a photo requires external storage and camera permission. Each failure
                // shows its own denied toast and leaves the popup open.
                if (!DeviceUtil.hasSDCard()) {
                	UCPermission.showDeniedToast(7);
                	NBSActionInstrumentation.onClickEventExit();
                	return;
                }
                if (!DeviceUtil.checkDeviceCameraPermission()) {
                	UCPermission.showDeniedToast(6);
                	NBSActionInstrumentation.onClickEventExit();
                	return;
                }
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (DeviceUtil.hasSDCard()) { 
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
                            .getExternalStorageDirectory(), "faceImage.jpg")));
                }             
                // The photo is written to the file named above, and the result returns under
                // CAMERA_WITH_DATA, which then starts the crop.
                startActivityForResult(cameraIntent, CAMERA_WITH_DATA);
            }
        } else if (id == R.id.common_menu_btn3) {		// 从相册选取头像
            // Gallery pick: the popup is closed first, and the chosen image returns under
            // PHOTOGRAPH_WITH_DATA.
            pMenu2.dismiss();
            pMenu2 = null;
            Intent picture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(picture, PHOTOGRAPH_WITH_DATA);
        } else if (id == R.id.userinfo) {		// 进入个人名片
            Intent userinfoIntent = new Intent(this, ContacterCardActivity.class);
            // Opens the user's own contact card by app user ID. SINGLE_TOP reuses an existing top
            // instance instead of stacking a copy.
            userinfoIntent.putExtra("extra_contacter_id", MyApplication.getInstance().getAppUserId());
            userinfoIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(userinfoIntent);
        } else if (id == R.id.pwdupdate) {		// 修改密码
            Intent pwdupdIntent = new Intent(this, PwdModifyActivity.class);
            startActivity(pwdupdIntent);
        } else if (id == R.id.message) {		// 新消息设置
            Intent noticeIntent = new Intent(this, MsgNoticeOptionsActivity.class);
            startActivity(noticeIntent);
        } else if (id == R.id.chatoptions) {		// 聊天设置
            Intent chatIntent = new Intent(this, ChatOptionsActivity.class);
            startActivity(chatIntent);
        } else if (id == R.id.calendaroptions) {	// 日历设置
            Intent calendarIntent = new Intent(this, CalendarSettingActivity.class);
            startActivity(calendarIntent);
        } else if (id == R.id.local_number) {		// 本机号码
            Intent localNumIntent = new Intent(this, LocalNumberComfirmActivity.class);
            startActivity(localNumIntent);
        } else if (id == R.id.common_clear_btn) {		// 清空聊天记录
            // The clear button toggles the confirmation popup: a second press while it shows just
            // closes it.
            if (pMenu != null && pMenu.isShowing()) {
                pMenu.dismiss();
                pMenu = null;
            } else {
                showClearMenu();
            }
        } else if (id == R.id.common_menu_btn1) {		// 清除聊天记录菜单
            // Confirming runs clearAllChatMsg directly on the main thread and turns its
            // ReturnMessage into a toast through handleResult.
            if (pMenu != null) {
                pMenu.dismiss();
                pMenu = null;
            }

            ReturnMessage rm = AppFactory.getSettingsMgr().clearAllChatMsg();
            handleResult(rm);
        } else if (id == R.id.access_type) {				// 接入方式
            Intent setAccess = new Intent(this, AccessTypeOptionsActivity.class);
            // The current choice is sent as the starting value, and the chosen one comes back
            // under ACCESS_TYPE_FOR_DATA with the same key.
            setAccess.putExtra("access_type", callMyPhone);
            startActivityForResult(setAccess, ACCESS_TYPE_FOR_DATA);
        } else if (id == R.id.app_center) {				// APP中心
            startActivity(new Intent(this, AppListActivity.class));
        } else if (id == R.id.uc_setting_yunku) {		// 云库
            CloudFileManager.getInstance().viewSettings(this);
        } else if (id == R.id.uc_setting_tudou) {			// 土豆
            TudouManager.getInstance().showSettings(this);
        } else if (id == R.id.clearcache) {				// 清除缓存
            startActivity(new Intent(this, ClearLocalCacheActivity.class));
        } else if (id == R.id.aboutgnet) {				// 关于吉奈
            Intent aboutgnetIntent = new Intent(this, AboutGnetActivity.class);
            startActivity(aboutgnetIntent);
        } else if (id == R.id.contactus) {				// 联系我们
            Intent contactusIntent = new Intent(this, ContactUsActivity.class);
            startActivity(contactusIntent);
        } else if (id == R.id.common_quit_btn) {			// 退出登录
            // Same toggle as the clear button: a second press closes the logout popup, and the
            // actual logout happens in the common_menu_btn2 branch.
            if (pMenu1 != null && pMenu1.isShowing()) {
                pMenu1.dismiss();
                pMenu1 = null;
            } else {
                showQuitMenu();
            }
        } else if (id == R.id.conf_alert) {				// 会议提醒设置
            Intent intent = new Intent(this, ConfAlertActivity.class);
            // extra_data carries the current value in, and the same key carries the chosen value
            // back under CONF_ALERT_FOR_DATA.
            intent.putExtra("extra_data", curConfAlertTime);
            startActivityForResult(intent, CONF_ALERT_FOR_DATA);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            LogUtil.w(TAG, "invalid resultCode from activity result");
            return;
        }
        switch (requestCode) {
            case CAMERA_WITH_DATA: // 通过相机重新获取头像图片
                // Reads back the file the camera wrote in the external storage root and sends it
                // to the crop activity.
                if (DeviceUtil.hasSDCard()) {
                    doCropPhoto(
                            Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME)));
                } else {
                    Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
                }
                break;
            case PHOTOGRAPH_WITH_DATA: { // 从相册选取图片
                // If the picker returned a bitmap in the data extra, its Uri is cropped directly.
                // Otherwise MediaStore is queried for the file path, and that file is cropped.
                Bitmap bitmap = data.getParcelableExtra("data");
                if (bitmap != null) {
                    Uri uriPath = data.getData();
                    doCropPhoto(uriPath);
                } else {
                    Uri uri = data.getData();
                    ContentResolver cResolver = getContentResolver();
                    LogUtil.d(TAG, "onActivityResult-> uri = %s", uri);
                    
                    String[] columns={MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE };  
                    Cursor cursor= cResolver.query(uri, columns, null,null,null);
                    if (cursor != null && cursor.moveToFirst()) {
                    	// Column 0 is MediaStore DATA because it comes first in the columns array.
                    	// The cursor is closed on both the found and not-found paths.
                    	String filePath = cursor.getString(0);
                    	File portraitFile = new File(filePath);
                    	
                    	try {
                            doCropPhoto(Uri.fromFile(portraitFile));
                    	} catch(Exception e) {
                    		LogUtil.e(TAG, "onActivityResult->exception", e);
                    	} finally {
                    		cursor.close();
                    	}
                    } else if (cursor != null) {
                    	cursor.close();
                    }
                    
                }
            }
            break;
            case PHOTO_PICKED_WITH_DATA: { // 裁剪后的头像图片，保存并上传
                // The cropped bitmap arrives in the data extra because doCropPhoto asks for
                // return-data.
                Bitmap photo = data.getParcelableExtra("data");
                UserInfo user = MyApplication.getInstance().getUserInfo();
                String avatarName = null;
                // A user with no avatar yet gets a file named from the MD5 of the account, which
                // stays the same for that account. A user who already has one gets a random UUID
                // name, so each replacement writes to a new path.
                if (!TextUtils.isEmpty(user.avatarUrl)) {
                	avatarName = UniqueKeyUtil.generateRandomUUID() + ".png";
                } else {
                	avatarName = UniqueKeyUtil.generateMD5(user.userAccount) + ".png";
                }
                // Kept in the field so that HeadPortraitTask can record it as the user's local
                // avatar path after the server accepts the URL.
                avatarPath = Configuration.getPortraitDirectoryPath() + avatarName;

                ImageUtil.saveAvatarToLocalPath(photo, avatarPath);
                uploadAvatar(avatarPath);
                if (pMenu2 != null && pMenu2.isShowing()) {
                    pMenu2.dismiss();
                    pMenu2 = null;
                }
            }
            break;
            case ACCESS_TYPE_FOR_DATA:
                // A missing access_type extra defaults to true, the call-out label.
                callMyPhone = data.getExtras().getBoolean("access_type", true);
                accessTypeTV.setText(callMyPhone ? getString(R.string.common_call_out_title) : getString(R.string.common_call_in_title));
                break;
            case CONF_ALERT_FOR_DATA:
                if (data != null) {
                    // -1 marks a missing extra, and the label is left unchanged in that case.
                    int time = data.getIntExtra("extra_data", -1);
                    if (time != -1) {
                        setConfAlertTime(time);
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        LogUtil.d(TAG, "onBackPressed");
        if (getParent() != null) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 功能描述: 设置是否登录提醒
     *
     * @param isloginNotify  是否登录提醒
     */

    private void setLoginNotifyResult(boolean isloginNotify) {
        // Detaching the listener before setChecked keeps this programmatic update from starting
        // another NotifyTask. Re-attaching afterwards restores user toggling.
        loginNotify_SC.setOnCheckedChangeListener(null);
        loginNotify_SC.setChecked(isloginNotify);
        loginNotify_SC.setOnCheckedChangeListener(this);
    }

    /**
     * 功能描述: 设置PC是否登录提醒
     *
     * @param isPCNotify 是否PC在线提醒
     */

    private void setPCNotifyResult(boolean isPCNotify) {
        pcNotity_SC.setOnCheckedChangeListener(null);
        pcNotity_SC.setChecked(isPCNotify);
        pcNotity_SC.setOnCheckedChangeListener(this);
    }

    /**
     * 功能描述: 打开图片编辑界面
     *
     * @param uri 图片的URI
     */

    protected void doCropPhoto(Uri uri) {
        // Asks any activity handling the crop action for a 1:1 crop scaled to 128x128. With
        // return-data set, the bitmap comes back in the data extra under PHOTO_PICKED_WITH_DATA,
        // where it is saved and uploaded.
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 128);
        intent.putExtra("outputY", 128);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
    }

    /**
     * 功能描述: 返回操作结果处理
     *
     * @param rMessage  返回操作结果类
     */

    private void handleResult(ReturnMessage rMessage) {
        // Only codes -1, 0 and 155 produce a toast. Any other errorCode from clearing chat
        // messages ends silently.
        int ResultCode = rMessage.errorCode;
        switch (ResultCode) {
            case -1: // 统一错误信息
                PromptUtil.showToastMessage(getString(R.string.setting_base_msg_logging_failure), this, true);
                break;
            case 0: // 请求成功
                PromptUtil.showToastMessage(getString(R.string.setting_base_msg_logging_success), this, true);
                break;
            case 155: // 数据库被锁
                PromptUtil.showToastMessage(getString(R.string.setting_base_db_locked), this, true);
                break;
        }

    }

    /**
     * 功能描述: 上传头像
     *
     * @param localpath  本地路径
     */

    public void uploadAvatar(String localpath) {
        // The callback's result and percent decide the outcome. Result 0 with percent of 100 or
        // more counts as done, and result 0 below 100 is ignored as progress. Result 1 at exactly
        // 33 percent shows a network error, and everything else shows a generic failure with code
        // -1.
        FileTransportFS.FSUploadCallBack callBack = new FileTransportFS.FSUploadCallBack() {

            @Override
            public void callBack(long bsid, String serverURL, String localSavePath, int result, int percent,
                                 final String downURL, String cvtDownloadURL) {
                if (result == 0) {
                    if (percent >= 100) {
                        LogUtil.d(TAG, "callBack->downURL = %s", downURL);
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                            pDialog = null;
                        }
                        // The uploaded image is cached under its download URL from the local file,
                        // so the avatar can be shown from the new URL right away. The profile
                        // update then runs as HeadPortraitTask with that URL.
                        ImageUtil.addImageToCache(downURL, localpath);
                        TimerUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                new HeadPortraitTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, downURL);
                            }
                        });
                    }
                } else if (result == 1 && percent == 33) {
                    TimerUtil.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                                pDialog = null;
                            }

                            PromptUtil.showProgressResult(SettingsActivity.this.instance, instance.getString(R.string.common_network_error_msg), 33, null);
                        }
                    });

                } else {
                    TimerUtil.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                                pDialog = null;
                            }

                            PromptUtil.showProgressResult(SettingsActivity.this.instance, getString(R.string.common_failure), -1, null);
                        }
                    });
                }
            }
        };
        // The first argument after the path is a random number from 0 to 1000. On success, body
        // holds the transfer's task id as a Long, which the cancel listener uses to cancel the
        // upload.
        ReturnMessage rm = FileTransportManager.instance().fsUpload(localpath, Math.round(Math.random() * 1000), 81, callBack);
        if (rm.isSuccessFul()) {
            final long taskId = (Long) rm.body;
            // The cancelable waiting dialog is stored in pDialog, so the upload callback can
            // dismiss it when the transfer ends.
            pDialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LogUtil.i(TAG, "[FS] cancel this fsupload avatar task");
                    FileTransportManager.instance().cancelFSUploadByTaskId(taskId);
                    PromptUtil.showToastMessage(instance.getString(R.string.setting_cancel_update_avatar_task), instance, false);
                }
            });
        } else {
            // A failed start shows the failure prompt with no dialog, because pDialog was never
            // set for this upload.
            PromptUtil.showProgressResult(instance, getString(R.string.common_failure), -1, null);
        }
    }

    /**
     * 功能描述：显示清空菜单
     */
    private void showClearMenu() {
        // The single confirm entry is registered with this activity as listener and is handled in
        // onClick's common_menu_btn1 branch. The cancel entry is shown too.
        pMenu = new MsgPopupMenu(this);
        pMenu.setCancelMenuVisibility(true);
        pMenu.setTitle(getString(R.string.setting_clear_msg_title));
        pMenu.setMenu1(getString(R.string.setting_clear_menu1), this);
        pMenu.show();
    }

    /**
     * 功能描述：注册广播接收者
     */
    private void registerReceiver() {
        // The user id is read once at registration. Card updates apply to the avatar only when the
        // broadcast's Uri id equals it.
        final int userid = MyApplication.getInstance().getAppUserId();
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.sellelor.uc.action.cardUpdate".equals(intent.getAction())) {
                    LogUtil.i(TAG, "onReceive->receive cardUpdate broadcast, action = %s", intent.getAction());

                    // parseId reads the last path segment of the intent data as a long, which is
                    // narrowed to int for the comparison with userid.
                    int contactId = (int) ContentUris.parseId(intent.getData());
                    Contacter contacter = intent.getParcelableExtra("extra_contacter");
                    if (contacter == null) {
                        LogUtil.w(TAG, "onRecevie->invalid param contacter null: %d", contactId);
                        return;
                    }

                    if (contactId == userid) {
                        // 更新用户头像
                        AvatarUtil.setContacterAvatar(avatarIV, null, contacter.avatarUrl);
                    }
                } else if ("com.sellelor.uc.action.confAlertTime".equals(intent.getAction())) {
                    // A conference-alert broadcast with no extra falls back to 300. That value
                    // then goes through setConfAlertTime, which uses label index 1 if 300 is not
                    // in the value array.
                    int time = intent.getIntExtra("extra_data", 300);
                    setConfAlertTime(time);
                } else if ("com.sellelor.uc.action.dn_push_pc_online_notify".equals(intent.getAction())) {
                    Object obj = MyApplication.getInstance().pullFromCache("dnpush_pconline");
                    if (obj != null && obj instanceof Integer) {
                        setPCNotifyResult(((Integer) obj).intValue() == 1);
                    }
                }else if ("com.sellelor.uc.action.upgrade".equals(intent.getAction())) {
					showNewVersionDot();
				}
            }
        };
        // One receiver object serves two registrations: a card-update registration bound to this
        // user's contacter Uri, and a plain filter for the three action strings below.
        BroadcastUtil.registerCardUpdateReceiver(instance, receiver, "gnet://com.sellelor.uc/contacter/" + userid);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellelor.uc.action.confAlertTime");
        filter.addAction("com.sellelor.uc.action.dn_push_pc_online_notify");
        filter.addAction("com.sellelor.uc.action.upgrade");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    /**
     * 功能描述：显示退出菜单
     */
    private void showQuitMenu() {
        // The confirm entry is set as menu 2, which matches the common_menu_btn2 branch in onClick
        // that checks pMenu1 before starting logout.
        pMenu1 = new MsgPopupMenu(this);
        pMenu1.setCancelMenuVisibility(true);
        pMenu1.setTitle(getString(R.string.setting_quit_title));
        pMenu1.setMenu2(getString(R.string.setting_quit_menu1), this);
        pMenu1.show();
    }

    /**
     * 功能描述：更新登录提醒及PC在线提醒设置
     */
    public class NotifyTask extends AsyncTask<Boolean, Void, Integer> {
        public static final int TYPE_UPDATE_LOGIN_NOTIFY = 1;
        public static final int TYPE_UPDATE_PC_LOGIN = 2;
        private int type;
        Dialog pDialog;

        private boolean state;

        public NotifyTask(int type) {
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            pDialog = PromptUtil.showProgressMessage(getString(R.string.common_sending_msg), instance, null);
        }

        @Override
        protected Integer doInBackground(Boolean... params) {
            // Result codes: 101 when no state was passed or the type is unknown, 171 when the
            // client returns null, and otherwise the server's errorCode. state is kept for
            // onPostExecute.
            int resultCode = 101;
            if (params != null && params.length > 0) {
                if (type == TYPE_UPDATE_LOGIN_NOTIFY) {
                    state = params[0];
                    ReturnMessage rm = UCClient.getInstance().updateLoginNotify(state);
                    if (rm != null) {
                        resultCode = rm.errorCode;
                    } else {
                        resultCode = 171;
                    }
                } else if (type == TYPE_UPDATE_PC_LOGIN) {
                    state = params[0];
                    ReturnMessage rm = UCClient.getInstance().updatePCNotify(state);
                    if (rm != null) {
                        resultCode = rm.errorCode;
                    } else {
                        resultCode = 171;
                    }
                } else {
                    resultCode = 101;
                }
            } else {
                resultCode = 101;
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // No UI work once the activity is finishing or, from API 17 where isDestroyed exists,
            // destroyed. In those cases the progress dialog is left as it is.
            if (SettingsActivity.this.isFinishing()) {
                return;
            }

            if ((Build.VERSION.SDK_INT >= 17) && SettingsActivity.this.isDestroyed()) {
                return;
            }

            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }

            if (instance == null) {
                LogUtil.w(TAG, "onPostExecute -> Activity has been destroyed!");
                return;
            }

            switch (result) {
                // Success only persists the new state: login notify goes to the settings DAO as
                // "1" or "0", and PC notify goes to the application cache as 1 or 0 under the key
                // that initData and the receiver read.
                case 0:
                    if (type == TYPE_UPDATE_LOGIN_NOTIFY) {
                        AppFactory.getSettingDAO().setValue("login_notify", state ? "1" : "0");
                    } else if (type == TYPE_UPDATE_PC_LOGIN) {
                        MyApplication.getInstance().pushToCache("dnpush_pconline", state ? 1 : 0);
                    }
                    break;
                // On 170, the switch is flipped back to the previous state without firing the
                // listener, so the UI matches the server again.
                case 170:
                    if (type == TYPE_UPDATE_LOGIN_NOTIFY) {
                        setLoginNotifyResult(!state);
                    } else if (type == TYPE_UPDATE_PC_LOGIN) {
                        setPCNotifyResult(!state);
                    }
                    PromptUtil.showToastMessage(getString(R.string.common_network_error_msg), false);
                    break;
                // Any other code only shows a failure toast. The switch keeps the user's choice
                // and nothing is stored.
                default:
                    PromptUtil.showToastMessage(getString(R.string.common_failure), false);
                    break;
            }
        }
    }

    /**
     * 功能描述：加载本地数据
     */
    public class DataLoadTask extends AsyncTask<Void, Void, boolean[]> {
        @Override
        protected boolean[] doInBackground(Void... params) {
            String loginNotifyValue = AppFactory.getDBDao(SettingsDAO.class).getNumValue("login_notify");
            // Only the exact string "1" counts as enabled. A missing or other value turns login
            // notify off.
            boolean isLoginNoify = "1".equals(loginNotifyValue);
            boolean accessType = AppFactory.getDBDao(SettingsDAO.class).getAccessTypeValue("access_type");
            return new boolean[]{accessType, isLoginNoify};
        }

        @Override
        protected void onPostExecute(boolean[] result) {
            if (instance == null) {
                LogUtil.w(TAG, "onPostExecute -> Activity has been destroyed!");
                return;
            }

            callMyPhone = result[0];
            accessTypeTV.setText(callMyPhone ? getString(R.string.common_call_out_title) : getString(R.string.common_call_in_title));
            setLoginNotifyResult(result[1]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * 功能描述：同步设置信息
     */
    public class SyncSettingsTask extends AsyncTask<Void, Void, ReturnMessage> {

        @Override
        protected ReturnMessage doInBackground(Void... params) {
            ReturnMessage rMessage = new ReturnMessage();
            if (isCancelled()) {
                return null;
            }

            rMessage = AppFactory.getSettingsMgr().syncSettingInfo();

            return rMessage;
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            super.onPostExecute(result);

            if (instance == null) {
                LogUtil.w(TAG, "onPostExecute -> Activity has been destroyed!");
                return;
            }


            // Dismisses and clears the activity's shared dialog, even though this task never
            // opened one, so any avatar dialog showing at this moment closes too.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            pDialog = null;
            int retcode = result.errorCode;
            ContentValues values = null;
            Integer val = null;
            switch (retcode) {
                case 0:
                    values = (ContentValues) result.body;
                    if (values.containsKey("access_type")) {
                        val = values.getAsInteger("access_type");
                        if (val != null) {
                            // The server uses 0 for the call-out choice, so 0 sets callMyPhone to
                            // true and any other value sets it to false.
                            callMyPhone = val == 0;
                            accessTypeTV.setText(callMyPhone ? getString(R.string.common_call_out_title) : getString(R.string.common_call_in_title));
                        }
                    }
                    if (values.containsKey("alert_interval_time")) {
                        val = values.getAsInteger("alert_interval_time");
                        setConfAlertTime(val);
                    }
                    // login_notify is read without a containsKey check, and 1 means the switch is
                    // checked.
                    val = values.getAsInteger("login_notify");
                    setLoginNotifyResult(val == 1);

                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            LogUtil.i(TAG, "cancel SyncSetting task success!");
            if (pDialog != null) {
                pDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
    
    /**
     * Sends the uploaded avatar's download URL to the user manager so it becomes the profile
     * picture, then updates the view, UserInfo and the contact cache on success.
     */
    class HeadPortraitTask extends AsyncTask<String, Void, Integer> {
        private String uploadUrl;

        @Override
        protected Integer doInBackground(String... params) {
        	
        	if (isCancelled()) {
                return null;
            }
            // Codes: 101 when no URL is passed, 171 when the manager returns null, and otherwise
            // the server errorCode. uploadUrl is kept for onPostExecute.
            int resultCode = 101;
            ReturnMessage rm = new ReturnMessage();
            if (params != null && params.length >= 1) {
                uploadUrl = params[0];
                rm = AppFactory.getUserMgr().updateHeadPortrait(uploadUrl);
                if (rm != null) {
                    resultCode = rm.errorCode;
                } else {
                    resultCode = 171;
                }

            } else {
            	 resultCode = 101;
            }
            
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            super.onPostExecute(resultCode);
            // Returns without touching UI when the activity is gone, finishing or, from API 17,
            // destroyed.
            if (instance == null || SettingsActivity.this.isFinishing() || (Build.VERSION.SDK_INT >= 17 && SettingsActivity.this.isDestroyed())) {
                LogUtil.w(TAG, "onPostExecute -> Activity has been destroyed!");
                return;
            }
            
            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();
            pDialog = null;
            switch (resultCode) {
	            // 10151 shows a parameter error, 0 is success, and 170 shows a network error.
	            // Every other code, including 101 and 171, falls to the timeout message.
	            case 10151:
	            	PromptUtil.showProgressResult(instance, instance.getString(R.string.common_param_error_msg),
	                        resultCode, null);
	            	break;
                case 0:
	                // 更新用户头像并刷新缓存数据
	                PromptUtil.showProgressResult(instance, getString(R.string.setting_upload_avatar_success), 0, null);
	                AvatarUtil.setContacterAvatar(avatarIV, null, uploadUrl);
	                UserInfo user = MyApplication.getInstance().getUserInfo();
	                // The in-memory user now points at the new local file and URL, and it is
	                // re-cached by user ID so that onResume's contact lookup returns the new
	                // avatar.
	                user.avatarLocalPath = avatarPath;
	                user.avatarUrl = uploadUrl;
	                ContacterMgr.getInstance().cacheContacterByUserId(user.userID, user);
	
	                break;
                case 170:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.common_network_error_msg),
                            resultCode, null);
                    break;
                default:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.login_network_timeout_msg), -1, null);
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            LogUtil.i(TAG, "cancel UCCserver task success!");
            if (pDialog != null) {
                pDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The cancelable dialog goes into the shared pDialog. Cancelling it calls cancel(true)
            // on this task, which sends onCancelled instead of onPostExecute.
            pDialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    HeadPortraitTask.this.cancel(true);
                    PromptUtil.showToastMessage(instance.getString(R.string.setting_cancel_update_avatar_task), instance, false);
                }
            });
        }
    }
    
	@Override
	public boolean isEnableSildingFinishLayout() {
		return true;
	}
	
	@Override
	public boolean isSetStatusBarTranslucent() {
		return false;
	}

	/**
	 * These lifecycle and key overrides only wrap the super calls with tracing hooks and add no
	 * behaviour of their own.
	 */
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
