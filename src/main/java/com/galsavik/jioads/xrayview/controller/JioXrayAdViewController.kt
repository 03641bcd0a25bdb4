/*
 * Renders a parsed list of ad items into a RecyclerView inside the ad host view and sends
 * impression and click tracking requests for them. loadAds parses the response with
 * XrayViewParser, may start image preloading, then posts to the main thread to build an
 * XrayItemAdapter and inflate the list. It picks a horizontal list in portrait and a vertical one
 * otherwise, then attaches the list to adContainer. While the list scrolls, the registered
 * listener fires the keyword URLs of items that are more than half on screen, and item clicks fire
 * the tag URLs. Both paths share trackerStates, keyed by URL, so a URL is sent once unless its
 * last send failed; layoutAds rebuilds the layout manager and reattaches the list, for example
 * after the orientation changes.
 */
package com.galsavik.jioads.xrayview.controller

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.JioAds
import com.galsavik.jioads.xrayview.XrayAd
import com.galsavik.jioads.xrayview.XrayItemAdapter
import com.galsavik.jioads.xrayview.XrayViewParser
import ads.sdk.core.LayoutResourceIds
import app.adcallback.AdController
import app.tornevan.TorneVanInfo
import ads.nativead.AdViewWrapper
import app.network.request.AdAnalytics
import app.network.request.AdLoadCallback
import app.network.request.MediaCacheDownloader
import ads.player.AdUtils
import ads.player.Logger

/**
 * adHost becomes adContainer, and context must be a non-null Activity because loadAds and
 * layoutAds cast it. adSize is read as [width, height], and index 0 is required in portrait
 * rendering and grid layout, where it is dereferenced with !!.
 */
class JioXrayAdViewController(adHost: AdInterfaceHost?, context: Context?, private val adCallback: AdController?, private val adSize: IntArray?) {
    /**
     * Set to true only after the list has been added to the container inside the posted render
     * step.
     */
    private var rendered = false

    /**
     * Number of items in the last successful render, copied from adModels.size on the main thread.
     */
    var adCount = 0

    /**
     * Replaced as a whole by each loadAds call. Indices match adapter positions, which lets the
     * tracker methods look an item up by position; they also write ccbString back into it.
     */
    var adModels: kotlin.collections.ArrayList<com.galsavik.jioads.xrayview.XrayAd> = arrayListOf()
        private set

    /**
     * Holds the same object passed as context, not an application context; it is checked for null
     * before every tracking request.
     */
    var appContext: Context?
        private set

    var context: Context?
        private set
    private var adRecyclerView: androidx.recyclerview.widget.RecyclerView? = null

    /**
     * A Configuration orientation constant captured in loadAds and layoutAds; fireVisibleTrackers
     * uses it to choose between width and height visibility.
     */
    private var orientation = 0
    /**
     * Reset to false by every loadAds call; when true, visibility is measured by height and
     * layoutAds builds a GridLayoutManager.
     */
    private var gridLayout = false

    private var placeholder = ""
    /**
     * Per-URL send state: 0 means a request is in flight, 1 means it succeeded and 2 means it
     * failed, while a missing key means it was never sent. Impression and click URLs share this
     * map, so one URL string appearing in both lists shares a single state.
     */
    private var trackerStates = HashMap<String, Int>()
    /**
     * Keyed map from the parser whose entries only feed preloadImages.
     */
    private var trackerModels = HashMap<String, AdViewWrapper>()

 /**
  * On each scroll callback it walks every position from the first to the last visible one and lets
  * fireVisibleTrackers decide per item.
  */
 private   val linearScrollListener: androidx.recyclerview.widget.RecyclerView.OnScrollListener = object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
        override fun onScrolled(
            recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int
        ) {
            super.onScrolled(recyclerView, dx, dy)
            // The cast also accepts a GridLayoutManager, which is a subclass of
            // LinearLayoutManager; any other manager type throws here.
            val linearManager: androidx.recyclerview.widget.LinearLayoutManager =
                recyclerView.layoutManager as androidx.recyclerview.widget.LinearLayoutManager
            val startIndex: Int = linearManager.findFirstVisibleItemPosition()
            val endIndex: Int = linearManager.findLastVisibleItemPosition()
            val rect: android.graphics.Rect = android.graphics.Rect()
            recyclerView.getGlobalVisibleRect(rect)
            for (i in startIndex..endIndex) {
                fireVisibleTrackers(i, linearManager)
            }
        }
    }

 /**
  * Same walk as linearScrollListener, but it reads the visible range from a GridLayoutManager when
  * one is set. Both branches yield a LinearLayoutManager because the grid manager extends it.
  */
 private   val gridScrollListener: androidx.recyclerview.widget.RecyclerView.OnScrollListener = object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
        override fun onScrolled(
            recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int
        ) {
            super.onScrolled(recyclerView, dx, dy)
            var startIndex = 0
            var endIndex = 0
            val linearManager: androidx.recyclerview.widget.LinearLayoutManager =
                if (recyclerView.layoutManager is androidx.recyclerview.widget.GridLayoutManager) {
                    val staggeredGridLayoutManager =
                        recyclerView.layoutManager as androidx.recyclerview.widget.GridLayoutManager
                    startIndex = staggeredGridLayoutManager.findFirstVisibleItemPosition()
                    endIndex = staggeredGridLayoutManager.findLastVisibleItemPosition()
                    staggeredGridLayoutManager
                } else {
                    val linearLayout = recyclerView.layoutManager as androidx.recyclerview.widget.LinearLayoutManager
                    startIndex = linearLayout.findFirstVisibleItemPosition()
                    endIndex = linearLayout.findLastVisibleItemPosition()
                    linearLayout
                }
            val rect: android.graphics.Rect = android.graphics.Rect()
            recyclerView.getGlobalVisibleRect(rect)
            for (i in startIndex..endIndex) {
                fireVisibleTrackers(i, linearManager)
            }
        }
    }
    /**
     * Exposes the linear listener, and that is the one loadAds registers on the list.
     */
    val scrollListener: androidx.recyclerview.widget.RecyclerView.OnScrollListener
        get() = linearScrollListener

    /**
     * Looks up the view at the position, and if it is laid out and more than half visible it fires
     * each keyword URL of that item. Example: measured width 400 and visible width 220 give 55, so
     * it fires; a visible width of 200 gives exactly 50, so it does not.
     */
    private fun fireVisibleTrackers(index: Int, linearManager: androidx.recyclerview.widget.RecyclerView.LayoutManager) {
        val view: android.view.View? = linearManager.findViewByPosition(index)
        if (view != null) {
            // Grid mode always measures height, whatever the orientation.
            if (gridLayout) {

                if (getVisibleHeightPercent(view) > 50) {
                    val adModel: com.galsavik.jioads.xrayview.XrayAd = adModels.get(index)
                    val ks = adModel.keywords
                    for (trackers in ks) {
                        val mnState = trackerStates[trackers]
                        // A URL is resent only after a failure (state 2) or on first sight. States
                        // 0 (in flight) and 1 (sent) block repeats, so repeated scroll callbacks
                        // do not duplicate impressions.
                        if (mnState != null && mnState == 2) {
                            // The state is set to 0 before the request, so scroll callbacks
                            // arriving before the response do not send it again.
                            trackerStates[trackers] = 0
                            reportImpression(trackers, index)
                        } else if (!trackerStates.containsKey(trackers)) {
                            trackerStates[trackers] = 0
                            reportImpression(trackers, index)
                        }
                    }
                }
            } else if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                if (getVisibleWidthPercent(view) > 50) {
                    val adModel: com.galsavik.jioads.xrayview.XrayAd = adModels.get(index)
                    val ks = adModel.keywords;
                    for (trackers in ks) {
                        val mnState = trackerStates[trackers]
                        if (mnState != null && mnState == 2) {
                            trackerStates[trackers] = 0
                            reportImpression(trackers, index)
                        } else if (!trackerStates.containsKey(trackers)) {
                            trackerStates[trackers] = 0
                            reportImpression(trackers, index)
                        }
                    }
                }
            } else {
                if (getVisibleHeightPercent(view) > 50) {
                    val adModel: com.galsavik.jioads.xrayview.XrayAd = adModels.get(index)
                    val ks = adModel.keywords;
                    for (trackers in ks) {
                        val state = trackerStates[trackers]
                        if (state != null && state == 2) {
                            trackerStates[trackers] = 0
                            reportImpression(trackers, index)
                        } else if (!trackerStates.containsKey(trackers)) {
                            trackerStates[trackers] = 0
                            reportImpression(trackers, index)
                        }
                    }
                }
            }
        }
    }

    /**
     * Divides the locally visible rect height by the measured height and scales it to a percent.
     * Example: 120 of 200 pixels visible gives 60.0. When getLocalVisibleRect reports the view
     * fully clipped, the result is 0.0. The division is on Double, so a measured height of zero
     * yields a non-finite value instead of throwing.
     */
    private fun getVisibleHeightPercent(view: android.view.View): Double {
        val rect: android.graphics.Rect = android.graphics.Rect()
        val isVisible: Boolean = view.getLocalVisibleRect(rect)
        val heightPercentage: Double = (rect.height().toDouble()) / (view.measuredHeight) * 100
        return if (isVisible) heightPercentage else 0.0
    }

    /**
     * Same calculation as getVisibleHeightPercent, applied to width and used for horizontal
     * portrait lists.
     */
    private fun getVisibleWidthPercent(view: android.view.View): Double {
        val rect: android.graphics.Rect = android.graphics.Rect()
        val isVisible: Boolean = view.getLocalVisibleRect(rect)
        val heightPercentage: Double = (rect.width().toDouble()) / (view.measuredWidth) * 100
        return (if (isVisible) heightPercentage else 0.0)!!
    }

    /**
     * Expands a click URL with ad and device parameters and sends it through AdAnalytics, then
     * records the outcome in trackerStates under the raw, unexpanded URL. Nothing is sent unless
     * appContext is set, the URL is non-empty and the host reports an ad type. index must be a
     * valid position in adModels.
     */
    private fun reportClick(url: String, index: Int) {
        var tracker: String? = url
        if (appContext != null && tracker != null && !android.text.TextUtils.isEmpty(tracker)) {
            if (adContainer?.adType != null) {
                val adModel: com.galsavik.jioads.xrayview.XrayAd = adModels.get(index)
                var ccb: String?
                if (android.text.TextUtils.isEmpty(adModel.ccbString)) {
                    ccb = AdUtils.Companion.getCcbString(context, adSpotId)
                    adModel.ccbString = ccb!!
                    adModels[index] = adModel
                } else {
                    ccb = adModel.ccbString
                }
                // The click variant passes null metadata, the literal "1" and true as the last
                // flag, while reportImpression passes the host metadata, the callback macro and
                // false.
                tracker = AdUtils.Companion.buildTrackingUrl(
                    appContext!!,
                    tracker,
                    adSpotId,
                    ccb,
                    slotId,
                    adUnitId,
                    null,
                    null,
                    adContainer?.adType,
                    "",
                    1,
                    false,
                    adContainer?.packageName,
                    "1",
                    adContainer,
                    true
                )
                Logger.d(adContainer!!.adSpotId + ": Reporting click to server." + "Click url = " + tracker)
                // A new AdAnalytics instance is created for each request.
                var adAnalytics: AdAnalytics =
                    AdAnalytics(appContext!!)
                adAnalytics.sendEvent(
                    0,
                    tracker?.trim(),
                    null,
                    null,
                    0,
                    object : AdLoadCallback {
                        // Success moves the state to 1, which blocks any resend; failure moves it
                        // to 2 so the next click on the item retries.
                        override fun onSuccess(
                            baseAdModel: String?, headers: Map<String, String?>?
                        ) {
                            trackerStates[url] = 1
                        }

                        override fun onError(code: Int, error: Any?) {
                            trackerStates[url] = 2
                        }
                    },
                    adContainer?.trackerRequestFlag(),
                    true
                )
            }
        }
    }

    /**
     * spotId is passed through to the adapter. An empty parse result ends in a no-fill error
     * logged through adCallback, and nothing is rendered.
     */
    fun loadAds(adResponse: String?, spotId: Int?) {
        gridLayout = false
        // This throws if context is null or not an Activity.
        orientation = (context as Activity).resources.configuration.orientation
        val result: Pair<ArrayList<XrayAd>, HashMap<String, AdViewWrapper>> = XrayViewParser.parse(adResponse, adSize);
        adModels = result.first
        trackerModels = result.second
        if (adModels.size > 0) {
            // Preloading only starts the download and never blocks or delays rendering.
            if (adContainer?.isImagePreloadEnabled() == true) {
                preloadImages(trackerModels)
            }
            // View work is posted to the main looper, so it runs after loadAds returns and
            // re-reads adModels and appContext at that point.
            android.os.Handler(android.os.Looper.getMainLooper())
                .post(object : java.lang.Runnable {
                    override fun run() {
                        adCallback?.release()

                        if (adModels.size > 0 && appContext != null) {
                            adCount = adModels.size
                            Logger.d("Ad size is ${adCount}")
                            val itemWidth: Int? = adSize?.get(0)
                            val h: Int? = adSize?.get(1)
                            Logger.d("Ad cached, rendering started, width = ${itemWidth}, height = ${h}")

                            val adapter = XrayItemAdapter(
                                adModels,
                                appContext!!,
                                spotId,
                                adContainer,
                                adCallback,
                                object : XrayItemAdapter.OnRecyclerViewItemListener {
                                    // Applies the same state rule as impressions to each tag URL:
                                    // send on first sight or after a failure, and otherwise log a
                                    // warning.
                                    override fun onItemClick(prismAdModel: XrayAd, position: Int) {
                                        for (trackers in prismAdModel.tags) {
                                            if (trackerStates.containsKey(trackers) && trackerStates[trackers] != null && trackerStates[trackers] == 2) {
                                                trackerStates[trackers] = 0
                                                reportClick(trackers, position)
                                            } else if (!trackerStates.containsKey(trackers)) {
                                                trackerStates[trackers] = 0
                                                reportClick(trackers, position)
                                            } else {
                                                Logger.w("click tracker already fired")
                                            }
                                        }
                                    }
                                },
                                itemWidth,
                                h,
                                AdUtils.Companion.isPackageInstalled(
                                    context,
                                    "com.galsavik.web",
                                    1 shl 2
                                )
                            )

                            // The inflated root of LayoutResourceIds.menuId must be a
                            // RecyclerView, or the cast throws. The container is cleared so that
                            // repeated loads do not stack lists.
                            adRecyclerView =
                                LayoutInflater.from(context).inflate(LayoutResourceIds.menuId, null, false) as RecyclerView
                            adContainer?.removeAllViews()

                            var layoutParams: RelativeLayout.LayoutParams
                            if (appContext!!.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                                adRecyclerView?.layoutManager = object : androidx.recyclerview.widget.LinearLayoutManager(
                                    appContext, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false
                                ) {
                                    // RecyclerView asks this whether a child's params are
                                    // acceptable. The override rewrites the width to adSize[0] and
                                    // accepts every child, so each item is exactly that wide. For
                                    // example, adSize [300, 250] gives 300-pixel items. A null
                                    // adSize throws at the !!.
                                    override fun checkLayoutParams(params: androidx.recyclerview.widget.RecyclerView.LayoutParams?): Boolean {
                                        if (params != null) params.width = itemWidth!!
                                        ;
                                        return true
                                    }
                                }
                                layoutParams = RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT
                                )
                            } else {
                                layoutParams = RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT
                                )
                                adRecyclerView?.layoutManager =
                                    androidx.recyclerview.widget.LinearLayoutManager(
                                        appContext,
                                        androidx.recyclerview.widget.LinearLayoutManager.VERTICAL,
                                        false
                                    )
                            }
                            adRecyclerView?.layoutParams =
                                layoutParams

                            adRecyclerView?.adapter = adapter
                            // The 100 ms delay gives the adapter time to lay out children; if no
                            // child exists yet, the null-safe calls do nothing.
                            adRecyclerView?.postDelayed(object : java.lang.Runnable {
                                override fun run() {
                                    adRecyclerView?.getChildAt(0)?.requestFocus()
                                    adRecyclerView?.getChildAt(0)?.sendAccessibilityEvent(8)
                                }
                            }, 100)
                            // Impressions are only evaluated from this listener's onScrolled
                            // callbacks.
                            adRecyclerView?.addOnScrollListener(scrollListener)

                            // network type 4 always gets the dark background
                            if (AdUtils.Companion.getDeviceType(context) == 4) {
                                adContainer?.setBackgroundColor(android.graphics.Color.parseColor("#353535"))
                            } else {
                                val uiMode: Int? =
                                    appContext?.resources?.configuration?.uiMode?.and(android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                                when (uiMode) {
                                    android.content.res.Configuration.UI_MODE_NIGHT_YES -> {
                                        adContainer?.setBackgroundColor(android.graphics.Color.parseColor("#353535"))
                                    }

                                    android.content.res.Configuration.UI_MODE_NIGHT_NO -> {
                                        adContainer?.setBackgroundColor(android.graphics.Color.parseColor("#F5F5F5"))
                                    }

                                    android.content.res.Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                                        adContainer?.setBackgroundColor(android.graphics.Color.parseColor("#F5F5F5"))
                                    }
                                }
                            }
                            adContainer?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                            adContainer?.addView(adRecyclerView)
                            // This is set only after the list is attached to the container.
                            rendered = true
                        } else {
                            Logger.w("Ad is not cached")
                        }
                    }
                })
        } else {
            // Reached when the parser returns no items; the error is logged at low severity with
            // this method and class as its source.
            Logger.w("No Ad in inventory")
            var error: AdError =
                AdError.create(AdError.AdErrorType.ERROR_NOFILL)
            error.message = "No Ad in Inventory"
            adCallback?.logError(
                error,
                false,
                TorneVanInfo.Severity.LOW,
                "",
                "loadPrism",
                "JioXrayAdViewController"
            )
        }
    }

    /**
     * Collects the non-null wrapper URLs under their original keys and hands them to
     * MediaCacheDownloader as image media. The completion callback is empty, so nothing here waits
     * for or reads the results. appContext must be non-null, or the !! throws.
     */
    private fun preloadImages(urls: HashMap<String, AdViewWrapper>) {
        val mediaUrls: MutableMap<String, String?> = HashMap()
        for (key in urls.keys) {
            val trackerModel = urls[key]
            if (trackerModel != null) {
                mediaUrls[key] = trackerModel.url
            }
        }
        val downloader: MediaCacheDownloader =
            MediaCacheDownloader(
                appContext!!,
                mediaUrls,
                "",
                "",
                true,
                JioAds.AdMediaType.IMAGE,
                object : MediaCacheDownloader.DownloadCallback {
                    override fun onComplete(results: Map<String, MediaCacheDownloader.FileResult>?) {
                    }
                },
                true,
                ""
            )
        downloader.start()
    }

    /**
     * Mirrors reportClick for impression URLs, but it does not require an ad type. It also adds
     * host metadata and the callback macro to the built URL. The state is stored under the raw
     * URL, so a failure (2) lets the next qualifying scroll resend it.
     */
    private fun reportImpression(url: String, i: Int) {
        var impressionUrl: String? = url
        if (appContext != null && !android.text.TextUtils.isEmpty(impressionUrl)) {
            val adModel: com.galsavik.jioads.xrayview.XrayAd = adModels.get(i)
            var ccb: String?
            if (android.text.TextUtils.isEmpty(adModel.ccbString)) {
                ccb = AdUtils.Companion.getCcbString(context, adSpotId)
                adModel.ccbString = ccb!!
                adModels[i] = adModel
            } else {
                ccb = adModel.ccbString
            }
            impressionUrl = AdUtils.Companion.buildTrackingUrl(
                appContext!!,
                impressionUrl,
                adSpotId,
                ccb,
                slotId,
                adUnitId,
                adContainer?.metaData,
                null,
                adContainer?.adType,
                "",
                1,
                false,
                adContainer?.packageName,
                adCallback?.getMacro(adContainer?.adId),
                adContainer,
                false
            )
            // adContainer is dereferenced with !!, so a null host throws here after the URL has
            // been built.
            Logger.d(adContainer!!.adSpotId + ": Informing impression to server." + "Impression url = " + impressionUrl)
            var adAnalytics: AdAnalytics =
                AdAnalytics(appContext!!)
            adAnalytics.sendEvent(
                0,
                impressionUrl?.trim(),
                null,
                null,
                0,
                object : AdLoadCallback {
                    override fun onSuccess(baseAdModel: String?, headers: Map<String, String?>?) {
                        Logger.d("Impression Url success")
                        trackerStates[url] = 1
                    }

                    override fun onError(code: Int, error: Any?) {
                        Logger.d("Impression Url failed")
                        trackerStates[url] = 2
                    }
                },
                adContainer?.trackerRequestFlag(),
                true
            )
        }
    }

    /**
     * Re-reads the Activity orientation and installs a matching layout manager on the existing
     * list without recreating the adapter. If the orientation is neither portrait nor landscape,
     * the manager is left as it was.
     */
    fun layoutAds() {
        orientation = (context as Activity).resources.configuration.orientation
        if (gridLayout) {
            // The column count is derived from the Activity, adSize[0] and the installed-package
            // check, and both orientations use it the same way.
            val counter: Int = AdUtils.Companion.getColumnCount(
                context as Activity,
                adSize?.get(0)!!,
                AdUtils.Companion.isPackageInstalled(context, "com.galsavik.web", 1 shl 2)
            )
            Logger.d("Count of columns $counter")
            if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                adRecyclerView?.layoutManager = GridLayoutManager(context, counter)
            } else if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                adRecyclerView?.layoutManager = GridLayoutManager(context, counter)
            }
        } else {
            // rp stays null when the orientation is neither landscape nor portrait, and it is
            // still assigned to the list.
            var rp: RelativeLayout.LayoutParams? = null
            if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                adRecyclerView?.layoutManager = LinearLayoutManager(
                    context,
                    LinearLayoutManager.VERTICAL,
                    false
                )
                rp = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
            } else if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                // This portrait manager is a plain horizontal LinearLayoutManager and does not
                // carry the width override that loadAds installs.
                adRecyclerView?.layoutManager = LinearLayoutManager(
                    context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
                rp = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
            }
            adRecyclerView?.layoutParams = rp
            // Clears whatever parent currently holds the list, then the container, and re-adds the
            // list, so it ends up in adContainer only once.
            if (adRecyclerView?.parent != null) (adRecyclerView?.parent as ViewGroup).removeAllViews()
            adContainer?.removeAllViews()
            adContainer?.addView(adRecyclerView)
            // release() is called only on the non-grid path, as it is at the start of each render
            // in loadAds.
            adCallback?.release()
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order. This `= null` runs
     * before the init block below assigns the host, so moving init above this line would leave
     * adContainer null.
     */
    var adContainer: AdInterfaceHost? = null
        private set

    private val adSpotId: String?
    private val adUnitId: String?
    private val slotId: String?
    private val contextTag: String

    /**
     * Captures the spot id, unit id and slot id once from the host and callback. Later changes on
     * those objects are not seen by the tracking URLs, and contextTag is fixed to an empty string.
     */
    init {
        adContainer = adHost
        this.context = context
        adSpotId = adContainer?.adSpotId
        appContext = context
        adUnitId = adCallback?.getVastXml()
        slotId = adCallback?.getCreativeId()
        contextTag = ""
    }
}
