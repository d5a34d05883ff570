/*
 * Settings screen for one favorites collection, chosen by the "collect_type" extra with default 1.
 * The name row opens CollectNameModifyActivity for a result, shows the returned name and passes it
 * back to its own caller. The top row adds or removes the collection's shortcut by sending a
 * request through YKHttpEngine. A 200 reply updates MountDataBaseManager, refreshes
 * LibraryFragment and finishes.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.ShortCutsData;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class CollectSettingActivity extends BaseActionBarActivity implements View.OnClickListener, HttpEngine.DataListener {

	/**
	 * Request code for the rename screen; onActivityResult matches on it.
	 */
	public static final int FAVORITES_NAME_CHANGE = 0;

	private String mFavoritesName;
	private RelativeLayout mRl_FavoritesName;
	private TextView mTv_FavoritesName;
	private TextView mTopBtnName;
	private RelativeLayout mTopBtn;
	private AsyncTask mDelFavoriteShortTask;
	private AsyncTask mAddFavoriteShortTask;
	private boolean isFavoriteTop;
	private int mCollectType;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_collect_setting );
		mFavoritesName = getIntent().getStringExtra( "collect_name" );
		mCollectType = getIntent().getIntExtra("collect_type", 1);
		// Read once at creation; it picks the label of the top row and which request a click on
		// that row sends.
		isFavoriteTop = MountDataBaseManager.getInstance().isTopCollection(mCollectType);
		mRl_FavoritesName = ( (RelativeLayout) findViewById( R.id.rl_collect_setting_name ) );
		mTv_FavoritesName = (TextView) findViewById( R.id.tv_collect_setting_name );
		mTopBtn = (RelativeLayout) findViewById( R.id.rl_collect_setting_top );
		mTopBtnName = (TextView) findViewById( R.id.tv_collect_setting_top );
		setTitle(R.string.title_setting);
		
		mTv_FavoritesName.setText( mFavoritesName );

		if(isFavoriteTop){
			mTopBtnName.setText(R.string.lib_setting_to_top_cancel);
		}else{
			mTopBtnName.setText(R.string.lib_setting_to_top);
		}
			
		mRl_FavoritesName.setOnClickListener( this );
		mTopBtn.setOnClickListener(this);
	}

	@Override
	public void onClick( View v )
	{
        NBSActionInstrumentation.onClickEventEnter(v, this);
		int id = v.getId();
		if ( id == R.id.rl_collect_setting_name ) {
			Intent intent = new Intent( this, CollectNameModifyActivity.class );
			intent.putExtra( "collect_name", mFavoritesName );
			intent.putExtra( "collect_type", mCollectType );
			this.startActivityForResult( intent, FAVORITES_NAME_CHANGE );

		} else if ( id == R.id.rl_collect_setting_top ) {
			// The stored top state picks the request: remove the shortcut when it is already on
			// top, otherwise add it. The task is assigned before the loading dialog is shown so
			// the dialog receives the current request.
			if (isFavoriteTop) {
                mDelFavoriteShortTask = YKHttpEngine.getInstance().delShortCuts(this, mCollectType, 1);
                UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mDelFavoriteShortTask);
            }else {
                mAddFavoriteShortTask = YKHttpEngine.getInstance().addShortCuts(this, mCollectType, 1);
                UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mAddFavoriteShortTask);
            }
		}
        NBSActionInstrumentation.onClickEventExit();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		switch ( requestCode ) {
		case FAVORITES_NAME_CHANGE:
			if ( resultCode == RESULT_OK ) {
				// Reached only with RESULT_OK, which CollectNameModifyActivity sets together with
				// a "collect_name" extra.
				mFavoritesName = data.getStringExtra( "collect_name" );
				mTv_FavoritesName.setText( mFavoritesName );
				Intent intent = new Intent();
				intent.putExtra( "collect_name", mFavoritesName );
				// Passes the new name on to whoever opened this screen, so it can update without a
				// reload.
				setResult( RESULT_OK, intent );
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any shortcut request still running when the screen is destroyed.
		if (mAddFavoriteShortTask != null) mAddFavoriteShortTask.cancel(true);

		if (mDelFavoriteShortTask != null) mDelFavoriteShortTask.cancel(true);
	}

	@Override
	public void onReceivedData(int apiId, Object result, int errorCode) {
		// Dismissed before any branch so the loading dialog never stays open, whatever the result.
		UtilDialog.dismissLoadingDialog(this);
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
            return;
        }


        ShortCutsData responseObject;
		// The API id tells the add and remove replies apart, since both return ShortCutsData and
		// share this listener.
		if (apiId == YKHttpEngine.API_ID_ADD_SHORTCUTS) {
			if(result != null){
				responseObject = (ShortCutsData) result;
				if (responseObject.getCode() == 200) {
					// The local store is updated from the server reply before LibraryFragment is
					// notified, so the refreshed list reflects the change.
					MountDataBaseManager.getInstance().addShortCuts(responseObject);
					LibraryFragment.notifyLibraryFragment(this, true);
					UtilDialog.showNormalToast(R.string.collect_setting_to_top_toast);
					finish();
				} else {
					UtilDialog.showNormalToast(responseObject.getErrorMsg());
				}
			}else {
				UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
			}
		} else if (apiId == YKHttpEngine.API_ID_DEL_SHORTCUTS) {
			if(result != null){
				responseObject = (ShortCutsData) result;
				if (responseObject.getCode() == 200) {
					// The same steps as the add branch, but the shortcut is removed from the local
					// store and a cancel toast is shown.
					MountDataBaseManager.getInstance().deleteShortCuts(responseObject);
					LibraryFragment.notifyLibraryFragment(this, true);
					UtilDialog.showNormalToast(R.string.collect_setting_to_top_cancel_toast);
					finish();
				} else {
					UtilDialog.showNormalToast(responseObject.getErrorMsg());
				}
			} else {
				UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
			}
		}
	}
}
