/*
 * Shows an HTML or URL ad creative in a WebView, reports load success or main-frame failure to an
 * AdViewListener, and turns taps in the page into app launches, custom tabs or browser intents.
 * The constructor runs setupWebView. Callers then supply the host with setAdView, set companion
 * mode with setCompanionWebview and setCompanionClickList, and call loadContent, which starts the
 * load and then installs the WebViewClient. Companion views resolve clicks themselves in
 * openClickUrl and fire their click trackers once. Other views split the click into deep-link,
 * fallback and brand parts in handleClickUrl and pass them to an AdRequest. The ad, adController,
 * clickHandled and isFallbackUrlAttempted fields are shared across these paths, and destroy nulls
 * the first two.
 */
package com.galsavik.jioads.webviewhandler

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import app.adcallback.AdController
import ad.view.VastAdController
import app.ads.core.resources.response.model.TrackingUrl
import app.network.request.AdAnalytics
import ads.player.AdRequest
import ads.player.AdUtils
import ads.player.PlayerConfig.AdRequestParam.Jio_AD_ORIENTATION
import ads.player.PlayerConfig.AdRequestParam.Jio_OPEN_IN_APP
import ads.player.Logger
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import java.net.URISyntaxException

/**
 * vastAd chooses what happens when a closeable page finishes (companion tracking or controller
 * start) and whether a completed click also goes to the VastAdController.
 */
internal class JioWebViewController(
    mContext: Context,
    adController: AdController?,
    val vastAd: Boolean
) : WebView(mContext) {
    /**
     * The host supplies adSpotId, adType, state and metadata to logs, tracking URLs and click
     * requests; once destroy nulls it, the ?.let blocks that need it are skipped.
     */
    private var ad: AdInterfaceHost? = null
    /**
     * May be null from the start; setupWebView then keeps the default viewport, and load and click
     * paths do nothing further through safe calls.
     */
    private var adController: AdController? = null
    private var destroyed: Boolean = false
    /**
     * Makes the closeable-controller sequence in onPageFinished run once per loadContent call; it
     * is reset at the start of each load and set only when the controller is closeable.
     */
    private var pageLoaded: Boolean = false
    /**
     * The constructor context is kept apart from the View's getContext() and is used to start
     * activities, so every launched intent carries FLAG_ACTIVITY_NEW_TASK in case it is not an
     * Activity.
     */
    private val context: Context?
    private var clickHandled: Boolean = false
    /**
     * Decides between companion and regular behavior in onPageFinished and in both
     * shouldOverrideUrlLoading overrides.
     */
    private var companionWebview: Boolean = false
    private var companionClickList: MutableList<TrackingUrl>? = null
    /**
     * Allows openClickUrl one recursive retry with a fallback URL for the life of the view; it is
     * never reset, so failed clicks after that get no fallback.
     */
    private var isFallbackUrlAttempted = false

    /**
     * Fields are assigned before setupWebView because that method reads context and adController.
     */
    init {
        this.context = mContext
        this.adController = adController
        setupWebView()
    }

    // Setup WebView configuration
    private fun setupWebView() {
        // The view stays hidden until onPageFinished accepts the page, so a blank or failed
        // creative is never shown.
        visibility = INVISIBLE
        // A transparent background lets the host layout show through while the creative renders.
        context?.let {
            setBackgroundColor(
                ContextCompat.getColor(getContext(), android.R.color.transparent)
            )
        }

        // Getting web settings
        val webSetting = this.settings

        // Scripts are enabled for the creative, and LOAD_NO_CACHE makes each load fetch the
        // content again instead of reusing a cached copy.
        webSetting.javaScriptEnabled = true
        webSetting.cacheMode = WebSettings.LOAD_NO_CACHE
        isVerticalScrollBarEnabled = false
        isFocusableInTouchMode = true
        isFocusable = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, http subresources may load inside https creatives; earlier
            // versions keep the platform default.
            webSetting.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        // A wide viewport at 100 percent initial scale is used only when a controller is present,
        // so the page is laid out at its declared width.
        if (adController != null) {
            webSetting.useWideViewPort = true
            setInitialScale(100)
        }
        webSetting.setSupportZoom(false)

        webChromeClient = ChromeClient()
    }

    /**
     * Sets the flag, drops the host and controller references, detaches the view from any parent
     * and only then destroys the WebView; any exception is logged, not thrown, so the flag stays
     * set even if teardown fails.
     */
    override fun destroy() {
        Logger.debug("Inside JioWebViewController destroy")
        destroyed = true
        try {
            ad = null
            adController = null
            val parent: ViewGroup? = parent as? ViewGroup
            parent?.removeView(this)
            super.destroy()
        } catch (e: Exception) {
            Logger.debug("Error while destroying JioWebViewController$e")
        }

    }

    /**
     * A string that URLUtil.isValidUrl accepts is loaded as a URL, and anything else is loaded as
     * inline HTML with an empty base URL. Null content loads nothing and installs no client. The
     * client is attached right after the load call and captures listener for both load and error
     * reporting.
     */
    internal fun loadContent(content: String?, listener: AdViewListener?) {
        pageLoaded = false
        if (content != null) {
            if (URLUtil.isValidUrl(content)) {
                loadUrl(content)
            } else {
                loadDataWithBaseURL(
                    "",
                    content,
                    "text/html",
                    "UTF-8",
                    null
                )
            }
            // Focus lets the creative receive input, together with the focusable flags set in
            // setupWebView.
            requestFocus()
            webViewClient = object : WebViewClient() {
                // Ignores further clicks until reset by the delayed runnable
                private var navigationPending: Boolean = false

                // The delayed Runnable calls this to reopen the click gate.
                internal fun setNavigationPending(pending: Boolean) {
                    navigationPending = pending
                }

                // Companion pages are only made visible here. Otherwise, a finish with a host that
                // is not FAILED reports onAdLoaded and shows the view. If the controller is
                // closeable, the page is marked loaded, the controller skips, and then companion
                // tracking fires for VAST or the controller starts. With a non-closeable
                // controller pageLoaded stays false, so later finishes, such as after a redirect,
                // report onAdLoaded again.
                override fun onPageFinished(view: WebView, url: String) {
                    Logger.debug("onPageFinished")
                    if (isCompanionWebview()) {
                        Logger.debug("companion view making visible")
                        visibility = VISIBLE
                    } else {
                        if (!pageLoaded && ad != null) {
                            if (ad?.adState != AdInterfaceHost.AdState.FAILED) {
                                Logger.info("${ad?.adSpotId} :HTML ad is loaded successfully")
                                listener?.onAdLoaded()
                                visibility = VISIBLE
                                if (adController != null && adController?.isCloseable == true) {
                                    pageLoaded = true
                                    adController?.skip()
                                    if (vastAd) {
                                        adController?.adRequest?.fireCompanionTrackingUrl()
                                    } else {
                                        adController?.start()
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    Logger.debug("onPageStarted")
                }

                @RequiresApi(Build.VERSION_CODES.M)
                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    super.onReceivedError(view, request, error)
                    // Only main-frame failures reach the listener; failing images or scripts
                    // inside the page are ignored.
                    if (!request.isForMainFrame) return
                    var errorMessage1: String? = null
                    // Interstitial and instream audio ads get a type-specific prefix in front of
                    // the WebView's error description.
                    errorMessage1 = if (ad?.adType == AdInterfaceHost.AdInterfaceCallback.INTERSTITIAL) {
                        "Error in loading Interstitial Ad."
                    } else if (ad?.adType == AdInterfaceHost.AdInterfaceCallback.INSTREAM_AUDIO) {
                        "Error in loading Audio companion Ad."
                    } else {
                        null
                    }
                    Logger.warn("${ad?.adSpotId}: in OnReceivedError ${error.description}")
                    listener?.onAdError("$errorMessage1${error.description}")
                }

                // Every URL is intercepted and true is returned, so the WebView itself never
                // navigates. Companion views open the trimmed URL directly and fire their click
                // trackers on the first click; other views go through handleClickUrl.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Logger.debug("${ad?.adSpotId}: click URL = ${url.trim()}")
                    if (isCompanionWebview()){
                        openClickUrl(url.trim())
                        if (!clickHandled) {
                            fireCompanionClickTracking(context)
                            clickHandled = true
                        }
                    } else {
                        handleClickUrl(url.trim())
                    }
                    return true
                }

                // Unlike the string overload, a navigation without a user gesture returns false
                // and loads inside the WebView, so redirects and script navigations are not
                // treated as clicks. Any exception also returns false.
                @RequiresApi(Build.VERSION_CODES.N)
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    return try {
                        Logger.debug("${ad?.adSpotId} :url for API >= 24:: ${request.hasGesture()}")
                        // For network type 4, clicks within one second of the last one are swallowed
                        if (AdUtils.getDeviceType(context) == 4) {
                            // The gate is checked before the gesture test, so a navigation without
                            // a gesture also closes it for a second when AdUtils.getDeviceType
                            // returns 4.
                            if (navigationPending) {
                                return true
                            }
                            navigationPending = true
                            // Handler() binds to the calling thread's looper; WebViewClient
                            // callbacks run on the UI thread, so the reset runs there after 1000
                            // ms.
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    setNavigationPending(false)
                                }
                            }, 1000)
                        }

                        if (!request.hasGesture()) {
                            return false
                        }
                        val url = request.url.toString()
                        Logger.debug("${ad?.adSpotId}: click URL = ${request.url}")
                        if (isCompanionWebview()){
                            openClickUrl(url.trim())
                            if (!clickHandled) {
                                fireCompanionClickTracking(context)
                                clickHandled = true
                            }
                        } else {
                            handleClickUrl(url.trim())
                        }
                        return true

                    } catch (e: Exception) {
                        return false
                    }
                }
            }

        }
    }


    /**
     * An intent: scheme is parsed with URI_INTENT_SCHEME, and any other non-http(s) scheme with
     * URI_ANDROID_APP_SCHEME. A parse failure still yields an empty Intent, so the string
     * splitting below still runs. Plain http or https URLs leave deepLinkIntent null and are
     * passed through whole as the deep link.
     */
    private fun handleClickUrl(url: String) {
        try {
            val uri = Uri.parse(url)
            val scheme = uri.scheme
            Logger.debug("${ad?.adSpotId}: scheme: $scheme")
            var deepLinkIntent: Intent? = null
            if ("intent" == scheme) {
                try {
                    deepLinkIntent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                    deepLinkIntent = Intent()
                }
            } else if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
                try {
                    deepLinkIntent = Intent.parseUri(uri.toString(), Intent.URI_ANDROID_APP_SCHEME)
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                    deepLinkIntent = Intent()
                }

            }
            var deepLinkUrl: String? = null
            var fallbackUrl: String? = null
            var brandUrl: String? = null
            var strippedDeepLinkUrl: String? = null
            if (deepLinkIntent == null) {
                deepLinkUrl = url
                strippedDeepLinkUrl = deepLinkUrl
            } else {
                if (!TextUtils.isEmpty(url) && url.contains(";end")) {
                    deepLinkUrl = url.replace(";end", "")
                } else {
                    deepLinkUrl = url
                }
                if (deepLinkUrl != null && !TextUtils.isEmpty(deepLinkUrl)) {
                    if (deepLinkUrl.contains("S.browser_fallback_url")) {
                        fallbackUrl = deepLinkUrl.substring(
                            deepLinkUrl.indexOf("S.browser_fallback_url=") + 23,
                            deepLinkUrl.length
                        )
                        if (fallbackUrl.contains(";")) {
                            fallbackUrl = fallbackUrl.substring(
                                0,
                                fallbackUrl.indexOf(
                                    ";"
                                )
                            )
                        }
                        strippedDeepLinkUrl = deepLinkUrl.substring(
                            0,
                            deepLinkUrl.indexOf(";S.browser_fallback_url")
                        )
                    } else {
                        Logger.debug("fallback url unavailable")
                        fallbackUrl = null
                    }
                } else {
                    fallbackUrl = null
                    Logger.debug("fallback url unavailable")
                }
            }

            // This runs before deepLinkUrl is replaced by its stripped form, so a brand flag
            // placed after the fallback extra is still found. brandUrl is the part before the
            // fallback extra if there is one, otherwise the part before ';S.is_brand_page'.
            if (deepLinkUrl != null && !TextUtils.isEmpty(deepLinkUrl)) {
                if (deepLinkUrl.contains("S.is_brand_page=1")) {
                    if (deepLinkUrl.contains("S.browser_fallback_url")) {
                        brandUrl = deepLinkUrl.substring(
                            0,
                            deepLinkUrl.indexOf(";S.browser_fallback_url")
                        )
                    } else if (deepLinkUrl.contains("S.is_brand_page")) {
                        brandUrl = deepLinkUrl.substring(
                            0,
                            deepLinkUrl.indexOf(";S.is_brand_page")
                        )
                    }
                }
            }

            // For http(s) URLs the stripped value equals the URL. For intent URLs without a
            // fallback it stays null, and deepLinkUrl keeps its form without ';end'.
            if (!TextUtils.isEmpty(strippedDeepLinkUrl)) {
                deepLinkUrl = strippedDeepLinkUrl
            }

            Logger.debug("${ad?.adSpotId}: fallbackUrl: ${fallbackUrl?.trim()}" +
                    " deepLinkUrl: ${deepLinkUrl?.trim()} ,brandUrl: $brandUrl")

            // The AdRequest is built only when context, host and controller are all present;
            // otherwise nothing happens after the log line.
            context?.let {
                ad?.let { adInterfaceHost ->
                    adController?.let { controller ->
                        AdRequest(
                            it,
                            adInterfaceHost,
                            controller,
                            brandUrl,
                            deepLinkUrl,
                            fallbackUrl,
                            null,
                            null,
                            1,
                            false, object : AdRequest.AdRequestCallback {
                                // Runs when the request completes. On the first completed click,
                                // VAST ads pass the companion URL and adSpotToken to the
                                // VastAdController, and every ad calls addFcapCount with the
                                // campaign id and 'c'. The controller is muted on every
                                // completion.
                                override fun onRequestComplete() {
                                    if (!clickHandled){
                                        clickHandled = true
                                        if (vastAd){
                                            (adController?.adRequest?.getVastAdController() as VastAdController)
                                                .handleCompanionClick(
                                                    context, adController?.adRequest?.getCompanionUrl(),
                                                    adController?.adRequest?.adSpotToken, 1
                                                )
                                        }
                                        adController?.adRequest?.addFcapCount(adController?.adRequest?.campaignId, "c")
                                    }
                                    adController?.mute()
                                }
                            }, null
                        ).execute()
                    }
                }
            }
        } catch (exception: Exception) {
            Logger.error("Exception while handling webview click ", exception)
        }
    }

    /**
     * Handles companion clicks. It builds a tracking URL from the raw click and then tries, in
     * order: an intent: deep link (brand pages open in InAppWebView), an http(s) link this app can
     * open itself, a custom tab or external app, and finally one retry with the fallback URL.
     * Returns true when the click was consumed or a fallback was tried. Returns false on URI or
     * package lookup failures or any caught exception. The callers ignore the result.
     */
    private fun openClickUrl(url: String?): Boolean {
        var deepLinkUrl = ""
        try {
            var adUrl: String?
            var fallbackUrl = ""
            // Fetched once and reused in the InAppWebView extras.
            val ccb = AdUtils.ccbProvider.getCcb()
            // The scheme tested below belongs to this built URL, not to the raw click URL.
            adUrl = AdUtils.buildTrackingUrl(context, url, ad?.adSpotId,
                adController?.adRequest?.adSpotToken, adController?.creativeId, adController?.vastXml, ad?.metaData,
                null, ad?.adType, null, 1, false,
                adController?.adRequest?.packageName2,
                adController?.adRequest?.getClickId(null), ad, true

            )
            Logger.debug("url: $adUrl")
            val uri = Uri.parse(adUrl)
            val scheme = uri.scheme
            Logger.debug("scheme: $scheme")
            if ("intent" == scheme) {
                try {
                    val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                    // Adding CATEGORY_BROWSABLE and clearing component and selector means only
                    // activities that accept browsable links can match, not a component named in
                    // the URI.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    val isBrandPage = intent.getStringExtra("is_brand_page")
                    Logger.debug("isBrandPage= $isBrandPage")
                    // When the is_brand_page extra is '1', the intent's data URL opens in
                    // InAppWebView with orientation, ids and package as extras, and the deep link
                    // is not launched.
                    if (!TextUtils.isEmpty(isBrandPage) && isBrandPage.equals("1")) {
                        val data = intent.data
                        Logger.debug("${ad?.adSpotId}:: brandUrl: $data")
                        val bundle = Bundle()
                        bundle.putString("url", "$data")
                        bundle.putString(
                            "screen_orientation",
                            adController?.adRequest?.getResponseHeader(
                                Jio_AD_ORIENTATION
                            )
                        )
                        bundle.putString("asi", ad?.adSpotId)
                        bundle.putString("ccb", ccb)
                        bundle.putString("ifa", adController?.creativeId)
                        bundle.putString("uid", adController?.vastXml)
                        bundle.putString("Package_Name", ad?.packageName)
                        bundle.putSerializable("adType", ad?.adType)
                        bundle.putBoolean("isInterstitialVideo", false)
                        bundle.putString("cid", adController?.getMacro(null))
                        val webViewIntent = Intent(context, InAppWebView::class.java)
                        webViewIntent.putExtras(bundle)
                        webViewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        val isAppAvailable = AdUtils.canHandleIntent(context, webViewIntent)
                        // If nothing resolves InAppWebView, the browser_fallback_url extra is
                        // tried once; true is returned either way.
                        return if (isAppAvailable) {
                            context?.startActivity(webViewIntent)
                            true
                        } else {
                            if (!isFallbackUrlAttempted){
                                Logger.debug("inside isFallbackUrlAttempted case")
                                isFallbackUrlAttempted = true
                                // The flag is set before recursing, so this call, which goes back
                                // through buildTrackingUrl with the fallback URL, cannot start
                                // another fallback.
                                openClickUrl(intent.getStringExtra("browser_fallback_url"))
                            }
                            true
                        }
                    } else {
                        // The intent is launched if some activity handles it, with the controller
                        // muted first; otherwise the fallback is tried once, and control falls
                        // through to the final return true.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        val deviceCanHandleIntent = AdUtils.canHandleIntent(context, intent)
                        Logger.info("${ad?.adSpotId}: DeepLink deviceCanHandleIntent = $deviceCanHandleIntent")
                        if (deviceCanHandleIntent) {
                            adController?.mute()
                            context?.startActivity(intent)
                            return true
                        }
                        Logger.info("No app to handle intent")
                        try {
                            if (!isFallbackUrlAttempted){
                                Logger.debug("inside isFallbackUrlAttempted case")
                                isFallbackUrlAttempted = true
                                openClickUrl(intent.getStringExtra("browser_fallback_url"))
                            }
                        } catch (e: Exception) {
                            Logger.warn("Error While performing fallback")
                        }
                    }
                } catch (ex: URISyntaxException) {
                    ex.printStackTrace()
                    return false
                }

            } else {
                if (adUrl != null && adUrl.contains("S.browser_fallback_url")) {
                    fallbackUrl = adUrl.substring(
                        adUrl.indexOf("S.browser_fallback_url=") + 23,
                        adUrl.lastIndexOf(";end")
                    )
                    if (fallbackUrl.contains("S.is_brand_page")) {
                        fallbackUrl = fallbackUrl.substring(
                            0,
                            fallbackUrl.indexOf(";S.is_brand_page")
                        )
                    }
                    deepLinkUrl = adUrl.substring(
                        0,
                        adUrl.indexOf(";S.browser_fallback_url")
                    )
                    Logger.debug("fallbackUrl: ${fallbackUrl.trim()} deepLinkUrl: ${deepLinkUrl.trim()}")
                }

                // Without the fallback extra, deepLinkUrl stays empty and the built URL is used as
                // it is.
                if (deepLinkUrl != "") {
                    adUrl = deepLinkUrl
                }

                // App linking
                if (URLUtil.isHttpsUrl(adUrl) ||
                    URLUtil.isHttpUrl(adUrl)
                ) {
                    // An http(s) link is first offered only to this app, by putting its own
                    // package on an ACTION_VIEW intent; a missing package entry returns false.
                    var packageInfo: PackageInfo? = null
                    if (context != null) {
                        try {
                            packageInfo =
                                context.packageManager.getPackageInfo(context.packageName, 0)
                        } catch (e: PackageManager.NameNotFoundException) {
                            e.printStackTrace()
                            return false
                        }

                    }
                    val packageName = packageInfo?.packageName
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setPackage(packageName)
                    intent.data = Uri.parse(adUrl)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    val isAppAvailable =
                        AdUtils.canHandleIntent(context, intent)
                    if (isAppAvailable) {
                        Logger.info("${ad?.adSpotId}: App itself can handle this intent")
                        adController?.mute()
                        context?.startActivity(intent)
                        return true
                    }
                }

                // The custom tab or intent choice comes from AdUtils and is given the header value
                // read with Jio_OPEN_IN_APP.
                val isAppAvailable = AdUtils.isAppAvailableForUrl(context, adUrl)
                val result = AdUtils.getCustomTabOrIntent(
                    context, adUrl
                    , adController?.adRequest?.getIntHeader(Jio_OPEN_IN_APP)
                )
                var chromeTabIntent: Intent
                var isChromeTabUsed = false
                // A plain Intent result is used directly. A CustomTabsIntent is used only for
                // http(s) URLs. Anything else becomes an empty Intent that gets only the data and
                // flags set below.
                if (result is Intent) {
                    chromeTabIntent = result
                } else if (result is CustomTabsIntent && (URLUtil.isHttpsUrl(adUrl) ||
                            URLUtil.isHttpUrl(adUrl))
                ) {
                    chromeTabIntent = result.intent
                    isChromeTabUsed = true
                } else {
                    chromeTabIntent = Intent()
                }
                if (isAppAvailable) {
                    try {
                        Logger.info("${ad?.adSpotId}: isChrometab available: $isChromeTabUsed")
                        // A custom tab is launched as a tab only when the header value is 1 and
                        // the context is an Activity. Otherwise its underlying intent is started
                        // as an ordinary activity with NEW_TASK.
                        if (isChromeTabUsed && adController != null) {
                            if ((adController?.adRequest?.getIntHeader(Jio_OPEN_IN_APP) == 1 &&
                                        (context is Activity))
                            ) {
                                Logger.info("${ad?.adSpotId}: Opening on chrome tab")
                                adController?.mute()
                                context?.let {

                                    (result as CustomTabsIntent).launchUrl(it, Uri.parse(adUrl))
                                }
                                return true
                            }
                        }
                        Logger.debug("${ad?.adSpotId}: opening click url in available app for: $adUrl")
                        chromeTabIntent.data = Uri.parse(adUrl)
                        chromeTabIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        adController?.mute()
                        context?.startActivity(chromeTabIntent)
                        return true
                    } catch (e: Exception) {
                        // On failure, a plain Intent result is retried as ACTION_VIEW through the
                        // View's own context. A custom tab result instead falls back once to
                        // fallbackUrl, which is empty unless the fallback extra was parsed above.
                        Logger.warn("Exception while opening Custom tab.Exception= $e")
                        if (result is Intent) {
                            result.action = Intent.ACTION_VIEW
                            result.data = Uri.parse(adUrl)
                            result.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            adController?.mute()
                            getContext()?.startActivity(result)
                        } else {
                            if (!isFallbackUrlAttempted){
                                Logger.debug("inside isFallbackUrlAttempted case")
                                isFallbackUrlAttempted = true
                                //Load fallback url
                                openClickUrl(fallbackUrl)
                            }
                        }
                    }
                } else {
                    // With no app for the URL, the parsed fallback is tried once.
                    if (!isFallbackUrlAttempted){
                        Logger.debug("inside isFallbackUrlAttempted case")
                        isFallbackUrlAttempted = true
                        //Load fallback url
                        openClickUrl(fallbackUrl)
                    }
                }
            }

            // Reached by branches that did not return earlier, including unhandled intents and
            // fallback attempts, so those also count as handled.
            return true

        } catch (e: Exception) {
            e.printStackTrace()
            Logger.warn("Exception while handling companion webview click->$e")
            return false
        }
    }

    /**
     * onAdLoaded comes from onPageFinished, and onAdError comes only from main-frame load errors.
     */
    internal interface AdViewListener {
        fun onAdLoaded()
        fun onAdError(msg: String)
    }

    /**
     * Every geolocation request is denied and the WebView is asked to retain that decision for the
     * origin. onJsAlert returns false, so alerts get the WebView's default handling.
     */
    internal class ChromeClient : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback
        ) {
            super.onGeolocationPermissionsShowPrompt(origin, callback)
            callback.invoke(origin, false, true)
        }

        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            Logger.info("onJsAlert")
            return false
        }
    }

    /**
     * Needed before the page finishes: for non-companion views, onPageFinished does nothing while
     * ad is null.
     */
    fun setAdView(ad: AdInterfaceHost?) {
        this.ad = ad
    }

    /**
     * Only sets the flag; unlike destroy, it releases nothing.
     */
    fun setDestroyed(destroyed: Boolean) {
        this.destroyed = destroyed
    }

    /**
     * Read on every page finish and click, so the mode can change between loads.
     */
    fun setCompanionWebview(companionWebview: Boolean) {
        this.companionWebview = companionWebview
    }

    fun isCompanionWebview() = companionWebview

    fun setCompanionClickList(companionClickList: MutableList<TrackingUrl>?) {
        this.companionClickList = companionClickList
    }

    /**
     * Sends one analytics event per companion tracking URL, expanding each through
     * buildTrackingUrl with a freshly fetched ccb value. It needs the list, a context and a
     * controller; if any is missing, it only logs.
     */
    fun fireCompanionClickTracking(context: Context?) {
        Logger.debug("inside fireVastCompanionClickTrackRequest()" +
                ".....ccb= ${adController?.adRequest?.adSpotToken}")
            if (companionClickList != null && context != null && adController != null) {
                for (trackingUrl in companionClickList!!) {
                    var baseUrl = trackingUrl.trackingUrl
                    val adSpotId: String? = if (null == this.ad) null else ad!!.adSpotId
                    val tempCCB = AdUtils.ccbProvider.getCcb()
                    var url = AdUtils.buildTrackingUrl(
                        context, baseUrl, adSpotId, tempCCB,
                        adController?.creativeId, adController?.vastXml,
                        ad?.metaData, null, (ad?.adType),
                        null, 0,
                        false, adController?.adRequest?.packageName2,
                        adController?.adRequest?.getClickId(null), ad,
                        true
                    )
                    Logger.debug("${ad?.adSpotId}: Firing Companion Click tracking= $url")
                    val analytics = AdAnalytics(context)
                    // Trims characters at or below space, which covers control characters as well
                    // as spaces, from both ends before sending.
                    url = url?.trim { it <= ' ' }
                    // The !! on adController is covered by the null check above, since nothing in
                    // the loop clears it.
                    analytics.sendEvent(0, url, null, AdUtils.getDefaultHeaders(context), 0, null,
                        adController!!.isLooping,
                        true)
                }
            } else {
                Logger.debug("companion click tracking url is null")
            }
    }
}
