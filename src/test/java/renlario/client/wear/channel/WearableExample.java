/*
 * Drives WearableChannel end to end against the local Wearable classes in three steps, and prints
 * what each step produced without asserting anything. First, the handheld side offers a clip on a
 * channel path and the watch plays it into an MFAPlayer until the listener hears EOS. Next, a temp
 * file is recorded out until the handheld side holds as many bytes as the file. Last, a handheld
 * message is handed straight to onMessageReceived. ChannelClient keeps offered content in static
 * maps, so each offer must come before the channel that reads it is opened.
 */
package renlario.client.wear.channel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renlario.client.MFAPlayer;
import renlario.client.MainApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's watch-channel example, run under Robolectric: mvn -q test -Dtest=WearableExample
 */
@RunWith(RobolectricTestRunner.class)
public class WearableExample {

    @Test
    public void run() throws Exception {
        // Collects every callback as a string, in order, so the later steps can wait on it and
        // print it.
        Listener listener = new Listener();
        // The Handler is bound to the main looper, which under Robolectric runs queued work only
        // when it is idled, as waitFor does.
        WearableChannel channel = new WearableChannel(MainApp.getAppContext(), new Handler(Looper.getMainLooper()), listener);

        // 1. The handheld offers a clip; the watch plays it into an MFAPlayer.
        ChannelClient.offer("getfvm=clip-1=remote_player_getfvm_end", "a short clip".getBytes());
        MFAPlayer player = new MFAPlayer();
        // ChannelClient matches offered content by exact path, so if WearableChannel opens any
        // other path for clip-1, the player reads an empty stream.
        channel.startPlaying("handheld", "clip-1", false, player);
        // This returns after 5 s even if EOS never came; nothing fails, and the print below simply
        // shows the events seen so far.
        waitFor(listener.events, "EOS");
        // getReceived returns every byte fed to the receiver, so a complete run prints the offered
        // text "a short clip".
        System.out.println("Player received: " + new String(player.nativeRxdm.getReceived()) + ", events " + listener.events);

        // 2. The watch records a file to the handheld.
        File file = File.createTempFile("recording", ".fvm");
        // The file is written and closed before recording starts, so file.length() below is final:
        // 14 bytes for "recorded video".
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("recorded video".getBytes());
        }
        channel.startRecording("handheld", "rec-1", "file://" + file.getPath());
        long end = System.currentTimeMillis() + 5000;
        // received gives an empty array until a channel has been opened on that path, so the loop
        // keeps polling until all 14 bytes are there or 5 s pass.
        while (ChannelClient.received("postfvm=rec-1=postfvm_end").length < file.length() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Recording stops only after the bytes have arrived or the wait has run out, so a slow
        // copy can be cut short.
        channel.stopRecording();
        System.out.println("Handheld got: " + new String(ChannelClient.received("postfvm=rec-1=postfvm_end")));

        // 3. The handheld sends error 5.
        channel.onMessageReceived(message((byte) 16, (byte) 5));
        System.out.println("Listener events: " + listener.events);
    }

    /**
     * Runs the main looper until the event arrives, or 5 s pass.
     */
    public static void waitFor(List<String> events, String event) throws InterruptedException {
        // Each pass idles the main looper, then sleeps 10 ms, so there are at most about 500
        // passes. A timeout returns silently, just like success.
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * A message from the handheld, as the message client hands it on.
     */
    public static MessageEvent message(final byte... data) {
        // The MessageEvent returns the varargs array itself as its data, with the fixed path "/"
        // and the source node "handheld".
        return new MessageEvent() {
            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public String getPath() {
                return "/";
            }

            @Override
            public String getSourceNodeId() {
                return "handheld";
            }
        };
    }

    /**
     * The watch UI's listener: keeps what it is told, in order.
     */
    public static class Listener implements WearableChannel.PlaybackListener {
        public final List<String> events = new ArrayList<>();

        @Override
        public void onEOS() {
            events.add("EOS");
        }

        @Override
        public void onReadyForPlayer() {
            events.add("ready");
        }

        @Override
        public void onDataReceived(int status, int statusCode) {
            // Both ints go into a single entry, so "data 1 2" means status 1 and statusCode 2.
            events.add("data " + status + " " + statusCode);
        }

        @Override
        public void onError(byte code) {
            events.add("error " + code);
        }

        @Override
        public void onCriticalError(byte code) {
            events.add("critical " + code);
        }
    }
}
