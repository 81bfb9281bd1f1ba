/*
 * Counts, in a private preferences file, how many times full screen is opened, keeping one counter
 * for each view finder variant.
 */
package com.ixbeto.glideapp.chatHistory;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

/**
 * The view finder A/B test's results: how often each variant's user opens full screen.
 */
public class ViewfinderAbTestManager {

    public static void reportFullScreenOpened() {
        SharedPreferences prefs = GlideApplication.appContext.getSharedPreferences("viewfinder_ab_test", Context.MODE_PRIVATE);
        // For a variant named B the key is "fullScreenOpened_B"; a new variant starts a new
        // counter and the old one is left.
        String key = "fullScreenOpened_" + SharedPrefsManager.getInstance().getViewFinderVariant();
        // apply writes to disk in the background, but later reads in this process see the new
        // count at once.
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
        // Priority 4 is Log.INFO.
        Utils.log("ViewfinderAbTestManager", "reportFullScreenOpened() " + key, 4);
    }
}
