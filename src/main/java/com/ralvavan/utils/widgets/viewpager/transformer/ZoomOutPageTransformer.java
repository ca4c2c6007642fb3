/*
 * Sets each page's scale, horizontal shift and alpha from its position relative to the centre of
 * the pager, where 0 is centred and ±1 is one page away.
 */
package com.ralvavan.utils.widgets.viewpager.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades the pages as they move away from the centre of the pager.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // Off screen
            page.setAlpha(0f);
            return;
        }
        // Example: position 0.1 on a 1000 by 2000 page gives scale 0.9, a vertical margin of 100
        // and a horizontal one of 50, translationX -50 + 50 = 0, and alpha 0.5 + 0.05 / 0.15 * 0.5
        // ≈ 0.67; from |position| 0.15 on, scale and alpha stay at 0.85 and 0.5.
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        float verticalMargin = page.getHeight() * (1 - scale) / 2;
        float horizontalMargin = page.getWidth() * (1 - scale) / 2;
        // Pulls the shrunk page back towards the centre
        if (position < 0) {
            page.setTranslationX(horizontalMargin - verticalMargin / 2);
        } else {
            page.setTranslationX(-horizontalMargin + verticalMargin / 2);
        }
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
