package renlario.client;

import android.content.Context;
import android.util.Log;

import androidx.collection.ArrayMap;

import renlario.client.application.EventMapFactory;
import renlario.client.application.FrameEncoder;
import renlario.client.camera.CameraController;
import renlario.client.camera.CameraView;
import renlario.client.media.CameraSize;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;
import renlario.server.RenlarioServer;

/**
 * The SDK's entry point: SDK events and clip details go to the Renlario video server, and the
 * clips the SDK holds are looked up here. It owns the camera, hears what the camera reports and
 * passes that on to the host's listener.
 */
public class RenlarioSDK implements CameraNotificationListener {
    private static final String TAG = "RenlarioSDK";
    private static RenlarioSDK instance;
    private CameraController cameraController;
    private CameraView preview;
    private CameraNotificationListener hostListener;

    public enum ENVIRONMENTMODE {
        eUndefined(0, "localhost", "localhost");

        private final int value;
        private final String httpsDns;
        private final String httpDns;

        ENVIRONMENTMODE(int value, String httpsDns, String httpDns) {
            this.value = value;
            this.httpsDns = httpsDns;
            this.httpDns = httpDns;
        }

        // An unknown value gives eUndefined.
        public static ENVIRONMENTMODE byValue(int value) {
            for (ENVIRONMENTMODE mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return eUndefined;
        }

        public int toInt() {
            return value;
        }

        public String getHTTPSDNS() {
            return httpsDns;
        }

        public String getHTTPDNS() {
            return httpDns;
        }
    }

    public enum SessionType {
        PICTURES,
        VIDEO,
        VIDEOONLY
    }

    public enum SessionSubType {
    }

    public enum EFlixRecordingDTKFMode {
    }

    public static synchronized RenlarioSDK getInstance() {
        if (instance == null) {
            instance = new RenlarioSDK();
        }
        return instance;
    }

    public ArrayMap<String, String> buildEventMap(int action) {
        ArrayMap<String, String> eventMap = new ArrayMap<>();
        eventMap.put("action", String.valueOf(action));
        return eventMap;
    }

    public ArrayMap<String, String> createEventMap(int action) {
        return buildEventMap(action);
    }

    public void sendEvent(ArrayMap<String, String> event) {
        RenlarioServer.getInstance().sendEvent(event);
    }

    public void reportEvent(ArrayMap<String, String> event) {
        sendEvent(event);
    }

    public boolean hasClip(String uid) {
        return EventMapFactory.getInstance().getClip(uid) != null;
    }

    // The packets the clip holds so far; 0 for an unknown clip.
    public long getClipProgress(String uid) {
        FrameEncoder clip = EventMapFactory.getInstance().getClip(uid);
        return clip == null ? 0L : clip.getPackets().size();
    }

    public void removeClip(String uid) {
        EventMapFactory.getInstance().removeClip(uid);
    }

    public void submitClipDetails(ResponseObject_ClipDetails clipDetails) {
        RenlarioServer.getInstance().submitClipDetails(clipDetails);
    }

    public synchronized CameraController getCameraController() {
        if (cameraController == null) {
            cameraController = new CameraController(MainApp.getAppContext());
            cameraController.setNotificationListener(this);
        }
        return cameraController;
    }

    public void setNotificationListener(CameraNotificationListener listener) {
        hostListener = listener;
    }

    /**
     * A CameraView whose texture the camera previews on, from when the texture is there until it
     * is destroyed.
     */
    public CameraView createPreview(Context context) {
        preview = new CameraView(context);
        preview.setListener(new CameraView.CameraViewListener() {
            @Override
            public void onSurfaceAvailable(CameraView cameraView) {
                getCameraController().startPreviewWithTexture(cameraView.getSurfaceTexture());
            }

            @Override
            public void onSurfaceDestroyed(CameraView cameraView) {
                getCameraController().onSurfaceTextureDestroyed(cameraView.getSurfaceTexture());
            }

            @Override
            public void onSurfaceSizeChanged(CameraView cameraView, int width, int height) {
            }
        });
        return preview;
    }

    /**
     * A started preview (125) fits the preview view to the camera size.
     */
    @Override
    public void onPreviewNotificationReceived(int category, int code) {
        Log.i(TAG, "onPreviewNotificationReceived() -> " + category + ", " + code);
        if (code == 125 && preview != null) {
            preview.setPreviewSize(new CameraSize(cameraController.getCameraWidth(), cameraController.getCameraHeight()));
        }
        if (hostListener != null) {
            hostListener.onPreviewNotificationReceived(category, code);
        }
    }

    @Override
    public void onPictureTakenNotificationReceived(byte[] imageData, int orientation, int rotation) {
        if (hostListener != null) {
            hostListener.onPictureTakenNotificationReceived(imageData, orientation, rotation);
        }
    }

    @Override
    public void onNoVideoReceived() {
        Log.e(TAG, "onNoVideoReceived()");
        if (hostListener != null) {
            hostListener.onNoVideoReceived();
        }
    }

    @Override
    public void onRecorderStopped() {
        Log.e(TAG, "onRecorderStopped()");
        if (hostListener != null) {
            hostListener.onRecorderStopped();
        }
    }

    @Override
    public void onFreezeFrameReceived(byte[] frame, int offset, int size) {
        if (hostListener != null) {
            hostListener.onFreezeFrameReceived(frame, offset, size);
        }
    }
}

