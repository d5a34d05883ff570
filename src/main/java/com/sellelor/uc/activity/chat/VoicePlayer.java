/*
 * Plays chat voice messages one at a time and keeps the matching chat rows in step. A message's
 * download URL is used directly when it is an absolute path, taken from the voice cache when the
 * file is already there, and downloaded first otherwise. The resulting Uri goes through
 * setDataSource, setStreamType and prepareAsync. The MediaPlayer callbacks registered in
 * initMediaPlayer carry control onward: prepared starts playback and the row animation, completion
 * chains to the next unplayed received voice, and error ends with a toast. Each failure path ends
 * in release.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.IOnKeyDownListener;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.adapter.ChatRoomAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.base.util.VoiceUtil;
import com.sellelor.uc.base.widget.VoiceModeBar;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.mq.msgsender.MessageDeliver;
import com.sellelor.uc.sdk.UCSDK;
import com.sellelor.uc.thrift.AckMessageID;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;

import java.io.File;

/**
 * Plays voice messages through one MediaPlayer. The static instance points at the last constructed
 * or reactivated player and is cleared by release. When a message finishes, playback moves on to the next
 * unplayed received voice in the adapter.
 */
public class VoicePlayer implements IOnKeyDownListener {
    private static final String TAG = "VoicePlayer";
    private Context context;
    private ChatRoomAdapter adapter;
    /**
     * Row view whose animation onPlayStart and onPlayEnd drive in preference to the adapter's
     * holder; set by the four-argument constructor and replaced when onPlayCompleted moves on to
     * another message.
     */
    private View view;
    /**
     * Message being played, prepared or downloaded; while it is non-null, isPlaying() reports true
     * even before any audio sounds.
     */
    private Message curPlayVoice;
    private boolean mEarPhoneMode = false;
    private MediaPlayer mPlayer;
    private AudioManager am;
    /**
     * Set true only in onPrepared and false on completion, error or a mode switch; onKeyDown and
     * setEarphoneMode read this field rather than isPlaying().
     */
    private boolean isPlaying = false;
    private static VoicePlayer instance;

    public AudioManager getAudioManager() {
        return am;
    }

    /**
     * Registers for volume keys only when the context is a ChatRoomActivity, and creates the
     * player at once, so every public constructor leaves a ready MediaPlayer.
     */
    private VoicePlayer(Context ctx) {
        context = ctx;
        instance = this;
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (context instanceof ChatRoomActivity) {
            ((ChatRoomActivity) context).setOnKeyDownListener(this);
        }

        initMediaPlayer();
    }

    public VoicePlayer(Context ctx, ChatRoomAdapter ada, Message msg) {
        this(ctx);
        setData(ctx, ada, msg);
    }

    public VoicePlayer(Context ctx, ChatRoomAdapter ada, Message msg, View view) {
        this(ctx, ada, msg);
        this.view = view;
    }

    public VoicePlayer(Context ctx, int flag) {
        this(ctx);
    }

    /**
     * 通过音量键调整进行播放或通话时的音量
     *
     * @param keyCode 音量键
     * @param event
     * @return true代表按下为音量键，false代表按下为其他按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the two volume keys are consumed. They adjust the voice-call stream while playing
        // to the earpiece, the music stream while playing to the speaker, and the ring stream when
        // nothing has been prepared, each time showing the system volume panel.
        boolean ret = false;
        int value = -1;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            ret = true;
            value = AudioManager.ADJUST_LOWER;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            ret = true;
            value = AudioManager.ADJUST_RAISE;
        }
        if (ret) {
            if (mEarPhoneMode && isPlaying) {
                am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, value, AudioManager.FLAG_SHOW_UI);
            } else if (isPlaying) {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_SHOW_UI);
            } else {
                am.adjustStreamVolume(AudioManager.STREAM_RING, value, AudioManager.FLAG_SHOW_UI);
            }
        }
        return ret;
    }

    /**
     * 设置播放数据
     */
    public void setData(Context ctx, ChatRoomAdapter ada, Message msg) {
        // Only stores references; nothing plays until start is called.
        context = ctx;
        adapter = ada;
        curPlayVoice = msg;
        LogUtil.d(TAG, "setData");
    }

    public void start() {
        // 默认为播放
        playVoice(mPlayer, curPlayVoice);
    }

    /**
     * The view is only handed on to updateVoiceMsgState; the play animation still follows the view
     * field.
     */
    public void start(View view) {
        // 默认为播放
        playVoice(mPlayer, curPlayVoice, view);
    }

    public void stop() {
        LogUtil.i(TAG, "stop");
        // onPlayEnd runs first, while curPlayVoice is still set, so the row that was animating can
        // still be found.
        onPlayEnd();
        if (curPlayVoice != null) {
            // Drops any download task registered under this message's local key.
            FileTransportManager.instance().removeFsDownloadTask(curPlayVoice.getLocalKey());
        }

        if (mPlayer != null) {
            // MediaPlayer.isPlaying and stop throw IllegalStateException in some player states;
            // the exception is logged and swallowed, so stop never fails on it.
            try {
                if (mPlayer.isPlaying()) {
                    LogUtil.i(TAG, "stop -> the voice is playing.");
                    mPlayer.stop();
                } else {
                    LogUtil.w(TAG, "stop -> the voice maybe play completed.");
                }
            } catch (IllegalStateException e) {
                LogUtil.w(TAG, "stop->exception: %s", e.getMessage());
            }
        } else {
            LogUtil.w(TAG, "MediaPlayer is null.");
        }
    }

    /**
     * After this call mPlayer is null and the static instance is cleared. Only playOrPauseMessage
     * creates a new player for this object; otherwise a new VoicePlayer is needed.
     */
    public synchronized void release(MediaPlayer player) {
        LogUtil.d(TAG, "release->player = %s", player);

        // A player handed in by a callback is released in preference to mPlayer; mPlayer is set to
        // null in both cases.
        if (player != null) {
            player.release();
        } else if (mPlayer != null) {
            mPlayer.release();
        }
        // Earpiece mode put the audio manager into MODE_IN_CALL in setStreamType, so it is
        // returned to normal mode here.
        if (mEarPhoneMode) {
            am.setMode(AudioManager.MODE_NORMAL);
        }

        instance = null;
        adapter = null;
        curPlayVoice = null;
        mPlayer = null;
    }

    public boolean isPlaying() {
        // True while the player is sounding, and also while a message is held but not yet
        // sounding, such as during a download or preparation. False whenever mPlayer is null, for
        // example after release.
        boolean ret = false;
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                ret = true;
            } else if (curPlayVoice != null) {
                ret = true;
            }
        }

        return ret;
    }

    public Message getCurrentPlaying() {
        return curPlayVoice;
    }

    public void setCurPlayVoice(Message curplayvioce) {
        this.curPlayVoice = curplayvioce;
    }

    public void playOrPauseMessage(Message msg) {
        // Tapping the message already held toggles playback off and releases the player; tapping
        // another stops the current voice and plays the new one. equals with a null curPlayVoice
        // is false, so the first tap takes the else branch.
        if (msg.equals(curPlayVoice)) {
            LogUtil.i(TAG, "playOrPauseMessage->stop current playing voice[old msgId = new msgId = %d]", curPlayVoice.id);
            stop();
            release(null);
        } else {
            // stop current playing, start play this new msg
            LogUtil.i(TAG, "playOrPauseMessage->stop current playing voice[old msgId = %d] so that start play new voice[new msgId = %d],", curPlayVoice == null ? null : curPlayVoice.id, msg.id);
            stop();
            // A previous release leaves mPlayer null, so a fresh player is made and this object
            // becomes the static instance again.
            if (mPlayer == null) {
                instance = this;
                initMediaPlayer();
            }
            // context and adapter are passed back unchanged; only the message is replaced.
            setData(context, adapter, msg);
            start();
        }
    }

    public void setEarphoneMode(VoiceModeBar voiceModeBar, boolean earphoneMode) {
        LogUtil.d(TAG, "setEarphoneMode->mode = %b", earphoneMode);
        // Switching mode while a voice plays stops and forgets that voice instead of rerouting it
        // mid-play. The audio mode and speakerphone are applied at once, and the stream type is
        // set on the existing player.
        mEarPhoneMode = earphoneMode;
        voiceModeBar.initEarphoneMode(earphoneMode);
        if(isPlaying) {
            isPlaying = false;
            stop();
            curPlayVoice = null;
            setStreamType(mPlayer);
        }
        LogUtil.d(TAG, "playVoice->earphone mode:true");

    }

    private void initMediaPlayer() {
        // Each of the three listeners updates the isPlaying field before handing over, so the
        // field reflects the last callback.
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                LogUtil.i(TAG, "onPrepared -> audio ready to play");
                isPlaying = true;
                onVoicePrepared(player);
            }
        });

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                LogUtil.i(TAG, "onCompletion -> audio complete play");
                isPlaying = false;
                onPlayCompleted(player);
            }
        });

        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                LogUtil.w(TAG, "onError -> audio play error " + what + ", " + extra);
                isPlaying = false;
                // The return value of onPlayError, always true, tells MediaPlayer the error was
                // handled, so the completion listener is not called afterwards.
                return onPlayError(player);
            }
        });
    }

    /**
     * 播放准备回调
     */
    private void onVoicePrepared(MediaPlayer player) {
        // 开始播放
        player.start();
        onPlayStart();
    }

    private void onPlayStart() {
        // The view field wins. Otherwise the row is looked up in the adapter by the message's
        // local key, and only a VoiceMsgHolder gets the animation.
        if (view != null && view instanceof ChatRecordMsgView) {
            ((ChatRecordMsgView) view).startPlay();
        } else if (adapter == null) {
            LogUtil.w(TAG, "onPlayStart-> adapter is null");
        } else if (curPlayVoice == null) {
            LogUtil.w(TAG, "onPlayStart-> curPlayVoice is null: %s", curPlayVoice);
        } else {
            /** 获取播放语音对应的ViewHolder **/
            MsgHolder.ChatViewHolder viewHolder = adapter.getViewHolder(curPlayVoice.getLocalKey());
            if (viewHolder instanceof VoiceMsgHolder) { // 处理ChatViewHolder
                LogUtil.i(TAG, "onPlayStart -> ready to start audio animation which msgId = %d ", curPlayVoice.id);
                ((VoiceMsgHolder) viewHolder).handlePlayStart();
            } else {
                LogUtil.d(TAG, "onPlayStart->unknown viewHolder type:%s", viewHolder);
            }
        }
    }

    /**
     * Runs right after prepareAsync, so a message counts as played once preparation starts. Only
     * voices from other users not yet in state 5 change, in this order: state set locally, AckPlay
     * acknowledgement sent, new state stored by seq.
     */
    public void updateVoiceMsgState(View view) {
        if (curPlayVoice == null) {
            LogUtil.w(TAG, "onPlayEnd-> curPlayVoice is null: %s", curPlayVoice);
        } else {
            int appUserId = MyApplication.getInstance().getAppUserId();
            // 更新消息为已读状态：本地更新，并通知服务端
            if (curPlayVoice.from.userID != appUserId && curPlayVoice.state != 5) {
                curPlayVoice.state = 5;
                MessageDeliver.sendAckMessage(curPlayVoice, AckMessageID.AckPlay);
                AppFactory.getMessageDAO().updateState(curPlayVoice.seq, curPlayVoice.state);
            }

            if (adapter == null) {
                LogUtil.w(TAG, "onPlayEnd-> adapter is null");
            } else {
                /** 获取播放语音对应的ViewHolder **/
                MsgHolder.ChatViewHolder viewHolder = adapter.getViewHolder(curPlayVoice.getLocalKey());
                // Hides the row's unread marker; when no VoiceMsgHolder is found, a
                // ChatRecordMsgView passed in is put into its playing state instead.
                if (viewHolder instanceof VoiceMsgHolder) { // 处理ChatViewHolder
                    VoiceMsgHolder voiceMsgHolder = (VoiceMsgHolder) viewHolder;
                    voiceMsgHolder.msgStateIV.setVisibility(View.GONE);

                } else if (view != null && view instanceof ChatRecordMsgView) {
                    ((ChatRecordMsgView) view).startPlay();
                } else {
                    LogUtil.d(TAG, "onPlayEnd->unknown viewHolder type:%s", viewHolder);
                }
            }
        }
    }

    private void onPlayEnd() {
        // Mirrors onPlayStart, with the same preference for the view field over the adapter
        // lookup.
        if (view != null && view instanceof ChatRecordMsgView) {
            ((ChatRecordMsgView) view).stopPlay();
        } else if (adapter == null) {
            LogUtil.w(TAG, "onPlayEnd-> adapter is null");
        } else if (curPlayVoice == null) {
            LogUtil.w(TAG, "onPlayEnd-> curPlayVoice is null: %s", curPlayVoice);
        } else {
            /** 获取播放语音对应的ViewHolder **/
            MsgHolder.ChatViewHolder viewHolder = adapter.getViewHolder(curPlayVoice.getLocalKey());
            if (viewHolder instanceof VoiceMsgHolder) { // 处理ChatViewHolder
                LogUtil.i(TAG, "onPlayEnd -> ready to stop audio animation which msgId = %d ", curPlayVoice.id);
                ((VoiceMsgHolder) viewHolder).handlePlayEnd();

            } else {
                LogUtil.i(TAG, "onPlayEnd->unknown viewHolder type:%s", viewHolder);
            }

        }
    }

    /**
     * 消息播放完成回调，进行消息的状态更新及播放处理； 完毕后，若有新消息，则播放
     */
    private void onPlayCompleted(final MediaPlayer player) {
        // The completion sound plays before any check, routed according to the current earpiece
        // mode.
        VoiceUtil.playShortPrompt(context, R.raw.play_completed, mEarPhoneMode);
        // Without a message or an adapter there is no list to continue through, so playback ends
        // here.
        if (curPlayVoice == null || adapter == null) {
            release(player);
            return;
        }
        onPlayEnd();

        int appUserId = MyApplication.getInstance().getAppUserId();
        // 检查自动播放时，是否还有其他新消息
        int index = adapter.getPosition(curPlayVoice);
        if (index >= 0) {
            Message newMsg = adapter.getItem(index + 1);
            // 若有新的语音消息则播放
            if (newMsg != null && newMsg.getChatContent() instanceof MediaContent && ((MediaContent) newMsg.getChatContent()).media_type.getValue() == ChatMediaType.MediaTypeAudio.getValue()) {
                if (newMsg.state != 5 && newMsg.from.userID != appUserId) {
                    MsgHolder.ChatViewHolder viewHolder = adapter.getViewHolder(newMsg.getLocalKey());
                    if (viewHolder instanceof VoiceMsgHolder) {
                        // The view field, not a parameter, drives onPlayStart and onPlayEnd, so it
                        // is pointed at the next row's record view, or cleared when that row has
                        // no VoiceMsgHolder.
                        view = ((VoiceMsgHolder) viewHolder).recordMsgView;
                    } else {
                        view = null;
                    }

                    playVoice(player, newMsg);
                } else {
                    release(player);
                }
            } else {
                release(player);
            }
        } else {
            release(player);
        }
    }

    private boolean onPlayError(MediaPlayer player) {
        // Clears the row animation, shows the play-failure toast and releases the player.
        onPlayEnd();
        prompt(R.string.chat_voice_playfail_msg);
        release(player);
        return true;
    }

    /**
     * Set Stream type<br>
     * Mode includes : Speaker, earphone.
     */
    private void setStreamType(MediaPlayer player) {
        // Called before prepareAsync, since MediaPlayer needs the stream type set before
        // preparing. Earpiece mode uses the voice-call stream with in-call audio mode and the
        // speaker off; otherwise it uses the music stream, normal mode and the speaker on.
        if (mEarPhoneMode) {
            if (player != null) {
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
            am.setMode(AudioManager.MODE_IN_CALL);
            am.setSpeakerphoneOn(false);
        } else {
            if (player != null) {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }

            am.setMode(AudioManager.MODE_NORMAL);
            am.setSpeakerphoneOn(true);
        }
    }

    private void playVoice(MediaPlayer player, Message msg) {
        playVoice(player, msg, null);
    }

    private void playVoice(MediaPlayer player, Message msg, View view) {
        LogUtil.i(TAG, "playVoice->msgId = %s", msg.id);
        // The chat content must be a MediaContent; the URL is rewritten through UCSDK.replaceFsUrl
        // before any check.
        String downUrl = ((MediaContent) msg.getChatContent()).media_down_url;

        // 兼容文件服务地址变更
        downUrl = UCSDK.replaceFsUrl(downUrl);

        // An empty URL cannot be played: the user gets the failure toast and the player is
        // released.
        if (TextUtils.isEmpty(downUrl)) {
            LogUtil.w(TAG, "playVoice->downUrl is null, msg = %s", msg);
            prompt(R.string.chat_voice_playfail_msg);
            release(player);
        } else { // 开始播放
            // curPlayVoice is set before the file is located, so isPlaying() is already true
            // during a download. reset returns the player to its idle state so that a new data
            // source can be set.
            curPlayVoice = msg;
            player.reset();

            // A URL starting with a slash is a file path on the device and is played directly.
            // Otherwise the cache path from VoiceUtil is checked, and only a missing file triggers
            // a download to that same path.
            if (downUrl.startsWith("/")) {
                LogUtil.i(TAG, "playVoice -> the downUrl is exist in local", downUrl);
                Uri uri = Uri.fromFile(new File(downUrl));
                playVoice(player, uri, view);

            } else {
                String localFile = VoiceUtil.getVoiceLocalPath(downUrl);
                if (FileUtil.fileExists(localFile)) {
                    Uri uri = Uri.fromFile(new File(localFile));
                    playVoice(player, uri, view);
                } else {
                    LogUtil.i(TAG, "playVoice -> the downUrl isn't exist in local, start load from server.", downUrl);

                    downloadVoice(player, msg.getLocalKey(), downUrl, localFile, view);
                }
            }

        }
    }

    /**
     * Any exception from setDataSource, setStreamType or prepareAsync ends this play: the
     * animation is cleared, the failure toast is shown and the player is released. On success,
     * sound starts later in onPrepared.
     */
    private void playVoice(MediaPlayer player, Uri uri, View view) {
        LogUtil.i(TAG, "playVoice->uri = %s", uri);
        try {
            player.setDataSource(context, uri);
            setStreamType(player);
            player.prepareAsync(); // 准备播放
            updateVoiceMsgState(view);
        } catch (Exception e) {
            LogUtil.e(TAG, "playVoice->play voice failed, uri = %s, error = %s", uri, e.getLocalizedMessage());
            onPlayEnd();

            prompt(R.string.chat_voice_playfail_msg);
            release(player);
        }
    }

    private void downloadVoice(final MediaPlayer player, long localKey, String downUrl, final String localSavePath, final View view) {
        FileTransportFS.FSDownloadCallBack callBack = new FileTransportFS.FSDownloadCallBack() {
            @Override
            public void callBack(long referenceId, String downURL, String localPath, int result, int percent) {
                // The callback can fire repeatedly with progress. Only result 0 with percent at
                // 100 or more starts playback, and any non-zero result counts as failure. Both
                // outcomes run through TimerUtil.execute rather than inline in the callback.
                if (result == 0) {
                    if (percent >= 100) {
                        LogUtil.i(TAG, "downloadVoice->callBack->result = %d, percent = %d", result, percent);
                        TimerUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                Uri uri = Uri.fromFile(new File(localSavePath));
                                playVoice(player, uri, view);
                            }
                        });
                    }
                } else { // 从文件服务器下载文件失败时，提示用户
                    TimerUtil.execute(new Runnable() {
                        @Override
                        public void run() {
                            onPlayEnd();
                            prompt(R.string.chat_voice_downfail_msg);
                            release(player);
                        }
                    });
                    LogUtil.e(TAG, "downloadVoice->callBack->download failed, result = %d", result);
                }
            }
        };

        // The download is registered under the message's local key, the same key stop uses to
        // remove it.
        FileTransportManager.instance().fsDownload(downUrl, null, localSavePath, localKey, callBack);
    }

    private void prompt(int resId) {
        PromptUtil.showToastMessage(MyApplication.getInstance().getString(resId), MyApplication.getInstance(), false);
    }

    /**
     * Locks the same monitor as the synchronized release, so it does not read curPlayVoice while
     * release clears it. True only when the static instance reports playing and holds an equal
     * message.
     */
    public static boolean isPlaying(Message msg) {
        boolean result = false;
        if (msg != null && instance != null) {
            synchronized (instance) {
                // 处于正在播放状态，且正在播放的消息就是该消息
                result = instance.isPlaying() && msg.equals(instance.curPlayVoice);
            }
        }
        return result;
    }

    /**
     * Stops and releases whichever player is the static instance; does nothing when none is held.
     */
    public static void stopAll() {
        if (instance != null) {
            instance.stop();
            instance.release(null);
        }
    }
}
