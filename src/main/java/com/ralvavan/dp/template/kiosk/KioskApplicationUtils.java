/*
 * Static helpers that return the running KioskApplication and test whether the device is a phone
 * held in portrait.
 */
package com.ralvavan.dp.template.kiosk;

import android.content.Context;
import android.content.res.Configuration;

import com.ralvavan.utils.DeviceUtils;

public class KioskApplicationUtils {

	/**
	 * @param context Application Context
	 * @return KioskApplication
	 */
	public static KioskApplication getApplication(Context context) {
		// The cast throws ClassCastException if the application context is not a KioskApplication.
		return ((KioskApplication) context.getApplicationContext());
	}
	
	public static boolean isDevicePhoneVertical(Context context) {
	    boolean isDevicePhoneVertical = false;
	    // Tablets and any other device type give false whatever the orientation.
	    if (DeviceUtils.getDeviceType(context) == DeviceUtils.DeviceType.PHONE) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                isDevicePhoneVertical = true;
            } 
        }
	    return isDevicePhoneVertical;
	}

}
