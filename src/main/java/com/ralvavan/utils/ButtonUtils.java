/*
 * Shows a button as a progress bar by clipping its background drawable horizontally, from the
 * left, to a share of its width.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.view.Gravity;
import android.widget.Button;

public class ButtonUtils {

    /**
     * Sets as the button's background the given drawable, drawn from the left up to progress
     * percent (0 to 100) of the button's width.
     */
    public static void drawProgressBar9patchBackground(Context context, Button button, int drawableId, int progress) {
        ClipDrawable clip = new ClipDrawable(context.getResources().getDrawable(drawableId), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        // A ClipDrawable level goes from 0 (nothing drawn) to 10000 (all drawn).
        clip.setLevel(Math.max(0, Math.min(100, progress)) * 100);
        button.setBackgroundDrawable(clip);
    }
}
