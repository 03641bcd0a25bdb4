package ad.view

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.ViewGroup
import android.view.animation.Animation
import app.adcallback.AdController
import app.tornevan.TorneVanInfo
import app.network.request.AdAnalytics
import app.network.request.AdRequestModel
import app.video.InstreamAdHandler
import app.video.player.VideoAdController
import ads.nativead.NativeAdController
import ads.nativead.listener.AdEventListener
import ads.player.AdUtils
import ads.player.Logger
import ads.player.OfflineCachePrefs
import ads.player.PlayerConfig
import ads.player.PlayerConfig.AdRequestParam
import ads.targeting.web.AdCacheStore
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdError.AdErrorType
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdState
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.interstitial.InterstitialAdView
import com.galsavik.jioads.webviewhandler.JioWebViewController
import com.galsavik.jioads.xrayview.model.XrayContent
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AdViewController {
    var isPlaying = false
    private var adSpot: AdInterfaceHost? = null
    private var adDuration = -1
    private var adPodActive = false
    private var context: Context? = null

    private var adContainer: ViewGroup? = null
    private var adType: AdInterfaceCallback? = null
    private var adTimer: CountDownTimer? = null
    private var vastController: VideoAdController? = null
    private var instreamAd: InstreamAdHandler? = null
    private var interstitialAd: InterstitialAdView? = null
    private var interstitialListener: InterstitialAdView.InterstitialType? = null
    private var vastModel: Any? = null
    private var activeRenderer: NativeAdController? = null
    private var adCallback: AdAnalytics? = null
    private var adListener: AdLoadListener? = null
    private var xrayView: XrayContent? = null
    private var executor: ExecutorService? = null
    private var adQueue: JSONArray? = null
    private var responseHeaders: String? = null
    private var webViewHandler: JioWebViewController? = null
    private var adParams: Map<String, String>? = null
    private var adController: AdController? = null
    private var dynamicSizes: List<PlayerConfig.BannerSize>? = null
    private var fadeInAnimation: Animation? = null
    private var exitAnimation: Animation? = null
    private var isAttached = false
    private var isPaused = false

    private var adParamsMap: HashMap<String, String>? = null
    private var retryCount = 0
    private var cooldownActive = false
    private var imageDelayExpired = false
    private var adData: String? = null
    private var timer: CountDownTimer? = null
    private var adTypeChecker: AdEventListener? = null
    private var adListener2: NativeAdTracker? = null

    private fun prepareWebView() {
        if (context != null) {
            val adHtml = getResponseHeader(AdRequestParam.Jio_IM)
            // The web view is only built when the Jio_IM response header is non-empty. The ad
            // markup loaded into it is vastModel rendered as a string.
            if (!TextUtils.isEmpty(adHtml)) {
                webViewHandler = JioWebViewController(context!!, adController, false)
                webViewHandler!!.setAdView(adSpot)

                webViewHandler?.loadContent(
                    vastModel.toString(),
                    object : JioWebViewController.AdViewListener {
                        override fun onAdLoaded() {
                            if (adController != null &&
                                adType == AdInterfaceCallback.DYNAMIC_DISPLAY
                            ) {
                                // A skipped, non-interactive, non-video dynamic display ad is
                                // finished here. It is marked prepared, its listener and renderer
                                // are torn down, and the method returns before release.
                                if (adController!!.isSkipped() && !adController!!.isInteractive() && !adController!!.isVideo()) {
                                    adController?.setAdEventListener(AdState.PREPARED)

                                    // notifyAdLoaded is posted to the main looper, so it runs on
                                    // the UI thread whichever thread delivers onAdLoaded.
                                    Handler(Looper.getMainLooper()).post(object : Runnable {
                                        override fun run() {
                                            adSpot?.notifyAdLoaded()

                                        }
                                    })

                                    getAdListener()?.onDestroy()
                                    setAdListener(null)
                                    activeRenderer?.onAdShown()
                                    activeRenderer = null
                                    return
                                }
                                // A skipped dynamic display ad that is interactive or video is
                                // neither finished above nor released here.
                                if (!adController!!.isSkipped()) {
                                    adController?.release()
                                }
                            } else {
                                adController?.release()
                            }
                        }

                        override fun onAdError(error: String?) {
                            Logger.warn(error)
                            val errorModel =
                                AdError.create(AdErrorType.ERROR_RENDITION_ERROR)
                            errorModel.setMessage("Error in loading HTML Ad")

                            adController?.logError(
                                errorModel,
                                false,
                                TorneVanInfo.Severity.HIGH,
                                adController?.getAdRequest()?.getCompanionUrl(),
                                "prepareWebView",
                                "JioAdViewController"
                            )
                        }
                    })
            }

        }
    }


    private fun notifyAdReceived() {
        // The first-ad path needs progress 0 and an adTypeChecker that supports the spot's ad
        // type.
        if (adController != null && adController!!.getProgress() == 0 && adTypeChecker != null && adTypeChecker?.isSupported(adSpot?.adType) == true) {
            if (!adController!!.isSkipped() && instreamAd == null) {
                Logger.debug("First Native video ad so giving onAdReceived() callback")
                adController?.reset()
            }
            // Interstitials are not released here, even on the first native video ad.
            if (adType != AdInterfaceCallback.INTERSTITIAL)
                adController?.release()
        } else if (adType == AdInterfaceCallback.INSTREAM_VIDEO && adSpot?.adpodVariant === PlayerConfig.AdPodMode.INFINITE_AD_DURATION_WITH_LOOP || adType == AdInterfaceCallback.INSTREAM_AUDIO) {
            if (instreamAd == null) {
                Logger.debug("First Infinite looping video ad so giving onAdReceived() callback")
                adController?.reset()
            }
        } else if (adType == AdInterfaceCallback.DYNAMIC_DISPLAY && adController != null) {
            if (!adController!!.isSkipped() && adController != null) {
                adController?.reset()
            }
        } else if (adController != null) {
            if (!adController!!.isSkipped()) {
                adController?.reset()
            }

        }
    }

    private fun applyBlockTimeout() {
        var blkVal: Long? = null
        val cal: Calendar = Calendar.getInstance(Locale.ENGLISH)
        val timeInMillis = cal.timeInMillis
        var blockVal = 0
        if (adParams != null && adParams!!.isNotEmpty()) {
            if (adParams!!.containsKey(AdRequestParam.Jio_BLOCK.label)) {
                try {
                    blockVal = checkNotNull(adParams!![AdRequestParam.Jio_BLOCK.label]) { "" }.toInt()
                } catch (e: Exception) {
                    Logger.warn(
                            "Invalid X-Jio-Block number received " + AdUtils.getStackTraceString(
                                    e
                            )
                    )
                }
            }
        }
        // A missing, empty, non-numeric, zero or negative block value leaves blockVal at 0, so no
        // expiry is written and any stored one is left as it is.
        if (blockVal > 0) {
            // The block value is in minutes and is stored as an absolute expiry time, e.g. 5 gives
            // now plus 300000 ms.
            blkVal = timeInMillis + blockVal * 60 * 1000 // convert to millisec
        }
        if (blkVal != null && context != null && adSpot != null) {
            // The expiry is keyed by ad spot id plus the block label, so each ad spot keeps its
            // own expiry.
            OfflineCachePrefs.setValue(
                    context!!,
                    3,
                    "ad_seq_and_blk_pref",
                adSpot!!.adSpotId + AdRequestParam.Jio_BLOCK.label,
                    blkVal
            )
        }
    }

    private fun proceedWithAdRequest(b: AdRequestModel) {
        if (context != null && !TextUtils.isEmpty(b.adspotId)) {
            var isSourceChanged = false
            Logger.debug(b.adspotId + " :proceedWithAdRequest")
            if (adType != AdInterfaceCallback.PRISM) {
                if (context != null) {
                    try {
                        val packageName = getPackageName2()
                        Logger.debug(b.adspotId + " : packageName: " + packageName)
                        var adResponseStr: String? = null
                        if (!TextUtils.isEmpty(packageName)) {
                            adResponseStr = AdCacheStore.lookup(context!!, b.adspotId!!, packageName!!)
                        }
                        // With an empty package name, no cached response or no "config" node,
                        // isSourceChanged stays false.
                        if (!TextUtils.isEmpty(adResponseStr)) {
                            val jsnObjGlobal = JSONObject(adResponseStr)
                            if (jsnObjGlobal.has("config")) {
                                val jsnObjConfig = jsnObjGlobal.getJSONObject("config")
                                if (jsnObjConfig != null && jsnObjConfig.has("ma")) {
                                    val ma = jsnObjConfig.getString("ma")
                                    if (ma == "1") {
                                        val adValue = OfflineCachePrefs.getValue(
                                            context!!,
                                            0,
                                            "master_config_pref",
                                            "config_level_te_" + getPackageName2(),
                                            ""
                                        )
                                        // The app level te is read from the master config prefs
                                        // under a key built from the package name, and it defaults
                                        // to an empty string.
                                        adData = adValue as String
                                        Logger.debug(b.adspotId + " :te value taken from app level")
                                        // the ad spot's te applies when the app level value is missing or "0"
                                        if (TextUtils.isEmpty(adData) || adData == "0") {
                                            if (jsnObjConfig.has("te")) {
                                                adData =
                                                    jsnObjConfig.optString("te").toString()
                                            }
                                        }

                                        Logger.debug(b.adspotId + " :MultiAd feature is enabled, te:" + adData)
                                        // Set whenever "ma" is "1", before the version comparison.
                                        cooldownActive = true

                                        val masterConfigVersion = OfflineCachePrefs.getValue(
                                            context!!,
                                            0,
                                            "multiad_pref",
                                            b.adspotId!!,
                                            ""
                                        ) as String

                                        var oldMasterConfigVersion: String? = null

                                        if (!TextUtils.isEmpty(masterConfigVersion)) {
                                            val personJsonObject =
                                                JSONObject(masterConfigVersion)
                                            oldMasterConfigVersion =
                                                if (personJsonObject.has("vr")) personJsonObject.optString(
                                                    "vr"
                                                ) else null
                                        }

                                        val newMasterConfigVersion = jsnObjConfig.optString("vr")
                                        // No stored "vr" counts as a first request and marks the
                                        // source changed. Otherwise versions are compared ignoring
                                        // case, so "A1" and "a1" count as the same, and a missing
                                        // new "vr" reads as "" and differs from any non-empty
                                        // stored one.
                                        if (oldMasterConfigVersion != null) {
                                            if (!oldMasterConfigVersion!!.equals(
                                                    newMasterConfigVersion,
                                                    ignoreCase = true
                                                )
                                            ) {
                                                isSourceChanged = true
                                                Logger.debug(b.adspotId + " :master config Version Changed : Old vr : " + oldMasterConfigVersion + " New vr : " + newMasterConfigVersion)
                                            } else {
                                                Logger.debug(b.adspotId + " :Config version is same.Show ad from local storage. vr = " + newMasterConfigVersion)
                                            }
                                        } else {
                                            isSourceChanged = true
                                            Logger.debug("oldMasterConfigVersion is null means 1st ad request")
                                        }

                                    } else {
                                        isSourceChanged = true
                                    }
                                } else {
                                    isSourceChanged = true
                                    Logger.debug(b.adspotId + " :adspot does not have multi ad node")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Logger.warn("Error in onSuccess() of masterConfig " + AdUtils.getStackTraceString(e))
                        AdUtils.logErrorEvent(
                            b.context,
                            b.adspotId,
                            TorneVanInfo.Severity.HIGH,
                            "EXCEPTION_AFTER_ON_SUCCESS_OF_MASTER_CONFIG",
                            e.toString(),
                            adController?.getReportFlags(),
                            null,
                            "onSuccessOfMasterConfigResponse",
                            "JioAdViewController",
                            adController?.isMeasured(),
                            null
                        )
                    }

                    // The te value is only passed on when the context is an Activity. Otherwise
                    // the field is cleared and an empty string is passed.
                    if (adData == null || TextUtils.isEmpty(adData) || context !is Activity) {
                        adData = null
                        loadAd(isSourceChanged, b, "")
                    } else {
                        loadAd(isSourceChanged, b, adData!!)
                    }
                } else {
                    loadAd(isSourceChanged, b, "")
                }
            } else {
                loadAd(isSourceChanged, b, "")
            }

        }

    }

    private fun parseNativeOrDynamicJsonResponse(obj: JSONObject) {
        try {
            Logger.debug("inside parseNativeOrDynamicJsonResponse")
            var statusCode = 0
            var jsonResp = false
            // getString throws if either key is absent. The catch below only logs that, so no
            // no-fill error is reported in that case.
            if (!TextUtils.isEmpty(obj.getString("statusCode")) && !TextUtils.isEmpty(obj.getString(
                            "success"
                    ))
            ) {
                // optInt yields 0 for a non-numeric statusCode, which sends the response down the
                // error path.
                statusCode = obj.optInt("statusCode")
                jsonResp = obj.getBoolean("success")
            }
            // The result is only forwarded when statusCode is 200 and success is true together.
            if (statusCode == 200 && jsonResp) {
                val resultObject = obj.getJSONObject("result")
                adTypeChecker?.onResponseReceived(resultObject)
            } else {
                Logger.warn("Error while getting json response")
                // A response without an "errors" array throws here and skips the no-fill report.
                val errors = obj.getJSONArray("errors")
                val errorMessage: MutableList<String> = ArrayList()
                for (i in 0 until errors.length()) {
                    errorMessage.add(errors.getString(i))
                    Logger.warn("Error List: " + errorMessage)
                }
                val errorModel =
                        AdError.create(AdErrorType.ERROR_NOFILL)
                errorModel.setMessage("No Ad in Inventory")

                adController?.logError(
                        errorModel,
                        false,
                        TorneVanInfo.Severity.HIGH,
                        getCompanionUrl(),
                        "parseNativeOrDynamicJsonResponse",
                        "JioAdViewController"
                )
            }
        } catch (e: JSONException) {
            Logger.warn(AdUtils.getStackTraceString(e))
        }
    }

    private fun sendImpressionHeader() {
        try {
            val impressionHeader = getResponseHeader(AdRequestParam.Jio_IM)
            Logger.debug("impressionHeader: $impressionHeader")
            if (!TextUtils.isEmpty(impressionHeader)) {
                // evaluateJavascript exists from KITKAT. Older versions run the same script
                // through a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webViewHandler?.evaluateJavascript(impressionHeader!!, null)
                } else {
                    webViewHandler?.loadUrl("javascript: $impressionHeader")
                }
            }
        } catch (e: Exception) {
        }
    }


    private fun registerWithSessionRegistry() {
        // A null vastController is passed through as null. A non-null one that is not a
        // BaseAdHolder throws ClassCastException.
        AdSessionRegistry.getInstance()?.setListener(vastController as BaseAdHolder?)
    }

}
