package ad.view

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.RelativeLayout
import app.adcallback.AdController
import app.adcallback.ResultListener
import app.tornevan.TorneVanInfo
import app.network.request.AdAnalytics
import app.network.request.AdLoadCallback
import app.network.request.AdRequestModel
import app.video.InstreamAdHandler
import ads.nativead.NativeAdController
import ads.sdk.core.util.AdSpotEvents.AdSpotListener
import ads.sdk.core.util.CommonUtils
import ads.sdk.core.util.Constants.AdRequestParam
import ads.player.Logger
import ads.sdk.core.util.PrefsHelper
import ads.targeting.web.AdCacheStore
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdError.AdErrorType
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdState
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.xrayview.model.XrayContent
import app.ads.core.resources.response.model.VastModel
import java.util.HashMap
import java.util.Objects
import java.util.concurrent.ExecutorService
import org.json.JSONObject

/**
 * Controller for a single ad view: requests ads and processes the responses.
 */
class AdViewController {

    private var context: Context? = null
    private var adSpot: AdInterfaceHost? = null
    private var adType: AdInterfaceCallback? = null

    private var adListener: AdSpotListener? = null
    private var adCallback2: ResultListener? = null

    private var adIdentifier: String? = null
    private var activeRenderer: NativeAdController? = null
    private var adController: AdController? = null
    private var isAttached = false
    private var adParamsMap: HashMap<String, String>? = null
    private var executor: ExecutorService? = null
    private var isPaused = false
    private var adResponse: String? = null
    private var retryCount = 0

    private var adCallback: AdAnalytics? = null

    private var responseHeaders: String? = null
    private var vastModel: Any? = null
    private var instreamAd: InstreamAdHandler? = null

    private var adListener2: NativeAdTracker? = null

    private var adDurationMs: Long? = null
    private var xrayView: XrayContent? = null

    private var timer: CountDownTimer? = null
    private var adCount: Int = 0
    private var adStateListener: EventHolder? = null

    /**
     * Performs the ad request via AdAnalytics and handles its success and error callbacks.
     *
     * @param isMultiAd whether multi-ad sequencing is enabled
     * @param adsRequestModel the request body model
     */
    private fun makeAdRequest(isMultiAd: Boolean, adsRequestModel: AdRequestModel, restoredAdUrl: String?, restoredMasterConfig: String?) {
        // The callback below reads this local when it fires, so whatever value it holds after the
        // adjustments here decides whether onError falls back to the backup ad.
        var isMultiAd = isMultiAd
        Logger.debug("inside makeAdRequest.isMultiAdEnabled : $isMultiAd")
        if (context != null) {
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

            // This runs after any earlier reset, so a PRISM spot always requests in multi-ad mode.
            if (adType == AdInterfaceCallback.PRISM) {
                isMultiAd = true
            }

            if (this.adCallback != null) {
                this.adCallback!!.requestAd(
                    isMultiAd,
                    adsRequestModel,
                    object : AdLoadCallback {
                        override fun onSuccess(response: String, responseHeaders: Map<String, String>) {
                            // A response can arrive after the controller is gone or while it is
                            // expanded. In that case the response is dropped and the view is torn
                            // down instead.
                            if (adController != null && !adController!!.isExpanded()) {
                                // The refresh happens before the PRISM check below, so it runs
                                // even for responses that are then discarded.
                                refreshAd()
                                Logger.info("Response headers for ${adSpot?.adSpotId}: $responseHeaders")
                                Logger.info("Ad response for ${adSpot?.adSpotId}")
                                Logger.printLong(response)

                                // A PRISM response whose request model reports 1 is not rendered here
                                if (adType == AdInterfaceCallback.PRISM &&
                                    getXrayView() != null &&
                                    adsRequestModel.getRefreshInterval() == 1
                                ) {
                                    // Returning here leaves adResponse, the master config and the
                                    // spot headers as they were from the previous response.
                                    return
                                }

                                // The response and headers are stored before handleAdResponse
                                // runs, so that step sees this response and not the previous one.
                                adResponse = response
                                setMasterConfig(responseHeaders)
                                adSpot?.setHeaders(responseHeaders)
                                handleAdResponse(adsRequestModel)
                            } else {
                                Logger.debug("JioAdView object already destroyed in onSuccess adrequest")
                                onDestroy()
                            }
                        }

                        override fun onError(code: Int, errorResponse: Any?) {
                            if (adController != null && !adController!!.isExpanded()) {
                                // On a multi-ad request error, fall back to the backup ad.
                                if (isMultiAd) {
                                    Logger.debug("Error while getting multi ad response so trying backup ad." + "Error: " + errorResponse)
                                    this@AdViewController.setFlagsBackup(false)
                                } else {
                                    Logger.debug("onError for: " + adSpot?.adSpotId)
                                    if (adController != null && !adController!!.isExpanded()) {
                                        refreshAd()
                                        // Views may only be changed on the main thread, so
                                        // clearing the spot is posted to the main looper instead
                                        // of done inside this callback.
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

                                // This runs for both the multi-ad fallback and the single-ad error
                                // path, and it always comes before onRequestFinished.
                                setFlag(getResponseHeader(AdRequestParam.Jio_AD_SEQUENCING_CONFIG), true)
                                onRequestFinished()
                            } else {
                                Logger.debug("JioAdView object already destroyed in onerror of adrequest")
                                onDestroy()
                            }
                        }
                    },
                    restoredAdUrl,
                    restoredMasterConfig
                )
            }
        } else {
            // Without a context no request is sent at all. Only an unknown error is logged, and
            // the ad state is left unchanged.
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

        // The value must hold a '#'. For example, "/c/a.mp4#ad7" gives the path "/c/a.mp4" and the
        // ad id "ad7". Anything after a second '#' is ignored.
        if (!TextUtils.isEmpty(videoPath) && videoPath != null && videoPath.contains("#")) {
            try {
                val splitArray = videoPath.split("#")
                val adStatus = splitArray[0]

                val adId = splitArray[1]
                Logger.debug("${adSpot?.adSpotId}: Saving media path of adId $adId")
                // The path is keyed by ad id, so a later download for the same id replaces the
                // earlier path. If adParamsMap is null, nothing is stored.
                adParamsMap?.put(adId, adStatus)

                Logger.debug("Get current ad state: ${adSpot?.adState}")
                // Once the spot has FAILED, the cached file is recorded but no player is
                // re-prepared and nothing more is downloaded.
                if (adSpot?.adState != AdState.FAILED) {
                    if (adSpot?.adType == AdInterfaceCallback.INSTREAM_VIDEO) {
                        val currAdID1 = instreamAd?.jioVastAdRendererUtility1?.getCurrentAdIdOrNull()
                        val currAdID2 = instreamAd?.jioVastAdRendererUtility2?.getCurrentAdIdOrNull()

                        Logger.debug("currAdID1: $currAdID1")
                        Logger.debug("currAdID2: $currAdID2")

                        // A player is re-prepared only when its current ad is this one and it is
                        // neither prepared nor playing, so an active player is never disturbed.
                        // The second player is checked only when the first does not match.
                        if (currAdID1 != null && currAdID1 == adId && instreamAd?.jioVastAdRendererUtility1 != null && !instreamAd!!.jioVastAdRendererUtility1!!.isMediaPrepared && !instreamAd!!.jioVastAdRendererUtility1!!.isMediaPlaying) {
                            Logger.debug("${adSpot?.adSpotId}: re-preparing first media player with cached path")
                            instreamAd?.prepareFromCache(adStatus)
                        } else if (currAdID2 != null && currAdID2 == adId && instreamAd?.jioVastAdRendererUtility2 != null && !instreamAd!!.jioVastAdRendererUtility2!!.isMediaPrepared && !instreamAd!!.jioVastAdRendererUtility2!!.isMediaPlaying) {
                            Logger.debug("${adSpot?.adSpotId}: re-preparing second media player with cached path")
                            instreamAd?.prepareFromCache(adStatus)
                        }

                        // check for next ad download only if it's video vast ad
                        val adList = (vastModel as VastModel?)?.getAdList(
                            context,
                            adSpot,
                            this@AdViewController.isPriorityStreaming
                        )
                        // With two or more ads in the list, the next video is prefetched as soon
                        // as one finishes caching.
                        if (adList != null && adList.size > 1) {
                            downloadNextVideo()
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception here is only logged. Unlike a malformed value, it reports no
                // rendition error.
                Logger.debug("${adSpot?.adSpotId}: Exception in onPostExecute VideoCacheTask")
                Logger.warn(CommonUtils.stackTraceOf(e))
            }
        } else {
            Logger.warn("Error while downloading media file")
            // After the spot has FAILED, no further rendition error is logged for a failed
            // download.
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
        // Any exception during validation counts as a failure. It sets FAILED and is logged at LOW
        // severity.
        try {
            Logger.info("${adSpot?.adSpotId}: init() for ad request")

            if (!isValidAdSpot()) {
                return false
            }

            // isEmpty is also true for a null id, so a missing id and a blank id fail the same
            // way.
            if (TextUtils.isEmpty(adSpot?.adSpotId)) {
                Logger.warn("AdSpot id is blank")
                adController?.setAdEventListener(AdState.FAILED)
                val adError = AdError.create(AdErrorType.ERROR_MANDATORY_PARAM_MISSING)
                adError.setMessage("AdSpot Id not set")
                adController?.logError(adError, false, null, null, null, null)

                return false
            }
        } catch (e: Exception) {
            Logger.warn(CommonUtils.stackTraceOf(e))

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
            // isAttached is overwritten on every mediation response, so it reflects only the
            // latest headers.
            isAttached = isNativeAdType(adsMed)
            if (adSpotHeaders.containsKey(AdRequestParam.Jio_ADS_MED.label) && isAttached) {
                // Volume level encodes the mediation kind: 0 for the native-type path, 1 for VAST
                // and 2 for HTML.
                adController?.setVolumeLevel(0)
                adController?.setAdEventListener(AdState.RECEIVED)
                // The trim removes leading and trailing characters up to and including space,
                // which covers control characters as well as whitespace.
                adCallback2?.onResult(adResponse?.trim { it <= ' ' })
                return true
            } else if (adSpotHeaders.containsKey(AdRequestParam.Jio_ADS_MED.label)) {
                isAttached = false
                if (adSpotHeaders.containsKey(AdRequestParam.Jio_ADS_MED.label)) {
                    isPaused = isVideoMediation(adSpotHeaders[AdRequestParam.Jio_ADS_MED.label]!!)
                }

                if (isPaused) {
                    Logger.debug("VAST Mediation Ad")
                    adController?.setVolumeLevel(1)
                } else {
                    Logger.debug("HTML Mediation Ad")
                    adController?.setVolumeLevel(2)
                }
                prepareMediationAd()
                adController?.setAdEventListener(AdState.RECEIVED)
                adCallback2?.onResult(adResponse?.trim { it <= ' ' })
                return true
            }
        } else {
            Logger.debug("Not a mediation ad so returning false")
            // A non-mediation response clears isPaused, so a VAST result from an earlier mediation
            // response does not carry over.
            isPaused = false
        }
        // False tells the caller to continue with normal, non-mediation processing.
        return false
    }

    /**
     * Checks whether the slot has a position index in AdCacheStore.
     *
     * @return true if the index of adSpotId is not -1
     */
    private fun isAdSpotRegistered(): Boolean {
        // adSpot must be non-null here. An index of -1 means the spot has no cached position.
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
            // "sl" is compared with epoch milliseconds. A missing key reads as 0, so the request
            // is never throttled. Null data throws, the exception is swallowed, and the result is
            // false.
            val sequencingLimit = producerAdData!!.optLong("sl")
            val lastAdRequestTime = producerAdData.optLong("last_adRequest_time")
            // For example, with sl = 5000 and the clock at 4999, the request is throttled. At 5000
            // it is not.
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
            // Missing keys read as 0. With a limit of 2 and a stored sk of 1, the new sk is 2, so
            // both counters are saved. With a stored sk of 2 the new value is 3, and nothing is
            // saved.
            val maxSkips = adSequencingConfig.optInt("sk")
            var currentSkips = producerAdData.optInt("sk")
            var shownCount = producerAdData.optInt("sh")
            // Shown and skipped counts advance together and are persisted only as a pair, and only
            // when within the limit.
            shownCount++
            currentSkips++
            if (currentSkips <= maxSkips) {
                producerAdData.put("sh", shownCount)
                producerAdData.put("sk", currentSkips)
                storeAdSequence(producerAdData.toString(), false)
                return true
            }
        } catch (e: Exception) {
            Logger.warn(CommonUtils.stackTraceOf(e))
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
        // Without a context no preferences are read.
        if (context != null) {
            return PrefsHelper.getPref(context!!, Context.MODE_PRIVATE, "common_prefs", "localStore", "") as String
        } else {
            return ""
        }
    }

    /**
     * These static wrappers give code that holds an instance access to private members.
     */
    companion object {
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
