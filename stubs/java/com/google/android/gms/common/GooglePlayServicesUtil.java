/*
 * Stand-in for Google Play services' GooglePlayServicesUtil, which can't be had here. Only the
 * members the store code calls.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * The stand-in services (GoogleCloudMessaging) are part of this app, so they are always there.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        // Fixed SUCCESS, whereas the library checks the device.
        return ConnectionResult.SUCCESS;
    }
}
