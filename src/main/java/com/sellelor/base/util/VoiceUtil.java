package com.sellelor.base.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;

import com.sellelor.base.local.ContextHolder;
import com.sellelor.base.log.LogUtil;

/**
 * Voice Util
 */
public class VoiceUtil {
	private static final String TAG = VoiceUtil.class.getSimpleName();

	private static SoundPool sPromptPool;
    
	/**
	 * play short prompt
	 * 
	 * @param context Context
	 * @param id The resource ID of the raw file to be used as a custom alert ringtone
	 * @param useEarPhone boolean is use ear phone or not
	 */
	public static void playShortPrompt(final Context context, final int id, final boolean useEarPhone) {
        // Earpiece playback goes through the voice-call stream; otherwise the ring stream is used.
        final int streamType = useEarPhone ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING;
		// A new pool is built on every call and the previous one is released. It allows up to two
		// overlapping streams, and quality 0 is the default.
		SoundPool sp = new SoundPool(2, streamType, 0);
		if (sPromptPool != null) {
			sPromptPool.release();
		}
		sPromptPool = sp;
		// Loading is asynchronous, so the sample is played from this callback only once loading
		// has finished.
		sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				LogUtil.i(TAG, "onLoadComplete->sampleId = %d, status = %d", sampleId, status);
				
				AudioManager am = (AudioManager) ContextHolder.getContext().getSystemService(Context.AUDIO_SERVICE);
                float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_RING);
                float volumnCurrent = am.getStreamVolume(AudioManager.STREAM_RING);
                // Volume follows the ring stream's current level as a fraction of its maximum. For
                // example, level 5 of 7 gives about 0.71 on both channels.
                float volumnRatio = volumnCurrent / audioMaxVolumn;
                // Priority 1, loop 0 (play once) and rate 1 (normal speed).
                soundPool.play(sampleId, volumnRatio, volumnRatio, 1, 0, 1);
			}
		});
		
		try {
			// If load throws, the failure is only logged and nothing plays.
			int soundID = sp.load(context, id, 1);
			LogUtil.d(TAG, "playShortPrompt->soundID = %d", soundID);
		} catch (Exception e) {
			LogUtil.w(TAG, "playShortPrompt->exception:", e.getMessage());
		}
	}
	
	/**
	 * setContentBgLength
	 * 
	 * @param layout
	 * @param seconds
	 */
    public static void setContentBgLength(View layout, int seconds) {
        ViewGroup.LayoutParams lp = layout.getLayoutParams();
        // Width steps by duration: up to 1s is 156dp, 2–10s is 176dp, 11–20s is 196dp, and over
        // 20s is 216dp. The view must already have layout params.
        if (seconds <= 1) {
            lp.width = DimenUtil.dip2px(layout.getContext(), 156);
        } else if (seconds <= 10) {
            lp.width = DimenUtil.dip2px(layout.getContext(), 176);
        } else if (seconds <= 20) {
            lp.width = DimenUtil.dip2px(layout.getContext(), 196);
        } else if (seconds > 20) {
            lp.width = DimenUtil.dip2px(layout.getContext(), 216);
        }
    }
}
