/*
 * Static helpers that read device state through Android services: the network type, a usable
 * external-storage folder checked for free space, and whether the screen is narrow enough to
 * stretch video.
 */
package renlario.client.application;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import renlario.client.MainApp;

import java.io.File;

public class Utils {

    /**
     * 1 on Wi-Fi, -1 without a network, 0 on any other (carrier) network.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // Any connected type other than Wi-Fi, Ethernet for example, also returns 0.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }

    /**
     * The SDK's folder on external storage, ending with '/', or "ERROR_EXTERNAL_MEMORY_UNMOUNTED"
     * or "ERROR_LOW_MEMORY" (under 10 MB free).
     */
    public static String getExternalStoragePath() {
        File externalDir = MainApp.getAppContext().getExternalFilesDir(null);
        if (externalDir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "ERROR_EXTERNAL_MEMORY_UNMOUNTED";
        }
        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes; exactly that much free space passes.
        if (new StatFs(externalDir.getPath()).getAvailableBytes() < 10L * 1024 * 1024) {
            return "ERROR_LOW_MEMORY";
        }
        // Success and both failures share one String return, so the result must be checked against
        // the two error texts before it is used as a path.
        return externalDir.getPath() + "/renlario/";
    }

    /**
     * Phones fill the preview view and crop the overflow; tablets (600 dp and wider) show the
     * whole preview.
     */
    public static boolean shouldStretchVideo(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }
}
