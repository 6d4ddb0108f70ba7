package com.welralix.camsecure;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Microphone level for the noise monitor: the loudest 16-bit sample of the audio read since the last
 * call (one 200 ms buffer at 8000 Hz, read without blocking).
 */
class SoundMeter {
    private static final int SAMPLE_RATE = 8000;

    private AudioRecord mRecorder = null;
    private short[] mBuffer;

    /**
     * Opens the microphone once; NoiseMon calls it on every tick.
     */
    void start() {
        if (mRecorder != null) {
            return;
        }
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        size = Math.max(size, SAMPLE_RATE / 5 * 2);
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        mBuffer = new short[size / 2];
        mRecorder.startRecording();
    }

    void stop() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * 0 to 32767; 0 when not started or nothing was read.
     */
    double getAmplitude() {
        if (mRecorder == null) {
            return 0;
        }
        int max = 0;
        int read = mRecorder.read(mBuffer, 0, mBuffer.length, AudioRecord.READ_NON_BLOCKING);
        for (int i = 0; i < read; i++) {
            max = Math.max(max, Math.min(32767, Math.abs(mBuffer[i])));
        }
        return max;
    }
}
