/*
 * Maps cover ids, built from an issue id and a pixel size, to thumbnail URLs. The saved map is
 * loaded from shared preferences when the single instance is built, and save writes the whole map
 * back. A lookup asks the kit only when the id is unknown and keeps any non-null answer, so later
 * calls for the same issue and size return the same URL. Access to the map is synchronized on the
 * instance. The class also builds the image processor that adds a drop shadow to covers.
 */
package com.ralvavan.dp.template.kiosk.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.utils.greendroid.ImageProcessor;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the cover id and URL of each issue and size. A cover's URL is asked of the kit once and
 * then kept (and saved), so the cover's cached image keeps matching it.
 */
public class CoverManager {

    private static final String PREFS_NAME = "coverManagerPreferences";

    /**
     * Created by the first getInstance call, from the application context of whichever context is
     * passed first.
     */
    private static CoverManager sInstance;

    private Context _context;
    private Map<String, String> _coverURLs;

    public static synchronized CoverManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CoverManager(context);
        }
        return sInstance;
    }

    private CoverManager(Context context) {
        // The application context is kept, so the singleton holds no activity.
        _context = context.getApplicationContext();
        _coverURLs = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getAll().entrySet()) {
            // Every saved value is turned into text with String.valueOf, whatever type it was
            // stored as.
            _coverURLs.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /**
     * @return the id of the issue's cover at this size
     */
    public String getCoverID(IssueKiosk issue, Point size) {
        // Example: issue id 42 at 300 by 400 pixels gives 42_300x400; the same issue at another
        // size gets its own id and URL.
        return issue.getId() + "_" + size.x + "x" + size.y;
    }

    /**
     * @return true when the cover's URL is already known
     */
    public synchronized boolean containsCoverURL(String coverID) {
        return _coverURLs.containsKey(coverID);
    }

    public String getCoverURL(IssueKiosk issue, Point size) {
        return getCoverURL(issue, size, getCoverID(issue, size));
    }

    /**
     * @return the kept URL of the cover, asked of the kit the first time
     */
    public synchronized String getCoverURL(IssueKiosk issue, Point size, String coverID) {
        String url = _coverURLs.get(coverID);
        // A null answer from the kit is not stored, so the kit is asked again on the next call.
        if (url == null) {
            url = KioskKitController.getInstance(_context).getThumbUrlForIssue(issue.getId(), size);
            if (url != null) {
                _coverURLs.put(coverID, url);
            }
        }
        return url;
    }

    /**
     * Saves the known cover URLs.
     */
    public synchronized void save() {
        SharedPreferences.Editor editor = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Clearing first removes saved ids that are no longer in the map; commit writes on the
        // calling thread before returning.
        editor.clear();
        for (Map.Entry<String, String> entry : _coverURLs.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    /**
     * @return a processor drawing the cover over a soft shadow at its bottom right
     */
    public static ImageProcessor buildShadowImageProcessor(Context context) {
        // The shadow is 4 dp rounded to pixels, at least 2: density 0.75 gives 3 and density 2
        // gives 8.
        final int shadow = Math.max(2, Math.round(4 * context.getResources().getDisplayMetrics().density));
        return new ImageProcessor() {
            @Override
            public Bitmap processImage(Bitmap bitmap) {
                // The result is wider and taller than the cover by the shadow width; the cover
                // stays at the top left.
                Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + shadow, bitmap.getHeight() + shadow, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Darker towards the cover's edge
                for (int i = shadow; i > 0; i--) {
                    // Example with a shadow of 4: rectangles at offsets 4, 3, 2 and 1 get alpha
                    // 30, 40, 60 and 120, each drawn over the last, so the overlaps build up.
                    paint.setColor(Color.argb(120 / i, 0, 0, 0));
                    canvas.drawRect(i, i, bitmap.getWidth() + i, bitmap.getHeight() + i, paint);
                }
                // Drawn last, so the cover hides the parts of the rectangles under it.
                canvas.drawBitmap(bitmap, 0, 0, null);
                return result;
            }

            @Override
            public String getIdentifier() {
                // The identifier changes with the shadow width, which tells apart images processed
                // at different densities.
                return "shadow" + shadow;
            }
        };
    }
}
