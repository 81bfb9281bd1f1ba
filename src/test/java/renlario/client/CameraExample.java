/*
 * Runs the camera part of the SDK end to end under Robolectric, printing what it sees instead of
 * asserting it. addCamera1 registers shadow Camera1 devices, and run then clears the SDK singleton
 * so the next getInstance builds a fresh SDK. run drives one CameraController through listing,
 * preview, switching, flash and a picture, while RecordingListener collects the callbacks.
 * openCamera, addCamera1 and RecordingListener are static and public, so the recording tests reuse
 * the same fake device and listener and reach the controller's open camera.
 */
package renlario.client;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import renlario.client.application.AppSettings;
import renlario.client.camera.CameraController;
import renlario.client.camera.CameraView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The README's camera example, run under Robolectric: mvn -q test -Dtest=CameraExample
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {

    @Test
    public void run() {
        // Clears the SDK singleton by reflection, so getInstance below builds a fresh one with the
        // cameras and listener set up here.
        ReflectionHelpers.setStaticField(RenlarioSDK.class, "instance", null);
        AppSettings.getInstance().init(MainApp.instance);
        // The host's device: a back camera 0 and a front camera 1, through Robolectric's shadow.
        addCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        RecordingListener listener = new RecordingListener();
        RenlarioSDK sdk = RenlarioSDK.getInstance();
        sdk.setNotificationListener(listener);

        // 1. List the cameras and size the recording.
        CameraController controller = sdk.getCameraController();
        // The list is loaded before updateRecordingConfig, which receives 320x240 at 30 fps
        // together with the camera configurations held by AppSettings.
        controller.loadCameraList();
        controller.updateRecordingConfig(320, 240, 30, AppSettings.getInstance().getCameraConfigurations());
        System.out.println("Cameras: " + controller.getCameraCount() + ", front selected: " + controller.isFrontCamera());

        // 2. Start the preview on a CameraView, whose texture the host's renderer makes.
        CameraView view = sdk.createPreview(MainApp.getAppContext());
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        controller.startPreview("MHQ");
        // The test calls the view's texture listener itself, playing the host renderer with a
        // 640x480 surface; the printed preview size is read from the controller afterwards.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        System.out.println("Preview: " + controller.getState() + " at " + controller.getCameraWidth() + "x" + controller.getCameraHeight());

        // 3. Switch cameras.
        controller.switchCamera(null);
        System.out.println("After switch, front: " + controller.isFrontCamera() + ", " + controller.getState());

        // 4. Flash on.
        controller.startVideoFlash();
        System.out.println("Flash on: " + controller.isVideoFlashOn());

        // 5. Take a picture.
        controller.takePicture();
        // Runs the tasks queued on the main looper, so the picture callback has reached the
        // listener before picture.length is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Picture: " + listener.picture.length + " bytes");

        // 6. The codes the listener received.
        System.out.println("Notification codes: " + listener.codes);
    }

    /**
     * The device camera that the controller has open, to play its frames and callbacks.
     */
    public static Camera openCamera(CameraController controller) {
        // Reads the controller's private cameraManager field, then that object's camera field;
        // call it after startPreview has opened a camera.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "cameraManager"), "camera");
    }

    /**
     * A Camera1 device with preview, picture, format, effect, flash, zoom and focus support.
     */
    public static void addCamera1(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Front cameras report a sensor orientation of 270 degrees and back cameras 90.
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
        ShadowCamera.addCameraInfo(id, info);
        // The camera is opened only to write its parameter strings. It is released at the end,
        // leaving the id free for the controller to open.
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("preview-size-values", "640x480,1280x720,1920x1080");
        parameters.set("picture-size-values", "1024x768,2048x1536");
        parameters.set("preview-format-values", "yuv420sp,yuv420p");
        parameters.set("effect-values", "none,mono,sepia");
        parameters.set("flash-mode-values", "off,torch");
        parameters.set("zoom-supported", "true");
        parameters.set("zoom", "0");
        parameters.set("max-zoom", "2");
        parameters.set("zoom-ratios", "100,150,200");
        parameters.set("max-num-focus-areas", "1");
        parameters.set("focus-mode-values", "auto");
        camera.release();
    }

    /**
     * The host's listener: keeps what the SDK reports.
     */
    public static class RecordingListener implements CameraNotificationListener {
        /**
         * Preview notification codes in arrival order; the category argument is not kept.
         */
        public final List<Integer> codes = new ArrayList<>();
        public byte[] picture;
        /**
         * These three are volatile, so a test thread polling them sees writes made on other
         * threads, as the recording tests do with recorderStopped.
         */
        public volatile boolean noVideo;
        public volatile boolean recorderStopped;
        public volatile byte[] freezeFrame;

        @Override
        public void onPreviewNotificationReceived(int category, int code) {
            codes.add(code);
        }

        @Override
        public void onPictureTakenNotificationReceived(byte[] imageData, int orientation, int rotation) {
            picture = imageData;
        }

        @Override
        public void onNoVideoReceived() {
            noVideo = true;
        }

        @Override
        public void onRecorderStopped() {
            recorderStopped = true;
        }

        @Override
        public void onFreezeFrameReceived(byte[] frame, int offset, int size) {
            // Keeps a copy of only the size bytes starting at offset, so the stored frame does not
            // share the caller's buffer.
            freezeFrame = Arrays.copyOfRange(frame, offset, offset + size);
        }
    }
}
