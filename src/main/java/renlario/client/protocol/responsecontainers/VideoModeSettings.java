/*
 * Plain public fields for one named video mode: picture size, frame rate, video and audio codecs,
 * bitrates, I-frame interval and audio sampling settings.
 */
package renlario.client.protocol.responsecontainers;

public class VideoModeSettings {
    public String name;
    public int width;
    public int height;
    public int fps;
    public String videoCodec;
    public String audioCodec;
    public int bitrate;
    public int iFrameInterval;
    public int sampleRate;
    public int audioChannels;
    public int audioTimeScale;
    public int audioBitrate;
}
