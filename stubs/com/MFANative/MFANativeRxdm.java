package com.MFANative;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Stand-in for the SDK maker's native video receiver, which can't be had here. It takes every
 * byte put in its packet buffer as received and keeps it; it decodes nothing.
 */
public class MFANativeRxdm {
    private final ByteBuffer packetBuffer;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private boolean stopped = false;

    public MFANativeRxdm(ByteBuffer packetBuffer) {
        this.packetBuffer = packetBuffer;
    }

    /**
     * Takes the first totalSize bytes of the packet buffer. Returns the bytes left over for the
     * next call, always 0 here, or -1 once stopped.
     */
    public synchronized int processPacketBuffer(int totalSize) {
        if (stopped) {
            return -1;
        }
        ByteBuffer data = packetBuffer.duplicate();
        data.position(0);
        byte[] bytes = new byte[totalSize];
        data.get(bytes);
        received.write(bytes, 0, totalSize);
        return 0;
    }

    /**
     * Receiving, until stopped.
     */
    public synchronized boolean isActive() {
        return !stopped && received.size() > 0;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    public synchronized void stop() {
        stopped = true;
    }

    public synchronized byte[] getReceived() {
        return received.toByteArray();
    }
}
