package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Wearable message client (see Wearable). Messages sent are kept for the local
 * handheld to read, and the handheld's messages go to the listeners.
 */
public class MessageClient {
    private final List<OnMessageReceivedListener> listeners = new ArrayList<>();
    private final List<MessageEvent> sent = new ArrayList<>();

    MessageClient() {
    }

    public synchronized Task<Void> addListener(OnMessageReceivedListener listener) {
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Tasks.forResult(listeners.remove(listener));
    }

    /**
     * nodeId is never checked, and the result is the running count of sent messages; the real
     * client returns a request id and can fail.
     */
    public synchronized Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        sent.add(new Event(nodeId, path, data));
        return Tasks.forResult(sent.size());
    }

    /**
     * The handheld's side: the messages sent to it.
     */
    public synchronized List<MessageEvent> getSentMessages() {
        return new ArrayList<>(sent);
    }

    /**
     * The handheld's side: sends a message to the listeners.
     */
    public void deliver(String sourceNodeId, String path, byte[] data) {
        List<OnMessageReceivedListener> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (OnMessageReceivedListener listener : current) {
            // Listeners run on the caller's thread, not on the main thread as with the real
            // client.
            listener.onMessageReceived(new Event(sourceNodeId, path, data));
        }
    }

    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    private static class Event implements MessageEvent {
        private final String nodeId;
        private final String path;
        private final byte[] data;

        Event(String nodeId, String path, byte[] data) {
            this.nodeId = nodeId;
            this.path = path;
            this.data = data;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public String getSourceNodeId() {
            return nodeId;
        }
    }
}
