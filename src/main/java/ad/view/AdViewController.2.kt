package ad.view

import android.content.Context
import android.text.TextUtils
import app.adcallback.AdController
import app.adcallback.ResultListener
import ad.error.ErrorReporter
import d.e.a.mediation.MediationSelector
import ads.player.AdUtils
import ads.player.Logger
import ads.player.PlayerConfig
import ad.store.AdDataStore
import app.video.InstreamAdHandler
import d.e.a.base.BaseAdHolder
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback.CONTENT_STREAM
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback.CUSTOM_NATIVE
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback.INFEED
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback.INSTREAM_AUDIO
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback.INTERSTITIAL
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdState
import com.galsavik.jioads.xrayview.controller.JioXrayAdViewController
import org.json.JSONException
import org.json.JSONObject

internal class AdViewController {
    private var viewHelper: AdViewHelper? = null
    private var adType: AdInterfaceCallback? = null
    private var context: Context? = null
    private var adSpot: AdInterfaceHost? = null
    private var vastController: BaseAdHolder? = null
    private var responseHeaders: String? = null
    private var adIdentifier: String? = null
    private var adCache: MediationSelector? = null
    private var adDataStore: AdDataStore? = null
    private var xrayController: JioXrayAdViewController? = null
    private var adParamsMap: java.util.HashMap<String, String>? = null
    private var controller2: InstreamAdHandler? = null
    private var adController: AdController? = null
    private var adCallback: ResultListener? = null
    /**
     * This flag only decides whether a JSON body with no "success" key is wrapped before it is
     * forwarded.
     */
    private var cooldownActive: Boolean = false

    // Parses an ad server response and hands it to the handler for the matching ad type and content
    private fun processResponse(response: String?, headers: Map<String, String>?) {
        // This check runs before any header parsing or state change, so a call after teardown has
        // no side effects.
        if (adController == null || adController!!.isExpanded) {
            Logger.debug("JioAdView object already destroyed")
            return
        }

        // Processing continues when no ad is loaded yet, or when isTrustedApp() allows a replay
        // over a loaded one. Otherwise only the clickable case gets a result.
        val isEligibleReplay = (!adController!!.isLoaded || isTrustedApp())

        if (isEligibleReplay) {
            parseAdMedia(headers)
            // When mediation takes the response, none of the refresh, store or state steps below
            // run.
            if (handleMediation(headers)) return
            refreshAd()
            saveLocalStore()
            storeGlobalId()
            // The sequencing config is stored before prepareAdState() and before the body is read,
            // so every branch below sees it.
            storeAdSequence(getResponseHeader(PlayerConfig.AdRequestParam.Jio_AD_SEQUENCING_CONFIG), true)
            prepareAdState()
            if (!TextUtils.isEmpty(response)) {
                var jObjResult: JSONObject? = null
                var hasSuccess = false
                var error: JSONObject? = null
                try {
                    jObjResult = JSONObject(response)
                    if (jObjResult.has("success")) {
                        hasSuccess = jObjResult.getBoolean("success")
                    } else if (cooldownActive) {
                        // a response without a success flag is wrapped as a successful result
                        val wrapped = JSONObject()
                        wrapped.put("result", jObjResult)
                        wrapped.put("success", true)
                        wrapped.put("statusCode", 200)
                        jObjResult = wrapped

                        hasSuccess = true
                    } else {
                        hasSuccess = true
                    }
                    if (!hasSuccess && jObjResult.has("errors")) {
                        val errors = jObjResult.getJSONArray("errors")
                        error = errors.getJSONObject(0)
                    }
                } catch (e: Exception) {
                    // Any exception here counts as success, so a body that is not JSON (VAST XML,
                    // HTML) goes on to the content-type branches with jObjResult still null. The
                    // same happens when "errors" is missing its first entry or is malformed.
                    hasSuccess = true
                }
                var errorType = ""
                if (hasSuccess) {
                    // Branch order matters. INTERSTITIAL and DYNAMIC_DISPLAY also match the later
                    // VAST and HTML branches, and type header 10 matches all of them, so a
                    // response that fits this test never reaches those branches.
                    if (!TextUtils.isEmpty(response) && (adType == CONTENT_STREAM || adType == INFEED || adType == CUSTOM_NATIVE || adType == INTERSTITIAL || adType == DYNAMIC_DISPLAY) && (isJsonContentType(headers) || getIntHeader(PlayerConfig.AdRequestParam.Jio_AD_TYPE) == 7 || getIntHeader(PlayerConfig.AdRequestParam.Jio_AD_TYPE) == 10)
                    ) {

                        adController?.setVolumeLevel(0)
                        Logger.debug("${adSpot?.getAdSpotId()}: jio Native Ad")
                        // A parsed body is forwarded as JSON text. With cooldownActive this is the
                        // wrapped object, not the raw response.
                        if (jObjResult != null) {
                            adController?.setAdEventListener(AdState.RECEIVED)
                            adCallback?.onResult(jObjResult.toString())
                            return
                        }
                        // This runs only when the body did not parse as JSON. It strips characters
                        // up to ' ' from both ends, the same rule as the trim below. Example: "
                        // <x/>\n" keeps "<x/>".
                        var strData: String? =null
                        if (response != null) {
                            var startIndex = 0
                            var endIndex = response.length - 1
                            var startFound = false
                            while (startIndex <= endIndex) {
                                val startChar = if (!startFound) response[startIndex] else response[endIndex]
                                val isSpace = startChar <= ' '
                                if (!startFound) {
                                    if (!isSpace) {
                                        startFound = true
                                    } else {
                                        startIndex++
                                    }
                                } else {
                                    if (!isSpace) {
                                        break
                                    }
                                    endIndex--
                                }
                            }
                            strData = response.subSequence(startIndex, endIndex + 1).toString()
                        }
                        // A body of only whitespace ends here without a callback or any error.
                        if (strData != "") {
                            adController?.setAdEventListener(AdState.RECEIVED)
                            adCallback?.onResult(response?.trim { it <= ' ' })
                            return
                        }
                        return
                    } else if (!TextUtils.isEmpty(response) && (adType == INSTREAM_VIDEO || adType == INTERSTITIAL || adType == DYNAMIC_DISPLAY || adType == INSTREAM_AUDIO) && (isXmlContentType(headers) || getIntHeader(PlayerConfig.AdRequestParam.Jio_AD_TYPE) == 5 || getIntHeader(PlayerConfig.AdRequestParam.Jio_AD_TYPE) == 10 || getIntHeader(PlayerConfig.AdRequestParam.Jio_AD_TYPE) == 11)
                    ) {
                        adController?.setVolumeLevel(1)
                        Logger.info("Jio Vast Ad")
                        // an instream video that is already prepared keeps its state
                        if (adSpot?.getAdType() == INSTREAM_VIDEO) {
                            if (adSpot?.getAdState() != AdState.PREPARED) {
                                adController?.setAdEventListener(AdState.RECEIVED)
                            }
                        } else{
                            adController?.setAdEventListener(AdState.RECEIVED)
                        }
                        // The existing VAST holder is reused unless viewState is
                        // INFINITE_AD_DURATION_WITH_LOOP. In that case a new VastAdController
                        // replaces it. The local adController below shadows the field.
                        if (vastController != null && adController?.viewState != PlayerConfig.AdPodMode.INFINITE_AD_DURATION_WITH_LOOP) {
                            val adController = vastController as VastAdController
                            adController.startAd(
                                response,
                                adCallback,
                                adSpot,
                                context
                            )
                        } else {
                            vastController = VastAdController(adController)
                            val adController = vastController as VastAdController
                            adController.startAd(
                                response,
                                adCallback,
                                adSpot,
                                context
                            )
                        }
                        return
                    } else if (adType == INTERSTITIAL && isHtmlContent(headers) && !TextUtils.isEmpty(
                            response
                        )
                    ) {
                        adController?.setVolumeLevel(2)
                        Logger.debug("Jio Interstitial Ad")
                        // The reset comes before RECEIVED, so the new state is not cleared by the
                        // reset.
                        adController?.reset()
                        adController?.setAdEventListener(AdState.RECEIVED)
                        adCallback?.onResult(
                            response?.let {
                                AdUtils.buildAdPayload(
                                    context,
                                    it,
                                    adSpot?.getAdSpotId(),
                                    adIdentifier,
                                    adController?.creativeId,
                                    adController?.vastXml,
                                    adController?.headers,
                                    "",
                                    INTERSTITIAL,
                                    "",
                                    1,
                                    false,
                                    adSpot?.getPackageName(),
                                    headers?.get("cid"),
                                    adSpot,
                                    false
                                )
                            }
                        )
                        return
                    } else if ((adType == DYNAMIC_DISPLAY && isHtmlContent(headers) && !TextUtils.isEmpty(response))
                        || getIntHeader(PlayerConfig.AdRequestParam.Jio_AD_TYPE) == 10
                    ) {
                        adController?.setVolumeLevel(2)
                        Logger.debug("Jio Dynamic Display HTML Ad")
                            // When isSkipped is set, the reset and the RECEIVED state are skipped,
                            // but the payload is still delivered.
                            if (!adController!!.isSkipped) {
                                adController?.reset()
                                adController?.setAdEventListener(AdState.RECEIVED)
                            }
                            adCallback?.onResult(
                                response?.let {
                                    AdUtils.buildAdPayload(
                                        context,
                                        it,
                                        adSpot?.getAdSpotId(),
                                        adIdentifier,
                                        adController?.creativeId,
                                        adController?.vastXml,
                                        adController?.headers,
                                        "",
                                        DYNAMIC_DISPLAY,
                                        "",
                                        1,
                                        false,
                                        adSpot?.getPackageName(),
                                        headers?.get("cid"),
                                        adSpot,
                                        false
                                    )
                                }
                            )
                            return
                    } else if (adType == AdInterfaceCallback.PRISM && isJsonContentType(headers)) {
                        adController?.setVolumeLevel(0)
                        // A new xray controller is created for every PRISM response, replacing any
                        // earlier one.
                        xrayController = JioXrayAdViewController(adSpot, context, adController, adController?.dimensions)
                        xrayController?.loadAds(response, adSpot?.getPrismContainer())
                        return
                    } else {
                        // A mismatch is logged with flag false, unlike NOFILL below, which uses
                        // true.
                        val adError = AdError.create(AdError.AdErrorType.ERROR_MISMATCH_AD_TYPE)
                        adError.setMessage("Mismatch Ad Type")
                        adController?.logError(
                            adError, false,
                            ErrorReporter.Severity.LOW, getCompanionUrl(), "processResponse", "JioAdViewController"
                        )
                        return
                    }
                } else {
                    var errorCode = ""
                    var errorMsg: String? = null
                    try {
                        if (error != null) {
                            // getString throws when "errorCode" is missing. errorCode then stays
                            // "", errorMsg stays null, and the result is a NOFILL with an empty
                            // message.
                            errorCode = error.getString("errorCode")
                            when {
                                "C31".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_DAILY_IMPRESSION_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C32".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_LIFETIME_IMPRESSION_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C37".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_DAILY_CLICK_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C38".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_LIFETIME_CLICK_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C39".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_DAILY_VIEW_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C40".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_LIFETIME_VIEW_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C41".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_MINUTE_IMPRESSION_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C42".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_HOUR_IMPRESSION_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C43".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_MINUTE_CLICK_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C44".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_HOUR_CLICK_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C45".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_MINUTE_VIEW_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                "C46".equals(errorCode, ignoreCase = true) -> {
                                    Logger.debug(AdError.AdErrorType.ERROR_HOUR_VIEW_LIMIT_REACHED.message)
                                    errorType = AdError.AdErrorType.ERROR_NOFILL.message
                                }
                                else -> errorMsg = error.getString("errorMsg")
                            }
                        }
                    } catch (e: JSONException) {
                        // an incomplete error entry keeps the values read so far
                    }
                    // With no error entry, or a C-code, the message is errorType. That is "" when
                    // no code matched, giving "Ad failed to load: ".
                    if (errorMsg == null) {
                        errorMsg = errorType
                    }
                    // Only these codes get a specific error type. C-codes and unknown codes all
                    // become NOFILL.
                    val errorAdType = if ("AS16".equals(errorCode, ignoreCase = true)) {
                        AdError.AdErrorType.ERROR_AD_SPOT_DOES_NOT_EXIST
                    } else if ("AS17".equals(errorCode, ignoreCase = true)) {
                        AdError.AdErrorType.ERROR_UA_INVALID
                    } else if ("AS18".equals(errorCode, ignoreCase = true)) {
                        AdError.AdErrorType.ERROR_OS_INVALID
                    } else if ("L04".equals(errorCode, ignoreCase = true)) {
                        AdError.AdErrorType.ERROR_ADSPOT_NOT_LINKED
                    } else if ("R01".equals(errorCode, ignoreCase = true)) {
                        AdError.AdErrorType.ERROR_INVALID_RESTRICTED_ORIGIN_REQUEST
                    } else {
                        AdError.AdErrorType.ERROR_NOFILL
                    }
                    val adError = AdError.create(errorAdType)
                    adError.setMessage("Ad failed to load: $errorMsg")
                    // Only NOFILL is logged with flag true. The specific errors above use false.
                    if (errorAdType == AdError.AdErrorType.ERROR_NOFILL) {
                        adController?.logError(
                            adError, true, ErrorReporter.Severity.LOW,
                            getCompanionUrl(), "processResponse", "JioAdViewController"
                        )
                    } else {
                        adController?.logError(
                            adError, false, ErrorReporter.Severity.LOW,
                            getCompanionUrl(), "processResponse", "JioAdViewController"
                        )
                    }
                    return
                }
            } else {
                val adError: AdError = AdError.create(AdError.AdErrorType.ERROR_NOFILL)
                adError.setMessage("No Ad in Inventory")
                // An empty body is reported through logError unless an ad is ready to show and the
                // ad is video. In that case the failure goes straight to adSpot with flag false.
                if (!isReadyToShow() || adController?.isVideo != true) {
                    adController?.logError(
                        adError, true, ErrorReporter.Severity.HIGH,
                        getCompanionUrl(), "makeAdRequest", "JioAdViewController"
                    )
                } else {
                    adSpot?.onAdFailed(adError, false)
                }
                // For a looping instream pod that is not finished, both renderer utilities are
                // completed. If either is null it is skipped. The method returns either way.
                if (adType == INSTREAM_VIDEO && adSpot?.getAdpodVariant() == PlayerConfig.AdPodMode.INFINITE_AD_DURATION_WITH_LOOP) {
                    if (controller2 != null) {
                        if (controller2!!.isFinished == false) {
                            if (controller2!!.getJioVastAdRendererUtility1() != null) {
                                controller2!!.getJioVastAdRendererUtility1()!!.onComplete2()
                            }
                            if (controller2!!.getJioVastAdRendererUtility2() != null) {
                                controller2!!.getJioVastAdRendererUtility2()!!.onComplete2()
                            }
                            return
                        }
                    }
                }
                return
            }
        } else if (adController?.isClickable == true) {
            // A caller that is not eligible but clickable gets a null result instead of an error.
            adCallback?.onResult(null)
        } else {
            Logger.warn("This functionality is only available for Trusted Apps")
            val adError = AdError.create(AdError.AdErrorType.ERROR_RESTRICTED_API)
            adController?.logError(
                adError, false, ErrorReporter.Severity.HIGH,
                getCompanionUrl(), "processResponse", "JioAdViewController"
            )
        }
    }
    
}
