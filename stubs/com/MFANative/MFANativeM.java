package com.MFANative;

/**
 * Stand-in for the SDK maker's native video encoder, which can't be had here. It keeps the
 * encoder's settings and state; the frames themselves go through MFANativeClipData.
 */
public class MFANativeM {
    private boolean initialized = false;
    private int width;
    private int height;
    private int bitRate;
    private int frameRate;
    private int iFrameInterval;
    private int rotation;

    /**
     * True once initialized.
     */
    public boolean Kr() {
        return initialized;
    }

    /**
     * Initializes the encoder for the camera size, the destination size and the rates. The codec
     * config buffer is left empty: this stand-in writes no SPS/PPS. False for an empty size.
     */
    public boolean zc(int maxAttempts, int iWidth, int iHeight, int destWidth, int destHeight, int bitRate, int bitRateToTry,
                      int frameRate, int rotateDegrees, int videoBitrate, int iFrameInterval, int profile, int level,
                      boolean flag, byte[] csdBuff, int[] csdSize, long codecHandle, long codecCreateTS) {
        if (destWidth <= 0 || destHeight <= 0) {
            return false;
        }
        width = destWidth;
        height = destHeight;
        this.bitRate = bitRateToTry > 0 ? bitRateToTry : bitRate;
        this.frameRate = frameRate;
        this.iFrameInterval = iFrameInterval;
        this.rotation = rotateDegrees;
        csdSize[0] = 0;
        initialized = true;
        return true;
    }

    /**
     * Ready to encode.
     */
    public boolean UK() {
        return initialized;
    }

    /**
     * Releases the encoder.
     */
    public void zc() {
        initialized = false;
    }

    /**
     * New rates and rotation for the running encoder.
     */
    public void zc(int newBitRate, int newFrameRate, int newIFrameInterval, int newLevel, int newRotationDegrees) {
        bitRate = newBitRate;
        frameRate = newFrameRate;
        iFrameInterval = newIFrameInterval;
        rotation = newRotationDegrees;
    }

    /**
     * Sets an encoder option; only an initialized encoder takes one.
     */
    public boolean zc(int key, int value, int timeoutUs) {
        return initialized;
    }
}
