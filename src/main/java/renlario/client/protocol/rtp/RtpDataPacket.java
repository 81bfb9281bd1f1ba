/*
 * Data packet whose factory returns the base RtpPacket type; the payload starts empty and is set
 * afterwards from a byte range.
 */
package renlario.client.protocol.rtp;

import java.util.Arrays;

public class RtpDataPacket extends RtpPacket {

    private RtpDataPacket(byte payloadType, int sequenceNumber, int timestamp, int ssrc, boolean marker) {
        super(payloadType, sequenceNumber, timestamp, ssrc, marker);
    }

    public static RtpPacket create(byte payloadType, int sequenceNumber, int timestamp, int ssrc, boolean marker) {
        return new RtpDataPacket(payloadType, sequenceNumber, timestamp, ssrc, marker);
    }

    public void setPayload(byte[] data, int offset, int length) {
        // The payload is a copy, so the caller may reuse its buffer. A range past the end of data
        // is padded with zeros, and a negative or too-large offset throws.
        payload = Arrays.copyOfRange(data, offset, offset + length);
    }
}
