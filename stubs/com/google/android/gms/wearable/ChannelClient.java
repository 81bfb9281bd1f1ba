package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Wearable channel client (see Wearable). A channel opened on a path connects to
 * the local handheld: it reads what the handheld offers on that path, and what is written to it is
 * kept for the handheld to read. The handheld can close the channel.
 */
public class ChannelClient {
    public static final int CLOSE_REASON_NORMAL = 0;
    public static final int CLOSE_REASON_DISCONNECTED = 1;
    public static final int CLOSE_REASON_REMOTE_CLOSE = 2;
    public static final int CLOSE_REASON_LOCAL_CLOSE = 3;

    /**
     * offer, received and closeFromHandheld are hooks of this stub that the real ChannelClient
     * does not have.
     */
    private static final Map<String, byte[]> offered = new HashMap<>();
    private static final Map<String, LocalChannel> opened = new HashMap<>();

    private final Looper looper;

    ChannelClient(Looper looper) {
        this.looper = looper;
    }

    /**
     * The handheld's side: the bytes it sends on a channel opened on this path.
     */
    public static synchronized void offer(String path, byte[] content) {
        offered.put(path, content);
    }

    /**
     * The handheld's side: what the other end wrote to the last channel opened on this path.
     */
    public static synchronized byte[] received(String path) {
        LocalChannel channel = opened.get(path);
        return channel == null ? new byte[0] : channel.written.toByteArray();
    }

    /**
     * The handheld's side: closes the last channel opened on this path.
     */
    public static void closeFromHandheld(String path) {
        LocalChannel channel;
        synchronized (ChannelClient.class) {
            channel = opened.get(path);
        }
        if (channel != null) {
            channel.notifyClosed(CLOSE_REASON_REMOTE_CLOSE);
        }
    }

    /**
     * Opening always succeeds at once and ignores nodeId, and a path with nothing offered reads as
     * an empty stream. The real client opens a channel to the node itself and can fail.
     */
    public Task<Channel> openChannel(String nodeId, String path) {
        synchronized (ChannelClient.class) {
            byte[] content = offered.get(path);
            LocalChannel channel = new LocalChannel(nodeId, path, content == null ? new byte[0] : content);
            opened.put(path, channel);
            return Tasks.forResult((Channel) channel);
        }
    }

    public Task<Void> close(Channel channel) {
        ((LocalChannel) channel).notifyClosed(CLOSE_REASON_LOCAL_CLOSE);
        return Tasks.forResult(null);
    }

    public Task<Void> registerChannelCallback(Channel channel, ChannelCallback callback) {
        ((LocalChannel) channel).register(callback, looper);
        return Tasks.forResult(null);
    }

    public Task<InputStream> getInputStream(Channel channel) {
        return Tasks.forResult((InputStream) ((LocalChannel) channel).input);
    }

    public Task<OutputStream> getOutputStream(Channel channel) {
        return Tasks.forResult((OutputStream) ((LocalChannel) channel).written);
    }

    public interface Channel {
        String getNodeId();

        String getPath();
    }

    public abstract static class ChannelCallback {
        public void onChannelOpened(Channel channel) {
        }

        public void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        }

        public void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        }

        public void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        }
    }

    private static class LocalChannel implements Channel {
        private final String nodeId;
        private final String path;
        private final InputStream input;
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();
        private final List<ChannelCallback> callbacks = new ArrayList<>();
        private final List<Looper> loopers = new ArrayList<>();

        LocalChannel(String nodeId, String path, byte[] content) {
            this.nodeId = nodeId;
            this.path = path;
            this.input = new ByteArrayInputStream(content);
        }

        synchronized void register(ChannelCallback callback, Looper looper) {
            callbacks.add(callback);
            loopers.add(looper != null ? looper : Looper.getMainLooper());
            // In the real API, onChannelOpened fires when a remote node opens a channel; here
            // every registration gets it once, posted to that registration's looper.
            post(callbacks.size() - 1, new Runnable() {
                @Override
                public void run() {
                    callback.onChannelOpened(LocalChannel.this);
                }
            });
        }

        synchronized void notifyClosed(final int closeReason) {
            for (int i = 0; i < callbacks.size(); i++) {
                final ChannelCallback callback = callbacks.get(i);
                post(i, new Runnable() {
                    @Override
                    public void run() {
                        // appSpecificErrorCode is always 0 in this stub.
                        callback.onChannelClosed(LocalChannel.this, closeReason, 0);
                    }
                });
            }
        }

        private void post(int index, Runnable runnable) {
            new Handler(loopers.get(index)).post(runnable);
        }

        @Override
        public String getNodeId() {
            return nodeId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public String toString() {
            return "Channel{" + nodeId + ", " + path + "}";
        }
    }
}
