package ad.view

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.animation.Animation
import app.adcallback.AdController
import app.adcallback.ResultListener
import app.tornevan.TorneVanInfo
import d.e.a.mediation.MediationSelector
import ads.nativead.NativeAdController
import ads.engine.core.nativead.model.AdEventListener
import app.network.request.AdAnalytics
import app.network.request.MediaCacheDownloader
import ads.player.AdUtils
import ads.player.Logger
import ads.player.PlayerConfig
import app.video.InstreamAdHandler
import ads.engine.core.video.playback.PlaybackController
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback
import com.galsavik.jioads.adinterfaces.JioAds
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.interstitial.InterstitialAdView
import com.galsavik.jioads.xrayview.controller.JioXrayAdViewController
import com.galsavik.jioads.xrayview.model.XrayContent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.ExecutorService

/**
 * ## Ad View Controller
 *
 * Parses the ad response of an ad view, downloads its media
 * and prepares the ad for display.
 */
internal class AdViewController(
    adSpot: AdInterfaceHost, context: Context,
    adType: AdInterfaceCallback
) {
    private var adSpot: AdInterfaceHost? = null
    private var context: Context? = null
    private var adType: AdInterfaceCallback? = null
    private var instreamAd: InstreamAdHandler? = null
    private var adCache: MediationSelector? = null
    private var adController: AdController? = null
    private var adId: String? = null
    private var retryCount = 0
    private var isPlaying = false
    private var adArray: JSONArray? = null
    private var isAttached = false
    private var adPodActive = false
    private var adStarted: Boolean = false
    private var executorService: ExecutorService? = null
    private var xrayAdViewController: JioXrayAdViewController? = null
    private var xrayContent: XrayContent? = null
    private var dynamicSizes: List<PlayerConfig.BannerSize>? = null
    private var isAdShown = false
    private var countDownTimer: CountDownTimer? = null
    private var animation: Animation? = null
    private var adViewHelper: AdViewHelper? = null
    private var adCallback: AdAnalytics? = null
    private var adCallback2: ResultListener? = null
    private var activeRenderer: NativeAdController? = null
    var adListener: NativeAdTracker? = null
    private var impressionTracker: NativeAdController? = null
    var adLayout: AdEventListener? = null
    private var adInterface: NativeAdTracker? = null
    private var interstitialController: InterstitialAdView.Controller? = null
    var vastController: PlaybackController? = null
    private var isVideoAd = false
    private var adIdentifier: String? = null

    /**
     * Parameterised Constructor
     *
     * @param adType Host adType of container ad
     */
    init {
        this.adSpot = adSpot
        this.context = context
        this.adType = adType
    }

    /**
     * Parse ad json from ad response to show ad to user
     *
     * @param nativeJson Ad response json
     */

    public fun parseAndDownloadAdJson2(nativeJson: JSONObject) {
        try {
            // Maps a media key to its URL. The download callback stores each result in the layout
            // under the same key.
            val imageByteArray: MutableMap<String, String?> = HashMap()
            adLayout = AdEventListener()

            // The isAttached flag decides which parser fills the layout.
            if(isAttached){
                adLayout!!.parseNativeJson(nativeJson)
            }
            else{
                parseNativeOrDynamicJsonResponse(nativeJson)
            }


            val iconUrl = adLayout?.iconUrl
            if (!iconUrl.isNullOrEmpty()) {
                imageByteArray["iconByteArray"] = iconUrl
                Logger.debug(adSpot?.adSpotId + ": Icon image Url: " + iconUrl)
            }
            val mainImageUrl = adLayout?.mainImageUrl
            // INFEED downloads only the icon; main and medium images are left out.
            if (!mainImageUrl.isNullOrEmpty() && adType != AdInterfaceCallback.INFEED) {
                imageByteArray["mainImageByteArray"] = mainImageUrl
                Logger.debug(adSpot?.adSpotId + ": Main image Url: " + mainImageUrl)
            }
            val mediumImageUrl = adLayout?.mediumImageUrl
            if (!mediumImageUrl.isNullOrEmpty() && adType != AdInterfaceCallback.INFEED) {
                imageByteArray["mediumImageByteArray"] = mediumImageUrl
            }

            // Cleared on every call, so a custom image URL from an earlier response is never
            // reused.
            adId = null
            val dimensions = adController?.dimensions
            if (dimensions != null) {
                val sizeArray: JSONObject? = adLayout?.customSizes
                if (sizeArray != null) {
                    Logger.warn(
                        adSpot?.adSpotId + ": Requested Custom Native image sizes :" + dimensions[0] + "x" +
                                dimensions[1]
                    )
                    // Example: dimensions [320, 50] give the key "320x50", which must match a key
                    // in customSizes exactly.
                    val sizeKey = dimensions[0].toString() + "x" + dimensions[1]
                    if (sizeArray.has(sizeKey)) {
                        Logger.debug(" Requested ad size is available in response")
                        try {
                            // On a JSONException adId stays null, so no custom image is requested.
                            adId = sizeArray.getString(sizeKey)
                        } catch (e: JSONException) {
                            Logger.warn(AdUtils.exceptionDetails(e))
                        }
                    }
                } else if (adLayout != null && !adLayout!!.supportsAdType(
                        adSpot?.adType
                    )
                ) {
                    // No-fill is reported only when the response has no custom sizes and the
                    // layout does not support the spot's ad type.
                    val error = AdError.forType(AdError.AdErrorType.ERROR_NOFILL)
                    error.setMessage("Custom image is not available in response")
                    adSpot?.reportError(error, true)
                }
            } else {
                Logger.debug("CustomNative image size is NULL")
            }

            // A custom-size image is downloaded only for CUSTOM_NATIVE, even if a matching size
            // was found for another type.
            if (!adId.isNullOrEmpty() && adType == AdInterfaceCallback.CUSTOM_NATIVE) {
                Logger.debug(adSpot?.adSpotId + ": custom image url: " + adId)
                imageByteArray["customImageByteArray"] = adId
            }

            // Any other ad type falls to the else branch and is logged as a parsing error.
            if (adType == AdInterfaceCallback.INFEED || adType == AdInterfaceCallback.CONTENT_STREAM || adType == AdInterfaceCallback.CUSTOM_NATIVE || adType == AdInterfaceCallback.INTERSTITIAL || adType == AdInterfaceCallback.DYNAMIC_DISPLAY) {

                Logger.debug(adSpot?.adSpotId + ": ccb value from JioAdView -->" + adIdentifier)
                Logger.debug("iscalledbyrefresh " + adController?.isSkipped + " && isrefreshsettozero: " + adController?.isInteractive)
                // This keeps the tracker from the previous call in adListener before it is
                // replaced, so the skip paths below can destroy it.
                if (adInterface != null) {
                    adListener = adInterface
                }

                // A new tracker is built for every response, using the current ccb value and
                // controller data.
                adInterface = NativeAdTracker(context, adLayout, adSpot?.adSpotId,adIdentifier, adController?.creativeId, adController?.vastXml, adSpot?.metaData,this)

                if (dimensions != null) {
                    adInterface!!.setAdSize(dimensions)
                }
                Logger.debug("dynamicSizes list item: $dynamicSizes")


                if (adController != null && !adController!!.isLoaded!!) {
                    if (adLayout != null && !adLayout!!.supportsAdType(
                            adSpot?.adType)) {
                        // This condition is skipped, not interactive, and media type neither IMAGE
                        // nor ALL. In that case the spot is reported prepared at once, and the
                        // previous tracker and renderer are released instead of waiting for a
                        // download.
                        if (adController!!.isSkipped && !adController!!.isInteractive && adController!!.adType != JioAds.AdMediaType.IMAGE && adController!!.adType != JioAds.AdMediaType.ALL) {
                            adController?.setAdEventListener(AdInterfaceHost.AdState.PREPARED)

                            // Posted so that onAdPrepared runs on the main thread whatever thread
                            // parsed the response.
                            Handler(Looper.getMainLooper()).post(object : Runnable {
                                override fun run() {
                                    adSpot?.onAdPrepared()
                                }
                            })

                            adListener?.onDestroy()
                            adListener = null
                            activeRenderer?.release()
                            activeRenderer = null
                        } else if (!adController!!.isSkipped) {
                            Logger.debug("Giving onAdReceived() callback from parseAndDownloadAdJson()")
                            dispatchAdReceived()
                        }
                    }



                    // Everything below runs later on the main thread, after this method has
                    // returned at the return further down. The surrounding try/catch therefore
                    // never sees exceptions thrown inside this Runnable.
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {

                            // An interstitial that is not ready to show has its state reset before
                            // any media is fetched.
                            if (adType == AdInterfaceCallback.INTERSTITIAL) {
                                if (!isReadyToShow()) {
                                    resetState()
                                }
                            }

                            if (context != null) {
                                if (adController?.adType == JioAds.AdMediaType.IMAGE || adController?.adType == JioAds.AdMediaType.ALL) {
                                    // With no image URL collected, no download starts and handling
                                    // falls through to the video and prepared checks.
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
                                                                // The data is cast to ByteArray and stored under the
                                                                // result's own key, not the map key.
                                                                adLayout?.putMedia(file.key, file.data as ByteArray)
                                                            } else {
                                                                Logger.debug("${file?.key} file not cached")
                                                            }
                                                        }

                                                        adRenderer?.render(adLayout)

                                                        Logger.info("${adSpot?.adSpotId}: File downloaded successfully")

                                                        adController?.setAdEventListener(AdInterfaceHost.AdState.PREPARED)

                                                        val layout = adLayout
                                                        // This is the image path: the layout does not
                                                        // support the spot's ad type. For DYNAMIC_DISPLAY
                                                        // the callback stops here, with no further callback,
                                                        // when dynamicSizes is null or holds 300x600,
                                                        // 300x250 or 970x250. Other size lists continue to
                                                        // the closeable check.
                                                        if (layout != null && !layout.supportsAdType(adSpot?.adType)) {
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

                                                            // This check runs only for a non-closeable
                                                            // controller. A ready renderer releases the
                                                            // controller; otherwise a missing-param failure is
                                                            // reported. A closeable controller ends at the
                                                            // return below without any callback.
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
                                                                    activeRenderer?.release()
                                                                    activeRenderer = null
                                                                }

                                                                if (isRendererReady()) {
                                                                    adController?.release()
                                                                    return
                                                                }

                                                                val error =
                                                                    AdError.forType(AdError.AdErrorType.ERROR_MANDATORY_PARAM_MISSING)
                                                                error.setMessage("Requested size not available in response")
                                                                adSpot?.reportFailure(error, false, null, null, null, null)
                                                                return
                                                            }
                                                            return
                                                        }

                                                        // This is the video path. Of DYNAMIC_DISPLAY and
                                                        // INFEED, only DYNAMIC_DISPLAY with one of the three
                                                        // listed banner sizes loads VAST. INFEED always
                                                        // stops here without loading it.
                                                        if (layout != null && layout.supportsAdType(adSpot?.adType)) {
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
                                                            vast.loadVastXml(adLayout?.dataUrl, object :
                                                                ResultListener {
                                                                override fun onResult(result: Any?) {
                                                                    // On a skipped, non-interactive, non-video load, the
                                                                    // spot is told it is prepared and the old tracker
                                                                    // and renderer are released before the VAST result
                                                                    // is handled.
                                                                    if (adController != null && adController!!.isSkipped && !adController!!.isInteractive && !adController!!.isVideo) {
                                                                        adController?.setAdEventListener(AdInterfaceHost.AdState.PREPARED)

                                                                        Handler(Looper.getMainLooper()).post(object : Runnable {
                                                                            override fun run() {
                                                                                adSpot?.onAdPrepared()
                                                                            }
                                                                        })

                                                                        adListener?.onDestroy()
                                                                        adListener = null
                                                                        activeRenderer?.release()
                                                                        activeRenderer = null
                                                                    }
                                                                    handleVastResult(result)
                                                                }
                                                            }, adSpot, context)
                                                        }
                                                    } else {
                                                        // Download failure with the controller not ready to
                                                        // show and not video: the state becomes FAILED and
                                                        // the error goes only through the controller. In
                                                        // every other case the no-fill error is reported to
                                                        // the spot instead.
                                                        if (adController != null && !isReadyToShow() && !adController!!.isVideo) {
                                                            Logger.warn(adSpot?.adSpotId + ": Error while downloading ad file")
                                                            adController?.setAdEventListener(AdInterfaceHost.AdState.FAILED)

                                                            val error = AdError.forType(AdError.AdErrorType.ERROR_NOFILL)
                                                            error.setMessage("Error while downloading ad image")
                                                            adController?.logError(error,
                                                                true,
                                                                TorneVanInfo.Severity.HIGH,
                                                                subtype,
                                                                "parseAndDownloadAdJson",
                                                                "JioAdViewController"
                                                            )
                                                            return
                                                        }

                                                        val error = AdError.forType(AdError.AdErrorType.ERROR_NOFILL)
                                                        error.setMessage("Error while downloading ad image")
                                                        adSpot?.reportError(error, true)
                                                    }
                                                }
                                            },
                                            true,
                                            "",
                                        ).start()
                                        // Returning here keeps the video and prepared fallback
                                        // below from also running. The download outcome is handled
                                        // only in onComplete.
                                        return

                                    }
                                }
                            }

                            // This repeats the video rule used after a download, for the case
                            // where no image download was started. For example, INFEED leaves
                            // playVideo false, and DYNAMIC_DISPLAY with only other sizes also
                            // leaves it false.
                            val layout = adLayout
                            if (layout != null && layout.supportsAdType(adSpot?.adType)) {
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
                                        vast.loadVastXml(adLayout!!.dataUrl, object :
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
                                                    activeRenderer?.release()
                                                    activeRenderer = null
                                                }
                                                handleVastResult(result)
                                            }
                                        }, adSpot, context)
                                    }
                                    return
                                }
                            }

                            // This is the non-video fallback for a non-closeable controller. A
                            // ready renderer releases the controller; otherwise the missing size
                            // is reported as a failure.
                            if (adController != null && !adController!!.isCloseable) {
                                Logger.debug("Caching is not enabled and it is not a native video so giving onAdPrepared() callback")
                                if (isRendererReady()) {
                                    adController?.release()
                                } else {
                                    val error =
                                        AdError.forType(AdError.AdErrorType.ERROR_MANDATORY_PARAM_MISSING)
                                    error.setMessage("Requested size not available in response")
                                    adSpot?.reportFailure(error, false, null, null, null, null)
                                }
                            }

                        }
                    })
                    // While the controller is not loaded, this branch never reaches
                    // processAdResponse. All further handling happens in the posted Runnable.
                    return
                }



                // A native video ad loads its VAST before the response is processed
                if (adLayout != null && adLayout!!.supportsAdType(
                                adSpot?.adType)) {
                    val vast = VastAdController(adController)
                    vastController = vast



                    vast.loadVastXml(adLayout!!.dataUrl, object :
                        ResultListener {
                        override fun onResult(result: Any?) {
                            // The response is processed only from this callback, after the VAST
                            // load finishes.
                            processAdResponse(nativeJson)
                        }
                    }, adSpot, context)
                    return
                }
                // A layout that does not support the spot's ad type is processed immediately, with
                // no VAST load.
                processAdResponse(nativeJson)
            } else {
                Logger.warn(adSpot?.adSpotId + ": Wrong Ad type for Native Ad")
                adController?.setAdEventListener(AdInterfaceHost.AdState.FAILED)

                val error = AdError.forType(AdError.AdErrorType.ERROR_PARSING)
                error.setMessage("Wrong Ad type for Native Ad")
                adController?.logError(error,
                    false,
                    TorneVanInfo.Severity.LOW,
                    subtype,
                    "parseAndDownloadAdJson",
                    "JioAdViewController"
                )
            }
        } catch (e: Exception) {
            // Exceptions raised before the Runnable is posted are only logged. The spot receives
            // no failure callback for them.
            Logger.warn("Error while parsing json response: " + AdUtils.exceptionDetails(e))
        }
    }

}
