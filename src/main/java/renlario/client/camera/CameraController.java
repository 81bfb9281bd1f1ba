/*
 * Drives one device camera through a state machine on top of a CameraManager: it loads the camera
 * list, picks the front camera if one exists, opens it at a computed recording size and starts
 * preview once a SurfaceTexture is available. Public calls check the CameraState, change it and
 * then call the manager, whose asynchronous results return through the CameraListener methods,
 * which move the state on. The flags startPreviewPending and switchPending hold requests that
 * arrive while a load or close is still running, and the close or load callbacks act on them.
 * Resolutions come from updateResolutions, which pairs front and back sizes so a switch during
 * recording can keep the same frame geometry, and from openCamera, which derives the video size
 * from the camera size.
 */
package renlario.client.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import renlario.client.CameraNotificationListener;
import renlario.client.CodecBridge;
import renlario.client.MainApp;
import renlario.client.application.AppSettings;
import renlario.client.media.CameraSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraController implements CameraManager.CameraListener {
    private static final String TAG = "CameraController";
    /**
     * Matched case-insensitively against Build.MODEL; only that model gets the clear-and-restore
     * colour effect steps around close and switch.
     */
    private static final boolean isNexus9 = Build.MODEL.equalsIgnoreCase("Nexus 9");
    private static final boolean restoreColorEffectAfterSwitch = isNexus9;
    private Context context;
    private CameraManager cameraManager;
    /**
     * Volatile, so the listener callbacks, which are not synchronized, and the synchronized public
     * methods read the latest state written by changeState.
     */
    private volatile CameraState state = CameraState.UNINITIALIZED;
    private CameraNotificationListener notificationListener;
    /**
     * Set when switchCamera closes the camera; onCameraClosed then opens the other camera, and
     * onPreviewStarted clears it and runs switchCallback.
     */
    private boolean switchPending = false;
    /**
     * Colour effect removed before a switch on the flagged model and reapplied by
     * onPreviewStarted; zero means no effect to restore.
     */
    private int savedColorEffect = 0;
    private Runnable switchCallback = null;
    /**
     * Holds a preview request made while loading or closing; onCameraListLoaded or onCameraClosed
     * consumes it by calling openCamera.
     */
    private boolean startPreviewPending = false;
    private SurfaceTexture surfaceTexture;
    /**
     * Run once by onCameraOpened after a successful open, then dropped.
     */
    private Runnable pendingOpenCallback;

    /**
     * Still sizes are chosen in updateResolutions to match the aspect ratio of the recording size
     * of the same side.
     */
    private CameraSize frontStillSize;
    private CameraSize backStillSize;
    private CameraSize frontRecordingSize;
    private CameraSize backRecordingSize;
    /**
     * Set when the minimum preview size changes before the camera list is ready;
     * onCameraListLoaded then runs updateResolutions.
     */
    private boolean recordingSizePending = false;
    /**
     * Defaults used until openCamera sets them from the recording size of the selected camera.
     */
    private int cameraWidth = 640;
    private int cameraHeight = 480;
    private int videoWidth = 640;
    private int videoHeight = 480;
    /**
     * Lower bounds for the video size; openCamera never divides the camera size below them.
     */
    private int minPreviewWidth;
    private int minPreviewHeight;
    private List<String> cameraIds = null;
    /**
     * Index into cameraIds, -1 until selectCamera runs; every call that reads
     * cameraIds.get(cameraIndex) needs it set.
     */
    private int cameraIndex = -1;
    private String cameraId = null;
    private boolean useFrontCamera = true;
    private int videoColorFormat;
    /**
     * True only when updateResolutions found a front size with an equal, double or half sized back
     * partner.
     */
    private boolean midRecordingSwitchAllowed = false;
    private int frameRate;
    /**
     * Positions of the front and back cameras in cameraIds, -1 when the manager reports no id for
     * that side.
     */
    private int frontCameraIndex = -1;
    private int backCameraIndex = -1;
    /**
     * Quality name passed to AppSettings.selectQualityByName; "MHQ" is the fallback whenever a
     * mode is blocked or can't be selected.
     */
    private String videoQualityMode = "MHQ";
    private CameraConfiguration frontCameraInfo;
    private CameraConfiguration backCameraInfo;
    /**
     * Makes the next openCamera apply videoQualityMode through AppSettings before it computes
     * sizes.
     */
    private boolean qualityResetPending = false;
    Callback callback;

    public int getCameraHeight() {
        return cameraHeight;
    }

    public int getCameraWidth() {
        return cameraWidth;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Registers this controller as the manager's listener, so every asynchronous camera result
     * reaches the on* methods below.
     */
    public CameraController(Context context) {
        this.context = context;
        cameraManager = CameraManager.create(context);
        cameraManager.setCameraListener(this);
    }

    /**
     * Keeps the texture so onCameraOpened can attach it later; the helper attaches it right away
     * only if the camera is already OPENED. The notification is sent in either case.
     */
    public void startPreviewWithTexture(SurfaceTexture surfaceTexture) {
        Log.v(TAG, "startPreviewWithTexture  SurfaceTexture=" + surfaceTexture);

        this.surfaceTexture = surfaceTexture;
        startPreviewWithTextureHelper(surfaceTexture);

        if (notificationListener != null) {
            notificationListener.onPreviewNotificationReceived(1004, 122);
        }
    }

    /**
     * Allowed only from UNINITIALIZED; the result arrives in onCameraListLoaded, which expects
     * LOADING_CAMERA_LIST.
     */
    public synchronized void loadCameraList() {
        if (!hasCameras()) {
            Log.i(TAG, "loadCameraList() - no cameras are available!");
            return;
        }
        if (state != CameraState.UNINITIALIZED) {
            logWrongState("loadCameraList", CameraState.UNINITIALIZED);
            return;
        }
        changeState(CameraState.LOADING_CAMERA_LIST);
        cameraManager.loadCameraList();
    }

    /**
     * Completes loadCameraList: stores the ids, finds the front and back indexes, selects the
     * front camera (or the back one), picks a colour format and moves to INITIALIZED, then opens
     * the camera if a preview was requested meanwhile.
     */
    @Override
    public void onCameraListLoaded(Exception error, List<String> cameras) {
        Log.v(TAG, "onCameraListLoaded " + (error != null ? error.getMessage() : ""));
        if (error != null) {
            onCameraListLoadingFailed(error, "Couldn't load camera list!");
            return;
        }
        // findCameraIndex reads cameraIds, so it must be stored before the index lookups below.
        cameraIds = cameras;
        String frontCameraId = cameraManager.getFrontCameraId();
        if (null != frontCameraId) {
            frontCameraIndex = findCameraIndex(frontCameraId);
        }
        String backCameraId = cameraManager.getBackCameraId();
        if (null != backCameraId) {
            backCameraIndex = findCameraIndex(backCameraId);
        }

        boolean camerasOK;
        if ((frontCameraIndex != -1) || (backCameraIndex != -1)) {
            // The front camera wins when both exist; selectCamera also sets useFrontCamera from
            // the chosen id.
            selectCamera((frontCameraIndex != -1) ? frontCameraIndex : backCameraIndex);

            // Sizes deferred by updateRecordingConfig are computed here, after a camera is
            // selected and before the state becomes ready.
            if (recordingSizePending) {
                recordingSizePending = false;
                updateResolutions();
            }

            camerasOK = true;
        } else {
            camerasOK = false;
            Log.e(TAG, "Can't use any camera?! (frontCameraId = " + frontCameraId + ", backCameraId = " + backCameraId + ", mFrontCameraIndex = " + frontCameraIndex + ", mBackCameraIndex = " +
                    backCameraIndex + ")");
        }

        if (!camerasOK) {
            onCameraListLoadingFailed(error, "Couldn't select camera!");
            return;
        }

        // The colour format is chosen for the selected camera only, by preference YUV_420_888,
        // then NV21, then YV12; with none of them reported it still uses NV21.
        String cameraId = this.cameraId;
        List<Integer> outputFormats = cameraManager.getOutputFormats(cameraId);
        if (outputFormats.contains(ImageFormat.YUV_420_888)) {
            videoColorFormat = ImageFormat.YUV_420_888;
        } else if (outputFormats.contains(ImageFormat.NV21)) {
            videoColorFormat = ImageFormat.NV21;
        } else if (outputFormats.contains(ImageFormat.YV12)) {
            videoColorFormat = ImageFormat.YV12;
        } else {
            Log.e(TAG, "No supported output format?! Let's try NV21...");
            videoColorFormat = ImageFormat.NV21;
        }
        Log.v(TAG, "mVideoColorFormat: " + videoColorFormat);

        // Checked only after the ids, sizes and colour format have been stored, so those fields
        // are updated even when the state check fails and returns.
        if (state != CameraState.LOADING_CAMERA_LIST) {
            logWrongState("onCameraListLoaded", CameraState.LOADING_CAMERA_LIST);
            return;
        }
        changeState(CameraState.INITIALIZED);

        if (notificationListener != null) {
            notificationListener.onPreviewNotificationReceived(1004, 134);
        } else {
            Log.w(TAG, "onCameraListLoaded - No notification callback?!");
        }

        // Opening here covers startPreview calls that landed in LOADING_CAMERA_LIST.
        if (startPreviewPending) {
            startPreviewPending = false;
            Log.d(TAG, "Camera list loaded, start preview was pending, so opening camera now.");
            openCamera();
        }
    }

    /**
     * Drops any pending preview and returns to UNINITIALIZED, so loadCameraList can be called
     * again.
     */
    private void onCameraListLoadingFailed(Exception error, String message) {
        startPreviewPending = false;
        Log.e(TAG, message, error);
        changeState(CameraState.UNINITIALIZED);

        if (notificationListener != null) {
            notificationListener.onPreviewNotificationReceived(1004, 135);
        } else {
            Log.w(TAG, "onCameraListLoadingFailed - No notification callback?!");
        }
    }

    private void changeState(CameraState newState) {
        Log.d(TAG, "Camera State changed " + state.name() + " -> " + newState.name());
        state = newState;
    }

    /**
     * Joins the allowed names with ", ", e.g. OPENING and OPENED give "allowed=[OPENING, OPENED]".
     */
    private void logWrongState(String methodName, CameraState... allowedStates) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < allowedStates.length; i++) {
            sb.append(allowedStates[i].name());
            if (i < allowedStates.length - 1) {
                sb.append(", ");
            }
        }

        Log.e(TAG, "Wrong state at " + methodName + "()! current=" + state.name() + " allowed=[" + sb.toString() + "]");
    }

    public void setNotificationListener(CameraNotificationListener listener) {
        notificationListener = listener;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public synchronized boolean isPreviewStarted() {
        return state == CameraState.PREVIEW_STARTED;
    }

    public synchronized CameraState getState() {
        return state;
    }

    /**
     * Reads the count straight from the manager; hasCameras uses the same field to guard most
     * calls.
     */
    public synchronized int getCameraCount() {
        return cameraManager.cameraCount;
    }

    /**
     * Answers for the requested side, not the selected camera; returns null when there are no
     * cameras, the list isn't ready or that side has no index.
     */
    public synchronized List<String> getSupportedColorEffects(boolean frontCamera) {
        if (!hasCameras()) {
            Log.i(TAG, "getSupportedColorEffects() - no cameras are available!");
            return null;
        }
        if (!state.isReady()) {
            Log.e(TAG, "getSupportedColorEffects() - Can't get supported color effect list since camera list is still loading, returning null");
            return null;
        }
        if ((frontCamera && (frontCameraIndex == -1)) || (!frontCamera && (backCameraIndex == -1))) {
            Log.e(TAG, "getSupportedColorEffects() - Can't get supported color effect list for " + (frontCamera ? "front" : "back") +
                    " camera, returning null");
            return null;
        }
        return cameraManager.getSupportedColorEffects(cameraIds.get(frontCamera ? frontCameraIndex : backCameraIndex));
    }

    public synchronized String getVideoQualityMode() {
        return videoQualityMode;
    }

    /**
     * Only a change in the minimum width or height triggers new resolutions; the frame rate and
     * the per-side configurations are always stored. When the list isn't ready yet, the work is
     * deferred through recordingSizePending.
     */
    public synchronized void updateRecordingConfig(int minPreviewWidth, int minPreviewHeight, int frameRate, List<CameraConfiguration> cameraConfiguration) {
        boolean cameraReset = false;
        if (this.minPreviewWidth != minPreviewWidth) {
            this.minPreviewWidth = minPreviewWidth;
            cameraReset = true;
        }
        if (this.minPreviewHeight != minPreviewHeight) {
            this.minPreviewHeight = minPreviewHeight;
            cameraReset = true;
        }
        this.frameRate = frameRate;

        // Each configuration goes to its side by its front flag; a later entry for the same side
        // replaces an earlier one, and a side with no entry keeps its previous value.
        for (CameraConfiguration cameraConfig : cameraConfiguration) {
            if (cameraConfig.front) {
                frontCameraInfo = cameraConfig;
            } else {
                backCameraInfo = cameraConfig;
            }
        }

        if (cameraReset) {
            if (state.isReady()) {
                updateResolutions();
            } else {
                recordingSizePending = true;
            }
        }
    }

    public synchronized boolean isFrontCamera() {
        if (!state.isReady()) {
            Log.e(TAG, "isFrontCamera() - Can't get is front camera since camera list is still loading, returning false");
            return false;
        }
        return useFrontCamera;
    }

    /**
     * Reflects the last updateResolutions run; false until then.
     */
    public synchronized boolean isRecordingSwitchable() {
        return midRecordingSwitchAllowed;
    }

    private boolean hasCameras() {
        return cameraManager.cameraCount > 0;
    }

    /**
     * Picks the front and back recording sizes, preferring a pair that matches across cameras, and
     * then still sizes with the same aspect ratio. Example: a minimum of 320x240 gives 76800
     * pixels, below 307200, so the target becomes 640x480 with 307200 pixels and ratio 1.333.
     */
    private void updateResolutions() {
        String frontCameraId = cameraManager.getFrontCameraId();
        String backCameraId = cameraManager.getBackCameraId();

        // Targets below VGA are doubled in each dimension
        int scale = (minPreviewWidth * minPreviewHeight < 307200) ? 2 : 1;
        int scaledWidth = minPreviewWidth * scale;
        int scaledHeight = minPreviewHeight * scale;
        // The pixel count and aspect ratio below are passed to every
        // CameraResolutionSelector.selectBest call for recording sizes.
        int displayMinPixelCount = scaledWidth * scaledHeight;
        double aspectRatio = (double) scaledWidth / (double) scaledHeight;

        List<CameraSize> resolutions = new ArrayList<CameraSize>(2);
        List<CameraSize> frontCameraResolutions = null;
        if (!TextUtils.isEmpty(frontCameraId)) {
            frontCameraResolutions = cameraManager.getResolutions(frontCameraId);
        }
        List<CameraSize> backCameraResolutions = null;
        if (!TextUtils.isEmpty(backCameraId)) {
            backCameraResolutions = cameraManager.getResolutions(backCameraId);
        }

        // Whenever one or both sides have no size list, each side is chosen on its own (or left
        // null) and a switch during recording is not allowed.
        if ((backCameraResolutions == null) && (frontCameraResolutions == null)) {
            Log.w(TAG, "Can't get both front and back camera resolutions!!");
            resolutions.add(null);
            resolutions.add(null);
            midRecordingSwitchAllowed = false;
        } else if (backCameraResolutions == null) {
            resolutions.add(CameraResolutionSelector.selectBest(frontCameraResolutions, displayMinPixelCount, aspectRatio, false));
            resolutions.add(null);
            midRecordingSwitchAllowed = false;
        } else if (frontCameraResolutions == null) {
            resolutions.add(null);
            resolutions.add(CameraResolutionSelector.selectBest(backCameraResolutions, displayMinPixelCount, aspectRatio, false));
            midRecordingSwitchAllowed = false;
        } else {
            // Pair each front resolution with an equal, double or half sized back resolution
            Map<CameraSize, CameraSize> commonResolutions = new HashMap<CameraSize, CameraSize>(frontCameraResolutions.size());
            for (CameraSize frontCameraResolution : frontCameraResolutions) {
                // Example: front 640x480 gives double 1280x960 and half 320x240; integer division
                // makes 1280x720 halve to 640x360. An equal back size is checked first, then
                // double, then half.
                CameraSize doubleSize = new CameraSize(2 * frontCameraResolution.getWidth(), 2 * frontCameraResolution.getHeight());
                CameraSize halfSize = new CameraSize(frontCameraResolution.getWidth() / 2, frontCameraResolution.getHeight() / 2);
                if (backCameraResolutions.contains(frontCameraResolution)) {
                    commonResolutions.put(frontCameraResolution, frontCameraResolution);
                } else if (backCameraResolutions.contains(doubleSize)) {
                    commonResolutions.put(frontCameraResolution, doubleSize);
                } else if (backCameraResolutions.contains(halfSize)) {
                    commonResolutions.put(frontCameraResolution, halfSize);
                }
            }

            List<CameraSize> matchedResolutions = null;
            // With no pair, the sizes for each side are chosen independently below.
            if (commonResolutions.isEmpty()) {
                Log.d(TAG, "No matching resolution found, mid-recording switch won't be allowed!");
            } else {
                // The best front size is chosen only among those with a back partner, and the back
                // size is that partner, so both cameras share one aspect ratio.
                CameraSize frontRes = CameraResolutionSelector.selectBest(new ArrayList<CameraSize>(commonResolutions.keySet()), displayMinPixelCount, aspectRatio, false);
                matchedResolutions = new ArrayList<CameraSize>(2);
                matchedResolutions.add(frontRes);
                matchedResolutions.add(commonResolutions.get(frontRes));
            }
            if (matchedResolutions == null) {
                resolutions.add(CameraResolutionSelector.selectBest(frontCameraResolutions, displayMinPixelCount, aspectRatio, false));
                resolutions.add(CameraResolutionSelector.selectBest(backCameraResolutions, displayMinPixelCount, aspectRatio, false));

                midRecordingSwitchAllowed = false;
            } else {
                midRecordingSwitchAllowed = true;
                resolutions = matchedResolutions;
            }
        }

        // Index 0 is always the front size and index 1 the back size, in every branch above.
        frontRecordingSize = resolutions.get(0);
        backRecordingSize = resolutions.get(1);
        Log.v(TAG, "mFrontCameraRecordingResolution: " + frontRecordingSize);
        Log.v(TAG, "mBackCameraRecordingResolution: " + backRecordingSize);

        // The still target is the frame size from AppSettings, not the minimum preview size.
        int displayStillWidth = AppSettings.getInstance().frameSize.getWidth();
        int displayStillHeight = AppSettings.getInstance().frameSize.getHeight();

        int displayStillPixelCount = displayStillWidth * displayStillHeight;

        // A still size is chosen only for a side with an id and a recording size, and it matches
        // that recording size's aspect ratio; otherwise the previous still size stays.
        if (frontCameraId != null && frontRecordingSize != null) {
            double frontStillAspectRatio = (double) frontRecordingSize.getWidth() / (double) frontRecordingSize.getHeight();
            frontStillSize = CameraResolutionSelector.selectBest(cameraManager.getStillSizes(frontCameraId), displayStillPixelCount, frontStillAspectRatio, true);
        }
        if (backCameraId != null && backRecordingSize != null) {
            double backStillAspectRatio = (double) backRecordingSize.getWidth() / (double) backRecordingSize.getHeight();
            backStillSize = CameraResolutionSelector.selectBest(cameraManager.getStillSizes(backCameraId), displayStillPixelCount, backStillAspectRatio, true);
        }
        Log.v(TAG, "mFrontCameraStillImageResolution: " + frontStillSize);
        Log.v(TAG, "mBackCameraStillImageResolution: " + backStillSize);
    }

    /**
     * Returns the position of the matching id, or 0 when no id matches.
     */
    private int findCameraIndex(String cameraId) {
        for (int i = 0; i < cameraIds.size(); ++i) {
            final String id = cameraIds.get(i);
            if (id.equals(cameraId)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Passes the stored texture, so the identity check in onSurfaceTextureDestroyed always clears
     * it before closing.
     */
    public void releaseSurfaceTexture() {
        onSurfaceTextureDestroyed(surfaceTexture);
    }

    /**
     * Ignores -1, so switching towards a side that has no camera keeps the current camera.
     */
    private void selectCamera(int id) {
        if (id != -1) {
            cameraIndex = id;
            cameraId = cameraIds.get(cameraIndex);
            useFrontCamera = cameraManager.isFrontCameraId(cameraId);
        }
    }

    /**
     * First falls back to "MHQ" if the stored mode is now blocked, then adopts the requested mode
     * only when hardware encoding is enabled and available, the mode isn't blocked and it differs
     * from the stored one. Either change marks qualityResetPending for the next openCamera.
     */
    public synchronized void startPreview(String videoQualityMode) {
        if (!this.videoQualityMode.equalsIgnoreCase("MHQ") && AppSettings.getInstance().isHwBlocked(this.videoQualityMode)) {
            Log.w(TAG, "Camera controller startPreview() - last used video quality is blocked or not supported - we will reset to default ");
            this.videoQualityMode = "MHQ";
            qualityResetPending = true;
        }

        if (AppSettings.getInstance().isHwEncodeEnabled() && CodecBridge.isHwEncodeAvailable && !AppSettings.getInstance().isHwBlocked(videoQualityMode) &&
                !this.videoQualityMode.equalsIgnoreCase(videoQualityMode)) {
            this.videoQualityMode = videoQualityMode;
            qualityResetPending = true;
        }

        Log.d(TAG, "Camera controller startPreview() actual videoQualityMode = " + this.videoQualityMode);

        if (!hasCameras()) {
            Log.i(TAG, "startPreview() - no cameras are available!");
            return;
        }
        // Only INITIALIZED opens right away; LOADING_CAMERA_LIST and CLOSING store the request for
        // the load or close callback, and the other states log and return.
        switch (state) {
            case UNINITIALIZED:
                Log.w(TAG, "startPreview called when camera list is not available! (and not loading)");
                if (notificationListener != null) {
                    notificationListener.onPreviewNotificationReceived(1004, 106);
                }
                break;
            case LOADING_CAMERA_LIST:
                Log.d(TAG, "startPreview called when camera list is still loading. Waiting for it to start preview...");
                startPreviewPending = true;
                break;
            // The request is picked up in onCameraClosed, which opens again instead of going to
            // INITIALIZED.
            case CLOSING:
                startPreviewPending = true;
                break;
            case INITIALIZED:
                openCamera();
                break;
            case OPENING:
            case PREVIEW_STARTED:
                Log.w(TAG, "startPreview() called when camera is already opening/in preview (" + state.name() + ")");
                break;
            case OPENED:
                Log.d(TAG, "startPreview() called when camera is already open");
                break;
            case TAKING_PICTURE:
                Log.w(TAG, "startPreview() should not be called in this state (" + state.name() + ")");
                break;
            default:
                Log.w(TAG, "startPreview() called with an unexpected state?! (" + state.name() + ")");
                break;
        }
    }

    /**
     * Applies a pending quality change, moves to OPENING, takes the camera size from the recording
     * size of the selected side and derives the video size from it, then asks the manager to open.
     * It expects updateResolutions to have set the recording size for that side.
     */
    private void openCamera() {
        // If neither the requested mode nor "MHQ" can be selected, the flag stays set and the next
        // open tries again.
        if (qualityResetPending) {
            boolean qualitySelected = AppSettings.getInstance().selectQualityByName(videoQualityMode);
            if (!qualitySelected) {
                Log.e(TAG, "setVideoQualityMode() - Failed to set Quality mode - switching back to default configuration");
                videoQualityMode = "MHQ";
                qualitySelected = AppSettings.getInstance().selectQualityByName(videoQualityMode);
                if (!qualitySelected) {
                    Log.e(TAG, "setVideoQualityMode() - Failed to set Quality mode - using existing!");
                }
            }

            if (qualitySelected) {
                // Example: settings of 640x480 at 15 fps and a quality mode of 1280x720 at 30 fps
                // give a target of 1280x720 at 30 fps; the mode's size is used only when its width
                // is larger.
                AppSettings.VideoQualityMode qualityMode = AppSettings.getInstance().getDualVideoQuality();

                int recordingTargetWidth = AppSettings.getInstance().getVideoWidth();
                int recordingTargetHeight = AppSettings.getInstance().getVideoHeight();
                // Setup Frame rate
                int recordingTargetFrameRate = Math.max(AppSettings.getInstance().getVideoFps(), qualityMode == null ? 0 : qualityMode.videoFps);
                if (qualityMode != null) {
                    if ((qualityMode.videoWidth > recordingTargetWidth)) {
                        recordingTargetWidth = qualityMode.videoWidth;
                        recordingTargetHeight = qualityMode.videoHeight;
                    }
                }

                // The state is ready here, so a change in the minimum size recomputes the
                // recording sizes at once, before they are read below.
                updateRecordingConfig(recordingTargetWidth, recordingTargetHeight, recordingTargetFrameRate, AppSettings.getInstance().getCameraConfigurations());
                qualityResetPending = false;
            }
        }
        Log.d(TAG, "Opening camera #" + cameraIndex + " (" + cameraIds.get(cameraIndex) + ")");
        // Set before the open request, so onCameraOpened accepts the result only while still
        // OPENING.
        changeState(CameraState.OPENING);
        cameraWidth = useFrontCamera ? frontRecordingSize.getWidth() : backRecordingSize.getWidth();
        cameraHeight = useFrontCamera ? frontRecordingSize.getHeight() : backRecordingSize.getHeight();

        // Largest whole downscale factor that keeps the video at least the minimum preview size
        double cameraToVideoFactor = 1;
        // Example: camera 1280x720 and minimum 320x240; factor 2 gives 640x360, factor 3 gives
        // 426.7x240, factor 4 gives 320x180, which is below 240, so the factor stays at 3.
        while ((cameraWidth / (cameraToVideoFactor + 1)) >= minPreviewWidth && (cameraHeight / (cameraToVideoFactor + 1)) >= minPreviewHeight) {
            ++cameraToVideoFactor;
        }

        // The casts truncate; with factor 3 the video becomes 426x240.
        videoWidth = (int) (cameraWidth / cameraToVideoFactor);
        videoHeight = (int) (cameraHeight / cameraToVideoFactor);

        CameraConfiguration cameraConfig = useFrontCamera ? frontCameraInfo : backCameraInfo;
        CameraSize cameraStillSize = useFrontCamera ? frontStillSize : backStillSize;
        // Uses the configuration and still size of the side in use; the second argument is passed
        // as null.
        cameraManager.open(cameraIds.get(cameraIndex), null, cameraWidth, cameraHeight, cameraStillSize, frameRate, videoColorFormat, cameraConfig);
    }

    /**
     * The texture is handed to the manager only in OPENED; in any other state it waits in the
     * field for onCameraOpened.
     */
    private void startPreviewWithTextureHelper(SurfaceTexture surfaceTexture) {
        if (!hasCameras()) {
            Log.i(TAG, "startPreviewWithTextureHelper() - no cameras are available!");
            return;
        }
        if (state == CameraState.OPENED) {
            Log.d(TAG, "startPreviewWithTextureHelper - Camera opened and we have a surface ready, setting it!");
            cameraManager.startPreviewWithTexture(surfaceTexture);
        } else {
            Log.d(TAG, "startPreviewWithTextureHelper(" + state + ") - SurfaceTexture is ready, but camera isn't open. Not an error, can happen if texture is prepared before camera.");
        }
    }

    /**
     * Replaces any earlier callback that hasn't run yet.
     */
    public void setOpenCallback(Runnable openCallback) {
        pendingOpenCallback = openCallback;
    }

    /**
     * A failure returns the state to INITIALIZED so startPreview can open again; a success in
     * OPENING moves to OPENED, attaches a stored texture and runs the open callback once.
     */
    @Override
    public void onCameraOpened(Exception error) {
        Log.v(TAG, "onCameraOpened " + (error != null ? error.getMessage() : ""));
        if (error != null) {
            Log.e(TAG, "Couldn't open camera?!", error);
            changeState(CameraState.INITIALIZED);

            if (notificationListener != null) {
                notificationListener.onPreviewNotificationReceived(1004, 106);
            }
            return;
        }

        if (state == CameraState.OPENING) {
            changeState(CameraState.OPENED);

            if (surfaceTexture != null) {
                Log.d(TAG, "onCameraOpened - Camera opened and has surface, setting it! " + surfaceTexture);
                startPreviewWithTextureHelper(surfaceTexture);
            } else {
                Log.d(TAG, "Camera opened, but no surface...");
            }

            // Cleared after running so it fires for one open only.
            if (pendingOpenCallback != null) {
                pendingOpenCallback.run();
                pendingOpenCallback = null;
            }
        } else {
            logWrongState("onCameraOpened", CameraState.OPENING);
        }
    }

    /**
     * Accepted only in the active states; clears any pending preview so onCameraClosed ends in
     * INITIALIZED unless a switch is pending.
     */
    public synchronized void closeCamera() {
        Log.v(TAG, "closeCamera()");
        if (!hasCameras()) {
            Log.i(TAG, "closeCamera() - no cameras are available!");
            return;
        }

        if ((state == CameraState.OPENING) || (state == CameraState.OPENED) || (state == CameraState.PREVIEW_STARTED) || (state == CameraState.TAKING_PICTURE)) {
            startPreviewPending = false;
            changeState(CameraState.CLOSING);
            cameraManager.closeCamera();
            // The close request is sent first; the state is now CLOSING, which isReady accepts, so
            // getColorEffect and setColorEffect still reach the manager.
            if (restoreColorEffectAfterSwitch) {
                int currentColorEffect = getColorEffect();
                if (currentColorEffect != 0) {
                    // switch to "none", so on re-open we won't have the previous effect applied
                    setColorEffect(0);
                }
            }
        } else {
            logWrongState("closeCamera", CameraState.OPENING, CameraState.OPENED, CameraState.PREVIEW_STARTED, CameraState.TAKING_PICTURE);
        }
    }

    /**
     * Always notifies first; a close error drops both pending requests and returns to INITIALIZED.
     */
    @Override
    public void onCameraClosed(Exception error) {
        Log.v(TAG, "onCameraClosed " + (error != null ? error.getMessage() : ""));

        if (notificationListener != null) {
            notificationListener.onPreviewNotificationReceived(1004, 136);
        }

        if (error != null) {
            Log.e(TAG, "Couldn't close camera?!", error);
            startPreviewPending = false;
            switchPending = false;
            changeState(CameraState.INITIALIZED);
            return;
        }

        // A pending preview takes priority over a pending switch and reopens the same camera.
        if (startPreviewPending) {
            startPreviewPending = false;
            Log.d(TAG, "Camera closed, start preview was pending, so opening camera now.");
            openCamera();
        } else if (switchPending) {
            selectCamera(useFrontCamera ? backCameraIndex : frontCameraIndex);
            Log.d(TAG, "Camera controller switching to camera #" + cameraIndex + " (" + cameraIds.get(cameraIndex) + ")");
            openCamera();
        } else {
            changeState(CameraState.INITIALIZED);
        }
    }

    /**
     * Posted to the main looper only when a callback is set; with no callback the result is only
     * logged.
     */
    @Override
    public void onCameraFlashMode(Exception error) {
        Log.d(TAG, "onCameraFlashMode " + (error != null ? error.getMessage() : ""));
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new ErrorNotifier(this, error));
        }
    }

    /**
     * Same as the flash result: posted to the main looper only when a callback is set.
     */
    @Override
    public void onCameraColorEffect(Exception error) {
        Log.d(TAG, "onCameraColorEffect " + (error != null ? error.getMessage() : ""));
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new FailureNotifier(this, error));
        }
    }

    /**
     * A failure returns to INITIALIZED; a success in OPENED moves to PREVIEW_STARTED and finishes
     * a pending switch. In any other state it returns without notifying.
     */
    @Override
    public void onPreviewStarted(Exception error) {
        Log.v(TAG, "onPreviewStarted " + (error != null ? error.getMessage() : ""));
        if (error != null) {
            Log.e(TAG, "Couldn't start preview?!", error);
            changeState(CameraState.INITIALIZED);

            if (notificationListener != null) {
                notificationListener.onPreviewNotificationReceived(1004, 106);
            }
            return;
        }
        if (state == CameraState.OPENED) {
            changeState(CameraState.PREVIEW_STARTED);
            // The end of a switch: on the flagged model the saved effect is reapplied, then the
            // switch callback runs once.
            if (switchPending) {
                switchPending = false;

                if (restoreColorEffectAfterSwitch) {
                    if (savedColorEffect != 0) {
                        setColorEffect(savedColorEffect);
                        savedColorEffect = 0;
                    }
                }

                if (switchCallback != null) {
                    switchCallback.run();
                    switchCallback = null;
                }
            }
        } else {
            logWrongState("onPreviewStarted", CameraState.OPENED);
            return;
        }

        // Sent only after a successful move to PREVIEW_STARTED.
        if (notificationListener != null) {
            notificationListener.onPreviewNotificationReceived(1004, 125);
        }
    }

    /**
     * Needs the camera open (OPENED or PREVIEW_STARTED); TAKING_PICTURE is not open by isOpen, so
     * the call is refused while a picture is being taken.
     */
    public synchronized void startVideoFlash() {
        if (!hasCameras()) {
            Log.i(TAG, "startVideoFlash() - no cameras are available!");
            return;
        }
        if (!state.isReady()) {
            Log.e(TAG, "startVideoFlash() - Can't start flash since camera list is still loading, returning");
            return;
        }
        if (!state.isOpen()) {
            Log.e(TAG, "startVideoFlash() - Can't start flash since camera isn't open, returning");
            return;
        }
        cameraManager.startVideoFlash();
    }

    public synchronized void stopVideoFlash() {
        if (!hasCameras()) {
            Log.i(TAG, "stopVideoFlash() - no cameras are available!");
            return;
        }
        if (!state.isReady()) {
            Log.e(TAG, "stopVideoFlash() - Can't stop flash since camera list is still loading, returning");
            return;
        }
        if (!state.isOpen()) {
            Log.e(TAG, "stopVideoFlash() - Can't stop flash since camera isn't open, returning");
            return;
        }
        cameraManager.stopVideoFlash();
    }

    /**
     * False whenever the camera isn't open, whatever the hardware flash state.
     */
    public synchronized boolean isVideoFlashOn() {
        if (!hasCameras()) {
            Log.i(TAG, "isVideoFlashOn() - no cameras are available! returning false");
            return false;
        }
        if (!state.isReady()) {
            Log.e(TAG, "isVideoFlashOn() - Can't get flash since camera list is still loading, returning false");
            return false;
        }

        if (!state.isOpen()) {
            Log.v(TAG, "isVideoFlashOn() - asked about flash when camera isn't open, returning false");
            return false;
        }

        return cameraManager.isVideoFlashOn();
    }

    /**
     * Asks about the selected camera, not either side.
     */
    public synchronized boolean isContinuousFlashSupported() {
        if (!hasCameras()) {
            Log.i(TAG, "isContinuousFlashSupported() - no cameras are available!");
            return false;
        }
        if (!state.isReady()) {
            Log.e(TAG, "isContinuousFlashSupported() - Can't get flash support since camera list is still loading, returning false");
            return false;
        }
        return cameraManager.isContinuousFlashSupported(cameraIds.get(cameraIndex));
    }

    public synchronized boolean isCameraFocusOnTapSupported() {
        if (!hasCameras()) {
            Log.i(TAG, "isCameraFocusOnTapSupported() - no cameras are available!");
            return false;
        }
        if (!state.isReady()) {
            Log.e(TAG, "isCameraFocusOnTapSupported() - Can't get focus on tap support since camera list is still loading, returning false");
            return false;
        }
        return cameraManager.isFocusOnTapSupported(cameraIds.get(cameraIndex));
    }

    /**
     * On Lollipop or newer, when the legacy manager reports no support, the answer comes from
     * Camera2Manager.hasColorEffects for the app context instead.
     */
    public synchronized boolean isColorEffectsSupported() {
        if (!hasCameras()) {
            Log.i(TAG, "isColorEffectsSupported() - no cameras are available!");
            return false;
        }
        if (!state.isReady()) {
            Log.e(TAG, "isColorEffectsSupported() - Can't get supported color effect list since camera list is still loading, returning false");
            return false;
        }
        boolean colorEffectsSupportedInController = cameraManager.supportsColorEffects(cameraIds.get(cameraIndex));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !colorEffectsSupportedInController &&
                cameraManager instanceof Camera1Manager) {
            return Camera2Manager.hasColorEffects(MainApp.getAppContext());
        }

        return colorEffectsSupportedInController;
    }

    /**
     * Returns 0 when there are no cameras or the list isn't ready; closeCamera and switchCamera
     * treat 0 as no effect.
     */
    public synchronized int getColorEffect() {
        if (!hasCameras()) {
            Log.i(TAG, "getColorEffect() - no cameras are available!");
            return 0;
        }
        if (!state.isReady()) {
            Log.e(TAG, "getColorEffect() - Can't get current color effect since camera list is still loading, returning none");
            return 0;
        }
        return cameraManager.getColorEffect();
    }

    /**
     * The manager is called only when the effect differs, so setting the current effect again is
     * just logged; the result arrives through onCameraColorEffect.
     */
    public synchronized void setColorEffect(int colorEffect) {
        if (!hasCameras()) {
            Log.i(TAG, "setColorEffect() - no cameras are available!");
            return;
        }
        if (!state.isReady()) {
            Log.e(TAG, "setColorEffect() - Can't set current color effect since camera list is still loading, returning");
            return;
        }
        int currentColorEffect = cameraManager.getColorEffect();
        if (currentColorEffect != colorEffect) {
            cameraManager.setColorEffect(colorEffect);
        } else {
            Log.w(TAG, "setColorEffect() - called with the same color effect we already use...");
        }
    }

    public synchronized boolean isCameraListReady() {
        return state.isReady();
    }

    /**
     * Zoom, focus, preview callback and double tap all require PREVIEW_STARTED and return silently
     * otherwise.
     */
    public synchronized void setCameraZoom(float zoom) {
        if (!hasCameras()) {
            Log.i(TAG, "cameraZoom() - no cameras are available!");
            return;
        }

        if (state != CameraState.PREVIEW_STARTED) {
            Log.w(TAG, "cameraZoom() called when camera preview isn't started! (" + state.name() + ")");
            return;
        }

        cameraManager.setZoom(zoom);
    }

    /**
     * These delegates check neither cameras nor state and return whatever the manager holds.
     */
    public int getMaxZoomIndex() {
        return cameraManager.getMaxZoomIndex();
    }

    public int getSensorOrientation() {
        return cameraManager.getSensorOrientation();
    }

    public int getDisplayOrientation() {
        return cameraManager.getDisplayOrientation();
    }

    public CameraInfo getCameraInfo() {
        return cameraManager.getCameraInfo();
    }

    /**
     * Not synchronized; returns NV21 until the list is loaded, after which it returns the format
     * chosen in onCameraListLoaded.
     */
    public int getVideoColorFormat() {
        if (!hasCameras()) {
            Log.i(TAG, "getVideoColorFormat() - no cameras are available!");
            return ImageFormat.NV21;
        }
        if (!state.isReady()) {
            Log.e(TAG, "getVideoColorFormat() - Can't get video color format since camera list is still loading, returning default NV21");
            return ImageFormat.NV21;
        }
        return videoColorFormat;
    }

    /**
     * 1.0 is returned when no value can be read, meaning no zoom.
     */
    public synchronized float getMaxDigitalZoom() {
        if (!hasCameras()) {
            Log.i(TAG, "getMaxDigitalZoom() - no cameras are available!");
            return 1.0f;
        }
        if (!state.isReady()) {
            Log.e(TAG, "getMaxDigitalZoom() - Can't get max digital zoom since camera list is still loading, returning 1.0");
            return 1.0f;
        }
        return cameraManager.getMaxDigitalZoom(cameraIds.get(cameraIndex));
    }

    /**
     * Returns 0 outside PREVIEW_STARTED, which is different from the 1.0 default of
     * getMaxDigitalZoom.
     */
    public synchronized float getCurrentDigitalZoom() {
        if (!hasCameras()) {
            Log.i(TAG, "getCurrentDigitalZoom() - no cameras are available!");
            return 0f;
        }

        if (state != CameraState.PREVIEW_STARTED) {
            Log.w(TAG, "getCurrentDigitalZoom() called when camera preview isn't started! (" + state.name() + ")");
            return 0f;
        }
        return cameraManager.getCurrentDigitalZoom();
    }

    public synchronized void setPreviewCallback(CameraManager.PreviewFrameCallback previewCallback) {
        if (!hasCameras()) {
            Log.i(TAG, "setPreviewCallback() - no cameras are available!");
            return;
        }
        if (state != CameraState.PREVIEW_STARTED) {
            Log.w(TAG, "setPreviewCallback() called when camera preview isn't started! (" + state.name() + ")");
            return;
        }
        cameraManager.setPreviewCallback(previewCallback);
    }

    public synchronized void setCameraFocus(Rect viewRect, Rect cameraRect, CameraManager.FocusCallback focusCallback) {
        if (!hasCameras()) {
            Log.i(TAG, "cameraFocus() - no cameras are available!");
            return;
        }

        if (state != CameraState.PREVIEW_STARTED) {
            Log.w(TAG, "cameraFocus() called when camera preview isn't started! (" + state.name() + ")");
            return;
        }
        cameraManager.setFocus(viewRect, cameraRect, focusCallback);
    }

    /**
     * Moves to TAKING_PICTURE before calling the manager; onPictureTaken moves back to
     * PREVIEW_STARTED.
     */
    public synchronized boolean takePicture() {
        if (!hasCameras()) {
            Log.i(TAG, "takePicture() - no cameras are available!");
            return false;
        }

        if (state != CameraState.PREVIEW_STARTED) {
            Log.w(TAG, "takePicture() called when camera preview isn't started! (" + state.name() + ")");
            return false;
        }

        changeState(CameraState.TAKING_PICTURE);
        return cameraManager.takePicture();
    }

    /**
     * Restores PREVIEW_STARTED only from TAKING_PICTURE, but passes the data, orientation and
     * rotation on in every case, even after an error with null data.
     */
    @Override
    public void onPictureTaken(Exception error, byte imageData[], int orientation, int rotation) {
        Log.d(TAG, "OnCameraPictureTaken " + (error != null ? error.getMessage() : "") + " data = " + (imageData != null ? imageData.length : "null"));
        if (state == CameraState.TAKING_PICTURE) {
            changeState(CameraState.PREVIEW_STARTED);
        } else {
            logWrongState("OnCameraPictureTaken", CameraState.TAKING_PICTURE);
        }

        if (notificationListener != null) {
            notificationListener.onPictureTakenNotificationReceived(imageData, orientation, rotation);
        }
    }

    /**
     * The API level follows the manager's class: 2 for Camera2Manager, 1 otherwise.
     */
    public boolean usesCamera2Api() {
        return cameraManager instanceof Camera2Manager;
    }

    public int getCameraApiLevel() {
        return usesCamera2Api() ? 2 : 1;
    }

    public boolean isExposureSupported() {
        return cameraManager.isExposureSupported();
    }

    public synchronized boolean isDigitalZoomSupported() {
        if (!hasCameras()) {
            Log.i(TAG, "isDigitalZoomSupported() - no cameras are available!");
            return false;
        }
        if (!state.isReady()) {
            Log.e(TAG, "isDigitalZoomSupported() - Can't get digital zoom support since camera list is still loading, returning false");
            return false;
        }
        return cameraManager.isDigitalZoomSupported(cameraIds.get(cameraIndex));
    }

    public synchronized void doubleTapZoom() {
        if (!hasCameras()) {
            Log.i(TAG, "doubleTapZoom() - no cameras are available!");
            return;
        }
        if (state != CameraState.PREVIEW_STARTED) {
            Log.w(TAG, "doubleTapZoom() called when camera preview isn't started! (" + state.name() + ")");
            return;
        }

        cameraManager.doubleTapZoom();
    }

    public synchronized boolean isCameraActive() {
        return state.isActive();
    }

    /**
     * Not the negation of usesCamera2Api; a manager of another class makes both false.
     */
    public boolean isLegacyCameraApi() {
        return cameraManager instanceof Camera1Manager;
    }

    /**
     * Process surface texture destroyed event. Start to close camera and return
     * ASAP.
     */
    public void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.v(TAG, "onSurfaceTextureDestroyed (camera state = " + state + ")");
        // Only the texture this controller holds is cleared; a different texture still triggers
        // the close below.
        if (this.surfaceTexture == surfaceTexture) {
            this.surfaceTexture = null;
            Log.v(TAG, "onSurfaceTextureDestroyed " + surfaceTexture);
        }

        if (!hasCameras()) {
            Log.i(TAG, "onSurfaceTextureDestroyed() - no cameras are available!");
        } else if (state.isActive()) {
            startPreviewPending = false;
            changeState(CameraState.CLOSING);
            cameraManager.closeCamera();
        } else {
            Log.w(TAG, "onSurfaceTextureDestroyed - Already closing or closed, ignoring (current state = " + state.name() + ")");
        }

        // Sent whether or not a close was started.
        if (notificationListener != null) {
            notificationListener.onPreviewNotificationReceived(1004, 124);
        }
    }

    /**
     * Switches to the other side: from OPENED or PREVIEW_STARTED by closing and letting
     * onCameraClosed reopen, from INITIALIZED by selecting the other index only. A second call
     * while a switch is pending is ignored.
     */
    public synchronized void switchCamera(Runnable callback) {
        Log.v(TAG, "switchCamera()");
        if (!hasCameras()) {
            Log.i(TAG, "switchCamera() - no cameras are available!");
            return;
        }
        if (!state.isReady()) {
            Log.e(TAG, "switchCamera called when camera list is still loading?!");
            return;
        }

        if (switchPending) {
            Log.d(TAG, "switchCamera() - we have a switch camera pending we should ignore this call");
            return;
        }

        Log.d(TAG, "Camera controller switching from camera #" + cameraIndex + " (" + cameraIds.get(cameraIndex) + ")");

        // A pending preview is dropped so onCameraClosed takes the switch branch.
        if ((state == CameraState.OPENED) || (state == CameraState.PREVIEW_STARTED)) {
            changeState(CameraState.CLOSING);
            switchPending = true;
            startPreviewPending = false;
            // Runs from onPreviewStarted once the other camera is in preview; it never runs if the
            // close or reopen fails.
            switchCallback = callback;
            if (restoreColorEffectAfterSwitch) {
                // the effect is cleared here and restored once the new preview has started
                savedColorEffect = getColorEffect();
                if (savedColorEffect != 0) {
                    setColorEffect(0);
                }
            }
            // Closed after the effect was cleared, so the new camera opens without it.
            cameraManager.closeCamera();
        } else if (state == CameraState.INITIALIZED) {
            // switch camera directly
            selectCamera(useFrontCamera ? backCameraIndex : frontCameraIndex);

            Log.d(TAG, "Camera controller switching to camera #" + cameraIndex + " (" + cameraIds.get(cameraIndex) + ")");
        } else if (state == CameraState.TAKING_PICTURE) {

            // No switch is stored here, so the caller must ask again after the picture.
            Log.d(TAG, "switchCamera(), politely igonre the switch as we in TAKING_PICTURE state");

        } else {
            logWrongState("switchCamera", CameraState.INITIALIZED, CameraState.OPENED, CameraState.PREVIEW_STARTED);
        }
    } //switchCamera

    /**
     * Same checks as onSurfaceTextureDestroyed but uses the manager's emergencyClose; the result
     * still arrives in onCameraClosed.
     */
    public synchronized void emergencyCloseCamera() {
        Log.v(TAG, "emergencyCloseCamera()");
        if (!hasCameras()) {
            Log.i(TAG, "emergencyCloseCamera() - no cameras are available!");
            return;
        }

        if (state.isActive()) {
            startPreviewPending = false;
            changeState(CameraState.CLOSING);
            cameraManager.emergencyClose();
        } else {
            logWrongState("emergencyCloseCamera", CameraState.OPENING, CameraState.OPENED, CameraState.PREVIEW_STARTED, CameraState.TAKING_PICTURE);
        }
    }

    /**
     * Each helper returns null or false below Lollipop, so Camera2Manager is reached only on
     * Lollipop or newer.
     */
    public static Integer getCamera2CameraCount(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        return Camera2Manager.getCameraCount(context);
    }

    public static boolean isCamera2Supported(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        return Camera2Manager.isSupported(context);
    }

    public static List<String> getCamera2CameraIds(Context context, boolean frontCamera) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        return Camera2Manager.getCameraIds(context, frontCamera);
    }

    /**
     * The app's side of the camera; flash and colour-effect results reach it as a CameraListener.
     */
    public interface Callback {
    }

    /**
     * Controller states: UNINITIALIZED to LOADING_CAMERA_LIST to INITIALIZED on load, then
     * OPENING, OPENED and PREVIEW_STARTED on open, TAKING_PICTURE for a still, and CLOSING back to
     * INITIALIZED. isReady is true from INITIALIZED on, CLOSING included; isActive covers OPENING
     * through TAKING_PICTURE; isOpen covers only OPENED and PREVIEW_STARTED.
     */
    public enum CameraState {
        UNINITIALIZED, LOADING_CAMERA_LIST, INITIALIZED, OPENING, OPENED, PREVIEW_STARTED, TAKING_PICTURE, CLOSING;

        public boolean isOpen() {
            return (this == OPENED) || (this == PREVIEW_STARTED);
        }

        public boolean isActive() {
            return ((this == OPENING) || (this == OPENED) || (this == PREVIEW_STARTED) || (this == TAKING_PICTURE));
        }

        public boolean isReady() {
            return (this != UNINITIALIZED) && (this != LOADING_CAMERA_LIST);
        }
    }
}
