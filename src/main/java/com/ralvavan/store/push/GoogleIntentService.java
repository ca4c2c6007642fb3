/*
 * Processes the GCM intents handed over by GoogleBroadcastReceiver on IntentService's worker
 * thread. Send errors and server-side deletions are only logged. Regular messages are decoded into
 * PushData and dispatched to the registered push listeners.
 */
package com.ralvavan.store.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralvavan.store.push.model.PushData;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles incoming GCM push messages
 */
public class GoogleIntentService extends IntentService
{

	public static final String LOG_TAG = GoogleIntentService.class.getSimpleName();

	public GoogleIntentService()
	{
		super(GoogleIntentService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);

		// Intents without extras skip all handling but still reach completeWakefulIntent below.
		if (!extras.isEmpty())
		{
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{
				Log.i(LOG_TAG, "Send error: " + extras.toString());
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
				Log.i(LOG_TAG, "Deleted messages on server: " + extras.toString());
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				PushData pushData = PushManager.decodePushDatas(extras);

				PushListenersManager.performPushNotificationReceived(getApplicationContext(), pushData);

				Log.i(LOG_TAG, "Push message received : " + pushData.getMessage());
			}
		}
		// Releases the wake lock taken by startWakefulService. It runs after every branch, so it
		// must stay outside them.
		GoogleBroadcastReceiver.completeWakefulIntent(intent);
	}
}
