/*
 * Gives the Volley image loader a bitmap memory cache, capped by total bytes and evicting the
 * least recently used entry. Callers can also look bitmaps up directly by the request's size and
 * scale type.
 */
package com.ixbeto.glideapp.Utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The image loader's memory cache, a quarter of the heap at most.
 */
public class ImageCacheManager implements ImageLoader.ImageCache {
    private static ImageCacheManager instance;
    /**
     * sizeOf counts bytes, so the cap is in bytes: a 256 MB heap limit gives a 64 MB cache.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 4)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    public static synchronized ImageCacheManager getInstance() {
        if (instance == null) {
            instance = new ImageCacheManager();
        }
        return instance;
    }

    /**
     * The bitmap the image loader cached for this url, size and scale type (ImageView.ScaleType's
     * ordinal), under the loader's own key.
     */
    public Bitmap getBitmap(String url, int maxWidth, int maxHeight, int scaleType) {
        // Rebuilds the loader's key. Width 200, height 0, scale type 3 and url "u" give
        // "#W200#H0#S3u".
        return getBitmap("#W" + maxWidth + "#H" + maxHeight + "#S" + scaleType + url);
    }

    @Override
    public Bitmap getBitmap(String key) {
        // Returns null on a miss. A hit marks the entry as recently used.
        return cache.get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        // Adding a bitmap may evict the least recently used entries to stay under the cap. A null
        // key or bitmap throws.
        cache.put(key, bitmap);
    }
}
