package com.MFANative;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the SDK maker's native clip-data library, which can't be had here. It appends each
 * frame written to the named file, until it is released; the mp4 frames go to the same file. Its
 * frame "encoding" passes the camera frame through as it is.
 */
public class MFANativeClipData {
    private final long createdNs = System.nanoTime();
    private boolean released = false;
    private String fileName;

    /**
     * Frame flags of the native encoder.
     */
    public enum a_2 {
        Unknown;

        public int zc() {
            return ordinal();
        }
    }

    /**
     * Appends the first size bytes of data to fileName. The size and rates describe the stream to
     * the native muxer and are not stored here. False once released, or when the file can't be
     * written.
     */
    public synchronized boolean writeVideoFrame(String fileName, long maxDurationMs, int width, int height, int frameRate, int bitRate, byte[] data, int size) {
        if (released) {
            return false;
        }
        this.fileName = fileName;
        try (FileOutputStream out = new FileOutputStream(fileName, true)) {
            out.write(data, 0, size);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Milliseconds since the clip data was made.
     */
    public double getCurrentTimestamp() {
        return (System.nanoTime() - createdNs) / 1e6;
    }

    public double getCaptureTimestamp() {
        return getCurrentTimestamp();
    }

    /**
     * Appends the encoded mp4 frames to the file that writeVideoFrame started.
     */
    public synchronized void addMp4Frames(int count, ByteBuffer[] buffers, int[] offsets, int[] sizes, double[] frameTimestamps,
                                          boolean[] isKeyFrames, boolean[] isFrameEnds) {
        if (released || fileName == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(fileName, true)) {
            for (int i = 0; i < count; i++) {
                byte[] frame = new byte[sizes[i]];
                ByteBuffer buffer = buffers[i].duplicate();
                buffer.position(offsets[i]);
                buffer.get(frame);
                out.write(frame);
            }
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Encodes one camera frame and returns it. A freeze-frame buffer, when given, gets a copy of
     * the frame, and outSize says 0; otherwise outSize says 1. Null once released.
     */
    public synchronized byte[] encodeFrame(byte[] data, int length, double[] timeNs, byte[] freezeFrame, int[] freezeFrameBuffSize,
                                           int flags, int[] outSize, int[] outFlags) {
        if (released) {
            return null;
        }
        if (freezeFrame != null && freezeFrameBuffSize[0] > 0) {
            freezeFrameBuffSize[0] = Math.min(length, freezeFrameBuffSize[0]);
            System.arraycopy(data, 0, freezeFrame, 0, freezeFrameBuffSize[0]);
            outSize[0] = 0;
        } else {
            outSize[0] = 1;
        }
        byte[] encoded = new byte[length];
        System.arraycopy(data, 0, encoded, 0, length);
        return encoded;
    }

    public synchronized void release() {
        released = true;
    }
}
