/*
 * Carries one clip's identity, server and session links, flags and media settings as plain fields.
 * The encoder types, bitrates, audio sample rate, channel count and frame rate are read from
 * AppSettings when an instance is created. Later setting changes therefore do not reach an
 * existing clip. Each instance also gets its own random uid. The methods only read fields, narrow
 * retry and error values to short, or format selected fields as text.
 */
package renlario.client.application;

import renlario.client.RenlarioSDK;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaClipInfo {
    public boolean[] enabledFlags;
    public String previousLinkedServerIp;
    public boolean isLive;
    public String streamKey;
    public String thumbnailUrl;
    public int[] bitrateLadder;
    public boolean isPaused;
    protected String clipFolderName;
    public String sessionId;
    public int[] qualityLevels;
    public RenlarioSDK.EFlixRecordingDTKFMode recordingMode;
    public int[] linkedGroupIds;
    public boolean shouldCompleteFrames;
    public String linkedSessionId;
    public String sourceUrl;
    public String videoServerPort;
    public String endpointUrl;
    public String videoServerIp;
    public boolean isSavedClip;
    public boolean isComplete;
    public String previousLinkedSessionId;
    public String clipPath;
    public int linkedStatus;
    public String audioCodec;
    public String clipTitle;
    public String serverUrl;
    protected int flixBroadcastType;
    public String clipId;
    public String linkedSessionHash;
    public String linkedServerIp;
    public int[] previousLinkedGroupIds;
    public int durationMs;
    public int previousLinkedStatus;
    public String previousLinkedSessionHash;
    /**
     * Both timestamps are the construction time in epoch milliseconds; nothing in this class
     * changes them afterwards.
     */
    protected long createdAtMs = System.currentTimeMillis();
    protected long updatedAtMs = System.currentTimeMillis();
    protected long clipIndex = 0L;
    protected short errorCode = 0;
    protected short retryCount = 0;
    protected int audioEncoderType = AppSettings.getInstance().getAudioEncoderType();
    protected int videoEncoderType = AppSettings.getInstance().getVideoEncoderType();
    protected int videoBitrate = AppSettings.getInstance().getVideoBitrate();
    protected int audioBitrate = AppSettings.getInstance().getAudioBitrate();
    protected int audioSampleRate = AppSettings.getInstance().getAudioSampleRate();
    protected int audioChannelCount = AppSettings.getInstance().getChannelCount();
    protected int videoFps = AppSettings.getInstance().getVideoFps();
    protected int segmentIndex = 0;
    public int retryIndex = 0;
    /**
     * An AtomicBoolean, so the acknowledgement can be set and read from different threads without
     * extra locking.
     */
    public AtomicBoolean ackReceived = new AtomicBoolean(false);
    /**
     * Both limits come from the strict-dropping settings when isEnabledByDefault is true;
     * otherwise each falls back to the same max-latency value.
     */
    public float strictDroppingDurationSec = AppSettings.getInstance().isEnabledByDefault() ? AppSettings.getInstance().getStrictDroppingDurationSec() : AppSettings.getInstance().getMaxLatencySec();
    public float ignoreStrictPolicySec = AppSettings.getInstance().isEnabledByDefault() ? AppSettings.getInstance().getIgnoreStrictPolicySec() : AppSettings.getInstance().getMaxLatencySec();
    /**
     * A random UUID with its four hyphens removed, leaving 32 hex characters.
     */
    protected String uid = UUID.randomUUID().toString().replaceAll("-","");

    public MediaClipInfo() {
    }

    public short getErrorCode() {
        return this.errorCode;
    }

    public int getAudioChannelCount() {
        return this.audioChannelCount;
    }

    public int getVideoBitrate() {
        return this.videoBitrate;
    }

    public int getAudioSampleRate() {
        return this.audioSampleRate;
    }

    public short getRetryCount() {
        return this.retryCount;
    }

    public String getUid() {
        return this.uid;
    }

    @Override
    public String toString() {
        return "MediaClipInfo{mClipIndex=" + this.clipIndex + ", status=" + 0 + ", mUID='" + this.uid + '\'' + ", m_sessionID='" + this.sessionId + '\'' + ", m_clipFolderName='" + this.clipFolderName + '\'' + ", m_videoServerIP='" + this.videoServerIp + '\'' + ", m_videoServerPort='" + this.videoServerPort + '\'' + ", mFlixBroadcastType=" + this.flixBroadcastType + ", m_id='" + this.clipId + '\'' + ", m_ackReceived=" + this.ackReceived + ", m_isSavedClip=" + this.isSavedClip + ", mShouldCompleteFrames=" + this.shouldCompleteFrames + '}';
    }

    public int getVideoFps() {
        return this.videoFps;
    }

    public int getAudioBitrate() {
        return this.audioBitrate;
    }

    /**
     * The cast keeps the low 16 bits, so 40000 is stored as 40000 - 65536 = -25536.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = (short)retryCount;
    }

    /**
     * Same narrowing as setRetryCount; values from -32768 to 32767 are stored unchanged.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = (short)errorCode;
    }
}
