/*
 * Records a short VIDEO clip from the fake front camera and a synthetic microphone, then prints
 * the clip's packets. run wires the SDK as CameraExample does and starts a session. feedFrames
 * then pumps preview frames until enough packets exist, after which run releases the session and
 * lists the packet sizes. feedFrames and tone are static helpers that RecordingSessionTest reuses
 * for its camera and audio input.
 */
package renlario.client;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import renlario.client.application.AppSettings;
import renlario.client.application.AppSettingsTest;
import renlario.client.application.FrameEncoder;
import renlario.client.camera.CameraController;
import renlario.client.protocol.rtp.RtpPacket;

/**
 * The README's recording example, run under Robolectric: mvn -q test -Dtest=RecordingExample
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingExample {

    @Test
    public void run() throws Exception {
        AppSettingsTest.mountStorage();
        ReflectionHelpers.setStaticField(RenlarioSDK.class, "instance", null);
        AppSettings.getInstance().init(MainApp.instance);

        // 1. A camera through Robolectric's shadow, previewing; a microphone with a tone.
        CameraExample.addCamera1(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // The audio source is set before the session starts, so every microphone read comes from
        // tone.
        ShadowAudioRecord.setSource(tone(1000));
        RenlarioSDK sdk = RenlarioSDK.getInstance();
        CameraController controller = sdk.getCameraController();
        controller.loadCameraList();
        controller.updateRecordingConfig(320, 240, 15, AppSettings.getInstance().getCameraConfigurations());
        controller.startPreview("MHQ");
        // The preview is given a new SurfaceTexture directly, with no CameraView involved.
        controller.startPreviewWithTexture(new SurfaceTexture(0));

        // 2. Start a VIDEO session.
        FrameEncoder clip = sdk.startRecordingSession(RenlarioSDK.SessionType.VIDEO, 30);

        // 3. The camera's preview frames, while the microphone runs.
        feedFrames(controller, clip, 5);

        // 4. Release the session.
        System.out.println("Stopped: " + sdk.releaseRecordingSession(clip));

        // 5. The clip's packets: video frames, then the end packet.
        for (RtpPacket packet : clip.getPackets()) {
            System.out.println(packet.getClass().getSimpleName() + ": " + packet.toBytes().length + " bytes");
        }
    }

    /**
     * Plays the camera: preview frames every 30 ms until the clip holds the given number of
     * packets, or 5 s pass.
     */
    public static void feedFrames(CameraController controller, FrameEncoder clip, int packets) throws InterruptedException {
        Camera camera = CameraExample.openCamera(controller);
        long end = System.currentTimeMillis() + 5000;
        // 640*480*3/2 = 460800 bytes, one YUV420 frame at 640x480, reused for every callback.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Ends at whichever comes first; on timeout it returns without error, so callers check the
        // packet count themselves.
        while (clip.getPackets().size() < packets && System.currentTimeMillis() < end) {
            // Bumping the first byte makes each frame differ from the one before it.
            frame[0]++;
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(30);
        }
    }

    /**
     * A microphone that hears a tone of the given amplitude, one 10 ms buffer at a time.
     */
    public static ShadowAudioRecord.AudioRecordSource tone(final int amplitude) {
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    // Even samples get +amplitude and odd ones -amplitude, so tone(1000) fills the
                    // buffer with 1000, -1000, 1000, ...; tone(0) gives silence.
                    audioData[offsetInShorts + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupted sleep reports zero shorts read.
                    return 0;
                }
                return sizeInShorts;
            }
        };
    }
}
