package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;

/**
 * 在企业（ent_id）中新建库，建好后打开该库
 */
public class CreateLibraryActivity extends BaseActionBarActivity {

    private static final int MAX_NAME_LENGTH = 20;

    private int mEntId;
    private EditText mNameEdit;
    private AsyncTask mCreateTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.lib_menu_create);
        mEntId = getIntent().getIntExtra("ent_id", 0);
        mNameEdit = new EditText(this);
        mNameEdit.setHint(R.string.yk_lib_name_hint);
        mNameEdit.setSingleLine(true);
        int padding = Util.dip2px(this, 16);
        mNameEdit.setPadding(padding, padding, padding, padding);
        setContentView(mNameEdit);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.btn_menu_ok, 0, R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_menu_ok) {
            createLibrary(mNameEdit.getText().toString().trim());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createLibrary(final String name) {
        if (TextUtils.isEmpty(name)) {
            mNameEdit.setError(getString(R.string.create_lib_name_error_one));
            return;
        }
        if (name.length() > MAX_NAME_LENGTH) {
            mNameEdit.setError(getString(R.string.create_lib_name_error_two));
            return;
        }
        if (!Util.isValidLibName(name)) {
            mNameEdit.setError(getString(R.string.tip_name_contain_special_char));
            return;
        }
        UtilDialog.showDialogLoading(this, getString(R.string.tip_is_creating), mCreateTask);
        mCreateTask = new AsyncTask<Void, Void, CompareMount>() {
            @Override
            protected CompareMount doInBackground(Void... params) {
                return YKHttpEngine.getInstance().createLibrary(mEntId, name);
            }

            @Override
            protected void onPostExecute(CompareMount mount) {
                UtilDialog.dismissLoadingDialog(CreateLibraryActivity.this);
                if (mount == null) {
                    UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                } else if (mount.getCode() != 200) {
                    UtilDialog.showNormalToast(mount.getErrorMsg());
                } else {
                    MountDataBaseManager.getInstance().addMountData(mount);
                    LibraryFragment.notifyLibraryFragment(CreateLibraryActivity.this, true);
                    Intent intent = new Intent(CreateLibraryActivity.this, FileListActivity.class);
                    intent.putExtra("mount_id", mount.getMountId());
                    startActivity(intent);
                    finish();
                }
            }
        }.execute();
    }
}
