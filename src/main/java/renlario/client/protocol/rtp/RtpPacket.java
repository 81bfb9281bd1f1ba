/*
 * Immutable header fields plus a payload that subclasses fill in; toBytes serialises them for
 * sending, and toString formats them for logs.
 */
package renlario.client.protocol.rtp;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An RTP packet as RFC 3550 lays it out: a 12-byte header (version 2, no padding, extension or
 * CSRCs; marker and payload type; sequence number; timestamp; SSRC), then the payload.
 */
public class RtpPacket {
    protected final byte payloadType;
    protected final int sequenceNumber;
    protected final int timestamp;
    protected final int ssrc;
    protected final boolean marker;
    /**
     * Empty by default, so a packet whose subclass sets no payload serialises to the bare 12-byte
     * header.
     */
    protected byte[] payload = new byte[0];

    protected RtpPacket(byte payloadType, int sequenceNumber, int timestamp, int ssrc, boolean marker) {
        this.payloadType = payloadType;
        this.sequenceNumber = sequenceNumber;
        this.timestamp = timestamp;
        this.ssrc = ssrc;
        this.marker = marker;
    }

    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(12 + payload.length);
        buffer.put((byte) 0x80);
        // The marker is the top bit and the payload type the low seven bits; for example, the
        // marker set with type 96 gives 0xE0.
        buffer.put((byte) ((marker ? 0x80 : 0) | (payloadType & 0x7F)));
        // ByteBuffer writes big-endian, which is network order. The sequence number keeps only its
        // low 16 bits, so 70000 goes out as 4464.
        buffer.putShort((short) sequenceNumber);
        buffer.putInt(timestamp);
        buffer.putInt(ssrc);
        buffer.put(payload);
        // The buffer was sized exactly, so its backing array is the whole packet.
        return buffer.array();
    }

    @Override
    public String toString() {
        // The mask prints the same 16-bit sequence number that toBytes sends.
        return getClass().getSimpleName() + "{pt=" + payloadType + ", seq=" + (sequenceNumber & 0xFFFF) + ", ts=" + timestamp
                + ", ssrc=0x" + Integer.toHexString(ssrc) + ", marker=" + marker + ", payload=" + Arrays.toString(payload) + '}';
    }
}
