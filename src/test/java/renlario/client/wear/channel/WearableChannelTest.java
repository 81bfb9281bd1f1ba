/*
 * Exercises WearableChannel, which streams a recorded file to the handheld and copies the
 * handheld's content into a player. It uses ChannelClient stubs that hold bytes offered and
 * received per channel path. The channel posts through a main-looper handler to a Listener whose
 * events list holds strings such as "ready", "error 17" or "critical 36". Work runs on a worker
 * thread, so tests poll the private state field until it is 0 while idling the main looper. Paths
 * carry a nanoTime suffix so that no test reads bytes another test offered.
 */
package renlario.client.wear.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import renlario.client.MFAPlayer;
import renlario.client.MainApp;
import renlario.client.RenlarioSDK;
import renlario.client.application.AppSettings;
import renlario.client.application.AppSettingsTest;
import renlario.client.application.ClipRecorder;
import renlario.client.application.FrameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class WearableChannelTest {

    private WearableExample.Listener listener;
    private WearableChannel channel;

    @Before
    public void setUp() {
        listener = new WearableExample.Listener();
        // Listener calls go through this handler, so they arrive only when the main looper is
        // idled.
        channel = new WearableChannel(MainApp.getAppContext(), new Handler(Looper.getMainLooper()), listener);
    }

    private static String path(String name) {
        // The nanoTime suffix makes each content path, and so each channel path, unique.
        return name + "-" + System.nanoTime();
    }

    private static File file(String content) throws Exception {
        // A temporary file holding the given text, used as the recording to stream.
        File file = File.createTempFile("recording", ".fvm");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return file;
    }

    /**
     * Until the channel is back in INITIAL, or 5 s pass.
     */
    private void waitUntilIdle() throws InterruptedException {
        // The worker runs on its own thread, so the loop idles the looper on every turn to deliver
        // what it posted. The final idle delivers posts made just as the state returned to 0.
        long end = System.currentTimeMillis() + 5000;
        while ((byte) ReflectionHelpers.getField(channel, "state") != 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playingCopiesTheHandheldsContentIntoThePlayerUntilTheEnd() throws Exception {
        String content = path("clip");
        // The channel path joins "getlivefvm=", the content and "=remote_player_getfvm_end".
        // Offering bytes on that path makes the handheld side send them.
        ChannelClient.offer("getlivefvm=" + content + "=remote_player_getfvm_end", new byte[]{1, 2, 3});
        MFAPlayer player = new MFAPlayer();
        channel.startPlaying("handheld", content, true, player);
        waitUntilIdle();
        // All offered bytes reach the player's receiver, and the end of stream is reported as EOS
        // after "ready".
        assertArrayEquals(new byte[]{1, 2, 3}, player.nativeRxdm.getReceived());
        assertEquals(Arrays.asList("ready", "EOS"), listener.events);

        // The same content on a still active receiver is ready at once, with no channel.
        channel.startPlaying("handheld", content, true, player);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ready", "EOS", "ready"), listener.events);
    }

    @Test
    public void stoppingPlaybackTellsTheHandheldAndStopsTheReceiver() throws Exception {
        // reached tells the test that the worker is inside getPacketBufferForWearableChannel;
        // release lets the worker continue.
        final CountDownLatch reached = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // A player that holds the worker where it asks for the packet buffer.
        MFAPlayer player = new MFAPlayer() {
            @Override
            public synchronized ByteBuffer getPacketBufferForWearableChannel() {
                reached.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    return null;
                }
                return super.getPacketBufferForWearableChannel();
            }
        };
        String content = path("stop");
        channel.startPlaying("handheld", content, false, player);
        reached.await();
        // stopPlaying is called while the worker is held inside the player.
        channel.stopPlaying();
        // The worker is still busy: a new playback waits until it has ended.
        channel.startPlaying("handheld", path("next"), false, new MFAPlayer());
        // Releasing the worker lets it see the stop and end.
        release.countDown();
        waitUntilIdle();
        assertTrue(player.nativeRxdm.isStopped());
        // The start made while the worker was busy is refused with error 17.
        assertEquals("error 17", listener.events.get(0));
        List<MessageEvent> sent = Wearable.getMessageClient(MainApp.getAppContext()).getSentMessages();
        MessageEvent stop = sent.get(sent.size() - 1);
        // Stopping sends the handheld a message on "/" plus the content path, carrying the single
        // byte 1.
        assertEquals("/" + content, stop.getPath());
        assertArrayEquals(new byte[]{1}, stop.getData());
    }

    @Test
    public void noFirstByteFromTheHandheldIsCriticalError38() throws Exception {
        // Nothing is offered on this path, so the handheld never sends a first byte.
        channel.startPlaying("handheld", path("silent"), false, new MFAPlayer());
        waitUntilIdle();
        assertEquals(Arrays.asList("critical 38"), listener.events);
    }

    @Test
    public void recordingStreamsTheFileToTheHandheldAndReleasesTheSession() throws Exception {
        AppSettingsTest.mountStorage();
        AppSettings.getInstance().init(MainApp.instance);
        // A pictures session is running, so stopping the recording has a clip to end.
        FrameEncoder session = RenlarioSDK.getInstance().startRecordingSession(RenlarioSDK.SessionType.PICTURES, 30);
        String content = path("rec");
        File file = file("recorded");
        channel.startRecording("handheld", content, "file://" + file.getPath());
        long end = System.currentTimeMillis() + 5000;
        // Waits until the handheld side has received as many bytes as the file holds, or until 5 s
        // pass.
        while (ChannelClient.received("postfvm=" + content + "=postfvm_end").length < file.length() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // stopRecording also ends the session's clip: no clip is current and its encoder is
        // closed.
        channel.stopRecording();
        assertArrayEquals("recorded".getBytes(), ChannelClient.received("postfvm=" + content + "=postfvm_end"));
        assertNull(ClipRecorder.getInstance().currentClip);
        assertTrue(session.closed.get());

        // A next recording without a file name records nothing.
        channel.startRecording("handheld", path("rec"), "file://");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("critical 45"), listener.events);
    }

    @Test
    public void aSecondStartWhileBusyIs17AndAStopBeforeTheFileExistsIs36() throws Exception {
        AppSettingsTest.mountStorage();
        AppSettings.getInstance().init(MainApp.instance);
        FrameEncoder running = RenlarioSDK.getInstance().startRecordingSession(RenlarioSDK.SessionType.PICTURES, 30);
        // The file does not exist, so the worker stays busy waiting for it.
        channel.startRecording("handheld", path("wait"), "file:///no/such/file");
        // Refused with error 17, as is the second recording below.
        channel.startPlaying("handheld", path("busy"), false, new MFAPlayer());
        // The running recording keeps its session until its end.
        channel.startRecording("handheld", path("again"), "file:///no/such/file");
        assertFalse(running.closed.get());
        // Stopping with the file still missing is reported as critical 36, and only then is the
        // running clip closed.
        channel.stop();
        waitUntilIdle();
        assertEquals(Arrays.asList("error 17", "error 17", "critical 36"), listener.events);
        assertTrue(running.closed.get());
    }

    @Test
    public void aRemoteCloseResetsTheChannel() throws Exception {
        String content = path("closed");
        channel.startRecording("handheld", content, "file:///no/such/file");
        // Closed again until the worker has opened the channel and its callback hears it.
        long end = System.currentTimeMillis() + 5000;
        while ((byte) ReflectionHelpers.getField(channel, "state") != 0 && System.currentTimeMillis() < end) {
            // Repeated on every turn, because the close is heard only after the worker has opened
            // the channel.
            ChannelClient.closeFromHandheld("postfvm=" + content + "=postfvm_end");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        waitUntilIdle();
        // The remote close returns the state to 0 and is reported as critical 36.
        assertEquals(0, (byte) ReflectionHelpers.getField(channel, "state"));
        assertEquals(Arrays.asList("critical 36"), listener.events);
    }

    @Test
    public void messagesFromTheHandheldReachTheListener() {
        // This nine-byte message is reported as "data 256 7".
        channel.onMessageReceived(WearableExample.message(new byte[]{0, 0, 0, 1, 0, 0, 0, 0, 7}));
        // First byte 16 gives an error and first byte 32 a critical event, each with the second
        // byte as its code; the unknown byte 99 gives error 19.
        channel.onMessageReceived(WearableExample.message((byte) 16, (byte) 3));
        channel.onMessageReceived(WearableExample.message((byte) 32, (byte) 9));
        channel.onMessageReceived(WearableExample.message((byte) 99));
        assertEquals(Arrays.asList("data 256 7", "error 3", "critical 9", "error 19"), listener.events);
    }
}
