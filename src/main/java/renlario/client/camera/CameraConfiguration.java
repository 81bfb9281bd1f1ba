/*
 * Holds one camera configuration sent by the server; its only setting is whether the camera faces
 * front.
 */
package renlario.client.camera;

/**
 * One camera's configuration from the server.
 */
public class CameraConfiguration {
    public boolean front;
}
