/*
 * Public fields describing one recorded clip for the server, with a toString for logs.
 */
package renlario.client.protocol.responsecontainers;

/**
 * What the server is told of a recorded clip.
 */
public class ResponseObject_ClipDetails {
    public String uid;
    public String sessionId;
    public long clipNumber;
    public long startTime;
    public long endTime;
    public int packetCount;
    public int errorCode;

    @Override
    public String toString() {
        // Quotes the two strings and prints every field, so a missing id shows as 'null'.
        return "ClipDetails{uid='" + uid + "', sessionId='" + sessionId + "', clipNumber=" + clipNumber + ", startTime=" + startTime + ", endTime=" + endTime + ", packetCount=" + packetCount + ", errorCode=" + errorCode + '}';
    }
}
