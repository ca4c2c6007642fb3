/*
 * Reaches the shared image cache from any context of the application.
 */
package com.ralvavan.utils.greendroid;

import android.content.Context;

/**
 * Access to the resources held by the {@link GDApplication}.
 */
public class GDUtils {

    /**
     * @param context any context of an application that extends GDApplication
     * @return the application's image cache
     */
    public static ImageCache getImageCache(Context context) {
        // Throws ClassCastException if the application is not a GDApplication.
        return ((GDApplication) context.getApplicationContext()).getImageCache();
    }
}
