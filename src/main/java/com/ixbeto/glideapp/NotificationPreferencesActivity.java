/*
 * Holds only the preference key names and the sound value that the notification code shares. The
 * activity itself adds nothing to AppCompatActivity.
 */
package com.ixbeto.glideapp;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The notification settings, kept in the default preferences under these keys.
 */
public class NotificationPreferencesActivity extends AppCompatActivity {
    public static final String KEY_REMINDERS = "notification_reminders";
    public static final String KEY_SHOW_PREVIEW = "notification_show_preview";
    public static final String KEY_ONE_TO_ONE_SOUND = "notification_one_to_one_sound";
    public static final String KEY_CHAT_REQUEST_SOUND = "notification_chat_request_sound";
    public static final String KEY_GROUP_SOUND = "notification_group_sound";
    /**
     * Turns chat-request notifications on or off, apart from the chat-request sound under
     * KEY_CHAT_REQUEST_SOUND.
     */
    public static final String KEY_CHAT_REQUEST_NOTIFICATIONS = "notification_chat_requests";
    /**
     * A sound preference with this value plays the app's own message sound; an empty one plays
     * none.
     */
    public static final String DEFAULT_SOUND = "default";
}
