/*
 * Lazily created singleton that builds stream event maps. It takes the SDK's base map for an
 * action, then adds the clip's session and uid, the active port from AppSettings, and an optional
 * cause.
 */
package renlario.client.application;

import androidx.collection.ArrayMap;

import renlario.client.RenlarioSDK;

/**
 * Streams clips to the video server.
 */
public class StreamManager {
    private static StreamManager instance;

    public static synchronized StreamManager getInstance() {
        if (instance == null) {
            instance = new StreamManager();
        }
        return instance;
    }

    /**
     * A stream event: the clip's SID and UUID ("UNKNOWN" without a clip), the active port, and
     * CAUSE when one is given.
     */
    public ArrayMap<String, String> buildEventMap(FrameEncoder encoder, int action, String cause) {
        ArrayMap<String, String> eventDict = RenlarioSDK.getInstance().buildEventMap(action);
        // A null encoder still writes both keys, using the placeholder, rather than leaving them
        // out.
        eventDict.put("SID", encoder != null ? encoder.sessionId : "UNKNOWN");
        eventDict.put("UUID", encoder != null ? encoder.uid : "UNKNOWN");
        // The port is stored as decimal text.
        eventDict.put("PORT", String.valueOf(AppSettings.getInstance().getActivePort()));
        if (cause != null) {
            eventDict.put("CAUSE", cause);
        }
        return eventDict;
    }
}
