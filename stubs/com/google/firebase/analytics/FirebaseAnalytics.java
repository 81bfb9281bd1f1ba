package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics: the analytics service can't be reached here, so this keeps
 * the events it receives, in order.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<String> loggedEvents = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Drops params and sends nothing; Firebase Analytics uploads the event with its
        // parameters.
        loggedEvents.add(name);
    }

    public synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }
}
