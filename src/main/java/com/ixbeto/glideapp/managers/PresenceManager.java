/*
 * A lazily created singleton over the last-seen time stored with each user in
 * Diablo1DatabaseHelper. updateLastSeen only ever moves that time forward. getPresenceState and
 * getLastSeenText compare the time with the current clock on each call and cache nothing.
 */
package com.ixbeto.glideapp.managers;

import android.text.format.DateUtils;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.wristcam.R;

/**
 * When users were last seen: online within the last minute, idle within ten, offline after.
 */
public class PresenceManager {
    private static PresenceManager instance;

    public static synchronized PresenceManager getInstance() {
        if (instance == null) {
            instance = new PresenceManager();
        }
        return instance;
    }

    /**
     * Keeps the newer of the stored and the given time.
     */
    public void updateLastSeen(String userId, long timestamp) {
        GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(userId);
        // An unknown user is not created; an older or equal timestamp is ignored, so updates
        // arriving out of order cannot move the time back.
        if (user != null && timestamp > user.lastSeen) {
            Diablo1DatabaseHelper.getInstance().updateLastSeen(userId, timestamp);
        }
    }

    /**
     * 1 online, 0 idle, -1 offline.
     */
    public int getPresenceState(String userId) {
        GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(userId);
        // An unknown user gets Long.MAX_VALUE and so counts as offline. Seen 90 seconds ago gives
        // 90,000 ms, which is not under 60,000 but is under 600,000, so the state is 0. A
        // last-seen time in the future gives a negative span and counts as online.
        long since = user == null ? Long.MAX_VALUE : System.currentTimeMillis() - user.lastSeen;
        if (since < DateUtils.MINUTE_IN_MILLIS) {
            return 1;
        }
        return since < 10 * DateUtils.MINUTE_IN_MILLIS ? 0 : -1;
    }

    /**
     * "Last seen 5 minutes ago", abbreviated ("5 min. ago") when asked; empty for a user never
     * seen.
     */
    public String getLastSeenText(String userId, boolean abbreviated) {
        GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(userId);
        // A last-seen time of 0 or less counts as never seen.
        if (user == null || user.lastSeen <= 0) {
            return "";
        }
        // A minimum resolution of one minute means the span is never given in seconds.
        CharSequence since = DateUtils.getRelativeTimeSpanString(user.lastSeen, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, abbreviated ? DateUtils.FORMAT_ABBREV_RELATIVE : 0);
        // The relative span is formatted into the last_seen string resource.
        return GlideApplication.appContext.getString(R.string.last_seen, since);
    }
}
