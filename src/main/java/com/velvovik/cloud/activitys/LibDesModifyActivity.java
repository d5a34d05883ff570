/*
 * Edits a cloud library's description. The current text arrives as the describe extra, and Save
 * sends the trimmed text with the org id. A successful reply closes the screen and returns the
 * server's description. Save stays disabled until the text is first changed.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 *修改云图书馆描述
 */
@NBSInstrumented
public class LibDesModifyActivity extends BaseActionBarActivity implements HttpEngine.DataListener{

    private EditText mLibDes_et;
    private int mOrgId;
    private String mCloudDescribe;
    private MenuItem mSaveBtn;
    /**
     * Latest description request, assigned when Save is pressed.
     */
    private AsyncTask mDescTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_libdes_modify);
        setTitle(R.string.lib_setting_describe_modify);
        mOrgId = getIntent().getIntExtra("org_id",0);
        mCloudDescribe = getIntent().getStringExtra("describe");
        mLibDes_et = (EditText) findViewById(R.id.et_libdescribe);
        // The text is set before the watcher is added, so filling in the current description does
        // not enable Save.
        mLibDes_et.setText(mCloudDescribe);
        // Moves the cursor to the end of the existing text; an empty or null description skips
        // this step.
        if(!TextUtils.isEmpty(mCloudDescribe)){
            mLibDes_et.setSelection(mCloudDescribe.length());
        }
        mLibDes_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change enables Save, even one that restores the original text.
                mSaveBtn.setEnabled(true);
            }
            @Override
            public void afterTextChanged(Editable s) {

        }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lib_btn, menu);
        mSaveBtn = menu.findItem(R.id.btn_menu_lib);
        // Save starts disabled, and the text watcher turns it on.
        mSaveBtn.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        int itemId = item.getItemId();
        if (itemId == R.id.btn_menu_lib) {
            // Leading and trailing spaces are trimmed, and an empty result is still sent.
            String mDescribe = mLibDes_et.getText().toString().trim();
            UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mDescTask);
            mDescTask = YKHttpEngine.getInstance().changeCLoudDesc(this, mOrgId, mDescribe);
        }
        boolean handled = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return handled;
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        UtilDialog.dismissLoadingDialog(this);

        if (errorId == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
        } else if (apiId == YKHttpEngine.API_ID_CHANGE_LIB_INFO) {
            if (object != null) {
                CompareMount mount = (CompareMount) object;
                if (mount.getCode() == 200) {
                    Intent data = new Intent();
                    // The returned extra is the description from the server reply, not the typed
                    // text, so the caller shows what the server sent back.
                    data.putExtra("describe",mount.getOrgDesc());
                    setResult(RESULT_OK,data);
                    finish();
                } else {
                    // On a non-200 code the screen stays open with the edit intact, so the user
                    // can save again.
                    UtilDialog.showNormalToast(mount.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        }
    }
}
