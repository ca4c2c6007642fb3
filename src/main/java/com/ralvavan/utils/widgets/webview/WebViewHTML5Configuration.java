/*
 * Applies one fixed set of WebSettings to the given WebView, turning on scripts and storage and
 * fitting wide pages to the screen width.
 */
package com.ralvavan.utils.widgets.webview;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Turns on the WebView settings that HTML5 pages need.
 */
public class WebViewHTML5Configuration {

    public static void applyHTML5Configuration(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Lets media start playing without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }
}
