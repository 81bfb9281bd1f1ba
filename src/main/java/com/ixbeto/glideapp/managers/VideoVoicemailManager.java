/*
 * Starts a video voicemail by pointing the shared VideoManager at an address-book contact and then
 * starting its single recording session. The nested contact type carries the contact's id, name,
 * phone and lookup key.
 */
package com.ixbeto.glideapp.managers;

import androidx.fragment.app.FragmentActivity;

/**
 * Video voicemails to address-book contacts who are not on Glide: a recording session addressed to
 * the contact.
 */
public class VideoVoicemailManager {
    private static VideoVoicemailManager instance;

    public static synchronized VideoVoicemailManager getInstance() {
        if (instance == null) {
            instance = new VideoVoicemailManager();
        }
        return instance;
    }

    /**
     * Addresses the main screen's session to the contact and starts recording.
     */
    public void startVoicemail(FragmentActivity activity, VideoVoicemailContact contact, int source, boolean fromInvite, Object extras, int origin) {
        VideoManager.getInstance().setVoicemailContact(contact);
        // The contact is set first, which clears the conversation, so whatever reads VideoManager
        // when the session reports STARTED already sees the contact. If a recording is already
        // running, start() returns at once, but the recipient has still been switched.
        VideoManager.getInstance().getVideoSession().start();
    }

    /**
     * A plain mutable holder filled through setters; any field stays null until it is set.
     */
    public static class VideoVoicemailContact {
        private String contactId;
        private String glideUserId;
        private String displayName;
        private String lookupKey;
        private String phoneNumber;
        private String phoneLabel;

        public String getContactId() {
            return contactId;
        }

        public void setContactId(String contactId) {
            this.contactId = contactId;
        }

        public void setGlideUserId(String glideUserId) {
            this.glideUserId = glideUserId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setLookupKey(String lookupKey) {
            this.lookupKey = lookupKey;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public void setPhoneLabel(String phoneLabel) {
            this.phoneLabel = phoneLabel;
        }

        /**
         * The avatar of a contact is keyed by its address-book lookup key.
         */
        public String getAvatarKey() {
            // Returns the lookup key as is, so it is null when none was set, and
            // BasicAvatarDrawable then keeps its default colour.
            return lookupKey;
        }
    }
}
