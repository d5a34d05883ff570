/*
 * Plays one audio or video source at a time through a single MediaPlayer, for clients that bind to
 * this service in the same process. A client gets the service from LocalBinder, calls initSettings
 * to register its listener and progress choice, then calls play; preparation runs asynchronously,
 * and the player's callbacks into this class report start, error and completion to that one
 * listener. While playing, and when progress was requested, a Runnable repeatedly re-submits
 * itself to TimerUtil to report the current position. The service stops itself once clients
 * unbind, and onDestroy releases the player.
 */
package com.sellelor.uc.base.media;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.TimerUtil;

public class MediaService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
    private static final String TAG = "MediaService";
    
    /**
     * Created in onCreate and released and nulled in onDestroy; play rebuilds it if it is null.
     */
    private MediaPlayer mp;
    /**
     * True only between onPrepared and the next reset, so callers can tell whether a source is
     * loaded and ready.
     */
    private boolean dataInited;
    private LocalBinder mBinder = new LocalBinder();
    private OnPlayStateChangeListener listener;
    /**
     * Set by initSettings; both startProgressTask and stopProgressTask read it, so it should be
     * set before playback starts.
     */
    private boolean needProgressCallBack;
    
    @Override
    @Nullable
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }
    
    @Override
    public void onCreate()
    {
        // Builds the player before any client can bind, so play, pause and the getters usually
        // find a non-null player.
        initMediaPlayer();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        LogUtil.i(TAG, "onStartCommand->");
        // START_NOT_STICKY means the system will not restart the service after killing it; the
        // service lives through binding rather than started commands.
        return START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy()
    {
        LogUtil.i(TAG, "onDestroy");
        // Cancels the periodic report before the listener is dropped and the player released.
        stopProgressTask();
        listener = null;
        if (mp != null)
        {
            mp.stop();
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        LogUtil.i(TAG, "onUnbind->");
        // Ties the service's life to binding: once clients unbind, it stops, which leads to
        // onDestroy releasing the player.
        stopSelf();
        return super.onUnbind(intent);
    }
    
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (listener != null)
        {
            listener.onPlayComplete();
            stopProgressTask();
        }
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        LogUtil.w(TAG, "onError->what = %d, extra = %d", what, extra);
        resetMediaPlayer();
        if (listener != null)
        {
            listener.onPlayError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }
    
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        dataInited = true;
        // Starts playback as soon as preparation finishes, so play needs no separate start call.
        mp.start();
        if (listener != null)
        {
            listener.onPlayStart();
        }
        startProgressTask();
    }
    
    private void initMediaPlayer()
    {
        mp = new MediaPlayer();
        mp.setOnCompletionListener(this);
        mp.setOnPreparedListener(this);
        mp.setOnErrorListener(this);
    }
    
    public void play(Uri mediaUrl)
    {
        // Rebuilds the player if it was released, for example when play is called after onDestroy.
        if (mp == null)
        {
            initMediaPlayer();
        }
        if (mp.isPlaying())
        {
            mp.stop();
        }
        try
        {
            // Reset puts the player back into its idle state, which setDataSource needs; it also
            // clears dataInited and cancels progress reports.
            resetMediaPlayer();
            mp.setDataSource(MediaService.this, mediaUrl);
            // Returns at once; the outcome arrives later through onPrepared or onError.
            mp.prepareAsync();
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "setPath->exception: %s", e.getMessage());
            if (listener != null)
            {
                listener.onPlayError();
            }
        }
    }
    
    public void pause()
    {
        if (mp != null)
        {
            mp.pause();
            stopProgressTask();
        }
        else
        {
            LogUtil.w(TAG, "pause->invalid variable of mp null");
        }
    }
    
    public void seekTo(int offsetInMillis)
    {
        if (mp != null)
        {
            mp.seekTo(offsetInMillis);
        }
        else
        {
            LogUtil.w(TAG, "seekTo->invalid variable of mp null");
        }
    }
    
    public void resume()
    {
        if (mp != null)
        {
            if (!mp.isPlaying())
            {
                mp.start();
                startProgressTask();
            }
            else
            {
                LogUtil.i(TAG, "start->mp is already in playing state");
            }
        }
        else
        {
            LogUtil.w(TAG, "start->invalid variable of mp null");
        }
    }
    
    public int getPosition()
    {
        // Returns -1 when there is no player, so callers can tell that case from a real position
        // of 0 ms.
        int position = -1;
        if (mp != null)
        {
            position = mp.getCurrentPosition();
        }
        else
        {
            LogUtil.w(TAG, "getPosition->invalid variable of mp null");
        }
        return position;
    }
    
    public int getDuration()
    {
        // Returns -1 when there is no player; otherwise the length in milliseconds as MediaPlayer
        // reports it.
        int duration = -1;
        if (mp != null)
        {
            duration = mp.getDuration();
        }
        else
        {
            LogUtil.w(TAG, "getDuration->invalid variable of mp null");
        }
        return duration;
    }
    
    /**
     * With reset false the player stays stopped with its source, and MediaPlayer needs it prepared
     * again before it can start; with reset true it returns to idle and dataInited becomes false.
     */
    public void stop(boolean reset)
    {
        if (mp != null)
        {
            mp.stop();
            if (reset)
            {
                resetMediaPlayer();
            }
        }
        else
        {
            LogUtil.w(TAG, "stop->invalid variable of mp null");
        }
    }
    
    public boolean isDataInited()
    {
        return dataInited;
    }
    
    private void resetMediaPlayer()
    {
        if (mp != null)
        {
            mp.reset();
            dataInited = false;
            stopProgressTask();
        }
    }
    
    /**
     * Meant to be called after binding and before play, since callbacks and progress reports both
     * depend on what it stores.
     */
    public void initSettings(OnPlayStateChangeListener listener, boolean needProgress, boolean earphoneMode)
    {
        this.listener = listener;
        needProgressCallBack = needProgress;
        this.setStreamType(earphoneMode);
    }
    
    private void startProgressTask()
    {
        if (needProgressCallBack)
            TimerUtil.execute(progressTask, 1000);
    }
    
    private void stopProgressTask()
    {
        if (needProgressCallBack)
            TimerUtil.cancelTask(progressTask);
    }
    
    public void setStreamType(boolean earphoneMode)
    {
        // Changes the device-wide audio mode through AudioManager, not a setting of this player
        // alone.
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (earphoneMode)
        {
            am.setMode(AudioManager.MODE_IN_CALL);
        }
        else
        {
            am.setMode(AudioManager.MODE_NORMAL);
        }
    }
    
    public class LocalBinder extends Binder
    {
        /**
         * Private constructor, so only the service's own field creates the binder.
         */
        private LocalBinder()
        {
        }
        
        /**
         * Gives clients in the same process a direct reference to the service, so they call its
         * methods without IPC.
         */
        public MediaService getService()
        {
            return MediaService.this;
        }
    }
    
    private Runnable progressTask = new Runnable()
    {
        
        @Override
        public void run()
        {
            // Returning here without re-submitting ends the report loop once the player or
            // listener is gone.
            if (mp == null || listener == null)
            {
                LogUtil.w(TAG, "progressRun->invalid mp[%s] or listener[%s] null", mp, listener);
                return;
            }
            // Reports the position in milliseconds from MediaPlayer, then schedules the next
            // report.
            listener.onPlayProgressUpdate(mp.getCurrentPosition());
            startProgressTask();
        }
    };
    
    public interface OnPlayStateChangeListener
    {
        /** 播放开始 */
        void onPlayStart();
        
        /** 播放出错 */
        void onPlayError();
        
        /** 播放完毕 */
        void onPlayComplete();
        
        /** 播放进度更新 */
        void onPlayProgressUpdate(int progress);
    }
}
