/*
 * A mutable thread record whose display name and avatar list are derived from its participants.
 * getDisplayName loads the participants from the database when the list is empty, while
 * loadUserImagePairs only uses participants that are already loaded, so the list must be filled
 * before the pairs are built. AvatarDrawableThread reads userImagePairs directly, so those pairs
 * must be built before an avatar is requested.
 */
package com.ixbeto.glideapp.model;

import android.text.TextUtils;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.ui.AvatarDrawableThread;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation: one to one or a group, with its participants and its notification settings.
 */
public class GlideThread {
    /**
     * 0 until the thread has been stored.
     */
    public Long rowId = 0L;
    public String threadId;
    public String groupName;
    public boolean oneToOne = true;
    public String creatorId;
    /**
     * New threads play a sound and show notifications.
     */
    public GlideThreadNotificationState notificationState = GlideThreadNotificationState.PLAY_SOUND_AND_SHOW_NOTIFICATION;
    public Integer status = 1;
    public boolean hidden;
    public boolean watchingNotificationEnabled = true;
    public boolean pendingRequest;
    /**
     * Empty until loaded; getDisplayName fills it from the database on demand.
     */
    public List<GlideUser> participants = new ArrayList<>();
    public List<AvatarDrawableThread.GlideUserImagePair> userImagePairs = new ArrayList<>();

    public enum GlideThreadNotificationState {
        PLAY_SOUND_AND_SHOW_NOTIFICATION,
        SHOW_NOTIFICATION_WITHOUT_SOUND,
        MUTED_SOUND_AND_NO_NOTIFICATION
    }

    public Long getRowId() {
        return rowId;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isOneToOne() {
        return oneToOne;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public GlideThreadNotificationState getNotificationState() {
        return notificationState;
    }

    public Integer getStatus() {
        return status;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isWatchingNotificationEnabled() {
        return watchingNotificationEnabled;
    }

    /**
     * The group name or, with none, the other participants' names. A thread whose names are not
     * known yet is shown by its id.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(groupName)) {
            return groupName;
        }
        if (participants.isEmpty()) {
            // A database read on the calling thread, and it replaces the list that later calls
            // see.
            loadParticipants();
        }
        List<String> names = new ArrayList<>();
        for (GlideUser participant : participants) {
            // The current user is left out, so a two-person thread shows only the other person's
            // name.
            if (!GlideApplication.getMyGlideId().equals(participant.getUserId())) {
                names.add(participant.getFullName(GlideApplication.appContext));
            }
        }
        // For example, participants me, "Ann Lee" and "Bob" give "Ann Lee, Bob"; with only me, or
        // no participants at all, the thread id is shown.
        return names.isEmpty() ? threadId : TextUtils.join(", ", names);
    }

    public void loadParticipants() {
        // Replaces the list outright rather than merging into it.
        participants = Diablo1DatabaseHelper.getInstance().getParticipants(threadId);
    }

    /**
     * The other participants' avatars, in participant order.
     */
    public void loadUserImagePairs() {
        // A fresh list on every call, so stale pairs never survive a reload; participants are not
        // loaded here.
        userImagePairs = new ArrayList<>();
        for (GlideUser participant : participants) {
            if (!GlideApplication.getMyGlideId().equals(participant.getUserId())) {
                userImagePairs.add(new AvatarDrawableThread.GlideUserImagePair(participant.getUserId(), participant.getAvatarUrl()));
            }
        }
    }

    @Override
    public String toString() {
        return "GlideThread{" + threadId + ", row " + rowId + ", " + notificationState + "}";
    }
}
