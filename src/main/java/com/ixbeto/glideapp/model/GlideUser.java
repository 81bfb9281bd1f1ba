package com.ixbeto.glideapp.model;

import android.content.Context;
import android.text.TextUtils;

import com.ixbeto.wristcam.R;

/**
 * A Glide user, as the app's database keeps it.
 */
public class GlideUser {
    public long rowId;
    public String userId = "";
    public String firstName = "";
    public String lastName = "";
    public String avatarUrl;
    public Integer status = 1;
    public long lastSeen;

    public String getUserId() {
        return userId;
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
        String fullName = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        return TextUtils.isEmpty(fullName) ? context.getString(R.string.unknown_user) : fullName;
    }

    public String getDisplayName(Context context) {
        return getFullName(context);
    }

    /**
     * The first name, or the full name when there is none.
     */
    public String getShortName(Context context) {
        return TextUtils.isEmpty(firstName) ? getFullName(context) : firstName;
    }
}
