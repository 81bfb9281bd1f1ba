/*
 * Builds one Volley request queue for the app and an ImageLoader on top of it. Images are cached
 * on disk by the queue and in memory by ImageCacheManager.
 */
package com.ixbeto.glideapp.Utils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.GlideApplication;

import java.io.File;

/**
 * The app's Volley request queue, and the image loader on it that caches in ImageCacheManager.
 */
public class GlideVolleyServer {
    private static GlideVolleyServer instance;
    private final ImageLoader imageLoader;

    private GlideVolleyServer() {
        // Responses are cached in a "volley" folder under the app's cache directory and fetched
        // through HurlStack.
        RequestQueue requestQueue = new RequestQueue(new DiskBasedCache(new File(GlideApplication.appContext.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        // A queue built directly is not running, and without start no request would be dispatched.
        requestQueue.start();
        // The memory cache is the shared ImageCacheManager, so bitmaps loaded here can also be
        // found through its getBitmap lookups.
        imageLoader = new ImageLoader(requestQueue, ImageCacheManager.getInstance());
    }

    /**
     * Synchronized so only one queue, with its dispatcher threads, is ever made.
     */
    public static synchronized GlideVolleyServer getInstance() {
        if (instance == null) {
            instance = new GlideVolleyServer();
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
