/*
 * In-app browser for an ad's landing page. onCreate sets the orientation, checks the url, builds
 * the web view and loads the page. Back walks the web view's history before closing, and onDestroy
 * releases the web view.
 */
package com.galsavik.jioads.webviewhandler

import ads.player.Logger
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.galsavik.jioads.interstitial.requestedOrientationOf

/**
 * The in-app browser for an ad's landing page ("url"), in the orientation the ad asked for
 * ("screen_orientation"). Links stay in this browser; back goes back through its pages, then
 * closes it, and so does the close control.
 */
class InAppWebView : Activity() {
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Read as a string, so an int extra under this key yields null and the orientation is left
        // unspecified.
        requestedOrientation = requestedOrientationOf(intent.getStringExtra("screen_orientation"))
        val url = intent.getStringExtra("url")
        // A missing or blank url finishes the activity before any layout is set.
        if (url.isNullOrBlank()) {
            Logger.warn("InAppWebView opened without a url")
            finish()
            return
        }
        setContentView(resourceId("jio_inapp_webview_layout", "layout"))
        val progress = findViewById<ProgressBar>(resourceId("jio_inapp_progress", "id"))
        findViewById<View>(resourceId("jio_inapp_close", "id"))?.setOnClickListener { finish() }
        webView = findViewById<WebView>(resourceId("jio_inapp_webview", "id"))?.apply {
            // Landing pages are loaded with JavaScript on.
            settings.javaScriptEnabled = true
            // Setting any WebViewClient makes link navigation load inside this web view instead of
            // going to another app.
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // Hidden after the first page finishes and never shown again for later pages.
                    progress?.visibility = View.GONE
                }
            }
            Logger.debug("InAppWebView loading $url")
            loadUrl(url)
        }
    }

    private fun resourceId(name: String, type: String) = resources.getIdentifier(name, type, packageName)

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView?.canGoBack() == true) webView?.goBack() else finish()
    }

    override fun onDestroy() {
        // Releases the web view when the activity ends; nulling it leaves nothing for a late back
        // press to reach.
        webView?.destroy()
        webView = null
        super.onDestroy()
    }
}
