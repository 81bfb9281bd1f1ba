/*
 * Device and network descriptions for log events, read from ConnectivityManager and Build.
 */
package com.ixbeto.glideapp.logger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class GlideLoggerUtils {

    // The active network's type name ("WIFI", "MOBILE", ...), or "NONE" without one.
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give "NONE".
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? "NONE" : info.getTypeName();
    }

    public static String getDeviceModel() {
        // Manufacturer and model joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    // Maker, model and Android version, e.g. "Google Pixel 7 / 14 (34)".
    public static String getDeviceInfo() {
        return getDeviceModel() + " / " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }
}
