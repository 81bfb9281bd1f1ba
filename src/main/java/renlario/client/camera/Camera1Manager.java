/*
 * Implements CameraManager with the older android.hardware.Camera API. loadCameraList must run
 * first: it fills the per-id Parameters and CameraInfo maps that the capability queries read, and
 * records the first front and first back camera. open then holds one Camera, sets its preview
 * size, picture size and format, and starts the preview when a texture is given. Every outcome
 * goes to the inherited listener, with errors passed as the exception rather than thrown. Live
 * controls read the open camera's current Parameters, while capability queries read the snapshot
 * taken at load.
 */
package renlario.client.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import renlario.client.media.CameraSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The camera on android.hardware.Camera. Camera ids are the camera numbers as text.
 */
@SuppressWarnings("deprecation")
class Camera1Manager extends CameraManager {
    /**
     * Ids in load order. Only cameras probed before any failure are added.
     */
    private final List<String> cameraIds = new ArrayList<>();
    /**
     * Each camera's Parameters from its probe open, so capability queries need no open camera.
     * Those queries need an id that was loaded, because an unknown id finds null here.
     */
    private final Map<String, Camera.Parameters> parameters = new HashMap<>();
    private final Map<String, Camera.CameraInfo> infos = new HashMap<>();
    private String frontCameraId;
    private String backCameraId;
    /**
     * The one open camera; null when closed or when open failed.
     */
    private Camera camera;
    /**
     * Set on a successful open and not cleared by close, so effect, orientation and exposure
     * queries use the last opened id.
     */
    private String openCameraId;

    Camera1Manager(Context context) {
        super(context);
        cameraCount = Camera.getNumberOfCameras();
    }

    /**
     * Opens each camera once to read what it supports.
     */
    @Override
    public void loadCameraList() {
        try {
            for (int i = 0; i < cameraCount; i++) {
                String cameraId = String.valueOf(i);
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                // Only the first camera of each facing is recorded; later ones are still listed.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontCameraId == null) {
                    frontCameraId = cameraId;
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && backCameraId == null) {
                    backCameraId = cameraId;
                }
                // This API only gives Parameters from an opened camera. If another client holds
                // the camera, open throws and the whole load ends with that error.
                Camera probe = Camera.open(i);
                parameters.put(cameraId, probe.getParameters());
                probe.release();
                infos.put(cameraId, info);
                cameraIds.add(cameraId);
            }
        } catch (RuntimeException e) {
            listener.onCameraListLoaded(e, null);
            return;
        }
        listener.onCameraListLoaded(null, cameraIds);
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
        List<Integer> formats = parameters.get(cameraId).getSupportedPreviewFormats();
        return formats != null ? formats : Collections.<Integer>emptyList();
    }

    @Override
    public List<String> getSupportedColorEffects(String cameraId) {
        // May be null when the camera lists no effects; supportsColorEffects and getColorEffect
        // check for that.
        return parameters.get(cameraId).getSupportedColorEffects();
    }

    @Override
    public List<CameraSize> getResolutions(String cameraId) {
        return toCameraSizes(parameters.get(cameraId).getSupportedPreviewSizes());
    }

    @Override
    public List<CameraSize> getStillSizes(String cameraId) {
        return toCameraSizes(parameters.get(cameraId).getSupportedPictureSizes());
    }

    private static List<CameraSize> toCameraSizes(List<Camera.Size> sizes) {
        if (sizes == null) {
            // A null list stays null rather than becoming empty.
            return null;
        }
        List<CameraSize> cameraSizes = new ArrayList<>(sizes.size());
        for (Camera.Size size : sizes) {
            cameraSizes.add(new CameraSize(size.width, size.height));
        }
        return cameraSizes;
    }

    @Override
    public boolean isFrontCameraId(String cameraId) {
        return cameraId.equals(frontCameraId);
    }

    /**
     * Camera1 gives no YUV_420_888 preview, so that format opens as NV21.
     */
    @Override
    public void open(String cameraId, SurfaceTexture surfaceTexture, int width, int height, CameraSize stillSize, int frameRate, int colorFormat, CameraConfiguration config) {
        try {
            // Ids are the decimal camera numbers, so parseInt gives back the index that
            // Camera.open expects.
            camera = Camera.open(Integer.parseInt(cameraId));
            openCameraId = cameraId;
            Camera.Parameters params = camera.getParameters();
            params.setPreviewSize(width, height);
            if (stillSize != null) {
                params.setPictureSize(stillSize.getWidth(), stillSize.getHeight());
            }
            // Other formats pass through unchanged. One the camera does not support makes
            // setParameters throw, and the open is reported as failed.
            params.setPreviewFormat(colorFormat == ImageFormat.YUV_420_888 ? ImageFormat.NV21 : colorFormat);
            camera.setParameters(params);
            camera.setDisplayOrientation(getDisplayOrientation());
        } catch (RuntimeException e) {
            camera = null;
            listener.onCameraOpened(e);
            return;
        }
        // Opening is reported before the preview starts, so the listener sees onCameraOpened and
        // then onPreviewStarted.
        listener.onCameraOpened(null);
        if (surfaceTexture != null) {
            startPreviewWithTexture(surfaceTexture);
        }
    }

    @Override
    public void startPreviewWithTexture(SurfaceTexture surfaceTexture) {
        try {
            camera.setPreviewTexture(surfaceTexture);
            // Re-attaches whatever frame callback is stored, so a callback set before open starts
            // receiving frames now.
            setPreviewCallback(previewFrameCallback);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            listener.onPreviewStarted(e);
            return;
        }
        listener.onPreviewStarted(null);
    }

    @Override
    public void closeCamera() {
        if (camera != null) {
            // The preview stops and the callback is detached before emergencyClose releases the
            // camera.
            camera.stopPreview();
            camera.setPreviewCallback(null);
        }
        emergencyClose();
    }

    @Override
    public void emergencyClose() {
        // Also clears the stored callback, so after a reopen no frames arrive until
        // setPreviewCallback is called again.
        previewFrameCallback = null;
        if (camera != null) {
            camera.release();
            camera = null;
        }
        // The listener hears of the close even when no camera was open.
        listener.onCameraClosed(null);
    }

    @Override
    public void startVideoFlash() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public void stopVideoFlash() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String flashMode) {
        try {
            // Needs an open camera. With none, the NullPointerException is a RuntimeException, so
            // it is caught and reported to the listener.
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(flashMode);
            camera.setParameters(params);
        } catch (RuntimeException e) {
            listener.onCameraFlashMode(e);
            return;
        }
        listener.onCameraFlashMode(null);
    }

    @Override
    public boolean isVideoFlashOn() {
        // Reads the live mode, so it reflects the last setFlashMode that succeeded.
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    @Override
    public boolean isContinuousFlashSupported(String cameraId) {
        List<String> flashModes = parameters.get(cameraId).getSupportedFlashModes();
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public boolean isFocusOnTapSupported(String cameraId) {
        return parameters.get(cameraId).getMaxNumFocusAreas() > 0;
    }

    @Override
    public boolean supportsColorEffects(String cameraId) {
        List<String> effects = getSupportedColorEffects(cameraId);
        // A list with a single entry offers no choice, so it counts as unsupported.
        return effects != null && effects.size() > 1;
    }

    /**
     * The effect is its index in the supported list, so 0 is the first effect, "none".
     */
    @Override
    public int getColorEffect() {
        List<String> effects = getSupportedColorEffects(openCameraId);
        if (camera == null || effects == null) {
            return 0;
        }
        // An effect missing from the list gives indexOf -1, which is clamped to 0.
        return Math.max(0, effects.indexOf(camera.getParameters().getColorEffect()));
    }

    @Override
    public void setColorEffect(int colorEffect) {
        try {
            Camera.Parameters params = camera.getParameters();
            // The index must fall inside the supported list. Out of range, the
            // IndexOutOfBoundsException is caught and reported to the listener.
            params.setColorEffect(getSupportedColorEffects(openCameraId).get(colorEffect));
            camera.setParameters(params);
        } catch (RuntimeException e) {
            listener.onCameraColorEffect(e);
            return;
        }
        listener.onCameraColorEffect(null);
    }

    /**
     * Takes the zoom step whose ratio is nearest to the factor.
     */
    @Override
    public void setZoom(float zoom) {
        // Zoom ratios are in hundredths, so a factor of 2.0 is compared as 200. With ratios 100,
        // 150, 200 and 250, index 2 is chosen.
        Camera.Parameters params = camera.getParameters();
        List<Integer> ratios = params.getZoomRatios();
        if (!params.isZoomSupported() || ratios == null) {
            return;
        }
        int best = 0;
        for (int i = 0; i < ratios.size(); i++) {
            // The strict comparison keeps the earlier index on a tie: 1.75 sits 25 from both 150
            // and 200, so 150 is kept.
            if (Math.abs(ratios.get(i) - zoom * 100) < Math.abs(ratios.get(best) - zoom * 100)) {
                best = i;
            }
        }
        params.setZoom(best);
        camera.setParameters(params);
    }

    @Override
    public int getMaxZoomIndex() {
        return camera != null ? camera.getParameters().getMaxZoom() : 0;
    }

    @Override
    public int getSensorOrientation() {
        // Reads the info under openCameraId, so a camera must have been opened.
        return infos.get(openCameraId).orientation;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return new CameraInfo(openCameraId, isFrontCameraId(openCameraId), getSensorOrientation());
    }

    @Override
    public float getMaxDigitalZoom(String cameraId) {
        Camera.Parameters params = parameters.get(cameraId);
        List<Integer> ratios = params.getZoomRatios();
        // The last ratio is the largest, so 400 gives 4.0. Without zoom support the factor is 1.
        return params.isZoomSupported() && ratios != null ? ratios.get(ratios.size() - 1) / 100f : 1f;
    }

    @Override
    public float getCurrentDigitalZoom() {
        Camera.Parameters params = camera.getParameters();
        List<Integer> ratios = params.getZoomRatios();
        // getZoom is an index into the ratio list, so index 2 in 100, 150, 200 reads as 2.0.
        return params.isZoomSupported() && ratios != null ? ratios.get(params.getZoom()) / 100f : 1f;
    }

    @Override
    public void setPreviewCallback(final PreviewFrameCallback previewCallback) {
        previewFrameCallback = previewCallback;
        // Without an open camera the callback is only stored; startPreviewWithTexture attaches it
        // later.
        if (camera != null) {
            // Wraps the callback so it gets only the frame bytes; null detaches it from the
            // camera.
            camera.setPreviewCallback(previewCallback == null ? null : new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    previewCallback.onPreviewFrame(data);
                }
            });
        }
    }

    @Override
    public void setFocus(Rect viewRect, Rect cameraRect, final FocusCallback focusCallback) {
        Camera.Parameters params = camera.getParameters();
        // cameraRect is in the API's -1000..1000 focus coordinates, and 1000 is the highest weight
        // an area can have.
        params.setFocusAreas(Collections.singletonList(new Camera.Area(cameraRect, 1000)));
        List<String> focusModes = params.getSupportedFocusModes();
        // Auto mode is set only if listed. Otherwise the current focus mode stays, and autoFocus
        // still runs.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(params);
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                // A null callback is allowed, and the focus result is then dropped.
                if (focusCallback != null) {
                    focusCallback.onFocus(success);
                }
            }
        });
    }

    /**
     * The preview stops for the shot and starts again once the picture is delivered.
     */
    @Override
    public boolean takePicture() {
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera pictureCamera) {
                    listener.onPictureTaken(null, data, getSensorOrientation(), getDisplayRotation());
                    // Restarted on the camera the callback receives, after the listener has
                    // returned.
                    pictureCamera.startPreview();
                }
            });
            return true;
        } catch (RuntimeException e) {
            // A shot that cannot start is reported through the same listener call, with null data
            // and both orientations 0.
            listener.onPictureTaken(e, null, 0, 0);
            return false;
        }
    }

    @Override
    public boolean isExposureSupported() {
        // Without an open camera, the first loaded camera answers, so at least one must have
        // loaded.
        Camera.Parameters params = parameters.get(openCameraId != null ? openCameraId : cameraIds.get(0));
        // Equal minimum and maximum compensation means there is no exposure control.
        return params.getMinExposureCompensation() != params.getMaxExposureCompensation();
    }

    @Override
    public boolean isDigitalZoomSupported(String cameraId) {
        return parameters.get(cameraId).isZoomSupported();
    }
}
