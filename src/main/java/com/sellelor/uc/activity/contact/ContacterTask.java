/*
 * Loads one contact by id off the UI thread, first from the local store unless queryLocalFirst is
 * off, and then from the server, and hands it back on the UI thread. Callers set queryLocalFirst,
 * errListener and needNotify before execute. onPostExecute gives a found contact and the caller's
 * object t to the finish listener and may then send a broadcast. When nothing is found it calls
 * errListener instead. It then drops its references to listener and t.
 */
package com.sellelor.uc.activity.contact;

import android.content.Intent;
import android.os.AsyncTask;

import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.Tag;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;

import java.util.List;

/**
 * T is any caller object that is passed back to the listener unchanged next to the loaded contact.
 */
public class ContacterTask<T> extends AsyncTask<Object, Integer, Contacter> {
    private static final String TAG = ContacterTask.class.getSimpleName();
    
    /**
     * When true, a successful lookup also sends the querycontacter broadcast after the listener
     * has run.
     */
    public boolean needNotify;
    private int contactId;
    private OnAsyncTaskFinishListener<Contacter> listener;
    private T t = null;
    /**
     * Defaults to true; when set to false, the local store is skipped and the server is always
     * asked.
     */
    private boolean queryLocalFirst = true;
    private OnFailureListener errListener;
    
    public ContacterTask(int contactId, OnAsyncTaskFinishListener<Contacter> listener) {
        this.contactId = contactId;
        this.listener = listener;
    }
    
    public ContacterTask(T t, int contactId, OnAsyncTaskFinishListener<Contacter> listener) {
        this.t = t;
        // Only a t that implements Tag gets contactId as its tag before the task runs; other types
        // are kept as they are.
        if (this.t instanceof Tag) {
            ((Tag) this.t).setTag(contactId);
        }
        this.contactId = contactId;
        this.listener = listener;
    }

    @Override
    protected Contacter doInBackground(Object... params) {
        LogUtil.d("GetInfoTask", "doInBackground, contactId = %s", contactId);
        Contacter contacter = null;
        if(queryLocalFirst)
            contacter = ContacterMgr.getInstance().getContacter(contactId);
        // The server is asked when the local lookup was skipped or returned null, with an id array
        // that holds only this contact.
        if(contacter==null){
            ReturnMessage rm = ContacterMgr.getInstance().getContacterList(new int[]{contactId}, 1);
            // A failed call or an empty or null body leaves contacter null, which onPostExecute
            // treats as not found.
            if(rm.isSuccessFul()){
                @SuppressWarnings("unchecked")
                List<Contacter> contacters = (List<Contacter>) rm.body;
                if (null != contacters && contacters.size() > 0) {
                    contacter = contacters.get(0);
                } else {
                     contacter = null;
                }
            }
        }
        return contacter;
    }

    @Override
    protected void onPostExecute(Contacter contacter) {
        // A null result goes only to errListener; the finish listener is not called and no
        // broadcast is sent.
        if (null != contacter) {
            if (null != listener) {
                listener.onFinish(contacter, t);
            }
            if(needNotify)
                BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.querycontacter"));
        } else {
            if(null != errListener){
                errListener.onErr();
            }
            LogUtil.w(TAG, "doInBackground->not found contacter or contact.avatarUrl from local and server");
        }

        // After delivery, t and listener are cleared so the task stops referring to the caller's
        // objects; an AsyncTask runs only once, so they are not needed again.
        t = null;
        listener = null;
        super.onPostExecute(null);
    }

    public boolean isQueryLocalFirst() {
        return queryLocalFirst;
    }

    public void setQueryLocalFirst(boolean queryLocalFirst) {
        this.queryLocalFirst = queryLocalFirst;
    }

    public OnFailureListener getErrListener() {
        return errListener;
    }

    public void setErrListener(OnFailureListener errListener) {
        this.errListener = errListener;
    }

    public interface OnFailureListener{
        void onErr();
    }
}
