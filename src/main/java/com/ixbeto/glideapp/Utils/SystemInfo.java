/*
 * Reads remote-config values from private shared preferences, with a fixed default in each named
 * getter. The generic getters take their default from the caller. It needs
 * GlideApplication.appContext, so it works only after the application's onCreate.
 */
package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixbeto.glideapp.GlideApplication;

/**
 * The remote-config values, kept in the "remote_config" preferences that the config server's
 * answer fills. A value that no server sent keeps the default its caller passes.
 */
public class SystemInfo {

    /**
     * Looked up on each call, so a value the config answer writes is seen by the next read.
     */
    private static SharedPreferences config() {
        return GlideApplication.appContext.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return config().getString(key, defaultValue);
    }

    public static boolean isLoggingEnabled() {
        // Logging stays on until the config turns it off.
        return config().getBoolean("loggingEnabled", true);
    }

    public static boolean isInviteAnalyticsDue() {
        return config().getBoolean("inviteAnalyticsDue", false);
    }

    public static long getCurrentTimeMs() {
        // The device's wall-clock time; it does not come from the config.
        return System.currentTimeMillis();
    }

    public static boolean isQuickReplySupported() {
        return config().getBoolean("quickReplySupported", false);
    }

    public static long getConfigLong(String key, long defaultValue) {
        return config().getLong(key, defaultValue);
    }

    /**
     * A key stored under a different type makes SharedPreferences throw ClassCastException rather
     * than return the default.
     */
    public static int getInt(String key, int defaultValue) {
        return config().getInt(key, defaultValue);
    }

    /**
     * The longest recording, in seconds.
     */
    public static int getMaxRecordingSeconds() {
        // 60 seconds when the config sets no value.
        return config().getInt("maxRecordingSeconds", 60);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return config().getBoolean(key, defaultValue);
    }
}
