/*
 * Abstract base that hides one camera API behind the controller's calls. create picks the Camera2
 * or Camera1 subclass from the app settings. Subclasses implement listing, opening, preview,
 * flash, effects, zoom, focus and stills, and report through the protected listener. The base adds
 * doubleTapZoom, built on the subclass's zoom getters and setter, and getDisplayOrientation, which
 * combines the camera's sensor orientation with the screen rotation; both read getCameraInfo()
 * without a null check.
 */
package renlario.client.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import renlario.client.application.AppSettings;
import renlario.client.media.CameraSize;

import java.util.List;

/**
 * One camera API behind the calls that CameraController makes. Results come back through the
 * CameraListener.
 */
public abstract class CameraManager {
    public int cameraCount;
    protected final Context context;
    /**
     * Inside this class the name CameraListener means the nested CameraManager.CameraListener,
     * which shadows the top-level interface of the same name, so this field and setCameraListener
     * take the nested type.
     */
    protected CameraListener listener;
    protected PreviewFrameCallback previewFrameCallback;

    protected CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Camera2 when the forced engine, or else the server's engine, is 2 and the device supports
     * it; Camera1 otherwise.
     */
    public static CameraManager create(Context context) {
        AppSettings settings = AppSettings.getInstance();
        Integer forcedApi = settings.getForcedCameraEngineApi();
        // A forced engine overrides the server's, and the null check avoids unboxing null. For
        // example, forced null with server 2 asks for Camera2, while forced 1 means Camera1
        // whatever the server says.
        int api = forcedApi != null ? forcedApi : settings.getCameraEngineApi();
        // Short-circuit order runs Camera2Manager.isSupported only when engine 2 is asked for on
        // API 21 or newer; any other engine value, or a failed check, falls to Camera1.
        if (api == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Camera2Manager.isSupported(context)) {
            return new Camera2Manager(context);
        }
        return new Camera1Manager(context);
    }

    public void setCameraListener(CameraListener listener) {
        this.listener = listener;
    }

    public abstract void loadCameraList();

    public abstract String getFrontCameraId();

    public abstract String getBackCameraId();

    public abstract List<Integer> getOutputFormats(String cameraId);

    public abstract List<String> getSupportedColorEffects(String cameraId);

    public abstract List<CameraSize> getResolutions(String cameraId);

    public abstract List<CameraSize> getStillSizes(String cameraId);

    public abstract boolean isFrontCameraId(String cameraId);

    /**
     * Opens the camera and, when a texture is given, starts its preview as well.
     */
    public abstract void open(String cameraId, SurfaceTexture surfaceTexture, int width, int height, CameraSize stillSize, int frameRate, int colorFormat, CameraConfiguration config);

    public abstract void startPreviewWithTexture(SurfaceTexture surfaceTexture);

    public abstract void closeCamera();

    /**
     * Releases the camera at once, without stopping its preview first.
     */
    public abstract void emergencyClose();

    public abstract void startVideoFlash();

    public abstract void stopVideoFlash();

    public abstract boolean isVideoFlashOn();

    public abstract boolean isContinuousFlashSupported(String cameraId);

    public abstract boolean isFocusOnTapSupported(String cameraId);

    public abstract boolean supportsColorEffects(String cameraId);

    public abstract int getColorEffect();

    public abstract void setColorEffect(int colorEffect);

    /**
     * The zoom is a factor from 1 to the maximum digital zoom.
     */
    public abstract void setZoom(float zoom);

    public abstract int getMaxZoomIndex();

    public abstract int getSensorOrientation();

    public abstract CameraInfo getCameraInfo();

    public abstract float getMaxDigitalZoom(String cameraId);

    public abstract float getCurrentDigitalZoom();

    public abstract void setPreviewCallback(PreviewFrameCallback previewCallback);

    /**
     * cameraRect is the tapped area in the camera's -1000..1000 coordinates.
     */
    public abstract void setFocus(Rect viewRect, Rect cameraRect, FocusCallback focusCallback);

    public abstract boolean takePicture();

    public abstract boolean isExposureSupported();

    public abstract boolean isDigitalZoomSupported(String cameraId);

    /**
     * Zooms to 2x, or back to 1x when already zoomed.
     */
    public void doubleTapZoom() {
        // A current zoom above 1 resets to 1, while exactly 1 zooms in to 2, capped by the
        // camera's maximum. For example, a maximum of 1.5 gives 1.5, and the next tap returns to
        // 1.
        setZoom(getCurrentDigitalZoom() > 1f ? 1f : Math.min(2f, getMaxDigitalZoom(getCameraInfo().cameraId)));
    }

    public int getDisplayOrientation() {
        CameraInfo info = getCameraInfo();
        int degrees = getDisplayRotation();
        if (info.front) {
            // The front case negates the sum to undo the front preview's mirroring, and the outer
            // modulo turns 360 into 0. For example, sensor 270 with screen 90 gives (270 + 90) %
            // 360 = 0, then (360 - 0) % 360 = 0.
            return (360 - (info.sensorOrientation + degrees) % 360) % 360;
        }
        // Adding 360 keeps the back-camera result from going negative. For example, sensor 90 with
        // screen 270 gives (90 - 270 + 360) % 360 = 180.
        return (info.sensorOrientation - degrees + 360) % 360;
    }

    protected int getDisplayRotation() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Surface rotation constants map to degrees; ROTATION_0 and any unexpected value give 0.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Each result callback carries an Exception for the outcome, and onPictureTaken also passes
     * the image bytes with orientation and rotation values.
     */
    public interface CameraListener {
        void onCameraListLoaded(Exception error, List<String> cameras);

        void onCameraOpened(Exception error);

        void onCameraClosed(Exception error);

        void onCameraFlashMode(Exception error);

        void onCameraColorEffect(Exception error);

        void onPreviewStarted(Exception error);

        void onPictureTaken(Exception error, byte[] imageData, int orientation, int rotation);
    }

    /**
     * Receives raw preview frame bytes once registered through setPreviewCallback.
     */
    public interface PreviewFrameCallback {
        void onPreviewFrame(byte[] data);
    }

    /**
     * setFocus reports through this whether focusing succeeded.
     */
    public interface FocusCallback {
        void onFocus(boolean focused);
    }
}
