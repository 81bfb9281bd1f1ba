/*
 * Exercises GlideLogger, a singleton that outlives each test's app: a writer thread writes every
 * event as one JSON line into files in the logger's directory, some codes also go to Firebase
 * Analytics, and finished files are uploaded to Kinesis. setUp drains what was queued before the
 * test by logging a marker and waiting until it is on disk, then deletes every file and clears the
 * stored file offsets, so each test reads only its own lines. Because writing happens off the test
 * thread, checks go through waitFor, which polls a condition every 20 ms for up to 10 s. Remote
 * config is read from the "remote_config" shared preferences, which the tests edit to turn logging
 * off and to set Kinesis streams and keys.
 */
package com.ixbeto.glideapp.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import androidx.collection.ArrayMap;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.LandingPageActivity;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import kinesis.KinesisClient;

@RunWith(RobolectricTestRunner.class)
public class GlideLoggerTest {

    private GlideLogger logger;
    private File logDir;

    @Before
    public void setUp() {
        // Without mounted storage and 4 MB free the logger turns file logging off.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 total, free and available blocks for the external files directory,
        // enough to pass the free-space check.
        ShadowStatFs.registerStats(GlideApplication.appContext.getExternalFilesDir(null), 100000, 100000, 100000);
        logger = GlideLogger.getInstance();
        // The logger outlives each test's app: start each from the background, as a new process does.
        logger.resetForegroundState();
        logDir = new File(logger.getLogDirectory());
        // Events queued before this test, such as the start's heartbeat, are written before the
        // marker; then every file goes.
        logger.logEventWithOptions(150020, 999, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (JSONObject line : readLines()) {
                    if (line.optInt("options") == 999) {
                        return true;
                    }
                }
                return false;
            }
        });
        for (File file : logDir.listFiles()) {
            file.delete();
        }
        // The stored per-file offsets are set to an empty JSON object to match the now-empty
        // directory.
        SharedPrefsManager.getInstance().setLogFileOffsets("{}");
    }

    @Test
    public void eachLogCallWritesAJsonLineAndListedCodesGoToFirebase() throws Exception {
        ArrayMap<String, String> timed = new ArrayMap<>();
        // TIMESTAMP_UPTIME is 5000 ms before the current elapsed time; the line's actionTime must
        // then lie at least 4000 ms in the past, which leaves 1 s of slack.
        timed.put("TIMESTAMP_UPTIME", String.valueOf(SystemClock.elapsedRealtime() - 5000));
        ArrayMap<String, Object> data = new ArrayMap<>();
        data.put("detail", "x");
        ArrayMap<String, Object> contact = new ArrayMap<>();
        contact.put("phones", 2);

        logger.logClientEvent(GlideLoggerConsts.client_events.CLIENT_EVENTS_150020_VIEWFINDER_SIZE_TOGGLED, 1, null);
        logger.logOsEvent(150021, -1, null);
        logger.logEventWithTimestamp(500500, timed);
        logger.logKinesisMessageTransaction(GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_204_SDK_UPLOAD_STARTED,
                "m1", "mc1", "video", "t1", Collections.singleton("t2"), Collections.singleton("g2"), data);
        logger.logMessageDisplay(403, "m2", "video", 0d, "t1", "g3", KinesisMessageTransactions409NotificationDisplayType.STATUSBAR_NOTIFICATION);
        logger.logMessageConnection(412, "m3", "video", "t1", "g3", 2);
        logger.logInviteAnalytics(1000, "555", 3L, 4L);
        logger.logContactDetails(new GlideLoggerContactsDetails(new ArrayMap<String, Object>(contact)));
        String special = logger.logSpecialError(GlideLoggerConsts.special_errors.SPECIAL_ERRORS_200100_BAD_GSDO, data);
        logger.logSdkEvent(GlideLoggerConsts.sdk_events.SDK_EVENTS_200000_BUFFERING, data);

        // Ten calls give ten lines; the wait returns once all are on disk.
        List<JSONObject> lines = waitForLines(10);
        HashSet<Integer> actions = new HashSet<>();
        for (JSONObject line : lines) {
            actions.add(line.getInt("action"));
        }
        // Each call's action code is expected; 1100 comes from logContactDetails, which is passed
        // no code, and 1000 from logInviteAnalytics.
        for (int code : new int[]{150020, 150021, 500500, 204, 403, 412, 1000, 1100, 200100, 200000}) {
            assertTrue("action " + code, actions.contains(code));
        }
        JSONObject display = find(lines, 403);
        // The STATUSBAR_NOTIFICATION display type is written as 2, and the "g3" argument is
        // written as senderId.
        assertEquals(2, display.getInt("displayType"));
        assertEquals("g3", display.getString("senderId"));
        assertEquals("aw", find(lines, 150021).getString("Os"));
        assertTrue(find(lines, 500500).getLong("actionTime") <= System.currentTimeMillis() - 4000);
        assertEquals("x", find(lines, 200100).getString("detail"));
        // logSpecialError returns a string that lists the data's entries as key=value.
        assertTrue(special.contains("detail=x"));
        assertTrue(firebase().contains("K1100_CONTACT_DETAILS"));
        assertTrue(firebase().contains("K200000_BUFFERING"));
    }

    @Test
    public void onlyCodesWithAFirebaseNameGoToFirebase() throws Exception {
        // The logged Firebase events only grow, so the count before the calls marks where new ones
        // start.
        int before = firebase().size();
        // 1001 has no Firebase name, so the list keeps its size; 1000 then adds
        // K1000_INVITEANALYTICS at index before.
        logger.logInviteAnalytics(1001, null, null, null);
        assertEquals(before, firebase().size());
        logger.logInviteAnalytics(1000, null, null, null);
        assertEquals("K1000_INVITEANALYTICS", firebase().get(before));
        List<JSONObject> lines = waitForLines(2);
        // The first line comes from the 1001 call: invite analytics write their code under "event"
        // and 1000 as the action.
        assertEquals(1001, lines.get(0).getInt("event"));
        assertEquals(1000, lines.get(0).getInt("action"));
    }

    @Test
    public void activityStartAndStopLogTheSessionAndForegroundTime() throws Exception {
        // setup() takes the activity to resumed, which marks the app as in the foreground; pause
        // and stop take it back out.
        ActivityController<LandingPageActivity> controller = Robolectric.buildActivity(LandingPageActivity.class).setup();
        assertTrue(GlideApplication.isInForeground());
        controller.pause().stop();
        assertFalse(GlideApplication.isInForeground());

        List<JSONObject> lines = waitForLines(2);
        // The first line is the session start, 101000 with options 1 and the stored foreground
        // time; the second is the session end, 102000, with the last screen's class name.
        assertEquals(101000, lines.get(0).getInt("action"));
        assertEquals(1, lines.get(0).getInt("options"));
        assertEquals(102000, lines.get(1).getInt("action"));
        assertEquals("LandingPageActivity", lines.get(1).getString("lastScreen"));
        long foregroundMs = SharedPrefsManager.getInstance().getForegroundMs();
        assertTrue(foregroundMs > 0);
        assertEquals(foregroundMs, lines.get(0).getLong("foregroundMs"));
    }

    @Test
    public void heartbeatIsDueEveryThirtyMinutes() throws Exception {
        // The app's start sent the first heartbeat and posted the next check 30 minutes out. The
        // writer thread's 1 ms yields (SystemClock.sleep) move the test clock on a little since then.
        // What the start posted for now runs first.
        shadowOf(Looper.getMainLooper()).idle();
        // The next scheduled task time minus the current uptime is the delay of the next posted
        // check: 1800000 ms is 30 minutes, with 1000 ms allowed for clock movement.
        long nextCheck = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertEquals(1800000L, nextCheck, 1000);

        // sendHeartbeat(true) writes a line with action 100000 that includes the device model.
        logger.sendHeartbeat(true);
        JSONObject alive = waitForLines(1).get(0);
        assertEquals(100000, alive.getInt("action"));
        assertTrue(alive.has("deviceModel"));

        // Not due yet: nothing is written and the next check waits for the rest of the 30 minutes.
        logger.sendHeartbeat(false);
        nextCheck = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertEquals(1800000L, nextCheck, 1000);
        // The event written after the second heartbeat call is line index 1, right after the
        // forced heartbeat, which shows that the call with false wrote nothing.
        logger.logEventWithOptions(150020, -1, null);
        assertEquals(150020, waitForLines(2).get(1).getInt("action"));
    }

    @Test
    public void loggingTurnedOffWritesNothingButStillSendsToFirebase() throws Exception {
        // With loggingEnabled false the event still reaches Firebase but writes no line; the only
        // line read later is the 102000 logged after logging is turned back on.
        remoteConfig().edit().putBoolean("loggingEnabled", false).commit();
        logger.logClientEvent(GlideLoggerConsts.client_events.CLIENT_EVENTS_101000_SESSION_START, -1, null);
        assertEquals("K101000_SESSION_START", firebase().get(firebase().size() - 1));

        remoteConfig().edit().putBoolean("loggingEnabled", true).commit();
        logger.logClientEvent(GlideLoggerConsts.client_events.CLIENT_EVENTS_102000_SESSION_END, -1, null);
        List<JSONObject> lines = waitForLines(1);
        assertEquals(1, lines.size());
        assertEquals(102000, lines.get(0).getInt("action"));
    }

    @Test
    public void theLogFileRotatesPast100KB() throws Exception {
        ArrayMap<String, Object> big = new ArrayMap<>();
        // Each event carries a 2000-character filler, so 60 events make about 120,000 bytes, more
        // than the 102400-byte (100 KB) limit, which gives exactly two files.
        char[] filler = new char[2000];
        Arrays.fill(filler, 'a');
        big.put("filler", new String(filler));
        for (int i = 0; i < 60; i++) {
            logger.logEventWithOptions(150020, -1, big);
        }
        waitForLines(60);
        File[] files = logDir.listFiles();
        Arrays.sort(files);
        assertEquals(2, files.length);
        assertTrue(files[0].length() > 102400L);
        // The first file ends just past 102400 bytes, by less than 2 * 5120 bytes, since each line
        // is a little over 2000 bytes.
        assertTrue(files[0].length() < 102400L + 2 * 5120);
        // File names begin with a 16-digit number; the newer file's number equals the stored log
        // file sequence.
        assertEquals(Integer.parseInt(files[1].getName().substring(0, 16)), SharedPrefsManager.getInstance().getLogFileSequence());
    }

    @Test
    public void finishedFilesAreUploadedToKinesisAndDeleted() throws Exception {
        // The app is not debuggable here, so the production stream and keys set here are the ones
        // used.
        remoteConfig().edit().putString("kinesisTransactionStreamProduction", "glide-stream")
                .putString("kinesisAccessKeyProduction", "access").putString("kinesisSecretKeyProduction", "secret").commit();
        logger.logEventWithOptions(150020, 7, null);
        final File written = waitForFile();
        // The stream keeps records from earlier tests, so the count is taken before rotating.
        int before = KinesisClient.getRecords("glide-stream").size();
        // rotateLogFile finishes the current file; a successful upload deletes it, so the wait is
        // for the file to disappear.
        logger.rotateLogFile();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !written.exists();
            }
        });
        List<String> records = KinesisClient.getRecords("glide-stream");
        assertEquals(before + 1, records.size());
        // The new record is the JSON line written above, with options 7.
        assertEquals(7, new JSONObject(records.get(before)).getInt("options"));
    }

    @Test
    public void aFailedUploadKeepsTheFileAndRecordsTheFailure() throws Exception {
        // No stream name or keys have come from remote config, so Kinesis refuses the records.
        logger.logEventWithOptions(150020, -1, null);
        File written = waitForFile();
        logger.rotateLogFile();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A failed upload stores a nonzero last-failure time, which this wait uses as the
                // sign that the upload was tried.
                return SharedPrefsManager.getInstance().getLastKinesisFailure() > 0;
            }
        });
        assertTrue(written.exists());
    }

    @Test
    public void kinesisStreamAndKeysFollowTheEnvironment() {
        remoteConfig().edit().putString("kinesisTransactionStreamProduction", "prod-stream")
                .putString("kinesisAccessKeyProduction", "prod-access").putString("kinesisSecretKeyDev", "dev-secret")
                .putString("kinesisTransactionStreamDev", "dev-stream").commit();
        GlideLoggerConsts consts = GlideLoggerConsts.getInstance();
        assertEquals("prod-stream", consts.getKinesisTransactionStream());
        assertEquals("prod-access", consts.getKinesisAccessKey());
        // Only a dev secret was set, so the production secret comes back as an empty string, and
        // the access key does the same once the environment is dev.
        assertEquals("", consts.getKinesisSecretKey());

        // Setting FLAG_DEBUGGABLE on the shared application info switches the same consts instance
        // to the dev values, so the environment is checked on every getter call.
        GlideApplication.appContext.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("dev-stream", consts.getKinesisTransactionStream());
        assertEquals("", consts.getKinesisAccessKey());
        assertEquals("dev-secret", consts.getKinesisSecretKey());
    }

    private static android.content.SharedPreferences remoteConfig() {
        return GlideApplication.appContext.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
    }

    private static List<String> firebase() {
        return FirebaseAnalytics.getInstance(GlideApplication.appContext).getLoggedEvents();
    }

    /**
     * Fails the test with an AssertionError naming the action when no line has that code.
     */
    private static JSONObject find(List<JSONObject> lines, int action) throws Exception {
        for (JSONObject line : lines) {
            if (line.getInt("action") == action) {
                return line;
            }
        }
        throw new AssertionError("no line with action " + action);
    }

    private File waitForFile() throws Exception {
        waitForLines(1);
        // setUp emptied the directory, so after one line is written the only listed file holds it.
        return logDir.listFiles()[0];
    }

    // The lines of all log files, in file order, once there are at least count of them.
    private List<JSONObject> waitForLines(final int count) throws Exception {
        final List<JSONObject> lines = new ArrayList<>();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                lines.clear();
                lines.addAll(readLines());
                // Done only when at least count lines are read and getCurrentFileKey returns null;
                // the list is reread from disk on every poll.
                return lines.size() >= count && logger.getCurrentFileKey() == null;
            }
        });
        return lines;
    }

    private List<JSONObject> readLines() throws Exception {
        List<JSONObject> lines = new ArrayList<>();
        File[] files = logDir.listFiles();
        if (files == null) {
            return lines;
        }
        // Names begin with the sequence number, so sorting by name returns lines in the order the
        // files were written.
        Arrays.sort(files);
        for (File file : files) {
            for (String line : Files.readAllLines(file.toPath())) {
                lines.add(new JSONObject(line));
            }
        }
        return lines;
    }

    /**
     * Polls every 20 ms until the condition holds or 10 s pass; an AssertionError is rethrown as
     * is, and any other exception from the condition is wrapped in one.
     */
    private static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
