/*
 * Base class for store-specific push managers. It holds the Context, defines the register and
 * unregister callbacks and the error codes their failure methods receive, and decodes a received
 * push Bundle into PushData.
 */
package com.ralvavan.store.push;

import android.content.Context;
import android.os.Bundle;

import com.ralvavan.store.push.model.PushData;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushManager
{

    /**
     * Codes passed to onPushRegisterFailed and onPushUnregisterFailed; GooglePushManager picks one
     * from the Play services status.
     */
    public static final int   PUSH_SERVICE_ERROR = 1;
    public static final int   PUSH_SERVICE_MISSING = 2;
    public static final int   PUSH_SERVICE_VERSION_UPDATE_REQUIRED = 3;
    public static final int   PUSH_SERVICE_DISABLED = 4;
    public static final int   PUSH_SERVICE_INVALID = 5;
    
	protected Context			_context;


	public PushManager(Context context)
	{
		_context = context;
	}

	public interface PushRegisterListener
	{
		void onPushRegisterCompleted(String token);
		
		void onPushRegisterFailed(int errorCode);
	}
	
	public interface PushUnregisterListener
    {
	    void onPushUnregisterCompleted();
        
        void onPushUnregisterFailed(int errorCode);
    }

	// Abstract methods
	public abstract PushManagerFactory.PushStoreProfile getPushStoreProfile();

	public abstract boolean isPushSupported();

	public abstract void requestRegister(String senderId, PushRegisterListener pushRegisterListener);
	
	public abstract void requestUnregister(PushUnregisterListener pushUnregisterListener);
	
	// Static methods
	public static PushData decodePushDatas(Bundle data)
	{
		// Decoding happens only when the bundle has an "aps" key. Its JSON string gives the
		// message from "alert" (an empty string when absent, through optString) and the flag from
		// "content-available". Every other key is copied as a string into additionalFields.
		// Without "aps" the result has a null message, a false flag and an empty map. Malformed
		// aps JSON keeps those defaults but still copies the other keys.
		String message = null;
		Boolean isContentAvailable = false;
		HashMap<String, String> additionalFields = new HashMap<String, String>();
		if (data.containsKey("aps"))
		{
			for (String key : data.keySet())
			{
				if (key.contentEquals("aps"))
				{
					try
					{
						String aps = data.getString("aps");
						JSONObject jsonAps = new JSONObject(aps);
						message = jsonAps.optString("alert");
						isContentAvailable = jsonAps.optBoolean("content-available");
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					additionalFields.put(key, data.get(key).toString());
				}
			}
		}

		PushData pushData = new PushData();
		pushData.setMessage(message);
		pushData.setContentAvailable(isContentAvailable);
		pushData.setAdditionalFields(additionalFields);

		return pushData;
	}

}
