/*
 * Keeps a process-wide list of listener creator classes and mirrors it in private
 * SharedPreferences as a string of class names, each followed by ';'. This lets the list outlive
 * the process. When a push arrives, the list is reloaded from preferences if it is empty in
 * memory. Each creator class is then built through its public no-argument constructor and asked
 * for a listener, and every listener obtained gets the PushData in list order. Every change to the
 * list rewrites the whole stored string.
 */
package com.ralvavan.store.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.store.push.notification.PushNotificationListener;

import java.lang.reflect.Constructor;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class PushListenersManager
{

	private static final String										PREFS_NAME					= "PushManagerPreferences";
	private static final String										PREFS_KEY_PUSH_LISTENER		= "PrefKeyPushListener";

	/**
	 * A copy-on-write list, so dispatch iterates a snapshot that concurrent adds or removes do not
	 * disturb. After a process start it stays empty until something is added or loaded from
	 * preferences.
	 */
	private static CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>> sPushNotificationListenerCreators = new CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>>();

	public static void addPushNotificationListenerCreator(Context c, Class<? extends IPushNotificationListenerCreator> pushNotificationListenerCreator)
	{
		// A class already present is ignored and nothing is written, so adding the same creator
		// twice stores it once.
		if (!sPushNotificationListenerCreators.contains(pushNotificationListenerCreator))
		{
			sPushNotificationListenerCreators.add(pushNotificationListenerCreator);
            savePushListenerCreators(c);
		}
	}

	public static boolean removePushNotificationListenerCreator(Context c, Class<? extends IPushNotificationListenerCreator> pushNotificationListenerCreator)
	{
		boolean isListenerRemoved = sPushNotificationListenerCreators.remove(pushNotificationListenerCreator);
		if (isListenerRemoved)
		{
			savePushListenerCreators(c);
		}
		return isListenerRemoved;
	}

	public static void removeAllPushNotificationListenerCreators(Context c)
	{
		sPushNotificationListenerCreators.clear();
		savePushListenerCreators(c);
	}

	/**
	 * Builds fresh creator and listener instances on every call. A creator that lacks a public
	 * no-argument constructor, or whose construction or cast throws, is skipped with a printed
	 * stack trace, and the others still run.
	 */
	private static CopyOnWriteArrayList<PushNotificationListener> getPushNotificationListeners(Context c)
	{
		CopyOnWriteArrayList<PushNotificationListener> pushNotificationListeners = new CopyOnWriteArrayList<PushNotificationListener>();

		CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>> pushNotificationListenerCreators = loadPushNotificationListenerCreators(c);

		for (Class<? extends IPushNotificationListenerCreator> pushNotificationCreatorListenerClass : pushNotificationListenerCreators)
		{
			Constructor<?> constructor;
			try
			{
				constructor = pushNotificationCreatorListenerClass.getConstructor();
				IPushNotificationListenerCreator pushNotificationCreatorListener = (IPushNotificationListenerCreator) constructor.newInstance();

				PushNotificationListener pushNotificationListener = pushNotificationCreatorListener.getPushNotificationListener(c);

				pushNotificationListeners.add(pushNotificationListener);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return pushNotificationListeners;
	}

	@SuppressWarnings("unchecked")
	private static CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>> loadPushNotificationListenerCreators(Context c)
	{
		// Preferences are read only while the in-memory list is empty. Once anything has been
		// added in this process, the stored value is not consulted again.
		if (sPushNotificationListenerCreators.isEmpty())
		{
			SharedPreferences sharedPreferences = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String pushListenerCreatorsFlatString = sharedPreferences.getString(PREFS_KEY_PUSH_LISTENER, "");
			// For example, "a.B;c.D;" splits into "a.B" and "c.D", because split drops trailing
			// empty strings.
			String[] pushListenerCreatorsArray = pushListenerCreatorsFlatString.split(";");
			if (pushListenerCreatorsArray != null && pushListenerCreatorsArray.length > 0)
			{

				for (String pushListenerCreatorsItem : pushListenerCreatorsArray)
				{
					Class<? extends IPushNotificationListenerCreator> pushListenerCreatorsClass;
					try
					{
						// The cast is unchecked. A stored class that does not implement the
						// creator interface loads here and is only rejected at the cast in
						// getPushNotificationListeners, where it is skipped.
						pushListenerCreatorsClass = (Class<? extends IPushNotificationListenerCreator>) Class.forName(pushListenerCreatorsItem);
						sPushNotificationListenerCreators.add(pushListenerCreatorsClass);
					}
					catch (ClassNotFoundException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return sPushNotificationListenerCreators;
	}

	private static void savePushListenerCreators(Context c)
	{
		String pushListenerCreators = "";

		for (Class<? extends IPushNotificationListenerCreator> pushNotificationListenerCreator : sPushNotificationListenerCreators)
		{
			// Each name is followed by ';', the format that loadPushNotificationListenerCreators
			// splits on.
			pushListenerCreators += pushNotificationListenerCreator.getName() + ";";
		}

		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFS_KEY_PUSH_LISTENER, pushListenerCreators);
		// commit writes synchronously, so the value is persisted before the method returns.
		editor.commit();
	}

	/**
	 * GoogleIntentService calls this on its worker thread, so listeners run off the main thread.
	 * An exception thrown by one listener stops the listeners after it.
	 */
	public static void performPushNotificationReceived(Context c, PushData pushData)
	{
		CopyOnWriteArrayList<PushNotificationListener> pushNotificationListeners = getPushNotificationListeners(c);

		for (PushNotificationListener pushNotificationListener : pushNotificationListeners)
		{
			pushNotificationListener.onPushNotificationReceived(pushData);
		}
	}
}
