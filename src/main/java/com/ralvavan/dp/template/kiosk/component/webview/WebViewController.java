package com.ralvavan.dp.template.kiosk.component.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.ralvavan.dp.template.kiosk.component.IComponentController;
import com.bibliotecanacional.ebooks.android.R;

/**
 * Drives a WebViewLayout through the component lifecycle. It loads the configured url once, and
 * reloads it when connectivity returns while the component is resumed.
 */
public class WebViewController implements IComponentController {


    /**
     * Context.
     */
    private Context _context;
    /**
     * Intent filter receiver to handle connectivity change.
     */
    private BroadcastReceiver _connectivityReceiver;
    /**
     * Web view layout associated to the controller
     */
    private WebViewLayout _webViewLayout;
    /**
     * Displayed url.
     */
    private String _url;
    /**
     * Whether the last connectivity change said the network was gone.
     */
    private boolean _connectionLost;

    /**
     * Default Constructor.
     * @param webViewLayout
     */
    public WebViewController(final WebViewLayout webViewLayout){
        this._webViewLayout = webViewLayout;
        this._context = this._webViewLayout.getContext();
    }

    /**
     * Load the configured url in the web view.
     */
    public void initialize() {
       // The url is kept in a field so the connectivity receiver can reload the same page later.
       this._url = this._context.getString(R.string.afdptek_public_web_tab_url);
       this.loadUrl(this._url);
    }

    /* (non-Javadoc)
     * @see com.ralvavan.dp.template.kiosk.component.IComponentController#onResume()
     */
    @Override
    public void onResume() {
        // Paired with the unregistration in onPause, so connectivity changes are only handled
        // between resume and pause.
        this.registerBroadcastReceivers();
    }

    /* (non-Javadoc)
     * @see com.ralvavan.dp.template.kiosk.component.IComponentController#onStart()
     */
    @Override
    public void onStart() {
        // nothing to do
    }

    /* (non-Javadoc)
     * @see com.ralvavan.dp.template.kiosk.component.IComponentController#onPause()
     */
    @Override
    public void onPause() {
        this.unregisterBroadcastReceivers();
    }

    public void unbindAllResources() {
        // nothing to do
    }

    public void bindAllResources() {
        // nothing to do
    }

    /**
     * Laod a given url in the web view.
     * @param url {@link String}, url to load.
     */
    private void loadUrl(final String url) {
        this._webViewLayout.loadUrl(url);
    }

    /**
     *  Register needed {@link BroadcastReceiver}.
     */
    private void registerBroadcastReceivers() {
        this.registerConnectivityReceiver();
    }

    /**
     * Register the broadcast receiver to manage connectivity.
     */
    private void registerConnectivityReceiver() {
        // The receiver is built once and reused. Every resume registers this same instance again,
        // and the sticky connectivity broadcast reaches it at once.
        if (this._connectivityReceiver == null) {
            this._connectivityReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, final Intent intent) {
                    boolean networkOk = false;

                    // With no extras, networkOk stays false and nothing is reloaded.
                    final Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // Only an explicit true for EXTRA_NO_CONNECTIVITY means no network. A
                        // missing key reads as false and counts as connected.
                        if (extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY) == true) {
                            networkOk = false;
                        } else {
                            networkOk = true;
                        }
                    }

                    // Reloads only when the network comes back after a loss, not on the sticky
                    // broadcast that each registration delivers nor on a network switch.
                    if (networkOk && _connectionLost) {
                        loadUrl(_url);
                    }
                    _connectionLost = !networkOk;
                }
            };
        }

        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this._context.registerReceiver(this._connectivityReceiver, intentFilter);
    }

    /**
     * Unregister all {@link BroadcastReceiver}.
     */
    private void unregisterBroadcastReceivers() {
        this.unregisterConnectivityReceiver();
    }

    /**
     * Unregister connectivity _receiver.
     */
    private void unregisterConnectivityReceiver() {
        // Android rejects unregistering a receiver that is not registered, so this must follow a
        // matching onResume.
        this._context.unregisterReceiver(this._connectivityReceiver);
    }


}
