/*
 * Static helpers that wire InAppBillingStandIn into Robolectric's service binding, play out the
 * activities of a Google purchase, and run a restore synchronously. installPlayBilling must run
 * before a Google InAppManager binds; playGooglePurchaseScreens expects a purchase request to have
 * just started ProxyActivity; restore expects the manager's answer to arrive once the main looper
 * is idled.
 */
package com.ralvavan.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStandIn;
import com.android.vending.billing.PurchaseScreenStandIn;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.google.BillingService;
import com.ralvavan.store.inapp.google.ProxyActivity;
import com.ralvavan.store.inapp.model.TransactionData;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Test plumbing for the store stand-ins, for every test that buys through the store.
 */
public final class StoreTestSupport {

    private StoreTestSupport() {
    }

    /**
     * Makes a new Play billing stand-in answer BillingService's bind intent, and drops the billing
     * interface an earlier test left in BillingService's static field, so that the next request
     * binds to this stand-in. The stand-in answers unpaid until setPaying(true).
     */
    public static InAppBillingStandIn installPlayBilling(Application application) {
        InAppBillingStandIn standIn = new InAppBillingStandIn(application);
        // Robolectric hands this binder only to a bind whose intent equals this one, so action and
        // package must match BillingService's bind intent.
        Intent bindIntent = new Intent(InAppBillingStandIn.BIND_ACTION).setPackage(InAppBillingStandIn.BIND_PACKAGE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(InAppBillingStandIn.BIND_PACKAGE, InAppBillingStandIn.class.getName()), standIn);
        new BillingService().onServiceDisconnected(null);
        return standIn;
    }

    /**
     * Plays the activities of a Google purchase that BillingService started: ProxyActivity, the
     * stand-in's purchase screen it starts for a result, and that result back to ProxyActivity,
     * which hands it to the purchase listener.
     */
    public static void playGooglePurchaseScreens(Application application) {
        // getNextStartedActivity takes the oldest recorded start, so an earlier start left untaken
        // would be returned instead of ProxyActivity.
        Intent proxyIntent = shadowOf(application).getNextStartedActivity();
        ActivityController<ProxyActivity> proxy = Robolectric.buildActivity(ProxyActivity.class, proxyIntent).setup();
        // Setting up ProxyActivity starts the purchase screen for a result, and that request's
        // intent builds PurchaseScreenStandIn.
        ShadowActivity.IntentForResult buy = shadowOf(proxy.get()).getNextStartedActivityForResult();
        ActivityController<PurchaseScreenStandIn> screen = Robolectric.buildActivity(PurchaseScreenStandIn.class, buy.intent).setup();
        // The result code and intent the screen set during its setup go back to ProxyActivity
        // under the original request intent.
        shadowOf(proxy.get()).receiveResult(buy.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
    }

    /** Restores the manager's transactions, running the main looper; fails when the store refuses. */
    public static List<TransactionData> restore(InAppManager manager) {
        // Final so the anonymous listener can fill it; it stays empty if no answer comes.
        final List<TransactionData> restored = new ArrayList<TransactionData>();
        manager.requestRestoreTransactions(new InAppManager.InAppBillingRestoreListener() {
            @Override
            public void onTransactionsRestored(List<TransactionData> transactionDatas) {
                restored.addAll(transactionDatas);
            }

            @Override
            public void onTransactionsFailed(int errorCode, String errorMessage) {
                // Thrown inside the callback, so it surfaces from idleMainLooper when the failure
                // is delivered there.
                throw new AssertionError("restore failed");
            }
        });
        // Runs the queued main-thread work that delivers the answer; an answer posted after this
        // call would be missed and the list returned short.
        ShadowLooper.idleMainLooper();
        return restored;
    }
}
