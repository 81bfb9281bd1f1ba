/*
 * Static helpers for the rest of the app. Most of them read resources, settings or the display
 * through GlideApplication.appContext, so that context must be set before they are called. The
 * helpers cover Android logging at a given priority, the device id, dp-to-pixel conversion and
 * screen size, tinting and centring an overlay bitmap, and describing intents for logs. They also
 * cover the offline check, a TextView's compound drawables and readying a view shown as a dialog.
 * The only state is the shared Random.
 */
package com.ixbeto.glideapp.Utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixbeto.glideapp.GlideApplication;

import java.util.Random;

public class Utils {

    /**
     * One unseeded generator shared by every caller; the field is public and not final, so any
     * caller can replace it.
     */
    public static Random random = new Random();

    // level is an Android Log priority (Log.VERBOSE ... Log.ASSERT)
    public static void log(String tag, String message, int level) {
        Log.println(level, tag, message);
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(GlideApplication.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel: at density 2.75, 10dp gives 27.5, which rounds to 28.
        return Math.round(dp * GlideApplication.appContext.getResources().getDisplayMetrics().density);
    }

    /**
     * The screen's height at [0] and width at [1], in pixels.
     */
    public static int[] getScreenSize() {
        DisplayMetrics metrics = GlideApplication.appContext.getResources().getDisplayMetrics();
        // Height comes first, the reverse of the usual width-then-height order, and both follow
        // the current orientation.
        return new int[]{metrics.heightPixels, metrics.widthPixels};
    }

    /**
     * A copy of background with overlay drawn in the given colour, scaled to fit a width x height
     * box and centred; the box is cut to the background.
     */
    public static Bitmap drawOverlay(Bitmap background, Bitmap overlay, int width, int height, int color) {
        // Drawing happens on a mutable ARGB_8888 copy, so the caller's background bitmap is left
        // unchanged.
        Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        // The box is first clamped to the background, then the smaller ratio keeps the overlay's
        // aspect. For a 200x100 background, a 300x300 box and a 50x50 overlay, the limits become
        // 200 and 100, the ratios 4 and 2, and the scale 2. The overlay is then drawn at 100x100
        // with left 50 and top 0. The scale can exceed 1, so small overlays are enlarged.
        float scale = Math.min((float) Math.min(width, result.getWidth()) / overlay.getWidth(),
                (float) Math.min(height, result.getHeight()) / overlay.getHeight());
        int overlayWidth = Math.round(overlay.getWidth() * scale);
        int overlayHeight = Math.round(overlay.getHeight() * scale);
        int left = (result.getWidth() - overlayWidth) / 2;
        int top = (result.getHeight() - overlayHeight) / 2;
        // FILTER_BITMAP_FLAG smooths the scaled overlay; SRC_IN keeps the overlay's alpha but
        // paints every visible pixel in the given colour, giving a solid silhouette.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(overlay, null, new Rect(left, top, left + overlayWidth, top + overlayHeight), paint);
        return result;
    }

    /**
     * "tag.method(): action {extras}", for logs; withExtras false leaves out the extras.
     */
    public static String describeIntent(String tag, String method, Intent intent, boolean withExtras) {
        // A null action is appended as the text "null".
        StringBuilder description = new StringBuilder(tag).append('.').append(method).append("(): ").append(intent.getAction());
        Bundle extras = intent.getExtras();
        if (withExtras && extras != null) {
            for (String key : extras.keySet()) {
                // Each value is appended through its string form, nulls as "null", in the Bundle's
                // own key order.
                description.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return description.toString();
    }

    /**
     * No network is connected.
     */
    public static boolean isOffline() {
        return renlario.client.application.Utils.getNetworkType(GlideApplication.appContext) == -1;
    }

    /**
     * Resource ids of the drawables around the text; 0 for none.
     */
    public static void setDrawables(TextView view, int left, int top, int right, int bottom) {
        // Each drawable is sized to its intrinsic bounds; an id of 0 leaves that side empty.
        view.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    /**
     * Readies a view shown as a dialog over the activity: it takes focus, so the back key reaches
     * it, and gets the background colour when one is given. With resizeForKeyboard the window
     * shrinks for the keyboard.
     */
    public static void setupDialogView(Activity activity, View view, boolean resizeForKeyboard, int backgroundColor) {
        // The mode is set on the activity's window, so it applies to everything in that window,
        // not only to this view.
        if (resizeForKeyboard) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // 0 means no colour, so a fully transparent black cannot be set this way.
        if (backgroundColor != 0) {
            view.setBackgroundColor(backgroundColor);
        }
        // Focusable in touch mode lets requestFocus succeed while the user is touching the screen
        // rather than using a keyboard.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }
}
