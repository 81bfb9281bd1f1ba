/*
 * Extends the controller's callback with flash-mode and colour-effect results, each handed an
 * Exception parameter for the outcome.
 */
package renlario.client.camera;

/**
 * The controller's callback that hears the flash and colour-effect results.
 */
public interface CameraListener extends CameraController.Callback {
    void onCameraFlashMode(Exception error);

    void onColorEffectSet(Exception error);
}
