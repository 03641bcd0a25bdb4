/*
 * Takes one ad spot from request to display. startAdRequest checks the input and the subscriber
 * id, requestAd applies the stored sequencing blocks and the master config, and the ad then comes
 * either from AdAnalytics over the network or from ads stored in AdCacheStore. Both kinds of
 * answer reach processResponse, which routes the body by ad type and content type to native JSON,
 * VAST, HTML or PRISM handling, mostly ending in responseCallback. Later calls such as
 * parseAndDownloadAdJson, prepareVastAd, renderAd and showInterstitial fetch media and attach
 * views. Most methods share adParams, vastModel, adController and adSpot; onDestroy nulls them,
 * and callbacks that then find adController null stop.
 */
package ad.view

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import ads.nativead.AdRenderer
import ads.nativead.AdStateListener
import ads.nativead.NativeAdController
import ads.player.AdEventBus
import ads.player.AdUtils
import ads.player.Logger
import ads.player.OfflineCachePrefs
import ads.player.PlayerConfig
import ads.player.PlayerConfig.AdRequestParam
import ads.player.PlayerConfig.BannerSize
import app.tornevan.TorneVanInfo.Severity
import ads.nativead.events.NativeAdData
import app.video.VideoPlayerView
import ads.targeting.web.AdCacheStore
import ads.targeting.web.FcapStore
import app.adcallback.ActionListener
import app.adcallback.AdController
import app.adcallback.ResultListener
import app.adcallback.AdSpotListener
import app.ads.core.resources.response.model.VastModel
import app.network.request.AdAnalytics
import app.network.request.AdLoadCallback
import app.network.request.AdRequestModel
import app.network.request.MediaCacheDownloader
import app.network.request.NetworkRequest
import app.tornevan.ErrorLogFlags
import app.tornevan.TorneVanInfo
import app.video.InstreamAdHandler
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdError.AdErrorType
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback.CONTENT_STREAM
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback.CUSTOM_NATIVE
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback.INFEED
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback.INSTREAM_AUDIO
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback.INTERSTITIAL
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdState
import com.galsavik.jioads.adinterfaces.JioAds
import com.galsavik.jioads.adinterfaces.JioAds.AdMediaType
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.interstitial.InterstitialAdView
import com.galsavik.jioads.interstitial.InterstitialAdView.InterstitialType
import com.galsavik.jioads.interstitial.JioInterstitalAdActivity
import com.galsavik.jioads.interstitial.JioVastInterstitialActivity
import com.galsavik.jioads.webviewhandler.JioWebViewController
import com.galsavik.jioads.webviewhandler.WebViewRegistry
import com.galsavik.jioads.xrayview.XrayViewParser
import com.galsavik.jioads.xrayview.controller.JioXrayAdViewController
import com.galsavik.jioads.xrayview.model.XrayContent
import com.galsavik.jioads.xrayview.model.XrayContent.XraySlot
import d.e.a.base.BaseAdHolder
import d.e.a.mediation.MediationSelector
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.ads.core.common.base.data.AdSizeSpec
import video.player.vast.AdRequest
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.Objects
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Controller for a single ad view: requests ads and processes the responses.
 *
 * ## Ad View Controller
 *
 * Parses the ad response of an ad view, downloads its media
 * and prepares the ad for display.
 *
 * Internal controller that manages the core ad view lifecycle and rendering.
 */
class AdViewController(adSpot: AdInterfaceHost,
                       context: Context?,
                       adType: AdInterfaceCallback?) {
    /**
     * Index of the VAST media file most recently handed to the downloader. downloadNextVideo
     * increments it before each download, so with three media files it fetches indexes 1 and 2.
     * Index 0 is cached by processAdResponse(Any?) instead.
     */
    private var downloadIndex = 0
    /**
     * Player handler for instream and native video, created by prepareVastAd or set from outside
     * through setInstreamAd. closeAdPod and onDestroy set it to null, and several paths use its
     * presence to tell the first ad of a pod from a later one.
     */
    private var instreamAd: InstreamAdHandler? = null
    private var bannerSizes: List<PlayerConfig.BannerSize>? = null
    private var isBannerRevalidateRequired = false

    private var xrayController: JioXrayAdViewController? = null
    /**
     * Built once by setAdObject. While it is null, the next setAdObject call treats the ad as new,
     * creates the listener and registers the event handler.
     */
    private var adSpotListener: AdSpotListener? = null
    /**
     * A new AdAnalytics is made for every makeAdRequest, so refreshAd and fireCompanionTrackingUrl
     * act on the instance from the latest request. It is null before the first request and after
     * onDestroy.
     */
    private var adCallback: AdAnalytics? = null
    /**
     * Custom native image URL for the requested size, chosen in parseAndDownloadAdJson; it is
     * reset to null at the start of every parse.
     */
    private var adId: String? = null
    private var adIndex = -1
    private var lastAdIndex = -1
    private var nextAdIndex = -1

    private var isPlaceholderRequired = false
    private var isAdRequestedByVisibility = false
    private var isAdRequested = false
    private var adDuration = -1
    private var imageAdDuration = 0
    private var retryCount = 0
    private var delayMillis = 3000

    private var networkName: String? = null
    private var primaryText: String? = null
    private var secondaryText: String? = null
    private var extraText: String? = null
    private var loadTime: Long? = 0L
    /**
     * Pod timeout timer started by startPodTimer. Its own tick cancels it once the spot is
     * PREPARED, and cancelPodTimer and onDestroy also cancel it.
     */
    private var adTimer: CountDownTimer? = null
    private var adViewState: Any? = null
    private var adDrawable2: Drawable? = null
    private var jsonArray: JSONArray? = null

    // ****************  Attributes which are initialised as empty ******************
    /** The audio companion height. */
    private var companionHeight: String? = ""
    private var extraParams: HashMap<String, String>? = HashMap()

    private var context: Context? = null
    /** The ad spot. */
    private var adSpot: AdInterfaceHost? = null
    /**
     * Mediation selector supplied through setAdManager; the instream branch of prepareVastAd
     * builds the VAST holder from it and starts the ad pod from it.
     */
    private var adCache: MediationSelector? = null
    /**
     * Renderer supplied through setAdTracker. It receives the downloaded native assets through
     * onAdDataReady and fires impressions from startRenderTracking and showNativeVideoAd.
     */
    private var adDisplayData: AdRenderer? = null
    private var adType: AdInterfaceHost.AdInterfaceCallback? = null
    private var timer: CountDownTimer? = null

    /**
     * Listener given to startAdRequest. processResponse and handleMediation pass the accepted ad
     * body to it, and the VAST path hands it on to VastAdController.
     */
    private var responseCallback: ResultListener? = null

    /**
     * Native tracker built by parseAndDownloadAdJson. When a new one is built, the previous one
     * moves to adListener so it can be destroyed later.
     */
    private var adInterface: NativeAdTracker? = null

    /**
     * Response headers of the current ad, keyed by header label. setMasterConfig stores the
     * network headers and processAdResponse stores the merged headers of a stored ad.
     * getResponseHeader, getIntHeader and the other header readers look only at this map, so it
     * has to be set before processResponse runs.
     */
    private var adParams: Map<String, String>? = null
    private var interstitialAd: InterstitialAdView? = null
    /**
     * Media layout view found by tag inside the native layout; showNativeVideoAd puts the video
     * handler into it.
     */
    private var adContainer: ViewGroup? = null

    private var entryAnimation: Animation? = null
    /**
     * Set by the first fireCompanionTrackingUrl call, so companion trackers are sent at most once
     * per controller.
     */
    private var companionFired = false
    /**
     * Renderer from the previous renderAd call, kept so the refresh paths can destroy it once a
     * replacement has been prepared.
     */
    private var activeRenderer: NativeAdController? = null

    /**
     * Executor of the latest retrieveAndProcessLocalAd call; onDestroy shuts it down if it is
     * still running.
     */
    private var executor: ExecutorService? = null

    // Registered with the event bus when the controller is created
    private var adStateListener: AdEventBus.EventHolder? = object : AdEventBus.EventHolder {}

    /**
     * Runs after the property initializers above it, so adStateListener already exists when it is
     * registered. If getInstance() returns null, the safe call skips registration and construction
     * still succeeds.
     */
    init {
        this.context = context
        this.adSpot = adSpot
        this.adType = adType
        val singleton = AdEventBus.getInstance()
        singleton?.addListener(adStateListener)
    }

    // Called when the UID fetch task completes; continues on a worker thread
    private var adEventHandler: ActionListener? =
        object : ActionListener {
            override fun onAction() {
                Logger.log("onTaskComplete of uidFetchListener")
                // A one-thread pool is made for each completion. Calling shutdown right after
                // submit still lets the submitted task run, and the pool's thread ends once that
                // task is done.
                val taskExecutor = Executors.newFixedThreadPool(1)
                taskExecutor.submit(object : Runnable {
                    override fun run() {
                        // The request goes ahead only while the controller still holds its
                        // AdController and isExpanded() is false, the state the log treats as
                        // destroyed. onDestroy nulls adController, so a UID completion that
                        // arrives after destruction does nothing.
                        if (getAdController(this@AdViewController) != null && !getAdController(
                                this@AdViewController
                            )!!.isExpanded()
                        ) {
                            allowAdRequest()
                        } else {
                            Logger.log("JioAdView object already destroyed")
                        }
                    }
                })
                taskExecutor.shutdown()
            }
        }

    /**
     * Holder of the VAST processing for the current ad. Most uses cast it to VastAdController, so
     * a holder of another type set through setAdCallback makes those casts throw.
     */
    private var vastController: BaseAdHolder? = null
    /**
     * Identifier from AdUtils.getCcbString, set on every loadAd and again for infinite-loop
     * instream ads in prepareVastAd. It is passed with tracking URLs, native trackers and instream
     * handlers.
     */
    private var adIdentifier: String? = null
    /**
     * Maps an ad id to the local file path of its cached media. startAdRequest creates it and
     * onDestroy clears it. processCachedData, isVideoCached and processAdResponse(Any?) fill it,
     * and getVastAdValue and adUrls prefer these paths over remote URLs.
     */
    private var adParamsMap: java.util.HashMap<String, String>? = null
    /**
     * True once the stored config for the spot has ma set to 1. proceedWithAdRequest is the only
     * place that sets it, and only to true, so the multi-ad handling in loadAd, processResponse,
     * handleAdResponse and isTrustedApp stays on for the rest of this controller's life.
     */
    private var cooldownActive: Boolean = false

    // Parses an ad server response and hands it to the handler for the matching ad type and content
    private fun processResponse(response: String?, headers: Map<String, String>?) {
        // Covers a destroyed controller, whose adController onDestroy has nulled, and one whose
        // isExpanded() is true. Nothing is reported in either case.
        if (adController == null || adController!!.isExpanded()) {
            Logger.debug("JioAdView object already destroyed")
            return
        }

        // A controller that is not loaded yet always goes on; one that is already loaded goes on
        // only when isTrustedApp() is true. Otherwise the last branch of this method either gives
        // a clickable controller a null result or reports ERROR_RESTRICTED_API.
        val isEligibleReplay = (!adController!!.isLoaded || isTrustedApp())

        if (isEligibleReplay) {
            // Fills adQueue from the mediation header first, because handleMediation may call
            // prepareMediationAd, which hands adQueue to the VAST holder.
            parseAdMedia(headers)
            // A handled mediation answer returns here, so the local store, global id, sequencing
            // rules and block time below are not saved for it.
            if (handleMediation(headers)) return
            refreshAd()
            // Saves the localStore header, or an empty string when the header is absent, so
            // getRequestExtras sends it with the next request.
            saveLocalStore()
            storeGlobalId()
            // The sequencing config is stored before applyBlockTimeout() and before the body is read,
            // so every branch below sees it.
            storeAdSequence(getResponseHeader(PlayerConfig.AdRequestParam.Jio_AD_SEQUENCING_CONFIG), true)
            // Like the header helpers, applyBlockTimeout reads the adParams field rather than the
            // headers argument. handleAdResponse and processAdResponse both set that field to the
            // same map before calling here.
            applyBlockTimeout()
            // An empty or null body skips straight to the no-fill report at the end of this block.
            if (!TextUtils.isEmpty(response)) {
                var jObjResult: JSONObject? = null
                var hasSuccess = false
                var error: JSONObject? = null
                try {
                    // A body that is not JSON, such as VAST XML or HTML, makes this constructor
                    // throw. The catch below then counts it as a success with jObjResult still
                    // null, and the content-type checks decide where it goes.
                    jObjResult = JSONObject(response)
                    if (jObjResult.has("success")) {
                        hasSuccess = jObjResult.getBoolean("success")
                    } else if (cooldownActive) {
                        // a response without a success flag is wrapped as a successful result
                        val wrapped = JSONObject()
                        wrapped.put("result", jObjResult)
                        wrapped.put("success", true)
                        wrapped.put("statusCode", 200)
                        jObjResult = wrapped

                        hasSuccess = true
                    } else {
                        // A JSON body without a success flag outside multi-ad mode is passed on
                        // unchanged as a success.
                        hasSuccess = true
                    }
                    // Only the first entry of errors is read. A failed answer without errors keeps
                    // error null, so it ends up as a plain no fill with an empty message after the
                    // prefix.
                    if (!hasSuccess && jObjResult.has("errors")) {
                        val errors = jObjResult.getJSONArray("errors")
                        error = errors.getJSONObject(0)
                    }
                } catch (e: Exception) {
                    // Any parse failure, not only a body that is not JSON, counts as a success
                    // here.
                    hasSuccess = true
                }
                var errorType = ""
                if (hasSuccess) {
                    // Native JSON path: the spot must be one of the five native-capable types, and
                    // either the Content-Type must contain application/json or the ad type header
                    // must read 7.
                    if (!TextUtils.isEmpty(response) && (adType == CONTENT_STREAM || adType == INFEED || adType == CUSTOM_NATIVE || adType == INTERSTITIAL || adType == DYNAMIC_DISPLAY) && (isJsonContentType(headers) || getIntHeader(PlayerConfig.AdRequestParam.Jio_AD_TYPE) == 7 || getIntHeader(PlayerConfig.AdRequestParam.Jio_AD_TYPE) == 10)
                    ) {

                        // Level 0 marks the native JSON path. The VAST path sets 1 and the HTML
                        // paths set 2, and handleMediation uses the same three values.
                        adController?.setVolumeLevel(0)
                        Logger.debug("${adSpot?.getAdSpotId()}: jio Native Ad")
                        // A parsed JSON object is handed over as its string form, so an answer
                        // wrapped above reaches the listener as an object with result, success and
                        // statusCode.
                        if (jObjResult != null) {
                            adController?.setAdEventListener(AdState.RECEIVED)
                            responseCallback?.onResult(jObjResult.toString())
                            return
                        }
                        // Reached only when the body failed to parse. The loop drops characters up
                        // to the space from both ends: for two spaces, then {x}, then a space and
                        // a newline, it keeps indexes 2 to 4 and gives {x}. For a body of only
                        // spaces startIndex passes endIndex and the result is empty.
                        var strData: String? =null
                        if (response != null) {
                            var startIndex = 0
                            var endIndex = response.length - 1
                            var startFound = false
                            while (startIndex <= endIndex) {
                                val startChar = if (!startFound) response[startIndex] else response[endIndex]
                                val isSpace = startChar <= ' '
                                if (!startFound) {
                                    if (!isSpace) {
                                        startFound = true
                                    } else {
                                        startIndex++
                                    }
                                } else {
                                    if (!isSpace) {
                                        break
                                    }
                                    endIndex--
                                }
                            }
                            strData = response.subSequence(startIndex, endIndex + 1).toString()
                        }
                        // A body of only whitespace gives an empty string and returns with no
                        // state change and no callback. Otherwise the listener gets the same
                        // trimmed text.
                        if (strData != "") {
                            adController?.setAdEventListener(AdState.RECEIVED)
                            responseCallback?.onResult(response?.trim { it <= ' ' })
                            return
                        }
                        return
                    } else if (!TextUtils.isEmpty(response) && (adType == INSTREAM_VIDEO || adType == INTERSTITIAL || adType == DYNAMIC_DISPLAY || adType == INSTREAM_AUDIO) && (isXmlContentType(headers) || getIntHeader(PlayerConfig.AdRequestParam.Jio_AD_TYPE) == 5 || getIntHeader(PlayerConfig.AdRequestParam.Jio_AD_TYPE) == 10 || getIntHeader(PlayerConfig.AdRequestParam.Jio_AD_TYPE) == 11)
                    ) {
                        // VAST path: the spot type must allow VAST, and either the Content-Type
                        // must contain application/xml or the ad type header must read 5 or 11.
                        adController?.setVolumeLevel(1)
                        Logger.info("Jio Vast Ad")
                        // an instream video that is already prepared keeps its state
                        if (adSpot?.getAdType() == INSTREAM_VIDEO) {
                            if (adSpot?.getAdState() != AdState.PREPARED) {
                                adController?.setAdEventListener(AdState.RECEIVED)
                            }
                        } else{
                            adController?.setAdEventListener(AdState.RECEIVED)
                        }
                        // The existing holder is reused for a new answer, except when the
                        // controller's view state is the infinite looping pod mode; then a fresh
                        // VastAdController is built around adController.
                        if (vastController != null && adController?.viewState != PlayerConfig.AdPodMode.INFINITE_AD_DURATION_WITH_LOOP) {
                            val adController = vastController as VastAdController
                            adController.startAd(
                                response,
                                responseCallback,
                                adSpot,
                                context
                            )
                        } else {
                            vastController = VastAdController(adController)
                            val adController = vastController as VastAdController
                            adController.startAd(
                                response,
                                responseCallback,
                                adSpot,
                                context
                            )
                        }
                        return
                    } else if (adType == INTERSTITIAL && isHtmlContent(headers) && !TextUtils.isEmpty(
                            response
                        )
                    ) {
                        // HTML interstitial: reset() runs before RECEIVED, and the listener gets
                        // what AdUtils.buildTrackingUrl returns for the body, with the spot id,
                        // identifier, creative data and the cid header as inputs.
                        adController?.setVolumeLevel(2)
                        Logger.debug("Jio Interstitial Ad")
                        adController?.reset()
                        adController?.setAdEventListener(AdState.RECEIVED)
                        responseCallback?.onResult(
                            response?.let {
                                AdUtils.buildTrackingUrl(
                                    context,
                                    it,
                                    adSpot?.getAdSpotId(),
                                    adIdentifier,
                                    adController?.creativeId,
                                    adController?.vastXml,
                                    adController?.headers,
                                    "",
                                    INTERSTITIAL,
                                    "",
                                    1,
                                    false,
                                    adSpot?.getPackageName(),
                                    headers?.get("cid"),
                                    adSpot,
                                    false
                                )
                            }
                        )
                        return
                    } else if ((adType == DYNAMIC_DISPLAY && isHtmlContent(headers) && !TextUtils.isEmpty(response))
                        || getIntHeader(PlayerConfig.AdRequestParam.Jio_AD_TYPE) == 10
                    ) {
                        adController?.setVolumeLevel(2)
                        Logger.debug("Jio Dynamic Display HTML Ad")
                            // Unlike the interstitial branch, the HTML dynamic display answer
                            // skips reset() and the RECEIVED state when the controller reports
                            // isSkipped, but the body is still delivered.
                            if (!adController!!.isSkipped) {
                                adController?.reset()
                                adController?.setAdEventListener(AdState.RECEIVED)
                            }
                            responseCallback?.onResult(
                                response?.let {
                                    AdUtils.buildTrackingUrl(
                                        context,
                                        it,
                                        adSpot?.getAdSpotId(),
                                        adIdentifier,
                                        adController?.creativeId,
                                        adController?.vastXml,
                                        adController?.headers,
                                        "",
                                        DYNAMIC_DISPLAY,
                                        "",
                                        1,
                                        false,
                                        adSpot?.getPackageName(),
                                        headers?.get("cid"),
                                        adSpot,
                                        false
                                    )
                                }
                            )
                            return
                    } else if (adType == AdInterfaceCallback.PRISM && isJsonContentType(headers)) {
                        // PRISM answers go to a new JioXrayAdViewController built with the
                        // requested dimensions and loaded into the spot's PRISM container. No
                        // RECEIVED state and no listener call happen on this path.
                        adController?.setVolumeLevel(0)
                        xrayController = JioXrayAdViewController(adSpot, context, adController, adController?.dimensions)
                        xrayController?.loadAds(response, adSpot?.getPrismContainer())
                        return
                    } else {
                        // Any answer whose ad type and content type fit none of the branches above
                        // is logged as a type mismatch at low severity.
                        val adError = AdError.create(AdError.AdErrorType.ERROR_MISMATCH_AD_TYPE)
                        adError.setMessage("Mismatch Ad Type")
                        adController?.logError(
                            adError, false,
                            Severity.LOW, getCompanionUrl(), "processResponse", "JioAdViewController"
                        )
                        return
                    }
                } else {
                    var errorCode = ""
                    var errorMsg: String? = null
                    try {
                        if (error != null) {
                            errorCode = error.getString("errorCode")
                            // Codes C31 to C46 are impression, click and view limit codes: each
                            // logs its specific limit and sets the message to the no-fill text,
                            // leaving errorMsg null. Any other code takes its message from
                            // errorMsg. The comparison ignores case, so c41 matches C41.
                            when {
                                "C31".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_DAILY_IMPRESSION_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C32".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_LIFETIME_IMPRESSION_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C37".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_DAILY_CLICK_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C38".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_LIFETIME_CLICK_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C39".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_DAILY_VIEW_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C40".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_LIFETIME_VIEW_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C41".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_MINUTE_IMPRESSION_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C42".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_HOUR_IMPRESSION_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C43".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_MINUTE_CLICK_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C44".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_HOUR_CLICK_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C45".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_MINUTE_VIEW_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C46".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_HOUR_VIEW_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                else -> errorMsg = error.getString("errorMsg")
                            }
                        }
                    } catch (e: JSONException) {
                        // an incomplete error entry keeps the values read so far
                    }
                    // With a limit code the message falls back to the no-fill text set above; with
                    // no error entry both are empty.
                    if (errorMsg == null) {
                        errorMsg = errorType
                    }
                    // Five codes map to their own error types. Every other code, including the
                    // limit codes above, is reported as ERROR_NOFILL.
                    val errorAdType = if ("AS16".equals(errorCode, ignoreCase = true)) {
                        AdError.AdErrorType.ERROR_AD_SPOT_DOES_NOT_EXIST
                    } else if ("AS17".equals(errorCode, ignoreCase = true)) {
                        AdError.AdErrorType.ERROR_UA_INVALID
                    } else if ("AS18".equals(errorCode, ignoreCase = true)) {
                        AdError.AdErrorType.ERROR_OS_INVALID
                    } else if ("L04".equals(errorCode, ignoreCase = true)) {
                        AdError.AdErrorType.ERROR_ADSPOT_NOT_LINKED
                    } else if ("R01".equals(errorCode, ignoreCase = true)) {
                        AdError.AdErrorType.ERROR_INVALID_RESTRICTED_ORIGIN_REQUEST
                    } else {
                        AdError.AdErrorType.ERROR_NOFILL
                    }
                    val adError = AdError.create(errorAdType)
                    adError.setMessage("Ad failed to load: $errorMsg")
                    if (errorAdType == AdError.AdErrorType.ERROR_NOFILL) {
                        adController?.logError(
                            adError, true, Severity.LOW,
                            getCompanionUrl(), "processResponse", "JioAdViewController"
                        )
                    } else {
                        adController?.logError(
                            adError, false, Severity.LOW,
                            getCompanionUrl(), "processResponse", "JioAdViewController"
                        )
                    }
                    return
                }
            } else {
                // Empty body: reported as no fill. A spot that is ready to show with a video
                // controller reports it on the spot itself; otherwise the controller logs it at
                // high severity.
                val adError: AdError = AdError.create(AdError.AdErrorType.ERROR_NOFILL)
                adError.setMessage("No Ad in Inventory")
                if (!isReadyToShow() || adController?.isVideo != true) {
                    adController?.logError(
                        adError, true, Severity.HIGH,
                        getCompanionUrl(), "makeAdRequest", "JioAdViewController"
                    )
                } else {
                    adSpot?.reportError(adError, false)
                }
                // For an infinite looping instream pod that has not finished, both alternating
                // renderers end their current ad before returning.
                if (adType == INSTREAM_VIDEO && adSpot?.getAdpodVariant() == PlayerConfig.AdPodMode.INFINITE_AD_DURATION_WITH_LOOP) {
                    if (instreamAd != null) {
                        if (instreamAd!!.isFinished == false) {
                            if (instreamAd!!.getEvenAdRenderer() != null) {
                                instreamAd!!.getEvenAdRenderer()!!.endAd()
                            }
                            if (instreamAd!!.getOddAdRenderer() != null) {
                                instreamAd!!.getOddAdRenderer()!!.endAd()
                            }
                            return
                        }
                    }
                }
                return
            }
        } else if (adController?.isClickable == true) {
            responseCallback?.onResult(null)
        } else {
            Logger.warn("This functionality is only available for Trusted Apps")
            val adError = AdError.create(AdError.AdErrorType.ERROR_RESTRICTED_API)
            adController?.logError(
                adError, false, Severity.HIGH,
                getCompanionUrl(), "processResponse", "JioAdViewController"
            )
        }
    }

    private var adData: String? = null

    private var adRetryCount = 0

    private fun startPodTimer() {
        val TAG = "startPodTimer"
        Logger.debug("Inside $TAG")
        try {
            // The controller's retryCount is read as the pod timeout in seconds: 30 gives a 30000
            // ms countdown that ticks every 1000 ms. Without a controller or value no timer
            // starts, and any exception is swallowed.
            if (adController != null && adController?.retryCount != null) {
                val podTimerTimeOut: Int = adController?.retryCount!!

                Logger.debug("PodTimeout considered: $podTimerTimeOut")
                adTimer = object : CountDownTimer(podTimerTimeOut * 1000.toLong(), 1000.toLong()) {

                    /**
                     * Callback fired on regular interval.
                     *
                     * @param millisUntilFinished The amount of time until finished.
                     */
                    override fun onTick(millisUntilFinished: Long) {
                        Logger.debug("onTick of podTimer")
                        // Once the spot reaches PREPARED the timer stops itself, so onFinish is
                        // reached only when no tick saw PREPARED.
                        if (adSpot?.adState === AdInterfaceHost.AdState.PREPARED) {
                            Logger.debug("Cancelling the pod timer")
                            adTimer?.cancel()
                        }
                    }

                    /**
                     * Callback fired when the time is up.
                     */
                    override fun onFinish() {
                        // At timeout a spot still REQUESTED or RECEIVED has its pod closed and
                        // ERROR_ADPOD_TIMEOUT logged at medium severity; any other state is left
                        // alone.
                        if (adSpot?.adState === AdInterfaceHost.AdState.REQUESTED || adSpot?.adState == AdInterfaceHost.AdState.RECEIVED) {
                            if (adSpot?.adState !== AdInterfaceHost.AdState.PREPARED) {
                                /* Do cleanup of all views related to ad */
                                Logger.debug("Calling cleanup from onFinish of pod timer")
                                closeAdPod()
                                try {
                                    if (adType == AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO && instreamAd != null) {
                                        adSpot?.removeAllViews()

                                    }

                                } catch (e: Exception) {
                                }
                                val adError = AdError.create(AdError.AdErrorType.ERROR_ADPOD_TIMEOUT)
                                adError.message = "AdPod Timeout error"
                                adController?.logError(adError, true, TorneVanInfo.Severity.MED, companionUrl, TAG, "JioAdViewController")
                            }
                        }
                    }
                }.start()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Persists sequencing data in the ad_seq_and_blk_pref preferences. With isRemote the header
     * value is kept under adspotSequenceHeader_ plus the spot id only if it parses as JSON with an
     * sh key, and an empty value removes that key, which turns blocking off in isAdRequestBlocked.
     * Without isRemote the local counters are stored as given under adspotSequenceLocal_ plus the
     * spot id. A header that is valid JSON but lacks sh leaves the old entry in place.
     */
    private fun storeAdSequence(value: String?, isRemote: Boolean) {
        if (this.context == null) return
        val prefs = OfflineCachePrefs.getPrefs(this.context!!, "ad_seq_and_blk_pref")
        Logger.debug(this.adSpot?.adSpotId + ": Ad sequencing value " + value + ", isHeader = " + isRemote)
        try {
            if (isRemote) {
                if (!TextUtils.isEmpty(value)) {
                    val rulesObj = JSONObject(value!!)
                    if (rulesObj.has("sh")) {
                        prefs!!.edit().putString("adspotSequenceHeader_" + adSpot?.adSpotId, rulesObj.toString()).apply()
                    }
                } else {
                    prefs!!.edit().remove("adspotSequenceHeader_" + adSpot?.adSpotId).apply()
                }
            } else {
                prefs!!.edit().putString("adspotSequenceLocal_" + adSpot?.adSpotId, value).apply()
            }
        } catch (e: Exception) {
            // A header that is not JSON lands here and the stored entry is left unchanged.
            Logger.warn("Exception while storing Ad sequence header value " + AdUtils.getStackTraceString(e))
        }
    }

    /**
     * Merges the global id header, a JSON object with type, id, expiry and mtype, into the
     * GlobalId preference. That preference is one JSON object keyed by package name, taken from
     * the spot when it has one and from the context otherwise.
     */
    private fun storeGlobalId() {
        val globalIdHeader = getResponseHeader(PlayerConfig.AdRequestParam.Jio_GLOBAL_ID)
        val prefs = OfflineCachePrefs.getPrefs(this.context!!, "common_prefs")
        Logger.debug("globalIdHeader: $globalIdHeader")
        if (!TextUtils.isEmpty(globalIdHeader)) {
            val globalIdHeaderObject = JSONObject(globalIdHeader)
            val type = globalIdHeaderObject.optString("type")
            val id = globalIdHeaderObject.optString("id")
            val expiry = globalIdHeaderObject.optString("expiry")
            val mtype = globalIdHeaderObject.optString("mtype")
            val globalId = prefs!!.getString("GlobalId", "")
            var packageSetObject = JSONObject()
            if (!TextUtils.isEmpty(globalId)) {
                packageSetObject = JSONObject(globalId)
            }
            var packageObject = JSONObject()
            // The spot's package name wins over the context's. When the chosen name has no entry
            // yet, packageObject stays a fresh empty object.
            if (!TextUtils.isEmpty(adSpot?.packageName)){
                if (packageSetObject.has(adSpot?.packageName)) {
                    packageObject = packageSetObject.optJSONObject(adSpot?.packageName)
                }
            }else {
                if (!TextUtils.isEmpty(context?.packageName)){
                    if (packageSetObject.has(context?.packageName)) {
                        packageObject = packageSetObject.optJSONObject(context?.packageName)
                    }
                }
            }
            // Type 1 stores id, expiry and type at package level and drops any per-spot adspots
            // entries. Example: a type 1 header for spot A after earlier type 2 entries for spots
            // A and B leaves only the package-level id, while the mtype map keeps one value per
            // spot.
            if (type == "1") {
                //package level
                packageObject.put("id", id)
                packageObject.put("expiry", expiry)
                packageObject.put("type", type)
                if (packageObject.has("adspots")) {
                    packageObject.remove("adspots")
                }
                // optString on a stored nested object returns its JSON text, which is parsed back
                // here, so the mtype values already saved for other ad spots are kept.
                var mtypeObjectStr = packageObject.optString("mtype", "")
                var mtypeObject =  JSONObject()
                if (!TextUtils.isEmpty(mtypeObjectStr)){
                    mtypeObject = JSONObject(mtypeObjectStr)
                }
                mtypeObject.put(adSpot?.adSpotId, mtype)
                packageObject.put("mtype", mtypeObject)
                if (!TextUtils.isEmpty(adSpot?.packageName)){
                    packageSetObject.put(adSpot?.packageName, packageObject)
                }else {
                    packageSetObject.put(context?.packageName, packageObject)
                }
                Logger.debug("packageSetObject: $packageSetObject")
                prefs.edit()?.putString("GlobalId", packageSetObject.toString())?.apply()
            } else if (type == "2") {
                //adspot level
                var adspotObjectStr = packageObject.optString("adspots", "")
                // Type 2 keeps the package entry and adds or replaces this spot's own id, expiry
                // and type under adspots. Any other type value stores nothing.
                var adspotObject = JSONObject()
                if (!TextUtils.isEmpty(adspotObjectStr)) {
                    adspotObject = JSONObject(adspotObjectStr)
                }
                var mtypeObjectStr = packageObject.optString("mtype", "")
                var mtypeObject = JSONObject()
                if (!TextUtils.isEmpty(mtypeObjectStr)) {
                    mtypeObject = JSONObject(mtypeObjectStr)
                }
                val adspotLevelObject = JSONObject()
                adspotLevelObject.put("id", id)
                adspotLevelObject.put("expiry", expiry)
                adspotLevelObject.put("type", type)
                adspotObject.put(adSpot?.adSpotId, adspotLevelObject)
                packageObject.put("adspots",adspotObject)
                mtypeObject.put(adSpot?.adSpotId, mtype)
                packageObject.put("mtype",mtypeObject)
                if (!TextUtils.isEmpty(adSpot?.packageName)) {
                    packageSetObject.put(adSpot?.packageName, packageObject)
                }else{
                    packageSetObject.put(context?.packageName, packageObject)
                }
                Logger.debug("packageSetObject: $packageSetObject")
                prefs.edit()?.putString("GlobalId", packageSetObject.toString())?.apply()
            }
        }

    }

    /**
     * Copies every key of json into both the header map and the metadata object, renaming it
     * through AdUtils.mapKey when that gives a non-empty name and keeping the raw key otherwise.
     * Values are read with getString, so numbers and booleans arrive as text. A null json copies
     * nothing, and a later key overwrites an earlier one with the same final name.
     */
    @Throws(JSONException::class)
    private fun mapAndCopyKeys(json: JSONObject?, eMap: MutableMap<String, String>, metaMap: JSONObject) {
        if (json != null) {
            val iterator = json.keys()
            while (iterator.hasNext()) {
                val actualKey = iterator.next()
                val mappedKey = AdUtils.mapKey(actualKey)
                if (!TextUtils.isEmpty(mappedKey)) {
                    eMap[mappedKey!!] = json.getString(actualKey)
                    metaMap.put(mappedKey, json.getString(actualKey))
                } else {
                    eMap[actualKey] = json.getString(actualKey)
                    metaMap.put(actualKey, json.getString(actualKey))
                }
            }
        }
    }

    /**
     * Only a CUSTOM_NATIVE spot that is not native video is checked: the requested dimensions,
     * written as WxH, must be a key of the custom images. Example: dimensions 300 and 250 need a
     * 300x250 key. No dimensions, other spot types and any exception all count as available;
     * missing custom images count as not available.
     */
    private fun isSizeAvailable(): Boolean {
        try {
            if (adSpot?.adType === AdInterfaceHost.AdInterfaceCallback.CUSTOM_NATIVE) {
                if (adLayout != null && !adLayout!!.isAdTypeSupported(adSpot?.adType)) {
                    val xy = adController?.dimensions
                    if (xy != null) {
                        Logger.debug(adSpot?.adSpotId + ": checking if specified size available")
                        val specifiedAdSpotSizes = adLayout?.getCustomImages()
                        val sizeTobeChecked = xy[0].toString() + "x" + xy[1]
                        if (specifiedAdSpotSizes == null) {
                            return false
                        }
                        if (!specifiedAdSpotSizes.has(sizeTobeChecked)) {
                            Logger.debug(adSpot?.adSpotId + ": size " + sizeTobeChecked + " not available")
                            return false
                        }
                    }
                }
            }
        } catch (e: Exception) {

        }
        return true
    }

    /**
     * Saves localStore element to SharePreference
     */
    private fun saveLocalStore() {

        context?.let { OfflineCachePrefs.setValue(it, 0, "common_prefs", "localStore", getLocalStoreValue()) }
    }

    /**
     * Read from a production answer's latencyPerAd field in processAdResponse.
     */
    private var latencyPerAd = 0
    /**
     * Set when the main image delay has passed or was zero. showNativeVideoAd needs it and
     * isVideoPrepared both true, and clears both after showing.
     */
    private var imageDelayExpired: Boolean = false
    /**
     * Current ad model: a VastModel after VAST parsing, the HTML string stored by
     * storeHtmlResponse, or the object given to setAdObject or processAdResponse(Any?). Code that
     * needs media rows casts it to VastModel.
     */
    private var vastModel: Any? = null
    private var adCount = 0
    private var mainImageDelay = 0
    /**
     * Set by the PGM path of processAdResponse and by setAdRequestInProgress; onRequestFinished
     * and onDestroy set it to false.
     */
    private var adReady: Boolean = false

    /**
     * Picks how the request is served. Outside multi-ad mode it goes straight to makeAdRequest. In
     * multi-ad mode a changed config version goes through applyThrottleLogic, while an unchanged
     * one is served from a stored ad when AdCacheStore has one for the ad type, and falls back to
     * the throttle logic otherwise. The identifier and adData are set first for all of these
     * paths.
     */
    private fun loadAd(useLocal: Boolean, adRequest: AdRequestModel, adData: String?) {
        this.adIdentifier = AdUtils.getCcbString(context, adSpot?.adSpotId)
        this.adData = adData
        if (cooldownActive && useLocal) {
            applyThrottleLogic(adRequest, adData)
        } else if (cooldownActive) {
            var isAdAvailableInSp = AdCacheStore.isAdPresent(adRequest.adType)
            Logger.debug("${adRequest.adType} :check if ad Present In Sp = $isAdAvailableInSp")
            if (isAdAvailableInSp) {
                retrieveAndProcessLocalAd(true)
            } else {
                applyThrottleLogic(adRequest, adData)
            }

        } else {
            makeAdRequest(cooldownActive, adRequest, adData, null)
        }
    }

    /**
     * Turns a stored ad into the same body and header map a network answer has, then calls
     * processResponse. A PGM body with headers is used as given. Otherwise the body is the ad
     * field of adJson, and headers come from its config, then the mediation, FCR creative and
     * location objects, then the stored config's loc and vce, then the previous block value, later
     * sources overwriting the same key. When there is neither an ad nor a mediation entry the body
     * stays null and processResponse reports no fill.
     */
    private fun processAdResponse(
        adJson: JSONObject?,
        isProduction: Boolean,
        mediationJson: JSONObject?,
        fcrCreativeJson: JSONObject?,
        locJson: JSONObject?,
        pgmAdString: String?,
        pgmHeaders: Map<String, String>?
    ) {
        var adString: String? = null
        val cookedHeaders: MutableMap<String, String> = HashMap()
        val jsonObject = JSONObject()

        if (pgmAdString != null && pgmHeaders != null) {
            cookedHeaders.putAll(pgmHeaders)
            adString = pgmAdString
            Logger.debug("Ad selected is PGM inside JioAdViewController")
            adReady = true
        } else if (adJson == null && (mediationJson == null || !mediationJson.has(AdRequestParam.Jio_ADS_MED.label))) {
            Logger.info("Ad Not Available")
        } else {
            try {
                adString = if (adJson != null && adJson.has("ad")) {
                    adJson.getString("ad")
                } else {
                    null
                }
                if (isProduction && adJson?.has("latencyPerAd") == true) {
                    latencyPerAd = adJson.optInt("latencyPerAd")
                    Logger.debug("latencyPerAd found in production ad ${latencyPerAd}")
                }
                if (adJson?.has("config") == true) {
                    val adJSONObject = adJson.getJSONObject("config")
                    val keys = adJSONObject.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // The fmt config value sets the Content-Type that processResponse routes
                        // on: 0 gives application/json, 1 and 3 give application/xml, 2 gives
                        // text/html. Example: fmt 1 sends a stored ad down the VAST path. The fmt
                        // key itself is still copied below like every other config key.
                        if (key?.equals("fmt", true) == true) {
                            if ("1".equals(adJSONObject.getString(key), true)) {
                                cookedHeaders[AdRequestParam.Content_Type.label] = ("application/xml")
                                jsonObject.put(AdRequestParam.Content_Type.label, "application/xml")
                            }  else if ("0".equals(adJSONObject.getString(key), true)) {
                                cookedHeaders[AdRequestParam.Content_Type.label] = ("application/json")
                                jsonObject.put(AdRequestParam.Content_Type.label, "application/json")
                            } else if ("2".equals(adJSONObject.getString(key), true)) {
                                cookedHeaders[AdRequestParam.Content_Type.label] = ("text/html")
                                jsonObject.put(AdRequestParam.Content_Type.label, "text/html")
                            } else if ("3".equals(adJSONObject.getString(key), true)) {
                                cookedHeaders[AdRequestParam.Content_Type.label] = ("application/xml")
                                jsonObject.put(AdRequestParam.Content_Type.label, "application/xml")
                            }
                        }
                       val head = AdUtils.mapKey(key)
                        if (!head.isNullOrEmpty()) {
                            cookedHeaders[head] = (adJSONObject.getString(key))
                            jsonObject.put(head, adJSONObject.getString(key))
                        } else {
                            cookedHeaders[key!!] = (adJSONObject.getString(key))
                            jsonObject.put(key, adJSONObject.getString(key))
                        }
                    }
                }
                // Handling Mediation Ads
                mapAndCopyKeys(mediationJson, cookedHeaders, jsonObject)
                // Handling FCR Creative
                if (fcrCreativeJson != null) {
                    val iterator = fcrCreativeJson.keys()
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        // The fcr key itself is left out; every other key of the FCR creative is
                        // copied.
                        if (key != "fcr") {
                            val head = AdUtils.mapKey(key)
                            if (!head.isNullOrEmpty()) {
                                cookedHeaders[head] = fcrCreativeJson.getString(key)
                                jsonObject.put(head, fcrCreativeJson.getString(key))
                            } else {
                                cookedHeaders[key!!] = fcrCreativeJson.getString(key)
                                jsonObject.put(key, fcrCreativeJson.getString(key))
                            }
                        }
                    }
                }

                if (locJson != null) {
                    val iterator = locJson.keys()
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        val head = AdUtils.mapKey(key)
                        if (!head.isNullOrEmpty()) {
                            cookedHeaders[head] = locJson.getString(key)
                            jsonObject.put(head, locJson.getString(key))
                        } else {
                            cookedHeaders[key!!] = locJson.getString(key)
                            jsonObject.put(key, locJson.getString(key))
                        }
                    }
                }
                Logger.info("Ad headers for ${adSpot?.adSpotId}: $cookedHeaders")
                Logger.info("Ad response for ${adSpot?.adSpotId}")

                Logger.printLong(adString)
            } catch (e: JSONException) {
                // A malformed piece stops the copying at that point, and the headers gathered so
                // far are still used below.
                e.printStackTrace()
                AdUtils.logException(e)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        //Adding LOC
        val adaCacheResponse =  JSONObject(AdCacheStore.getStoredConfig(context!!, adSpot?.adSpotId, getPackageName2() ?: ""))
        if (adaCacheResponse.has("config")) {
            val config = adaCacheResponse["config"] as JSONObject
            if (config.has("loc")) {
                val value  = config["loc"] as String
                cookedHeaders.put("loc", value)
                jsonObject.put("loc",value)
            } else {
                Logger.debug("LOC is not present in ad config")
            }
            if (config.has(AdRequestParam.JIO_VCE.label)) {
                val value  = config[AdRequestParam.JIO_VCE.label] as String
                cookedHeaders.put(AdRequestParam.JIO_VCE.label, value)
                jsonObject.put(AdRequestParam.JIO_VCE.label,value)
            }
        }

     //Adding Block
        if (adParams?.containsKey(AdRequestParam.Jio_BLOCK.label) == true) {
            // the stored block value may be null and is copied as it is
            (cookedHeaders as MutableMap<String, String?>).put(AdRequestParam.Jio_BLOCK.label,
                adParams?.get(AdRequestParam.Jio_BLOCK.label))
            jsonObject.put(AdRequestParam.Jio_BLOCK.label, adParams?.get(AdRequestParam.Jio_BLOCK.label))
        }

        // All merged values also go in as one JSON string under JIO_DATA, which getClickId and
        // getVce parse for pod, fbk, cid and vce data.
        cookedHeaders[AdRequestParam.JIO_DATA.label] = jsonObject.toString()
        // adParams is replaced before processResponse because that method and its helpers read the
        // field, not only the argument.
        adParams = cookedHeaders

        processResponse(adString, cookedHeaders)
    }

    /**
     * Reads the mediation header as a JSON array and looks at the entry at the spot's
     * mediationIndexCounter, 0 when the spot is null. The entry is native when it has network_name
     * and type and the type contains native in any case. Example: counter 0 and a first entry
     * typed Native_Banner give true. An index past the end, a missing field or bad JSON give
     * false.
     */
    private fun isNativeAdType(result: String): Boolean {
        return try {
            val eligibleAdsArray = JSONArray(result)
            if (!eligibleAdsArray.isNull(adSpot?.mediationIndexCounter ?: 0)) {
                val firstObj = eligibleAdsArray.getJSONObject(adSpot?.mediationIndexCounter!!)
                val isNative =
                    if (firstObj != null && (firstObj.has("network_name") && firstObj.has("type"))) {
                        val networkName = firstObj.getString("network_name")
                        val type = firstObj.getString("type")
                        val typeLowerCase = type.lowercase(Locale.getDefault())
                        if (typeLowerCase.contains("native")) {
                            true
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                isNative
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }

    }

    /**
     * Makes the spot visible, then renders custom native elements when the listener does not
     * support the ad type, or native video inside the tagged container when it does. Without
     * adLayout nothing happens past the visibility change.
     */
    private fun renderNativeAd(enableSound: Boolean) {
        (adSpot?.parent as ViewGroup).visibility = View.VISIBLE
        adSpot?.visibility = View.VISIBLE

        adLayout?.let { listener ->
            if (!listener.isAdTypeSupported(adSpot?.adType)) {
                Logger.info("${adSpot?.adSpotId}: Native Custom elements rendition successful")
                adController?.setMuted(false)
                // Custom native elements with no video: render tracking starts now, and the
                // controller is started only when enableSound is true.
                startRenderTracking()
                if(enableSound){
                    adController?.start()
                }
            } else if (listener.isAdTypeSupported(adSpot?.adType)) {
                adSpot?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                // Adding Native Video handling
                adContainer = adSpot?.findViewWithTag(
                    NativeAdTracker.NativeAdLayoutIds.holder.mediaLayoutTag()
                )
                instreamAd?.setParentContainer(adContainer)
                adContainer?.let {
                    it.visibility = View.VISIBLE
                    // The main image header gives the seconds the image shows before the video. An
                    // empty media layout means no image is present, so the delay drops to 0.
                    mainImageDelay = getIntHeader(AdRequestParam.Jio_MAIN_IMAGE)
                    Logger.info("${adSpot?.adSpotId}: Native Video Custom ad rendition successful")
                    adController?.start()
                    Logger.debug("adType is Native video and X-Jio-MainImage value= $mainImageDelay")
                    if (it.childCount == 0) {
                        Logger.debug("Image not loaded, changing delay to 0")
                        mainImageDelay = 0
                    }
                    // Example: a delay of 2 posts the switch to video on the main looper after
                    // 2000 ms, marking the controller loaded first, while render tracking starts
                    // right away. With no delay imageDelayExpired is set and showNativeVideoAd
                    // runs at once, which still needs setVideoPrepared(true) before anything is
                    // shown.
                    if (mainImageDelay > 0) {
                        val image = mainImageDelay
                        Handler(Looper.getMainLooper()).postDelayed(Runnable {
                            Logger.warn("Showing video ads after $mainImageDelay seconds")
                            setLoaded(this@AdViewController,true)
                            showNativeVideoAd()
                        }, (image * 1000).toLong())
                        adController?.setMuted(false)
                        startRenderTracking()
                    } else {
                        adController?.setMuted(false)
                        startRenderTracking()
                        Logger.debug("defaultImageTime is less then or equal to 0")
                        imageDelayExpired = true
                        showNativeVideoAd()
                    }
                }
            }
        }

    }

    /**
     * Accepts only the eight listed ad types and an ad spot id with at least one digit and one
     * letter. Example: ab12 passes, while 1234 and abcd fail. A null spot gets past the first
     * check, and the forced unwrap then throws, which validateInput reports.
     */
    private fun isValidAdSpot(): Boolean {
        if ((adType != AdInterfaceCallback.PRISM) && (adType != AdInterfaceCallback.CUSTOM_NATIVE)
            && (adType != AdInterfaceCallback.INFEED)
            && (adType != AdInterfaceCallback.CONTENT_STREAM) && (adType != AdInterfaceCallback.INSTREAM_VIDEO)
            && (adType != AdInterfaceCallback.INTERSTITIAL)
            && (adType != AdInterfaceCallback.DYNAMIC_DISPLAY) && (adType != AdInterfaceCallback.INSTREAM_AUDIO)
        ) {
            Logger.warn("Invalid UX type")
            return false
        }

        if (adSpot?.let { TextUtils.isEmpty(it.adSpotId) } == true) {
            Logger.warn("Mandatory parameter Adspot Key missing")
            return false
        }

        val adSpotId = adSpot?.adSpotId!!
        if (adSpotId.matches(Regex(".*[0-9].*")) && adSpotId.matches(Regex(".*[a-zA-Z].*"))) {
            // adSpotId passed is valid
        } else {
            Logger.warn("Invalid Adspot Key passed")
            return false
        }

        return true
    }

    private var adResponse: String? = null

    private var adDurationMs: Long? = null

    /**
     * Performs the ad request via AdAnalytics and handles its success and error callbacks.
     *
     * @param isMultiAd whether multi-ad sequencing is enabled
     * @param adsRequestModel the request body model
     */
    private fun makeAdRequest(isMultiAd: Boolean, adsRequestModel: AdRequestModel, restoredAdUrl: String?, restoredMasterConfig: String?) {
        var isMultiAd = isMultiAd
        Logger.debug("inside makeAdRequest.isMultiAdEnabled : $isMultiAd")
        if (context != null) {
            // A fresh AdAnalytics per call replaces the previous one, so refreshAd and companion
            // tracking use the latest request's instance.
            adCallback = AdAnalytics(context!!)
            if (adController != null && adController!!.getAdParams() != null) {
                val adParams = adController!!.getAdParams()
                if (adParams != null) {
                    this.adCallback?.setAdsLoader(adParams)
                    Objects.requireNonNull(this.adCallback)
                    throw NullPointerException()
                }
                isMultiAd = false
            }

            // PRISM requests always use the multi-ad request form.
            if (adType == AdInterfaceCallback.PRISM) {
                isMultiAd = true
            }

            if (this.adCallback != null) {
                this.adCallback!!.requestAd(
                    isMultiAd,
                    adsRequestModel, restoredAdUrl, restoredMasterConfig,
                    object : AdLoadCallback {
                        override fun onSuccess(response: String, responseHeaders: Map<String, String>) {
                            if (adController != null && !adController!!.isExpanded()) {
                                refreshAd()
                                Logger.info("Response headers for ${adSpot?.adSpotId}: $responseHeaders")
                                Logger.info("Ad response for ${adSpot?.adSpotId}")
                                Logger.printLong(response)

                                // A PRISM response whose request model reports 1 is not rendered here
                                if (adType == AdInterfaceCallback.PRISM &&
                                    getXrayView() != null &&
                                    adsRequestModel.getRefreshInterval() == 1
                                ) {
                                    return
                                }

                                // The body and headers go into fields first because
                                // handleAdResponse reads adResponse and adParams rather than
                                // taking them as arguments.
                                adResponse = response
                                setMasterConfig(responseHeaders)
                                adSpot?.setHeaders(responseHeaders)
                                handleAdResponse(adsRequestModel)
                            } else {
                                Logger.debug("JioAdView object already destroyed in onSuccess adrequest")
                                // A callback that arrives after destruction runs onDestroy itself
                                // so nothing stays registered.
                                onDestroy()
                            }
                        }

                        override fun onError(code: Int, errorResponse: Any?) {
                            if (adController != null && !adController!!.isExpanded()) {
                                // On a multi-ad request error, fall back to the backup ad.
                                if (isMultiAd) {
                                    Logger.debug("Error while getting multi ad response so trying backup ad." + "Error: " + errorResponse)
                                    this@AdViewController.retrieveAndProcessLocalAd(false)
                                } else {
                                    Logger.debug("onError for: " + adSpot?.adSpotId)
                                    if (adController != null && !adController!!.isExpanded()) {
                                        refreshAd()
                                        // Posting to the main looper keeps the view removal on the
                                        // UI thread, where Android requires view changes, whatever
                                        // thread delivers onError.
                                        Handler(Looper.getMainLooper()).post(Runnable {
                                            val r: RelativeLayout? = adSpot
                                            r?.removeAllViews()
                                        })
                                        val adError =
                                            AdError.create(AdErrorType.ERROR_NETWORK_ERROR)
                                        adError.setMessage("Ad failed to load: $code-$errorResponse")
                                        adController?.logError(
                                            adError,
                                            true,
                                            TorneVanInfo.Severity.HIGH,
                                            this@AdViewController.getCompanionUrl(),
                                            "makeAdRequest:onError",
                                            "JioAdViewController"
                                        )
                                    } else {
                                        Logger.debug("JioAdView object already destroyed")
                                    }
                                }

                                // Runs for both error branches. It reads adParams, which onError
                                // does not change, so the sequencing rules of the last stored
                                // headers are saved again.
                                storeAdSequence(getResponseHeader(AdRequestParam.Jio_AD_SEQUENCING_CONFIG), true)
                                // Marks the request cycle finished, so adReady is false again.
                                onRequestFinished()
                            } else {
                                Logger.debug("JioAdView object already destroyed in onerror of adrequest")
                                onDestroy()
                            }
                        }
                    },
                )
            }
        } else {
            // Without a context no request is made and an unknown error is logged at high
            // severity.
            val adError = AdError.create(AdErrorType.ERROR_UNKNOWN)
            adError.setMessage("Ad failed to load: Unknown Error")
            adController?.logError(
                adError,
                true,
                TorneVanInfo.Severity.HIGH,
                getCompanionUrl(),
                "makeAdRequest:onError",
                "JioAdViewController"
            )

        }
    }

    /**
     * Processes the "path#adId" value returned after a media file was cached.
     * For instream video ads, re-prepares the matching media player with the cached path
     * and triggers downloadNextVideo() when more than one ad is listed.
     * On an empty or invalid value, logs the error and reports it.
     *
     * @param videoPath the cached media file path and ad id, or null/invalid on failure
     */
    private fun processCachedData(videoPath: String?) {

        if (!TextUtils.isEmpty(videoPath) && videoPath != null && videoPath.contains("#")) {
            try {
                // Example: /cache/v1.mp4#ad7 gives the path /cache/v1.mp4 and the ad id ad7;
                // anything after a second # is ignored.
                val splitArray = videoPath.split("#")
                val adStatus = splitArray[0]

                val adId = splitArray[1]
                Logger.debug("${adSpot?.adSpotId}: Saving media path of adId $adId")
                // The path is recorded even for a failed spot, so getVastAdValue and adUrls return
                // the local file for this ad from now on.
                adParamsMap?.put(adId, adStatus)

                Logger.debug("Get current ad state: ${adSpot?.adState}")
                if (adSpot?.adState != AdState.FAILED) {
                    if (adSpot?.adType == AdInterfaceCallback.INSTREAM_VIDEO) {
                        val evenRendererAdId = instreamAd?.evenAdRenderer?.getCurrentAdIdOrNull()
                        val oddRendererAdId = instreamAd?.oddAdRenderer?.getCurrentAdIdOrNull()

                        Logger.debug("evenRendererAdId: $evenRendererAdId")
                        Logger.debug("oddRendererAdId: $oddRendererAdId")

                        // Only a renderer whose current ad is this one and that is neither
                        // prepared nor playing is re-prepared from the cached file; one already
                        // playing keeps its source.
                        if (evenRendererAdId != null && evenRendererAdId == adId && instreamAd?.evenAdRenderer != null && !instreamAd!!.evenAdRenderer!!.isMediaPrepared && !instreamAd!!.evenAdRenderer!!.isMediaPlaying) {
                            Logger.debug("${adSpot?.adSpotId}: re-preparing first media player with cached path")
                            instreamAd?.prepareFromCache(adStatus)
                        } else if (oddRendererAdId != null && oddRendererAdId == adId && instreamAd?.oddAdRenderer != null && !instreamAd!!.oddAdRenderer!!.isMediaPrepared && !instreamAd!!.oddAdRenderer!!.isMediaPlaying) {
                            Logger.debug("${adSpot?.adSpotId}: re-preparing second media player with cached path")
                            instreamAd?.prepareFromCache(adStatus)
                        }

                        // check for next ad download only if it's video vast ad
                        val adList = (vastModel as VastModel?)?.getMediaFiles(
                            context,
                            adSpot,
                            this@AdViewController.isPriorityStreaming
                        )
                        // Downloads are chained: each finished file calls downloadNextVideo, which
                        // stops at the last media row, so with several media files they are
                        // fetched one after another rather than at once.
                        if (adList != null && adList.size > 1) {
                            downloadNextVideo()
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.debug("${adSpot?.adSpotId}: Exception in onPostExecute VideoCacheTask")
                Logger.warn(AdUtils.getStackTraceString(e))
            }
        } else {
            // Reached for null, empty or malformed values, including every handleCacheFailure
            // call. A spot already FAILED gets no second error.
            Logger.warn("Error while downloading media file")
            if (adSpot?.adState != AdState.FAILED) {
                val adError = AdError.create(AdErrorType.ERROR_RENDITION_ERROR)
                adError.setMessage("Error while downloading media file")
                adController?.logError(
                    adError,
                    false,
                    TorneVanInfo.Severity.HIGH,
                    getCompanionUrl(),
                    "processCachedData",
                    "JioAdViewController"
                )

            }
        }
    }

    /**
     * Validates required parameters before starting an ad request:
     * the ad spot must be valid and its adSpotId must not be blank.
     *
     * @return true if all validations pass
     */
    private fun validateInput(): Boolean {
        try {
            Logger.info("${adSpot?.adSpotId}: init() for ad request")

            if (!isValidAdSpot()) {
                return false
            }

            if (TextUtils.isEmpty(adSpot?.adSpotId)) {
                Logger.warn("AdSpot id is blank")
                adController?.setAdEventListener(AdState.FAILED)
                val adError = AdError.create(AdErrorType.ERROR_MANDATORY_PARAM_MISSING)
                adError.setMessage("AdSpot Id not set")
                adController?.logError(adError, false, null, null, null, null)

                return false
            }
        } catch (e: Exception) {
            // Any exception during the checks, such as a null spot reaching a forced unwrap, marks
            // the spot FAILED and reports ERROR_UNKNOWN with the exception message.
            Logger.warn(AdUtils.getStackTraceString(e))

            adController?.setAdEventListener(AdState.FAILED)
            val adError = AdError.create(AdErrorType.ERROR_UNKNOWN)
            adError.setMessage("JioAdViewController failed.${e.message}")
            adController?.logError(
                adError,
                true,
                TorneVanInfo.Severity.LOW,
                getCompanionUrl(),
                "validateInput",
                "JioAdViewController"
            )
            return false
        }
        return true
    }

    /**
     * Handles mediation ad responses when mediation is enabled and the headers
     * contain the Jio_ADS_MED entry: sets the volume level and the RECEIVED state
     * and passes the trimmed ad response to the result listener.
     *
     * @param adSpotHeaders the response headers
     * @return true if a mediation ad was handled (caller should skip further processing)
     */
    private fun handleMediation(adSpotHeaders: Map<String, String>?): Boolean {
        if (adSpot != null && adSpot!!.isMediationEnabled && adSpotHeaders != null) {
            val adsMed = adSpotHeaders[AdRequestParam.Jio_ADS_MED.label]!!
            // isAttached, also read through isLoaded, records whether the chosen mediation entry
            // is native. parseAndDownloadAdJson later uses it to parse the JSON directly instead
            // of as a wrapped answer.
            isAttached = isNativeAdType(adsMed)
            if (adSpotHeaders.containsKey(AdRequestParam.Jio_ADS_MED.label) && isAttached) {
                adController?.setVolumeLevel(0)
                adController?.setAdEventListener(AdState.RECEIVED)
                // The listener gets the trimmed body stored in adResponse, not the body argument
                // processResponse was called with.
                responseCallback?.onResult(adResponse?.trim { it <= ' ' })
                return true
            } else if (adSpotHeaders.containsKey(AdRequestParam.Jio_ADS_MED.label)) {
                isAttached = false
                if (adSpotHeaders.containsKey(AdRequestParam.Jio_ADS_MED.label)) {
                    isPaused = isVideoMediation(adSpotHeaders[AdRequestParam.Jio_ADS_MED.label]!!)
                }

                // Video mediation sets level 1 like VAST answers, and other non-native mediation
                // sets level 2 like HTML answers.
                if (isPaused) {
                    Logger.debug("VAST Mediation Ad")
                    adController?.setVolumeLevel(1)
                } else {
                    Logger.debug("HTML Mediation Ad")
                    adController?.setVolumeLevel(2)
                }
                // prepareMediationAd passes the mediation list in adQueue to the VAST holder
                // before the RECEIVED state is set.
                prepareMediationAd()
                adController?.setAdEventListener(AdState.RECEIVED)
                responseCallback?.onResult(adResponse?.trim { it <= ' ' })
                return true
            }
        } else {
            Logger.debug("Not a mediation ad so returning false")
            // A non-mediation answer clears isPaused, so an earlier video mediation result does
            // not carry over.
            isPaused = false
        }
        return false
    }

    /**
     * Checks whether the slot has a position index in AdCacheStore.
     *
     * @return true if the index of adSpotId is not -1
     */
    private fun isAdSpotRegistered(): Boolean {
        // getIndex returning -1 means the spot has no position in AdCacheStore, and
        // applyThrottleLogic then requests without throttling. A null index or a null spot throws.
        val index = AdCacheStore.getIndex(adSpot!!.adSpotId)
        return index!! != -1
    }

    // region Private instance helpers

    /**
     * Checks whether the current time is still before the "sl" time
     * in the producer ad data JSON.
     *
     * @param producerAdData the producer ad data JSON containing sl and last_adRequest_time
     * @return true if the ad request has been throttled
     */
    private fun isAdRequestThrottled(producerAdData: JSONObject?): Boolean {
        try {
            // sl holds an epoch time in milliseconds, and the request stays throttled until that
            // moment: sl of now plus 60000 blocks for one minute, while sl of 0 never blocks. A
            // null object throws inside and gives false.
            val sequencingLimit = producerAdData!!.optLong("sl")
            val lastAdRequestTime = producerAdData.optLong("last_adRequest_time")
            if (System.currentTimeMillis() < sequencingLimit) {
                return true
            }
        } catch (exception: Exception) {
        }
        return false
    }

    /**
     * Updates shown (`sh`) and skipped (`sk`) counters unless the skip limit is reached;
     * persists the updated object via [storeAdSequence].
     *
     * @return true if the counters were updated, false otherwise.
     */
    private fun updateSkipCounts(producerAdData: JSONObject, adSequencingConfig: JSONObject): Boolean {
        try {
            val maxSkips = adSequencingConfig.optInt("sk")
            var currentSkips = producerAdData.optInt("sk")
            var shownCount = producerAdData.optInt("sh")
            // Both counters go up by one, but they are written back only while the new skip count
            // is within the header's limit. Example: limit 2 and local sk 1 store sh plus one and
            // sk 2 and return true; local sk 2 would become 3, so nothing is written and false is
            // returned.
            shownCount++
            currentSkips++
            if (currentSkips <= maxSkips) {
                producerAdData.put("sh", shownCount)
                producerAdData.put("sk", currentSkips)
                storeAdSequence(producerAdData.toString(), false)
                return true
            }
        } catch (e: Exception) {
            Logger.warn(AdUtils.getStackTraceString(e))
        }
        return false
    }
    // endregion

    /**
     * Reads the local store data from persistent preferences.
     *
     * @return the local store string, or empty string if there is no context
     */
    private fun getLocalStore(): String {
        if (context != null) {
            return OfflineCachePrefs.getValue(context!!, Context.MODE_PRIVATE, "common_prefs", "localStore", "") as String
        } else {
            return ""
        }
    }

    /** Returns true when the ad pod was closed, else false */
    private fun closeAdPod(): Boolean {
        Logger.debug("called closeAdPod()")
        if (adType === AdInterfaceCallback.INSTREAM_VIDEO && null != instreamAd) {
            val currentRendererUtility = instreamAd?.currentRendererUtility
            Logger.debug("currUtility $currentRendererUtility")
            // The current renderer decides the order: for FIRST the odd renderer is cleaned up and
            // the even one's pod timer closed, for SECOND the reverse. Any other value, null
            // included, skips both, but the handler is still released and cleared.
            if (currentRendererUtility.equals("FIRST", ignoreCase = false)) { // First
                instreamAd?.oddAdRenderer?.cleanUp()
                instreamAd?.evenAdRenderer?.closePodTimer()
            } else if (currentRendererUtility.equals("SECOND", ignoreCase = false)) { // Second
                instreamAd?.evenAdRenderer?.cleanUp()
                instreamAd?.oddAdRenderer?.closePodTimer()
            }
            instreamAd?.release()
            instreamAd = null
            return true
        }
        Logger.warn("closeAdPod() API is only available for INSTREAM_VIDEO")
        return false
    }

    /**
     * Runs once the subscriber id is settled, either directly from startAdRequest or from the UID
     * fetch timer. A non-empty temporary uid is copied onto the controller's adUrl before the
     * first, non-retry request.
     */
    private fun allowAdRequest() {
        if (adController != null) { // Allow adRequest only if controller is instantiated
            val tempUid = AdUtils.getTempUid(context)
            Logger.debug("tempUid is: $tempUid")
            if (!TextUtils.isEmpty(tempUid)) {
                adController?.adUrl = tempUid
            }
        }
        requestAd(isRetry = false)
    }

    private var adUrl: String? = null
    /**
     * Banner sizes given through setDynamicSizes; dynamic display native video plays only when
     * they include 300x600, 300x250 or 970x250.
     */
    private var dynamicSizes: List<BannerSize>? = null

    /**
     * Mediation list parsed from the mediation header; prepareMediationAd and applyDelayedVast
     * hand it to the VAST holder.
     */
    private var adQueue: JSONArray? = null

    /**
     * Reads the mediation header into adQueue. A missing, empty or malformed header leaves the
     * previous adQueue unchanged, so a list from an earlier answer can remain for the next one.
     */
    private fun parseAdMedia(headers: Map<String, String>?) {
        if (headers != null && headers.containsKey(AdRequestParam.Jio_ADS_MED.getLabel())) {
            val rnMediation = headers[AdRequestParam.Jio_ADS_MED.getLabel()]
            if (!TextUtils.isEmpty(rnMediation)) {
                try {
                    adQueue = JSONArray(rnMediation)
                } catch (ignore: Exception) {
                }
            }
        }
    }

    /** Creates the interstitial ad for the received ad type */
    private fun loadInterstitialAd() {
        // The controller's progress picks the interstitial type: 2 is HTML, 1 is VAST and 0 is
        // native. Any other value keeps the earlier type, and so does 1 when there is no companion
        // id.
        when (adController?.progress) {
            2 -> {
                Logger.debug(adSpot?.adSpotId.toString() + ": Loading interstitial html ad")
                interstitialType = InterstitialType.STATIC
                showStaticAd()
            }
            1 -> if (!TextUtils.isEmpty(getCompanionUrl())) {
                // The VAST holder reports the mime type of the current ad; audio gives an audio
                // interstitial, anything else video.
                val mimeType = (vastController as VastAdController?)?.getMimeType(getCompanionUrl()!!)
                if (mimeType != null && mimeType.equals("audio", ignoreCase = true)) {
                    Logger.debug(adSpot?.adSpotId.toString() + ": Loading interstitial audio ad")
                    interstitialType = InterstitialType.AUDIO
                } else {
                    Logger.debug(adSpot?.adSpotId.toString() + ": Loading interstitial video ad")
                    interstitialType = InterstitialType.VIDEO
                }
            }
            0 -> {
                Logger.debug(adSpot?.adSpotId.toString() + ": Loading interstitial native ad")
                interstitialType = InterstitialType.NATIVE
            }
            else -> {
            }
        }
        val type = interstitialType
        if (null != context && null != adSpot) {
            // && binds tighter than ||, so VIDEO always and NATIVE only when ready to show get the
            // full view with media files and the rewarded duration. AUDIO plays through
            // prepareAudioAd, and STATIC, NATIVE when not ready and a null type get the plain
            // view.
            if (type === InterstitialType.VIDEO || type === InterstitialType.NATIVE && isReadyToShow()) {
                // adDurationMs comes from the rewarded header and is null when that header is
                // missing or empty.
                adDurationMs = getRewardedValue()
                interstitialAd = InterstitialAdView(context!!,
                        adSpot?.adSpotId,
                        type,
                        this,
                        adController,
                        vastController as VastAdController?,
                        (vastModel as VastModel).getMediaFiles(context, adSpot, isPriorityStreaming()),
                        adDurationMs, adIdentifier.orEmpty())
                interstitialAd?.setAdSpot(adSpot)
            } else if (type === InterstitialType.AUDIO) { // Audio Interstitial
                Logger.debug("Interstitial audio so preparing audio ad")
                prepareAudioAd(true)
            } else {
                interstitialAd = InterstitialAdView(context!!, adSpot?.adSpotId, type, this, adController, adIdentifier.orEmpty())
                interstitialAd?.setAdSpot(adSpot)
            }
        }
    }

    /** Audio Interstitial */
    private fun prepareAudioAd(isInterstitial: Boolean) {
        val intent = Bundle()
        intent.putString("adSpotId", adSpot?.adSpotId)
        // close_delay is the skip duration header, or 0 when that header is absent or not a
        // number.
        intent.putInt("close_delay", getIntHeader(AdRequestParam.Jio_SKIP_DURATION))
        try {
            context?.let {
                audioAdRequest = AdRequest(it, intent, vastController as VastAdController, adController, isInterstitial, adIdentifier)
                // The companion container is applied only after setAudioCompanionContainer has
                // stored both size strings; a 300x250 size gives width 300 and height 250.
                if (!TextUtils.isEmpty(companionWidth) && !TextUtils.isEmpty(companionHeight)) {
                    audioAdRequest?.setCompanionContainer(
                            audioCompanionContainer,
                            companionWidth?.toInt()!!,
                            companionHeight?.toInt()!!,
                            placeholderDrawable,
                            adDrawable)
                }
                adSpot?.let { spot -> audioAdRequest?.setAdSpot(spot) }
                audioAdRequest?.show()
            }
        } catch (ex: Exception) {
            // Any failure here, such as a vastController that is not a VastAdController, clears
            // the request, marks the spot FAILED and logs a rendition error.
            Logger.warn("Error while showing audio ad.error= " + ex.message)
            audioAdRequest = null
            adController?.setAdEventListener(AdState.FAILED)
            adController?.logError(AdError.create(AdError.AdErrorType.ERROR_RENDITION_ERROR).apply {
                message = "Instream Audio Ad rendition Error"
            }, false, Severity.HIGH, getCompanionUrl(), "prepareAudioAd", "JioAdViewController")
        }
    }

    private fun downloadNextVideo() {
        // The download runs on a new single-thread executor for each call.
        val executor = Executors.newSingleThreadExecutor()
        val runnable = Runnable {
            Logger.debug("Inside downloadNextVideo")
            if (vastModel != null) {
                val model = vastModel as VastModel?
                val mediaFiles = model?.getMediaFiles(context, adSpot, isPriorityStreaming())
                // Each media row is read by position: 0 the URL, 1 the mime type, 2 the ad id, and
                // 7 and 8 the parts of the file name. The index moves only while a next row
                // exists.
                if (model != null && mediaFiles != null && (downloadIndex + 1) < mediaFiles.size) {
                    downloadIndex = downloadIndex + 1
                    val videoUrl = mediaFiles[downloadIndex][0]!!.toString()
                    val mimeType = mediaFiles[downloadIndex][1]!!.toString()
                    val adId = mediaFiles[downloadIndex][2]!!.toString()
                    val defaultKey = adId + "_" + mediaFiles[downloadIndex][7]!!
                    val key = mediaFiles[downloadIndex][8]!!.toString()
                    Logger.debug(adSpot?.adSpotId.toString() + ": downloading videoUrl: " + videoUrl)
                    Logger.debug(adSpot?.adSpotId.toString() + ": adId " + adId)

                    val fileName: String
                    // The file name is the row's key from column 8 when set, otherwise the ad id,
                    // an underscore and column 7.
                    if (!TextUtils.isEmpty(key)) {
                        fileName = key
                    } else if (TextUtils.isEmpty(defaultKey)) {
                        fileName = ""
                    } else {
                        fileName = defaultKey
                    }

                    var isVideoCached = false
                    // Streaming rows are not looked up in the local cache.
                    if (model.getMediaTypeAt(downloadIndex) != "streaming") {
                        isVideoCached = isVideoCached(videoUrl, adId, fileName)
                        Logger.debug("isVideoCached already from downloadNextVideo= $isVideoCached")
                    }
                    val hasStorage = AdUtils.hasDiskSpaceAvailable(context, AdMediaType.VIDEO)
                    // A download needs a video or all-media cache mode, free disk space, no valid
                    // cached copy and a non-streaming mime type. Any other case goes through
                    // handleCacheFailure, which takes the failed-download branch of
                    // processCachedData.
                    if (((adController?.adType == AdMediaType.VIDEO) || adController?.adType == AdMediaType.ALL) && hasStorage && !isVideoCached && mimeType != "streaming") {
                        cacheVideo(videoUrl, adId, fileName)
                    } else {
                        handleCacheFailure()
                    }
                }
            }
        }

        executor?.submit(runnable)

    }

    /**
     * Looks up a cached media file by key: the given key, otherwise the URL up to its query
     * string, and empty for a URL without one. Stored entries are JSON with expiryTime and
     * cachePath. At or after expiry the file and its entry are deleted and false is returned;
     * before expiry an existing file is recorded in adParamsMap and true is returned. A null
     * context or URL, or any exception, gives false.
     */
    private fun isVideoCached(videoId: String?, adId: String, key: String?): Boolean {
        var keyToBeUsed: String?
        var isVideoCached = false
        try {
            val context = context
            if (videoId != null && !TextUtils.isEmpty(videoId) && context != null) {
                keyToBeUsed = key
                if (TextUtils.isEmpty(keyToBeUsed)) {
                    keyToBeUsed = if (videoId.contains("?")) videoId.substring(0, videoId.indexOf("?")) else ""
                }
                Logger.debug("Checking if video is already available in local memory.Key: $keyToBeUsed")
                val value = OfflineCachePrefs.getValue(context, Context.MODE_PRIVATE, "video_cache_pref", keyToBeUsed!!, "") as String
                if (!TextUtils.isEmpty(value)) {
                    val alreadySavedKey = JSONObject(value)
                    val expiryTime = alreadySavedKey.optLong("expiryTime")
                    val localFilePath = alreadySavedKey.optString("cachePath")
                    val pubTime = System.currentTimeMillis()
                    val localFile = File(localFilePath)
                    if (pubTime >= expiryTime) { // Already expired.. delete this file
                        if (localFile.exists()) {
                            localFile.delete()
                        }
                        OfflineCachePrefs.remove(context, "video_cache_pref", keyToBeUsed!!)
                        Logger.debug("Local stored video has been expired. Deleting from local directory")
                    } else {
                        if (localFile.exists() && adParamsMap != null) {
                            Logger.debug("Video is already cached. It will be shown from local directory")
                            adParamsMap?.put(adId, localFilePath)
                            isVideoCached = true
                        }
                    }
                } else {
                    Logger.debug("Video is not cached")
                }
            }
        } catch (ex: Exception) {
            Logger.warn("Exception while checking video cached status-->" + AdUtils.getStackTraceString(ex))
        }
        return isVideoCached
    }

    var isPlaying = false
    private var adPodActive = false

    /**
     * Web view prepared by prepareWebView or built in renderAdView; sendImpressionHeader runs
     * script in it.
     */
    private var webViewHandler: JioWebViewController? = null
    private var fadeInAnimation: Animation? = null

    /**
     * Loads the HTML held in vastModel into a new web view ahead of display, but only when the
     * impression header is present. renderAdView then attaches this prepared view instead of
     * building one.
     */
    private fun prepareWebView() {
        if (context != null) {
            val adHtml = getResponseHeader(AdRequestParam.Jio_IM)
            if (!TextUtils.isEmpty(adHtml)) {
                webViewHandler = JioWebViewController(context!!, adController, false)
                webViewHandler!!.setAdView(adSpot)

                webViewHandler?.loadContent(
                    vastModel.toString(),
                    object : JioWebViewController.AdViewListener {
                        override fun onAdLoaded() {
                            if (adController != null &&
                                adType == AdInterfaceCallback.DYNAMIC_DISPLAY
                            ) {
                                // A refresh of a dynamic display ad that is neither interactive
                                // nor video is marked PREPARED, onAdPrepared is posted to the main
                                // looper, and the previous tracker and renderer are destroyed
                                // instead of releasing the controller.
                                if (adController!!.isSkipped() && !adController!!.isInteractive() && !adController!!.isVideo()) {
                                    adController?.setAdEventListener(AdState.PREPARED)

                                    // onAdPrepared is posted to the main looper, so it runs on
                                    // the UI thread whichever thread delivers onAdLoaded.
                                    Handler(Looper.getMainLooper()).post(object : Runnable {
                                        override fun run() {
                                            adSpot?.onAdPrepared()

                                        }
                                    })

                                    adListener?.onDestroy()
                                    setAdListener(null)
                                    activeRenderer?.destroy()
                                    activeRenderer = null
                                    return
                                }
                                // A dynamic display load that is not a refresh, and every other ad
                                // type, end with release().
                                if (!adController!!.isSkipped()) {
                                    adController?.release()
                                }
                            } else {
                                adController?.release()
                            }
                        }

                        // Web view load errors are logged as rendition errors, with the companion
                        // id taken from the controller's ad request.
                        override fun onAdError(error: String) {
                            Logger.warn(error)
                            val errorModel =
                                AdError.create(AdErrorType.ERROR_RENDITION_ERROR)
                            errorModel.setMessage("Error in loading HTML Ad")

                            adController?.logError(
                                errorModel,
                                false,
                                TorneVanInfo.Severity.HIGH,
                                adController?.getAdRequest()?.getCompanionUrl(),
                                "prepareWebView",
                                "JioAdViewController"
                            )
                        }
                    })
            }

        }
    }

    private fun notifyAdReceived() {
        // The first-ad path needs progress 0 and an adLayout that supports the spot's ad
        // type.
        if (adController != null && adController!!.getProgress() == 0 && adLayout != null && adLayout?.isAdTypeSupported(adSpot?.adType) == true) {
            // Per the log, reset() gives the onAdReceived callback here. It fires only for the
            // first native video ad, before any instream handler exists and when isSkipped is
            // false.
            if (!adController!!.isSkipped() && instreamAd == null) {
                Logger.debug("First Native video ad so giving onAdReceived() callback")
                adController?.reset()
            }
            if (adType != AdInterfaceCallback.INTERSTITIAL)
                adController?.release()
        } else if (adType == AdInterfaceCallback.INSTREAM_VIDEO && adSpot?.adpodVariant === PlayerConfig.AdPodMode.INFINITE_AD_DURATION_WITH_LOOP || adType == AdInterfaceCallback.INSTREAM_AUDIO) {
            if (instreamAd == null) {
                Logger.debug("First Infinite looping video ad so giving onAdReceived() callback")
                adController?.reset()
            }
        } else if (adType == AdInterfaceCallback.DYNAMIC_DISPLAY && adController != null) {
            // Dynamic display and the remaining types get the callback unless isSkipped is set,
            // the flag the logs print as iscalledbyrefresh.
            if (!adController!!.isSkipped() && adController != null) {
                adController?.reset()
            }
        } else if (adController != null) {
            if (!adController!!.isSkipped()) {
                adController?.reset()
            }

        }
    }

    /**
     * Turns the block header, in minutes, into an absolute expiry and stores it under the spot id
     * plus the block label. Example: 5 at time T stores T plus 300000. The minute product is Int
     * arithmetic, exact up to 35791 minutes. A missing, non-numeric or non-positive value stores
     * nothing and leaves any earlier expiry in place; getRemainingAdTime reads the value back.
     */
    private fun applyBlockTimeout() {
        var blkVal: Long? = null
        val cal: Calendar = Calendar.getInstance(Locale.ENGLISH)
        val timeInMillis = cal.timeInMillis
        var blockVal = 0
        if (adParams != null && adParams!!.isNotEmpty()) {
            if (adParams!!.containsKey(AdRequestParam.Jio_BLOCK.label)) {
                try {
                    blockVal = checkNotNull(adParams!![AdRequestParam.Jio_BLOCK.label]) { "" }.toInt()
                } catch (e: Exception) {
                    Logger.warn(
                            "Invalid X-Jio-Block number received " + AdUtils.getStackTraceString(
                                    e
                            )
                    )
                }
            }
        }
        if (blockVal > 0) {
            blkVal = timeInMillis + blockVal * 60 * 1000 // convert to millisec
        }
        if (blkVal != null && context != null && adSpot != null) {
            OfflineCachePrefs.setValue(
                    context!!,
                    3,
                    "ad_seq_and_blk_pref",
                adSpot!!.adSpotId + AdRequestParam.Jio_BLOCK.label,
                    blkVal
            )
        }
    }

    /**
     * Decides multi-ad mode from the stored config before loading. With ma equal to 1 it sets
     * cooldownActive, picks the te value, app level first and the spot's own te when that is empty
     * or 0, and compares the stored version vr with the new one. A changed or first-seen version,
     * or a config without ma set to 1, marks the source as changed; no stored config leaves it
     * unchanged. Example: stored vr 3 and new vr 4 mark a change.
     */
    private fun proceedWithAdRequest(b: AdRequestModel) {
        if (context != null && !TextUtils.isEmpty(b.adspotId)) {
            var isSourceChanged = false
            Logger.debug(b.adspotId + " :proceedWithAdRequest")
            if (adType != AdInterfaceCallback.PRISM) {
                if (context != null) {
                    try {
                        val packageName = getPackageName2()
                        Logger.debug(b.adspotId + " : packageName: " + packageName)
                        var adResponseStr: String? = null
                        if (!TextUtils.isEmpty(packageName)) {
                            adResponseStr = AdCacheStore.getStoredConfig(context!!, b.adspotId!!, packageName!!)
                        }
                        if (!TextUtils.isEmpty(adResponseStr)) {
                            val jsnObjGlobal = JSONObject(adResponseStr)
                            if (jsnObjGlobal.has("config")) {
                                val jsnObjConfig = jsnObjGlobal.getJSONObject("config")
                                if (jsnObjConfig != null && jsnObjConfig.has("ma")) {
                                    val ma = jsnObjConfig.getString("ma")
                                    if (ma == "1") {
                                        val adValue = OfflineCachePrefs.getValue(
                                            context!!,
                                            0,
                                            "master_config_pref",
                                            "config_level_te_" + getPackageName2(),
                                            ""
                                        )
                                        adData = adValue as String
                                        Logger.debug(b.adspotId + " :te value taken from app level")
                                        // the ad spot's te applies when the app level value is missing or "0"
                                        if (TextUtils.isEmpty(adData) || adData == "0") {
                                            if (jsnObjConfig.has("te")) {
                                                adData =
                                                    jsnObjConfig.optString("te").toString()
                                            }
                                        }

                                        Logger.debug(b.adspotId + " :MultiAd feature is enabled, te:" + adData)
                                        cooldownActive = true

                                        val masterConfigVersion = OfflineCachePrefs.getValue(
                                            context!!,
                                            0,
                                            "multiad_pref",
                                            b.adspotId!!,
                                            ""
                                        ) as String

                                        var oldMasterConfigVersion: String? = null

                                        if (!TextUtils.isEmpty(masterConfigVersion)) {
                                            val personJsonObject =
                                                JSONObject(masterConfigVersion)
                                            oldMasterConfigVersion =
                                                if (personJsonObject.has("vr")) personJsonObject.optString(
                                                    "vr"
                                                ) else null
                                        }

                                        val newMasterConfigVersion = jsnObjConfig.optString("vr")
                                        if (oldMasterConfigVersion != null) {
                                            if (!oldMasterConfigVersion!!.equals(
                                                    newMasterConfigVersion,
                                                    ignoreCase = true
                                                )
                                            ) {
                                                isSourceChanged = true
                                                Logger.debug(b.adspotId + " :master config Version Changed : Old vr : " + oldMasterConfigVersion + " New vr : " + newMasterConfigVersion)
                                            } else {
                                                Logger.debug(b.adspotId + " :Config version is same.Show ad from local storage. vr = " + newMasterConfigVersion)
                                            }
                                        } else {
                                            isSourceChanged = true
                                            Logger.debug("oldMasterConfigVersion is null means 1st ad request")
                                        }

                                    } else {
                                        isSourceChanged = true
                                    }
                                } else {
                                    isSourceChanged = true
                                    Logger.debug(b.adspotId + " :adspot does not have multi ad node")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A parse failure is reported, and the request still goes on with whatever
                        // was decided so far.
                        Logger.warn("Error in onSuccess() of masterConfig " + AdUtils.getStackTraceString(e))
                        AdUtils.reportError(
                            b.context,
                            b.adspotId,
                            TorneVanInfo.Severity.HIGH,
                            "EXCEPTION_AFTER_ON_SUCCESS_OF_MASTER_CONFIG",
                            e.toString(),
                            adController?.getReportFlags(),
                            null,
                            "onSuccessOfMasterConfigResponse",
                            "JioAdViewController",
                            adController?.isMeasured(),
                            null
                        )
                    }

                    // The te value is passed on only when it is non-empty and the context is an
                    // Activity; otherwise adData is cleared and an empty string is passed.
                    if (adData == null || TextUtils.isEmpty(adData) || context !is Activity) {
                        adData = null
                        loadAd(isSourceChanged, b, "")
                    } else {
                        loadAd(isSourceChanged, b, adData!!)
                    }
                } else {
                    loadAd(isSourceChanged, b, "")
                }
            } else {
                loadAd(isSourceChanged, b, "")
            }

        }

    }

    /**
     * Checks the wrapped answer form: statusCode and success must both be present, and only status
     * 200 with success true parses result into adLayout. A missing key throws inside getString and
     * the answer is dropped after a warning. Any other status logs the errors array and reports a
     * no fill.
     */
    private fun parseNativeOrDynamicJsonResponse(obj: JSONObject) {
        try {
            Logger.debug("inside parseNativeOrDynamicJsonResponse")
            var statusCode = 0
            var jsonResp = false
            if (!TextUtils.isEmpty(obj.getString("statusCode")) && !TextUtils.isEmpty(obj.getString(
                            "success"
                    ))
            ) {
                statusCode = obj.optInt("statusCode")
                jsonResp = obj.getBoolean("success")
            }
            if (statusCode == 200 && jsonResp) {
                val resultObject = obj.getJSONObject("result")
                adLayout?.parseNativeJson(resultObject)
            } else {
                Logger.warn("Error while getting json response")
                val errors = obj.getJSONArray("errors")
                val errorMessage: MutableList<String> = ArrayList()
                for (i in 0 until errors.length()) {
                    errorMessage.add(errors.getString(i))
                    Logger.warn("Error List: " + errorMessage)
                }
                val errorModel =
                        AdError.create(AdErrorType.ERROR_NOFILL)
                errorModel.setMessage("No Ad in Inventory")

                adController?.logError(
                        errorModel,
                        false,
                        TorneVanInfo.Severity.HIGH,
                        getCompanionUrl(),
                        "parseNativeOrDynamicJsonResponse",
                        "JioAdViewController"
                )
            }
        } catch (e: JSONException) {
            Logger.warn(AdUtils.getStackTraceString(e))
        }
    }

    /**
     * Runs the impression header's value as JavaScript in the prepared web view:
     * evaluateJavascript on KitKat and later, a javascript: URL before that. Without a web view or
     * header nothing happens, and any exception is swallowed.
     */
    private fun sendImpressionHeader() {
        try {
            val impressionHeader = getResponseHeader(AdRequestParam.Jio_IM)
            Logger.debug("impressionHeader: $impressionHeader")
            if (!TextUtils.isEmpty(impressionHeader)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webViewHandler?.evaluateJavascript(impressionHeader!!, null)
                } else {
                    webViewHandler?.loadUrl("javascript: $impressionHeader")
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Hands the VAST holder to the shared session registry before an interstitial is shown.
     */
    private fun registerWithSessionRegistry() {
        AdSessionRegistry.Companion.obtainInstance().setListener(vastController as BaseAdHolder?)
    }

    private var isInitialized: Boolean = false
    private var isPrepared: Boolean = false
    private var count: Int = 0
    private var animation: Animation? = null
    /**
     * Previous native tracker, kept for destruction on refresh; setAdListener can also set it.
     */
    private var adListener: NativeAdTracker? = null
    private var adWidth: Int = 0
    private var podIndex: Int = 0

    private fun requestAd(isRetry: Boolean) {
        try {
            Logger.info("${adSpot?.adSpotId} :" + "inside requestAd() ")
            // Without a context, without a spot, with an empty spot id or with a request timeout
            // of 0 the method gives up silently, reporting no error.
            if (context != null) {
                /*
                 * Conditions to check all the valid values before moving ahead.
                 * 1. context(should not be null)
                 * 2. adspotid(should not be null)
                 * 3. requesttimeout(should not be 0)
                 */
                if (adSpot == null
                    || TextUtils.isEmpty(adSpot?.adSpotId)
                    || (adSpot != null && adSpot?.requestTimeout == 0)
                ) {
                    return
                }
                // The spot's ad sequencing rules (the answer's adseq header) may hold the request back;
                // the block reaches the listener as ERROR_REQUEST_BLOCKED.
                if (isAdRequestBlocked(context!!)) {
                    return
                }

                // The request model is built before the PRISM check, so both branches start from
                // the same targeting, metadata and size.
                val b = buildRequestParams()
                if (adSpot?.adType == AdInterfaceHost.AdInterfaceCallback.PRISM) {
                    // A PRISM retry sets the refresh interval to 1, which makeAdRequest's
                    // onSuccess checks to leave the answer unrendered while an xray view exists.
                    // The model's locale and page URL fields carry the xray content ids.
                    if (isRetry) {
                        b.setRefreshInterval(1)
                        b.setLocale(xrayView?.primaryContentId)
                        b.setPageUrl(xrayView?.contentId)
                        proceedWithAdRequest(b)
                    } else {
                        if (xrayView != null) {
                            // A first PRISM request needs the xray view: the dimensions become a
                            // WxH session id, and the slot covering the paused video time becomes
                            // the device id. Example: paused at 4000 ms with a slot from 3000 to
                            // 6000 sends that slot's id; with no covering slot a no fill is
                            // reported.
                            val dimensions = adController?.getDimensions()
                            if (dimensions != null) {
                                b.setSessionId(dimensions[0].toString() + "x" + dimensions[1].toString())
                            }

                            b.setDeviceId(adSpot?.let { findXraySlotAt(it.videoPausedTime) }?.slotId)
                            b.setStartTime(adSpot?.videoPausedTime!!)
                            b.setLocale(xrayView?.primaryContentId)
                            b.setPageUrl(xrayView?.contentId)
                            b.setRefreshInterval(null)
                            if (!TextUtils.isEmpty(b.getDeviceId())) {
                                proceedWithAdRequest(b)
                            } else {
                                val error: AdError = AdError.create(
                                    AdError.AdErrorType.ERROR_NOFILL
                                )
                                error.setMessage("No slot available for given timestamp")
                                adSpot?.reportError(error, false, TorneVanInfo.Severity.HIGH, "", "requestAd", "JioAdViewController")
                            }
                        }
                    }
                } else {
                    // Non-PRISM: while the fibo timer runs, the cached master config is used. A
                    // new app session, an expired config or a queued request go through
                    // fetchMasterConfig, and only a running session with a fresh config and no
                    // queue goes straight on.
                    if (AdCacheStore.isTimerRunning(packageName2 ?: "")) {
                        Logger.debug("Fibo timer is running, no need to fetch master config again")
                        proceedWithAdRequest(b)
                    } else {
                        val currentTime = System.currentTimeMillis()
                        val expiryTime: Long = AdCacheStore.getMasterConfigExpiry(context!!, packageName2 ?: "")!!
                        Logger.debug("${b.adspotId} :" + "Current time: $currentTime and master config Expiry time: $expiryTime")
                        Logger.debug("is AppSession Already Running: " + AdCacheStore.isAppSessionRunning(packageName2))
                        if (!AdCacheStore.isAppSessionRunning(packageName2)) {
                            Logger.debug("New app session so fetching master config")
                            fetchMasterConfig(b)
                        } else if (currentTime >= expiryTime) {
                            Logger.debug("master config is expired so fetching again")
                            fetchMasterConfig(b)
                        } else {
                            if (!AdCacheStore.isRequestQueued(packageName2 ?: "")) {
                                proceedWithAdRequest(b)
                            } else {
                                Logger.debug("Adding ad request into request queue")
                                fetchMasterConfig(b)
                            }
                        }
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.warn(AdUtils.getStackTraceString(e))
        }
    }

    /**
     * Resolves the ad size.
     *
     * Resolution order:
     *  1. LayoutParams of the adSpot view (or its parent ViewGroup) with a concrete width or height.
     *  2. Fixed defaults for INFEED / CONTENT_STREAM.
     *
     * Returns [0, 0] for DYNAMIC_DISPLAY ads and all other cases.
     */
    private fun resolveAdSize(): IntArray {
        // DYNAMIC_DISPLAY ads get no fixed size
        if (adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY) return intArrayOf(0, 0)

        // --- Step 1: layout params of the ad spot or its parent ---
        val lp = adSpot?.layoutParams
            ?: adSpot?.parent?.let { (it as ViewGroup).layoutParams }
        if (lp != null) {
            // Example: width 600 with height MATCH_PARENT is not both flag values, so [600, -1] is
            // returned with the -1 flag passed through as it is.
            val isExactOrWrap = (lp.height in listOf(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    &&
                    (lp.width in listOf(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Honour the layout params when at least one side carries a concrete value
            if (!isExactOrWrap) return intArrayOf(lp.width, lp.height)
        }

        // --- Step 2: defaults for INFEED / CONTENT_STREAM ---
        return when (adType) {
            AdInterfaceHost.AdInterfaceCallback.INFEED -> {
                // Tablets and device type 4 get 728x90, other devices 320x50, both converted from
                // dp to pixels.
                if (AdUtils.isTablet(context) || AdUtils.getDeviceType(context) == 4) {
                    intArrayOf(AdUtils.dpToPx(728), AdUtils.dpToPx(90))
                } else {
                    intArrayOf(AdUtils.dpToPx(320), AdUtils.dpToPx(50))
                }
            }
            AdInterfaceHost.AdInterfaceCallback.CONTENT_STREAM -> {
                intArrayOf(AdUtils.dpToPx(300), AdUtils.dpToPx(250))
            }
            else -> {
                intArrayOf(0, 0)
            }
        }
    }

    private fun fetchMasterConfig(b: AdRequestModel) {
        if (context != null) {

            /*
             * With a package name that is not blocked the request goes ahead directly;
             * otherwise the master config is fetched first.
             */
            if (!TextUtils.isEmpty(adSpot?.packageName) && !AdCacheStore.isPackageBlocked(context!!)) {
                proceedWithAdRequest(b)
                return
            }

            // Both outcomes of the master config call continue with the request, so a failed
            // config fetch does not stop the ad; a destroyed controller runs onDestroy instead.
            val callback = object : AdLoadCallback {
                override fun onSuccess(successResponse: String?, headers: Map<String?, String?>?) {
                    if (adController != null && !adController!!.getIsExpanded()) {
                        proceedWithAdRequest(b)
                    } else {
                        Logger.debug("JioAdView object already destroyed in onsuccess on masterConfigFetch")
                        onDestroy()
                    }
                }

                override fun onError(responseCode: Int, errorMesage: Any?) {
                    if (adController != null && !adController!!.getIsExpanded()) {
                        proceedWithAdRequest(b)
                    } else {
                        Logger.debug("JioAdView object already destroyed in onerror on masterConfigFetch")
                        onDestroy()
                    }

                }
            }
            // Calling Master config API
            AdCacheStore.requestMasterConfig(callback, context!!, packageName2 ?: "")
        } else {
            // Without a context the request goes on directly.
            proceedWithAdRequest(b)
        }
    }

    /**
     * A substring test, so application/json; charset=utf-8 also matches. isXmlContentType below
     * works the same way for application/xml.
     */
    private fun isJsonContentType(headers: Map<String, String>?): Boolean {
        return headers != null && headers.containsKey(AdRequestParam.Content_Type.label) && !TextUtils.isEmpty(
            headers[AdRequestParam.Content_Type.label]
        )
                && headers[AdRequestParam.Content_Type.label]!!.contains("application/json")
    }

    /**
     * For a registered spot, AdCacheStore picks a domain from the spot's list by its throttle
     * index. NO_FILL ends the request with a no fill, BACKUP_AD serves a stored backup ad, and any
     * other value, null included, goes to makeAdRequest as its last argument. Both special values
     * match ignoring case. An unregistered spot skips throttling and requests with a null last
     * argument.
     */
    private fun applyThrottleLogic(b: AdRequestModel, metaData: String?) {
        if (isAdSpotRegistered() && context != null && !TextUtils.isEmpty(b.adspotId)) {
            val throttleIndex = AdCacheStore.getThrottleIndex(b.adspotId!!)!!
            Logger.debug("${b.adspotId} :" + "Throttle logic enabled, index $throttleIndex")
            val domainList = AdCacheStore.getDomainList(
                context!!,
                b.adspotId!!,
                packageName2 ?: ""
            )
            val domainName = AdCacheStore.selectDomain(b.adspotId!!, domainList, throttleIndex)
            Logger.debug("${b.adspotId} :" + "Selected Domain name: $domainName")
            if (domainName != null && domainName.equals("NO_FILL", ignoreCase = true)) {
                val error: AdError = AdError.create(AdError.AdErrorType.ERROR_NOFILL)
                error.setMessage("No Ad in Inventory")
                adController!!.onAdError(error, true, TorneVanInfo.Severity.HIGH, "", "isThrottleLogicEnabled()", "JioAdViewController")
            } else if (domainName != null && domainName.equals(
                    "BACKUP_AD",
                    ignoreCase = true
                )
            ) {
                retrieveAndProcessLocalAd(false)
            } else {
                makeAdRequest(cooldownActive, b, metaData, domainName)
            }
        } else {
            Logger.debug("Throttle logic disabled")
            makeAdRequest(cooldownActive, b, metaData, null)
        }
    }

    /**
     * Starts a countdown of the controller's current position in seconds, so 60 gives 60000 ms,
     * and closes all ads on the spot when it ends; count only records ticks. This timer lives in
     * timer, apart from the pod timeout timer in adTimer.
     */
    private fun startVastPodTimer() {
        if (adController != null) {
            count = 0
            Logger.debug("Starting Vast Pod Timer")

            timer = object : CountDownTimer((adController!!.currentPosition * 1000).toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    count = count + 1
                }

                override fun onFinish() {
                    Logger.debug("Ad pod time up. Closing All ads")
                    adSpot?.closeAllAds()
                }
            }.start()
        }
    }

    /**
     * Downloads one media file into the cache; callers pass the ad id as dirPath. Audio spots use
     * the audio key and media type, the rest video. On completion the file result's data text goes
     * to processCachedData, which expects the path#adId form. A null result map is a failure,
     * while a missing entry does nothing. Exceptions while starting are only logged.
     */
    private fun cacheVideo(url: String, dirPath: String, key: String) {
        Logger.debug("Inside cacheVideo...")
        try {
            val urlList = hashMapOf<String, String?>()
            val mediaType: JioAds.AdMediaType
            val name: String

            if (adType == AdInterfaceHost.AdInterfaceCallback.INSTREAM_AUDIO) {
                urlList["audio"] = url
                mediaType = JioAds.AdMediaType.AUDIO
                name = "jioAudio"
            } else {
                urlList["video"] = url
                mediaType = JioAds.AdMediaType.VIDEO
                name = "jioVideo"
            }
            context?.let {
                MediaCacheDownloader(
                    it,
                    urlList,
                    dirPath,
                    name,
                    true,
                    mediaType,
                    object : MediaCacheDownloader.DownloadCallback {
                        override fun onComplete(results: Map<String, MediaCacheDownloader.FileResult>?) {
                            if (results != null) {
                                var filePath: String? = null
                                if (adType == AdInterfaceHost.AdInterfaceCallback.INSTREAM_AUDIO) {
                                    val audioFile =
                                        results["audio"]
                                    filePath = audioFile?.data?.toString()
                                } else {
                                    val videoFile =
                                        results["video"]
                                    filePath = videoFile?.data?.toString()
                                }
                                filePath?.let {
                                    processCachedData(it)
                                }
                            } else {
                                handleCacheFailure()
                            }

                        }
                    },
                    false,
                    key
                ).start()
            }
        } catch (e: java.lang.Exception) {
            Logger.warn("Exception while storing video ad ${AdUtils.getStackTraceString(e)}")
        }
    }

    private fun isXmlContentType(headers: Map<String, String>?): Boolean {
        return headers != null && headers.containsKey(AdRequestParam.Content_Type.label) && !TextUtils.isEmpty(
            headers[AdRequestParam.Content_Type.label]
        )
                && headers[AdRequestParam.Content_Type.label]!!.contains("application/xml")
    }

    /**
     * Returns the two values stored by setDimensions with type 6, or null when either is -1.
     * Before any such call both are 0.
     */
    fun getDimensions(): IntArray? {
        return if (adCount != -1 && adWidth != -1) intArrayOf(adWidth, adCount) else null
    }

    /**
     * Returns adListener: the tracker set through setAdListener or the one replaced in
     * parseAndDownloadAdJson, not the current adInterface.
     */
    val nativeAdTracker: NativeAdTracker?
        get() = adListener

    /** The id of the VAST ad shown (its media row's id), whose click URL a native video ad opens. */
    val adTrackingId: String?
        get() = companionUrl

    val adPodCount: Int
        get() {
            Logger.debug(
                adSpot?.adSpotId + ": " + "getting adpod count from instream class= " + instreamAd.toString()
            )
            return instreamAd?.getAdPodCount() ?: 0
        }

    val isDestroyed: Boolean
        get() = adReady

    /**
     * Fetches the PRISM slot file for a content id from the CDN, under /prism/ in production and
     * /preprodprism/ otherwise, ending in _warmup.json or .json after the package and content id.
     * A normal fetch parses the slots into xrayView, then either refreshes the PRISM data at the
     * paused time or fires the warmup fetch. A warmup 404 sets the item count to 1 and retries the
     * ad request on a worker; an error while updating PRISM reports an unlinked spot.
     */
    fun fetchSlotFile(contentId: String, isWarmup: Boolean, isUpdatePrism: Boolean) {
        Logger.debug("${adSpot?.adSpotId} Calling cdn slot file api")
        val networkRequest = NetworkRequest(0, null, null, adSpot?.requestTimeout, object : AdLoadCallback {
            override fun onError(responseCode: Int, errorMesage: Any?) {
                Logger.warn("Error while fetching slot file.responseCode= $responseCode")
                if (isWarmup && responseCode == 404) {
                    getXrayView()?.setItemCount(1)
                    Executors.newFixedThreadPool(1)
                        .submit(Runnable { requestAd(true) })

                } else if (isUpdatePrism) {
                    val error: AdError = AdError.create(
                        AdError.AdErrorType.ERROR_ADSPOT_NOT_LINKED
                    )
                    error.setMessage("Content Id not set")
                    adController?.onAdError(error, false, null, null, null, null)
                }
            }

            override fun onSuccess(successResponse: String?, headers: Map<String?, String?>?) {
                if (isWarmup) {
                    Logger.debug("warmup api called successfully")
                } else {
                    Logger.printLong(successResponse)
                    setXrayView(XrayViewParser.parse(successResponse))
                    if (isUpdatePrism) {
                        adSpot?.videoPausedTime?.let {
                            adSpot?.updatePrismData(
                                adSpot?.prismContainer,
                                it,
                                false,
                                adSpot?.metaData
                            )
                        }
                    } else {
                        fetchSlotFile(contentId, true, false)
                    }
                }

            }
        }, true
        )
        val url: String = if (isWarmup) {
            if (JioAds.getInstance().getEnvironment() == JioAds.Environment.PROD) {
                PlayerConfig.cdnUrl + "/prism/" + context?.packageName + "/" + contentId + "_warmup.json"
            } else {
                PlayerConfig.cdnUrl + "/preprodprism/" + context?.packageName + "/" + contentId + "_warmup.json"
            }

        } else {
            if (JioAds.getInstance().getEnvironment() == JioAds.Environment.PROD) {
                PlayerConfig.cdnUrl + "/prism/" + context?.packageName + "/" + contentId + ".json"
            } else {
                PlayerConfig.cdnUrl + "/preprodprism/" + context?.packageName + "/" + contentId + ".json"
            }
        }
        Logger.debug(url)
        networkRequest.execute(url)
    }

    /**
     * Replaces the whole header map; nothing from the previous answer is kept.
     */
    fun setMasterConfig(masterConfig: Map<String, String>?) {
        adParams = masterConfig
    }

    /**
     * Valid unless the PGM expiry header holds an epoch time in milliseconds that has passed. No
     * map, no header or an unparsable value all count as valid.
     */
    val isConfigValid: Boolean
        get() = if (adParams == null || adParams!!.isEmpty() || !adParams!!.containsKey(
                AdRequestParam.PGM_EXPIRY.label
            )
        ) {
            true
        } else try {
            val cal = Calendar.getInstance()
            val expiryTime = adParams!![AdRequestParam.PGM_EXPIRY.label]!!.toLong()
            expiryTime > cal.timeInMillis
        } catch (e: Exception) {
            true
        }

    private var playerStateHandler: PlayerStateHandler? = null
    private var adRetry: Int = 0

    fun setDynamicSizes(dynamicSizes: List<PlayerConfig.BannerSize>) {
        this.dynamicSizes = dynamicSizes
    }

    fun setCompleted(completed: Boolean) {
        isPlaying = completed
    }

    fun getAdEventListener(): NativeAdData? {
        return adLayout
    }

    /**
     * Collects what the request sends: the spot's id, metadata, package and timeout, the
     * controller's creative data and flags, the merged targeting map from getRequestParams, the
     * saved local store and the requested size as WxH. Example: dimensions 320 and 50 give 320x50;
     * no dimensions give null.
     */
    fun buildRequestParams(): AdRequestModel {
        var dimension: String? = null

        try {
            val dims = adController?.dimensions
            if (dims != null) {
                dimension = dims[0].toString() + "x" + dims[1]
            }
        } catch ( e: Exception) {
            dimension = null
        }

        return AdRequestModel(
            context,
            adSpot?.getAdSpotId(),
            getRequestParams(),
            adSpot?.getRemoveMetaKeys(),
            adSpot?.getOrientationType(),
            adController?.isSkipped,
            adSpot?.getPackageName(),
            adSpot?.getMetaData(),
            adController?.creativeId,
            adController?.vastXml,
            adSpot?.getRequestTimeout(),
            getRequestExtras(),
            adController?.isLooping,
            adSpot?.getAdType(),
            dynamicSizes,
            adController?.volume ?: 0,
            adSpot?.isRequestFlagEnabled(),
            dimension
        )
    }

    /**
     * For a dynamic display at progress 1 the result is the controller's isSkipped flag; in every
     * other case it is whether the main image delay has passed.
     */
    fun isDynamicDisplay(): Boolean {
        return if (adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY) {
            if (adController != null && adController?.progress == 1) {
                adController?.isSkipped!!
            } else {
                imageDelayExpired
            }
        } else imageDelayExpired
    }

    fun getHeaderData(): AdRequest? {
        return audioAdRequest
    }

    fun getCreativeId(): Map<String, String>? {
        return adParams
    }

    /**
     * Custom native gives its media URL, instream video asks the VAST holder for the media URL of
     * the first media row's ad id, and other types give null.
     */
    fun getCreativeUrl(): String? {
        return when (adType) {
            AdInterfaceHost.AdInterfaceCallback.CUSTOM_NATIVE -> adLayout?.mediaUrl
            AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO -> {
                companionUrl?.let {
                    (vastController as VastAdController).getAdDetails(companionUrl!!).getMediaUrl()
                }
            }

            else -> null
        }
    }

    /**
     * Drops the stored body; in multi-ad mode a later handleAdResponse then finds it empty and
     * falls back to a backup ad.
     */
    fun clearClickId() {
        adResponse = null
    }

    fun getAdModel(): InstreamAdHandler? {
        return instreamAd
    }

    /**
     * True only when the priority streaming header is exactly 1; it is passed to getMediaFiles
     * wherever media rows are read.
     */
    val isPriorityStreaming: Boolean
        get() = adParams != null && adParams!!.isNotEmpty() && adParams!!.containsKey(PlayerConfig.AdRequestParam.Jio_PRIORITY_STREAMING.label) && "1" == adParams!![PlayerConfig.AdRequestParam.Jio_PRIORITY_STREAMING.label]

    /**
     * Applies the saved sequencing header against local counters. Once the local show count
     * reaches the header's sh, requests are blocked while the sl interval in minutes runs, or,
     * with no interval, for sk requests; afterwards the counters reset to 0 and requests go
     * through. Example: header sh 1, sk 2, sl 0 blocks the next two requests, then resets. A local
     * show count below sh, no saved header or any exception allows the request.
     */
    fun isAdRequestBlocked(context: Context): Boolean {
        try {
            val pref = OfflineCachePrefs
            val headerObj = pref.getValue(
                context,
                0,
                "ad_seq_and_blk_pref",
                "adspotSequenceHeader_" + adSpot!!.getAdSpotId(),
                ""
            ) as String
            if (!TextUtils.isEmpty(headerObj)) {
                val headerResponse = JSONObject(headerObj)

                var localHeaderObj: String = pref.getValue(
                    context,
                    0,
                    "ad_seq_and_blk_pref",
                    "adspotSequenceLocal_" + adSpot!!.getAdSpotId(),
                    ""
                ) as String

                // Without local counters the spot starts from zero, with sl, sk and sh all 0.
                if (TextUtils.isEmpty(localHeaderObj)) {
                    localHeaderObj =
                        "{\"sl\":0,\"sk\":0,\"sh\":0,\"ad-request-cycle-completed\":false}"
                }

                val localResponse = JSONObject(localHeaderObj)

                val headerAdRequestSkipCounter = headerResponse.optInt("sk")
                val headerShowAdCounter = headerResponse.optInt("sh")
                val headerAdRequestInterval = headerResponse.optInt("sl")
                var localAdRequestInterval = localResponse.optLong("sl")
                val localAdRequestSkipCounter = localResponse.optInt("sk")
                val localShowAdCounter = localResponse.optInt("sh")

                Logger.debug(
                    adSpot?.getAdSpotId() + ": headerAdRequestSkipCounter: " + headerAdRequestSkipCounter + " ," +
                            "headerShowAdCounter: " + headerShowAdCounter + " ," +
                            "localAdRequestSkipCounter: " + localAdRequestSkipCounter +
                            " ,localShowAdCounter: " + localShowAdCounter
                )

                if (localShowAdCounter >= headerShowAdCounter) {
                    // The show limit was just reached: start the block interval from now
                    if (headerShowAdCounter == localShowAdCounter) {
                        val millis: Long = (headerAdRequestInterval * 60 * 1000).toLong()

                        localAdRequestInterval = System.currentTimeMillis() + millis
                        localResponse.put("sl", localAdRequestInterval)
                    }

                    val isLocalAdRequestInterval = headerAdRequestInterval > 0

                    // Interval mode with no skip limit: each blocked request also raises the local
                    // show count, so on later calls it is above sh and the interval start is not
                    // moved again. Example: sh 3, sk 0, sl 10 blocks every request for ten minutes
                    // after the third show.
                    if ((headerAdRequestSkipCounter <= 0) && isAdRequestThrottled(localResponse)) {
                        localResponse.put(
                            "sh",
                            localShowAdCounter + 1
                        )

                        storeAdSequence(localResponse.toString(), false)

                        val error = AdError.create(AdError.AdErrorType.ERROR_REQUEST_BLOCKED)
                        error.setMessage(
                            "Ad request blocked for " + AdUtils.formatDuration(
                                localAdRequestInterval - System.currentTimeMillis()
                            )
                        )
                        adController?.logError(
                            error, false,
                            TorneVanInfo.Severity.HIGH, "",
                            "isAdRequestBlock", "JioAdViewController"
                        )
                        return true
                    }

                    // Count mode with no interval: each call raises sk and sh and blocks while sk
                    // stays within the header's sk. The message uses the skip count read before
                    // this call, so with a limit of 2 it first says 2 requests, then 1.
                    if (!isLocalAdRequestInterval && updateSkipCounts(
                            localResponse,
                            headerResponse
                        )
                    ) {
                        val adRequestSkip = headerAdRequestSkipCounter - localAdRequestSkipCounter
                        Logger.warn("Cache ad request blocked for $adRequestSkip request")
                        val error = AdError.create(AdError.AdErrorType.ERROR_REQUEST_BLOCKED)
                        error.setMessage("Ad request request blocked for " + adRequestSkip + " request")
                        adController?.logError(
                            error, false,
                            TorneVanInfo.Severity.HIGH, "",
                            "isAdRequestBlock", "JioAdViewController"
                        )
                        return true

                    } else if (updateSkipCounts(
                            localResponse,
                            headerResponse
                        ) && isAdRequestThrottled(localResponse)
                    ) {
                        // With both an interval and a skip limit, a request is blocked only while
                        // the skip count is still within the limit and the interval is still
                        // running.
                        val error = AdError.create(
                            AdError.AdErrorType.ERROR_REQUEST_BLOCKED
                        )
                        error.setMessage(
                            "Ad request blocked for " + AdUtils
                                .formatDuration(localAdRequestInterval - System.currentTimeMillis())
                        )
                        adController?.logError(
                            error, false,
                            TorneVanInfo.Severity.HIGH, "",
                            "isAdRequestBlock", "JioAdViewController"
                        )
                        return true
                    }

                    // Reached once no block applies: the local counters go back to 0, so the next
                    // cycle counts shows from scratch.
                    localResponse.put("sk", 0)
                    localResponse.put("sh", 0)
                    localResponse.put("sl", 0)
                    storeAdSequence(localResponse.toString(), false)
                }
            }
        } catch (e: Exception) {
            Logger.warn(AdUtils.getStackTraceString(e))
        }
        return false
    }

    fun setAdRequestInProgress(inProgress: Boolean) {
        adReady = inProgress
    }

    fun getAdTypeCode(): Int {
        return getIntHeader(PlayerConfig.AdRequestParam.Jio_AD_TYPE)
    }

    fun getMediationSelector(): MediationSelector? {
        return adCache
    }

    fun getAdInterface(): NativeAdTracker? {
        return adInterface
    }

    /**
     * Reads the rewarded header as a Long, or null when it is missing or empty; a non-numeric
     * value throws to the caller.
     */
    fun getRewardedValue(): Long? {
        if (adParams != null && adParams!!.isNotEmpty() && adParams!!.containsKey(
                PlayerConfig.AdRequestParam.Jio_REWARDED.label
            ) && !TextUtils.isEmpty(adParams!![PlayerConfig.AdRequestParam.Jio_REWARDED.label])
        ) {
            return adParams!![PlayerConfig.AdRequestParam.Jio_REWARDED.label]?.toLong()

        }
        return null
    }

    fun getAdViewManager(): AdRenderer? {
        return adDisplayData
    }

    fun getAdSession(): AdController? {
        return adController
    }

    fun getXrayController(): JioXrayAdViewController? {
        return xrayController
    }

    fun getAdQueue(): JSONArray? {
        return adQueue
    }

    fun updatePlayerState(completed: Boolean) {
        if (adController != null && adController!!.isLoaded) {
            playerStateHandler?.onPlayerStateChanged(completed)
        }
    }

    /**
     * In multi-ad mode with a package name set, trust comes from AdCacheStore.isMultiAdEnabled;
     * otherwise the trusted app header must be exactly 1. processResponse uses this to let an
     * already loaded controller take another answer.
     */
    fun isTrustedApp(): Boolean {
        if (adSpot != null && context != null && !TextUtils.isEmpty(adSpot!!.getPackageName()) && cooldownActive) {
            val isMulti: Boolean =
                AdCacheStore.isMultiAdEnabled(context!!)
            Logger.debug(
                "${adSpot?.getAdSpotId()}: inside isTrustedApp MultiEnabled $isMulti"
            )
            return isMulti
        } else if (adParams != null && adParams!!.containsKey(
                PlayerConfig.AdRequestParam.Jio_TRUSTED_APP.label
            )
        ) {
            val trusted: String? = adParams!![PlayerConfig.AdRequestParam.Jio_TRUSTED_APP.label]
            Logger.debug(
                "${adSpot?.getAdSpotId()}: inside isTrustedApp single ad $trusted"
            )
            return "1" == trusted
        }
        return false
    }

    /**
     * Parses a header as an Int, returning 0 when the map, key or value is missing or the value is
     * not a number. The ad type header is further limited to 5, 7, 8, 9 and 11: 7 returns 7, while
     * 6 returns 0.
     */
    fun getIntHeader(responseHeaderKeys: PlayerConfig.AdRequestParam): Int {
        if (responseHeaderKeys == PlayerConfig.AdRequestParam.Jio_AD_TYPE) {
            if (adParams != null) {
                if (adParams!!.containsKey(PlayerConfig.AdRequestParam.Jio_AD_TYPE.label)) {
                    if (!TextUtils.isEmpty(adParams!![PlayerConfig.AdRequestParam.Jio_AD_TYPE.label])) {
                        try {
                            val adType =
                                adParams!![PlayerConfig.AdRequestParam.Jio_AD_TYPE.label]!!
                                    .toInt()
                            if (adType == 5 || adType == 7 ||
                                adType == 11 || adType == 8 || adType == 9
                            ) {
                                return adType
                            }
                        } catch (ignored: NumberFormatException) {
                        }
                    }
                }
            }
            return 0
        }
        if (adParams != null) {
            if (adParams!!.containsKey(responseHeaderKeys.label)) {
                if (!TextUtils.isEmpty(adParams!![responseHeaderKeys.label])) {
                    try {
                        return adParams!![responseHeaderKeys.label]!!.toInt()
                    } catch (ignored: NumberFormatException) {
                    }
                }
            }
        }
        return 0
    }

    fun getAdDuration(): Long {
        return adDuration.toLong()
    }

    /**
     * The localStore header, or an empty string; saveLocalStore persists whichever is returned.
     */
    fun getLocalStoreValue(): String {
        if (adParams != null) {
            if (adParams!!.containsKey(PlayerConfig.AdRequestParam.Jio_LOCAL_STORE.label)) {
                if (!TextUtils.isEmpty(adParams!![PlayerConfig.AdRequestParam.Jio_LOCAL_STORE.label])) {
                    return adParams!![PlayerConfig.AdRequestParam.Jio_LOCAL_STORE.label]!!
                }
            }
        }
        return ""

    }

    /**
     * Returns the media location for one row. Column 9 true returns the row's URL as it is;
     * otherwise a cached path recorded for the row's ad id wins over the URL. A non-VAST model, an
     * index out of range or an empty list gives null.
     */
    fun getVastAdValue(index: Int): String? {
        try {
            val iAdProcessor =
                (vastModel as VastModel).getMediaFiles(context, adSpot, isPriorityStreaming)
            if (iAdProcessor != null && !iAdProcessor.isEmpty()) {
                val adEntry = iAdProcessor[index] as Array<*>
                val isTrue: Boolean = adEntry[9].toString().toBoolean()
                val key = adEntry[0]
                return if (isTrue) {
                    key.toString()
                } else {
                    val replaceKey = adEntry[2]!!.toString()
                    if (adParamsMap != null && !TextUtils.isEmpty(
                            adParamsMap!![replaceKey]
                        )
                    ) {
                        adParamsMap!![replaceKey]
                    } else {
                        key.toString()
                    }
                }
            }
        } catch ( ignored: java.lang.Exception) {
        }
        return null
    }

    /**
     * Returns adData, the te value settled in proceedWithAdRequest or the value last given to
     * loadAd.
     */
    fun getAdId(): String? {
        return adData
    }

    /**
     * Tears down in an order the callbacks rely on: refreshAd runs while adCallback still exists,
     * timers and the local-ad executor stop, trackers and renderers are destroyed, and then the
     * shared fields are nulled. Network and cache callbacks that arrive later find adController
     * null and stop. The event bus listener is removed last, and setupAdEventHandler can register
     * a new one afterwards.
     */
    fun onDestroy() {
        Logger.debug("Inside onDestroy of JioAdViewController")
        refreshAd()
        adTimer?.cancel()
        if (executor != null && !executor!!.isShutdown()) {
            executor!!.shutdownNow()
        }
        executor = null
        context = null
        adType = null
        adSpot = null
        adParamsMap = null
        interstitialType = null
        adListener?.onDestroy()
        adListener = null
        activeRenderer?.destroy()
        activeRenderer = null
        adInterface?.onDestroy()
        adInterface = null
        adRenderer?.destroy()
        adRenderer = null
        adCallback = null
        adParams = null
        adLayout = null
        vastModel = null
        vastController = null
        adContainer = null
        instreamAd = null
        adController = null
        adDisplayData = null
        interstitialAd = null
        webViewHandler = null
        adTimer?.cancel()
        adTimer = null
        adReady = false
        adEventHandler = null
        AdEventBus.getInstance()?.removeListener(adStateListener)
        adStateListener = null
        adQueue = null
    }

    fun getVastAdController(): BaseAdHolder? {
        return vastController
    }

    /**
     * Finds the click id for an ad. A cid header wins; otherwise the JIO_DATA JSON is searched:
     * under pod, or fbk when pod is absent, each campaign in cmps is checked for ads, then the url
     * key, then cid, and with neither pod nor fbk the top-level cid is used. Example:
     * pod.cmps.c1.ads.ad7.cid is returned for url ad7. Missing pieces or bad JSON give null.
     */
    fun getClickId(url: String?): String? {
        if (adParams != null && !adParams!!.isEmpty()) {
            if (adParams!!.containsKey("cid")) {
                return adParams!!["cid"]
            } else if (adParams!!.containsKey(PlayerConfig.AdRequestParam.JIO_DATA.label) &&
                !TextUtils.isEmpty(url)
            ) {

                val rsHeaderValue: String? =
                    adParams!![PlayerConfig.AdRequestParam.JIO_DATA.label]
                if (!TextUtils.isEmpty(rsHeaderValue) && !TextUtils.isEmpty(url)) {
                    try {
                        val jsonObject = JSONObject(rsHeaderValue!!)
                        if (jsonObject.has("pod") || jsonObject.has("fbk")) {
                            var podObj: JSONObject? = null
                            if (jsonObject.has("pod")) {
                                podObj = jsonObject.getJSONObject("pod")
                            } else {
                                podObj = jsonObject.getJSONObject("fbk")
                            }
                            if (podObj!!.has("cmps")) {
                                val cmpsObj = podObj.getJSONObject("cmps")
                                val cmpsKeys = cmpsObj.keys()
                                while (cmpsKeys.hasNext()) {
                                    val cmpsKey = cmpsKeys.next()
                                    val cmps = cmpsObj.getJSONObject(cmpsKey)
                                    if (cmps.has("ads")) {
                                        val advs = cmps.getJSONObject("ads")
                                        if (advs.has(url)) {
                                            val cal = advs.getJSONObject(url)
                                            if (cal.has("cid")) {
                                                return cal.getString("cid")
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (jsonObject.has("cid")) {
                            return jsonObject.getString("cid")
                        }
                    } catch (ex: java.lang.Exception) {
                        Logger.debug("Exception fetching click id from header")
                    }
                }
            }
        }
        return null
    }

    private var requestedWidth = 0
    private var height = 0
    private var adStarted = false
    /**
     * Returns the first slot whose time range contains the time, both ends included, so a slot
     * from 1000 to 5000 matches 5000. Without an xray view it returns null, and a slot missing its
     * range or ends throws.
     */
    fun findXraySlotAt(timeMillis: Long): XraySlot? {
        for (slot in xrayView?.slots ?: return null) {
            val start = slot.timeRange?.startTime!!
            if (start <= timeMillis && slot.timeRange?.endTime!! >= timeMillis) return slot
        }
        return null
    }
    /**
     * Starts the chained download of the remaining media files, only for a video or all-media
     * cache mode with video caching enabled.
     */
    fun startCachingIfNeeded() {
        if (adController?.adType != AdMediaType.VIDEO && adController?.adType != AdMediaType.ALL) return
        if (AdUtils.isCacheEnabled(context, AdMediaType.VIDEO)) downloadNextVideo()
    }

    fun dismissInterstitial() {
        interstitialAd?.forceCloseAd()

    }
    /**
     * Column 3 of the given row as text; any failure, including a non-VAST model or a bad index,
     * gives null.
     */
    fun getMediaUrlAt(index: Int): String? {
        try {
            return (vastModel as VastModel).getMediaFiles(
                context,
                adSpot,
                isPriorityStreaming()
            )?.takeIf { it.isNotEmpty() }?.let { "${it[index][3]}" }
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Throws when no headers are stored; otherwise the ad id header or null.
     */
    fun getAdIdFromHeaders(): String? {
        val params = adParams!!
        return if (params.containsKey(AdRequestParam.JIO_AD_ID.label)) params[AdRequestParam.JIO_AD_ID.label] else null
    }

    /**
     * Returns the header value, or an empty string rather than null when no headers are stored,
     * the key is missing or the value is empty, so callers test the result with TextUtils.isEmpty.
     */
    fun getResponseHeader(responseHeaderKeys: AdRequestParam): String? {
        responseHeaderKeys.label.equals(AdRequestParam.Jio_ADS_MED.label)
        var str: String? = ""
        val params = adParams?.takeIf { it.isNotEmpty() } ?: return str
        var key = responseHeaderKeys.label
        if (!params.containsKey(key) || TextUtils.isEmpty(params[key])) return str
        try {
            str = adParams?.get(key)
        } catch (e: Exception) {
        }
        return str
    }

    /**
     * Type 6 stores the values getDimensions returns, type 1 stores the size showInterstitial
     * passes to a video interstitial, and every other type is ignored.
     */
    fun setDimensions(i: Int, i2: Int, i3: Int) {
        if (i3 == 6) {
            adWidth = i
            adCount = i2
        } else {
            if (i3 != 1) return
            requestedWidth = i
            this.height = i2
        }
    }

    /**
     * Single-ad mode processes the stored body and headers directly. Multi-ad mode expects a JSON
     * answer with success true and a result; a missing body, no success node, a false success or
     * no result falls back to a backup ad. The result, tagged with the stored config's version vr,
     * is saved through AdCacheStore.storeConfig, and non-PRISM spots then serve their ad from that
     * store through retrieveAndProcessLocalAd(true).
     */
    fun handleAdResponse(adReq: AdRequestModel?) {
        if (!cooldownActive) {
            Logger.debug("Single Ad response")
            processResponse(adResponse, adParams)
            return
        }
        try {
            if (context == null || TextUtils.isEmpty(adReq?.adspotId) || TextUtils.isEmpty(adResponse)) {
                Logger.warn("adResponse is null so trying backup ad from handleResponse()")
                retrieveAndProcessLocalAd(false)
                return
            }
            val adResp = JSONObject(adResponse!!)
            if (!adResp.has("success")) {
                Logger.warn("inside isMultiAdEnabled block and success node unavailable so trying backup ads")
                retrieveAndProcessLocalAd(false)
                return
            }
            val success = adResp.optString("success")
            // success is read as text and converted ignoring case, so both a boolean true and the
            // text true pass; anything else falls back.
            if (TextUtils.isEmpty(success) || !success.toBoolean()) {
                Logger.warn("inside isMultiAdEnabled block and status is not success so trying backup ads")
                retrieveAndProcessLocalAd(false)
                return
            }
            if (!adResp.has("result")) {
                Logger.warn("MultiAd is enabled but result node is not available, trying backup ads")
                retrieveAndProcessLocalAd(false)
                return
            }
            AdCacheStore.setGlobalId(adReq!!.adspotId!!)
            val packageName2 = getPackageName2()
            val storedConfig = AdCacheStore.getStoredConfig(
                context!!,
                adReq.adspotId,
                packageName2 ?: ""
            )
            var resultObject: JSONObject? = null
            if (!TextUtils.isEmpty(storedConfig)) {
                val cacheObject = JSONObject(storedConfig!!)
                if (cacheObject.has("config")) {
                    val configObject = cacheObject.getJSONObject("config")
                    if (configObject.has("vr")) {
                        val versionCode = configObject.optString("vr")
                        Logger.debug("${adReq.adspotId} : masterConfigVersion: $versionCode")
                        resultObject = adResp.getJSONObject("result").putOpt("vr", versionCode)
                    }
                }
            }
            AdCacheStore.storeConfig(adSpot!!.adSpotId, resultObject.toString())
            Logger.debug("MultiAd is enabled and status is success")
            if (adType == AdInterfaceCallback.PRISM) processResponse(adResponse, adParams)
            else retrieveAndProcessLocalAd(true)
        } catch (e: Exception) {
            // Any exception, including a JSON parse failure or a null adSpot, is reported as
            // EXCEPTION_MASTER_CONFIG. No ad is processed afterwards.
            Logger.warn("Error in requestAd()  " + AdUtils.getStackTraceString(e))
            AdUtils.reportError(
                context,
                adSpot?.adSpotId,
                Severity.HIGH,
                "EXCEPTION_MASTER_CONFIG",
                e.toString(),
                adController?.getReportFlags(),
                null,
                "makeAdRequest:onSuccess",
                "JioAdViewController",
                adController?.isMeasured,
                null
            )
        }
    }

    /**
     * adStarted gates getCompanionHtml, which builds markup only after this has been set true.
     */
    fun setFinished(z: Boolean) {
        adStarted = z
    }

    /**
     * Used for displaying ad when one is available
     *
     * @param view View to be shown
     */
    fun showAdView(view: View) {
        // The fade-in animation is loaded once: the controller's position value is used as an
        // animation resource id, otherwise the fadein animation resource is looked up by name, and
        // the same animation is reused on later calls.
        if (fadeInAnimation == null) {
            val integer = adController?.position
            if (integer == null) {
                Logger.debug(adSpot!!.adSpotId + ": using default refresh fade in animation")
                fadeInAnimation = AnimationUtils.loadAnimation(
                    context,
                    context!!.resources.getIdentifier("fadein", "anim", context!!.packageName)
                )
            } else {
                fadeInAnimation =
                    AnimationUtils.loadAnimation(context, integer)
            }
        }
        // The native render step waits until the fade-in ends.
        fadeInAnimation!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                renderNativeAd(false)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        // A view still attached elsewhere is detached first, since Android throws when adding a
        // view that already has a parent.
        if (view.parent != null) {
            (view.parent as ViewGroup).removeView(view)
        }
        adSpot!!.addView(view)
        view.startAnimation(fadeInAnimation)
    }

    /**
     * Used for processing the response received (initial processing for controller)
     *
     * @param adResponse Ad response to be processed
     */
    fun processAdResponse(adResponse: Any?) {
        // The model is stored before the destroyed check, so getters that read vastModel see it
        // even when no processing follows.
        vastModel = adResponse
        if (context == null || adSpot == null) {
            return
        }
        // An empty model is a no fill: a ready video spot reports it itself, and otherwise the
        // controller logs it.
        if (adResponse == null || adResponse == "") {
            adController?.setAdState(AdState.FAILED)
            val adError = AdError.create(AdErrorType.ERROR_NOFILL)
            adError.setMessage("No ad in inventory")
            if (isReadyToShow() && adController != null && adController!!.isVideo) {
                adSpot?.reportError(adError, true)
                return
            }
            adController?.logError(
                adError,
                true,
                Severity.HIGH,
                getCompanionUrl(),
                "processVideoAd",
                "JioAdViewController"
            )
            return
        }
        if (adResponse is VastModel) {
            val adsModel = adResponse
            val adUrlInfoList = adsModel.getMediaFiles(context, adSpot, isPriorityStreaming())
            Logger.debug(adSpot?.adSpotId + ": Total ad url " + adUrlInfoList?.size)
            // With media rows the ad counts as received before any caching starts.
            if (adUrlInfoList != null && adUrlInfoList.size > 0) {
                notifyAdReceived()
                var isFileAlreadyCached = false
                // Column 9 false marks a row this method may cache, and a name in column 8
                // overrides column 7. A non-streaming row already in the cache gets its path
                // recorded and is not downloaded again.
                if (adUrlInfoList.get(0)[9] == false) {
                    val videoUrl = adUrlInfoList.get(0)[0]!!.toString()
                    val mediaType = adUrlInfoList.get(0)[1]!!.toString()
                    val adId = adUrlInfoList.get(0)[2]!!.toString()
                    var name = adUrlInfoList.get(0)[7]!!.toString()
                    val offlineName = adUrlInfoList.get(0)[8]?.toString()
                    Logger.debug(adSpot?.adSpotId + ": videoUrl " + videoUrl)
                    Logger.debug(adSpot?.adSpotId + ": adId " + adId)
                    if (!offlineName.isNullOrEmpty()) {
                        name = offlineName
                    }
                    if (context != null && adsModel.getMediaTypeAt(0) != "streaming") {
                        val cachePath = AdUtils.getCachedFilePath(videoUrl, OfflineCachePrefs.getPrefs(context!!, "video_cache_pref"), name)
                        if (cachePath != null) {
                            isFileAlreadyCached = true
                            adParamsMap?.put(adId, cachePath)
                        }
                        Logger.debug("isFileCached already from processVideoAd= $isFileAlreadyCached")
                    }
                    val isCacheEnabled = AdUtils.isCacheEnabled(
                        context,
                        (if (adType == AdInterfaceCallback.INSTREAM_AUDIO) AdMediaType.AUDIO else AdMediaType.VIDEO)
                    )
                    Logger.debug("getCacheMode()= " + adController?.adType)
                    if (adController?.adType == AdMediaType.VIDEO || adController?.adType == AdMediaType.AUDIO || adController?.adType == AdMediaType.ALL) {
                        // Caching runs only for a video, audio or all-media cache mode with
                        // caching enabled, for a file not yet cached and not streaming; refreshAd
                        // is called before the download starts.
                        if (isCacheEnabled && !isFileAlreadyCached && mediaType != "streaming") {
                            Logger.debug("Attempting Video/Audio Caching...")
                            if (vastModel is VastModel) {
                                refreshAd()
                                cacheVideo(videoUrl, adId, name)
                            }
                        }
                    }
                }
                // Preparation is posted to the main looper without waiting for the download; when
                // the file arrives, processCachedData re-prepares a renderer that is still idle.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        prepareVastAd(false)
                    }
                })
                return
            }
            // A VAST model without media rows is a rendition error for the VAST-only types; the
            // native types check their parsed elements below.
            if (adType == AdInterfaceCallback.INSTREAM_VIDEO || adType == AdInterfaceCallback.INTERSTITIAL || adType == AdInterfaceCallback.INSTREAM_AUDIO) {
                val adError = AdError.create(AdErrorType.ERROR_RENDITION_ERROR)
                adController?.logError(
                    adError,
                    true,
                    Severity.HIGH,
                    getCompanionUrl(),
                    "processVideoAd",
                    "JioAdViewController"
                )
                return
            } else if (adType == AdInterfaceCallback.CONTENT_STREAM || adType == AdInterfaceCallback.DYNAMIC_DISPLAY) {
                // Content stream and dynamic display need a title to count as received.
                if (TextUtils.isEmpty(adLayout?.getTitle())) {
                    val adError = AdError.create(AdErrorType.ERROR_RENDITION_ERROR)
                    adError.setMessage("Insufficient elements for Content Stream Native Ad")
                    adController?.logError(
                        adError,
                        true,
                        Severity.HIGH,
                        getCompanionUrl(),
                        "processVideoAd",
                        "JioAdViewController"
                    )
                    return
                } else {
                    notifyAdReceived()
                    return
                }
            } else if (adType == AdInterfaceCallback.CUSTOM_NATIVE) {
                if (!TextUtils.isEmpty(adLayout?.getTitle())) {
                    if (adLayout?.jsonData == null) {
                        notifyAdReceived()
                        return
                    }
                    if (adLayout!!.jsonData!!.length() <= 0) {
                        notifyAdReceived()
                        return
                    }
                }
                val adError = AdError.create(AdErrorType.ERROR_RENDITION_ERROR)
                adError.setMessage("Insufficient elements for Custom Native Ad")
                adController?.logError(
                    adError,
                    true,
                    Severity.HIGH,
                    getCompanionUrl(),
                    "processVideoAd",
                    "JioAdViewController"
                )
                return
            } else {
                return
            }
        }
        val adError = AdError.create(AdErrorType.ERROR_RENDITION_ERROR)
        adController?.logError(
            adError,
            true,
            Severity.HIGH,
            getCompanionUrl(),
            "processVideoAd",
            "JioAdViewController"
        )
    }

    /**
     * Lists one URL per media row: column 9 true keeps the URL, otherwise a recorded cached path
     * replaces it. Rows of the second kind are left out while adParamsMap is null. A non-VAST
     * model gives null, which showNativeVideoAd treats like an empty list.
     */
    val adUrls: ArrayList<String>?
        get() {
            try {
                var adUrlInfoList = ArrayList<String>()
                var adsModel = vastModel as VastModel?
                var adUrl: String
                var adTitle: String
                val entries = adsModel!!.getMediaFiles(context, adSpot, isPriorityStreaming())
                if (entries != null) {
                    for (entry in entries) {
                        adUrl = entry[0]!!.toString()
                        if (!entry[9].toString().toBoolean()) {
                            adTitle = entry[2]!!.toString()
                            if (adParamsMap != null) {
                                if (!TextUtils.isEmpty(adParamsMap!![adTitle])) {
                                    adUrl = adParamsMap!![adTitle]!!
                                }
                                adUrlInfoList.add(adUrl)
                            }
                        } else {
                            adUrlInfoList.add(adUrl)
                        }
                    }
                }
                return adUrlInfoList
            } catch (e: Exception) {
                return null
            }
        }

    /** The ad controller. */
    private var adController: AdController? = null

    /** Receives the audio companion container and its size. */
    private var audioAdRequest: AdRequest? = null

    /** The audio companion container. */
    private var audioCompanionContainer: ViewGroup? = null

    /** The audio companion width. */
    private var companionWidth: String? = null

    /** The Placeholder Drawable for Companion audio Ads. */
    private var placeholderDrawable: Drawable? = null

    /** The Ad Drawable for Companion audio Ads. */
    private var adDrawable: Drawable? = null

    /** The xray view. */
    private var xrayView: XrayContent? = null

    /** The exit animation. */
    private var exitAnimation: Animation? = null

    /**
     * Swaps ad view.
     *
     * @param oldView the old view
     * @param newView the new view
     */
    fun swapAdView(oldView: View, newView: View) {
        // The exit animation is loaded once, from the controller's refresh animation id when set
        // and otherwise from the fadeout resource found by name.
        if (exitAnimation == null) {
            val refreshAnimation = adController?.refreshAnimation
            exitAnimation = if (refreshAnimation == null) {
                Logger.debug("${adSpot!!.adSpotId}: using default refresh fade out animation")
                AnimationUtils.loadAnimation(
                    context!!,
                    context!!.resources
                        .getIdentifier("fadeout", "anim", context!!.packageName)
                )
            } else {
                AnimationUtils.loadAnimation(
                    context,
                    refreshAnimation
                )
            }
        }
        exitAnimation!!.setAnimationListener(object : Animation.AnimationListener {
            // When the exit ends, a native video ad goes into the spot at once and renders;
            // anything else starts the controller and fades in through showAdView, which renders
            // when that animation ends.
            override fun onAnimationEnd(animation: Animation) {
                if (oldView.parent != null) {
                    (oldView.parent as ViewGroup).removeView(oldView)
                }

                if (adLayout != null && adSpot != null && adLayout!!.isAdTypeSupported(adSpot!!.adType)) {
                    if (newView.parent != null) {
                        (newView.parent as ViewGroup).removeView(newView)
                    }
                    adSpot!!.addView(newView)
                    renderNativeAd(false)
                    return
                }
                adController?.start()
                showAdView(newView)
            }

            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {}
        })

        oldView.startAnimation(exitAnimation)
    }

    /**
     * Set audio companion container and companion params from the pub
     * @param companionContainer the audio companion container.
     * @param companionSize the size of the audio companion container, written as width x height.
     * @param placeHolder the placeholder drawable.
     * @param adImage the ad drawable.
     */
    fun setAudioCompanionContainer(
        companionContainer: ViewGroup?,
        companionSize: PlayerConfig.DeviceSize,
        placeHolder: Drawable?, adImage: Drawable?
    ) {
        // The size label is split at x, so 300x250 gives width 300 and height 250; a label without
        // an x leaves one piece and reading the second index throws.
        val adDim: Array<String> =
            companionSize.label!!.split("x").toTypedArray()
        val width = adDim[0] //adWidth
        val height = adDim[1] //adHeight
        // Same container id and size as before: nothing changes, including the drawables.
        if (audioCompanionContainer != null && audioCompanionContainer!!.id == companionContainer?.id
            && companionWidth == width && companionHeight == height
        ) {
            Logger.debug("Audio companion Container & size params already set")
        } else {
            Logger.debug(
                adSpot?.adSpotId + ": " +
                        "setInstreamAudioAdContainer is called by pub." + "companionAd Width: " + width + " and companionAd Height: " + height
            )
            audioCompanionContainer = companionContainer
            companionWidth = width
            companionHeight = height
            this.placeholderDrawable = placeHolder
            adDrawable = adImage
            // Pass the companion views along with companion params if not null
            audioAdRequest?.setCompanionContainer(
                companionContainer,
                width.toInt(),
                height.toInt(),
                placeHolder,
                adImage
            )
        }

    }

    private var adArray: JSONArray? = null
    private var isAdShown = false
    private var countDownTimer: CountDownTimer? = null
    /**
     * Parsed native ad data, replaced on every parseAndDownloadAdJson call. Whether it supports
     * the spot's type is what isReadyToShow reports.
     */
    var adLayout: NativeAdData? = null
    private var isVideoAd = false

    /**
     * Parse ad json from ad response to show ad to user
     *
     * @param nativeJson Ad response json
     */

    public fun parseAndDownloadAdJson(nativeJson: JSONObject) {
        try {
            val imageByteArray: MutableMap<String, String?> = HashMap()
            // A fresh NativeAdData per answer, so nothing from the previous native ad remains.
            adLayout = NativeAdData()

            // Native mediation answers, flagged by handleMediation through isAttached, are raw
            // native JSON; other answers carry the status wrapper that
            // parseNativeOrDynamicJsonResponse checks.
            if(isAttached){
                adLayout!!.parseNativeJson(nativeJson)
            }
            else{
                parseNativeOrDynamicJsonResponse(nativeJson)
            }

            // Image URLs to download are keyed by the name their bytes are later stored under;
            // INFEED ads skip the main and medium images.
            val iconUrl = adLayout?.iconUrl
            if (!iconUrl.isNullOrEmpty()) {
                imageByteArray["iconByteArray"] = iconUrl
                Logger.debug(adSpot?.adSpotId + ": Icon image Url: " + iconUrl)
            }
            val mainImageUrl = adLayout?.mainImageUrl
            if (!mainImageUrl.isNullOrEmpty() && adType != AdInterfaceCallback.INFEED) {
                imageByteArray["mainImageByteArray"] = mainImageUrl
                Logger.debug(adSpot?.adSpotId + ": Main image Url: " + mainImageUrl)
            }
            val mediumImageUrl = adLayout?.mediumImageUrl
            if (!mediumImageUrl.isNullOrEmpty() && adType != AdInterfaceCallback.INFEED) {
                imageByteArray["mediumImageByteArray"] = mediumImageUrl
            }

            // The custom image for the exact requested size, written as WxH, becomes adId and is
            // downloaded too; a 300x250 request needs a 300x250 key in the custom images.
            adId = null
            val dimensions = adController?.dimensions
            if (dimensions != null) {
                val sizeArray: JSONObject? = adLayout?.customImages
                if (sizeArray != null) {
                    Logger.warn(
                        adSpot?.adSpotId + ": Requested Custom Native image sizes :" + dimensions[0] + "x" +
                                dimensions[1]
                    )
                    val sizeKey = dimensions[0].toString() + "x" + dimensions[1]
                    if (sizeArray.has(sizeKey)) {
                        Logger.debug(" Requested ad size is available in response")
                        try {
                            adId = sizeArray.getString(sizeKey)
                        } catch (e: JSONException) {
                            Logger.warn(AdUtils.getStackTraceString(e))
                        }
                    }
                } else if (adLayout != null && !adLayout!!.isAdTypeSupported(
                        adSpot?.adType
                    )
                ) {
                    // No custom images at all for a non-video native ad is reported as no fill,
                    // but parsing goes on.
                    val error = AdError.create(AdError.AdErrorType.ERROR_NOFILL)
                    error.setMessage("Custom image is not available in response")
                    adSpot?.reportError(error, true)
                }
            } else {
                Logger.debug("CustomNative image size is NULL")
            }

            if (!adId.isNullOrEmpty() && adType == AdInterfaceCallback.CUSTOM_NATIVE) {
                Logger.debug(adSpot?.adSpotId + ": custom image url: " + adId)
                imageByteArray["customImageByteArray"] = adId
            }

            if (adType == AdInterfaceCallback.INFEED || adType == AdInterfaceCallback.CONTENT_STREAM || adType == AdInterfaceCallback.CUSTOM_NATIVE || adType == AdInterfaceCallback.INTERSTITIAL || adType == AdInterfaceCallback.DYNAMIC_DISPLAY) {

                Logger.debug(adSpot?.adSpotId + ": ccb value from JioAdView -->" + adIdentifier)
                Logger.debug("iscalledbyrefresh " + adController?.isSkipped + " && isrefreshsettozero: " + adController?.isInteractive)
                // The tracker about to be replaced is kept in adListener so the refresh paths can
                // destroy it.
                if (adInterface != null) {
                    adListener = adInterface
                }

                adInterface = NativeAdTracker(context, adLayout, adSpot?.adSpotId,adIdentifier, adController?.creativeId, adController?.vastXml, adSpot?.metaData,this)
                adInterface!!.setNativeAd(adSpot)

                if (dimensions != null) {
                    adInterface!!.setAdSize(dimensions)
                }
                Logger.debug("dynamicSizes list item: $dynamicSizes")

                // Only a controller that is not loaded yet goes through the download and prepare
                // steps below; a loaded one skips to the native video check after this block.
                if (adController != null && !adController!!.isLoaded!!) {
                    if (adLayout != null && !adLayout!!.isAdTypeSupported(
                            adSpot?.adType)) {
                        // A refresh, per isSkipped, that is not interactive and whose cache mode
                        // downloads no images is marked PREPARED at once, and the previous tracker
                        // and renderer are destroyed.
                        if (adController!!.isSkipped && !adController!!.isInteractive && adController!!.adType != JioAds.AdMediaType.IMAGE && adController!!.adType != JioAds.AdMediaType.ALL) {
                            adController?.setAdEventListener(AdInterfaceHost.AdState.PREPARED)

                            Handler(Looper.getMainLooper()).post(object : Runnable {
                                override fun run() {
                                    adSpot?.onAdPrepared()
                                }
                            })

                            adListener?.onDestroy()
                            adListener = null
                            activeRenderer?.destroy()
                            activeRenderer = null
                        } else if (!adController!!.isSkipped) {
                            Logger.debug("Giving onAdReceived() callback from parseAndDownloadAdJson()")
                            // A first load of a non-video native ad announces the answer through
                            // notifyAdReceived.
                            notifyAdReceived()
                        }
                    }

                    // The rest of the flow runs on the main looper.
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {

                            if (adType == AdInterfaceCallback.INTERSTITIAL) {
                                // An interstitial that is not ready to show gets reset() here.
                                if (!isReadyToShow()) {
                                    adController?.reset()
                                }
                            }

                            if (context != null) {
                                // Images are downloaded only in an image or all-media cache mode
                                // and only when there is something to fetch; otherwise control
                                // falls through to the checks after this block.
                                if (adController?.adType == JioAds.AdMediaType.IMAGE || adController?.adType == JioAds.AdMediaType.ALL) {
                                    if (!imageByteArray.isEmpty()) {
                                        MediaCacheDownloader(
                                            context!!,
                                            imageByteArray,
                                            "",
                                            "JioImage",
                                            true,
                                            JioAds.AdMediaType.IMAGE,
                                            object : MediaCacheDownloader.DownloadCallback {
                                                override fun onComplete(fileResults: Map<String, MediaCacheDownloader.FileResult>?) {
                                                    var file: MediaCacheDownloader.FileResult?

                                                    if (fileResults != null && fileResults.isNotEmpty()) {
                                                        for (key in fileResults.keys) {
                                                            file = fileResults[key]
                                                            if (file != null && file.data != null) {
                                                                // Each downloaded file is attached by key; a file
                                                                // that failed is only logged, and the ad goes on
                                                                // without it.
                                                                adLayout?.putMedia(file.key, file.data as ByteArray)
                                                            } else {
                                                                Logger.debug("${file?.key} file not cached")
                                                            }
                                                        }

                                                        // The renderer gets the data and the state becomes
                                                        // PREPARED before the type checks below.
                                                        adDisplayData?.onAdDataReady(adLayout)

                                                        Logger.info("${adSpot?.adSpotId}: File downloaded successfully")

                                                        adController?.setAdEventListener(AdInterfaceHost.AdState.PREPARED)

                                                        val layout = adLayout
                                                        if (layout != null && !layout.isAdTypeSupported(adSpot?.adType)) {
                                                            // A non-video dynamic display with no sizes, or with
                                                            // 300x600, 300x250 or 970x250 among them, returns
                                                            // here without release().
                                                            if (adSpot?.adType == AdInterfaceCallback.DYNAMIC_DISPLAY) {
                                                                val sizes = dynamicSizes
                                                                if (sizes == null) {
                                                                    return
                                                                } else if (sizes.contains(PlayerConfig.BannerSize.SIZE_300x600)) {
                                                                    return
                                                                } else if (sizes.contains(PlayerConfig.BannerSize.SIZE_300x250)) {
                                                                    return
                                                                } else if (sizes.contains(
                                                                        PlayerConfig.BannerSize.SIZE_970x250)) {
                                                                    return
                                                                }
                                                            }

                                                            // For a controller that is not closeable, a refresh
                                                            // that is neither started, interactive nor video
                                                            // also posts onAdPrepared, and then the custom size
                                                            // check decides between release() and a missing-size
                                                            // error.
                                                            if (adController != null && !adController!!.isCloseable) {
                                                                if (!adController!!.isStarted() && adController!!.isSkipped && !adController!!.isInteractive && !adController!!.isVideo) {

                                                                    adController?.setAdEventListener(AdInterfaceHost.AdState.PREPARED)

                                                                    Handler(Looper.getMainLooper()).post(object : Runnable {
                                                                        override fun run() {
                                                                            adSpot?.onAdPrepared()
                                                                        }
                                                                    })

                                                                    adListener?.onDestroy()
                                                                    adListener = null
                                                                    activeRenderer?.destroy()
                                                                    activeRenderer = null
                                                                }

                                                                if (isSizeAvailable()) {
                                                                    adController?.release()
                                                                    return
                                                                }

                                                                val error =
                                                                    AdError.create(AdError.AdErrorType.ERROR_MANDATORY_PARAM_MISSING)
                                                                error.setMessage("Requested size not available in response")
                                                                adSpot?.reportError(error, false, null, null, null, null)
                                                                return
                                                            }
                                                            return
                                                        }

                                                        // Native video: INFEED ads are not played, and
                                                        // dynamic display plays only with one of the three
                                                        // large sizes; the VAST at the media URL is loaded
                                                        // and its result processed.
                                                        if (layout != null && layout.isAdTypeSupported(adSpot?.adType)) {
                                                            val spotType = adSpot?.adType
                                                            if (spotType == AdInterfaceCallback.DYNAMIC_DISPLAY || spotType == AdInterfaceCallback.INFEED) {
                                                                if (adSpot?.adType != AdInterfaceCallback.DYNAMIC_DISPLAY || dynamicSizes == null) {
                                                                    return
                                                                }
                                                                val sizes = dynamicSizes!!
                                                                if (!sizes.contains(PlayerConfig.BannerSize.SIZE_300x600) && !sizes.contains(PlayerConfig.BannerSize.SIZE_300x250) && !sizes.contains(PlayerConfig.BannerSize.SIZE_970x250)) {
                                                                    return
                                                                }
                                                            }

                                                            Logger.info("Native video available in response1")
                                                            vastController = VastAdController(adController)
                                                            val vast = vastController as VastAdController
                                                            vast.loadVastXml(adLayout?.mediaUrl, object :
                                                                ResultListener {
                                                                override fun onResult(result: Any?) {
                                                                    if (adController != null && adController!!.isSkipped && !adController!!.isInteractive && !adController!!.isVideo) {
                                                                        adController?.setAdEventListener(AdInterfaceHost.AdState.PREPARED)

                                                                        Handler(Looper.getMainLooper()).post(object : Runnable {
                                                                            override fun run() {
                                                                                adSpot?.onAdPrepared()
                                                                            }
                                                                        })

                                                                        adListener?.onDestroy()
                                                                        adListener = null
                                                                        activeRenderer?.destroy()
                                                                        activeRenderer = null
                                                                    }
                                                                    processAdResponse(result)
                                                                }
                                                            }, adSpot, context)
                                                        }
                                                    } else {
                                                        // Nothing was downloaded: a non-video spot that is
                                                        // not ready is marked FAILED and the error logged;
                                                        // other spots report the no fill themselves.
                                                        if (adController != null && !isReadyToShow() && !adController!!.isVideo) {
                                                            Logger.warn(adSpot?.adSpotId + ": Error while downloading ad file")
                                                            adController?.setAdEventListener(AdInterfaceHost.AdState.FAILED)

                                                            val error = AdError.create(AdError.AdErrorType.ERROR_NOFILL)
                                                            error.setMessage("Error while downloading ad image")
                                                            adController?.logError(error,
                                                                true,
                                                                TorneVanInfo.Severity.HIGH,
                                                                getCompanionUrl(),
                                                                "parseAndDownloadAdJson",
                                                                "JioAdViewController"
                                                            )
                                                            return
                                                        }

                                                        val error = AdError.create(AdError.AdErrorType.ERROR_NOFILL)
                                                        error.setMessage("Error while downloading ad image")
                                                        adSpot?.reportError(error, true)
                                                    }
                                                }
                                            },
                                            true,
                                            "",
                                        ).start()
                                        return

                                    }
                                }
                            }

                            // The same native video rule applies when nothing was downloaded.
                            // Example: INFEED gives playVideo false, a dynamic display with
                            // 300x250 gives true, and content stream keeps true.
                            val layout = adLayout
                            if (layout != null && layout.isAdTypeSupported(adSpot?.adType)) {
                                var playVideo = true
                                val spotType = adSpot?.adType
                                if (spotType == AdInterfaceCallback.DYNAMIC_DISPLAY || spotType == AdInterfaceCallback.INFEED) {
                                    val sizes = dynamicSizes
                                    playVideo = adSpot?.adType == AdInterfaceCallback.DYNAMIC_DISPLAY && sizes != null &&
                                            (sizes.contains(PlayerConfig.BannerSize.SIZE_300x600) || sizes.contains(PlayerConfig.BannerSize.SIZE_300x250) || sizes.contains(PlayerConfig.BannerSize.SIZE_970x250))
                                }

                                if (playVideo) {
                                    Logger.debug("Native video available in response2")
                                    vastController = VastAdController(adController)
                                    val vast = vastController as VastAdController?
                                    if (vast != null) {
                                        vast.loadVastXml(adLayout!!.mediaUrl, object :
                                            ResultListener {
                                            override fun onResult(result: Any?) {
                                                if (adController != null && adController!!.isSkipped && !adController!!.isInteractive && !adController!!.isVideo) {
                                                    adController?.setAdEventListener(AdInterfaceHost.AdState.PREPARED)

                                                    Handler(Looper.getMainLooper()).post(object : Runnable {
                                                        override fun run() {
                                                            adSpot?.onAdPrepared()
                                                        }
                                                    })

                                                    adListener?.onDestroy()
                                                    adListener = null
                                                    activeRenderer?.destroy()
                                                    activeRenderer = null
                                                }
                                                processAdResponse(result)
                                            }
                                        }, adSpot, context)
                                    }
                                    return
                                }
                            }

                            // Neither downloaded nor played as video: a controller that is not
                            // closeable releases when the custom size is available and otherwise
                            // reports the missing size.
                            if (adController != null && !adController!!.isCloseable) {
                                Logger.debug("Caching is not enabled and it is not a native video so giving onAdPrepared() callback")
                                if (isSizeAvailable()) {
                                    adController?.release()
                                } else {
                                    val error =
                                        AdError.create(AdError.AdErrorType.ERROR_MANDATORY_PARAM_MISSING)
                                    error.setMessage("Requested size not available in response")
                                    adSpot?.reportError(error, false, null, null, null, null)
                                }
                            }

                        }
                    })
                    return
                }

                // A native video ad loads its VAST before the response is processed
                if (adLayout != null && adLayout!!.isAdTypeSupported(
                                adSpot?.adType)) {
                    val vast = VastAdController(adController)
                    vastController = vast

                    vast.loadVastXml(adLayout!!.mediaUrl, object :
                        ResultListener {
                        override fun onResult(result: Any?) {
                            processAdResponse(nativeJson)
                        }
                    }, adSpot, context)
                    return
                }
                processAdResponse(nativeJson)
            } else {
                // Types other than the five native-capable ones fail with a parsing error.
                Logger.warn(adSpot?.adSpotId + ": Wrong Ad type for Native Ad")
                adController?.setAdEventListener(AdInterfaceHost.AdState.FAILED)

                val error = AdError.create(AdError.AdErrorType.ERROR_PARSING)
                error.setMessage("Wrong Ad type for Native Ad")
                adController?.logError(error,
                    false,
                    TorneVanInfo.Severity.LOW,
                    getCompanionUrl(),
                    "parseAndDownloadAdJson",
                    "JioAdViewController"
                )
            }
        } catch (e: Exception) {
            Logger.warn("Error while parsing json response: " + AdUtils.getStackTraceString(e))
        }
    }


    private var nextRenderer: AdRenderer? = null

    private var companionContainer: ViewGroup? = null
    private var isVideoPrepared = false
    private var nativeVideoPlayer: VideoPlayerView? = null
    private var primaryDrawable: Drawable? = null
    private var secondaryDrawable: Drawable? = null
    private var isClosed = false
    private var isAdDisplayed = false
    private var isReleased = false
    private var adObject: Any? = null
    private var isMediaLoaded = false
    private var adResponseId: String? = null

    fun setCurrentAd(adController: AdController?) {
        this.adController = adController
    }

    /**
     * Entry point of a request. After validation it resets the cached-media map and decides how
     * the subscriber id is settled. A present id with an unchanged SIM, or limit ad tracking on a
     * device that is not type 4, requests at once. Otherwise the UID fetch timer starts with
     * adEventHandler, whose completion calls allowAdRequest on a worker, and a changed SIM also
     * fetches the uid.
     */
    fun startAdRequest(callback: ResultListener?) {
        responseCallback = callback
        if (validateInput()) {
            adParamsMap = HashMap<String, String>()
            // Device type 4 does not set the context on the shared JioAds instance.
            if (AdUtils.getDeviceType(context) != 4) {
                JioAds.getInstance().setContext(context)
            }
            if ((adController == null || !TextUtils.isEmpty(adController!!.getAdSpotId())) &&
                !TextUtils.isEmpty(adController!!.getSubscriberId()) && !AdUtils.isSimChanged(context!!)
            ) {
                Logger.debug("JioAdViewController: Subscriber Id present")
                allowAdRequest()
            } else if (adController!!.isCompleted() && AdUtils.getDeviceType(context) != 4) {
                Logger.debug("Limit Ad Tracking is enabled")
                allowAdRequest()
            } else if (AdUtils.isSimChanged(context!!) && !adController!!.isSkipped()) {
                Logger.debug("sim change condition")
                UidFetchController.getOrCreateInstance(adController!!.isLooping())?.startUidFetchTimer(adEventHandler)
                UidFetchController.getOrCreateInstance(adController!!.isLooping())?.fetchUidForPhone(
                    context, object : app.adcallback.AdEventListener {
                        // onAdLoaded here receives an AdError: it reports the advid failure and
                        // then cancels the fetch timer.
                        override fun onAdLoaded(error: AdError?) {
                            Logger.debug("JioAdView: Subscriber Id failure for SmartPhone")
                            AdUtils.reportError(
                                getContext(this@AdViewController),
                                getAdSpot(this@AdViewController)?.getAdSpotId(),
                                Severity.HIGH,
                                "ADVId Exception",
                                "Exception while fetching advid." + error?.getMessage(),
                                getAdController(this@AdViewController)?.getLogFlags(),
                                getCompanionUrl(),
                                "fetchAdvertisingId",
                                "JioAdView",
                                getAdController(this@AdViewController)?.isLooping(),
                                getAdController(this@AdViewController)?.getUserAgent()
                            )
                            UidFetchController.getOrCreateInstance(getAdController(this@AdViewController)!!.isLooping())
                                ?.cancelFetchTimer()
                        }

                        // onAdFailed saves the subscriber state, which the log calls a received
                        // id, and cancels the fetch timer.
                        override fun onAdFailed(result: Any?) {
                            if (getContext(this@AdViewController) != null) {
                                AdUtils.saveSubscriberState(getContext(this@AdViewController)!!)
                            }
                            Logger.debug("JioAdView: Subscriber Id received for SmartPhone")
                            UidFetchController.getOrCreateInstance(getAdController(this@AdViewController)!!.isLooping())
                                ?.cancelFetchTimer()
                        }
                    })
            } else if (adController != null && adController!!.isSkipped()) {
                Logger.debug("Subscriber Id processing is ON")
                UidFetchController.getOrCreateInstance(adController!!.isLooping())?.startUidFetchTimer(adEventHandler)
            } else {
                // A spot with a subscriber id or the skipped flag requests at once when subscriber
                // id processing is off or the controller has an ad spot id; otherwise it waits for
                // the fetch timer and the uid state is reset.
                if (adController!!.isSkipped() || !TextUtils.isEmpty(adController?.getSubscriberId())) {
                    if (adController!!.isSubscriberIdOff()) {
                        Logger.debug("Subscriber Id processing is OFF")
                        allowAdRequest()
                        return
                    }
                    if (!TextUtils.isEmpty(adController?.getAdSpotId())) {
                        Logger.debug("Subscriber Id processing is OFF")
                        allowAdRequest()
                        return
                    }
                }
                Logger.debug("Subscriber Id or Advid processing is OFF & advid or uid is null")
                UidFetchController.getOrCreateInstance(adController!!.isLooping())?.startUidFetchTimer(adEventHandler)
                adController?.resetUidState()
            }
        } else {
            Logger.info(adSpot?.getAdSpotId().toString() + ": JioAdViewController Ad request initialization failed")
        }
    }

    /**
     * Shows the native video once the player is prepared and the main image delay is over,
     * whichever comes last. Otherwise a non-video dynamic display at progress 1 that is closeable
     * or buffering asks the spot to refresh and destroys the previous tracker and renderer.
     */
    fun setVideoPrepared(isPrepared: Boolean) {
        Logger.debug("setVideoPrepared() called")
        this.isVideoPrepared = isPrepared
        Logger.debug("isVideoPrepared $isPrepared , isNativeVideoShowCalled $imageDelayExpired")
        if (isPrepared && imageDelayExpired) {
            showNativeVideoAd()
        } else if (adController != null && adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY &&
            adController?.getProgress() == 1 && !adController!!.isVideo() &&
            (adController?.isCloseable()!! || adController?.isBuffering()!!)
        ) {
            Handler(Looper.getMainLooper()).post {
                getAdSpot(this@AdViewController)?.requestRefresh()
            }
            adListener?.onDestroy()
            adListener = null
            activeRenderer?.destroy()
            activeRenderer = null
        }
    }

    fun setAdListener(adListener: NativeAdTracker?) {
        this.adListener = adListener
    }

    /**
     * Gives 0 without an instream handler; a handler returning null throws.
     */
    fun getVideoAdDuration(): Int {
        return if (instreamAd != null) instreamAd!!.getVideoAdDuration()!! else 0
    }

    // Only checks that the player reports a value; always returns 0
    fun getPlayerState(): Int {
        if (nativeVideoPlayer != null) {
            nativeVideoPlayer!!.getDuration()
        }
        return 0
    }

    // Only checks that the player reports a value; always returns 0
    fun getAdViewState(): Int {
        if (nativeVideoPlayer != null) {
            nativeVideoPlayer!!.getCurrentPosition()
        }
        return 0
    }

    private var podServingTimer: CountDownTimer? = null
    /**
     * Loads the next ad of an infinite looping pod on a worker: a stored production ad first, a
     * backup ad when none exists. The time sent is the start time while paused, else the remaining
     * ad time, or -1. Callback arguments go by position into processAdResponse's ad, mediation,
     * FCR creative, location, PGM body and PGM header slots. Unlike retrieveAndProcessLocalAd, the
     * store's cached-ad record is not updated here.
     */
    fun prepareNextVideoAd() {
        // Create an ExecutorService with a fixed thread pool
        val executorService = Executors.newFixedThreadPool(1)
        executorService.submit(Runnable {
            Logger.debug("prepareNextVideoAd() - preparing next ad for infinte looping")
            if (getContext(this@AdViewController) == null || getAdSpot(this@AdViewController) == null ||
                getAdSpot(this@AdViewController)?.getAdSpotId() == null || getAdController(this@AdViewController) == null
            ) {
                return@Runnable
            }
            val adRequestParams = getRequestParams()
            Logger.info("Checking if Production Ad Available locally")
            val remainingAdTime =
                if (getAdController(this@AdViewController)?.isPaused() == true) getAdController(this@AdViewController)?.getStartTime() ?: -1L
                else getAdController(this@AdViewController)?.getRemainingAdTime() ?: -1L
            AdCacheStore.fetchProductionAd(
                getContext(this@AdViewController)!!,
                getAdSpot(this@AdViewController)!!.getAdType()!!,
                getAdSpot(this@AdViewController)!!.getAdSpotId(),
                getCurrentAdId(this@AdViewController),
                remainingAdTime,
                adRequestParams,
                getLocalStore(this@AdViewController),
                getAdController(this@AdViewController)?.isPlaying() ?: false,
                object : AdCacheStore.AdCacheCallback {
                    @Throws(JSONException::class)
                    override fun onAdFetched(
                        combinedAdArray: JSONObject?,
                        dynamicOrder: JSONObject?,
                        userMetaData: JSONObject?,
                        config: JSONObject?, adStatus: String?, responseHeaders: Map<String, String>?,
                        inputParams: ArrayList<String>?,
                        inputUrl: ArrayList<String>?
                    ) {
                        // A production result counts when it has an ad object or a PGM body;
                        // otherwise the backup store is tried.
                        if (combinedAdArray != null || adStatus != null) {
                            processAdResponse(
                                combinedAdArray, true, dynamicOrder, userMetaData, config,
                                adStatus, responseHeaders
                            )
                        } else {
                            if (getContext(this@AdViewController) == null || getAdSpot(this@AdViewController) == null
                                || getAdSpot(this@AdViewController)!!.getAdType() == null
                                || getAdController(this@AdViewController) == null
                            ) {
                                return
                            }
                            Logger.info("No Production ads available. Checking if Backup Ad Available locally")
                            val remainingAdTime =
                                if (getAdController(this@AdViewController)?.isPaused() == true) getAdController(this@AdViewController)?.getStartTime() ?: -1L
                                else getAdController(this@AdViewController)?.getRemainingAdTime() ?: -1L
                            AdCacheStore.fetchBackupAd(
                                getContext(this@AdViewController)!!,
                                getAdSpot(this@AdViewController)!!.getAdType()!!,
                                getAdSpot(this@AdViewController)?.getAdSpotId(),
                                getCurrentAdId(this@AdViewController),
                                remainingAdTime,
                                adRequestParams,
                                getLocalStore(this@AdViewController),
                                getAdController(this@AdViewController)?.isPlaying() ?: false,
                                object : AdCacheStore.AdCacheCallback {
                                    @Throws(JSONException::class)
                                    override fun onAdFetched(
                                        combinedAdArray: JSONObject?,
                                        dynamicOrder: JSONObject?,
                                        userMetaData: JSONObject?,
                                        config: JSONObject?,
                                        adStatus: String?,
                                        responseHeaders: Map<String, String>?,
                                        inputParams: ArrayList<String>?,
                                        inputUrl: ArrayList<String>?
                                    ) {
                                        processAdResponse(
                                            combinedAdArray, false,
                                            dynamicOrder, userMetaData, config,
                                            adStatus, responseHeaders
                                        )
                                    }
                                }, buildRequestParams(),
                                getPackageName2() ?: "",
                                getInstreamOffset(),
                                false
                            )
                        }
                    }
                }, buildRequestParams(),
                getPackageName2() ?: "",
                getInstreamOffset(),
                false
            )
        })
    }

    // Only checks that the player reports a value; always returns 0
    fun getVideoCurrentPosition(): Int {
        if (instreamAd != null) {
            instreamAd!!.getVideoCurrentPosition()!!
        }
        return 0
    }

    // Time left until the stored block time for this ad spot, or -1 when none is stored
    fun getRemainingAdTime(): Long {
        val remainingAdTime = OfflineCachePrefs.getValue(
            context!!, 3, "ad_seq_and_blk_pref",
            adSpot?.getAdSpotId() + AdRequestParam.Jio_BLOCK.label,
            -1L
        ) as Long
        // Example: a stored block time 300000 ms ahead returns about 300000; once that time has
        // passed the difference turns negative rather than -1.
        if (remainingAdTime > 0L) {
            val calendar = Calendar.getInstance(Locale.ENGLISH)
            return remainingAdTime - calendar.timeInMillis
        }
        return -1L
    }

    fun getXrayView(): XrayContent? {
        return xrayView
    }

    fun fireCompanionTrackingUrl() {
        Logger.debug("Inside fireCompanionTrackingUrl")
        // companionFired is set before the lookup, so a call that finds no trackers still uses up
        // the single attempt.
        if (!companionFired) {
            companionFired = true
            // vastController must be a VastAdController here, or the cast throws.
            if ((vastController as VastAdController).getCompanionTrackingEvents(getCompanionUrl(),
                    (vastController as VastAdController).selectedCompanion) != null
            ) {
                val companionTrackers = (vastController as VastAdController).getCompanionTrackingEvents(getCompanionUrl(),
                    (vastController as VastAdController).selectedCompanion)
                if (companionTrackers?.size!! > 0) {
                    val trackingEvents = (vastController as VastAdController).getCompanionTrackingEvents(getCompanionUrl(),
                        (vastController as VastAdController).selectedCompanion)
                    if (trackingEvents != null) {
                        for (trackingEvent in trackingEvents) {
                            if (trackingEvent != null) {
                                val url = trackingEvent.value
                                if (!TextUtils.isEmpty(url)) {
                                    // Each non-empty tracker URL is built with the spot,
                                    // identifier, creative and campaign data and the cid header,
                                    // then sent trimmed through the latest AdAnalytics; before any
                                    // request exists nothing is sent.
                                    val trackingUrl = AdUtils.buildTrackingUrl(
                                        this.context,
                                        url,
                                        this.adSpot?.adSpotId,
                                        this.adIdentifier,
                                        this.adController?.creativeId,
                                        this.adController?.campaignId,
                                        this.adController?.headers,
                                        "",
                                        this.adType,
                                        "",
                                        1,
                                        false,
                                        this.adSpot?.packageName,
                                        this.adParams?.get("cid"),
                                        this.adSpot,
                                        false)
                                    Logger.debug("fireCompanionTrackEvent url = $trackingUrl")
                                    this.adCallback?.sendEvent(
                                        0,
                                        trackingUrl?.trim(),
                                        null,
                                        AdUtils.getDefaultHeaders(this.context),
                                        0,
                                        null,
                                        this.adController?.isMeasured,
                                        true
                                    )
                                }
                            }
                        }
                    }
                }
            }
        } else {
            Logger.debug("${adSpot?.adSpotId}: Companion tracker is already fired")
        }
    }

    /**
     * Returns the controller's bitrate, with -1 mapped to null; no controller also gives null.
     */
    fun getAdPosition(): Int? {
        return if (this.adController != null) {
            val bitrate = this.adController!!.bitrate
            if (bitrate == null || bitrate != -1) {
                this.adController!!.bitrate
            } else {
                null
            }
        } else {
            null
        }
    }

    // Increments the locally stored "sh" counter of this ad spot's sequence data
    fun incrementAdSequence() {
        try {
            if (context != null && adSpot != null) {
                var adSequenceAndBlockInfo = OfflineCachePrefs.getValue(context!!, Context.MODE_PRIVATE,
                    "ad_seq_and_blk_pref",
                    "adspotSequenceLocal_" + adSpot!!.adSpotId, "") as String
                val defaultAdSequence = "{\"sl\":0,\"sk\":0,\"sh\":0,\"ad-request-cycle-completed\":false}"
                if (TextUtils.isEmpty(adSequenceAndBlockInfo)) {
                    adSequenceAndBlockInfo = defaultAdSequence
                }
                val adSpotObj = JSONObject(adSequenceAndBlockInfo)
                // This is the local show count isAdRequestBlocked compares with the header's sh;
                // renderAdView raises it on each HTML display.
                adSpotObj.put("sh", adSpotObj.optInt("sh") + 1)
                OfflineCachePrefs.setValue(context!!, Context.MODE_PRIVATE, "ad_seq_and_blk_pref",
                    "adspotSequenceLocal_" + adSpot!!.adSpotId, adSpotObj.toString())
                Logger.debug("${adSpot?.adSpotId}: local Ad sequence value after increment $adSpotObj")
            }
        } catch (e: Exception) {
        }
    }

    val cslFlags: ErrorLogFlags?
        get() {
            val flags = ErrorLogFlags()
            try {
                // Error logging needs csl set to 1 in the error logging header. An empty sev turns
                // on every level; example: sev 2,4 turns on the low and high levels only.
                if (adParams != null && adParams!!.containsKey(PlayerConfig.AdRequestParam.Jio_ERROR_LOGGING.getLabel()) && !TextUtils.isEmpty(adParams!!.get(PlayerConfig.AdRequestParam.Jio_ERROR_LOGGING.getLabel()))) {
                    val response = JSONObject(adParams!!.get(PlayerConfig.AdRequestParam.Jio_ERROR_LOGGING.getLabel()))
                    if (response.optString("csl") == "1") {
                        val severityString: String = response.optString("sev")
                        if (TextUtils.isEmpty(severityString)) {
                            flags.setLogAll(true)
                        } else {
                            val tempArray: List<String> = severityString.split(",")
                            // Severity "1", or "2", "3" and "4" together, turn on logging for every level
                            if (tempArray.contains("1") || (tempArray.contains("2") && tempArray.contains("3") && tempArray.contains("4"))) {
                                flags.setLogAll(true)
                            } else {
                                if (tempArray.contains("2")) {
                                    flags.setLogLow(true)
                                }
                                if (tempArray.contains("3")) {
                                    flags.setLogMed(true)
                                }
                                if (tempArray.contains("4")) {
                                    flags.setLogHigh(true)
                                }
                            }
                        }
                    }
                } else {
                    Logger.warn("CSL flag is not available")
                }
            } catch (e: Exception) {
                Logger.warn("Exception in setting CSL")
                Logger.warn(AdUtils.getStackTraceString(e))
            }
            return flags
        }

    /**
     * Passes the mediation list and, when above 0, the start offset to the VAST holder; a holder
     * of another type is left alone.
     */
    fun applyDelayedVast(autoStart: Int) {
        if (vastController != null && vastController is VastAdController) {
            if (adQueue != null) {
                (vastController as VastAdController).setVastArray(adQueue!!)
            }
            if (autoStart > 0) {
                (vastController as VastAdController).setVastOffset(autoStart)
            }
        }
    }

    /**
     * Campaign id header; renderAdView passes it as the frequency cap identifier.
     */
    val campaignId: String?
        get() {
            if (this.adParams != null && this.adParams!!.isNotEmpty() && this.adParams!!.containsKey(
                    PlayerConfig.AdRequestParam.Jio_AD_CAMPAIGN_ID.getLabel())
            ) {
                return this.adParams!!.get(PlayerConfig.AdRequestParam.Jio_AD_CAMPAIGN_ID.getLabel())
            }
            return null
        }

    /**
     * Impressions fire only when the spot is on screen, a native tracker, renderer and controller
     * all exist and the controller's isAttached is false; setMuted(true) is then called on the
     * controller.
     */
    fun startRenderTracking() {
        if (adSpot != null && adSpot!!.isShown && this.adInterface != null && this.adDisplayData != null && this.adController != null && !this.adController!!.isAttached) {
            this.adDisplayData?.fireImpressions()
            this.adController?.setMuted(true)
        }

    }

    val adSpotToken: String?
        get() = this.adIdentifier

    /**
     * Only logs the spot id.
     */
    fun sendClickEvent() {
        try {
            Logger.debug("${adSpot?.adSpotId}: inside sendClickEvent")
        } catch (e: Exception) {
            Logger.warn("${adSpot?.adSpotId}: JsonParseError " + AdUtils.getStackTraceString(e))
        }
    }

    /**
     * Sets up playback for a parsed VAST ad. The bundle carries the spot id and close_delay, which
     * is -1 for native video and the skip duration header otherwise. Without instream, video and
     * native types build or update an InstreamAdHandler, interstitials go to loadInterstitialAd
     * and instream audio to prepareAudioAd. With instream, an instream video pod is built or
     * started from adCache.
     */
    fun prepareVastAd(instream: Boolean) {
        try {
            Logger.debug("Inside prepareVastAd")
            val adSpotId = Bundle()
            adSpotId.putString("adSpotId", adSpot?.adSpotId)
            adSpotId.putInt("close_delay",
                this.getIntHeader(PlayerConfig.AdRequestParam.Jio_SKIP_DURATION))
            if (this.adLayout != null && this.adLayout!!
                    .isAdTypeSupported(this.adSpot?.adType)
            ) {
                adSpotId.putInt("close_delay", -1)
            } else {
                adSpotId.putInt(
                    "close_delay",
                    this.getIntHeader(PlayerConfig.AdRequestParam.Jio_SKIP_DURATION))
            }

            if (!instream) {
                // && binds tighter than ||, so the controller check applies only to
                // INSTREAM_VIDEO; content stream, custom native and dynamic display enter
                // regardless.
                if (this.adController != null && this.adType == AdInterfaceCallback.INSTREAM_VIDEO || this.adType == AdInterfaceCallback.CONTENT_STREAM || this.adType == AdInterfaceCallback.CUSTOM_NATIVE || this.adType == AdInterfaceCallback.DYNAMIC_DISPLAY) {
                    try {
                        // An infinite looping pod keeps one handler: the first ad creates and
                        // starts it with a fresh identifier, and later ads update it with the new
                        // holder and controller.
                        if (this.adType == AdInterfaceCallback.INSTREAM_VIDEO && this.adSpot?.adpodVariant == PlayerConfig.AdPodMode.INFINITE_AD_DURATION_WITH_LOOP) {
                            this.adIdentifier = AdUtils.getCcbString(this.context,
                                this.adSpot?.adSpotId)
                            if (this.instreamAd == null) {
                                this.instreamAd = InstreamAdHandler(
                                    this.context,
                                    adSpotId,
                                    this.vastController as VastAdController,
                                    this.adController,
                                    this.adIdentifier
                                )
                                this.instreamAd!!.start()
                            } else {
                                this.instreamAd!!.update(
                                    this.context,
                                    adSpotId,
                                    this.vastController as VastAdController,
                                    this.adController!!
                                )
                            }
                        } else if (this.instreamAd == null && this.adType == AdInterfaceCallback.INSTREAM_VIDEO || this.adType == AdInterfaceCallback.CONTENT_STREAM || this.adType == AdInterfaceCallback.CUSTOM_NATIVE || this.adType == AdInterfaceCallback.DYNAMIC_DISPLAY) {

                            // Grouping is (no handler and INSTREAM_VIDEO) or one of the three
                            // native types, so the native types get a new handler on every call
                            // while instream video gets one only while none exists.
                            this.instreamAd = InstreamAdHandler(
                                this.context,
                                adSpotId,
                                this.vastController as VastAdController,
                                this.adController,
                                this.adIdentifier
                            )
                            this.instreamAd!!.start()
                        }

                        if (this.adType == AdInterfaceCallback.INSTREAM_VIDEO) {
                            val adKeyValues = (this.vastModel as VastModel).getMediaFiles(context,
                                adSpot,
                                isPriorityStreaming())
                            // A pod of more than one media file with a positive controller
                            // position also starts the pod timeout timer.
                            if (adKeyValues!!.size > 1 && (this.adController?.position ?: 0) > 0) {
                                startPodTimer()
                            }
                        }
                    } catch (e: Exception) {
                        // A failure drops the handler and marks the spot FAILED; a ready video
                        // spot reports the error itself, otherwise the controller logs it.
                        Logger.warn("${adSpot?.adSpotId}: Error " + AdUtils.getStackTraceString(e))
                        instreamAd = null
                        adController?.setAdEventListener(AdState.FAILED)
                        val adError = AdError.create(AdErrorType.ERROR_RENDITION_ERROR)
                        adError.setMessage("Instream Ad rendition Error")
                        if (isReadyToShow()) {
                            if (adController != null && adController!!.isVideo) {
                                adSpot?.reportError(adError, false)
                                return
                            }
                        }
                        this.adController?.logError(adError,
                            false,
                            TorneVanInfo.Severity.HIGH,
                            this.getCompanionUrl(),
                            "prepareVastAd",
                            "JioAdViewController")
                    }
                } else if (this.adType == AdInterfaceCallback.INTERSTITIAL) {
                    this.loadInterstitialAd()
                } else if (this.adType == AdInterfaceCallback.INSTREAM_AUDIO) {
                    Logger.debug("${adSpot?.adSpotId}: INSTREAM_AUDIO")
                    this.prepareAudioAd(false)
                }
            } else {
                // Instream pods take two calls. The first call, with no holder yet, builds the
                // holder and handler, marks the pod active and returns without playing. A later
                // call, once vastController is set, starts the pod from adCache.
                if (this.adType == AdInterfaceCallback.INSTREAM_VIDEO && this.adCache != null) {
                    if (this.vastController == null && responseCallback != null && this.adSpot != null && this.context != null) {
                        this.vastController = VastAdController(this.adController)
                        (this.vastController as VastAdController).initialize(
                            adCache!!,
                            responseCallback!!, this.adSpot!!, this.context!!)
                        if (this.instreamAd == null) {
                            this.instreamAd = InstreamAdHandler(
                                this.context,
                                adSpotId,
                                this.vastController as VastAdController,
                                this.adController,
                                this.adIdentifier
                            )
                        }
                        this.adPodActive = true
                        return
                    }
                    (this.vastController as VastAdController).startAdPod(this.adCache!!)
                    return
                }
                // Any other type with instream set, or instream video without a mediation
                // selector, is a rendition error.
                val adError = AdError.create(AdErrorType.ERROR_RENDITION_ERROR)
                adError.setMessage("Error while preparing media file")
                this.adController?.logError(adError,
                    false,
                    TorneVanInfo.Severity.HIGH,
                    this.getCompanionUrl(),
                    "prepareVastAd",
                    "JioAdViewController")
            }
        } catch (e: Exception) {
            e.printStackTrace()

            val log = AdError.create(AdErrorType.ERROR_RENDITION_ERROR)
            log.setMessage("Error while preparing media file")
            this.adController?.logError(log,
                false,
                TorneVanInfo.Severity.HIGH,
                this.getCompanionUrl(),
                "prepareVastAd",
                "JioAdViewController")
        }
    }

    val isInstreamHandlerActive: Boolean
        get() {
            return if (this.instreamAd != null) {
                this.instreamAd!!.isActive
            } else {
                false
            }
        }

    fun getAdDrawable(): Drawable? {
        return adDrawable
    }

    private var nativeRenderer: NativeAdController? = null
    private var nativeTracker: NativeAdController? = null
    // When set, the vce value is read from the top level of the data header instead of the pod campaigns.
    private var ignorePodData: Boolean = false

    /**
     * Substring test on Content-Type for text/html or application/xhtml+xml.
     */
    fun isHtmlContent(adParams: Map<String, String>?): Boolean {
        return adParams != null && adParams.containsKey(PlayerConfig.AdRequestParam.Content_Type.label) &&
        !TextUtils.isEmpty(adParams[PlayerConfig.AdRequestParam.Content_Type.label]) &&
                (adParams[PlayerConfig.AdRequestParam.Content_Type.label].toString().contains("text/html") ||
                        adParams[PlayerConfig.AdRequestParam.Content_Type.label].toString().contains("application/xhtml+xml"))
    }

    /**
     * Instream video asks the handler for its call-to-action text, custom native uses the ad
     * title, and other types have none.
     */
    fun getCtaText(): String? {
        return when (adType) {
            AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO -> {
                instreamAd?.getAdCtaText()
            }
            AdInterfaceHost.AdInterfaceCallback.CUSTOM_NATIVE -> {
                adLayout?.getTitle()
            }
            else -> {
                null
            }
        }
    }

    /**
     * Attaches the HTML ad in a centered web view sized from the spot's display size or
     * resolveAdSize, converted from dp to pixels. With the impression header the web view prepared
     * earlier is added at once, the frequency cap and sequence counts rise, and the impression
     * script runs. Without it, a new web view loads the HTML and is added only after it loads.
     */
    fun renderAdView() {
        val adSize = adSpot?.displayAdSize ?: resolveAdSize()
        val widthInPixels = AdUtils.dpToPx(adSize[0])
        val heightInPixels = AdUtils.dpToPx(adSize[1])
        val params = RelativeLayout.LayoutParams(widthInPixels, heightInPixels)

        (params as? RelativeLayout.LayoutParams)?.addRule(RelativeLayout.CENTER_IN_PARENT)

        adSpot?.removeAllViews()

        if (!TextUtils.isEmpty(getResponseHeader(PlayerConfig.AdRequestParam.Jio_IM))) {

            adSpot?.addView(webViewHandler, params)
            webViewHandler?.visibility = View.VISIBLE
            addFcapCount(campaignId, "i")

            if (adController?.isStarted() == true) {
                adController?.skip()
            }

            adController?.start()

            incrementAdSequence()
            sendImpressionHeader()

        } else if (context != null) {

            webViewHandler = JioWebViewController(context!!, adController, false)
            webViewHandler?.setAdView(adSpot)
            webViewHandler?.loadContent(vastModel.toString(), object : JioWebViewController.AdViewListener {
                override fun onAdLoaded() {
                    adSpot?.addView(webViewHandler, params)
                    webViewHandler?.visibility = View.VISIBLE
                    addFcapCount(campaignId, "i")
                    incrementAdSequence()

                }

                // A load error closes the hosting activity on the main looper when the context is
                // one of the two interstitial activities; otherwise nothing visible happens.
                override fun onAdError(errorCode: String) {
                    Logger.warn(errorCode)
                    Handler(Looper.getMainLooper()).post(Runnable {
                        val interstitialActivity = context

                        if (interstitialActivity is JioInterstitalAdActivity) {
                            interstitialActivity.closeAd()
                        } else if (interstitialActivity is JioVastInterstitialActivity) {
                            interstitialActivity.closeAd()
                        }
                    })
                }
            })
        }
    }

    // Returns the first standard size, starting from currentAdSize, that fits the container's parent
    fun findFittingAdSize(currentAdSize: String): IntArray? {
        val containerView = adSpot ?: return null
        if (containerView.parent == null) return null
        val containerWidth = (containerView.parent as ViewGroup).width
        val containerHeight = (containerView.parent as ViewGroup).height

        // If container has 0 height/width, return null
        if (containerWidth <= 0 || containerHeight <= 0) return null

        // Convert dimensions from DP to pixels
        val width970 = AdUtils.dpToPx(970f)
        val width728 = AdUtils.dpToPx(728f)
        val width600 = AdUtils.dpToPx(600f)
        val width320 = AdUtils.dpToPx(320f)
        val width300 = AdUtils.dpToPx(300f)
        val width160 = AdUtils.dpToPx(160f)
        val width100 = AdUtils.dpToPx(100f)
        val width90 = AdUtils.dpToPx(90f)
        val width50 = AdUtils.dpToPx(50f)
        val height250 = AdUtils.dpToPx(250f)
        // Example: a parent of 400x300 dp fails 970x250, 970x90 and 728x90, then fits 320x100, so
        // [320, 100] in pixels is returned. Each miss recurses into the next size, and a miss at
        // 160x600 ends the chain with null.
        val fittingSize:IntArray?
        // Perform the checks based on current ad size
        fittingSize = when {
            // 970x250 -> Try 970x90 -> Try 728x90
            currentAdSize == BannerSize.SIZE_970x250.label -> {
                if (width970 <= containerWidth && height250 <= containerHeight) {
                    intArrayOf(width970, height250)
                } else {
                    findFittingAdSize(BannerSize.SIZE_970x90.label)
                }
            }
            // 970x90 -> Try 728x90
            currentAdSize == BannerSize.SIZE_970x90.label -> {
                if (width970 <= containerWidth && width90 <= containerHeight) {
                    intArrayOf(width970, width90)
                } else {
                    findFittingAdSize(BannerSize.SIZE_728x90.label)
                }
            }
            // 728x90 -> Try 320x100 -> Try 320x50
            currentAdSize == BannerSize.SIZE_728x90.label -> {
                if (width728 <= containerWidth && width90 <= containerHeight) {
                    intArrayOf(width728, width90)
                } else {
                    findFittingAdSize(BannerSize.SIZE_320x100.label)
                }
            }
            // 320x100 -> Try 320x50
            currentAdSize == BannerSize.SIZE_320x100.label -> {
                if (width320 <= containerWidth && width100 <= containerHeight) {
                    intArrayOf(width320, width100)
                } else {
                    findFittingAdSize(BannerSize.SIZE_320x50.label)
                }
            }
            // 320x50 -> Try 300x600 -> Try 300x250
            currentAdSize == BannerSize.SIZE_320x50.label -> {
                if (width320 <= containerWidth && width50 <= containerHeight) {
                    intArrayOf(width320, width50)
                } else {
                    findFittingAdSize(BannerSize.SIZE_300x600.label)
                }
            }
            // 300x600 -> Try 300x250
            currentAdSize == BannerSize.SIZE_300x600.label -> {
                if (width300 <= containerWidth && width600 <= containerHeight) {
                    intArrayOf(width300, width600)
                } else {
                    findFittingAdSize(BannerSize.SIZE_300x250.label)
                }
            }
            // 300x250 -> Try 300x50 -> Try 160x600
            currentAdSize == BannerSize.SIZE_300x250.label -> {
                if (width300 <= containerWidth && height250 <= containerHeight) {
                    intArrayOf(width300, height250)
                } else {
                    findFittingAdSize(BannerSize.SIZE_300x50.label)
                }
            }
            // 300x50 -> Try 160x600
            currentAdSize == BannerSize.SIZE_300x50.label -> {
                if (width300 <= containerWidth && width50 <= containerHeight) {
                    intArrayOf(width300, width50)
                } else {
                    findFittingAdSize(BannerSize.SIZE_160x600.label)
                }
            }
            // 160x600
            currentAdSize == BannerSize.SIZE_160x600.label -> {
                if (width160 <= containerWidth && width600 <= containerHeight) {
                    intArrayOf(width160, width600)
                } else {
                    null // No more options
                }
            }
            // Unknown size
            else -> null
        }
        return fittingSize
    }

    /**
     * False while no interstitial type has been chosen.
     */
    fun isAudioInterstitial(): Boolean {
        return interstitialType?.let {
            it == InterstitialAdView.InterstitialType.AUDIO
        } ?: false
    }

    fun getPlaceholder() = placeholderDrawable

    fun setInstreamAd(instreamAd: InstreamAdHandler?) {
        this.instreamAd = instreamAd
    }

    /**
     * Only a not-yet-loaded instream video spot gets an offset. A cached value of 0 becomes the
     * controller's volume when above 0, else 1; a non-zero cached value is used as is; no cached
     * value gives -100. Example: cached 0 with volume 5 gives 5. Every other case returns 0.
     */
    fun getInstreamOffset(): Int {
         adController?.let { controller ->
             if(!controller.isLoaded() && adSpot?.getAdType() == AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO){
                 var playbackOffset = -100
                 context?.let { ctx ->
                     adController?.let { controller ->
                         adSpot?.let { spot ->
                             val skipValue = controller.getVolume()
                             val cacheValue = AdCacheStore.getCachedValue(ctx, spot.getAdSpotId(), getPackageName2() ?: "")
                             cacheValue?.let { offset ->
                                 playbackOffset = if (offset == 0) {
                                     if (skipValue > 0) skipValue else 1
                                 } else {
                                     offset
                                 }
                             }
                         }
                     }
                 }
                 return playbackOffset
             }
        }
        return 0
    }

    fun setAdManager(adManager: MediationSelector?) {
        this.adCache = adManager
    }

    fun setPlaybackListener(adRequest: AdRequest?) {
        this.audioAdRequest = adRequest
    }

    fun setAdTracker(adTracker: AdRenderer?) {
        this.adDisplayData = adTracker
    }

    fun setAdCallback(adController: BaseAdHolder?) {
        this.vastController = adController
    }

    /**
     * Clears the spot's views and registers the VAST holder before showing. STATIC shows the HTML
     * in vastModel, registering the prepared web view when the impression header exists; NATIVE
     * shows the native tracker; VIDEO passes the size stored by setDimensions type 1; AUDIO plays
     * through loadInstreamAudio.
     */
    fun showInterstitial() {

        detachViews()
        registerWithSessionRegistry()

        when (interstitialType) {
            InterstitialAdView.InterstitialType.STATIC -> {
                webViewHandler?.let { webView ->
                    if (!TextUtils.isEmpty(getResponseHeader(PlayerConfig.AdRequestParam.Jio_IM))) {
                        WebViewRegistry.getInstance().register(adSpot, webView)
                    }
                }
                interstitialAd?.showAd(vastModel)

            }

            InterstitialAdView.InterstitialType.NATIVE -> {
                interstitialAd?.showAd(adInterface)
            }

            InterstitialAdView.InterstitialType.VIDEO -> {
                interstitialAd?.onVideoPrepared(requestedWidth.toInt(), height.toInt())
            }

            InterstitialAdView.InterstitialType.AUDIO -> {
                Logger.debug("Interstitial audio type so calling showInstreamAudio()")
                loadInstreamAudio()
            }

            else -> {
                Logger.debug(
                    "Wrong Interstitial ad type received"
                )
            }
        }

    }

    fun getAudioAd(): AdSizeSpec? {
        return instreamAd?.getCurrentMediationVideoController()
    }

    /**
     * Only instream video and dynamic display spots load. Instream video with a positive current
     * position also starts the VAST pod timer, and the handler then loads with the controller's
     * duration.
     */
    fun loadInstreamAd() {
        var isVastPod = false
        adSpot?.getAdType().let { type ->
            isVastPod = type == AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO || type == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY
        }
        if (adController != null && adSpot != null && adSpot?.getAdType() != null && isVastPod) {
            Logger.info("Loading instream ad")
            adController?.let {
                if(adController?.getCurrentPosition() ?: 0  > 0 && adSpot?.getAdType() == AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO){
                    startVastPodTimer()
                }
            }
            instreamAd?.loadAd(adController?.getDuration(), adType, null)
        }
    }

    // Reads the vce value from the response headers, looking it up per ad inside the pod or fallback campaigns
    fun getVce(adId: String?): String? {
        if (!(adParams == null || adParams!!.isEmpty())) {
            if (adParams!!.containsKey(PlayerConfig.AdRequestParam.JIO_VCE.label)) {
                return adParams!![PlayerConfig.AdRequestParam.JIO_VCE.label]
            }
            if (adParams!!.containsKey(PlayerConfig.AdRequestParam.JIO_DATA.label) && !TextUtils.isEmpty(adId)) {
                val dataHeader = adParams!![PlayerConfig.AdRequestParam.JIO_DATA.label]
                if (!TextUtils.isEmpty(dataHeader) && !TextUtils.isEmpty(adId)) {
                    try {
                        val dataObject = JSONObject(dataHeader!!)
                        if (!ignorePodData && (dataObject.has("pod") || dataObject.has("fbk"))) {
                            val podObject = if (dataObject.has("pod")) {
                                dataObject.getJSONObject("pod")
                            } else {
                                dataObject.getJSONObject("fbk")
                            }
                            if (podObject.has("cmps")) {
                                val campaigns = podObject.getJSONObject("cmps")
                                val campaignIds = campaigns.keys()
                                while (campaignIds.hasNext()) {
                                    val campaign = campaigns.getJSONObject(campaignIds.next())
                                    if (campaign.has("ads")) {
                                        val campaignAds = campaign.getJSONObject("ads")
                                        if (campaignAds.has(adId)) {
                                            val adObject = campaignAds.getJSONObject(adId)
                                            if (adObject.has("vce")) {
                                                return adObject.getString("vce")
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (dataObject.has("vce")) {
                            return dataObject.getString("vce")
                        }
                    } catch (e: Exception) {
                        Logger.debug("Exception fetching vce from header")
                    }
                }
            }
        }
        return null
    }

    /**
     * The raw ad type header, or the text 0 when absent; unlike getIntHeader no value is filtered
     * out.
     */
    fun getAdTypeHeader(): String? {
        if (adParams != null && adParams!!.containsKey(PlayerConfig.AdRequestParam.Jio_AD_TYPE.label)) {
            return adParams?.get(PlayerConfig.AdRequestParam.Jio_AD_TYPE.label)
        }
        return "0"
    }

    /**
     * Grouping is (context, spot and type present and instream audio) or interstitial, so
     * interstitial spots enter without the other checks. A music stream volume of 0 logs a
     * rendition error instead of showing the audio ad.
     */
    fun loadInstreamAudio() {
        var isAudioAd = false
        adSpot?.getAdType().let { type ->
            isAudioAd = type == AdInterfaceHost.AdInterfaceCallback.INSTREAM_AUDIO
        }

        if (context != null && adSpot != null && adSpot?.getAdType() != null && isAudioAd || adSpot?.getAdType() == AdInterfaceHost.AdInterfaceCallback.INTERSTITIAL) {

            Logger.info("Loading instream audio ad")
            // check device volume; if it is 0 the audio ad is not shown
            val audioManager = context!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val deviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) // get current device volume
            Logger.debug("current device Volume: $deviceVolume")
            if (deviceVolume > 0) {
                audioAdRequest?.showAd()
            } else {
                Logger.warn("device volume is zero.So can't show audio ad")
                val adError =
                    AdError.create(AdError.AdErrorType.ERROR_RENDITION_ERROR)
                adError.setMessage("Device volume is zero so can not show Audio Ad")
                adController?.logError(
                    adError,
                    false,
                    TorneVanInfo.Severity.HIGH,
                    getCompanionUrl(),
                    "showInstreamAudioAd",
                    "JioAdViewController"
                )

            }
        }
    }

    /**
     * Merges targeting, global metadata and the controller's headers, later sources winning on the
     * same key. Each entry with a non-empty key and value is sent twice, with and without an md_
     * prefix, and the common params go in last. Example: chid 42 gives md_chid=42 and chid=42; an
     * entry with an empty value is sent only unprefixed.
     */
    fun getRequestParams(): HashMap<String, String> {

        val concurrentMap = HashMap<String, String>()
        val trimmedParams = HashMap<String, String>()

        concurrentMap.putAll(buildTargetingParams())
        JioAds.getInstance().getGlobalMetaData()?.let { globalParams ->
            concurrentMap.putAll(globalParams)
        }
        adController?.getHeaders()?.let {
            headers -> concurrentMap.putAll(headers)
        }

        // Add md_ prefix to each key if key and value are not empty
        for (key in concurrentMap.keys) {
            if (!TextUtils.isEmpty(key) && (!TextUtils.isEmpty(concurrentMap[key]))) {
                val newKey = "md_$key"
                val value = concurrentMap[key]!!
                trimmedParams[newKey] = value
            }
        }

        if (concurrentMap.isNotEmpty()) {
            trimmedParams.putAll(concurrentMap)
        }

        val packageParams = AdUtils.getCommonParams(context, false)
        trimmedParams.putAll(packageParams)

        return trimmedParams
    }

    fun refreshAd() {
        adCallback?.refresh()
    }

    /**
     * Another name for isAttached, which handleMediation and the native video delay paths also
     * set.
     */
    var isLoaded: Boolean
        get() = isAttached
        set(value) { isAttached = value }

    fun isPodDataIgnored(): Boolean {
        return ignorePodData
    }

    fun getDynamicSizes(): List<BannerSize>? {
        return dynamicSizes
    }

   /**
    * Builds the targeting map for an ad request. Each key takes the ad spot's own value when it is
    * non-empty, and otherwise the matching value from the shared JioAds.getInstance(). When both are
    * null or empty, the key is left out rather than sent blank. Example: a channelID of "" and a
    * getChannelID() of "42" give chid=42.
    */
   fun buildTargetingParams(): HashMap<String, String> {
        val params = HashMap<String, String>()
       if (!TextUtils.isEmpty(adSpot?.channelID)) {
           params["chid"] = adSpot?.channelID!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getChannelID())) {
               params["chid"] = JioAds.getInstance().getChannelID()!!
           }
       }
       if (!TextUtils.isEmpty(adSpot?.channelName)) {
           params["chnm"] = adSpot?.channelName!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getChannelName())) {
               params["chnm"] = JioAds.getInstance().getChannelName()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.showName)) {
           params["shnm"] = adSpot?.showName!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getShowName())) {
               params["shnm"] = JioAds.getInstance().getShowName()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.pageCategory)) {
           params["pcat"] = adSpot?.pageCategory!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getPageCategory())) {
               params["pcat"] = JioAds.getInstance().getPageCategory()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.sectionCategory)) {
           params["scat"] = adSpot?.sectionCategory!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getSectionCategory())) {
               params["scat"] = JioAds.getInstance().getSectionCategory()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.languageOfArticle)) {
           params["loa"] = adSpot?.languageOfArticle!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getLanguageOfArticle())) {
               params["loa"] = JioAds.getInstance().getLanguageOfArticle()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.language)) {
           params["lang"] = adSpot?.language!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getLanguage())) {
               params["lang"] = JioAds.getInstance().getLanguage()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.contentID)) {
           params["ctid"] = adSpot?.contentID!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getContentID())) {
               params["ctid"] = JioAds.getInstance().getContentID()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.contentType)) {
           params["ctype"] = adSpot?.contentType!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getContentType())) {
               params["ctype"] = JioAds.getInstance().getContentType()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.vendor)) {
           params["vnm"] = adSpot?.vendor!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getVendor())) {
               params["vnm"] = JioAds.getInstance().getVendor()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.actor)) {
           params["act"] = adSpot?.actor!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getActor())) {
               params["act"] = JioAds.getInstance().getActor()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.objects)) {
           params["obj"] = adSpot?.objects!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getObjects())) {
               params["obj"] = JioAds.getInstance().getObjects()!!
           }
       }

       // Enum-valued fields send their value or label text; a null enum is treated like an empty
       // field.
       if (!TextUtils.isEmpty(adSpot?.isKidsProtected?.value)) {
           params["iskp"] = adSpot?.isKidsProtected?.value!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getIsKidsProtected()?.value)) {
               params["iskp"] = JioAds.getInstance().getIsKidsProtected()?.value!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.appVersion)) {
           params["avr"] = adSpot?.appVersion!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getAppVersion())) {
               params["avr"] = JioAds.getInstance().getAppVersion()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.genre)) {
           params["gnr"] = adSpot?.genre!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getGenre())) {
               params["gnr"] = JioAds.getInstance().getGenre()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.state)) {
           params["st"] = adSpot?.state!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getState())) {
               params["st"] = JioAds.getInstance().getState()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.city)) {
           params["ci"] = adSpot?.city!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getCity())) {
               params["ci"] = JioAds.getInstance().getCity()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.age)) {
           params["ag"] = adSpot?.age!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getAge())) {
               params["ag"] = JioAds.getInstance().getAge()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.gender?.label)) {
           params["gn"] = adSpot?.gender?.label!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getGender()?.label)) {
               params["gn"] = JioAds.getInstance().getGender()?.label!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.country)) {
           params["co"] = adSpot?.country!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getCountry())) {
               params["co"] = JioAds.getInstance().getCountry()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.pincode)) {
           params["pc"] = adSpot?.pincode!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getPincode())) {
               params["pc"] = JioAds.getInstance().getPincode()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.keywords)) {
           params["kwrds"] = adSpot?.keywords!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getKeywords())) {
               params["kwrds"] = JioAds.getInstance().getKeywords()!!
           }
       }

       if (!TextUtils.isEmpty(adSpot?.placementName)) {
           params["pln"] = adSpot?.placementName!!
       } else {
           if (!TextUtils.isEmpty(JioAds.getInstance().getPlacementName())) {
               params["pln"] = JioAds.getInstance().getPlacementName()!!
           }
       }

        return params
    }
    /**
     * Custom native returns the spot's refresh rate and instream video the handler's duration;
     * anything else gives 0, and a null value behind either throws.
     */
    fun getRefreshRate(): Int {
        if (adType === AdInterfaceCallback.CUSTOM_NATIVE) {
            adSpot?.let { return it.refreshRate!! }
        } else if (adType === AdInterfaceCallback.INSTREAM_VIDEO) {
            Logger.log("getting ad duration from instream class= " + instreamAd)
            instreamAd?.let { return it.duration!! }
        }
        return 0
    }

    private var adCounter: Int = 0
    private var retryCounter: Int = 0
    private var adFmt: String? = null

    /**
     * Chosen by loadInterstitialAd; showInterstitial and isAudioInterstitial read it and onDestroy
     * clears it.
     */
    private var interstitialType: InterstitialAdView.InterstitialType? = null
    private var isCompanionRefreshed: Boolean = false
    /**
     * Renderer built by the latest renderAd; the previous one moves to activeRenderer at the start
     * of the next call.
     */
    private var adRenderer: NativeAdController? = null
    private var isSameAdTypeRequest: Boolean = false
    private var vastRequest: Any? = null
    /**
     * Set by handleMediation: true for video mediation, false for other answers.
     */
    var isPaused: Boolean = false
    /**
     * Set by handleMediation for native mediation and by the native video delay paths; isLoaded
     * reads it.
     */
    var isAttached: Boolean = false
    private var nativeAdListener: ResultListener? = null

    private var renditionList: List<PlayerConfig.BannerSize>? = null

    fun renderAd() {
        // Keeps the renderer from the previous call in activeRenderer before adRenderer is
        // replaced further down.
        if (adRenderer != null) {
            activeRenderer = adRenderer
        }
        val adContext: Context? = context
        val nativeLayoutIds: NativeAdTracker? = adInterface
        val adHost: AdInterfaceHost? = adSpot
        // Inputs are captured before the listener is built, and adController must be set or this
        // line throws.
        val currentAdController: AdController = adController!!
        val listener = object : AdStateListener {
            /**
             * This method is triggered if the ad is attached successfully
             * @public
             * @fun
             * @param bannerAd refers to the View of Ad rendered.
             * */
            override fun onRendered(bannerAd: ViewGroup?) {
                // Rendering INFEED Ad or Content stream or Dynamic display here
                if ((adType == AdInterfaceHost.AdInterfaceCallback.INFEED
                    || adType == AdInterfaceHost.AdInterfaceCallback.CONTENT_STREAM || adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY)
                    && (isLoaded || (adController != null && adController!!.progress == 0))) {

                    // An instream handler that is playing keeps the spot as it is.
                    if (instreamAd != null && instreamAd?.isPlaybackActive == true) {
                        return
                    }
                    adSpot?.removeAllViews()

                    // INFEED and content stream take their size from resolveAdSize; dynamic
                    // display takes the largest standard size that fits the parent, starting at
                    // 970x250, and reports a rendition error when none fits.
                    var sizeList: IntArray = IntArray(2)

                    // Dynamic Display
                    if (adType != AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY) {
                        // INFEED Ad or Content Stream Ad
                        sizeList = getRenditionIndexes()
                    } else {
                        // Dynamic Display Ad, get container size from bannersize enum of size 970x250
                        Logger.debug("Ad type is dynamic so considering getContainerSize()")
                        findFittingAdSize(PlayerConfig.BannerSize.SIZE_970x250.label)?.let {
                            sizeList = it
                            it
                        } ?: run {
                            // error -> no fitting ad size found
                            val errorWrongCreative: AdError = AdError.create(AdError.AdErrorType.ERROR_RENDITION_ERROR)
                            errorWrongCreative.setMessage("Wrong Ad size received")
                            // Errors go to reportError only for a ready video ad. Otherwise they
                            // are logged on the controller, and if there is no controller they are
                            // dropped.
                            if (isReadyToShow() && adController != null && adController!!.isVideo()) {
                                adSpot?.reportError(errorWrongCreative, false)
                            } else if (adController != null) {
                                adController!!.logError(
                                    errorWrongCreative,
                                    false,
                                    TorneVanInfo.Severity.HIGH,
                                    companionUrl,
                                    "showNativeOrDynamicAd",
                                    "JioAdViewController"
                                )
                            }
                            return
                        }
                    }

                    val nativeLayoutParams = RelativeLayout.LayoutParams(
                        sizeList[0], sizeList[1]
                    )

                    nativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                    // add the rendered view unless it is the ad view itself
                    if (bannerAd !is AdInterfaceHost) {
                        adSpot?.addView(bannerAd, nativeLayoutParams)
                    }

                    if (adType == AdInterfaceHost.AdInterfaceCallback.INFEED
                        || adType == AdInterfaceHost.AdInterfaceCallback.CONTENT_STREAM || adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY) {
                        // A non-video native ad needs a renderer and a spot with a parent to count
                        // as rendered; otherwise the container is reported as invalid.
                        if (adLayout != null && (!adLayout!!.isAdTypeSupported(adSpot?.adType))) {
                            val eventTracker = adRenderer
                            if (eventTracker != null && adSpot?.parent != null) {

                                if (adType == AdInterfaceHost.AdInterfaceCallback.INFEED) {
                                    Logger.info("${adSpot?.getAdSpotId()}: Native In-feed ad rendition successful")
                                } else if(adType == AdInterfaceHost.AdInterfaceCallback.CONTENT_STREAM){
                                    Logger.info("${adSpot?.getAdSpotId()}:  Native Content Stream elements rendition successful")
                                } else {
                                    Logger.info("${adSpot?.getAdSpotId()}: Native Dynamic Display ad rendition successful")
                                }

                                adSpot?.visibility = View.VISIBLE
                                adController?.setMuted(false)
                                startRenderTracking()
                                adController?.start()
                                return
                            }
                            Logger.warn("${adSpot?.getAdSpotId()}: Native ad container is not valid")
                            // error -> passed View is not a valid ad container
                            val errorWrongCreative: AdError = AdError.create(AdError.AdErrorType.ERROR_RENDITION_ERROR)
                            errorWrongCreative.setMessage("Passed Native ad container is not valid")
                            if (isReadyToShow() && adController != null && adController!!.isVideo()) {
                                adSpot?.reportError(errorWrongCreative, false)
                            } else if (adController != null) {
                                adController!!.logError(
                                    errorWrongCreative,
                                    false,
                                    TorneVanInfo.Severity.HIGH,
                                    companionUrl,
                                    "showNativeOrDynamicAd",
                                    "JioAdViewController"
                                )
                            }
                            return
                        }

                        // Native video for content stream and dynamic display finds the media
                        // layout inside the rendered view and hands it to the instream handler.
                        if (adLayout != null && adLayout!!.isAdTypeSupported(adSpot?.adType) && (adType == AdInterfaceHost.AdInterfaceCallback.CONTENT_STREAM || adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY)) {
                            adSpot?.descendantFocusability =
                                ViewGroup.FOCUS_AFTER_DESCENDANTS
                            Logger.debug("adType is Native video")
                            adContainer =
                                bannerAd?.findViewWithTag(
                                    NativeAdTracker.NativeAdLayoutIds.holder.mediaLayoutTag()
                                )
                            instreamAd?.parentContainer = adContainer
                            if (adContainer != null) {
                                adContainer!!.visibility = View.VISIBLE
                                mainImageDelay = getIntHeader(PlayerConfig.AdRequestParam.Jio_MAIN_IMAGE)
                                adController?.start()
                                Logger.debug(
                                    "adType is Native video and X-Jio-MainImage value= "
                                            + mainImageDelay
                                )
                                if (adContainer?.childCount == 0) {
                                    Logger.debug(
                                        "Image not loaded, changing delay to 0"
                                    )
                                    mainImageDelay = 0
                                }
                                // Example: mainImageDelay = 3 posts showNativeVideoAd on the main
                                // thread after 3000 ms. Render tracking starts now, before the
                                // video appears.
                                if (mainImageDelay > 0) {

                                    val handler = Handler(Looper.getMainLooper())
                                    handler.postDelayed(object : Runnable {
                                        override fun run() {
                                            Logger.debug("Showing video ads after " + mainImageDelay + " seconds")
                                            isLoaded = true
                                            showNativeVideoAd()
                                        }
                                    }, (mainImageDelay * 1000).toLong())

                                    adController?.setMuted(false)
                                    startRenderTracking()

                                } else {

                                    adController?.setMuted(false)
                                    startRenderTracking()

                                    Logger.debug("defaultImageTime is less then or equal to 0")
                                    isLoaded = true
                                    showNativeVideoAd()
                                }
                            } else {
                                // Without a media layout the ad is shown like a plain native ad.
                                Logger.debug(
                                    "Media layout is null so calling adRender()"
                                )
                                adSpot?.visibility = View.VISIBLE
                                adController?.setMuted(false)
                                startRenderTracking()
                                adController?.start()
                            }
                        }

                    }
                } else if (adSpot != null && adSpot!!.adType == AdInterfaceHost.AdInterfaceCallback.CUSTOM_NATIVE) {
                    // check if ad model is playing
                    if (instreamAd != null && instreamAd?.isPlaybackActive == true) {
                        return
                    }

                    var existingAdView: View? = null
                    if (adSpot!!.childCount > 0) {
                        existingAdView = adSpot!!.getChildAt(0)
                    }

                    // Custom native uses the controller's own container, which was made invisible
                    // before rendering.
                    val adContainer = adController!!.adContainer
                    if (adController != null && adContainer != null) {
                        // An existing child while the controller's isVisible is set is swapped out
                        // with animations; otherwise the views are replaced at once and rendered
                        // with enableSound true.
                        adContainer.visibility = View.VISIBLE
                        // swap with animation only when an ad view is already attached
                        if (existingAdView != null && adController!!.isVisible) {
                            Logger.debug("${adSpot!!.getAdSpotId()}: " + "refresh animation enabled")
                            swapAdView(existingAdView, adContainer)
                        } else {
                            Logger.debug("else of isRefreshAnimationEnabled")
                            adSpot!!.removeAllViews()
                            adSpot!!.addView(adContainer)
                            renderNativeAd(true)
                        }
                    }

                } else {
                    Logger.warn("wrong adType")
                }

            }

            /**
             * this method is triggered if the ad rendering fails
             * @public
             * @fun
             * @param s refers to the failure message.
             * */
            override fun onError(s: String?) {
                Logger.debug("${adSpot?.getAdSpotId()}: " + "onAttachFailed : $s")

                // A render failure marks the spot FAILED, then picks the message: the
                // type-specific text for a first load, the given text, or a generic custom native
                // text.
                if (adSpot != null) {
                    adSpot!!.adState = AdInterfaceHost.AdState.FAILED
                }

                // error -> ad could not be rendered
                val errorWrongCreative: AdError = AdError.create(AdError.AdErrorType.ERROR_RENDITION_ERROR)
                if (adType == AdInterfaceHost.AdInterfaceCallback.INFEED && (adController != null && adController!!.progress == 0)) {
                    errorWrongCreative.setMessage("Error in rendering native infeed Ad.$s")
                } else if (adType == AdInterfaceHost.AdInterfaceCallback.CONTENT_STREAM && (adController != null && adController!!.progress == 0)) {
                    errorWrongCreative.setMessage("Error in rendering native content stream Ad.$s")
                } else if (adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY && (adController != null && adController!!.progress == 0)) {
                    errorWrongCreative.setMessage("Error in rendering Display Ad.$s")
                } else if (s != null && !TextUtils.isEmpty(s)) {
                    errorWrongCreative.setMessage(s)
                } else {
                    errorWrongCreative.setMessage("Error in rendering custom native Ad.$s")
                }
                if (isReadyToShow() && adController != null && adController!!.isVideo()) {
                    adSpot?.reportError(errorWrongCreative, false)
                } else if (adController != null) {
                    adController!!.logError(
                        errorWrongCreative, true, TorneVanInfo.Severity.HIGH,
                        companionUrl, "showNativeOrDynamicAd:onAttachFailed",
                        "JioAdViewController"
                    )
                }
            }
        }
        // The renderer reports back through the listener above. At progress 0, INFEED, content
        // stream and dynamic display call their setup; any other case renders a custom native ad
        // into the controller's container, which starts invisible.
        adRenderer = NativeAdController(adContext, nativeLayoutIds, adHost, currentAdController, listener)
        if(adType == AdInterfaceHost.AdInterfaceCallback.INFEED &&
            (adController != null && adController!!.progress == 0)){
            Logger.info("${adSpot?.getAdSpotId()}: Loading In-feed Ad")
            adRenderer?.setupInfeedAd()
        }else if(adType == AdInterfaceHost.AdInterfaceCallback.CONTENT_STREAM &&
            (adController != null && adController!!.progress == 0)){
            Logger.info("${adSpot?.getAdSpotId()}: Loading Content Stream Ad")
            adRenderer?.setupContentStream()
        }else if(adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY &&
            (adController != null && adController!!.progress == 0)){
            Logger.info("${adSpot?.getAdSpotId()}: Loading Native Dynamic Display Ad")
            adRenderer?.setupDisplayAd()
        }else if (adController != null && adRenderer != null) {
            Logger.info("${adSpot?.getAdSpotId()}: Loading Custom Native Ad")
            adController!!.adContainer!!.visibility = View.INVISIBLE
            adRenderer!!.renderNativeAd(adController!!.adContainer)
        }
    }

    fun setXrayView(xrayAdView: XrayContent?) {
        this.xrayView = xrayAdView
    }

    fun cancelPodTimer() {
        Logger.debug("Cancelling the pod timer")
        if (adTimer != null) {
            adTimer!!.cancel()
        }
        adTimer = null
    }

    /**
     * The spot's package name when set, else the app's own package name from PackageManager; null
     * without a context.
     */
    val packageName2: String?
        get() {
            var installedPackageName: String? = null
            if (context != null && context!!.packageManager != null) {
                if (TextUtils.isEmpty(adSpot?.packageName)) {
                    var pm: PackageManager? = null
                    if (context != null) {
                        pm = context!!.packageManager
                    }
                    var info: PackageInfo? = null
                    if (context != null && pm != null) {
                        info = pm.getPackageInfo(context!!.packageName, 0)
                    }
                    if (info != null) {
                        installedPackageName = info.packageName
                    }
                } else {
                    if (adSpot != null) installedPackageName = adSpot!!.packageName
                }
            }
            return installedPackageName
        }

    /**
     * The first call, while adSpotListener is null, builds the listener with isAdRefreshed true
     * and registers the event handler. A VastModel listener also gets the current position and a
     * pod count: the spot's offline ad limit, 1 by default, when a certain package is installed,
     * else -1. Every call then passes on the model, VAST holder and native data and reports
     * readiness.
     */
    fun setAdObject(mAdObject: Any) {
        if (context != null && adController != null && adSpot != null) {
            var isAdRefreshed = false
            this.vastModel = mAdObject
            if (adSpotListener == null) {
                isAdRefreshed = true
                adSpotListener = if (mAdObject is VastModel) {
                    val shouldRunVastStack = AdUtils.isPackageInstalled(
                        context!!,
                        "com.galsavik.stb.screensaver",
                        null
                    )
                    val podCount = if (shouldRunVastStack) {
                        adSpot?.getOfflineAdLimit() ?: 1
                    } else {
                        -1
                    }
                    AdSpotListener(
                        context!!,
                        adSpot!!,
                        this,
                        adController!!,
                        adIdentifier,
                        if (adController != null) adController!!.getCurrentPosition() else -1,
                        podCount
                    )
                } else {
                    AdSpotListener(
                        context!!,
                        adSpot!!,
                        this,
                        adController!!,
                        adIdentifier
                    )
                }
                setupAdEventHandler()
            }
            adSpotListener?.onAdReceived(mAdObject, vastController as VastAdController?, adLayout)
            adSpotListener?.notifyReady(isAdRefreshed)
        } else {
            Logger.warn("object is destroyed")
        }
    }

    /**
     * Checks if ad is ready for show.
     */
    fun isReadyToShow(): Boolean {
        return adLayout?.isAdTypeSupported(adSpot?.getAdType()) ?: false
    }

    /**
     * Needs a handler, a media layout, a prepared player and an expired image delay; the last two
     * flags are cleared after showing, so the next ad needs both set again. The handler view moves
     * into the media layout and uses the publisher's child container when both exist, else the
     * jio_native_video layout resource. A paused controller enables playback and reports rendered
     * after 300 ms.
     */
    fun showNativeVideoAd() {
        Logger.debug("Inside showNativeVideoAd() ")
        Logger.debug(
            " Is Native Video show called: $imageDelayExpired" +
                    " & is prepared to play: $isVideoPrepared" +
                    " , Is container available: ${instreamAd != null && adContainer != null}"
        )
        if (instreamAd != null && adContainer != null && isVideoPrepared && imageDelayExpired) {
            if (instreamAd?.parent != null) {
                val viewGroup = instreamAd?.parent as ViewGroup
                viewGroup.removeView(instreamAd)
            }
            adContainer?.removeAllViews()
            adContainer?.addView(instreamAd)
            if (adController?.getAdContainer() != null && adRenderer?.getChildContainer() != null) {
                Logger.debug("using publisher pass container")
                instreamAd?.setupLayout(
                    -1,
                    adType, adRenderer?.getChildContainer()
                )
            } else {
                Logger.debug("Using preDefined Container as publisher contaniner is null")
                instreamAd?.setupLayout(
                    context?.resources?.getIdentifier(
                        "jio_native_video",
                        "layout",
                        context?.packageName
                    ),
                    adType, null
                )
            }

            if (adController != null && adController!!.isPaused()) {
                Handler(Looper.getMainLooper()).postDelayed({
                    instreamAd?.setPlaybackEnabled(true)
                    adSpot?.onAdRendered()
                }, 300)
            }
            isVideoPrepared = false
            imageDelayExpired = false
            adRenderer?.fireImpressions()
        } else {
            // When the video cannot be shown yet, a ready spot without any media URLs is reported
            // as rendered.
            if (isReadyToShow() && (adUrls == null || adUrls?.isEmpty() == true)) {
                adSpot?.onAdRendered()
            }
        }
    }

    /**
     * Handles an HTML answer on the main looper: the HTML becomes vastModel, interstitials prepare
     * their view and dynamic display ads refresh. It returns early when the render type is 2 and
     * the impression header is present. Otherwise a dynamic display refresh that is not
     * interactive is marked PREPARED and its tracker, registry and handler are cleared; the
     * remaining cases release(), except an interactive dynamic display refresh.
     */
    fun renderHtmlResponse(htmlResponse: String) {
        Handler(Looper.getMainLooper()).post {
            run {
                storeHtmlResponse(htmlResponse)
                if (context != null && adSpot != null) {
                    if (adType == AdInterfaceHost.AdInterfaceCallback.INTERSTITIAL) {
                        loadInterstitialAd()
                    } else if (adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY) {
                        refreshAd()
                    }
                    if (adController?.getRenderType() == 2 && (adController?.getRenderType() != 2 || !TextUtils.isEmpty(
                            getResponseHeader(PlayerConfig.AdRequestParam.Jio_IM)
                        ))
                    ) {
                        return@post
                    }
                    if (adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY && adController != null) {
                        if (adController!!.isSkipped() && !adController!!.isInteractive()) {
                            adController?.setAdEventListener(AdInterfaceHost.AdState.PREPARED)
                            Handler(Looper.getMainLooper()).post {
                                run {
                                    adSpot?.onAdPrepared()
                                }
                            }
                            adListener?.onDestroy()
                            adListener = null
                            WebViewRegistry.getInstance()?.clear()
                            setInstreamAd(null)
                            return@post
                        }
                        if (adController != null && !adController!!.isSkipped()) {
                            adController?.release()
                        }
                    } else {
                        adController?.release()
                    }
                }
            }
        }
    }

    /**
     * Looks up a locally stored ad on a background thread and hands the result on for processing.
     */
    fun retrieveAndProcessLocalAd(shouldCheckProd: Boolean) {
        try {
            // Each call makes a new single-thread executor, and onDestroy shuts down only the
            // latest one.
            executor = Executors.newSingleThreadExecutor()
            // Submit task to executor
            executor?.submit(Runnable {
                try {
                    // The params are built before the null checks. If any required object is null,
                    // the task returns without calling processResponse or processAdResponse.
                    val adParamsMap: HashMap<String, String> = getRequestParams()
                    if (context == null || adSpot == null || adSpot?.getAdSpotId() == null || adController == null) {
                        return@Runnable
                    }
                    Logger.debug(adSpot?.getAdSpotId() + " : shouldCheckProd :" + shouldCheckProd)

                    if (shouldCheckProd) {
                        Logger.info("Checking if Production Ad Available locally")
                        // The time sent is the controller's start time when that is enabled, else
                        // its current position, or -1.
                        var startTime: Long = -1
                        if (adController?.isStartTimeEnabled() == true) {
                            startTime = adController?.getStartTime() ?: -1
                        } else {
                            startTime = adController?.getCurrentPosition()?.toLong() ?: -1
                        }

                        AdCacheStore.fetchProductionAd(
                            context!!,
                            adSpot!!.getAdType()!!,
                            adSpot!!.getAdSpotId(),
                            getCurrentAdId(),
                            startTime,
                            adParamsMap,
                            getLocalStore(),
                            adController?.isOfflineAd() ?: false,
                            object : AdCacheStore.AdCacheCallback {
                                @Throws(JSONException::class)
                                override fun onAdFetched(
                                    adData: JSONObject?,
                                    companionData: JSONObject?,
                                    trackingData: JSONObject?,
                                    extraData: JSONObject?,
                                    tag: String?,
                                    domainToDisplayMap: Map<String, String>?,
                                    responseHeaders: ArrayList<String>?,
                                    responseEtags: ArrayList<String>?
                                ) {
                                    // The store's record of cached ads is updated from the
                                    // returned lists unless the controller reports a current
                                    // position of -1.
                                    if (adController == null || adController?.getCurrentPosition() != -1) {
                                        if (adSpot?.getAdSpotId() != null) {
                                            AdCacheStore.updateCachedAds(adSpot!!.getAdSpotId(), responseHeaders, responseEtags)
                                        }
                                    }
                                    // No production ad and no PGM body: the backup store is tried
                                    // with the same parameters.
                                    if (adData == null && tag == null) {
                                        if (context != null && adSpot != null && adSpot!!.getAdType() != null && adController != null) {
                                            Logger.info("No Production ads available. Checking if Backup Ad Available locally")
                                            val prodStartTime: Long = if (adController?.isStartTimeEnabled() == true) {
                                                adController?.getStartTime() ?: -1
                                            } else {
                                                adController?.getCurrentPosition()?.toLong() ?: -1
                                            }

                                            AdCacheStore.fetchBackupAd(
                                                context!!,
                                                adSpot!!.getAdType()!!,
                                                adSpot?.getAdSpotId(),
                                                getCurrentAdId(),
                                                prodStartTime,
                                                adParamsMap,
                                                getLocalStore(),
                                                adController?.isOfflineAd() ?: false,
                                                object : AdCacheStore.AdCacheCallback {
                                                    @Throws(JSONException::class)
                                                    override fun onAdFetched(
                                                        adData: JSONObject?,
                                                        companionData: JSONObject?,
                                                        trackingData: JSONObject?,
                                                        extraData: JSONObject?,
                                                        tag: String?,
                                                        domainToDisplayMap: Map<String, String>?,
                                                        responseHeaders: ArrayList<String>?,
                                                        responseEtags: ArrayList<String>?
                                                    ) {
                                                        if (adController == null || adController?.getCurrentPosition() != -1) {
                                                            if (adSpot?.getAdSpotId() != null) {
                                                                AdCacheStore.updateCachedAds(adSpot!!.getAdSpotId(), responseHeaders, responseEtags)
                                                            }
                                                        }
                                                        processAdResponse(
                                                            adData, false, companionData, trackingData,
                                                            extraData, tag, domainToDisplayMap
                                                        )
                                                    }
                                                },
                                                buildRequestParams(),
                                                getPackageName2() ?: "",
                                                getInstreamOffset(),
                                                false
                                            )
                                        }
                                    } else {
                                        processAdResponse(
                                            adData, true, companionData, trackingData,
                                            extraData, tag, domainToDisplayMap
                                        )
                                    }
                                }
                            },
                            buildRequestParams(),
                            getPackageName2() ?: "",
                            getInstreamOffset(),
                            false
                        )
                    } else {
                        // Without the production check, non-PRISM spots go straight to the backup
                        // store; PRISM spots have no backup and log a rendition error.
                        if (adType != AdInterfaceHost.AdInterfaceCallback.PRISM) {
                            var startTime: Long =
                                if (adController?.isStartTimeEnabled() == true) {
                                    adController?.getStartTime() ?: -1
                                } else {
                                    adController?.getCurrentPosition()?.toLong() ?: -1
                                }

                            AdCacheStore.fetchBackupAd(
                                context!!,
                                adSpot!!.getAdType()!!,
                                adSpot?.getAdSpotId(),
                                getCurrentAdId(),
                                startTime,
                                adParamsMap,
                                getLocalStore(),
                                adController?.isOfflineAd() ?: false,
                                object : AdCacheStore.AdCacheCallback {
                                    @Throws(JSONException::class)
                                    override fun onAdFetched(
                                        adData: JSONObject?,
                                        companionData: JSONObject?,
                                        trackingData: JSONObject?,
                                        extraData: JSONObject?,
                                        tag: String?,
                                        domainToDisplayMap: Map<String, String>?,
                                        responseHeaders: ArrayList<String>?,
                                        responseEtags: ArrayList<String>?
                                    ) {
                                        if (adController == null || adController?.getCurrentPosition() != -1) {
                                            if (adSpot?.getAdSpotId() != null) {
                                                AdCacheStore.updateCachedAds(adSpot!!.getAdSpotId(), responseHeaders, responseEtags)
                                            }
                                        }
                                        processAdResponse(
                                            adData, false, companionData, trackingData,
                                            extraData, tag, domainToDisplayMap
                                        )
                                    }
                                },
                                buildRequestParams(),
                                getPackageName2() ?: "",
                                getInstreamOffset(),
                                false
                            )
                        } else {
                            val adError = AdError.create(AdError.AdErrorType.ERROR_RENDITION_ERROR)
                            adError.setMessage("No ad in Inventory")
                            adController?.logError(
                                adError, false,
                                TorneVanInfo.Severity.HIGH,
                                getCompanionUrl(),
                                "retrieveAndProcessLocalAd",
                                "JioAdViewController"
                            )
                        }
                    }
                } catch (ex: Exception) {
                    Logger.warn(
                        adSpot?.getAdSpotId()
                            .toString() + ": exception while retrieving local ad: " + AdUtils.getStackTraceString(
                            ex
                        )
                    )
                    // processResponse receives no body, so its empty-response branch reports this
                    // as no fill.
                    processResponse(null, HashMap())
                }
            })
        } catch (ex: Exception) {
            Logger.warn(adSpot?.getAdSpotId().toString() + ": exception while retrieving local ad: " + ex.message)
            processResponse(null, HashMap())
        }
    }

    // Builds companion ad markup, stores frequency-cap counts, checks mediation headers
    // and looks up cached ads for the current ad spot.

    fun getCompanionHtml(): String? {
        try {
            // Companion markup exists only after setFinished(true); the interstitial is switched
            // to companion mode first.
            if (adStarted) {
                interstitialAd?.setInterstitialType(InterstitialType.COMPANION)
                if (vastModel is VastModel) {
                    val adSessionRegistry =
                        AdSessionRegistry.getInstance()
                    adSessionRegistry?.setAssetStore(adController)
                    adSessionRegistry?.setAdInterfaceListener(adSpot)
                    val assetStore: VastAdController? = adSessionRegistry?.getListener()
                    // The registry's VAST holder is asked twice: the first value is used as ready
                    // HTML markup, the second as the image source of a static companion.
                    val isHTMLCompanionVastAd =
                        assetStore?.isVideoCached(getCompanionUrl())
                    val isHTMLCompanionVastAdSize =
                        assetStore?.findFittingAdSize(getCompanionUrl())
                    if (!TextUtils.isEmpty(isHTMLCompanionVastAd)) {
                        Logger.debug("${adSpot?.adSpotId}: " + "HTML companion Ad: $isHTMLCompanionVastAd")
                        return isHTMLCompanionVastAd
                    } else if (!TextUtils.isEmpty(isHTMLCompanionVastAdSize)) {
                        Logger.debug("${adSpot?.adSpotId}: " + "static companion Ad: $isHTMLCompanionVastAdSize")
                        val skipOffset = (vastController as VastAdController).skipOffset
                        // The click target is the companion resource for the skip offset, else the
                        // companion click URL, else #, each trimmed.
                        val clickUrl: String? = if (!TextUtils.isEmpty(
                                assetStore?.getCompanionResource(
                                    getCompanionUrl(), skipOffset
                                )
                            )
                        ) {
                            assetStore?.getCompanionResource(
                                getCompanionUrl(), skipOffset
                            )?.trim { it <= ' ' }
                        } else if (!TextUtils.isEmpty(
                                assetStore?.getCompanionClickUrl(
                                    getCompanionUrl()
                                )
                            )
                        ) {
                            assetStore?.getCompanionClickUrl(getCompanionUrl())
                                ?.trim { it <= ' ' }
                        } else {
                            "#"
                        }
                        return "<!DOCTYPE html>" +
                                "<html>" +
                                "<head>" +
                                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                                "<style>" +
                                "img {" +
                                "max-width: 100%; " +
                                "height:auto; " +
                                "position: fixed;" +
                                "top: 50%;" +
                                "left: 50%;" +
                                "transform: translate(-50%, -50%);" +
                                "}" +
                                "</style>" +
                                "</head>" +
                                "<body><center><img onclick=\"window.open(\'" + TextUtils.htmlEncode(escapeJsString(clickUrl.toString())) + "\')\" src=\"" + TextUtils.htmlEncode(isHTMLCompanionVastAdSize.toString()) + "\"></center>" + "</body>" +
                                "</html>"
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        return null
    }

    private fun escapeJsString(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value) {
            when {
                c == '\\' -> sb.append("\\\\")
                c == '\'' -> sb.append("\\'")
                c == '"' -> sb.append("\\\"")
                c == '<' -> sb.append("\\u003C")
                c == '>' -> sb.append("\\u003E")
                c == '\u2028' || c == '\u2029' || c < ' ' ->
                    sb.append(String.format(Locale.ROOT, "\\u%04X", c.code))
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    fun addFcapCount(identifier: String?, fcapUuid: String?) {
        Logger.debug("Inside addFCAPCount")
        if (adParams != null) {
            if (adParams!!.containsKey(PlayerConfig.AdRequestParam.Jio_FCAP_MAP.label) && !TextUtils.isEmpty(
                    identifier
                )
            ) {
                val fcap =
                    adParams!![PlayerConfig.AdRequestParam.Jio_FCAP_MAP.label]
                if (!TextUtils.isEmpty(fcap)) {
                    val fcapStore =
                        FcapStore(context)
                    fcapStore.saveFcap(
                        adSpot?.adSpotId!!,
                        identifier!!,
                        fcap!!,
                        fcapUuid!!
                    )
                }
            } else if (adParams!!.containsKey(PlayerConfig.AdRequestParam.Jio_FCAP.label)) {
                val jio_fcap = getResponseHeader(PlayerConfig.AdRequestParam.Jio_FCAP)
                try {
                    val jioFcap = JSONObject(jio_fcap)
                    if (jioFcap.has("campaignid")) {
                        val campaignId = jioFcap.getString("campaignid")
                        if (!TextUtils.isEmpty(campaignId) && jioFcap.has("mod") && jioFcap.getJSONObject(
                                "mod"
                            ).has("fcr")
                        ) {
                            val fcr = jioFcap.getJSONObject("mod").getJSONObject("fcr")
                            val fcapStore =
                                FcapStore(context)
                            fcapStore.saveFcap(
                                adSpot!!.adSpotId,
                                campaignId,
                                fcr.toString(),
                                fcapUuid!!
                            )
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun isVideoMediation(mediationHeader: String): Boolean {
        var isVideo = false
        try {
            val jsonArray = JSONArray(mediationHeader)
            if (!jsonArray.isNull(adSpot?.mediationIndexCounter ?: 0)) {
                val jsonObject = jsonArray.getJSONObject(adSpot?.mediationIndexCounter!!)
                if (jsonObject != null && jsonObject.has("network_name") && jsonObject.has("type")) {
                    jsonObject.getString("network_name")
                    val type = jsonObject.getString("type")
                    if (type != null && type.lowercase(Locale.getDefault()).contains("video")) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            return false
        }
        return isVideo
    }

    fun getCompanionUrl(): String? {
        if (vastModel is VastModel && (vastModel as VastModel).getMediaFiles(
                context, adSpot, isPriorityStreaming()
            ) != null
        ) {
            val trackingRows = (vastModel as VastModel).getMediaFiles(
                context, adSpot, isPriorityStreaming()
            )
            if (trackingRows!!.isNotEmpty()) {
                val trackingRows1 = (vastModel as VastModel).getMediaFiles(
                    context, adSpot, isPriorityStreaming()
                )
                return (trackingRows1!![0] as Array<Any?>)[2].toString()
            }
        }
        return null
    }

    fun isCached(): Boolean {
        return AdCacheStore.getCachedAd(
            context!!, adSpot!!.adSpotId, getPackageName2() ?: ""
        ) != null
    }

    /** The reference passed with an error report: the current ad's id (see getCompanionUrl). */
    private val companionUrl: String?
        @JvmName("companionUrlValue") get() = getCompanionUrl()

    @JvmName("packageName2Value")
    private fun getPackageName2(): String? = packageName2

    @JvmName("isPriorityStreamingValue")
    private fun isPriorityStreaming(): Boolean = isPriorityStreaming

    /** The request cycle is over: the next request may go out. */
    private fun onRequestFinished() = setAdRequestInProgress(false)

    /** A media file could not be cached: reported as a failed download. */
    private fun handleCacheFailure() = processCachedData(null)

    /** The mediation list of the answer goes to the VAST holder. */
    private fun prepareMediationAd() {
        if (vastController is VastAdController && adQueue != null) {
            (vastController as VastAdController).setVastArray(adQueue!!)
        }
    }

    /** An HTML interstitial: its web view is prepared from the answer. */
    private fun showStaticAd() = prepareWebView()

    /** The local store sent with a request. */
    private fun getRequestExtras(): String = getLocalStore()

    /** Views are taken off the spot before a full-screen ad takes over its content. */
    private fun detachViews() {
        adSpot?.removeAllViews()
    }

    /** The HTML answer is the model the web view and the interstitial show. */
    private fun storeHtmlResponse(htmlResponse: String) {
        vastModel = htmlResponse
    }

    private fun getRenditionIndexes(): IntArray = resolveAdSize()

    private fun getCurrentAdId(): String? = adIdentifier

    /** Ad events are counted on the spot's event bus listener. */
    private fun setupAdEventHandler() {
        if (adStateListener == null) {
            adStateListener = object : AdEventBus.EventHolder {}
            AdEventBus.getInstance()?.addListener(adStateListener)
        }
    }

    companion object {
        /** The controller's context, spot and per-ad controller, for its worker tasks. */
        fun getContext(c: AdViewController): Context? = c.context

        fun getAdSpot(c: AdViewController): AdInterfaceHost? = c.adSpot

        fun getAdController(c: AdViewController): AdController? = c.adController

        fun setLoaded(c: AdViewController, loaded: Boolean) {
            c.isLoaded = loaded
        }

        fun getLocalStore(c: AdViewController): String = c.getLocalStore()
        fun refreshAd(controller: AdViewController) {
            controller.notifyAdReceived()
        }

        /**
         * Returns the array resolved by the controller's resolveAdSize().
         */
        fun getRenditionIndexes(c: AdViewController): IntArray = c.resolveAdSize()

        /**
         * Finishes the ad request cycle.
         */
        fun finishRequest(c: AdViewController) = c.onRequestFinished()

        /**
         * Returns the current ad identifier string.
         */
        fun getCurrentAdId(c: AdViewController): String? = c.adIdentifier
    }
}
