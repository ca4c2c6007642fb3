/*
 * Maps each supported store to the name of its manager class and builds that class only at run
 * time, by name, through its Context constructor. Any failure is logged and turns into a null
 * manager, so callers must check for null.
 */
package com.ralvavan.store.inapp;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;

/**
 * Creates the InAppManager of a store profile, by reflection through the manager class's Context
 * constructor (as PushManagerFactory does for push managers).
 */
public class InAppManagerFactory {

	private static final String LOG_TAG = "InAppManagerFactory";

	/**
	 * Builds the manager of the given profile.
	 *
	 * @return the manager, or null when the profile is null or its class can't be built
	 */
	public static InAppManager getInAppManager(Context context, InAppStoreProfile inAppStoreProfile) {
		InAppManager inAppManager = null;
		if (inAppStoreProfile == null) {
			return inAppManager;
		}

		try {
			// Loading by name means a store's manager class need not be packaged; a missing class
			// throws ClassNotFoundException, caught below.
			Class<?> inAppManagerClass = Class.forName(inAppStoreProfile.getManagerClassPath());
			Constructor<?> constructor = inAppManagerClass.getDeclaredConstructor(Context.class);
			inAppManager = (InAppManager) constructor.newInstance(context);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Can't create the in-app manager of " + inAppStoreProfile, e);
		}

		return inAppManager;
	}

	/**
	 * The stores an InAppManager can be built for, each with its manager class and display name.
	 */
	public enum InAppStoreProfile {
		GOOGLE("com.ralvavan.store.inapp.google.GoogleInAppBillManager", "Google Play"),
		AMAZON("com.ralvavan.store.inapp.amazon.AmazonInAppManager", "Amazon Appstore");

		private final String _managerClassPath;
		private final String _displayName;

		InAppStoreProfile(String managerClassPath, String displayName) {
			_managerClassPath = managerClassPath;
			_displayName = displayName;
		}

		public String getManagerClassPath() {
			return _managerClassPath;
		}

		public String getDisplayName() {
			return _displayName;
		}
	}
}
