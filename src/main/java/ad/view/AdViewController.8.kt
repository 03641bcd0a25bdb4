package ad.view

import android.content.Context
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.ViewGroup
import android.view.animation.Animation
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.JioAds
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.interstitial.InterstitialAdView
import com.galsavik.jioads.xrayview.XrayViewParser
import com.galsavik.jioads.xrayview.model.XrayContent
import ads.targeting.web.AdCacheStore
import app.adcallback.AdController
import ads.nativead.AdRenderer
import sdk.ads.core.display.common.AdViewHelper
import app.tornevan.TorneVanInfo
import app.video.InstreamAdHandler
import sdk.ads.core.instream.player.InstreamPlayer
import ads.nativead.NativeAdController
import app.network.request.AdAnalytics
import app.network.request.AdLoadCallback
import app.network.request.AdRequestModel
import app.network.request.MediaCacheDownloader
import app.network.request.NetworkRequest
import sdk.ads.core.tracking.AdTracker
import ads.player.AdUtils
import sdk.ads.core.utils.Constants
import ads.player.Logger
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AdViewController {
    private var instreamAd: InstreamAdHandler? = null
    private var adTimer: CountDownTimer? = null
    private var adTracker: AdTracker? = null
    private var adController: AdController? = null
    private var cooldownActive: Boolean = false
    private var instreamPlayer: InstreamPlayer? = null
    private var isInitialized: Boolean = false
    private var adReady: Boolean = false
    private var isPrepared: Boolean = false
    private var executor: ExecutorService? = null
    private var xrayView: XrayContent? = null
    private var count: Int = 0
    private var timer: CountDownTimer? = null
    private var animation: Animation? = null
    private var adAnalytics: AdAnalytics? = null
    private var adRenderer: AdRenderer? = null
    private var eventTracker: NativeAdController? = null
    private var adListener: NativeAdTracker? = null
    private var adParams: Map<String, String>? = null
    private var interstitialAd: InterstitialAdView? = null
    private var adSpot: AdInterfaceHost? = null
    private var context: Context? = null
    private var adType: AdInterfaceHost.AdInterfaceCallback? = null
    private var adWidth: Int = 0
    private var adCount: Int = 0
    private var podIndex: Int = 0
    private var extraParams: HashMap<String, String>? = null
    private var adViewHelper: AdViewHelper? = null

    /**
     * Returns without a request or error when context, the ad spot or its id is missing, or the
     * request timeout is 0.
     */
    private fun requestAd(isRetry: Boolean) {
        try {
            Logger.info("${adSpot?.adSpotId} :" + "inside requestAd() ")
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

                val b = buildRequestParams()
                if (adSpot?.adType == AdInterfaceHost.AdInterfaceCallback.PRISM) {
                    // A retry reuses the stored content ids with refresh interval 1 and skips the
                    // slot lookup, so no session or device id is set.
                    if (isRetry) {
                        b.setRefreshInterval(1)
                        b.setLocale(xrayView?.primaryContentId)
                        b.setPageUrl(xrayView?.contentId)
                        proceedWithAdRequest(b)
                    } else {
                        // Without xray content the first request neither sends anything nor
                        // reports an error.
                        if (xrayView != null) {
                            val dimensions = adController?.getDimensions()
                            if (dimensions != null) {
                                // The first two dimension entries are joined with "x", e.g. [320,
                                // 50] gives "320x50".
                                b.setSessionId(dimensions[0].toString() + "x" + dimensions[1].toString())
                            }

                            b.setDeviceId(adSpot?.let { getSlotAt(it.videoPausedTime) }?.slotId)
                            // A null videoPausedTime throws here; the outer catch only logs it, so
                            // neither a request nor an error is reported.
                            b.setStartTime(adSpot?.videoPausedTime!!)
                            b.setLocale(xrayView?.primaryContentId)
                            b.setPageUrl(xrayView?.contentId)
                            b.setRefreshInterval(null)
                            // An empty slot id means no slot covers the paused time, which is
                            // reported as a no-fill instead of sending the request.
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
                    // While this timer runs the master config is not refetched and expiry is not
                    // checked.
                    if (AdCacheStore.isTimerRunning(packageName2 ?: "")) {
                        Logger.debug("Fibo timer is running, no need to fetch master config again")
                        proceedWithAdRequest(b)
                    } else {
                        val currentTime = System.currentTimeMillis()
                        // A null expiry from the store throws here and is only logged by the outer
                        // catch.
                        val expiryTime: Long = AdCacheStore.getMasterConfigExpiry(context!!, packageName2 ?: "")!!
                        Logger.debug("${b.adspotId} :" + "Current time: $currentTime and master config Expiry time: $expiryTime")
                        Logger.debug("is AppSession Already Running: " + AdCacheStore.isAppSessionRunning(packageName2))
                        // Order matters: a new app session always refetches the master config,
                        // even when the stored expiry is still in the future; expiry is only
                        // checked once a session is running.
                        if (!AdCacheStore.isAppSessionRunning(packageName2)) {
                            Logger.debug("New app session so fetching master config")
                            fetchMasterConfig(b)
                        } else if (currentTime >= expiryTime) {
                            Logger.debug("master config is expired so fetching again")
                            fetchMasterConfig(b)
                        } else {
                            // A request already queued in the store is still routed through
                            // fetchMasterConfig, so this request waits on the config instead of
                            // going out directly.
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
            Logger.warn(AdUtils.getStackTraceText(e))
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
            // Layout params are skipped only when both sides are MATCH_PARENT (-1) or WRAP_CONTENT
            // (-2); width -1 with height 250 returns [-1, 250] unchanged.
            val isExactOrWrap = (lp.height in listOf(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    &&
                    (lp.width in listOf(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Honour the layout params when at least one side carries a concrete value
            if (!isExactOrWrap) return intArrayOf(lp.width, lp.height)
        }

        // --- Step 2: defaults for INFEED / CONTENT_STREAM ---
        return when (adType) {
            AdInterfaceHost.AdInterfaceCallback.INFEED -> {
                // Tablets and device type 4 get 728x90 dp; other devices get 320x50 dp.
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
                // Ad types other than INFEED and CONTENT_STREAM without concrete layout params get
                // [0, 0].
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

            val callback = object : AdLoadCallback {
                override fun onSuccess(successResponse: String?, headers: Map<String?, String?>?) {
                    // Success and error both continue the ad request, so a failed master config
                    // fetch does not block ads; only a missing or expanded controller stops it and
                    // destroys this view.
                    if (adController != null && !adController!!.getIsExpanded()) {
                        continueAdRequest(b)
                    } else {
                        Logger.debug("JioAdView object already destroyed in onsuccess on masterConfigFetch")
                        onDestroy()
                    }
                }

                override fun onError(responseCode: Int, errorMesage: Any?) {
                    if (adController != null && !adController!!.getIsExpanded()) {
                        continueAdRequest(b)
                    } else {
                        Logger.debug("JioAdView object already destroyed in onerror on masterConfigFetch")
                        onDestroy()
                    }

                }
            }
            // Calling Master config API
            AdCacheStore.requestMasterConfig(callback, context!!, packageName2 ?: "")
        } else {
            // Without a context the master config cannot be fetched, so the request goes ahead as
            // is.
            proceedWithAdRequest(b)
        }
    }

    private fun isJsonContentType(headers: Map<String, String>?): Boolean {
        // The header name must match exactly, but the value only has to contain the type, so
        // "application/json; charset=utf-8" passes.
        return headers != null && headers.containsKey(Constants.AdRequestParam.Content_Type.getValue()) && !TextUtils.isEmpty(
            headers[Constants.AdRequestParam.Content_Type.getValue()]
        )
                && headers[Constants.AdRequestParam.Content_Type.getValue()]!!.contains("application/json")
    }

    private fun applyThrottleLogic(b: AdRequestModel, metaData: String?) {
        if (isAdSpotRegistered && context != null && !TextUtils.isEmpty(b.adspotId)) {
            // A null throttle index throws here; the caller must have stored one for this ad spot.
            val throttleIndex = AdCacheStore.getThrottleIndex(b.adspotId!!)!!
            Logger.debug("${b.adspotId} :" + "Throttle logic enabled, index $throttleIndex")
            val domainList = AdCacheStore.getDomainList(
                context!!,
                b.adspotId!!,
                packageName2 ?: ""
            )
            val domainName = AdCacheStore.selectDomain(b.adspotId!!, domainList, throttleIndex)
            Logger.debug("${b.adspotId} :" + "Selected Domain name: $domainName")
            // Both markers are matched ignoring case; any other domain, including null, goes to
            // the normal request.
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

    private fun startVastPodTimer() {
        if (adController != null) {
            count = 0
            Logger.debug("Starting Vast Pod Timer")

            // Runs for currentPosition seconds, e.g. 30 gives 30000 ms, counting one per tick;
            // when it ends every ad in the pod is closed.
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

    private fun cacheVideo(url: String, dirPath: String, key: String) {
        Logger.debug("Inside cacheVideo...")
        try {
            val urlList = hashMapOf<String?, String?>()
            val mediaType: JioAds.AdMediaType
            val name: String

            // The result is read back under the same "audio" or "video" key in onComplete, so both
            // places must pick the key from adType the same way.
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
                                    setCachedVideoUrl(it)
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
            Logger.warn("Exception while storing video ad ${AdUtils.getStackTraceText(e)}")
        }
    }

    private fun isXmlContentType(headers: Map<String, String>?): Boolean {
        // The value only has to contain "application/xml", so a charset suffix still matches.
        return headers != null && headers.containsKey(Constants.AdRequestParam.Content_Type.getValue()) && !TextUtils.isEmpty(
            headers[Constants.AdRequestParam.Content_Type.getValue()]
        )
                && headers[Constants.AdRequestParam.Content_Type.getValue()]!!.contains("application/xml")
    }

    fun getDimensions(): IntArray? {
        // -1 in either field means no size is known and gives null; otherwise the result is
        // [adWidth, adCount].
        return if (adCount != -1 && adWidth != -1) intArrayOf(adWidth, adCount) else null
    }

    val nativeAdTracker: NativeAdTracker?
        get() = adListener

    val adPodCount: Int
        get() {
            Logger.debug(
                adSpot?.adSpotId + ": " + "getting adpod count from instream class= " + instreamAd.toString()
            )
            // Returns 0 when there is no instream handler.
            return instreamAd?.getAdPodCount() ?: 0
        }

    val isDestroyed: Boolean
        get() = adReady

    fun fetchSlotFile(contentId: String, isWarmup: Boolean, isUpdatePrism: Boolean) {
        Logger.debug("${adSpot?.adSpotId} Calling cdn slot file api")
        val networkRequest = NetworkRequest(0, null, null, adSpot?.requestTimeout, object : AdLoadCallback {
            override fun onError(responseCode: Int, errorMesage: Any?) {
                Logger.warn("Error while fetching slot file.responseCode= $responseCode")
                // Only a 404 on the warmup file sets the item count to 1 and updates request state
                // on a separate thread; other warmup errors are only logged.
                if (isWarmup && responseCode == 404) {
                    getXrayView()?.setItemCount(1)
                    Executors.newFixedThreadPool(1)
                        .submit(Runnable { updateAdRequestState(true) })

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
                        // After the main slot file loads, the warmup file for the same content is
                        // fetched, unless prism data is being updated.
                        fetchSlotFile(contentId, true, false)
                    }
                }

            }
        }, true
        )
        // The warmup file adds "_warmup" before ".json"; the path prefix depends on whether the
        // environment is PROD.
        val url: String = if (isWarmup) {
            if (JioAds.getInstance().getEnvironment() == JioAds.Environment.PROD) {
                "https://cdn.example/prism/" + context?.packageName + "/" + contentId + "_warmup.json"
            } else {
                "https://cdn.example/preprodprism/" + context?.packageName + "/" + contentId + "_warmup.json"
            }

        } else {
            if (JioAds.getInstance().getEnvironment() == JioAds.Environment.PROD) {
                "https://cdn.example/prism/" + context?.packageName + "/" + contentId + ".json"
            } else {
                "https://cdn.example/preprodprism/" + context?.packageName + "/" + contentId + ".json"
            }
        }
        Logger.debug(url)
        networkRequest.setUrl(url)
    }

    fun setMasterConfig(masterConfig: Map<String, String>?) {
        adParams = masterConfig
    }

    /**
     * Counts as valid when there is no config, no expiry key, or an expiry that does not parse as
     * a Long; otherwise valid only while the expiry in epoch millis is after the current time.
     */
    val isConfigValid: Boolean
        get() = if (adParams == null || adParams!!.isEmpty() || !adParams!!.containsKey(
                Constants.AdRequestParam.PGM_EXPIRY.getValue()
            )
        ) {
            true
        } else try {
            val cal = Calendar.getInstance()
            val expiryTime = adParams!![Constants.AdRequestParam.PGM_EXPIRY.getValue()]!!.toLong()
            expiryTime > cal.timeInMillis
        } catch (e: Exception) {
            true
        }
}
