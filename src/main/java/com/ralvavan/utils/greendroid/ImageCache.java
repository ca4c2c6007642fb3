/*
 * Wraps an LruCache of bitmaps measured in bytes, evicting the least recently used ones when the
 * total exceeds the limit.
 */
package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of the loaded images, keyed by their bitmap identifier and bounded by their size in
 * bytes.
 */
public class ImageCache {

    private final LruCache<String, Bitmap> _cache;

    public ImageCache(int maxBytes) {
        _cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counting bytes, not entries, makes maxBytes a memory bound.
                return value.getByteCount();
            }
        };
    }

    /**
     * @return the cached image, or null
     */
    public Bitmap get(String identifier) {
        // A null key would make LruCache throw, so it answers null instead.
        return identifier == null ? null : _cache.get(identifier);
    }

    public void put(String identifier, Bitmap bitmap) {
        // Null keys or bitmaps are ignored, since LruCache throws on them.
        if (identifier != null && bitmap != null) {
            _cache.put(identifier, bitmap);
        }
    }
}
