package ad.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.ViewGroup
import app.adcallback.ActionListener
import app.adcallback.AdController
import ads.sdk.core.app.adcallback.AdEventListener
import app.adcallback.ResultListener
import ads.sdk.core.cache.AdCacheLoader
import ads.targeting.web.AdCacheStore
import ads.sdk.core.logging.AdErrorReport
import ads.nativead.AdRenderer
import ads.nativead.NativeAdController
import ads.sdk.core.nativead.model.NativeAdModel
import app.network.request.AdAnalytics
import ads.player.AdUtils
import ads.sdk.core.player.Constants
import ads.player.Logger
import ads.player.OfflineCachePrefs
import app.video.InstreamAdHandler
import ads.sdk.core.video.player.NativeVideoPlayer
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.JioAds
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.interstitial.InterstitialAdView
import com.galsavik.jioads.xrayview.model.XrayContent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AdViewController {

    private var context: Context? = null
    private var adSpot: AdInterfaceHost? = null
    private var adType: AdInterfaceHost.AdInterfaceCallback? = null
    private var adController: AdController? = null
    private var adFormat: String? = null
    private var adParams: Map<String, String>? = null
    private var interstitialListener: InterstitialAdView.InterstitialType? = null
    private var interstitialAdView: InterstitialAdView? = null

    private var nativeAdModel: NativeAdModel? = null

    private var adCallback: ActionListener? = null

    private var adDurationMs: Long? = null

    private var instreamAd: InstreamAdHandler? = null

    private var nextRenderer: AdRenderer? = null

    private var executor: ExecutorService? = null

    private var adCallback2: ResultListener? = null
    private var adTimer: CountDownTimer? = null
    private var adQueue: JSONArray? = null

    private var adAnalytics: AdAnalytics? = null
    private var xrayView: XrayContent? = null
    private var impressionTracker: NativeAdController? = null

    private var adContainer: ViewGroup? = null
    private var companionContainer: ViewGroup? = null
    private var isNativeVideoShowCalled = false
    private var isVideoPrepared = false
    private var nativeVideoPlayer: NativeVideoPlayer? = null
    private var primaryDrawable: Drawable? = null
    private var secondaryDrawable: Drawable? = null
    private var isAdRequested = false
    private var isClosed = false
    private var isAdDisplayed = false
    private var isReleased = false
    private var activeRenderer: AdRenderer? = null
    private var adListener2: NativeAdTracker? = null
    private var adObject: Any? = null
    private var isMediaLoaded = false
    private var adResponseId: String? = null
    private var adParamsMap: HashMap<String, String>? = null

    fun setCurrentAd(adController: AdController?) {
        this.adController = adController
    }

    /**
     * Stores the callback, then either requests the ad at once or starts the subscriber-id fetch
     * timer. The branches are tested in order, so an earlier match decides alone.
     */
    fun startAdRequest(callback: ResultListener?) {
        adCallback2 = callback
        if (validateInput()) {
            adParamsMap = HashMap<String, String>()
            // Device category 4 skips the context hand-off here, and it also cannot use the
            // limit-ad-tracking branch below.
            if (AdUtils.getDeviceCategory(context) != 4) {
                JioAds.getInstance().setContext(context)
            }
            // First choice: a subscriber id is present and the SIM has not changed, so the request
            // goes ahead without any id fetch.
            if ((adController == null || !TextUtils.isEmpty(adController!!.getAdSpotId())) &&
                !TextUtils.isEmpty(adController!!.getSubscriberId()) && !AdUtils.isSimChanged(context!!)
            ) {
                Logger.debug("JioAdViewController: Subscriber Id present")
                allowAdRequest()
            } else if (adController!!.isCompleted() && AdUtils.getDeviceCategory(context) != 4) {
                // Reached only when the first branch fails, the controller reports completed and
                // the device is not category 4.
                Logger.debug("Limit Ad Tracking is enabled")
                allowAdRequest()
            } else if (AdUtils.isSimChanged(context!!) && !adController!!.isSkipped()) {
                // SIM changed and not skipped: the timer starts before the fetch. Both fetch
                // outcomes cancel it, so it only runs out if the fetch never reports back.
                Logger.debug("sim change condition")
                UidFetchController.getOrCreateInstance(adController!!.isLooping())?.startUidFetchTimer(adCallback)
                UidFetchController.getOrCreateInstance(adController!!.isLooping())?.fetchUidForPhone(
                    context, object : AdEventListener {
                        override fun onAdFailed(error: AdError?) {
                            Logger.debug("JioAdView: Subscriber Id failure for SmartPhone")
                            AdUtils.reportError(
                                getContext(this@AdViewController),
                                getAdSpot(this@AdViewController)?.getAdSpotId(),
                                AdErrorReport.LogLevel.HIGH,
                                "ADVId Exception",
                                "Exception while fetching advid." + error?.getErrorDescription(),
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

                        override fun onAdLoaded(result: Any?) {
                            if (getContext(this@AdViewController) != null) {
                                // The subscriber state is saved only while a context is still set.
                                // The log and the timer cancel run either way.
                                AdUtils.saveSubscriberState(getContext(this@AdViewController)!!)
                            }
                            Logger.debug("JioAdView: Subscriber Id received for SmartPhone")
                            UidFetchController.getOrCreateInstance(getAdController(this@AdViewController)!!.isLooping())
                                ?.cancelFetchTimer()
                        }
                    })
            } else if (adController != null && adController!!.isSkipped()) {
                // Skipped: only the timer is started. No fetch is issued from here.
                Logger.debug("Subscriber Id processing is ON")
                UidFetchController.getOrCreateInstance(adController!!.isLooping())?.startUidFetchTimer(adCallback)
            } else {
                // The request still goes ahead when it is skipped or has a subscriber id, provided
                // id processing is off or an ad spot id is set.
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
                // Neither condition held: start the timer and clear the stored uid state.
                Logger.debug("Subscriber Id or Advid processing is OFF & advid or uid is null")
                UidFetchController.getOrCreateInstance(adController!!.isLooping())?.startUidFetchTimer(adCallback)
                adController?.resetUidState()
            }
        } else {
            Logger.info(adSpot?.getAdSpotId().toString() + ": JioAdViewController Ad request initialization failed")
        }
    }

    /**
     * Records the prepared flag. Display needs both this flag and the show call, so the show
     * happens here only if the show was already requested.
     */
    fun setVideoPrepared2(isPrepared: Boolean) {
        Logger.debug("setVideoPrepared() called")
        this.isVideoPrepared = isPrepared
        Logger.debug("isVideoPrepared $isPrepared , isNativeVideoShowCalled $isNativeVideoShowCalled")
        if (isPrepared && isNativeVideoShowCalled) {
            showNativeVideoAd2()
        } else if (adController != null && adType == AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY &&
            adController?.getProgress() == 1 && !adController!!.isVideo() &&
            (adController?.isCloseable()!! || adController?.isBuffering()!!)
        ) {
            // Dynamic display at progress 1 with a non-video ad that is closeable or buffering.
            // The refresh is posted to the main looper because this may run on another thread.
            Handler(Looper.getMainLooper()).post {
                getAdSpot(this@AdViewController)?.refreshDynamicDisplay()
            }
            // Tracker and renderer are released and nulled so the refreshed display does not reuse
            // them.
            adListener2?.onDestroy()
            adListener2 = null
            activeRenderer?.release()
            activeRenderer = null
        }
    }

    fun setAdListener(adListener: NativeAdTracker?) {
        this.adListener2 = adListener
    }

    /**
     * Returns 0 when no instream handler is set.
     */
    fun getVideoAdDuration(): Int {
        return if (instreamAd != null) instreamAd!!.getVideoAdDuration()!! else 0
    }

    // Only checks that the player reports a value; always returns 0
    fun getPlayerState(): Int {
        if (nativeVideoPlayer != null) {
            nativeVideoPlayer!!.getAdDuration()!!
        }
        return 0
    }

    // Only checks that the player reports a value; always returns 0
    fun getAdViewState(): Int {
        if (nativeVideoPlayer != null) {
            nativeVideoPlayer!!.getCurrentPosition()!!
        }
        return 0
    }

    private var podServingTimer: CountDownTimer? = null
    /**
     * Each call creates a new single-thread executor, so the cache lookup and its callbacks run
     * off the calling thread.
     */
    fun prepareNextVideoAd2() {
        // Create an ExecutorService with a fixed thread pool
        val executorService = Executors.newFixedThreadPool(1)
        executorService.submit(Runnable {
            Logger.debug("prepareNextVideoAd() - preparing next ad for infinte looping")
            // Every value used below must be present, or no lookup is made.
            if (getContext(this@AdViewController) == null || getAdSpot(this@AdViewController) == null ||
                getAdSpot(this@AdViewController)?.getAdSpotId() == null || getAdController(this@AdViewController) == null
            ) {
                return@Runnable
            }
            val adRequestParams = buildRequestParams2()
            Logger.info("Checking if Production Ad Available locally")
            // A paused controller uses its start time in place of the remaining time. A missing
            // controller gives -1.
            val remainingAdTime =
                if (getAdController(this@AdViewController)?.isPaused() == true) getAdController(this@AdViewController)?.getStartTime() ?: -1L
                else getAdController(this@AdViewController)?.getRemainingAdTime() ?: -1L
            // The production cache is tried first. The backup cache is only consulted when this
            // returns nothing usable.
            AdCacheStore.fetchProductionAd(
                getContext(this@AdViewController)!!,
                getAdSpot(this@AdViewController)!!.getAdType()!!,
                getAdSpot(this@AdViewController)!!.getAdSpotId(),
                getCurrentAdId(this@AdViewController),
                remainingAdTime,
                adRequestParams,
                getLocalStore(this@AdViewController),
                getAdController(this@AdViewController)?.isPlaying() ?: false,
                object : AdCacheLoader.AdCacheCallback {
                    @Throws(JSONException::class)
                    override fun onResult(
                        combinedAdArray: JSONObject?,
                        dynamicOrder: JSONObject?,
                        userMetaData: JSONObject?,
                        config: JSONObject?, adStatus: String?, responseHeaders: Map<String, String>?,
                        inputParams: ArrayList<String>?,
                        inputUrl: ArrayList<String>?
                    ) {
                        // An ad status alone counts as a result, even with a null ad array. Here
                        // true marks the result as production.
                        if (combinedAdArray != null || adStatus != null) {
                            applyJsonConfig(
                                this@AdViewController, combinedAdArray, true, dynamicOrder, userMetaData, config,
                                adStatus, responseHeaders
                            )
                        } else {
                            // Checked again because the controller state can change while the
                            // production lookup runs.
                            if (getContext(this@AdViewController) == null || getAdSpot(this@AdViewController) == null
                                || getAdSpot(this@AdViewController)!!.getAdType() == null
                                || getAdController(this@AdViewController) == null
                            ) {
                                return
                            }
                            Logger.info("No Production ads available. Checking if Backup Ad Available locally")
                            // Recomputed so that the backup lookup sees the time at fallback, not
                            // at the first lookup.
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
                                object : AdCacheLoader.AdCacheCallback {
                                    @Throws(JSONException::class)
                                    override fun onResult(
                                        combinedAdArray: JSONObject?,
                                        dynamicOrder: JSONObject?,
                                        userMetaData: JSONObject?,
                                        config: JSONObject?,
                                        adStatus: String?,
                                        responseHeaders: Map<String, String>?,
                                        inputParams: ArrayList<String>?,
                                        inputUrl: ArrayList<String>?
                                    ) {
                                        // The backup result is applied with false even when it is
                                        // empty, so the config step always gets an outcome.
                                        applyJsonConfig(
                                            this@AdViewController, combinedAdArray, false,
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
        // The stored value is an absolute time in milliseconds, kept under the ad spot id joined
        // with the block key suffix. The default is -1 when nothing is stored.
        val remainingAdTime = OfflineCachePrefs.readPreference(
            context!!, 3, "ad_seq_and_blk_pref",
            adSpot?.getAdSpotId() + Constants.PrefKey.Jio_BLOCK.getValue(),
            -1L
        ) as Long
        // Zero, negative or missing stored values all give -1.
        if (remainingAdTime > 0L) {
            val calendar = Calendar.getInstance(Locale.ENGLISH)
            // Example: stored 1,000,000 and now 940,000 gives 60,000 ms left. A past stored time
            // gives a negative result, not -1. The locale does not affect timeInMillis.
            return remainingAdTime - calendar.timeInMillis
        }
        return -1L
    }

    fun getXrayView(): XrayContent? {
        return xrayView
    }

}
