/*
 * The base class for the video recorders, holding a volatile running flag and a weak reference to
 * the notification listener. start sets running and marks the shared AudioState active. stop
 * clears running and calls releaseEncoder, a synchronized method that does nothing here.
 * getSurface gives null and getCodecName gives a fixed string unless a subclass overrides them.
 */
package renlario.client;

import android.view.Surface;

import java.lang.ref.WeakReference;

/**
 * What every video recorder shares: its running flag, the audio state it resets on start, and the
 * listener that hears of its failures.
 */
public class BaseVideoRecorder {
    /**
     * Weak, so a recorder does not keep the listener alive; get() can return null once the
     * listener is collected.
     */
    protected WeakReference<CameraNotificationListener> listener;
    private volatile boolean running = false;

    public BaseVideoRecorder(String path, int width, int height, int width2, int height2, int captureRate, boolean flipUV,
                             int colorFormat, int planeCount, int deviceRotation, int captureQuality,
                             CameraNotificationListener listener) throws Exception {
        this.listener = new WeakReference<>(listener);
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    protected void resetAudioState() {
        AudioState.INSTANCE.setActive(true);
    }

    public Surface getSurface() {
        return null;
    }

    public void start() {
        setRunning(true);
        resetAudioState();
    }

    public void stop() {
        setRunning(false);
        // running is cleared before the encoder is released, so isRunning already reads false
        // during the release.
        releaseEncoder();
    }

    public String getCodecName() {
        return "not-available";
    }

    public synchronized void releaseEncoder() {
    }
}
