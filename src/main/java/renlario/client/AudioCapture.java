/*
 * Records 16-bit PCM from the microphone with an AudioRecord built in the constructor from
 * AppSettings, and hands each buffer to the AudioState singleton from a dedicated thread. start
 * begins recording, marks audio enabled and launches the read loop. stop ends the loop, waits for
 * the thread, then stops and releases the recorder and marks audio disabled. Because stop releases
 * the AudioRecord, an instance serves one start and one stop.
 */
package renlario.client;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import renlario.client.application.AppSettings;

/**
 * The SDK's audio capture: reads the microphone at the settings' sample rate and channels on its
 * own thread and keeps AudioState up to date.
 */
class AudioCapture implements Runnable {
    private static final String TAG = "AudioCapture";
    private final AudioRecord audioRecord;
    private final int bufferSize;
    /**
     * volatile so the capture thread sees the write from stop() and leaves the loop after its
     * current read.
     */
    private volatile boolean running;
    private Thread thread;

    AudioCapture() {
        int sampleRate = AppSettings.getInstance().getAudioSampleRate();
        int channelConfig = AppSettings.getInstance().getChannelCode();
        // The buffer holds at least a tenth of a second of 16-bit samples for one channel: at
        // 44100 Hz that is 44100 / 10 * 2 = 8820 bytes, used whenever the platform minimum is
        // smaller.
        bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT), sampleRate / 10 * 2);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    void start() {
        audioRecord.startRecording();
        AudioState.INSTANCE.setEnabled(true);
        // running is set before the thread starts so the loop does not exit at once.
        running = true;
        thread = new Thread(this, "AudioCaptureThread");
        thread.start();
    }

    @Override
    public void run() {
        // bufferSize is in bytes and each sample takes two, so 8820 bytes give 4410 shorts per
        // read.
        short[] buffer = new short[bufferSize / 2];
        while (running) {
            int count = audioRecord.read(buffer, 0, buffer.length);
            // A negative count is an AudioRecord error code; the loop ends and no more samples
            // reach AudioState.
            if (count < 0) {
                Log.e(TAG, "read() -> " + count);
                break;
            }
            AudioState.INSTANCE.onSamples(buffer, count);
        }
    }

    void stop() {
        running = false;
        try {
            // Joining first makes sure the thread is out of read() before the AudioRecord is
            // stopped and released; an interrupt is only logged and the stop goes on.
            thread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "stop() -> " + e);
        }
        audioRecord.stop();
        audioRecord.release();
        AudioState.INSTANCE.setEnabled(false);
    }
}
