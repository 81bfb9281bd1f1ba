package com.MFANative;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the SDK maker's native clip-data library, which can't be had here. It appends each
 * frame written to the named file, until it is released.
 */
public class MFANativeClipData {
    private boolean released = false;

    /**
     * Appends the first size bytes of data to fileName. The four ints (width, height, rate and
     * bit rate, or a sample's timing and size) describe the frame to the native muxer and are not
     * stored here. False once released, or when the file can't be written.
     */
    public synchronized boolean writeVideoFrame(String fileName, long maxDurationMs, int arg1, int arg2, int arg3, int arg4, byte[] data, int size) {
        if (released) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(fileName, true)) {
            out.write(data, 0, size);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void release() {
        released = true;
    }
}
