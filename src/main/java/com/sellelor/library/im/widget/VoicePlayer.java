/*
 * Plays chat voice messages through a single MediaPlayer, routes them to loudspeaker or earpiece,
 * and keeps each message's list item and play state in step. A caller hands over context, data
 * cache and a VoiceData, then start() resolves a playable URI in this order: an absolute local
 * path, then a cached file at a derived path, then a download whose callback resumes playback on
 * the UI thread. Preparation is asynchronous, and the listeners registered at construction drive
 * the rest: prepared starts playback and animation, completion auto-plays the next unheard
 * incoming voice, and error ends playback with a toast. Volume keys go to the stream that matches
 * the current mode, and clear() ends the instance's use.
 */
package com.sellelor.library.im.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.sellelor.base.data.UrlPathHelper;
import com.sellelor.base.file.DownloadCallBack;
import com.sellelor.base.file.FileTransportManager;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.SecurityUtil;
import com.sellelor.base.util.TimerUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.util.VoiceUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.VoiceData;
import com.sellelor.library.im.holder.BaseHolder;
import com.sellelor.library.im.holder.VoiceViewHolder;
import com.sellelor.library.im.listener.IOnKeyDownListener;
import com.sellelor.library.im.listener.OnVoicePlayListener;
import com.sellelor.library.im.ui.IChatDataCache;

import java.io.File;

public class VoicePlayer implements IOnKeyDownListener {
    private static final String TAG = "VoicePlayer";
    private MediaPlayer mPlayer;
    /**
     * The message being played, prepared or downloaded; null means idle. isPlaying() counts a
     * non-null value as playing even before the player starts.
     */
    private VoiceData curPlayVoice;
    private IChatDataCache dataCache;
    private Context context;
    private OnVoicePlayListener playListener;
    private AudioManager audioManager;
    /**
     * Selects earpiece routing (voice-call stream plus MODE_IN_CALL); it is applied by
     * setStreamType, so a change takes effect at the next playVoice unless playback is active.
     */
    private boolean mEarPhoneMode = false;
    /**
     * Set true only in onPrepared and false on completion, error or stop, so unlike isPlaying() it
     * ignores messages that are still downloading or preparing.
     */
    private boolean isPlaying = false;

    public AudioManager getAudioManager() {
        return audioManager;
    }

    /**
     * The player and its listeners are created once, before any prepareAsync, so every later
     * prepare ends in an automatic start.
     */
    private VoicePlayer(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        initMediaPlayer();
    }

    public VoicePlayer(Context context, IChatDataCache dataCache, VoiceData curPlayVoice) {
        this(context);
        setData(context, dataCache, curPlayVoice);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int adjustDirection = AudioManager.ADJUST_LOWER;
        boolean ismodified = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            adjustDirection = AudioManager.ADJUST_LOWER;
            ismodified = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            adjustDirection = AudioManager.ADJUST_RAISE;
            ismodified = true;
        }

        if (ismodified) {
            if (mEarPhoneMode && isPlaying) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, adjustDirection, AudioManager.FLAG_SHOW_UI);
            } else if (isPlaying) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, adjustDirection, AudioManager.FLAG_SHOW_UI);
            } else {
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, adjustDirection, AudioManager.FLAG_SHOW_UI);
            }
        }

        return ismodified;
    }

    /**
     * Only stores the references; nothing plays until start is called.
     */
    public void setData(Context context, IChatDataCache dataCache, VoiceData toPlayMsg) {
        this.context = context;
        this.dataCache = dataCache;
        this.curPlayVoice = toPlayMsg;
        LogUtil.d(TAG, "setData");
    }

    public void start() {
        playVoice(mPlayer, curPlayVoice);
    }

    /**
     * The view is passed down so updateVoiceMsgState can drive a ChatRecordMsgView when the cache
     * holds no VoiceViewHolder for the message.
     */
    public void start(View itemView) {
        playVoice(mPlayer, curPlayVoice, itemView);
    }

    public void stop() {
        LogUtil.i(TAG, "stop");
        // onPlayEnd has to run first, while curPlayVoice and dataCache are still set, so the
        // listener and the item animation see the message being stopped.
        onPlayEnd();
        isPlaying = false;
        restoreAudioMode();
        if (curPlayVoice != null) {
            // stop listening for the pending voice download
            FileTransportManager.instance().removeDownloadCallBack(curPlayVoice.getLocalKey());
            curPlayVoice = null;
        }

        if (mPlayer == null) {
            LogUtil.w(TAG, "MediaPlayer is null.");
        } else {
            // The player is stopped if playing, otherwise reset; an IllegalStateException from a
            // player in an unexpected state is logged and swallowed.
            try {
                if (mPlayer.isPlaying()) {
                    LogUtil.i(TAG, "stop -> the voice is playing.");
                    mPlayer.stop();
                } else {
                    LogUtil.w(TAG, "stop -> the voice maybe play completed.");
                    mPlayer.reset();
                }
            } catch (IllegalStateException e) {
                LogUtil.w(TAG, "stop->exception: %s", e.getMessage());
            }
        }
    }

    /**
     * Releases the given player, or the field's player when null is passed; mPlayer itself is left
     * set, and clear() nulls it afterwards.
     */
    public synchronized void release(MediaPlayer player) {
        LogUtil.d(TAG, "release->player = %s", player);
        if (player != null) {
            player.release();
        } else if (mPlayer != null) {
            mPlayer.release();
        }
        curPlayVoice = null;
    }

    /**
     * stop runs before release because it still uses mPlayer. Afterwards mPlayer, context and
     * dataCache are null, so the instance is not meant for further playback.
     */
    public void clear() {
        stop();
        release(null);
        playListener = null;
        dataCache = null;
        context = null;
        mPlayer = null;
    }

    /**
     * Returns false when there is no player; otherwise true while audio is playing, or while a
     * message is selected but still downloading or preparing.
     */
    public boolean isPlaying() {
        boolean isPlaying = false;
        if (mPlayer != null) {
            isPlaying = mPlayer.isPlaying() ? true : (curPlayVoice != null);
        }
        return isPlaying;
    }

    public VoiceData getCurrentPlaying() {
        return curPlayVoice;
    }

    /**
     * Toggles playback: the same message (by equals) just stops, while a different one stops the
     * old voice and then plays the new one with the current context and cache. msg must be
     * non-null.
     */
    public void playOrPauseMessage(VoiceData msg) {
        if (msg.equals(curPlayVoice)) {
            // stop old play
            LogUtil.i(TAG, "playOrPauseMessage->stop current playing voice[old msgId = new msgId = %d]", curPlayVoice.getLocalKey());
            stop();
        } else {
            // stop old play
            LogUtil.i(TAG, "playOrPauseMessage->stop current playing voice[old msgId = %d] so that start play new voice[new msgId = %d],",
                    curPlayVoice != null ? curPlayVoice.getLocalKey() : null,
                    msg.getLocalKey());
            stop();

            // start play
            setData(context, dataCache, msg);
            start();
        }
    }

    public void setEarphoneMode(boolean earphoneMode) {
        LogUtil.d(TAG, "setEarphoneMode->mode = %b", earphoneMode);
        this.mEarPhoneMode = earphoneMode;
        // Stream and mode are rerouted immediately only while prepared playback is active.
        if (isPlaying) {
            setStreamType(mPlayer);
        }
    }

    public void setPlayListener(OnVoicePlayListener playListener) {
        this.playListener = playListener;
    }

    private void initMediaPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                LogUtil.i(TAG, "onPrepared -> audio ready to play");
                isPlaying = true;
                onVoicePrepared(mp);
            }
        });

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                LogUtil.i(TAG, "onCompletion -> audio complete play");
                isPlaying = false;
                onPlayCompleted(mp);
            }
        });

        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.w(TAG, "onError -> audio play error");
                isPlaying = false;
                return onPlayError(mp);
            }
        });
    }

    /**
     * 语音准备播放
     *
     * @param mp
     */
    private void onVoicePrepared(MediaPlayer mp) {
        mp.start();
        // start play animation
        onPlayStart();
    }

    /**
     * The holder is looked up by the message's local key, and only a VoiceViewHolder gets the
     * animation; an item with no cached holder is just logged.
     */
    private void onPlayStart() {
        if (dataCache == null) {
            LogUtil.w(TAG, "onPlayStart-> dataCache is null");
            return;
        }

        if (curPlayVoice == null) {
            LogUtil.w(TAG, "onPlayStart-> curPlayVoice is null: %s", curPlayVoice);
            return;
        }

        BaseHolder viewHolder = dataCache.getViewHolder(curPlayVoice.getLocalKey());
        if (viewHolder instanceof VoiceViewHolder) {
            LogUtil.i(TAG, "onPlayStart -> ready to start audio animation which msgId = %d ", curPlayVoice.getLocalKey());
            VoiceViewHolder itemView = (VoiceViewHolder) viewHolder;
            itemView.handlePlayStart();
        } else {
            LogUtil.d(TAG, "onPlayStart->unknown viewHolder type:%s", viewHolder);
        }
    }

    /**
     * Marks an incoming voice as played by setting msgState to 4, the value onPlayCompleted checks
     * when picking the next voice, and notifies the listener once, since later calls already see
     * 4. It then hides playStateIV on a cached VoiceViewHolder, or else calls startPlay on the
     * given ChatRecordMsgView. It runs right after prepareAsync, before audio actually starts.
     */
    public void updateVoiceMsgState(View itemView) {
        if (curPlayVoice == null) {
            LogUtil.w(TAG, "onPlayEnd-> curPlayVoice is null: %s", curPlayVoice);
            return;
        }
        if (!curPlayVoice.isFromMe && curPlayVoice.msgState != 4) {
            curPlayVoice.msgState = 4;
            if (playListener != null) {
                playListener.onPlayStart(curPlayVoice);
            }
        }
        if (dataCache == null) {
            LogUtil.w(TAG, "onPlayEnd-> dataCache is null");
        } else {
            BaseHolder viewHolder = dataCache.getViewHolder(curPlayVoice.getLocalKey());
            if (viewHolder instanceof VoiceViewHolder) {
                VoiceViewHolder voiceViewHolder = (VoiceViewHolder) viewHolder;
                voiceViewHolder.playStateIV.setVisibility(View.GONE);
            } else if (itemView != null && itemView instanceof ChatRecordMsgView) {
                ChatRecordMsgView chatRecordMsgView = (ChatRecordMsgView)itemView;
                chatRecordMsgView.startPlay();
            } else {
                LogUtil.d(TAG, "onPlayEnd->unknown viewHolder type:%s", viewHolder);
            }
        }
    }

    /**
     * Both dataCache and curPlayVoice are required, so when either is null the listener is not
     * told that playback finished.
     */
    private void onPlayEnd() {
        if (dataCache == null) {
            LogUtil.w(TAG, "onPlayEnd-> dataCache is null");
            return;
        }

        if (curPlayVoice == null) {
            LogUtil.w(TAG, "onPlayEnd-> curPlayVoice is null: %s", curPlayVoice);
            return;
        }
        if (playListener != null) {
            playListener.onPlayFinish(curPlayVoice);
        }
        BaseHolder viewHolder = dataCache.getViewHolder(curPlayVoice.getLocalKey());
        if (viewHolder instanceof VoiceViewHolder) {
            LogUtil.i(TAG, "onPlayEnd -> ready to stop audio animation which msgId = %d ", curPlayVoice.getLocalKey());
            VoiceViewHolder itemView = (VoiceViewHolder) viewHolder;
            itemView.handlePlayEnd();
        } else {
            LogUtil.i(TAG, "onPlayEnd->unknown viewHolder type:%s", viewHolder);
        }
    }

    /**
     * Chains playback. For example, if the voice at position 5 finishes and item 6 is an incoming
     * VoiceData whose msgState is not 4, item 6 plays next on the same player. curPlayVoice is
     * cleared first, so a chain that ends, or a next item with an empty URL (playVoice returns
     * before setting it), leaves it null and the audio mode is restored.
     */
    private void onPlayCompleted(MediaPlayer mp) {
        VoiceUtil.playShortPrompt(context, R.raw.play_completed, mEarPhoneMode);
        if (curPlayVoice != null && dataCache != null) {
            onPlayEnd();
            int pos = dataCache.getPosition(curPlayVoice);
            curPlayVoice = null;
            if (pos >= 0) {
                BaseData msg = dataCache.getItem(pos + 1);
                if (msg != null && msg instanceof VoiceData && msg.msgState != 4 && !msg.isFromMe()) {
                    playVoice(mp, (VoiceData) msg);
                }
            }
        }
        if (curPlayVoice == null) {
            restoreAudioMode();
        }
    }

    /**
     * Only undoes the MODE_IN_CALL set for earpiece playback; speakerphone state is left as it is.
     */
    private void restoreAudioMode() {
        if (audioManager.getMode() == AudioManager.MODE_IN_CALL) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call the
     * completion listener and no next voice is chained. curPlayVoice is not cleared here.
     */
    private boolean onPlayError(MediaPlayer mp) {
        onPlayEnd();
        prompt(R.string.chat_voice_playfail_msg);
        return true;
    }

    /**
     * Called after setDataSource and before prepareAsync, because the stream type has to be set
     * before the player is prepared. Earpiece mode uses the voice-call stream, in-call mode and no
     * speakerphone; otherwise music stream, normal mode and speakerphone on.
     */
    private void setStreamType(MediaPlayer mp) {
        if (mEarPhoneMode) {
            // 设置成耳机模式
            if (mp != null) {
                mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(false);
        } else {
            if (mp != null) {
                // 设置成扬声器模式
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
    }

    private void playVoice(MediaPlayer mp, VoiceData msg) {
        playVoice(mp, msg, null);
    }


    /**
     * Resolves the voice in order: empty URL, absolute local path, cached file, download. An empty
     * URL shows a toast and returns before curPlayVoice or the player is touched.
     */
    private void playVoice(MediaPlayer mp, VoiceData msg, View itemView) {
        LogUtil.i(TAG, "playVoice->localId = %s", msg.localId);

        //1 :检测下载路径
        String downUrl = msg.mediaDownUrl;
        if (TextUtils.isEmpty(downUrl)) {
            LogUtil.w(TAG, "playVoice->downUrl is null, msg = %s", msg);
            prompt(R.string.chat_voice_playfail_msg);
            return;
        }
        curPlayVoice = msg;

        // reset returns the player to the idle state, the only state in which setDataSource is
        // accepted, whatever the previous voice left behind.
        mp.reset();

        // A URL with a leading "/" is treated as an absolute file path and played directly.
        if (downUrl.startsWith("/")) {
            LogUtil.i(TAG, "playVoice -> the downUrl is exist in local", downUrl);
            Uri uri = Uri.fromFile(new File(downUrl));
            playVoice(mp, uri, itemView);
            return;
        }

        // 2: 生成本地路径:downLoadDir /downLoadUri
        String mediaFileName = msg.mediaFileName;
        // Without a file name, the cache name is the MD5 of the download URL plus ".amr", so the
        // same URL always maps to the same local file.
        if (TxtUtil.isEmpty(mediaFileName)) {
            mediaFileName = SecurityUtil.generateMD5(msg.mediaDownUrl) + ".amr";
        }
        String localPath = UrlPathHelper.getUrlPath(mediaFileName, downUrl);

        //3:检测文件已经存在
        if (FileUtil.fileExists(localPath)) {
            Uri uri = Uri.fromFile(new File(localPath));
            playVoice(mp, uri, itemView);
            return;
        }

        LogUtil.i(TAG, "playVoice -> the downUrl isn't exist in local, start load from server.", downUrl);
        //4:下载文件
        Object localKey = msg.getLocalKey();
        downloadVoice(mp, localKey, downUrl, localPath, itemView);
    }

    /**
     * Any exception from setting the source or preparing stops playback and shows the play-failure
     * toast.
     */
    private void playVoice(MediaPlayer mp, Uri uri, View itemView) {
        LogUtil.i(TAG, "playVoice->uri = %s", uri);
        try {
            mp.setDataSource(context, uri);
            setStreamType(mp);
            mp.prepareAsync(); // MediaPlayer will start auto after call prepareAsync because of having called setOnPreparedListener before.
            updateVoiceMsgState(itemView);
        } catch (Exception e) {
            LogUtil.e(TAG, "playVoice->play voice failed, uri = %s, error = %s", uri, e.getLocalizedMessage());
            stop();
            prompt(R.string.chat_voice_playfail_msg);
        }
    }

    /**
     * The callback posts its work to the UI thread before touching the player or views. A result
     * of 0 plays the file from the save path the callback reports, and any other result stops and
     * shows the download-failure toast.
     */
    private void downloadVoice(final MediaPlayer mp, Object localKey, String downUrl, String localPath, final View itemView) {
        DownloadCallBack callback = new DownloadCallBack() {

            @Override
            public void onPercentCallBack(Object localKey, int percent) {
                LogUtil.d(TAG, "onPercentCallBack->localKey: %s, percent= %d", localKey, percent);
            }

            @Override
            public void onResultCallBack(Object localKey, String downURL, final String localSavePath, int result) {
                if (result == 0) {
                    LogUtil.i(TAG, "downloadVoice->callBack->result = %d, downURL: %s", result, downURL);
                    TimerUtil.executeOnUI(new Runnable() {
                        @Override
                        public void run() {
                            Uri uri = Uri.fromFile(new File(localSavePath));
                            VoicePlayer.this.playVoice(mp, uri, itemView);
                        }
                    });
                } else {
                    TimerUtil.executeOnUI(new Runnable() {
                        @Override
                        public void run() {
                            VoicePlayer.this.stop();
                            VoicePlayer.this.prompt(R.string.chat_voice_downfail_msg);
                        }
                    });
                    LogUtil.e(TAG, "downloadVoice->callBack->download failed, result = %d, downURL: %s", result, downURL);
                }
            }
        };
        FileTransportManager.instance().fsDownload(downUrl, null, localPath, localKey, callback);
    }

    private void prompt(int resId) {
        ToastUtil.showToast(context, context.getString(resId), false);
    }

    /**
     * True for the selected message even while it is still downloading or preparing, because it
     * relies on isPlaying().
     */
    public boolean isPlaying(VoiceData msg) {
        return (this.isPlaying() && msg.equals(curPlayVoice));
    }

}
