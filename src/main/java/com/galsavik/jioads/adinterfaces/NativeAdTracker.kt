/*
 * Tracks one native ad: it picks the URL a tap or remote key should open, attaches click handling
 * to the views the host registers, and fires impression and click tracker URLs while removing
 * duplicates and counting frequency caps. registerNativeAd is the entry point. It stores the host
 * and container, then either hands impression and click work to the controller's mediation
 * selector when the controller is loaded, or attaches its own listeners through
 * applyClickListener, and then starts visibility tracking. A click goes through
 * handleNativeAdClick to an AdRequest whose completion runs fireClickTrackers on a worker thread,
 * while the controller drives fireImpressionTrackers through the registered AdRenderer callback.
 * The companion helper measures container visibility, and at 50 percent or more it schedules at
 * most one refresh; the many getters pass content through from the current NativeAdData, and
 * onDestroy drops every reference so trackers fired afterwards find no data and send nothing.
 */
package com.galsavik.jioads.adinterfaces

import ad.view.AdViewController
import ad.view.VastAdController
import app.tornevan.TorneVanInfo
import ads.nativead.AdRenderer
import ads.nativead.AdStateListener
import ads.nativead.AdViewWrapper
import ads.nativead.events.NativeAdData
import app.network.request.AdAnalytics
import ads.player.AdRequest
import ads.player.AdUtils
import ads.player.EventTracker
import ads.player.Logger
import ads.player.PlayerConfig
import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import org.json.JSONArray
import org.json.JSONException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tracks impressions and clicks of a native ad view
 */
class NativeAdTracker(
    context: Context?,
    adData: NativeAdData?,
    adUnitId: String?,
    ccb: String?,
    private val adTag: String?,
    private val adSlot: String?,
    private var extraParams: Map<String, String>?,
    adController: AdViewController?
) :
    ViewTreeObserver.OnScrollChangedListener, View.OnAttachStateChangeListener {
    /**
     * Replaced by each registerNativeAd call and cleared in onDestroy; every tracker and click
     * request checks it and is skipped while it is null.
     */
    private var context: Context? = context
    /**
     * Set by registerNativeAd; the attach listener, visibility measurement and onDestroy all work
     * on this container.
     */
    private var adContainer: ViewGroup? = null
    /**
     * Source of every URL and text value; replaced through setAdData, which the controller's
     * onAdDataReady callback also calls.
     */
    private var adData: NativeAdData? = adData
    /**
     * The host view: it supplies ad type, spot id and package name to tracking calls and receives
     * focus, the key listener and refresh requests.
     */
    private var nativeAd: AdInterfaceHost? = null
    private var adUnitId: String? = adUnitId
    /**
     * Never null: the init block copies the constructor value only when it is not null, so a null
     * argument leaves the empty string in tracking URLs and event lines.
     */
    private var ccb = ""
    private var adCallback: AdRenderer? = null
    /**
     * Set once the first impression URL is actually sent; while it is false,
     * startImpressionTracking keeps checking visibility and each fireImpressionTrackers call adds
     * to the impression frequency cap.
     */
    private var impressionFired = false
    /**
     * One-shot guard for fireClickTrackers, set only when at least one click URL is reported, so a
     * pass with no trackers leaves it false.
     */
    private var clickTrackerFired = false
    /**
     * Set by scheduleRefresh so the container triggers at most one refresh per tracker, whatever
     * visibility values arrive later.
     */
    private var refreshScheduled = false
    private var eventListener: AdStateListener? = null
    /**
     * Impression URLs already sent; it is never emptied before onDestroy, so each distinct URL
     * fires at most once across all fireImpressionTrackers calls.
     */
    private var firedImpressionUrls: HashMap<String, Boolean>? = HashMap()
    /**
     * Click URLs sent during the current fireClickTrackers pass; it is emptied at the end of each
     * pass, so it only removes duplicates within one tracker list.
     */
    private var firedClickUrls: HashMap<String, Boolean>? = HashMap()
    private var adController: AdViewController? = null
    /**
     * clickUrl and landingUrl are written by applyClickListener or getClickUrl and read by
     * handleNativeAdClick, so one of those must run before a click can open the right target.
     */
    private var clickUrl: String? = null
    /**
     * Turns true when applyClickListener has to use the fallback CTA URL; nothing in this class
     * sets it back to false.
     */
    private var usingFallbackClickUrl = false
    private var landingUrl: String? = null

    // 1 = all provided views are valid, 0 = an invalid view was found, -1 = not checked
    private var clickRegisterState = -1
    /**
     * Expected as [width, height] and joined into a "WxH" string such as "300x250" for click
     * requests, tracking URLs and the custom image lookup.
     */
    private var adSize: IntArray? = null


    /**
     * Runs after the property initializers above, so the adController field already exists; it
     * must be assigned before registerAdListener, which does nothing while it is null.
     */
    init {
        if (ccb != null) {
            this.ccb = ccb
        }
        firedClickUrls = HashMap()
        this.adController = adController
        registerAdListener()
    }

    /**
     * Hooks this tracker into the controller: the controller calls fireImpressions when an
     * impression should count and onAdDataReady when new data arrives, and both are routed here,
     * while the CTA visibility callback is ignored. Without a controller no callback is created.
     */
    private fun registerAdListener() {
        adController?.let {
            val callback = object : AdRenderer {
                override fun fireImpressions() {
                    fireImpressionTrackers()
                }

                override fun setCtaVisibility(isVisible: Boolean) {
                }

                override fun onAdDataReady(adData: NativeAdData?) {
                    setAdData(adData)
                }
            }
            // Kept in adCallback so onDestroy can release it along with the other references.
            adCallback = callback
            adController?.setAdTracker(callback)
        }
    }

    fun setNativeAd(nativeAd: AdInterfaceHost?) {
        this.nativeAd = nativeAd
    }

    fun setAdData(adData: NativeAdData?) {
        this.adData = adData
    }

    /**
     * Binds the host view, its container and the clickable views. The context is stored even when
     * nativeAd is null, but nothing else happens then. Any exception is logged and swallowed, so a
     * failure can leave listeners partly applied with no error reaching the caller.
     */
    fun registerNativeAd(
        context: Context,
        nativeAd: AdInterfaceHost?,
        container: ViewGroup?,
        view: View?,
        views: List<View>?
    ) {
        this.context = context
        if (nativeAd == null) return
        try {
            this.nativeAd = nativeAd
            this.adContainer = container
            // Clears listeners left on the clickable views by an earlier registration, so the
            // mediation path, which attaches none here, does not keep old handlers.
            if (views != null) {
                for (i in views.indices) {
                    val childView: View? = views[i]
                    if (childView != null) {
                        childView.setOnClickListener(null)
                        childView.setOnTouchListener(null)
                    }
                }
            }
            // A loaded controller means a mediation source serves the ad, so its selector receives
            // the views for impression handling instead of this class attaching click listeners.
            if (adController != null && adController!!.isLoaded) {
                Logger.debug("registerImpression from mediation NativeAd")
                adController?.getMediationSelector()?.notifyImpression(container, view, views)
            } else {
                applyClickListener(view, views)
            }
            // Runs on both paths, so visibility-based refresh and attach tracking start whichever
            // side handles clicks.
            startImpressionTracking()
        } catch (e: Exception) {
            Logger.warn(AdUtils.getStackTraceString(e))
        }
    }

    fun registerAdContainer(container: ViewGroup?) {
    }

    /**
     * Needs the container stored by registerNativeAd; without it nothing is tracked.
     */
    private fun startImpressionTracking() {
        if (adContainer == null) {
            Logger.debug("Oops! requesting view group is null")
            return
        }
        val container: ViewGroup? = adContainer
        // Once an impression has fired, visibility is no longer checked and no attach listener is
        // added.
        if (!impressionFired) {
            // A container already 50 percent or more on screen schedules its refresh right away,
            // without waiting for a scroll.
            maybeRefreshOnVisibility(ViewVisibility.getVisiblePercent(container))
            //Add statechange listener
            container!!.addOnAttachStateChangeListener(this)
            // A view that is already in a window gets no attach callback, so registration is done
            // directly here; otherwise onViewAttachedToWindow does it later.
            if (container.windowToken != null) {
                registerAdContainer(adContainer)
            }
        }
    }

    private fun unregisterAdContainer(container: ViewGroup?) {
    }

    /**
     * Chooses clickUrl and landingUrl, then attaches at most one form of click handling: a remote
     * key listener on the host, listeners on the developer's views, or listeners on the main view
     * or its direct children. Without a main view nothing is chosen or attached, and errors are
     * logged and swallowed.
     */
    private fun applyClickListener(view: View?, views: List<View>?) {
        try {
            Logger.debug(nativeAd?.adSpotId + ": registerClick on view " + view)
            Logger.debug(nativeAd?.adSpotId + ": registerClick on list of views: " + views)
            if (view == null) {
                Logger.debug("Must provide a View")
                return
            }
            val controller: AdViewController? = adController
            // Kotlin's && binds tighter than ||, so the video branch covers content stream and
            // custom native ads, and dynamic display ads only when the controller's dynamic sizes
            // include 300x600, 300x250 or 970x250; a dynamic display ad with other sizes takes the
            // JSON URL branch.
            if (controller != null && controller.isReadyToShow()) {
                if (nativeAd?.adType == AdInterfaceHost.AdInterfaceCallback.CONTENT_STREAM ||
                    nativeAd?.adType == AdInterfaceHost.AdInterfaceCallback.CUSTOM_NATIVE ||
                    nativeAd?.adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY &&
                    (controller.getDynamicSizes()?.contains(PlayerConfig.BannerSize.SIZE_300x600) == true ||
                            controller.getDynamicSizes()?.contains(PlayerConfig.BannerSize.SIZE_300x250) == true ||
                            controller.getDynamicSizes()?.contains(PlayerConfig.BannerSize.SIZE_970x250) == true)
                ) { //This is native video ad so treat this as Video ad
                    Logger.debug("Native video ad so trying to get VAST click URL first")
                    val vastController =
                        controller.getVastAdController()
                    // Only a VastAdController can supply a VAST click URL; any other controller
                    // leaves clickUrl holding its previous value, so the JSON URL is read only
                    // when that value is null.
                    if (vastController is VastAdController) {
                        clickUrl =
                            vastController.getVastClickUrl(controller.adTrackingId)
                    }
                    if (clickUrl == null) {
                        //No VAST click URL, so using JSON click URL
                        Logger.debug("VAST click url is null so considering json clickUrl")
                        // landingUrl is refreshed only on this JSON path; when the VAST URL is
                        // used, landingUrl keeps its earlier value.
                        clickUrl = adData?.getNativeClickUrl()
                        landingUrl = adData?.getLandingUrl()
                    }
                } else {
                    Logger.debug("Not a native video so considering json ctaUrl")
                    clickUrl = adData?.getNativeClickUrl()
                    landingUrl = adData?.getLandingUrl()
                }
            } else {
                Logger.debug("Not a native video so considering json ctaUrl")
                clickUrl = adData?.getNativeClickUrl()
                landingUrl = adData?.getLandingUrl()
            }
            Logger.debug(nativeAd?.adSpotId + ": Native ad click url: " + clickUrl)

            // Example: a JSON click URL of "" counts as missing, so the fallback CTA URL replaces
            // it; if the fallback is also null or empty, no click listener is attached below.
            if (clickUrl == null || TextUtils.isEmpty(clickUrl)) {
                clickUrl = adData?.getFallbackCtaUrl()
                usingFallbackClickUrl = true
                Logger.debug(nativeAd?.adSpotId + "Native ad fallback click url: " + clickUrl)
            }

            Logger.debug("${nativeAd != null} --- ${adController?.getAdPosition()}")
            //Register click events if user is navigating through remote
            if (nativeAd != null && adController?.getAdPosition() != null) {
                // When the controller reports an ad position, remote keys drive the ad: the host
                // takes focus, a key listener handles clicks, and the method returns without touch
                // listeners even if clickUrl is empty.
                Logger.debug("Setting key listener")
                nativeAd!!.isFocusable = true
                nativeAd!!.isFocusableInTouchMode = true
                nativeAd!!.requestFocus()
                nativeAd!!.setOnKeyListener(object : View.OnKeyListener {
                    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                        return handleDPadKey(keyCode)
                    }
                })
                return
            }

            //Only register click from the views provided by the developer
            if (views != null && views.isNotEmpty() && clickUrl != null && clickUrl!!.isNotEmpty()) {
                // Every supplied view must be found by id inside the main view, and the first miss
                // sets the state to 0 and stops; with views [a, b] where b lies outside, neither
                // view gets a listener.
                for (i in views.indices) {
                    if (view.findViewById<View?>(views[i].id) == null) {
                        clickRegisterState = 0
                        break
                    }
                    clickRegisterState = 1
                }
                if (clickRegisterState != 1) {
                    Logger.debug(nativeAd?.adSpotId + ": Invalid view provided for registering click")
                    return
                }
                for (i in views.indices) {
                    views[i].setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            handleNativeAdClick()
                        }
                    })
                }
                return
            }
            // With no supplied views, a ViewGroup passes the click to each direct child, and
            // neither the group itself nor deeper descendants get one; a plain view takes the
            // listener itself.
            if ((views == null || views.isEmpty()) && clickUrl != null && clickUrl!!.isNotEmpty()) {
                if (view is ViewGroup) {
                    //Iteratively go through each child view and capture the click
                    val viewGroup = view as ViewGroup
                    for (i in 0 until viewGroup.childCount) {
                        val childView = viewGroup.getChildAt(i)
                        childView.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                Logger.debug(nativeAd?.adSpotId + ": onClick list of viewgroup1: " + v)
                                handleNativeAdClick()
                            }
                        })
                    }
                } else {
                    view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            Logger.debug(nativeAd?.adSpotId + ": onClick list of viewgroup2= " + v)
                            handleNativeAdClick()
                        }
                    })
                }
            }
        } catch (e: Exception) {
            Logger.warn(AdUtils.getStackTraceString(e))
        }
    }

    /**
     * The controller's ad position doubles as the key code that counts as a click, and -1 or null
     * turns this off. Example: a position of 23 makes only key code 23 open the ad; returning true
     * consumes that key, while other keys fall through to other handlers.
     */
    private fun handleDPadKey(keyCode: Int): Boolean {
        Logger.debug("Inside applyDPadKeyListener key clicked: $keyCode")
        if (adController?.getAdPosition() != -1 && adController?.getAdPosition() != null && keyCode == adController?.getAdPosition()) {
            Logger.debug("handling click as valid key pressed")
            handleNativeAdClick()
            return true
        }
        Logger.debug("Inside applyDPadKeyListener key clicked: returning false: " + adController?.getAdPosition())
        return false
    }

    /**
     * Opens the click target through an AdRequest built from clickUrl, landingUrl and the fallback
     * CTA URL. It needs a context, a host and an ad session, and does nothing without them.
     */
    private fun handleNativeAdClick() {
        // An adSize of [320, 50] gives "320x50"; fewer than two elements give an empty string.
        try {
            val adSizeStr =
                if (adSize != null && adSize!!.size >= 2) adSize!![0].toString() + "x" + adSize!![1] else ""
            if (context != null && nativeAd != null && adController?.getAdSession() != null) {
                val requestCallbacks =
                    object : AdRequest.AdRequestCallback {
                        // Click trackers fire only after the request completes, on a new thread,
                        // so their network calls stay off the calling thread; fireClickTrackers
                        // itself blocks a second firing.
                        override fun onRequestComplete() {
                            nativeAd?.onClickHandled()
                            val trackerThread: Thread = object : Thread() {
                                override fun run() {
                                    fireClickTrackers()
                                }
                            }
                            trackerThread.start()
                        }
                    }
                AdRequest(
                    context!!,
                    nativeAd!!,
                    adController!!.getAdSession()!!,
                    landingUrl,
                    clickUrl,
                    fallbackCtaUrl,
                    null,
                    adSizeStr,
                    1,
                    false,
                    requestCallbacks,
                    null
                ).execute()
            }
        } catch (e: Exception) {
            Logger.warn(
                (
                        "Exception while native ad click: "
                                ) + AdUtils.getStackTraceString(e)
            )
            // The error is reported with HIGH severity only when a context and a host are still
            // present.
            if (context != null && nativeAd != null) {
                AdUtils.reportError(
                    context!!,
                    nativeAd?.adSpotId,
                    TorneVanInfo.Severity.HIGH, "NATIVE AD CLICK ERROR", "exception:" +
                            e.stackTrace.toString(), nativeAd?.cslValue, adController!!.adTrackingId, "handleNativeAdClick",
                    "JiiBaseNativeAd", nativeAd!!.trackerRequestFlag(), nativeAd!!.campaignId
                )
            }
        }
    }

    val customImage: String?
        /**
         * Returns url where custom image has to be fetched.
         * This function may return `null` if no image is specified for the current ad size.
         */
        get() {
            // Returns null when adSize is unset, the size key is absent or unreadable, or anything
            // throws; an adSize shorter than two elements throws inside the try and so also yields
            // null.
            var clickImgUrl: String? = null
            try {
                if (adSize != null) {
                    val customImages =
                        adData?.getCustomImages()
                    // The lookup key is width and height joined by "x": [300, 250] reads the
                    // "300x250" entry.
                    val json =
                        adSize!![0].toString() + "x" + adSize!![1]
                    if (customImages != null) {
                        if (customImages.has(json)) {
                            clickImgUrl = try {
                                customImages.getString(json)
                            } catch (e: JSONException) {
                                Logger.warn(AdUtils.getStackTraceString(e))
                                null
                            }
                        }
                    } else if (adData != null && !adData!!.isAdTypeSupported(nativeAd?.adType)) {
                        // With no custom image map at all and an ad type the data does not
                        // support, a no-fill error is reported and the host view is hidden.
                        val error: AdError =
                            AdError.create(AdError.AdErrorType.ERROR_NOFILL)
                        error.setMessage("Custom image is not available")
                        nativeAd?.reportError(
                            error,
                            false,
                            TorneVanInfo.Severity.MED,
                            adController?.adTrackingId,
                            "getCustomImage",
                            "JioBaseNativeAd"
                        )
                        nativeAd?.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                Logger.warn("Error in getCustomImage(): " + AdUtils.getStackTraceString(e))
            }
            return clickImgUrl
        }

    val price: String?
        get() = adData?.getPrice()

    val adIdentifier: String?
        get() = adData?.getAdIdentifier()
    val adSource: String?
        get() = adData?.getAdSource()

    /**
     * Adds each entry of the ad's click tracker array to the given list and returns that same
     * list; if reading fails midway, the entries already added are kept.
     */
    private fun appendClickUrls(clickTrackers: MutableList<String>): MutableList<String> {
        try {
            val jsonArray: JSONArray? =
                adData?.getClickTrackers()
            if (jsonArray != null) {
                val size = jsonArray.length()
                for (i in 0 until size) {
                    val clickAction = jsonArray.getString(i)
                    clickTrackers.add(clickAction)
                }
            } else {
                Logger.warn("click_jsonArray is null")
            }
        } catch (e: Exception) {
            AdUtils.getStackTraceString(e)
        }
        return clickTrackers
    }

    fun getClickTrackers(): MutableList<String> {
        val clickTrackers: MutableList<String> = ArrayList()
        try {
            val extras =
                adData?.getExtras()
            // The tracker array is read only when the extras contain a "clktrackers" key;
            // otherwise, or on error, the result is an empty list.
            if (extras != null && extras.has("clktrackers")) {
                return appendClickUrls(clickTrackers)
            }
        } catch (e: Exception) {
            AdUtils.getStackTraceString(e)
        }
        return clickTrackers
    }

    /**
     * Recomputes clickUrl and landingUrl much like applyClickListener, but applies the fallback
     * inside each branch and leaves out the dynamic display case. It stores the result in the
     * fields handleNativeAdClick reads, and does not touch usingFallbackClickUrl.
     */
    fun getClickUrl(): String? {
        try {
            if (adController?.isReadyToShow() == true) {
                if (nativeAd?.adType == AdInterfaceHost.AdInterfaceCallback.CONTENT_STREAM || nativeAd?.adType == AdInterfaceHost.AdInterfaceCallback.CUSTOM_NATIVE) { //This is native video ad so treat this as Video ad
                    Logger.debug(nativeAd?.adSpotId + ": Native video ad so trying to get VAST click URL first")
                    // A null controller or one of another type makes this cast throw into the
                    // catch, and the method then returns clickUrl as it stood before.
                    val vastController =
                        adController?.getVastAdController() as VastAdController
                    clickUrl = vastController.getVastClickUrl(adController!!.adTrackingId)
                    if (clickUrl == null) {
                        //No VAST click URL, so using JSON click URL
                        Logger.debug(nativeAd?.adSpotId + ":VAST click url is null so considering json clickUrl")
                        clickUrl = adData?.getNativeClickUrl()
                        landingUrl = adData?.getLandingUrl()
                        if (clickUrl == null || TextUtils.isEmpty(clickUrl)) clickUrl =
                            adData?.getFallbackCtaUrl()
                    }
                } else {
                    clickUrl = adData?.getNativeClickUrl()
                    landingUrl = adData?.getLandingUrl()
                    if (clickUrl == null || TextUtils.isEmpty(clickUrl)) clickUrl =
                        adData?.getFallbackCtaUrl()
                }
            } else {
                clickUrl = adData?.getNativeClickUrl()
                landingUrl = adData?.getLandingUrl()
                if (clickUrl == null || TextUtils.isEmpty(clickUrl)) clickUrl =
                    adData?.getFallbackCtaUrl()
            }
        } catch (e: Exception) {
            Logger.warn("Error while getting native click URL")
            AdUtils.getStackTraceString(e)
        }
        return clickUrl
    }

    val advertiser: String?
        get() = adData?.getAdvertiser()
    val title: String?
        get() = adData?.getTitle()
    val description: String?
        get() = adData?.getDescription()

    fun getAdSize(): IntArray? {
        return adSize
    }

    val imageUrl: String?
        get() = adData?.getMainImageUrl()

    /**
     * Sends each click tracker once per tracker: the JSON trackers from the ad data, plus VAST
     * click trackers when the controller is ready to show. It runs on the worker thread started
     * after a click request completes and is also public.
     */
    fun fireClickTrackers() {
        if (clickTrackerFired) {
            Logger.debug(nativeAd?.adSpotId + ": Click tracker is already fired")
            return
        }
        try {
            var clickTrackers: JSONArray? =
                adData?.getClickTrackers()
            if (adController?.isReadyToShow() == true) {
                try {
                    val vastController =
                        adController?.getVastAdController()
                    if (vastController is VastAdController) {
                        val adTrackingId =
                            adController?.adTrackingId
                        if (adTrackingId != null) {
                            val vastClickTrackers = vastController.getVastClickTrackers(adTrackingId)
                            if (vastClickTrackers != null) {
                                // A VAST-only ad has no JSON array, so an empty one is created to
                                // collect the VAST URLs.
                                if (clickTrackers == null) clickTrackers = JSONArray()
                                for (url in vastClickTrackers) {
                                    Logger.debug("Vast click tracker URL: $url")
                                    clickTrackers.put(url)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Logger.warn("Exception while getting Vast url " + AdUtils.getStackTraceString(e))
                }
            }
            // The click frequency cap is counted on each call that gets this far, because the
            // guard above makes clickTrackerFired false here; it turns true only after a URL is
            // reported.
            if (!clickTrackerFired && adController != null && adData != null) {
                adController!!.addFcapCount(adData!!.getFcapId(), "c")
            }
            if (clickTrackers != null && clickTrackers.length() > 0) {
                val trackerSize = clickTrackers.length()
                for (i in 0 until trackerSize) {
                    val clickAction = clickTrackers.getString(i)
                    if (firedClickUrls != null && !firedClickUrls!!.containsKey(clickAction)) {
                        //Check if we have clicked already at that URL
                        // otherwise enter the map of fired urls so that we dont
                        // trigger it.
                        firedClickUrls!![clickAction] = true
                        reportClick(clickAction)
                        clickTrackerFired = true
                        // The timestamp pattern is day-month-year
                        // hours:minutes:seconds.milliseconds in the device locale, used only in
                        // the event log line.
                        val timeStamp =
                            SimpleDateFormat(
                                "dd-MM-yyyy HH:mm:ss.SSS",
                                Locale.getDefault()
                            ).format(
                                Date()
                            )
                        // The event line labels the session's creative id as AdvID and its VAST
                        // XML as SubscriberID.
                        val sessionId = adController?.getAdSession()?.getCreativeId()
                        val subscriberId = adController?.getAdSession()?.getVastXml()
                        EventTracker.trackEvent(
                            context,
                            "TS: $timeStamp | AdvID: $sessionId | SubscriberID: $subscriberId | Adspot:${nativeAd?.adSpotId} | event: CLK_FIRED | ccb: $ccb"
                        )
                    } else {
                        Logger.debug(
                            "${nativeAd?.adSpotId}: click URL already registered"
                        )
                    }
                }
                // Because the map is cleared here, the duplicate check holds only within this
                // pass; the clickTrackerFired guard is what stops later passes.
                firedClickUrls?.clear()
            }
        } catch (e: JSONException) {
            Logger.warn(AdUtils.getStackTraceString(e))
        }
    }

    /**
     * Builds the full tracking URL from the ad's unit, ccb, tag, slot, extra parameters, size and
     * click id, then sends it through AdAnalytics. Nothing is sent without a context, a non-empty
     * URL and a host with a non-null ad type.
     */
    private fun reportClick(url: String?) {
        if (context == null || url == null || TextUtils.isEmpty(url)) return
        if (nativeAd?.adType != null) {
            val adSizeStr =
                if (adSize == null || adSize!!.size != 2) "" else adSize!![0].toString() + "x" + adSize!![1]
            // The final argument is true here and false in fireImpression; the other inputs to the
            // builder match.
            val formattedUrl = AdUtils.buildTrackingUrl(
                context!!,
                url, adUnitId, ccb, adTag, adSlot, extraParams, null, nativeAd?.adType,
                adSizeStr,
                1,
                false,
                nativeAd?.packageName,
                adController?.getClickId(null),
                nativeAd,
                true
            )
            Logger.debug(nativeAd!!.adSpotId + ": Reporting click to server.Click url = " + formattedUrl)
            val request = AdAnalytics(context!!)
            // The URL is trimmed of leading and trailing spaces and control characters before it
            // is sent.
            request.sendEvent(0, formattedUrl?.trim { it <= ' ' }, null, null, 0, null, nativeAd?.trackerRequestFlag(), true)
        }
    }

    /**
     * Releases the tracker. The attach listener is removed while adContainer is still set, and
     * then all references and both duplicate maps are dropped. Afterwards the getters return null,
     * and tracker calls find no data and send nothing.
     */
    fun onDestroy() {
        Logger.debug("Inside onDestroy of JioNativeAd")
        unregisterAdContainer(adContainer)
        context = null
        Logger.debug("Removed statechange list")
        if (adContainer != null) {
            adContainer!!.removeOnAttachStateChangeListener(this)
        }
        adData = null
        adController = null
        adCallback = null
        nativeAd = null
        adContainer = null
        eventListener = null
        firedImpressionUrls = null
        firedClickUrls = null
        extraParams = null
    }

    fun getMediaUrl(): String? {
        return adData?.getMediaUrl()
    }

    val actionUrl: String?
        get() {
            // Any exception from the ad data is logged and becomes null, and fallbackCtaUrl below
            // does the same.
            var actionUrl: String? = null
            try {
                actionUrl = adData?.getActionUrl()
            } catch (e: Exception) {
                Logger.warn("Error in getCtaUrl(): " + AdUtils.getStackTraceString(e))
            }
            return actionUrl
        }
    val fallbackCtaUrl: String?
        get() {
            var url: String? = null
            try {
                url = adData?.getFallbackCtaUrl()
            } catch (e: Exception) {
                Logger.warn("Error in getCtaUrl(): " + AdUtils.getStackTraceString(e))
            }
            return url
        }


    /**
     * Returns the JSON click URL only if it is non-empty and AdUtils.isAppAvailableForUrl accepts
     * it for this context; otherwise it returns the fallback CTA URL, which may be null. Unlike
     * getClickUrl it changes no fields, and any exception returns null.
     */
    fun getNativeClickUrl(): String? {
        var clickUrl: String? = null
        try {
            clickUrl = adData?.getNativeClickUrl()
            Logger.info("${nativeAd?.adSpotId}: Native click url: $clickUrl")

            //Fall back when the click url is missing or can't be resolved
            if (clickUrl == null || TextUtils.isEmpty(clickUrl) ||
                !TextUtils.isEmpty(clickUrl) && !AdUtils.isAppAvailableForUrl(
                    context,
                    clickUrl
                )
            ) {
                clickUrl = adData?.getFallbackCtaUrl()
                Logger.info("${nativeAd?.adSpotId}: Native fallback click url: $clickUrl")
            }
        } catch (e: Exception) {
            Logger.warn("Error in getCtaUrl(): " + AdUtils.getStackTraceString(e))
            return null
        }
        return clickUrl
    }

    /**
     * True only when ad data exists and supports the host's ad type; scheduleRefresh uses the same
     * test to skip refreshing native video ads.
     */
    fun isNativeVideoAd(): Boolean {
            Logger.debug("isNativeVideoAd: " + adData?.isAdTypeSupported(nativeAd?.adType))
            return adData != null && adData!!.isAdTypeSupported(nativeAd?.adType)
        }
    val sponsored: String?
        get() = adData?.getSponsored()

    val phone: String?
        get() = adData?.getPhone()

    val address: String?
        get() = adData?.getAddress()

    val displayUrl: String?
        get() = adData?.getDisplayUrl()

    val downloads: String? get() {
        return adData?.getDownloads()
    }

    val rating: String? get() {
        return adData?.getRating()
    }

    val salePrice: String?
        get() = adData?.getSalePrice()

    val likes: String?
        get() = adData?.getLikes()

    val iconUrl: String?
        get() = adData?.getIconUrl()
    val secondaryText: String?
        get() = adData?.getSecondaryText()
    val starRating: String?
        get() = adData?.getStarRating()
    val ctaText: String?
        get() = adData?.getCtaText()
    val ctaTextColor: String?
        get() = adData?.getCtaTextColor()
    val ctaBackgroundColor: String?
        get() = adData?.getCtaBackgroundColor()

    fun createNativeAdView(
        type: String?,
        adView: View?,
        intrinsicWidth: Int,
        intrinsicHeight: Int,
        clickable: Boolean
    ): AdViewWrapper {
        return AdViewWrapper(type, adView, intrinsicWidth, intrinsicHeight, clickable)
    }


    @Retention(AnnotationRetention.RUNTIME)
    annotation class NativeAdLayoutIds {
        /**
         * View tags the renderers look up by role. Each one is readable from outside and can be
         * assigned only inside this companion; the private sponsored and ad-choice tags are
         * reachable through holder.
         */
        companion object LayoutIdConstants {
            val xrayIconLayoutId: String = "XrayIconLayout"
            var customImageLayoutId: String = "NativeCustomImageLayout"
                private set
            var iconLayoutId: String = "NativeIconLayout"
                private set
            var titleId: String = "NativeTitle"
                private set
            var descriptionId: String = "NativeDescription"
                private set
            var ctaId: String = "NativeCTA"
                private set
            var description2Id: String = "NativeDescription2"
                private set
            var ratingId: String = "Rating"
                private set
            var downloadsId: String = "Downloads"
                private set
            var salePriceId: String = "SalePrice"
                private set
            var likesId: String = "Likes"
                private set
            var priceId: String = "Price"
                private set
            var discountId: String = "Discount"
                private set
            var phoneId: String = "Phone"
                private set
            var addressId: String = "Address"
                private set
            var displayUrlId: String = "DisplayUrl"
                private set
            var mediaLayoutId: String = "NativeMediaLayout"
                private set
            var adSourceId: String = "AdSource"
                private set
            private var sponsoredId: String = "JioSponsored"
            private var adChoiceId: String = "NativeAdchoice"
            var skipElementId: String = "NativeAdSkipElement"
                private set
            var skipElementFocusedId: Any = "NativeAdSkipElementFocused"
                private set
            private var videoSkipId: String = "VideoAdSkipElement"
            private var videoSkipFocusedId: String = "VideoAdSkipElementFocused"
            private val exoPlayerId: String = "ExoPlayer"
        }

        /**
         * The tag of each view the renderers look up, by its role. One "Rating" view shows the
         * star rating when it is a RatingBar and the rating text when it is a TextView; native
         * video plays in the media layout; the ad-choices view is the one hidden.
         */
        object holder {
            fun mediaLayoutTag(): String = mediaLayoutId
            fun customImageLayoutTag(): String = customImageLayoutId
            fun iconLayoutTag(): String = iconLayoutId
            fun titleTag(): String = titleId
            fun descriptionTag(): String = descriptionId
            fun secondaryTextTag(): String = description2Id
            fun ctaTag(): String = ctaId
            fun ratingBarTag(): String = ratingId
            fun ratingTextTag(): String = ratingId
            fun downloadsTag(): String = downloadsId
            fun likesTag(): String = likesId
            fun priceTag(): String = priceId
            fun phoneTag(): String = phoneId
            fun displayUrlTag(): String = displayUrlId
            fun adIdentifierTag(): String = sponsoredId
            fun hiddenTag(): String = adChoiceId
        }
    }

    /**
     * Measures how much of a view is on screen; startImpressionTracking and onScrollChanged use
     * the result to decide on a refresh.
     */
    companion object ViewVisibility {
        /**
         * Returns the area of view that is visible at this moment in percentage
         *
         * @param view View whose visible percentage is to be calculated
         * @return percentage of view visibility
         */
        fun getVisiblePercent(view: View?): Int {
            // -1 means not measurable: a null view, a view not shown, or one with no part on
            // screen. maybeRefreshOnVisibility ignores it because it is below 50.
            var percent = -1
            if (view != null && view.isShown) {
                val visibleRect = Rect()
                val isVisible = view.getGlobalVisibleRect(visibleRect)
                if (isVisible) {
                    //rectArea: Area of the rectangle that is visible in given view
                    val rectArea = visibleRect.width() * visibleRect.height()
                    //mAreaOfDrawableRect: Total area of the view.
                    val mAreaOfDrawableRect = view.width * view.height
                    // Computed in double so the ratio is not truncated first. Example: a 200x100
                    // view with a 200x50 visible rect gives 100.0 * 10000 / 20000 = 50.
                    percent = (100.0 * rectArea / mAreaOfDrawableRect).toInt()
                }
            }
            return percent
        }
    }

    /**
     * OnScrollChanged listener is added to the view to get the percentage of visibility
     * This function leverages @ViewVisibility classes's function which returns the visible
     * percentage
     */
    override fun onScrollChanged() {
        // While the ad data flags a configuration change, visibility is not measured, and the flag
        // is handed back to the ad data after 1000 ms instead. Otherwise container visibility may
        // schedule the refresh, and the host gets updateVisibility with mode 2 for video ad spots
        // and 1 for others.
        try {
            val nativeAd: AdInterfaceHost?
            var configChanged = false
            // A flag value that is not a Boolean throws ClassCastException, which the catch below
            // logs, so that scroll event has no effect.
            if (adData != null && adData!!.getExtras() != null) {
                if (adData!!.getExtras()!!.has("onConfigChangeHappened")) {
                    configChanged =
                        adData!!.getValue("onConfigChangeHappened") as Boolean
                }
            }
            if (!configChanged) {
                maybeRefreshOnVisibility(ViewVisibility.getVisiblePercent(adContainer))
                nativeAd = this.nativeAd
                if (nativeAd != null) {
                    if (AdUtils.isVideoAdSpot(nativeAd)) {
                        nativeAd.updateVisibility(2, false)
                    } else {
                        nativeAd.updateVisibility(1, false)
                    }
                }
            } else {
                // Handler() binds to the calling thread's Looper, which for scroll callbacks is
                // the UI thread; failures of the delayed notification are ignored.
                val handler = Handler()
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        try {
                            adData?.notifyConfigChanged("onConfigChangeHappened")
                        } catch (e: Exception) {
                        }
                    }
                }, 1000)
            }
        } catch (e: Exception) {
            Logger.warn(AdUtils.getStackTraceString(e))
        }
    }

    /**
     * The threshold is inclusive: 50 schedules the refresh, while 49 or the -1 of an unmeasurable
     * view does not, and nothing happens once one has been scheduled.
     */
    private fun maybeRefreshOnVisibility(visibility: Int) {
        if (visibility >= 50 && !refreshScheduled) {
            scheduleRefresh()
        }
    }

    /**
     * Runs on a new thread. Content stream, custom native and dynamic display ads whose type the
     * data supports count as native video and are skipped, and all other ads call requestRefresh.
     * nativeAd is read when the thread runs, not when it is created.
     */
    private fun scheduleRefresh() {
        val trackerThread: Thread = object : Thread() {
            override fun run() {
                if (nativeAd != null) {
                    when (nativeAd?.adType) {
                        AdInterfaceHost.AdInterfaceCallback.CONTENT_STREAM, AdInterfaceHost.AdInterfaceCallback.CUSTOM_NATIVE, AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY -> {
                            if (adData != null && adData!!.isAdTypeSupported(nativeAd?.adType)) {
                                Logger.debug("NativeVideo ad so not calling refresh")
                                return
                            }
                        }
                        else -> {}
                    }
                    Logger.debug("Not Native video ad so calling refresh")
                    nativeAd!!.requestRefresh()
                }
            }
        }
        trackerThread.start()
        // Set even when the video check skips the refresh, so visibility never schedules a second
        // attempt.
        refreshScheduled = true
    }

    /**
     * Paired with onViewDetachedFromWindow, so container registration follows the window
     * attachment of the container this listener was added to.
     */
    override fun onViewAttachedToWindow(v: View) {
        registerAdContainer(adContainer)
    }

    override fun onViewDetachedFromWindow(v: View) {
        unregisterAdContainer(adContainer)
    }

    /**
     * Expected as [width, height]; a null array, or one of any other length, makes tracking URLs
     * use an empty size string.
     */
    fun setAdSize(size: IntArray?) {
        this.adSize = size
    }

    /**
     * Called by the controller through the AdRenderer callback. It sends each impression tracker
     * URL not sent before and logs an IMP_FIRED event for each one. Every call made before the
     * first URL is sent adds to the impression frequency cap, and failures are swallowed.
     */
    fun fireImpressionTrackers() {
        try {
            val impressions: JSONArray? =
                adData?.getImpressionTrackers()
            if (!impressionFired && adData != null && adController != null) {
                adController!!.addFcapCount(adData!!.getFcapId(), "i")
            }
            if (impressions != null && impressions.length() > 0) {
                val trackerSize = impressions.length()
                for (i in 0 until trackerSize) {
                    val imp = impressions.getString(i)
                    // Example: trackers [u1, u2, u1] send u1 and u2 once each, and a later call
                    // with the same list sends nothing, because the map keeps earlier URLs.
                    if (firedImpressionUrls != null && !firedImpressionUrls!!.containsKey(imp)) {
                        firedImpressionUrls!![imp] = true
                        fireImpression(imp)
                        impressionFired = true
                        val timeStamp =
                            SimpleDateFormat(
                                "dd-MM-yyyy HH:mm:ss.SSS",
                                Locale.getDefault()
                            ).format(
                                Date()
                            )
                        val sessionId = adController?.getAdSession()?.getCreativeId()
                        val subscriberId = adController?.getAdSession()?.getVastXml()
                        EventTracker.trackEvent(
                            context,
                            "TS: $timeStamp | AdvID: $sessionId | SubscriberID: $subscriberId | Adspot:${nativeAd?.adSpotId} | event: IMP_FIRED | ccb: $ccb"
                        )
                    } else {
                        Logger.debug("${nativeAd?.adSpotId}: impression URL already registered")
                    }
                }
            }
        } catch (e: Exception) {
            AdUtils.getStackTraceString(e)
        }
    }

    /**
     * Builds the tracking URL with the same inputs as reportClick, trims it and sends it through
     * AdAnalytics; a missing context, host or URL only logs.
     */
    private fun fireImpression(url: String?) {
        Logger.debug("${nativeAd?.adSpotId}: Inside makeImpressionRequest()")
        if (context != null && nativeAd != null && url != null && !TextUtils.isEmpty(url)) {
            val adSizeStr =
                if (adSize == null || adSize!!.size != 2) "" else adSize!![0].toString() + "x" + adSize!![1]
            val formattedUrl = AdUtils.buildTrackingUrl(
                context!!,
                url, adUnitId, ccb, adTag, adSlot, extraParams, null, nativeAd?.adType,
                adSizeStr,
                1,
                false,
                nativeAd?.packageName,
                adController?.getClickId(null),
                nativeAd,
                false
            )
            Logger.debug(
                nativeAd?.adSpotId + ": Informing impression to server.Impression url = " + formattedUrl
            )
            val request = AdAnalytics(context!!)
            request.sendEvent(0, formattedUrl?.trim { it <= ' ' }, null, null, 0, null, nativeAd?.trackerRequestFlag(), true)
        } else {
            Logger.debug(nativeAd?.adSpotId + ": Context or AdView is null or no urls available to fire for impression")
        }
    }
}
