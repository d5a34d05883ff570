/*
 * Plays call tones through one ToneGenerator on the voice-call stream, held by a process-wide
 * singleton. init must run first; until it does, or if the generator could not be built, every
 * tone request does nothing. Each playSound call first stops any running loop. A looping sound
 * replays its tone every three seconds on the main thread until stopLoopPlay is called.
 */
package com.tang.gnettangsdkui.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * 呼叫提示音：1 回铃音（循环），2 忙音，3 进出会议提示音
 */
public class SoundUtil {
    private static final long LOOP_INTERVAL = 3000;
    private static SoundUtil instance;

    private ToneGenerator toneGenerator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable loopRunnable;

    public static synchronized SoundUtil getInstance() {
        if (instance == null) {
            instance = new SoundUtil();
        }
        return instance;
    }

    public void init(Context context) {
        if (toneGenerator == null) {
            try {
                // Volume 80 is on ToneGenerator's 0 to 100 scale. Creation can throw a
                // RuntimeException, and in that case the field stays null so a later init can try
                // again.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            } catch (RuntimeException e) {
                toneGenerator = null;
            }
        }
    }

    /**
     * loop为-1时循环播放，直到stopLoopPlay
     */
    public void playSound(final int type, int loop) {
        // Stopping first keeps at most one loop alive, so a new sound replaces a looping one
        // instead of overlapping it.
        stopLoopPlay();
        if (loop == -1) {
            loopRunnable = new Runnable() {
                @Override
                public void run() {
                    startTone(type);
                    // The runnable reposts itself 3000 ms after each start. For the ringback tone
                    // of 1000 ms, that gives one second of tone followed by two seconds of
                    // silence.
                    handler.postDelayed(this, LOOP_INTERVAL);
                }
            };
            handler.post(loopRunnable);
        } else {
            startTone(type);
        }
    }

    public void stopLoopPlay() {
        if (loopRunnable != null) {
            // Removing the callbacks stops the next repost, and stopTone below cuts off a tone
            // that is already sounding.
            handler.removeCallbacks(loopRunnable);
            loopRunnable = null;
        }
        if (toneGenerator != null) {
            toneGenerator.stopTone();
        }
    }

    private void startTone(int type) {
        if (toneGenerator == null) {
            return;
        }
        switch (type) {
            case 1:
                toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1000);
                break;
            case 2:
                toneGenerator.startTone(ToneGenerator.TONE_SUP_BUSY, 1500);
                break;
            // Any type other than 1 or 2, including 3, plays a 200 ms beep.
            default:
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
                break;
        }
    }
}
