/*
 * A thin Java wrapper around a native receiver that reads incoming bytes from one 64 KiB direct
 * ByteBuffer. The player state is derived on demand: the receiver's stopped flag wins over the
 * Java-side paused flag. A writer gets the buffer, fills it, then calls release to clear it. Both
 * of those methods are synchronized on the player, so a clear never overlaps a hand-out.
 */
package renlario.client;

import com.MFANative.MFANativeRxdm;

import java.nio.ByteBuffer;

/**
 * The SDK's player. Its native receiver takes the video packets as they come, from a watch
 * channel through the packet buffer.
 */
public class MFAPlayer {
    public static final int PLAYER_STATE_PREPARED = 2;
    public static final int PLAYER_STATE_STOPPED = 4;
    public static final int PLAYER_STATE_PAUSED = 6;

    public final MFANativeRxdm nativeRxdm;
    /**
     * Direct so the native side can address its memory; the same 65536-byte buffer is reused for
     * every packet.
     */
    private final ByteBuffer packetBuffer = ByteBuffer.allocateDirect(65536);
    /**
     * Nothing here sets it back to false, so once paused the state stays PAUSED until the receiver
     * stops.
     */
    private volatile boolean paused;

    public MFAPlayer() {
        nativeRxdm = new MFANativeRxdm(packetBuffer);
    }

    /**
     * Prepared, or paused, until its receiver stops.
     */
    public int getPlayerState() {
        // Stopped is checked first, so a paused player that stops reports STOPPED.
        return nativeRxdm.isStopped() ? PLAYER_STATE_STOPPED : paused ? PLAYER_STATE_PAUSED : PLAYER_STATE_PREPARED;
    }

    public void pause() {
        paused = true;
    }

    /**
     * The buffer that incoming bytes are put in for the receiver; null once the player stopped.
     */
    public synchronized ByteBuffer getPacketBufferForWearableChannel() {
        return nativeRxdm.isStopped() ? null : packetBuffer;
    }

    public synchronized void releasePacketBufferForWearableChannel() {
        // clear resets position and limit for the next fill but leaves the bytes in place.
        packetBuffer.clear();
    }

    public boolean isEOS() {
        return nativeRxdm.isStopped();
    }
}
