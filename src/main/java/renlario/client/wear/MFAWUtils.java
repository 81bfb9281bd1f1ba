/*
 * Thin wrappers over the Wearable message and channel clients. sendMessage sends to a node on a
 * path built from a content id, and the listener helpers register on the application context. The
 * stream getters block on the returned Task. A failed or interrupted stream call is logged under
 * TAG and turned into null, while sendMessage discards its Task; printDebug and printCloseReason
 * only log.
 */
package renlario.client.wear;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Wearable;

import renlario.client.MainApp;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

/**
 * The watch side's helpers for the Wearable message and channel clients.
 */
public class MFAWUtils {
    private static final String TAG = "MFAW";

    public interface ChannelErrorListener {
        void onError(byte code);

        void onCriticalError(byte code);
    }

    public static void printDebug(String message) {
        Log.d(TAG, message);
    }

    public static boolean wearHasSpeaker() {
        // Asks, through the application context, whether the device declares audio output.
        return MainApp.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);
    }

    public static void printCloseReason(int closeReason) {
        // Known channel close reasons are logged by name, and any other code as its number.
        switch (closeReason) {
            case ChannelClient.CLOSE_REASON_NORMAL:
                printDebug("close reason = NORMAL");
                break;
            case ChannelClient.CLOSE_REASON_DISCONNECTED:
                printDebug("close reason = DISCONNECTED");
                break;
            case ChannelClient.CLOSE_REASON_REMOTE_CLOSE:
                printDebug("close reason = REMOTE_CLOSE");
                break;
            case ChannelClient.CLOSE_REASON_LOCAL_CLOSE:
                printDebug("close reason = LOCAL_CLOSE");
                break;
            default:
                printDebug("close reason = " + closeReason);
        }
    }

    /**
     * Sends data to the node, on the content id's path.
     */
    public static void sendMessage(Context context, String nodeId, String contentId, byte[] data) {
        // For example, content id abc goes on path /abc. The returned Task is dropped, so the
        // caller learns nothing of delivery or failure.
        Wearable.getMessageClient(context).sendMessage(nodeId, "/" + contentId, data);
    }

    public static void addMessageListener(MessageClient.OnMessageReceivedListener listener, String contentId) {
        printDebug("addMessageListener for " + contentId);
        // contentId only goes into the log. The listener is added for every path, so it must
        // filter paths itself, and it is always registered on the application context.
        Wearable.getMessageClient(MainApp.getAppContext()).addListener(listener);
    }

    public static void removeMessageListener(MessageClient.OnMessageReceivedListener listener, String contentId) {
        printDebug("removeMessageListener for " + contentId);
        // Removal also ignores contentId and takes the listener off for all paths.
        Wearable.getMessageClient(MainApp.getAppContext()).removeListener(listener);
    }

    /**
     * Null when the stream can't be had. Not for the main thread.
     */
    public static OutputStream getChannelOutputStream(Context context, ChannelClient.Channel channel) {
        try {
            // Blocks with no timeout until the channel client supplies the stream. The
            // IllegalStateException that Tasks.await throws on the main thread is not caught here.
            return Tasks.await(Wearable.getChannelClient(context).getOutputStream(channel));
        } catch (ExecutionException | InterruptedException e) {
            Log.e(TAG, "getChannelOutputStream() -> " + e);
            return null;
        }
    }

    /**
     * Null when the stream can't be had. Not for the main thread.
     */
    public static InputStream getChannelInputStream(Context context, ChannelClient.Channel channel) {
        try {
            // Follows the same blocking and null-on-failure rules as getChannelOutputStream.
            return Tasks.await(Wearable.getChannelClient(context).getInputStream(channel));
        } catch (ExecutionException | InterruptedException e) {
            Log.e(TAG, "getChannelInputStream() -> " + e);
            return null;
        }
    }
}
