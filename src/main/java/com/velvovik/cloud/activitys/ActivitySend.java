/*
 * Receives the platform's send and send-multiple share intents, gathers the shared stream URIs and
 * finishes at once without showing a layout. With a login token it passes the URIs to
 * FolderActivity as an upload request and clears pending share data in the application. Without
 * one it stores the URIs on GKApplication and shows a not-logged-in toast. Text-only shares get an
 * unsupported toast. The lifecycle overrides only wrap the superclass calls with tracing hooks.
 */
package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

@NBSInstrumented
public class ActivitySend extends Activity {

    /**
     * Trace unit field kept for the tracing agent; nothing in this class reads it.
     */
    public NBSTraceUnit _nbs_trace;
    /**
     * Created empty at the start of onCreate; the single-share branch appends to it and the
     * multiple-share branch replaces it.
     */
    private ArrayList<Uri> mUris = null;

	public ActivitySend()
	{
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
        // Tracing starts before super.onCreate so the whole creation is measured.
        NBSTraceEngine.startTracing(this.getClass().getName());
		super.onCreate( savedInstanceState );
        mUris = new ArrayList<Uri>();

		Intent intent = getIntent();
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		// With no extras there is nothing to share, and the activity just finishes below.
		if(bundle != null){
			//file type
			if(bundle.containsKey( Intent.EXTRA_STREAM ) && bundle.get( Intent.EXTRA_STREAM ) != null){

				//single share
	            if(Intent.ACTION_SEND.equals( action )){
					// A single share whose stream is not a Uri cannot be uploaded, so it stops
					// here; this early return must repeat the finish and create-end hook that the
					// normal path runs at the bottom.
					if(!(bundle.get( Intent.EXTRA_STREAM ) instanceof Uri)){
						UtilDialog.showNormalToast( R.string.tip_can_not_handle_this_kind_of_share );
						finish();
						NBSAppInstrumentation.activityCreateEndIns();
						return;
					}
					
					Uri uri = (Uri) bundle.get( Intent.EXTRA_STREAM );
	                mUris.add(uri);
				} else if(Intent.ACTION_SEND_MULTIPLE.equals( action )){
	                // Takes the whole list from the intent, which replaces the empty list made
	                // above.
	                mUris = intent.getParcelableArrayListExtra( Intent.EXTRA_STREAM );
	            }
				// An empty token means no user session, so the URIs are kept on the application
				// instead of being uploaded now.
				if(TextUtils.isEmpty( YKHttpEngine.getInstance().getToken() )){
	                ( (GKApplication) getApplication() ).setShareUris(mUris);
	                UtilDialog.showNormalToast( R.string.tip_is_havent_logined );
	            }else{
	                Intent folderIntent = new Intent(this, FolderActivity.class);
	                // FolderActivity reads the "folder_action" value and the "bundle_params"
	                // bundle with its "upload_uris" list; these keys must match there.
	                folderIntent.putExtra("folder_action", "upload_file");
	                Bundle params = new Bundle();
	                params.putParcelableArrayList("upload_uris", mUris);
	                folderIntent.putExtra("bundle_params", params);
	                startActivity(folderIntent);
	                // Once the upload request is handed off, any share data parked on the
	                // application is cleared so it is not handled again.
	                GKApplication.getInstance().deleteShareData();
	            }
			// text type
			} else if(bundle.containsKey( Intent.EXTRA_TEXT ) && bundle.get( Intent.EXTRA_TEXT ) != null){
				// A share that carries only text, with no stream, gets a toast and no upload.
				UtilDialog.showNormalToast( R.string.unsupport_function );
			}
		}

        // Every path that does not return early ends here, so the activity never stays on screen.
        finish();
        NBSAppInstrumentation.activityCreateEndIns();
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onResume() {
        // Each lifecycle override places the superclass call between the tracing agent's begin and
        // end hooks.
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }
    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }
    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }
    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
