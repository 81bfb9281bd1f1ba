/*
 * A process-wide singleton of volatile flags and counters that links audio capture to video
 * recording. AudioCapture toggles enabled and calls onSamples for each buffer. onSamples updates
 * the level, counts samples, and stamps startTimestamp on the first buffer after the video side
 * has set started. Recorders read isReady, isSynced and hasAudioSamples, and reset clears the
 * per-recording values.
 */
package renlario.client;

/**
 * The audio side of a recording, shared by the audio capture and the video recorders, so that
 * video is encoded only while audio comes in.
 */
public class AudioState {
    /**
     * The private constructor makes this the only instance.
     */
    public static final AudioState INSTANCE = new AudioState();

    /**
     * When the audio of the started video began, in ms; 0 until then.
     */
    public volatile double startTimestamp = 0;

    /**
     * The last audio buffer's level, from 0 to 1.
     */
    public volatile float level = 0f;

    /**
     * The fields are volatile because the capture thread writes them while other threads read
     * them.
     */
    private volatile boolean enabled = false;
    private volatile boolean started = false;
    private volatile boolean active = false;
    /**
     * Total samples since the last reset, counting every channel's samples in the buffers read.
     */
    private volatile long samples = 0;

    private AudioState() {
    }

    /**
     * True while the audio capture runs.
     */
    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Set by the video side when its first frame is there.
     */
    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Audio came in since the video started.
     */
    public boolean isReady() {
        // startTimestamp becomes positive only in onSamples after started is set, so this needs
        // both a started video and a buffer that arrived after that.
        return started && startTimestamp > 0;
    }

    public boolean isSynced() {
        // This also requires capture to still be running: once AudioCapture.stop clears enabled, a
        // ready state is no longer synced.
        return enabled && isReady();
    }

    public boolean hasAudioSamples() {
        return samples > 0;
    }

    /**
     * Takes a buffer that the audio capture read: its level, and the start time once the video
     * has started.
     */
    void onSamples(short[] buffer, int count) {
        double sum = 0;
        for (int i = 0; i < count; i++) {
            // The squares are summed in double because a single 16-bit sample squared already
            // exceeds short range.
            sum += (double) buffer[i] * buffer[i];
        }
        // The level is the root mean square divided by Short.MAX_VALUE: two samples of 16384 and
        // -16384 give sqrt(16384²) / 32767 ≈ 0.5, and an empty read gives 0.
        level = count > 0 ? (float) (Math.sqrt(sum / count) / Short.MAX_VALUE) : 0f;
        samples += count;
        // Only the first buffer after started sets the time, since the value stays positive
        // afterwards.
        if (started && startTimestamp <= 0) {
            startTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * enabled and active are left as they are; capture sets enabled and recorders set active.
     */
    public void reset() {
        startTimestamp = 0;
        level = 0f;
        samples = 0;
        started = false;
    }
}
