package ad.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.JioAds
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.interstitial.InterstitialAdView
import com.galsavik.jioads.interstitial.JioInterstitalAdActivity
import com.galsavik.jioads.interstitial.JioVastInterstitialActivity
import com.galsavik.jioads.webviewhandler.AdWebView
import com.galsavik.jioads.webviewhandler.WebViewStore
import com.galsavik.jioads.xrayview.model.XrayContent
import app.network.request.AdAnalytics
import ads.targeting.web.AdCacheStore
import app.adcallback.AdController
import app.tornevan.TorneVanInfo
import app.video.InstreamAdHandler
import d.e.a.base.BaseAdHolder
import video.player.vast.AdRequest
import sdk.engine.core.media.adapter.video.AdSizeSpec
import d.e.a.mediation.MediationSelector
import ads.nativead.AdRenderer
import ads.nativead.NativeAdController
import sdk.engine.core.nativead.events.AdEventListener
import ads.player.AdUtils
import ads.player.Logger
import ads.player.PlayerConfig
import ads.player.PlayerConfig.BannerSize
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.ExecutorService

class AdViewController {

    private var adId: String? = null
    private var context: Context? = null
    private var adSpot: AdInterfaceHost? = null
    private var adType: AdInterfaceHost.AdInterfaceCallback? = null
    private var vastController: BaseAdHolder? = null
    private var instreamAd: InstreamAdHandler? = null
    private var webViewHandler: AdWebView? = null
    private var adController: AdController? = null
    private var vastModel: Any? = null
    private var adCallback: AdAnalytics? = null
    private var adInterface: NativeAdTracker? = null
    private var adDisplayData: AdRenderer? = null
    private var adTypeChecker: AdEventListener? = null
    private var responseHeaders: String? = null
    private var adFormat: String? = null
    private var timer: CountDownTimer? = null
    private var executor: ExecutorService? = null
    private var adContainer: ViewGroup? = null
    private var adRequest: AdRequest? = null
    private var adParams: Map<String, String>? = null
    private var xrayView : XrayContent? = null
    private var adCache : MediationSelector? = null
    private var nativeRenderer: NativeAdController? = null
    private var nativeTracker: NativeAdController? = null
    private var adListener: NativeAdTracker? = null
    private var interstitialAd: InterstitialAdView? = null
    private var interstitialListener: InterstitialAdView.InterstitialType? = null
    private var placeholderDrawable: Drawable? = null
    private var dynamicSizes: List<BannerSize>? = null
    private var requestedWidth: Int = 0
    private var height: Int = 0
    // When set, the vce value is read from the top level of the data header instead of the pod campaigns.
    private var ignorePodData: Boolean = false
    private var isAttached: Boolean = false
    private var adCount: Int = 0
    private var isPlaying: Boolean = false
    private var isPaused : Boolean = false
    private var adParamsMap : HashMap<String, String>? = null

    /**
     * Matching is by substring, so values with parameters such as "text/html; charset=utf-8" count
     * as HTML.
     */
    fun isHtmlContent(adParams: Map<String, String>?): Boolean {
        return adParams != null && adParams.containsKey(PlayerConfig.AdRequestParam.Content_Type.label) &&
        !TextUtils.isEmpty(adParams[PlayerConfig.AdRequestParam.Content_Type.label]) &&
                (adParams[PlayerConfig.AdRequestParam.Content_Type.label].toString().contains("text/html") ||
                        adParams[PlayerConfig.AdRequestParam.Content_Type.label].toString().contains("application/xhtml+xml"))
    }

    fun getCtaText(): String? {
        // Instream video uses the player's CTA text, and custom native uses the ad title. All
        // other types return null.
        return when (adType) {
            AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO -> {
                instreamAd?.getAdCtaText()
            }
            AdInterfaceHost.AdInterfaceCallback.CUSTOM_NATIVE -> {
                adInterface?.getTitle()
            }
            else -> {
                null
            }
        }
    }

    /**
     * The size is taken in dp as [width, height] and is centred in the ad spot.
     */
    fun renderAdView() {
        val adSize = adSpot?.displayAdSize ?: resolveAdSize()
        val widthInPixels = AdUtils.toPx(adSize[0])
        val heightInPixels = AdUtils.toPx(adSize[1])
        val params = RelativeLayout.LayoutParams(widthInPixels, heightInPixels)

        (params as? RelativeLayout.LayoutParams)?.addRule(RelativeLayout.CENTER_IN_PARENT)

        // Existing children are removed so the ad view is the spot's only child.
        adSpot?.removeAllViews()

        // With the Jio_IM header present, the existing web view is attached at once and the
        // controller is restarted. Only this branch sends the impression header here.
        if (!TextUtils.isEmpty(getResponseHeader(PlayerConfig.AdRequestParam.Jio_IM))) {

            adSpot?.addView(webViewHandler, params)
            webViewHandler?.visibility = View.VISIBLE
            addFcapCount(getCampaignId(), "i")

            // A controller that is already started is skipped before start is called again.
            if (adController?.isStarted() == true) {
                adController?.skip()
            }

            adController?.start()

            incrementAdSequence()
            sendImpressionHeader()

        } else if (context != null) {

            // Otherwise a new web view loads the content, and it is added to the spot only after
            // it reports a successful load.
            webViewHandler = AdWebView(context!!, adController, false)
            webViewHandler?.setAdView(adSpot)
            webViewHandler?.loadContent(vastModel.toString(), object : AdWebView.AdViewListener {
                override fun onAdLoaded() {
                    adSpot?.addView(webViewHandler, params)
                    webViewHandler?.visibility = View.VISIBLE
                    addFcapCount(getCampaignId(), "i")
                    incrementAdSequence()

                }

                override fun onAdError(errorCode: String) {
                    Logger.warn(errorCode)
                    // Closing the hosting interstitial is posted to the main looper, since the
                    // error callback may arrive on another thread.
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
        // Returns null when there is no ad spot, it has no parent, or the parent has not been laid
        // out with a positive size.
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


    fun isAudioInterstitial(): Boolean {
        return interstitialListener?.let {
            it == InterstitialAdView.InterstitialType.AUDIO
        } ?: false
    }

    fun getPlaceholder() = placeholderDrawable

    fun setInstreamAd(instreamAd: InstreamAdHandler?) {
        this.instreamAd = instreamAd
    }

    /**
     * Gives a non-zero result only for an instream video spot whose controller is not yet loaded.
     * Every other case returns 0.
     */
    fun getInstreamOffset(): Int {
         adController?.let { controller ->
             if(!controller.isLoaded() && adSpot?.getAdType() == AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO){
                 // Stays -100 when there is no context, no ad spot or no cached value.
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
        this.adRequest = adRequest
    }

    fun setAdTracker(adTracker: AdRenderer?) {
        this.adDisplayData = adTracker
    }

    fun setAdCallback(adController: BaseAdHolder?) {
        this.vastController = adController
    }

    fun showInterstitial() {

        // Views are detached before the interstitial takes over the ad content.
        detachViews()

        when (interstitialListener) {
            InterstitialAdView.InterstitialType.STATIC -> {
                webViewHandler?.let { webView ->
                    if (!TextUtils.isEmpty(getResponseHeader(PlayerConfig.AdRequestParam.Jio_IM))) {
                        WebViewStore.getInstance().register(adSpot, webView)
                    }
                }
                interstitialAd?.show(vastModel)

            }

            InterstitialAdView.InterstitialType.NATIVE -> {
                interstitialAd?.show(adInterface)
            }

            InterstitialAdView.InterstitialType.VIDEO -> {
                interstitialAd?.onVideoPrepared(requestedWidth.toInt(), height.toInt())
            }

            // Audio interstitials go through loadInstreamAudio, which accepts interstitial spots.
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

    fun loadInstreamAd() {
        var isVastPod = false
        // let runs even when the ad type is null, and a null type leaves isVastPod false.
        adSpot?.getAdType().let { type ->
            isVastPod = type == AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO || type == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY
        }
        if (adController != null && adSpot != null && adSpot?.getAdType() != null && isVastPod) {
            Logger.info("Loading instream ad")
            adController?.let {
                // The pod timer starts only for instream video with a playback position above 0.
                // Dynamic display spots still load without it.
                if(adController?.getCurrentPosition() ?: 0  > 0 && adSpot?.getAdType() == AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO){
                    startVastPodTimer()
                }
            }
            instreamAd?.loadAd(adController?.getDuration(), adType, null)
        }
    }

    // Reads the vce value from the response headers, looking it up per ad inside the pod or fallback campaigns
    fun getVce(adId: String?): String? {
        // A direct vce header takes precedence over anything inside the data header.
        if (!(adParams == null || adParams!!.isEmpty())) {
            if (adParams!!.containsKey(PlayerConfig.AdRequestParam.JIO_VCE.label)) {
                return adParams!![PlayerConfig.AdRequestParam.JIO_VCE.label]
            }
            // The data header is only searched when an ad id is given.
            if (adParams!!.containsKey(PlayerConfig.AdRequestParam.JIO_DATA.label) && !TextUtils.isEmpty(adId)) {
                val dataHeader = adParams!![PlayerConfig.AdRequestParam.JIO_DATA.label]
                if (!TextUtils.isEmpty(dataHeader) && !TextUtils.isEmpty(adId)) {
                    try {
                        val dataObject = JSONObject(dataHeader!!)
                        // "pod" is preferred over "fbk" when both are present.
                        if (!ignorePodData && (dataObject.has("pod") || dataObject.has("fbk"))) {
                            val podObject = if (dataObject.has("pod")) {
                                dataObject.getJSONObject("pod")
                            } else {
                                dataObject.getJSONObject("fbk")
                            }
                            if (podObject.has("cmps")) {
                                val campaigns = podObject.getJSONObject("cmps")
                                val campaignIds = campaigns.keys()
                                // The first campaign whose ads contain this ad id and carry a vce
                                // wins. If no campaign matches, the result is null; the top-level
                                // vce is not consulted in that case.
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

    fun getAdTypeHeader(): String? {
        if (adParams != null && adParams!!.containsKey(PlayerConfig.AdRequestParam.Jio_AD_TYPE.label)) {
            return adParams?.get(PlayerConfig.AdRequestParam.Jio_AD_TYPE.label)
        }
        // Returns "0" when the ad type header is absent.
        return "0"
    }

    fun loadInstreamAudio() {
        var isAudioAd = false
        adSpot?.getAdType().let { type ->
            isAudioAd = type == AdInterfaceHost.AdInterfaceCallback.INSTREAM_AUDIO
        }

        // && binds tighter than ||, so an interstitial spot enters this block regardless of the
        // other checks.
        if (context != null && adSpot != null && adSpot?.getAdType() != null && isAudioAd || adSpot?.getAdType() == AdInterfaceHost.AdInterfaceCallback.INTERSTITIAL) {

            Logger.info("Loading instream audio ad")
            // check device volume; if it is 0 the audio ad is not shown
            val audioManager = context!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Music stream volume decides whether the audio ad can play. At 0 a rendition error is
            // logged instead of showing the ad.
            val deviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) // get current device volume
            Logger.debug("current device Volume: $deviceVolume")
            if (deviceVolume > 0) {
                adRequest?.showAd()
            } else {
                Logger.warn("device volume is zero.So can't show audio ad")
                val adError =
                    AdError.create(AdError.AdErrorType.ERROR_RENDITION_ERROR)
                adError.setErrorDescription("Device volume is zero so can not show Audio Ad")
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
     * Builds the merged request parameters. Later sources overwrite earlier ones on the same key:
     * built params, then global metadata, then controller headers, and finally the common params.
     */
    fun getRequestParams(): HashMap<String, String> {

        val concurrentMap = HashMap<String, String>()
        val trimmedParams = HashMap<String, String>()

        concurrentMap.putAll(buildRequestParams())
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

        // The unprefixed pairs are added too, so each non-empty pair ends up present twice. For
        // example, {"a":"1"} returns both "md_a" and "a". Pairs with an empty key or value appear
        // only unprefixed.
        if (concurrentMap.isNotEmpty()) {
            trimmedParams.putAll(concurrentMap)
        }

        // Added last, so these common params win over any merged key with the same name.
        val packageParams = AdUtils.getCommonParams(context, false)
        trimmedParams.putAll(packageParams)

        return trimmedParams
    }

    fun refreshAd() {
        adCallback?.refresh()
    }

    /**
     * Reports the attached flag, not the controller's load state.
     */
    fun isLoaded(): Boolean {
        return isAttached
    }

    fun isPodDataIgnored(): Boolean {
        return ignorePodData
    }

    fun getDynamicSizes(): List<BannerSize>? {
        return dynamicSizes
    }
}
