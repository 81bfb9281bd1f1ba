package com.google.android.gms.wearable;

/**
 * Stand-in for a data item to put (see Wearable).
 */
public class PutDataRequest {
    private final String path;
    private final DataMap dataMap;
    private boolean urgent;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public String getPath() {
        return path;
    }

    /**
     * The real PutDataRequest carries bytes and has no getDataMap.
     */
    public DataMap getDataMap() {
        return dataMap;
    }
}
