/*
 * Device facts read from the Android framework: screen density, phone or tablet from the screen
 * size class, the system Android id, and a random id made once and stored in private shared
 * preferences.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.provider.Settings;

import java.util.UUID;

public class DeviceUtils {

    public enum DeviceType {
        PHONE, TABLET
    }

    private static final String PREFERENCES_NAME = "DeviceUtils";
    private static final String KEY_RANDOM_UUID = "randomUUID";

    /**
     * The screen density in dpi.
     */
    public static int getDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * A device whose screen is large or larger is a tablet.
     */
    public static DeviceType getDeviceType(Context context) {
        // The mask keeps only the screen size bits, so large and xlarge both count as a tablet.
        int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE ? DeviceType.TABLET : DeviceType.PHONE;
    }

    /**
     * The device's Android id, or null when it has none.
     */
    public static String getHardwareDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A random id made once for this installation and kept in the preferences.
     */
    public static String getRandomUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String uuid = preferences.getString(KEY_RANDOM_UUID, null);
        // Only the first call ever makes an id; later calls read the stored one.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is saved before it is returned.
            preferences.edit().putString(KEY_RANDOM_UUID, uuid).commit();
        }
        return uuid;
    }
}
