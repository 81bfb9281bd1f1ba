/*
 * The callback interface the SDK class implements for the camera controller and the recorders, and
 * that a host can implement to receive the same reports passed on.
 */
package renlario.client;

/**
 * What the camera and the recorders report to the SDK.
 */
public interface CameraNotificationListener {
    void onPreviewNotificationReceived(int category, int code);

    void onPictureTakenNotificationReceived(byte[] imageData, int orientation, int rotation);

    void onNoVideoReceived();

    void onRecorderStopped();

    void onFreezeFrameReceived(byte[] frame, int offset, int size);
}
