/*
 * Records microphone audio in segments. start and resume each open a new file and spawn a thread
 * that reads 16 kHz mono 16-bit PCM. The thread writes the raw samples to that file and hands a
 * copy of each chunk to the listener, and pause or stop ends it. All segments of one recording
 * share a name prefix taken once from the clock and are kept in order in mFileList. setRootPath
 * must be called before start.
 */
package com.velvovik.library.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 录音：每次开始或继续录一段，采样数据回调给波形显示；各段文件放在录音目录中
 */
public class MP3RecorderUtil {

    public interface AudioDataReceivedListener {
        void onAudioDataReceived(short[] samples);
    }

    private static final int SAMPLE_RATE = 16000;
    private static final String RECORD_FOLDER = ".record";

    private final AudioDataReceivedListener mListener;
    private final ArrayList<File> mFileList = new ArrayList<File>();
    private String mRootPath;
    /**
     * Set on first use and never reset, so later segments, and any later start on the same
     * instance, reuse the same prefix.
     */
    private String mOriginName;
    /**
     * Written by the caller's thread and read by the recording loop, hence volatile; clearing it
     * ends the loop.
     */
    private volatile boolean mRecording;
    private Thread mRecordThread;

    public MP3RecorderUtil(AudioDataReceivedListener listener) {
        mListener = listener;
    }

    public void setRootPath(String rootPath) {
        mRootPath = rootPath;
    }

    public String getRecordFolderPath() {
        return mRootPath == null ? null : mRootPath + File.separator + RECORD_FOLDER;
    }

    public String getOriginName() {
        if (mOriginName == null) {
            mOriginName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        }
        return mOriginName;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public ArrayList<File> getFileList() {
        return mFileList;
    }

    /**
     * @return 第一段录音文件；没有录音时返回 null
     */
    public File getRecordFile() {
        return mFileList.isEmpty() ? null : mFileList.get(0);
    }

    public void start() throws IOException {
        // Needs a root path: with none set, getRecordFolderPath returns null and the File
        // constructor throws.
        File folder = new File(getRecordFolderPath());
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("can not create " + folder);
        }
        // Fixes the prefix before the first segment file is named.
        getOriginName();
        startSegment();
    }

    public void pause() {
        stopSegment();
    }

    public void resume() {
        try {
            startSegment();
        } catch (IOException e) {
            // A failure to open the next file is only logged, so recording stays paused.
            DebugFlag.logException("MP3RecorderUtil", "resume:" + e.getMessage());
        }
    }

    public void stop() {
        // Same as pause; the segment files remain listed in mFileList.
        stopSegment();
    }

    private void startSegment() throws IOException {
        // Calling start or resume while a segment is running does nothing, so no second thread
        // writes.
        if (mRecording) {
            return;
        }
        // The index is the count of earlier segments: prefix_0, then prefix_1 after a pause and
        // resume.
        final File file = new File(getRecordFolderPath(), getOriginName() + "_" + mFileList.size());
        // Opened here, so a failure throws to the caller before the file is listed or the flag is
        // set.
        final FileOutputStream fos = new FileOutputStream(file);
        mFileList.add(file);
        mRecording = true;
        mRecordThread = new Thread() {
            @Override
            public void run() {
                int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                // getMinBufferSize is in bytes; at two bytes per 16-bit sample this gives the
                // short count, and the byte array holds the same samples.
                short[] buffer = new short[bufferSize / 2];
                byte[] bytes = new byte[buffer.length * 2];
                try {
                    record.startRecording();
                    while (mRecording) {
                        int read = record.read(buffer, 0, buffer.length);
                        // A zero or error result from read is skipped, and the loop tries again
                        // while still recording.
                        if (read <= 0) {
                            continue;
                        }
                        for (int i = 0; i < read; i++) {
                            // Little-endian order, low byte first then high: sample 0x1234 is
                            // written as 34 12.
                            bytes[i * 2] = (byte) (buffer[i] & 0xff);
                            bytes[i * 2 + 1] = (byte) ((buffer[i] >> 8) & 0xff);
                        }
                        fos.write(bytes, 0, read * 2);
                        if (mListener != null) {
                            // Copies only the samples read, so the listener may keep the array
                            // while buffer is reused; the listener runs on the recording thread.
                            short[] samples = new short[read];
                            System.arraycopy(buffer, 0, samples, 0, read);
                            mListener.onAudioDataReceived(samples);
                        }
                    }
                } catch (Exception e) {
                    DebugFlag.logException("MP3RecorderUtil", "record:" + e.getMessage());
                } finally {
                    try {
                        // stop throws IllegalStateException if recording never started, for
                        // example when the AudioRecord failed to initialise; it is ignored so
                        // release and close still run.
                        record.stop();
                    } catch (IllegalStateException ignored) {
                    }
                    record.release();
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        };
        mRecordThread.start();
    }

    private void stopSegment() {
        mRecording = false;
        if (mRecordThread != null) {
            try {
                // Waits up to one second for the thread to finish writing and close its file;
                // after that the method returns anyway, and the thread ends by itself once it sees
                // the flag.
                mRecordThread.join(1000);
            } catch (InterruptedException ignored) {
            }
            // Cleared so a later pause or stop does not join a finished thread.
            mRecordThread = null;
        }
    }
}
