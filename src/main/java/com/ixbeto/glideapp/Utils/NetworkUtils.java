/*
 * Turns a Volley error into a short text for logs and reports.
 */
package com.ixbeto.glideapp.Utils;

import com.android.volley.VolleyError;

/**
 * Helpers for the app's network requests.
 */
public class NetworkUtils {

    /**
     * The HTTP status when the server answered, else the error's kind and message.
     */
    public static String getErrorMessage(VolleyError error) {
        if (error.networkResponse != null) {
            return "HTTP " + error.networkResponse.statusCode;
        }
        // A TimeoutError with no message gives just "TimeoutError". The error itself must not be
        // null.
        return error.getClass().getSimpleName() + (error.getMessage() == null ? "" : ": " + error.getMessage());
    }
}
