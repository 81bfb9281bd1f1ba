/*
 * A plain contact record with public fields; glideUserId links it to a Glide user when it is set.
 */
package com.ixbeto.glideapp.model.contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the phone's address book, and the Glide user it is when it is one.
 */
public class GlideAddressbookContact {
    public String contactId;
    public String lookupKey;
    public String displayName;
    public String glideUserId;
    /**
     * Starts as an empty list, with one entry per phone number.
     */
    public List<AddressbookContactPhone> phones = new ArrayList<>();

    public String getContactId() {
        return contactId;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGlideUserId() {
        return glideUserId;
    }

    public List<AddressbookContactPhone> getPhones() {
        return phones;
    }
}
