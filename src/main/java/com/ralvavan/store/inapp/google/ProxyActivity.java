/*
 * Sits between the billing code and the store's purchase screen: onCreate starts the buy intent
 * once, onActivityResult receives the answer, and deliverResult passes it to the waiting listener
 * before the activity finishes. A failed start also ends in deliverResult, with null, so the
 * listener hears back either way.
 */
package com.ralvavan.store.inapp.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.ralvavan.utils.ActivityExtraReference;

/**
 * Starts the buy intent that BillingService puts in its "INTENT_TO_LAUNCH" extra, hands the
 * purchase result bundle (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE) to the
 * BillingService.PurchaseListener kept for this class in ActivityExtraReference, then finishes.
 */
public class ProxyActivity extends Activity {

    private static final String TAG = "ProxyActivity";
    /**
     * Any value works as long as onActivityResult checks the same one; results with other request
     * codes are ignored.
     */
    private static final int BUY_REQUEST_CODE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity already started the buy intent and waits for its result.
        if (savedInstanceState == null) {
            PendingIntent buyIntent = getIntent().getParcelableExtra("INTENT_TO_LAUNCH");
            try {
                if (buyIntent == null) {
                    // A missing intent takes the same path as a failed start, so the listener gets
                    // null rather than hearing nothing.
                    throw new IntentSender.SendIntentException("no buy intent");
                }
                startIntentSenderForResult(buyIntent.getIntentSender(), BUY_REQUEST_CODE, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "Can't start the buy intent : " + e.getMessage());
                deliverResult(null);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BUY_REQUEST_CODE) {
            // The result bundle is passed on as is; with no data and a result other than
            // RESULT_CANCELED the listener gets null.
            Bundle response = data != null ? data.getExtras() : null;
            // Leaving the purchase screen without an answer counts as a user cancel (code 1).
            if (response == null && resultCode == RESULT_CANCELED) {
                response = new Bundle();
                response.putInt("RESPONSE_CODE", 1);
            }
            deliverResult(response);
            finish();
        }
    }

    private void deliverResult(Bundle response) {
        // Looked up at delivery time with this class as key, so the listener must be stored there
        // before this activity starts.
        Object listener = ActivityExtraReference.getInstance().getExtra(ProxyActivity.class);
        if (listener instanceof BillingService.PurchaseListener) {
            ((BillingService.PurchaseListener) listener).onPurchaseResult(response);
        } else {
            Log.e(TAG, "No purchase listener kept for the purchase result.");
        }
    }
}
