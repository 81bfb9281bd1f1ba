/*
 * Drives two surface-fed encoders: an fvm encoder whose surface getSurface exposes, and an
 * optional mp4 encoder set up by configure and drained on its own HandlerThread. Encoded batches
 * go to ClipRecorder's current clip while the ClipRecorder instance is locked. Each buffer is
 * tagged with a clip timestamp rather than the codec's time. Frames are timed only once the shared
 * AudioState reports enabled, ready, synced and a positive start time. releaseEncoder is refused
 * while running and deferred through pendingDestroy while a render is in progress.
 */
package renlario.client;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import renlario.client.application.ClipRecorder;
import renlario.client.application.FrameEncoder;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoRecorder extends BaseVideoRecorder {
    private static final String TAG = VideoRecorder.class.getName();

    /**
     * The fvm surface is taken at construction, while the encoder is still configured but not
     * started.
     */
    private VideoEncoder fvmEncoder;
    private Surface fvmSurface;

    private Surface recordSurface;

    /**
     * Both are created in configure and cleared in stop; a null handler means no mp4 drain gets
     * posted.
     */
    private HandlerThread recordThread;

    private Handler handler;

    private VideoEncoder mp4Encoder;

    /**
     * Becomes true the first time isReadyToRecord sees audio enabled. Until then, pulls wait up to
     * 4 s instead of 0.5 s.
     */
    private boolean sessionStarted = false;

    /**
     * Set by updateTimestamp and cleared at the end of drainFvmEncoder; releaseEncoder defers
     * while it is true.
     */
    private boolean rendering = false;

    /**
     * Clip time given to every fvm buffer of the next drain.
     */
    private double frameTimestamp = -1;

    private volatile boolean pendingDestroy = false;

    private byte[] configPacket = null;

    /**
     * True when the last queueFrameTimestamp was not ready or dropped its frame; isRecording
     * returns its negation.
     */
    private boolean frameStalled = true;

    /**
     * Capture times queued by queueFrameTimestamp and taken one per new codec timestamp in
     * drainMp4Encoder on the record thread.
     */
    private ConcurrentLinkedQueue<Double> pendingTimestamps = new ConcurrentLinkedQueue<>();

    /**
     * Set to 1000 / frameRate by configure; at 0, the rate check in queueFrameTimestamp accepts
     * any non-negative time.
     */
    private double frameIntervalMs = 0.0;

    private int frameCount = 0;

    private double lastTimestamp = 0.0;

    private int mp4Width = 0;

    private int mp4Height = 0;

    private int frameRate = 0;

    private int bitRate = 0;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public VideoRecorder(String path, int width, int height, VideoEncoder fvmEncoder, int captureRate, boolean flipUV, int deviceRotation, int captureQuality, CameraNotificationListener listener) throws Exception {
        super(path, width, height, width, height, captureRate, flipUV, ImageFormat.YUV_420_888, 2, deviceRotation, captureQuality, listener);
        this.fvmEncoder = fvmEncoder;
        this.fvmSurface = fvmEncoder.getInputSurface();
    }

    /**
     * The first call with audio enabled also marks audio as started and starts the session, even
     * when it then returns false.
     */
    private boolean isReadyToRecord() {
        AudioState audioState = AudioState.INSTANCE;
        if (!audioState.isEnabled()) {
            return false;
        }
        if (!sessionStarted || !audioState.isStarted()) {
            audioState.setStarted(true);
            sessionStarted = true;
        }
        return audioState.isReady() && !(audioState.startTimestamp <= 0.0) && audioState.isSynced() && isRunning() && fvmEncoder != null;
    }

    public byte[] getEncoderConfig() {
        if (fvmEncoder != null) {
            return fvmEncoder.getCodecConfig();
        }
        return null;
    }

    /**
     * If no positive clip time is available, rendering is cleared, and a release deferred by
     * releaseEncoder is carried out here.
     */
    public void updateTimestamp() {
        if ((rendering = isReadyToRecord())) {
            // get current video's timestamp
            ClipRecorder clipRecorder = ClipRecorder.getInstance();
            FrameEncoder frameEncoder = clipRecorder.currentClip;
            double timestamp = (frameEncoder != null && frameEncoder.nativeClipData != null) ? frameEncoder.nativeClipData.getCurrentTimestamp() : -1;

            if (timestamp > 0) {
                frameTimestamp = timestamp;
            } else {
                rendering = false;
                if (pendingDestroy) {
                    pendingDestroy = false;
                    releaseEncoder();
                }
            }
        }
    }

    @Override
    public Surface getSurface() {
        return fvmSurface;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stop() {
        setRunning(false);
        AudioState.INSTANCE.setStarted(false);
        AudioState.INSTANCE.setActive(false);
        AudioState.INSTANCE.reset();
        if (recordThread != null) {
            handler = null;
            recordThread.quitSafely();
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordThread = null;
        }
        releaseEncoder();
    }

    /**
     * Posts a drain with -1, -1, so the first buffer of the batch takes the next queued capture
     * time when one exists.
     */
    public void postMp4FrameRendered() {
        // Read once: stop() may clear the field on another thread.
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    drainMp4Encoder(-1, -1);
                }
            });
        }
    }

    /**
     * Accepts a capture time only if time / acceptedCount >= frameIntervalMs. For example, at 30
     * fps after 3 accepted frames, 90 gives 30 < 33.3 and is dropped with frameStalled set, while
     * 120 gives 40 and is queued.
     */
    public void queueFrameTimestamp() {
        if ((frameStalled = !isReadyToRecord())) {
            return;
        }

        // get current video's timestamp
        ClipRecorder clipRecorder = ClipRecorder.getInstance();
        FrameEncoder frameEncoder = clipRecorder.currentClip;

        double timestamp = (frameEncoder != null && frameEncoder.nativeClipData != null) ? frameEncoder.nativeClipData.getCaptureTimestamp() : -1;
        // A time that did not advance, including a missing clip's -1, is moved half an interval
        // past the last accepted one. For example, 100 + 33.3/2 = 116.7.
        if (timestamp <= lastTimestamp) {
            timestamp = lastTimestamp + frameIntervalMs / 2;
        }
        // check if the timestamp is incrementing by framerate
        if (frameCount == 0) {
            // if this is the first frame, accept the timestamp
            frameCount++;
            lastTimestamp = timestamp;
        } else if ((timestamp / frameCount) >= frameIntervalMs) {
            frameCount++;
            lastTimestamp = timestamp;
        } else {
            timestamp = -1;
        }

        if (timestamp > 0) {
            pendingTimestamps.add(timestamp);
        } else {
            frameStalled = true;
        }
    }

    /**
     * The fvm codec starts on the caller's thread, and the mp4 codec starts on the record thread.
     * If configure runs later, it starts the mp4 codec itself because isRunning is then true.
     */
    @Override
    public synchronized void start() {
        setRunning(true);
        resetAudioState();
        fvmEncoder.codec.start();
        if (handler != null && mp4Encoder != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mp4Encoder.codec.start();
                }
            });
        }
    }

    public boolean isRecording() {
        return !frameStalled;
    }

    /**
     * Pulls up to 10 buffers, all tagged with frameTimestamp until the first non-positive codec
     * time. It recurses while a buffer is still pending. Before the session starts, an empty pull
     * is reported to the listener as no video.
     */
    public synchronized void drainFvmEncoder() {
        // get encoded data from encoder
        if (fvmEncoder == null) {
            Log.e(TAG, "onFVMFrameRendered: fvm encoder does not exist");
        } else {
            ByteBuffer[] buffers = new ByteBuffer[10];
            int[] offsets = new int[10];
            int[] sizes = new int[10];
            long[] timestamps = new long[10];
            double[] frameTimestamps = new double[10];
            boolean[] isKeyFrames = new boolean[10];
            boolean[] isFrameEnds = new boolean[10];

            // use a longer timeout until the recording session has started
            int timeoutUs = sessionStarted ? 500000 : 4000000;
            int count = fvmEncoder.pullEncodedData(buffers, offsets, sizes, timestamps, isKeyFrames, isFrameEnds, timeoutUs);

            if (sessionStarted || count > 0) {
                if (count <= 0) {
                    Log.e(TAG, "onFVMFrameRendered: encoded data missing for frame at TS:" + frameTimestamp);
                } else {
                    // save the frame to ClipRecorder
                    for (int i = 0; i < count; i++) {
                        if (timestamps[i] > 0) {
                            frameTimestamps[i] = frameTimestamp;
                        } else {
                            break;
                        }
                    }
                    ClipRecorder clipRecorder = ClipRecorder.getInstance();
                    // Since we need to atomically add frames but passing params to another function,
                    // synchronize the whole thing.
                    synchronized (clipRecorder) {
                        FrameEncoder frameEncoder = clipRecorder.currentClip;
                        if (frameEncoder != null) {
                            frameEncoder.addFrames(
                                    count, buffers, offsets, sizes, frameTimestamps,
                                    isKeyFrames, isFrameEnds
                            );
                            clipRecorder.activateClip(clipRecorder.currentClip);
                        }
                    }
                    // Buffers go back to the codec only after addFrames returns, so the clip must
                    // have taken the data by then.
                    fvmEncoder.releaseOutputBuffers();

                    // encoder still has pending frames
                    if (fvmEncoder.hasPendingBuffer()) {
                        drainFvmEncoder();
                    }
                }
            } else if (!sessionStarted && count <= 0) {
                Log.e(TAG, "No video received for 4 seconds!");
                if (listener.get() != null) {
                    listener.get().onNoVideoReceived();
                }
            }
        }
        // Ends the render that updateTimestamp began and runs a release that was deferred while it
        // was active.
        rendering = false;

        if (pendingDestroy) {
            pendingDestroy = false;
            releaseEncoder();
        }
    }

    public Surface getRecordSurface() {
        return recordSurface;
    }

    public boolean isRendering() {
        return rendering;
    }

    @Override
    public String getCodecName() {
        return fvmEncoder != null && fvmEncoder.codec != null ? fvmEncoder.codec.getName() : "not-available";
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void configure(int width, int height, int frameRate, int bitRate, final VideoEncoder encoder) {
        this.mp4Width = width;
        this.mp4Height = height;
        this.frameRate = frameRate;
        this.bitRate = bitRate;
        this.mp4Encoder = encoder;
        this.recordSurface = encoder.getInputSurface();
        this.recordThread = new HandlerThread("MP4RecordingThread");
        this.recordThread.start();
        this.handler = new Handler(recordThread.getLooper());
        this.frameIntervalMs = 1000.0d / frameRate;
        if (isRunning()) {
            this.mp4Encoder.codec.start();
        }
    }

    @Override
    public synchronized void releaseEncoder() {
        if (isRunning()) {
            Log.e(TAG, "destroyEncoder: cannot destroy encoder when VideoRecorder is running");
            return;
        }
        if (rendering) {
            pendingDestroy = true;
            return;
        }
        super.releaseEncoder();
        if (fvmEncoder != null) {
            fvmEncoder.release();
            fvmEncoder = null;
            fvmSurface = null;
        }
        if (mp4Encoder != null) {
            mp4Encoder.release();
            mp4Encoder = null;
            recordSurface = null;
        }
    }

    /**
     * timestamp is the last codec time seen and frameTimestamp the capture time matched to it. A
     * new codec time takes the next queued capture time, while buffers that share a codec time, or
     * arrive when the queue is empty, reuse the previous one. For example, codec times 1000, 1000,
     * 2000 with the queue [33.3, 66.7] give 33.3, 33.3, 66.7.
     */
    private void drainMp4Encoder(long timestamp, double frameTimestamp) {
        if (mp4Encoder == null) {
            Log.e(TAG, "_onMP4FrameRendered: mMP4VideoEncoder does not exist");
            return;
        }
        timestamp = timestamp <= 0 ? -1 : timestamp;
        frameTimestamp = !(frameTimestamp > 0) ? -1 : frameTimestamp;

        // get encoded data from encoder

        ByteBuffer[] buffers = new ByteBuffer[10];
        int[] offsets = new int[10];
        int[] sizes = new int[10];
        long[] timestamps = new long[10];
        double[] frameTimestamps = new double[10];
        boolean[] isKeyFrames = new boolean[10];
        boolean[] isFrameEnds = new boolean[10];

        // use a longer timeout until the recording session has started
        int timeoutUs = sessionStarted ? 500000 : 4000000;
        int count = mp4Encoder.pullEncodedData(buffers, offsets, sizes, timestamps, isKeyFrames, isFrameEnds, timeoutUs);
        if (count <= 0) {
            Log.e(TAG, "onMP4FrameRendered: mp4 pull encoded data timeout");
        } else {
            for (int i = 0; i < count; i++) {
                if (timestamps[i] > 0) {
                    if (timestamps[i] == timestamp || pendingTimestamps.isEmpty()) {
                        frameTimestamps[i] = frameTimestamp;
                    } else {
                        timestamp = timestamps[i];
                        frameTimestamps[i] = frameTimestamp = pendingTimestamps.poll();
                    }
                } else {
                    break;
                }
            }

            // The first batch announces the video track to ClipRecorder with the config packet;
            // later batches only refresh the stored copy.
            if (configPacket == null) {
                configPacket = mp4Encoder.getCodecConfig();
                ClipRecorder.getInstance().addVideoFrame(mp4Width, mp4Height, frameRate, bitRate, configPacket, configPacket.length);
            } else {
                configPacket = mp4Encoder.getCodecConfig();
            }
            // save the frame to ClipRecorder
            ClipRecorder clipRecorder = ClipRecorder.getInstance();
            // Since we need to atomically add frames but passing params to another function,
            // synchronize the whole thing.
            synchronized (clipRecorder) {
                FrameEncoder frameEncoder = clipRecorder.currentClip;
                if (frameEncoder != null) {
                    frameEncoder.nativeClipData.addMp4Frames(count, buffers, offsets, sizes, frameTimestamps, isKeyFrames, isFrameEnds);
                    clipRecorder.activateClip(clipRecorder.currentClip);
                }
            }
            mp4Encoder.releaseOutputBuffers();

            // encoder still has pending frames
            if (mp4Encoder.hasPendingBuffer()) {
                // Passing the last matched pair keeps a frame that spans the pending boundary on
                // one capture time.
                drainMp4Encoder(timestamp, frameTimestamp);
            }
        }
    }
}
