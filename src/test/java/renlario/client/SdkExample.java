/*
 * Walks through the SDK calls a host makes for a PICTURES clip without a camera. It inits the
 * settings, applies a server video mode list, reads the derived recording parameters, updates the
 * session and server IP, then records a clip with two pictures. Everything goes through the
 * AppSettings and ClipRecorder singletons. The results, and the events RenlarioServer collected,
 * are printed rather than asserted.
 */
package renlario.client;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import renlario.client.application.AppSettings;
import renlario.client.application.ClipRecorder;
import renlario.client.application.FrameEncoder;
import renlario.client.protocol.responsecontainers.VideoModeSettings;
import renlario.client.protocol.rtp.RtpPacket;
import renlario.server.RenlarioServer;

import java.util.Map;
import java.util.Vector;

/**
 * The README's example of the SDK calls, run under Robolectric: mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() {
        // Robolectric's external storage, mounted with room, holds the SDK's folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 blocks for the app's external files folder, so the free space query
        // finds room.
        ShadowStatFs.registerStats(MainApp.getAppContext().getExternalFilesDir(null), 100000, 100000, 100000);

        // 1. Init the settings (MainApp.onCreate does this at every start).
        AppSettings settings = AppSettings.getInstance();
        settings.init(MainApp.instance);

        // 2. Apply a server config with video modes.
        Vector<VideoModeSettings> modes = new Vector<>();
        modes.add(videoMode("low", 640, 480, 15, 565248));
        modes.add(videoMode("high", 1280, 720, 30, 2000000));
        settings.setNativeVideoModes(modes);
        // commitUserSettings applies the modes, so the getters below read from the selected one.
        settings.commitUserSettings();

        // 3. Read the recording parameters.
        System.out.println("Recording " + settings.getVideoWidth() + "x" + settings.getVideoHeight() + " at "
                + settings.getVideoFps() + " fps, " + settings.getVideoBitrate() + " bit/s; audio "
                + settings.getAudioSampleRate() + " Hz, " + settings.getChannelCount() + " channel(s)");

        // 4. Update the session, then the server IP.
        ClipRecorder recorder = ClipRecorder.getInstance();
        recorder.session.updateSession("session-1", "127.0.0.1", "443", "hash", "base", "liveBase");
        // Called with the same session id that updateSession just set.
        recorder.session.updateServerIp("session-1", "127.0.0.2");

        // 5. Start a PICTURES clip, add two pictures, stop it.
        FrameEncoder clip = recorder.startNewClip(RenlarioSDK.SessionType.PICTURES, null, 30, false, null);
        // beginRecording and stopRecordCurrentClip take no clip argument, so the new clip is made
        // the current one first.
        recorder.currentClip = clip;
        recorder.beginRecording();
        // Each call adds one picture packet, here of 3 bytes and then of 2.
        recorder.addPictureBinaryRTPPacket(clip, new byte[]{1, 2, 3});
        recorder.addPictureBinaryRTPPacket(clip, new byte[]{4, 5});
        System.out.println("Stopped: " + recorder.stopRecordCurrentClip((byte) 0));

        // 6. The clip's packets, and the events that the server stand-in received.
        for (RtpPacket packet : clip.getPackets()) {
            System.out.println("Packet " + packet);
        }
        for (Map<String, String> event : RenlarioServer.getInstance().getEvents()) {
            System.out.println("Event " + event);
        }
    }

    /**
     * Builds a mode with the given size, rate and bitrate; iFrameInterval 2, 44100 Hz, 16 audio
     * channels and 48000 bit/s audio are the same for every mode, and AppSettingsTest uses it too.
     */
    public static VideoModeSettings videoMode(String name, int width, int height, int fps, int bitrate) {
        VideoModeSettings mode = new VideoModeSettings();
        mode.name = name;
        mode.width = width;
        mode.height = height;
        mode.fps = fps;
        mode.bitrate = bitrate;
        mode.iFrameInterval = 2;
        mode.sampleRate = 44100;
        mode.audioChannels = 16;
        mode.audioBitrate = 48000;
        return mode;
    }
}
