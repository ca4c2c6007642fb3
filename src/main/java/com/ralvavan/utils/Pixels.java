/*
 * Converts dp to pixels using the display density.
 */
package com.ralvavan.utils;

import android.content.Context;

public class Pixels {

    /**
     * Converts density independent pixels into pixels for the device's density, rounded.
     */
    public static int convertDipsToPixels(Context context, int dips) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 11 dips at density 1.5 give
        // 16.5 + 0.5, which is 17.
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
