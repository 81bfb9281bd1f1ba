package com.google.android.gms.wearable;

/**
 * Stand-in for a Wearable node (see Wearable): a device paired with this one.
 */
public interface Node {
    /**
     * The real Node also has getDisplayName and isNearby.
     */
    String getId();
}
