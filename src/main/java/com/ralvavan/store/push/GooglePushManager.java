/*
 * Google Cloud Messaging implementation of PushManager, which PushManagerFactory builds by
 * reflection through its Context constructor. Push is counted as supported when Google Play
 * services reports SUCCESS. Register and unregister each run the blocking GCM call on an AsyncTask
 * background thread. They report the result on the UI thread through the optional listener. A
 * failure is turned into a PushManager error code taken from the current Play services status.
 */
package com.ralvavan.store.push;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GooglePushManager extends PushManager
{

	private static final String			LOG_TAG					= "GooglePushManager";

    private GoogleCloudMessaging        _googleCloudMessaging;

    /**
     * PushManagerFactory looks up exactly this one-argument Context constructor. If its signature
     * changes, the factory yields null for GOOGLE.
     */
    public GooglePushManager(Context context)
    {
        super(context);

        _googleCloudMessaging = GoogleCloudMessaging.getInstance(_context);
    }

	@Override
	public PushManagerFactory.PushStoreProfile getPushStoreProfile()
	{
		return PushManagerFactory.PushStoreProfile.GOOGLE;
	}

	@Override
	public boolean isPushSupported()
	{
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context) == ConnectionResult.SUCCESS;
	}

	@Override
	public void requestRegister(final String senderId, final PushRegisterListener pushRegisterListener)
	{
		// The task fields carry the outcome from doInBackground to onPostExecute, which AsyncTask
		// runs afterwards on the UI thread.
		new AsyncTask<Void, Void, Void>()
		{
			private String _token;
			
			// Starts true, and only an IOException from register clears it.
			private boolean _success = true;

			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
                    _token = _googleCloudMessaging.register(senderId);
				}
				catch (IOException e)
				{
					_success = false;
				}
				return null;
			}
			
            @Override
            protected void onPostExecute(Void result)
            {
                if (_success)
                {
                    Log.i(LOG_TAG, "Register to Google Cloud Messaging successful. (token = " + _token + ")");
                    if (pushRegisterListener != null)
                    {
                        pushRegisterListener.onPushRegisterCompleted(_token);
                    }
                }
                else
                {
                    Log.e(LOG_TAG, "Register to Google Cloud Messaging failed");
                    
                    if (pushRegisterListener != null)
                    {
                        // The code comes from a fresh availability check, not from the exception.
                        // So a network failure while Play services is available reports
                        // PUSH_SERVICE_ERROR.
                        pushRegisterListener.onPushRegisterFailed(getPushErrorCode());
                    }
                }
                super.onPostExecute(result);
            }
		}.execute();
	}

	@Override
	public void requestUnregister(final PushUnregisterListener pushUnregisterListener)
	{
		new AsyncTask<Void, Void, Void>()
		{
			private boolean _success = true;
			
			protected Void doInBackground(Void... params)
			{
				try
				{
                    _googleCloudMessaging.unregister();
				}
				catch (IOException e)
				{
					_success = false;
				}
				return null;
			}
			
			@Override
            protected void onPostExecute(Void result)
            {
				if (_success)
				{
					Log.i(LOG_TAG, "Unregister to Google Cloud Messaging successful.");
					if (pushUnregisterListener != null)
					{
						pushUnregisterListener.onPushUnregisterCompleted();
					}
				}
				else
				{
					Log.e(LOG_TAG, "Unregister to Google Cloud Messaging failed");
					
					if (pushUnregisterListener != null)
					{
						pushUnregisterListener.onPushUnregisterFailed(getPushErrorCode());
					}
				}
            	super.onPostExecute(result);
            }
		}.execute();
	}
	
	/**
	 * Maps the current Play services status to a PushManager code. The four statuses checked are
	 * distinct, so at most one branch matches; for example, SERVICE_DISABLED yields 4. Any other
	 * status, SUCCESS included, stays at PUSH_SERVICE_ERROR (1).
	 */
	private int getPushErrorCode()
	{
	    int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context);
	    
	    int errorCode = PushManager.PUSH_SERVICE_ERROR;
	    
	    if (result == ConnectionResult.SERVICE_MISSING)
	    {
	        errorCode = PushManager.PUSH_SERVICE_MISSING;
	    }
        if (result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
        {
            errorCode = PushManager.PUSH_SERVICE_VERSION_UPDATE_REQUIRED;
        }
        if (result == ConnectionResult.SERVICE_DISABLED)
        {
            errorCode = PushManager.PUSH_SERVICE_DISABLED;
        }
        if (result == ConnectionResult.SERVICE_INVALID)
        {
            errorCode = PushManager.PUSH_SERVICE_INVALID;
        }
	    
	    return errorCode;
	}
}
