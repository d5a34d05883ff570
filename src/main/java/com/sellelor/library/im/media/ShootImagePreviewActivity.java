/*
 * Shows a just-captured image file, whose path arrives in the extra_file_path intent extra, and
 * lets the user send it, retake it or back out. Sending converts the file on a shared thread pool
 * with MediaConvertTask; on success it returns the resulting BaseData under extra_media_data with
 * RESULT_OK and deletes the file. Retake and back each ask for confirmation, delete the file and
 * finish with result code 1 or RESULT_CANCELED. Tapping the image toggles the bottom control bar,
 * and the lifecycle and key overrides wrap the superclass calls with tracing hooks.
 */
package com.sellelor.library.im.media;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.sellelor.base.local.FileUtil;
import com.sellelor.base.local.ReturnData;
import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.touchgallery.TouchView.FileTouchImageView;
import com.sellelor.base.ui.BaseSlideActivity;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.listener.OnTaskFinishListener;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class ShootImagePreviewActivity extends BaseSlideActivity implements View.OnClickListener{
    private final static String TAG = ShootImagePreviewActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;
    /**
     * This activity's own context, kept for building dialogs and the conversion task from inner
     * listeners.
     */
    Context instance;
    private String mPath;
	//UI
	FileTouchImageView imageIV;
	Button reTakeBtn;
	Button sendBtn;
    private View topBar;
    private View bottomBar;
    private boolean showControlBar = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	NBSTraceEngine.startTracing(getClass().getName());
    	LogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_chat_image_preview);
        instance = this;
        // Must run before showMedia, which uses the imageIV found here.
        findView();
        mPath = getIntent().getStringExtra("extra_file_path");
        showMedia();
        NBSAppInstrumentation.activityCreateEndIns();
    }
    
    @Override
    protected void onDestroy(){
    	LogUtil.i(TAG, "onDestroy");
		imageIV = null;
    	super.onDestroy();
    }
    
    private void findView() {
    	imageIV = (FileTouchImageView)findViewById(R.id.common_touch_view);
    	// A tap on the image shows or hides the bottom bar.
    	imageIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				showControlBar();
				NBSActionInstrumentation.onClickEventExit();
			}
		});
    	reTakeBtn = (Button)findViewById(R.id.common_retake_btn);
		sendBtn = (Button)findViewById(R.id.common_send_btn);
		sendBtn.setOnClickListener(this);
		reTakeBtn.setOnClickListener(this);
        topBar = findViewById(R.id.common_top_bar);
        bottomBar = findViewById(R.id.common_select_bar);
    }

    @Override
    public void onClick(View view) {
		NBSActionInstrumentation.onClickEventEnter(view, this);
		LogUtil.d(TAG, "onClick");
        final int viewId = view.getId();
        // Both buttons share this handler and are told apart by view id.
        if(viewId==R.id.common_send_btn){
        	sendMedia();
        }else if(viewId==R.id.common_retake_btn){
        	retakeMedia();
        }
		NBSActionInstrumentation.onClickEventExit();
	}
    
    @Override
	public void onBackPressed() {
		LogUtil.d(TAG, "onBackPressed");
    	// which is -1 for DialogInterface.BUTTON_POSITIVE and -2 for BUTTON_NEGATIVE. Confirming
    	// discards the file and cancels; declining leaves the screen open.
    	DialogInterface.OnClickListener cl=new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case -1:
	            	FileUtil.deleteFile(mPath);
		    		setResult(RESULT_CANCELED);
		            finish();
	                break;
	            case -2:
	                break;
	            }
			}
		};
		 // The same listener serves as both the confirm and the decline handler.
		 // super.onBackPressed is never called, so back only leaves the screen through the confirm
		 // button.
		 DialogUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title),
                 getString(R.string.chat_image_return_prompt_msg),instance,cl,cl,false);
	}
    
    private void showMedia() {
    	LogUtil.d(TAG, "showMedia, mPath = %s", mPath);
        imageIV.setUrl(mPath, 1);
    }

    private void retakeMedia(){
    	LogUtil.d(TAG, "retakeMedia");
    	DialogInterface.OnClickListener cl=new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
	            // Confirm (-1) deletes the capture and finishes; decline (-2) keeps the preview
	            // open.
	            switch (which){
	            case -1:
	            	FileUtil.deleteFile(mPath);
		    		// result code 1 asks the caller to retake the image
		    		setResult(1);
		            finish();
	                break;
	            case -2:
	                break;
	            }
			}
		};
		 DialogUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title),
                 getString(R.string.chat_image_retake_prompt_msg),instance,cl,cl,false);

    }
    
    private void sendMedia(){
    	LogUtil.d(TAG, "sendMedia->mPath = %s", mPath);
		// If the task reports failure, the callback does nothing, so the screen stays open and the
		// file is kept.
		new MediaConvertTask(instance, 3, new OnTaskFinishListener<ReturnData>() {
			@Override
			public void onFinish(ReturnData result) {
				if(result.isSuccess()){
					BaseData content = (BaseData)result.getData();
					Intent intent = new Intent();
					intent.putExtra("extra_media_data", content);
					setResult(RESULT_OK, intent);
					// The file is deleted only after conversion succeeded and the result intent is
					// set, since the conversion reads from mPath.
					FileUtil.deleteFile(mPath);
					finish();
				}
			}
		},true).executeOnExecutor(ThreadUtil.COMMON_THREAD_POOL, mPath);
    }
    
    /**
     * Shows errorMsg in a dialog whose only button closes the activity.
     */
    private void showErrorMsg(String errorMsg) {
    	LogUtil.i(TAG, "showErrorMsg->errorMsg: %s",errorMsg);
    	DialogUtil.showAlertMessage(null, errorMsg, instance, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogUtil.d(TAG, "showErrorMsg->dialog dismiss");
				finish();
			}
		}, null,false);
    }
    
    private void showControlBar(){
    	// showControlBar true means the bar is currently shown. The first tap hides it with
    	// INVISIBLE, which keeps its layout space, and the next tap shows it again.
    	if(showControlBar){
    		bottomBar.setVisibility(View.INVISIBLE);
    	}else{
    		bottomBar.setVisibility(View.VISIBLE);
    	}
    	showControlBar=!showControlBar;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		NBSActionInstrumentation.onKeyDownAction(keyCode,getClass().getName());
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
