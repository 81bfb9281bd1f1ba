/*
 * Collects app analytics events as key-value maps, sends a mapped subset of event codes to
 * Firebase Analytics, and queues the maps for a background writer thread that appends them as
 * newline-separated JSON to rotating log files. A lazily created singleton holds the queue, the
 * text buffer, the open file and stream, and the foreground and heartbeat state. The event-logging
 * methods fill a map with common fields (action time, action code, device and user ids, foreground
 * time) and pass it to enqueueEvent, while a set of short methods send named events straight to
 * Firebase only. enqueueEvent wakes the writer thread, which loops in runWriteLoop calling
 * writeToFile until shutdownWrites clears the writing flag. writeToFile saves each file's byte
 * offset in shared preferences and rotates to a new file past 102400 bytes, and a heartbeat
 * runnable on the application handler logs an alive event every 30 minutes.
 */
package com.ixbeto.glideapp.logger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.RenlarioSDKManager;
import com.ixbeto.glideapp.managers.PushConsumedBroadcastReceiver;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"CanBeFinal", "WeakerAccess", "SameParameterValue"})
public final class GlideLogger {

    // Monitor used by getInstance to guard creation of the singleton.
    private static final Object instanceLock = new Object();
    // Volatile so that the double-checked read in getInstance sees a fully constructed logger from
    // any thread.
    private static volatile GlideLogger instance;
    // Static path of the log folder, ending in a slash; it stays empty when external storage is
    // missing, unmounted or short of space, and getLogDirectory retries creation while it is
    // empty.
    private static String logDirectory = "";
    // Held by the writer thread for its whole loop except while it waits on writeCondition;
    // enqueueEvent only tries it, so producer threads never block here.
    private final Lock writeLock = new ReentrantLock();
    // Signalled by enqueueEvent after adding an event, to end the writer's timed wait early.
    private final Condition writeCondition = writeLock.newCondition();
    // Set true when runWriteLoop starts and false by shutdownWrites; the loop checks it once per
    // pass, so it stops after the current wait of at most one second.
    private volatile boolean writing = false;
    // Reused for every writeToFile call and emptied after each one; the initial capacity equals
    // the 5120-character threshold at which writeToFile stops draining.
    private StringBuilder buffer = null;
    // Counter that forms the first part of the file name; loaded from shared preferences, advanced
    // and saved by rotateLogFile, and wrapped back to 1 near Integer.MAX_VALUE.
    private int fileSequence = 1;
    // Lock-free queue so that any thread can add events without holding writeLock; only the writer
    // thread polls it.
    private ConcurrentLinkedQueue<Map<String, Object>> pendingEvents = null;
    // Stays open across writeToFile calls and is reused while the file name does not change;
    // closed when the file vanishes or the name changes, and when runWriteLoop ends.
    private FileOutputStream fileStream = null;
    private File currentFile = null;
    private File logDir = null;
    // Last name produced by buildFileName; getLastFileName also fills it from saved offsets.
    private String currentFileName = null;
    // Set by writeToFile to the name it is writing and reset to null by runWriteLoop after each
    // call, so it is non-null only while a write is in progress.
    private volatile String currentFileKey = null;
    private TelephonyManager telephonyManager;
    // SIM operator code and network operator name joined by a comma; "UNKNOWN" when both are
    // empty, null when there is no telephony service.
    private String carrier;
    // Posted and removed on the application handler by sendHeartbeat; it calls back into
    // sendHeartbeat on the singleton.
    private Runnable heartbeatRunnable = null;
    private FirebaseAnalytics firebaseAnalytics;
    // Turned off by createLogDirectory when no usable folder exists; enqueueEvent then still sends
    // Firebase events but drops the map instead of queuing it for the file.
    private volatile boolean loggingEnabled = true;
    // Filled on first use by getGlideId and refetched while it is empty.
    private String cachedGlideId = null;
    // Filled on first use by logInviteAnalytics and refetched while it is null.
    private String cachedPhoneNumber = null;
    // Lazily loaded from shared preferences by updateForegroundMs while it is zero, and saved back
    // when updateForegroundMs changes it.
    private long foregroundMs = 0;
    // Time of the last foreground update in updateForegroundMs; resetForegroundState sets it to -1
    // so the next check sees a gap far above 10 seconds.
    private long lastActivityTime = 0;
    // True while the app was last seen in the background, so the next foreground call to
    // updateForegroundMs may store a new value.
    private boolean foregroundPending = true;
    // Options value for the next session start event; logSessionStart resets it to 1 after
    // logging.
    private int pendingSessionFlag = 1;
    // Time of the last alive event; starting at 0 makes the first non-forced heartbeat check due
    // at once.
    private Long lastHeartbeat = 0L;
    // Serializes each event map to a single JSON line for the log file and for buildAliveLine.
    private final Gson gson = new Gson();

    // Sets up the buffer, queue, heartbeat runnable, Firebase instance and carrier string, then
    // starts the writer thread unless one is already running. If a thread with the writer name
    // prefix exists, it reports an error and returns before starting a second writer, so this
    // instance has no writer of its own.
    private GlideLogger() {

        //attempt to use saved directory
        getLogDirectory(); // this call creates the cache directory

        buffer = new StringBuilder(5120);
        // Resumes the sequence saved by the last rotateLogFile so new files do not reuse earlier
        // names.
        fileSequence = SharedPrefsManager.getInstance().getLogFileSequence();
        pendingEvents = new ConcurrentLinkedQueue<>();

        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                // Goes through getInstance so that the runnable always acts on the singleton, even
                // though it is created inside the constructor.
                getInstance().sendHeartbeat(false);
            }
        };
        firebaseAnalytics = FirebaseAnalytics.getInstance(GlideApplication.appContext);
        telephonyManager = ((TelephonyManager) GlideApplication.appContext.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager == null) {
            carrier = null;
        } else {
            // Example: operator code "12345" and name "Net" give "12345,Net"; both empty give just
            // ",", which the next check turns into "UNKNOWN".
            carrier = telephonyManager.getSimOperator() + "," + telephonyManager.getNetworkOperatorName();
            if (carrier.equals(",")) {
                carrier = "UNKNOWN";
            }
        }
        // Enumerates all live threads; the name prefix matched below is the one given to the
        // writer thread further down, so a match means a writer is already running.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        for (Thread thread : threads) {
            if (thread.getName().startsWith("GlideLogger-thread ")) {
                //There are multiple GlideLoggers!!!!
                AppInfo.reportError(GlideApplication.appContext,
                        "Multiple GlideLoggers...wtf",
                        false,
                        null,
                        Log.getStackTraceString(new IllegalStateException()));
                return;
            }
        }

        // The writer thread only exists when SystemInfo.isLoggingEnabled() is true, matching the
        // same check in enqueueEvent that stops events from queuing with no reader.
        if (SystemInfo.isLoggingEnabled()) {
            // Start the thread to write the logs to file
            Runnable writeThreadRunner = new Runnable() {
                @Override
                public void run() {
                    // Lowers the thread's Linux scheduling priority to background before any file
                    // work.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    // The first upload is scheduled 10 seconds after the writer starts; later
                    // uploads are scheduled by writeToFile and rotateLogFile with no delay.
                    GlideLoggerUploadService.scheduleUpload(10000L); // delay 10 sec. before first upload
                    // Blocks here for the life of the thread; runWriteLoop only returns after
                    // shutdownWrites or an uncaught exception.
                    GlideLogger.runWriteLoop(GlideLogger.this);
                }
            };
            // The timestamp makes each writer name distinct while keeping the prefix that the
            // duplicate check above looks for.
            Thread writeThread = new Thread(writeThreadRunner, "GlideLogger-thread " + System.currentTimeMillis());
            writeThread.setPriority(Thread.MAX_PRIORITY);
            writeThread.start();
        }
    }

    // Sends the event code to Firebase when it has a mapped name, then queues the map for the file
    // writer and wakes the writer. Empty maps are dropped before either step, and a null queue
    // only marks a logging failure in shared preferences.
    private void enqueueEvent(int name, Map<String, Object> event) {

        if (event.isEmpty()) {
            return;
        }

        if (pendingEvents == null) {
            SharedPrefsManager.getInstance().markLoggingFailure();
            return;
        }

        // Codes missing from this switch send no Firebase event but are still queued for the file;
        // some codes map to the same name, for example 116000 and 117000.
        String firebaseEvent = null;
        switch (name) {
            case 100000:
                firebaseEvent = "K100000_USER_IS_ACTIVE";
                break;
            case 101000:
                firebaseEvent = "K101000_SESSION_START";
                break;
            case 101002:
                firebaseEvent = "K101002_OPEN_FROM_PUSH";
                break;
            case 102000:
                firebaseEvent = "K102000_SESSION_END";
                break;
            case 103000:
                firebaseEvent = "K103000_ENTERED_PAGE_ANDROID_ONL";
                break;
            case 104000:
                firebaseEvent = "K104000_ERROR_MESSAGE";
                break;
            case 104010:
                firebaseEvent = "K104010_INFORMATIVE_PACKET";
                break;
            case 104100:
                firebaseEvent = "K104100_RECORD_BUTTON_TAPPED";
                break;
            case 105002:
                firebaseEvent = "K105002_INFOBAR_ACTION_ANDROID_O";
                break;
            case 105012:
                firebaseEvent = "K105012_USER_TAPPED_PERMANENT_IN";
                break;
            case 105020:
                firebaseEvent = "K105020_TEMPLATESHORTCUT_DISPLAY";
                break;
            case 105021:
                firebaseEvent = "K105021_TEMPLATESHORTCUT_ACTION";
                break;
            case 105030:
                firebaseEvent = "K105030_WIDGET_DISPLAYED";
                break;
            case 105031:
                firebaseEvent = "K105031_WIDGET_ACTION";
                break;
            case 105500:
                firebaseEvent = "K105500_GENERAL_POPUP_ACTION";
                break;
            case 105600:
                firebaseEvent = "K105600_CHANGE_AVATAR_DIALOG_ACT";
                break;
            case 106000:
                firebaseEvent = "K106000_VERSION_UPDATE";
                break;
            case 107000:
                firebaseEvent = "K107000_PERMISSION_RESPONSE";
                break;
            case 108001:
                firebaseEvent = "K108001_AB_TEST_VERSION_INTERNAL";
                break;
            case 108500:
                firebaseEvent = "K108500_AB_TEST_VERSION_APPTIMIZ";
                break;
            case 110000:
                firebaseEvent = "K110000_INSTALL_OR_LOGIN";
                break;
            case 110002:
                firebaseEvent = "K110002_AUTOMATIC_REGISTRATION_D";
                break;
            case 110010:
                firebaseEvent = "K110010_ATTRIBUTION";
                break;
            case 110012:
                firebaseEvent = "K110012_AUTOMATIC_REGISTRATION_D";
                break;
            case 110015:
                firebaseEvent = "K110015_USER_CLICKED_ON_EMAIL_LI";
                break;
            case 111000:
                firebaseEvent = "K111000_PHONE_NUMBER_ENTERED";
                break;
            case 112000:
                firebaseEvent = "K112000_PHONE_NUMBER_CONFIRMED";
                break;
            case 113000:
                firebaseEvent = "K113000_LOGIN_CODE_ENTERED";
                break;
            case 114000:
                firebaseEvent = "K114000_NEW_CODE_REQUEST";
                break;
            case 115000:
                firebaseEvent = "K115000_PHONEVALIDATE_RESPONSE_R";
                break;
            case 115005:
                firebaseEvent = "K115005_ONBOARDING_SCREEN_PRESEN";
                break;
            case 115020:
                firebaseEvent = "K115020_CLIENT_FAILED_TO_UPLOAD_";
                break;
            case 115021:
                firebaseEvent = "K115021_FAILED_DOWNLOAD_OF_ADDRE";
                break;
            case 116000:
                firebaseEvent = "K116000_REGISTRATION_SOCIAL_CONN";
                break;
            case 117000:
                firebaseEvent = "K117000_REGISTRATION_SOCIAL_CONN";
                break;
            case 117001:
                firebaseEvent = "K117001_LOAD_WEB_PAGE_FOR_PROFIL";
                break;
            case 117002:
                firebaseEvent = "K117002_INFO_SCRAPED_FROM_WEB_FO";
                break;
            case 117003:
                firebaseEvent = "K117003_PROFILE_INFO_DERIVATION_";
                break;
            case 117004:
                firebaseEvent = "K117004_PHONE_NUMBER_AND_PROFILE";
                break;
            case 118000:
                firebaseEvent = "K118000_REGISTRATION_COMPLETE";
                break;
            case 118005:
                firebaseEvent = "K118005_REGISTRATION_COMPLETE_FI";
                break;
            case 119000:
                firebaseEvent = "K119000_REGISTRATION_COMPLETED_B";
                break;
            case 120000:
                firebaseEvent = "K120000_ONBOARDING_INVITE_FRIEND";
                break;
            case 120002:
                firebaseEvent = "K120002_ONBOARDING_INVITE_FRIEND";
                break;
            case 120100:
                firebaseEvent = "K120100_TOOLTIP_DISPLAYED";
                break;
            case 120200:
                firebaseEvent = "K120200_ONBOARDING_ACTION_TAKEN";
                break;
            case 122000:
                firebaseEvent = "K122000_ONBOARDING_SHARE_GLIDE_I";
                break;
            case 123000:
                firebaseEvent = "K123000_SHOUTOUT_LANDING_SCREEN";
                break;
            case 124000:
                firebaseEvent = "K124000_SHOUTOUT_RECORDING_SCREE";
                break;
            case 130000:
                firebaseEvent = "K130000_ENTERED_THREAD";
                break;
            case 131000:
                firebaseEvent = "K131000_LEFT_THREAD_TO_THREAD_LI";
                break;
            case 132000:
                firebaseEvent = "K132000_THREAD_OPTIONS";
                break;
            case 132500:
                firebaseEvent = "K132500_DISPLAYED_OLDER_MESSAGE_";
                break;
            case 132510:
                firebaseEvent = "K132510_OLDER_MESSAGE_INDICATOR_";
                break;
            case 133102:
                firebaseEvent = "K133102_ADDED_PSEUDO_USER";
                break;
            case 134000:
                firebaseEvent = "K134000_OPEN_CREATE_GROUP";
                break;
            case 135000:
                firebaseEvent = "K135000_NAME_GROUP_POPUP_DISPLAY";
                break;
            case 136000:
                firebaseEvent = "K136000_GROUP_CREATED";
                break;
            case 140000:
                firebaseEvent = "K140000_NEW_MESSAGE_OPEN";
                break;
            case 141000:
                firebaseEvent = "K141000_SAVED_MESSAGE_LOAD";
                break;
            case 142000:
                firebaseEvent = "K142000_NEW_MESSAGE_CANCEL";
                break;
            case 143002:
                firebaseEvent = "K143002_NEW_MESSAGE_OR_FORWARD_C";
                break;
            case 144000:
                firebaseEvent = "K144000_NEW_MESSAGE_SEND";
                break;
            case 144010:
                firebaseEvent = "K144010_NEW_MESSAGE_SEND_TO_ALL_";
                break;
            case 144020:
                firebaseEvent = "K144020_NEW_MESSAGE_UNDO_SNACKBA";
                break;
            case 144030:
                firebaseEvent = "K144030_DISMISS_NEW_MESSAGE_CHAT";
                break;
            case 144040:
                firebaseEvent = "K144040_DISMISS_GROUP_CREATE_CHA";
                break;
            case 144100:
                firebaseEvent = "K144100_NEW_MESSAGE_PRESELECT";
                break;
            case 144200:
                firebaseEvent = "K144200_NEW_MESSAGE_PRESELECT_AL";
                break;
            case 144300:
                firebaseEvent = "K144300_NEW_MESSAGE_SEND_TO_PSEU";
                break;
            case 145000:
                firebaseEvent = "K145000_NEW_MESSAGE_REVIEW_VIDEO";
                break;
            case 147000:
                firebaseEvent = "K147000_NEW_MESSAGE_REVIEW_ACTIO";
                break;
            case 148050:
                firebaseEvent = "K148050_RECORD__CANCEL";
                break;
            case 150000:
                firebaseEvent = "K150000_USED_EMOJI_FROM_EMOJI_PI";
                break;
            case 150002:
                firebaseEvent = "K150002_TOOK_SNAPSHOT";
                break;
            case 150003:
                firebaseEvent = "K150003_EXPANDED_MESSAGE_CELL";
                break;
            case 150004:
                firebaseEvent = "K150004_SENT_EMOTICLIP";
                break;
            case 150008:
                firebaseEvent = "K150008_USER_SENT_EMOJI_FROM_CC_";
                break;
            case 150009:
                firebaseEvent = "K150009_SENT_LOCATION";
                break;
            case 150010:
                firebaseEvent = "K150010_SELECTED_ACTION_IN_CCB";
                break;
            case 150011:
                firebaseEvent = "K150011_EMOJI_PICKER_OPENED";
                break;
            case 150012:
                firebaseEvent = "K150012_USER_PICKED_AN_EMOJI_AS_";
                break;
            case 150020:
                firebaseEvent = "K150020_VIEWFINDER_SIZE_TOGGLED";
                break;
            case 150021:
                firebaseEvent = "K150021_CLIENT_CROPPED_VIDEO__ON";
                break;
            case 150022:
                firebaseEvent = "K150022_VIEWFINDER_OPENEDCLOSED";
                break;
            case 150030:
                firebaseEvent = "K150030_MARKED_MESSAGE_AS_UNVIEW";
                break;
            case 150500:
                firebaseEvent = "K150500_ACTIVE_NOTIFICATION_ACTI";
                break;
            case 151000:
                firebaseEvent = "K151000_MESSAGE_FORWARD";
                break;
            case 152000:
                firebaseEvent = "K152000_MESSAGE_SHARE";
                break;
            case 152008:
                firebaseEvent = "K152008_SOMEONE_SCANNED_THIS_USE";
                break;
            case 152019:
                firebaseEvent = "K152019_FETCHED_FVM";
                break;
            case 152020:
                firebaseEvent = "K152020_EXPORT_MEDIA";
                break;
            case 152022:
                firebaseEvent = "K152022_ENTERED_FAVORITE_VIEW_AN";
                break;
            case 152023:
                firebaseEvent = "K152023_FAVORITE_MESSAGE_ACTION";
                break;
            case 152025:
                firebaseEvent = "K152025_PLAY_FAVORITE";
                break;
            case 153000:
                firebaseEvent = "K153000_RESTORE_MESSAGE_REQUEST";
                break;
            case 153010:
                firebaseEvent = "K153010_RESTORE_COMPLETE_NOTIFIC";
                break;
            case 155000:
                firebaseEvent = "K155000_RECEIVED_CLIENT_SIDE_NOT";
                break;
            case 155010:
                firebaseEvent = "K155010_NOTIFICATION_DISMISSED";
                break;
            case 160000:
                firebaseEvent = "K160000_OPEN_ADD_FRIENDS";
                break;
            case 160101:
                firebaseEvent = "K160101_SEARCH_GLIDE";
                break;
            case 161000:
                firebaseEvent = "K161000_ADD_FRIEND";
                break;
            case 162000:
                firebaseEvent = "K162000_ADD_FRIEND_FROM_LINK";
                break;
            case 163000:
                firebaseEvent = "K163000_OPEN_INVITE_FRIENDS";
                break;
            case 163001:
                firebaseEvent = "K163001_INVITE_ACTION";
                break;
            case 163002:
                firebaseEvent = "K163002_INVITE_VIEW_CONTROLLER_S";
                break;
            case 163003:
                firebaseEvent = "K163003_INVITE_VIEW_CONTROLLER_S";
                break;
            case 164000:
                firebaseEvent = "K164000_INVITED_FRIENDS";
                break;
            case 164002:
                firebaseEvent = "K164002_USER_CONFIRMED_INVITE_AL";
                break;
            case 164003:
                firebaseEvent = "K164003_USER_UNDID_INVITE";
                break;
            case 164010:
                firebaseEvent = "K164010_CHAT_LIST_INVITE_WIDGET_";
                break;
            case 164011:
                firebaseEvent = "K164011_CHAT_LIST_INVITE_WIDGET_";
                break;
            case 166000:
                firebaseEvent = "K166000_BLOCKED_FRIEND";
                break;
            case 166002:
                firebaseEvent = "K166002_REPORTED_FRIEND";
                break;
            case 166010:
                firebaseEvent = "K166010_PINNED_FRIEND";
                break;
            case 166020:
                firebaseEvent = "K166020_UNPINNED_FRIEND";
                break;
            case 167000:
                firebaseEvent = "K167000_UNFRIEND";
                break;
            case 168000:
                firebaseEvent = "K168000_SHARE_PIN";
                break;
            case 169000:
                firebaseEvent = "K169000_UNBLOCKED_FRIEND";
                break;
            case 169010:
                firebaseEvent = "K169010_CHAT_REQUEST_ACTION";
                break;
            case 169011:
                firebaseEvent = "K169011_CHAT_REQUEST_SCREEN";
                break;
            case 170201:
                firebaseEvent = "K170201_BUG_REPORT";
                break;
            case 170301:
                firebaseEvent = "K170301_CONTACT_US_OPTIONS";
                break;
            case 170501:
                firebaseEvent = "K170501_LIKE_ON_FACEBOOK";
                break;
            case 170601:
                firebaseEvent = "K170601_FOLLOW_ON_TWITTER";
                break;
            case 170702:
                firebaseEvent = "K170702_USER_LOGGED_OUT_ANDROID_";
                break;
            case 170703:
                firebaseEvent = "K170703_USER_UPDATED_PROFILE_AND";
                break;
            case 170704:
                firebaseEvent = "K170704_USER_VIEWED_A_FRIENDS_PR";
                break;
            case 170705:
                firebaseEvent = "K170705_USER_VIEWED_THEIR_OWN_PR";
                break;
            case 170706:
                firebaseEvent = "K170706_USER_TAPPED_TO_EDIT_THEI";
                break;
            case 170712:
                firebaseEvent = "K170712_NOTIFICATION_SETTINGS_CH";
                break;
            case 170720:
                firebaseEvent = "K170720_MISSED_MESSAGE_NOTIFICAT";
                break;
            case 171101:
                firebaseEvent = "K171101_SEARCHABLE_BUTTON";
                break;
            case 171201:
                firebaseEvent = "K171201_CHANGED_USERNAME";
                break;
            case 171210:
                firebaseEvent = "K171210_PROFILE_TAPPED_PHOTO";
                break;
            case 171211:
                firebaseEvent = "K171211_PROFILE_ADDED_PHOTO";
                break;
            case 171212:
                firebaseEvent = "K171212_PROFILE_REMOVED_PHOTO";
                break;
            case 171213:
                firebaseEvent = "K171213_PROFILE_MADE_A_PHOTO_PRI";
                break;
            case 172101:
                firebaseEvent = "K172101_INSTALLED_APPLE_WATCH";
                break;
            case 172200:
                firebaseEvent = "K172200_ACCESSIBILITY_SETTINGS";
                break;
            case 173002:
                firebaseEvent = "K173002_VIEWED_FRIENDS_LIST_UPDA";
                break;
            case 174002:
                firebaseEvent = "K174002_PSEUDO_PHONE_LOGIC";
                break;
            case 180000:
                firebaseEvent = "K180000_PHOTO_REVIEW_SCREEN";
                break;
            case 181000:
                firebaseEvent = "K181000_TAB_TYPE";
                break;
            case 182000:
                firebaseEvent = "K182000_LOGIN_AS_SCREEN";
                break;
            case 182010:
                firebaseEvent = "K182010_LOGIN_AS_CONTINUE";
                break;
            case 182020:
                firebaseEvent = "K182020_LOGIN_AS_NOT_THIS_USER";
                break;
            case 182030:
                firebaseEvent = "K182030_START_NEW_ACCOUNT_VIEW";
                break;
            case 185000:
                firebaseEvent = "K185000_CLIENT_SYNC_SERVER_CONNE";
                break;
            case 185001:
                firebaseEvent = "K185001_CLIENT_SYNC_SERVER_DISCO";
                break;
            case 190002:
                firebaseEvent = "K190002_JOIN_DISCOVER_OPTIONS_AN";
                break;
            case 191000:
                firebaseEvent = "K191000_DISCOVER_GATEWAY_PAGE__O";
                break;
            case 191001:
                firebaseEvent = "K191001_DISCOVER_TAB_OPTIONS_AND";
                break;
            case 191002:
                firebaseEvent = "K191002_DISCOVER_SEARCH_INITIATE";
                break;
            case 192002:
                firebaseEvent = "K192002_OPTION_ON_DISCOVER_CARD_";
                break;
            case 192003:
                firebaseEvent = "K192003_DISCOVER_FULLSCREEN_PHOT";
                break;
            case 192004:
                firebaseEvent = "K192004_FRIEND_FULLSCREEN_PHOTO_";
                break;
            case 192005:
                firebaseEvent = "K192005_SELF_FULLSCREEN_PHOTO_VI";
                break;
            case 193002:
                firebaseEvent = "K193002_MANAGE_PROFILE";
                break;
            case 193102:
                firebaseEvent = "K193102_DISCOVER_SETTINGS_BUTTON";
                break;
            case 193112:
                firebaseEvent = "K193112_DISCOVER_PROFILE_TURNED_";
                break;
            case 193113:
                firebaseEvent = "K193113_DISCOVER_CARDS_VIEWED";
                break;
            case 193202:
                firebaseEvent = "K193202_DISCOVER_REFRESH_BUTTON_";
                break;
            case 198002:
                firebaseEvent = "K198002_VIDEO_VOICEMAIL_RECEIVED";
                break;
            case 198012:
                firebaseEvent = "K198012_RECEIVED_STICKY_NOTIFICA";
                break;
            case 198022:
                firebaseEvent = "K198022_DISMISSED_SUPNUDGE_BAR";
                break;
            case 198102:
                firebaseEvent = "K198102_VIDEO_VOICEMAIL__VIDEO_V";
                break;
            case 198202:
                firebaseEvent = "K198202_VIDEO_VOICEMAIL_TOGGLED_";
                break;
            case 198205:
                firebaseEvent = "K198205_SMS_LISTENER_LOGGING";
                break;
            case 198302:
                firebaseEvent = "K198302_USER_PRESSED_NEWMESSAGE_";
                break;
            case 198402:
                firebaseEvent = "K198402_USER_TOGGLED_FEATURE_NEW";
                break;
            case 199000:
                firebaseEvent = "K199000_ALL_VIDEO_STREAMED_TO_WE";
                break;
            case 200000:
                firebaseEvent = "K200000_BUFFERING";
                break;
            case 200100:
                firebaseEvent = "K200100_BAD_GSDO";
                break;
            case 500500:
                firebaseEvent = "K500500_DEVICE_SYSTEM_DATA";
                break;
            case 701000:
                firebaseEvent = "K701000_USER_OPENED_PREMIUM";
                break;
            case 701001:
                firebaseEvent = "K701001_PREMIUM_PURCHASE_COMPLET";
                break;
            case 701002:
                firebaseEvent = "K701002_SERVER_VERIFICATION_RESP";
                break;
            case 1000:
                firebaseEvent = "K1000_INVITEANALYTICS";
                break;
            case 1100:
                firebaseEvent = "K1100_CONTACT_DETAILS";
                break;
            case 2010:
                firebaseEvent = "K2010_REQUEST_TOKEN";
                break;
            case 2011:
                firebaseEvent = "K2011_TOKEN_PROVIDED_BY_GOOGLE";
                break;
            case 2012:
                firebaseEvent = "K2012_TOKEN_SENT_TO_SERVER";
                break;
            case 2014:
                firebaseEvent = "K2014_VALIDATION_PUSH_RECEIVED";
                break;
            case 201:
                firebaseEvent = "K201_START_RECORD";
                break;
            case 202:
                firebaseEvent = "K202_STOP_RECORD";
                break;
            case 203:
                firebaseEvent = "K203_DISCARD_MESSAGE";
                break;
            case 204:
                firebaseEvent = "K204_SDK_UPLOAD_STARTED";
                break;
            case 205:
                firebaseEvent = "K205_SDK_UPLOAD_COMPLETED";
                break;
            case 206:
                firebaseEvent = "K206_SEND_TEXT";
                break;
            case 207:
                firebaseEvent = "K207_MESSAGE_CREATE_REQUEST";
                break;
            case 208:
                firebaseEvent = "K208_MULTICAST_REQUEST";
                break;
            case 209:
                firebaseEvent = "K209_MESSAGEUPDATE_REQUEST";
                break;
            case 210:
                firebaseEvent = "K210_CANCELED_MESSAGE_REQUEST";
                break;
            case 211:
                firebaseEvent = "K211_SENDER_STORED_MESSAGE_LOCAL";
                break;
            case 401:
                firebaseEvent = "K401_RECEIVED_PUBNUB";
                break;
            case 402:
                firebaseEvent = "K402_RECEIVED_PUSH";
                break;
            case 403:
                firebaseEvent = "K403_CLIENT_DISPLAYED_MESSAGE_NO";
                break;
            case 404:
                firebaseEvent = "K404_MESSAGE_CREATE_RECEIVED_AFT";
                break;
            case 405:
                firebaseEvent = "K405_MESSAGE_RECEIVED_AFTER_MESS";
                break;
            case 406:
                firebaseEvent = "K406_MESSAGE_RECEIVED_AFTER_MESS";
                break;
            case 407:
                firebaseEvent = "K407_MESSAGE_RECEIVED_AFTER_MESS";
                break;
            case 408:
                firebaseEvent = "K408_MESSAGE_RECEIVED_FROM_SYNC_";
                break;
            case 409:
                firebaseEvent = "K409_RECIPIENT_STORED_MESSAGE_LO";
                break;
            case 410:
                firebaseEvent = "K410_VIEWED_MESSAGE";
                break;
            case 411:
                firebaseEvent = "K411_PLAYED_MESSAGE";
                break;
            case 412:
                firebaseEvent = "K412_MESSAGE_RECEIVED_AFTER_MESS";
                break;
            case 413:
                firebaseEvent = "K413_MISSED_MESSAGE_RECEIVED";
                break;
        }

        if (firebaseEvent != null) {
            // Firebase receives only the event name, with no parameters; the map's fields go to
            // the log file only.
            firebaseAnalytics.logEvent(firebaseEvent, null);
        }
        // The event is only queued for the log file when file logging is available
        if (!loggingEnabled) {
            return;
        }

        // Same gate that decides whether the constructor starts a writer thread, so events are not
        // queued when nothing would drain them.
        if (!SystemInfo.isLoggingEnabled()) {
            return; // early out
        }

        pendingEvents.add(event);
        // Callers never block on the writer. The lock is free when the writer waits in await or
        // has not started yet, so the signal wakes it. If the lock is held, the writer is mid-pass
        // or about to wait, and the event stays queued until its wait times out.
        if (writeLock.tryLock()) {
            writeCondition.signalAll();
            writeLock.unlock();
        }
    }

    // Adds the pair only when the map is non-null, the key non-empty and the value non-null, and
    // returns the same map. Example: putIfValid(event, "carrier", null) leaves the event as it
    // was, so missing values are left out of the JSON line instead of being written as null, while
    // an empty string value is still stored.
    private Map<String, Object> putIfValid(Map<String, Object> dest, String key, Object value) {
        if (dest != null && !TextUtils.isEmpty(key) && value != null) {
            dest.put(key, value);
        }
        return dest;
    }

    // Writer loop, run on the dedicated thread. It holds writeLock for its whole run except inside
    // await, and on each pass drains the queue through writeToFile and then waits up to one second
    // for a signal.
    static void runWriteLoop(GlideLogger glideLogger) {

        glideLogger.writing = true;
        glideLogger.writeLock.lock();
        try {
            while (glideLogger.writing) {
                long startTime = System.currentTimeMillis();

                // writeToFile stops once the buffer reaches 5120 characters, so this inner loop
                // keeps calling it until the queue is empty.
                while (!glideLogger.pendingEvents.isEmpty()) {
                    startTime = System.currentTimeMillis();

                    glideLogger.writeToFile();

                    // Clearing the key here keeps getCurrentFileKey null between writes.
                    glideLogger.currentFileKey = null;
                    // When a write took under a millisecond, a 1 ms sleep keeps the loop from
                    // spinning on a burst of small events.
                    if (System.currentTimeMillis() - startTime <= 0) {
                        SystemClock.sleep(1);
                    }
                }

                try {
                    // Bounded, because an event queued while this thread held the lock sent no
                    // signal.
                    glideLogger.writeCondition.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    SystemClock.sleep(10);  // just to prevent spinlock
                }
                // startTime is the start of the last write or, with an empty queue, of this pass;
                // a wait that returns at once is followed by a 1 ms sleep for the same reason as
                // above.
                if (System.currentTimeMillis() - startTime <= 0) {
                    SystemClock.sleep(1);
                }
            }
        } finally {
            // Runs when the loop ends for any reason, so the open stream is closed and the lock
            // released even if writeToFile throws.
            if (glideLogger.fileStream != null) {
                try {
                    glideLogger.fileStream.close();
                } catch (IOException e) {
                    Utils.log("GlideLogger", "writeLogToFile() " + Log.getStackTraceString(e), 5);
                }
                glideLogger.fileStream = null;
            }
            glideLogger.writeLock.unlock();
            Utils.log("GlideLogger", "writeLogToFile() out", 2);
        } // out of while loop
    }

    // Adds "signalStrength" and "networkType" to the event and returns the same map. On wifi the
    // strength is a level from 0 to 31 and is read only with the location permission; on cellular
    // it is the dBm reading from the application's stored signal object. networkType is a
    // bracketed cell type followed by the name from GlideLoggerUtils.getNetworkType, for example
    // "[LTE]" plus that name.
    private Map<String, Object> addNetworkInfo(Map<String, Object> event) {

        // stays empty for wifi, unknown signal types and early failures
        String networkType = "";
        String networkName = GlideLoggerUtils.getNetworkType(GlideApplication.appContext);
        try {
            // add signal strength and network info
            if (networkName.contains("WIFI")) { // wifi network
                WifiManager wm =
                        (WifiManager) GlideApplication.appContext.getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    String permission;
                    // Reading wifi connection info needs fine location from Android 10 (Q) on and
                    // coarse location before it; without the permission no signalStrength is
                    // added.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        permission = Manifest.permission.ACCESS_FINE_LOCATION;
                    } else {
                        permission = Manifest.permission.ACCESS_COARSE_LOCATION;
                    }
                    if (ContextCompat.checkSelfPermission(GlideApplication.appContext, permission) == PackageManager.PERMISSION_GRANTED) {
                        WifiInfo wifiInfo = wm.getConnectionInfo();
                        if (wifiInfo != null) {
                            int rssi = wifiInfo.getRssi();
                            // With 32 levels, calculateSignalLevel maps the RSSI to an integer
                            // from 0 to 31.
                            putIfValid(event, "signalStrength", WifiManager.calculateSignalLevel(rssi, 32));
                        }
                    }
                }
            } else {
                // The application stores the latest signal object as a plain Object, so its type
                // is picked with instanceof below; an unknown or null type leaves networkType
                // empty.
                Object cellSignalStrength = ((GlideApplication) GlideApplication.appContext).getSignalStrength();
                // From Android 4.3 the stored object is one of the per-technology
                // CellSignalStrength classes, each giving dBm directly; earlier versions store the
                // legacy SignalStrength.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (cellSignalStrength instanceof CellSignalStrengthGsm) {
                        networkType = "[GSM]";
                        CellSignalStrengthGsm gsm = (CellSignalStrengthGsm) cellSignalStrength;
                        putIfValid(event, "signalStrength", gsm.getDbm());
                    } else if (cellSignalStrength instanceof CellSignalStrengthCdma) {
                        networkType = "[CDMA]";
                        CellSignalStrengthCdma cdma = (CellSignalStrengthCdma) cellSignalStrength;
                        putIfValid(event, "signalStrength", cdma.getDbm());
                    } else if (cellSignalStrength instanceof CellSignalStrengthWcdma) {
                        networkType = "[WCDMA]";
                        CellSignalStrengthWcdma wcdma = (CellSignalStrengthWcdma) cellSignalStrength;
                        putIfValid(event, "signalStrength", wcdma.getDbm());
                    } else if (cellSignalStrength instanceof CellSignalStrengthLte) {
                        networkType = "[LTE]";
                        CellSignalStrengthLte lte = (CellSignalStrengthLte) cellSignalStrength;
                        putIfValid(event, "signalStrength", lte.getDbm());
                    }
                } else if (cellSignalStrength instanceof SignalStrength) {
                    SignalStrength signalStrength = (SignalStrength) cellSignalStrength;
                    int signalDbm;
                    if (signalStrength.isGsm()) {
                        networkType = "[GSM]";
                    } else {
                        networkType = "[CDMA]";
                    }

                    if (signalStrength.isGsm()) {
                        int gsmSignalStrength = signalStrength.getGsmSignalStrength();
                        // A GSM reading of 99 marks an unknown value. Otherwise ASU converts to
                        // dBm as -113 + 2 * asu, so asu 20 gives -73 dBm; the unknown case keeps
                        // Integer.MAX_VALUE, which is still stored as signalStrength.
                        int asu = gsmSignalStrength == 99 ? Integer.MAX_VALUE : gsmSignalStrength;
                        if (asu != Integer.MAX_VALUE) {
                            signalDbm = -113 + (2 * asu);
                        } else {
                            signalDbm = Integer.MAX_VALUE;
                        }
                    } else {
                        signalDbm = signalStrength.getCdmaDbm();
                    }
                    putIfValid(event, "signalStrength", signalDbm);
                }
            }

        } catch (Exception e) {
            Utils.log("GlideLogger",
                    Log.getStackTraceString(e), Log.WARN);
        }

        // On wifi the tag is empty, so networkType is just the network name.
        networkType += networkName;

        putIfValid(event, "networkType", networkType);
        return event;
    }

    // Builds the log file name from the sequence and the current time and also stores it in
    // currentFileName. The name is the sequence padded to 16 digits, an underscore, the
    // server-adjusted time divided into 300000 ms buckets, and ".log". Example: sequence 7 and an
    // adjusted time of 1,500,000 ms give bucket 5 and "0000000000000007_5.log". The bucket changes
    // every five minutes, so writeToFile moves to a new file at each boundary even without a
    // rotation.
    private String buildFileName() {

        String padded = String.format(Locale.ENGLISH, "%016d", fileSequence);

        // get current time
        long timestamp = System.currentTimeMillis();
        // Adds the saved server time offset so bucket boundaries follow server time rather than
        // the local clock.
        final long currentFileTimestamp = (timestamp + SharedPrefsManager.getInstance().getServerTimeOffset());
        // a new file name every 5 minutes
        final long fiveMinuteBucket = currentFileTimestamp / 300000;
        currentFileName = padded + '_' + fiveMinuteBucket + ".log";

        return currentFileName;
    }

    /**
     * Build up a log entry for a message recipient. The caller is responsible for enqueuing
     * the result.
     */
    private Map<String, Object> createRecipientMap(
            int type, String messageId, String messageType,
            String threadId, String senderId, boolean isAw) {
        // ArrayMap keeps entries in key order and uses less memory than HashMap for these small
        // event maps.
        Map<String, Object> event = new ArrayMap<>();

        putIfValid(event, "actionTime", SystemInfo.getCurrentTimeMs()); //local in milliseconds
        putIfValid(event, "action", type);
        if (isAw) {
            putIfValid(event, "recipientOs", "aw");
        } else {
            // A char value, which Gson writes as the one-letter JSON string "a", alongside the
            // string "aw" in the other branch.
            putIfValid(event, "recipientOs", 'a');
        }
        putIfValid(event, "carrier", carrier);

        // add foreground milliseconds
        updateForegroundMs();
        // updateForegroundMs runs first so the field reflects the current foreground state when it
        // is copied into the map.
        putIfValid(event, "foregroundMs", foregroundMs);
        putIfValid(event, "recipientDeviceId", Utils.getDeviceId());
        putIfValid(event, "recipientGlideId", getGlideId());
        putIfValid(event, "recipientCv", String.valueOf(10362015));
        putIfValid(event, "messageId", messageId);
        putIfValid(event, "messageType", messageType);
        putIfValid(event, "threadId", threadId);
        putIfValid(event, "senderId", senderId);
        return event;
    }

    // Saves the byte offset reached in one log file to shared preferences. A fresh JSON object is
    // built each time, so the saved value holds only this file's key; writeToFile reads the offset
    // back by file name and getLastFileName reads the key.
    private void storeFileOffset(String fileKey, long seekPosition) {

        JSONObject json = new JSONObject();

        try {
            // Example: key "0000000000000007_5.log" with position 4096 saves
            // {"0000000000000007_5.log":4096}.
            json.put(fileKey, seekPosition);
        } catch (JSONException e) {
        } // should never get here - key is a String and position is long

        String offsetsStr = json.toString();
        SharedPrefsManager.getInstance().setLogFileOffsets(offsetsStr);
    }

    // Drains queued events into the buffer and appends them to the current log file
    private boolean writeToFile() {
        // Returns false when there is no log directory, true when nothing was drained, and
        // otherwise true only when both the write and the flush succeeded.
        boolean saved = false;
        // The field is checked first to skip the synchronized path; getLogDirectory then retries
        // creating the directory while the path is still empty.
        if (TextUtils.isEmpty(logDirectory) && TextUtils.isEmpty(getLogDirectory())) {
            Utils.log("GlideLogger", "internalSaveFile() called with an empty APP_PATH", 4);
            return false;
        }

        // The name is rebuilt on every call, so a new five-minute bucket or a rotated sequence
        // sends the next bytes to a new file.
        currentFileKey = buildFileName();
        String fileKey = currentFileKey;
        JSONObject offsets;
        try {
            offsets = new JSONObject(SharedPrefsManager.getInstance().getLogFileOffsets());
        } catch (JSONException e) {
            offsets = new JSONObject();
        }
        // A name with no saved entry starts at offset 0, which is the case for every new file,
        // because only the latest file's offset is kept.
        long fileOffset = offsets.optLong(fileKey, 0L);

        // Each event becomes one JSON line; draining stops once the buffer reaches 5120
        // characters, so one large event can push it past that, and the rest stay queued for
        // runWriteLoop's next call.
        while (!pendingEvents.isEmpty()) {
            Map<String, Object> event = pendingEvents.poll();
            buffer.append(gson.toJson(event));
            buffer.append('\n');
            if (buffer.length() >= 5120) {
                break;
            }
        }

        // getBytes uses the platform default charset, which is UTF-8 on Android; the byte count,
        // not the character count, is what advances the file offset.
        byte[] bytes = buffer.toString().getBytes();
        // The buffer is cleared before the write, so the drained text exists only in the bytes
        // array from here on.
        buffer.setLength(0);
        if (bytes.length <= 0) {
            // Reached when the queue was already empty; nothing is opened or written.
            return true;
        }

        try {
            // The File object for the folder is created once and reused; mkdirs recreates the
            // folder if it was removed between writes.
            if (logDir == null) {
                logDir = new File(logDirectory);
            }
            if (!logDir.exists() || !logDir.isDirectory()) {
                logDir.mkdirs();
            }
            // the current file is gone or was renamed: close it and let the upload service pick it up
            if (currentFile != null && !(currentFile.exists() && currentFile.getName().equals(currentFileKey))) {
                if (fileStream != null) {
                    try {
                        fileStream.flush();
                    } catch (IOException e) {
                        Utils.log("GlideLogger", "internalFileSave() " + Log.getStackTraceString(e), 5);
                    } finally {
                        try {
                            fileStream.close();
                        } catch (IOException e) {
                            Utils.log("GlideLogger", "internalFileSave() " + Log.getStackTraceString(e), 5);
                        }
                        fileStream = null;
                    }
                }
                currentFile = null;
                GlideLoggerUploadService.scheduleUpload(0L);
            }
            if (currentFile == null) {
                currentFile = new File(logDirectory, currentFileKey);
            }
            if (currentFile != null && fileStream == null) {
                // Append mode keeps earlier lines when the same name is reopened, for example
                // after a restart within the same bucket and sequence.
                fileStream = new FileOutputStream(currentFile, true);
            }
        } catch (FileNotFoundException e) {
            // If the file cannot be opened, fileStream stays null and the drained bytes are not
            // written; the offset check below still runs.
            Utils.log("GlideLogger", "internalFileSave() " + Log.getStackTraceString(e), 5);
        }

        if (fileStream != null) {
            boolean writeSucceeded = false;
            try {
                fileStream.write(bytes);
                writeSucceeded = true;
            } catch (IOException e) {
                Utils.log("GlideLogger", "internalFileSave() " + Log.getStackTraceString(e), 5);
            } finally {
                // The flush, offset update and saving of the offset happen in finally, so they are
                // attempted after a failed write too; saved becomes true only if the write
                // succeeded and the flush did not throw.
                try {
                    fileStream.flush();
                    fileOffset += bytes.length;
                    storeFileOffset(currentFileKey, fileOffset);
                    saved = writeSucceeded;
                } catch (IOException e) {
                    Utils.log("GlideLogger", "internalFileSave() " + Log.getStackTraceString(e), 5);
                }
            }
        }

        // Rotation happens once the saved offset exceeds 102400 bytes. Example: offset 100000 plus
        // a 5200-byte write gives 105200, so rotateLogFile advances the sequence and the next call
        // opens a new file.
        if (fileOffset > 102400L) {
            rotateLogFile();
        }
        return saved;
    }

    @SuppressLint("NewApi")
    private String createLogDirectory(String overrideDirectory) {
        String extState = Environment.getExternalStorageState();
        File externalLogDirectory = GlideApplication.appContext.getExternalFilesDir(null);
        // A null directory means there is no external storage to use; logging is switched off and
        // a failure is recorded in shared preferences.
        if (externalLogDirectory == null) {
            // No external logging available - could be because no storage is installed or
            // no extra SD card
            loggingEnabled = false;
            SharedPrefsManager.getInstance().markLoggingFailure();
            return "";
        }

        long availableBlocks = 0;
        long neededBlocks = 0;

        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            StatFs stat = new StatFs(externalLogDirectory.getPath());
            // blocks needed for 4MB of free space
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availableBlocks = stat.getAvailableBlocks();
                neededBlocks = (long) (4 * 1024 * 1024) / stat.getBlockSize();
            } else {
                availableBlocks = stat.getAvailableBlocksLong();
                neededBlocks = (long) (4 * 1024 * 1024) / stat.getBlockSizeLong();
            }

            if (availableBlocks < (neededBlocks + 1)) {
                loggingEnabled = false;
                SharedPrefsManager.getInstance().markLoggingFailure();
                return "";
            }
        } else {
            // external mount is not available
            loggingEnabled = false;
            SharedPrefsManager.getInstance().markLoggingFailure();
            return "";
        }

        // getLogDirectory passes ".GlideLogs", giving a folder path like externalDir +
        // "/.GlideLogs/".
        String filePath = externalLogDirectory.getPath() + '/' + overrideDirectory + '/';
        File fileDir = new File(filePath);
        // An existing folder counts as success, so repeated calls do not fail once the folder is
        // there.
        if (fileDir.isDirectory() || fileDir.mkdirs()) {
            loggingEnabled = true;
            return filePath;
        }
        // the log directory could not be created
        loggingEnabled = false;
        return "";
    }

    // Returns the cached id when it is non-empty and otherwise fetches it again, so an id that
    // appears after login is picked up on a later call. A null result becomes "", which putIfValid
    // still stores because it drops only null values.
    private String getGlideId() {

        if (!TextUtils.isEmpty(cachedGlideId)) {
            return cachedGlideId;
        } else {
            cachedGlideId = SharedVariables.getGlideId(GlideApplication.appContext);
            return cachedGlideId != null ? cachedGlideId : "";
        }
    }

    // get the pointer to the singleton
    public static GlideLogger getInstance() {
        // Double-checked locking: the unsynchronized read skips the lock once the instance exists,
        // and the second read inside the lock stops two threads from both constructing it.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    // Constructing the logger can start the writer thread, which reads this
                    // instance through GlideLogger.this rather than through the field.
                    instance = new GlideLogger();
                }
                instanceLock.notifyAll();
            }
        }
        return instance;
    }

    /**
     * Logs an event with the given points. If {@code points} contains the key "TIMESTAMP_UPTIME",
     * its value is read as an {@link SystemClock#elapsedRealtime()} value in milliseconds and
     * the action time is moved back to that point.
     */
    public void logEventWithTimestamp(int name, ArrayMap<String, String> points) {
        // points must be non-null, because containsKey is called on it without a check.
        Map<String, Object> event = new ArrayMap<>();

        long timeStamp;

        if (!points.containsKey("TIMESTAMP_UPTIME")) { //no timestamp stored, so we use current one
            timeStamp = SystemInfo.getCurrentTimeMs();
        } else {
            String uptime = points.get("TIMESTAMP_UPTIME");
            try {
                // Example: TIMESTAMP_UPTIME "50000" with elapsedRealtime 80000 gives timeAgo
                // 30000, so actionTime is the current time minus 30 seconds. A non-numeric or null
                // value throws, and the current time is used instead.
                long timePointUptime = Long.parseLong(uptime);
                long timePointElapsedRealtime = SystemClock.elapsedRealtime();
                long timeAgo = timePointElapsedRealtime - timePointUptime;
                timeStamp = SystemInfo.getCurrentTimeMs() - timeAgo;
            } catch (Exception ex) {
                timeStamp = SystemInfo.getCurrentTimeMs();
            }
        }

        putIfValid(event, "actionTime", timeStamp);
        putIfValid(event, "action", name);
        putIfValid(event, "Os", 'a');

        // add foreground milliseconds
        updateForegroundMs();
        putIfValid(event, "foregroundMs", foregroundMs);
        putIfValid(event, "deviceId", Utils.getDeviceId());
        putIfValid(event, "glideId", getGlideId());
        putIfValid(event, "cv", String.valueOf(10362015));


        // The points are copied after the common fields, so a point with the same key, such as
        // "action", replaces it. TIMESTAMP_UPTIME itself is also copied as a string field.
        if (!points.isEmpty()) {
            for (Map.Entry<String, String> entry : points.entrySet()) {
                putIfValid(event, entry.getKey(), entry.getValue());
            }
        }

        enqueueEvent(name, event);
    }

    /**
     * Logs an event with the given options and points.
     */
    public void logEventWithOptions(int name, int options, ArrayMap<String, Object> points) {

        // Same as logClientEvent but with a raw integer code; points may be null.
        logEvent(name, options, points, false);
    }

    /**
     * Generic client event log call that builds up a Map for the given event data
     * and queues it for the log file.
     * <p>
     * If the {@link ArrayMap} {@code points} parameter is null or empty, no
     * extra points are added to the event.
     *
     * @param options - integer value for KINESIS_OPTIONS, not logged when negative
     */
    public void logClientEvent(GlideLoggerConsts.client_events name, int options, ArrayMap<String, Object> points) {

        // The enum only supplies the integer code; logging then follows the shared logEvent path.
        logEvent(name.getCode(), options, points, false);
    }

    // Common builder for the client-event calls: fills the shared fields, adds "options" only when
    // it is 0 or more, copies the points last, and queues the map through enqueueEvent. The Os
    // field is the string "aw" when isAw is set and the char 'a' otherwise.
    private void logEvent(int code, int options, ArrayMap<String, Object> points, boolean isAw) {
        ArrayMap<String, Object> event = new ArrayMap<>();
        putIfValid(event, "actionTime", SystemInfo.getCurrentTimeMs());
        putIfValid(event, "action", code);
        if (isAw) {
            putIfValid(event, "Os", "aw");
        } else {
            putIfValid(event, "Os", 'a');
        }


        // add foreground milliseconds
        updateForegroundMs();
        putIfValid(event, "foregroundMs", foregroundMs);
        putIfValid(event, "deviceId", Utils.getDeviceId());
        putIfValid(event, "glideId", getGlideId());
        putIfValid(event, "cv", String.valueOf(10362015));
        if (options > -1) {
            putIfValid(event, "options", options);
        }


        // Points are copied after the common fields, so a point can replace one of them; null and
        // empty point maps add nothing.
        if (points != null && !points.isEmpty()) {
            for (Map.Entry<String, Object> entry : points.entrySet()) {
                putIfValid(event, entry.getKey(), entry.getValue());
            }
        }

        enqueueEvent(code, event);
    }


    // Logs the details of a contact
    public void logContactDetails(GlideLoggerContactsDetails contactsDetails) {

        // The action code comes from a fixed enum value, so every call logs the same event type.
        GlideLoggerConsts.contacts_logging name = GlideLoggerConsts.contacts_logging.CONTACTS_LOGGING_1100_CONTACT_DETAILS;

        Map<String, Object> event = new ArrayMap<>();
        putIfValid(event, "actionTime", SystemInfo.getCurrentTimeMs());
        putIfValid(event, "action", name.getCode());
        putIfValid(event, "Os", 'a');
        // add foreground milliseconds
        updateForegroundMs();
        putIfValid(event, "foregroundMs", foregroundMs);
        putIfValid(event, "deviceId", Utils.getDeviceId());
        putIfValid(event, "glideId", getGlideId());
        putIfValid(event, "cv", String.valueOf(10362015));


        // getDetails() must return a non-null map, since isEmpty is called on it without a check.
        Map<String, Object> points = contactsDetails.getDetails();
        if (!points.isEmpty()) {
            for (Map.Entry<String, Object> entry : points.entrySet()) {
                putIfValid(event, entry.getKey(), entry.getValue());
            }
        }

        enqueueEvent(name.getCode(), event);
    }

    /**
     * Logs an event with the "aw" OS marker. The given points are not logged.
     *
     * @param options - integer value
     */
    public void logOsEvent(int name, int options, ArrayMap<String, Object> points) {

        logEvent(name, options, null, true);

    }

    // Advances the file sequence, saves it, rebuilds the current name and schedules an upload with
    // no delay. writeToFile calls it on the writer thread once a file passes 102400 bytes; the
    // next writeToFile then sees a different name and closes the old stream.
    public void rotateLogFile() {

        if (!SystemInfo.isLoggingEnabled()) {
            return; //early out
        }

        this.fileSequence++;
        // The sequence goes back to 1 once it passes Integer.MAX_VALUE - 19, so the increment
        // above cannot overflow.
        if (fileSequence > (Integer.MAX_VALUE - 19))
            fileSequence = 1;

        // Save the file sequence number - so next time we can pick up the next one
        SharedPrefsManager.getInstance().setLogFileSequence(fileSequence);

        // The return value is not needed here; the call updates currentFileName for
        // getLastFileName.
        buildFileName();

        // kick off the upload service
        GlideLoggerUploadService.scheduleUpload(0);
    }

    public void markActivityTime() {
        // Only stores the time; updateForegroundMs compares against it and its 10-second
        // threshold.
        lastActivityTime = SystemInfo.getCurrentTimeMs();
    }

    // log session start with the pending session flag, then reset the flag
    public void logSessionStart() {

        // A campaign id, when present, becomes the "campaignId" point; with none the event has no
        // extra points.
        String pushNotificationId = PushConsumedBroadcastReceiver.getCampaignId();
        ArrayMap<String, Object> logPointsPush = null;
        if (pushNotificationId != null) {
            logPointsPush = new ArrayMap<>(1);
            logPointsPush.put("campaignId", pushNotificationId);
        }
        logClientEvent(GlideLoggerConsts.client_events.CLIENT_EVENTS_101000_SESSION_START, pendingSessionFlag, logPointsPush);
        // Reset after logging, so a value from setPendingSessionFlag applies to exactly one
        // session start.
        pendingSessionFlag = 1;
    }

    // Adds the network operator name under the given key; with an empty key, no telephony service
    // or no operator name, the map is returned unchanged. Unlike the carrier field, this uses the
    // operator name only, not the SIM operator code.
    public Map<String, Object> addCarrier(String carrierKey, Map<String, Object> event) {
        if (TextUtils.isEmpty(carrierKey) || telephonyManager == null || TextUtils.isEmpty(telephonyManager.getNetworkOperatorName())) {
            return event;
        }
        putIfValid(event, carrierKey, telephonyManager.getNetworkOperatorName());
        return event;
    }

    // log session end time
    public void logSessionEnd(boolean isJoinedGlide) {

        //log the last screen
        String lastScreen = GlideApplication.getLastScreen();
        ArrayMap<String, Object> logPointsLastScreen = null;
        if (lastScreen != null) {
            logPointsLastScreen = new ArrayMap<>(1);
            logPointsLastScreen.put("lastScreen", lastScreen);
        }
        // The options value is 1 when isJoinedGlide is true and 0 otherwise; a null last screen
        // leaves points null, which logEvent allows.
        logClientEvent(GlideLoggerConsts.client_events.CLIENT_EVENTS_102000_SESSION_END,
                isJoinedGlide ? 1 : 0, logPointsLastScreen);
    }

    public void resetForegroundState() {
        // -1 makes the next foreground call to updateForegroundMs see more than 10 seconds since
        // the last activity, and foregroundPending allows that call to store a new value.
        lastActivityTime = -1;
        foregroundPending = true;
    }

    public void setPendingSessionFlag(int flag) {
        // Read once by the next logSessionStart, which then resets it to 1.
        pendingSessionFlag = flag;
    }

    // Produces an alive event as one JSON line ending in a newline, the same format writeToFile
    // appends, for callers that write it themselves.
    public String buildAliveLine() {
        Map<String, Object> aliveEvent = GlideLogger.getInstance().buildAliveEvent(SystemInfo.getCurrentTimeMs());
        return gson.toJson(aliveEvent) + '\n';
    }

    // The writer loop sees the cleared flag after its current write or its wait of up to one
    // second, then closes the stream and exits.
    public void shutdownWrites() {

        Utils.log("GlideLogger", "shutdownWrites()", 5);
        writing = false;
    }

    // Builds the "user is active" event with the given time plus device model, SDK level, the last
    // recorded Kinesis failure and the network operator name; used by sendHeartbeat and
    // buildAliveLine.
    public Map<String, Object> buildAliveEvent(long timestamp) {

        Map<String, Object> event = new ArrayMap<>();
        putIfValid(event, "actionTime", timestamp);
        putIfValid(event, "action", GlideLoggerConsts.client_alive.CLIENT_ALIVE_100000_USER_IS_ACTIVE.getCode());
        putIfValid(event, "Os", 'a');
        putIfValid(event, "deviceId", Utils.getDeviceId());
        putIfValid(event, "glideId", getGlideId());
        // add foreground milliseconds
        updateForegroundMs();
        putIfValid(event, "foregroundMs", foregroundMs);
        putIfValid(event, "cv", String.valueOf(10362015));
        putIfValid(event, "deviceModel", GlideLoggerUtils.getDeviceModel());
        putIfValid(event, "osVersion", Build.VERSION.SDK_INT);
        putIfValid(event, "lastKinesisFailure", SharedPrefsManager.getInstance().getLastKinesisFailure());
        addCarrier("carrier", event);

        return event;
    }

    // calc and update current foreground milliseconds
    public void updateForegroundMs() {
        // Zero means the value was not yet loaded, so it is read from shared preferences before
        // any comparison.
        if (foregroundMs == 0) {
            foregroundMs = SharedPrefsManager.getInstance().getForegroundMs();
        }

        long currentTime = SystemInfo.getCurrentTimeMs();

        // this can be called from several threads, so the foregroundMs update is synchronized

        if (GlideApplication.isInForeground()) { // Glide is in focus

            // Only the check-and-store of foregroundMs is inside the lock; lastActivityTime and
            // foregroundPending are written outside it.
            synchronized ("GlideLogger") {
                if ((currentTime - lastActivityTime) >= 10000L && foregroundPending) {

                    // Save the updates
                    foregroundMs = currentTime;
                    SharedPrefsManager.getInstance().setForegroundMs(foregroundMs);
                }

            }

            lastActivityTime = currentTime;

            // Set this to false so that we can tell next time this method is called
            foregroundPending = false;


        } else {
            foregroundPending = true;
        }
    }

    // Removes any pending heartbeat first so that only one runnable stays scheduled. If forced or
    // at least 30 minutes have passed, it queues an alive event, logs invite analytics when due
    // and schedules the next check 30 minutes out; otherwise it only reschedules.
    public void sendHeartbeat(boolean forceOnAppStart) {

        GlideApplication.getHandler().removeCallbacks(getInstance().heartbeatRunnable);

        long currentTime = SystemInfo.getCurrentTimeMs(); // local in milliseconds
        if (forceOnAppStart || (currentTime - lastHeartbeat) >= 1800000L) {

            lastHeartbeat = currentTime;

            int eventName = GlideLoggerConsts.client_alive.CLIENT_ALIVE_100000_USER_IS_ACTIVE.getCode();
            enqueueEvent(eventName, buildAliveEvent(currentTime));
        } else {
            // When no heartbeat is due, the next check is posted after the time left until the
            // heartbeat is due, capped at 30 minutes. Example: 10 minutes after a heartbeat, the
            // check is posted 20 minutes out.
            GlideApplication.getHandler().postDelayed(GlideLogger.getInstance().heartbeatRunnable,
                    Math.min(1800000L - (currentTime - lastHeartbeat), 1800000L));
            return;
        }

        // log invite data at off cycle
        if (SystemInfo.isInviteAnalyticsDue()) {
            // The code 1001 is passed as the event argument, which also picks the Firebase name in
            // enqueueEvent; 1001 has no case in the switch, so this sends no Firebase event.
            getInstance().logInviteAnalytics(1001, null, null, null);
        }

        GlideApplication.getHandler().postDelayed(GlideLogger.getInstance().heartbeatRunnable, 1800000L);
    }

    // Returns the name the writer would use now, or null when no file name is known. When
    // currentFileName is unset, the loop leaves it at the last key in the saved offsets, which
    // storeFileOffset keeps to a single key; any known name is then replaced by a freshly built
    // one from the current sequence and time.
    public String getLastFileName() {

        // find last file name. If not known, search for it in the saved offsets.
        if (currentFileName == null) {

            // check if known in saved file offsets
            String offsetsStr = SharedPrefsManager.getInstance().getLogFileOffsets();
            JSONObject json = null;
            try {
                json = new JSONObject(offsetsStr);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    currentFileName = keys.next();
                }
            } catch (JSONException e) {
            }


        }
        if (currentFileName != null) {
            // rebuild the name of the current file
            buildFileName();
        }

        return currentFileName;
    }

    // Null whenever no writeToFile call is in progress, because runWriteLoop clears it after each
    // call.
    public String getCurrentFileKey() {
        return currentFileKey;
    }

    // Creates the log folder lazily and returns its path, or "" when it cannot be created. While
    // the path is empty, every call retries createLogDirectory, so logging can recover once
    // storage becomes available.
    public String getLogDirectory() {
        if (TextUtils.isEmpty(GlideLogger.logDirectory)) {
            synchronized (GlideLogger.logDirectory) {

                if (TextUtils.isEmpty(GlideLogger.logDirectory)) {
                    GlideLogger.logDirectory = createLogDirectory(".GlideLogs");
                }
            }
        }
        return GlideLogger.logDirectory;
    }

    // log an event describing details of notification display
    public void logMessageDisplay(int name, String messageId, String labelUrlOrContent,
                                  double timeFrameSec, String threadId, String recipientGlideId,
                                  KinesisMessageTransactions409NotificationDisplayType displayType) {

        // Same as logMessageDisplayDetailed with isAw false, so the recipient OS is logged as 'a'.
        logMessageDisplayDetailed(name, messageId, labelUrlOrContent,
                timeFrameSec, threadId, recipientGlideId, displayType, false);
    }

    // log an event describing details of notification display
    public void logMessageDisplayDetailed(int name, String messageId, String labelUrlOrContent,
                                          double timeFrameSec, String threadId, String recipientGlideId,
                                          KinesisMessageTransactions409NotificationDisplayType displayType, boolean isAw) {

        // Starts from the recipient map, in which the label or content argument is stored as
        // "messageType" and the recipient id as "senderId".
        Map<String, Object> event = createRecipientMap(name, messageId, labelUrlOrContent,
                threadId, recipientGlideId, isAw);

        if (name == GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_403_CLIENT_DISPLAYED_MESSAGE_NOTIFICATION_ANDROID_ONLY.getCode()) {
            // NONE means no display type, so the field is left out rather than logged with that
            // value.
            if (displayType != KinesisMessageTransactions409NotificationDisplayType.NONE) {
                putIfValid(event, "displayType", displayType.getCode());
            }
        } else if (name == GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_411_PLAYED_MESSAGE.getCode()) {

            // Only log this if the value is >= 0 or -1 (for textToSpeech)
            if (timeFrameSec >= 0.0 || timeFrameSec == -1.0) {
                putIfValid(event, "durationPlayed", timeFrameSec);
            }
            addNetworkInfo(event);
        }

        enqueueEvent(name, event);
    }

    // log an event describing a connection status for a notification display
    public void logMessageConnection(int name, String messageTransactionId, String labelUrlOrContext,
                                     String threadId, String recipientGlideId, int connectionType) {


        Map<String, Object> event = createRecipientMap(name, messageTransactionId, labelUrlOrContext,
                threadId, recipientGlideId, false);

        // The connection type is added after the recipient fields and the map is queued with no
        // further network info.
        putIfValid(event, "connectionType", connectionType);

        enqueueEvent(name, event);
    }

    // Queues an invite analytics event whose "action" is always the fixed invite analytics code,
    // while the event argument goes into the "event" field and is the code passed to enqueueEvent.
    // str1, long1 and long2 are left out when their arguments are null, and both carrier and
    // network info are added.
    public void logInviteAnalytics(int event, String phoneNumber, Long invites, Long chats) {

        Map<String, Object> eventMap = new ArrayMap<>();
        putIfValid(eventMap, "actionTime", SystemInfo.getCurrentTimeMs());
        putIfValid(eventMap, "action", GlideLoggerConsts.invite_analytics.INVITE_ANALYTICS_1000_INVITEANALYTICS.getCode());
        putIfValid(eventMap, "Os", 'a');
        updateForegroundMs();
        putIfValid(eventMap, "foregroundMs", foregroundMs);
        putIfValid(eventMap, "deviceId", Utils.getDeviceId());
        putIfValid(eventMap, "glideId", getGlideId());
        putIfValid(eventMap, "cv", String.valueOf(10362015));
        putIfValid(eventMap, "deviceName", GlideLoggerUtils.getDeviceModel());
        putIfValid(eventMap, "event", event);
        putIfValid(eventMap, "osApi", Build.VERSION.SDK_INT);
        String myPhoneNumber = cachedPhoneNumber;
        // The phone number is fetched only while the cache is null; a null result leaves
        // "myPhoneNumber" out and is fetched again next time.
        if (myPhoneNumber == null) {
            cachedPhoneNumber = SharedVariables.getPhoneNumber(GlideApplication.appContext);
            myPhoneNumber = cachedPhoneNumber;
        }
        putIfValid(eventMap, "myPhoneNumber", myPhoneNumber);
        putIfValid(eventMap, "str1", phoneNumber);
        putIfValid(eventMap, "long1", invites);
        putIfValid(eventMap, "long2", chats);
        addCarrier("carrier", eventMap);
        addNetworkInfo(eventMap);
        enqueueEvent(event, eventMap);
    }

    // Builds a sender-side message event: sender fields, carrier and message ids, then the thread
    // and recipient id sets, which Gson writes as JSON arrays. kinesis_data is copied after these
    // fields, so its keys can replace them; null or empty data adds nothing.
    public void logMessageTransaction(int name, String messageId, String mcIdForSdk,
                                      String messageType, String threadId,
                                      Set<String> otherThreadIds, Set<String> recipientGlideIds,
                                      ArrayMap<String, Object> kinesis_data, boolean isAw) {

        Map<String, Object> event = new ArrayMap<>();

        putIfValid(event, "actionTime", SystemInfo.getCurrentTimeMs());

        putIfValid(event, "action", name);
        if (isAw) {
            putIfValid(event, "senderOs", "aw");
        } else {
            putIfValid(event, "senderOs", 'a');
        }

        // add foreground milliseconds
        updateForegroundMs();
        putIfValid(event, "foregroundMs", foregroundMs);
        putIfValid(event, "senderDeviceId", Utils.getDeviceId());
        putIfValid(event, "senderId", getGlideId());
        putIfValid(event, "senderCv", String.valueOf(10362015));
        putIfValid(event, "carrier", carrier);

        putIfValid(event, "messageId", messageId);
        putIfValid(event, "mcId", mcIdForSdk);
        putIfValid(event, "messageType", messageType);
        putIfValid(event, "threadId", threadId);
        putIfValid(event, "threadIds", otherThreadIds);
        putIfValid(event, "recipientsGlideIds", recipientGlideIds);

        if (kinesis_data != null && !kinesis_data.isEmpty()) {
            for (Map.Entry<String, Object> entry : kinesis_data.entrySet()) {
                putIfValid(event, entry.getKey(), entry.getValue());
            }
        }

        // Only the SDK upload start and completion events get the network type, and only its name,
        // without the signal strength that addNetworkInfo would add.
        if (name == GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_204_SDK_UPLOAD_STARTED.getCode() ||
                name == GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_205_SDK_UPLOAD_COMPLETED.getCode()) {

            // get network
            String network = GlideLoggerUtils.getNetworkType(GlideApplication.appContext);
            putIfValid(event, "networkType", network);
        }

        // fulfill the request
        enqueueEvent(name, event);
    }

    public void logKinesisMessageTransaction(GlideLoggerConsts.kinesis_message_transactions name, String messageId,
                                             String mcIdForSdk, String messageType,
                                             String threadId, Set<String> otherThreadIds,
                                             Set<String> recipientGlideIds, ArrayMap<String, Object> kinesis_data) {

        // Passes the enum's code with isAw false, so the sender OS is logged as 'a'.
        logMessageTransaction(name.getCode(), messageId, mcIdForSdk, messageType,
                threadId, otherThreadIds, recipientGlideIds, kinesis_data, false);
    }

    public void logLiveRampReported() {
        // This and the similar short methods below go straight to Firebase and skip the file
        // queue, so they still log when file logging is disabled.
        firebaseAnalytics.logEvent("liveramp_reported", null);
    }

    public void logForwardSyncWithEmptyBst() {
        firebaseAnalytics.logEvent("forward_sync_with_empty_bst", null);
    }

    public void logOnboardingEditProfileShown() {
        firebaseAnalytics.logEvent("onboarding_edit_profile_shown", null);
    }

    public void logGetStarted() {
        firebaseAnalytics.logEvent("get_started", null);
    }

    public void logFbAuthSuccess() {
        firebaseAnalytics.logEvent("fb_auth_success", null);
    }

    public void logSmsShown() {
        firebaseAnalytics.logEvent("sms_shown", null);
    }

    public void logLogin(String method) {

        // The sign-up method is the only parameter sent with the Firebase "login" event.
        Bundle params = new Bundle();
        params.putString("sign_up_method", method);
        firebaseAnalytics.logEvent("login", params);
    }

    public void logFbAuthNoNetworkError() {
        firebaseAnalytics.logEvent("fb_auth_nonetwork_error", null);
    }

    public void logForwardSyncGapDetected() {
        firebaseAnalytics.logEvent("forward_sync_gap_detected", null);
    }

    public void logFbAuthErrorNoFbUser() {
        firebaseAnalytics.logEvent("fb_auth_error_nofbuser", null);
    }

    public void logGoPressed() {
        firebaseAnalytics.logEvent("go_pressed", null);
    }

    public void logFbAuthIse() {
        firebaseAnalytics.logEvent("fb_auth_ise", null);
    }

    public void logFbAuthUserAborted() {
        firebaseAnalytics.logEvent("fb_auth_user_aborted", null);
    }

    // Queues a special-error event and returns the map as text for the caller. kinesis_data must
    // be non-null, since isEmpty is called on it without a check.
    public String logSpecialError(GlideLoggerConsts.special_errors name, ArrayMap<String, Object> kinesis_data) {
        Map<String, Object> event = new ArrayMap<>();
        putIfValid(event, "actionTime", SystemInfo.getCurrentTimeMs());
        putIfValid(event, "action", name.getCode());
        putIfValid(event, "Os", 'a');

        // add foreground milliseconds
        updateForegroundMs();
        putIfValid(event, "foregroundMs", foregroundMs);
        putIfValid(event, "deviceId", Utils.getDeviceId());
        putIfValid(event, "glideId", getGlideId());
        putIfValid(event, "cv", String.valueOf(10362015));


        if (!kinesis_data.isEmpty()) {
            for (Map.Entry<String, Object> entry : kinesis_data.entrySet()) {
                putIfValid(event, entry.getKey(), entry.getValue());
            }
        }
        // Captured before enqueueEvent so the returned text is ArrayMap's own "{key=value, ...}"
        // form rather than the JSON written to the file.
        String errorString = event.toString();

        enqueueEvent(name.getCode(), event);
        return errorString;
    }

    public void logFbAuthUnknownError() {
        firebaseAnalytics.logEvent("fb_auth_unknown_error", null);
    }

    public void logUserSkipLinkToOldAccount() {
        firebaseAnalytics.logEvent("user_skip_link_to_old_account", null);
    }

    public void logFbAuthShown() {
        firebaseAnalytics.logEvent("fb_auth_shown", null);
    }

    public void logUserChoseLinkToOldAccount() {
        firebaseAnalytics.logEvent("user_chose_link_to_old_account", null);
    }

    public void logFbAuthError() {
        firebaseAnalytics.logEvent("fb_auth_error", null);
    }

    public void logLoginFailed(String message, String networkResponse) {

        // Both strings travel as Firebase event parameters; nothing is queued for the log file.
        Bundle params = new Bundle();
        params.putString("error_message", message);
        params.putString("network_response", networkResponse);
        firebaseAnalytics.logEvent("login_failed", params);
    }

    @SuppressLint("NewApi")
    public void logSdkEvent(GlideLoggerConsts.sdk_events name, ArrayMap<String, Object> details) {

        if (!RenlarioSDKManager.getInstance().isInitialized()) {
            return;
        }
        Map<String, Object> event = new ArrayMap<>();
        putIfValid(event, "actionTime", SystemInfo.getCurrentTimeMs());
        putIfValid(event, "action", name.getCode());
        putIfValid(event, "Os", 'a');

        // add foreground milliseconds
        updateForegroundMs();
        putIfValid(event, "foregroundMs", foregroundMs);
        putIfValid(event, "deviceId", Utils.getDeviceId());
        putIfValid(event, "glideId", getGlideId());
        putIfValid(event, "cv", String.valueOf(10362015));
        addCarrier("carrier", event);
        addNetworkInfo(event);

        // details must be non-null, and its entries are copied after the common fields, so they
        // can replace them.
        if (!details.isEmpty()) {
            for (Map.Entry<String, Object> entry : details.entrySet()) {
                putIfValid(event, entry.getKey(), entry.getValue());
            }
        }
        enqueueEvent(name.getCode(), event);
    }
}
