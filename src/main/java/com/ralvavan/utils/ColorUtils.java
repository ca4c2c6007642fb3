/*
 * Color helpers: darkening a color by a percentage, tinting a fresh copy of a drawable resource,
 * and measuring perceived brightness from weighted RGB channels.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class ColorUtils {

    /**
     * Darkens a color by the given percent (0 keeps it, 100 gives black), keeping its alpha.
     */
    public static int darkenColor(int color, int percent) {
        // Percent is clamped to 0..100; for example, 25 percent gives a factor of 0.75, so a red
        // of 200 becomes 150.
        float factor = (100 - Math.max(0, Math.min(100, percent))) / 100f;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor), (int) (Color.green(color) * factor),
                (int) (Color.blue(color) * factor));
    }

    /**
     * Gives a new instance of the drawable tinted with the color (MULTIPLY filter).
     */
    public static Drawable forceColorFilter(Context context, int color, int drawableId) {
        // mutate gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource.
        Drawable drawable = context.getResources().getDrawable(drawableId).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        return drawable;
    }

    /**
     * Perceived brightness of a color, from 0 (black) to 255 (white).
     */
    public static double getPerceivedBrighness(int color) {
        // The weights add up to 1, so white (255, 255, 255) gives the square root of 255 squared,
        // which is 255, and black gives 0.
        return Math.sqrt(0.241 * Color.red(color) * Color.red(color) + 0.691 * Color.green(color) * Color.green(color)
                + 0.068 * Color.blue(color) * Color.blue(color));
    }
}
