/*
 * Sends error reports to the app log and reads the experiments switch from remote config.
 */
package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.util.Log;

public class AppInfo {

    public static void reportError(Context context, String message, boolean fatal, Throwable throwable, String details) {
        // Builds one ERROR entry: the message with " (fatal)" added when fatal, then the stack
        // trace and the details on their own lines, each only when it is non-null.
        Utils.log("AppInfo", "reportError() " + message + (fatal ? " (fatal)" : "")
                + (throwable != null ? "\n" + Log.getStackTraceString(throwable) : "")
                + (details != null ? "\n" + details : ""), Log.ERROR);
    }

    /**
     * A/B experiments run only where remote config turns them on.
     */
    public static boolean isExperimentEnabled() {
        return SystemInfo.getBoolean("experimentsEnabled", false);
    }
}
