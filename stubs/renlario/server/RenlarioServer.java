package renlario.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Renlario video server, which can't be had here. It records the SDK events and
 * the clip details that it receives, in order.
 */
public class RenlarioServer {
    private static final RenlarioServer instance = new RenlarioServer();
    private final List<Map<String, String>> events = new ArrayList<Map<String, String>>();
    private final List<Object> clipDetails = new ArrayList<Object>();

    public static RenlarioServer getInstance() {
        return instance;
    }

    public synchronized void sendEvent(Map<String, String> event) {
        events.add(event);
    }

    public synchronized void submitClipDetails(Object details) {
        clipDetails.add(details);
    }

    public synchronized List<Map<String, String>> getEvents() {
        return new ArrayList<Map<String, String>>(events);
    }

    public synchronized List<Object> getClipDetails() {
        return new ArrayList<Object>(clipDetails);
    }
}
