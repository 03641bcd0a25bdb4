package ad.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import app.adcallback.AdController
import app.adcallback.ResultListener
import app.network.request.AdAnalytics
import app.tornevan.TorneVanInfo
import app.tornevan.ErrorLogFlags
import app.ads.core.resources.response.model.VastModel
import d.e.a.mediation.MediationSelector
import ads.nativead.AdRenderer
import ad.nativead.events.AdEventListener
import ad.player.CommonUtils
import ads.player.Logger
import ads.player.PlayerConfig
import ad.player.PrefsHelper
import app.video.InstreamAdHandler
import d.e.a.base.BaseAdHolder
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdError.AdErrorType
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdState
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import org.json.JSONArray
import org.json.JSONObject

class AdViewController {
    private var adHolder: BaseAdHolder? = null
    private var instreamAd: InstreamAdHandler? = null

    private var adInterface: NativeAdTracker? = null

    private var context: Context? = null
    private var adDrawable: Drawable? = null
    private var adIdentifier: String? = null

    private var companionFired: Boolean = false

    private var adPodActive: Boolean = false
    private var adQueue: JSONArray? = null
    private var adCallback2: ResultListener? = null

    private var adTypeChecker: AdEventListener? = null

    private var adTimer: CountDownTimer? = null
    private var adCache: MediationSelector? = null
    private var timer: CountDownTimer? = null

    private var adController: AdController? = null
    private var adDisplayData: AdRenderer? = null
    private var adAnalytics: AdAnalytics? = null
    private var adParams: Map<String, String>? = null
    private var vastModel: Any? = null
    private var adSpot: AdInterfaceHost? = null
    private var adCallback: AdInterfaceCallback? = null

    fun fireCompanionTrackingUrl() {
        Logger.debug("Inside fireCompanionTrackingUrl")
        if (!companionFired) {
            // The flag is set before any tracker is looked up, so companion tracking fires at most
            // once per controller. This holds even when the first attempt finds no trackers.
            companionFired = true
            // adHolder must be a VastAdController here, or the cast throws.
            if ((adHolder as VastAdController).getCompanionTrackingEvents(getCompanionUrl(),
                    (adHolder as VastAdController).selectedCompanion) != null
            ) {
                val companionTrackers = (adHolder as VastAdController).getCompanionTrackingEvents(getCompanionUrl(),
                    (adHolder as VastAdController).selectedCompanion)
                if (companionTrackers?.size!! > 0) {
                    val trackingEvents = (adHolder as VastAdController).getCompanionTrackingEvents(getCompanionUrl(),
                        (adHolder as VastAdController).selectedCompanion)
                    if (trackingEvents != null) {
                        for (trackingEvent in trackingEvents) {
                            if (trackingEvent != null) {
                                val url = trackingEvent.url
                                // Trackers with a null or empty URL are skipped, and the rest are
                                // still sent.
                                if (!TextUtils.isEmpty(url)) {
                                    val trackingUrl = CommonUtils.buildTrackingUrl(
                                        this.context,
                                        url,
                                        this.adSpot?.adSpotId,
                                        this.adIdentifier,
                                        this.adController?.creativeId,
                                        this.adController?.campaignId,
                                        this.adController?.headers,
                                        "",
                                        this.adCallback,
                                        "",
                                        1,
                                        false,
                                        this.adSpot?.packageName,
                                        this.adParams?.get("cid"),
                                        this.adSpot,
                                        false)
                                    Logger.debug("fireCompanionTrackEvent url = $trackingUrl")
                                    this.adAnalytics?.sendEvent(
                                        0,
                                        trackingUrl?.trim(),
                                        null,
                                        CommonUtils.getDefaultHeaders(this.context),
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

    fun getAdPosition(): Int? {
        return if (this.adController != null) {
            val bitrate = this.adController!!.bitrate
            // -1 marks an absent value and becomes null. Any other value, for example 0 or 3, is
            // returned as is.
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
                // The stored value is a JSON string kept in "ad_seq_and_blk_pref" under
                // "adspotSequenceLocal_" plus the spot id. When nothing is stored, the default
                // below is used, so the first call saves "sh" as 1.
                var adSequenceAndBlockInfo = PrefsHelper.getValue(context!!, Context.MODE_PRIVATE,
                    "ad_seq_and_blk_pref",
                    "adspotSequenceLocal_" + adSpot!!.adSpotId, "") as String
                val defaultAdSequence = "{\"sl\":0,\"sk\":0,\"sh\":0,\"ad-request-cycle-completed\":false}"
                if (TextUtils.isEmpty(adSequenceAndBlockInfo)) {
                    adSequenceAndBlockInfo = defaultAdSequence
                }
                val adSpotObj = JSONObject(adSequenceAndBlockInfo)
                // Only "sh" changes and the other fields are kept. For example,
                // {"sl":0,"sk":0,"sh":2,...} is saved with "sh":3.
                adSpotObj.put("sh", adSpotObj.optInt("sh") + 1)
                PrefsHelper.putValue(context!!, Context.MODE_PRIVATE, "ad_seq_and_blk_pref",
                    "adspotSequenceLocal_" + adSpot!!.adSpotId, adSpotObj.toString())
                Logger.debug("${adSpot?.adSpotId}: local Ad sequence value after increment $adSpotObj")
            }
        } catch (e: Exception) {
        }
    }

    val cslFlags: ErrorLogFlags?
        get() {
            // The getter never returns null. Without the parameter, with "csl" other than "1", or
            // on a parse error, every flag stays unset.
            val flags = ErrorLogFlags()
            try {
                if (adParams != null && adParams!!.containsKey(PlayerConfig.AdRequestParam.Jio_ERROR_LOGGING.getLabel()) && !TextUtils.isEmpty(adParams!!.get(PlayerConfig.AdRequestParam.Jio_ERROR_LOGGING.getLabel()))) {
                    val response = JSONObject(adParams!!.get(PlayerConfig.AdRequestParam.Jio_ERROR_LOGGING.getLabel()))
                    if (response.optString("csl") == "1") {
                        val severityString: String = response.optString("sev")
                        if (TextUtils.isEmpty(severityString)) {
                            flags.setLogAll(true)
                        } else {
                            // The split does not trim, so "2,4" sets the low and high levels,
                            // while "2, 4" yields " 4" and sets only low.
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
                Logger.warn(CommonUtils.getStackTraceString(e))
            }
            return flags
        }

    fun applyDelayedVast(autoStart: Int) {
        // This does nothing unless the holder is a VastAdController. An autoStart of zero or less
        // leaves the current offset unchanged.
        if (adHolder != null && adHolder is VastAdController) {
            if (adQueue != null) {
                (adHolder as VastAdController).setVastArray(adQueue!!)
            }
            if (autoStart > 0) {
                (adHolder as VastAdController).setVastOffset(autoStart)
            }
        }
    }

    val campaignId: String?
        get() {
            // Null when there are no params or the campaign id key is absent.
            if (this.adParams != null && this.adParams!!.isNotEmpty() && this.adParams!!.containsKey(
                    PlayerConfig.AdRequestParam.Jio_AD_CAMPAIGN_ID.getLabel())
            ) {
                return this.adParams!!.get(PlayerConfig.AdRequestParam.Jio_AD_CAMPAIGN_ID.getLabel())
            }
            return null
        }

    fun startRenderTracking() {
        // Runs only for eligible spots whose controller is not yet attached. The ad is shown and
        // then muted.
        if (adSpot != null && CommonUtils.isEligibleAdSpot(adSpot!!) && this.adInterface != null && this.adDisplayData != null && this.adController != null && !this.adController!!.isAttached) {
            this.adDisplayData?.show()
            this.adController?.setMuted(true)
        }

    }

    val adSpotToken: String?
        get() = this.adIdentifier

    fun sendClickEvent() {
        try {
            Logger.debug("${adSpot?.adSpotId}: inside sendClickEvent")
        } catch (e: Exception) {
            Logger.warn("${adSpot?.adSpotId}: JsonParseError " + CommonUtils.getStackTraceString(e))
        }
    }

    fun prepareVastAd(instream: Boolean) {
        try {
            Logger.debug("Inside prepareVastAd")
            val adSpotId = Bundle()
            adSpotId.putString("adSpotId", adSpot?.adSpotId)
            // close_delay is written twice more below, so only the branch result is kept. It is -1
            // when the event listener supports the spot's ad type, and the skip-duration header
            // otherwise.
            adSpotId.putInt("close_delay",
                this.getIntHeader(PlayerConfig.AdRequestParam.Jio_SKIP_DURATION))
            if (this.adTypeChecker != null && this.adTypeChecker!!
                    .supportsAdType(this.adSpot?.adType)
            ) {
                adSpotId.putInt("close_delay", -1)
            } else {
                adSpotId.putInt(
                    "close_delay",
                    this.getIntHeader(PlayerConfig.AdRequestParam.Jio_SKIP_DURATION))
            }

            if (!instream) {
                // && binds tighter than ||, so the adController null check guards only the
                // INSTREAM_VIDEO case; CONTENT_STREAM, CUSTOM_NATIVE and DYNAMIC_DISPLAY enter
                // this block even when adController is null.
                if (this.adController != null && this.adCallback == AdInterfaceCallback.INSTREAM_VIDEO || this.adCallback == AdInterfaceCallback.CONTENT_STREAM || this.adCallback == AdInterfaceCallback.CUSTOM_NATIVE || this.adCallback == AdInterfaceCallback.DYNAMIC_DISPLAY) {
                    try {
                        // In the looping infinite pod a fresh identifier is built on each call,
                        // and an existing handler is updated in place rather than replaced, so
                        // only the first call starts it.
                        if (this.adCallback == AdInterfaceCallback.INSTREAM_VIDEO && this.adSpot?.adpodVariant == PlayerConfig.AdPodMode.INFINITE_AD_DURATION_WITH_LOOP) {
                            this.adIdentifier = CommonUtils.buildIdentifier(this.context,
                                this.adSpot?.adSpotId)
                            if (this.instreamAd == null) {
                                this.instreamAd = InstreamAdHandler(
                                    this.context,
                                    adSpotId,
                                    this.adHolder as VastAdController,
                                    this.adController,
                                    this.adIdentifier
                                )
                                this.instreamAd!!.start()
                            } else {
                                this.instreamAd!!.update(
                                    this.context,
                                    adSpotId,
                                    this.adHolder as VastAdController,
                                    this.adController!!
                                )
                            }
                        } else if (this.instreamAd == null && this.adCallback == AdInterfaceCallback.INSTREAM_VIDEO || this.adCallback == AdInterfaceCallback.CONTENT_STREAM || this.adCallback == AdInterfaceCallback.CUSTOM_NATIVE || this.adCallback == AdInterfaceCallback.DYNAMIC_DISPLAY) {

                            this.instreamAd = InstreamAdHandler(
                                this.context,
                                adSpotId,
                                this.adHolder as VastAdController,
                                this.adController,
                                this.adIdentifier
                            )
                            this.instreamAd!!.start()
                        }

                        if (this.adCallback == AdInterfaceCallback.INSTREAM_VIDEO) {
                            val adKeyValues = (this.vastModel as VastModel).getAdKeyValues(context,
                                adSpot,
                                isPriorityStreaming())
                            // The pod timer starts only when there is more than one ad key value
                            // and a positive position. A null position counts as 0, so the timer
                            // does not start.
                            if (adKeyValues!!.size > 1 && (this.adController?.position ?: 0) > 0) {
                                startPodTimer()
                            }
                        }
                    } catch (e: Exception) {
                        Logger.warn("${adSpot?.adSpotId}: Error " + CommonUtils.getStackTraceString(e))
                        instreamAd = null
                        adController?.setAdEventListener(AdState.FAILED)
                        val adError = AdError.create(AdErrorType.ERROR_RENDITION_ERROR)
                        adError.setMessage("Instream Ad rendition Error")
                        if (isReadyToShow()) {
                            if (adController != null && adController!!.isVideo) {
                                adSpot?.onAdError(adError, false)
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
                } else if (this.adCallback == AdInterfaceCallback.INTERSTITIAL) {
                    this.loadInterstitialAd()
                } else if (this.adCallback == AdInterfaceCallback.INSTREAM_AUDIO) {
                    Logger.debug("${adSpot?.adSpotId}: INSTREAM_AUDIO")
                    this.prepareAudioAd(false)
                }
            } else {
                // Instream pods take two calls. The first call, with no holder yet, builds the
                // holder and handler, marks the pod active and returns without playing. A later
                // call, once adHolder is set, starts the pod from adCache.
                if (this.adCallback == AdInterfaceCallback.INSTREAM_VIDEO && this.adCache != null) {
                    if (this.adHolder == null && adCallback2 != null && this.adSpot != null && this.context != null) {
                        this.adHolder = VastAdController(this.adController)
                        (this.adHolder as VastAdController).initialize(
                            adCache!!,
                            adCallback2!!, this.adSpot!!, this.context!!)
                        if (this.instreamAd == null) {
                            this.instreamAd = InstreamAdHandler(
                                this.context,
                                adSpotId,
                                this.adHolder as VastAdController,
                                this.adController,
                                this.adIdentifier
                            )
                        }
                        this.adPodActive = true
                        return
                    }
                    (this.adHolder as VastAdController).startAdPod(this.adCache!!)
                    return
                }
                // Reached when instream preparation is requested for any other callback type, or
                // when adCache is null. It is logged as a rendition error and nothing is prepared.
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
            // Any failure outside the inner handler is logged with the same message as a failed
            // instream preparation.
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
            // False whenever no instream handler has been created, or after a failure cleared it.
            return if (this.instreamAd != null) {
                this.instreamAd!!.isActive
            } else {
                false
            }
        }

    fun getAdDrawable(): Drawable? {
        return adDrawable
    }
}
