/*
 * Runnable that, when run, casts the controller's callback to CameraListener and passes the stored
 * exception to its onColorEffectSet method.
 */
package renlario.client.camera;

class FailureNotifier implements Runnable {

    final CameraController controller;

    final Exception exception;

    FailureNotifier(CameraController controller, Exception exception) {

        this.controller = controller;
        this.exception = exception;
    }

    @Override
    public void run() {

        CameraController.Callback callback = this.controller.callback;
        ((CameraListener) callback).onColorEffectSet(exception);
    }
}
