/*
 * Turns a URL into a shown bitmap in three steps: a cache key made from the id or URL plus the
 * processor's identifier, a lookup in the image cache from GDUtils, and on a miss an ImageLoader
 * run that fills that cache. Either way the bitmap is set through showImage, which then tells the
 * listener. The key of the latest setUrl call is kept, so only its answer is shown.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ralvavan.utils.greendroid.GDUtils;
import com.ralvavan.utils.greendroid.ImageCache;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.greendroid.ImageProcessor;

/**
 * ImageView showing an image loaded from a URL off the main thread, processed and kept in the
 * application's image cache.
 */
public class AsyncImageView extends ImageView {

    /**
     * Told on the main thread when the image is shown or could not be loaded.
     */
    public interface OnImageViewLoadListener {

        void onLoadingEnded(AsyncImageView imageView, Bitmap image);

        void onLoadingFailed(AsyncImageView imageView, Exception e);
    }

    private ImageProcessor _imageProcessor;
    private OnImageViewLoadListener _onImageViewLoadListener;
    /** Identifier of the image this view should show; a late answer for another one is dropped. */
    private String _bitmapIdentifier;

    public AsyncImageView(Context context) {
        super(context);
    }

    /**
     * @return the key of the image of this URL and id, processed by this processor, in the image
     *         cache
     */
    public static String getBitmapIdentifier(String url, String id, ImageProcessor processor) {
        String identifier = id != null ? id : url;
        if (processor != null) {
            identifier += "#" + processor.getIdentifier();
        }
        return identifier;
    }

    public void setImageProcessor(ImageProcessor imageProcessor) {
        _imageProcessor = imageProcessor;
    }

    public void setOnImageViewLoadListener(OnImageViewLoadListener listener) {
        _onImageViewLoadListener = listener;
    }

    /**
     * Shows the image of the URL: at once when the cache holds it, otherwise once loaded.
     *
     * @param url the image's URL
     * @param id name of the image in the caches (the URL when null)
     * @param cacheOverHttp fetch from the URL with HTTP caching rather than from the disk cache
     */
    public void setUrl(String url, String id, boolean cacheOverHttp) {
        final String identifier = getBitmapIdentifier(url, id, _imageProcessor);
        // Null only when url and id are both null and no processor is set; the view is then left
        // as it was.
        if (identifier == null) {
            return;
        }
        _bitmapIdentifier = identifier;
        // Clears the old image at once so it isn't shown while the new one loads.
        setImageDrawable(null);
        ImageCache cache = GDUtils.getImageCache(getContext());
        Bitmap cached = cache.get(identifier);
        if (cached != null) {
            // On a cache hit the listener is called before setUrl returns.
            showImage(cached);
            return;
        }
        new ImageLoader(cache).loadImage(url, id, cacheOverHttp, _imageProcessor, identifier, new ImageLoader.ImageLoaderCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                // Drops the result when setUrl has since been called for another key.
                if (identifier.equals(_bitmapIdentifier)) {
                    showImage(bitmap);
                }
            }

            @Override
            public void onImageLoadingFailed(Exception e) {
                // A failure for an outdated key is dropped too.
                if (identifier.equals(_bitmapIdentifier) && _onImageViewLoadListener != null) {
                    _onImageViewLoadListener.onLoadingFailed(AsyncImageView.this, e);
                }
            }
        });
    }

    private void showImage(Bitmap bitmap) {
        setImageBitmap(bitmap);
        if (_onImageViewLoadListener != null) {
            _onImageViewLoadListener.onLoadingEnded(this, bitmap);
        }
    }
}
