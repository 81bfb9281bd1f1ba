/*
 * End-of-clip packet, built only through create, that carries a stop-reason byte.
 */
package renlario.client.protocol.rtp;

/**
 * Ends a clip: a marked packet whose one-byte payload is the stop reason.
 */
public class RtpEndPacket extends RtpPacket {

    private RtpEndPacket(byte stopReason) {
        // Payload type, sequence number, timestamp and SSRC are all zero; only the marker bit is
        // set.
        super((byte) 0, 0, 0, 0, true);
        payload = new byte[]{stopReason};
    }

    public static RtpPacket create(byte stopReason) {
        return new RtpEndPacket(stopReason);
    }
}
