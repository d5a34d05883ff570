/*
 * Lets the user rename a library. The current name arrives in the intent, and each edit is checked
 * against content, length and a single-"0" rule; the save menu item is enabled only when all of
 * these pass. Saving sends the trimmed name through YKHttpEngine.changeOrgName with this activity
 * as listener, and onReceivedData handles the reply. On success the new name is written to the
 * local mount database, the library list is told to refresh, and the name goes back to the caller
 * in the RESULT_OK extra "name" before the activity finishes. The text watcher uses the save item,
 * which only exists once onCreateOptionsMenu has built the menu.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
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

/**
 * Lib 名字修改
 */
@NBSInstrumented
public class LibNameModifyActivity extends BaseActionBarActivity implements HttpEngine.DataListener {

    public NBSTraceUnit _nbs_trace;
    private EditText mLibname_et;
    /**
     * Initial name from the "name" extra. It must be non-null, because its length places the
     * cursor.
     */
    private String mCloudName;
    /**
     * Task of the latest rename request; each save overwrites it.
     */
    private AsyncTask mCloudNameTask;
    /**
     * Library id from the "org_id" extra, 0 when absent. It is sent with the rename and is the key
     * for the local name update.
     */
    private int mOrgId;
    /**
     * Save action from the options menu. It is assigned only in onCreateOptionsMenu and toggled by
     * the text watcher.
     */
    private MenuItem mSaveBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_libname_modify);

        setTitle(R.string.lib_setting_name_modify);

        mOrgId = getIntent().getIntExtra("org_id", 0);
        mCloudName = getIntent().getStringExtra("name");
        mLibname_et = (EditText) findViewById(R.id.et_libname);
        // The text is set before the watcher is attached, so the prefilled name triggers no
        // validation and the save item stays disabled until the user edits.
        mLibname_et.setText(mCloudName);
        // Puts the cursor after the last character of the prefilled name.
        mLibname_et.setSelection(mCloudName.length());
        mLibname_et.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Four independent checks on the raw text: the content rule from
                // Util.isValidLibName, at most 20 characters counted untrimmed, blank after
                // trimming, and exactly the string "0".
                boolean isCorrectContent = Util.isValidLibName(s.toString());
                boolean isCrrectLenght = s.length() <= 20 ? true: false;
                boolean isNull = TextUtils.isEmpty(s.toString().trim());
                boolean isOneLetter = s.toString().equals("0") ? true: false;

                // Only one error is shown, in this priority: blank clears any error, then bad
                // content, then too long, then the lone "0". For example, a 25-character valid
                // name shows the length error, and "0" shows the third error only if it passes the
                // content check.
                if (isNull) {
                    mLibname_et.setError(null);
                } else if (!isCorrectContent) {
                    mLibname_et.setError(getString(R.string.create_lib_name_error_one));
                } else if (!isCrrectLenght) {
                    mLibname_et.setError(getString(R.string.create_lib_name_error_two));
                } else if (isOneLetter) {
                    mLibname_et.setError(getString(R.string.create_lib_name_error_three));
                }

                // Enabled only when the text is non-blank, valid, at most 20 characters and not
                // "0". For example, "Docs" enables it, while "   " or a 21-character name disables
                // it.
                mSaveBtn.setEnabled(isNull || s.length() <= 0 || !isCorrectContent || !isCrrectLenght
                                            || isOneLetter ? false
                                            : true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lib_btn, menu);
        mSaveBtn = menu.findItem(R.id.btn_menu_lib);
        // Starts disabled; only an edit in the text field can enable it.
        mSaveBtn.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        switch (item.getItemId()) {
            case R.id.btn_menu_lib:
                // The name is trimmed here, so surrounding spaces that passed the watcher are not
                // sent.
                String nameRename = mLibname_et.getText().toString().trim();
                // A blank name only shows a tip dialog, and no request is made.
                if (TextUtils.isEmpty(nameRename)) {
                    DialogHelper.build(this)
                            .setTitle(getString(R.string.tip))
                            .setMessage(R.string.lib_setting_name_modify_dialog)
                            .setOnPositiveListener(null)
                            .create().show();
                } else {
                    // The loading dialog is given the task held at this moment, which is the
                    // previous save's task or null on the first save, before the new request
                    // replaces it.
                    UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mCloudNameTask);
                    mCloudNameTask = YKHttpEngine.getInstance().changeOrgName(this, mOrgId, nameRename);
                }
                break;
        }

        // Every item, including the save action, is still passed to the superclass.
        boolean handled = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return handled;
    }

    @Override
    public void onReceivedData(int apiId, Object result, int errorCode) {

        // The loading dialog is closed for every reply before the outcome is checked.
        UtilDialog.dismissLoadingDialog(this);

        // A network-unavailable error is reported on its own and skips the result handling.
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
        } else if (apiId == YKHttpEngine.API_ID_CHANGE_LIB_INFO) {
            if (result != null) {
                CompareMount compareMount = (CompareMount) result;
                int code = compareMount.getCode();

                // 200 is the success code. Anything else shows the server's error message and
                // keeps the activity open for another try.
                if (code == 200) {
                    // Stores the name returned by the server, not the typed text, as the cached
                    // mount name.
                    MountDataBaseManager.getInstance().changeMountName(
                        mOrgId,
                        compareMount.getOrgName());
                    LibraryFragment.notifyLibraryFragment(this, true);
                    Intent intent = new Intent();
                    intent.putExtra("name", compareMount.getOrgName());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    UtilDialog.showNormalToast(compareMount.getErrorMsg());
                }
            } else {
                // A null result with a network available means the server could not be reached.
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        }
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
        // Reports the start to the app state monitor before the superclass runs.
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
