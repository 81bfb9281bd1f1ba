/*
 * Keeps one process-wide registry of clips, keyed by uid in insertion order, plus a pending flag.
 * Map access is synchronized on the single instance. stopClip passes a clip to ClipRecorder:
 * stopRecordCurrentClip when it is the recorder's current clip, finishClip otherwise.
 * onClipFinished drops the clip from the map.
 */
package renlario.client.application;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the clips the SDK holds, by uid, until they are done.
 */
public class EventMapFactory {
    private static EventMapFactory instance;
    private final Map<String, FrameEncoder> clips = new LinkedHashMap<String, FrameEncoder>();
    private boolean pending = false;

    public static synchronized EventMapFactory getInstance() {
        if (instance == null) {
            instance = new EventMapFactory();
        }
        return instance;
    }

    public synchronized void addClip(FrameEncoder clip) {
        // A second clip with the same uid replaces the first and keeps the first one's place in
        // the order.
        clips.put(clip.uid, clip);
    }

    public synchronized FrameEncoder getClip(String uid) {
        return clips.get(uid);
    }

    public synchronized void removeClip(String uid) {
        clips.remove(uid);
    }

    public synchronized int getClipCount() {
        return clips.size();
    }

    // Pending: a stopped clip still has to be sent later.
    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * Stops the recorder's current clip, or finishes any other clip, with the given reason.
     */
    public void stopClip(FrameEncoder clip, int reason) {
        ClipRecorder recorder = ClipRecorder.getInstance();
        // Compares by identity, so an equal but distinct clip object goes to finishClip.
        if (clip == recorder.currentClip) {
            recorder.stopRecordCurrentClip((byte) reason);
        } else {
            recorder.finishClip(clip, (byte) reason);
        }
    }

    // A finished failed clip has nothing more to send.
    public void onClipFinished(FrameEncoder clip) {
        removeClip(clip.uid);
    }
}
