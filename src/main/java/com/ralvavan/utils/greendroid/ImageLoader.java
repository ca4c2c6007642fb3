/*
 * Loads images on a pool of two threads: each load reads the disk cache file named after the MD5
 * of the cache id, or else downloads the URL, decodes the bytes and writes them to disk. The
 * optional processor then runs, and the result is stored in the shared memory cache under the
 * bitmap identifier. The callback is posted to the main thread with the bitmap or the exception.
 * The memory cache is only filled here, never read.
 */
package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread, from a disk cache in {@link #CACHE_SDCARD_DIR_PATH} or from
 * their URL, and hands them, processed, to a callback on the main thread.
 */
public class ImageLoader {

    /** Folder of the disk cache; set by the application at start. */
    public static String CACHE_SDCARD_DIR_PATH;

    /**
     * At most two images load at once; further loads wait in the executor's queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Told on the main thread how a load ended.
     */
    public interface ImageLoaderCallback {

        void onImageLoaded(Bitmap bitmap);

        void onImageLoadingFailed(Exception e);
    }

    private final ImageCache _cache;

    public ImageLoader(ImageCache cache) {
        _cache = cache;
    }

    /**
     * Starts loading an image.
     *
     * @param url where the image is fetched
     * @param cacheId name of the image in the disk cache (the URL when null)
     * @param cacheOverHttp fetch from the URL with HTTP caching even when the disk cache holds it
     * @param processor applied to the image before it is kept, may be null
     * @param bitmapIdentifier key of the processed image in the memory cache
     * @param callback told the result on the main thread
     */
    public void loadImage(final String url, final String cacheId, final boolean cacheOverHttp, final ImageProcessor processor,
            final String bitmapIdentifier, final ImageLoaderCallback callback) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception error = null;
                try {
                    // Any exception from loading or processing becomes a failure sent to the
                    // callback.
                    bitmap = load(url, cacheId == null ? url : cacheId, cacheOverHttp);
                    if (processor != null) {
                        bitmap = processor.processImage(bitmap);
                    }
                    // A null identifier or a null processed bitmap is not stored.
                    _cache.put(bitmapIdentifier, bitmap);
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = bitmap;
                final Exception failure = error;
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            callback.onImageLoaded(result);
                        } else {
                            callback.onImageLoadingFailed(failure);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String url, String cacheId, boolean cacheOverHttp) throws IOException {
        File cacheFile = CACHE_SDCARD_DIR_PATH == null ? null : new File(CACHE_SDCARD_DIR_PATH, "img_" + md5(cacheId));
        // With cacheOverHttp the disk file is not read, but it is still rewritten after the
        // download.
        if (!cacheOverHttp && cacheFile != null && cacheFile.exists()) {
            Bitmap cached = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            // A file that can't be decoded falls through to the network, which then overwrites it.
            if (cached != null) {
                return cached;
            }
        }
        if (url == null) {
            throw new IOException("No image URL");
        }
        URLConnection connection = new URL(url).openConnection();
        // Lets the URL connection use HTTP caching only when cacheOverHttp is set.
        connection.setUseCaches(cacheOverHttp);
        byte[] data;
        // The whole body is buffered so the same bytes can be decoded and then written to disk.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            data = out.toByteArray();
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Bytes that do not decode are not written to the disk cache.
        if (bitmap == null) {
            throw new IOException("Not an image: " + url);
        }
        if (cacheFile != null) {
            cacheFile.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                // The raw downloaded bytes are saved, not the processed bitmap, so a processor
                // runs again on every load.
                out.write(data);
            }
        }
        return bitmap;
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two hex digits, giving 32 characters; %02x prints a
            // negative byte as its unsigned value, so -1 gives "ff".
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the shorter hashCode hex is used as the name.
            return Integer.toHexString(text.hashCode());
        }
    }
}
