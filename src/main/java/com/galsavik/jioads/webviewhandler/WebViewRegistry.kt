/*
 * One process-wide slot holding the last registered ad view and its web view controller.
 */
package com.galsavik.jioads.webviewhandler

import com.galsavik.jioads.adinterfaces.AdInterfaceHost

/**
 * Keeps the web view an HTML ad was already loaded into (with the impression header), so the
 * interstitial card shows that view instead of loading the ad again.
 */
internal class WebViewRegistry private constructor() {
    private var adSpot: AdInterfaceHost? = null
    private var controller: JioWebViewController? = null

    /**
     * Overwrites whatever was registered before, so only one ad's web view is held at a time.
     */
    fun register(adSpot: AdInterfaceHost?, controller: JioWebViewController?) {
        this.adSpot = adSpot
        this.controller = controller
    }

    fun getController(): JioWebViewController? = controller

    /**
     * Drops both references, and getController then returns null.
     */
    fun clear() {
        adSpot = null
        controller = null
    }

    companion object {
        /**
         * Created eagerly when the companion loads, so getInstance never returns null.
         */
        private val instance = WebViewRegistry()

        @JvmStatic
        fun getInstance(): WebViewRegistry = instance
    }
}
