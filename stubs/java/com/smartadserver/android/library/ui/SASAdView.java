// Stand-in for the Smart AdServer SDK's ad view, which can't be had here. There is no ad network,
// so loading an ad reports adLoadingFailed unless a test's own call (serveNextAd) gave it an ad;
// then the ad is shown over the screen, its handler gets adLoadingCompleted, and its state
// listeners see it placed (default), expanded, and hidden when it closes.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.smartadserver.android.library.model.SASAdElement;

import java.util.ArrayList;
import java.util.List;

/**
 * View showing an interstitial ad.
 */
public class SASAdView extends FrameLayout {

    /**
     * Told on the main thread how loading an ad ended.
     */
    public interface AdResponseHandler {

        void adLoadingCompleted(SASAdElement adElement);

        void adLoadingFailed(Exception e);
    }

    /**
     * Told on the main thread when the ad view changes state.
     */
    public interface OnStateChangeListener {

        void onStateChanged(StateChangeEvent event);
    }

    /**
     * A state change of the ad view.
     */
    public static class StateChangeEvent {

        public static final int VIEW_DEFAULT = 0;
        public static final int VIEW_EXPANDED = 1;
        public static final int VIEW_HIDDEN = 2;

        private final int _type;

        public StateChangeEvent(int type) {
            _type = type;
        }

        public int getType() {
            return _type;
        }
    }

    /** The ad the next load serves; only a test sets it. */
    private static SASAdElement sNextAd;

    private final List<OnStateChangeListener> _stateChangeListeners = new ArrayList<OnStateChangeListener>();
    private SASAdElement _adElement;

    private final Runnable _closeRunnable = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };

    public SASAdView(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    /**
     * Gives the next load an ad to serve (there is no ad network here).
     */
    public static synchronized void serveNextAd(SASAdElement adElement) {
        sNextAd = adElement;
    }

    private static synchronized SASAdElement takeNextAd() {
        SASAdElement ad = sNextAd;
        sNextAd = null;
        return ad;
    }

    public void addStateChangeListener(OnStateChangeListener listener) {
        _stateChangeListeners.add(listener);
    }

    /**
     * Loads an ad for a placement, answering the handler later on the main thread.
     */
    public void loadAd(final int siteId, final String pageId, final int formatId, boolean master, String target, final AdResponseHandler handler) {
        // The master and target arguments are ignored here, and siteId, pageId and formatId only
        // go into the failure message, whereas the SDK sends all of them with its ad request so
        // that the server can choose the ad.
        post(new Runnable() {
            @Override
            public void run() {
                SASAdElement ad = takeNextAd();
                if (ad == null) {
                    handler.adLoadingFailed(new Exception("No ad for site " + siteId + ", page " + pageId + ", format " + formatId + ": no ad network"));
                    return;
                }
                show(ad);
                handler.adLoadingCompleted(ad);
            }
        });
    }

    private void show(SASAdElement ad) {
        _adElement = ad;
        removeAllViews();
        TextView creative = new TextView(getContext());
        creative.setText(ad.getCreative());
        creative.setGravity(Gravity.CENTER);
        creative.setTextColor(Color.WHITE);
        setBackgroundColor(Color.argb(230, 0, 0, 0));
        addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A touch on the ad closes it
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        fireStateChanged(StateChangeEvent.VIEW_DEFAULT);
        setVisibility(View.VISIBLE);
        fireStateChanged(StateChangeEvent.VIEW_EXPANDED);
        postDelayed(_closeRunnable, ad.getDisplayDuration());
    }

    /**
     * Closes the shown ad.
     */
    public void close() {
        removeCallbacks(_closeRunnable);
        if (_adElement == null) {
            return;
        }
        _adElement = null;
        removeAllViews();
        setVisibility(View.GONE);
        fireStateChanged(StateChangeEvent.VIEW_HIDDEN);
    }

    private void fireStateChanged(int type) {
        StateChangeEvent event = new StateChangeEvent(type);
        for (OnStateChangeListener listener : new ArrayList<OnStateChangeListener>(_stateChangeListeners)) {
            listener.onStateChanged(event);
        }
    }
}
