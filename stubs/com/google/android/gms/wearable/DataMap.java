package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Wearable data map (see Wearable): typed values by key.
 */
public class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public void putAll(DataMap other) {
        values.putAll(other.values);
    }

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * A value of another type throws ClassCastException here; the real DataMap logs it and returns
     * null.
     */
    public String getString(String key) {
        return (String) values.get(key);
    }

    public Asset getAsset(String key) {
        return (Asset) values.get(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }
}
