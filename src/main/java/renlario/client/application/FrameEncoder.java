/*
 * Holds the state of one recorded clip: its session identity and video server, its timing, an RTP
 * sequence counter, and the RTP packets built from its encoded video. create registers the clip in
 * EventMapFactory, and updateSession and setSessionTimes fill in server data later. Frames come in
 * two ways: already encoded through addFrames, or raw through encodeFrame. Both end in
 * addVideoPacket. Packet access is synchronized on the clip, and getPackets and getClipDetails
 * work on a snapshot copy of the list.
 */
package renlario.client.application;

import android.text.TextUtils;

import com.MFANative.MFANativeClipData;

import renlario.client.RenlarioSDK;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;
import renlario.client.protocol.rtp.RtpDataPacket;
import renlario.client.protocol.rtp.RtpPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One clip being recorded: its session, its packets and its native clip data.
 */
public class FrameEncoder extends MediaClipInfo {
    /**
     * AtomicBoolean, so the flag set by stop is seen by other threads; nothing in this class
     * clears it.
     */
    public final AtomicBoolean closed = new AtomicBoolean(false);
    public long clipNumber;
    public long sessionStartTime;
    public long endTime;
    /**
     * Next RTP sequence number. addVideoPacket uses the value and then increments it, so the first
     * packet gets 0. It is a plain int and wraps to negative after Integer.MAX_VALUE.
     */
    public int sequenceNumber;
    public String filePrefix = "clip_";
    public MFANativeClipData nativeClipData;
    protected String sessionHash;
    protected String sessionBase;
    protected String sessionLiveBase;
    private final RenlarioSDK.SessionType sessionType;
    private final int maxDuration;
    private final List<RtpPacket> packets = new ArrayList<RtpPacket>();
    private boolean finished;

    private FrameEncoder(RenlarioSDK.SessionType sessionType, int maxDuration) {
        this.sessionType = sessionType;
        this.maxDuration = maxDuration;
    }

    /**
     * Returns null when there is no storage path, since the clip's file is kept there. The new
     * clip is registered with the SDK.
     */
    public static FrameEncoder create(String clientId, RenlarioSDK.EFlixRecordingDTKFMode dtkfMode, Object listener,
                                      RenlarioSDK.SessionType sessionType, RenlarioSDK.SessionSubType subType,
                                      int maxDuration, boolean wifiOnly) {
        // Checked before anything is built, so a null return leaves nothing registered.
        if (TextUtils.isEmpty(AppSettings.storagePath)) {
            return null;
        }
        FrameEncoder clip = new FrameEncoder(sessionType, maxDuration);
        clip.clipId = clientId;
        clip.recordingMode = dtkfMode;
        clip.nativeClipData = new MFANativeClipData();
        // Keyed by the inherited uid; the clip stays in the registry until it is removed there.
        EventMapFactory.getInstance().addClip(clip);
        return clip;
    }

    public RenlarioSDK.SessionType getSessionType() {
        return sessionType;
    }

    // In seconds.
    public int getMaxDuration() {
        return maxDuration;
    }

    public void setSessionTimes(long startTime, long endTime) {
        this.sessionStartTime = startTime;
        this.endTime = endTime;
    }

    public void updateSession(String sessionId, String serverIp, String serverPort, String sessionHash, String sessionBase, String sessionLiveBase) {
        this.sessionId = sessionId;
        this.videoServerIp = serverIp;
        this.videoServerPort = serverPort;
        this.sessionHash = sessionHash;
        this.sessionBase = sessionBase;
        this.sessionLiveBase = sessionLiveBase;
    }

    public synchronized void addPacket(RtpPacket packet, boolean isLast) {
        packets.add(packet);
    }

    /**
     * Adds encoded frames as video packets (RTP payload type 1; pictures are 2), stamped with
     * their time in the clip in ms.
     */
    public synchronized void addFrames(int count, ByteBuffer[] buffers, int[] offsets, int[] sizes, double[] frameTimestamps,
                                       boolean[] isKeyFrames, boolean[] isFrameEnds) {
        // Frame i is sizes[i] bytes starting at offsets[i] in buffers[i], and every array must
        // hold at least count entries. For example, offsets[0]=16 and sizes[0]=1200 copy bytes 16
        // to 1215.
        for (int i = 0; i < count; i++) {
            byte[] data = new byte[sizes[i]];
            // duplicate shares the bytes but has its own position, so the caller's buffer position
            // is left unchanged.
            ByteBuffer buffer = buffers[i].duplicate();
            buffer.position(offsets[i]);
            buffer.get(data);
            addVideoPacket(data, frameTimestamps[i], isFrameEnds[i]);
        }
    }

    /**
     * Encodes a camera frame through the native clip data and adds it as a video packet.
     */
    public synchronized void encodeFrame(byte[] data, int length, double[] timeNs, byte[] freezeFrame, int[] freezeFrameBuffSize,
                                         int flags, int[] outSize, int[] outFlags) {
        byte[] encoded = nativeClipData.encodeFrame(data, length, timeNs, freezeFrame, freezeFrameBuffSize, flags, outSize, outFlags);
        // A null result means no output for this frame, so no packet is made and no sequence
        // number is used.
        if (encoded != null) {
            // Stamped with the native data's current timestamp rather than the input time, and
            // always marked as a frame end.
            addVideoPacket(encoded, nativeClipData.getCurrentTimestamp(), true);
        }
    }

    private void addVideoPacket(byte[] data, double timestamp, boolean frameEnd) {
        // The timestamp is truncated to int (1234.9 ms becomes 1234), and clipNumber is narrowed
        // from long to int.
        RtpPacket packet = RtpDataPacket.create((byte) 1, sequenceNumber++, (int) timestamp, (int) clipNumber, frameEnd);
        ((RtpDataPacket) packet).setPayload(data, 0, data.length);
        addPacket(packet, false);
    }

    public synchronized List<RtpPacket> getPackets() {
        // Returns a copy, so callers can iterate while frames keep being added.
        return new ArrayList<RtpPacket>(packets);
    }

    /**
     * Closes the clip. Returns true when the clip had already finished itself, false when the
     * caller still has to finish it.
     */
    public boolean stop(byte stopReason) {
        closed.set(true);
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFailed() {
        // Any nonzero inherited errorCode counts as failed.
        return errorCode != 0;
    }

    // A clip streams while it has a video server to send to.
    public boolean isStreaming() {
        return !TextUtils.isEmpty(videoServerIp) && !TextUtils.isEmpty(videoServerPort);
    }

    public ResponseObject_ClipDetails getClipDetails() {
        ResponseObject_ClipDetails details = new ResponseObject_ClipDetails();
        details.uid = uid;
        details.sessionId = sessionId;
        details.clipNumber = clipNumber;
        details.startTime = sessionStartTime;
        details.endTime = endTime;
        // Counts through a copy of the packet list, under the clip's lock.
        details.packetCount = getPackets().size();
        details.errorCode = errorCode;
        return details;
    }
}
