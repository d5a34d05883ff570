/*
 * Runs the feedback screen: the user types a message, may attach up to nine images, may enter a
 * phone number with a country code, and submits. Submit goes through attemptCommit, which either
 * zips and uploads the logs through LogService with uploadHandler as the callback, whose success
 * hands the returned URL to CommitFeedbackTask, or runs CommitFeedbackTask at once with an empty
 * URL. CommitFeedbackTask sends the URL, the text and the formatted phone number through the
 * settings manager on a thread pool, then shows the result banner and stores a success flag in
 * preferences. The callbacks share mInstance, which onDestroy nulls to stop UI work, and
 * curExecTask, which lets the log-upload wait dialog cancel a running commit. The activity owns
 * the attachment list and hands it to the adapter after every change.
 */
package com.sellelor.uc.activity.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.chat.AlbumsActivity;
import com.sellelor.uc.activity.chat.ViewImageActivity;
import com.sellelor.uc.activity.login.CountryCodeSelectActivity;
import com.sellelor.uc.adapter.FeedbackAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.JobHandler;
import com.sellelor.uc.base.log.LogService;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.settings.CountryCode;
import com.sellelor.uc.biz.settings.FeedAttach;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.view.MyGridView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Also serves as the adapter's attachment callback (preview, add, delete) and as the shared click
 * and focus listener for the screen's views.
 */
@NBSInstrumented
public class FeedBackActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, FeedbackAdapter.OnAttachClickListener {

    private static final String TAG = FeedBackActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;

    /**
     * Set in onCreate and nulled in onDestroy; the async callbacks test it for null to skip UI
     * work after the screen is gone.
     */
    private Context mInstance;
    private ImageView mBackBtn;
    private TextView mTitleTV;
    private EditText mInputET;
    private TextView mCommitBtn;
    private Switch mCommitLogCB;

    private LinearLayout localNumLayout;
    private EditText phoneNumET;
    private TextView countryCodeTV;
    private ImageView del_wholelineIV;

    private FeedbackAdapter adapter;
    /**
     * The activity's list of attachments; the adapter only sees it through setDataSet after each
     * add or delete.
     */
    private List<FeedAttach> attaches = new ArrayList<>(0);
    private MyGridView gridView;

    /**
     * Wait dialog owned by CommitFeedbackTask: created in onPreExecute, dismissed in onPostExecute
     * or onCancelled.
     */
    private Dialog mDialog;
    /**
     * Caps the attachments, both in the adapter and in addImage, which asks the album for only the
     * remaining slots, e.g. 4 attached gives a request for 5.
     */
    private static final int MAX_IMAGE_COUNT = 9;

    private String code;
    /**
     * Country code string shown on screen; "+86" is the default and also switches phone checks to
     * domestic rules.
     */
    private String selectedCode;
    /**
     * The commit task that is running, or null; the log-upload cancel listener uses it to stop the
     * commit as well.
     */
    private CommitFeedbackTask curExecTask;
    /**
     * Full object from the last country pick; when present it is sent back to the picker instead
     * of the bare code.
     */
    private CountryCode selectedCountryCode;

    private TextView tvPhoneTip;
    private LinearLayout llSubmitSuccess;
    private LinearLayout llSubmitFailure;
    private ImageView ivCloseSuccess;
    private ImageView ivCloseFailure;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_feedback);
        LogUtil.i(TAG, "onCreate");
        mInstance = this;
        // Order matters: initView finds the views that initData fills, and initListener needs the
        // adapter that initData creates.
        initView();
        initData();
        initListener();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        mBackBtn = (ImageView) findViewById(R.id.common_back_btn);
        mBackBtn.setVisibility(View.VISIBLE);
        mTitleTV = (TextView) findViewById(R.id.common_title_tv);
        mTitleTV.setText(R.string.setting_base_feed_back);
        mInputET = (EditText) findViewById(R.id.input_content_et);
        mCommitBtn = (TextView) findViewById(R.id.common_option_tv);
        mCommitBtn.setVisibility(View.VISIBLE);
        mCommitBtn.setText(getResources().getString(R.string.setting_base_feed_back_commit));
        mCommitBtn.setTextColor(getResources().getColor(R.color.common_text_color));
        mCommitLogCB = (Switch) findViewById(R.id.commit_log_checkbox);
        gridView = (MyGridView) findViewById(R.id.gridView);

        tvPhoneTip = (TextView) findViewById(R.id.tv_phone_tip);
        llSubmitSuccess = (LinearLayout) findViewById(R.id.ll_submit_success);
        llSubmitFailure = (LinearLayout) findViewById(R.id.ll_submit_failure);
        ivCloseSuccess = (ImageView) findViewById(R.id.iv_close_success);
        ivCloseFailure = (ImageView) findViewById(R.id.iv_close_failure);
        
        countryCodeTV = (TextView) findViewById(R.id.country_sel);
        del_wholelineIV = (ImageView) findViewById(R.id.delete_num_image);
        code = AppFactory.getSettingDAO().getNumValue("local_countrycode");
        // With no stored setting the code falls back to "+86", which makes isValidPhone apply its
        // domestic number check.
        selectedCode = (code == null) ? "+86" : code;
        countryCodeTV.setText(selectedCode);
        phoneNumET = (EditText) findViewById(R.id.local_num);
        int maxLen = 16;
        // Limits the phone field to 16 characters; setFilters replaces any filters given in the
        // layout.
        phoneNumET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
        mBackBtn.setVisibility(View.VISIBLE);
        localNumLayout = (LinearLayout) findViewById(R.id.local_num_ly);
    }

    private void initData() {
        // The log switch starts on, so by default a submit takes the zip-and-upload path.
        mCommitLogCB.setChecked(true);

        // Starts with both result banners hidden and the phone tip visible.
        showSuccessView(false, false);
        if (selectedCode == null) {
            selectedCode = "+86";
        }
        countryCodeTV.setText(selectedCode);
        countryCodeTV.setFocusable(false);

        // 将光标定位到末尾
        phoneNumET.setSelection(phoneNumET.getEditableText().toString().length());

        // The adapter gets the cap here but no data; attachments reach it later through
        // setDataSet.
        adapter = new FeedbackAdapter( mInstance, MAX_IMAGE_COUNT );
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Drops any image list that attemptCommit pushed into the app cache on an earlier visit.
        MyApplication.getInstance().removeFromCache("extra_feedback_imagelist");
    }

    private void initListener() {
        mBackBtn.setOnClickListener(this);
        mCommitBtn.setOnClickListener(this);
        ivCloseFailure.setOnClickListener(this);
        ivCloseSuccess.setOnClickListener(this);

        mInputET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor's own handling of action keys in place.
                return false;
            }
        });

        adapter.setOnAttachClickListener(this);
        countryCodeTV.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        del_wholelineIV.setOnClickListener(this);
        phoneNumET.setOnFocusChangeListener(this);

        phoneNumET.addTextChangedListener(new TextWatcher() {
            
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 此处只判断空格
                String str = String.valueOf(s);
                // The delete icon is hidden only for an empty field; whitespace-only and normal
                // text both show it.
                if (StringUtils.isEmpty(str)) {
                    del_wholelineIV.setVisibility(View.GONE);
                }
                else if (StringUtils.isBlank(str)) {
                    del_wholelineIV.setVisibility(View.VISIBLE);
                }
                else {
                    del_wholelineIV.setVisibility(View.VISIBLE);
                }
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        // One listener serves several views, so the action is chosen by view id.
        int id = view.getId();
        if (id == R.id.common_back_btn) {
            onBackPressed();
        }
        else if (id == R.id.common_option_tv) {
            // Trimmed so that a whitespace-only message counts as empty in attemptCommit.
            String content = mInputET.getText().toString().trim();
            attemptCommit(content);
        }
        else if (id == R.id.country_sel) {
            // 跳转至国家码选择界面
            String selectedCode = countryCodeTV.getText().toString();
            Intent intent = new Intent(mInstance, CountryCodeSelectActivity.class);
            // Both cases use the same extra key; the picker's answer comes back under request 1001
            // in onActivityResult.
            if (selectedCountryCode != null) {
                intent.putExtra("extra_country_code", selectedCountryCode);
            }
            else {
                intent.putExtra("extra_country_code", selectedCode);
            }
            startActivityForResult(intent, 1001);
        }
        else if (id == R.id.delete_num_image) {
            // Clearing the text fires the watcher, which then hides this icon.
            phoneNumET.setText("");
        }
        else if (id == R.id.iv_close_success || id == R.id.iv_close_failure ){
            showSuccessView(false, false);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void attemptCommit(String content) {

        // The phone check runs first and shows its own toast on failure, so an empty message is
        // reported only once the number passes.
        if( isValidPhone() ) {
            if (TextUtils.isEmpty(content)) {
                PromptUtil.showProgressResult(mInstance, getString(R.string.setting_base_feed_back_empty), -1, null);
            } else if (mCommitLogCB.isChecked()) {
                if (!attaches.isEmpty()) {
                    // Images are cached only on the log path and only when there are any, under
                    // the key that initData clears.
                    MyApplication.getInstance().pushToCache("extra_feedback_imagelist", attaches);
                }
                // Asynchronous: the result arrives through uploadHandler, whose succeed reads the
                // message again from the field, untrimmed.
                LogService.uploadLogAfterZip(uploadHandler);
                LogUtil.i(TAG, "upload zip log......");
            } else {
                // Without logs the task gets an empty URL and the trimmed message.
                new CommitFeedbackTask("", content).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        }
    }

    /**
     * Callbacks for the log zip upload; its own dialog field is separate from mDialog, which
     * belongs to the commit task.
     */
    public JobHandler uploadHandler = new JobHandler() {
        Dialog dialog;

        @Override
        protected void start(Object object) {
            super.start(object);

            // Cancelling this wait dialog stops the log upload and also any commit task already
            // registered in curExecTask.
            dialog = PromptUtil.showProgressMessage( mInstance.getString(R.string.common_waiting_msg), mInstance, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    LogUtil.i(TAG, "cancel FS or UCC task");
                    LogService.cancleUpLoadLog();
                    if (curExecTask != null) {
                        curExecTask.cancel(true);
                    }
                    PromptUtil.showToastMessage(mInstance.getString(R.string.setting_cancel_log_upload_task), mInstance, false);
                }
            });
        }

        @Override
        protected void succeed(Object object) {
            super.succeed(object);

            try {
                // A failed dismiss is only logged, so result handling still goes on below.
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            } catch (Exception e) {
                LogUtil.w(TAG, "succeed-> dismiss dialog throw exception : e", e.toString());
            }
            // Past this point the handler touches views and resources, so it stops if the activity
            // is already destroyed.
            if (null == mInstance) {
                LogUtil.w(TAG, "succeed -> Activity has been destroyed!");
                return;
            }

            // Success is expected to carry the uploaded log's URL as a String; only a non-empty
            // URL starts the commit, and an empty one ends here with no prompt.
            if (null != object && object instanceof String) {
                String url = (String) object;
                LogUtil.d(TAG, "upload log to fs success! （URL -> %s）", url);
                String content = mInputET.getText().toString();
                if (!TextUtils.isEmpty(url) ) {
                    new CommitFeedbackTask(url, content).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                }
            }
            else {
                // Any non-String result counts as failure: generic prompt plus the failure banner.
                LogUtil.e(TAG, "succeed->the value of callback not instanceof String or null");
                PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.common_operate_failure_msg), 1, null);
                showSuccessView(true, false);
            }
        }

        @Override
        protected void failed(Object object) {
            super.failed(object);

            try {
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            } catch (Exception e) {
                LogUtil.w(TAG, "failed-> dismiss dialog throw exception : e", e.toString());
            }
            if (null == mInstance) {
                LogUtil.w(TAG, "failed -> Activity has been destroyed!");
                return;
            }

            // The failure banner is shown for every error; codes 5 and 33 get their own messages
            // and pass the code to the prompt, the rest use code 1.
            showSuccessView(true, false);
            if (null != object && object instanceof Integer) {
                int errorCode = (Integer) object;
                switch (errorCode) {
                case 5:
                    PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.common_disk_full_msg), 5, null);
                    break;
                case 33:
                    PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.common_network_error_msg), 33, null);
                    break;
                default:
                    PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.common_operate_failure_msg), 1, null);
                    break;
                }
            }
            else {
                LogUtil.e(TAG, "failed->the value of callback not instanceof Integer or null");
                PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.common_operate_failure_msg), 1, null);
            }
        }
    };

    /**
     * One-shot task: onPreExecute registers it and shows mDialog, doInBackground calls logUpload
     * with the constructor's URL and text, and onPostExecute maps the returned code to a message;
     * the varargs params are not read.
     */
    public class CommitFeedbackTask extends AsyncTask<String, Void, Integer> {
        private String uploadUrl;
        private String content;

        public CommitFeedbackTask(String url, String contentString) {
            this.uploadUrl = url;
            this.content = contentString;
        }

        @Override
        protected Integer doInBackground(String... params) {
            ReturnMessage rm = new ReturnMessage();
            // getPhoneNum runs here on the worker thread and reads the country and phone views as
            // they are at that moment.
            rm = AppFactory.getSettingsMgr().logUpload(uploadUrl, content, getPhoneNum());
            // A null result becomes 171, which onPostExecute handles in its default branch.
            int resultCode = (rm != null) ? rm.errorCode : 171;
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            super.onPostExecute(resultCode);
            // When the activity is gone this returns before the preference and curExecTask are
            // updated.
            if( null == mInstance ) {
                LogUtil.w(TAG, "onPostExecute -> Activity has been destroyed!");
                return;
            }
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }


            // 0 shows an alert whose button leaves the screen through onBackPressed, plus the
            // success banner; 170 shows the network error; any other code, 171 included, shows the
            // timeout message.
            switch (resultCode) {
                case 0:
                    String title = null;
                    String msg = mInstance.getString(R.string.setting_upload_log_success);
                    PromptUtil.showAlertMessage(title, msg, mInstance, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    }, null, false);
                    showSuccessView(true, true);
                    break;
                case 170:
                    PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.common_network_error_msg), 170, null);
                    showSuccessView(true, false);
                    break;
                default:
                    PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.login_network_timeout_msg), -1, null);
                    showSuccessView(true, false);
                    break;
            }
            // Saves whether the last submit returned 0 under "last_feedback_result".
            PreferenceMgr.getInstance().setBooleanConfigValue("last_feedback_result", (resultCode == 0) ? true : false);
            curExecTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Registered on the UI thread before the work starts, so the uploadHandler cancel
            // listener can reach it.
            curExecTask = this;
            mDialog = PromptUtil.showProgressMessage( mInstance.getString(R.string.common_waiting_msg), mInstance, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    LogUtil.i(TAG, "onCancel -> [UCCServer] cancel the task of upload log");
                    // cancel(true) may interrupt the worker thread; AsyncTask then calls
                    // onCancelled instead of onPostExecute.
                    CommitFeedbackTask.this.cancel(true);
                }

            });
        }

        @Override
        protected void onCancelled() {
            LogUtil.i(TAG, "onCancelled -> [UCCServer] cancel upload log task success");
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // Clears the registration so a later cancel does not target this finished task.
            curExecTask = null;
        }
    }

    @Override
    public void previewImage(FeedAttach attach) {
        Intent intent = new Intent(mInstance, ViewImageActivity.class);
        // indexOf uses equals; an attachment not in the list is logged and the preview is skipped.
        int index = attaches.indexOf(attach);
        if (index < 0) {
            LogUtil.w(TAG, "invalid index, preview image failed");
            return;
        }

        // 将所有的路径装入到mediaContents
        ArrayList<MediaContent> mediaContents = new ArrayList<MediaContent>();
        // Every attachment goes into the viewer list in order, so the index lines up: the third of
        // five opens at index 2.
        for (int i = 0; i < attaches.size(); i++) {
            MediaContent content = new MediaContent();
            content.media_down_url = attaches.get(i).filePath;
            content.media_type = ChatMediaType.MediaTypeImage;
            mediaContents.add(content);
        }

        intent.putExtra("extra_custom_index", 0);
        intent.putExtra("extra_current_index", index);
        intent.putExtra("extra_clip_Msg_Flag", false);
        intent.putExtra("extra_need_data", false);
        intent.putExtra("extra_media_content_list", mediaContents);

        startActivity(intent);

    }

    @Override
    public void addImage() {
        // At the cap the request is ignored without a prompt; picks come back under request 100.
        if (attaches.size() < MAX_IMAGE_COUNT) {
            Intent intent = new Intent(mInstance, AlbumsActivity.class);
            intent.putExtra("extra_media_type", 1);
            intent.putExtra("extra_media_size_type", 1);
            // Passes only the free slots, so the total cannot exceed MAX_IMAGE_COUNT through one
            // pick.
            intent.putExtra("extra_media_count", MAX_IMAGE_COUNT - attaches.size());
            intent.putExtra("extra_albums_is_load_video", false);
            intent.putExtra("picture_picken_action_name", AlbumsActivity.PicturePickenAction.CHOOSE_IMG.getValue());
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void delImage(FeedAttach attach) {
        // Removes the first element equal to the given one, then hands the same list back to the
        // adapter to redraw.
        attaches.remove(attach);
        adapter.setDataSet(attaches);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one without data is only logged, for both request codes.
        if (null != data && resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100:
                    String[] urls = data.getStringArrayExtra( "picture_picken_data" );
                    if( urls != null ) {
                        // Paths are added in the order returned; picking the same path again makes
                        // a second entry.
                        for (String filePath : urls) {
                            FeedAttach attach = new FeedAttach(filePath);
                            attaches.add(attach);
                        }
                        adapter.setDataSet(attaches);
                    }
                    break;
                    case 1001:
                        // 获取返回的countryCode
                        CountryCode countryCode = data.getSerializableExtra("extra_country_code") instanceof CountryCode ? (CountryCode) data.getSerializableExtra("extra_country_code") : null;
                        if (countryCode != null) {
                            LogUtil.d(TAG, "onActivityResult-> return countryCode object");
                            selectedCountryCode = countryCode;
                            selectedCode = selectedCountryCode.countryCode;
                            countryCodeTV.setText(selectedCode);
                        }
                        else {
                            String temp = data.getStringExtra("extra_country_code");
                            if (!TextUtils.isEmpty(temp)) {
                                LogUtil.d(TAG, "onActivityResult-> return selectedCode: %s", temp);
                                // The stored code is trimmed but the view shows the raw string;
                                // isValidPhone compares the view text as is, while getPhoneNum
                                // trims it.
                                selectedCode = temp.trim();
                                countryCodeTV.setText(temp);
                            }
                        }
                        break;

            }
        }
        else {
            LogUtil.w(TAG, "invalid resultCode or empty data from activity result");
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int id = v.getId();
        // Only the phone field registers this listener, so other views are ignored.
        if (id == R.id.local_num) {
            updateEditTextBg(v, hasFocus);
        }
    }

    private void updateEditTextBg(View view, boolean hasFocus) {
        if (view instanceof EditText) {
            final EditText editText = (EditText) view;
            // Focus swaps the colors: dark blue background with white text while editing, white
            // background with dark blue text otherwise.
            if (hasFocus) {
                localNumLayout.setBackgroundColor(getResources().getColor(R.color.base_bg_dark_blue));
                editText.setBackgroundColor(getResources().getColor(R.color.base_bg_dark_blue));
                editText.setTextColor(getResources().getColor(R.color.base_bg_white));
                editText.setHintTextColor(getResources().getColor(R.color.base_divider_bg_grey_2));
            } else {
                localNumLayout.setBackgroundColor(getResources().getColor(R.color.base_bg_white));
                editText.setBackgroundColor(getResources().getColor(R.color.base_bg_white));
                editText.setTextColor(getResources().getColor(R.color.base_bg_dark_blue));
                editText.setHintTextColor(getResources().getColor(R.color.base_text_hint_grey_color));
            }
        }
    }

    private void showSuccessView(boolean show, boolean success) {
        // Hidden mode shows only the phone tip; shown mode hides the tip and shows exactly one
        // banner, picked by success.
        if(!show) {
            tvPhoneTip.setVisibility(View.VISIBLE);
            llSubmitSuccess.setVisibility(View.GONE);
            llSubmitFailure.setVisibility(View.GONE);
        } else {
            tvPhoneTip.setVisibility(View.GONE);
            if (success) {
                llSubmitSuccess.setVisibility(View.VISIBLE);
                llSubmitFailure.setVisibility(View.GONE);
            } else {
                llSubmitSuccess.setVisibility(View.GONE);
                llSubmitFailure.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * 校验手机号码
     * @return true for valid phone num, false for invalid
     */
    private boolean isValidPhone() {
        // Only a non-empty number under "+86" is checked; an empty number or any other code, e.g.
        // "+44" with any digits, passes.
        boolean valid = true;
        String countryCode = countryCodeTV.getText().toString();
        String telNum = phoneNumET.getText().toString();
        if( !StringUtil.isEmpty(telNum) && countryCode.equals("+86") ) {
            if (!VerifyUtil.isChineseTelephone(telNum)) {
                // The toast is raised here, so each call on a bad number shows it again.
                PromptUtil.showToastMessage(mInstance.getString(R.string.tel_phone_format_error), mInstance, true);
                valid = false;
            }
        }
        return valid;
    }

    /**
     * 格式化手机号码
     * @return String for phoneNum 
     */
    private String getPhoneNum() {
        String phoneNum = "";
        // Checks the number again when called; a failed check yields the empty string.
        if( isValidPhone() ) {
            String countryCode = countryCodeTV.getText().toString().trim();
            String telNum = phoneNumET.getText().toString().trim();

            if (!TextUtils.isEmpty(telNum)) {
                // "+86" numbers are sent bare; any other code is prefixed, e.g. "+44" and "7700"
                // give "+447700"; an empty number gives "".
                if ("+86".equals(countryCode)) {
                    phoneNum = telNum.trim();
                }
                else {
                    phoneNum = countryCode.trim() + telNum.trim();
                }
            }
        }
        return phoneNum;
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Nulled before super so the pending callbacks see a destroyed screen and skip UI work.
        mInstance = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This and the lifecycle overrides below only wrap the superclass call in tracing hooks.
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
