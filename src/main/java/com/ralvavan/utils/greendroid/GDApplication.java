/*
 * Application that lazily creates one image cache for the whole process and shares it.
 */
package com.ralvavan.utils.greendroid;

import android.app.Application;

/**
 * Application holding the image cache shared by the image views.
 */
public class GDApplication extends Application {

    private ImageCache _imageCache;

    /**
     * @return the application's image cache, sized to an eighth of the heap
     */
    public synchronized ImageCache getImageCache() {
        if (_imageCache == null) {
            // maxMemory gives Long.MAX_VALUE when there is no limit, so the share is capped to fit
            // an int. For example, a 256 MB heap gives a 32 MB cache.
            _imageCache = new ImageCache((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
        }
        return _imageCache;
    }
}
