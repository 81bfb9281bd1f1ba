/*
 * Keeps users, threads and messages by id in one shared instance, with each user's friend status,
 * block flag and reported ids; every method is synchronized, unknown ids give null, and getReports
 * returns a copy.
 */
package com.ixbeto.glideapp.backend;

import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend server, which is not here. It holds the server's side of users,
 * threads and messages, put there by whoever plays the server, and keeps the friendship and block
 * changes and the reports it is sent.
 */
public class GlideBackend {
    private static final GlideBackend instance = new GlideBackend();
    private final Map<String, GlideUser> users = new HashMap<>();
    private final Map<String, GlideThread> threads = new HashMap<>();
    private final Map<String, GlideMessage> messages = new HashMap<>();
    private final Map<String, Integer> friendStatuses = new HashMap<>();
    private final Map<String, Boolean> blocked = new HashMap<>();
    private final List<String> reports = new ArrayList<>();

    public static GlideBackend getInstance() {
        return instance;
    }

    public synchronized void putUser(GlideUser user) {
        users.put(user.userId, user);
    }

    public synchronized void putThread(GlideThread thread) {
        threads.put(thread.threadId, thread);
    }

    public synchronized void putMessage(GlideMessage message) {
        messages.put(message.messageId, message);
    }

    public synchronized GlideUser getUser(String userId) {
        return users.get(userId);
    }

    public synchronized GlideThread getThread(String threadId) {
        return threads.get(threadId);
    }

    public synchronized GlideMessage getMessage(String messageId) {
        return messages.get(messageId);
    }

    public synchronized void setFriendStatus(String userId, int status) {
        friendStatuses.put(userId, status);
    }

    public synchronized Integer getFriendStatus(String userId) {
        return friendStatuses.get(userId);
    }

    public synchronized void setBlocked(String userId, boolean isBlocked) {
        blocked.put(userId, isBlocked);
    }

    public synchronized Boolean isBlocked(String userId) {
        return blocked.get(userId);
    }

    public synchronized void reportUser(String userId) {
        reports.add(userId);
    }

    public synchronized List<String> getReports() {
        return new ArrayList<>(reports);
    }
}
