/*
 * Builds one inbox-style summary from queued items. The title and badge number are the total count
 * over all items, followed by one line per item in queue order.
 */
package com.ixbeto.glideapp.model;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.wristcam.R;

/**
 * The summary of several queued notifications: a line for each, on the silent channel.
 */
public class InboxNotification {
    public Notification notification;

    /**
     * With showText each line is the item's text; otherwise it is the item's thread name.
     */
    public static InboxNotification create(Context context, QueuedNotificationManager.QueuedNotification[] items, boolean showText) {
        int total = 0;
        for (QueuedNotificationManager.QueuedNotification item : items) {
            // Each item may stand for several messages, so items with counts 3 and 2 make a total
            // of 5.
            total += item.getCount();
        }
        String title = context.getString(R.string.notification_inbox_title, total);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.ixbeto.glideapp.ChannelSilent");
        builder.setContentTitle(title);
        builder.setSmallIcon(R.drawable.g_icon_white);
        // Tapping the summary dismisses it.
        builder.setAutoCancel(true);
        builder.setNumber(total);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
        inboxStyle.setBigContentTitle(title);
        for (QueuedNotificationManager.QueuedNotification item : items) {
            String line = item.getText();
            // Thread invites are queued with empty text, so they always show the thread's name,
            // even when showText is true.
            if (!showText || line.isEmpty()) {
                GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(item.getThreadId());
                // A thread missing from the database is shown by its id.
                line = thread == null ? item.getThreadId() : thread.getDisplayName();
            }
            inboxStyle.addLine(line);
        }
        InboxNotification inboxNotification = new InboxNotification();
        inboxNotification.notification = builder.build();
        return inboxNotification;
    }
}
