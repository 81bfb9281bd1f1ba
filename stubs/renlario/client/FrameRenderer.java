package renlario.client;

import android.view.Surface;

/**
 * Stand-in for the SDK's GL renderer, which draws each camera frame into the encoder surfaces; a
 * renderer can't run here. It draws nothing: for each camera frame it makes the recorder's calls
 * that follow a drawn frame.
 */
public class FrameRenderer {
    private final VideoRecorder recorder;

    public FrameRenderer(VideoRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Where a renderer draws: an encoder's input surface.
     */
    public interface Output {
        void attachSurface(int width, int height, Surface surface, int rotation, boolean mirror);
    }

    /**
     * After a camera frame: stamp it, drain the streamed encoder, then queue the mp4 frame.
     */
    public void onFrameRendered() {
        recorder.updateTimestamp();
        if (recorder.isRendering()) {
            recorder.drainFvmEncoder();
        }
        if (recorder.getRecordSurface() != null) {
            recorder.queueFrameTimestamp();
            recorder.postMp4FrameRendered();
        }
    }
}
