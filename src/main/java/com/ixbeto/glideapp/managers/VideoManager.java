/*
 * Holds, for the app's lifetime, the main screen's single broadcast session and player, the
 * fragment while it is shown, and who the next recording goes to. The recipient is either a Glide
 * conversation or a voicemail contact, never both, because each setter clears the other.
 * getInstance is synchronized, but the fields themselves are read and written without any locking.
 */
package com.ixbeto.glideapp.managers;

import com.ixbeto.glideapp.fragments.WalkieTalkieFragment;

import renlario.client.MFAPlayer;

/**
 * The main screen's video parts: its broadcast session, its fragment and the player of the
 * history's videos.
 */
public class VideoManager {
    private static VideoManager instance;
    private final VideoSession videoSession = new VideoSession();
    private final MFAPlayer player = new MFAPlayer();
    private WalkieTalkieFragment walkieTalkieFragment;
    private String conversation;
    private VideoVoicemailManager.VideoVoicemailContact voicemailContact;

    public static synchronized VideoManager getInstance() {
        if (instance == null) {
            instance = new VideoManager();
        }
        return instance;
    }

    public VideoSession getVideoSession() {
        return videoSession;
    }

    public VideoSession getCurrentSession() {
        // Null while nothing is recording, so a non-null result means a clip is being sent.
        return videoSession.isSending() ? videoSession : null;
    }

    /**
     * The main screen's fragment while it is shown; null otherwise.
     */
    public WalkieTalkieFragment getWalkieTalkieFragment() {
        return walkieTalkieFragment;
    }

    public void setWalkieTalkieFragment(WalkieTalkieFragment fragment) {
        walkieTalkieFragment = fragment;
    }

    public MFAPlayer getPlayer() {
        return player;
    }

    /**
     * The Glide user whom the main screen's recordings go to.
     */
    public String getConversation() {
        return conversation;
    }

    public void setConversation(String glideId) {
        conversation = glideId;
        // Clearing the contact keeps the two recipients exclusive, so a voicemail target never
        // lingers after a conversation is picked.
        voicemailContact = null;
    }

    /**
     * The address-book contact a voicemail recording goes to, instead of a conversation.
     */
    public VideoVoicemailManager.VideoVoicemailContact getVoicemailContact() {
        return voicemailContact;
    }

    public void setVoicemailContact(VideoVoicemailManager.VideoVoicemailContact contact) {
        voicemailContact = contact;
        // Mirror of setConversation: picking a contact drops the conversation.
        conversation = null;
    }
}
