/*
 * Runs one audio-call conference request (create, join or quit) through UCClient on a background
 * thread and returns the reply to a listener on the UI thread. The action is the first execute()
 * argument. It is kept in taskAction so onPostExecute can send CREATE replies to onCreateResult
 * and JOIN replies to onJoinResult; QUIT replies go nowhere. Cancelling clears the listener so no
 * result is delivered.
 */
package com.sellelor.uc.activity.call;

import android.os.AsyncTask;
import android.util.Log;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.conf.AudioCallConference;
import com.sellelor.uc.rest.UCClient;

public class AudioChatRequestTask extends AsyncTask<AudioCallConference.AudioCallRequestType, String, ReturnMessage> {

    AudioCallConference.AudioCallRequestType taskAction;
    AudioCallConference conf;
    AudioCallConference.IAudioCallRequestResult resultCallback;

    public AudioChatRequestTask(AudioCallConference ac, AudioCallConference.IAudioCallRequestResult listener) {
        conf = ac;
        resultCallback = listener;
    }

    @Override
    protected ReturnMessage doInBackground(AudioCallConference.AudioCallRequestType... params) {
        AudioCallConference.AudioCallRequestType action = params[0];
        // Stored in a field because onPostExecute receives only the reply, not the action that
        // produced it.
        taskAction = action;
        ReturnMessage rm = null;
        switch (action) {
            case CREATE:
                rm = UCClient.getInstance().requestAudioCallConf(AudioCallConference.AudioCallRequestType.CREATE, conf);
                break;
            case JOIN:
                rm = UCClient.getInstance().requestAudioCallConf(AudioCallConference.AudioCallRequestType.JOIN, conf);
                break;
            case QUIT:
                rm = UCClient.getInstance().requestAudioCallConf(AudioCallConference.AudioCallRequestType.QUIT, conf);
                break;
            // Any other action sends no request and returns null.
            default:
                break;
        }

        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage result) {
        if (isCancelled()) {
            Log.e("AudioChatRequestTask", "cancelled");
            return;
        }

        // A null listener (never set, or cleared by onCancelled) means the reply is dropped.
        if (resultCallback == null)
            return;

        switch (taskAction) {
            case CREATE:
                resultCallback.onCreateResult(result);
                break;
            case QUIT:
                break;
            case JOIN:
                resultCallback.onJoinResult(result);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCancelled() {
        // Clearing the listener cuts the link from this task to its caller.
        resultCallback = null;
        super.onCancelled();
    }
}
