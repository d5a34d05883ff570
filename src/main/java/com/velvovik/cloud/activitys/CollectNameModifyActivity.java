/*
 * Edits a favorites name from the "collect_name" extra and saves it for the collection type in
 * "collect_type". Each edit is validated as it happens, setting an error on the field and enabling
 * the Save menu item only for a valid name. Save sends the trimmed name through YKHttpEngine, and
 * the reply comes back in onReceivedData. On code 200 it reloads account info in the background,
 * then notifies LibraryFragment and returns the new name to the caller with RESULT_OK.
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
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class CollectNameModifyActivity extends BaseActionBarActivity implements HttpEngine.DataListener
{

	private EditText mCollectname_et;
	private String mFavorites;
	private AsyncTask mCollectNameTask;
	private String mNewName;
	private MenuItem mSaveBtn;
	private int mType;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_collectname_modify );
		setTitle(R.string.collect_setting_name_modify);
		mFavorites = getIntent().getStringExtra( "collect_name" );
		// When the extra is missing the type defaults to 1.
		mType = getIntent().getIntExtra( "collect_type", 1 );
		mCollectname_et = (EditText) findViewById( R.id.et_collect_name );
		mCollectname_et.setText( mFavorites );
		// Puts the cursor after the prefilled name; this needs the "collect_name" extra, since
		// length() is called on it.
		mCollectname_et.setSelection( mFavorites.length() );
		mCollectname_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count)
			{
				// Only the first failing check sets an error, in order: empty, content, length,
				// then "0". For example, a valid name of 21 characters gets the length error, and
				// "0" gets the third error. An empty or blank field clears the error without
				// showing one.
				boolean isCorrectContent = Util.isValidLibName(s.toString());
				boolean isCorrectLength = s.length() <= 20;
				boolean isEmpty = TextUtils.isEmpty(s.toString().trim());
				boolean isZero = s.toString().equals("0");
				if (isEmpty) {
					mCollectname_et.setError(null);
				} else if (!isCorrectContent) {
					mCollectname_et.setError(getString(R.string.yk_collect_name_error_one));
				} else if (!isCorrectLength) {
					mCollectname_et.setError(getString(R.string.yk_collect_name_error_two));
				} else if (isZero) {
					mCollectname_et.setError(getString(R.string.yk_collect_name_error_three));
				}
				// Save is enabled only when every check passes; this uses mSaveBtn, which
				// onCreateOptionsMenu assigns.
				mSaveBtn.setEnabled(!isEmpty && s.length() > 0 && isCorrectContent && isCorrectLength && !isZero);
			}
			@Override
			public void beforeTextChanged( CharSequence s, int start, int count,
					int after )
			{

			}

			@Override
			public void afterTextChanged( Editable s )
			{

			}

		} );

	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.menu_lib_btn, menu );
		mSaveBtn = menu.findItem( R.id.btn_menu_lib );
		// Save starts disabled, so the unchanged prefilled name cannot be submitted until it is
		// edited into a valid one.
		mSaveBtn.setEnabled( false );
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        boolean result=false;
        int i = item.getItemId();

		if ( i == R.id.btn_menu_lib ) {
            // Trimmed here so surrounding spaces are not sent; a name that is all spaces becomes
            // empty and gets the dialog instead of a request.
            mNewName = mCollectname_et.getText().toString().trim();
            if (TextUtils.isEmpty(mNewName)) {
                DialogHelper.build(CollectNameModifyActivity.this).setTitle(getString(R.string.tip))
                        .setMessage(R.string.collect_setting_name_modify_dialog)
                        .setOnPositiveListener(null)
                        .create().show();
            } else {
                UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mCollectNameTask);
                mCollectNameTask = YKHttpEngine.getInstance().changeFavoritesName(this, mType, mNewName);
            }
        }
        result=super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return result;
	}

	@Override
	public void onReceivedData( int apiId, Object result, int errorCode )
	{
		// Dismissed first so the loading dialog closes on every outcome, including the early
		// returns.
		UtilDialog.dismissLoadingDialog(this);

        // A network-unavailable error is reported with its own toast and stops processing.
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
            return;
        }

        if (apiId == YKHttpEngine.API_ID_CHANGE_FAVORITE_NAME) {
            if (result != null) {
                BaseData baseData = (BaseData) result;

                // Any code other than 200 shows the server's error message and leaves the screen
                // open for another try.
                if (baseData.getCode() != 200) {
                    UtilDialog.showNormalToast(baseData.getErrorMsg());
                    return;
                }
                // The rename succeeded, and the screen closes only after the refreshed account
                // info has loaded.
                refreshAccountInfo();
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        }
    }
		
	/**
	 * Fetches account info on a background thread and, only when the result is non-null, notifies
	 * LibraryFragment and returns the new name with RESULT_OK before finishing. With a null result
	 * the activity stays open and nothing is shown.
	 */
	public void refreshAccountInfo() {
		new AsyncTask<Void, Void,Object>() {
			
			@Override
			protected Object doInBackground(Void... params) {
				return YKHttpEngine.getInstance().getAccountInfo(CollectNameModifyActivity.this);	
			}
			@Override
			protected void onPostExecute(Object result) {
				
				super.onPostExecute(result);
				if(result != null){
					LibraryFragment.notifyLibraryFragment(CollectNameModifyActivity.this, false);
					Intent intent = new Intent();
	                // CollectSettingActivity reads this "collect_name" extra in onActivityResult.
	                intent.putExtra("collect_name", mNewName);
	                CollectNameModifyActivity.this.setResult(RESULT_OK, intent);
	                CollectNameModifyActivity.this.finish();
				}

			}
		}.execute();
	}
}
