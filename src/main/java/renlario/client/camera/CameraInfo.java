/*
 * Immutable description of the open camera. The package-private constructor lets only code in this
 * package build one, while the final public fields can be read anywhere.
 */
package renlario.client.camera;

/**
 * The open camera: its id, side and sensor orientation.
 */
public class CameraInfo {
    public final String cameraId;
    public final boolean front;
    public final int sensorOrientation;

    CameraInfo(String cameraId, boolean front, int sensorOrientation) {
        this.cameraId = cameraId;
        this.front = front;
        this.sensorOrientation = sensorOrientation;
    }
}
