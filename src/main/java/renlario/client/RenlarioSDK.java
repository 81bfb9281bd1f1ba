/*
 * A process-wide singleton that ties the camera, the recorders and the clip store together.
 * getCameraController builds the CameraController on first use and registers this object as its
 * listener. Camera reports therefore arrive here, as do reports from the recorders, which are
 * given this object too. Each report is logged, may end the recording session, and is then passed
 * on to the host listener. startRecordingSession and releaseRecordingSession form a pair guarded
 * by the instance lock. The first creates a clip, starts microphone capture and one of two
 * recorders fed by the preview callback. The second tears these down and stops the clip. Event and
 * clip-details calls go straight to the server and clip-store singletons.
 */
package renlario.client;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.collection.ArrayMap;

import renlario.client.application.AppSettings;
import renlario.client.application.ClipRecorder;
import renlario.client.application.EventMapFactory;
import renlario.client.application.FrameEncoder;
import renlario.client.camera.CameraController;
import renlario.client.camera.CameraManager;
import renlario.client.camera.CameraView;
import renlario.client.media.CameraSize;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;
import renlario.server.RenlarioServer;

/**
 * The SDK's entry point: SDK events and clip details go to the Renlario video server, and the
 * clips the SDK holds are looked up here. It owns the camera and the recording session, hears what
 * the camera and the recorders report and passes that on to the host's listener.
 */
public class RenlarioSDK implements CameraNotificationListener {
    private static final String TAG = "RenlarioSDK";
    /**
     * Created on first use by getInstance under the class lock and never cleared.
     */
    private static RenlarioSDK instance;
    private CameraController cameraController;
    /**
     * The view from the latest createPreview; read when the camera reports a started preview.
     */
    private CameraView preview;
    /**
     * May be null; every forwarding callback checks it first.
     */
    private CameraNotificationListener hostListener;
    /**
     * Seconds between key frames, the settings' default.
     */
    private static final int I_FRAME_INTERVAL = 2;
    /**
     * Posts session teardown from recorder threads to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The clip of the running session, or null; releaseRecordingSession compares against it by
     * identity.
     */
    private FrameEncoder recordingSession;
    /**
     * A video session sets one of these two, chosen by isGlPreviewSupported; release stops and
     * clears whichever is set.
     */
    private VideoRecorder2 frameRecorder;
    private VideoRecorder surfaceRecorder;
    /**
     * Set in the same branch as surfaceRecorder and cleared together with it.
     */
    private FrameRenderer renderer;
    private AudioCapture audioCapture;

    public enum ENVIRONMENTMODE {
        /**
         * The only constant, so byValue returns it whatever the argument.
         */
        eUndefined(0, "localhost", "localhost");

        private final int value;
        private final String httpsDns;
        private final String httpDns;

        ENVIRONMENTMODE(int value, String httpsDns, String httpDns) {
            this.value = value;
            this.httpsDns = httpsDns;
            this.httpDns = httpDns;
        }

        // An unknown value gives eUndefined.
        public static ENVIRONMENTMODE byValue(int value) {
            for (ENVIRONMENTMODE mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return eUndefined;
        }

        public int toInt() {
            return value;
        }

        public String getHTTPSDNS() {
            return httpsDns;
        }

        public String getHTTPDNS() {
            return httpDns;
        }
    }

    public enum SessionType {
        PICTURES,
        VIDEO,
        VIDEOONLY
    }

    public enum SessionSubType {
    }

    public enum EFlixRecordingDTKFMode {
    }

    public static synchronized RenlarioSDK getInstance() {
        // The method lock makes the check and the creation one step, so concurrent first calls
        // share one instance.
        if (instance == null) {
            instance = new RenlarioSDK();
        }
        return instance;
    }

    public ArrayMap<String, String> buildEventMap(int action) {
        ArrayMap<String, String> eventMap = new ArrayMap<>();
        // The map holds only the action key, whose value is the decimal string of the code.
        eventMap.put("action", String.valueOf(action));
        return eventMap;
    }

    public ArrayMap<String, String> createEventMap(int action) {
        // Identical to buildEventMap.
        return buildEventMap(action);
    }

    public void sendEvent(ArrayMap<String, String> event) {
        RenlarioServer.getInstance().sendEvent(event);
    }

    public void reportEvent(ArrayMap<String, String> event) {
        // Identical to sendEvent.
        sendEvent(event);
    }

    public boolean hasClip(String uid) {
        // A clip counts as held whenever the clip store returns non-null for the uid.
        return EventMapFactory.getInstance().getClip(uid) != null;
    }

    // The packets the clip holds so far; 0 for an unknown clip.
    public long getClipProgress(String uid) {
        FrameEncoder clip = EventMapFactory.getInstance().getClip(uid);
        // Progress is the size of the clip's packet list, not time or bytes: a clip with 12
        // packets gives 12.
        return clip == null ? 0L : clip.getPackets().size();
    }

    public void removeClip(String uid) {
        EventMapFactory.getInstance().removeClip(uid);
    }

    public void submitClipDetails(ResponseObject_ClipDetails clipDetails) {
        RenlarioServer.getInstance().submitClipDetails(clipDetails);
    }

    public synchronized CameraController getCameraController() {
        // Built on first use with the application context, so MainApp.onCreate must have run; the
        // lock keeps a single controller.
        if (cameraController == null) {
            cameraController = new CameraController(MainApp.getAppContext());
            // Registering the SDK here routes every camera report through the callbacks below
            // before the host sees it.
            cameraController.setNotificationListener(this);
        }
        return cameraController;
    }

    public void setNotificationListener(CameraNotificationListener listener) {
        // Replaces any earlier host listener; null stops forwarding.
        hostListener = listener;
    }

    /**
     * A CameraView whose texture the camera previews on, from when the texture is there until it
     * is destroyed.
     */
    public CameraView createPreview(Context context) {
        // Each call replaces the stored preview, so only the newest view gets its size set on a
        // preview start.
        preview = new CameraView(context);
        preview.setListener(new CameraView.CameraViewListener() {
            @Override
            public void onSurfaceAvailable(CameraView cameraView) {
                // The preview starts only once the texture exists, because the texture is its
                // target.
                getCameraController().startPreviewWithTexture(cameraView.getSurfaceTexture());
            }

            @Override
            public void onSurfaceDestroyed(CameraView cameraView) {
                getCameraController().onSurfaceTextureDestroyed(cameraView.getSurfaceTexture());
            }

            @Override
            public void onSurfaceSizeChanged(CameraView cameraView, int width, int height) {
            }
        });
        return preview;
    }

    /**
     * Starts a clip of the given type and makes it current. A video session records the camera's
     * running preview with the microphone: through VideoRecorder2 on the preview frames or, with
     * GL preview on, through VideoRecorder on a VideoEncoder's surface. Null when no clip can be
     * made.
     */
    public synchronized FrameEncoder startRecordingSession(SessionType type, int maxDuration) throws Exception {
        ClipRecorder clipRecorder = ClipRecorder.getInstance();
        FrameEncoder clip = clipRecorder.startNewClip(type, null, maxDuration, false, null);
        if (clip == null) {
            return null;
        }
        // The clip becomes current before beginRecording and before the session field is set, so
        // releaseRecordingSession later finds it current and stops it.
        clipRecorder.currentClip = clip;
        clipRecorder.beginRecording();
        recordingSession = clip;
        // Picture sessions return here with no audio capture, recorder or preview callback, so
        // releasing one only stops its clip.
        if (type == SessionType.PICTURES) {
            return clip;
        }
        AppSettings settings = AppSettings.getInstance();
        CameraController camera = getCameraController();
        audioCapture = new AudioCapture();
        // Audio capture starts before either recorder, so AudioState is already enabled when the
        // recorder starts and marks itself active.
        audioCapture.start();
        if (settings.isGlPreviewSupported()) {
            // The surface colour format means frames reach the encoder through its input surface
            // rather than through byte buffers.
            VideoEncoder encoder = VideoEncoder.createEncoder(camera.getVideoWidth(), camera.getVideoHeight(), settings.getVideoFps(),
                    settings.getVideoBitrate(), I_FRAME_INTERVAL, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, 66, 32, 0, null, null, null);
            if (encoder == null) {
                // Releasing here stops the audio capture and the clip just begun, and clears the
                // session, before the exception reaches the caller.
                releaseRecordingSession(clip);
                throw new Exception("No video encoder");
            }
            // The MP4 path joins storagePath, the clip's file prefix, its uid and .mp4: prefix
            // clip_ with uid abc gives clip_abc.mp4 under storagePath.
            surfaceRecorder = new VideoRecorder(AppSettings.storagePath + clip.filePrefix + clip.getUid() + ".mp4", camera.getVideoWidth(),
                    camera.getVideoHeight(), encoder, settings.getVideoFps(), false, camera.getSensorOrientation(), 0, this);
            AppSettings.VideoQualityMode dual = settings.getDualVideoQuality();
            // A second encoder is made only when a dual quality mode is set; if it cannot be made,
            // the recorder runs with the main encoder alone.
            VideoEncoder mp4Encoder = dual == null ? null : VideoEncoder.createEncoder(dual.videoWidth, dual.videoHeight, dual.videoFps,
                    dual.videoBitrate, I_FRAME_INTERVAL, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, 66, 32, 0, null, null, null);
            if (mp4Encoder != null) {
                surfaceRecorder.configure(dual.videoWidth, dual.videoHeight, dual.videoFps, dual.videoBitrate, mp4Encoder);
            }
            // The recorder starts before the renderer and the preview callback exist, so no frame
            // is drawn into it before it runs.
            surfaceRecorder.start();
            renderer = new FrameRenderer(surfaceRecorder);
            // The frame bytes are ignored, since each preview frame only tells the renderer to
            // draw one frame. The callback reads renderer at call time, which is why release
            // clears the callback before nulling the field.
            camera.setPreviewCallback(new CameraManager.PreviewFrameCallback() {
                @Override
                public void onPreviewFrame(byte[] data) {
                    renderer.onFrameRendered();
                }
            });
        } else {
            // Takes the camera's capture size and the output video size, and passes the same video
            // bit rate for two arguments.
            frameRecorder = new VideoRecorder2(camera.getVideoQualityMode(), camera.getCameraWidth(), camera.getCameraHeight(),
                    camera.getVideoWidth(), camera.getVideoHeight(), settings.getVideoFps(), true, settings.getVideoBitrate(),
                    settings.getVideoBitrate(), I_FRAME_INTERVAL, camera.getSensorOrientation(), this);
            // Set before start, so it is in effect from the first frame.
            frameRecorder.setFreezeFramePending(true);
            frameRecorder.start();
            camera.setPreviewCallback(new CameraManager.PreviewFrameCallback() {
                @Override
                public void onPreviewFrame(byte[] data) {
                    // Each raw preview frame is queued on the recorder.
                    frameRecorder.enqueueFrame(data);
                }
            });
        }
        return clip;
    }

    /**
     * Stops the session's recorder and audio, then stops its clip. Null for a session that is not
     * the one recording.
     */
    public synchronized ResponseObject_ClipDetails releaseRecordingSession(FrameEncoder session) {
        // A repeated or late call for a session that is no longer current does nothing, so a
        // delayed release after a manual one has no effect.
        if (session == null || session != recordingSession) {
            return null;
        }
        // Cleared first, so any later call with the same session returns at the check above.
        recordingSession = null;
        // The callback is cleared before the recorders are nulled, so a frame arriving now does
        // not reach a null recorder field.
        if (cameraController != null && cameraController.isPreviewStarted()) {
            cameraController.setPreviewCallback(null);
        }
        if (frameRecorder != null) {
            frameRecorder.stop();
            frameRecorder = null;
        }
        if (surfaceRecorder != null) {
            surfaceRecorder.stop();
            surfaceRecorder = null;
            renderer = null;
        }
        // Audio stops after the recorders, so AudioState stays enabled while they finish.
        if (audioCapture != null) {
            audioCapture.stop();
            audioCapture = null;
        }
        ClipRecorder clipRecorder = ClipRecorder.getInstance();
        // The clip is stopped, with 0 as the byte argument, only if it is still the clip
        // recorder's current clip; otherwise null comes back, with the recorders already stopped.
        return clipRecorder.currentClip == session ? clipRecorder.stopRecordCurrentClip((byte) 0) : null;
    }

    /**
     * A recorder that gave up ends its session, on the main thread.
     */
    private void releaseSessionLater() {
        // The session is captured now, on the reporting thread, so a session started before the
        // post runs is not the one released.
        final FrameEncoder session = recordingSession;
        // The release runs later on the main thread, outside the recorder callback that triggered
        // it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseRecordingSession(session);
            }
        });
    }

    /**
     * A started preview (125) fits the preview view to the camera size.
     */
    @Override
    public void onPreviewNotificationReceived(int category, int code) {
        Log.i(TAG, "onPreviewNotificationReceived() -> " + category + ", " + code);
        // Only code 125 resizes, and only once createPreview has been called; every other code is
        // just logged and forwarded.
        if (code == 125 && preview != null) {
            preview.setPreviewSize(new CameraSize(cameraController.getCameraWidth(), cameraController.getCameraHeight()));
        }
        if (hostListener != null) {
            hostListener.onPreviewNotificationReceived(category, code);
        }
    }

    @Override
    public void onPictureTakenNotificationReceived(byte[] imageData, int orientation, int rotation) {
        if (hostListener != null) {
            hostListener.onPictureTakenNotificationReceived(imageData, orientation, rotation);
        }
    }

    @Override
    public void onNoVideoReceived() {
        Log.e(TAG, "onNoVideoReceived()");
        // The session end is queued before the host hears of it, though the release itself runs
        // later on the main thread.
        releaseSessionLater();
        if (hostListener != null) {
            hostListener.onNoVideoReceived();
        }
    }

    @Override
    public void onRecorderStopped() {
        Log.e(TAG, "onRecorderStopped()");
        // Same order as onNoVideoReceived: queue the release, then forward.
        releaseSessionLater();
        if (hostListener != null) {
            hostListener.onRecorderStopped();
        }
    }

    @Override
    public void onFreezeFrameReceived(byte[] frame, int offset, int size) {
        // Forwarded as is, with no change to the session.
        if (hostListener != null) {
            hostListener.onFreezeFrameReceived(frame, offset, size);
        }
    }
}

