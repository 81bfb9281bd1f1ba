/*
 * Runs CameraController against Robolectric's camera shadows: the legacy Camera API in most tests,
 * and camera2 devices built with ShadowCameraCharacteristics in the last ones. setUp clears the
 * SDK singleton by reflection, so each test gets a new controller, and registers a
 * RecordingListener that lists every notification code in order. The helpers build state in steps.
 * loaded lists the cameras and sets a 320x240, 30 fps recording config. previewing then starts an
 * MHQ preview on a texture and idles the main looper so that posted work runs. Tests call
 * controller methods and compare the codes, camera parameters and callback results.
 */
package renlario.client.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import renlario.client.CameraExample;
import renlario.client.CodecBridge;
import renlario.client.MainApp;
import renlario.client.RenlarioSDK;
import renlario.client.application.AppSettings;
import renlario.client.media.CameraSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {

    /**
     * The HAL formats that the stream map keeps for SurfaceTexture outputs and for JPEG.
     */
    private static final int IMPLEMENTATION_DEFINED = 0x22;
    private static final int BLOB = 0x21;

    /**
     * Collects notification codes and the last picture. The asserted code lists are exact, so any
     * added notification changes them.
     */
    private CameraExample.RecordingListener listener;

    @Before
    public void setUp() {
        // Without this, the singleton, its controller and any loaded camera list would carry over
        // from the previous test.
        ReflectionHelpers.setStaticField(RenlarioSDK.class, "instance", null);
        AppSettings.getInstance().init(MainApp.instance);
        listener = new CameraExample.RecordingListener();
        RenlarioSDK.getInstance().setNotificationListener(listener);
    }

    private static Context context() {
        return MainApp.getAppContext();
    }

    private CameraController loaded() {
        CameraController controller = RenlarioSDK.getInstance().getCameraController();
        controller.loadCameraList();
        // Recording sizes are chosen against the camera configurations stored in settings.
        controller.updateRecordingConfig(320, 240, 30, AppSettings.getInstance().getCameraConfigurations());
        return controller;
    }

    /**
     * Opens the camera and starts its preview on a texture, as CameraView hands it on.
     */
    private CameraController previewing() {
        CameraController controller = loaded();
        // startPreview sets the quality mode, and the preview begins once the texture arrives, so
        // both calls are needed.
        controller.startPreview("MHQ");
        controller.startPreviewWithTexture(new SurfaceTexture(0));
        // Controller callbacks are posted to the main looper and run only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Camera 0 faces back and camera 1 faces front, so a test can tell which camera is open from
     * its id.
     */
    private static void bothCamera1() {
        CameraExample.addCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraExample.addCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * A FULL camera2 device, picked when the engine setting says 2.
     */
    private static void addCamera2(String id, int facing, int... effects) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // Only 640x480 is listed for both the texture format and YUV_420_888. 3840x2160 is listed
        // for the texture format only, and 1024x768 exists only as JPEG.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(IMPLEMENTATION_DEFINED, new Size(640, 480))
                .addOutputSize(IMPLEMENTATION_DEFINED, new Size(3840, 2160))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(BLOB, new Size(1024, 768))
                .build());
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30)});
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, effects);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_AUTO});
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-2, 2));
        shadowOf((android.hardware.camera2.CameraManager) context().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
        // Adding a camera2 device also forces the engine setting to 2, so a test that wants
        // camera1 must set it back afterwards.
        AppSettings.getInstance().setForcedCameraEngineApi(2);
    }

    /**
     * 134 is reported once when the list loads, and a second loadCameraList adds nothing. With
     * both cameras present, the front one is chosen and the legacy API is used.
     */
    @Test
    public void theCameraListLoadsOnceAndPrefersTheFrontCamera() {
        bothCamera1();
        CameraController controller = loaded();
        assertEquals(Arrays.asList(134), listener.codes);
        assertEquals(2, controller.getCameraCount());
        assertTrue(controller.isFrontCamera());
        assertTrue(controller.isLegacyCameraApi());

        controller.loadCameraList();
        assertEquals(Arrays.asList(134), listener.codes);
    }

    @Test
    public void withoutAFrontCameraTheBackCameraIsSelected() {
        CameraExample.addCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraController controller = loaded();
        assertTrue(controller.isCameraListReady());
        assertFalse(controller.isFrontCamera());
    }

    @Test
    public void aCameraThatListsNoSizesLeavesOnlyTheOtherSized() {
        bothCamera1();
        // Parameter changes made through a camera that is opened and then released are what the
        // controller sees when it loads, so the front camera reports no preview sizes.
        Camera front = Camera.open(1);
        front.getParameters().remove("preview-size-values");
        front.release();
        // With only one camera sized, there is no pair of cameras to switch the recording between.
        assertFalse(loaded().isRecordingSwitchable());
    }

    @Test
    public void theRecordingIsSizedFromTheMinimumPreviewAndPairedSizesAllowASwitch() {
        bothCamera1();
        CameraController controller = previewing();
        // 320x240 is below VGA, so it is doubled: the smallest 4:3 size with 640x480's pixels.
        assertEquals(640, controller.getCameraWidth());
        assertEquals(480, controller.getCameraHeight());
        // The video keeps the requested 320x240; only the camera runs at the larger size.
        assertEquals(320, controller.getVideoWidth());
        assertEquals(240, controller.getVideoHeight());
        // Both cameras offer matching sizes, so the recording can move between them.
        assertTrue(controller.isRecordingSwitchable());
    }

    @Test
    public void theColorFormatPrefersNv21OverYv12AndFallsBackToNv21() {
        bothCamera1();
        // With "yuv420p" as the only format listed, the controller picks YV12.
        Camera.open(1).getParameters().set("preview-format-values", "yuv420p");
        CameraController controller = loaded();
        assertEquals(ImageFormat.YV12, controller.getVideoColorFormat());

        // Clearing the singleton and adding camera 1 again gives the next load a new controller
        // and new parameters.
        ReflectionHelpers.setStaticField(RenlarioSDK.class, "instance", null);
        CameraExample.addCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // A list with no YUV format falls back to NV21, and so does the default list checked
        // below.
        Camera.open(1).getParameters().set("preview-format-values", "rgb565");
        assertEquals(ImageFormat.NV21, loaded().getVideoColorFormat());

        ReflectionHelpers.setStaticField(RenlarioSDK.class, "instance", null);
        CameraExample.addCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        assertEquals(ImageFormat.NV21, loaded().getVideoColorFormat());
    }

    @Test
    public void thePreviewStartsOnTheCameraViewsTextureAndFitsTheView() {
        bothCamera1();
        CameraController controller = loaded();
        // The view from createPreview hands its texture to the controller once the texture becomes
        // available.
        CameraView view = RenlarioSDK.getInstance().createPreview(context());
        view.layout(0, 0, 1920, 1080);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        controller.startPreview("MHQ");
        // The preview starts only when the texture listener fires; codes 125 and 122 then follow
        // the 134 from loading.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1920, 1080);

        assertTrue(controller.isPreviewStarted());
        assertEquals(Arrays.asList(134, 125, 122), listener.codes);
        // A phone stretches the 640x480 preview over the 1920x1080 view: 4/3 tall, cropped by 180.
        Matrix matrix = view.getTransform(null);
        float[] values = new float[9];
        matrix.getValues(values);
        // At 1920 wide, the 4:3 preview is 1440 high; 1440 / 1080 = 4/3, and half of the 360
        // excess is shifted up.
        assertEquals(4f / 3f, values[Matrix.MSCALE_Y], 0.001f);
        assertEquals(-180f, values[Matrix.MTRANS_Y], 0.001f);

        // Destroying the texture closes the camera: codes 136 and 124 are added and the state
        // returns to INITIALIZED.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        assertEquals(Arrays.asList(134, 125, 122, 136, 124), listener.codes);
        assertEquals(CameraController.CameraState.INITIALIZED, controller.getState());
    }

    @Test
    public void aTabletShowsTheWholePreviewCentred() {
        CameraView view = new CameraView(context());
        // A smallestScreenWidthDp of 720 makes the view fit the whole preview instead of cropping
        // it. At 1080 high the preview is 1440 wide, a scale of 0.75 of 1920, with (1920 - 1440) /
        // 2 = 240 on each side. This changes the shared configuration of the test context.
        context().getResources().getConfiguration().smallestScreenWidthDp = 720;
        view.layout(0, 0, 1920, 1080);
        view.setPreviewSize(new CameraSize(640, 480));
        float[] values = new float[9];
        view.getTransform(null).getValues(values);
        assertEquals(0.75f, values[Matrix.MSCALE_X], 0.001f);
        assertEquals(240f, values[Matrix.MTRANS_X], 0.001f);
    }

    @Test
    public void closeEmergencyCloseAndSwitchEndInTheRightCamera() {
        bothCamera1();
        CameraController controller = previewing();
        final boolean[] switched = {false};
        // The runnable has run by the time switchCamera returns, with camera 0, the back camera,
        // open and previewing.
        controller.switchCamera(new Runnable() {
            @Override
            public void run() {
                switched[0] = true;
            }
        });
        assertTrue(switched[0]);
        assertFalse(controller.isFrontCamera());
        assertTrue(controller.isPreviewStarted());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // emergencyCloseCamera and closeCamera both leave the state at INITIALIZED.
        controller.emergencyCloseCamera();
        assertEquals(CameraController.CameraState.INITIALIZED, controller.getState());
        controller.startPreview("MHQ");
        controller.closeCamera();
        assertEquals(CameraController.CameraState.INITIALIZED, controller.getState());
        // After the 134, 125, 122 from previewing, the switch adds 136 and 125. The emergency
        // close adds 136, the new start 125, and closeCamera 136.
        assertEquals(Arrays.asList(134, 125, 122, 136, 125, 136, 125, 136), listener.codes);
    }

    @Test
    public void aStartOrSwitchAskedWhileClosingRunsOnceTheCameraHasClosed() {
        bothCamera1();
        CameraController controller = previewing();
        // With the state forced to CLOSING by reflection, startPreview waits; onCameraClosed then
        // runs it on the same front camera.
        ReflectionHelpers.setField(controller, "state", CameraController.CameraState.CLOSING);
        controller.startPreview("MHQ");
        controller.onCameraClosed(null);
        assertEquals(CameraController.CameraState.PREVIEW_STARTED, controller.getState());
        assertTrue(controller.isFrontCamera());

        ReflectionHelpers.setField(controller, "state", CameraController.CameraState.CLOSING);
        // With switchPending set, the close is followed by a switch to the back camera, which also
        // ends in a running preview.
        ReflectionHelpers.setField(controller, "switchPending", true);
        controller.onCameraClosed(null);
        assertFalse(controller.isFrontCamera());
        assertEquals(CameraController.CameraState.PREVIEW_STARTED, controller.getState());
    }

    @Test
    public void theFlashTurnsOnAndOffAndTheResultReachesTheCallback() {
        bothCamera1();
        CameraController controller = previewing();
        final List<String> results = new ArrayList<>();
        // Each result is kept as a string with its error, where null means success.
        controller.setCallback(new CameraListener() {
            @Override
            public void onCameraFlashMode(Exception error) {
                results.add("flash " + error);
            }

            @Override
            public void onColorEffectSet(Exception error) {
                results.add("effect " + error);
            }
        });
        assertTrue(controller.isContinuousFlashSupported());
        controller.startVideoFlash();
        assertTrue(controller.isVideoFlashOn());
        controller.stopVideoFlash();
        assertFalse(controller.isVideoFlashOn());

        controller.setColorEffect(2);
        assertEquals(2, controller.getColorEffect());
        // Index 2 maps to "sepia" in the supported list "none", "mono", "sepia", and that value is
        // written into the camera's parameters.
        assertEquals("sepia", Camera.open(1).getParameters().getColorEffect());
        assertEquals(Arrays.asList("none", "mono", "sepia"), controller.getSupportedColorEffects(true));
        // The results are posted to the main looper, so none arrive until it is idled; then they
        // arrive in call order.
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("flash null", "flash null", "effect null"), results);
    }

    @Test
    public void colorEffectsOnCamera1FallBackToWhatCamera2Reports() {
        CameraExample.addCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Camera 0 lists only "none", so color effects count as unsupported.
        Camera.open(0).getParameters().set("effect-values", "none");
        CameraController controller = loaded();
        assertFalse(controller.isColorEffectsSupported());

        // addCamera2 forces camera2, and setting 1 afterwards keeps the controller on camera1. The
        // same query now finds the camera2 device's effects 0, 1, 2 and 4, so the check is made
        // again on each call rather than kept from loading.
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 0, 1, 2, 4);
        AppSettings.getInstance().setForcedCameraEngineApi(1);
        assertTrue(controller.isColorEffectsSupported());
    }

    @Test
    public void zoomAndDoubleTapZoomStepThroughTheZoomRatios() {
        bothCamera1();
        CameraController controller = previewing();
        assertTrue(controller.isDigitalZoomSupported());
        // A max zoom of 2 with indices 0 to 2 gives three steps. A request of 1.4 lands on 1.5,
        // the first double tap goes from 1.5 to 1, and the next from 1 to 2.
        assertEquals(2f, controller.getMaxDigitalZoom(), 0f);
        assertEquals(2, controller.getMaxZoomIndex());
        controller.setCameraZoom(1.4f);
        assertEquals(1.5f, controller.getCurrentDigitalZoom(), 0f);
        controller.doubleTapZoom();
        assertEquals(1f, controller.getCurrentDigitalZoom(), 0f);
        controller.doubleTapZoom();
        assertEquals(2f, controller.getCurrentDigitalZoom(), 0f);
    }

    @Test
    public void focusPreviewFramesAndPicturesGoToTheirCallbacks() {
        bothCamera1();
        CameraController controller = previewing();
        assertTrue(controller.isCameraFocusOnTapSupported());
        final boolean[] focused = {false};
        // The focus area receives the second rect, as read back from the parameters below. The
        // callback receives the success flag that the shadow's auto-focus callback passes in.
        controller.setCameraFocus(new Rect(0, 0, 10, 10), new Rect(-100, -100, 100, 100), new CameraManager.FocusCallback() {
            @Override
            public void onFocus(boolean success) {
                focused[0] = success;
            }
        });
        // The camera the controller opened, so that shadow callbacks can be invoked on it.
        Camera camera = CameraExample.openCamera(controller);
        assertEquals(new Rect(-100, -100, 100, 100), camera.getParameters().getFocusAreas().get(0).rect);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertTrue(focused[0]);

        final List<byte[]> frames = new ArrayList<>();
        controller.setPreviewCallback(new CameraManager.PreviewFrameCallback() {
            @Override
            public void onPreviewFrame(byte[] data) {
                frames.add(data);
            }
        });
        shadowOf(camera).invokePreviewCallback(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, frames.get(0));

        // Taking a picture hands it to the listener and leaves the preview running.
        assertTrue(controller.takePicture());
        assertNotNull(listener.picture);
        assertTrue(controller.isPreviewStarted());
    }

    @Test
    public void callsOutsideThePreviewAreRefused() {
        bothCamera1();
        // The cameras are only loaded, not previewing, so picture, zoom and flash requests are all
        // refused and change nothing.
        CameraController controller = loaded();
        assertFalse(controller.takePicture());
        controller.setCameraZoom(2f);
        assertEquals(0f, controller.getCurrentDigitalZoom(), 0f);
        controller.startVideoFlash();
        assertFalse(controller.isVideoFlashOn());
        assertNull(listener.picture);
    }

    @Test
    public void aBlockedQualityModeFallsBackToMhq() {
        bothCamera1();
        CameraController controller = loaded();
        // Hardware encoding must be both available and enabled for HD to be considered. Adding HD
        // to the blocked codecs then makes startPreview fall back to MHQ.
        CodecBridge.isHwEncodeAvailable = true;
        AppSettings.getInstance().setHwEncodeEnabled(true);
        ReflectionHelpers.setField(controller, "videoQualityMode", "HD");
        AppSettings.getInstance().addHwBlockedCodec("HD");
        controller.startPreview("HD");
        // The static flag is set back to false so that later tests do not see hardware encoding as
        // available.
        CodecBridge.isHwEncodeAvailable = false;
        assertEquals("MHQ", controller.getVideoQualityMode());
    }

    @Test
    public void camera2RunsTheSameJobsAndKeepsItsCapabilitiesInPreferences() {
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 0, 1, 2, 4);
        addCamera2("1", CameraCharacteristics.LENS_FACING_FRONT, 0);
        // Camera 1 faces front, so camera2 picks it as camera1 would. Its effects list holds only
        // 0, so effects count as unsupported.
        CameraController controller = previewing();
        assertTrue(controller.usesCamera2Api());
        assertEquals(2, controller.getCameraApiLevel());
        assertTrue(controller.isFrontCamera());
        assertTrue(controller.isPreviewStarted());
        assertFalse(controller.isColorEffectsSupported());
        controller.startVideoFlash();
        assertTrue(controller.isVideoFlashOn());
        // A request for 8 is clamped to the device's maximum digital zoom of 4.
        controller.setCameraZoom(8f);
        assertEquals(4f, controller.getCurrentDigitalZoom(), 0f);

        // Capabilities are stored per camera id; this file is for back camera 0.
        SharedPreferences preferences = context().getSharedPreferences("CAMERA2_CAPABILITIES_0", Context.MODE_PRIVATE);
        CameraCapabilities restored = CameraCapabilities.fromPreferences(preferences);
        assertEquals("0", restored.getCameraId());
        // Only the size listed for both the texture and YUV formats is kept as a preview size, and
        // the picture sizes come from the JPEG entries.
        assertEquals(Collections.singletonList(new CameraSize(640, 480)), restored.getPreviewSizes());
        assertEquals(Collections.singletonList(new CameraSize(1024, 768)), restored.getPictureSizes());
        assertEquals(new Rect(0, 0, 4000, 3000), restored.getActiveArraySize());
        assertEquals(new Range<>(-2, 2), restored.getExposureCompensationRange());
        assertTrue(restored.hasFullColorEffects());
        assertTrue(restored.hasAutoFocus());
        assertEquals(4f, restored.getMaxDigitalZoom(), 0f);

        SharedPreferences copy = context().getSharedPreferences("copy", Context.MODE_PRIVATE);
        // Saving the restored object into another file gives identical contents, so nothing is
        // lost in the round trip.
        restored.saveToPreferences(copy.edit());
        assertEquals(preferences.getAll(), copy.getAll());
    }
}
