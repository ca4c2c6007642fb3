package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;

/**
 * Transforms a loaded image before it is cached and shown.
 */
public interface ImageProcessor {

    /**
     * @param bitmap the loaded image
     * @return the processed image
     */
    Bitmap processImage(Bitmap bitmap);

    /**
     * @return a name telling this processor's output apart in the image cache
     */
    String getIdentifier();
}
