package com.ixbeto.glideapp.backend;

import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's backend server, which is not here. It holds the server's side of users,
 * threads and messages, put there by whoever plays the server.
 */
public class GlideBackend {
    private static final GlideBackend instance = new GlideBackend();
    private final Map<String, GlideUser> users = new HashMap<>();
    private final Map<String, GlideThread> threads = new HashMap<>();
    private final Map<String, GlideMessage> messages = new HashMap<>();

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
}
