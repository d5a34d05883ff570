/*
 * Static helpers for voice messages: recording AMR-NB files with MediaRecorder, playing them with
 * MediaPlayer, playing short resource prompts through a SoundPool, and reading duration and size
 * into a MediaContent. A remote voice URL maps to a local cache file named by the MD5 of the URL
 * plus ".amr" in the user voice directory. getVoiceLocalPath builds that name, and
 * downloadVoiceFile and delVoiceFile use the same scheme, so a download and a later delete reach
 * the same file. The only shared state is the last prompt SoundPool, which each playShortPrompt
 * call replaces and releases.
 */
package com.sellelor.uc.base.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;

import java.io.File;

public class VoiceUtil {
	private static final String TAG = VoiceUtil.class.getSimpleName();

	/**
	 * Pool from the latest playShortPrompt call, kept so the next call can release it before
	 * installing its own.
	 */
	private static SoundPool sPromptPool;

	/**
	 * Private constructor: the class holds only static helpers.
	 */
	private VoiceUtil() {}

	/**
	 * 保存文件
	 * @param tempFilePath 源文件路径
	 * @param newFilePath 要改名的文件为
	 */
	public static void saveVoiceFile(String tempFilePath, String newFilePath) {
		// TODO 保存录音文件
	}

	/**
	 * 删除录音文件
	 * @param voicePath 录音文件路径，可以为网络路径下载地址，也可以为本地绝对路径
	 */
	public static void delVoiceFile(String voicePath) {
		if (voicePath != null) {
			String fullPath;
			// A leading slash marks a local absolute path, which is deleted as given; anything
			// else is taken as a download URL and mapped to its cached file, e.g. a URL whose MD5
			// is "ab12" maps to the voice directory plus "ab12.amr".
			if (voicePath.startsWith("/")) {
				fullPath = voicePath;
				FileUtil.deleteFile(voicePath);
			} else {
				fullPath = Configuration.getUserVoiceDirectoryPath() + UniqueKeyUtil.generateMD5(voicePath) + ".amr";
			}
			FileUtil.deleteFile(fullPath);
		}
	}

	/**
	 * 下载录音文件
	 * @param downUrl 录音下载地址
	 * @param listener 下载监听器
	 */
	public static void downloadVoiceFile(final String downUrl, final FileTransportFS.FSDownloadCallBack listener) {
		// Null when the URL's MD5 key is empty, and then nothing is downloaded.
		final String filePath = getVoiceLocalPath(downUrl);
		if (filePath == null) {
			LogUtil.w(TAG, "downloadVoiceFile->invalid param downUrl: %s", downUrl);
		} else if (FileUtil.fileExists(filePath)) {
			LogUtil.i(TAG, "downloadVoiceFile->file already exist of url: %s", downUrl);
		} else {
			// Task id is a random whole number from 0 to 9999.
			long taskId = (long) (Math.random() * 10000);
			FileTransportManager.instance().fsDownload(downUrl, null, filePath, taskId, listener);
		}
	}

	/**
	 * 判断文件是否为语音文件
	 * @param filePath 文件路径
	 * @return 返回true为语音，否则返回false
	 */
	public static boolean isVoice(String filePath) {
		return MediaType.isAudioFileType(filePath);
	}

	/**
	 * 获取语音消息的媒体信息
	 * @param voicePath 语音文件路径
	 * @return 媒体信息实例
	 */
	public static MediaContent getMediaInfoOfVoice(String voicePath) {
		MediaContent mediaContent = new MediaContent();
		// Without storage permission, an empty MediaContent is returned, not null.
		if (UCPermission.checkStorage()) {
			mediaContent.media_type = ChatMediaType.MediaTypeAudio;
			mediaContent.media_down_url = voicePath;
			// The name is the text after the last separator; with no separator, lastIndexOf gives
			// -1 and the whole path is used.
			String mediaName = voicePath.substring(voicePath.lastIndexOf(File.separatorChar) + 1);
			mediaContent.media_filename = mediaName;
			// Flags the thrift duration field as set, so it counts as present whatever value it
			// ends up with.
			mediaContent.setMedia_durationIsSet(true);

			ContentResolver cr = MyApplication.getInstance().getContentResolver();
			// Looks the file up in the media store by its DATA path, reading duration and size
			// without opening the file.
			String[] projection = new String[] { MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE };
			String where = MediaStore.Video.Media.DATA + "=?";
			Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, where, new String[] { voicePath },
					null);
			if (cursor != null && cursor.moveToFirst()) {
				LogUtil.d(TAG, "queryMediaInfo from database");
				int index = 0;
				// Columns are read in projection order, duration then size, and the size is
				// narrowed to int.
				mediaContent.media_duration = cursor.getInt(index++);
				mediaContent.media_filesize = (int) cursor.getLong(index++);
				cursor.close();
			} else {
				if (cursor != null) {
					cursor.close();
				}
				LogUtil.d(TAG, "cursor is null, will retrieve media...");
				// Fallback when the media store has no row: duration comes from the file's own
				// metadata and size from the file system; any exception returns null.
				try {
					MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
					int duration;
					try {
						mediaRetriever.setDataSource(voicePath);
						duration = StringUtil.parseStringToInt(mediaRetriever
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
					} finally {
						// Released in finally, so the retriever is freed even when setDataSource
						// throws.
						mediaRetriever.release();
					}
					mediaContent.media_duration = duration;
					int fileSize = (int) FileUtil.getFileSize(voicePath);
					mediaContent.media_filesize = fileSize;
				} catch (Exception e) {
					LogUtil.d(TAG, "error retrieve media... %s", e.getMessage());
					return null;
				}
			}
			LogUtil.d(TAG, "mediaRetriever->duration = %d, filesize = %d", mediaContent.media_duration,
					mediaContent.media_filesize);
			// 播放时长过短，设置为1秒钟
			if (mediaContent.media_duration <= 1000) {
				mediaContent.media_duration = 1;
			} else {
				mediaContent.media_duration /= 1000;
			}
		}
		return mediaContent;
	}

	/**
	 * 开始语音录制
	 * @param audioPath 语音文件保存路径
	 * @param infoListener 语音录制监听器
	 * @return 返回MediaRecorder实例，失败则为null
	 */
	public static MediaRecorder startRecord(String audioPath, MediaRecorder.OnInfoListener infoListener) {
		// Setter order follows MediaRecorder's state machine: source, format, encoder, output
		// file, prepare, then start; a different order makes the calls throw.
		MediaRecorder recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOnInfoListener(infoListener);
			recorder.setOutputFile(audioPath);
			LogUtil.i(TAG, "start voice recording");
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			LogUtil.e(TAG, "startRecording->exception: %s", e);
			// On any failure the recorder is released here and null is returned, so the caller has
			// nothing to release.
			recorder.release();
			recorder = null;
		}

		return recorder;
	}

	/**
	 * 结束语音录制
	 * @param recorder MediaRecorder实例
	 * @param audioPath 语音文件保存路径
	 */
	public static void stopRecord(MediaRecorder recorder, String audioPath) {
		LogUtil.i(TAG, "stop voice recording");
		if (recorder != null) {
			try {
				// stop() throws RuntimeException when no valid audio was captured, for example
				// when it is called right after start; the file is then deleted as unusable.
				recorder.stop();
			} catch (RuntimeException r) {
				LogUtil.d(TAG, "stopRecording->exception: %s", r.getMessage());
				// 删除无效文件
				FileUtil.deleteFile(audioPath);
			}
			// Released in both outcomes; the recorder cannot be reused after this.
			recorder.release();
		}
	}

	/**
	 * 获取语音文件的时长
	 * @param audioPath 语音文件路径
	 * @return 时长，单位为毫秒
	 */
	public static int getVoiceDuration(String audioPath) {
		// Stays 0 for a null or empty path or when reading metadata fails; otherwise it holds the
		// parsed milliseconds.
		int duration = 0;
		try {
			if (audioPath != null && !audioPath.isEmpty()) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(audioPath);
					duration = StringUtil.parseStringToInt(retriever
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
				} finally {
					retriever.release();
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "getVoiceDuration exception: " + e);
		}
		return duration;
	}

	/**
	 * 播放录音
	 * @param ctx Context上下文
	 * @param voicePath 录音文件路径
	 * @param completionListener 播放结束监听器
	 * @param errorListener 播放失败监听器
	 * @return MediaPlayer对象
	 */
	public static MediaPlayer playVoice(Context ctx, String voicePath,
			MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) {
		Uri mediaPath;
		// A leading slash means a local file, turned into a file Uri; other strings are parsed as
		// URIs such as http URLs.
		if (voicePath.startsWith("/")) {
			mediaPath = Uri.fromFile(new File(voicePath));
		} else {
			mediaPath = Uri.parse(voicePath);
		}

		// create() prepares synchronously and returns null on failure. Playback starts before the
		// listeners are attached.
		MediaPlayer mVoicePlayer = MediaPlayer.create(ctx, mediaPath);
		if (mVoicePlayer == null) {
			LogUtil.e(TAG, "playVoice->cannot create player for: %s", voicePath);
			return null;
		}
		mVoicePlayer.start();
		mVoicePlayer.setOnCompletionListener(completionListener);
		mVoicePlayer.setOnErrorListener(errorListener);

		return mVoicePlayer;
	}

	/**
	 * 短语音提示或对话
	 * @param context Context上下文
	 * @param resId 语音文件资源ID
	 * @param useEarPhone true为耳机，false为扬声器
	 */
	public static void playShortPrompt(final Context context, int resId, boolean useEarPhone) {
		int streamType;
		// The earpiece uses the voice-call stream; otherwise the ring stream is used.
		if (useEarPhone) {
			streamType = AudioManager.STREAM_VOICE_CALL;
		} else {
			streamType = AudioManager.STREAM_RING;
		}
		// A new pool is created on every call and the previous one is released, allowing up to 2
		// simultaneous streams. Playback
		// happens only in the load-complete callback, because load() is asynchronous.
		final SoundPool soundPool = new SoundPool(2, streamType, 0);
		if (sPromptPool != null) {
			sPromptPool.release();
		}
		sPromptPool = soundPool;

		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				LogUtil.i(TAG, "onLoadComplete->sampleId = %d, status = %d", sampleId, status);

				// Volume is the ring stream's current level divided by its maximum, e.g. 5 of 7
				// gives about 0.71, applied to both channels at priority 1, with no loop and
				// normal rate.
				AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				float audioMaxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_RING);
				float audioCurVolume = mgr.getStreamVolume(AudioManager.STREAM_RING);
				float volumeRatio = audioCurVolume / audioMaxVolume;
				soundPool.play(sampleId, volumeRatio, volumeRatio, 1, 0, 1.0f);
			}

		});

		try {
			// load() returns a sound id at once; playback waits for the load-complete callback
			// above.
			int soundID = soundPool.load(context, resId, 1);
			LogUtil.d(TAG, "playShortPrompt->soundID = %d", soundID);
		} catch (Exception e) {
			LogUtil.w(TAG, "playShortPrompt->exception:", e.getMessage());
		}
	}

	/**
	 * 获取语音本地存储路径
	 * @param downUrl 语音远程下载路径
	 * @return 返回本地存储路径
	 */
	public static String getVoiceLocalPath(String downUrl) {
		// MD5 of the URL is the cache key; an empty key gives a null path.
		final String fileKey = UniqueKeyUtil.generateMD5(downUrl);
		final String ext = ".amr";
		String filePath = null;

		if (!TextUtils.isEmpty(fileKey)) {
			filePath = Configuration.getUserVoiceDirectoryPath() + fileKey + ext;
		} else {
			LogUtil.w(TAG, "getVoiceLocalPath->invalid param of downUrl is null");
		}

		return filePath;
	}
}
