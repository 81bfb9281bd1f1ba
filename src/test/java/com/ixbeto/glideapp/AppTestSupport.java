/*
 * Test helpers with two jobs. newProcess uses reflection to clear the static singletons and caches
 * the app keeps, so the next test builds them against its own application. logToFiles should come
 * first, so that files get written and the folder starts empty; logged then polls those files for
 * the events the test waits on.
 */
package com.ixbeto.glideapp;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.ImageCacheManager;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.managers.GlideNotificationManager;
import com.ixbeto.glideapp.managers.GlideNotificationService;
import com.ixbeto.glideapp.managers.PresenceManager;
import com.ixbeto.glideapp.managers.SoundManager;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.model.QueuedNotificationManager;
import com.ixbeto.glideapp.ui.ViewFinder;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import renlario.client.RenlarioSDK;
import renlario.client.application.AppSettingsTest;

/**
 * The app's singletons outlive each test's app under Robolectric; this starts each test from a
 * new process. It also reads what the logger wrote.
 */
public class AppTestSupport {

    public static void newProcess() {
        // The old database helper is closed before its reference is dropped, so it is not left
        // open into the next test.
        Diablo1DatabaseHelper previous = ReflectionHelpers.getStaticField(Diablo1DatabaseHelper.class, "instance");
        if (previous != null) {
            previous.close();
        }
        for (Class<?> singleton : new Class<?>[]{Diablo1DatabaseHelper.class, QueuedNotificationManager.class, GlideVolleyServer.class,
                ImageCacheManager.class, GlideNotificationManager.class, PresenceManager.class, SoundManager.class,
                VideoManager.class, RenlarioSDK.class}) {
            // Each listed class must have a static field named instance, otherwise
            // ReflectionHelpers throws and the test fails.
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        ReflectionHelpers.setStaticField(GlideApplication.class, "cameraManager", null);
        // Unlike the other fields, this one is pointed at the current test's application rather
        // than cleared.
        ReflectionHelpers.setStaticField(GlideNotificationService.class, "context", GlideApplication.appContext);
        ReflectionHelpers.setStaticField(ViewFinder.class, "sizeParams", null);
        ReflectionHelpers.setStaticField(ViewFinder.class, "cachedWidth", 0);
    }

    /**
     * Mounts storage with room, so the logger writes its files from now on; returns their folder,
     * emptied of earlier tests' files (the logger keeps one folder for the process).
     */
    public static File logToFiles() {
        AppSettingsTest.mountStorage();
        File logDir = new File(GlideLogger.getInstance().getLogDirectory());
        // listFiles returns null for a missing or unreadable folder, which is treated as no files.
        File[] files = logDir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        return logDir;
    }

    /**
     * The logged events with this action, once there are at least count of them, or after 10 s.
     */
    public static List<JSONObject> logged(File logDir, int action, int count) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        // Every pass clears the list and rereads all files, since the logger may have appended
        // lines since the previous pass.
        do {
            events.clear();
            File[] files = logDir.listFiles();
            for (File file : files == null ? new File[0] : files) {
                for (String line : Files.readAllLines(file.toPath())) {
                    // Each line must be one JSON object; any other line throws and ends the wait.
                    JSONObject event = new JSONObject(line);
                    // optInt gives 0 when action is missing, so asking for action 0 also matches
                    // events without one.
                    if (event.optInt("action") == action) {
                        events.add(event);
                    }
                }
            }
            Thread.sleep(20);
        } while (events.size() < count && System.currentTimeMillis() < end);
        return events;
    }
}
