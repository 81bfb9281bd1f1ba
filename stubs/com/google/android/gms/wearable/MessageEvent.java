/*
 * The real MessageEvent also has getRequestId, which this interface lacks.
 */
package com.google.android.gms.wearable;

/**
 * Stand-in for a Wearable message (see Wearable).
 */
public interface MessageEvent {
    byte[] getData();

    String getPath();

    String getSourceNodeId();
}
