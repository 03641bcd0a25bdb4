package ad.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import ads.sdk.core.analytics.ErrorReport.Severity
import ads.targeting.web.AdCacheStore
import app.adcallback.AdController
import app.ads.core.resources.response.model.VastModel
import d.e.a.mediation.MediationSelector
import ads.sdk.core.nativead.model.AdEventListener
import app.network.request.AdAnalytics
import app.network.request.AdRequestModel
import video.player.vast.AdRequest
import ads.player.AdUtils
import ads.player.Logger
import ads.player.OfflineCachePrefs
import ads.player.PlayerConfig.AdRequestParam
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdError.AdErrorType
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdState
import com.galsavik.jioads.adinterfaces.JioAds.AdMediaType
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.interstitial.InterstitialAdView
import com.galsavik.jioads.interstitial.InterstitialAdView.InterstitialType
import com.galsavik.jioads.xrayview.model.XrayContent
import com.galsavik.jioads.xrayview.model.XrayContent.XraySlot
import org.json.JSONObject

class AdViewController {

    private var adInterface: AdInterfaceHost? = null
    private var context: Context? = null
    private var adParamsMap: HashMap<String, String>? = null
    private var adType: AdInterfaceCallback? = null
    private var interstitialListener: InterstitialType? = null
    private var interstitialAd: InterstitialAdView? = null
    private var adListener: AdSpotListener? = null
    private var adController: AdController? = null
    private var adResponse: String? = null
    private var adParams: Map<String, String>? = null
    private var responseHeaders: String? = null
    private var requestedWidth = 0
    private var height = 0
    private var adWidth = 0
    private var adCount = 0
    private var adDrawable: Drawable? = null
    private var adListener2: NativeAdTracker? = null
    private var adTypeChecker: AdEventListener? = null
    private var adRequest: AdRequest? = null
    private var vastModel: Any? = null
    private var isAttached = false
    private var isPaused = false
    private var adCallback: AdAnalytics? = null
    private var placeholderDrawable: Drawable? = null
    private var xrayView: XrayContent? = null
    private var adStarted = false
    private var cooldownActive = false
    private var adContainer2: ViewGroup?= null
    private var timer: CountDownTimer? = null
    private var adCache: MediationSelector? = null
    private var fadeInAnimation: Animation? = null
    /**
     * Both range bounds are inclusive, so with a range of 1000 to 2000, times 1000 and 2000 both
     * match. A slot missing either bound throws NullPointerException. Null is returned when there
     * is no xray content or no slot matches.
     */
    fun findXraySlotAt(timeMillis: Long): XraySlot? {
        for (slot in xrayView?.slots ?: return null) {
            val start = slot.timeRange?.startTime!!
            if (start <= timeMillis && slot.timeRange?.endTime!! >= timeMillis) return slot
        }
        return null
    }
    fun startCachingIfNeeded() {
        // Caching applies only when the controller's media type is VIDEO or ALL, and video caching
        // is enabled for this context.
        if (adController?.adType != AdMediaType.VIDEO && adController?.adType != AdMediaType.ALL) return
        if (AdUtils.isCacheEnabled(context, AdMediaType.VIDEO)) downloadNextVideo()
    }

    fun dismissInterstitial() {
        interstitialAd?.forceCloseAd2()

    }
    /**
     * Returns index 3 of the entry at index. A null or empty list gives null, and so do an
     * out-of-range index and a model that is not a VastModel, since the exception is caught.
     */
    fun getMediaUrlAt(index: Int): String? {
        try {
            return (vastModel as VastModel).getAdUrlInfoList(
                context,
                adInterface,
                isPriorityStreaming()
            )?.takeIf { it.isNotEmpty() }?.let { "${it[index][3]}" }
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * adParams must already be set, or this throws NullPointerException. It returns null when the
     * id key is absent.
     */
    fun getAdIdFromHeaders(): String? {
        val params = adParams!!
        return if (params.containsKey(AdRequestParam.JIO_AD_ID.label)) params[AdRequestParam.JIO_AD_ID.label] else null
    }

    /**
     * Returns an empty string, not null, when params are missing or empty, or when the key is
     * absent or its value is empty.
     */
    fun getResponseHeader(responseHeaderKeys: AdRequestParam): String? {
        responseHeaderKeys.label.equals(AdRequestParam.Jio_ADS_MED.label)
        var str: String? = ""
        val params = adParams?.takeIf { it.isNotEmpty() } ?: return str
        var str2 = responseHeaderKeys.label
        if (!params.containsKey(str2) || TextUtils.isEmpty(params[str2])) return str
        try {
            // A failing lookup leaves the empty-string result in place.
            str = adParams?.get(str2)
        } catch (e: Exception) {
        }
        return str
    }

    /**
     * Only modes 6 and 1 store anything. Mode 6 writes adWidth and adCount, mode 1 writes
     * requestedWidth and height, and every other mode is ignored.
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
     * Without cooldownActive the stored response is processed as a single ad. Otherwise it must be
     * JSON with a truthy success and a result node. Each failed check falls back to local ads with
     * false.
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
            // toBoolean accepts only "true", ignoring case, so values such as "1" or "yes" take
            // the fallback path.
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
            // resultObject stays null unless the stored config carries config.vr. putOpt writes vr
            // into the result node in place and returns that same node.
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
            AdCacheStore.storeConfig(adInterface!!.adSpotId, resultObject.toString())
            Logger.debug("MultiAd is enabled and status is success")
            // Only PRISM processes the network response here; every other type loads local ads
            // with true.
            if (adType == AdInterfaceCallback.PRISM) processResponse(adResponse, adParams)
            else retrieveAndProcessLocalAd(true)
        } catch (e: Exception) {
            // Any exception, including a JSON parse failure or a null adInterface, is reported as
            // EXCEPTION_MASTER_CONFIG. No ad is processed afterwards.
            Logger.warn("Error in requestAd()  " + AdUtils.getStackTraceString(e))
            AdUtils.reportError(
                context,
                adInterface?.adSpotId,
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

    fun setFinished(z: Boolean) {
        adStarted = z
    }

    /**
     * Used for displaying ad when one is available
     *
     * @param view View to be shown
     */
    fun showAdView(view: View) {
        // The animation is loaded once and reused. A non-null position is used as the animation
        // resource id. Otherwise "fadein" is resolved by name from the app's own package.
        if (fadeInAnimation == null) {
            val integer = adController?.position
            if (integer == null) {
                Logger.debug(adInterface!!.adSpotId + ": using default refresh fade in animation")
                fadeInAnimation = AnimationUtils.loadAnimation(
                    context,
                    context!!.resources.getIdentifier("fadein", "anim", context!!.packageName)
                )
            } else {
                fadeInAnimation =
                    AnimationUtils.loadAnimation(context, integer)
            }
        }
        // The listener is replaced on every call, and the loading state clears only when the fade
        // finishes.
        fadeInAnimation!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                setLoadingState(this@AdViewController,false)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        // A view can have only one parent; without detaching it first, addView throws
        // IllegalStateException.
        if (view.parent != null) {
            (view.parent as ViewGroup).removeView(view)
        }
        adInterface!!.addView(view)
        view.startAnimation(fadeInAnimation)
    }


    /**
     * Used for processing the response received (initial processing for controller)
     *
     * @param adResponse Ad response to be processed
     */
    fun processAdResponse(adResponse: Any?) {
        // The model is stored before the null checks, so getMediaUrlAt and adUrls see whatever was
        // last passed in, even an empty response.
        vastModel = adResponse
        if (context == null || adInterface == null) {
            return
        }
        // An empty string counts as no fill, the same as null. A video controller that is ready to
        // show notifies the host directly instead of logging.
        if (adResponse == null || adResponse == "") {
            adController?.setAdState(AdState.FAILED)
            val adError = AdError.create(AdErrorType.ERROR_NOFILL)
            adError.setMessage("No ad in inventory")
            if (isReadyToShow() && adController != null && adController!!.isVideo) {
                adInterface?.notifyError(adError, true)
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
            val adUrlInfoList = adsModel.getAdUrlInfoList(context, adInterface, isPriorityStreaming())
            Logger.debug(adInterface?.adSpotId + ": Total ad url " + adUrlInfoList?.size)
            if (adUrlInfoList != null && adUrlInfoList.size > 0) {
                dispatchAdReceived()
                var isFileAlreadyCached = false
                // Only the first entry is inspected for caching, and only when its index-9 flag is
                // false.
                if (adUrlInfoList.get(0)[9] == false) {
                    val videoUrl = adUrlInfoList.get(0)[0]!!.toString()
                    val mediaType = adUrlInfoList.get(0)[1]!!.toString()
                    val adId = adUrlInfoList.get(0)[2]!!.toString()
                    var name = adUrlInfoList.get(0)[7]!!.toString()
                    val offlineName = adUrlInfoList.get(0)[8]?.toString()
                    Logger.debug(adInterface?.adSpotId + ": videoUrl " + videoUrl)
                    Logger.debug(adInterface?.adSpotId + ": adId " + adId)
                    // A non-empty value from index 8 overrides the name read from index 7, so
                    // lookup and download use the same file name.
                    if (!offlineName.isNullOrEmpty()) {
                        name = offlineName
                    }
                    // Streaming media is never looked up in the cache. A cached path is recorded
                    // under the ad id so adUrls can substitute it for the remote URL.
                    if (context != null && adsModel.getMediaType(0) != "streaming") {
                        val cachePath = AdUtils.getCachedFilePath(videoUrl, OfflineCachePrefs.getPrefValue(context!!, "video_cache_pref"), name)
                        if (cachePath != null) {
                            isFileAlreadyCached = true
                            adParamsMap?.put(adId, cachePath)
                        }
                        Logger.debug("isFileCached already from processVideoAd= $isFileAlreadyCached")
                    }
                    // Instream audio checks the audio cache setting; every other type checks the
                    // video one.
                    val isCacheEnabled = AdUtils.isCacheEnabled(
                        context,
                        (if (adType == AdInterfaceCallback.INSTREAM_AUDIO) AdMediaType.AUDIO else AdMediaType.VIDEO)
                    )
                    Logger.debug("getCacheMode()= " + adController?.adType)
                    if (adController?.adType == AdMediaType.VIDEO || adController?.adType == AdMediaType.AUDIO || adController?.adType == AdMediaType.ALL) {
                        if (isCacheEnabled && !isFileAlreadyCached && mediaType != "streaming") {
                            Logger.debug("Attempting Video/Audio Caching...")
                            // refreshAd runs before cacheVideo starts the download.
                            if (vastModel is VastModel) {
                                refreshAd()
                                cacheVideo(videoUrl, adId, name)
                            }
                        }
                    }
                }
                // Posting to the main looper runs prepareVastAd on the UI thread after this call
                // returns, even when the response arrives on a background thread.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        prepareVastAd(false)
                    }
                })
                return
            }
            // When the URL list is empty, video, interstitial and audio types fail outright.
            // Content stream and dynamic display succeed if a title exists.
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
                if (TextUtils.isEmpty(adTypeChecker?.getTitle())) {
                    val adError3 = AdError.create(AdErrorType.ERROR_RENDITION_ERROR)
                    adError3.setMessage("Insufficient elements for Content Stream Native Ad")
                    adController?.logError(
                        adError3,
                        true,
                        Severity.HIGH,
                        getCompanionUrl(),
                        "processVideoAd",
                        "JioAdViewController"
                    )
                    return
                } else {
                    dispatchAdReceived()
                    return
                }
            } else if (adType == AdInterfaceCallback.CUSTOM_NATIVE) {
                // A custom native ad is reported as received only when the title is present and
                // jsonData is null or has length zero. Every other combination falls through to
                // the insufficient-elements error.
                if (!TextUtils.isEmpty(adTypeChecker?.getTitle())) {
                    if (adTypeChecker?.jsonData == null) {
                        dispatchAdReceived()
                        return
                    }
                    if (adTypeChecker!!.jsonData!!.length() <= 0) {
                        dispatchAdReceived()
                        return
                    }
                }
                val adError2 = AdError.create(AdErrorType.ERROR_RENDITION_ERROR)
                adError2.setMessage("Insufficient elements for Custom Native Ad")
                adController?.logError(
                    adError2,
                    true,
                    Severity.HIGH,
                    getCompanionUrl(),
                    "processVideoAd",
                    "JioAdViewController"
                )
                return
            } else {
                // Any other ad type with no URLs returns without error or callback.
                return
            }
        }
        // A non-empty response that is not a VastModel is treated as a rendition error.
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
     * Builds the playback list from the current model. Entries whose index-9 flag is true pass
     * their URL through. Other entries use the cached path stored in adParamsMap under their id
     * (index 2) when one exists. Those entries are dropped entirely while adParamsMap is null. A
     * missing model or any exception returns null rather than a partial list.
     */
    val adUrls: ArrayList<String>?
        get() {
            try {
                var adUrlInfoList = ArrayList<String>()
                var adsModel = vastModel as VastModel?
                var adUrl: String
                var adTitle: String
                val entries = adsModel!!.getAdUrlInfoList(context, adInterface, isPriorityStreaming())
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
}
