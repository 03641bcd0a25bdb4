package ad.view

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.ViewGroup
import android.view.animation.Animation
import app.adcallback.ActionListener
import app.adcallback.AdController
import ads.targeting.web.AdCacheStore
import ads.sdk.core.cache.LocalAdCache
import app.tornevan.TorneVanInfo
import app.ads.core.resources.response.model.VastModel
import ads.nativead.NativeAdController
import ads.sdk.core.nativead.listener.AdEventListener
import app.network.request.AdAnalytics
import ads.player.AdUtils
import ads.player.Logger
import ads.player.PlayerConfig
import app.video.InstreamAdHandler
import ad.view.VastAdController
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.interstitial.InterstitialAdView
import com.galsavik.jioads.xrayview.model.XrayContent
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Internal controller that manages the core ad view lifecycle and rendering.
 */
class AdViewController {

    private var adSpot: AdInterfaceHost? = null
    private var adType: AdInterfaceHost.AdInterfaceCallback? = null
    private var adController: AdController? = null
    private var adIdentifier: String? = null
    private var adCallback: AdAnalytics? = null
    private var adEventHandler: ActionListener? = null

    private var retryCount = 0
    private var adQueue: JSONArray? = null
    private var adResponse: String? = null
    private var vastModel: Any? = null
    private var vastController: VastAdController? = null
    private var instreamAd: InstreamAdHandler? = null

    private var adTypeChecker: AdEventListener? = null
    private var context: Context? = null
    private var adTimer: CountDownTimer? = null
    private var adRetryCount = 0
    private var isDestroyed = false

    private var isPlaying = false

    private var isPaused = false
    private var imageDelayExpired: Boolean = false
    private var adContainer: ViewGroup? = null
    private var fadeInAnimation: Animation? = null
    private var exitAnimation: Animation? = null
    private var isAttached = false
    private var adParamsMap: HashMap<String, String>? = null
    private var adPodActive = false
    private var xrayView: XrayContent? = null
    private var executor: ExecutorService? = null
    private var interstitialAd: InterstitialAdView? = null
    private var adListener2: NativeAdTracker? = null
    private var interstitialListener: InterstitialAdView.InterstitialType? = null
    private var adInterface: NativeAdTracker? = null

    private var activeRenderer: NativeAdController? = null
    private var impressionTracker: NativeAdController? = null

    private var adListener: AdSpotListener? = null

    fun setAdObject(mAdObject: Any) {
        // All three are required. Otherwise the object is dropped and only a warning is logged.
        if (context != null && adController != null && adSpot != null) {
            var isAdRefreshed = false
            this.vastModel = mAdObject
            // The listener is built only once per controller. Later calls reuse it, skip
            // setupAdEventHandler and pass false to notifyReady.
            if (adListener == null) {
                isAdRefreshed = true
                adListener = if (mAdObject is VastModel) {
                    val shouldRunVastStack = AdUtils.isPackageInstalled(
                        context!!,
                        "com.galsavik.stb.screensaver",
                        null
                    )
                    // The pod count is the offline ad limit, or 1 if the spot returns none, only
                    // when that package is installed. Otherwise -1 is passed.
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
            // The cast lets null through, but it throws ClassCastException if vastController holds
            // an object that is not an AdRendererListener.
            adListener?.onAdReceived(mAdObject, vastController as AdRendererListener?, adTypeChecker)
            adListener?.notifyReady(isAdRefreshed)
        } else {
            Logger.warn("object is destroyed")
        }
    }

    /**
     * Checks if ad is ready for show.
     */
    fun isReadyToShow(): Boolean {
        // This is false when no type checker has been set or when the checker rejects the spot's
        // current ad type.
        return adTypeChecker?.isAdTypeSupported(adSpot?.getAdType()) ?: false
    }

    fun showNativeVideoAd2() {
        Logger.debug("Inside showNativeVideoAd() ")
        Logger.debug(
            " Is Native Video show called: $imageDelayExpired" +
                    " & is prepared to play: $isDestroyed" +
                    " , Is container available: ${instreamAd != null && adContainer != null}"
        )
        // All four must hold: the player view, a container, and both readiness flags. Both flags
        // are cleared below, so each successful call uses up one readiness cycle and a repeat call
        // falls through to the else branch.
        if (instreamAd != null && adContainer != null && isDestroyed && imageDelayExpired) {
            // A View can have only one parent, so addView below would throw IllegalStateException
            // if the player were still attached elsewhere.
            if (instreamAd?.parent != null) {
                val viewGroup = instreamAd?.parent as ViewGroup
                viewGroup.removeView(instreamAd)
            }
            adContainer?.removeAllViews()
            adContainer?.addView(instreamAd)
            // The publisher's container is used only when both the controller and the renderer
            // supply one, and -1 is then passed as the layout id.
            if (adController?.getAdContainer() != null && impressionTracker?.getPublisherContainer() != null) {
                Logger.debug("using publisher pass container")
                instreamAd?.setupLayout(
                    -1,
                    adType, impressionTracker?.getPublisherContainer()
                )
            } else {
                // The fallback layout is looked up by name in the app's resources. getIdentifier
                // returns 0 if no such layout exists.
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

            // When the controller is paused, playback is enabled and rendering is reported after a
            // 300 ms delay on the main thread.
            if (adController != null && adController!!.isPaused()) {
                Handler(Looper.getMainLooper()).postDelayed({
                    adModel?.setPlaybackEnabled(true)
                    adSpot?.onAdRendered()
                }, 300)
            }
            isDestroyed = false
            imageDelayExpired = false
            impressionTracker?.notifyAdShown()
        } else {
            // Without a showable view, rendering is still reported when the ad type is supported
            // and there are no ad URLs.
            if (isReadyToShow() && (adUrls == null || adUrls?.isEmpty() == true)) {
                adSpot?.onAdRendered()
            }
        }
    }

    fun renderHtmlResponse(htmlResponse: String) {
        // The work runs on the main thread. The response is stored before the null checks, so it
        // is kept even when the context or spot is gone.
        Handler(Looper.getMainLooper()).post {
            run {
                storeHtmlResponse(htmlResponse)
                if (context != null && adSpot != null) {
                    if (adType == AdInterfaceHost.AdInterfaceCallback.INTERSTITIAL) {
                        showInterstitial()
                    } else if (adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY) {
                        refreshAd()
                    }
                    // This holds only when the render type is 2 and the Jio_IM response header is
                    // non-empty. In that case the block returns before the controller is released
                    // and before any dynamic-display handling runs.
                    if (adController?.getRenderType() == 2 && (adController?.getRenderType() != 2 || !TextUtils.isEmpty(
                            getResponseHeader(PlayerConfig.AdRequestParam.Jio_IM)
                        ))
                    ) {
                        return@post
                    }
                    if (adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY && adController != null) {
                        // A skipped, non-interactive dynamic display is reported as prepared, and
                        // its tracking and pod state are torn down instead of releasing the
                        // controller. onAdPrepared is posted again, so it runs after this block
                        // finishes.
                        if (adController!!.isSkipped() && !adController!!.isInteractive()) {
                            adController?.setAdEventListener(AdInterfaceHost.AdState.PREPARED)
                            Handler(Looper.getMainLooper()).post {
                                run {
                                    adSpot?.onAdPrepared()
                                }
                            }
                            nativeAdTracker?.onDestroy()
                            nativeAdTracker = null
                            getEventTracker2()?.clear()
                            clearPodState(null)
                            return@post
                        }
                        // A skipped but interactive ad reaches here and is not released. Only
                        // non-skipped ads are released.
                        if (adController != null && !adController!!.isSkipped()) {
                            adController?.release()
                        }
                    } else {
                        // Every ad type other than dynamic display releases the controller once
                        // the response is stored.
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
            // Each call creates a new single-thread executor and overwrites the previous field
            // value. The lookup runs off the caller's thread.
            executor = Executors.newSingleThreadExecutor()
            // Submit task to executor
            executor?.submit(Runnable {
                try {
                    // The params are built before the null checks. If any required object is null,
                    // the task returns without calling processResponse or handleEmptyResponse.
                    val adParamsMap: HashMap<String, String> = buildRequestParams2()
                    if (context == null || adSpot == null || adSpot?.getAdSpotId() == null || adController == null) {
                        return@Runnable
                    }
                    Logger.debug(adSpot?.getAdSpotId() + " : shouldCheckProd :" + shouldCheckProd)

                    if (shouldCheckProd) {
                        Logger.info("Checking if Production Ad Available locally")
                        // The start time is the controller's configured start time when that is
                        // enabled, otherwise its current playback position. It is -1 when neither
                        // is available. Both fetches below use the same rule.
                        var startTime: Long = -1
                        if (adController?.isStartTimeEnabled() == true) {
                            startTime = adController?.getStartTime() ?: -1
                        } else {
                            startTime = adController?.getCurrentPosition()?.toLong() ?: -1
                        }

                        AdCacheStore.fetchAd(
                            context!!,
                            adSpot!!.getAdType()!!,
                            adSpot!!.getAdSpotId(),
                            getCurrentAdId(),
                            startTime,
                            adParamsMap,
                            getLocalStore(),
                            adController?.isOfflineAd() ?: false,
                            object : LocalAdCache.AdCacheCallback {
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
                                    // Cache headers and ETags are recorded unless the controller
                                    // reports a position of -1. A missing controller still records
                                    // them.
                                    if (adController == null || adController?.getCurrentPosition() != -1) {
                                        if (adSpot?.getAdSpotId() != null) {
                                            AdCacheStore.updateCachedAds(adSpot!!.getAdSpotId(), responseHeaders, responseEtags)
                                        }
                                    }
                                    // When both the ad data and the tag are missing, there is no
                                    // production ad, so the backup store is tried. If the context,
                                    // spot, type or controller has become null by now, nothing
                                    // further is reported.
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
                                                object : LocalAdCache.AdCacheCallback {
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
                                                        // false marks the result as coming from the backup
                                                        // store. The production path passes true.
                                                        handleEmptyResponse(
                                                            adData, false, companionData, trackingData,
                                                            extraData, tag, domainToDisplayMap
                                                        )
                                                    }
                                                },
                                                getRequestHeader(),
                                                getPackageName2() ?: "",
                                                getInstreamOffset(),
                                                false
                                            )
                                        }
                                    } else {
                                        handleEmptyResponse(
                                            adData, true, companionData, trackingData,
                                            extraData, tag, domainToDisplayMap
                                        )
                                    }
                                }
                            },
                            getRequestHeader(),
                            getPackageName2() ?: "",
                            getInstreamOffset(),
                            false
                        )
                    } else {
                        // Without the production check, PRISM spots never consult the backup
                        // store. They log a high-severity "No ad in Inventory" error instead.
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
                                object : LocalAdCache.AdCacheCallback {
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
                                        handleEmptyResponse(
                                            adData, false, companionData, trackingData,
                                            extraData, tag, domainToDisplayMap
                                        )
                                    }
                                },
                                getRequestHeader(),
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
                            .toString() + ": exception while retrieving local ad: " + AdUtils.getStackTrace(
                            ex
                        )
                    )
                    // Any exception inside the task is reported as a null response with empty
                    // headers, so processResponse is still called.
                    processResponse(null, HashMap())
                }
            })
        } catch (ex: Exception) {
            // This catch covers failures in creating the executor or submitting to it. They are
            // reported the same way as failures inside the task.
            Logger.warn(adSpot?.getAdSpotId().toString() + ": exception while retrieving local ad: " + ex.message)
            processResponse(null, HashMap())
        }
    }

}
