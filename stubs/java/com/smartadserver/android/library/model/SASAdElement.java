// Stand-in for the Smart AdServer SDK's ad element, which can't be had here: an ad that a test
// gives the SASAdView stand-in, with its creative text and how long it stays on screen.
package com.smartadserver.android.library.model;

/**
 * An ad: the creative shown and its display time.
 */
public class SASAdElement {

    private final String _creative;
    private final long _displayDuration;

    /**
     * @param creative the text the ad shows
     * @param displayDuration milliseconds the ad stays on screen before it closes itself
     */
    public SASAdElement(String creative, long displayDuration) {
        _creative = creative;
        _displayDuration = displayDuration;
    }

    public String getCreative() {
        return _creative;
    }

    public long getDisplayDuration() {
        return _displayDuration;
    }
}
