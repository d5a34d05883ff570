/*
 * Lets the user configure and request a share link for one file: who may open it (anyone, or only
 * with a password), when it expires, and whether it allows preview, download and upload. onCreate
 * reads the file and permission data from the launching intent. initData fills the defaults and
 * the inherited permission flags, and initView then binds the switches to those flags. The dialogs
 * opened from onClick write the link state into shared fields: mLinkScope, mLinkPassword,
 * mLinkDeadLine and mLinkDay. The share menu item sends those fields to YKHttpEngine.getFileLink,
 * and the reply comes back through onReceivedData, which copies the link or shows an error.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.data.ShareLinkData;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.views.SwitchButton;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is itself the click, network-data, date-change and time-change listener, so every
 * row click, picker change and server reply is handled by methods of this class.
 */
@NBSInstrumented
public class LinkSettingActivity extends BaseActionBarActivity implements
        View.OnClickListener, HttpEngine.DataListener,
        DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    /**
     * Scope value sent when the link is open to everyone. Password mode sends an empty scope
     * instead, and the share check depends on that.
     */
    private static final String LINK_PERMISSIONS_SCOPE_ALL = "0";
    private static final String LINK_PERMISSIONS_SCOPE_COMPANY = "1";
    /**
     * Longest password accepted by the password dialog. Twelve characters pass; a thirteenth shows
     * the length tip and disables OK.
     */
    private static final int LINK_PASSWORD_LENGTH = 12;

    private static final boolean PREVIEW_PERMISSION_DEFAULT = true;
    private static final boolean DOWNLOAD_PERMISSION_DEFAULT = true;
    private static final boolean UPLOAD_PERMISSION_DEFAULT = false;

    /**
     * Trace handle for the tracing instrumentation calls made in the lifecycle methods.
     */
    public NBSTraceUnit _nbs_trace;

    /**
     * Action code taken from the intent and passed unchanged to getFileLink.
     */
    private int mShareAction;
    private String mShareHandle;
    /**
     * Expiry sent to the server: a ten-digit seconds timestamp, or "-1" when the link never
     * expires.
     */
    private String mLinkDeadLine;
    private String mLinkScope;
    private String mLinkPassword;
    /**
     * Expiry choice sent to the server: "-1", "2", "7" or "30" for the presets, or "0" for a
     * custom date.
     */
    private String mLinkDay;
    private FileData mFileData;
    /**
     * Task returned by getFileLink, kept so the loading dialog can be tied to it.
     */
    private AsyncTask mGetLinkTask;

    /**
     * One formatter for pattern yyyy/MM/dd HH:mm, used both to parse and to format. It is created
     * in initData, so no date helper can run before initData.
     */
    private SimpleDateFormat sdf;
    private RelativeLayout mRl_Date;
    private RelativeLayout mLi_Password;
    private RelativeLayout mRl_FailureTime;
    private RelativeLayout mRl_UploadPermission;

    private TextView mTv_ExpirationDate; //展示选择的过期日期
    private TextView mTv_PermissionsHint;//权限提示
    private TextView mTv_PasswordStatus;//密码
    private TextView mTv_FailureTimeHint; //失效时间提示

    private Calendar mCalendar;
    private DatePicker datePicker;
    private TimePicker timePicker;


    private SwitchButton mPreviewSwitchButton;
    private SwitchButton mDownloadSwitchButton;
    private SwitchButton mUploadSwitchButton;

    /**
     * Picker state written by the date and time listeners. mDate ends in a space, so mDate + mTime
     * forms a string that sdf can parse.
     */
    private String mDate;
    private String mTime;
    private String mDateTime;

    private int mEntId;
    /**
     * Flags from PropertyData.getPropertyAccess, filled in initData. They set each switch's
     * starting state and whether it can be changed.
     */
    private boolean mDownloadPermissionFromFile;
    private boolean mPreviewPermissionFromFile;
    private boolean mUploadPermissionFromFile;

    private int mOrgId = 0;
    private String mEntName = "";
    private View mBtn_PasswordOk;
    /**
     * Permission data passed in the intent; initData gives it to getPropertyAccess along with the
     * file's own permission data.
     */
    private PropertyData mMountPropertyData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the whole creation is measured;
        // activityCreateEndIns closes it at the end.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_setting);
        Intent intent = getIntent();
        mShareAction = intent.getIntExtra("shareAction", 0);
        mShareHandle = intent.getStringExtra("shareTitle");
        mFileData = intent.getParcelableExtra("filedata");
        mOrgId = intent.getIntExtra("org_id", 0);
        mEntId = intent.getIntExtra("ent_id", 0);
        mMountPropertyData = intent.getParcelableExtra("mount_property_data");

        // Name lookup runs only for a positive enterprise id. The returned record is dereferenced
        // directly, so the id must be known to MountDataBaseManager.
        if (mEntId > 0) {
            mEntName = MountDataBaseManager.getInstance().getEntDataFromEntId(
                    mEntId).getEntName();
        }
        // initData must run first, because initView reads the permission flags and the formatter
        // that initData sets.
        initData();
        initView();
        NBSAppInstrumentation.activityCreateEndIns();
    }


    public void initView() {
        mTv_PermissionsHint = (TextView) findViewById(R.id.tv_link_permissions_hint);
        mTv_PasswordStatus = (TextView) findViewById(R.id.tv_link_password_hint);
        mTv_ExpirationDate = (TextView) findViewById(R.id.tv_link_expiration_time_hint);
        mLi_Password = (RelativeLayout) findViewById(R.id.rl_link_password);
        mRl_Date = (RelativeLayout) findViewById(R.id.rl_link_expiration_time);
        mRl_FailureTime = (RelativeLayout) findViewById(R.id.rl_link_time_setting);
        mTv_FailureTimeHint = (TextView) findViewById(R.id.tv_link_time_setting_hint);
        mRl_UploadPermission=(RelativeLayout)findViewById(R.id.rl_link_upload_permission);
        setTitle(mShareHandle);
        mTv_FailureTimeHint.setText(R.string.link_time_setting_hint);
        mTv_PermissionsHint.setText(R.string.link_permissions_hint);
        mLi_Password.setVisibility(View.GONE);
        // The upload row is shown only when getDir() returns 1; otherwise it is hidden.
        if(mFileData.getDir()==1){
            mRl_UploadPermission.setVisibility(View.VISIBLE);
        }else{
            mRl_UploadPermission.setVisibility(View.GONE);
        }
        mPreviewSwitchButton = (SwitchButton) findViewById(R.id.btn_link_preview_permission);
        mDownloadSwitchButton = (SwitchButton) findViewById(R.id.btn_link_download_permission);
        mPreviewSwitchButton
                .setChecked(mPreviewPermissionFromFile);

        // Download starts checked only when the file allows it, and it stays disabled when the
        // file does not.
        mDownloadSwitchButton
                .setChecked(mDownloadPermissionFromFile);
        mDownloadSwitchButton
                .setEnabled(mDownloadPermissionFromFile);
        // When download is on, preview is locked on, matching the rule the download listener keeps
        // below.
        if(mDownloadPermissionFromFile)
            mPreviewSwitchButton.setEnabled(false);

        mPreviewSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only unchecking is checked: turning preview off is undone if no other permission
                // would stay on.
                if (!isChecked) {
                    checkTheSwitchButtonSettings(buttonView);
                }
            }
        });

        mDownloadSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning download off unlocks preview. Turning it on forces preview on and locks
                // it, so a downloadable link is always previewable.
                if (!isChecked) {
                    mPreviewSwitchButton.setEnabled(true);
                } else {
                    mPreviewSwitchButton.setEnabled(false);
                    mPreviewSwitchButton.setChecked(true);
                }
            }
        });

        mUploadSwitchButton = (SwitchButton) findViewById(R.id.btn_link_upload_permission);
        // Upload always starts off, even when inherited access allows it; inherited access only
        // decides whether the user can turn it on.
        mUploadSwitchButton.setChecked(false);
        mUploadSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    checkTheSwitchButtonSettings(buttonView);
                }
            }
        });

        mUploadSwitchButton.setEnabled(mUploadPermissionFromFile);

        // All four rows send clicks to onClick, which tells them apart by view id.
        findViewById(R.id.rl_link_permissions).setOnClickListener(this);
        mLi_Password.setOnClickListener(this);
        mRl_Date.setOnClickListener(this);
        mRl_FailureTime.setOnClickListener(this);
    }

    public void initData() {
        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        mCalendar = Calendar.getInstance();
        // Strings are built without zero padding, and Calendar.MONTH is zero-based, hence the +1.
        // A minute value of 5 gives ":5", which sdf still parses.
        mDate = mCalendar.get(Calendar.YEAR) + "/"
                + ((mCalendar.get(Calendar.MONTH)) + 1) + "/"
                + String.valueOf(mCalendar.get(Calendar.DAY_OF_MONTH)) + " ";
        mTime = String.valueOf(mCalendar.get(Calendar.HOUR_OF_DAY)) + ":"
                + String.valueOf(mCalendar.get(Calendar.MINUTE));
        mDateTime = mDate + mTime;
        // The default expiry is the end of the day seven days from now, matching the default
        // mLinkDay of "7".
        mLinkDeadLine = getExpirDate(7);
        mLinkScope = LINK_PERMISSIONS_SCOPE_ALL;
        mLinkPassword = "";
        mLinkDay = "7";

        //权限继承
        mUploadPermissionFromFile=PropertyData.getPropertyAccess(mEntId
                ,mFileData.getPermissionPropertyData(),mMountPropertyData,11);
        mPreviewPermissionFromFile=PropertyData.getPropertyAccess(mEntId
                ,mFileData.getPermissionPropertyData(),mMountPropertyData,12);
        mDownloadPermissionFromFile=PropertyData.getPropertyAccess(mEntId
                ,mFileData.getPermissionPropertyData(),mMountPropertyData,10);
    }

    /**
     * Encodes the switches as three characters: preview, download, upload. For example, preview
     * on, download on and upload off gives "110".
     */
    private String getLinkPermission() {
        return (mPreviewSwitchButton.isChecked() ? "1" : "0")
                + (mDownloadSwitchButton.isChecked() ? "1" : "0")
                + (mUploadSwitchButton.isChecked() ? "1" : "0");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_link_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        int id = item.getItemId();
        if (id == R.id.btn_menu_share_link) {
            // An empty scope means password mode was chosen, so sharing is refused until a
            // password has been set.
            if (TextUtils.isEmpty(mLinkScope) && TextUtils.isEmpty(mLinkPassword)) {
                UtilDialog.showNormalToast(R.string.link_password_warning_toast);
            } else {
                //生成链接工具
                mGetLinkTask = YKHttpEngine.getInstance().getFileLink(
                        this, mShareAction, mFileData,
                        mLinkDeadLine, getLinkPermission(),
                        mLinkPassword, mLinkScope,
                        mLinkDay);
                // Shows a loading dialog that stays until onReceivedData handles the response with
                // API_ID_FILE_LINK.
                UtilDialog.showDialogLoading(this, getString(R.string.tip_is_getting_link), mGetLinkTask);
            }
        }
        // Every menu item, share included, is still passed to the superclass.
        boolean handled = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return handled;
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        // Scope dialog: its items come from R.array.link_items, and the position picked decides
        // scope and password.
        if (id == R.id.rl_link_permissions) {
            final String[] mPermissionsStr = getResources().getStringArray(
                    R.array.link_items);
            DialogHelper.build(this)
                    .setItems(mPermissionsStr)
                    .setTitle(R.string.link_permissions_dialog_title)
                    .setListItemClickListener(new DialogHelper.ItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            switch (position) {
                                case 0:
                                    // Position 0 opens the link to everyone: hides the password
                                    // row, sets scope "0", clears any password and resets its
                                    // hint.
                                    mLi_Password.setVisibility(View.GONE);
                                    mTv_PermissionsHint.setText(mPermissionsStr[position]);
                                    mLinkScope = LINK_PERMISSIONS_SCOPE_ALL;
                                    mLinkPassword = "";
                                    mTv_PasswordStatus.setText(R.string.link_password_hint);
                                    break;
                                case 1:
                                    // Position 1 shows the password row and empties the scope. A
                                    // password is then required before the share item proceeds.
                                    mLi_Password.setVisibility(View.VISIBLE);
                                    mTv_PermissionsHint.setText(mPermissionsStr[position]);
                                    mLinkScope = "";
                                    break;
                            }
                        }
                    }).create().show();

        } else if (id == R.id.rl_link_password) {
            setLinkPassword();

        } else if (id == R.id.rl_link_time_setting) {
            // Expiry dialog: positions 0 to 4 map to never, 2, 7 and 30 days, and a custom date.
            final String[] timeItems = getResources().getStringArray(
                    R.array.link_failure_time_items);
            DialogHelper.build(this)
                    .setItems(timeItems)
                    .setTitle(R.string.link_time_dialog_title)
                    .setListItemClickListener(new DialogHelper.ItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            switch (position) {
                                case 0:
                                    mRl_Date.setVisibility(View.GONE);
                                    mTv_FailureTimeHint.setText(timeItems[position]);
                                    // "-1" in both fields marks a link that never expires.
                                    mLinkDeadLine = "-1";
                                    mLinkDay = "-1";
                                    break;
                                case 1:
                                    mRl_Date.setVisibility(View.GONE);
                                    mTv_FailureTimeHint.setText(timeItems[position]);
                                    // Preset expiries end at 23:59 of the target day, as worked
                                    // out by getExpirDate.
                                    mLinkDeadLine = getExpirDate(2);
                                    mLinkDay = "2";
                                    break;
                                case 2:
                                    mRl_Date.setVisibility(View.GONE);
                                    mTv_FailureTimeHint.setText(timeItems[position]);
                                    mLinkDeadLine = getExpirDate(7);
                                    mLinkDay = "7";
                                    break;
                                case 3:
                                    mRl_Date.setVisibility(View.GONE);
                                    mTv_FailureTimeHint.setText(timeItems[position]);
                                    mLinkDeadLine = getExpirDate(30);
                                    mLinkDay = "30";
                                    break;
                                case 4:
                                    // Custom date: shows the date row, pre-fills it with the 7-day
                                    // default, sends mLinkDay "0", and opens the picker at once.
                                    mRl_Date.setVisibility(View.VISIBLE);
                                    mTv_FailureTimeHint.setText(timeItems[position]);
                                    mTv_ExpirationDate.setText(getStrTime(getExpirDate(7)));
                                    mLinkDeadLine = getExpirDate(7);
                                    mLinkDay = "0";
                                    calendarSelectDialog();
                                    break;
                            }
                        }

                    }).create().show();

        } else if (id == R.id.rl_link_expiration_time) {
            calendarSelectDialog();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    public void setLinkPassword() {
        View v = getLayoutInflater().inflate(
                R.layout.alert_dialog_edit_with_check, null);
        final EditText editText = (EditText) v.findViewById(R.id.dialog_edit);
        editText.setHint(getResources().getString(R.string.link_password_dialog_hint));
        // Visible-password input with no suggestions, so the user can read what they type.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        final TextView textView = (TextView) v.findViewById(R.id.dialog_check);

        DialogHelper creater = DialogHelper.build(this)
                .setTitle(getResources().getString(R.string.link_password_dialog_title))
                .setView(v);
        creater.setOnNegativeListener(new DialogHelper.DialogBtnListener() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setAutoDismiss(false);
        creater.setOnPositiveListener(new DialogHelper.DialogBtnListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                // The OK button is enabled only for valid input, so the stored password has
                // already passed the checks below.
                textView.setVisibility(View.GONE);
                mLinkPassword = editText.getText().toString();
                mTv_PasswordStatus.setText(mLinkPassword);
                dialog.dismiss();
            }
        });

        creater.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The OK button exists only once the dialog is shown, so it is looked up here. It
                // starts disabled because the field starts empty.
                mBtn_PasswordOk = ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE);
                mBtn_PasswordOk.setEnabled(false);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Only ASCII letters and digits, at least one character, count as a valid
                        // password.
                        String regex = "^[A-Za-z0-9]+$";
                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(s);
                        boolean isSpecialContain = matcher.matches();
                        boolean isContainLength = s.length() > LINK_PASSWORD_LENGTH;
                        // Invalid characters show the first tip. Otherwise the length tip is shown
                        // only when the input has more than 12 characters.
                        if (!isSpecialContain) {
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(R.string.link_password_dialog_tip_one);
                        } else {
                            textView.setVisibility(View.GONE);
                            if(isContainLength){
                                textView.setVisibility(View.VISIBLE);
                                textView.setText(R.string.link_password_dialog_tip_two);
                            }else{
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // OK is enabled only for non-blank, purely alphanumeric input of at most
                        // 12 characters: "abc123" enables it, while "abc 12" or thirteen letters
                        // do not.
                        mBtn_PasswordOk.setEnabled(TextUtils.isEmpty(s.toString().trim()) || s.length() <= 0 || !isSpecialContain || isContainLength ? false : true);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        });

        creater.create().show();
        // Opens the keyboard on the password field right after the dialog is shown.
        Util.showSoftKeyBoard(this, editText);
    }

    public void calendarSelectDialog() {
        //设置自定义 Layout
        LinearLayout calenderLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_datetime, null);
        datePicker = (DatePicker) calenderLayout.findViewById(R.id.datepicker);
        timePicker = (TimePicker) calenderLayout.findViewById(R.id.timepicker);
        initDate(datePicker, timePicker);
        timePicker.setIs24HourView(true); // 默认24小时制，设置24小时制
        timePicker.setOnTimeChangedListener(this); // 监听时间设置
        DialogHelper creater = DialogHelper.build(this);
        creater.setTitle(getString(R.string.link_calendar_dialog_title))
                .setView(calenderLayout)
                .setOnPositiveListener(new DialogHelper.DialogBtnListener() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        // The listeners have been keeping mDate and mTime current, so together
                        // they give the picked moment in sdf's format.
                        mDateTime = mDate + mTime;
                        // Compares in milliseconds against the current time. Only a future moment
                        // is accepted.
                        long tempDeadLine = Long.valueOf(getThirteenTimeStamp(mDateTime));
                        if (tempDeadLine > System.currentTimeMillis()) {
                            // Stores the picked moment as a ten-digit seconds timestamp, the same
                            // form that getExpirDate returns.
                            mLinkDeadLine = getTimeStamp(mDateTime);
                        } else {
                            // A past or current moment falls back to the 7-day default and shows a
                            // warning toast.
                            mLinkDeadLine = getExpirDate(7);
                            UtilDialog.showNormalToast(R.string.link_calendar_dialog_warning_toast);
                        }
                        // Shows the chosen or fallback deadline in yyyy/MM/dd HH:mm form.
                        mTv_ExpirationDate.setText(getStrTime(mLinkDeadLine));
                    }
                }).setOkBtnStr(getString(R.string.link_calendar_dialog_settings)).setOnNegativeListener(null).create().show();
    }

    // 初始化
    public void initDate(DatePicker datePicker, TimePicker timePicker) {
        Calendar calendar = Calendar.getInstance();
        // init does not fire onDateChanged, and the time listener is attached only after this
        // call. So mDate and mTime are set here to the values the pickers start with.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), this);
        mDate = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/"
                + calendar.get(Calendar.DAY_OF_MONTH) + " ";
        mTime = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));//时
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));//分
    }

    //计算几天后当天23:59的十位时间戳
    public String getExpirDate(int day) {
        // Adds whole days in milliseconds: for day 7, 7 × 24 × 3600 × 1000 gives 604,800,000 ms.
        // The 1000L keeps the product in long arithmetic.
        long timeMillis = System.currentTimeMillis() + day * 24 * 3600 * 1000L;
        Date tempDate = new Date(timeMillis);
        String tempStr = sdf.format(tempDate);
        // Takes the HH:mm part after the space, for example "14:05", and replaces it with "23:59",
        // so the deadline is the end of the target day.
        String tempSub = tempStr.substring(tempStr.indexOf(" ") + 1);
        String tempDefault = tempStr.replaceAll(tempSub, "23:59");
        String timestampDefault = getTimeStamp(tempDefault);
        return timestampDefault;
    }

    //把时间转换成十位时间戳
    public String getTimeStamp(String time) {
        String timestampStr = "";
        try {
            Date xdate = sdf.parse(time);
            long timestamp = xdate.getTime();
            // Milliseconds are cut to their first ten digits, which drops the last three digits
            // and gives seconds for a thirteen-digit value.
            timestampStr = String.valueOf(timestamp).substring(0, 10);
        } catch (ParseException e) {
            // On a parse failure the method returns an empty string.
            e.printStackTrace();
        }
        return timestampStr;
    }

    //把时间转换成13位时间戳
    public String getThirteenTimeStamp(String time) {
        String timestampStr = "";
        try {
            Date tdate = sdf.parse(time);
            long timestamp = tdate.getTime();
            // Full milliseconds are kept here, so the result compares directly with
            // System.currentTimeMillis.
            timestampStr = String.valueOf(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestampStr;

    }

    public String getStrTime(String time) {
        // Expects a seconds timestamp, as from getTimeStamp, and multiplies it by 1000 before
        // formatting.
        long timeLong = Long.valueOf(time);
        String re_StrTime = sdf.format(new Date(timeLong * 1000L));
        return re_StrTime;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so +1 keeps mDate in the same unpadded form that initDate
        // uses.
        mDate = year + "/" + (monthOfYear + 1) + "/" + dayOfMonth + " ";
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Keeps mTime in sync with the picker, so the positive button reads the latest time.
        mTime = hourOfDay + ":" + minute;
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {

        // On ERROR_NETWORK_UNAVAILABLE, only an API_ID_FILE_LINK response closes the loading
        // dialog and shows the network toast. Every response with this errorId returns here.
        if (errorId == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            if (apiId == YKHttpEngine.API_ID_FILE_LINK) {
                UtilDialog.dismissLoadingDialog(this);
                UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
            }
            return;
        }

        // Only link replies are handled. The loading dialog opened by the share item is closed
        // before the result is checked.
        if (apiId == YKHttpEngine.API_ID_FILE_LINK) {
            UtilDialog.dismissLoadingDialog(this);
            if (object != null) {
                ShareLinkData data = (ShareLinkData) object;
                // Code 200 is success. Any other code shows the server's error message.
                if (data.getCode() == 200) {
                    String link = data.getLink();
                    // Action type 3 copies the link to the clipboard and closes the screen. Type 2
                    // shows a fixed toast, and other types do nothing.
                    switch (data.getShareLinkActionType()) {
                        case 2: {
                            UtilDialog.showNormalToast("调用蜜蜂动态");
                            break;
                        }
                        case 3: {
                            Util.copyToClipboard(this, link);
                            UtilDialog.showNormalToast(R.string.tip_link_copyed);
                            finish();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } else {
                    UtilDialog.showNormalToast(data.getErrorMsg());
                }
            } else {
                // A null reply means no data came back, so a connection-failure toast is shown.
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        }
    }

    /**
     * Called when preview or upload is turned off. If none of the other two permissions is still
     * on, it turns the switch back on and warns, so at least one permission stays on.
     */
    private void checkTheSwitchButtonSettings(CompoundButton cb) {
        boolean isValid = true;
        int id = cb.getId();
        if (id == R.id.btn_link_preview_permission) {
            if (!mDownloadSwitchButton.isChecked() && !mUploadSwitchButton.isChecked()) {
                isValid = false;
            }
        } else if (id == R.id.btn_link_download_permission) {
            if (!mPreviewSwitchButton.isChecked() && !mUploadSwitchButton.isChecked()) {
                isValid = false;
            }
        } else if (id == R.id.btn_link_upload_permission) {
            if (!mPreviewSwitchButton.isChecked() && !mDownloadSwitchButton.isChecked()) {
                isValid = false;
            }
        }

        if (!isValid) {
            // Re-checking fires the switch listener with isChecked true, so the check does not run
            // again.
            cb.setChecked(true);
            UtilDialog.showNormalToast(R.string.link_permission_warning_toast);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events are reported to the tracing instrumentation before normal handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        // The restart, resume, start and stop overrides wrap the superclass call with tracing
        // hooks and add no behaviour of their own.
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
