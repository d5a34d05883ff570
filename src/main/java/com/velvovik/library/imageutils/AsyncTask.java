/*
 * A small task runner. execute calls onPreExecute on the caller's thread, runs doInBackground on a
 * shared cached pool, then posts onPostExecute, or onCancelled instead, to the main looper. A
 * single volatile flag ties the steps together: cancel sets it, every stage checks it, and a
 * thrown RuntimeException sets it too. Each instance holds one Future.
 */
package com.velvovik.library.imageutils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 后台任务：doInBackground 在线程池中执行，进度与结果回到主线程
 */
public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * A cached pool shared by every task, so tasks run at once on new or idle threads without a
     * queue limit.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private volatile boolean mCancelled;
    private Future<?> mFuture;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return mCancelled;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        // Cancelling before execute returns true and only sets the flag; a later execute still
        // runs onPreExecute, skips doInBackground and delivers onCancelled.
        return mFuture == null || mFuture.cancel(mayInterruptIfRunning);
    }

    protected final void publishProgress(final Progress... values) {
        if (mCancelled) {
            return;
        }
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, so progress posted just before a cancel is
                // dropped.
                if (!mCancelled) {
                    onProgressUpdate(values);
                }
            }
        });
    }

    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        // Runs on whatever thread calls execute, which is not always the main thread.
        onPreExecute();
        mFuture = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                Result r = null;
                if (!mCancelled) {
                    try {
                        r = doInBackground(params);
                    } catch (RuntimeException e) {
                        // A RuntimeException from doInBackground is swallowed and marks the task
                        // cancelled, so onCancelled runs instead of onPostExecute.
                        mCancelled = true;
                    }
                }
                final Result result = r;
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read on the main thread, so a cancel made after the background work
                        // finished still replaces onPostExecute with onCancelled.
                        if (mCancelled) {
                            onCancelled();
                        } else {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
        return this;
    }
}
