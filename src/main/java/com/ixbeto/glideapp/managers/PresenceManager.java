package com.ixbeto.glideapp.managers;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.model.GlideUser;

/**
 * When users were last seen.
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
        if (user != null && timestamp > user.lastSeen) {
            Diablo1DatabaseHelper.getInstance().updateLastSeen(userId, timestamp);
        }
    }
}
