/*
 * Receives GCM broadcasts and forwards each one to GoogleIntentService as a wakeful service start,
 * so the device stays awake until the service finishes.
 */
package com.ralvavan.store.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GoogleBroadcastReceiver extends WakefulBroadcastReceiver
{
	private String	LOG_TAG	= GoogleBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.v(LOG_TAG, "PushBroadcastReceiver received GCM message.");

		ComponentName comp = new ComponentName(context.getPackageName(), GoogleIntentService.class.getName());
		// setComponent retargets the received intent in place, so the service gets the original
		// extras. The service must call completeWakefulIntent to release the wake lock.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}

}
