/*
 * Runs one notification through its processor on the cloud-library thread pool. execute submits
 * the task, and run processes the JSON and then drops both references.
 */
package com.sellelor.uc.biz.yunku;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ThreadPool;

import org.json.JSONObject;

/**
 * Description 云库消息处理任务
 */
public class YunkuTask implements Runnable {
	private static final String TAG = "YunkuTask";

	private JSONObject msg;
	private NotifyProcessor processor;

	public YunkuTask(NotifyProcessor processor, JSONObject msg) {
		if(processor == null) {
			throw new NullPointerException("param of processor is null");
		}
		if(msg == null) {
			throw new NullPointerException("param of msg is null");
		}

		this.processor = processor;
		this.msg = msg;
	}

	@Override
	public void run() {
		LogUtil.d(TAG, "run");
		processor.process(msg);
		// A task runs only once: after recycle both fields are null, so running it again would
		// throw.
		recycle();
	}

	public void execute() {
		LogUtil.d(TAG, "execute->");
		ThreadPool.executeAsyncTask(this, ThreadPool.YUNKU_THREAD_POOL);
	}

	private void recycle() {
		LogUtil.i(TAG, "recycle");
		processor = null;
		msg = null;
	}
}
