package com.ixbeto.glideapp.Utils;

import android.provider.Settings;
import android.util.Log;

import com.ixbeto.glideapp.GlideApplication;

public class Utils {

    // level is an Android Log priority (Log.VERBOSE ... Log.ASSERT)
    public static void log(String tag, String message, int level) {
        Log.println(level, tag, message);
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(GlideApplication.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
