/*
 * Adds an interstitial ad view over a subclass's content and forwards the view's state changes to
 * the subclass. loadInterstitialAd creates the view and its listener on first use, then asks for
 * an ad on every call, using ids from string resources. onDestroy closes the view. Subclasses
 * supply the response handler and the three state callbacks.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.view.ViewGroup.LayoutParams;

import com.bibliotecanacional.ebooks.android.R;
import com.smartadserver.android.library.ui.SASAdView;

/**
 * Activity able to show an interstitial ad over its content. Subclasses give the handler of the
 * ad's loading and receive the ad view's state changes.
 */
public abstract class SmartAdActivity extends Activity {

    /**
     * Created on the first loadInterstitialAd and reused after that, so the content gets one ad
     * view however often ads are loaded.
     */
    private SASAdView _adView;

    /**
     * Asks for the configured interstitial ad and shows it over the content once loaded.
     */
    protected void loadInterstitialAd() {
        if (_adView == null) {
            _adView = new SASAdView(this);
            _adView.addStateChangeListener(new SASAdView.OnStateChangeListener() {
                @Override
                public void onStateChanged(SASAdView.StateChangeEvent event) {
                    // A closed screen no longer reacts to its ad.
                    if (isDestroyed()) {
                        return;
                    }
                    switch (event.getType()) {
                    case SASAdView.StateChangeEvent.VIEW_DEFAULT:
                        onSmartAdViewDefault();
                        break;
                    case SASAdView.StateChangeEvent.VIEW_EXPANDED:
                        onSmartAdViewExapanded();
                        break;
                    case SASAdView.StateChangeEvent.VIEW_HIDDEN:
                        onSmartAdViewHidden();
                        break;
                    // Any other state type is ignored.
                    default:
                        break;
                    }
                }
            });
            // Added on top of the layout the subclass already set, filling the window.
            addContentView(_adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // The site and format ids are parsed as integers from string resources, so a resource that
        // is not a number throws NumberFormatException here. The handler is fetched again on every
        // load.
        _adView.loadAd(Integer.parseInt(getString(R.string.app_smartad_site_id)), getString(R.string.app_smartad_page_id),
                Integer.parseInt(getString(R.string.app_smartad_format_id)), true, "", getAdResponseHandler());
    }

    @Override
    protected void onDestroy() {
        // Nothing to close if no ad was ever loaded.
        if (_adView != null) {
            _adView.close();
        }
        super.onDestroy();
    }

    /**
     * @return the handler told how loading the interstitial ended
     */
    protected abstract SASAdView.AdResponseHandler getAdResponseHandler();

    /** The ad view is placed. */
    protected abstract void onSmartAdViewDefault();

    /** The ad view is expanded over the screen. */
    protected abstract void onSmartAdViewExapanded();

    /** The ad view is closed. */
    protected abstract void onSmartAdViewHidden();
}
