package ad.view

import android.content.Context
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.ViewGroup
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.interstitial.InterstitialAdView
import com.galsavik.jioads.webviewhandler.AdWebViewController
import com.galsavik.jioads.xrayview.controller.JioXrayAdViewController
import ads.player.AdEventBus
import sdk.ads.core.util.CommonUtils
import ads.player.Logger
import ads.player.OfflineCachePrefs
import ads.player.PlayerConfig
import ads.targeting.web.AdCacheStore
import ads.nativead.AdRenderer
import ads.nativead.NativeAdController
import sdk.ads.core.nativead.events.AdEventListener
import app.adcallback.ActionListener
import app.adcallback.AdController
import app.tornevan.TorneVanInfo
import app.network.request.AdAnalytics
import app.network.request.AdRequestModel
import app.video.InstreamAdHandler
import video.player.vast.AdRequest
import d.e.a.base.BaseAdHolder
import d.e.a.mediation.MediationSelector
import app.ads.core.resources.response.model.VastModel
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject

class AdViewController {

    private var adContainer: ViewGroup? = null
    private var adData: String? = null
    private var adController: AdController? = null
    private var instreamAd: InstreamAdHandler? = null
    private var adRequest: AdRequest? = null
    private var adDisplayData: AdRenderer? = null
    private var adCache: MediationSelector? = null
    private var adListener: NativeAdTracker? = null
    private var adInterface: NativeAdTracker? = null
    private var adTypeChecker: AdEventListener? = null
    private var adCallback: AdAnalytics? = null
    private var adParams: Map<String, String>? = null
    private var adTimer: CountDownTimer? = null
    private var adReady: Boolean = false
    private var adId: String? = null
    private var isPlaying: Boolean = false
    private var cooldownActive: Boolean = false
    private var adStateListener: AdEventBus.EventHolder? = null
    private var adQueue: JSONArray? = null
    private var adResponse: String? = null
    private var activeRenderer: NativeAdController? = null
    private var impressionTracker: NativeAdController? = null
    private var adParamsMap: HashMap<String, String>? = null
    private var retryCount: Int = 0
    private var dynamicSizes: List<PlayerConfig.BannerSize>? = null
    private var adEventHandler: ActionListener? = null
    private var adDuration: Int = 0
    private var playerStateHandler: PlayerStateHandler? = null
    private var imageDelayExpired: Boolean = false
    private var interstitialListener: InterstitialAdView.InterstitialType? = null
    private var interstitialAd: InterstitialAdView? = null
    private var vastModel: Any? = null
    private var vastController: BaseAdHolder? = null
    private var adType: AdInterfaceHost.AdInterfaceCallback? = null
    private var context: Context? = null
    private var adRetry: Int = 0
    private var executor: ExecutorService? = null
    private var isDestroyed: Boolean = false
    private var adSpot: AdInterfaceHost? = null
    private var xrayController: JioXrayAdViewController? = null
    private var webViewHandler: AdWebViewController? = null

    fun setDynamicSizes(dynamicSizes: List<PlayerConfig.BannerSize>) {
        this.dynamicSizes = dynamicSizes
    }

    fun setCompleted(completed: Boolean) {
        isPlaying = completed
    }

    fun getAdEventListener(): AdEventListener? {
        return adTypeChecker
    }

    fun buildRequestParams(): AdRequestModel {
        var dimension: String? = null

        // Any failure reading the two dimensions, such as a short array, leaves the dimension null
        // instead of failing the whole request. For example, [320, 50] gives "320x50".
        try {
            val dims = adController?.dimensions
            if (dims != null) {
                dimension = dims[0].toString() + "x" + dims[1]
            }
        } catch ( e: Exception) {
            dimension = null
        }

        // The volume falls back to 0 when there is no controller. The other values may be null and
        // are passed through as they are.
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

    fun isDynamicDisplay(): Boolean {
        return if (adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY) {
            // For dynamic display, a controller at progress 1 reports its skipped state. In every
            // other case the image-delay flag decides.
            if (adController != null && adController?.progress == 1) {
                adController?.isSkipped!!
            } else {
                imageDelayExpired
            }
        } else imageDelayExpired
    }

    fun getHeaderData(): AdRequest? {
        return adRequest
    }

    fun getCreativeId(): Map<String, String>? {
        return adParams
    }

    fun getCreativeUrl(): String? {
        // Only custom native and instream video ad types can yield a creative URL. Every other
        // type returns null.
        return when (adType) {
            AdInterfaceHost.AdInterfaceCallback.CUSTOM_NATIVE -> adInterface?.mediaUrl
            AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO -> {
                companionUrl?.let {
                    (vastController as VastAdController).getAdDetails(companionUrl!!).getCreativeUrl()
                }
            }

            else -> null
        }
    }

    fun clearClickId() {
        adResponse = null
    }

    fun getAdModel(): InstreamAdHandler? {
        return instreamAd
    }

    /**
     * True only when the priority-streaming header is exactly "1". Any other value, or an absent
     * header, means false.
     */
    val isPriorityStreaming: Boolean
        get() = adParams != null && adParams!!.isNotEmpty() && adParams!!.containsKey(PlayerConfig.AdRequestParam.Jio_PRIORITY_STREAMING.label) && "1" == adParams!![PlayerConfig.AdRequestParam.Jio_PRIORITY_STREAMING.label]

    /**
     * Returns true when stored sequence rules say this ad spot must not request now. The header
     * values come from the "adspotSequenceHeader_" preference, and the running local state comes
     * from "adspotSequenceLocal_".
     */
    fun isAdRequestBlocked(context: Context): Boolean {
        try {
            val pref = OfflineCachePrefs
            val headerObj = pref.getPreference(
                context,
                0,
                "ad_seq_and_blk_pref",
                "adspotSequenceHeader_" + adSpot!!.getAdSpotId(),
                ""
            ) as String
            if (!TextUtils.isEmpty(headerObj)) {
                val headerResponse = JSONObject(headerObj)

                var localHeaderObj: String = pref.getPreference(
                    context,
                    0,
                    "ad_seq_and_blk_pref",
                    "adspotSequenceLocal_" + adSpot!!.getAdSpotId(),
                    ""
                ) as String

                // With no local state yet, start every counter at zero so the JSONObject parse
                // below always has input.
                if (TextUtils.isEmpty(localHeaderObj)) {
                    localHeaderObj =
                        "{\"sl\":0,\"sk\":0,\"sh\":0,\"ad-request-cycle-completed\":false}"
                }

                val localResponse = JSONObject(localHeaderObj)

                val headerAdRequestSkipCounter = headerResponse.optInt("sk")
                val headerShowAdCounter = headerResponse.optInt("sh")
                val headerAdRequestInterval = headerResponse.optInt("sl")
                // Local "sl" holds an absolute epoch time in milliseconds (line 216 writes now
                // plus interval), while header "sl" is a duration in minutes, so the two are never
                // compared directly.
                var localAdRequestInterval = localResponse.optLong("sl")
                val localAdRequestSkipCounter = localResponse.optInt("sk")
                val localShowAdCounter = localResponse.optInt("sh")

                Logger.debug(
                    adSpot?.getAdSpotId() + ": headerAdRequestSkipCounter: " + headerAdRequestSkipCounter + " ," +
                            "headerShowAdCounter: " + headerShowAdCounter + " ," +
                            "localAdRequestSkipCounter: " + localAdRequestSkipCounter +
                            " ,localShowAdCounter: " + localShowAdCounter
                )

                // Blocking is only considered once the local show count has reached the header's
                // show limit; below it the method falls through and returns false without touching
                // stored state.
                if (localShowAdCounter >= headerShowAdCounter) {
                    // The show limit was just reached: start the block interval from now
                    if (headerShowAdCounter == localShowAdCounter) {
                        // Header "sl" is in minutes: for example "sl" = 5 gives 5 * 60 * 1000 =
                        // 300000 ms, so the block ends five minutes after the limit is hit.
                        val millis: Long = (headerAdRequestInterval * 60 * 1000).toLong()

                        localAdRequestInterval = System.currentTimeMillis() + millis
                        localResponse.put("sl", localAdRequestInterval)
                    }

                    val isLocalAdRequestInterval = headerAdRequestInterval > 0

                    // With no skip allowance, a throttled request bumps the local show count past
                    // the limit and persists it, so later calls skip the equality branch above and
                    // keep the end time already stored.
                    if ((headerAdRequestSkipCounter <= 0) && isAdRequestThrottled(localResponse)) {
                        localResponse.put(
                            "sh",
                            localShowAdCounter + 1
                        )

                        storeAdSequence(localResponse.toString(), false)

                        val error = AdError.create(AdError.AdErrorType.ERROR_REQUEST_BLOCKED)
                        error.setErrorDescription(
                            "Ad request blocked for " + CommonUtils.formatDuration(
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


                    // With no time interval configured, blocking is driven purely by skip counts.
                    // The message reports header skips minus local skips, for example 3 - 1 = 2
                    // requests still to skip.
                    if (!isLocalAdRequestInterval && updateSkipCounts(
                            localResponse,
                            headerResponse
                        )
                    ) {
                        val adRequestSkip = headerAdRequestSkipCounter - localAdRequestSkipCounter
                        Logger.warn("Cache ad request blocked for $adRequestSkip request")
                        val error = AdError.create(AdError.AdErrorType.ERROR_REQUEST_BLOCKED)
                        error.setErrorDescription("Ad request request blocked for " + adRequestSkip + " request")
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
                        val error = AdError.create(
                            AdError.AdErrorType.ERROR_REQUEST_BLOCKED
                        )
                        error.setErrorDescription(
                            "Ad request blocked for " + CommonUtils
                                .formatDuration(localAdRequestInterval - System.currentTimeMillis())
                        )
                        adController?.logError(
                            error, false,
                            TorneVanInfo.Severity.HIGH, "",
                            "isAdRequestBlock", "JioAdViewController"
                        )
                        return true
                    }

                    // Reaching here means no rule blocked the request, so all three local counters
                    // are reset and saved, and the next block starts a fresh cycle.
                    localResponse.put("sk", 0)
                    localResponse.put("sh", 0)
                    localResponse.put("sl", 0)
                    storeAdSequence(localResponse.toString(), false)
                }
            }
        } catch (e: Exception) {
            // Any failure, including malformed stored JSON or a null ad spot, is logged and the
            // request is treated as not blocked.
            Logger.warn(CommonUtils.getStackTrace(e))
        }
        return false
    }

    fun setAdRequestInProgress(inProgress: Boolean) {
        adReady = inProgress
    }

    fun getAdTypeCode(): Int {
        return getIntHeader(PlayerConfig.AdRequestParam.Jio_AD_TYPE)
    }

    fun getAdListener2(): MediationSelector? {
        return adCache
    }

    fun getAdInterface(): NativeAdTracker? {
        return adInterface
    }

    /**
     * Returns null unless the rewarded header is present and non-empty.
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
        // State changes are forwarded only once the controller reports it has loaded.
        if (adController != null && adController!!.isLoaded) {
            playerStateHandler?.onPlayerStateChanged(completed)
        }
    }

    /**
     * When the package name is set and cooldownActive is true, the stored multi-ad setting
     * decides. Otherwise the single-ad trusted header must be exactly "1".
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

    fun getIntHeader(responseHeaderKeys: PlayerConfig.AdRequestParam): Int {
        // The ad type header is accepted only for the values 5, 7, 8, 9 and 11. Any other number,
        // a non-numeric value or a missing key yields 0.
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
        // For every other key, any value that parses as an Int is returned. A missing, empty or
        // non-numeric value gives 0.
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
     * Returns an empty string, never null, when the local-store header is missing or empty.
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
     * Each media entry is an array: index 9 is a boolean flag, index 0 is the default value, and
     * index 2 is a key looked up in adParamsMap. A cast failure or an out-of-range index returns
     * null.
     */
    fun getVastAdValue(index: Int): String? {
        try {
            val iAdProcessor =
                (vastModel as VastModel).getMediaFiles(context, adSpot, isPriorityStreaming)
            if (iAdProcessor != null && !iAdProcessor.isEmpty()) {
                val adEntry = iAdProcessor[index] as Array<*>
                val isTrue: Boolean = adEntry[9].toString().toBoolean()
                val key = adEntry[0]
                // When the flag is set, the default value is used directly. Otherwise the mapped
                // value wins, but only if it is non-empty.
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

    fun getAdId(): String? {
        return adData
    }

    /**
     * Tears down in place. Running executor tasks are interrupted, owned trackers and renderers
     * are destroyed before their references are dropped, and the event bus listener is removed so
     * the shared bus stops delivering to this controller.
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
        interstitialListener = null
        adListener?.onDestroy()
        adListener = null
        activeRenderer?.destroy()
        activeRenderer = null
        adInterface?.onDestroy()
        adInterface = null
        impressionTracker?.destroy()
        impressionTracker = null
        adCallback = null
        adParams = null
        adTypeChecker = null
        vastModel = null
        vastController = null
        adContainer = null
        instreamAd = null
        adController = null
        adDisplayData = null
        interstitialAd = null
        webViewHandler = null
        // The timer is cancelled a second time just before the reference is cleared.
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
     * Lookup order: a direct "cid" header wins. Otherwise the JIO_DATA JSON is searched, and only
     * when a URL is given.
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
                        // "pod" takes precedence over "fbk". Campaigns are scanned in key order,
                        // and the first ad entry keyed by this URL that has a "cid" is returned.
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
}
