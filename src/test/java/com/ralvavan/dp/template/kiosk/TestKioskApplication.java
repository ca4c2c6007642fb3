/*
 * Registers InAppBillingStandIn for Play billing before KioskApplication starts, so billing
 * requests made during start-up reach it.
 */
package com.ralvavan.dp.template.kiosk;

import com.ralvavan.store.StoreTestSupport;

/**
 * The application Robolectric runs tests with (its name is the manifest's application class with
 * a "Test" prefix). The app's kit asks Google Play billing at start; under Robolectric a bind to
 * an unknown service connects with no binder, and BillingService would bind again without end.
 * So the billing stand-in (unpaid) answers from the start; tests may install their own.
 */
public class TestKioskApplication extends KioskApplication {

    @Override
    public void onCreate() {
        // Must precede super.onCreate(), which starts the kit's billing request.
        StoreTestSupport.installPlayBilling(this);
        super.onCreate();
    }
}
