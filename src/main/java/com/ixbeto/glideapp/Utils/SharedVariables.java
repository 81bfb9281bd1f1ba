/*
 * Reads the user's stored identity values from the default shared preferences.
 */
package com.ixbeto.glideapp.Utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's identity, kept in the default preferences once registration has stored it.
 */
public class SharedVariables {

    public static String getGlideId(Context context) {
        // Null until registration stores "glideId". GlideApplication treats null as not
        // registered.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("glideId", null);
    }

    public static String getPhoneNumber(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("phoneNumber", null);
    }
}
