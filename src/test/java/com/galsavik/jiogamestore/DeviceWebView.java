/*
 * Robolectric shadow for WebView that reports every loadUrl or loadDataWithBaseURL call as a
 * successful page load to the web view's client before passing the call on to the stock shadow.
 * Code that waits for page-finished callbacks can then move on during activity start without a
 * real browser.
 */
package com.galsavik.jiogamestore;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The device's web view, as far as the start needs it: each page it is given finishes loading (its client hears so). */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // The client callbacks run synchronously inside this call, before the stock shadow records
        // the URL.
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Same order as loadUrl, so content loaded from data strings also finishes loading at
        // once.
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
