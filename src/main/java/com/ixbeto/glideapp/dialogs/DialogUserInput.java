/*
 * One static call that passes a Glide id to GlideBackend's reportUser; nothing is stored locally.
 */
package com.ixbeto.glideapp.dialogs;

import com.ixbeto.glideapp.backend.GlideBackend;

/**
 * The user's reports to Glide.
 */
public class DialogUserInput {

    /**
     * Reports the user to the server's moderation.
     */
    public static void reportUser(String glideId) {
        GlideBackend.getInstance().reportUser(glideId);
    }
}
