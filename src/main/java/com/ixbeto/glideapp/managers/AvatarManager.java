/*
 * A lazily created singleton whose only method reads avatar_size from the app resources on every
 * call, so the size follows the current configuration.
 */
package com.ixbeto.glideapp.managers;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.wristcam.R;

/**
 * The size avatars are loaded and cached at.
 */
public class AvatarManager {
    private static AvatarManager instance;

    public static synchronized AvatarManager getInstance() {
        if (instance == null) {
            instance = new AvatarManager();
        }
        return instance;
    }

    public int getAvatarSize() {
        // getDimensionPixelSize rounds to whole pixels and gives at least 1 for a nonzero size.
        return GlideApplication.appContext.getResources().getDimensionPixelSize(R.dimen.avatar_size);
    }
}
