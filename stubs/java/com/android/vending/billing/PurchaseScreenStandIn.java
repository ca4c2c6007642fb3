/*
 * Stand-in for Google Play's purchase screen (the activity a billing buy intent starts), which
 * can't be had here.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Gives back, as its activity result, the answer InAppBillingStandIn decided when it made the buy
 * intent: RESULT_OK with RESPONSE_CODE 0, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE for a paid
 * purchase, RESULT_CANCELED with RESPONSE_CODE 1 otherwise.
 */
public class PurchaseScreenStandIn extends Activity {

    static final String EXTRA_RESULT_CODE = "standin.RESULT_CODE";
    static final String EXTRA_RESULT = "standin.RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It shows nothing and finishes at once, while Google Play's purchase screen waits for the
        // user.
        Intent result = new Intent();
        result.putExtras(getIntent().getBundleExtra(EXTRA_RESULT));
        setResult(getIntent().getIntExtra(EXTRA_RESULT_CODE, RESULT_CANCELED), result);
        finish();
    }
}
