package renlario.client;

import android.util.Log;

import androidx.collection.ArrayMap;

import renlario.client.application.EventMapFactory;
import renlario.client.application.FrameEncoder;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;
import renlario.server.RenlarioServer;

/**
 * The SDK's entry point: SDK events and clip details go to the Renlario video server, and the
 * clips the SDK holds are looked up here.
 */
public class RenlarioSDK {
    private static final String TAG = "RenlarioSDK";
    private static RenlarioSDK instance;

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

    public void onPreviewNotificationReceived(int category, int code) {
        Log.i(TAG, "onPreviewNotificationReceived() -> " + category + ", " + code);
    }
}
