/*
 * Sets up the app when its process starts and holds app-wide state that other classes read through
 * static fields and helpers. In onCreate it publishes its context, sends a heartbeat, creates the
 * notification channels and asks Wearable for connected nodes. It also registers lifecycle
 * callbacks that count started activities, so a session starts when the first one starts and ends
 * when the last one stops. The static helpers return lazily made shared objects, the last resumed
 * screen, the foreground state, build flags and registration state. Those that read appContext
 * work only after onCreate has run.
 */
package com.ixbeto.glideapp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.managers.GlideCameraManager;
import com.ixbeto.glideapp.managers.GlideNotificationService;

import java.util.List;

import renlario.client.MainApp;

public class GlideApplication extends MainApp {

    /**
     * Set to this application in onCreate. The helpers below, and the database, remote-config and
     * Volley singletons, read it, so none of them may be used before onCreate.
     */
    public static Context appContext;
    public static Context applicationContext;
    /**
     * Set while a paired watch mirrors the notifications.
     */
    public static boolean wearableEnabled = false;

    private static Handler handler;
    private static GlideCameraManager cameraManager;
    private static String lastScreen;
    /**
     * The number of activities between onStart and onStop. A value above zero means some activity
     * is visible, which isInForeground reports.
     */
    private static int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        applicationContext = getApplicationContext();
        startedActivities = 0;

        GlideLogger.getInstance().sendHeartbeat(true);
        GlideNotificationService.createNotificationChannels();
        // The node query finishes later: wearableEnabled stays false until it succeeds, becomes
        // true when at least one node is connected, and a failed query leaves it as it was.
        Wearable.getNodeClient(this).getConnectedNodes().addOnSuccessListener(new OnSuccessListener<List<Node>>() {
            @Override
            public void onSuccess(List<Node> nodes) {
                wearableEnabled = !nodes.isEmpty();
            }
        });
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Post-increment compares the old count, so only the step from 0 to 1 opens a
                // session. Going from activity A to B, B starts (1 to 2) before A stops (2 to 1),
                // so no new session is logged.
                if (startedActivities++ == 0) {
                    GlideLogger.getInstance().updateForegroundMs();
                    GlideLogger.getInstance().logSessionStart();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The simple class name of the latest resumed activity, which getLastScreen
                // returns.
                lastScreen = activity.getClass().getSimpleName();
                GlideLogger.getInstance().markActivityTime();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Pre-decrement: only the step from 1 to 0 ends the session. The flag passed says
                // whether a Glide id is stored at that moment.
                if (--startedActivities == 0) {
                    GlideLogger.getInstance().logSessionEnd(SharedVariables.getGlideId(GlideApplication.this) != null);
                    GlideLogger.getInstance().resetForegroundState();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Handler getHandler() {
        // Made on first use and bound to the main looper, so anything posted to it runs on the UI
        // thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Synchronized so concurrent first calls still share a single camera manager.
     */
    public static synchronized GlideCameraManager getCameraManager() {
        if (cameraManager == null) {
            cameraManager = new GlideCameraManager();
        }
        return cameraManager;
    }

    public static String getLastScreen() {
        return lastScreen;
    }

    public static boolean isInForeground() {
        return startedActivities > 0;
    }

    // A release (not debuggable) build talks to the production services.
    public static boolean isProduction() {
        // Masks the debuggable bit. When the bit is set the result is non-zero and this returns
        // false; when it is clear it returns true.
        return (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * Registered once the user's Glide id is stored.
     */
    public static boolean isRegistered() {
        return SharedVariables.getGlideId(appContext) != null;
    }

    /**
     * The user's Glide id; empty before registration.
     */
    public static String getMyGlideId() {
        String glideId = SharedVariables.getGlideId(appContext);
        // Turns the missing id into an empty string, so callers never get null.
        return glideId == null ? "" : glideId;
    }

    /**
     * A screen at least 600 dp on its shorter side.
     */
    public static boolean isTablet() {
        return appContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isReleaseBuild() {
        return isProduction();
    }

    // The serving cell's signal strength, or null when unknown.
    public Object getSignalStrength() {
        // Returns null when the telephony service or its reading is missing. When the reading
        // lists per-cell strengths, the first CellSignalStrength is returned instead of the whole
        // SignalStrength, so callers may get either type.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        SignalStrength signalStrength = telephonyManager == null ? null : telephonyManager.getSignalStrength();
        if (signalStrength == null || signalStrength.getCellSignalStrengths().isEmpty()) {
            return signalStrength;
        }
        return signalStrength.getCellSignalStrengths().get(0);
    }
}
