/*
 * Keeps the app's small persistent settings in one private preferences file: log file sequence and
 * offsets, failure timestamps, foreground time, the view finder variant, the video aspect ratio
 * and named one-way flags. Every getter reads the file afresh and every setter writes with
 * apply(), so the disk write is asynchronous while a read right after a write in the same process
 * already sees the new value.
 */
package com.ixbeto.glideapp.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixbeto.glideapp.GlideApplication;

public class SharedPrefsManager {

    /**
     * Volatile so that the double-checked lazy creation below hands other threads a fully built
     * instance.
     */
    private static volatile SharedPrefsManager instance;
    private static final Object instanceLock = new Object();

    public static SharedPrefsManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new SharedPrefsManager();
                }
                instanceLock.notifyAll();
            }
        }
        return instance;
    }

    /**
     * Fetched on every call rather than cached, so GlideApplication.appContext must be set before
     * any accessor runs.
     */
    private SharedPreferences prefs() {
        return GlideApplication.appContext.getSharedPreferences("glide_prefs", Context.MODE_PRIVATE);
    }

    public int getLogFileSequence() {
        // Starts at 1 when nothing has been stored yet.
        return prefs().getInt("logFileSequence", 1);
    }

    public void setLogFileSequence(int sequence) {
        prefs().edit().putInt("logFileSequence", sequence).apply();
    }

    public String getLogFileOffsets() {
        // Stored as a string, "{}" until first set.
        return prefs().getString("logFileOffsets", "{}");
    }

    public void setLogFileOffsets(String offsets) {
        prefs().edit().putString("logFileOffsets", offsets).apply();
    }

    public void markLoggingFailure() {
        // Records only when the last failure happened, as wall-clock milliseconds, overwriting any
        // earlier one.
        prefs().edit().putLong("loggingFailure", System.currentTimeMillis()).apply();
    }

    public long getServerTimeOffset() {
        return prefs().getLong("serverTimeOffset", 0L);
    }

    public long getLastKinesisFailure() {
        return prefs().getLong("lastKinesisFailure", 0L);
    }

    public void setLastKinesisFailure(long time) {
        prefs().edit().putLong("lastKinesisFailure", time).apply();
    }

    public long getForegroundMs() {
        return prefs().getLong("foregroundMs", 0L);
    }

    public void setForegroundMs(long foregroundMs) {
        prefs().edit().putLong("foregroundMs", foregroundMs).apply();
    }

    /**
     * The view finder's A/B variant, 1 to 8; 0 until one is chosen.
     */
    public int getViewFinderVariant() {
        return prefs().getInt("viewFinderVariant", 0);
    }

    public void setViewFinderVariant(int variant, boolean randomlyChosen) {
        // Whether the variant was picked at random is stored beside it in the same edit, so both
        // values land together.
        prefs().edit().putInt("viewFinderVariant", variant).putBoolean("viewFinderVariantRandom", randomlyChosen).apply();
    }

    /**
     * The recorded video's width over its height; portrait 9:16 until the camera says otherwise.
     */
    public float getVideoAspectRatio() {
        return prefs().getFloat("videoAspectRatio", 0.5625f);
    }

    public boolean isFlagSet(String flag) {
        // Flags live under "flag_" plus the name, so "intro" is the key "flag_intro"; a flag reads
        // false until set, and nothing here clears one once it is set.
        return prefs().getBoolean("flag_" + flag, false);
    }

    public void setFlag(String flag) {
        prefs().edit().putBoolean("flag_" + flag, true).apply();
    }
}
