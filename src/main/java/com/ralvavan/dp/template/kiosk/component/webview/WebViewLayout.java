package com.ralvavan.dp.template.kiosk.component.webview;

import android.content.Context;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralvavan.utils.widgets.webview.WebViewHTML5Configuration;
import com.bibliotecanacional.ebooks.android.R;

/**
 * WebView layout for kiosk app.
 */
public class WebViewLayout extends FrameLayout {

    /**
     * Web view.
     */
    private WebView _webView;

    /**
     * The whole UI is built in the constructor, so the web view exists before any loadUrl call.
     */
    public WebViewLayout(Context context) {
        super(context);

        this.buildUI();
    }

    /**
     * Build UI elements.
     */
    protected void buildUI() {
        // top layout
        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        // progress bar (should be displayed before url loading)
        final ProgressBar loading = new ProgressBar(this.getContext());
        // Centered in the frame, so the spinner sits in the middle until the first page callback
        // arrives.
        loading.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        loading.setBackgroundResource(R.drawable.library_text_background);
        // The progress bar stays the only child until showWebView replaces it with the web view.
        this.addView(loading);

        // webview
        this._webView = new WebView(this.getContext());
        // The web view is created and configured here but not added. It stays detached until the
        // first finish, error or SSL error callback.
        this._webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        WebViewHTML5Configuration.applyHTML5Configuration(this._webView);
        this._webView.getSettings().setBuiltInZoomControls(true);

        // add client for webview and chrome
        this._webView.setWebViewClient(new WebViewClient() {

            // Makes the swap from loader to web view happen only once, on whichever of the three
            // callbacks fires first.
            private boolean firstPageFinished = false;

            /*
             * (non-Javadoc)
             * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
             */
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Every link opens in this same web view rather than being handed to another app.
                // Returning true tells WebView the load is handled here.
                view.loadUrl(url);
                return true;
            }

            /*
             * (non-Javadoc)
             * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                // all pages are handled as init page (redirections -> landing Page)
                pageInitialized();
            }

            /*
             * (non-Javadoc)
             * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // An error also ends the loading state, so a failed first page still replaces the
                // spinner.
                pageInitialized();
            }

            /*
            * (non-Javadoc)
            * @see android.webkit.WebViewClient#onReceivedSslError(android.webkit.WebView, android.webkit.SslErrorHandler, android.net.http.SslError)
            */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The web view is shown before the load is cancelled, so an SSL failure never
                // leaves the spinner up.
                pageInitialized();
                handler.cancel(); // Refuse pages with invalid SSL certificates
            }

            public void pageInitialized() {
                if (!firstPageFinished) {
                    // hide the loader
                    showWebView();
                    firstPageFinished = true;
                }
            }

        });
        this._webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Load a given url in kiosk application.
     * @param url - {@link String} to load.
     */
    public void loadUrl(final String url) {
        this._webView.loadUrl(url);
    }

    /**
     * Display the webview layout after the partner site initialization.
     * The webview is added with the progress bar so this one is removed.
     */
    private void showWebView() {
        // Removing all children drops the progress bar, leaving the web view as the only child.
        this.removeAllViews();
        this.addView(this._webView);
    }

}
