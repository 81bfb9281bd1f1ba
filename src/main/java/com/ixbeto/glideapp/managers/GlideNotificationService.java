/*
 * Turns push payloads, queued unread items and alarm callbacks into Android status-bar
 * notifications, with Wear data and follow-up alarms alongside. generateNotification is the hub:
 * it switches on the bundle's PUSH_TYPE to handle invites, messages, queue refreshes, campaigns,
 * watching notices, arbitrary server text and media restores. sendJsonNotification and
 * NotificationBroadcastReceiver both feed bundles into it, and every alarm scheduled here comes
 * back through that receiver. Message notifications run loader, then AvatarDrawableThread, then
 * builder, then applyAndPostNotification, which rewrites sound and vibration from the thread's
 * notification state and the live flag. Notification ids tie the parts together: 2000 plus a
 * thread's row id per live thread, 1999 for non-live and summary posts, and the same numbers
 * reused as PendingIntent request codes.
 */
package com.ixbeto.glideapp.managers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.LandingPageActivity;
import com.ixbeto.glideapp.NotificationPreferencesActivity;
import com.ixbeto.glideapp.QuickReplyActivity;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.ImageCacheManager;
import com.ixbeto.glideapp.Utils.NetworkUtils;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.logger.KinesisMessageTransactions409NotificationDisplayType;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.InboxNotification;
import com.ixbeto.glideapp.model.MediaRestore;
import com.ixbeto.glideapp.model.QueuedNotificationManager;
import com.ixbeto.glideapp.ui.AvatarDrawableThread;
import com.ixbeto.glideapp.ui.BasicAvatarDrawable;
import com.ixbeto.glideapp.wear.WearDataIntentService;
import com.ixbeto.wristcam.R;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GlideNotificationService {

    /**
     * Every member reads this application context, captured once when the class loads;
     * GlideApplication.appContext must already be set by then, or the channel string initializers
     * below dereference a null context and class loading fails.
     */
    static Context context = GlideApplication.appContext;
    /**
     * The platform reads these as alternating wait and buzz lengths in milliseconds, so six 200 ms
     * entries give three short buzzes. The same array is reused by the one-to-one and group
     * channels, live text notifications, sendNotification and applyAndPostNotification.
     */
    private static final long[] vibrationPattern = {200, 200, 200, 200, 200, 200};

    /**
     * Names and descriptions for the four channels registered in createNotificationChannels. They
     * are resolved once at class load, so the strings keep the language that was active at that
     * moment.
     */
    public static final String oneToOneChannelName = context.getString(R.string.notification_channel_onetoone_name);
    public static final String oneToOneChannelDesc = context.getString(R.string.notification_channel_onetoone_desc);
    public static final String groupChannelName = context.getString(R.string.notification_channel_group_name);
    public static final String groupChannelDesc = context.getString(R.string.notification_channel_group_desc);
    public static final String systemChannelName = context.getString(R.string.notification_channel_system_name);
    public static final String systemChannelDesc = context.getString(R.string.notification_channel_system_desc);
    public static final String silentChannelName = context.getString(R.string.notification_channel_silent_name);
    public static final String silentChannelDesc = context.getString(R.string.notification_channel_silent_desc);

    // size used when loading thumbnails for the notification's big picture
    final static int inlinePlayerWidth = context.getResources().getDimensionPixelSize(R.dimen.inline_player_width);
    /**
     * The media-restore picture and the video thumbnail in buildMediaNotification both request
     * this size. preDownloadThumbnail reads the same two resources, so its cache lookup and its
     * download match what those callers ask for.
     */
    final static int inlinePlayerHeight = context.getResources().getDimensionPixelSize(R.dimen.inline_player_height);

    /**
     * Packs thread, message and author details plus the avatar into a Wear DataMap and hands it to
     * WearDataIntentService under the phone notification id, so the watch item can be matched with
     * the one in the status bar. Both builders call it only for live notifications when wearable
     * support is on. The avatar must not be null; only a null bitmap inside it is tolerated.
     */
    private static void sendWearableNotification (GlideThread thread, GlideMessage message, String text, BasicAvatarDrawable avatar, int notificationId) {
        Log.d("GlideNotificationService", "Sending notification to Wearable...");
        DataMap dataMap = new DataMap();

        // The millisecond time is stored as a double, so the receiving side must read this key
        // with getDouble.
        dataMap.putDouble("timestamp", System.currentTimeMillis());
        dataMap.putInt("requestCode", notificationId);

        dataMap.putString("title", thread.getDisplayName());
        dataMap.putString("type", message.getType());
        dataMap.putString("content", text);

        dataMap.putString("threadId", thread.getThreadId());
        dataMap.putString("messageId", message.getMessageId());
        dataMap.putString("videoUrl", message.getVideoUrl());
        dataMap.putString("thumbnailUrl", message.getThumbnailUrl());
        dataMap.putLong("recordedAt", message.getRecordedAt());
        dataMap.putLong("createdAt", message.getCreatedAt());
        dataMap.putLong("duration", message.getDuration());
        dataMap.putInt("hiddenType", message.getHiddenType());

        boolean isMyMessage = message.isMyMessage();
        dataMap.putBoolean("isMyMessage", isMyMessage);

        // Own messages and authors missing from the local database both send an empty name rather
        // than null.
        String authorName = "";
        if (!isMyMessage){
            GlideUser author = Diablo1DatabaseHelper.getInstance().getUser(message.getAuthorId());
            if (author != null){
                authorName = author.getDisplayName(context);
            }
        }
        dataMap.putString("authorName", authorName);

        dataMap.putBoolean("isGroup", !thread.isOneToOne());
        dataMap.putString("threadName", thread.getDisplayName());

        String threadId = thread.getThreadId();

        // A missing avatar bitmap only drops the image asset; the text fields are still sent.
        Bitmap avatarBitmap = avatar.getBitmap();
        if (avatarBitmap != null){
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The avatar goes out as JPEG at quality 80 and is keyed by the thread id, which the
            // map also carries under "threadId", so the receiver can look it up.
            avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);

            Asset asset = Asset.createFromBytes(stream.toByteArray());
            if (asset != null){
                dataMap.putAsset(threadId, asset);
                Log.d("GlideNotificationService", "Asset for " + threadId + " added!");
            } else {
                Log.e("GlideNotificationService", "Asset null?");
            }
        } else {
            Log.e("GlideNotificationService", "Bitmap null?");
        }

        WearDataIntentService.sendDataMap(notificationId, dataMap);
    }

    /**
     * Posts the fixed low-storage notice on the system channel under id 1008. Tapping it opens
     * LandingPageActivity with request_code 3, and FLAG_ACTIVITY_CLEAR_TOP removes any activities
     * stacked above an existing instance.
     */
    public static void showFreeStorageNotification(){

        // Create Intent that will open LandingPageActivity
        Intent landingPageActivityIntent = new Intent(context, LandingPageActivity.class);
        landingPageActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        landingPageActivityIntent.putExtra("request_code", 3);

        // Build the PendingIntent to be added to the notification using Intent defined above
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        // With a fixed request code and FLAG_UPDATE_CURRENT, repeated calls reuse one
        // PendingIntent and only refresh its extras.
        int requestID = 1005;

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestID, landingPageActivityIntent, flag);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.ixbeto.glideapp.ChannelSystem");

        int notificationId = 1008;
        String title = context.getString(R.string.free_local_storage_title);
        String subtitle = context.getString(R.string.free_local_storage_text);

        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText(subtitle);
        builder.setShowWhen(true);
        // Reposting under the same id replaces the earlier notice, and setOnlyAlertOnce keeps that
        // update from sounding again while it is still shown.
        builder.setOnlyAlertOnce(true);
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
        builder.setContentIntent(resultPendingIntent);
        // LED colour with 500 ms on and 250 ms off; every notification in this class that sets
        // lights uses these same values.
        builder.setLights(0xFF003CFF, 500, 250);
        builder.setSmallIcon(R.drawable.g_icon_white);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId, builder.build());

    }

    // applies the big text style and posts the notification
    private static void postNotification(int notificationId, NotificationCompat.Builder builder, PendingIntent pendingIntent, String title, String subtitle, boolean showLights) {
        // Only sendNotification calls this, after its builder already holds title, text, channel,
        // sound and any delete intent. Here the big-text style, content intent, small icon and
        // optional lights are added, and the result is posted under the id given.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(subtitle);

        builder.setStyle(bigTextStyle);
        builder.setContentIntent(pendingIntent);

        // Priority and the message category are applied only on API 21 and later. On API 26 and
        // later the channel's importance decides how the notification is shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }

        builder.setSmallIcon(R.drawable.g_icon_white);

        if (showLights)
            builder.setLights(0xFF003CFF, 500, 250);

        try {
            notificationManager.notify(notificationId, builder.build());
            Utils.log("GlideNotificationService", "notification sent [title: " + title + ", subtitle: " + subtitle + "]", 1);
        } catch (SecurityException e) {
            if (e.getMessage() != null && e.getMessage().contains("does not have android.permission.UPDATE_APP_OPS_STATS")) {
                AppInfo.reportError(context, "notifyAllObservers(): Does not have android.permission.UPDATE_APP_OPS_STATS", false, null, null);
            } else {
                throw e;
            }
        }
    }

    // --------------------------------------------------------------------
    // generic code for creating an ALARM intent that gets fired at some future time
    private static void scheduleAlarm(String action, int requestCode, Bundle extras) {
        // The delay comes from getAlarmDelay keyed by request code; the message type only matters
        // for the auto-dismiss code 2147483643. The reminder bundles carry no
        // "what_is_the_message_type", so getInt yields 0 here.
        long waitTime = getAlarmDelay(requestCode, extras.getInt("what_is_the_message_type"));

        // Zero means no delay is known for this code; for the three reminder codes passed by
        // scheduleReminders the delay is never zero.
        if (waitTime == 0) {
            Utils.log("GlideNotificationService", "not creating a timed alarm for event: " + action + " because of bad request code", 4);
            return;
        }

        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction(action);
        intent.putExtras(extras);

        // The same action and request code yield the same PendingIntent. FLAG_UPDATE_CURRENT swaps
        // in the new extras, and AlarmManager.set with that PendingIntent replaces its earlier
        // alarm, so each reminder slot holds at most one pending alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP fires even while the device sleeps. For example, the one-hour reminder
        // scheduled at time T fires at T + 3600000 ms.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + waitTime, pendingIntent);
    }


    /**
     * A user not in the local cache is an empty GlideUser, which is named as unknown.
     */
    private static GlideUser userOrUnknown(String userId) {
        GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(userId);
        return user == null ? new GlideUser() : user;
    }

    private static void scheduleReminders(Bundle extras) {
        // Reminders default to on when the user never touched the preference.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean shouldShowReminders = sharedPrefs.getBoolean(NotificationPreferencesActivity.KEY_REMINDERS, true);

        // All three alarms carry the same extras. Whichever thread scheduled last is the one every
        // pending reminder refers to. Like the auto-dismiss alarm, a reminder refreshes the queued
        // notifications, and shows that thread's item again.
        if (shouldShowReminders) {
            // PUSH_TYPE 2 makes the receiver pass the fired alarm on to generateNotification's
            // queue-refresh branch.
            extras.putInt("PUSH_TYPE", 2);
            scheduleAlarm("com.ixbeto.glideapp.ONE_HOUR_REMINDER", 2147483646,  extras);
            scheduleAlarm("com.ixbeto.glideapp.ONE_DAY_REMINDER", 2147483645, extras);
            scheduleAlarm("com.ixbeto.glideapp.ONE_WEEK_REMINDER", 2147483644, extras);
        }
    }

    // --------------------------------------------------------------------
    static void buildTextNotification(final QueuedNotificationManager.QueuedNotification notification, final boolean isLive, final GlideThread thread, BasicAvatarDrawable avatar) {
        // isLive arrives already combined with the thread's notification state by
        // loadTextNotification. True means live and allowed to sound. False yields the silent
        // channel, id 1999 and no reminders.
        final GlideMessage message = Diablo1DatabaseHelper.getInstance().getMessage(notification.getMessageId());

        // && binds tighter than ||, so this reads "message missing, or neither text nor audio";
        // only text and audio messages get past.
        if ((message == null) || ( !"text".equals(message.getType())) && (!message.isAudio())) {
            Utils.log("GlideNotificationService", "cannot make a text notification for a non text message", 3);
            return;
        }

        //Within a thread, all notification IDs should be the same, so that every time you create a new notification with that ID,
        //it only replaces the previous one - this ensures that only one new message notification is alive when unread messages exist within one thread
        final int notificationId = isLive ? (int) (thread.getRowId() + 2000) : 2000 - 1;
        // Tapping the notification broadcasts PUSH_TYPE 1 with the message and thread ids to
        // PushConsumedBroadcastReceiver.
        final Intent intent = createConsumedIntent(notification.getMessageId(), notification.getThreadId());

        String text = notification.getText();
        GlideUser sender = userOrUnknown(notification.getSenderId());
        // Live audio replaces the queued text with a fixed line naming the sender.
        final boolean isLiveAudio = message.isAudio() && isLive;

        if (isLiveAudio) {
            text = context.getString(R.string.notification_live_audio, sender.getDisplayName(context));
        }

        final String subtitle;
        // In one-to-one threads the title already names the other person, so a leading "ShortName:
        // " is dropped. For example, a sender whose short name is Sam turns "Sam: hi" into "hi";
        // text without that exact prefix is kept whole.
        if (thread.isOneToOne()) {
            String prefix = sender.getShortName(context) + ": ";

            if (text.startsWith(prefix))
                text = text.substring(prefix.length());
        }
        subtitle = text;

        // The request code equals the notification id, so each thread's tap intent is kept
        // separate and refreshed in place.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final String channelID;

        if (isLive) {
            if (thread.isOneToOne()) {
                channelID = "com.ixbeto.glideapp.ChannelOneToOne";
            } else {
                channelID = "com.ixbeto.glideapp.ChannelGroup";
            }
        } else {
            channelID = "com.ixbeto.glideapp.ChannelSilent";
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID);
        builder.setContentIntent(pendingIntent);
        builder.setContentText(subtitle);
        builder.setContentTitle(thread.getDisplayName());
        builder.setTicker(subtitle); // ticker
        builder.setLargeIcon(avatar.getBitmap());
        builder.setShowWhen(true);
        // Priority only matters below API 26; above that the channel chosen above decides.
        builder.setPriority(isLive ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_DEFAULT);

        NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle();
        big.setBigContentTitle(thread.getDisplayName());
        big.bigText(subtitle);
        builder.setStyle(big);

        builder.setSmallIcon(R.drawable.g_icon_white);

        if ((isLive) && (GlideApplication.wearableEnabled)) {
            sendWearableNotification(thread, message, subtitle, avatar, notificationId);
        }

        if (isLive) {
            // The delete intent carries the thread's row id, so swiping the notification away lets
            // NotificationBroadcastReceiver dismiss that thread's state.
            builder.setDeleteIntent(createDismissIntent(thread.getRowId()));
            builder.setLights(0xFF003CFF, 500, 250);
        }

        // The copy keeps the consumed intent's receiver and its message and thread extras. The new
        // action makes it a different PendingIntent from the tap intent, and PUSH_TYPE 990 marks
        // it as mark-as-read.
        Intent markAsRead = new Intent(intent);
        markAsRead.setAction("com.ixbeto.glideapp.ACTION_NOTIFICATION_MARK_AS_READ");
        markAsRead.putExtra("messageId", message.getMessageId());
        markAsRead.putExtra("is_live", isLive);
        markAsRead.putExtra("PUSH_TYPE", 990);

        // Without quick-reply support, Reply reuses the tap intent and behaves exactly like
        // tapping the notification.
        int icon = R.drawable.ic_notification_reply;
        NotificationCompat.Action reply = new NotificationCompat.Action(R.drawable.ic_notification_reply,
                context.getString(R.string.notification_action_reply), pendingIntent);

        if(SystemInfo.isQuickReplySupported()) {
            Intent quickReplyIntent = QuickReplyActivity.createIntent(context, thread.getThreadId(),
                    new String[]{message.getMessageId()});
            // The request code comes from the message row, e.g. row 15 gives 2015.
            // FLAG_CANCEL_CURRENT discards any earlier quick-reply PendingIntent with that code
            // before creating a new one. Activity and broadcast PendingIntents are kept apart, so
            // this does not clash with the mark-as-read intent that uses the same number.
            PendingIntent pendingQuickReplyIntent = PendingIntent.getActivity(context,
                    (int) (message.getRowId() + 2000),
                    quickReplyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            if (android.os.Build.VERSION.SDK_INT >=
                    android.os.Build.VERSION_CODES.LOLLIPOP) {
                icon = R.drawable.ic_reply;
            }

            reply = new NotificationCompat.Action.Builder(icon,
                    context.getString(R.string.notification_action_reply),
                    pendingQuickReplyIntent).build();
        }

        PendingIntent markAsReadActivityPendingIntent = PendingIntent.getBroadcast(context,
                (int) (message.getRowId() + 2000),
                markAsRead,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action markAsReadAction = new NotificationCompat.Action(R.drawable.ic_notification_check,
                        context.getString(R.string.notification_action_mark_read),
                        markAsReadActivityPendingIntent);

        // Mark-as-read is added first, so it appears before Reply.
        builder.addAction(markAsReadAction);
        builder.addAction(reply);

        builder.setAutoCancel(true);

        final Notification unFinishedNotification = builder.build();
        if (isLive) {
            unFinishedNotification.vibrate = vibrationPattern;
            Bundle extras = new Bundle();
            extras.putString("threadId", notification.getThreadId());

            // Only live notifications schedule reminders and auto-dismiss; the reminder bundle
            // carries just the thread id.
            scheduleReminders(extras);
            // The auto-dismiss alarm uses the normal delay, and since a text message is never
            // "video", it takes the text delay, 90000 ms unless configured otherwise.
            scheduleAutoDismiss(thread, message, false);
        } else {
            unFinishedNotification.sound = null;
            unFinishedNotification.vibrate = new long[0];
        }

        // Sound type 1 for one-to-one threads and 2 for groups, which getNotificationSound maps to
        // the matching sound preference.
        applyAndPostNotification(unFinishedNotification, isLive, thread.isOneToOne() ? 1 : 2, notificationId, thread);
    }

    /**
     * Builds the notification for picture and video messages. isLive arrives already combined with
     * the thread's notification state by loadMediaNotification.
     */
    static void buildMediaNotification(final QueuedNotificationManager.QueuedNotification notification, final boolean isLive, final GlideThread thread, final BasicAvatarDrawable avatar) {
        final GlideMessage message = Diablo1DatabaseHelper.getInstance().getMessage(notification.getMessageId());

        if ((message == null) || (!message.isFlix())) {
            Utils.log("GlideNotificationService", "cannot create a notifcation for a non-flix message object", 3);
            return;
        }

        // A missing thread is checked only after the message, because the loader has already
        // dereferenced the thread before this runs.
        if (thread == null) {
            Utils.log("GlideNotificationService", "cannot create a notification for a message with no parent thread", 4);
            return;
        }

        final Intent intent = createConsumedIntent(notification.getMessageId(), notification.getThreadId());
        final int notificationId = isLive ? (int) (thread.getRowId() + 2000) : 2000 - 1;
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final int soundType = (thread.isOneToOne() ? 1 : 2);
        // A big-picture preview is fetched only when previews are enabled and the item is live or
        // stands for a single message. For example, a non-live item covering three messages is
        // posted at once with text only.
        boolean asyncImageLoad = ((isLive) || (notification.getCount() == 1)) &&
                                 PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NotificationPreferencesActivity.KEY_SHOW_PREVIEW, true);

        final Resources resources = context.getResources();
        String text = notification.getText();
        final boolean isOneToOne = thread.isOneToOne();

        GlideUser sender = userOrUnknown(notification.getSenderId());
        String senderName = sender.getShortName(context);

        // Live items get a fixed video or photo line, naming the sender only in group threads.
        if (isLive) {
            if (notification.getType() == QueuedNotificationManager.NotificationType.VIDEO) {
                text = isOneToOne ? context.getString(R.string.notification_live_video_no_name) : context.getString(R.string.notification_live_video, senderName);
            } else if (notification.getType() == QueuedNotificationManager.NotificationType.PICTURE) {
                text = context.getString(isOneToOne ? R.string.notification_live_photo_no_name : R.string.notification_live_photo, senderName);
            }
        } else {
            // For non-live one-to-one items the sender's name plus one following character is cut
            // off; a short name of "Sam" removes the first four characters. A text shorter than
            // that throws, the exception is logged, and the text stays as it was.
            if (isOneToOne) {
                // strip username from text
                try {
                    text = text.substring(senderName.length() + 1);
                } catch (StringIndexOutOfBoundsException e) {
                    Utils.log("GlideNotificationService", "sendNotificationForThumbnail(): " + Log.getStackTraceString(e), 1);
                }
            }
        }

        final String subtitle = text;

        NotificationCompat.Action quickReplyAction = null;
        // Quick reply is offered only for pictures; videos get no action buttons.
        if (SystemInfo.isQuickReplySupported()) {
            if (notification.getType() == QueuedNotificationManager.NotificationType.PICTURE) {
                Intent quickReplyIntent = QuickReplyActivity.createIntent(context,
                        thread.getThreadId(), new String[]{message.getMessageId()});
                PendingIntent pendingQuickReplyIntent = PendingIntent.getActivity(context,
                        (int) (message.getRowId() + 2000),
                        quickReplyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                int icon = R.drawable.ic_notification_reply;
                if (android.os.Build.VERSION.SDK_INT >=
                        android.os.Build.VERSION_CODES.LOLLIPOP) {
                    icon = R.drawable.ic_reply;
                }
                quickReplyAction = new NotificationCompat.Action.Builder(icon,
                        context.getString(R.string.notification_action_reply),
                        pendingQuickReplyIntent).build();

            }
        }

        final String channelID;
        if (isLive) {
            channelID = isOneToOne ? "com.ixbeto.glideapp.ChannelOneToOne" : "com.ixbeto.glideapp.ChannelGroup";
        } else {
            channelID = "com.ixbeto.glideapp.ChannelSilent";
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID);

        builder.setAutoCancel(true);
        builder.setContentTitle(thread.getDisplayName());
        builder.setContentText(subtitle);
        builder.setWhen(notification.getTimestamp());
        builder.setContentIntent(pendingIntent);
        builder.setLargeIcon(avatar.getBitmap());
        builder.setShowWhen(true);
        builder.setPriority(isLive ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_DEFAULT);
        builder.setSmallIcon(R.drawable.g_icon_white);

        if (quickReplyAction != null) {
            builder.addAction(quickReplyAction);
            builder.setAutoCancel(true);
        }

        if ((isLive) && (GlideApplication.wearableEnabled)) {
            // The watch receives the same text that becomes the subtitle.
            sendWearableNotification(thread, message, text, avatar, notificationId);
        }

        if (isLive) {
            builder.setDeleteIntent(createDismissIntent(thread.getRowId()));
            builder.setLights(0xFF003CFF, 500, 250);
        }

        if (asyncImageLoad) {
            // The image request is posted to the application handler, and the notification is
            // built and posted from the image callbacks instead of this method.
            GlideApplication.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Pictures request their default photo URL at 1024 by 768; videos request
                    // their thumbnail at the inline-player size.
                    int width = message.isPicture() ? 1024 : inlinePlayerWidth;
                    int height = message.isPicture() ? 768 : inlinePlayerHeight;
                    GlideVolleyServer.getInstance().getImageLoader().get((message.isPicture()) ? message.getPhotoUrl(GlideMessage.PhotoUrlType.DEFAULT) : message.getThumbnailUrl(),
                            new ImageLoader.ImageListener() {
                                @Override
                                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                    // Volley's ImageLoader first calls onResponse straight away
                                    // with a null bitmap when the image is not cached, then again
                                    // once it arrives. Returning on null skips that first call, so
                                    // the notification is posted once, with the picture. A cached
                                    // image arrives in the immediate call itself.
                                    Bitmap background = response.getBitmap();
                                    if (background == null) {
                                        return;
                                    }

                                    // Videos get a play-button overlay drawn onto the thumbnail
                                    // before it is shown.
                                    if (!message.isPicture()) { // only videos get the play button overlay
                                        Bitmap playButton = BitmapFactory.decodeResource(resources, R.drawable.ic_play_inline_main);

                                        int bw = Utils.dpToPx(192);
                                        int bh = Utils.getScreenSize()[1];

                                        background = Utils.drawOverlay(background, playButton, bw, bh, Color.parseColor("#AAFFFFFF"));
                                    }

                                    NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();
                                    bigPicture.bigPicture(background);
                                    bigPicture.setBigContentTitle(thread.getDisplayName());
                                    bigPicture.setSummaryText(subtitle);
                                    bigPicture.bigLargeIcon(avatar.getBitmap());

                                    builder.setStyle(bigPicture);

                                    // The builder is built only after the style is set, so the
                                    // posted notification includes the picture.
                                    Notification unFinishedNotification = builder.build();
                                    applyAndPostNotification(unFinishedNotification, isLive, soundType, notificationId, thread);
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A failed image load still posts the notification, only
                                    // without the picture.
                                    Notification unFinishedNotification = builder.build();
                                    applyAndPostNotification(unFinishedNotification, isLive, soundType, notificationId, thread);
                                }
                            }, width, height, ImageView.ScaleType.FIT_XY);
                }
            });
        } else {
            Notification unFinishedNotification = builder.build();
            applyAndPostNotification(unFinishedNotification, isLive, soundType, notificationId, thread);
        }

        // Reminders and auto-dismiss are scheduled right away, even while the image may still be
        // loading.
        if (isLive) {
            Bundle extras = new Bundle();
            extras.putString("threadId", notification.getThreadId());

            scheduleReminders(extras);

            // The auto-dismiss delay follows the message type: "video" gets the video delay,
            // 180000 ms by default, and anything else the text delay.
            scheduleAutoDismiss(thread, message, false);
        }
    }

    /**
     * Posts the "is watching" notice for a thread once its avatar is ready; showThreadNotification
     * calls it from the avatar listener. A missing "is_live" extra counts as live.
     */
    static void showWatchingNotification(GlideThread thread, String messageId, Bundle extras, QueuedNotificationManager.QueuedNotification queuedNotification, BasicAvatarDrawable avatar) {
        boolean isLive = extras.getBoolean("is_live", true);

        // Watching pushes with no queued item get one created here, so the sender lookup below
        // has an entry.
        if (queuedNotification == null) {
            queuedNotification = QueuedNotificationManager.getInstance().createNotification(messageId, thread.getThreadId(), extras.getInt("what_is_the_message_type"));
        }

        // The title falls back to the thread's display name; the subtitle is built locally only
        // when the push gave none.
        String title = extras.getString("title", thread.getDisplayName());
        String subtitle = extras.getString("subtitle");

        if (TextUtils.isEmpty(subtitle)) {
            GlideUser sender = userOrUnknown(queuedNotification.getSenderId());
            // Only a live push into a thread set to play sound gets the plain "is watching"
            // wording; muted-sound or non-live cases get the "updated video" wording.
            if ((thread.getNotificationState() == GlideThread.GlideThreadNotificationState.PLAY_SOUND_AND_SHOW_NOTIFICATION) && (isLive)) {
                subtitle = context.getString(R.string.notification_is_watching_video, sender.getDisplayName(context));
            } else {
                subtitle = context.getString(R.string.notification_is_watching_updated_video, sender.getDisplayName(context));
            }
        }

        // This second lookup has no unknown-user fallback, so only a sender stored locally gets
        // their last-seen time set to the queued item's timestamp.
        GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(queuedNotification.getSenderId());
        if (user != null) {
            PresenceManager.getInstance().updateLastSeen(user.getUserId(), queuedNotification.getTimestamp());
        }

        GlideMessage message = Diablo1DatabaseHelper.getInstance().getMessage(messageId);
        // A fully muted thread logs an ignored display and posts nothing; a queued item created
        // above stays in the queue.
        if (thread.getNotificationState() == GlideThread.GlideThreadNotificationState.MUTED_SOUND_AND_NO_NOTIFICATION) {
            Utils.log("GlideNotificationService", "ignoring notification because thread is 100% muted: " + thread.toString(), 5);

            boolean messageIsValid = message != null;
            GlideLogger.getInstance().logMessageDisplay(
                    GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_403_CLIENT_DISPLAYED_MESSAGE_NOTIFICATION_ANDROID_ONLY.getCode(),
                    messageIsValid ? messageId : null,
                    messageIsValid ? message.getAnalyticsId() : null,
                    0d,
                    thread.getThreadId(),
                    thread.getCreatorId(),
                    KinesisMessageTransactions409NotificationDisplayType.IGNORED_FROM_SETTINGS);

            return;
        }

        // PUSH_TYPE 4 tells PushConsumedBroadcastReceiver that a watching notice was tapped.
        final Intent intent = new Intent(context, PushConsumedBroadcastReceiver.class);
        intent.putExtra("PUSH_TYPE", 4);

        intent.putExtra("PUSH_DATA_MESSAGE_ID_2", messageId);
        intent.putExtra("PUSH_DATA_THREAD_ID_2", thread.getThreadId());

        final int notificationId = isLive ? (int) (thread.getRowId() + 2000) : 2000 - 1;
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel follows the thread kind even when not live, unlike the text and media
        // builders. Non-live posts are silenced afterwards by applyAndPostNotification, whose
        // rewrite of the sound fields only takes effect below API 26.
        final String channelID = thread.isOneToOne() ? "com.ixbeto.glideapp.ChannelOneToOne" : "com.ixbeto.glideapp.ChannelGroup";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID);
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(title);
        builder.setContentText(subtitle);
        builder.setTicker(title + " " + subtitle); // ticker
        // With no avatar, the launcher icon stands in as the large image.
        builder.setLargeIcon(avatar == null ? BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher) : avatar.getBitmap());
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.g_icon_white);

        if (isLive) {
            builder.setDeleteIntent(createDismissIntent(thread.getRowId()));
            builder.setLights(0xFF003CFF, 500, 250);
        }

        Notification unFinishedNotification = builder.build();
        // Sound type 1 is passed for groups as well, so watching notices use the one-to-one sound
        // preference.
        applyAndPostNotification(unFinishedNotification, isLive, 1, notificationId, thread);

        if (isLive) {
            // With no message, the auto-dismiss alarm takes the text delay.
            scheduleAutoDismiss(thread, null, false);
        }
    }

    /**
     * Registers the four channels whose ids the builders below use; it does nothing below API 26.
     * On newer systems a notification whose channel id was never created is not shown, so this
     * must run before any posting.
     */
    public static void createNotificationChannels(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            // The bundled message sound, shared by the one-to-one, group and system channels.
            Uri audio_data = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.user_gets_message);
            AudioAttributes audio_attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            // OneToOne

            NotificationChannel oneToOneChannel = new NotificationChannel("com.ixbeto.glideapp.ChannelOneToOne", oneToOneChannelName, NotificationManager.IMPORTANCE_HIGH);
            // High importance lets these channels make sound and appear prominently. Creating a
            // channel id that already exists only updates its name and description, so changing
            // sound, lights or vibration here does not reach devices where the channel was already
            // created.
            oneToOneChannel.setDescription(oneToOneChannelDesc);

            oneToOneChannel.enableLights(true);
            oneToOneChannel.setLightColor(0xFF003CFF);
            oneToOneChannel.enableVibration(true);
            oneToOneChannel.setVibrationPattern(vibrationPattern);

            oneToOneChannel.setSound(audio_data, audio_attrs);

            notificationManager.createNotificationChannel(oneToOneChannel);

            // Group

            NotificationChannel groupChannel = new NotificationChannel("com.ixbeto.glideapp.ChannelGroup", groupChannelName, NotificationManager.IMPORTANCE_HIGH);
            groupChannel.setDescription(groupChannelDesc);

            groupChannel.enableLights(true);
            groupChannel.setLightColor(0xFF003CFF);
            groupChannel.enableVibration(true);
            groupChannel.setVibrationPattern(vibrationPattern);

            groupChannel.setSound(audio_data, audio_attrs);

            notificationManager.createNotificationChannel(groupChannel);

            // System

            NotificationChannel systemChannel = new NotificationChannel("com.ixbeto.glideapp.ChannelSystem", systemChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            // The system channel has default importance and the bundled sound, with no light or
            // vibration setup.
            systemChannel.setDescription(systemChannelDesc);

            systemChannel.setSound(audio_data, audio_attrs);

            notificationManager.createNotificationChannel(systemChannel);

            // Silent

            NotificationChannel silentChannel = new NotificationChannel("com.ixbeto.glideapp.ChannelSilent", silentChannelName, NotificationManager.IMPORTANCE_LOW);
            // Low importance and no sound: this is the channel for non-live reposts of text and
            // media items.
            silentChannel.setDescription(silentChannelDesc);

            notificationManager.createNotificationChannel(silentChannel);
        }
    }

    /**
     * Dispatches a push bundle on PUSH_TYPE: 0 thread invite, 1 new message, 2 queue refresh, 3
     * campaign, 4 watching, 6 arbitrary server text, 7 media restore. Bundles come from
     * NotificationBroadcastReceiver, sendJsonNotification and sendMediaRestoreNotification.
     */
    public static void generateNotification(Bundle extras) {
        final GlideLoggerConsts.kinesis_message_transactions displayedMessageNotificationTransaction = GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_403_CLIENT_DISPLAYED_MESSAGE_NOTIFICATION_ANDROID_ONLY;
        Utils.log("GlideNotificationService", "generateNotification()", 0);

        if ((extras == null) || (extras.isEmpty())) {
            Utils.log("GlideNotificationService", "generateNotification() no extras, cannot create a notification!", 4);
            return;
        }

        // A bundle without PUSH_TYPE reads as -1 and ends in the default branch, which only logs.
        switch (extras.getInt("PUSH_TYPE", -1)) {
            case 0 : {
                // Invite, message, refresh and watching pushes all start by reposting the current
                // queue as non-live, before this push is handled; the repost happens even when the
                // push is then dropped.
                showQueuedNotifications(extras, false, null);

                final String threadId = extras.getString("threadId");
                final String invitorId = extras.getString("invitorId", "");

                if (TextUtils.isEmpty(threadId)) {
                    Utils.log("GlideNotificationService", "handleThread() failed to send a notification for thread since threadId is empty", 5);
                    return;
                }

                GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(threadId);
                // A fully muted thread logs an ignored display and is not queued.
                if (thread.getNotificationState() == GlideThread.GlideThreadNotificationState.MUTED_SOUND_AND_NO_NOTIFICATION) {
                    GlideLogger.getInstance().logMessageDisplay(
                            displayedMessageNotificationTransaction.getCode(),
                            null,
                            null,
                            0d,
                            threadId,
                            invitorId,
                            KinesisMessageTransactions409NotificationDisplayType.IGNORED_FROM_SETTINGS);
                    return;
                }

                // The thread is queued before anything is posted, so later queue refreshes include
                // this invite.
                QueuedNotificationManager.getInstance().queueThread(thread);

                // An invitor missing locally becomes an empty GlideUser, so the title is whatever
                // name that empty user yields.
                GlideUser fromCache = userOrUnknown(invitorId);

                String sendingUserName = fromCache.getFullName(context);
                String subtitle;

                if (!TextUtils.isEmpty(thread.getGroupName())) {
                    subtitle = context.getString(R.string.chat_notification_yellow_thread_invite_group_name, thread.getGroupName());
                } else {
                    subtitle = context.getString(R.string.chat_notification_yellow_thread_invite);
                }

                // Fields that don't apply to an invite are sent as empty strings.
                Intent intent = new Intent(context, PushConsumedBroadcastReceiver.class);
                intent.putExtra("PUSH_TYPE", 0);
                intent.putExtra("PUSH_DATA_MODE_AFTER_VIDEO", "");
                intent.putExtra("PUSH_DATA_APPBOY_CAMPAIGN_ID", "");
                intent.putExtra("PUSH_DATA_FLIX_VIDEO_URL", "");
                intent.putExtra("PUSH_DATA_THUMB_URL", "");
                intent.putExtra("PUSH_DATA_GLIDE_ID_2", invitorId);
                intent.putExtra("PUSH_DATA_MESSAGE_ID_2", "");
                intent.putExtra("PUSH_DATA_THREAD_ID_2", threadId);
                intent.putExtra("PUSH_DATA_SILENT_URL", "");

                // Lights on and playSound off: with a thread present, sendNotification takes sound
                // from the thread's state instead.
                sendNotification(intent, sendingUserName, subtitle, "",
                        true, false,
                        thread, null, fromCache);

                Bundle bundle = new Bundle();
                bundle.putString("threadId", thread.getThreadId());

                scheduleReminders(bundle);
                scheduleAutoDismiss(thread, null, false);

                break;
            }
            case 1 : {
                showQueuedNotifications(extras, false, null);

                final String messageId = extras.getString("messageId");
                String threadId = extras.getString("threadId");

                if (TextUtils.isEmpty(messageId)) {
                    Utils.log("GlideNotificationService", "handleMessage() falied to create notification since there is no messageId", 5);
                    return;
                }

                // The message must exist locally; its author may be missing, which the fallback
                // subtitle below handles.
                final GlideMessage message = Diablo1DatabaseHelper.getInstance().getMessage(messageId);
                final GlideUser fromCache = Diablo1DatabaseHelper.getInstance().getUser(message.getAuthorId());

                // The push may omit the thread id, in which case the message's own thread id is
                // used.
                if (TextUtils.isEmpty(threadId)) {
                    threadId = message.getThreadId();
                }
                GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(threadId);

                // A message without a thread id is reported and produces no notification.
                if (TextUtils.isEmpty(message.getThreadId())) {
                    String extraMsg = message.toString();
                    AppInfo.reportError(context, "ANDROID-10915 just happened", true, null, extraMsg);
                } else if ((thread.isHidden()) || (thread.getNotificationState() == GlideThread.GlideThreadNotificationState.MUTED_SOUND_AND_NO_NOTIFICATION)) {
                    GlideLogger.getInstance().logMessageDisplay(
                            displayedMessageNotificationTransaction.getCode(),
                            messageId,
                            message.getAnalyticsId(),
                            0d,
                            threadId,
                            message.getAuthorId(),
                            KinesisMessageTransactions409NotificationDisplayType.IGNORED_FROM_SETTINGS);

                    Utils.log("GlideNotificationService", "handleMessage() I'm not making a notification for this thread! " + thread.toString(), 5);
                } else {
                    // no notification when the thread's name contains its own id
                    final String title = thread.getDisplayName();
                    if (title.contains(threadId))
                        return;

                    GlideLogger.getInstance().logMessageDisplay(
                            displayedMessageNotificationTransaction.getCode(),
                            messageId,
                            message.getAnalyticsId(),
                            0d,
                            threadId,
                            message.getAuthorId(),
                            KinesisMessageTransactions409NotificationDisplayType.STATUSBAR_NOTIFICATION);

                    // The message is queued only after the display event is logged, and only for
                    // threads that passed the checks above.
                    final QueuedNotificationManager.QueuedNotification notification = QueuedNotificationManager.getInstance().queueMessage(message);

                    // Pending chat requests are shown through the queued path with isLive true, so
                    // the chat-request sound may play.
                    if (notification.getType() == QueuedNotificationManager.NotificationType.PENDING_CHAT) {
                        showQueuedNotifications(extras, true, thread);
                        return;
                    }

                    final String message_type = message.getType();
                    // Pictures and videos go to the media path, text and audio to the text path,
                    // both asked for live; the loaders turn that off for threads not set to play
                    // sound.
                    if (message_type.equals("picture") || message.isVideo()) {
                        loadMediaNotification(notification, true);
                    } else if (message_type.equals("text") || message.isAudio()) {
                        loadTextNotification(notification, true);
                    } else {
                        // Any other message type goes through sendNotification. Only "name"
                        // messages use the queued text; the rest fall back to "sender: live video"
                        // wording.
                        String subtitle;
                        if (message_type.equals("name")) {
                            subtitle = notification.getText();
                        } else {
                            subtitle = "";
                        }

                        if (TextUtils.isEmpty(subtitle)) {
                            subtitle = (fromCache == null ? context.getString(R.string.unknown_user) : fromCache.getDisplayName(context)) + ": " + context.getString(R.string.notification_live_video_no_name);
                        }

                        // The tap intent points at the thread's newest stored message, or at the
                        // pushed one when that lookup returns nothing.
                        String messageId_valid = Diablo1DatabaseHelper.getInstance().getLatestMessageId(thread);
                        if (TextUtils.isEmpty(messageId_valid)) {
                            messageId_valid = messageId;
                        }
                        Intent intent = new Intent(context, PushConsumedBroadcastReceiver.class);
                        intent.putExtra("PUSH_TYPE", 1);
                        intent.putExtra("PUSH_DATA_MODE_AFTER_VIDEO", "");
                        intent.putExtra("PUSH_DATA_APPBOY_CAMPAIGN_ID", "");
                        intent.putExtra("PUSH_DATA_FLIX_VIDEO_URL", "");
                        intent.putExtra("PUSH_DATA_THUMB_URL", "");
                        intent.putExtra("PUSH_DATA_GLIDE_ID_2", "");
                        intent.putExtra("PUSH_DATA_MESSAGE_ID_2", messageId_valid);
                        intent.putExtra("PUSH_DATA_THREAD_ID_2", threadId);
                        intent.putExtra("PUSH_DATA_SILENT_URL", "");

                        sendNotification(intent, title, subtitle, "",
                                true, false,
                                thread, message, fromCache);
                        // Unlike invites, this path schedules auto-dismiss but no reminders.
                        scheduleAutoDismiss(thread, null, false);
                    }
                }

                break;
            }
            // A refresh only; reminders, auto-dismiss alarms and sendJsonNotification type 2 all
            // arrive here.
            case 2 : {
                showQueuedNotifications(extras, false, null);

                break;
            }
            case 3 : {
                // The INCOMPLETE status value is compared below against the stored message, thread
                // and user the campaign points at.
                Diablo1DatabaseHelper.Status status = Diablo1DatabaseHelper.Status.INCOMPLETE;
                Utils.log("GlideNotificationService", "handleAppboyCampaign()", 1);

                String json_string = extras.getString("appboyCampaign_json");
                JSONObject json_object;

                try {
                    json_object = new JSONObject(json_string);
                    String title = json_object.optString("title");
                    String subtitle = json_object.optString("message");
                    // An absent campaign id becomes an empty string, which leaves sendNotification
                    // to derive the id from the thread or fall back to 2000.
                    String campaignId = json_object.optString("cid", "");

                    if (json_object.optBoolean("debug")) {
                        Utils.log("GlideNotificationService", "handleAppboyCampaign() got the debug flag... so we'll ignore this message... someones testing something new ;) " + json_object.toString(), 4);
                        return;
                    }

                    if ((TextUtils.isEmpty(title)) || (TextUtils.isEmpty(subtitle))) {
                        Utils.log("GlideNotificationService", "handleAppboyCampaign() no text on an Appboy campaign JSON obj, so we aren't gonna show anything: " + json_object, 4);
                        return;
                    }

                    boolean isRegistered = GlideApplication.isRegistered();
                    // Recipient level 0, or absent, shows the campaign to registered users only;
                    // level 1 shows it to unregistered users only; any other value shows it to
                    // everyone.
                    int sendingLevelState = json_object.optInt("PUSH_DATA_GLIDE_USER_RECIPIENT", 0);

                    // handle the case of not wanting to send anything
                    if (sendingLevelState != 0) {
                        if (sendingLevelState == 1 && isRegistered) {
                            Utils.log("GlideNotificationService", "consumeAppboy() we are not registered and the push didn't say to include us so we will not do anything", 3);
                            return;
                        }
                    } else if (!isRegistered) {
                        Utils.log("GlideNotificationService", "consumeAppboy() we are not registered and the push didn't say to include us so we will not do anything", 3);
                        return;
                    }

                    final boolean shouldPlaySound = extras.getBoolean("should_have_sound", false);
                    String msgId = json_object.optString("PUSH_DATA_MESSAGE_ID_2", "");
                    String threadId = json_object.optString("PUSH_DATA_THREAD_ID_2", "");
                    String userId = json_object.optString("PUSH_DATA_GLIDE_ID_2", "");

                    GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(threadId);
                    GlideMessage message = Diablo1DatabaseHelper.getInstance().getMessage(msgId);
                    GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(userId);

                    // For registered users, any referenced record still INCOMPLETE defers the
                    // campaign. The same JSON is rescheduled through sendJsonNotification with a
                    // random wait of up to five minutes, and the backlog fetch is started to fill
                    // in the data. Records missing entirely do not defer it.
                    if ((isRegistered) &&
                            (((message != null) && (message.getStatus().intValue() == status.getValue())) ||
                            ((thread != null) && (thread.getStatus().intValue() == status.getValue())) ||
                            ((user != null) && (user.getStatus().intValue() == status.getValue())))) {
                        Utils.log("GlideNotificationService", "handleAppboyCampaign() the Appboy data for this campaign is not complete in the DB, therefore, we'll wait up to 5 minutes and retry", 5);
                        json_object.put("maxTimeToWaitWithNotificationMin", 5);
                        sendJsonNotification(json_object, 3, shouldPlaySound);
                        BacklogService.start(BacklogService.Reason.NEED_MISSING_INFO);

                        return;
                    }

                    final Intent intent = new Intent(context, PushConsumedBroadcastReceiver.class);

                    intent.putExtra("PUSH_TYPE", 3);
                    // The whole campaign JSON travels with the tap intent, next to the individual
                    // fields copied below.
                    intent.putExtra("PUSH_DATA_APPBOY_ORIGNAL_JSON_TO_STRING_FOR_REPLAY_ATTACK", json_object.toString());

                    intent.putExtra("PUSH_DATA_GLIDE_USER_RECIPIENT", json_object.optInt("PUSH_DATA_GLIDE_USER_RECIPIENT", 0));
                    intent.putExtra("PUSH_DATA_MODE_AFTER_VIDEO", json_object.optInt("PUSH_DATA_MODE_AFTER_VIDEO", 0));
                    intent.putExtra("PUSH_DATA_APPBOY_CAMPAIGN_ID", campaignId);

                    String thumbUrl = json_object.optString("PUSH_DATA_THUMB_URL", "");
                    if (!TextUtils.isEmpty(thumbUrl)) {
                        // A thumbnail named in the campaign is fetched into the image cache ahead
                        // of time, so it can be shown quickly later.
                        preDownloadThumbnail(thumbUrl);
                    }

                    intent.putExtra("PUSH_DATA_SOCIAL_INVITE_TARGET", json_object.optInt("PUSH_DATA_SOCIAL_INVITE_TARGET", -1));
                    intent.putExtra("PUSH_DATA_SOCIAL_INVITE_TEXT", json_object.optString("PUSH_DATA_SOCIAL_INVITE_TEXT"));

                    intent.putExtra("PUSH_DATA_THUMB_URL", thumbUrl);
                    intent.putExtra("PUSH_DATA_FLIX_VIDEO_URL", json_object.optString("PUSH_DATA_FLIX_VIDEO_URL", ""));
                    intent.putExtra("PUSH_DATA_GLIDE_ID_2", json_object.optString("PUSH_DATA_GLIDE_ID_2", ""));
                    intent.putExtra("PUSH_DATA_MESSAGE_ID_2", json_object.optString("PUSH_DATA_MESSAGE_ID_2", ""));
                    intent.putExtra("PUSH_DATA_THREAD_ID_2", json_object.optString("PUSH_DATA_THREAD_ID_2", ""));
                    intent.putExtra("PUSH_DATA_SILENT_URL", json_object.optString("PUSH_DATA_SILENT_URL", ""));
                    intent.putExtra("PUSH_DATA_WEBVIEW_URL", json_object.optString("PUSH_DATA_WEBVIEW_URL", ""));

                    // With no thread, the campaign id picks the notification id: cid "abc" hashes
                    // to 96354, so each campaign gets its own slot.
                    sendNotification(intent, title, subtitle, campaignId,
                            true, shouldPlaySound,
                            thread, message, user);

                } catch (JSONException e) {
                    Utils.log("GlideNotificationService", "handleAppboyCampaign() Failed to create a campaign notification since the json object was invalid", 5);
                    Utils.log("GlideNotificationService", Log.getStackTraceString(e), 5);
                }
                break;
            }
            case 4 : {
                showQueuedNotifications(extras, false, null);
                // The watching notice is then built from the same extras, with no queued item, so
                // showWatchingNotification creates one.
                showThreadNotification(extras, null);
                break;
            }
            case 6 : {
                final String title = extras.getString("title");
                final String subtitle = extras.getString("subtitle");

                if ((TextUtils.isEmpty(subtitle)) || (TextUtils.isEmpty(title))) {
                    Utils.log("GlideNotificationService", "will not create an arbitrary push notification for an invalid push [obj: " + extras.toString(), 4);
                    return;
                }

                final String threadId = extras.getString("threadId");

                // An empty thread id skips the lookup; the notice is then shown without an avatar.
                GlideThread thread = (TextUtils.isEmpty(threadId)) ? null : Diablo1DatabaseHelper.getInstance().getThread(threadId);

                if (thread == null) {
                    showArbitraryNotification(extras, title, subtitle, threadId, null);
                } else {
                    // Participants and their image pairs are loaded before the avatar thread reads
                    // them.
                    thread.loadParticipants();
                    thread.loadUserImagePairs();

                    BasicAvatarDrawable.onLoadingCompleteListener onLoadingCompleteListener = new BasicAvatarDrawable.onLoadingCompleteListener() {
                        @Override
                        public void onLoadingComplete(BasicAvatarDrawable avatar) {
                            showArbitraryNotification(extras, title, subtitle, threadId, avatar);
                        }
                    };
                    new AvatarDrawableThread(thread, onLoadingCompleteListener);
                }
                break;
            }
            case 7 : {
                final String messageId = extras.getString("messageId");

                if (TextUtils.isEmpty(messageId)) {
                    Utils.log("GlideNotificationService", "handleMediaRestore: " +
                                                        "cannot restore media without messageId", 3);
                    return;
                }

                final GlideMessage message = Diablo1DatabaseHelper.getInstance().getMessage(messageId);

                final Intent intent = new Intent(context, PushConsumedBroadcastReceiver.class);
                intent.putExtra("PUSH_TYPE", 7);
                intent.putExtra("PUSH_DATA_MESSAGE_ID_2", messageId);
                intent.putExtra("PUSH_DATA_THREAD_ID_2", message.getThreadId());

                // Restore notices use their own id range: message row 5 gives 1073741828, far from
                // the 2000-based thread ids.
                final int notificationId = (int) (1073741823 + message.getRowId());

                final String title = context.getString(R.string.retrieval_complete);
                final String subtitle = context.getString(R.string.retrieval_complete_message_body);

                final String channelID = "com.ixbeto.glideapp.ChannelSystem";

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID);
                builder.setContentIntent(PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                builder.setContentTitle(title);
                builder.setContentText(subtitle);
                builder.setTicker(title + ": " + subtitle);
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setAutoCancel(true);
                builder.setLights(0xFF003CFF, 500, 250);
                builder.setSmallIcon(R.drawable.g_icon_white);

                // Audio has no image to show, so it is posted at once.
                if (message.isAudio()) {
                    // Live with sound type 0, so the one-to-one sound preference applies; with no
                    // thread, no mute state can silence it.
                    applyAndPostNotification(builder.build(), true, 0, notificationId, null);
                } else {
                    GlideApplication.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Pictures request their default photo URL and videos their thumbnail,
                            // both at the inline-player size here, unlike buildMediaNotification.
                            GlideVolleyServer.getInstance().getImageLoader().get((message.isPicture()) ? message.getPhotoUrl(GlideMessage.PhotoUrlType.DEFAULT) : message.getThumbnailUrl(),
                                    new ImageLoader.ImageListener() {
                                        @Override
                                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                            Bitmap background = response.getBitmap();
                                            // The immediate null-bitmap callback for an uncached
                                            // image is skipped; the later callback with the image
                                            // posts the notification.
                                            if (background == null) {
                                                return;
                                            }

                                            if (!message.isPicture()) { // only videos get the play button overlay
                                                Bitmap playButton = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_play_inline_main);

                                                int bw = Utils.dpToPx(192);
                                                int bh = Utils.getScreenSize()[1];

                                                background = Utils.drawOverlay(background, playButton, bw, bh, Color.parseColor("#AAFFFFFF"));
                                            }

                                            NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();
                                            bigPicture.bigPicture(background);
                                            bigPicture.setBigContentTitle(title);
                                            bigPicture.setSummaryText(subtitle);

                                            builder.setStyle(bigPicture);

                                            applyAndPostNotification(builder.build(), true, 0, notificationId, null);
                                        }

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // A failed image load still posts the notice without
                                            // the picture.
                                            applyAndPostNotification(builder.build(), true, 0, notificationId, null);
                                        }
                                    }, inlinePlayerWidth, inlinePlayerHeight, ImageView.ScaleType.FIT_XY);
                        }
                    });
                }
                break;
            }
            default: {
                Utils.log("GlideNotificationService", "onHandleIntent() got an unkown push type!!!", 4);
            }
        }
    }

    /**
     * Builds the tap intent used by text and media notifications; buildTextNotification also
     * copies it for mark-as-read.
     */
    private static Intent createConsumedIntent(String messageId, String threadId) {
        final Intent intent = new Intent(context, PushConsumedBroadcastReceiver.class);
        intent.putExtra("PUSH_TYPE", 1);

        intent.putExtra("PUSH_DATA_MESSAGE_ID_2", messageId);
        intent.putExtra("PUSH_DATA_THREAD_ID_2", threadId);
        return intent;
    }

    /**
     * Delete intent for a notification. NotificationBroadcastReceiver reads threadRowId from it;
     * -1 means none. The row id is also the request code, so each thread keeps its own intent.
     */
    private static PendingIntent createDismissIntent(long threadRowId) {
        final Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("com.ixbeto.glideapp.ACTION_NOTIFICATION_MANUAL_DISMISSED");
        intent.putExtra("threadRowId", threadRowId);
        return PendingIntent.getBroadcast(context, (int) threadRowId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Maps a sound type to a preference key: 0 and 1 read the one-to-one sound, 3 the chat-request
     * sound, and 2 or anything else the group sound. The DEFAULT_SOUND value is swapped for the
     * bundled file, and an empty stored value returns null, meaning silence.
     */
    private static Uri getNotificationSound(int soundType) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key;

        switch (soundType) {
            case 0:
            case 1:
                key = NotificationPreferencesActivity.KEY_ONE_TO_ONE_SOUND;
                break;
            case 3:
                key = NotificationPreferencesActivity.KEY_CHAT_REQUEST_SOUND;
                break;
            default:
                key = NotificationPreferencesActivity.KEY_GROUP_SOUND;
                break;
        }

        String soundUriString = sharedPrefs.getString(key, NotificationPreferencesActivity.DEFAULT_SOUND);

        if (NotificationPreferencesActivity.DEFAULT_SOUND.equals(soundUriString)) {
            soundUriString = "android.resource://" + context.getPackageName() + "/"+ R.raw.user_gets_message;
        }

        return TextUtils.isEmpty(soundUriString) ? null : Uri.parse(soundUriString);
    }

    /**
     * Returns a delay in milliseconds for an alarm request code. The three reminder codes are
     * fixed at one hour, one day and one week. Code 2147483643 is the auto-dismiss lookup: video
     * type 1 reads a config value defaulting to 180000, text type 2 one defaulting to 90000, and
     * any other type yields 0. Every other code yields 1.
     */
    private static long getAlarmDelay(int requestCode, int what_is_the_message_type) {
        long waitTime = 0;
        switch (requestCode) {
            case 2147483646:
                waitTime = 3600000; // 1 hour reminder
                break;
            case 2147483645:
                waitTime = 86400000; // 1 day reminder
                break;
            case 2147483644:
                waitTime = 604800000; // 1 week reminder
                break;
            case 2147483643:
                if (what_is_the_message_type == 1) {
                    waitTime = SystemInfo.getConfigLong("timeUntilDismissVideoNotification", 3 * 60 * 1000);
                } else if (what_is_the_message_type == 2) {
                    waitTime = SystemInfo.getConfigLong("timeUntilDismissTextNotification", 90 * 1000);
                }
                break;
            default:
                waitTime = 1;
                break;
        }

        // The log shows whole seconds, e.g. 90000 ms prints as 90.
        Utils.log("GlideNotificationService", "sending broadcast in " + (waitTime / 1000) + "seconds", 5);
        return waitTime;
    }

    /**
     * Validates watching extras, requires a locally complete thread, loads its participants and
     * avatar, then hands everything to showWatchingNotification. A push passes a null queued item;
     * showQueuedNotifications passes the item it is reshowing.
     */
    private static void showThreadNotification(@NonNull Bundle extras, @Nullable QueuedNotificationManager.QueuedNotification queuedNotification) {
        String title = extras.getString("title");
        String subtitle = extras.getString("subtitle");
        String threadId = extras.getString("threadId");

        // Title, subtitle and thread id are all required; otherwise every extra is written into an
        // error report and nothing is shown.
        if ((TextUtils.isEmpty(subtitle)) || (TextUtils.isEmpty(title)) || (TextUtils.isEmpty(threadId))) {
            Utils.log("GlideNotificationService", "we do not support server generated notifications without title and subtitle", 3);
            StringBuilder extraInfo  = new StringBuilder();
            for (String key: extras.keySet()) {
                extraInfo.append("key: ").append(key).append(", value: ").append(extras.get(key).toString());
            }

            AppInfo.reportError(context, "malformed is_watching", false, null, extraInfo.toString());
            return;
        }

        final String messageId = extras.getString("messageId");
        final GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(threadId);

        // Threads not stored or not yet COMPLETE locally are skipped, so the watching text never
        // shows with missing names.
        if ((thread == null) || (thread.getStatus().intValue() != Diablo1DatabaseHelper.Status.COMPLETE.getValue())) {
            Utils.log("GlideNotificationService", "ignoring notification because thread is not complete locally: " + thread, 5);
            return;
        }

        // Participants and image pairs are loaded before the avatar thread reads them.
        thread.loadParticipants();
        thread.loadUserImagePairs();

        BasicAvatarDrawable.onLoadingCompleteListener onLoadingCompleteListener = new BasicAvatarDrawable.onLoadingCompleteListener() {
            @Override
            public void onLoadingComplete(BasicAvatarDrawable avatar) {
                // The listener runs once the avatar is ready, so the watching notice appears only
                // after that load.
                showWatchingNotification(thread, messageId, extras, queuedNotification, avatar);
            }
        };

        new AvatarDrawableThread(thread, onLoadingCompleteListener);
    }
    /**
     * Reposts what the queue holds. A single item standing for one message is shown on its own;
     * two or more items, or one item covering several messages, collapse into one summary.
     */
    private static void showQueuedNotifications(Bundle extras, boolean isLive, GlideThread thread) {
        QueuedNotificationManager.QueuedNotification[] array = QueuedNotificationManager.getInstance().getQueuedNotifications();

        int size = array.length;

        if (size == 0) {
            return;
        }

        if ((size == 1) && (array[0].getCount() == 1)) {
            QueuedNotificationManager.QueuedNotification item = array[0];
            QueuedNotificationManager.NotificationType type = item.getType();

            String currentThreadId = extras.getString("threadId", "");
            // Videos look up the video auto-dismiss delay, every other type the text delay.
            boolean playForVideo = type == QueuedNotificationManager.NotificationType.VIDEO;

            int messageType;

            if (playForVideo) {
                messageType = 1;
            } else {
                messageType = 2;
            }

            // The single item is reshown only when the push concerns its thread, or once the item
            // is older than its auto-dismiss delay. Example: a text item stamped at T with the
            // default 90000 ms delay is not reshown by another thread's push at T + 60000, but is
            // at T + 100000.
            if ((currentThreadId.equals(item.getThreadId())) ||
                (System.currentTimeMillis() > (item.getTimestamp() + getAlarmDelay(2147483643, messageType)))) {

                switch (type) {
                    case THREAD :
                    case WATCHING : {
                        // Thread and watching items are rebuilt as a non-live watching bundle;
                        // passing the item along stops showWatchingNotification from creating a
                        // new one.
                        GlideUser fromCache = userOrUnknown(item.getSenderId());

                        GlideThread queuedThread = Diablo1DatabaseHelper.getInstance().getThread(item.getThreadId());

                        String sendingUserName = fromCache.getFullName(context);
                        String subtitle;

                        if (TextUtils.isEmpty(item.getText())) {
                            if (!TextUtils.isEmpty(queuedThread.getGroupName())) {
                                subtitle = context.getString(R.string.chat_notification_yellow_thread_invite_group_name, queuedThread.getGroupName());
                            } else {
                                subtitle = context.getString(R.string.chat_notification_yellow_thread_invite);
                            }
                        } else {
                            subtitle = item.getText();
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("threadId", item.getThreadId());
                        bundle.putString("messageId", item.getMessageId());
                        bundle.putString("title", sendingUserName);
                        bundle.putBoolean("is_live", false);
                        bundle.putString("subtitle", subtitle);

                        showThreadNotification(bundle, item);
                        break;
                    }
                    case VIDEO :
                    case PICTURE : {
                        // Media and text items are reshown non-live, so they land on the silent
                        // channel under id 1999.
                        loadMediaNotification(item, false);
                        break;
                    }
                    case TEXT :
                    case AUDIO : {
                        loadTextNotification(item, false);
                        break;
                    }
                    case PENDING_CHAT : {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                        // Chat-request notifications default to on; when turned off, nothing is
                        // posted.
                        boolean optionAvailableThroughPrefMenu = sharedPref.getBoolean(NotificationPreferencesActivity.KEY_CHAT_REQUEST_NOTIFICATIONS, true);

                        if (!optionAvailableThroughPrefMenu)
                            return;

                        // A sound is looked up only on the live path, which is case 1's
                        // pending-chat call.
                        final Uri soundUri = isLive ? getNotificationSound(3) : null;
                        ArrayList<GlideThread> incomingRequests = (ArrayList<GlideThread>) Diablo1DatabaseHelper.getInstance().getPendingChatRequests();

                        // The requests are reversed from the order the database returned them.
                        Collections.reverse(incomingRequests);

                        final String title;
                        final String subtitle;
                        // One request shows the sender's full name and a generic request line;
                        // several show the item's text as title and the requesters' names joined
                        // by commas.
                        if (incomingRequests.size() == 1) {
                            title = userOrUnknown(item.getSenderId()).getFullName(context);
                            subtitle = context.getString(R.string.notification_chat_request, "");
                        } else {
                            title = item.getText();

                            int totalIncomingThreads = incomingRequests.size();
                            String[] allRequests = new String[totalIncomingThreads];

                            for (int i = 0; i < totalIncomingThreads; i++) {
                                allRequests[i] = incomingRequests.get(i).getDisplayName();
                            }

                            subtitle = TextUtils.join(", ", allRequests);
                        }

                        final Intent intent = new Intent(context, PushConsumedBroadcastReceiver.class);
                        intent.putExtra("PUSH_TYPE", 5);

                        // Request code and notification id are both 2000, so a new chat-request
                        // notice replaces the previous one.
                        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.ixbeto.glideapp.ChannelSystem");

                        NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle();
                        big.bigText(subtitle);
                        builder.setContentIntent(pendingIntent);
                        builder.setContentTitle(title);
                        builder.setStyle(big);
                        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
                        builder.setPriority(NotificationCompat.PRIORITY_MAX);
                        builder.setTicker(item.getText());
                        builder.setContentText(subtitle);
                        builder.setAutoCancel(true);
                        // Defaults are cleared, so no system sound, vibration or lights come from
                        // the builder; the sound is played by hand below.
                        builder.setDefaults(0);
                        builder.setSmallIcon(R.drawable.g_icon_white);

                        if (isLive) {
                            // There is no single thread here, so the delete intent carries row 0.
                            builder.setDeleteIntent(createDismissIntent(0));
                            builder.setLights(0xFF003CFF, 500, 250);
                        }

                        if (incomingRequests.size() > 1) {
                            // Constructing InboxStyle with the builder attaches it, replacing the
                            // big-text style set above; each request gets one line.
                            final NotificationCompat.InboxStyle pendingRequests = new NotificationCompat.InboxStyle(builder);
                            for (GlideThread request : incomingRequests) {
                                String text = context.getString(R.string.notification_chat_request, request.getDisplayName());
                                pendingRequests.addLine(text);
                            }
                        }

                        final Notification unFinishedNotification = builder.build();

                        // The sound is played directly because this notification is posted here
                        // without going through applyAndPostNotification.
                        if ((isLive) && (soundUri != null) &&
                            (!TextUtils.isEmpty(soundUri.toString()))) {
                            try {
                                final Ringtone r = RingtoneManager.getRingtone(context, soundUri);
                                if (android.os.Build.VERSION.SDK_INT >=
                                        android.os.Build.VERSION_CODES.LOLLIPOP) {
                                    // On API 21 and later the ringtone gets notification audio
                                    // attributes; older systems are given the notification stream
                                    // type instead.
                                    r.setAudioAttributes(new AudioAttributes.Builder()
                                            .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .build());
                                    r.play();
                                } else {
                                    r.setStreamType(AudioManager.STREAM_NOTIFICATION);
                                    r.play();
                                }
                            } catch (Exception e) {
                                Utils.log("GlideNotificationService", Log.getStackTraceString(e), 5);
                                Utils.log("GlideNotificationService", "falling back to playing standard message received sound because we encountered an error", 5);
                                // If the ringtone cannot play, the app's own message sound is
                                // played instead.
                                SoundManager.getInstance().playSound(2, 1.0f, 5);
                            }
                        }

                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                        notificationManager.notify(2000, unFinishedNotification);

                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            // The summary always goes out with isLive false and id 1999. It stays silent unless
            // the thread passed in changes that in applyAndPostNotification.
            applyAndPostNotification(InboxNotification.create(context, array, true).notification, false, 0, 2000 - 1, thread);
        }
    }

    /**
     * Every posted notification has its sound and vibrate fields overwritten here, so values set
     * on the Notification beforehand do not survive. Priority: a thread not set to play sound wins
     * over isLive. Without such a thread, isLive decides.
     */
    static void applyAndPostNotification(Notification notification, boolean isLive, int soundType, int notificationId, GlideThread thread) {
        // Below API 26 the fields rewritten here decide the alert; on API 26 and later the
        // channel's sound and vibration apply instead.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        if ((thread != null) && (thread.getNotificationState() != GlideThread.GlideThreadNotificationState.PLAY_SOUND_AND_SHOW_NOTIFICATION)) {
            notification.sound = null;
            // A thread not set to play sound gets no sound and a single zero-length vibration
            // entry, so nothing buzzes.
            notification.vibrate = new long[]{0};
        } else if (!isLive) {
            notification.sound = null;
            notification.vibrate = null;
        } else {
            notification.vibrate = vibrationPattern;
            // Example: sound type 2 reads the group sound preference through getNotificationSound.
            notification.sound = getNotificationSound(soundType);
        }

        try {
            notificationManager.notify(notificationId, notification);
        } catch (RuntimeException e) {
            String additionalInfo = "";
            // The large icon's size goes into the report in thousands of bytes; 250000 bytes reads
            // as 250K.
            if (notification.largeIcon != null) {
                int sizeOfIconBytes = notification.largeIcon.getByteCount();
                additionalInfo += "large icon size = "  + (sizeOfIconBytes / 1000) + "K \n +";
            }

            // Extras are logged one by one only above API 18.
            if (android.os.Build.VERSION.SDK_INT >  android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (notification.extras != null) {
                    for (String key: notification.extras.keySet()) {
                        Utils.log("GlideNotificationService", "postNotification() key: [" + key + "] value: [" + notification.extras.get(key) + "]", 1);
                    }
                }
            }

            // The failure is reported and swallowed: this notification is lost, but the caller
            // continues.
            AppInfo.reportError(context, e.getMessage(), true, null, additionalInfo + Log.getStackTraceString(e));
        }
    }

    /**
     * Warms the image cache for a thumbnail URL so a later notification or screen finds it;
     * nothing is posted, and the result is only logged.
     */
    public static void preDownloadThumbnail(final String thumbUrl) {
        if (TextUtils.isEmpty(thumbUrl)) {
            return;
        }

        Utils.log("GlideNotificationService", "preDownloadThumbUrl() " + thumbUrl, 1);

        int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.inline_player_width);
        int maxHeight = context.getResources().getDimensionPixelSize(R.dimen.inline_player_height);

        // The cache is checked at the same inline-player size the download below requests.
        Bitmap bitmap = ImageCacheManager.getInstance().getBitmap(thumbUrl, maxWidth, maxHeight, 1);

        if (bitmap != null) {
            Utils.log("GlideNotificationService", "preDownloadThumbUrl() already have", 2);
        } else {
            // The download starts from the application handler, and its callbacks only log.
            GlideApplication.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    GlideVolleyServer.getInstance().getImageLoader().get(thumbUrl,
                            new ImageLoader.ImageListener() {
                                @Override
                                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                    if ((response != null) && (response.getBitmap() != null)) {
                                        Utils.log("GlideNotificationService", "preDownloadThumbUrl() we got the bitmap", 0);
                                    } else {
                                        Utils.log("GlideNotificationService", "preDownloadThumbUrl() error?", 5);
                                    }
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Utils.log("GlideNotificationService", "preDownloadThumbUrl() " + NetworkUtils.getErrorMessage(error), 5);
                                }

                            },
                            maxWidth, maxHeight, ImageView.ScaleType.FIT_XY);
                }
            });
        }
    }

    /**
     * Receives dismiss intents and every alarm set by this class. Anything not handled as a
     * dismiss is passed to generateNotification as a push bundle.
     */
    public static class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no intent there is nothing to dispatch.
            if (intent == null) {
                Utils.log("GlideNotificationService", "cannot schedule notification for a null intent", 5);
                return;
            }

            String action = intent.getAction();
            boolean autoDismissThread = false;
            if (!TextUtils.isEmpty(action)) {
                // A prefix match, because scheduleAutoDismiss appends the thread id to the action.
                autoDismissThread = action.startsWith("com.ixbeto.glideapp.ACTION_NOTIFICATION_AUTO_DISMISSED");

                if (autoDismissThread || action.startsWith("com.ixbeto.glideapp.ACTION_NOTIFICATION_MANUAL_DISMISSED")) {
                    // A missing row id reads as -1 and falls through to generateNotification.
                    // Thread-less delete intents carry 0, not -1, so they still reach
                    // dismissThread with row 0.
                    long threadRowId = intent.getLongExtra("threadRowId", -1);
                    if (threadRowId != -1) {
                        GlideNotificationManager.getInstance(context).dismissThread(threadRowId);

                        if (autoDismissThread) {
                            // After an auto-dismiss the queue is refreshed through PUSH_TYPE 2; a
                            // manual dismiss only clears the thread.
                            sendJsonNotification(new JSONObject(), 2, true);
                        }
                        return;
                    }

                    Utils.log("GlideNotificationService", "no thread id to dismiss", 5);
                }
            }
            // Reminders and delayed campaign alarms arrive here with their push bundles as extras.
            GlideNotificationService.generateNotification(intent.getExtras());
        }
    }

    /**
     * Posts server-supplied title and text on the system channel as live, with the thread's avatar
     * when one was loaded.
     */
    static void showArbitraryNotification(Bundle extras, String title, String subtitle, String threadId, BasicAvatarDrawable avatar) {
        GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(threadId);
        Intent intent = new Intent(context, PushConsumedBroadcastReceiver.class);
        intent.putExtra("PUSH_TYPE", 6);
        intent.putExtra("PUSH_DATA_MESSAGE_ID_2", extras.getString("messageId"));
        intent.putExtra("PUSH_DATA_THREAD_ID_2", threadId);

        // With no thread the id is 2000, shared with chat requests and thread-less
        // sendNotification posts.
        final int notificationId = (int)(2000 + ((thread == null) ? 0 : thread.getRowId()));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.ixbeto.glideapp.ChannelSystem");

        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(title);
        builder.setContentText(subtitle);
        builder.setTicker(title + " " + subtitle);
        builder.setLargeIcon((avatar == null) ? BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher) : avatar.getBitmap());
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setDeleteIntent(createDismissIntent((thread != null) ? thread.getRowId() : 0));
        builder.setAutoCancel(true);
        builder.setLights(0xFF003CFF, 500, 250);
        builder.setSmallIcon(R.drawable.g_icon_white);

        // Sound type 0 selects the one-to-one sound preference; a known thread not set to play
        // sound silences it.
        applyAndPostNotification(builder.build(), true, 0, notificationId, thread);
    }

    /**
     * Loads the thread and its avatar, then builds the text notification from the avatar listener.
     * The thread must exist locally.
     */
    private static void loadTextNotification(final QueuedNotificationManager.QueuedNotification notification, final boolean isLive) {
        final GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(notification.getThreadId());

        thread.loadParticipants();
        thread.loadUserImagePairs();

        // True only when the caller asked for a live notification and the thread is set to play
        // sound. This is the isLive that buildTextNotification receives.
        final boolean playSound = thread.getNotificationState() != GlideThread.GlideThreadNotificationState.PLAY_SOUND_AND_SHOW_NOTIFICATION ? false : isLive;

        BasicAvatarDrawable.onLoadingCompleteListener onLoadingCompleteListener = new BasicAvatarDrawable.onLoadingCompleteListener() {
            @Override
            public void onLoadingComplete(BasicAvatarDrawable avatar) {
                buildTextNotification(notification, playSound, thread, avatar);
            }
        };
        new AvatarDrawableThread(thread, onLoadingCompleteListener);
    }
    /**
     * Same as the text loader, with the same rule for when sound is allowed, but it builds a media
     * notification.
     */
    private static void loadMediaNotification(final QueuedNotificationManager.QueuedNotification notification, final boolean isLive) {
        final GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(notification.getThreadId());

        thread.loadParticipants();
        thread.loadUserImagePairs();

        final boolean playSound = thread.getNotificationState() != GlideThread.GlideThreadNotificationState.PLAY_SOUND_AND_SHOW_NOTIFICATION ? false : isLive;

        BasicAvatarDrawable.onLoadingCompleteListener onLoadingCompleteListener = new BasicAvatarDrawable.onLoadingCompleteListener() {
            @Override
            public void onLoadingComplete(BasicAvatarDrawable avatar) {
                buildMediaNotification(notification, playSound, thread, avatar);
            }
        };
        new AvatarDrawableThread(thread, onLoadingCompleteListener);
    }

    /**
     * Sets the per-thread auto-dismiss alarm. Because action and request code depend on the
     * thread, a new call for the same thread replaces the earlier PendingIntent and its alarm, so
     * each new message restarts the countdown.
     */
    public static void scheduleAutoDismiss(@NonNull GlideThread thread, GlideMessage message, boolean forever) {
        // the action carries the thread id so every thread gets its own dismiss alarm
        final Intent intent = new Intent(context, NotificationBroadcastReceiver.class);

        intent.setAction("com.ixbeto.glideapp.ACTION_NOTIFICATION_AUTO_DISMISSED" + thread.getThreadId());
        intent.putExtra("PUSH_TYPE", 2);
        intent.putExtra("threadRowId", thread.getRowId());

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only a message of type "video" gets the longer video delay; no message, or any other
        // type, gets the text delay.
        int messageType = ((message != null) && (message.getType().equals("video"))) ? 1 : 2;

        long threadRowId = thread.getRowId();

        // The request code mirrors the thread's notification id, e.g. row 42 gives 2042.
        final int notificationId = (int) (2000 + threadRowId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC does not wake the device, so a due alarm waits until it is next awake. With forever
        // set, the alarm is moved to Long.MAX_VALUE, which replaces any pending dismissal with one
        // that never comes due in practice.
        alarmManager.set(AlarmManager.RTC, forever ? Long.MAX_VALUE : (System.currentTimeMillis() + getAlarmDelay(2147483643, messageType)), pendingIntent);
    }

    /**
     * Shared poster for invites, messages outside the text and media paths, and campaigns. It
     * drops incomplete or fully muted threads, picks an id and sound, then posts through
     * postNotification, after loading the avatar when there is a thread.
     */
    private static void sendNotification(Intent intent,
                                          final String title, final String subtitle,
                                          String broadcastNotificationId, boolean showLights, boolean playSound,
                                          GlideThread thread, GlideMessage message, GlideUser user) {

        // -1 marks that no id has been chosen yet.
        int notificationId = -1;

        if (thread != null) {
            // A thread not yet COMPLETE locally is dropped without posting anything.
            if (thread.getStatus().intValue() != Diablo1DatabaseHelper.Status.COMPLETE.getValue()) {
                Utils.log("GlideNotificationService", "ignoring notification because thread is not complete locally: " + Utils.describeIntent("GlideNotificationService", "sendNotification", intent, false), 5);
                return;
            }

            if (thread.getNotificationState() == GlideThread.GlideThreadNotificationState.MUTED_SOUND_AND_NO_NOTIFICATION) {
                Utils.log("GlideNotificationService", "ignoring notification because thread is 100% muted: " + Utils.describeIntent("GlideNotificationService", "sendNotification", intent, false), 5);

                boolean canReportMessageUnsurpressed = message != null;

                GlideLogger.getInstance().logMessageDisplay(
                        GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_403_CLIENT_DISPLAYED_MESSAGE_NOTIFICATION_ANDROID_ONLY.getCode(),
                        canReportMessageUnsurpressed ? message.getMessageId() : null,
                        canReportMessageUnsurpressed ? message.getAnalyticsId() : null,
                        0d,
                        thread.getThreadId(),
                        thread.getCreatorId(),
                        KinesisMessageTransactions409NotificationDisplayType.IGNORED_FROM_SETTINGS);

                return;
            }

            // Example: thread row 7 gives id 2007.
            notificationId = 2000 + thread.getRowId().intValue();
        }

        if ((notificationId == -1) && (!TextUtils.isEmpty(broadcastNotificationId))) {
            // Without a thread, a non-empty campaign id is hashed; cid "abc" gives 96354.
            notificationId = Math.abs(broadcastNotificationId.hashCode());
        }

        if (notificationId == -1) {
            // Thread-less posts without a campaign id share slot 2000 with chat requests and
            // thread-less arbitrary notices.
            notificationId = 2000;
        }

        final int finalNotificationId = notificationId;

        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, finalNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.ixbeto.glideapp.ChannelSystem");
        builder.setContentTitle(title);
        builder.setContentText(subtitle);
        builder.setAutoCancel(true);
        // Defaults are cleared, so only the sound and vibration set below apply.
        builder.setDefaults(0);
        builder.setSmallIcon(R.drawable.g_icon_white);

        if (showLights) {
            builder.setDeleteIntent(createDismissIntent((thread == null) ? 0 : thread.getRowId()));
            builder.setLights(0xFF003CFF, 500, 250);
        }

        // With a thread set to play sound, the thread's sound rings unless the message is deleted,
        // and with no message only when lights are on. Threads in other states stay silent.
        // Without a thread, playSound decides, using the bundled file. On API 26 and later the
        // channel's settings govern instead.
        if (thread != null) {
            if (thread.getNotificationState() == GlideThread.GlideThreadNotificationState.PLAY_SOUND_AND_SHOW_NOTIFICATION) {
                if (message != null) {
                    if (!message.isDeleted()) {
                        builder.setVibrate(vibrationPattern);
                        builder.setSound(getNotificationSound((thread.isOneToOne()) ? 1 : 2));
                        Utils.log("GlideNotificationService", "dinging for this notification.... \n" + thread.toString(), 1);
                    } else {
                        Utils.log("GlideNotificationService", "dinging for this notification, because message is deleted", 1);
                    }
                } else if (showLights) {
                    builder.setVibrate(vibrationPattern);
                    builder.setSound(getNotificationSound((thread.isOneToOne()) ? 1 : 2));
                }
            }
        } else if (playSound) {
            builder.setVibrate(vibrationPattern);
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.user_gets_message));
            Utils.log("GlideNotificationService", "dinging for this notification, because shouldMakeSound==TRUE....", 1);
        }

        if (thread != null) {
            // With a thread the channel follows its kind; thread-less posts keep the system
            // channel given to the builder.
            final String channelID = thread.isOneToOne() ? "com.ixbeto.glideapp.ChannelOneToOne" : "com.ixbeto.glideapp.ChannelGroup";
            builder.setChannelId(channelID);
            // Participants and image pairs are loaded before they are scanned for the sender and
            // before the avatar thread reads them.
            thread.loadParticipants();
            thread.loadUserImagePairs();

            if (user != null) {
                // put the sending user's avatar first if it isn't in the thread's avatars yet
                final String userId = user.getUserId();
                boolean senderMissing = true;
                for (AvatarDrawableThread.GlideUserImagePair glideUserImagePair: thread.userImagePairs) {
                    if (glideUserImagePair.userId.equals(userId)) {
                        senderMissing = false;
                        break;
                    }
                }

                // The first avatar is replaced, not shifted, so the list keeps its length. An
                // empty list is left alone.
                if ((senderMissing) && (!thread.userImagePairs.isEmpty())) {
                    AvatarDrawableThread.GlideUserImagePair sendingUser = new AvatarDrawableThread.GlideUserImagePair(userId, user.getAvatarUrl());
                    thread.userImagePairs.remove(0);
                    thread.userImagePairs.add(0, sendingUser);
                }
            }

            BasicAvatarDrawable.onLoadingCompleteListener onLoadingCompleteListener = new BasicAvatarDrawable.onLoadingCompleteListener() {
                @Override
                public void onLoadingComplete(BasicAvatarDrawable avatar) {
                    Bitmap bitmap = avatar.getBitmap();
                    // The large icon is set only once the avatar is ready, so posting waits on
                    // that load.
                    builder.setLargeIcon(bitmap);

                    postNotification(finalNotificationId, builder, pendingIntent, title, subtitle, showLights);
                }
            };

            new AvatarDrawableThread(thread, onLoadingCompleteListener);
        } else {
            // Thread-less posts use the launcher icon and are posted at once.
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
            postNotification(finalNotificationId, builder, pendingIntent, title, subtitle, showLights);
        }
    }

    /**
     * Posts the retrieval-complete notice through the PUSH_TYPE 7 branch of generateNotification.
     */
    public static void sendMediaRestoreNotification(@NonNull MediaRestore mediaRestore) {
        Bundle extras = new Bundle();
        extras.putInt("PUSH_TYPE", 7);
        extras.putString("messageId", mediaRestore.messageId);
        GlideNotificationService.generateNotification(extras);
    }

    /**
     * Converts a JSON push into a bundle for generateNotification by type: 2 queue refresh, 3
     * campaign, possibly delayed, 4 watching, 6 arbitrary text. Any other type is only logged.
     */
    public static void sendJsonNotification(JSONObject obj, int type, boolean shouldPlaySound) {
        Bundle dataObj = new Bundle();

        switch (type) {
            case 2 : {
                dataObj.putInt("PUSH_TYPE", 2);
                GlideNotificationService.generateNotification(dataObj);
                break;
            }
            case 3 : {
                // A null object is treated as an empty campaign, which generateNotification then
                // drops for lacking title and message.
                if (obj == null) {
                    obj = new JSONObject();
                }

                dataObj.putInt("PUSH_TYPE", 3);
                dataObj.putBoolean("should_have_sound", shouldPlaySound);
                dataObj.putString("appboyCampaign_json", obj.toString());

                // The wait is given in minutes; 5 becomes 300000 ms. An absent key gives 0, which
                // sends the campaign right away.
                long maxTimeToWaitWithNotification = obj.optLong("maxTimeToWaitWithNotificationMin", 0) * 60 * 1000;
                obj.remove("maxTimeToWaitWithNotificationMin");

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if ((alarmManager != null) && (maxTimeToWaitWithNotification > 0)) {
                    final Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
                    intent.putExtras(dataObj);

                    // random delay between one second and the maximum wait time
                    long minWait = 1000L;
                    // For any whole number of minutes above zero the maximum is at least 60000 ms,
                    // above the one-second minimum.
                    long maxWait = Math.abs(maxTimeToWaitWithNotification);
                    if (minWait >= maxWait) {
                        if (!GlideApplication.isReleaseBuild()) {
                            throw new NullPointerException("getRandomLong() got weird params for min: " + minWait + " max: " + maxWait);
                        }
                        minWait = maxWait - 1;
                    }

                    Random r = Utils.random;
                    // The wait falls between minWait and maxWait; with a five-minute cap that is
                    // from 1000 up to just under 300000 ms.
                    long waitTime = Math.abs(r.nextLong()) % (maxWait - minWait) + minWait;

                    // Codes run from 2000 to 2999. This intent has no action, so two campaign
                    // alarms that draw the same code share one PendingIntent, and the later one
                    // replaces the earlier.
                    int requestCode = 2000 + r.nextInt(1000);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + waitTime, pendingIntent);

                    Utils.log("GlideNotificationService", "sendNotification(json) scheduling an analytics campagin for " + (waitTime / (1000 * 60)) + " minutes from now", 2);
                } else {
                    Utils.log("GlideNotificationService", "sendNotification(json) scheduling an analytics campagin, no time to wait, or no AlarmManager. sending now", 2);
                    // With no wait, or no AlarmManager, the campaign is handled right away.
                    generateNotification(dataObj);
                }
                break;
            }
            case 4 : {
                if (GlideApplication.isInForeground()) {
                    Utils.log("GlideNotificationService", "sendNotification(json) isWatching push will be ignored since app is open: " + obj.toString(), 3);
                    return;
                } else {
                    String threadId = obj.optString("threadId");
                    GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(threadId);
                    // An unknown thread is let through, and refreshes the queued notifications; its
                    // watching notice is skipped as not complete locally. A known thread with
                    // watching notifications turned off only logs an ignored-display event.
                    if ((thread == null) || (thread.isWatchingNotificationEnabled())) {
                        dataObj.putInt("PUSH_TYPE", 4);
                        dataObj.putString("messageId", obj.optString("messageId"));
                        dataObj.putString("subtitle", obj.optString("message"));
                        dataObj.putString("threadId", obj.optString("threadId"));
                        // The push's apnType becomes the message type, which picks the video or
                        // text delay when the watching item is reshown from the queue.
                        dataObj.putInt("what_is_the_message_type", obj.optInt("apnType"));
                        dataObj.putBoolean("is_live", shouldPlaySound);
                        dataObj.putString("title", obj.optString("title"));
                        generateNotification(dataObj);
                    } else {
                        GlideLogger.getInstance().logMessageDisplay(
                                GlideLoggerConsts.kinesis_message_transactions.KINESIS_MESSAGE_TRANSACTIONS_403_CLIENT_DISPLAYED_MESSAGE_NOTIFICATION_ANDROID_ONLY.getCode(),
                                obj.optString("messageId"),
                                null,
                                0d,
                                threadId,
                                null,
                                KinesisMessageTransactions409NotificationDisplayType.IGNORED_FROM_SETTINGS);
                    }
                }
                break;
            }
            case 6 : {
                dataObj.putInt("PUSH_TYPE", 6);

                dataObj.putString("messageId", obj.optString("messageId"));
                dataObj.putString("subtitle", obj.optString("message"));

                // An apnType of 20 leaves out the thread id, so the notice is shown with no
                // thread, no avatar and id 2000.
                if (obj.optInt("apnType") != 20) {
                    dataObj.putString("threadId", obj.optString("threadId"));
                }

                dataObj.putString("title", obj.optString("title"));
                dataObj.putInt("what_is_the_message_type", obj.optInt("apnType"));

                generateNotification(dataObj);
                break;
            }
            default: {
                Utils.log("GlideNotificationService", "sendNotification(json) got an unknown push type!!!", 4);
            }
        }
    }
}
