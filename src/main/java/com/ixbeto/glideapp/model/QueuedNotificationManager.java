/*
 * Keeps the pending notifications as a list with at most one item per thread id. Every queue call
 * builds a new item and hands it to queue(), which either swaps it in at the thread's old place
 * with the count raised by one or appends it for a new thread. The list therefore keeps
 * first-arrival order, while each item carries the latest text, type and sender. All public
 * methods lock on the manager, and every item field is final except count, which only queue()
 * changes.
 */
package com.ixbeto.glideapp.model;

import android.content.Context;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.wristcam.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The notifications not yet seen, one item per thread: a thread's new messages add to its item's
 * count, and the newest gives its text.
 */
public class QueuedNotificationManager {
    private static QueuedNotificationManager instance;
    /**
     * Guarded by the manager's lock; holds at most one entry per thread id.
     */
    private final List<QueuedNotification> queue = new ArrayList<>();

    /**
     * The order is load-bearing: the notification service switches on the ordinals.
     */
    public enum NotificationType {
        /**
         * Ordinals run from THREAD 0 to AUDIO 6; adding a value only at the end leaves the
         * existing ordinals unchanged.
         */
        THREAD, VIDEO, TEXT, PICTURE, PENDING_CHAT, WATCHING, AUDIO
    }

    public static synchronized QueuedNotificationManager getInstance() {
        if (instance == null) {
            instance = new QueuedNotificationManager();
        }
        return instance;
    }

    public synchronized QueuedNotification[] getQueuedNotifications() {
        // Returns an array copy, so callers can iterate over it while other threads queue more.
        return queue.toArray(new QueuedNotification[0]);
    }

    /**
     * A thread invite, from the thread's creator.
     */
    public synchronized QueuedNotification queueThread(GlideThread thread) {
        // Has no message id and empty text; InboxNotification then shows the thread's name for it.
        return queue(new QueuedNotification(null, thread.getThreadId(), thread.getCreatorId(), "", NotificationType.THREAD));
    }

    public synchronized QueuedNotification queueMessage(GlideMessage message) {
        Context context = GlideApplication.appContext;
        GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(message.getThreadId());
        // A sender missing from the database is named by the unknown-user string.
        GlideUser sender = Diablo1DatabaseHelper.getInstance().getUser(message.getAuthorId());
        String name = sender == null ? context.getString(R.string.unknown_user) : sender.getShortName(context);
        NotificationType type;
        String text;
        // A pending request wins over the message kind: a video in a pending thread is still
        // queued as PENDING_CHAT with the generic requests text.
        if ((thread != null) && (thread.pendingRequest)) {
            type = NotificationType.PENDING_CHAT;
            text = context.getString(R.string.queued_chat_requests);
        } else if (message.isVideo()) {
            type = NotificationType.VIDEO;
            text = context.getString(R.string.queued_video, name);
        } else if (message.isPicture()) {
            type = NotificationType.PICTURE;
            text = context.getString(R.string.queued_photo, name);
        } else if (message.isAudio()) {
            type = NotificationType.AUDIO;
            text = context.getString(R.string.queued_audio, name);
        } else {
            // Text messages read "Name: text"; notices such as a "name" message keep their text.
            type = NotificationType.TEXT;
            // For example, Ann's text "hi" becomes "Ann: hi".
            text = message.getType().equals("text") ? name + ": " + message.text : message.text;
        }
        return queue(new QueuedNotification(message.getMessageId(), message.getThreadId(), message.getAuthorId(), text, type));
    }

    /**
     * A "watching" item for a message of the thread. Its sender is the watcher as far as the
     * thread tells it: the only other participant. Its text is the one the watching notification
     * shows once it is no longer live.
     */
    public synchronized QueuedNotification createNotification(String messageId, String threadId, int messageType) {
        Context context = GlideApplication.appContext;
        List<GlideUser> others = new ArrayList<>();
        // Reads the thread's participants from the database and leaves out the current user.
        for (GlideUser participant : Diablo1DatabaseHelper.getInstance().getParticipants(threadId)) {
            if (!GlideApplication.getMyGlideId().equals(participant.getUserId())) {
                others.add(participant);
            }
        }
        // With two or more others, or none, the watcher is unknown and the sender id is "".
        GlideUser watcher = others.size() == 1 ? others.get(0) : null;
        String name = watcher == null ? context.getString(R.string.unknown_user) : watcher.getDisplayName(context);
        // Merges into the thread's item like any other call, so a watching item replaces that
        // thread's message item and raises its count.
        return queue(new QueuedNotification(messageId, threadId, watcher == null ? "" : watcher.getUserId(),
                context.getString(R.string.notification_is_watching_updated_video, name), NotificationType.WATCHING));
    }

    /**
     * Drops the thread's item, once its notification is gone.
     */
    public synchronized void removeThread(String threadId) {
        // Walks backwards so that removing index i does not shift the items still to be checked.
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (queue.get(i).getThreadId().equals(threadId)) {
                queue.remove(i);
            }
        }
    }

    /**
     * Must run with the manager's lock held; only the synchronized methods call it.
     */
    private QueuedNotification queue(QueuedNotification notification) {
        // For example, the queue [A(2), B(1)] plus a new A item gives [A(3), B(1)], with the new
        // item at A's old place.
        for (int i = 0; i < queue.size(); i++) {
            QueuedNotification queued = queue.get(i);
            if (queued.getThreadId().equals(notification.getThreadId())) {
                // The old count carries over, so the count is every item queued for the thread
                // since it was first added.
                notification.count = queued.count + 1;
                queue.set(i, notification);
                return notification;
            }
        }
        // A new thread is appended with count 1.
        queue.add(notification);
        return notification;
    }

    public static class QueuedNotification {
        private final String messageId;
        private final String threadId;
        private final String senderId;
        private final String text;
        private final NotificationType type;
        /**
         * Set when the item is created, so a merged item carries the newest arrival's time.
         */
        private final long timestamp = System.currentTimeMillis();
        /**
         * Only queue() in the outer class raises it.
         */
        private int count = 1;

        QueuedNotification(String messageId, String threadId, String senderId, String text, NotificationType type) {
            this.messageId = messageId;
            this.threadId = threadId;
            this.senderId = senderId;
            this.text = text;
            this.type = type;
        }

        public String getMessageId() {
            return messageId;
        }

        public String getThreadId() {
            return threadId;
        }

        public String getSenderId() {
            return senderId;
        }

        public String getText() {
            return text;
        }

        public NotificationType getType() {
            return type;
        }

        public long getTimestamp() {
            return timestamp;
        }

        /**
         * How many notifications of the thread this item stands for.
         */
        public int getCount() {
            return count;
        }
    }
}
