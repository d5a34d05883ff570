/*
 * Lets the user type or pick a box ID, checks and expands it, connects to that box through the
 * presenter, and opens PTZActivity once conference data is ready. The activity is the View side of
 * ScanContract: user actions go to mPresenter (checkBoxAccountStatus, connectBoxWitchBoxID,
 * unBindFromBox), and results come back through overridden View methods such as boxAccountStatus,
 * showBindStatus, showEnterConferenceFailed and showMainActivity. Up to MAX_HISTORY connected IDs
 * are stored as Gson JSON in preferences, keyed by the login user id, and feed the drop-down list.
 * setListeners dereferences mAdapter, which setViewsValue creates, so setViewsValue must run
 * first.
 */
package com.sellelor.sdk.control.scan;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfRoomInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfUserInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CUserLoginJSON;
import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.sellelor.sdk.control.LoginInfoData;
import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.adapter.ConnectBoxInfoAdapter;
import com.sellelor.sdk.control.bean.ConnectBoxInfo;
import com.sellelor.sdk.control.components.AppBar;
import com.sellelor.sdk.control.components.TangAutoCompleteTextView;
import com.sellelor.sdk.control.core.base.BaseNotFullScreenActivity;
import com.sellelor.sdk.control.core.base.IPresenter;
import com.sellelor.sdk.control.ptz.PTZActivity;
import com.sellelor.sdk.control.util.CommonUtil;
import com.sellelor.sdk.control.util.LocaleUtils;
import com.sellelor.sdk.control.util.PromptUtil;
import com.sellelor.sdk.control.util.StringUtils;
import com.sellelor.sdk.control.view.SimpleDialogFragment;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * @Description： 连接盒子
 */
@SuppressWarnings("all")
public class InputBoxIDConnectActivity extends BaseNotFullScreenActivity implements ScanContract.View, SimpleDialogFragment.SimpleDialogListenerProvider, ConnectBoxInfoAdapter.OnItemClickListener {

    private final static String TAG = InputBoxIDConnectActivity.class.getSimpleName();
    /**
     * Created in onCreate and replaceable through setPresenter. Its start and stop calls follow
     * onResume and onPause.
     */
    private ScanContract.Presenter mPresenter;
    /**
     * Each request code tags a SimpleDialogFragment so DialogListener can tell which dialog a
     * button belongs to. Only DIFFERENT_ACCOUNT_PASSWORD_REQUEST_CODE and
     * B_DEV_GET_SERVER_LIST_FAILED have branches there.
     */
    private final static int CONNECT_FAIL_REQUEST_CODE = 103;
    private final static int NETWORK_CHECK_REQUEST_CODE = 101;
    private final static int NETWORK_INTERRUPT_REQUEST_CODE = 102;
    private final static int DIFFERENT_ACCOUNT_PASSWORD_REQUEST_CODE = 105;
    private final static int B_DEV_GET_SERVER_LIST_FAILED = 104;
    /**
     * Cap on the cached box-ID history. It is also passed to ConnectBoxInfoAdapter as its item
     * limit.
     */
    private final static int MAX_HISTORY = 5;
    private ConnectBoxInfoAdapter mAdapter;
    private ArrayList<ConnectBoxInfo> mBoxIDList;
    private ImageView delIv;
    private ImageView mDropDownButton;
    private ImageView mImgTips;
    private TangAutoCompleteTextView mBoxId;
    private TextView mBtnConnectBox;
    /**
     * Set when a drop-down item is clicked. The dismiss handler reads it to hide the keyboard and
     * clear focus once, then resets it.
     */
    private boolean meetingCodeChanged = false;
    /**
     * Tracks whether the drop-down arrow is in its rotated state. The two animation methods check
     * it so each rotation runs only once per open or close.
     */
    private boolean dropDownBtnShowing = false;
    /**
     * Read from the GetControl intent extra and forwarded to connectBoxWitchBoxID on every
     * connect.
     */
    private boolean mGetControl;
    /**
     * Starts true, so an onResume that finds conference data already ready schedules goToMain.
     * showMainActivity clears it, and connectBox sets it again.
     */
    private boolean isConnecting = true;

    /**
     * Shared handler for dialogs created here, also returned through getDialogListener. It acts on
     * the button only when the request code matches one of the two branches below.
     */
    private SimpleDialogFragment.SimpleDialogListener DialogListener = new SimpleDialogFragment.SimpleDialogListener() {
        @Override
        public void onPositiveButtonClicked(int requestCode) {
            // 取得远程遥控
            if (requestCode == DIFFERENT_ACCOUNT_PASSWORD_REQUEST_CODE) {
                // The progress dialog is shown only when getRemoteControl returns true.
                if (mPresenter.getRemoteControl()){
                    showDialog();
                }
            } else if (requestCode == B_DEV_GET_SERVER_LIST_FAILED) {
                // Dismissing the "account not opened" dialog leaves the SDK with code 1000 and
                // closes this screen.
                LoginInfoData.getInstance().leaveSDK(1000L);
                finish();
            }
        }

        @Override
        public void onNeutralButtonClicked(int requestCode) {
            // The neutral button on the different-account dialog unbinds from the box instead of
            // taking control.
            if (requestCode == DIFFERENT_ACCOUNT_PASSWORD_REQUEST_CODE) {
                // 临时跟控
                mPresenter.unBindFromBox();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new ScanPresenter(this, this);
    }

    @Override
    protected int getMode() {
        return 2;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                setResult(RESULT_CANCELED);
                goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // 返回键 判断是远程跟控还是邀请能控跳回login 或者 二维码 又回来
    private void goBack() {
        if (getIntent().getStringExtra("joinConferenceWithBoxId") != null &&
                getIntent().getStringExtra("joinConferenceWithBoxId").equals("joinConferenceWithBoxId")) {// 登录直接跳转到此页面
            LoginInfoData.getInstance().leaveSDK(1001L);
            finish();
        } else if (getIntent().getStringExtra("camera_permission_flag") != null && getIntent()
                .getStringExtra("camera_permission_flag").equals(
                        "camera_permission_flag")){ // 二维码界面到盒子界面  返回键 finish
            LoginInfoData.getInstance().leaveSDK(1001L);
            finish();
        } else {
            Intent intent = new Intent(this, CaptureActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void getViews() {
        setContentView(R.layout.gsdk_control_activity_input_box_id_connect);
        // 从扫一扫页面过来
        mGetControl = getIntent().getBooleanExtra("GetControl", false);
        // The toolbar's up button takes the same route as the hardware back key, but it does not
        // set a result.
        AppBar appBar = (AppBar) findViewById(R.id.input_box_id_toolbar);
        setSupportActionBar(appBar.getToolbar());
        appBar.setAppBarActionListener(new AppBar.AppBarActionListener() {
            @Override
            public void onUpButtonClicked() {
                goBack();
            }
        });

        mBoxId = (TangAutoCompleteTextView) findViewById(R.id.input_box_id);
        mBtnConnectBox = (TextView) findViewById(R.id.btn_connect_box);
        // Connect starts disabled because the field is empty. The TextWatcher in setListeners
        // enables it on the first character.
        mBtnConnectBox.setEnabled(false);
        mDropDownButton = (ImageView) findViewById(R.id.img_dropdown);
        mImgTips = (ImageView) findViewById(R.id.img_tips);
        delIv = (ImageView) findViewById(R.id.img_del);
        PercentRelativeLayout touchInterceptor = (PercentRelativeLayout) findViewById(R.id.root);
        // 给view设置触屏监听器
        touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Action的数值：DOWN (0), UP (1), MOVE (2), CANCEL (3),
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mBoxId.isFocused()) {
                        Rect outRect = new Rect();
                        mBoxId.getGlobalVisibleRect(outRect);
                        //getRawX getRawY是坐标点距离屏幕左上角的距离   getX getY 是坐标点距离view控件左上角的距离
                        if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                            // 清除焦点
                            mBoxId.clearFocus();
                            // hide keyboard
                            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                }
                return false;
            }
        });
        // 从Login界面过来的 直接填入盒子ID
        mBoxId.post(new Runnable() {
            @Override
            public void run() {
                if (getIntent().getStringExtra("joinConferenceWithBoxId") != null &&
                        getIntent().getStringExtra("joinConferenceWithBoxId")
                                .equals("joinConferenceWithBoxId") && getIntent().
                        getStringExtra("joinConference_BoxId") != null) {
                    mBoxId.setText(getIntent().getStringExtra("joinConference_BoxId"));
                    if (TextUtils.isEmpty(mBoxId.getText())) {
                        finishView(QSRemoteControllerSDK.getContext().getString
                                (R.string.gsdk_control_please_enter_box_id));
                    } else {
                        // getBoxId returns null and shows an error itself when the text has an
                        // unsupported form. The null check keeps that case from reaching the
                        // presenter.
                        if (getBoxId() != null) {
                            mPresenter.checkBoxAccountStatus(getBoxId());
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void setListeners() {

        mDropDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled after a click whether or not the list opened. The
                // popup-hidden and dismiss handlers re-enable it 100 ms after the list closes,
                // which stops repeated taps while it is open.
                if (!mBoxId.isPopupShowing()) {
                    showBoxIDList();
                }
                mDropDownButton.setEnabled(false);
            }
        });

        delIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBoxId.setText("");
            }
        });

        // focus
        mBoxId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //获取焦点
                if (hasFocus) {
                    // Gaining focus opens the history list at once, even before anything is typed.
                    if (!mBoxId.isPopupShowing()) {
                        showBoxIDList();
                    }
                    mBoxId.setCursorVisible(true);
                } else {// 失去焦点
                    mBoxId.setCursorVisible(false);
                    if (dropDownBtnShowing) {

                    }
                }

            }
        });
        // popupWindow 显示/隐藏
        mBoxId.setOnPopupWindowStateChangeListener(new TangAutoCompleteTextView.OnPopupWindowStateChangeListener() {
            @Override
            public void onStateChanged(boolean showing) {
                if (showing) {
                    showDropDownBtnShowAnim();
                    updateTipsLayout(false);
                } else {
                    updateTipsLayout(true);
                    QSRemoteControllerSDK.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showDropDownBtnHideAnim();
                            mDropDownButton.setEnabled(true);
                        }
                    }, 100);
                }
            }
        });

        // item selected
        mAdapter.setClickListener(new ConnectBoxInfoAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(ConnectBoxInfo dataBean) {
                meetingCodeChanged = true;
            }
        });

        // 4.2以上版本才有OnDismissListener => 17
        if (Build.VERSION.SDK_INT >= 17) {
            // dismiss
            mBoxId.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {

                @Override
                public void onDismiss() {
                    updateTipsLayout(true);
                    QSRemoteControllerSDK.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showDropDownBtnHideAnim();
                            mDropDownButton.setEnabled(true);
                            // 选中项
                            if (meetingCodeChanged) {
                                // Runs only after an item pick. getCurrentFocus is used for both
                                // the window token and the focus clearing.
                                InputMethodManager imm = (InputMethodManager)getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(
                                        getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                getCurrentFocus().clearFocus();
                                meetingCodeChanged = false;
                            }
                        }
                    }, 100);
                }
            });
        }

        mBoxId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The button and delete icon follow the field: both are off for an empty text, and
                // both are on for one or more characters.
                if (s.length() == 0) {
                    mBtnConnectBox.setEnabled(false);
                    delIv.setVisibility(View.GONE);
                } else {
                    mBtnConnectBox.setEnabled(true);
                    delIv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // onClick
        mBtnConnectBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field only pulls focus back. Otherwise focus and keyboard are dropped,
                // the tips image returns, and the account check starts if getBoxId accepts the
                // text.
                if (TextUtils.isEmpty(mBoxId.getText())) {
                    mBoxId.requestFocus();
                } else {
                    mBoxId.clearFocus();
                    if (mImgTips.getVisibility() != View.VISIBLE) {
                        mImgTips.setVisibility(View.VISIBLE);
                    }
                    hideInputMethodPanel();
                    if (getBoxId() != null) {
                        mPresenter.checkBoxAccountStatus(getBoxId());
                    }
                }
            }
        });

    }

    @Override
    protected void setViewsValue() {
        // 在输入框下显示匹配的关键字下拉项
        mBoxId.setThreshold(0);
        // History for the current login user. The arrow is hidden only when a list was read and it
        // is empty.
        mBoxIDList = getLocalCacheBoxIDList();
        if (mBoxIDList != null && mBoxIDList.size() <= 0) {
            mDropDownButton.setVisibility(View.GONE);
        } else {
            mDropDownButton.setVisibility(View.VISIBLE);
        }
        WindowManager ws = (WindowManager) QSRemoteControllerSDK.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        ws.getDefaultDisplay().getMetrics(dm);
        // The screen width minus 80 dp is computed from the default display metrics.
        int width = dm.widthPixels - CommonUtil.getPixelFromDp(InputBoxIDConnectActivity.this, 80);
        mBoxId.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The adapter receives mBoxIDList itself. cacheBoxIDList later edits that same list in
        // place.
        mAdapter = new ConnectBoxInfoAdapter(this, MAX_HISTORY, mBoxIDList);
        mBoxId.setAdapter(mAdapter);
        mBoxId.setDropDownBackgroundResource(R.drawable.gsdk_control_gray_corner_bg);
        // The tips image is chosen by locale: the Chinese drawable when LocaleUtils reports
        // Chinese, otherwise the English one.
        if (LocaleUtils.isZh(this)) {
            mImgTips.setImageResource(R.drawable.gsdk_control_input_box_id_tips);
        } else {
            mImgTips.setImageResource(R.drawable.gsdk_control_input_box_id_tips_en);
        }
    }

    @Override
    protected void initData() {
    }

    @Override
    protected View getSnackbarOfParentView() {
        //暂不使用
        return null;
    }

    @Override
    protected IPresenter getPresenter() {
        return mPresenter;
    }

    @Override
    public void setPresenter(ScanContract.Presenter presenter) {
        mPresenter = CommonUtil.checkNotNull(presenter);
    }

    @Override
    public void entryBigConfMode(boolean isEntry, boolean isMaster) {
        //暂不使用
    }

    @Override
    public void switchBigConfMode(int persons) {
        //暂不使用
    }

    @Override
    public void shareTips(long shareType) {
        //暂不使用
    }

    @Override
    public void quitConference(String userNickName, long usrID, boolean isUserRoleCommon) {
        //暂不使用
    }

    @Override
    public void disconnected(long errorCode) {
        //暂不使用
    }

    @Override
    public void reConnected() {
        //暂不使用
    }

    @Override
    public void enterConference(ArrayList<CConfUserInfo> clConfUsersList) {
    }

    @Override
    public void tipsSelfMute() {
        //暂不使用
    }

    @Override
    public void audioDeviceChange(boolean isPlugin) {
        //暂不使用
    }

    @Override
    public void cameraDeviceChange(boolean isPlugin) {
        //暂不使用
    }

    @Override
    public void boxQuitConference(CUserLoginJSON userLoginJSON) {
        //暂不使用
    }

    @Override
    public void controlKickout() {
        //暂不使用
    }

    @Override
    public void tipsAllMute() {
        //暂不使用
    }

    @Override
    public void audioOverrunSixteenMix() {
        //暂不使用
    }

    @Override
    public void monitorByMaster() {
        //暂不使用
    }

    @Override
    public void confMonitorTips(CConfRoomInfo clConfRoomInfo) {
        //暂不使用
    }

    @Override
    public void confSyncTips(CConfRoomInfo clConfRoomInfo) {
        //暂不使用
    }

    /**
     * Marks a connect as in progress so a later onResume with ready data can move on to the main
     * screen.
     */
    private void connectBox(String boxID) {
        isConnecting = true;
        mPresenter.connectBoxWitchBoxID(boxID, mGetControl);
    }

    /**
     * 显示dropDown按钮展开动画
     */
    private void showDropDownBtnShowAnim() {
        if (!dropDownBtnShowing) {
            // Pivots at the view's centre (0.5, 0.5 relative to itself). With setFillAfter, the
            // arrow stays at 180 degrees after the 200 ms animation ends.
            RotateAnimation animation = new RotateAnimation(0f, 180f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(200);
            animation.setInterpolator(new DecelerateInterpolator(1.0f));
            animation.setFillAfter(true);
            mDropDownButton.startAnimation(animation);
            dropDownBtnShowing = true;
        }
    }

    private void showBoxIDList() {
        // The adapter items are refreshed before showDropDown so the popup lists the current
        // history.
        mAdapter.setmItems();
        mBoxId.showDropDown();
    }

    /**
     * 显示dropDown按钮收起动画
     */
    private void showDropDownBtnHideAnim() {
        if (dropDownBtnShowing) {
            // Turning from 180 to 360 degrees finishes a full turn, so the arrow looks as it did
            // before the show animation.
            RotateAnimation animation = new RotateAnimation(180f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(200);
            animation.setInterpolator(new DecelerateInterpolator(1.0f));
            animation.setFillAfter(true);
            mDropDownButton.startAnimation(animation);
            dropDownBtnShowing = false;
        }
    }

    /**
     * 输入框下面的tips提示图片显示控制
     *
     * @param isShow
     */
    private void updateTipsLayout(boolean isShow) {
        // The tips image is shown only when isShow is true and the field has no focus. For
        // example, closing the list while the field still has focus keeps the tips hidden.
        if (!isShow) {
            mImgTips.setVisibility(View.GONE);
        } else if (!mBoxId.hasFocus()) {
            if (mImgTips.getVisibility() != View.VISIBLE) {
                mImgTips.setVisibility(View.VISIBLE);
            }
        } else {
            mImgTips.setVisibility(View.GONE);
        }
    }

    /**
     * Kept as a field so onDestroy can remove the same Runnable that onResume posted.
     */
    final Runnable goToMain = new Runnable() {
        public void run() {
            showMainActivity();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.start();
        // Opens the main screen 500 ms after resume only when the presenter reports data ready and
        // a connect is still marked in progress.
        if (mPresenter.isConferenceDataReady()) {
            if (isConnecting) {
                QSRemoteControllerSDK.getHandler().postDelayed(goToMain, 500);
            }
        }
    }

    @Override
    protected void onPause() {
        mPresenter.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending goToMain so it cannot start PTZActivity after this activity is gone.
        QSRemoteControllerSDK.getHandler().removeCallbacks(goToMain);
        super.onDestroy();
    }


    private String getLoginUserOfEmail() {
        // Returns the user id as a string. It is the preference key, so each login user has a
        // separate history.
        return !TextUtils.isEmpty(String.valueOf(LoginInfoData.getInstance().getUserId())) ?
                (String.valueOf(LoginInfoData.getInstance().getUserId())) : "getLoginUserOfEmail";
    }

    /**
     * 本地读取已连接盒子ID列表
     *
     * @return
     */
    private ArrayList<ConnectBoxInfo> getLocalCacheBoxIDList() {
        // Starts as an empty list, so a missing preference or bad JSON yields an empty history.
        // Gson's result replaces it only when the JSON text is not empty.
        ArrayList<ConnectBoxInfo> boxIdList = new ArrayList<>();
        Gson gson = new Gson();
        String json = StringUtils
                .getPreferencesValue(QSRemoteControllerSDK.getContext(), getLoginUserOfEmail());
        try {
            if (!TextUtils.isEmpty(json)) {
                Type type = new TypeToken<ArrayList<ConnectBoxInfo>>() {
                }.getType();
                boxIdList = gson.fromJson(json, type);
            }
        } catch (JsonSyntaxException e) {
            // Malformed JSON is only logged, and the empty list from above is returned.
            CLogCatAdapter.i(TAG, "getLocalCachePhoneNumberList:" + e.getMessage());
        }
        return boxIdList;
    }

    /**
     * 本地缓存对应登录帐号 Json串
     *
     * @param boxID
     */
    private void cacheBoxIDList(String boxID) {
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(boxID)) {
            // The entry records the ID along with the current login nickname.
            ConnectBoxInfo dataBean = new ConnectBoxInfo(boxID, LoginInfoData.getInstance().getNickName());
            if (mBoxIDList != null) {
                // Finding the ID again relies on ConnectBoxInfo's equality. A match is removed so
                // the re-added entry moves to the front instead of appearing twice.
                int pos = mBoxIDList.indexOf(dataBean);
                if (pos > -1) {
                    mBoxIDList.remove(pos);
                }
                mBoxIDList.add(0, dataBean);
                // The trim runs after the insert and fires once the size exceeds MAX_HISTORY, so
                // at most five entries are kept. For example, five stored plus one new makes six,
                // and the oldest is removed, leaving five.
                if (mBoxIDList.size() > MAX_HISTORY) {
                    mBoxIDList.remove(mBoxIDList.size() - 1);
                }
                // The whole list is serialized and written back under the same user key that
                // getLocalCacheBoxIDList reads.
                String json = gson.toJson(mBoxIDList);
                if (!TextUtils.isEmpty(json)) {
                    StringUtils.setPreferencesValue(this, getLoginUserOfEmail(), json);
                }
            }
        }
    }

    @Override
    public void showMainActivity() {
        // Clearing the flag first stops a later onResume from scheduling this method again. The
        // box ID is cached from the current field text.
        isConnecting = false;
        cacheBoxIDList(getBoxId());
        // 清空所有计时器
        StringUtils.setPreferencesValue(QSRemoteControllerSDK.getContext(), "selfMuteTipsTime", "0");
        StringUtils.setPreferencesValue(QSRemoteControllerSDK.getContext(), "bigModeTipsTime", "0");
        StringUtils.setPreferencesValue(QSRemoteControllerSDK.getContext(), "allMuteTipsTime", "0");
        StringUtils.setPreferencesValue(QSRemoteControllerSDK.getContext(), "entryBigModeTipsTime", "0");
        StringUtils.setPreferencesValue(QSRemoteControllerSDK.getContext(), "bigModeOperationTipsTime", "0");
        StringUtils.setPreferencesValue(QSRemoteControllerSDK.getContext(), "transferSpeaker", "0");
        StringUtils.setPreferencesValue(QSRemoteControllerSDK.getContext(), "firstEntryBigModeTipsTime", "0");
        // The SDK's all-mute flag is reset only when it is set.
        if (QSRemoteControllerSDK.isDoneAllMute()) {
            QSRemoteControllerSDK.setDoneAllMute(false);
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // PTZActivity is started with isFirstLogin true, and this screen finishes so it is not
        // left on the back stack.
        intent.putExtra("isFirstLogin", true);
        intent.setClass(this, PTZActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    public void invalidNetwork() {
        // Offers a go-to-settings or cancel choice. Its request code is 0, and DialogListener
        // handles the buttons.
        SimpleDialogFragment newFragment = SimpleDialogFragment.makeConfirmCancel(Integer.valueOf(0),
                R.string.gsdk_control_prompt_connect_new, QSRemoteControllerSDK.getContext(), false,
                R.string.gsdk_control_go_setting, R.string.gsdk_control_common_cancel_btn_title);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        newFragment.setListener(DialogListener);
        newFragment.show(ft, "dialog");
    }

    @Override
    public void showErrorMessage(String message) {
        PromptUtil.prompt(this, message, Integer.MAX_VALUE, null);
    }

    @Override
    public void showQsAlertMessage(String title, String message) {
        // The title passed in is ignored: the dialog always gets an empty title and an acknowledge
        // button.
        super.showAlertDialog("", message, R.string.gsdk_control_i_know);
    }

    @Override
    public void finishView(String failedReason) {
        // A non-empty reason is reported to LoginInfoData before the close. A null or empty reason
        // skips that report.
        if (failedReason != null && failedReason.length() > 0) {
            LoginInfoData.getInstance().joinConferenceWithBoxIdFailed(failedReason);
        }
        // The finish is delayed 500 ms and posted on the Connect button's view.
        mBtnConnectBox.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }

    @Override
    public void showEnterConferenceFailed(long errorCode, String boxNickName) {
        // Holds the message to show or report. Several branches leave it null, which skips the
        // final prompt unless the join-with-box-ID mode calls finishView.
        String str_namewith_colon = null;
        // Code 7 sets a login error message and unbinds. The message is then handled by the shared
        // tail of this method.
        if (errorCode == 7) {
            str_namewith_colon = getString(R.string.gsdk_control_login_error);
            mPresenter.unBindFromBox();
        } else if (errorCode == 1002) {
            // In join-with-box-ID mode this closes the screen. Otherwise a close-only dialog is
            // shown and the box is unbound.
            if (LoginInfoData.isJoinConferenceWithBoxId()) {
                finishView(str_namewith_colon);
            } else {
                SimpleDialogFragment newFragment = SimpleDialogFragment.makeClose(0, Integer.valueOf(0), R.string
                                .gsdk_control_only_interrup_remote_control,
                        QSRemoteControllerSDK.getContext(), false, R.string.gsdk_control_i_know);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                newFragment.show(ft, "dialog");
                mPresenter.unBindFromBox();
            }
        } else if (errorCode == 1004 || errorCode == 1003) {
            // In join mode, the unformatted message is reported while closing. Otherwise the box
            // nickname fills the message, and the dialog's buttons route through DialogListener
            // (take control or unbind).
            if (LoginInfoData.isJoinConferenceWithBoxId()) {
                finishView(getString(R.string.gsdk_control_remote_control_box));
            } else {
                String msg = MessageFormat.format(getString(R.string.gsdk_control_remote_control_box),
                        boxNickName);
                SimpleDialogFragment newFragment = SimpleDialogFragment.makeConfirmCancel(
                        DIFFERENT_ACCOUNT_PASSWORD_REQUEST_CODE, Integer.valueOf(0), msg,
                        QSRemoteControllerSDK.getContext(), false, R.string.gsdk_control_get_the_remote_control,
                        R.string.gsdk_control_temporary_remote_control);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                newFragment.setListener(DialogListener);
                newFragment.show(ft, "dialog");
            }
        } else {
            // Every other code unbinds first and then picks a message. For example, 1005 formats
            // gsdk_control_failure_to_join with the code in the user's locale.
            mPresenter.unBindFromBox();
            switch ((int) errorCode) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 1002:
                case 1006:
                case 1007:
                case 1009:
                case 1011:
                case 1012:
                case 1013:
                case 1019:
                    str_namewith_colon = QSRemoteControllerSDK.getContext().getString(
                            R.string.gsdk_control_errorcode_conference_enter_early);
                    break;
                case 1000:
                case 1001:
                case 1005:
                    // The numeric error code is formatted into the localized string using the
                    // user's locale.
                    str_namewith_colon = String.format(LocaleUtils.getUserLocale(
                            QSRemoteControllerSDK.getContext()), QSRemoteControllerSDK.getContext()
                            .getString(R.string.gsdk_control_failure_to_join), errorCode);
                    break;
                case 1008:
                    str_namewith_colon = getString(R.string.gsdk_control_account_disable);
                    break;
                case 1010:
                    str_namewith_colon = getString(R.string.gsdk_control_account_arrearage);
                    break;
                case 1014:
                    str_namewith_colon = getString(R.string.gsdk_control_master_existed);
                    break;
                case 1017:
                    str_namewith_colon = getString(R.string.gsdk_control_conference_unexist);
                    break;
                case 1018:
                    str_namewith_colon = getString(R.string.gsdk_control_conference_ended);
                    break;
                case 1020:
                    str_namewith_colon = getString(R.string.gsdk_control_master_existed);
                    break;
                case 1021:
                    str_namewith_colon = getString(R.string.gsdk_control_confuser_existed);
                    break;
                case 1022:
                    str_namewith_colon = getString(R.string.gsdk_control_conference_locked);
                    break;
                case 1023:
                    str_namewith_colon = getString(R.string.gsdk_control_confuser_overflow);
                    break;
                case 1026:
                    str_namewith_colon = getString(R.string.gsdk_control_mater_email_pw_error);
                    break;
                case 1027:
                    str_namewith_colon = getString(R.string.gsdk_control_authcode_error);
                    break;
                case 1034:
                    str_namewith_colon = getString(R.string.gsdk_control_conference_record_unexist);
                    break;
                case 1039:
                    str_namewith_colon = getString(R.string.gsdk_control_box_auth_failed);
                    break;
                case 1040:
                    str_namewith_colon = getString(R.string.gsdk_control_conf_code_error);
                    break;
                case 1041:
                    str_namewith_colon = getString(R.string.gsdk_control_acc_box_in_conf);
                    break;
                case 1102:
                case 1103:
                    str_namewith_colon = String.format(LocaleUtils.getUserLocale(
                            QSRemoteControllerSDK.getContext()), QSRemoteControllerSDK.getContext()
                            .getString(R.string.gsdk_control_no_network), errorCode);
                    break;
                case 1024:
                case 1030:
                case 1031:
                case 1032:
                case 1033:
                case 1035:
                case 1100:
                case 1101:
                // Codes without a case show an alert at once. They leave the message null, so the
                // final prompt does not fire.
                default:
                    String sDisplayMessageDefault = QSRemoteControllerSDK.getContext()
                            .getString(R.string.gsdk_control_system_error);
                    sDisplayMessageDefault = String.format(LocaleUtils.getUserLocale(
                            QSRemoteControllerSDK.getContext()), sDisplayMessageDefault, errorCode);
                    showAlertDialog("", sDisplayMessageDefault, R.string.gsdk_control_i_know);
                    break;
            }

        }
        // In join-with-box-ID mode, the chosen message is reported as the failure reason and the
        // screen closes. Otherwise a non-empty message is shown as a prompt.
        if (LoginInfoData.isJoinConferenceWithBoxId()) {
            finishView(str_namewith_colon);
        } else if (!TextUtils.isEmpty(str_namewith_colon)) {
            PromptUtil.prompt(this, str_namewith_colon, Integer.MAX_VALUE, null);
        }
    }

    @Override
    public void showBindStatus(long errorCode) {
        // Codes 1 and 2 each have their own message. Any other code uses the generic connect-fail
        // message. In join mode each closes the screen with that message; otherwise it shows a
        // close-only dialog with no listener attached.
        if (errorCode == 1) {
            if (LoginInfoData.isJoinConferenceWithBoxId()) {
                finishView(QSRemoteControllerSDK.getContext().getString(R.string
                        .gsdk_control_connect_prompt_str_findfail));
            } else {
                SimpleDialogFragment newFragment = SimpleDialogFragment.makeClose
                        (NETWORK_CHECK_REQUEST_CODE, Integer.valueOf(0), R.string.gsdk_control_connect_prompt_str_findfail,
                                QSRemoteControllerSDK.getContext(), false);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                newFragment.show(ft, "dialog");
            }
        } else if (errorCode == 2) {
            if (LoginInfoData.isJoinConferenceWithBoxId()) {
                finishView(QSRemoteControllerSDK.getContext().getString(R.string
                        .gsdk_control_connect_prompt_str_kerrortvboxfail));
            } else {
                SimpleDialogFragment newFragment = SimpleDialogFragment.makeClose
                        (NETWORK_INTERRUPT_REQUEST_CODE, Integer.valueOf(0), R.string.gsdk_control_connect_prompt_str_kerrortvboxfail,
                                QSRemoteControllerSDK.getContext(), false);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                newFragment.show(ft, "dialog");
            }
        } else {
            if (LoginInfoData.isJoinConferenceWithBoxId()) {
                finishView(QSRemoteControllerSDK.getContext().getString(R.string
                        .gsdk_control_connect_prompt_str_connectfail));
            } else {
                SimpleDialogFragment newFragment = SimpleDialogFragment.makeClose
                        (CONNECT_FAIL_REQUEST_CODE, Integer.valueOf(0), R.string.gsdk_control_connect_prompt_str_connectfail,
                                QSRemoteControllerSDK.getContext(), false);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                newFragment.show(ft, "dialog");
            }
        }
    }

    @Override
    public void boxAccountStatus(boolean isValid) {
        // On a valid account the connect starts. getBoxId is re-read here, so the text in the
        // field at that moment is what gets connected.
        if (isValid) {
            if (getBoxId() != null) {
                connectBox(getBoxId());
            }
        }
    }

    /**
     * A 7-character entry gets the "GN3288BOX" prefix, and a 9-character one gets "GN3288V".
     * Either way the result is 16 characters: "ab12345" becomes "GN3288BOXAB12345". A 16-character
     * entry must already start with one of those prefixes, compared after uppercasing. Any other
     * length, a wrong prefix or an empty field shows an error and returns null.
     */
    private String getBoxId() {
        String mBoxIdStr = null;
        if (!TextUtils.isEmpty(mBoxId.getText())) {
            if (mBoxId.getText().length() == 7) {
                mBoxIdStr = "GN3288BOX" + mBoxId.getText().toString().toUpperCase();
            } else if (mBoxId.getText().length() == 9) {
                mBoxIdStr = "GN3288V" + mBoxId.getText().toString().toUpperCase();
            } else if (mBoxId.getText().length() == 16) {
                if (mBoxId.getText().toString().toUpperCase().startsWith("GN3288V") ||
                        mBoxId.getText().toString().toUpperCase().startsWith("GN3288BOX")) {
                    mBoxIdStr = mBoxId.getText().toString().toUpperCase();
                } else {
                    showErrorMessage(QSRemoteControllerSDK.getContext().getString
                            (R.string.gsdk_control_please_enter_correct_box_id));
                }
            } else {
                showErrorMessage(QSRemoteControllerSDK.getContext().getString
                        (R.string.gsdk_control_please_enter_correct_box_id));
            }
        } else {
            showErrorMessage(QSRemoteControllerSDK.getContext().getString
                    (R.string.gsdk_control_please_enter_correct_box_id));
        }
        return mBoxIdStr;
    }

    @Override
    public void showBDevGetServerListFailed() {
        // A close-only dialog in dark gray. Its button reaches the B_DEV_GET_SERVER_LIST_FAILED
        // branch of DialogListener, which leaves the SDK and finishes.
        SimpleDialogFragment newFragment = SimpleDialogFragment.makeClose
                (B_DEV_GET_SERVER_LIST_FAILED, Integer.valueOf(0), R.string.gsdk_control_account_is_not_opened,
                        QSRemoteControllerSDK.getContext(), false, R.string
                                .gsdk_control_i_know, R.color.gsdk_control_dark_gray);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        newFragment.setListener(DialogListener);
        newFragment.show(ft, "dialog");
    }

    @Override
    public void showDialog() {
        // A progress dialog with a find-box message; the false argument is passed to
        // startProgressDialog.
        startProgressDialog(getResources().getString(R.string
                .gsdk_control_progress_prompt_findbox), false);
    }

    @Override
    public void cancelDialog() {
        stopProgressDialog();
    }

    @Override
    public SimpleDialogFragment.SimpleDialogListener getDialogListener() {
        return DialogListener;
    }

    @Override
    public void onItemClicked(ConnectBoxInfo dataBean) {
    }
}
