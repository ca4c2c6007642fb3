/*
 * Creates push managers for the store profiles an app allows. createPushManager walks every
 * PushStoreProfile in declaration order and skips those not allowed, where an empty allowed list
 * allows all. It loads each profile's manager class by name and reports every instance whose
 * isPushSupported is true. The listener may therefore be called several times, once or never,
 * always synchronously on the caller's thread.
 */
package com.ralvavan.store.push;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class PushManagerFactory
{

    private ArrayList<PushStoreProfile>     _allowedStores;


    public PushManagerFactory()
    {
        _allowedStores = new ArrayList<PushManagerFactory.PushStoreProfile>();
    }

    /**
     * Duplicates are stored but change nothing, since only contains is checked.
     */
    public void addAllowedStoreProfile(PushStoreProfile pushStoreProfile)
    {
        _allowedStores.add(pushStoreProfile);
    }

    public void createPushManager(Context c, OnPushManagerInitializedListener onPushManagerInitializedListener)
    {

        for (PushStoreProfile currentStore : PushStoreProfile.values())
        {
            if (_allowedStores.isEmpty() || _allowedStores.contains(currentStore))
            {
                PushManager pushManager = instantiatePushManager(c, currentStore);
                if (pushManager != null && pushManager.isPushSupported())
                {
                    if (onPushManagerInitializedListener != null)
                    {
                        onPushManagerInitializedListener.onPushManagerInitialized(pushManager);
                    }
                }
            }
        }
    }

    /**
     * Returns null for profiles without a class path (UNDEFINED and NONE). It also returns null
     * when the class cannot be loaded, has no Context constructor or fails to construct; the
     * exception is only printed.
     */
    private PushManager instantiatePushManager(Context c, PushStoreProfile currentStore)
    {
        PushManager pushManager = null;
        if(currentStore.getManagerClassPath() == null)
        {
        	return pushManager;
        }
        
        try
        {
            Class<?> pushManagerClass = Class.forName(currentStore.getManagerClassPath());
            Constructor<?> constructor = pushManagerClass.getDeclaredConstructor(Context.class);
            pushManager = (PushManager) constructor.newInstance(c);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return pushManager;
    }

    public static interface OnPushManagerInitializedListener
    {
        void onPushManagerInitialized(PushManager pushManager);
    }

    /**
     * Each profile names its PushManager subclass by its fully qualified name, so moving or
     * renaming GooglePushManager requires updating the GOOGLE string.
     */
    public enum PushStoreProfile
    {
        UNDEFINED(null, "Application Store"),
        GOOGLE("com.ralvavan.store.push.GooglePushManager", "Google Play Store"),
        NONE(null, "Application Store");

        private String  _managerClassPath;
        private String  _displayName;

        PushStoreProfile(String classPath, String displayName)
        {
            _managerClassPath = classPath;
            _displayName = displayName;
        }

        public String getManagerClassPath()
        {
            return _managerClassPath;
        }

        /**
         * These setters change the shared enum constant itself, so a new class path affects every
         * later factory in the process.
         */
        public void setManagerClassPath(String managerClassPath)
        {
            _managerClassPath = managerClassPath;
        }

        public void setDisplayName(String displayName)
        {
            _displayName = displayName;
        }

        public String getDisplayName()
        {
            return _displayName;
        }
    }

}
