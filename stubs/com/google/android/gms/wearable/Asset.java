package com.google.android.gms.wearable;

/**
 * Stand-in for a Wearable asset (see Wearable): a blob of bytes.
 */
public class Asset {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data);
    }

    public byte[] getData() {
        return data;
    }
}
