package renlario.client.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renlario.client.MainApp;
import renlario.client.RenlarioSDK;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;
import renlario.client.protocol.rtp.RtpPacket;
import renlario.server.RenlarioServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ClipRecorderTest {

    /**
     * The process-wide recorder, whose state carries over between tests; that is why setUp clears
     * currentClip and replaces the session each time.
     */
    private ClipRecorder recorder;

    @Before
    public void setUp() {
        AppSettingsTest.mountStorage();
        AppSettings.getInstance().init(MainApp.instance);
        recorder = ClipRecorder.getInstance();
        // A clip left current by an earlier test would otherwise be the one that stops or times
        // out here.
        recorder.currentClip = null;
        recorder.session.updateSession("sid", "127.0.0.1", "443", "hash", "base", "live");
    }

    /**
     * The clip from startNewClip is made current before beginRecording, so that
     * stopRecordCurrentClip and the pictures timeout act on it. Passing null as the type gives an
     * untyped clip.
     */
    private FrameEncoder start(RenlarioSDK.SessionType type) {
        FrameEncoder clip = recorder.startNewClip(type, null, 30, false, null);
        recorder.currentClip = clip;
        recorder.beginRecording();
        return clip;
    }

    @Test
    public void aPicturesClipRecordsItsPicturesAsRtpPacketsUntilStopped() {
        long clips = recorder.getClipCounter();
        recorder.session.updateSession("sid2", "127.0.0.2", "443", "hash2", "base", "live");
        FrameEncoder clip = start(RenlarioSDK.SessionType.PICTURES);
        assertEquals(clips + 1, clip.clipNumber);
        assertEquals("sid2", clip.sessionId);
        // It links to the session that the new one replaced.
        assertEquals("sid", clip.linkedSessionId);
        assertEquals("127.0.0.1", clip.linkedServerIp);
        // Starting the clip consumes the session, so the session reads as incomplete until a new
        // one arrives.
        assertTrue(recorder.session.isIncomplete());

        recorder.addPictureBinaryRTPPacket(clip, new byte[]{7, 8, 9});
        recorder.addPictureBinaryRTPPacket(clip, new byte[]{10});
        assertTrue(recorder.isClipStarted());
        // Stop code 5 is recorded as one more packet after the two pictures, which is why three
        // packets are counted both here and in the details.
        ResponseObject_ClipDetails details = recorder.stopRecordCurrentClip((byte) 5);

        List<RtpPacket> packets = clip.getPackets();
        assertEquals(3, packets.size());
        assertEquals(3, details.packetCount);
        byte[] first = packets.get(0).toBytes();
        // RFC 3550: V=2; marker with payload type 2; sequence 0; timestamp; SSRC 0x12345678; payload.
        assertEquals((byte) 0x80, first[0]);
        // 0x82 is the marker bit 0x80 plus payload type 2.
        assertEquals((byte) 0x82, first[1]);
        assertArrayEquals(new byte[]{0, 0}, Arrays.copyOfRange(first, 2, 4));
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, Arrays.copyOfRange(first, 8, 12));
        assertArrayEquals(new byte[]{7, 8, 9}, Arrays.copyOfRange(first, 12, 15));
        // Byte 3 is the low byte of the sequence number: the second packet holds 1, one past the
        // first packet's 0.
        assertEquals(1, packets.get(1).toBytes()[3]);
        // Byte 12 is the first payload byte; in the closing packet it is the stop code passed to
        // stopRecordCurrentClip.
        assertEquals(5, packets.get(2).toBytes()[12]);

        // Stopping clears the current clip, closes the encoder and reports an event that carries
        // the clip's uid.
        assertNull(recorder.currentClip);
        assertTrue(clip.closed.get());
        Map<String, String> event = last(RenlarioServer.getInstance().getEvents());
        assertEquals("301002", event.get("action"));
        assertEquals(clip.getUid(), event.get("UUID"));
    }

    /**
     * Timeline: the picture at 20 s restarts the 30 s timer, so at 40 s the clip is still current.
     * At 51 s, 31 s after that picture, the timer has fired, and the clip has ended with 121 as
     * the payload of its last packet.
     */
    @Test
    public void thePicturesTimeoutStopsTheClipWith121() {
        FrameEncoder clip = start(RenlarioSDK.SessionType.PICTURES);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        recorder.addPictureBinaryRTPPacket(clip, new byte[]{1});
        // Each picture restarts the 30 s timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertSame(clip, recorder.currentClip);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertNull(recorder.currentClip);
        List<RtpPacket> packets = clip.getPackets();
        assertEquals(121, packets.get(packets.size() - 1).toBytes()[12]);
    }

    @Test
    public void withoutStorageNoClipIsMadeAndTheFailureIsReported() {
        // The static storage path is set to null and restored in finally, so a failing assertion
        // cannot leave later tests without storage.
        String storagePath = AppSettings.storagePath;
        AppSettings.storagePath = null;
        try {
            assertNull(recorder.startNewClip(RenlarioSDK.SessionType.VIDEO, null, 30, false, null));
        } finally {
            AppSettings.storagePath = storagePath;
        }
        // The failure event names the setUp session "sid", since no clip took that session.
        Map<String, String> event = last(RenlarioServer.getInstance().getEvents());
        assertEquals("305004", event.get("action"));
        assertEquals("We failed to generate new MediaClip", event.get("CAUSE"));
        assertEquals("sid", event.get("SID"));
    }

    @Test
    public void aGoodVideoClipMarksTheFirstRecordingAndAnUnsentOneIsPending() {
        AppSettings.getInstance().resetFirstRecordingState();
        // A clip without a session type stops and leaves the first-recording state alone.
        FrameEncoder untyped = start(null);
        assertNotNull(recorder.stopRecordCurrentClip((byte) 0));
        assertEquals(AppSettings.FirstRecordingState.Unknown, AppSettings.getInstance().getFirstRecordingState());
        // The untyped clip is unregistered and the pending flag is cleared, so that only the two
        // VIDEO clips below decide whether a clip is pending.
        recorder.unregisterClip(untyped);
        EventMapFactory.getInstance().setPending(false);
        // Started without beginRecording, this clip stays registered next to the current one.
        FrameEncoder earlier = recorder.startNewClip(RenlarioSDK.SessionType.VIDEO, null, 30, false, null);
        FrameEncoder clip = start(RenlarioSDK.SessionType.VIDEO);
        assertTrue(RenlarioSDK.getInstance().hasClip(clip.getUid()));

        // Stopping a VIDEO clip with code 0 sets the state to FirstRecordingSucceeded.
        recorder.stopRecordCurrentClip((byte) 0);
        assertEquals(AppSettings.FirstRecordingState.FirstRecordingSucceeded, AppSettings.getInstance().getFirstRecordingState());
        // Two clips are held and the last had no session to stream to.
        assertFalse(clip.isStreaming());
        assertTrue(EventMapFactory.getInstance().isPending());

        // Both clips are unregistered so that the SDK holds neither of them for later tests.
        recorder.unregisterClip(clip);
        recorder.unregisterClip(earlier);
        assertFalse(RenlarioSDK.getInstance().hasClip(clip.getUid()));
    }

    @Test
    public void aFailedClipIsSubmittedAndDropped() {
        FrameEncoder clip = start(RenlarioSDK.SessionType.VIDEO);
        // Error code 3 marks the clip as failed before it is stopped.
        clip.setErrorCode(3);
        int submitted = RenlarioServer.getInstance().getClipDetails().size();

        // A failed clip has its details submitted to the server as a new last entry and is removed
        // from the SDK. The first-recording state is left at Unknown.
        recorder.stopRecordCurrentClip((byte) 1);
        List<Object> details = RenlarioServer.getInstance().getClipDetails();
        assertEquals(submitted + 1, details.size());
        assertEquals(clip.getUid(), ((ResponseObject_ClipDetails) details.get(submitted)).uid);
        assertFalse(RenlarioSDK.getInstance().hasClip(clip.getUid()));
        assertEquals(AppSettings.FirstRecordingState.Unknown, AppSettings.getInstance().getFirstRecordingState());
    }

    @Test
    public void videoFramesGoToTheClipsMp4File() throws Exception {
        // The storage directory must exist before the clip writes its file.
        new File(AppSettings.storagePath).mkdirs();
        FrameEncoder clip = start(RenlarioSDK.SessionType.VIDEO);
        // The last argument is the number of bytes taken from the frame: only {1, 2, 3} of the
        // four bytes reach the file.
        assertTrue(recorder.addVideoFrame(640, 480, 30, 565248, new byte[]{1, 2, 3, 4}, 3));
        // The file path joins the storage path, the clip's file prefix, its uid and ".mp4" with no
        // separator.
        File mp4 = new File(AppSettings.storagePath + clip.filePrefix + clip.getUid() + ".mp4");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(mp4.toPath()));
        recorder.stopRecordCurrentClip((byte) 0);
    }

    /**
     * Returns the newest entry. An empty list throws IndexOutOfBoundsException from get(-1).
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
