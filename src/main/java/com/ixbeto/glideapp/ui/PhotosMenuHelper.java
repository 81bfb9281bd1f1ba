/*
 * Launches a fixed third-party app through the application context, falling back to its store
 * page.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixbeto.glideapp.GlideApplication;

/**
 * Sharing to other apps.
 */
public class PhotosMenuHelper {

    /**
     * Opens Snapchat, or its store page when it is not installed.
     */
    public static void onSnapChatClicked() {
        Context context = GlideApplication.appContext;
        // getLaunchIntentForPackage also returns null for an installed package with no launcher
        // activity, and that null picks the market: URI too.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.snapchat.android");
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.snapchat.android"));
        }
        // The flag is required because the context is the Application, not an Activity; if no app
        // handles the market: URI, startActivity throws ActivityNotFoundException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
