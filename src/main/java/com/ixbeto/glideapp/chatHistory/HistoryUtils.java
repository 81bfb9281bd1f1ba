/*
 * Static actions on a conversation partner. Each change follows the same order: set the field on
 * the GlideUser in memory, send it to GlideBackend, then save the user through
 * Diablo1DatabaseHelper. Friend status is 1 for a friend and -1 for a removed user. Blocking and
 * unblocking share setBlocked, so the two paths cannot drift apart. openConversation reduces the
 * different kinds of contact to one Glide id and hands it to VideoManager.
 */
package com.ixbeto.glideapp.chatHistory;

import androidx.fragment.app.FragmentActivity;

import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.backend.GlideBackend;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.contacts.GlideAddressbookContact;

/**
 * What the history's people can be asked: friendship, blocking, and opening their conversation.
 * Each change goes to the server and into the database.
 */
public class HistoryUtils {

    /**
     * Friend status 1 for the user; a user not in the database yet is stored with the given name.
     */
    public static void addFriend(FragmentActivity activity, String userId, GlideUser user, String inviteSource, String displayName) {
        // Only a missing user is built here; an existing user keeps its own name, and displayName
        // is then not used.
        if (user == null) {
            user = new GlideUser();
            user.userId = userId;
            user.firstName = displayName;
        }
        // The in-memory object changes first, so anyone holding the same GlideUser sees the new
        // status before the save.
        user.friendStatus = 1;
        GlideBackend.getInstance().setFriendStatus(userId, 1);
        Diablo1DatabaseHelper.getInstance().saveUser(user);
    }

    /**
     * Unfriends the user: friend status -1.
     */
    public static void removeUser(FragmentActivity activity, GlideUser user) {
        // The user must not be null here, unlike in addFriend.
        user.friendStatus = -1;
        GlideBackend.getInstance().setFriendStatus(user.getGlideId(), -1);
        Diablo1DatabaseHelper.getInstance().saveUser(user);
    }

    public static void blockUser(FragmentActivity activity, GlideUser user) {
        setBlocked(user, true);
    }

    public static void unblockUser(FragmentActivity activity, GlideUser user) {
        setBlocked(user, false);
    }

    /**
     * The single path for both block and unblock, writing the flag, the server and the database in
     * that order.
     */
    private static void setBlocked(GlideUser user, boolean blocked) {
        user.blocked = blocked;
        GlideBackend.getInstance().setBlocked(user.getGlideId(), blocked);
        Diablo1DatabaseHelper.getInstance().saveUser(user);
    }

    /**
     * Makes the contact the main screen's conversation: a GlideUser, an address-book contact
     * (its Glide user when it has one) or a Glide id.
     */
    public static void openConversation(FragmentActivity activity, Object contact) {
        String glideId;
        // A GlideUser is checked first, then an address-book contact; anything else goes through
        // String.valueOf, so a String id passes through as is and null becomes "null".
        if (contact instanceof GlideUser) {
            glideId = ((GlideUser) contact).getGlideId();
        } else if (contact instanceof GlideAddressbookContact) {
            glideId = ((GlideAddressbookContact) contact).getGlideUserId();
        } else {
            glideId = String.valueOf(contact);
        }
        // Priority 3 is Log.DEBUG.
        Utils.log("HistoryUtils", "openConversation() " + glideId, 3);
        VideoManager.getInstance().setConversation(glideId);
    }
}
