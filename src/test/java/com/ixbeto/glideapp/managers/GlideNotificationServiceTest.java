/*
 * Tests what GlideNotificationService posts and how its alarms and actions behave, under
 * Robolectric. setUp resets process state, turns wearables off, signs in as "me" and stores three
 * users; the helpers store threads and messages in the local database before a push Bundle or JSON
 * payload is handed to the service. Notifications are read back from the NotificationManager's
 * shadow by id: per-thread notifications use 2000 plus the thread's row id, 1999 holds the silent
 * repost or the inbox summary, and campaigns use the absolute hash code of their cid. Alarms and
 * PendingIntents are taken from the shadows and their saved intents handed straight to the
 * receivers, with the main looper idled afterwards because the service posts part of its work.
 */
package com.ixbeto.glideapp.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.ixbeto.glideapp.AppTestSupport;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.LandingPageActivity;
import com.ixbeto.glideapp.NotificationPreferencesActivity;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.ImageCacheManager;
import com.ixbeto.glideapp.backend.GlideBackend;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.MediaRestore;
import com.ixbeto.glideapp.model.QueuedNotificationManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideNotificationServiceTest {

    private Context context;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        context = GlideApplication.appContext;
        AppTestSupport.newProcess();
        // Only the test that pairs a watch and reruns onCreate is meant to mirror notifications;
        // every other test starts with wearables off.
        GlideApplication.wearableEnabled = false;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("glideId", "me").commit();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        user("me", "Me", null);
        user("ann", "Ann", "Lee");
        user("bob", "Bob", "Ray");
    }

    private static GlideUser user(String id, String first, String last) {
        GlideUser user = new GlideUser();
        user.userId = id;
        user.firstName = first;
        user.lastName = last;
        Diablo1DatabaseHelper.getInstance().saveUser(user);
        return user;
    }

    /**
     * groupName null makes a one-to-one thread and the last participant becomes the creator, so
     * thread("t-ann", null, "me", "ann") makes ann the creator. Participants are loaded from the
     * database and must already be saved users. The thread is reloaded after saving so getRowId
     * returns the row id that notification ids are built from.
     */
    private static GlideThread thread(String id, String groupName, String... participants) {
        GlideThread thread = new GlideThread();
        thread.threadId = id;
        thread.groupName = groupName;
        thread.oneToOne = groupName == null;
        thread.creatorId = participants[participants.length - 1];
        for (String participant : participants) {
            thread.participants.add(Diablo1DatabaseHelper.getInstance().getUser(participant));
        }
        Diablo1DatabaseHelper.getInstance().saveThread(thread);
        return Diablo1DatabaseHelper.getInstance().getThread(id);
    }

    /**
     * createdAt is the current time; the message is reloaded after saving so its row id is set,
     * which the media restore id needs.
     */
    private static GlideMessage message(String id, String threadId, String author, String type, String text) {
        GlideMessage message = new GlideMessage();
        message.messageId = id;
        message.threadId = threadId;
        message.authorId = author;
        message.type = type;
        message.text = text;
        message.createdAt = System.currentTimeMillis();
        Diablo1DatabaseHelper.getInstance().saveMessage(message);
        return Diablo1DatabaseHelper.getInstance().getMessage(id);
    }

    /**
     * A push of a new message, as the push receiver hands it on.
     */
    private static void pushMessage(String messageId, String threadId) {
        Bundle push = new Bundle();
        // PUSH_TYPE 1 is the message push; the other tests send 0 for an invite, 2 for a refresh
        // and 6 for a server notice.
        push.putInt("PUSH_TYPE", 1);
        push.putString("messageId", messageId);
        push.putString("threadId", threadId);
        GlideNotificationService.generateNotification(push);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Bob's first message, while his thread is a pending chat request.
     */
    private static void pushChatRequestFromBob() {
        GlideThread request = thread("t-bob", null, "me", "bob");
        // thread() already saved the thread, so the pendingRequest flag needs a second save.
        request.pendingRequest = true;
        Diablo1DatabaseHelper.getInstance().saveThread(request);
        message("m3", "t-bob", "bob", "text", "hi there");
        pushMessage("m3", "t-bob");
    }

    private Notification posted(int id) {
        return shadowOf(notificationManager).getNotification(id);
    }

    private static String title(Notification notification) {
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Intent broadcast(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    /**
     * Returns the first scheduled alarm whose saved intent has this action, or null; the
     * auto-dismiss action has the thread id appended, so each thread has its own.
     */
    private PendingIntent alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(broadcast(alarm.operation).getAction())) {
                return alarm.operation;
            }
        }
        return null;
    }

    /**
     * Calls onReceive directly with the PendingIntent's saved intent instead of firing it, then
     * idles so work the receiver posts also runs.
     */
    private void deliver(PendingIntent pendingIntent, android.content.BroadcastReceiver receiver) {
        receiver.onReceive(context, broadcast(pendingIntent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFourChannelsAreCreatedAtStart() {
        List<String> ids = new ArrayList<>();
        for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
            ids.add(channel.getId());
        }
        // containsAll lets other channels exist next to these four.
        assertTrue(ids.containsAll(Arrays.asList("com.ixbeto.glideapp.ChannelOneToOne", "com.ixbeto.glideapp.ChannelGroup",
                "com.ixbeto.glideapp.ChannelSystem", "com.ixbeto.glideapp.ChannelSilent")));
        assertEquals("android.resource://com.ixbeto.wristcam/2131755031",
                notificationManager.getNotificationChannel("com.ixbeto.glideapp.ChannelOneToOne").getSound().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, notificationManager.getNotificationChannel("com.ixbeto.glideapp.ChannelSilent").getImportance());
    }

    @Test
    public void theFreeStorageNoticeOpensTheStorageSettings() {
        GlideNotificationService.showFreeStorageNotification();
        // The free-storage notice uses the fixed id 1008.
        Notification notification = posted(1008);
        assertEquals("Storage is almost full", title(notification));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent carries request_code 3; LandingPageActivity created with that intent
        // starts the internal storage settings screen.
        assertEquals(3, open.getIntExtra("request_code", 0));
        LandingPageActivity activity = Robolectric.buildActivity(LandingPageActivity.class, open).setup().get();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aTextMessageIsPostedWithMarkAsReadAndReplyAndItsAlarms() {
        GlideThread thread = thread("t-ann", null, "me", "ann");
        message("m1", "t-ann", "ann", "text", "hello");
        pushMessage("m1", "t-ann");

        Notification notification = posted((int) (2000 + thread.getRowId()));
        assertEquals("Ann Lee", title(notification));
        assertEquals("hello", text(notification));
        assertEquals("com.ixbeto.glideapp.ChannelOneToOne", notification.getChannelId());
        assertEquals("Mark as read", notification.actions[0].title.toString());
        assertEquals("Reply", notification.actions[1].title.toString());
        // Three reminders and the auto-dismiss alarm.
        assertEquals(4, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        // Once auto-dismissed, the one-hour reminder shows the unread message again, silently.
        deliver(alarm("com.ixbeto.glideapp.ACTION_NOTIFICATION_AUTO_DISMISSED" + "t-ann"), new GlideNotificationService.NotificationBroadcastReceiver());
        deliver(alarm("com.ixbeto.glideapp.ONE_HOUR_REMINDER"), new GlideNotificationService.NotificationBroadcastReceiver());
        assertEquals("hello", text(posted(1999)));

        // Reply opens the thread; Mark as read marks the message and takes the notification away.
        deliver(notification.actions[1].actionIntent, new PushConsumedBroadcastReceiver());
        // The receiver starts the activity from the application context, so the start is read from
        // the application's shadow.
        Intent opened = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(LandingPageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("t-ann", opened.getStringExtra("threadId"));
        deliver(notification.actions[0].actionIntent, new PushConsumedBroadcastReceiver());
        assertTrue(Diablo1DatabaseHelper.getInstance().getMessage("m1").read);
        assertNull(posted((int) (2000 + thread.getRowId())));
        // Mark as read also empties the queue of pending notifications.
        assertEquals(0, QueuedNotificationManager.getInstance().getQueuedNotifications().length);
    }

    @Test
    public void aPictureGetsItsCachedImageAsBigPictureAndMirrorsToAWatchPairedAtStart() {
        // The watch is paired only while onCreate runs, so the start finds it; it is unpaired in
        // finally so a failing start does not leave it paired for later tests.
        NodeClient.pair("watch");
        try {
            ((GlideApplication) context).onCreate();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            NodeClient.unpair("watch");
        }
        GlideThread thread = thread("t-ann", null, "me", "ann");
        GlideMessage picture = message("m2", "t-ann", "ann", "picture", null);
        picture.photoUrl = "http://localhost/photo.png";
        Diablo1DatabaseHelper.getInstance().saveMessage(picture);
        // 1024x768 matches the width and height in the cache key below.
        Bitmap image = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
        // The image loader finds it under its own key: url, size and scale type FIT_XY (1).
        ImageCacheManager.getInstance().putBitmap("#W1024#H768#S1http://localhost/photo.png", image);
        pushMessage("m2", "t-ann");

        int id = (int) (2000 + thread.getRowId());
        Notification notification = posted(id);
        assertEquals("sent you a photo", text(notification));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        // The last item sent to the data client is the mirror; its path ends with the phone
        // notification's id, which ties the two together.
        PutDataRequest mirrored = Wearable.getDataClient(context).getItems().get(Wearable.getDataClient(context).getItems().size() - 1);
        assertEquals("/notification/" + id, mirrored.getPath());
        assertEquals("m2", mirrored.getDataMap().getString("messageId"));
        assertEquals("Ann Lee", mirrored.getDataMap().getString("authorName"));

        // A sender not in the local user cache is named as unknown.
        GlideThread group = thread("t-group", "Climbers", "me", "ann");
        // With previews off and an author "zed" who is not stored, a group video reads as the
        // generic live line with no sender name.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(NotificationPreferencesActivity.KEY_SHOW_PREVIEW, false).commit();
        message("m2b", "t-group", "zed", "video", null);
        pushMessage("m2b", "t-group");
        assertEquals("Someone is glimpsing live", text(posted((int) (2000 + group.getRowId()))));
    }

    @Test
    public void aChatRequestAndAServerNoticeGoOnTheSystemChannel() {
        pushChatRequestFromBob();
        // The chat request is read at id 2000, the same id the server notice below replaces it on.
        Notification chatRequest = posted(2000);
        assertEquals("Bob Ray", title(chatRequest));
        assertEquals("com.ixbeto.glideapp.ChannelSystem", chatRequest.getChannelId());

        Bundle notice = new Bundle();
        notice.putInt("PUSH_TYPE", 6);
        notice.putString("title", "Glide");
        notice.putString("subtitle", "New stickers");
        GlideNotificationService.generateNotification(notice);
        assertEquals("New stickers", text(posted(2000)));
    }

    @Test
    public void swipingAwayTheChatRequestDropsTheQueuedRequests() {
        pushChatRequestFromBob();
        // The delete intent is what a swipe-away sends; it removes the notification and clears the
        // queued requests.
        deliver(posted(2000).deleteIntent, new GlideNotificationService.NotificationBroadcastReceiver());
        assertNull(posted(2000));
        assertEquals(0, QueuedNotificationManager.getInstance().getQueuedNotifications().length);
    }

    @Test
    public void aQueuedWatchingItemComesBackAsTheWatcherNotAsAChatInvite() throws Exception {
        thread("t-bob", null, "me", "bob");
        message("m8", "t-bob", "me", "video", null);
        JSONObject watching = new JSONObject().put("threadId", "t-bob").put("messageId", "m8").put("title", "Bob Ray")
                .put("message", "is watching your video").put("apnType", 1);
        // The payload is sent twice as live; the second time, the item queued by the first comes
        // back on 1999 as "Bob Ray watched your video".
        GlideNotificationService.sendJsonNotification(watching, 4, true);
        shadowOf(Looper.getMainLooper()).idle();
        GlideNotificationService.sendJsonNotification(watching, 4, true);
        shadowOf(Looper.getMainLooper()).idle();

        Notification reposted = posted(1999);
        assertEquals("Bob Ray", title(reposted));
        assertEquals("Bob Ray watched your video", text(reposted));
        // The watcher, bob, gets a lastSeen time; the viewer's own record stays at 0.
        assertTrue(Diablo1DatabaseHelper.getInstance().getUser("bob").lastSeen > 0);
        assertEquals(0, Diablo1DatabaseHelper.getInstance().getUser("me").lastSeen);
    }

    @Test
    public void anInviteAndANameMessagePostAfterTheThreadsAvatar() {
        GlideThread group = thread("t-group", "Climbers", "me", "ann", "bob");
        Bundle invite = new Bundle();
        invite.putInt("PUSH_TYPE", 0);
        invite.putString("threadId", "t-group");
        invite.putString("invitorId", "bob");
        GlideNotificationService.generateNotification(invite);
        // The invite is not posted at once; it appears only after the looper is idled, once the
        // thread's avatar has been handled.
        assertNull(posted((int) (2000 + group.getRowId())));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = posted((int) (2000 + group.getRowId()));
        assertEquals("Bob Ray", title(notification));
        assertEquals("invited you to Climbers", text(notification));
        assertEquals("com.ixbeto.glideapp.ChannelGroup", notification.getChannelId());

        message("m4", "t-group", "ann", "name", "Ann renamed the group");
        pushMessage("m4", "t-group");
        // A "name" message shows its own text as the notification line.
        assertEquals("Ann renamed the group", text(posted((int) (2000 + group.getRowId()))));
        // Other types fall back to the live line, from an author who may not be cached.
        message("m4b", "t-group", "zed", "sticker", null);
        pushMessage("m4b", "t-group");
        assertEquals("Someone: is glimpsing you live", text(posted((int) (2000 + group.getRowId()))));
    }

    @Test
    public void severalQueuedThreadsGiveTheInboxSummary() {
        thread("t-ann", null, "me", "ann");
        thread("t-bob", null, "me", "bob");
        // Messages are queued directly, then a refresh push (type 2) builds the inbox summary on
        // 1999, titled with the count and with one line per thread: "Ann: one" for text and "Bob
        // sent a video" for video.
        QueuedNotificationManager.getInstance().queueMessage(message("m5", "t-ann", "ann", "text", "one"));
        QueuedNotificationManager.getInstance().queueMessage(message("m6", "t-bob", "bob", "video", null));
        Bundle refresh = new Bundle();
        refresh.putInt("PUSH_TYPE", 2);
        GlideNotificationService.generateNotification(refresh);
        Notification summary = posted(1999);
        assertEquals("2 new notifications", title(summary));
        CharSequence[] lines = summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(Arrays.asList("Ann: one", "Bob sent a video"), Arrays.asList(lines[0].toString(), lines[1].toString()));
    }

    @Test
    public void aCampaignPostsForRegisteredUsersAndItsTapKeepsTheCampaignId() throws Exception {
        JSONObject campaign = new JSONObject().put("title", "Try groups").put("message", "Glide with friends").put("cid", "c-7");
        GlideNotificationService.sendJsonNotification(campaign, 3, false);
        // The campaign id is Math.abs of the cid's hash code, so the same cid always lands on the
        // same id.
        Notification notification = posted(Math.abs("c-7".hashCode()));
        assertEquals("Try groups", title(notification));
        deliver(notification.contentIntent, new PushConsumedBroadcastReceiver());
        // Tapping the campaign keeps its cid in PushConsumedBroadcastReceiver.
        assertEquals("c-7", PushConsumedBroadcastReceiver.getCampaignId());

        // Debug campaigns and ones without a message show nothing.
        GlideNotificationService.sendJsonNotification(new JSONObject().put("title", "x").put("cid", "c-8"), 3, false);
        assertNull(posted(Math.abs("c-8".hashCode())));
    }

    @Test
    public void aCampaignStillMissingDataIsRescheduledUntilTheBacklogFetchedIt() throws Exception {
        thread("t-ann", null, "me", "ann");
        GlideMessage missing = message("m7", "t-ann", "ann", "video", null);
        // m7 is stored locally as INCOMPLETE while the backend holds a COMPLETE copy with text;
        // the campaign names m7 under PUSH_DATA_MESSAGE_ID_2, so nothing posts yet.
        missing.status = Diablo1DatabaseHelper.Status.INCOMPLETE.getValue();
        Diablo1DatabaseHelper.getInstance().saveMessage(missing);
        missing.status = Diablo1DatabaseHelper.Status.COMPLETE.getValue();
        missing.text = "from the server";
        GlideBackend.getInstance().putMessage(missing);

        JSONObject campaign = new JSONObject().put("title", "New video").put("message", "Ann sent one").put("cid", "c-9")
                .put("PUSH_DATA_MESSAGE_ID_2", "m7");
        GlideNotificationService.sendJsonNotification(campaign, 3, false);
        assertNull(posted(Math.abs("c-9".hashCode())));
        ShadowAlarmManager.ScheduledAlarm retry = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The retry alarm is due within 5 * 60 * 1000 = 300,000 ms, and BacklogService is started
        // to fetch the message.
        assertTrue(retry.getTriggerAtMs() <= System.currentTimeMillis() + 5 * 60 * 1000);
        Intent backlog = shadowOf((android.app.Application) context).getNextStartedService();
        assertEquals(BacklogService.class.getName(), backlog.getComponent().getClassName());

        // Once the backlog fetch has stored the complete message, delivering the retry alarm posts
        // the campaign.
        BacklogService.fetchMissingInfo();
        assertEquals("from the server", Diablo1DatabaseHelper.getInstance().getMessage("m7").text);
        deliver(retry.operation, new GlideNotificationService.NotificationBroadcastReceiver());
        assertEquals("New video", title(posted(Math.abs("c-9".hashCode()))));
    }

    @Test
    public void watchingPushesPostLiveAndSilent() throws Exception {
        GlideThread thread = thread("t-ann", null, "me", "ann");
        message("m8", "t-ann", "me", "video", null);
        JSONObject watching = new JSONObject().put("threadId", "t-ann").put("messageId", "m8").put("title", "Ann Lee")
                .put("message", "is watching your video").put("apnType", 1);
        GlideNotificationService.sendJsonNotification(watching, 4, true);
        shadowOf(Looper.getMainLooper()).idle();
        // A live watching push posts on the thread's own id, 2000 plus the row id.
        assertEquals("is watching your video", text(posted((int) (2000 + thread.getRowId()))));

        // Not live, with no queued item for it: it posts on the silent id.
        QueuedNotificationManager.getInstance().removeThread("t-ann");
        // JSONObject.put changes and returns the same object, so the later calls also carry
        // "watched your video" along with the changed fields.
        GlideNotificationService.sendJsonNotification(watching.put("message", "watched your video"), 4, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("watched your video", text(posted(1999)));

        // A thread not stored here refreshes the queue and shows no watching notice.
        int shown = shadowOf(notificationManager).getAllNotifications().size();
        // t-new has no stored thread, so the number of shown notifications must stay the same.
        GlideNotificationService.sendJsonNotification(watching.put("threadId", "t-new"), 4, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, shadowOf(notificationManager).getAllNotifications().size());
    }

    @Test
    public void aMediaRestorePostsItsNotice() {
        thread("t-ann", null, "me", "ann");
        GlideMessage audio = message("m9", "t-ann", "me", "audio", null);
        MediaRestore restore = new MediaRestore();
        restore.messageId = "m9";
        GlideNotificationService.sendMediaRestoreNotification(restore);
        // The restore notice is read at 1073741823 plus the restored message's row id, so it is
        // tied to the message, not to the thread.
        Notification notification = posted((int) (1073741823 + audio.getRowId()));
        assertEquals("Media restored", title(notification));
    }

    @Test
    public void theAutoDismissAlarmAndADeleteTakeAwayOnlyTheirOwnThread() {
        GlideThread ann = thread("t-ann", null, "me", "ann");
        GlideThread bob = thread("t-bob", null, "me", "bob");
        message("m10", "t-ann", "ann", "text", "a");
        message("m11", "t-bob", "bob", "text", "b");
        pushMessage("m10", "t-ann");
        Notification annNotification = posted((int) (2000 + ann.getRowId()));
        pushMessage("m11", "t-bob");
        Notification bobNotification = posted((int) (2000 + bob.getRowId()));

        // Each delete intent belongs to one thread: deleting ann's notification leaves bob's in
        // place.
        deliver(annNotification.deleteIntent, new GlideNotificationService.NotificationBroadcastReceiver());
        assertNull(posted((int) (2000 + ann.getRowId())));
        assertNotNull(posted((int) (2000 + bob.getRowId())));

        deliver(alarm("com.ixbeto.glideapp.ACTION_NOTIFICATION_AUTO_DISMISSED" + "t-bob"), new GlideNotificationService.NotificationBroadcastReceiver());
        assertNull(posted((int) (2000 + bob.getRowId())));
        // Both stay unread, in the silent summary.
        assertEquals("2 new notifications", title(posted(1999)));
    }

    @Test
    public void aMutedOrHiddenThreadPostsNothingAndLogsIgnoredFromSettings() throws Exception {
        // logToFiles returns the directory the logger writes to; logged then reads the 403 display
        // events from it.
        File logDir = AppTestSupport.logToFiles();
        GlideThread muted = thread("t-ann", null, "me", "ann");
        // ann's thread is muted for sound and notifications, and bob's thread is hidden; neither
        // push may post anything.
        muted.notificationState = GlideThread.GlideThreadNotificationState.MUTED_SOUND_AND_NO_NOTIFICATION;
        Diablo1DatabaseHelper.getInstance().saveThread(muted);
        GlideThread hidden = thread("t-bob", null, "me", "bob");
        hidden.hidden = true;
        Diablo1DatabaseHelper.getInstance().saveThread(hidden);
        message("m12", "t-ann", "ann", "text", "a");
        message("m13", "t-bob", "bob", "text", "b");
        pushMessage("m12", "t-ann");
        pushMessage("m13", "t-bob");
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        List<String> ignored = new ArrayList<>();
        for (JSONObject event : AppTestSupport.logged(logDir, 403, 2)) {
            // displayType 1 marks the display events this test counts as ignored because of
            // settings.
            if (event.optInt("displayType") == 1) {
                ignored.add(event.optString("messageId"));
            }
        }
        assertTrue(ignored.containsAll(Arrays.asList("m12", "m13")));
    }

    @Test
    public void aThumbnailIsFetchedAheadIntoTheImageCache() throws Exception {
        Bitmap thumbnail = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/thumb.png", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/thumb.png";
            // The cached thumbnail is looked up at the inline player's width and height with scale
            // type 1, so the lookup must use the same values.
            int width = context.getResources().getDimensionPixelSize(com.ixbeto.wristcam.R.dimen.inline_player_width);
            int height = context.getResources().getDimensionPixelSize(com.ixbeto.wristcam.R.dimen.inline_player_height);
            GlideNotificationService.preDownloadThumbnail(url);
            long end = System.currentTimeMillis() + 10000;
            // preDownloadThumbnail fetches off the test thread; the loop idles the main looper so
            // posted completion work runs, and gives up after 10 s.
            while (ImageCacheManager.getInstance().getBitmap(url, width, height, 1) == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertNotNull(ImageCacheManager.getInstance().getBitmap(url, width, height, 1));
        } finally {
            // stop(0) stops the server at once; it runs in finally so a failed check does not
            // leave the port open.
            server.stop(0);
        }
    }
}
