/*
 * Implements CameraManager over camera2, with every callback posted to a main-looper handler.
 * loadCameraList fills the capabilities map that each per-camera query reads, and records the
 * first front and back cameras. open stores the sizes, and the device callback then builds a
 * capture session with the preview texture, a JPEG still reader and, while a frame callback is
 * set, a YUV frame reader. Torch, effect and zoom are kept in fields that updatePreview writes
 * into the repeating request on every change, so they only take effect once a session is
 * configured. Results and errors go to the inherited listener rather than being thrown.
 */
package renlario.client.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import renlario.client.media.CameraSize;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The camera on android.hardware.camera2. Each camera's CameraCapabilities are read once from
 * the device and kept in preferences, so later starts restore them from there.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class Camera2Manager extends CameraManager {
    /**
     * The platform camera2 service, not the CameraManager this class extends.
     */
    private final android.hardware.camera2.CameraManager systemManager;
    /**
     * Filled by loadCameraList in the platform's id order. Queries with an id that was not loaded
     * find null.
     */
    private final Map<String, CameraCapabilities> capabilities = new LinkedHashMap<>();
    /**
     * Main-looper handler, so device, session, reader and capture callbacks all run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String frontCameraId;
    private String backCameraId;
    private CameraDevice device;
    private CameraCaptureSession session;
    private CaptureRequest.Builder previewRequest;
    private SurfaceTexture surfaceTexture;
    private ImageReader frameReader;
    private ImageReader stillReader;
    private String openCameraId;
    /**
     * Kept from open so createSession can rebuild the outputs when the frame callback is added or
     * removed.
     */
    private int width;
    private int height;
    private CameraSize stillSize;
    /**
     * Desired controls, applied to each new repeating request. emergencyClose resets torch and
     * zoom but keeps the effect.
     */
    private boolean torchOn;
    private int colorEffect = CameraMetadata.CONTROL_EFFECT_MODE_OFF;
    private float zoom = 1f;

    Camera2Manager(Context context) {
        super(context);
        systemManager = systemManager(context);
        cameraCount = getCameraCount(context);
    }

    static CameraCapabilities getCapabilities(Context context, String cameraId) throws CameraAccessException {
        // One preferences file per camera id, such as CAMERA2_CAPABILITIES_0 for id 0. The
        // presence of KEY_ID is taken to mean a stored copy exists.
        SharedPreferences preferences = context.getSharedPreferences("CAMERA2_CAPABILITIES_" + cameraId, Context.MODE_PRIVATE);
        if (preferences.contains("KEY_ID")) {
            return CameraCapabilities.fromPreferences(preferences);
        }
        // A stored copy is never refreshed here, so a change in what the device reports is not
        // seen while the file exists.
        CameraCapabilities cameraCapabilities = new CameraCapabilities(cameraId, systemManager(context).getCameraCharacteristics(cameraId));
        cameraCapabilities.saveToPreferences(preferences.edit());
        return cameraCapabilities;
    }

    public static boolean hasColorEffects(Context context) {
        try {
            for (String cameraId : getCameraIdList(context)) {
                // Returns at the first camera with full effects; an access error on any camera
                // gives false.
                if (getCapabilities(context, cameraId).hasFullColorEffects()) {
                    return true;
                }
            }
        } catch (CameraAccessException e) {
            return false;
        }
        return false;
    }

    private static android.hardware.camera2.CameraManager systemManager(Context context) {
        return (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    private static String[] getCameraIdList(Context context) throws CameraAccessException {
        return systemManager(context).getCameraIdList();
    }

    public static int getCameraCount(Context context) {
        try {
            // Returns 0 instead of throwing when the service cannot list its cameras.
            return getCameraIdList(context).length;
        } catch (CameraAccessException e) {
            return 0;
        }
    }

    /**
     * Supported when there are cameras and none of them is a LEGACY camera2 device.
     */
    public static boolean isSupported(Context context) {
        android.hardware.camera2.CameraManager systemManager = systemManager(context);
        try {
            String[] cameraIds = systemManager.getCameraIdList();
            for (String cameraId : cameraIds) {
                // A missing level also counts as legacy. One such camera makes the device
                // unsupported: two FULL cameras and one LEGACY camera give false. No cameras at
                // all also gives false.
                Integer level = systemManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
            return cameraIds.length > 0;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    public static List<String> getCameraIds(Context context, boolean frontCamera) {
        android.hardware.camera2.CameraManager systemManager = systemManager(context);
        List<String> cameraIds = new ArrayList<>();
        try {
            for (String cameraId : systemManager.getCameraIdList()) {
                Integer facing = systemManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
                // true selects FRONT cameras, and false selects every other known facing, such as
                // BACK or EXTERNAL. A camera with no facing is skipped.
                if (facing != null && (facing == CameraCharacteristics.LENS_FACING_FRONT) == frontCamera) {
                    cameraIds.add(cameraId);
                }
            }
        } catch (CameraAccessException e) {
            // On an access error, the ids found so far are returned.
            return cameraIds;
        }
        return cameraIds;
    }

    @Override
    public void loadCameraList() {
        try {
            for (String cameraId : systemManager.getCameraIdList()) {
                // Goes through getCapabilities, so a stored copy in preferences is used when
                // present.
                CameraCapabilities cameraCapabilities = getCapabilities(context, cameraId);
                capabilities.put(cameraId, cameraCapabilities);
                // Only the first camera of each facing is recorded.
                if (cameraCapabilities.getFacing() == CameraCharacteristics.LENS_FACING_FRONT && frontCameraId == null) {
                    frontCameraId = cameraId;
                } else if (cameraCapabilities.getFacing() == CameraCharacteristics.LENS_FACING_BACK && backCameraId == null) {
                    backCameraId = cameraId;
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            // The listener gets only the exception, but entries already in the map remain.
            listener.onCameraListLoaded(e, null);
            return;
        }
        // The listener gets a copy of the ids, in load order.
        listener.onCameraListLoaded(null, new ArrayList<>(capabilities.keySet()));
    }

    @Override
    public String getFrontCameraId() {
        return frontCameraId;
    }

    @Override
    public String getBackCameraId() {
        return backCameraId;
    }

    @Override
    public List<Integer> getOutputFormats(String cameraId) {
        return capabilities.get(cameraId).getOutputFormats();
    }

    @Override
    public List<String> getSupportedColorEffects(String cameraId) {
        return capabilities.get(cameraId).getColorEffectNames();
    }

    @Override
    public List<CameraSize> getResolutions(String cameraId) {
        return capabilities.get(cameraId).getPreviewSizes();
    }

    @Override
    public List<CameraSize> getStillSizes(String cameraId) {
        return capabilities.get(cameraId).getPictureSizes();
    }

    @Override
    public boolean isFrontCameraId(String cameraId) {
        return capabilities.get(cameraId).getFacing() == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public void open(String cameraId, final SurfaceTexture surfaceTexture, int width, int height, CameraSize stillSize, int frameRate, int colorFormat, CameraConfiguration config) {
        // Stored before opening so the session, sensor queries and zoom use this camera once the
        // device is ready.
        this.openCameraId = cameraId;
        this.width = width;
        this.height = height;
        this.stillSize = stillSize;
        try {
            // Asynchronous. On success the result arrives on the handler, and onCameraOpened is
            // called from there, not from this method.
            systemManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    device = camera;
                    listener.onCameraOpened(null);
                    // The preview starts only now, because createSession needs the device.
                    if (surfaceTexture != null) {
                        startPreviewWithTexture(surfaceTexture);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // A disconnect clears the device without telling the listener.
                    camera.close();
                    device = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    device = null;
                    // Errors after opening are also reported through onCameraOpened.
                    listener.onCameraOpened(new Exception("Camera error " + error));
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            listener.onCameraOpened(e);
        }
    }

    @Override
    public void startPreviewWithTexture(SurfaceTexture surfaceTexture) {
        // Kept so createSession can rebuild the outputs later with the same texture.
        this.surfaceTexture = surfaceTexture;
        createSession(true);
    }

    /**
     * The session outputs to the preview texture, the still reader and, while a frame callback
     * is set, a YUV frame reader.
     */
    private void createSession(final boolean reportStart) {
        try {
            // The texture buffer is sized to the preview, so camera output matches width and
            // height.
            surfaceTexture.setDefaultBufferSize(width, height);
            Surface previewSurface = new Surface(surfaceTexture);
            // Without a still size, pictures use the preview size. The reader holds one image at a
            // time.
            stillReader = ImageReader.newInstance(stillSize != null ? stillSize.getWidth() : width, stillSize != null ? stillSize.getHeight() : height, ImageFormat.JPEG, 1);
            stillReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // Each arriving JPEG is passed on with the open camera's sensor orientation;
                    // readImage gives null if no image is left.
                    listener.onPictureTaken(null, readImage(reader), getSensorOrientation(), getDisplayRotation());
                }
            }, handler);
            List<Surface> surfaces = new ArrayList<>(Arrays.asList(previewSurface, stillReader.getSurface()));
            // The still reader is a session output but not a target of this repeating request, so
            // it only receives explicit captures.
            previewRequest = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            previewRequest.addTarget(previewSurface);
            if (previewFrameCallback != null) {
                // Holds at most two frames.
                frameReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
                frameReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        byte[] frame = readImage(reader);
                        // Checked again because the callback can be cleared after the reader was
                        // set up.
                        if (previewFrameCallback != null && frame != null) {
                            previewFrameCallback.onPreviewFrame(frame);
                        }
                    }
                }, handler);
                surfaces.add(frameReader.getSurface());
                previewRequest.addTarget(frameReader.getSurface());
            }
            device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    session = captureSession;
                    // Applies the current torch, effect and zoom to the new session. When
                    // setPreviewCallback triggers the rebuild, an error here is not reported.
                    Exception error = updatePreview();
                    if (reportStart) {
                        listener.onPreviewStarted(error);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    if (reportStart) {
                        listener.onPreviewStarted(new Exception("Capture session configuration failed"));
                    }
                }
            }, handler);
        } catch (CameraAccessException | RuntimeException e) {
            if (reportStart) {
                listener.onPreviewStarted(e);
            }
        }
    }

    /**
     * The planes of the latest image, one after another; null when none is there.
     */
    private static byte[] readImage(ImageReader reader) {
        // Only the newest image is taken; acquireLatestImage discards any older queued ones.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return null;
        }
        try {
            // Sizes are summed first so one array holds every plane. Planes of 8, 3 and 3
            // remaining bytes give a 14-byte array, with the planes at offsets 0, 8 and 11.
            int size = 0;
            for (Image.Plane plane : image.getPlanes()) {
                size += plane.getBuffer().remaining();
            }
            byte[] data = new byte[size];
            int offset = 0;
            for (Image.Plane plane : image.getPlanes()) {
                ByteBuffer buffer = plane.getBuffer();
                int length = buffer.remaining();
                // Each plane is copied exactly as its buffer holds it; row and pixel strides are
                // not removed.
                buffer.get(data, offset, length);
                offset += length;
            }
            return data;
        } finally {
            // Closing returns the image to the reader even if copying throws. Otherwise the reader
            // would reach its image limit.
            image.close();
        }
    }

    private Exception updatePreview() {
        try {
            // Rebuilds the whole repeating request from the fields, so any change reapplies torch,
            // effect and zoom together.
            previewRequest.set(CaptureRequest.FLASH_MODE, torchOn ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
            previewRequest.set(CaptureRequest.CONTROL_EFFECT_MODE, colorEffect);
            Rect activeArray = capabilities.get(openCameraId).getActiveArraySize();
            if (activeArray != null) {
                // Zoom shrinks a crop centred on the active array. A 4000x3000 array at 0,0 with
                // zoom 2 gives a 2000x1500 crop starting at 1000,750.
                int cropWidth = (int) (activeArray.width() / zoom);
                int cropHeight = (int) (activeArray.height() / zoom);
                int left = activeArray.centerX() - cropWidth / 2;
                int top = activeArray.centerY() - cropHeight / 2;
                previewRequest.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + cropWidth, top + cropHeight));
            }
            // Needs a session. Before one exists, the null access throws and the exception is
            // returned instead.
            session.setRepeatingRequest(previewRequest.build(), null, handler);
            return null;
        } catch (CameraAccessException | RuntimeException e) {
            return e;
        }
    }

    @Override
    public void closeCamera() {
        if (session != null) {
            // The session is closed before emergencyClose closes the device.
            session.close();
        }
        emergencyClose();
    }

    @Override
    public void emergencyClose() {
        // With the callback cleared, the next session is built without a frame reader until a new
        // callback is set.
        previewFrameCallback = null;
        session = null;
        if (device != null) {
            device.close();
            device = null;
        }
        for (ImageReader reader : new ImageReader[]{frameReader, stillReader}) {
            if (reader != null) {
                reader.close();
            }
        }
        frameReader = null;
        stillReader = null;
        // Torch and zoom go back to their defaults, but colorEffect is kept for the next session.
        torchOn = false;
        zoom = 1f;
        listener.onCameraClosed(null);
    }

    @Override
    public void startVideoFlash() {
        torchOn = true;
        // The field changes even if the request fails. The listener gets the error, or null, and
        // with no session that is the null-access error.
        listener.onCameraFlashMode(updatePreview());
    }

    @Override
    public void stopVideoFlash() {
        torchOn = false;
        listener.onCameraFlashMode(updatePreview());
    }

    @Override
    public boolean isVideoFlashOn() {
        // Reports the requested state, not one read from the camera.
        return torchOn;
    }

    @Override
    public boolean isContinuousFlashSupported(String cameraId) {
        return capabilities.get(cameraId).isContinuousFlash();
    }

    @Override
    public boolean isFocusOnTapSupported(String cameraId) {
        return capabilities.get(cameraId).hasAutoFocus();
    }

    @Override
    public boolean supportsColorEffects(String cameraId) {
        return capabilities.get(cameraId).hasFullColorEffects();
    }

    /**
     * Effects are the CONTROL_EFFECT_MODE values.
     */
    @Override
    public int getColorEffect() {
        return colorEffect;
    }

    @Override
    public void setColorEffect(int colorEffect) {
        this.colorEffect = colorEffect;
        // With no session, the effect is only stored and success is reported; it takes effect when
        // the next session is configured.
        listener.onCameraColorEffect(session != null ? updatePreview() : null);
    }

    @Override
    public void setZoom(float zoom) {
        // Clamped to 1..max: 8 on a camera whose max is 4 becomes 4, and 0.5 becomes 1. An error
        // from updatePreview is dropped.
        this.zoom = Math.max(1f, Math.min(zoom, getMaxDigitalZoom(openCameraId)));
        updatePreview();
    }

    /**
     * Camera2 zooms by crop region, not in steps.
     */
    @Override
    public int getMaxZoomIndex() {
        return 0;
    }

    @Override
    public int getSensorOrientation() {
        return capabilities.get(openCameraId).getOrientation();
    }

    @Override
    public CameraInfo getCameraInfo() {
        return new CameraInfo(openCameraId, isFrontCameraId(openCameraId), getSensorOrientation());
    }

    @Override
    public float getMaxDigitalZoom(String cameraId) {
        return capabilities.get(cameraId).getMaxDigitalZoom();
    }

    @Override
    public float getCurrentDigitalZoom() {
        return zoom;
    }

    @Override
    public void setPreviewCallback(PreviewFrameCallback previewCallback) {
        // Rebuilds only when a callback appears or disappears, since only then does the set of
        // outputs change. Swapping one callback for another keeps the existing frame reader.
        boolean readerChanges = (previewCallback == null) != (previewFrameCallback == null);
        previewFrameCallback = previewCallback;
        if (readerChanges && session != null) {
            // false, so this rebuild does not call onPreviewStarted.
            createSession(false);
        }
    }

    /**
     * Meters and focuses on the tapped area, mapped from -1000..1000 onto the sensor's active
     * array.
     */
    @Override
    public void setFocus(Rect viewRect, Rect cameraRect, final FocusCallback focusCallback) {
        Rect activeArray = capabilities.get(openCameraId).getActiveArraySize();
        try {
            // Maps -1000..1000 onto the array, multiplying before dividing. For a 4000x3000 array
            // at 0,0, a left of -500 gives 500 * 4000 / 2000 = 1000.
            Rect area = new Rect(
                    activeArray.left + (cameraRect.left + 1000) * activeArray.width() / 2000,
                    activeArray.top + (cameraRect.top + 1000) * activeArray.height() / 2000,
                    activeArray.left + (cameraRect.right + 1000) * activeArray.width() / 2000,
                    activeArray.top + (cameraRect.bottom + 1000) * activeArray.height() / 2000);
            // One region at maximum weight serves both focus and exposure metering.
            MeteringRectangle[] regions = {new MeteringRectangle(area, MeteringRectangle.METERING_WEIGHT_MAX)};
            previewRequest.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
            previewRequest.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
            previewRequest.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            // The start trigger goes out in this single capture only; the repeating request is not
            // re-issued here.
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            session.capture(previewRequest.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession captureSession, CaptureRequest request, TotalCaptureResult result) {
                    Integer afState = result.get(android.hardware.camera2.CaptureResult.CONTROL_AF_STATE);
                    if (focusCallback != null) {
                        // Success means this one capture's result already shows focus locked; a
                        // later lock is not waited for.
                        focusCallback.onFocus(afState != null && afState == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED);
                    }
                }
            }, handler);
            // Reset to idle on the builder so later repeating requests from updatePreview do not
            // start focus again. The regions and AUTO mode stay on the builder.
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        } catch (CameraAccessException | RuntimeException e) {
            // Any failure, including having no session, is reported as an unsuccessful focus.
            if (focusCallback != null) {
                focusCallback.onFocus(false);
            }
        }
    }

    /**
     * The JPEG arrives on the still reader, which hands it to the listener.
     */
    @Override
    public boolean takePicture() {
        try {
            CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Targets only the still reader, so this shot does not reach the preview.
            request.addTarget(stillReader.getSurface());
            // The sensor orientation becomes the JPEG orientation; the display rotation goes to
            // the listener separately.
            request.set(CaptureRequest.JPEG_ORIENTATION, getSensorOrientation());
            // No capture callback is given, so true means only that the request was queued.
            session.capture(request.build(), null, handler);
            return true;
        } catch (CameraAccessException | RuntimeException e) {
            listener.onPictureTaken(e, null, 0, 0);
            return false;
        }
    }

    @Override
    public boolean isExposureSupported() {
        // Without an open camera, the first loaded camera is checked, so at least one must be
        // loaded.
        CameraCapabilities cameraCapabilities = capabilities.get(openCameraId != null ? openCameraId : capabilities.keySet().iterator().next());
        // A range with equal bounds, such as 0..0, means there is no compensation.
        return cameraCapabilities.getExposureCompensationRange() != null && !cameraCapabilities.getExposureCompensationRange().getLower().equals(cameraCapabilities.getExposureCompensationRange().getUpper());
    }

    @Override
    public boolean isDigitalZoomSupported(String cameraId) {
        return capabilities.get(cameraId).isZoomSupported();
    }
}
