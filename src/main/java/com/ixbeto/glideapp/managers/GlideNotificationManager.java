/*
 * A lazily created singleton that keeps the application context of whatever context first calls
 * getInstance, so it never holds an activity. dismissThread cancels the notification whose id
 * comes from the thread's row id. For row 0 it also clears the pending chat items in
 * QueuedNotificationManager.
 */
package com.ixbeto.glideapp.managers;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.ixbeto.glideapp.model.QueuedNotificationManager;

/**
 * Takes a thread's notification away once it was dismissed or read.
 */
public class GlideNotificationManager {
    private static GlideNotificationManager instance;
    private final Context context;

    private GlideNotificationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GlideNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new GlideNotificationManager(context);
        }
        return instance;
    }

    /**
     * Cancels the thread's notification, 2000 + its row id. Its queued item stays until the thread
     * is read, so a refresh or reminder can show it again. Row 0 is the chat requests'
     * notification, and drops the queued chat requests.
     */
    public void dismissThread(long threadRowId) {
        // Row 15 gives id 2015; the cast comes after the addition, so rows above Integer.MAX_VALUE
        // - 2000 wrap to other ids.
        NotificationManagerCompat.from(context).cancel((int) (2000 + threadRowId));
        if (threadRowId == 0) {
            // Only PENDING_CHAT items are removed; queued items of other types stay.
            for (QueuedNotificationManager.QueuedNotification item : QueuedNotificationManager.getInstance().getQueuedNotifications()) {
                if (item.getType() == QueuedNotificationManager.NotificationType.PENDING_CHAT) {
                    QueuedNotificationManager.getInstance().removeThread(item.getThreadId());
                }
            }
        }
    }
}
