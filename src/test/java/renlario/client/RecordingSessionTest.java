/*
 * Tests RenlarioSDK's recording sessions under Robolectric. It covers starting and releasing a
 * VIDEO clip, the freeze frame, the GL surface encoder, the automatic stops on missing video or
 * silent audio, the fallback from a failing hardware codec, and VideoRecorder2's frame queue.
 * setUp gives every test a fresh SDK singleton, mounted storage, no current clip, reset audio
 * state and a front camera already previewing, so each test only starts a session and feeds input.
 * Frames come from RecordingExample.feedFrames or direct shadow callbacks, audio from
 * RecordingExample.tone, and encoders from addEncoder. Several tests sleep for real seconds
 * because the stop rules are timed.
 */
package renlario.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import renlario.client.application.AppSettings;
import renlario.client.application.AppSettingsTest;
import renlario.client.application.ClipRecorder;
import renlario.client.application.FrameEncoder;
import renlario.client.camera.CameraController;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;
import renlario.client.protocol.rtp.RtpDataPacket;
import renlario.client.protocol.rtp.RtpPacket;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingSessionTest {

    /**
     * Each starts with the four-byte start code 0, 0, 0, 1; the GL test expects them joined in
     * this order as the encoder config.
     */
    private static final byte[] CSD0 = {0, 0, 0, 1, 0x67, 1};
    private static final byte[] CSD1 = {0, 0, 0, 1, 0x68, 2};

    private CameraExample.RecordingListener listener;
    private CameraController controller;

    @Before
    public void setUp() {
        AppSettingsTest.mountStorage();
        ReflectionHelpers.setStaticField(RenlarioSDK.class, "instance", null);
        AppSettings.getInstance().init(MainApp.instance);
        // ClipRecorder is a singleton, so a clip left by an earlier test is cleared here.
        ClipRecorder.getInstance().currentClip = null;
        // AudioState is reset for the same reason, since the tests assert on isEnabled.
        AudioState.INSTANCE.reset();
        CameraExample.addCamera1(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        listener = new CameraExample.RecordingListener();
        RenlarioSDK.getInstance().setNotificationListener(listener);
        controller = RenlarioSDK.getInstance().getCameraController();
        controller.loadCameraList();
        controller.updateRecordingConfig(320, 240, 15, AppSettings.getInstance().getCameraConfigurations());
        controller.startPreview("MHQ");
        // The preview is already running when each test starts, and the tests push frames through
        // this camera's shadow.
        controller.startPreviewWithTexture(new SurfaceTexture(0));
    }

    /**
     * The device's H.264 encoder: output is its input, and its format carries SPS and PPS.
     */
    private static void addEncoder(final RuntimeException configureError) {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // The fake encoder copies its input through unchanged, so an output payload can be
                // compared with what was queued.
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // A given error is thrown from configure, before the format gets its csd buffers;
                // the hardware fallback test uses this to make the codec fail.
                if (configureError != null) {
                    throw configureError;
                }
                // Otherwise the configured format carries CSD0 as csd-0 and CSD1 as csd-1.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(CSD0));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(CSD1));
            }
        }));
    }

    @Test
    public void aVideoSessionEncodesPreviewFramesWhileAudioComesInAndReleasesIntoAStoppedClip() throws Exception {
        ShadowAudioRecord.setSource(RecordingExample.tone(1000));
        FrameEncoder clip = RenlarioSDK.getInstance().startRecordingSession(RenlarioSDK.SessionType.VIDEO, 30);
        assertEquals(clip, ClipRecorder.getInstance().currentClip);
        // Starting the session makes the returned clip the current one and turns audio on.
        assertTrue(AudioState.INSTANCE.isEnabled());

        RecordingExample.feedFrames(controller, clip, 3);
        List<RtpPacket> packets = clip.getPackets();
        assertTrue(packets.size() >= 3);
        // The first data packet holds one whole preview frame, 640*480*3/2 = 460800 bytes, after
        // the 12-byte RTP fixed header.
        assertEquals(640 * 480 * 3 / 2, ((RtpDataPacket) packets.get(0)).toBytes().length - 12);

        // Release reports a packet count equal to the clip's packets, clears the current clip and
        // turns audio off; a second release of the same clip returns null.
        ResponseObject_ClipDetails details = RenlarioSDK.getInstance().releaseRecordingSession(clip);
        assertEquals(clip.getPackets().size(), details.packetCount);
        assertNull(ClipRecorder.getInstance().currentClip);
        assertFalse(AudioState.INSTANCE.isEnabled());
        assertNull(RenlarioSDK.getInstance().releaseRecordingSession(clip));
    }

    @Test
    public void withLocalThumbnailsOnTheFirstEncodedFrameReachesTheHostAsTheFreezeFrame() throws Exception {
        AppSettings.getInstance().createLocalThumbnail = true;
        ShadowAudioRecord.setSource(RecordingExample.tone(1000));
        FrameEncoder clip = RenlarioSDK.getInstance().startRecordingSession(RenlarioSDK.SessionType.VIDEO, 30);
        RecordingExample.feedFrames(controller, clip, 1);
        RenlarioSDK.getInstance().releaseRecordingSession(clip);
        // 320*240*4 = 307200 bytes, four bytes per pixel at the 320x240 recording size set in
        // setUp; its first byte matches the first payload byte of the first packet, at offset 12.
        assertEquals(320 * 240 * 4, listener.freezeFrame.length);
        assertEquals(clip.getPackets().get(0).toBytes()[12], listener.freezeFrame[0]);
    }

    @Test
    public void withGlPreviewTheSurfaceEncodersOutputGoesIntoTheClip() throws Exception {
        addEncoder(null);
        ShadowAudioRecord.setSource(RecordingExample.tone(1000));
        AppSettings.getInstance().setGlPreview(true);
        FrameEncoder clip = RenlarioSDK.getInstance().startRecordingSession(RenlarioSDK.SessionType.VIDEO, 30);
        // Read from the SDK's private field after the session starts, with GL preview on and an
        // AVC encoder registered.
        VideoRecorder recorder = ReflectionHelpers.getField(RenlarioSDK.getInstance(), "surfaceRecorder");
        // The surface path can't run here: the encoder gets its input as buffers instead.
        MediaCodec codec = ((VideoEncoder) ReflectionHelpers.getField(recorder, "fvmEncoder")).codec;
        Camera camera = CameraExample.openCamera(controller);
        long end = System.currentTimeMillis() + 5000;
        // Each pass queues the 5-byte input 0, 0, 0, 1, frame with timestamp frame*1000 and fires
        // an 8-byte preview callback, until the clip has a packet or 5 s pass.
        for (int frame = 1; clip.getPackets().isEmpty() && System.currentTimeMillis() < end; frame++) {
            int index = codec.dequeueInputBuffer(0);
            codec.getInputBuffer(index).put(new byte[]{0, 0, 0, 1, (byte) frame});
            codec.queueInputBuffer(index, 0, 5, frame * 1000L, 0);
            shadowOf(camera).invokePreviewCallback(new byte[8]);
            Thread.sleep(20);
        }
        // The start code is left out, and the config packet is csd-0 followed by csd-1.
        byte[] packet = clip.getPackets().get(0).toBytes();
        assertEquals(1, packet.length - 12);
        byte[] config = recorder.getEncoderConfig();
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2}, config);

        // Refused while running; done once stopped.
        recorder.releaseEncoder();
        assertEquals(codec.getName(), recorder.getCodecName());
        RenlarioSDK.getInstance().releaseRecordingSession(clip);
        assertEquals("not-available", recorder.getCodecName());
    }

    @Test
    public void withoutVideoForFourSecondsTheRecorderStopsAndTheSessionEnds() throws Exception {
        ShadowAudioRecord.setSource(RecordingExample.tone(1000));
        RenlarioSDK.getInstance().startRecordingSession(RenlarioSDK.SessionType.VIDEO, 30);
        // No preview frames are fed; 5.5 s leaves room past the four seconds without video before
        // the check.
        Thread.sleep(5500);
        assertTrue(listener.recorderStopped);
        // recorderStopped is already set here; the session's end is checked only after the main
        // looper runs its queued tasks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ClipRecorder.getInstance().currentClip);
    }

    @Test
    public void silentAudioForFourSecondsStopsTheRecorder() throws Exception {
        ShadowAudioRecord.setSource(RecordingExample.tone(0));
        FrameEncoder clip = RenlarioSDK.getInstance().startRecordingSession(RenlarioSDK.SessionType.VIDEO, 30);
        Camera camera = CameraExample.openCamera(controller);
        long end = System.currentTimeMillis() + 6000;
        // Frames keep coming every 30 ms, so only the silent audio can stop the recorder; the loop
        // ends once the listener reports the stop, or after 6 s.
        while (!listener.recorderStopped && System.currentTimeMillis() < end) {
            shadowOf(camera).invokePreviewCallback(new byte[16]);
            Thread.sleep(30);
        }
        assertTrue(listener.recorderStopped);
        // The 16-byte frames fed here leave no packets in the clip.
        assertTrue(clip.getPackets().isEmpty());
    }

    @Test
    public void aShortSilenceAfterFiveSecondsOfGoodAudioKeepsRecording() throws Exception {
        final ShadowAudioRecord.AudioRecordSource loud = RecordingExample.tone(1000);
        final ShadowAudioRecord.AudioRecordSource silent = RecordingExample.tone(0);
        // Loud audio for the first 5.2 s from now, silence after that.
        final long silentFrom = System.currentTimeMillis() + 5200;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Chooses the source by the clock on every read, so the switch happens
                // mid-session.
                return (System.currentTimeMillis() < silentFrom ? loud : silent).readInShortArray(audioData, offsetInShorts, sizeInShorts, isBlocking);
            }
        });
        FrameEncoder clip = RenlarioSDK.getInstance().startRecordingSession(RenlarioSDK.SessionType.VIDEO, 30);
        Camera camera = CameraExample.openCamera(controller);
        // Frames run until about one second into the silence, well short of the four seconds of
        // silence that stopped the recorder in the test above.
        while (System.currentTimeMillis() < silentFrom + 1000) {
            shadowOf(camera).invokePreviewCallback(new byte[16]);
            Thread.sleep(30);
        }
        assertFalse(listener.recorderStopped);
        RenlarioSDK.getInstance().releaseRecordingSession(clip);
    }

    @Test
    public void aHardwareCodecThatFailsIsBlockedAndTheSoftwareEncoderTakesOver() throws Exception {
        addEncoder(new IllegalStateException("no such encoder"));
        // With hardware encoding on and the AVC encoder throwing in configure, starting a session
        // leaves the frame recorder on the software encoder and adds MHQ to the blocked list.
        AppSettings.getInstance().setHwEncodeEnabled(true);
        ShadowAudioRecord.setSource(RecordingExample.tone(1000));
        RenlarioSDK.getInstance().startRecordingSession(RenlarioSDK.SessionType.VIDEO, 30);
        VideoRecorder2 recorder = ReflectionHelpers.getField(RenlarioSDK.getInstance(), "frameRecorder");
        assertEquals("software", recorder.getCodecName());
        assertTrue(AppSettings.getInstance().isHwBlocked("MHQ"));
    }

    @Test
    public void theFrameQueueKeepsTheNewestThree() throws Exception {
        // Built directly, without a session; only enqueueFrame and the private mFrames list are
        // used.
        VideoRecorder2 recorder = new VideoRecorder2("MHQ", 640, 480, 320, 240, 15, true, 500000, 500000, 2, 0, listener);
        for (byte frame = 1; frame <= 4; frame++) {
            recorder.enqueueFrame(new byte[]{frame});
        }
        List<?> frames = ReflectionHelpers.getField(recorder, "mFrames");
        byte[] first = ReflectionHelpers.getField(frames.get(0), "data");
        // Frames 1 to 4 go in and three remain, the oldest being 2, so frame 1 was dropped.
        assertEquals(Arrays.asList(3, 2), Arrays.asList(frames.size(), (int) first[0]));
    }
}
