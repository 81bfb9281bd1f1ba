/*
 * A mutable user record whose names fall back from first name, to full name, to the unknown-user
 * string.
 */
package com.ixbeto.glideapp.model;

import android.content.Context;
import android.text.TextUtils;

import com.ixbeto.wristcam.R;

/**
 * A Glide user, as the app's database keeps it.
 */
public class GlideUser {
    public long rowId;
    /**
     * Empty strings rather than null until filled.
     */
    public String userId = "";
    public String firstName = "";
    public String lastName = "";
    public String avatarUrl;
    public Integer status = 1;
    public long lastSeen;
    public boolean blocked;
    /**
     * 0 or more is a friend; negative is not.
     */
    public Integer friendStatus = -1;
    /**
     * Type 3 users sign in with a PIN.
     */
    public int userType;
    public String pin;

    public String getUserId() {
        return userId;
    }

    /**
     * Returns the same value as getUserId.
     */
    public String getGlideId() {
        return userId;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public Integer getFriendStatus() {
        return friendStatus;
    }

    public int getUserType() {
        return userType;
    }

    public String getPin() {
        return pin;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * First and last name; a user without a name is "someone".
     */
    public String getFullName(Context context) {
        // Nulls count as empty and the result is trimmed: "Ann" with last name "" gives "Ann", and
        // two empty names give "", so the fallback string is used.
        String fullName = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        return TextUtils.isEmpty(fullName) ? context.getString(R.string.unknown_user) : fullName;
    }

    public String getDisplayName(Context context) {
        // Identical to getFullName.
        return getFullName(context);
    }

    /**
     * The first name, or the full name when there is none.
     */
    public String getShortName(Context context) {
        // With a null or empty first name, the result is the last name alone, or the fallback when
        // that is empty too.
        return TextUtils.isEmpty(firstName) ? getFullName(context) : firstName;
    }
}
