/*
 * Turns job lifecycle messages into calls on hooks that do nothing until a subclass overrides
 * them. The send methods post a message with the matching code to this handler's own queue, so the
 * hooks run on the looper thread the handler is bound to. Afterwards, otherHandleMessage receives
 * every message, including unknown codes.
 */
package com.sellelor.base.local;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class JobHandler extends Handler {	
	
	private static final String TAG = JobHandler.class.getSimpleName();

	public static final int JOB_START = 0;
	public static final int JOB_ERROR = 1;
	public static final int JOB_SUCCEED = 2;
	public static final int JOB_PROGRESS = 3;
	public static final int JOB_FAILED = 4;
	
	protected void start(Object data) {
		
	}
 
	protected void succeed(Object data) {
		
	}
	
	protected void failed(Object error) {

	}
	
	protected void progress(Object data, int total) {
		
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case JOB_START:
			start(msg.obj);
			break;
		case JOB_ERROR:
	        // JOB_ERROR passes failed only an Exception's message text, and any other payload
	        // becomes "JOB_ERROR"; JOB_FAILED passes its payload unchanged.
	        Exception e = null;
			if(msg.obj != null && msg.obj instanceof Exception){
				e = (Exception)msg.obj;
			}else{
				e = new Exception("JOB_ERROR");
			}
	        failed(e.getMessage());
	        Log.d(TAG, "JOB_ERROR error=" + e.getMessage());
			break;
		case JOB_SUCCEED:
			succeed(msg.obj);
			break;
		case JOB_PROGRESS:
			progress(msg.obj, msg.arg1);
			break;
		case JOB_FAILED:
			failed(msg.obj);
			break;
		default:
			break;
		}
		
		otherHandleMessage(msg);
	}
	
	protected void otherHandleMessage(Message msg){
		
	}
	
	public void sendProgressMsg(Object data, int total) {
		Message m = obtainMessage(JOB_PROGRESS);
		m.obj = data;
		// The total travels in arg1 and comes back as progress's second argument.
		m.arg1 = total;
		sendMessage(m);
	}
	
	public void sendStartMsg(Object data) {
		Message m = obtainMessage(JOB_START);
		m.obj = data;
		sendMessage(m);
	}
	
	public void sendSuccessMsg(Object data) {
		Message m = obtainMessage(JOB_SUCCEED);
		m.obj = data;
		sendMessage(m);
	}
	
	public void sendFailedMsg(Object data) {
		Message m = obtainMessage(JOB_FAILED);
		m.obj = data;
		sendMessage(m);
	}
	
	public void sendErrorMsg(Object data) {
		Message m = obtainMessage(JOB_ERROR);
		m.obj = data;
		sendMessage(m);
	}
}
