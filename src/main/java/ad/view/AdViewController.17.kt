package ad.view

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.adcallback.ActionListener
import app.adcallback.AdController
import app.adcallback.ResultListener
import app.tornevan.TorneVanInfo
import app.network.request.AdAnalytics
import ads.nativead.AdStateListener
import ads.nativead.NativeAdController
import ads.player.Logger
import ads.player.PlayerConfig
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.interstitial.InterstitialAdView
import com.galsavik.jioads.xrayview.model.XrayContent
import java.util.concurrent.ExecutorService

class AdViewController(
    private var adSpot: AdInterfaceHost?,
    private var context: Context?,
    private var adType: AdInterfaceHost.AdInterfaceCallback?
) {

    private var adController: AdController? = null
    private var adEventHandler: ActionListener? = null
    private var adCounter: Int = 0
    private var retryCounter: Int = 0
    private var adFmt: String? = null
    private var nativeAdController: NativeAdController? = null
    private var nativeAdLayout: NativeAdTracker? = null
    private var nativeAdTracker: NativeAdTracker? = null

    private var interstitial: InterstitialAdView? = null
    private var interstitialType: InterstitialAdView.InterstitialType? = null
    private var podTimer: CountDownTimer? = null
    private var isCompanionRefreshed: Boolean = false
    private var adRenderer: NativeAdController? = null
    private var isSameAdTypeRequest: Boolean = false
    private var vastRequest: Any? = null
    private var reqQue: ExecutorService? = null
    private var adStarted: Boolean = false
    var isPaused: Boolean = false
    var isAttached: Boolean = false
    private var nativeAdListener: ResultListener? = null
    private var adAnalytics: AdAnalytics? = null

    internal var xrayAdView: XrayContent? = null
    private var renditionList: List<PlayerConfig.BannerSize>? = null

    /**
     * Builds a fresh attach listener and renderer on every call, then starts the load that matches
     * adType. Throws if adController is null when called, because of the !! below.
     */
    fun renderAd() {
        // Keeps the renderer from the previous call in nativeAdController before adRenderer is
        // replaced further down.
        if (adRenderer != null) {
            nativeAdController = adRenderer
        }
        // These values are read once here and passed to the new renderer, so fields changed later
        // do not affect it.
        val adContext: Context? = context
        val nativeLayoutIds: NativeAdTracker? = nativeAdLayout
        val adHost: AdInterfaceHost? = adSpot
        val currentAdController: AdController = adController!!
        val listener = object : AdStateListener {
            /**
             * This method is triggered if the ad is attached successfully
             * @public
             * @fun
             * @param bannerAd refers to the View of Ad rendered.
             * */
            override fun onAttached(bannerAd: ViewGroup?) {
                // Rendering INFEED Ad or Content stream or Dynamic display here
                if ((adType == AdInterfaceHost.AdInterfaceCallback.INFEED
                    || adType == AdInterfaceHost.AdInterfaceCallback.CONTENT_STREAM || adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY)
                    && (isLoaded || (adController != null && adController!!.progress == 0))) {

                    // While the ad model is playing, the attach is ignored so the playing view is
                    // not removed.
                    if (adModel != null && adModel?.isPlaybackActive == true) {
                        return
                    }
                    // Existing children are cleared first, so only one rendered ad stays in the
                    // host.
                    adSpot?.removeAllViews()

                    var sizeList: IntArray = IntArray(2)

                    // Dynamic Display
                    if (adType != AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY) {
                        // INFEED Ad or Content Stream Ad
                        sizeList = getRenditionIndexes()
                    } else {
                        // Dynamic Display Ad, get container size from bannersize enum of size 970x250
                        Logger.debug("Ad type is dynamic so considering getContainerSize()")
                        // Dynamic display is sized from the 970x250 banner size. With no fitting
                        // size nothing is added and an error is raised.
                        findFittingAdSize(PlayerConfig.BannerSize.SIZE_970x250.label)?.let {
                            sizeList = it
                            it
                        } ?: run {
                            // error -> no fitting ad size found
                            val errorWrongCreative: AdError = AdError.create(AdError.AdErrorType.ERROR_RENDITION_ERROR)
                            errorWrongCreative.setMessage("Wrong Ad size received")
                            // Errors go to notifyError only for a ready video ad. Otherwise they
                            // are logged on the controller, and if there is no controller they are
                            // dropped.
                            if (isReadyToShow() && adController != null && adController!!.isVideo()) {
                                adSpot?.notifyError(errorWrongCreative, false)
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

                    // sizeList holds width at index 0 and height at index 1.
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
                        // When the host's ad type is not supported by adLayout, the ad is shown
                        // directly, but only if an event tracker exists and the host is attached
                        // to a parent. Otherwise it fails as an invalid container.
                        if (adLayout != null && (!adLayout!!.isAdTypeSupported(adSpot?.adType))) {
                            val eventTracker = eventTracker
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
                                adSpot?.notifyError(errorWrongCreative, false)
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

                        // Native video path. It applies only to content stream and dynamic display
                        // whose ad type adLayout supports.
                        if (adLayout != null && adLayout!!.isAdTypeSupported(adSpot?.adType) && (adType == AdInterfaceHost.AdInterfaceCallback.CONTENT_STREAM || adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY)) {
                            // Lets child views of the ad take focus before the host.
                            adSpot?.descendantFocusability =
                                ViewGroup.FOCUS_AFTER_DESCENDANTS
                            Logger.debug("adType is Native video")
                            videoContainer =
                                bannerAd?.findViewWithTag(
                                    NativeAdTracker.NativeAdLayoutIds.holder.viewTag()
                                )
                            adModel?.parentContainer = adContainer
                            if (adContainer != null) {
                                adContainer!!.visibility = View.VISIBLE
                                // The pod position comes from the main image header and is used as
                                // a delay in seconds before the video is shown.
                                setPodPosition(getIntHeader(PlayerConfig.AdRequestParam.Jio_MAIN_IMAGE))
                                adController?.start()
                                Logger.debug(
                                    "adType is Native video and X-Jio-MainImage value= "
                                            + podIndex2
                                )
                                // With no image in the container there is nothing to show during
                                // the delay, so the video is shown at once.
                                if (adContainer?.childCount == 0) {
                                    Logger.debug(
                                        "Image not loaded, changing delay to 0"
                                    )
                                    setPodPosition(0)
                                }
                                // Example: podIndex2 = 3 posts showNativeVideoAd2 on the main
                                // thread after 3000 ms. Render tracking starts now, before the
                                // video appears.
                                if (podIndex2 > 0) {

                                    val handler = Handler(Looper.getMainLooper())
                                    handler.postDelayed(object : Runnable {
                                        override fun run() {
                                            Logger.debug("Showing video ads after " + podIndex2 + " seconds")
                                            isLoaded = true
                                            showNativeVideoAd2()
                                        }
                                    }, (podIndex2 * 1000).toLong())

                                    adController?.setMuted(false)
                                    startRenderTracking()

                                } else {

                                    // On the immediate path, unmuting and tracking happen before
                                    // the video is shown.
                                    adController?.setMuted(false)
                                    startRenderTracking()

                                    Logger.debug("defaultImageTime is less then or equal to 0")
                                    isLoaded = true
                                    showNativeVideoAd2()
                                }
                            } else {
                                // With no media container, the ad is made visible and started as a
                                // plain native ad.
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
                    if (adModel != null && adModel?.isPlaybackActive == true) {
                        return
                    }

                    // The current first child is kept so it can be animated out when the new
                    // container replaces it.
                    var existingAdView: View? = null
                    if (adSpot!!.childCount > 0) {
                        existingAdView = adSpot!!.getChildAt(0)
                    }

                    val adContainer = adController!!.adContainer
                    if (adController != null && adContainer != null) {
                        adContainer.visibility = View.VISIBLE
                        // swap with animation only when an ad view is already attached
                        if (existingAdView != null && adController!!.isVisible) {
                            Logger.debug("${adSpot!!.getAdSpotId()}: " + "refresh animation enabled")
                            swapAdView(existingAdView, adContainer)
                        } else {
                            Logger.debug("else of isRefreshAnimationEnabled")
                            adSpot!!.removeAllViews()
                            adSpot!!.addView(adContainer)
                            setLoadingState(true)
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
            override fun onAttachFailed(s: String?) {
                Logger.debug("${adSpot?.getAdSpotId()}: " + "onAttachFailed : $s")

                if (adSpot != null) {
                    // The host is marked FAILED before the error is reported, whichever route the
                    // error takes.
                    adSpot!!.adState = AdInterfaceHost.AdState.FAILED
                }

                // error -> ad could not be rendered
                val errorWrongCreative: AdError = AdError.create(AdError.AdErrorType.ERROR_RENDITION_ERROR)
                // The typed messages apply only while progress is 0. Otherwise a non-empty s is
                // used as it is.
                if (adType == AdInterfaceHost.AdInterfaceCallback.INFEED && (adController != null && adController!!.progress == 0)) {
                    errorWrongCreative.setMessage("Error in rendering native infeed Ad.$s")
                } else if (adType == AdInterfaceHost.AdInterfaceCallback.CONTENT_STREAM && (adController != null && adController!!.progress == 0)) {
                    errorWrongCreative.setMessage("Error in rendering native content stream Ad.$s")
                } else if (adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY && (adController != null && adController!!.progress == 0)) {
                    errorWrongCreative.setMessage("Error in rendering Display Ad.$s")
                } else if (s != null && !TextUtils.isEmpty(s)) {
                    errorWrongCreative.setMessage(s)
                } else {
                    // Reached when s is null or empty. A null s makes the message end in "null".
                    errorWrongCreative.setMessage("Error in rendering custom native Ad.$s")
                }
                if (isReadyToShow() && adController != null && adController!!.isVideo()) {
                    adSpot?.notifyError(errorWrongCreative, false)
                } else if (adController != null) {
                    // Logged with true here, while the errors in onAttached pass false.
                    adController!!.logError(
                        errorWrongCreative, true, TorneVanInfo.Severity.HIGH,
                        companionUrl, "showNativeOrDynamicAd:onAttachFailed",
                        "JioAdViewController"
                    )
                }
            }
        }
        adRenderer = NativeAdController(adContext, nativeLayoutIds, adHost, currentAdController, listener)
        // The typed loads run only while progress is 0. Any other case falls through to the custom
        // native load.
        if(adType == AdInterfaceHost.AdInterfaceCallback.INFEED &&
            (adController != null && adController!!.progress == 0)){
            Logger.info("${adSpot?.getAdSpotId()}: Loading In-feed Ad")
            adRenderer?.loadInfeedAd()
        }else if(adType == AdInterfaceHost.AdInterfaceCallback.CONTENT_STREAM &&
            (adController != null && adController!!.progress == 0)){
            Logger.info("${adSpot?.getAdSpotId()}: Loading Content Stream Ad")
            adRenderer?.loadContentStreamAd()
        }else if(adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY &&
            (adController != null && adController!!.progress == 0)){
            Logger.info("${adSpot?.getAdSpotId()}: Loading Native Dynamic Display Ad")
            adRenderer?.loadDynamicDisplayAd()
        }else if (adController != null && adRenderer != null) {
            Logger.info("${adSpot?.getAdSpotId()}: Loading Custom Native Ad")
            // The container stays invisible until onAttached sets it visible. Throws if the
            // controller has no container.
            adController!!.adContainer!!.visibility = View.INVISIBLE
            adRenderer!!.loadCustomNativeAd(adController!!.adContainer)
        }
    }

    fun setXrayView(xrayAdView: XrayContent?) {
        this.xrayAdView = xrayAdView
    }

    /**
     * Safe to call more than once. Clearing the reference lets a later timer be created from
     * scratch.
     */
    fun cancelPodTimer() {
        Logger.debug("Cancelling the pod timer")
        if (podTimer != null) {
            podTimer!!.cancel()
        }
        podTimer = null
    }

    /**
     * A package name set on the ad host takes precedence. If it is empty, the app's own package
     * name is read from PackageManager. The result is null when there is no context or package
     * manager.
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

}
