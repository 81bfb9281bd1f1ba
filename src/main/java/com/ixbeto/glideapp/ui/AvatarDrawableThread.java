/*
 * Picks the first user image pair with a non-empty URL, then, on the main handler, either delivers
 * the letter avatar at once or fetches the picture through the shared Volley image loader. The
 * drawable is created before loading and named by the thread's display name, so that call may read
 * participants from the database on the caller's thread. The thread's userImagePairs must already
 * be built by GlideThread.loadUserImagePairs; an empty list gives the letter avatar.
 */
package com.ixbeto.glideapp.ui;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.model.GlideThread;

/**
 * Loads a thread's avatar, the first of its user image pairs with a picture, on the main thread.
 * Creating it starts the loading; the listener hears once, with the picture or without it when
 * there is none or it fails to load.
 */
public class AvatarDrawableThread {
    /**
     * The maximum width and height, in pixels, passed to the image loader.
     */
    private static final int AVATAR_SIZE = 256;

    public static class GlideUserImagePair {
        public String userId;
        public String avatarUrl;

        public GlideUserImagePair(String userId, String avatarUrl) {
            this.userId = userId;
            this.avatarUrl = avatarUrl;
        }
    }

    public AvatarDrawableThread(GlideThread thread, final BasicAvatarDrawable.onLoadingCompleteListener listener) {
        // Has no picture yet, so it draws the coloured circle until setBitmap runs.
        final BasicAvatarDrawable avatar = new BasicAvatarDrawable(thread.getDisplayName(), null);
        String url = null;
        for (GlideUserImagePair pair : thread.userImagePairs) {
            if (!TextUtils.isEmpty(pair.avatarUrl)) {
                url = pair.avatarUrl;
                break;
            }
        }
        final String avatarUrl = url;
        // Both branches run on the main thread, which Volley's ImageLoader.get requires.
        GlideApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (avatarUrl == null) {
                    listener.onLoadingComplete(avatar);
                    return;
                }
                GlideVolleyServer.getInstance().getImageLoader().get(avatarUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // When the picture is not cached, the loader first answers at once with a
                        // null bitmap; that call is skipped, and the later call delivers the
                        // picture.
                        if (response.getBitmap() != null) {
                            avatar.setBitmap(response.getBitmap());
                            listener.onLoadingComplete(avatar);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure, the letter avatar is delivered unchanged.
                        listener.onLoadingComplete(avatar);
                    }
                }, AVATAR_SIZE, AVATAR_SIZE);
            }
        });
    }
}
