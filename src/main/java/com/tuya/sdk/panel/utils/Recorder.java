/*
 * Measures microphone loudness for a React Native screen. startListening keeps a weak reference to
 * the ReactContext and starts an 8 kHz 16-bit AudioRecord whose read loop runs as a TuyaExecutor
 * task, emitting each pass as an audioRecorderChange event and then waiting about 100 ms. The
 * volatile isGetVoiceRun flag and mAudioRecord field are shared with that worker: stopListening
 * clears the flag, and the worker stops and releases its own recorder once the flag is cleared or
 * another recorder replaces it.
 */
package com.tuya.sdk.panel.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.panel.base.utils.TYRCTCommonUtil;

import java.lang.ref.WeakReference;

public class Recorder {
    private static final String TAG = "AudioRecord";

    private static final int SAMPLE_RATE_IN_HZ = 8000;
    /**
     * Minimum platform buffer for this format; also the sample count requested per read.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(
            SAMPLE_RATE_IN_HZ,
            AudioFormat.CHANNEL_IN_DEFAULT,
            AudioFormat.ENCODING_PCM_16BIT);

    private final Object mLock = new Object();

    private volatile AudioRecord mAudioRecord;
    private volatile boolean isGetVoiceRun;

    private WeakReference<ReactContext> mReactContext;

    private void getNoiseLevel() {
        // While a loop is running, a second start only swaps the context used for events.
        if (isGetVoiceRun) {
            return;
        }
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_DEFAULT,
                AudioFormat.ENCODING_PCM_16BIT,
                BUFFER_SIZE);
        isGetVoiceRun = true;
        // The worker keeps this local copy so that, if a later start installs a new recorder, the
        // old loop sees the mismatch and exits.
        final AudioRecord record = mAudioRecord;

        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                try {
                    record.startRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    record.release();
                    // Clear shared state only when no newer start has installed another recorder.
                    if (mAudioRecord == record) {
                        mAudioRecord = null;
                        isGetVoiceRun = false;
                    }
                    return;
                }
                short[] buffer = new short[BUFFER_SIZE];
                while (isGetVoiceRun && mAudioRecord == record) {
                    //r是实际读取的数据长度
                    int r = record.read(buffer, 0, BUFFER_SIZE);
                    long v = 0;
                    for (short aBuffer : buffer) {
                        v += aBuffer * aBuffer;
                    }
                    if (v != 0d) {
                        // Mean sample energy in decibels: a mean of 1,000,000 gives 10 *
                        // log10(1e6) = 60; silent buffers (v == 0) are skipped, avoiding log10 of
                        // zero.
                        double mean = (double) v / (double) r;
                        double volume = 10 * Math.log10(mean);
                        if (volume < 1000) {
                            sendVolume(volume);
                        }
                    }
                    synchronized (mLock) {
                        try {
                            mLock.wait(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs only after stopListening clears the flag or a newer start replaces the
                // recorder; the recorder is released from the worker thread.
                record.stop();
                record.release();
                if (mAudioRecord == record) {
                    mAudioRecord = null;
                }
            }
        });

    }

    private void sendVolume(double volume) {
        // Events are dropped once the context is collected, stopListening has cleared the
        // reference, or the React instance is gone.
        if (null != mReactContext) {
            ReactContext context = mReactContext.get();
            if (null != context && context.hasActiveCatalystInstance()) {
                WritableMap params = Arguments.createMap();
                params.putDouble("volume", volume);
                TYRCTCommonUtil.sendEvent(context, "audioRecorderChange", params);
            }
        }

    }

    public void stopListening() {
        isGetVoiceRun = false;
        mReactContext = null;
    }

    public void startListening(ReactContext reactContext) {
        mReactContext = new WeakReference<ReactContext>(reactContext);
        getNoiseLevel();
    }
}
